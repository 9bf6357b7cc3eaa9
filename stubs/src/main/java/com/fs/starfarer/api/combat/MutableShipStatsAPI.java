// Stand-in for the game's ship stats: the stats the mod reads or modifies, their bases taken from the hull spec.
package com.fs.starfarer.api.combat;

public class MutableShipStatsAPI {
    private final ShipVariantAPI variant;
    private final DynamicStatsAPI dynamic = new DynamicStatsAPI();
    private final MutableStat fluxCapacity, fluxDissipation, maxSpeed, acceleration, deceleration, maxTurnRate, turnAcceleration;
    private final MutableStat armorDamageTakenMult = new MutableStat(1f);
    private final MutableStat hullDamageTakenMult = new MutableStat(1f);
    private final MutableStat missileRoFMult = new MutableStat(1f);
    private final MutableStat cargoMod = new MutableStat(0f);
    private final MutableStat numFighterBays;
    private final StatBonus missileAmmoBonus = new StatBonus();
    private final StatBonus missileMaxTurnRateBonus = new StatBonus();
    private final StatBonus missileTurnAccelerationBonus = new StatBonus();
    private final StatBonus hullBonus = new StatBonus();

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
}
