// Stand-in for the game's missile: a projectile with an engine; its AI (when it has one) gives turn, thrust and strafe orders every frame; it leaves after its flight time.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

public class MissileAPI extends DamagingProjectileAPI {
    private final MissileSpecAPI spec;
    private final ShipEngineControllerAPI engineController = new ShipEngineControllerAPI();
    private final float maxSpeed, acceleration, deceleration, maxTurnRate, turnAcceleration;
    private final SpriteAPI sprite;
    private final boolean flare;
    private final float armingTime;
    private MissileAIPlugin ai;

    public MissileAPI(ShipAPI source, WeaponAPI weapon, WeaponSpecAPI weaponSpec) {
        super(source, weapon, weaponSpec);
        collisionClass = collisionClass(weaponSpec.getProj(), CollisionClass.MISSILE_FF);
        spec = (MissileSpecAPI) weaponSpec.getProjectileSpec();
        maxFlightTime = spec.getMaxFlightTime();
        ShipHullSpecAPI.EngineSpecAPI e = spec.getHullSpec().getEngineSpec();
        MutableShipStatsAPI stats = source == null ? null : source.getMutableStats();
        maxSpeed = e.getMaxSpeed();
        acceleration = e.getAcceleration();
        deceleration = e.getDeceleration();
        maxTurnRate = stats == null ? e.getMaxTurnRate() : stats.getMissileMaxTurnRateBonus().computeEffective(e.getMaxTurnRate());
        turnAcceleration = stats == null ? e.getTurnAcceleration() : stats.getMissileTurnAccelerationBonus().computeEffective(e.getTurnAcceleration());
        JSONObject proj = weaponSpec.getProj();
        flare = "FLARE".equals(proj.optString("missileType"));
        decoyFlare = "FLARE_DECOY".equals(proj.optString("missileType"));
        armingTime = (float) proj.optDouble("armingTime", 0);
        hitpoints = maxHitpoints = (float) proj.optDouble("hitpoints", 1);
        sprite = Global.getSettings().getSprite(proj.optString("sprite", weaponSpec.getProjectileSpecId()));
        JSONArray size = proj.optJSONArray("size"), center = proj.optJSONArray("center");
        if (size != null) {
            sprite.setWidth((float) size.getDouble(0));
            sprite.setHeight((float) size.getDouble(1));
        }
        if (center != null) sprite.setCenter((float) center.getDouble(0), (float) center.getDouble(1));
    }

    public MissileSpecAPI getSpec() {
        return spec;
    }

    public MissileAIPlugin getMissileAI() {
        return ai;
    }

    /** The AI that flies the missile from the next frame on. */
    public void setMissileAI(MissileAIPlugin ai) {
        this.ai = ai;
    }

    public void giveCommand(ShipCommand command) {
        engineController.orders.add(command);
    }

    public ShipEngineControllerAPI getEngineController() {
        return engineController;
    }

    public SpriteAPI getSpriteAPI() {
        return sprite;
    }

    public float getFlightTime() {
        return flightTime;
    }

    public void setFlightTime(float flightTime) {
        this.flightTime = flightTime;
    }

    public float getMaxFlightTime() {
        return maxFlightTime;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getAcceleration() {
        return acceleration;
    }

    public float getTurnAcceleration() {
        return turnAcceleration;
    }

    /** Whether it has flown its .proj's "armingTime" (0 where it gives none). */
    public boolean isArmed() {
        return flightTime >= armingTime;
    }

    private final boolean decoyFlare;

    /** A decoy flare: its .proj's "missileType" is FLARE_DECOY. */
    public boolean isDecoyFlare() {
        return decoyFlare;
    }

    public boolean isFlare() {
        return flare;
    }

    /** Whether its flight time is over and its engine has gone out. */
    public boolean isFizzling() {
        return flightTime >= maxFlightTime;
    }

    /**
     * Host side: one frame. While its flight time lasts, the AI (if any) gives its orders and the
     * orders turn, push and slow it within its engine's limits; a missile without an AI flies on as
     * launched. False once its flight time is over.
     */
    @Override
    boolean fly(float amount) {
        Set<ShipCommand> o = engineController.orders;
        if (!isFizzling() && ai != null) {
            ai.advance(amount);
            float turnAcc = turnAcceleration * amount;
            if (o.contains(ShipCommand.TURN_LEFT)) angularVelocity = Math.min(maxTurnRate, angularVelocity + turnAcc);
            else if (o.contains(ShipCommand.TURN_RIGHT)) angularVelocity = Math.max(-maxTurnRate, angularVelocity - turnAcc);
            else angularVelocity = Math.signum(angularVelocity) * Math.max(0f, Math.abs(angularVelocity) - turnAcc);
            angularVelocity = Math.max(-maxTurnRate, Math.min(maxTurnRate, angularVelocity));
            double a = Math.toRadians(facing);
            float acc = acceleration * amount, cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            if (o.contains(ShipCommand.ACCELERATE)) velocity.translate(cos * acc, sin * acc);
            if (o.contains(ShipCommand.ACCELERATE_BACKWARDS)) velocity.translate(-cos * acc, -sin * acc);
            if (o.contains(ShipCommand.STRAFE_LEFT)) velocity.translate(-sin * acc, cos * acc);
            if (o.contains(ShipCommand.STRAFE_RIGHT)) velocity.translate(sin * acc, -cos * acc);
            if (o.contains(ShipCommand.DECELERATE) && velocity.length() > 0) {
                float speed = velocity.length();
                velocity.scale(Math.max(0f, speed - deceleration * amount) / speed);
            }
            if (velocity.length() > maxSpeed) {
                if (maxSpeed <= 0) velocity.set(0, 0);
                else velocity.scale(maxSpeed / velocity.length());
            }
        }
        o.clear();
        advance(amount);
        flightTime += amount;
        return flightTime < maxFlightTime;
    }
}
