// Stand-in for GraphicsLib's DistortionShader (renderer): keeps the distortions it is given, draws nothing.
package org.dark.shaders.distortion;

import java.util.ArrayList;
import java.util.List;

public class DistortionShader {
    private static final List<DistortionAPI> distortions = new ArrayList<>();

    public static void addDistortion(DistortionAPI distortion) {
        distortions.add(distortion);
    }

    /** Host side: the distortions added so far. */
    public static List<DistortionAPI> getDistortions() {
        return distortions;
    }
}
