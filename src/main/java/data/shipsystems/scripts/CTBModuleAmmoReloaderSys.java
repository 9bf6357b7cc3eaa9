/*
 * Ship system that charges while active and, at full charge, detaches an ammo box module found in
 * shared custom data under "CTB_AmmoBox" plus the ship id. checkAmmoBox gates it: without a live,
 * attached box the system deactivates itself with a message. The box is given a do-nothing AI and
 * matched to the ship's velocity, and both are pushed along their facings. A
 * resetBoxCollisionClass entry then gives the box fighter collision for about three seconds before
 * restoring ship collision.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;

import data.hullmods.CTBAmmoBoxHullMod;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.ships.ai.CTBDoNothingShipAI;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBModuleAmmoReloaderSys extends BaseShipSystemScript {

    /**
     * Charge in seconds, capped at 10. It is shown as timer × 10, so 4.5 seconds shows 45.
     */
    private float timer;
    private String Text = "";

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {

        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (effectLevel > 0) {
            float amount = Global.getCombatEngine().getElapsedInLastFrame();
            // The cap makes the exact comparison with 10 below reachable.
            timer = Math.min(10.0f, timer + amount);
        }
        if (checkAmmoBox(ship)) {
            if (state == State.ACTIVE || state == State.IN) {
                Text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBModuleAmmoReloaderSys_01", false) + (int) (timer * 10);
            } else if (state == State.COOLDOWN || state == State.OUT) {
                // Leaving the active phase resets the charge, so the next activation starts from
                // zero.
                timer = 0;
                Text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBModuleAmmoReloaderSys_02", false);
            }
            // once fully charged, detach the ammo box module and push both apart
            if (timer == 10) {
                // The box is unlinked here. Once its parent station is null, checkAmmoBox fails on
                // the next frame and the system deactivates.
                ShipAPI child = (ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId());
                CTBAmmoBoxHullMod.unsetData(Global.getCombatEngine(), ship);
                child.setParentStation(null);
                child.setCaptain(null);
                child.setShipAI(new CTBDoNothingShipAI(child));
                // Matching velocities first means the two pushes below set the relative
                // separation.
                child.getVelocity().set(ship.getVelocity());
                if (child.getShield() != null && child.getShield().isOn()) {
                    child.getShield().toggleOff();
                }
                // The box gets twice the ship's push, so with equal facings it pulls ahead at 40
                // units per second.
                applyForce(ship, 40f);
                applyForce(child, 80f);
                CjyToolClass.getCombatDataPlugin().addCTBCombatData(ship.getId(), new resetBoxCollisionClass(child));
            }
        } else {
            ship.getSystem().deactivate();
            Text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBModuleAmmoReloaderSys_03", false);
        }
    }

    /**
     * Adds speed to the velocity along the ship's facing, as a one-off change.
     */
    private void applyForce(ShipAPI ship, float speed) {
        Vector2f direction = MathUtils.getPointOnCircumference(ship.getLocation(), 1f, ship.getFacing());
        direction = VectorUtils.getDirectionalVector(ship.getLocation(), direction);
        Vector2f dir = new Vector2f();
        direction.normalise(dir);
        dir.scale(speed);
        Vector2f.add(dir, ship.getVelocity(), ship.getVelocity());

    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id
    ) {
    }

    /**
     * Requires the stored box to exist, be alive and still be attached to a parent station.
     */
    public static boolean checkAmmoBox(ShipAPI ship) {
        return CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId()) != null
        && ((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId())).isAlive()
        && ((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId())).getParentStation() != null;
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel
    ) {
        if (index == 0) {
            return new ShipSystemStatsScript.StatusData(Text, false);
        }
        return null;
    }

    /**
     * Registered with the combat data plugin and removed once done is set.
     */
    private class resetBoxCollisionClass implements CTBCombatDataPlugin.CTBCombatData {

        boolean done = false;
        final ShipAPI Box;
        float timer = 0f;

        public resetBoxCollisionClass(ShipAPI ship) {
            Box = ship;
            // Fighter collision applies from construction until advance has counted three seconds.
            Box.setCollisionClass(CollisionClass.FIGHTER);
        }

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (done) {
                return;
            }
            if (timer < 3f) {
                timer += amount;
            } else {
                Box.setCollisionClass(CollisionClass.SHIP);
                done = true;
            }
        }

        @Override
        public boolean shouldRemove() {
            return done;
        }

        @Override
        public void remove() {
        }
    }
}
