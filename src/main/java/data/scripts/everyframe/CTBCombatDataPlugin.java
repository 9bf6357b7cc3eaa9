/*
 * Runs each combat frame to drive a set of registries kept in CjyToolClass's shared custom data
 * map: keyed and unkeyed CTBCombatData objects, short-lived targeting entries, delayed projectile
 * spawners, shield-module removers, energy core scripts and decoy weapon controllers. The getters
 * create each registry lazily, so callers can add entries before the first frame. advance ticks
 * these registries in a fixed order and prunes entries that report they are finished. It then
 * clears the per-frame deployment cost reservation and moves the player's target off a shield
 * module onto its parent. Radar entries and render data put sprites into the shared render set,
 * which the CTB_Renders layered plugin registered in init draws layer by layer.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.hullmods.CTBEnergyCore;
import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.impl.CTBCommonString;
import data.scripts.plugin.CTBApplyDamageData;
import data.scripts.weapons.CTBRadarWeaponEveryFrameEffect;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombatDataPlugin extends BaseEveryFrameCombatPlugin {
    /**
     * Key in the shared custom data map for the targeting map built by getTargetingData.
     */
    private final String shootListKey = "CTBSL";
    /**
     * Key in the shared custom data map for the set of one-shot projectile spawners.
     */
    private final String SpawnerKey = "CTBSP";
    /**
     * CSV read by getDanmakuData; each row becomes one action keyed by its id column.
     */
    private static final String DanmakuAction_CSV = "data/config/ctbsettings/ctb_danmaku_actions.csv";
    /**
     * Instance-local map, separate from CjyToolClass's shared map; in this class it is only
     * exposed through getCustomData.
     */
    private final Map<String, Object> customData = new HashMap<>();

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        // Unkeyed entries are advanced first. Finished ones get remove() before they are dropped
        // through the iterator, which lets the list shrink during the loop without a
        // ConcurrentModificationException.
        List<CTBCombatData> combatDataList = getNoIdCTBCombatData();
        Iterator<CTBCombatData> combatDataListIter = combatDataList.iterator();
        while (combatDataListIter.hasNext()) {
            CTBCombatData data = combatDataListIter.next();
            data.advance(amount, events);
            if (data.shouldRemove()) {
                data.remove();
                combatDataListIter.remove();
            }
        }
        // Keyed entries follow the same advance, check, remove() and drop sequence; removing
        // through the keySet iterator also deletes the mapping.
        Map<String, CTBCombatData> combatDatas = getCTBCombatData();
        Iterator<String> combatDataIter = combatDatas.keySet().iterator();
        while (combatDataIter.hasNext()) {
            String id = combatDataIter.next();
            CTBCombatData data = combatDatas.get(id);
            data.advance(amount, events);
            if (data.shouldRemove()) {
                data.remove();
                combatDataIter.remove();
            }
        }

        // Each targeting entry loses amount from its life and is dropped once life reaches zero.
        // An entry refreshed through setTargetingData at least every 0.2 seconds therefore stays
        // alive.
        Iterator<CTBTargetObj> targetIter = getTargetingData().values().iterator();
        while (targetIter.hasNext()) {
            CTBTargetObj obj = targetIter.next();
            if (obj == null) {
                targetIter.remove();
                continue;
            }
            obj.advance(amount);
            if (!obj.isAvaliable()) targetIter.remove();
        }

        // The shared common spawner is advanced before the individual one-shot spawners.
        getCommonSpawner().advance(amount, Global.getCombatEngine(), this);
        // isDone is checked before advance, so a spawner that fires this frame stays in the set
        // until the next frame drops it.
        Iterator<CTBProjSpawner> spawnerIter = getSpawnerData().iterator();
        while (spawnerIter.hasNext()) {
            CTBProjSpawner sp = spawnerIter.next();
            if (sp == null) {
                spawnerIter.remove();
                continue;
            }
            if (sp.isDone()) {
                spawnerIter.remove();
                continue;
            }
            sp.advance(amount);
        }

        //CTB_ShieldRemovers
        CheckShields(Global.getCombatEngine());

        //EnergyCoreScript Map
        if (CjyToolClass.getCustomData().get("CTB_EnergyCoreMap") == null) {
            // The map is created on demand, because any of the energy core accessors may run
            // first.
            CjyToolClass.getCustomData().put("CTB_EnergyCoreMap", new HashMap<>());
        }
        // Keys are the ship id plus "EnergyCore", as built by getEnergyCoreScript.
        Map<String, CTBEnergyCoreScript> Emap = (Map<String, CTBEnergyCoreScript>) CjyToolClass.getCustomData().get("CTB_EnergyCoreMap");
        Iterator<CTBEnergyCoreScript> coreIterator = Emap.values().iterator();
        while (coreIterator.hasNext()) {
            CTBEnergyCoreScript ec = coreIterator.next();
            if (ec == null) {
                coreIterator.remove();
                continue;
            }
            ec.advance(amount);
            // A script is advanced for one more frame before its destruction is detected and it is
            // dropped.
            if (ec.isDestroyed(Global.getCombatEngine())) coreIterator.remove();
        }
        //EnergyCoreScript Map End

        //DecoController Map
        if (CjyToolClass.getCustomData().get("CTB_DecoControllerMap") == null) {
            CjyToolClass.getCustomData().put("CTB_DecoControllerMap", new HashMap<>());
        }
        Map<String, CTBDecoWeaponController> Decomap = (Map<String, CTBDecoWeaponController>) CjyToolClass.getCustomData().get("CTB_DecoControllerMap");
        Iterator<CTBDecoWeaponController> decoIter = Decomap.values().iterator();
        while (decoIter.hasNext()) {
            CTBDecoWeaponController dc = decoIter.next();
            if (dc == null) {
                decoIter.remove();
                continue;
            }
            // check returns true once the owning ship is dead, a hulk or out of play, and the
            // controller is then dropped.
            if (dc.check(Global.getCombatEngine())) decoIter.remove();
        }
        //DecoController Map End

        clearCost();

        //module re-target: a targeted shield module redirects the player's target to its parent
        if (Global.getCombatEngine() != null) {
            // Targeting a shield module would point weapons at a child entity, so the player's
            // target moves to the module's parent station.
            ShipAPI ship = Global.getCombatEngine().getPlayerShip();
            if (ship != null && ship.getShipTarget() != null && CTBModPlugin.isCTBModuleShield(ship.getShipTarget())) {
                if (ship.getShipTarget().getParentStation() != null) {
                    ShipAPI target = ship.getShipTarget().getParentStation();
                    ship.setShipTarget(target);
                    if (ship.getShipAI() != null) {
                        // The ship-system target flag is rewritten only when the AI already holds
                        // it, so no new system targeting is started here.
                        if (ship.getAIFlags().hasFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM)) {
                            ship.getAIFlags().setFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM, 1f, target);
                        }
                    }
                }
            }
        }
        //module re-target End

    }

    //cost manage
    public float getFreeDeployPoints(CombatEngineAPI engine, float needCost, int owner) {
        // Reserves deployment points for the current frame. The running reservation is kept under
        // "CTBRequiredCost" and is cleared at the end of every advance. Example: max strength 100,
        // deployed cost 80, reserved 5 and a request of 10 gives 100 - 85 = 15 >= 10, so 10 is
        // granted and the reservation becomes 15. A second request of 10 in the same frame sees 5
        // and gets 0.
        float req = 0;
        if (CjyToolClass.getCustomData().get("CTBRequiredCost") == null) req = 0;
        else req = (Float) CjyToolClass.getCustomData().get("CTBRequiredCost");
        float maxCost = req;
        //get deployed ships' deployment points cost
        for (FleetMemberAPI member : engine.getFleetManager(owner).getDeployedCopy()) {
            maxCost += member.getDeploymentPointsCost();
        }
        //check is enough
        if (engine.getFleetManager(owner).getMaxStrength() - maxCost >= needCost) {
            CjyToolClass.getCustomData().put("CTBRequiredCost", req + needCost);
            return needCost;
        } else {
            return 0f;
        }
    }
    private void clearCost() {
        // Dropping the key resets the reservation to zero for the next frame's getFreeDeployPoints
        // calls.
        CjyToolClass.getCustomData().remove("CTBRequiredCost");
    }
    //cost manage End

    public void addCTBCombatData(String id, CTBCombatData data) {
        // An existing entry with the same id is replaced without its remove() being called.
        getCTBCombatData().put(id, data);
    }

    /**
     * The list allows duplicates, so adding the same object twice advances it twice per frame.
     */
    public void addNoIdCTBCombatData(CTBCombatData data) {
        getNoIdCTBCombatData().add(data);
    }

    public Map<String, CTBCombatData> getCTBCombatData() {
        // Created on first access, whether that comes from a caller or from advance.
        if (!CjyToolClass.getCustomData().containsKey("CTBCombatDataRun")) {
            CjyToolClass.getCustomData().put("CTBCombatDataRun", new HashMap<String, CTBCombatData>());
        }
        return (Map<String, CTBCombatData>) CjyToolClass.getCustomData().get("CTBCombatDataRun");
    }

    public List<CTBCombatData> getNoIdCTBCombatData() {
        if (!CjyToolClass.getCustomData().containsKey("CTBCombatDataListRun")) {
            CjyToolClass.getCustomData().put("CTBCombatDataListRun", new ArrayList<CTBCombatData>());
        }
        return (List<CTBCombatData>) CjyToolClass.getCustomData().get("CTBCombatDataListRun");
    }

    public void removeCTBCombatData(String id) {
        // The entry is dropped directly, without its remove() being called, unlike pruning in
        // advance.
        getCTBCombatData().remove(id);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public void init(CombatEngineAPI engine) {
        // Registers one CTB_Renders instance per combat init; it draws every CTB_RenderData in the
        // shared render set.
        Global.getCombatEngine().addLayeredRenderingPlugin(new CTB_Renders());
    }

    /**
     * Key in the shared custom data map for radar target entries.
     */
    private final String RADAR_KEY = "CTBRADR";

    /**
     * advance in this class does not tick or prune these entries; their advance and isAvaliable
     * have to be called elsewhere.
     */
    public Map<String, CTBRadarTargetData> getRadarTargetingData() {
        if (!CjyToolClass.getCustomData().containsKey(RADAR_KEY)) {
            CjyToolClass.getCustomData().put(RADAR_KEY, new HashMap<String, CTBRadarTargetData>());
        }
        return (Map<String, CTBRadarTargetData>) CjyToolClass.getCustomData().get(RADAR_KEY);
    }

    public CTBRadarTargetData addRadarTarget(ShipAPI Ship, WeaponAPI radar, CombatEntityAPI entity, String targetKey,
                                             float signalStrength, float life, boolean showsprite, int spritesize) {
        Map<String, CTBRadarTargetData> datamap = getRadarTargetingData();
        // With neither a ship nor a radar weapon there is no source, so no entry is made and null
        // is returned.
        if (Ship == null && radar == null) return null;
        // When no ship is passed, the source ship is taken from the radar weapon.
        if (Ship == null) Ship = radar.getShip();
        // Location and velocity are copied as snapshots, so later movement of the entity does not
        // move the stored contact.
        Vector2f location = new Vector2f(entity.getLocation());
        Vector2f velocity = new Vector2f(entity.getVelocity());
        int owner = entity.getOwner();
        // A known key is refreshed through update, which keeps its original owner, radar, sprites
        // and radius. Only a new key builds a fresh entry.
        if (datamap.get(targetKey) != null) {
            return datamap.get(targetKey).update(location, Ship.getLocation(), velocity, signalStrength, life, showsprite);
        } else {
            CTBRadarTargetData data = new CTBRadarTargetData(targetKey, owner, location, velocity, radar, Ship,
                    signalStrength, life, showsprite, spritesize, entity.getCollisionRadius());
            datamap.put(targetKey, data);
            return data;
        }
    }

    public Map<String, CTBTargetObj> getTargetingData() {
        if (!CjyToolClass.getCustomData().containsKey(shootListKey)) {
            CjyToolClass.getCustomData().put(shootListKey, new HashMap<String, CTBTargetObj>());
        }
        return (Map<String, CTBTargetObj>) CjyToolClass.getCustomData().get(shootListKey);
    }

    public Set<CTBProjSpawner> getSpawnerData() {
        if (!CjyToolClass.getCustomData().containsKey(SpawnerKey)) {
            CjyToolClass.getCustomData().put(SpawnerKey, new HashSet<CTBProjSpawner>());
        }
        return (Set<CTBProjSpawner>) CjyToolClass.getCustomData().get(SpawnerKey);
    }

    public void addProjSpawner(ShipAPI ship, WeaponAPI weapon, String WeaponId, Vector2f loc, Vector2f vel, float facing, Vector2f TargetVel, float delay, float speedMulti, final Map<String, Object> customData) {
        // The spawn point is projected ahead along vel by the distance covered during the delay at
        // the scaled speed. Example: vel (300,0), delay 0.5 and speedMulti 2 give a point 300
        // units ahead at facing 0.
        Vector2f targetLoc = MathUtils.getPointOnCircumference(loc, vel.length() * delay * speedMulti, VectorUtils.getFacing(vel));
        getSpawnerData().add(new CTBProjSpawner(ship, weapon, WeaponId, targetLoc, facing, TargetVel, delay, speedMulti, customData));
    }

    public void setTargetingData(String id, Vector2f locVector2f, int owner, CombatEntityAPI target, ShipAPI source) {
        // A refresh resets life to 0.2 and replaces the location and target; owner and source keep
        // the values from when the entry was created.
        if (getTargetingData().containsKey(id)) {
            getTargetingData().get(id).LocUpdate(locVector2f, target, 0.2f);
        } else {
            getTargetingData().put(id, new CTBTargetObj(id, 0.2f, locVector2f, owner, target, source));
        }
    }

    public void removeTargetingData(String id) {
        getTargetingData().remove(id);
    }

    public CTBWeaponDataPlugin getWeaponDataPlugin() {
        return CTBModPlugin.getWeaponDataPlugin();
    }

    public Map<String, Map<String, Object>> getDanmakuData() throws JSONException, IOException {
        // Returns the map cached under CTB_DanmakuAction_Data when there is one; otherwise the CSV
        // is parsed into a fresh map on every call.
        if (CjyToolClass.getCustomData().get("CTB_DanmakuAction_Data") != null) {
            return (Map<String, Map<String, Object>>) CjyToolClass.getCustomData().get("CTB_DanmakuAction_Data");
        } else {
            Map<String, Map<String, Object>> actions = new HashMap<>();
            JSONArray csv = Global.getSettings().loadCSV(DanmakuAction_CSV);
            for (int x = 0; x < csv.length(); x++) {
                // A later row with a duplicate id replaces the earlier one. A missing column makes
                // the JSON getter throw JSONException, which propagates to the caller.
                String id = csv.getJSONObject(x).getString("id");
                Map<String, Object> params = new HashMap<>();
                // keep_time is stored as Float; acceleration, turning and strafeing as Integer;
                // param_1 to param_10 keep whatever raw type the CSV cell was parsed as.
                params.put("keep_time", (float) csv.getJSONObject(x).getDouble("keep_time"));
                params.put("self_kill", csv.getJSONObject(x).getBoolean("self_kill"));
                params.put("self_kill_timeout", csv.getJSONObject(x).getBoolean("self_kill_timeout"));
                params.put("next", csv.getJSONObject(x).getString("next"));
                params.put("acceleration", csv.getJSONObject(x).getInt("acceleration"));
                params.put("turning", csv.getJSONObject(x).getInt("turning"));
                params.put("strafeing", csv.getJSONObject(x).getInt("strafeing"));
                params.put("special_action", csv.getJSONObject(x).getString("special_action"));
                params.put("param_1", csv.getJSONObject(x).get("param_1"));
                params.put("param_2", csv.getJSONObject(x).get("param_2"));
                params.put("param_3", csv.getJSONObject(x).get("param_3"));
                params.put("param_4", csv.getJSONObject(x).get("param_4"));
                params.put("param_5", csv.getJSONObject(x).get("param_5"));
                params.put("param_6", csv.getJSONObject(x).get("param_6"));
                params.put("param_7", csv.getJSONObject(x).get("param_7"));
                params.put("param_8", csv.getJSONObject(x).get("param_8"));
                params.put("param_9", csv.getJSONObject(x).get("param_9"));
                params.put("param_10", csv.getJSONObject(x).get("param_10"));
                actions.put(id, params);
            }
            return actions;
        }
    }

    private CTBCommonProjSpawner getCommonSpawner() {
        // A single common spawner is shared through the custom data map and created on first use.
        if (CjyToolClass.getCustomData().get("CTBCombatCommonSpawner") == null) {
            CTBCommonProjSpawner sp = new CTBCommonProjSpawner();
            CjyToolClass.getCustomData().put("CTBCombatCommonSpawner", sp);
            return sp;
        } else {
            return (CTBCommonProjSpawner) CjyToolClass.getCustomData().get("CTBCombatCommonSpawner");
        }
    }

    /**
     * Drops projectiles that are no longer in play from the apply-damage map; returns early when
     * that map is absent.
     */
    @Deprecated
    private void checkApplyDamageProjList() {
        if (!CjyToolClass.getCustomData().containsKey("CTB_ApplyDamageProjMap")) {
            return;
        }
        Map<DamagingProjectileAPI, CTBApplyDamageData> data = (Map<DamagingProjectileAPI, CTBApplyDamageData>) CjyToolClass.getCustomData().get("CTB_ApplyDamageProjMap");
        if (data == null) {
            return;
        }
        // Stale keys are gathered first and removed afterwards, because removing from the key set
        // while iterating over it would fail.
        List<DamagingProjectileAPI> remove = new ArrayList<>();
        for (DamagingProjectileAPI proj : data.keySet()) {
            if (proj == null) continue;
            if (Global.getCombatEngine().isEntityInPlay(proj)) continue;
            remove.add(proj);
        }
        for (DamagingProjectileAPI proj : remove) {
            data.remove(proj);
        }
    }

    /**
     * One-shot delayed projectile spawn. It counts its delay down each frame and then spawns one
     * projectile with its velocity scaled by speedMulti, copying the given custom data onto it.
     */
    public class CTBProjSpawner {
        ShipAPI ship;
        WeaponAPI weapon;
        String weaponId;
        Vector2f loc;
        Vector2f tgv;
        float facing;
        float delay;
        float speedMulti;
        boolean done;
        final Map<String, Object> customData;

        public CTBProjSpawner(ShipAPI ship, WeaponAPI weapon, String WeaponId, Vector2f loc, float facing, Vector2f TargetVel, float delay, float speedMulti, final Map<String, Object> customData) {
            this.ship = ship;
            this.weapon = weapon;
            this.loc = loc;
            this.weaponId = WeaponId;
            this.facing = facing;
            this.delay = delay;
            this.tgv = TargetVel;
            this.done = false;
            this.speedMulti = speedMulti;
            this.customData = customData;
        }

        public void advance(float amount) {
            // The delay keeps counting down even after the spawn, which does no harm because done
            // blocks any further spawn.
            delay -= amount;
            // Once the source ship leaves play, ship and weapon are cleared so the spawn no longer
            // refers to them.
            if (!Global.getCombatEngine().isEntityInPlay(ship)) {
                ship = null;
                weapon = null;
            }
            if (delay > 0 || done) return;
            // Spawns at the precomputed lead point from addProjSpawner, with the stored facing and
            // TargetVel passed as the velocity argument.
            DamagingProjectileAPI proj = (DamagingProjectileAPI) Global.getCombatEngine().spawnProjectile(ship, weapon, weaponId, loc, facing, tgv);
            // The speed scaling here matches the lead distance computed in addProjSpawner, so the
            // projectile leaves from where the original would have been after the delay.
            proj.getVelocity().scale(speedMulti);
            if (customData != null) {
                for (String key : customData.keySet()) {
                    // Each custom data entry is copied onto the projectile under the same key.
                    proj.setCustomData(key, customData.get(key));
                }
            }
            // Setting done ensures a single spawn; the registry drops the spawner on its next
            // pass.
            done = true;
        }

        public boolean isDone() {
            return done;
        }

    }

    /**
     * Radar contact on one target key. It stores a snapshot location and velocity, a life that the
     * caller refreshes, and optional sprites in the shared render set that fade as life runs out.
     */
    public class CTBRadarTargetData {
        private final String id;
        private Vector2f location;
        private Vector2f velocity;
        private float signalStrength;
        public final WeaponAPI radar;
        private final ShipAPI SourceShip;
        private float life;
        public final int targetOwner;
        /**
         * highlight turns itself off once hldelay, set to 0.1 by setHightlight, counts below zero.
         */
        private boolean highlight = false;
        private float hldelay = 0f;
        private boolean showsprite = false;
        private final int spritesize;
        /**
         * The contact becomes valid only after more than 10 updates arrive while life is above
         * 0.5; life falling below 0.5 resets both the flag and the count.
         */
        private boolean isValidTarget = false;
        private int ValidCount = 0;

        private final float radius;

        public CTBRadarTargetData(String id, int targetOwner, Vector2f targetLocation, Vector2f targetVelocity,
                                  WeaponAPI radar, ShipAPI SourceShip, float signalStrength, float life,
                                  boolean showsprite, int spritesize, float radius) {
            this.targetOwner = targetOwner;
            this.location = targetLocation;
            this.radar = radar;
            this.SourceShip = SourceShip;
            this.velocity = targetVelocity;
            this.signalStrength = signalStrength;
            this.life = life;
            this.id = id;
            this.showsprite = showsprite;
            this.spritesize = spritesize;
            this.radius = radius;

            // Sprites are made only when showsprite is true at construction; a later update with
            // showsprite true only moves sprites that already exist.
            if (showsprite) setSprite();
        }

        private CTB_RenderData sprite = null;
        private CTB_RenderData sprite2 = null;

        private void setSprite() {
            String k = "player_";
            // Owner 0 selects the player sprite and any other owner the enemy sprite; the sprite
            // id ends with spritesize.
            if (this.targetOwner != 0) k = "enemy_";
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_radar_" + k + spritesize);
            sp.setAngle(0f);
            Set<CTB_RenderData> render = CjyToolClass.getRenders();
            sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, sp);
            render.add(sprite);
            // The lock marker is added only for non-zero owners, and only when the radar weapon or
            // source ship can give a location.
            if (this.targetOwner != 0 && getRadarLocation() != null) {//if is enemy's data and the radar is in play
                SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar", "ctb_radar_lock_" + spritesize);
                sp2.setAngle(0f);
                sprite2 = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, sp2);
                render.add(sprite2);
            }
            // Places the new sprites at once, so they do not appear at the origin for a frame.
            render();
        }

        public float getRadius() {
            return this.radius;
        }

        public boolean isValidTarget() {
            return isValidTarget;
        }

        public float getRadarRange() {
            // The range comes from the RADAR_SCAN_RANGE table, looked up by the hull size that the
            // radar weapon resolves to.
            return CTBRadarWeaponEveryFrameEffect.RADAR_SCAN_RANGE.get(CTBRadarWeaponEveryFrameEffect.getHullsize(this.radar));
        }

        public void advance(float amount) {
            // While paused, life does not decay and sprite alpha is left unchanged.
            if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) return;
            life -= amount;
            // A contact that is about to expire loses its validity and restarts its update count.
            if (life < 0.5) {
                if (isValidTarget) isValidTarget = false;
                if (this.ValidCount != 0) this.ValidCount = 0;
            }
            if (highlight) {
                hldelay -= amount;
                if (hldelay < 0) {
                    highlight = false;
                }
            }
            // Alpha follows life below one second, so life 0.4 draws at 40%. With showsprite off
            // the sprites stay in the render set but are fully transparent.
            float alpha = !this.showsprite ? 0f : Math.min(1f, life);

            // The lock marker is repositioned every frame because the radar moves even when no
            // update arrives.
            if (this.life > 0 && sprite2 != null) {
                render2();
                sprite2.sprite.setAlphaMult(alpha);
            }
            if (this.life > 0 && sprite != null) {
                sprite.sprite.setAlphaMult(alpha);
            }
        }

        void render() {
            sprite.setLocation(this.location.getX(), this.location.getY());
            if (sprite2 != null) render2();
        }

        void render2() {
            // The lock marker sits on a ring around the radar, at twice the source ship's
            // collision radius (300 without a source ship), on the bearing to the target. Example:
            // radar at (0,0), target at (0,500) and radius 100 give an angle of 90, the marker at
            // (0,200) and a facing of 0.
            if (this.targetOwner != 0 && getRadarLocation() != null) {
                float angle = VectorUtils.getAngle(getRadarLocation(), this.location);
                float raidus = 300f;
                if (SourceShip != null) raidus = SourceShip.getCollisionRadius() * 2f;
                Vector2f sp2Loc = MathUtils.getPointOnCircumference(getRadarLocation(), raidus, angle);
                sprite2.setLocation(sp2Loc.getX(), sp2Loc.getY());
                sprite2.setFacing(angle - 90f);
            }
        }

        public void setHightlight(boolean highlight) {
            this.highlight = highlight;
            // Each call restarts the 0.1 second window, so the highlight lasts only while it keeps
            // being set.
            this.hldelay = 0.1f;
        }

        /**
         * Besides reporting liveness, this removes both sprites from the render set once life
         * reaches zero, so callers must call it before they drop the entry.
         */
        public boolean isAvaliable() {
            if (this.life <= 0f) {
                CjyToolClass.getRenders().remove(this.sprite);
                CjyToolClass.getRenders().remove(this.sprite2);
                showsprite = false;
            }
            return this.life > 0;
        }

        public float getLife() {
            return life;
        }

        public CTBRadarTargetData update(Vector2f targetLocation, Vector2f radarLocation, Vector2f targetVelocity,
                                         float signalStrength, float life, boolean showsprite) {
            // The stored life is read before it is overwritten, so validity counts only updates
            // that arrive while the previous life is still above 0.5.
            this.location = targetLocation;
            this.velocity = targetVelocity;
            this.signalStrength = signalStrength;
            if (this.life > 0.5f && !this.isValidTarget) {
                // Example: on the 11th qualifying update ValidCount reaches 11 and the contact
                // becomes valid.
                ValidCount++;
                if (ValidCount > 10) {
                    this.isValidTarget = true;
                }
            }
            this.life = life;
            this.showsprite = showsprite;
            // Only the main sprite is moved here; render also moves the lock marker when it
            // exists.
            if (showsprite && sprite != null) render();
            return this;
        }

        public Vector2f getLocation() {
            return location;
        }

        public Vector2f getVelocity() {
            return velocity;
        }

        public float getSignalStrength() {
            // Below one second of life the signal fades in proportion: strength 8 with life 0.5
            // reads as 4.
            if (life > 1f) return signalStrength;
            else return signalStrength * life;
        }

        public Vector2f getRadarLocation() {
            // The radar weapon's location is preferred, then the source ship's; null when neither
            // exists.
            if (this.radar != null) return this.radar.getLocation();
            if (this.SourceShip != null) return this.SourceShip.getLocation();
            return null;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Short-lived aim point shared by id. setTargetingData creates and refreshes it with a life of
     * 0.2 seconds, and advance counts that life down until the entry is dropped.
     */
    public static class CTBTargetObj {
        final String id;
        float life;
        Vector2f location;
        final int owner;
        CombatEntityAPI target;
        public final ShipAPI source;

        public CTBTargetObj(String id, float life, Vector2f loc, int owner, CombatEntityAPI target, ShipAPI source) {
            this.id = id;
            this.life = life;
            this.location = loc;
            this.owner = owner;
            this.target = target;
            this.source = source;
        }

        public void advance(float amount) {
            life -= amount;
        }

        public boolean isAvaliable() {
            return life > 0.0f;
        }

        public float getLife() {
            return life;
        }

        /**
         * Replaces location and target and restarts the life countdown at the given value.
         */
        public void LocUpdate(Vector2f loc, CombatEntityAPI target, float life) {
            this.location = loc;
            this.life = life;
            this.target = target;
        }

        public Vector2f getLocation() {
            return location;
        }

        public int getOwner() {
            return owner;
        }

        public String getId() {
            return id;
        }

        public CombatEntityAPI getTarget() {
            return target;
        }
    }

    void CheckShields(CombatEngineAPI engine) {
        // Removers whose check removed their shield are collected, then dropped from the set after
        // the loop, so the set is not changed while it is iterated.
        if (!CjyToolClass.getCustomData().containsKey("CTB_ShieldRemovers")) {
            return;
        }
        Set<CTBShieldRemover> data = (Set<CTBShieldRemover>) CjyToolClass.getCustomData().get("CTB_ShieldRemovers");
        Set<CTBShieldRemover> r_data = new HashSet<>();
        for (CTBShieldRemover rm : data) {
            if (rm == null) continue;
            if (!rm.check(engine)) {
                continue;
            }
            r_data.add(rm);
        }
        for (CTBShieldRemover rm : r_data) {
            data.remove(rm);
        }
    }

    /**
     * Registers a pairing between a shield module entity and its parent ship; CheckShields removes
     * the module once the parent no longer qualifies.
     */
    public void addShieldRemover(ShipAPI s, ShipAPI p) {
        if (!CjyToolClass.getCustomData().containsKey("CTB_ShieldRemovers")) {
            CjyToolClass.getCustomData().put("CTB_ShieldRemovers", new HashSet<CTBShieldRemover>());
        }
        Set<CTBShieldRemover> data = (Set<CTBShieldRemover>) CjyToolClass.getCustomData().get("CTB_ShieldRemovers");
        data.add(new CTBShieldRemover(s, p));
    }


    public class CTBShieldRemover {
        final ShipAPI shield;
        final ShipAPI parent;

        public CTBShieldRemover(ShipAPI s, ShipAPI p) {
            this.shield = s;
            this.parent = p;
        }

        /**
         * The shield stays while its parent is alive, not a hulk and in play. Otherwise, including
         * when the parent is null, the shield entity is removed and the remover reports that it is
         * finished.
         */
        public boolean check(CombatEngineAPI engine) {
            if (this.parent != null && this.parent.isAlive() && !this.parent.isHulk() && engine.isEntityInPlay(parent))
                return false;
            engine.removeEntity(this.shield);
            return true;
        }
    }

    //EnergyCore
    public void removeEnergyCoreScript(String key) {
        // With no map yet there is nothing to remove, so the map is only created.
        if (CjyToolClass.getCustomData().get("CTB_EnergyCoreMap") == null) {
            CjyToolClass.getCustomData().put("CTB_EnergyCoreMap", new HashMap<>());
            return;
        }
        Map<String, CTBEnergyCoreScript> map = (Map<String, CTBEnergyCoreScript>) CjyToolClass.getCustomData().get("CTB_EnergyCoreMap");
        map.remove(key);
    }

    /**
     * Finds or builds the energy core script for a ship, keyed by ship id plus "EnergyCore". With
     * creatnew false a missing script gives null.
     */
    public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean creatnew) {
        if (CjyToolClass.getCustomData().get("CTB_EnergyCoreMap") == null) {
            CjyToolClass.getCustomData().put("CTB_EnergyCoreMap", new HashMap<>());
        }
        Map<String, CTBEnergyCoreScript> map = (Map<String, CTBEnergyCoreScript>) CjyToolClass.getCustomData().get("CTB_EnergyCoreMap");
        if (map.get(ship.getId() + "EnergyCore") == null) {
            if (!creatnew) return null;
            // Slots default to 1 for hull sizes not listed. Capitals get 4, or 2 when the ship
            // counts as a mother.
            int slotnum = 1;
            float max = ship.getMaxFlux();
            // The charge rate is half the hull spec's base flux dissipation and is halved again
            // for a mother: dissipation 400 gives 200, or 100 for a mother.
            float chargerate = ship.getHullSpec().getFluxDissipation() * 0.5f;
            boolean isMother = CTBEnergyCore.isMother(ship.getMutableStats());
            if (isMother) chargerate = chargerate * 0.5f;
            switch (ship.getHullSize()) {
                case FRIGATE:
                    slotnum = 1;
                    break;
                case DESTROYER:
                    slotnum = 2;
                    break;
                case CRUISER:
                    slotnum = 3;
                    break;
                case CAPITAL_SHIP:
                    if (isMother) slotnum = 2;
                    else slotnum = 4;
                    break;
                default:
                    break;
            }

            CTBEnergyCoreScript script = new CTBEnergyCoreScript(ship.getId() + "EnergyCore", ship, chargerate,
                    max, slotnum);
            map.put(ship.getId() + "EnergyCore", script);
            return script;
        }
        return map.get(ship.getId() + "EnergyCore");
    }
    //EnergyCore ENd

    //DecoController
    public CTBDecoWeaponController getDecoWeaponController(WeaponAPI weapon, boolean creatnew) {
        // The map is created on demand, matching the setup in advance and
        // removDecoWeaponController.
        if (CjyToolClass.getCustomData().get("CTB_DecoControllerMap") == null) {
            CjyToolClass.getCustomData().put("CTB_DecoControllerMap", new HashMap<>());
        }
        Map<String, CTBDecoWeaponController> map = (Map<String, CTBDecoWeaponController>) CjyToolClass.getCustomData().get("CTB_DecoControllerMap");
        // Controllers are keyed by the ship's decoy controller id, so every weapon on a ship
        // shares one controller. The weapon given at creation is not kept; weapons join through
        // regist.
        if (map.get(CTBCommonString.getDecoControllerId(weapon.getShip())) == null) {
            if (!creatnew) return null;
            CTBDecoWeaponController script = new CTBDecoWeaponController(weapon.getShip(), weapon);
            map.put(CTBCommonString.getDecoControllerId(weapon.getShip()), script);
            return script;
        }
        return map.get(CTBCommonString.getDecoControllerId(weapon.getShip()));
    }

    public void removDecoWeaponController(String key) {
        // With no map yet there is nothing to remove, so the map is only created.
        if (CjyToolClass.getCustomData().get("CTB_DecoControllerMap") == null) {
            CjyToolClass.getCustomData().put("CTB_DecoControllerMap", new HashMap<>());
            return;
        }
        Map<String, CTBDecoWeaponController> map = (Map<String, CTBDecoWeaponController>) CjyToolClass.getCustomData().get("CTB_DecoControllerMap");
        map.remove(key);
    }

    /**
     * Per-ship group of decoy missile weapons indexed by slot id. OpenFire launches from whichever
     * of them point close to a requested facing.
     */
    public class CTBDecoWeaponController {
        private final ShipAPI ship;
        private final Map<String, WeaponAPI> weapons = new HashMap<>();

        public CTBDecoWeaponController(ShipAPI ship, WeaponAPI controller) {
            this.ship = ship;
        }

        public boolean check(CombatEngineAPI engine) {
            if (this.ship != null && this.ship.isAlive() && !this.ship.isHulk() && engine.isEntityInPlay(ship))
                return false;
            return true;
        }

        public void regist(WeaponAPI weapon) {
            // Registering a weapon in a slot id that is already used replaces the earlier weapon.
            weapons.put(weapon.getSlot().getId(), weapon);
        }

        /**
         * Fires from each weapon that has ammo and whose current angle is within 15 degrees of
         * facing, using one ammo per launch. With all false, it stops after the first launch.
         */
        public void OpenFire(boolean all, float facing) {
            for (String w : weapons.keySet()) {
                if (w == null) continue;
                WeaponAPI weap = weapons.get(w);
                if (weap.getAmmo() == 0) continue;
                float angle_ = Math.abs(weap.getCurrAngle() - facing);
                // The difference is folded into -180..180. Angle 355 with facing 5 gives 350, then
                // -10, so the weapon fires. Angle 350 with facing 5 gives 345, then -15, which is
                // not under 15, so it does not.
                if (angle_ > 180f) angle_ = angle_ - 360f;
                if (Math.abs(angle_) < 15f) {
                    weap.setAmmo(weap.getAmmo() - 1);
                    // Launch position and facing come from the second entry of the weapon's
                    // missile render data, so that list must hold at least two entries.
                    Vector2f loc = ((MissileRenderDataAPI) weap.getMissileRenderData().get(1)).getMissileCenterLocation();
                    DamagingProjectileAPI msl = (DamagingProjectileAPI) Global.getCombatEngine().spawnProjectile(weap.getShip(), weap, weap.getId(), loc, ((MissileRenderDataAPI) weap.getMissileRenderData().get(1)).getMissileFacing(), weap.getShip().getVelocity());
                    // The smoke drifts at 20% of the missile's velocity plus the ship's velocity,
                    // so it trails the launch point as the ship moves.
                    Vector2f vel = new Vector2f(msl.getVelocity());
                    vel.scale(0.2f);
                    vel.setX(vel.getX() + weap.getShip().getVelocity().getX());
                    vel.setY(vel.getY() + weap.getShip().getVelocity().getY());
                    Global.getCombatEngine().addSmokeParticle(loc, vel, 20f, 160f, 1f, new Color(140, 140, 140, 180));
                    // The fire sound is looked up by weapon id and played at the launch point with
                    // that drift velocity.
                    Global.getSoundPlayer().playSound(CTBCommonString.getWeaponFireSound(weap.getId()), 1f, 0.5f, loc, vel);
                    if (!all) break;
                }
            }
        }
    }
    //DecoController End

    //the renders
    public class CTB_Renders extends BaseCombatLayeredRenderingPlugin {

        @Override
        public void render(CombatEngineLayers layer, ViewportAPI view) {
            // Draws each render data whose layer matches the layer currently being rendered, so
            // each item appears once per frame on its own layer.
            CombatEngineAPI engine = Global.getCombatEngine();
            Set<CTB_RenderData> render = CjyToolClass.getRenders();

            if (render == null) {
                return;
            }

            if (engine == null ) {
                // Without a combat engine the shared set is emptied, so stale sprites do not carry
                // over into the next combat.
                render.clear();
                return;
            }

            for (CTB_RenderData data : render) {
                if (data == null) continue;
                if (data.getLayer() != layer) continue;
                data.render(layer,view);
            }
        }

        @Override
        public float getRenderRadius() {
            // The huge radius keeps the plugin from being culled by the viewport.
            return 1e15f;
        }

        @Override
        public EnumSet<CombatEngineLayers> getActiveLayers() {
            // Active on every layer so that each render data item can choose any layer.
            return EnumSet.allOf(CombatEngineLayers.class);
        }
    }

    /**
     * Factory for a whole-sprite render item; the second overload builds a sprite-sheet item with
     * row and column counts and a cell size.
     */
    public CTB_RenderData CreatRenderData(CombatEngineLayers layers,SpriteAPI sprite){
        return new CTBCombatDataPlugin.CTB_RenderData(layers,sprite);
    }
    public CTB_RenderData CreatRenderData(CombatEngineLayers layers,SpriteAPI sprite,int row,int column,float hight,float width){
        return new CTBCombatDataPlugin.CTB_RenderData(layers,sprite,row,column,hight,width);
    }

    /**
     * One sprite drawn at a stored position on one engine layer. It can draw a single cell of a
     * row-by-column sprite sheet and can hand drawing to a renderPlugin. width and height are the
     * sprite's size at construction, the unscaled base for scale.
     */
    public static class CTB_RenderData {
        final CombatEngineLayers layer;
        SpriteAPI sprite;

        float x;
        float y;

        final float width;
        final float height;

        float RegionX = 0;
        float RegionY = 0;
        float RegionWidth;
        float RegionHeight;

        boolean isRegion = false;
        int blend1 = 0;
        int blend2 = 0;

        int row;
        int column;

        public CTB_RenderData(CombatEngineLayers layer, SpriteAPI sprite) {
            this.layer = layer;
            this.sprite = sprite;
            this.width = sprite.getWidth();
            this.height = sprite.getHeight();
        }

        int frame = 1;

        public CTB_RenderData(CombatEngineLayers layer, SpriteAPI sprite,int row_num,int column_num,float hight,float width) {
            this.layer = layer;
            this.sprite = sprite;
            this.width = sprite.getWidth();
            this.height = sprite.getHeight();
            this.row = row_num;
            this.column = column_num;
            this.RegionWidth = width;
            this.RegionHeight = hight;
            isRegion = true;
        }
        public CombatEngineLayers getLayer() {
            return layer;
        }

        /**
         * Picks a 1-based frame in row-major order and returns without change when the frame lies
         * past the last row. Example: 4 columns, 3 rows, frame 6 gives frame 2 on r=1, so RegionX
         * 0.25 and RegionY 1/3. Frame 13 reaches r=3 >= 3 and is ignored.
         */
        public void setRegion(float frameNumber){
            if(isRegion){
                float r = 0;
                while (frameNumber > column){
                    frameNumber -= column;
                    r++;
                    if(r>=row){
                        return;
                    }
                }
                // Region offsets are fractions of the texture, matching the 1/column by 1/row
                // region size used in render.
                RegionX = (frameNumber - 1) / column;
                RegionY = r / row;
                // The sprite center is moved to the middle of the chosen cell, in scaled units.
                sprite.setCenter((frameNumber-0.5f)*RegionWidth*scale,(r+0.5f) * RegionHeight *scale);
            }
        }

        private renderPlugin plugin = null;
        public void render(CombatEngineLayers layer, ViewportAPI view) {
            // A set plugin takes over drawing completely and receives the same position and region
            // values that the default path would use.
            if(plugin!=null){
                if(isRegion){
                    plugin.renderOverrideRegion(sprite,x,y,RegionX,RegionY,1f/column,1f/row);
                }else {
                    plugin.renderOverride(sprite,x,y);
                }
            }else {
                if(isRegion){
                    sprite.renderRegionAtCenter(
                            x,
                            y,
                            RegionX,RegionY,1f/column,1f/row
                    );
                }else {
                    sprite.renderAtCenter(x, y);
                }
            }
        }

        public void setPlugin(renderPlugin plugin) {
            this.plugin = plugin;
        }

        private float scale  = 1.0f;
        /**
         * Sizes are recomputed from the base width and height captured at construction, so
         * repeated calls do not compound. Scale 2 on a 64-wide sprite gives 128 wide with its
         * center at 64.
         */
        public void scale(float scale){
            this.scale = scale;
            float centerx = width*0.5f*scale;
            float centery = height*0.5f*scale;
            sprite.setCenter(centerx,centery);
            sprite.setWidth(width*scale);
            sprite.setHeight(height*scale);
        }

        public void setLocation(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void setLocation(Vector2f loc) {
            this.x = loc.x;
            this.y = loc.y;
        }

        public SpriteAPI getSprite() {
            return sprite;
        }

        public void setSprite(SpriteAPI sprite) {
            this.sprite = sprite;
        }

        public void setFacing(float facing) {
            // The angle is normalized through CjyToolClass before it is applied to the sprite.
            this.sprite.setAngle(CjyToolClass.normalizeAngle(facing));
        }
    }

    /**
     * Scans one ship per unpaused frame, round-robin over the engine's ships. For the ship and its
     * child modules it records engines, weapons and armor cells that need repair, in public maps
     * keyed by ship.
     */
    public static class CTBRepairShipChecker implements CTBCombatData{
        public Map<ShipAPI, List<ShipEngineControllerAPI.ShipEngineAPI>> needRepairEngine = new HashMap<>();
        public Map<ShipAPI, List<WeaponAPI>> needRepairWeapon = new HashMap<>();
        public Map<ShipAPI, List<int[]>> needRepairArmor = new HashMap<>();

        private List<ShipAPI> ships = null;
        private int checkIndex = 0;

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null || engine.isPaused()) return;

            // When the list is missing, empty or used up, the engine's current ship list is taken
            // again and the scan restarts at index 0.
            if (ships == null || ships.isEmpty() || checkIndex >= ships.size()){
                ships = engine.getShips();
                checkIndex = 0;
            }
            if (ships.isEmpty()) return;
            // One ship per frame means a pass over N ships takes N unpaused frames.
            ShipAPI ship = ships.get(checkIndex);
            checkIndex++;

            // Excluded or dead ships return early, so any map entries they already had are not
            // cleared here.
            if(ship == null || !ship.isAlive()
                    ||  ship.getVariant().hasHullMod("CTBShieldModuleMod")
                    || ship.getVariant().hasHullMod("vastbulk")
                    || ship.getHullSpec().hasTag("ctb_drone_cannot_repair")
                    || ship.getHullSize() == ShipAPI.HullSize.FIGHTER
                    || ship.getHullSize() == ShipAPI.HullSize.DEFAULT
                    || ship.getCollisionClass() == CollisionClass.FIGHTER)
                return;

            // The set holds the ship plus its child modules, so each is checked once even if a
            // module repeats.
            Set<ShipAPI> checking = new HashSet<>();
            checking.add(ship);
            if(ship.getChildModulesCopy() != null && !ship.getChildModulesCopy().isEmpty())
                checking.addAll(ship.getChildModulesCopy());

            for (ShipAPI s:checking){
                if(s != null && s.isAlive()
                        && !s.getVariant().hasHullMod("CTBShieldModuleMod")
                        && !s.getVariant().hasHullMod("vastbulk")
                        && !s.getHullSpec().hasTag("ctb_drone_cannot_repair")){
                    {
                        List<ShipEngineControllerAPI.ShipEngineAPI> engs = new ArrayList<>();
                        for (ShipEngineControllerAPI.ShipEngineAPI eng:s.getEngineController().getShipEngines()) {
                            if (eng == null) continue;
                            // An engine needs repair below 70% of its max hitpoints, or when
                            // disabled but not permanently. Max 1000 with 650 left qualifies.
                            if (eng.getHitpoints() < eng.getMaxHitpoints() * 0.7f || (eng.isDisabled()&&!eng.isPermanentlyDisabled()))
                                engs.add(eng);
                        }
                        // An empty result removes a stale entry, so the map lists only ships that
                        // currently need work.
                        if (!engs.isEmpty()) needRepairEngine.put(s,engs);
                        else if(needRepairEngine.containsKey(s)) needRepairEngine.remove(s);
                    }

                    {
                        List<WeaponAPI> weaps = new ArrayList<>();
                        for (WeaponAPI weapon:s.getAllWeapons()) {
                            if (weapon == null) continue;
                            // Only temporarily disabled weapons are listed; permanently disabled
                            // ones are skipped.
                            if (weapon.isDisabled() && !weapon.isPermanentlyDisabled()) {
                                weaps.add(weapon);
                            }
                        }
                        if (!weaps.isEmpty()) needRepairWeapon.put(s,weaps);
                        else if(needRepairWeapon.containsKey(s)) needRepairWeapon.remove(s);
                    }

                    {
                        ArmorGridAPI grid = s.getArmorGrid();
                        List<int[]> armors = new ArrayList<>();
                        // cells[0] needs at least one grid column. Cells are gathered as {i,j}
                        // index pairs.
                        float[][] cells = grid.getGrid();
                        float x = cells.length;
                        float y = cells[0].length;
                        for (int j=0;j<y;j++){
                            for (int i=0;i<x;i++){
                                // A cell qualifies below half the per-cell maximum, such as under
                                // 250 when the maximum is 500. It is kept only when
                                // CjyToolClass.isPointWithinBounds accepts its location on the
                                // ship with a margin of 10.
                                if(grid.getArmorValue(i,j) < grid.getMaxArmorInCell()*0.5f){
                                    int[] targetcell = {i,j};
                                    if(CjyToolClass.isPointWithinBounds(grid.getLocation(i,j),s,10f)){
                                        armors.add(targetcell);
                                    }
                                }
                            }
                        }
                        if (!armors.isEmpty()) needRepairArmor.put(s,armors);
                        else if(needRepairArmor.containsKey(s)) needRepairArmor.remove(s);
                    }
                }
            }
        }

        @Override
        public boolean shouldRemove() {
            // The checker stays registered for as long as a combat engine exists.
            return Global.getCombatEngine() == null;
        }

        /**
         * Nothing to release; the maps are simply dropped along with the checker.
         */
        @Override
        public void remove() {

        }
    }

    /**
     * Replaces CTB_RenderData's default sprite drawing once set through setPlugin; the region
     * variant receives texture fractions.
     */
    public interface renderPlugin{
        void renderOverride(SpriteAPI sprite, float x, float y);
        void renderOverrideRegion(SpriteAPI sprite, float x, float y,
                                  float regionX, float regionY, float regionWidth, float regionHeight);
    }

    /**
     * Contract for entries in the combat data registries: advance runs each frame, then
     * shouldRemove is checked. When it is true, remove is called and the entry is dropped.
     */
    public interface CTBCombatData {
        void advance(float amount, List<InputEventAPI> events);

        boolean shouldRemove();

        void remove();
    }
}
