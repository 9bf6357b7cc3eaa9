/*
 * Turns a weapon into a radar that sweeps a narrow cone and reports ships and missiles to
 * CTBCombatDataPlugin as radar targets with a signal strength. The weapon plugin's advance keeps
 * the radar from firing and, while its group autofires, applies stat bonuses and registers the
 * weapon once. Registration goes to a shared CTBRadarChecker, which CTBCombatEntityChecker drives
 * per ship and per projectile, and to the CTBFogClearEffect singleton. The checker stores a locked
 * target in the radar ship's custom data, and the fog effect reads it to reveal that area.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.listeners.CTBRadarWeaponRangeModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Vector2f;

public class CTBRadarWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin {

    /**
     * Length in seconds of the window in which each radar scans a given ship or missile at most
     * once; scan_delay and scan_delay2 are compared against it.
     */
    private final float RADAR_SCAN_DELAY = 0.2f;
    /**
     * Scan range per hull size, looked up via getHullsize and squared before distance checks, e.g.
     * a cruiser radar reaches 9000 units, compared as 81,000,000.
     */
    public static final Map<ShipAPI.HullSize, Float> RADAR_SCAN_RANGE = new HashMap();
    /**
     * A target counts as swept only when the radar's facing and the bearing to it differ by less
     * than this many degrees.
     */
    private static final float RADAR_SCAN_HALF_ANGLE = 6f;

    /**
     * Base signal strength a detected ship reports, by the target's hull size; a destroyed target
     * gets a tenth of it.
     */
    public static final Map<ShipAPI.HullSize, Float> StrengthMap = new HashMap();
    /**
     * Sprite index passed to addRadarTarget for a detected ship of each hull size.
     */
    public static final Map<ShipAPI.HullSize, Integer> SpriteMap = new HashMap();

    /**
     * Base signal strength of missiles by projectile spec id; a spec that is absent falls back to
     * 0.1.
     */
    public static final Map<String, Float> ProjStrengthMap = new HashMap();

    /**
     * Gates the one-time registration in advance for this plugin instance.
     */
    private boolean init = false;

    /**
     * Preference order when the R key picks a lock target; DEFAULT has weight 0 and is never
     * picked.
     */
    private static final Map<ShipAPI.HullSize, Float> HULLSIZE_WEIGHT = new HashMap();

    static {
        StrengthMap.put(ShipAPI.HullSize.DEFAULT, 1f);
        StrengthMap.put(ShipAPI.HullSize.FIGHTER, 0.5f);
        StrengthMap.put(ShipAPI.HullSize.FRIGATE, 1f);
        StrengthMap.put(ShipAPI.HullSize.DESTROYER, 1.8f);
        StrengthMap.put(ShipAPI.HullSize.CRUISER, 2.5f);
        StrengthMap.put(ShipAPI.HullSize.CAPITAL_SHIP, 4f);

        SpriteMap.put(ShipAPI.HullSize.DEFAULT, 1);
        SpriteMap.put(ShipAPI.HullSize.FIGHTER, 1);
        SpriteMap.put(ShipAPI.HullSize.FRIGATE, 2);
        SpriteMap.put(ShipAPI.HullSize.DESTROYER, 3);
        SpriteMap.put(ShipAPI.HullSize.CRUISER, 4);
        SpriteMap.put(ShipAPI.HullSize.CAPITAL_SHIP, 5);

        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.DEFAULT, 1000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.FIGHTER, 300f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.FRIGATE, 4000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.DESTROYER, 6000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.CRUISER, 9000f);
        RADAR_SCAN_RANGE.put(ShipAPI.HullSize.CAPITAL_SHIP, 12000f);

        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.DEFAULT, 0f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.FIGHTER, 1f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.FRIGATE, 2f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.DESTROYER, 3f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.CRUISER, 4f);
        HULLSIZE_WEIGHT.put(ShipAPI.HullSize.CAPITAL_SHIP, 5f);

        ProjStrengthMap.put("flare_fighter", 0.2f);//Sygnature pocisku
        ProjStrengthMap.put("flare_seeker", 0.5f);//ustawiena pod rakiotwy
        ProjStrengthMap.put("flare_standard", 0.5f);//ustawiana pod actve flare(i podobne własnosci)
    }
//<editor-fold defaultstate="collapsed" desc="ApplingFogStuff">

    public static class CTBFogClearEffect extends BaseEveryFrameCombatPlugin {

        /**
         * Returns the one instance stored in the engine's custom data under CTB_RadarFogClear,
         * creating and adding it as an engine plugin on first call so it runs once per combat
         * however many radars register.
         */
        public static CTBFogClearEffect getInstance() {
            if (Global.getCombatEngine().getCustomData().containsKey("CTB_RadarFogClear")) {
                return (CTBFogClearEffect) Global.getCombatEngine().getCustomData().get("CTB_RadarFogClear");
            }
            CTBFogClearEffect effect = new CTBFogClearEffect();
            Global.getCombatEngine().addPlugin(effect);
            Global.getCombatEngine().getCustomData().put("CTB_RadarFogClear", effect);
            return effect;
        }

        /**
         * A set, so a radar added again on later calls is held only once.
         */
        private final Set<WeaponAPI> radars = new HashSet<>();

        public void addRadar(WeaponAPI weapon) {
            radars.add(weapon);
        }
        
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            CombatEngineAPI engine = Global.getCombatEngine();
            Iterator<WeaponAPI> iter = radars.iterator();
            while (iter.hasNext()) {
                WeaponAPI radar = iter.next();
                // Radars whose ship is gone, dead or out of play are pruned here, so the set only
                // shrinks through this check.
                if (radar == null || radar.getShip() == null || !radar.getShip().isAlive() || !engine.isEntityInPlay(radar.getShip())) {
                    iter.remove();
                    continue;
                }
                ShipAPI ship = radar.getShip();

                Object obj = ship.getCustomData().get("CTB_RadarLockedTarget");
                CTBCombatDataPlugin.CTBRadarTargetData targetData = obj != null ? (CTBCombatDataPlugin.CTBRadarTargetData) obj : null;
                if (targetData != null) {
                    float dist = Misc.getDistanceSq(radar.getLocation(), targetData.getLocation());
                    // Uses the ship's own hull size, not the per-slot override that getHullsize
                    // applies in the checker.
                    float r = RADAR_SCAN_RANGE.get(ship.getHullSize());
                    r *= r;
                    // The arc passed is 4 times the scan half angle, 24 degrees, so the reveal
                    // tolerates more drift than detection does.
                    if (dist < r && Misc.isInArc(radar.getCurrAngle(), RADAR_SCAN_HALF_ANGLE * 4f, radar.getLocation(), targetData.getLocation())) {
                        // Reveal radius is twice the target radius but at least 180, e.g. radius
                        // 60 gives 180 and radius 150 gives 300.
                        engine.getFogOfWar(ship.getOwner()).revealAroundPoint(radar,
                                targetData.getLocation().x,
                                targetData.getLocation().y,
                                Math.max(180f, targetData.getRadius() * 2f));
                    }
                }
                // CTB_RadarLockedShip is written together with the target data in the checker; if
                // the player retargets or clears the target, the stale lock data is removed here.
                if (ship.getShipTarget() == null || ship.getShipTarget() != ship.getCustomData().get("CTB_RadarLockedShip")) {
                    ship.setCustomData("CTB_RadarLockedTarget", null);
                }
            }

        }

    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="GeneratetargetKey">
    public static String GeneratetargetKey(ShipAPI ship, ShipAPI target, boolean noShipId) {
        // Builds the key under which a detected ship is stored as a radar target: radar ship id
        // then target id, e.g. "A" and "B" give "AB". Returns null when either ship is null.
        if (ship == null || target == null) {
            return null;
        }
        String add = "";
        // Spawned drones have all their tags appended, making the key depend on the drone's tag
        // set as well as its id.
        if (target.hasTag("ctb_spawned_drone")) {
            for (String tag : target.getTags()) {
                add += tag;
            }
        }

        // With noShipId the radar ship's id is left out, so the key is shared by every radar
        // seeing that target.
        if (noShipId) {
            return target.getId() + add;
        }

        return ship.getId() + target.getId() + add;
    }

    public static String GeneratetargetKey(ShipAPI ship, MissileAPI target) {
        if (ship == null || target == null) {
            return null;
        }
        // Missile keys use the missile's toString, so each missile object gets its own key.
        return ship.getId() + target.toString();
    }

//</editor-fold>
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Runs every frame for the radar weapon; returns early while paused, after combat, without
        // a ship, or while the ship is phased.
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        if (engine.isCombatOver()) {
            return;
        }
        if (weapon == null) {
            return;
        }
        if (weapon.getShip() == null) {
            return;
        }

        if (weapon.getShip().isPhased()) {
            return;
        }

        ShipAPI ship = weapon.getShip();
        // Called every frame past the phase check so the radar weapon itself does not fire.
        weapon.setForceNoFireOneFrame(true);

        if (!ship.isAlive()) {
            return;
        }
        // The radar is active only when it is enabled, its weapon group is on autofire and the
        // ship is neither overloaded nor venting; otherwise the code after this block turns it
        // off.
        if (!weapon.isDisabled() && ship.getWeaponGroupFor(weapon).isAutofiring() && !ship.getFluxTracker().isOverloadedOrVenting()) {
            weapon.setSuspendAutomaticTurning(false);
            // Both bonuses use the source id CTBRadarWeapon so the unmodify calls below remove
            // exactly them when the radar goes inactive.
            ship.getMutableStats().getAutofireAimAccuracy().modifyPercent("CTBRadarWeapon", 50f);
            ship.getMutableStats().getMissileWeaponRangeBonus().modifyPercent("CTBRadarWeapon", 25f);
            if (!init) {
                //Apply range thing
                List<ShipAPI> adds = null;
                // For a module, the parent and all of its modules are collected; otherwise the
                // ship plus its own modules, with a null module list treated as empty.
                if (ship.getParentStation() != null) {
                    ShipAPI parent = ship.getParentStation();
                    adds = parent.getChildModulesCopy();
                    adds.add(parent);
                } else {
                    adds = ship.getChildModulesCopy();
                    if (adds == null) {
                        adds = new ArrayList<>();
                    }
                    adds.add(ship);
                }

                //should be only 1 ship here if its not a station
                for (ShipAPI s : adds) {
                    for (WeaponAPI weap : s.getAllWeapons()) {
                        // A ship gets a range listener only if some weapon on it is in RANGE_MAP;
                        // the break registers this radar once per ship even when several weapons
                        // match.
                        if (CTBRadarWeaponRangeModifier.RANGE_MAP.containsKey(weap.getId())) {
                            CTBRadarWeaponRangeModifier listener = CTBRadarWeaponRangeModifier.addListenerTo(s);
                            listener.addWeapon(weapon);
                            break;
                        }
                    }
                }
                init = true;
                CTBRadarChecker checker = getChecker();
                // The key is ship id plus slot id, so a radar already held by the checker is not
                // added twice.
                if (!checker.hasRadar(weapon)) {
                    checker.addRadar(weapon);
                }
                CTBFogClearEffect.getInstance().addRadar(weapon);
            }
            return;
        }
        weapon.setSuspendAutomaticTurning(true);
        ship.getMutableStats().getAutofireAimAccuracy().unmodify("CTBRadarWeapon");
        ship.getMutableStats().getMissileWeaponRangeBonus().unmodify("CTBRadarWeapon");
    }

    /**
     * Returns the one CTBRadarChecker kept in CjyToolClass custom data, creating it on first use
     * and registering it with CTBCombatEntityChecker as both a ship and a projectile filter so it
     * sees both kinds of entity.
     */
    private CTBRadarChecker getChecker() {
        if (CjyToolClass.getCustomData().containsKey("CTBRadarScanRunner")) {
            return (CTBRadarChecker) CjyToolClass.getCustomData().get("CTBRadarScanRunner");
        } else {

            CTBCombatEntityChecker checker = CTBCombatEntityChecker.getInstance();
            CTBRadarChecker radarChecker = new CTBRadarChecker();
            checker.addProjFilter(radarChecker);
            checker.addShipFilter(radarChecker);
            CjyToolClass.getCustomData().put("CTBRadarScanRunner", radarChecker);
            return radarChecker;
        }
    }

    /**
     * Inner class, so it keeps a reference to the plugin instance that created it. Separate timers
     * and checked lists serve ships and missiles, since each side is driven through its own
     * advance and shouldRemove pair.
     */
    private class CTBRadarChecker implements CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {

        private float scan_delay = 0f;
        float removedelay = 0f;
        private float scan_delay2 = 0f;
        float removedelay2 = 0f;
        /**
         * Radar weapons keyed by ship id plus slot id, e.g. ship "A" with slot "WS0001" gives
         * "AWS0001".
         */
        final Map<String, WeaponAPI> radars = new HashMap();
        /**
         * Per radar, the ships already scanned in the current window; cleared once scan_delay
         * exceeds RADAR_SCAN_DELAY.
         */
        Map<WeaponAPI, List<ShipAPI>> Checkedtargets = new HashMap<>();
        Map<WeaponAPI, List<MissileAPI>> Checkedmissiles = new HashMap<>();

        public void addRadar(WeaponAPI weapon) {
            // Radars with no live ship or no slot id are ignored, because the key cannot be built.
            if (weapon == null || weapon.getShip() == null || !weapon.getShip().isAlive() || weapon.getSlot() == null || weapon.getSlot().getId() == null) {
                return;
            }
            String key = weapon.getShip().getId();
            if (key != null && !key.isEmpty()) {
                key += weapon.getSlot().getId();

                radars.put(key, weapon);
            }
        }

        /**
         * Assumes the weapon has a ship and a slot; unlike addRadar it does not check for null.
         */
        public boolean hasRadar(WeaponAPI weapon) {
            return radars.containsKey(weapon.getShip().getId() + weapon.getSlot().getId());
        }

        /**
         * Cooldown before the player may lock with the R key; it is set to 0.5 seconds whenever
         * the player's ship already has a target.
         */
        private float radarLockDelay = 0f;

        @Override
        public void advance(float amount, ShipAPI ship, boolean first, List<InputEventAPI> events) {
            // Counts down only on calls where first is true.
            if (radarLockDelay > 0 && first) {
                radarLockDelay -= amount;
            }
            CombatEngineAPI engine = Global.getCombatEngine();

            if (engine == null) {
                radars.clear();
                return;
            }
            Set<String> remove = new HashSet();
            // scan_delay grows only in shouldRemove; once it passes 0.2 seconds the checked lists
            // reset and every ship can be scanned again.
            if (scan_delay > RADAR_SCAN_DELAY) {
                scan_delay = 0f;
                Checkedtargets.clear();
            }
            boolean showsprite = false;

            if (ship == null || ship.getLocation() == null || ship.isShuttlePod()) {
                return;
            }

            // Phased ships are invisible to radar unless their hull carries ctb_fighter_tag; ships
            // with CTBShieldModuleMod are never scanned.
            if (ship.isPhased() && !ship.getHullSpec().hasTag("ctb_fighter_tag") || ship.getVariant().hasHullMod("CTBShieldModuleMod")) {
                return;
            }

            weaponLup:
            for (String key : radars.keySet()) {
                WeaponAPI weapon = radars.get(key);
                if (weapon == null || weapon.getShip() == null || !weapon.getShip().isAlive() || !engine.isEntityInPlay(weapon.getShip())) {
                    remove.add(key);
                    continue;
                }

                // A radar never scans its own ship, and scans nothing while its ship is phased or
                // it is disabled.
                if (ship != weapon.getShip() && !weapon.getShip().isPhased() && !weapon.isDisabled()) {
                    if (weapon.isDisabled()) {
                        continue;
                    }
                    if (!weapon.getShip().getWeaponGroupFor(weapon).isAutofiring() || weapon.getShip().getFluxTracker().isOverloadedOrVenting()) {
                        continue;
                    }

                    float rangeSq = RADAR_SCAN_RANGE.get(getHullsize(weapon));
                    rangeSq *= rangeSq;
                    if (CjyToolClass.getDistanceSquared(weapon.getLocation(), ship.getLocation()) > rangeSq) {
                        continue;
                    }
                    // Lock input is handled only for the player's radar and only when the ship has
                    // no target yet; otherwise the cooldown is reset.
                    if (weapon.getShip() == engine.getPlayerShip()) {
                        if (radarLockDelay <= 0f) {
                            if (weapon.getShip().getShipTarget() == null) {
                                for (InputEventAPI event : events) {
                                    // Reacts to the release of R, not the press, and only if no
                                    // other handler consumed the event.
                                    if (event != null && !event.isConsumed() && event.isKeyboardEvent() && event.isKeyUpEvent()) {
                                        if (event.getEventValue() == Keyboard.KEY_R) {

                                            Vector2f bestTarget = null;
                                            float bestSig = 0f;
                                            // Picks this radar's strongest live entry on an enemy
                                            // side, skipping unavailable entries and those with
                                            // life of 1 or less; the best location is then used to
                                            // look for a ship.
                                            for (CTBCombatDataPlugin.CTBRadarTargetData radarData : CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values()) {
                                                if (radarData == null) {
                                                    continue;
                                                }
                                                if (radarData.radar != weapon) {
                                                    continue;
                                                }
                                                if (radarData.targetOwner == weapon.getShip().getOwner()) {
                                                    continue;
                                                }
                                                if (!radarData.isAvaliable()) {
                                                    continue;
                                                }
                                                if (radarData.getLife() <= 1f) {
                                                    continue;
                                                }

                                                if (radarData.getSignalStrength() > bestSig) {
                                                    bestSig = radarData.getSignalStrength();
                                                    bestTarget = radarData.getLocation();
                                                }
                                            }
                                            ShipAPI lockTarget = null;
                                            if (bestTarget != null) {
                                                // Enemies within 300 units of that location; the one
                                                // with the highest HULLSIZE_WEIGHT wins and ties
                                                // keep the first found, e.g. a frigate and then a
                                                // cruiser gives the cruiser.
                                                List<ShipAPI> ships = CjyToolClass.getNearbyEnemies(weapon.getShip(), 300f, bestTarget, true);

                                                for (ShipAPI candidate : ships) {
                                                    if (candidate == null) {
                                                        continue;
                                                    }
                                                    if (lockTarget == null) {
                                                        if (HULLSIZE_WEIGHT.get(candidate.getHullSize()) > 0f) {
                                                            lockTarget = candidate;
                                                        }
                                                    } else if (HULLSIZE_WEIGHT.get(candidate.getHullSize()) > HULLSIZE_WEIGHT.get(lockTarget.getHullSize())) {
                                                        lockTarget = candidate;
                                                    }
                                                }
                                            }
                                            if (lockTarget != null) {
                                                weapon.getShip().setShipTarget(lockTarget);
                                                // Leaves only the event loop; scanning of this ship
                                                // continues below.
                                                break;
                                            }

                                        }
                                    }
                                }
                            } else {
                                radarLockDelay = 0.5f;
                            }
                        }
                    }
                    List<ShipAPI> checked;
                    if (Checkedtargets.containsKey(weapon)) {
                        checked = Checkedtargets.get(weapon);
                    } else {
                        checked = new ArrayList<>();
                        Checkedtargets.put(weapon, checked);
                    }

                    // Each radar scans a given ship once per window, however often this method
                    // runs for that ship.
                    if (checked.contains(ship)) {
                        continue weaponLup;
                    }
                    checked.add(ship);

                    // Markers are shown only for the player's own radar, never for station
                    // modules, and only while the HUD is visible.
                    showsprite = Global.getCombatEngine().getPlayerShip() == weapon.getShip();
                    if (ship.isStationModule()) {
                        showsprite = false;
                    }
                    if (!Global.getCombatEngine().isUIShowingHUD()) {
                        showsprite = false;
                    }

                    float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(), ship.getLocation()));
                    // Difference between the radar facing and the bearing to the ship, e.g. facing
                    // 90 and bearing 95 give -5, which is under 6 in magnitude and counts as a
                    // hit.
                    float angle_ = CjyToolClass.normalizeAngle(weapon.getCurrAngle() - angle);
                    if (Math.abs(angle_) < RADAR_SCAN_HALF_ANGLE) {
                        //target found
                        String targetKey = GeneratetargetKey(weapon.getShip(), ship, false);

                        // E.g. a live cruiser reports 2.5; a destroyed one reports 0.25.
                        float signalStrength = StrengthMap.get(ship.getHullSize());
                        if (!ship.isAlive()) {
                            //in case of destroyed target(reduce chance to register)
                            signalStrength *= 0.1f;
                        }

                        CTBCombatDataPlugin.CTBRadarTargetData targetData = CjyToolClass.getCombatDataPlugin().addRadarTarget(weapon.getShip(), weapon, ship, targetKey, signalStrength, 1.5f, showsprite, SpriteMap.get(ship.getHullSize()));
                        // If the radar ship is currently targeting this ship, the fresh data
                        // becomes the lock that CTBFogClearEffect reveals.
                        if (weapon.getShip().getShipTarget() == ship) {
                            weapon.getShip().setCustomData("CTB_RadarLockedTarget", targetData);
                            weapon.getShip().setCustomData("CTB_RadarLockedShip", ship);
                        }
                    }
                }
            }

            // Removal is deferred until the loop ends, so the key set is not changed while it is
            // being iterated.
            if (!remove.isEmpty()) {
                for (String k : remove) {
                    radars.remove(k);
                }
            }
        }

        @Override
        public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean first) {
            if (!(projectile instanceof MissileAPI)) {
                return;
            }
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null) {
                radars.clear();
                return;
            }
            Set<String> remove = new HashSet<>();
            // Uses its own timer and list, advanced by shouldRemove2, so the ship and missile
            // windows reset independently.
            if (scan_delay2 > RADAR_SCAN_DELAY) {
                scan_delay2 = 0f;
                Checkedmissiles.clear();
            }
            boolean showsprite = false;

            MissileAPI msl = (MissileAPI) projectile;

            weaponLup:
            for (String key : radars.keySet()) {
                WeaponAPI weapon = radars.get(key);
                if (weapon == null || weapon.getShip() == null || !weapon.getShip().isAlive() || !engine.isEntityInPlay(weapon.getShip())) {
                    remove.add(key);
                    continue;
                }

                float rangeSq = RADAR_SCAN_RANGE.get(getHullsize(weapon));
                rangeSq *= rangeSq;
                // Range is computed before this skip; a phased radar ship or a disabled radar
                // scans no missiles.
                if (weapon.getShip().isPhased() || weapon.isDisabled()) {
                    continue;
                }
                if (CjyToolClass.getDistanceSquared(weapon.getLocation(), msl.getLocation()) > rangeSq) {
                    continue;
                }

                List<MissileAPI> checked;
                if (Checkedmissiles.containsKey(weapon)) {
                    checked = Checkedmissiles.get(weapon);
                } else {
                    checked = new ArrayList<>();
                    Checkedmissiles.put(weapon, checked);
                }

                if (checked.contains(msl)) {
                    continue weaponLup;
                }
                checked.add(msl);
                showsprite = Global.getCombatEngine().getPlayerShip() == weapon.getShip();
                float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(), msl.getLocation()));
                float angle_ = CjyToolClass.normalizeAngle(weapon.getCurrAngle() - angle);
                float signalStrength;
                int spriteId = 0;
                // Missiles use a spriteId of 0; flares below get 1 or 2 at random.
                if (Math.abs(angle_) < RADAR_SCAN_HALF_ANGLE) {
                    String targetKey = GeneratetargetKey(weapon.getShip(), msl);
                    signalStrength = 0.1f;
                    if (ProjStrengthMap.get(msl.getProjectileSpecId()) != null) {
                        signalStrength = ProjStrengthMap.get(msl.getProjectileSpecId());
                    }
                    if (msl.isFlare()) {
                        // Flares are boosted by 250 to 500 times, e.g. flare_seeker at 0.5 reports
                        // 125 to 250, so they can outshine real targets.
                        signalStrength *= (5 * (Math.random() * 0.5d + 0.5d) * 100d);
                        spriteId = Math.random() > 0.5d ? 1 : 2;
                    }
                    CjyToolClass.getCombatDataPlugin().addRadarTarget(weapon.getShip(), weapon, msl, targetKey, signalStrength, 1f, showsprite, spriteId);
                }
            }
            if (!remove.isEmpty()) {
                for (String k : remove) {
                    radars.remove(k);
                }
            }
        }

        @Override
        public boolean shouldRemove(float amount) {
            scan_delay += amount;
            if (radars.isEmpty()) {
                removedelay += amount;
            } else {
                removedelay = 0f;
            }
            return radars.isEmpty() && removedelay > 5f;
        }

        @Override
        public void Remove() {
        }

        @Override
        public boolean shouldRemove2(float amount) {
            scan_delay2 += amount;
            if (radars.isEmpty()) {
                removedelay2 += amount;
            } else {
                removedelay2 = 0f;
            }
            return radars.isEmpty() && removedelay2 > 5f;
        }

        @Override
        public void Remove2() {
        }
    }

    /**
     * Hull size used for the scan range; a map in the ship's CTB_RadarSizeOverride custom data,
     * keyed by slot id, can give a single radar slot a different size than its ship.
     */
    public static ShipAPI.HullSize getHullsize(WeaponAPI weapon) {
        ShipAPI ship = weapon.getShip();
        ShipAPI.HullSize size = ship.getHullSize();
        if (ship.getCustomData().containsKey("CTB_RadarSizeOverride")) {
            Map<String, ShipAPI.HullSize> map = (Map<String, ShipAPI.HullSize>) ship.getCustomData().get("CTB_RadarSizeOverride");
            if (map.containsKey(weapon.getSlot().getId())) {
                size = map.get(weapon.getSlot().getId());
            }
        }
        return size;
    }

}
