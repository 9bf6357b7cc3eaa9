// Stand-in for the game's tooltip maker (UI): nothing the mod calls on it yet.
package com.fs.starfarer.api.ui;

public class TooltipMakerAPI {
}
