// Stand-in for the game's hull mod spec: one row of data/hullmods/hull_mods.csv; its script is the effect class.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.HullModEffect;
import com.fs.starfarer.api.combat.ShipAPI;

import org.json.JSONObject;

public class HullModSpecAPI {
    private final JSONObject row;
    private HullModEffect effect;

    public HullModSpecAPI(JSONObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    public String getDisplayName() {
        return row.optString("name", getId());
    }

    /** Whether the row's "tags" (comma separated) has the tag. */
    public boolean hasTag(String tag) {
        for (String t : row.optString("tags").split("[ ,]+")) if (t.equals(tag)) return true;
        return false;
    }

    /** The row's "sprite": the hull mod's icon. */
    public String getSpriteName() {
        return row.optString("sprite");
    }

    /** One effect a spec, made from the script column on first use; null where the row names no script. */
    public HullModEffect getEffect() {
        String script = row.optString("script");
        if (effect == null && !script.isEmpty()) {
            effect = (HullModEffect) Global.getSettings().newInstance(script);
            effect.init(this);
        }
        return effect;
    }

    public int getCostFor(ShipAPI.HullSize size) {
        String col = switch (size) {
            case DESTROYER -> "cost_dest";
            case CRUISER -> "cost_cruiser";
            case CAPITAL_SHIP -> "cost_capital";
            default -> "cost_frigate";
        };
        return row.optString(col).isEmpty() ? 0 : Integer.parseInt(row.getString(col));
    }
}
