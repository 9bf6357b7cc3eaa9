/*
 * Runs a ship system that builds drone fleet members over time and launches them into combat. A
 * per-ship buildingData does the building: getData registers it on the mother ship as an
 * AdvanceableListener. Each unpaused frame it adds build progress, drops dead launched drones, and
 * prepares one pending member, either newly built or taken from reserves. While the system is
 * ACTIVE, apply takes that member through buildingData.get and spawns it at the summoner weapon or
 * at the ship. apply, unapply and isUsable each set up the weapon and data on first call, so
 * whichever runs first does the setup.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.weapons.CTBMotherRemnantSummoner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CTBMotherAllowTakeoffSystem extends BaseShipSystemScript {
    /**
     * Set by whichever of apply, unapply or isUsable runs first; the weapon and data lookups then
     * run only once per script instance and are cached.
     */
    boolean init = false;
    private WeaponAPI weapon = null;
    private buildingData buildData = null;
    /**
     * Cap on stored build progress; since progress grows by frame time in seconds, 200 is at most
     * ten builds' worth at a productCost of 20.
     */
    private static final int MAX_BOOST = 200;
    /**
     * Progress consumed by each newly built drone.
     */
    public static final int productCost = 20;
    /**
     * Free deployment strength (max minus current from the fleet manager) needed before a drone
     * may be prepared.
     */
    private static final int cost = 2;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine.isPaused()) {
            return;
        }

        if (stats.getEntity() instanceof ShipAPI) {
            ShipAPI ship = ((ShipAPI) stats.getEntity());

            if (!init) {
                init = true;
                weapon = getWeapon((ShipAPI) stats.getEntity());
                buildData = getData(ship);
            }

            CombatFleetManagerAPI manager = engine.getFleetManager(ship.getOwner());
            // apply runs each frame of the active phase, but get() returns a member only when one
            // is pending and the 0.55 second takeoff delay has run out, so launches are spaced out
            // rather than one per frame.
            if (state == State.ACTIVE) {
                //弹射无人机
                FleetMemberAPI member = buildData.get();
                if (member == null) {
                    return;
                }

                // The previous suppression flag is saved and restored after spawning, so the
                // launch shows no deployment message and the manager's setting for other
                // deployments is unchanged.
                boolean supressed = manager.isSuppressDeploymentMessages();
                manager.setSuppressDeploymentMessages(true);

                Vector2f location;
                float facing;
                // Drones launch from the summoner weapon's position and angle when the ship mounts
                // it, otherwise from the ship's center and facing.
                if (weapon != null) {
                    location = weapon.getLocation();
                    facing = weapon.getCurrAngle();
                } else {
                    location = ship.getLocation();
                    facing = ship.getFacing();
                }

                ShipAPI drone = manager.spawnFleetMember(member, location, facing, 0f);
                // Tags the drone with its mother ship so other code can find its source; it is
                // also tracked in childs, which advance prunes once the drone dies or leaves play.
                drone.setCustomData("CTBSourceShip", ship);
                drone.setAnimatedLaunch();
                drone.setShipTarget(ship.getShipTarget());
                drone.addListener(new CTBMotherRemnantSummoner.releaseListener(drone, ship));
                manager.setSuppressDeploymentMessages(supressed);

                buildData.childs.add(drone);
                member = null;
            }
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        if (stats.getEntity() instanceof ShipAPI) {
            ShipAPI ship = ((ShipAPI) stats.getEntity());

            if (!init) {
                init = true;
                weapon = getWeapon((ShipAPI) stats.getEntity());
                buildData = getData(ship);
            }
        }
    }

    private WeaponAPI getWeapon(ShipAPI ship) {
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getId().equals("ctb_mother_summoner")) {
                return weapon;
            }
        }

        return null;
    }

    @Override
    public boolean isUsable(ShipSystemAPI system, ShipAPI ship) {
        if (!init) {
            init = true;
            weapon = getWeapon(ship);
            buildData = getData(ship);
        }
        if (!system.isActive()) {
            // While the system is inactive it can start only when a member is already pending;
            // once active it keeps reporting usable.
            return buildData.member != null;
        }
        return true;
    }

    @Override
    public String getInfoText(ShipSystemAPI system, ShipAPI ship) {
        if (system.isActive()) {
            // Shows one text while launching and another while idle, each picked from the text
            // manager by key.
            return CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBTakeoffControl_01", false);
        }
        return CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherAllowTakeoffSystem_01", false);
    }

    //Data的获取
    public static buildingData getData(ShipAPI ship) {
        // Only one buildingData is kept per ship: the first listener of that class is reused,
        // otherwise a new one is created and registered, which also starts its per-frame advance.
        if (ship.hasListenerOfClass(buildingData.class)) {
            return (buildingData) ship.getListeners(buildingData.class).get(0);
        }

        buildingData newData = new buildingData(ship);
        ship.addListener(newData);
        return newData;
    }

    //数据和行为类，同时作为Listener挂在母舰上
    static public class buildingData implements AdvanceableListener {
        /**
         * Build progress in seconds of combat; starting at 60 gives three drones' worth (60 / 20)
         * at the start of battle.
         */
        float complete = 60f;
        /**
         * Variant id used both to build new members and to look up the hull name for the status
         * line.
         */
        String building = "ctb_mother_drone_Hull";
        /**
         * Seconds left before get() may hand out the next member.
         */
        float takeoffDelay = 0f;
        List<ShipAPI> childs = new ArrayList<>();
        private final ShipAPI ship;
        /**
         * The single member waiting to launch; null when none is ready.
         */
        public FleetMemberAPI member = null;

        public buildingData(ShipAPI ship) {
            this.ship = ship;
        }

        public int getChildNum() {
            if (childs.isEmpty()) {
                return 0;
            } else {
                return childs.size() + 1;
            }
        }

        //获取一个可用的Member
        public FleetMemberAPI get() {
            // Hands the pending member over once and clears it so advance can prepare the next
            // one, then restarts the 0.55 second delay.
            if (takeoffDelay <= 0f && member != null) {
                FleetMemberAPI m = member;
                member = null;
                takeoffDelay = 0.55f;
                return m;
            }
            return null;
        }

        public float getTrueRemaining() {
            // Progress still missing for the next build; it goes negative once more is stored,
            // e.g. complete 45 gives 20 - 45 = -25.
            return productCost - complete;
        }

        //返回生产值是否达到最大上限
        public boolean isFull() {
            return complete >= MAX_BOOST;
        }

        //获取容量消耗
        public int getCost() {
            return cost;
        }

        @Override
        public void advance(float amount) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null || engine.isPaused()) {
                return;
            }
            // Once the mother ship dies the listener unregisters itself, so no more drones are
            // prepared.
            if (!ship.isAlive()) {
                ship.removeListener(this);
                return;
            }

            //移除已死亡的子单位
            Iterator<ShipAPI> iter = childs.iterator();
            ShipAPI child;
            while (iter.hasNext()) {
                child = iter.next();
                // A child is kept only while it is non-null, alive and still in play; anything
                // else is removed.
                if (child != null && child.isAlive() && engine.isEntityInPlay(child)) {
                    continue;
                }
                iter.remove();
            }

            if (takeoffDelay > 0) {
                takeoffDelay -= amount;
            }

            // Progress grows by frame time and is clamped at MAX_BOOST, e.g. 199.9 + 0.5 becomes
            // 200.
            complete = Math.min(complete + amount, MAX_BOOST);

            CombatFleetManagerAPI manager = engine.getFleetManager(ship.getOwner());
            // Free deployment capacity of this side; preparation waits while it is below cost.
            int freeCost = manager.getMaxStrength() - manager.getCurrStrength();
            //如果member不为空，则表示已有待弹射的单位，否则检测是否能构建
            if (member == null && freeCost >= cost) {


                // With a full build's worth stored a fresh member is created; otherwise a drone
                // already in reserves is reused, which costs no progress.
                if (complete >= productCost) {
                    //生产成功
                    //根据variantId来构造
                    member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, building);
                    member.updateStats();
                    // The new member takes ally status and owner from the mother so it spawns on
                    // the same side.
                    member.setAlly(ship.isAlly());
                    member.setOwner(ship.getOwner());
                    complete -= productCost;
                    // Commander stats are applied only when a commander with a fleet exists;
                    // otherwise this step is skipped.
                    PersonAPI p = manager.getFleetCommanderPreferPlayer();
                    if (p != null && p.getFleet() != null) {
                        member.setFleetCommanderForStats(p, p.getFleet().getFleetData());
                    }

                } else {
                    //从预备队中取出已有的无人机
                    for (FleetMemberAPI m : manager.getReservesCopy()) {
                        // Matching is by substring of the hull id; the first match is taken and
                        // then removed from reserves so it is not reused.
                        if (m.getHullId().contains("ctb_mother_drone")) {
                            member = m;
                            break;
                        }
                    }

                    if (member != null) {
                        manager.removeFromReserves(member);
                    }
                }
            }

            // The status line is shown only when this mother ship is the player's ship.
            if (ship == engine.getPlayerShip()) {
                CTBEventTextManager text = CTBObjRunner.getInstance().getTextManagerInstance();
                String title = text.GenerateRandomTexts("CTBMotherRemnantSummoner_01", false);
                String d = Global.getSettings().getVariant(building).getHullSpec().getHullNameWithDashClass();

                int num = getNum();
                if (num > 0) {
                    // The appended count is getNum(), e.g. one pending member and complete 45 give
                    // 1 + 2 = 3.
                    d += "x " + num;
                }

                // Remaining progress is floored at zero and truncated to an int; at zero the title
                // switches to the ready text, otherwise the remaining value is appended.
                int r = (int) Math.max(0f, getTrueRemaining());
                if (r <= 0) {
                    title = text.GenerateRandomTexts("CTBMotherRemnantSummoner_02", false);
                } else {
                    d += " " + text.GenerateRandomTexts("CTBMotherRemnantSummoner_03", false) + r;
                }

                // key is a per-instance object, so each mother ship's status entry is updated in
                // place every frame; the last argument is true only when nothing is ready.
                engine.maintainStatusForPlayerShip(key, spriteName, title, d, num == 0);
            }
        }

        private final String spriteName = Global.getSettings().getSpriteName("CTB_Status", "CTB_Building_Icon");
        Object key = new Object();

        public int getNum() {
            int n = 0;
            if (member != null) {
                n++;
            }

            // Each full productCost of stored progress counts as one drone, since 0.05 is 1/20;
            // e.g. complete 59 adds 2.
            n += (int) (complete * 0.05f);

            return n;
        }
    }

    /**
     * Weights hull sizes, with capital ships at 5 rather than 4; null and any unlisted size give
     * 0.
     */
    public static float getSizeNum(ShipAPI.HullSize size) {
        if (size == null) return 0;
        switch (size) {
            case FIGHTER:
                return 0;
            case FRIGATE:
                return 1;
            case DESTROYER:
                return 2;
            case CRUISER:
                return 3;
            case CAPITAL_SHIP:
                return 5;
        }
        return 0;
    }
}
