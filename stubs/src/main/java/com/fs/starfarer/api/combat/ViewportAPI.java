// Stand-in for the game's viewport (renderer): the stand-in has no screen, so nothing is read from it.
package com.fs.starfarer.api.combat;

public class ViewportAPI {
}
