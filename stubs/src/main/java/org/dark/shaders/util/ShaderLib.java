// Stand-in for GraphicsLib's ShaderLib (renderer): shaders and frame buffers are on.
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
