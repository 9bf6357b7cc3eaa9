/*
 * Plays the weapon's animation as a launch sequence and, on its last frame, spawns a ship that
 * uses the takeoff AI, spending the single stored launch. While storage is empty, a 120-second
 * reload restores it, even if the launched ship is still flying; a new sequence starts only after
 * the previous ship dies or leaves play. For the player's ship, a status line shows the reload
 * percentage or the stored count.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.ships.ai.CTBNightSparrowTakeOffAI;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBQueenBeeDecoEveryFrameEffect implements EveryFrameWeaponEffectPlugin {

    /**
     * Current animation frame. Total is the index of the last frame.
     */
    private int current = 0;
    private int total = 0;
    private float rate = 0;
    private boolean init = false;
    ShipAPI fighter = null;
    private static final float reloadDelay = 120;
    private int storage = 1;
    /**
     * Shared between frame stepping during the launch sequence and reload seconds while storage is
     * empty. It is reset to 0 on each switch between the two.
     */
    private float timer = 0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {

        if (engine == null || engine.isPaused()) {
            return;
        }
        if (weapon.getAnimation() == null) {
            return;
        }
        if (!init) {
            init = true;
            total = weapon.getAnimation().getNumFrames() - 1;
            rate = weapon.getAnimation().getFrameRate();
        }
        if (!weapon.getShip().isAlive()) {
            weapon.getAnimation().setFrame(0);
            return;
        }
        weapon.getAnimation().setFrame(current);

        ShipAPI ship = weapon.getShip();

        if (fighter != null) {
            if (!fighter.isAlive() || !engine.isEntityInPlay(fighter)) {
                fighter = null;
            }
        }

        if (fighter == null && storage > 0) {

            if (current < total) {
                // Timer counts frames at the animation's frame rate. Example: rate 10 and amount
                // 0.25 add 2.5, so two frames advance and 0.5 carries over.
                timer += amount * rate;
                while (timer > 1f && current < total) {
                    timer -= 1f;
                    current += 1;
                }
            } else {
                current = 0;
                timer = 0;
                storage -= 1;

                Vector2f location = weapon.getFirePoint(0);
                float facing = weapon.getShip().getFacing();

                boolean supressed = engine.getFleetManager(ship.getOwner()).isSuppressDeploymentMessages();
                engine.getFleetManager(ship.getOwner()).setSuppressDeploymentMessages(true);
                fighter = CjyToolClass.SpawnShipInCombat("ctb_nightsparrowT_Standard", FleetMemberType.SHIP, weapon.getShip().getOwner(), ship, engine, location, facing);
                fighter.setCollisionClass(CollisionClass.FIGHTER);//不会和友方碰撞
                CTBNightSparrowTakeOffAI ai = new CTBNightSparrowTakeOffAI(fighter);
                ai.setParent(weapon.getShip());
                fighter.setShipAI(ai);
                // Keeps the launched ship from being chosen as a transfer-command target.
                fighter.setInvalidTransferCommandTarget(true);
                engine.getFleetManager(ship.getOwner()).setSuppressDeploymentMessages(supressed);

            }
        } else if (storage == 0) {
            // Reload counts real seconds, so an empty launcher refills 120 s after launching.
            if (timer < reloadDelay) {
                timer += amount;
            } else {
                timer = 0;
                storage += 1;
            }
        }

        if (ship != null && ship == engine.getPlayerShip()) {

            // Status keys live in a shared map, one pair per ship: index 0 for the reload line and
            // index 1 for the ready line.
            if (!CjyToolClass.getCustomData().containsKey("CTBQBStatusData")) {
                CjyToolClass.getCustomData().put("CTBQBStatusData", new HashMap<ShipAPI, Object[]>());
            }

            Map<ShipAPI, Object> StatusDataKey = (Map<ShipAPI, Object>) CjyToolClass.getCustomData().get("CTBQBStatusData");
            if (!StatusDataKey.containsKey(ship)) {
                Object[] array = new Object[2];
                for (int i = 0; i < array.length; i++) {
                    array[i] = new Object();
                }
                StatusDataKey.put(ship, array);
            }

            String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_Carrier_Icon");
            String StatusDataTitle;
            String StatusDataString1;
            String StatusDataString2;

            if (storage < 1) {
                // Example: 60 s into the 120 s reload shows 50%.
                int num = (int) (100f * timer / reloadDelay);
                StatusDataString2 = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_01", false) + num + "%";
                StatusDataTitle = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_03", false);
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[0], spritename, StatusDataTitle, StatusDataString2, false);
            } else {
                StatusDataTitle = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_02", false);
                StatusDataString1 = StatusDataTitle + storage;
                StatusDataTitle = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_03", false);
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[1], spritename, StatusDataTitle, StatusDataString1, false);
            }
        }

    }

}
