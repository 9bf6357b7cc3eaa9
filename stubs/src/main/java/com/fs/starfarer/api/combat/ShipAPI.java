// Stand-in for the game's ship: built from a variant, its hull mods applied before and after creation, with weapons, modules, listeners and a sprite.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShipAPI extends CombatEntityAPI {
    public enum HullSize {
        DEFAULT, FIGHTER, FRIGATE, DESTROYER, CRUISER, CAPITAL_SHIP
    }

    private final ShipVariantAPI variant;
    private final ShipHullSpecAPI hullSpec;
    private final MutableShipStatsAPI stats;
    private final PersonAPI captain;
    private final ShipAPI parentStation;
    private WeaponSlotAPI stationSlot;
    private boolean stationSlotCloned;
    private final List<ShipAPI> childModules = new ArrayList<>();
    private final List<WeaponAPI> weapons = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private SpriteAPI sprite;
    private float armor;

    /** Host side: the ship of a variant; module variants become child ships on their station slots. */
    public ShipAPI(ShipVariantAPI variant, PersonAPI captain, int owner, ShipAPI parentStation, WeaponSlotAPI stationSlot) {
        this.variant = variant;
        this.hullSpec = variant.getHullSpec();
        this.captain = captain;
        this.owner = owner;
        this.parentStation = parentStation;
        this.stationSlot = stationSlot;
        stats = new MutableShipStatsAPI(variant);
        for (String id : new ArrayList<>(variant.getHullMods())) {
            HullModEffect e = effect(id);
            if (e != null) e.applyEffectsBeforeShipCreation(hullSpec.getHullSize(), stats, id);
        }
        maxHitpoints = hitpoints = stats.getHullBonus().computeEffective(hullSpec.getHitpoints());
        armor = hullSpec.getArmorRating();
        sprite = Global.getSettings().getSprite(hullSpec.getSpriteName());
        sprite.setCenter(hullSpec.getCenterX(), hullSpec.getCenterY());
        for (WeaponSlotAPI slot : hullSpec.getAllWeaponSlotsCopy()) {
            String w = variant.getWeaponId(slot.getId());
            if (w != null) weapons.add(new WeaponAPI(Global.getSettings().getWeaponSpec(w), slot, this));
        }
        for (String id : new ArrayList<>(variant.getHullMods())) {
            HullModEffect e = effect(id);
            if (e != null) e.applyEffectsAfterShipCreation(this, id);
        }
        for (Map.Entry<String, String> m : variant.getStationModules().entrySet()) {
            childModules.add(new ShipAPI(Global.getSettings().getVariant(m.getValue()), captain, owner, this,
                    hullSpec.getWeaponSlotAPI(m.getKey())));
        }
    }

    private static HullModEffect effect(String id) {
        HullModSpecAPI spec = Global.getSettings().getHullModSpec(id);
        return spec == null ? null : spec.getEffect();
    }

    public ShipVariantAPI getVariant() {
        return variant;
    }

    public ShipHullSpecAPI getHullSpec() {
        return hullSpec;
    }

    public HullSize getHullSize() {
        return hullSpec.getHullSize();
    }

    public MutableShipStatsAPI getMutableStats() {
        return stats;
    }

    public PersonAPI getCaptain() {
        return captain;
    }

    public ShipAPI getParentStation() {
        return parentStation;
    }

    public WeaponSlotAPI getStationSlot() {
        return stationSlot;
    }

    /** Gives this module its own copy of its station slot, so turning it leaves the hull's slot as it was. */
    public void ensureClonedStationSlotSpec() {
        if (!stationSlotCloned && stationSlot != null) stationSlot = new WeaponSlotAPI(stationSlot);
        stationSlotCloned = true;
    }

    public List<ShipAPI> getChildModulesCopy() {
        return new ArrayList<>(childModules);
    }

    public List<WeaponAPI> getAllWeapons() {
        return weapons;
    }

    public boolean isAlive() {
        return hitpoints > 0;
    }

    public float getArmor() {
        return armor;
    }

    public SpriteAPI getSpriteAPI() {
        return sprite;
    }

    public void setSprite(String category, String key) {
        sprite = Global.getSettings().getSprite(category, key);
    }

    public void setSprite(SpriteAPI sprite) {
        this.sprite = sprite;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public <T> List<T> getListeners(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Object l : listeners) if (c.isInstance(l)) out.add(c.cast(l));
        return out;
    }

    /** Host side: one combat frame; each hull mod advances, modules follow the parent. */
    @Override
    protected void advance(float amount) {
        super.advance(amount);
        for (String id : new ArrayList<>(variant.getHullMods())) {
            HullModEffect e = effect(id);
            if (e != null) e.advanceInCombat(this, amount);
        }
    }

    /** Armour takes the hit first, scaled by its damage-taken multiplier; the rest reaches the hull. Damage listeners are told. */
    @Override
    protected void takeDamage(float damage, Object source, ApplyDamageResultAPI result) {
        float armorMult = stats.getArmorDamageTakenMult().getModifiedValue();
        float toArmor = Math.min(armor, damage * armorMult);
        armor -= toArmor;
        float left = armorMult > 0 ? damage - toArmor / armorMult : 0f;
        float toHull = Math.min(hitpoints, left * stats.getHullDamageTakenMult().getModifiedValue());
        result.setTotalDamageToArmor(toArmor);
        result.setDamageToHull(toHull);
        for (DamageListener l : getListeners(DamageListener.class)) l.reportDamageApplied(source, this, result);
        hitpoints -= toHull;
    }
}
