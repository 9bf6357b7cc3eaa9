// Stand-in for BoxUtil's ShaderUtil (renderer): keeps each shader program's name, stage types and sources under a new id, compiles nothing.
package org.boxutil.util;

import java.util.ArrayList;
import java.util.List;

public class ShaderUtil {
    public record Program(String name, int[] shaderTypes, String[] sources) {
    }

    private static final List<Program> programs = new ArrayList<>();

    /** Ids start at 1: 0 stays "no program". */
    public static int createShaderProgram(String name, int[] shaderTypes, String[] sources) {
        programs.add(new Program(name, shaderTypes, sources));
        return programs.size();
    }

    /** Host side: the program of an id. */
    public static Program getProgram(int id) {
        return programs.get(id - 1);
    }
}
