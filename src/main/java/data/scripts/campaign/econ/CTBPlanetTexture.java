/*
 * Static lookup from a planet texture path to a prefix string, holding one entry.
 */
package data.scripts.campaign.econ;

import java.util.HashMap;
import java.util.Map;

public class CTBPlanetTexture {
    public static final Map<String, String> Texture_Change = new HashMap<>();

    static {
        Texture_Change.put("graphics/planets/desert.jpg", "ctb_desert_");
    }
}
