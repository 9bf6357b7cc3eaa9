// Stand-in for the game's planet: a sector entity that is a planet or a star, of a type from data/config/planets.json.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;

import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;

public class PlanetAPI extends SectorEntityToken {
    private final String typeId;
    private final PlanetSpecAPI spec;

    /** Host side: see StarSystemAPI.initStar and addPlanet. */
    public PlanetAPI(String id, String name, String typeId) {
        super(id, name);
        this.typeId = typeId;
        JSONObject data = null;
        if (typeId != null) {
            try {
                data = Global.getSettings().getMergedJSON("data/config/planets.json").optJSONObject(typeId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        spec = new PlanetSpecAPI(typeId, data);
    }

    /** Its market has the condition (none without a market). */
    public boolean hasCondition(String conditionId) {
        return getMarket() != null && getMarket().hasCondition(conditionId);
    }

    /** Shows the changes made to its spec; the stand-in draws nothing, so there is nothing to redo. */
    public void applySpecChanges() {
    }

    /** A star that is neither a black hole nor a neutron star. */
    public boolean isNormalStar() {
        return isStar() && !"black_hole".equals(getTypeId()) && !"star_neutron".equals(getTypeId());
    }

    public String getTypeId() {
        return typeId;
    }

    public PlanetSpecAPI getSpec() {
        return spec;
    }

    /** A star's type id starts with "star_". */
    @Override
    public boolean isStar() {
        return typeId != null && typeId.startsWith("star_");
    }

    /** Gas and ice giants. */
    public boolean isGasGiant() {
        return "gas_giant".equals(typeId) || "ice_giant".equals(typeId);
    }

    /** The light a star gives: its spec's light colour, or white. */
    public Color getLightColor() {
        return spec.getLightColor() == null ? Color.WHITE : spec.getLightColor();
    }
}
