// Stand-in for LWJGL's GL13 (renderer): the constants the mod names; every call draws nothing.
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;

    public static void glActiveTexture(int texture) {
    }
}
