// Stand-in for the game's DebugFlags: switches for debug behaviour, all off.
package com.fs.starfarer.api.impl.campaign;

public class DebugFlags {
    public static boolean RAID_DEBUG = false;
}
