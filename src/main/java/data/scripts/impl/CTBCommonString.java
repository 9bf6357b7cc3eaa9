/*
 * Holds static lookup tables that map string keys to tag names, fire sound ids and ship skin ids,
 * plus fixed key strings and a per-ship key builder. The tables are filled once in the static
 * initializer and have no other writers here, so their contents are fixed after class loading.
 * Callers go through the static getters, and each getter returns null for a key that is not in its
 * table, so callers must handle null.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;

public class CTBCommonString {
    /**
     * Maps short block identifiers to a tag; every entry added below maps to ctb_shieldblocks.
     */
    private static final Map<String, String> tags = new HashMap<>();
    private static final Map<String, String> weapon_fire_sounds = new HashMap<>();
    /**
     * Every entry maps an id to the identical string, so this map works as a membership set of
     * known skin ids.
     */
    private static final Map<String, String> ship_skins = new HashMap<>();
    static {
        weapon_fire_sounds.put("", "");
        ship_skins.put("ctb_gaecof_green", "ctb_gaecof_green");
        ship_skins.put("ctb_gaecof_red", "ctb_gaecof_red");
        ship_skins.put("ctb_bexhed_green", "ctb_bexhed_green");
        ship_skins.put("ctb_bexhed_red", "ctb_bexhed_red");
        ship_skins.put("ctb_aecaps_green", "ctb_aecaps_green");
        ship_skins.put("ctb_aecaps_red", "ctb_aecaps_red");
        ship_skins.put("ctb_gaecof_auto_green", "ctb_gaecof_auto_green");
        ship_skins.put("ctb_gaecof_auto_red", "ctb_gaecof_auto_red");
        ship_skins.put("ctb_bexhed_auto_green", "ctb_bexhed_auto_green");
        ship_skins.put("ctb_bexhed_auto_red", "ctb_bexhed_auto_red");
        ship_skins.put("ctb_aecaps_auto_green", "ctb_aecaps_auto_green");
        ship_skins.put("ctb_aecaps_auto_red", "ctb_aecaps_auto_red");

        ship_skins.put("ctb_gaecof2_green", "ctb_gaecof2_green");
        ship_skins.put("ctb_gaecof2_red", "ctb_gaecof2_red");
        ship_skins.put("ctb_bexhed2_green", "ctb_bexhed2_green");
        ship_skins.put("ctb_bexhed2_red", "ctb_bexhed2_red");
        ship_skins.put("ctb_gaecof2_auto_green", "ctb_gaecof2_auto_green");
        ship_skins.put("ctb_gaecof2_auto_red", "ctb_gaecof2_auto_red");
        ship_skins.put("ctb_bexhed2_auto_green", "ctb_bexhed2_auto_green");
        ship_skins.put("ctb_bexhed2_auto_red", "ctb_bexhed2_auto_red");

        ship_skins.put("ctb_gaecof_old_green","ctb_gaecof_old_green");
        ship_skins.put("ctb_gaecof_old_red","ctb_gaecof_old_red");
        ship_skins.put("ctb_bexhed_old_green","ctb_bexhed_old_green");
        ship_skins.put("ctb_bexhed_old_red","ctb_bexhed_old_red");

        ship_skins.put("ctb_gaecof_auto_old_green", "ctb_gaecof_auto_old_green");
        ship_skins.put("ctb_gaecof_auto_old_red", "ctb_gaecof_auto_old_red");
        ship_skins.put("ctb_bexhed_auto_old_green", "ctb_bexhed_auto_old_green");
        ship_skins.put("ctb_bexhed_auto_old_red", "ctb_bexhed_auto_old_red");

        ship_skins.put("ctb_gaecof2_old_green","ctb_gaecof2_old_green");
        ship_skins.put("ctb_gaecof2_old_red","ctb_gaecof2_old_red");
        ship_skins.put("ctb_bexhed2_old_green","ctb_bexhed2_old_green");
        ship_skins.put("ctb_bexhed2_old_red","ctb_bexhed2_old_red");

        ship_skins.put("ctb_gaecof2_auto_old_green", "ctb_gaecof2_auto_old_green");
        ship_skins.put("ctb_gaecof2_auto_old_red", "ctb_gaecof2_auto_old_red");
        ship_skins.put("ctb_bexhed2_auto_old_green", "ctb_bexhed2_auto_old_green");
        ship_skins.put("ctb_bexhed2_auto_old_red", "ctb_bexhed2_auto_old_red");

        ship_skins.put("ctb_empty", "ctb_empty");

        // These distinct block identifiers all resolve to one tag, so they can be treated as a
        // single group.
        tags.put("sh_b","ctb_shieldblocks");
        tags.put("sh_b2", "ctb_shieldblocks");
        tags.put("sh_bl", "ctb_shieldblocks");
        tags.put("sh_br", "ctb_shieldblocks");
        tags.put("sh_c", "ctb_shieldblocks");
        tags.put("sh_f", "ctb_shieldblocks");
        tags.put("sh_fl", "ctb_shieldblocks");
        tags.put("sh_fl2", "ctb_shieldblocks");
        tags.put("sh_fr", "ctb_shieldblocks");
        tags.put("sh_fr2", "ctb_shieldblocks");
        tags.put("sh_ml", "ctb_shieldblocks");
        tags.put("sh_ml2", "ctb_shieldblocks");
        tags.put("sh_mm", "ctb_shieldblocks");
        tags.put("sh_mr", "ctb_shieldblocks");
        tags.put("sh_mr2", "ctb_shieldblocks");
    }

    /**
     * Returns the tag for key, or null when the key is not registered; for example "sh_fl2" gives
     * "ctb_shieldblocks" while an unlisted key such as "sh_x" gives null.
     */
    public static String getStringsTag(String key) {
        if (tags.containsKey(key)) {
            return tags.get(key);
        }
        return null;
    }

    /**
     * Uses the same lookup pattern as getStringsTag and returns null for keys that are absent from
     * the fire sound table.
     */
    public static String getWeaponFireSound(String key) {
        if (weapon_fire_sounds.containsKey(key)) {
            return weapon_fire_sounds.get(key);
        }
        return null;
    }

    public static final String Energe_Core_Key = "CTB_EnergyCoreMap";
    public static final String Deco_Controller_Key = "CTB_DecoControllerMap";
    /**
     * Builds a per-ship key by appending a fixed suffix to the ship id, so two ships get different
     * keys whenever their ids differ.
     */
    public static String getDecoControllerId(ShipAPI ship) {
        return ship.getId() + "CTB_DecoController";
    }

    /**
     * Because each skin entry maps to itself, this returns id unchanged when it is registered and
     * null otherwise; a null id also yields null, since no null key is stored.
     */
    public static String getShipSkin(String id) {
        if (ship_skins.get(id) != null) {
            return ship_skins.get(id);
        }
        return null;
    }
}
