// Stand-in for the game's variant: a hull with its hull mods, weapons by slot, wings and modules, read from data/variants/ID.variant.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.VariantSource;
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
    private String variantId;
    private ShipHullSpecAPI hullSpec;
    private final Set<String> hullMods = new LinkedHashSet<>();
    private final Set<String> sMods = new LinkedHashSet<>();
    private final Set<String> permaMods = new LinkedHashSet<>();
    private final Set<String> sModdedBuiltIns = new LinkedHashSet<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private VariantSource source = VariantSource.STOCK;
    private final Map<String, String> weapons = new LinkedHashMap<>();
    private final List<String> wings = new ArrayList<>();
    private final List<WeaponGroupSpec> weaponGroups = new ArrayList<>();
    private final Map<String, String> modules = new LinkedHashMap<>();
    private final Map<String, ShipVariantAPI> moduleVariants = new LinkedHashMap<>();
    private final int fluxVents, fluxCapacitors;

    /** A copy of another variant, with its own lists (the weapon groups are shared specs). */
    private ShipVariantAPI(ShipVariantAPI o) {
        variantId = o.variantId;
        hullSpec = o.hullSpec.copy();
        hullMods.addAll(o.hullMods);
        sMods.addAll(o.sMods);
        permaMods.addAll(o.permaMods);
        sModdedBuiltIns.addAll(o.sModdedBuiltIns);
        tags.addAll(o.tags);
        source = o.source;
        weapons.putAll(o.weapons);
        wings.addAll(o.wings);
        weaponGroups.addAll(o.weaponGroups);
        modules.putAll(o.modules);
        o.moduleVariants.forEach((slot, m) -> moduleVariants.put(slot, m.clone()));
        fluxVents = o.fluxVents;
        fluxCapacitors = o.fluxCapacitors;
    }

    /** A copy to change without changing this one (with its own copy of the hull spec). */
    @Override
    public ShipVariantAPI clone() {
        return new ShipVariantAPI(this);
    }

    public ShipVariantAPI(JSONObject v) {
        variantId = v.getString("variantId");
        hullSpec = Global.getSettings().getHullSpec(v.getString("hullId")).copy();
        hullMods.addAll(hullSpec.getBuiltInMods());
        for (Object m : v.optJSONArray("hullMods", new JSONArray())) hullMods.add((String) m);
        for (Object m : v.optJSONArray("sMods", new JSONArray())) {
            sMods.add((String) m);
            hullMods.add((String) m);
        }
        for (Object m : v.optJSONArray("permaMods", new JSONArray())) addPermaMod((String) m, false);
        permaMods.addAll(sMods);
        for (Object m : v.optJSONArray("sModdedBuiltIns", new JSONArray())) sModdedBuiltIns.add((String) m);
        for (Object t : v.optJSONArray("tags", new JSONArray())) tags.add((String) t);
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

    public void setHullVariantId(String id) {
        variantId = id;
    }

    public ShipHullSpecAPI getHullSpec() {
        return hullSpec;
    }

    public ShipAPI.HullSize getHullSize() {
        return hullSpec.getHullSize();
    }

    public Set<String> getHullMods() {
        return hullMods;
    }

    public Set<String> getSMods() {
        return sMods;
    }

    /** Hull mods that stay on the ship through refits, S-mods among them. */
    public Set<String> getPermaMods() {
        return permaMods;
    }

    /** Adds a hull mod for good; an S-mod one counts as an S-mod, or as an S-modded built-in where the hull has it built in. */
    public void addPermaMod(String id, boolean sMod) {
        hullMods.add(id);
        permaMods.add(id);
        if (sMod) {
            if (hullSpec.getBuiltInMods().contains(id)) sModdedBuiltIns.add(id);
            else sMods.add(id);
        }
    }

    /** Takes a hull mod off for good (a built-in one stays on the hull, no longer S-modded). */
    public void removePermaMod(String id) {
        permaMods.remove(id);
        sMods.remove(id);
        sModdedBuiltIns.remove(id);
        if (!hullSpec.getBuiltInMods().contains(id)) hullMods.remove(id);
    }

    /** Built-in hull mods that have been S-modded. */
    public Set<String> getSModdedBuiltIns() {
        return sModdedBuiltIns;
    }

    public VariantSource getSource() {
        return source;
    }

    public void setSource(VariantSource source) {
        this.source = source;
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    /** Puts the variant on another hull: the old hull's built-in mods come off (unless the new one has them too), the new one's go on. */
    public void setHullSpecAPI(ShipHullSpecAPI spec) {
        for (String m : hullSpec.getBuiltInMods()) {
            if (!spec.getBuiltInMods().contains(m) && !permaMods.contains(m)) hullMods.remove(m);
        }
        hullSpec = spec;
        hullMods.addAll(spec.getBuiltInMods());
    }

    /** The wings fitted by hand, without the hull's built-in ones. */
    public List<String> getNonBuiltInWings() {
        List<String> out = new ArrayList<>(wings);
        for (String w : hullSpec.getBuiltInWings()) out.remove(w);
        return out;
    }

    /** Puts the hull's built-in wings first in the wing list, before the ones fitted by hand. */
    public void refreshBuiltInWings() {
        List<String> own = getNonBuiltInWings();
        wings.clear();
        wings.addAll(hullSpec.getBuiltInWings());
        wings.addAll(own);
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

    /** The ids of the slots that have a weapon. */
    public List<String> getFittedWeaponSlots() {
        return new ArrayList<>(weapons.keySet());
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

    /** The variant of the module on a station slot, loaded from its id when first asked. */
    public ShipVariantAPI getModuleVariant(String slotId) {
        return moduleVariants.computeIfAbsent(slotId, s -> Global.getSettings().getVariant(modules.get(s)));
    }

    public void setModuleVariant(String slotId, ShipVariantAPI variant) {
        moduleVariants.put(slotId, variant);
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
