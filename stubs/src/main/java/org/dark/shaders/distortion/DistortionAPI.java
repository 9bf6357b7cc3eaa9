// Stand-in for GraphicsLib's DistortionAPI: what the distortion shader accepts (ripples and waves).
package org.dark.shaders.distortion;

public interface DistortionAPI {
}
