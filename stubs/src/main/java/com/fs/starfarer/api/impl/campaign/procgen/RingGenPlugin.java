// Stand-in for the game's ring generator: the data a ring band is made from (the texture and the band in it).
package com.fs.starfarer.api.impl.campaign.procgen;

public class RingGenPlugin {
    /** What a generated ring is made from; nothing the stand-in keeps. */
    public static class RingGenData {
    }

    /** A ring texture and the index of the band in it. */
    public static class TexAndIndex {
        public String tex;
        public int index;
    }
}
