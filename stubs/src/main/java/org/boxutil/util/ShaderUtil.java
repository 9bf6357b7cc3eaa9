// Stand-in for BoxUtil's ShaderUtil (renderer): gives each shader program a new id, compiles nothing.
package org.boxutil.util;

public class ShaderUtil {
    private static int programs;

    /** Ids start at 1: 0 stays "no program". */
    public static int createShaderProgram(String name, int[] shaderTypes, String[] sources) {
        return ++programs;
    }
}
