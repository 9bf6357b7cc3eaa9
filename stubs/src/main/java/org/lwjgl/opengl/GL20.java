// Stand-in for LWJGL's GL20 (renderer): the OpenGL 2.0 constants the mod names.
package org.lwjgl.opengl;

public class GL20 {
    public static final int GL_FRAGMENT_SHADER = 0x8B30;
    public static final int GL_VERTEX_SHADER = 0x8B31;
}
