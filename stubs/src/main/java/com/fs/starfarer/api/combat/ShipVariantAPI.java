// Stand-in for the game's variant: a hull with its hull mods, weapons by slot, wings and modules, read from data/variants/ID.variant.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponGroupType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShipVariantAPI {
    private final String variantId;
    private final ShipHullSpecAPI hullSpec;
    private final Set<String> hullMods = new LinkedHashSet<>();
    private final Set<String> sMods = new LinkedHashSet<>();
    private final Map<String, String> weapons = new LinkedHashMap<>();
    private final List<String> wings = new ArrayList<>();
    private final List<WeaponGroupSpec> weaponGroups = new ArrayList<>();
    private final Map<String, String> modules = new LinkedHashMap<>();
    private final int fluxVents, fluxCapacitors;

    public ShipVariantAPI(JSONObject v) {
        variantId = v.getString("variantId");
        hullSpec = Global.getSettings().getHullSpec(v.getString("hullId"));
        hullMods.addAll(hullSpec.getBuiltInMods());
        for (Object m : v.optJSONArray("hullMods", new JSONArray())) hullMods.add((String) m);
        for (Object m : v.optJSONArray("sMods", new JSONArray())) {
            sMods.add((String) m);
            hullMods.add((String) m);
        }
        JSONArray groups = v.optJSONArray("weaponGroups", new JSONArray());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i), w = g.getJSONObject("weapons");
            WeaponGroupSpec spec = new WeaponGroupSpec(WeaponGroupType.valueOf(g.optString("mode", "LINKED")), g.optBoolean("autofire", true));
            for (String slot : w.keySet()) {
                weapons.put(slot, w.getString(slot));
                spec.addSlot(slot);
            }
            weaponGroups.add(spec);
        }
        for (Object w : v.optJSONArray("wings", new JSONArray())) wings.add((String) w);
        JSONArray mods = v.optJSONArray("modules", new JSONArray());
        for (int i = 0; i < mods.length(); i++) {
            JSONObject m = mods.getJSONObject(i);
            for (String slot : m.keySet()) modules.put(slot, m.getString(slot));
        }
        fluxVents = v.optInt("fluxVents");
        fluxCapacitors = v.optInt("fluxCapacitors");
    }

    public String getHullVariantId() {
        return variantId;
    }

    public ShipHullSpecAPI getHullSpec() {
        return hullSpec;
    }

    public Set<String> getHullMods() {
        return hullMods;
    }

    public Set<String> getSMods() {
        return sMods;
    }

    public boolean hasHullMod(String id) {
        return hullMods.contains(id);
    }

    public void addMod(String id) {
        hullMods.add(id);
    }

    public void removeMod(String id) {
        hullMods.remove(id);
        sMods.remove(id);
    }

    public String getWeaponId(String slotId) {
        return weapons.get(slotId);
    }

    public void addWeapon(String slotId, String weaponId) {
        weapons.put(slotId, weaponId);
    }

    public void clearSlot(String slotId) {
        weapons.remove(slotId);
    }

    public List<WeaponGroupSpec> getWeaponGroups() {
        return weaponGroups;
    }

    public List<String> getWings() {
        return wings;
    }

    /** Module variant ids by station slot id. */
    public Map<String, String> getStationModules() {
        return modules;
    }

    /** Hull OP less what the weapons, the hull mods that are not built in or S-mods, the vents and the capacitors cost. */
    public int getUnusedOP(MutableCharacterStatsAPI stats) {
        float used = fluxVents + fluxCapacitors;
        for (Map.Entry<String, String> w : weapons.entrySet()) {
            if (hullSpec.getWeaponSlotAPI(w.getKey()) != null && !hullSpec.getWeaponSlotAPI(w.getKey()).isBuiltIn())
                used += Global.getSettings().getWeaponSpec(w.getValue()).getOrdnancePointCost(stats);
        }
        for (String id : hullMods) {
            HullModSpecAPI spec = Global.getSettings().getHullModSpec(id);
            if (spec != null && !sMods.contains(id) && !hullSpec.getBuiltInMods().contains(id))
                used += spec.getCostFor(hullSpec.getHullSize());
        }
        return (int) (hullSpec.getOrdnancePoints(stats) - used);
    }
}
