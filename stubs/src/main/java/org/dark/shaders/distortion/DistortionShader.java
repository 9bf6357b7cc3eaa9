// Stand-in for GraphicsLib's DistortionShader (renderer): keeps the distortions it is given, draws nothing.
package org.dark.shaders.distortion;

import java.util.ArrayList;
import java.util.List;

public class DistortionShader {
    private static final List<Object> distortions = new ArrayList<>();

    public static void addDistortion(RippleDistortion distortion) {
        distortions.add(distortion);
    }

    /** Host side: the distortions added so far. */
    public static List<Object> getDistortions() {
        return distortions;
    }
}
