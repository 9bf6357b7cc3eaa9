// Stand-in for the game's sector map (UI): nothing the mod calls on it yet.
package com.fs.starfarer.api.ui;

public class SectorMapAPI {
}
