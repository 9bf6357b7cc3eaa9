// Stand-in for LWJGL's GL11 (renderer): the constants the mod names; every call draws nothing, and the textures of the quads drawn are kept as a record.
package org.lwjgl.opengl;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing calls only track state: glBindTexture keeps the last texture, glBegin the mode, and
 * glEnd appends that texture to the record when the mode was GL_QUADS; all other calls have empty
 * bodies.
 */
public class GL11 {
    private static final List<Integer> quadTextures = new ArrayList<>();
    private static int boundTexture, mode;

    /** The record: the texture bound at each GL_QUADS batch drawn, in order; a host may clear it. */
    public static List<Integer> getQuadTextures() {
        return quadTextures;
    }

    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_SRC_ALPHA = 0x0302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_QUADS = 0x0007;
    public static final int GL_ALWAYS = 0x0207;
    public static final int GL_CLAMP = 0x2900;
    public static final int GL_EQUAL = 0x0202;
    public static final int GL_KEEP = 0x1E00;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_LINE_SMOOTH = 0x0B20;
    public static final int GL_LINE_SMOOTH_HINT = 0x0C52;
    public static final int GL_LINE_STRIP = 0x0003;
    public static final int GL_LINE_WIDTH = 0x0B21;
    public static final int GL_MODELVIEW = 0x1700;
    public static final int GL_NICEST = 0x1102;
    public static final int GL_PROJECTION = 0x1701;
    public static final int GL_QUAD_STRIP = 0x0008;
    public static final int GL_REPLACE = 0x1E01;
    public static final int GL_STENCIL_TEST = 0x0B90;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_TRIANGLE_FAN = 0x0006;

    public static void glPushMatrix() {
    }

    public static void glPopMatrix() {
    }

    public static void glTranslatef(float x, float y, float z) {
    }

    public static void glRotatef(float angle, float x, float y, float z) {
    }

    public static void glEnable(int cap) {
    }

    public static void glBlendFunc(int sfactor, int dfactor) {
    }

    public static void glBindTexture(int target, int texture) {
        // The target is ignored, so a bind to any target changes the texture recorded, unlike
        // OpenGL, which keeps one binding per target.
        boundTexture = texture;
    }

    public static void glBegin(int mode) {
        GL11.mode = mode;
    }

    public static void glEnd() {
        if (mode == GL_QUADS) quadTextures.add(boundTexture);
    }

    public static void glTexCoord2f(float s, float t) {
    }

    public static void glVertex2f(float x, float y) {
    }

    public static void glDisable(int cap) {
    }

    public static void glColor4ub(byte red, byte green, byte blue, byte alpha) {
    }

    public static void glLineWidth(float width) {
    }

    public static void glTexParameteri(int target, int pname, int param) {
    }

    public static void glHint(int target, int mode) {
    }

    public static void glMatrixMode(int mode) {
    }

    public static void glLoadIdentity() {
    }

    public static void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar) {
    }

    public static void glStencilFunc(int func, int ref, int mask) {
    }

    public static void glStencilOp(int fail, int zfail, int zpass) {
    }

    public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void glDepthMask(boolean flag) {
    }
}
