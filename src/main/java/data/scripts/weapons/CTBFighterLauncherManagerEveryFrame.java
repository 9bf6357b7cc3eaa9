/*
 * Runs a carrier's fighter launcher. It finds the ship's runway weapons, launches a fighter
 * projectile toward a free runway while charges last, regenerates charges slowly, and releases
 * waiting fighters for takeoff. RunwaysInit fills two collections: runways, which maps each runway
 * weapon to its CTBRunwayEveryFrame plugin, and runwaylist, which holds the same weapons ordered
 * from farthest to nearest. It also registers this manager as each runway's tower. The
 * CTBCarrierManager queries count runway states across runwaylist, and for the player ship advance
 * keeps a status line showing charge progress or count.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.impl.CTBCarrierManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;

public class CTBFighterLauncherManagerEveryFrame implements EveryFrameWeaponEffectPlugin, CTBCarrierManager {

    private final Map<WeaponAPI, CTBRunwayEveryFrame> runways = new HashMap<>();
    private final List<WeaponAPI> runwaylist = new ArrayList<>();
    /**
     * These are the seconds between launches, the seconds between takeoff checks, and the charges
     * regained per second when CR plus 0.2 equals 1.
     */
    private final float FIGHTERS_SPAWN_DELAY = 1.5f;
    private final float FIGHTERS_TAKEOFF_DELAY = 1f;
    private final float FIGHTERS_REGEN_RATE = 0.015f;
    /**
     * This is the regeneration cap; reload can start above it, since RunwaysInit sets reload to
     * the runway count plus 2 and storage to 2.
     */
    private int storage = 0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {
            return;
        }
        if (!weapon.getShip().isAlive()) {
            return;
        }

        //Initialization
        if (runways.isEmpty() || runwaylist.isEmpty()) {
            RunwaysInit(weapon);
        }
        // A ship with no runway weapons stops here, and initialization is tried again next frame.
        if (runways.isEmpty() || runwaylist.isEmpty()) {
            return;
        }

        delay += amount;
        // delay2 is capped at 5 seconds so it cannot grow without limit while no launch happens.
        delay2 = Math.min(delay2 + amount, 5f);

        if (delay > FIGHTERS_TAKEOFF_DELAY) {
            delay = 0f;
            for (WeaponAPI w : runwaylist) {
                // Takeoff needs a ship that is not turning and has its system active. The loop
                // stops at the first runway that releases a fighter, so at most one takes off per
                // check.
                if (weapon.getShip().getAngularVelocity() == 0 && weapon.getShip().getSystem().isActive() && runways.get(w).TakeOFF(true)) {
                    break;
                }
            }
            //Autoload
            if (!weapon.isDisabled() && CheckRunway() && reload > 1 && delay2 > FIGHTERS_SPAWN_DELAY) {
                delay2 = 0f;
                float cost = CjyToolClass.getCombatDataPlugin().getFreeDeployPoints(engine, 2f, weapon.getShip().getOwner());
                if (cost > 0) {
                    reload -= 1f;
                    engine.spawnProjectile(weapon.getShip(), weapon, weapon.getId(), weapon.getLocation(), weapon.getCurrAngle(), weapon.getShip().getVelocity());
                }
            }
        }

        //Reload
        if (!weapon.isDisabled() && reload < storage) {
            // Regeneration scales with CR plus 0.2: at CR 0.8 that is 0.015 per second, or about
            // 67 seconds per charge. It stops once reload reaches storage.
            reload += amount * FIGHTERS_REGEN_RATE * (weapon.getShip().getCurrentCR() + 0.2f);
        }

        ShipAPI ship = weapon.getShip();
        // Only the player ship shows status. The two Object entries kept per ship in
        // CTBCarrierStatusData serve as the separate keys of the progress line and the count line.
        if (ship != null && ship == engine.getPlayerShip()) {
            if (!CjyToolClass.getCustomData().containsKey("CTBCarrierStatusData")) {
                CjyToolClass.getCustomData().put("CTBCarrierStatusData", new HashMap<ShipAPI, Object>());
            }
            Map<ShipAPI, Object> StatusDataKey = (Map<ShipAPI, Object>) CjyToolClass.getCustomData().get("CTBCarrierStatusData");
            if (!StatusDataKey.containsKey(ship)) {
                Object[] array = new Object[2];
                for (int i = 0; i < array.length; i++) {
                    array[i] = new Object();
                }
                StatusDataKey.put(ship, array);
            }
            String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_Carrier_Icon");
            if (reload < 1) {
                // Below one charge, progress shows as a percent; for example, 0.37 reads 37%.
                int num = (int) (reload * 100);
                String StatusDataString2 = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_01", false) + num + "%";
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[0], spritename,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_03", false),
                        StatusDataString2, false);
            } else {
                String StatusDataString1 = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_02", false) + (int) reload;
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[1], spritename,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBFighterLauncherManagerEveryFrame_03", false),
                        StatusDataString1, false);
            }
        }

    }

    /**
     * Rebuilds both collections from weapons whose id contains ctb_carrierunway, and each such
     * weapon's effect plugin must be a CTBRunwayEveryFrame.
     */
    public void RunwaysInit(WeaponAPI weapon) {
        ShipAPI ship = weapon.getShip();
        runways.clear();
        runwaylist.clear();
        List<WeaponAPI> wps = ship.getAllWeapons();
        Map<Float, List<WeaponAPI>> tr = new HashMap<>();
        List<Float> range = new ArrayList<>();
        for (WeaponAPI rw : wps) {
            if (rw != null) {
                if (rw.getId().contains("ctb_carrierunway")) {
                    float dis = MathUtils.getDistance(weapon.getLocation(), rw.getLocation());
                    range.add(dis);
                    if (!tr.containsKey(dis)) {
                        tr.put(dis, new ArrayList<WeaponAPI>());
                    }
                    tr.get(dis).add(rw);
                    runways.put(rw, (CTBRunwayEveryFrame) rw.getEffectPlugin());
                }
            }
        }
        // Distances are sorted farthest first, and weapons at the same distance share one list.
        // Because each distance is listed once per weapon, each remove(0) takes a different
        // weapon.
        Collections.sort(range);
        Collections.reverse(range);
        for (Float f : range) {
            float rg = f;
            runwaylist.add(tr.get(rg).remove(0));
        }

        for (WeaponAPI w : runwaylist) {
            runways.get(w).setTower(this);
        }
        reload = runways.size() + 2;
        storage = 2;
    }

    public boolean CheckRunway() {
        return getRunway() != null;
    }

    /**
     * Returns the first runway, in farthest-to-nearest order, that holds no fighter, or null when
     * all are occupied.
     */
    public WeaponAPI getRunway() {
        for (WeaponAPI w : runwaylist) {
            if (w != null && !runways.get(w).hasFighter()) {
                return w;
            }
        }
        return null;
    }
    /**
     * reload is the current charge count; delay times the takeoff checks and delay2 times the
     * launches.
     */
    float reload = 0f;
    float delay = 0f, delay2 = 0f;

    /**
     * Refunds f charges after a failed launch, capped at storage; a stock above storage is kept.
     */
    public void LaunchFailed(float f) {
        // With storage 2, a reload of 1.5 plus 1 becomes 2, while a reload of 3 stays 3.
        reload = Math.max(reload, Math.min(storage, reload + f));
    }

    /**
     * The weapon must be one of the runways collected by RunwaysInit, since its plugin is looked
     * up in runways.
     */
    public void regist(WeaponAPI weapon, ShipAPI fighter) {
        runways.get(weapon).spawnFighter(fighter, weapon);
    }

    @Override
    public int getMaxFighterNum() {
        return runwaylist.size();
    }

    @Override
    public int getCurrFighterNum() {
        int a = 0;
        for (WeaponAPI w : runwaylist) {
            if (w != null && runways.get(w).hasFighter()) {
                a += 1;
            }
        }
        return a;
    }

    @Override
    public int getWaitingForTakeoffNum() {
        int a = 0;
        for (WeaponAPI w : runwaylist) {
            if (w != null && runways.get(w).TakeOFF(false)) {
                a += 1;
            }
        }
        return a;
    }

    @Override
    public boolean isFullLoaded() {
        // True when every runway has a fighter waiting for takeoff; also true with no runways, as
        // both counts are then 0.
        return getWaitingForTakeoffNum() == getMaxFighterNum();
    }

    @Override
    public boolean Ready() {
        int a = 0;
        for (WeaponAPI w : runwaylist) {
            if (w != null) {
                if (runways.get(w).TakeOFF(false)) {
                    a += 1;
                } else if (runways.get(w).hasFighter()) //two different state needs be differed
                {
                    if (!runways.get(w).isUsingDefauleAI()) {
                        return false;
                    }
                }
            }
        }
        return a != 0;
    }

}
