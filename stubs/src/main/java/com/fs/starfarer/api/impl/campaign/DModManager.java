// Stand-in for the game's D-mod manager: counts the damage hull mods (those tagged "dmod") a variant carries.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;

public class DModManager {
    public static int getNumDMods(ShipVariantAPI variant) {
        int n = 0;
        for (String id : variant.getHullMods()) {
            HullModSpecAPI spec = Global.getSettings().getHullModSpec(id);
            if (spec != null && spec.hasTag("dmod")) n++;
        }
        return n;
    }
}
