/*
 * Tracks how much erosion ammo each ship carries into combat and shows it, with the tooltip that
 * explains it. At the start of combat, advanceInCombat sets each ship up once: a player ship draws
 * one unit per frame from the fleet's cargo into AmmoRecorder until it holds its computed need,
 * capped by storage. Ships in missions or simulations, ships of other factions and station modules
 * get fixed amounts in custom-data maps instead, with no cargo taken. Weapon and fighter code
 * elsewhere spends from these records through getRecordedAmmo, getRecordedAmmoV2 and checkAmmo. A
 * destroyed ship that still holds ammo may spawn erosion blasts, and advanceInCampaign puts the
 * unspent AmmoRecorder counts back into the player's cargo and resets the per-combat state.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.weapons.CTBEmptyToReloadSystemEveryFrameEffectV2;
import data.scripts.weapons.CTBErosionOnhit;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBUseErosionAmmo extends BaseHullMod {
    /**
     * Weapon ids that count toward ammo need and attract blast locations. The value is shown in
     * the tooltip's second column, while getAmmoNeedNum only checks whether an id is present.
     */
    public static final Map<String, Integer> weapons = new HashMap<>();
    /**
     * Damage figure per weapon or wing id, used only as text in the tooltip's third column.
     */
    public static final Map<String, Integer> damage = new HashMap<>();
    /**
     * Fighter wing ids that add a flat 100 to a carrier's need and get their own tooltip row.
     */
    private final static Map<String, Integer> wings = new HashMap<>();

    static {
        weapons.put("ctb_lgm_pod", 4);
        weapons.put("ctb_lgmissile", 4);
        weapons.put("ctb_rgm_pod", 1);
        weapons.put("ctb_rgmissile", 1);
        weapons.put("ctb_torpedolauncher", 4);
        weapons.put("ctb_torpedolauncher_fighter", 2);
        weapons.put("ctb_eros_cannon", 8);
        wings.put("ctb_scorpion_wing", 2);
        wings.put("ctb_scorpion2_wing", 2);

        damage.put("ctb_lgm_pod", 6000);
        damage.put("ctb_lgmissile", 6000);
        damage.put("ctb_rgm_pod", 1500);
        damage.put("ctb_rgmissile", 1500);
        damage.put("ctb_torpedolauncher", 6000);
        damage.put("ctb_torpedolauncher_fighter", 2500);
        damage.put("ctb_eros_cannon", 10000);
        damage.put("ctb_scorpion_wing", 2000);
        damage.put("ctb_scorpion2_wing", 2000);
    }

    /**
     * Ammo actually taken from the player fleet's cargo, per ship. It is static, so it outlives a
     * single combat until advanceInCampaign returns the counts to cargo and clears it.
     */
    private static final Map<ShipAPI, Integer> AmmoRecorder = new HashMap<>();
    /**
     * Only ever cleared here, together with the other per-combat maps.
     */
    private static final Map<ShipAPI, Integer> maxAmmoRecorder = new HashMap<>();
    /**
     * Per-ship flag that is true once setup has finished, so that the per-frame loading stops.
     */
    private static final Map<ShipAPI, Boolean> init = new HashMap<>();
    /**
     * Percent by which the S-mod lowers the chance of blasts on death: 1 - 80 * 0.01 gives a
     * chance of 0.2.
     */
    private static final int S_MOD_AMMO_EXP_REDUCE = 80;

    /**
     * Gets or lazily creates the map of granted (not cargo-backed) ammo, stored in the shared
     * custom data under the hullmod id plus a suffix, so every call and instance sees the same
     * map.
     */
    private Map<ShipAPI, Integer> getAmmoRecorderSim() {
        if (CjyToolClass.getCustomData().containsKey(spec.getId() + "AmmoRecorderSim")) {
            return (Map<ShipAPI, Integer>) CjyToolClass.getCustomData().get(spec.getId() + "AmmoRecorderSim");
        } else {
            Map<ShipAPI, Integer> map = new HashMap<>();
            CjyToolClass.getCustomData().put(spec.getId() + "AmmoRecorderSim", map);
            return map;
        }
    }

    /**
     * Same lazy lookup for the map that only feeds the death-blast total, used for non-player
     * ships.
     */
    private Map<ShipAPI, Integer> getAmmoRecorderForExp() {
        if (CjyToolClass.getCustomData().containsKey(spec.getId() + "AmmoRecorderExp")) {
            return (Map<ShipAPI, Integer>) CjyToolClass.getCustomData().get(spec.getId() + "AmmoRecorderExp");
        } else {
            Map<ShipAPI, Integer> map = new HashMap<>();
            CjyToolClass.getCustomData().put(spec.getId() + "AmmoRecorderExp", map);
            return map;
        }
    }

    /**
     * Runs for each fleet member, but only the first call after a combat finds entries, because
     * the maps are cleared right after the refund.
     */
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        if (Global.getSector() == null ||
                Global.getSector().getPlayerFleet() == null ||
                Global.getSector().isPaused()) return;
        // Zero or negative counts are skipped. The positive ones all go to the player fleet's
        // cargo, whichever member triggered the call.
        if (!AmmoRecorder.isEmpty()) {
            for (int i : AmmoRecorder.values()) {
                if (i > 0)
                    Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_erosion_ammo", i);
            }
            // Clearing init lets every ship load again in the next combat.
            AmmoRecorder.clear();
            maxAmmoRecorder.clear();
            init.clear();
        }
    }

    /**
     * Called every frame for every ship with this hullmod. It does three jobs: the player-ship
     * status line, blasts on death, and one-time ammo setup.
     */
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        int ammoNum;
        // The status line is built only for the player's own ship. ammoNum prefers the
        // cargo-backed count and falls back to the granted one.
        if (ship == engine.getPlayerShip()) {
            if (AmmoRecorder.containsKey(ship)) {
                ammoNum = AmmoRecorder.get(ship);
            } else {
                if (getAmmoRecorderSim().containsKey(ship)) {
                    ammoNum = getAmmoRecorderSim().get(ship);
                } else {
                    ammoNum = 0;
                }
            }
            String text = "";
            boolean isDebuff = false;
            // Outside a real campaign battle, the supply figure comes from
            // CjyToolClass.checkItemInCombat and never marks a debuff.
            if (engine.isMission() || engine.isSimulation() || !engine.isInCampaign() || engine.isInCampaignSim()) {
                String factionId = CjyToolClass.getFactionIDFromShip(engine, ship);
                int num = CjyToolClass.checkItemInCombat(engine, "ctb_erosion_ammo", ship.getId(), factionId, CjyToolClass.getCargo(engine, ship), ship);
                text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Usable_Supply", false) + num + " ";
            } else {
                String key = "playerctb_erosion_ammo";
                String key2 = "playerctb_erosion_ammo";
                int num = 0;
                // The custom-data value stored under the same key, when present, overrides the
                // combat item count. It is read only when that count exists at all.
                if (CjyToolClass.getCombatItemData().containsKey(key)) {
                    num = CjyToolClass.getCombatItemData().get(key).get();
                    if (CjyToolClass.getCustomData().containsKey(key2)) {
                        num = (int) CjyToolClass.getCustomData().get(key2);
                    }
                }
                // With no supply left the status turns into a debuff, unless the disposable pool
                // or the ship's storage below clears it again.
                if (num > 0) {
                    text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Usable_Supply", false) + num;
                } else {
                    isDebuff = true;
                }
                // Disposable items are shown as a "+N" suffix, so 3 supply plus 2 disposable reads
                // "3+2".
                if (CjyToolClass.getPlayerDisposableCombatItem() != null) {
                    if (CjyToolClass.getPlayerDisposableCombatItem().containsKey("ctb_erosion_ammo")) {
                        int supply2 = CjyToolClass.getPlayerDisposableCombatItem().get("ctb_erosion_ammo");
                        if (supply2 > 0) {
                            if (isDebuff) isDebuff = false;
                            text = text + "+" + supply2;
                        }
                    }
                }
                text = text + " ";
            }
            // The storage figure is always appended, after the supply part.
            text = text + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Usable_Storage", false) + ammoNum;
            // A negative count replaces the whole line with the error label plus the number.
            if (ammoNum < 0)
                text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Error_Storage", false) + ammoNum;
            if (isDebuff && ammoNum > 0) isDebuff = false;
            // Engine custom data keeps one Object per ship, and that object is the status key. It
            // has to stay the same across frames, or the game would treat each frame's status as a
            // new entry.
            if (!engine.getCustomData().containsKey("CTBEroAmmoStorageStatusData"))
                engine.getCustomData().put("CTBEroAmmoStorageStatusData", new HashMap<>());
            Map<ShipAPI, Object> statusData = (Map<ShipAPI, Object>) engine.getCustomData().get("CTBEroAmmoStorageStatusData");
            if (!statusData.containsKey(ship)) {
                statusData.put(ship, new Object[1]);
                final Object[] array = (Object[]) statusData.get(ship);
                for (int i = 0; i < array.length; i++) {
                    array[i] = new Object();
                }
            }
            // Show status
            String spritename = Global.getSettings().getSpriteName("CTB_Status", "AmmoStorage");
            // isDebuff is true only when neither the supply, the disposable pool nor the storage
            // is positive.
            Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) statusData.get(ship))[0], spritename, Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), text, isDebuff);
        }

        // The blast size uses the sum of all three records, so a non-player ship's 10 from the exp
        // map also counts.
        if (AmmoRecorder.containsKey(ship) || getAmmoRecorderSim().containsKey(ship) || getAmmoRecorderForExp().containsKey(ship)) {
            ammoNum = 0;
            if (AmmoRecorder.containsKey(ship)) {
                ammoNum = AmmoRecorder.get(ship);
            }
            if (getAmmoRecorderSim().containsKey(ship)) {
                ammoNum += getAmmoRecorderSim().get(ship);
            }
            if (getAmmoRecorderForExp().containsKey(ship)) {
                ammoNum += getAmmoRecorderForExp().get(ship);
            }

            // Without the S-mod the blast always fires once triggered. With it, the chance is 0.2.
            float chance = 1f;
            if (isSMod(ship)) {
                chance -= S_MOD_AMMO_EXP_REDUCE * 0.01f;

            }
            //If destroyed, spawn blast
            if (ammoNum > 0 && ship.getHitpoints() < 1) {
                // The entries are removed before the roll, so a dying ship checks at most once,
                // whether or not the roll succeeds.
                AmmoRecorder.remove(ship);
                getAmmoRecorderSim().remove(ship);
                getAmmoRecorderForExp().remove(ship);

                if (Math.random() <= chance) {
                    // The ship's centre has weight 1 and each matching weapon, plus the carrier
                    // runway, has weight 5. With two such weapons, each is picked with probability
                    // 5/11.
                    WeightedRandomPicker<Vector2f> locPicker = new WeightedRandomPicker();
                    locPicker.add(ship.getLocation(), 1);
                    //blast locations, weighted towards ammo-using weapons
                    for (WeaponAPI weap : ship.getAllWeapons()) {
                        if (weap != null) {
                            if (weapons.containsKey(weap.getId()) || weap.getId().equals("ctb_carrierunway")) {
                                locPicker.add(weap.getLocation(), 5);
                            }
                        }
                    }

                    // At most 6 blasts. For example, ammoNum 30 and rolls of 13.7 and 19.2 give
                    // sizes 13 and 17, which leaves 0, so only two blasts spawn.
                    for (int i = 0; ammoNum > 0 && i < 6; i++) {
                        int expSize = (int) Math.min(ammoNum, Math.random() * 20);
                        // The size never drops below 2, even when less ammo remains, so the last
                        // blast can exceed what was left.
                        if (expSize <= 2) expSize = 2;
                        ammoNum -= expSize;
                        SpawnExp(engine, ship, locPicker.pick(), expSize, 1f, false);
                    }

                }

            }

        }

        // While paused, setup does not advance, so loading one unit per frame pauses too.
        if (engine.isPaused()) return;

        // The init flag makes all setup below run until completion and then never again, until
        // advanceInCampaign clears it.
        if (init.containsKey(ship) && init.get(ship)) return;


        //No initialization needed
        if (ship == null || ship.isHulk() || !ship.isAlive()) {
            init.put(ship, true);
            return;
        }
        //Ignore scorpion
        if (ship.getHullSpec().getHullId().contains("ctb_scorpion")) {
            init.put(ship, true);
            return;
        }

        // Without usable cargo (such as a mission or simulation), ammo is granted into the sim map
        // and no cargo is touched.
        if (!CjyToolClass.checkCargoAvailable(engine, ship)) {
            // A station module gets at least 100, or four times its need. A need of 60 gives
            // max(100, 240) = 240.
            if (ship.getParentStation() != null && ship.getParentStation().isStation()) {
                int need = getAmmoNeedNum(ship);
                if (need > 0) {
                    getAmmoRecorderSim().put(ship, Math.max(100, need * 4));
                }
            } else {
                // Other ships get their need capped by storage. A need of 212 with 150 capacity
                // gives 150.
                int storage = getStorageNum(ship);
                getAmmoRecorderSim().put(ship, Math.min(storage, getAmmoNeedNum(ship)));
            }
            init.put(ship, true);
        } else {
            //If not player fleet
            if (CjyToolClass.getFactionIDFromShip(engine, ship) == null || !CjyToolClass.getFactionIDFromShip(engine, ship).equals("player")) {
                // Non-player ships draw no cargo. They get 10 for the blast total only, and
                // station modules also get max(100, need * 2) as usable ammo.
                getAmmoRecorderForExp().put(ship, 10);
                init.put(ship, true);
                if (ship.getParentStation() != null && ship.getParentStation().isStation()) {
                    int need = getAmmoNeedNum(ship);
                    if (need > 0) {
                        getAmmoRecorderSim().put(ship, Math.max(100, need * 2));
                    }
                }
                return;
            }

            //Initialise if ship doesnt need ammo
            int weaponNeedNum = getAmmoNeedNum(ship);
            // A ship with nothing that uses the ammo is finished at once and gets no AmmoRecorder
            // entry, so nothing is refunded for it.
            if (weaponNeedNum == 0) {
                init.put(ship, true);
                return;
            }
            //Error safety
            CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
            if (cargo == null) {
                init.put(ship, true);
                return;
            }
            // The target is the smaller of storage and need. A need of 12 with 50 capacity gives
            // 12, which takes 12 frames and 12 cargo units to load.
            int storage = getStorageNum(ship);
            storage = Math.min(storage, weaponNeedNum);
            // Recording 0 gives the ship an entry, so it shows as storage 0 rather than falling
            // back to the sim map.
            if (storage == 0) {
                init.put(ship, true);
                AmmoRecorder.put(ship, 0);
                return;
            }
            // This catches the case the increment below misses. When the first unit alone reaches
            // the target, nothing marks it done until this check on the next frame.
            if (AmmoRecorder.containsKey(ship) && AmmoRecorder.get(ship) >= storage) {
                init.put(ship, true);
                return;
            }
            //Fill the storage if there is enough
            if (cargo.getCommodityQuantity("ctb_erosion_ammo") >= 1f) {
                // Exactly one unit moves from cargo into the record per frame. Each unit is
                // returned by advanceInCampaign if it is not spent.
                cargo.removeCommodity("ctb_erosion_ammo", 1f);

                if (AmmoRecorder.containsKey(ship)) {
                    int num = AmmoRecorder.get(ship);
                    num += 1;
                    AmmoRecorder.put(ship, num);
                    //Initialised
                    if (num == storage) {
                        init.put(ship, true);
                    }
                } else {
                    // The station-module grant is set once, on the first loaded unit, alongside
                    // the cargo-backed count.
                    if (ship.getParentStation() != null && ship.getParentStation().isStation()) {
                        int need = getAmmoNeedNum(ship);
                        if (need > 0) {
                            getAmmoRecorderSim().put(ship, Math.max(100, need * 2));
                        }
                    }
                    AmmoRecorder.put(ship, 1);
                }
            } else {
                // When the cargo runs out, loading stops for good with whatever was taken so far,
                // possibly 0.
                if (!AmmoRecorder.containsKey(ship)) {
                    AmmoRecorder.put(ship, 0);
                }
                if (ship.getParentStation() != null && ship.getParentStation().isStation()) {
                    int need = getAmmoNeedNum(ship);
                    if (need > 0) {
                        getAmmoRecorderSim().put(ship, Math.max(100, need * 2));
                    }
                }
                init.put(ship, true);
            }

        }

    }


    /**
     * Storage is derived from the fleet member's cargo capacity.
     */
    private int getStorageNum(ShipAPI ship) {
        if (ship.getParentStation() != null) {
            // Modules (ships with a parent station) get at least 100, so a capacity of 40 gives
            // 100.
            return Math.max(100, (int) ship.getFleetMember().getCargoCapacity());
        } else {
            // This evaluates to the capacity itself. A capacity of 50 gives min(50, 100) = 50, and
            // 300 gives min(300, 300) = 300.
            return Math.min((int) ship.getFleetMember().getCargoCapacity(), Math.max(100, (int) ship.getFleetMember().getCargoCapacity()));
        }
    }

    /**
     * Sums the ammo a ship's loadout calls for. Ids containing "lgm" cost 4 per round of maximum
     * ammo, ids containing "rgm" cost 1 per round, and every other listed weapon costs a flat 200.
     */
    private static int getAmmoNeedNum(ShipAPI ship) {
        int need = 0;
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) continue;
            if (weapons.containsKey(weapon.getId())) {
                // The reload plugin's true maximum is preferred over the current ammo. Without it
                // the count falls back to getAmmo, which may already be depleted.
                if (weapon.getId().contains("lgm")) {
                    if (weapon.getEffectPlugin() instanceof CTBEmptyToReloadSystemEveryFrameEffectV2) {
                        need += 4 * ((CTBEmptyToReloadSystemEveryFrameEffectV2) weapon.getEffectPlugin()).getTrueMaxAmmo(weapon);
                    } else {
                        need += 4 * weapon.getAmmo();
                    }
                } else if (weapon.getId().contains("rgm")) {
                    if (weapon.getEffectPlugin() instanceof CTBEmptyToReloadSystemEveryFrameEffectV2) {
                        need += ((CTBEmptyToReloadSystemEveryFrameEffectV2) weapon.getEffectPlugin()).getTrueMaxAmmo(weapon);
                    } else {
                        need += weapon.getAmmo();
                    }
                } else
                    need += 200;
            }
        }
        // This hull gets a flat extra 400.
        if (ship.getHullSpec().getHullId().contains("ctb_queenbee_old")) {
            need += 400;
        }
        // Each matching wing slot adds 100, so two scorpion wings add 200.
        for (String wing : ship.getVariant().getWings()) {
            if (wing != null && wings.containsKey(wing)) {
                need += 100;
            }
        }
        // The doubling comes last, so it covers the wing and hull extras too. 212 becomes 424.
        if (ship.getHullSpec().getHullId().contains("ctb_icewalker")) {
            need *= 2;
        }
        return need;
    }


    /**
     * Spawns one erosion projectile at loc and hands it an AI bound to ship, with the ENTITY hit
     * mode, its offset from the ship and the blast size.
     */
    public static void SpawnExp(CombatEngineAPI engine, ShipAPI ship, Vector2f loc, int size, float delayMulti, boolean ignoreBoost) {
        MissileAPI msl = (MissileAPI) engine.spawnProjectile(null, null, "ctb_erosion_effect", loc, ship.getFacing(), ship.getVelocity());

        CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);
        ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, CjyToolClass.LocationToOffSet(ship, msl.getLocation()), size);
        ai.setIgnoreBoost(ignoreBoost);
        ai.setDelayMulti(delayMulti);
        msl.setMissileAI(ai);

        // The velocity copies the ship's velocity, turned by the angle from the spawn point toward
        // the ship's centre, so blasts at different points head different ways.
        Vector2f vel = new Vector2f(ship.getVelocity());
        VectorUtils.rotate(vel, VectorUtils.getAngle(loc, ship.getLocation()));

        msl.getVelocity().set(vel);
    }

    /**
     * Moves require units from the scorpion's queen bee into the scorpion's sim record. It does
     * nothing when no queen bee is found or the scorpion is its own.
     */
    public void getAmmoFromQB(ShipAPI scorpion, int require) {
        ShipAPI queenBee = CjyToolClass.getQueenBeeFromScorpion(scorpion);
        if (queenBee == null || queenBee == scorpion) return;

        if (getRecordedAmmo(queenBee, require)) {
            getAmmoRecorderSim().put(scorpion, require);
        }
    }

    /**
     * Same as above with the carrier already known. The fighter's entry is overwritten rather than
     * added to.
     */
    public void getAmmoFromQBWing(ShipAPI scorpion, ShipAPI queenBee, int require) {
        if (getRecordedAmmo(queenBee, require)) {
            getAmmoRecorderSim().put(scorpion, require);
        }
    }

    /**
     * All-or-nothing withdrawal. A fighter defers to its wing's source ship, and otherwise the
     * cargo-backed record is tried before the granted one, each on its own. With 5 and 10 and a
     * need of 8, the first is skipped and the second drops to 2.
     */
    public boolean getRecordedAmmo(ShipAPI ship, int need) {
        // A fighter whose wing has no source ship gets false.
        if (ship.isFighter() && ship.getWing() != null) {
            if (ship.getWing().getSourceShip() != null) {
                return getRecordedAmmo(ship.getWing().getSourceShip(), need);
            }
        } else {
            // The two maps are never combined. With 5 and 5 and a need of 8, the call fails.
            if (AmmoRecorder.containsKey(ship)) {
                int num = AmmoRecorder.get(ship);
                if (num >= need) {
                    num -= need;
                    AmmoRecorder.put(ship, num);
                    return true;
                }

            }
            Map<ShipAPI, Integer> map = getAmmoRecorderSim();
            if (map.containsKey(ship)) {
                int num = map.get(ship);
                if (num >= need) {
                    num -= need;
                    map.put(ship, num);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Partial withdrawal that returns how much was actually taken.
     */
    public int getRecordedAmmoV2(ShipAPI ship, int need) {
        if (AmmoRecorder.containsKey(ship)) {
            int num = AmmoRecorder.get(ship);
            if (num >= need) {
                num -= need;
                AmmoRecorder.put(ship, num);
                return need;
            } else {
                // An AmmoRecorder entry that falls short is drained to 0 and ends the call. With 3
                // held and 5 needed it returns 3, without looking at the sim map.
                AmmoRecorder.put(ship, 0);
                return num;
            }
        }
        // The sim map is used only when the ship has no AmmoRecorder entry at all.
        Map<ShipAPI, Integer> map = getAmmoRecorderSim();
        if (map.containsKey(ship)) {
            int num = map.get(ship);
            if (num >= need) {
                num -= need;
                map.put(ship, num);
                return need;
            } else {
                map.put(ship, 0);
                return num;
            }
        }
        return 0;
    }

    /**
     * Total usable ammo. The blast-only exp map is not counted.
     */
    public int checkAmmo(ShipAPI ship) {
        int result = 0;
        if (AmmoRecorder.containsKey(ship)) {
            result += AmmoRecorder.get(ship);
        }
        Map<ShipAPI, Integer> map = getAmmoRecorderSim();
        if (map.containsKey(ship)) {
            result += map.get(ship);
        }
        return result;
    }

    /**
     * The request equals the fighter's own current total. A fresh fighter with nothing recorded
     * asks for 0 and, if the carrier holds a record, gets a sim entry of 0.
     */
    public void applyEffectsToFighterSpawnedByShip(ShipAPI fighter, ShipAPI ship, String id) {
        if (fighter.getHullSpec().getHullId().contains("ctb_scorpion") && fighter.getVariant().hasHullMod(spec.getId())) {
            getAmmoFromQBWing(fighter, ship, checkAmmo(fighter));
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        return null;
    }

    /**
     * The only S-mod parameter is the blast reduction, which shows as "80%".
     */
    @Override
    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return S_MOD_AMMO_EXP_REDUCE + "%";
        return null;
    }

    /**
     * Builds the tooltip: a red warning line, then the player's supply and this ship's storage
     * (when combat item data exists), then a table of the matching weapons, wings and hull.
     */
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // This is fetched before the null-ship check, and the supply block needs it to be
        // non-null.
        CjyToolClass.CombatItemData data1 = CjyToolClass.getCombatItemData().get("playerctb_erosion_ammo");

        if (ship == null) return;
        float pad = 10f;

        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_05", false), Color.RED, pad);
        Color h = Misc.getHighlightColor();
        if (data1 != null) {
            tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Item_Supply", false), Alignment.TMID, 4f);
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Supply_Usage", false), pad);

            TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getIconName(), 32f);
            // Disposable items are shown as a "+N" suffix, the same as the combat status line.
            String num = data1.get() + "";
            if (CjyToolClass.getPlayerDisposableCombatItem() != null) {
                if (CjyToolClass.getPlayerDisposableCombatItem().containsKey("ctb_erosion_ammo"))
                    num = num + "+" + CjyToolClass.getPlayerDisposableCombatItem().get("ctb_erosion_ammo");
            }

            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Supply_Info", false),
                    0f, Color.lightGray, h, new String[]{Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), num + ""});

            tooltip.addImageWithText(pad);

            if (Global.getSettings().isDevMode()) {
                tooltip.addPara("//DEV-MODE//", pad);
                tooltip.addPara(data1.outputString("ctb_erosion_ammo"), pad);
                tooltip.addPara("////", pad);
            }

            // The same formula as setup, so the tooltip shows the cap that loading uses.
            int storage = getStorageNum(ship);

            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_03", false), pad);
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_04", false) + storage, pad);
        }

        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), Alignment.MID, pad + 5f);

        float costW = 140f;
        float damageW = 70;
        float nameW = width - damageW - costW - 10f;

        tooltip.beginTable(
                Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(),
                20f, true, true,
                new Object[]{CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Weapon_Support", false), nameW,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), costW,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_07", false), damageW});

        // Each weapon id or wing gets at most one row, however many slots it fills.
        Set<String> already = new HashSet<>();
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (weapons.containsKey(w.getId()) && !already.contains(w.getId())) {
                already.add(w.getId());

                String name = tooltip.shortenString(w.getDisplayName(), nameW - 20f);
                String dmg = "--";
                if (damage.containsKey(w.getId())) {
                    dmg = damage.get(w.getId()) + "";
                }

                tooltip.addRow(Alignment.LMID, Misc.getTextColor(), name,
                        Alignment.MID, h, Misc.getRoundedValueOneAfterDecimalIfNotWhole(weapons.get(w.getId())),
                        Alignment.MID, h, dmg);
            }
        }
        // Wing rows read their name from the wing spec and their values from the wings and damage
        // maps.
        for (String wing : ship.getVariant().getWings()) {
            if (wings.containsKey(wing) && !already.contains(wing)) {
                already.add(wing);

                String dmg = "--";
                if (damage.containsKey(wing)) {
                    dmg = damage.get(wing) + "";
                }
                String name = tooltip.shortenString(Global.getSettings().getFighterWingSpec(wing).getWingName(), nameW - 20f);
                tooltip.addRow(Alignment.LMID, Misc.getTextColor(), name,
                        Alignment.MID, h, Misc.getRoundedValueOneAfterDecimalIfNotWhole(wings.get(wing)),
                        Alignment.MID, h, dmg);
            }

        }
        // This hull always adds a fixed row: 2 in the second column and "2500" damage.
        if (ship.getHullSpec().getHullId().contains("ctb_queenbee_old")) {

            String name = tooltip.shortenString(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_02", false), nameW - 20f);
            String dmg = "2500";
            tooltip.addRow(Alignment.LMID, Misc.getTextColor(), name,
                    Alignment.MID, h, Misc.getRoundedValueOneAfterDecimalIfNotWhole(2f),
                    Alignment.MID, h, dmg);
        }
        // The text given here is the fallback shown when no row was added.
        tooltip.addTable(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_No_Affected_Weapon", false), 0, pad);
    }
}
