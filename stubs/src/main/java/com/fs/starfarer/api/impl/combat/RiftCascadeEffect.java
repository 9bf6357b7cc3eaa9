// Stand-in for the game's RiftCascadeEffect: only the colour the mod borrows for the glow under its rifts.
package com.fs.starfarer.api.impl.combat;

import java.awt.Color;

public class RiftCascadeEffect {
    public static final Color EXPLOSION_UNDERCOLOR = new Color(100, 0, 25, 100);
}
