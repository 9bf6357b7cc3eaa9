// Stand-in for LWJGL's Keyboard (an input device): which keys are held, as the host sets it, and the names of the key codes the mod uses.
package org.lwjgl.input;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Keyboard {
    public static final int KEY_MINUS = 0x0C;
    public static final int KEY_EQUALS = 0x0D;
    public static final int KEY_R = 0x13;
    public static final int KEY_LSHIFT = 0x2A;
    public static final int KEY_RSHIFT = 0x36;
    public static final int KEY_F1 = 0x3B;
    public static final int KEY_F3 = 0x3D;
    public static final int KEY_F4 = 0x3E;
    public static final int KEY_SUBTRACT = 0x4A;
    public static final int KEY_ADD = 0x4E;

    private static final Map<Integer, String> names = new HashMap<>();
    private static final Set<Integer> down = new HashSet<>();

    static {
        names.put(KEY_MINUS, "MINUS");
        names.put(KEY_EQUALS, "EQUALS");
        names.put(KEY_R, "R");
        names.put(KEY_LSHIFT, "LSHIFT");
        names.put(KEY_RSHIFT, "RSHIFT");
        names.put(KEY_F1, "F1");
        names.put(KEY_F3, "F3");
        names.put(KEY_F4, "F4");
        names.put(KEY_SUBTRACT, "SUBTRACT");
        names.put(KEY_ADD, "ADD");
    }

    public static boolean isKeyDown(int key) {
        return down.contains(key);
    }

    /** The key's name, or null for a code the stand-in does not know. */
    public static String getKeyName(int key) {
        return names.get(key);
    }

    /** Host side: presses or releases a key. */
    public static void setKeyDown(int key, boolean isDown) {
        if (isDown) down.add(key);
        else down.remove(key);
    }
}
