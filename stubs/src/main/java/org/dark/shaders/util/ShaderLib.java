// Stand-in for GraphicsLib's ShaderLib (renderer): whether shaders and frame buffers are on, as the host sets them (on by default).
package org.dark.shaders.util;

public class ShaderLib {
    private static boolean shadersAllowed = true;
    private static boolean buffersAllowed = true;

    public static boolean areShadersAllowed() {
        return shadersAllowed;
    }

    public static boolean areBuffersAllowed() {
        return buffersAllowed;
    }
}
