// Stand-in for LWJGL's GL20 (renderer): the OpenGL 2.0 constants the mod names; no program has uniforms, and every call draws nothing.
package org.lwjgl.opengl;

public class GL20 {
    public static final int GL_FRAGMENT_SHADER = 0x8B30;
    public static final int GL_VERTEX_SHADER = 0x8B31;

    /** -1: no uniform of that name, as for any program the stand-in keeps. */
    public static int glGetUniformLocation(int program, CharSequence name) {
        return -1;
    }

    public static void glUseProgram(int program) {
    }

    public static void glUniform1f(int location, float v0) {
    }

    public static void glUniform1i(int location, int v0) {
    }

    public static void glUniform3f(int location, float v0, float v1, float v2) {
    }

    public static void glUniform4f(int location, float v0, float v1, float v2, float v3) {
    }
}
