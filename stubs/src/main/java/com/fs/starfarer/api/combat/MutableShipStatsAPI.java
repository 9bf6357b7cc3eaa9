// Stand-in for the game's ship stats: the stats the mod reads or modifies, their bases taken from the hull spec.
package com.fs.starfarer.api.combat;

public class MutableShipStatsAPI {
    private final ShipVariantAPI variant;
    private final DynamicStatsAPI dynamic = new DynamicStatsAPI();
    private final MutableStat fluxCapacity, fluxDissipation, maxSpeed, acceleration, deceleration, maxTurnRate, turnAcceleration;
    private final MutableStat armorDamageTakenMult = new MutableStat(1f);
    private final MutableStat eccmChance = new MutableStat(0f);
    private final MutableStat hullDamageTakenMult = new MutableStat(1f);
    private final MutableStat missileRoFMult = new MutableStat(1f);
    private final MutableStat cargoMod = new MutableStat(0f);
    private final MutableStat ventRateMult = new MutableStat(1f);
    private final MutableStat zeroFluxMinimumFluxLevel = new MutableStat(0f);
    private final MutableStat energyWeaponDamageMult = new MutableStat(1f);
    private final MutableStat energyRoFMult = new MutableStat(1f);
    private final MutableStat empDamageTakenMult = new MutableStat(1f);
    private final MutableStat autofireAimAccuracy = new MutableStat(0f);
    private final MutableStat missileAmmoRegenMult = new MutableStat(1f);
    private final MutableStat shieldDamageTakenMult = new MutableStat(1f);
    private final MutableStat engineDamageTakenMult = new MutableStat(1f);
    private final StatBonus missileWeaponRangeBonus = new StatBonus();
    private final StatBonus shieldArcBonus = new StatBonus();
    private final StatBonus energyWeaponRangeBonus = new StatBonus();
    private final StatBonus ballisticWeaponRangeBonus = new StatBonus();
    private CombatEntityAPI entity;
    private final MutableStat numFighterBays;
    private final StatBonus missileAmmoBonus = new StatBonus();
    private final StatBonus missileMaxTurnRateBonus = new StatBonus();
    private final StatBonus missileTurnAccelerationBonus = new StatBonus();
    private final StatBonus hullBonus = new StatBonus();
    private final StatBonus ballisticWeaponFluxCostMod = new StatBonus();
    private final StatBonus energyWeaponFluxCostMod = new StatBonus();
    private final StatBonus minCrewMod = new StatBonus();
    private final StatBonus fuelMod = new StatBonus();
    private final StatBonus peakCRDuration = new StatBonus();
    private final StatBonus overloadTimeMod = new StatBonus();
    private final MutableStat suppliesPerMonth, maxBurnLevel;
    private final MutableStat maxCombatReadiness = new MutableStat(com.fs.starfarer.api.fleet.RepairTrackerAPI.MAX_CR);

    public MutableShipStatsAPI(ShipVariantAPI variant) {
        this.variant = variant;
        ShipHullSpecAPI hull = variant.getHullSpec();
        ShipHullSpecAPI.EngineSpecAPI engine = hull.getEngineSpec();
        fluxCapacity = new MutableStat(hull.getFluxCapacity());
        fluxDissipation = new MutableStat(hull.getFluxDissipation());
        maxSpeed = new MutableStat(engine.getMaxSpeed());
        acceleration = new MutableStat(engine.getAcceleration());
        deceleration = new MutableStat(engine.getDeceleration());
        maxTurnRate = new MutableStat(engine.getMaxTurnRate());
        turnAcceleration = new MutableStat(engine.getTurnAcceleration());
        numFighterBays = new MutableStat(hull.getFighterBays());
        suppliesPerMonth = new MutableStat(hull.getSuppliesPerMonth());
        maxBurnLevel = new MutableStat(hull.getMaxBurn());
    }

    /** The ship these stats belong to, once it is built. */
    public CombatEntityAPI getEntity() {
        return entity;
    }

    void setEntity(CombatEntityAPI entity) {
        this.entity = entity;
    }

    private com.fs.starfarer.api.fleet.FleetMemberAPI fleetMember;
    private final java.util.List<Object> listeners = new java.util.ArrayList<>();
    private final MutableStat baseCRRecoveryRatePercentPerDay = new MutableStat(1f);

    /** The fleet member these stats are of; null for a ship of no member. */
    public com.fs.starfarer.api.fleet.FleetMemberAPI getFleetMember() {
        return fleetMember;
    }

    void setFleetMember(com.fs.starfarer.api.fleet.FleetMemberAPI member) {
        fleetMember = member;
    }

    /** Keeps a listener on the stats (such as a FighterOPCostModifier). */
    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public boolean hasListenerOfClass(Class<?> c) {
        for (Object l : listeners) if (c.isInstance(l)) return true;
        return false;
    }

    /** The combat readiness the ship regains a day, in percent (base 1; nothing in the stand-in reads it yet). */
    public MutableStat getBaseCRRecoveryRatePercentPerDay() {
        return baseCRRecoveryRatePercentPerDay;
    }

    public ShipVariantAPI getVariant() {
        return variant;
    }

    public DynamicStatsAPI getDynamic() {
        return dynamic;
    }

    public MutableStat getFluxCapacity() {
        return fluxCapacity;
    }

    public MutableStat getFluxDissipation() {
        return fluxDissipation;
    }

    public MutableStat getMaxSpeed() {
        return maxSpeed;
    }

    public MutableStat getAcceleration() {
        return acceleration;
    }

    public MutableStat getDeceleration() {
        return deceleration;
    }

    public MutableStat getMaxTurnRate() {
        return maxTurnRate;
    }

    public MutableStat getTurnAcceleration() {
        return turnAcceleration;
    }

    public MutableStat getArmorDamageTakenMult() {
        return armorDamageTakenMult;
    }

    public MutableStat getHullDamageTakenMult() {
        return hullDamageTakenMult;
    }

    public MutableStat getMissileRoFMult() {
        return missileRoFMult;
    }

    public MutableStat getCargoMod() {
        return cargoMod;
    }

    public MutableStat getNumFighterBays() {
        return numFighterBays;
    }

    public StatBonus getMissileAmmoBonus() {
        return missileAmmoBonus;
    }

    public StatBonus getMissileMaxTurnRateBonus() {
        return missileMaxTurnRateBonus;
    }

    public StatBonus getMissileTurnAccelerationBonus() {
        return missileTurnAccelerationBonus;
    }

    public StatBonus getHullBonus() {
        return hullBonus;
    }

    /** Changes the flux the ship's ballistic weapons cost to fire. */
    public StatBonus getBallisticWeaponFluxCostMod() {
        return ballisticWeaponFluxCostMod;
    }

    /** The chance (0 unless modified) that the ship's missiles ignore enemy electronic countermeasures. */
    public MutableStat getEccmChance() {
        return eccmChance;
    }

    /** Changes the flux the ship's energy weapons cost to fire. */
    public StatBonus getEnergyWeaponFluxCostMod() {
        return energyWeaponFluxCostMod;
    }

    /** Changes the crew the hull needs at the least. */
    public StatBonus getMinCrewMod() {
        return minCrewMod;
    }

    /** Changes the hull's fuel capacity. */
    public StatBonus getFuelMod() {
        return fuelMod;
    }

    /** Changes how long the ship keeps its peak performance in a battle. */
    public StatBonus getPeakCRDuration() {
        return peakCRDuration;
    }

    /** Changes how long an overload lasts. */
    public StatBonus getOverloadTimeMod() {
        return overloadTimeMod;
    }

    /** Supplies a month to keep the ship, from the hull's "supplies/mo". */
    public MutableStat getSuppliesPerMonth() {
        return suppliesPerMonth;
    }

    /** The ship's highest campaign burn level, from the hull's "max burn". */
    public MutableStat getMaxBurnLevel() {
        return maxBurnLevel;
    }

    /** The highest combat readiness the ship can have (base 1). */
    public MutableStat getMaxCombatReadiness() {
        return maxCombatReadiness;
    }

    /** Multiplies how fast venting empties the flux. */
    public MutableStat getVentRateMult() {
        return ventRateMult;
    }

    /** The flux level at or below which the ship counts as at zero flux. */
    public MutableStat getZeroFluxMinimumFluxLevel() {
        return zeroFluxMinimumFluxLevel;
    }

    /** Multiplies the damage of the ship's energy weapons' shots and beams. */
    public MutableStat getEnergyWeaponDamageMult() {
        return energyWeaponDamageMult;
    }

    /** Divides the cooldown of the ship's energy weapons. */
    public MutableStat getEnergyRoFMult() {
        return energyRoFMult;
    }

    /** Multiplies the EMP the ship takes. */
    public MutableStat getEmpDamageTakenMult() {
        return empDamageTakenMult;
    }

    public MutableStat getAutofireAimAccuracy() {
        return autofireAimAccuracy;
    }

    /** Multiplies how fast the ship's missile weapons regain ammo. */
    public MutableStat getMissileAmmoRegenMult() {
        return missileAmmoRegenMult;
    }

    /** Multiplies the flux the ship's shield takes for each point of damage. */
    public StatBonus getShieldArcBonus() {
        return shieldArcBonus;
    }

    public MutableStat getShieldDamageTakenMult() {
        return shieldDamageTakenMult;
    }

    public MutableStat getEngineDamageTakenMult() {
        return engineDamageTakenMult;
    }

    /** Changes the range of the ship's missile weapons. */
    public StatBonus getMissileWeaponRangeBonus() {
        return missileWeaponRangeBonus;
    }

    /** Changes the range of the ship's ballistic weapons. */
    public StatBonus getBallisticWeaponRangeBonus() {
        return ballisticWeaponRangeBonus;
    }

    /** Changes the range of the ship's energy weapons. */
    public StatBonus getEnergyWeaponRangeBonus() {
        return energyWeaponRangeBonus;
    }
}
