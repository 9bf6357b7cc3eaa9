/*
 * Builds the "ctb_shield_shader" program through BoxUtil's ShaderUtil from an inline vertex and
 * fragment source. The vertex stage passes texture coordinate 0 through. The fragment stage
 * samples the texture and blends it 60% toward basecolor, then cubes alpha. Next it draws a
 * horizontal scan band centred on UV y equal to scaneffectbool, tinted with mixcolor1, with a
 * narrower core in mixcolor2 and an alpha boost. Finally it scales alpha by spriteAlphaMult.
 */
package data.scripts;

import java.io.IOException;

import org.boxutil.util.ShaderUtil;
import org.json.JSONException;
import org.lwjgl.opengl.GL20;

public class CTBModPluginBoxUtil {
    /**
     * Position comes from the fixed-function transform; fargUV carries the first texture
     * coordinate to the fragment stage.
     */
    private static final String vert =
            "#version 110\n" +
            "\n" +
            "varying vec2 fargUV;\n" +
            "void main() {\n" +
            "    gl_Position = ftransform();\n" +
            "    fargUV = gl_MultiTexCoord0.xy;\n" +
            "}";
    /**
     * Example: band centre 0.5, min 0.02, max 0.1, fragment at y 0.53. Then dis = 0.03, and mix1 =
     * smoothstep(0.02, 0.1, 0.03) ≈ 0.043, so the colour is about 96% mixcolor1. av = 0.04, so
     * mix2 ≈ 0.844 and mixcolor2 gets about 16%. Alpha grows by w × scaneffectahphamult × 0.957.
     * The centre test allows values down to -max and up to 1 + max, so a band can show partly at
     * either edge.
     */
    private static String farg =
            "#version 430 core\n" +
            "\n" +
            "uniform sampler2D texture1;\n" +
            "uniform vec4 basecolor;\n" +
            "\n" +
            "uniform vec3 mixcolor1;\n" +
            "uniform vec3 mixcolor2;\n" +
            "\n" +
            "uniform float commonalphamult;\n" +
            "uniform float spriteAlphaMult;\n" +
            "\n" +
            "uniform float maxrange;\n" +
            "uniform float innerrange;\n" +
            "\n" +
            "uniform float scaneffectbool;\n" +
            "uniform float scaneffectahphamult;\n" +
            "uniform float scaneffectmaxrange;\n" +
            "uniform float scaneffectminrange;\n" +
            "\n" +
            "in vec2 fargUV;\n" +
            "out vec4 FragColor;\n" +
            "\n" +
            "void main() {\n" +
            "    //vec2 scaledTexCoord = MM_fargUV / 2 + vec2(MM_textureoffset1,MM_textureoffset2);//* MM_scale * 2.0+ MM_textureoffset\n" +
            "    vec4 v1 = texture(texture1,fargUV);\n" +
            "    vec4 result = v1;\n" +
            "    result = mix(vec4(result.xyz, result.w), vec4(basecolor.xyz, result.w), 0.6);\n" +
            "    if(result.w > 0.0){\n" +
            "        result.w = result.w * result.w * result.w;\n" +
            "        if(scaneffectbool > 0.0 - scaneffectmaxrange && scaneffectbool < 1.0 + scaneffectmaxrange){\n" +
            "            float dis = abs(fargUV.y - scaneffectbool);\n" +
            "            if(dis < scaneffectmaxrange){\n" +
            "                float mix1 = smoothstep(scaneffectminrange, scaneffectmaxrange, dis);\n" +
            "                result.xyz = mix(vec3(result.xyz), mixcolor1 ,1.0 - mix1);\n" +
            "\n" +
            "                float av = (scaneffectminrange + scaneffectmaxrange) / 3.0;\n" +
            "                if(dis < av){\n" +
            "                    float mix2 = smoothstep(0.0, av , dis);\n" +
            "                    result.xyz = mix(vec3(result.xyz), mixcolor2 ,1.0 - mix2);\n" +
            "                }\n" +
            "\n" +
            "                float alpha = smoothstep(scaneffectminrange, scaneffectmaxrange, dis);\n" +
            "                result.w = result.w + result.w  *  (scaneffectahphamult * (1.0 - alpha));\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "    result.w = result.w * spriteAlphaMult;\n" +
            "    FragColor = result;\n" +
            "};";
    public static int initShader() throws JSONException, IOException {
        // Types pair with sources by index, so the vertex type must stay first to match vert and
        // the fragment type second to match farg.
        final int[] shaderTypes = new int[]{GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER};
        return ShaderUtil.createShaderProgram("ctb_shield_shader", shaderTypes, new String[]{vert, farg});
    }
}
