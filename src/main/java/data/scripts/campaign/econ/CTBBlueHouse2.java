/*
 * Runs a colony industry that launches an orbiting greenhouse station and then sends supply fleets
 * to it to bring back two crystal ores. The industry keeps a blue and a purple storage count.
 * apply turns each count into a supply level by its order of magnitude, and every 30-day interval
 * drains both counts. advance first needs a functional spaceport, then spends 100 days of launch
 * progress while demanding materials and creates the greenhouse; after that it spawns one fleet at
 * a time when the greenhouse is short of ore or holds crystal the colony lacks. The nested fleet
 * script moves that fleet through a fixed state sequence, adds the harvest to the storages at
 * unloading, and on despawn clears the industry's fleet reference and sets the delay before the
 * next fleet.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetActionTextProvider;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.campaign.entity.CTBGreenHouseEntityPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

/**
 * All state sits in package-private fields so the nested fleet script, which finds this industry
 * through fleet memory, can change storages, flags and the cooldown directly and then call
 * reapply.
 */
public class CTBBlueHouse2 extends BaseIndustry {
    @Override
    public void apply() {
        super.apply(true);
        // Supply and demand are cleared so that after each reapply only the lines below count,
        // reflecting the current storages and flags.
        supply.clear();
        demand.clear();
        int size = market.getSize();
        // Blue output is capped one level above colony size and purple one level below; for
        // example, a size 5 colony caps blue at 6 and purple at 4.
        int blue = size + 1;
        int purple = size - 1;
        supply("ctb_ore", getSupplySize(blue, blueStorage));
        supply("ctb_rare_ore", getSupplySize(purple, purpleStorage));

        // The launch materials are demanded only while the greenhouse is waiting to be launched.
        if (prepareLaunch) {
            demand("metals", 2);
            demand("supplies", 1);
            demand("organics", 1);
            demand("rare_metals", 1);
        }
        // Ore is demanded only while a shortage fleet is loading in orbit; the fleet script clears
        // this flag when the fleet leaves INIT.
        if (loadingOre) {
            demand("ore", 2);
            demand("rare_ore", 1);
        }
    }

    /**
     * The fleet script and advance call this after each change to storage or flags, so supply and
     * demand follow the current state.
     */
    public void reapply(){
        unapply();
        apply();
    }

    @Override
    public boolean isAvailableToBuild() {
        if (!super.isAvailableToBuild()) return false;
        // The industry can be built only when standing with ctb_trader is exactly COOPERATIVE and
        // the player faction knows this industry.
        return Global.getSector().getFaction("ctb_trader").getRelToPlayer().getLevel() == RepLevel.COOPERATIVE && Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }

    @Override
    public boolean showWhenUnavailable() {
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }

    @Override
    public String getUnavailableReason() {
        return String.format(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBStation_01", false), Global.getSector().getFaction("ctb_trader").getDisplayName(), RepLevel.COOPERATIVE.getDisplayName());
    }

    @Override
    public void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade) {
        super.notifyBeingRemoved(mode, forUpgrade);
        // An upgrade keeps the greenhouse and the fleet. A full removal expires the greenhouse and
        // aborts every supply script on the fleet.
        if (!forUpgrade) {
            if (greenhouse != null) {
                CTBGreenHouseEntityPlugin plugin = (CTBGreenHouseEntityPlugin) greenhouse.getCustomPlugin();
                plugin.expire();
            }
            if (fleet != null) {
                // The scripts are collected first because abortMission removes its script from the
                // fleet, which would change the list while it is being iterated.
                Set<oreSupplyFleetScript> toRemove = new HashSet<>();
                for (EveryFrameScript sc : fleet.getScripts()) {
                    if (sc instanceof oreSupplyFleetScript) {
                        toRemove.add((oreSupplyFleetScript) sc);
                    }
                }
                for (oreSupplyFleetScript sc : toRemove) {
                    sc.abortMission();
                }
            }
        }
    }

    /**
     * Returns how many times 1 must be multiplied by 10 before it reaches the storage value,
     * capped at baseSize. For example, storage 250 with baseSize 5 gives 3, because the loop runs
     * on values 1, 10 and 100 and stops at 1000. Storage of 1 or less gives 0.
     */
    private int getSupplySize(int baseSize, float storage) {
        int size = 0;
        int value = 1;
        while (storage > value) {
            value *= 10;
            size++;
            // The cap is checked after the increment, so a baseSize of 0 or less still yields 1
            // once storage exceeds 1.
            if (size >= baseSize) break;
        }
        return size;
    }

    /**
     * Monthly drain for a supply level: sizes 0 to 3 give 10, size 4 gives 100 and size 5 gives
     * 1000. A negative size gives 0.
     */
    private float getSupplyNum(int size) {
        if (size < 0) return 0;
        return (float) Math.pow(10, Math.max(1, size - 2));
    }

    /**
     * greenhouse stays null until launch and then switches advance from launch mode to fleet mode.
     * The storages can go negative, down to -1000.
     */
    SectorEntityToken greenhouse = null;
    float launchProgress = 0;
    boolean prepareLaunch = false;
    boolean loadingOre = false;
    float blueStorage = 0;
    float purpleStorage = 0;
    CampaignFleetAPI fleet = null;
    private final IntervalUtil mounthlyInterval = new IntervalUtil(30, 30);
    /**
     * Days left before another fleet may spawn. The despawn callback sets it, or
     * createHarvestFleet sets it to 1 after a failed spawn.
     */
    float nextFleetRemaining = 0;

    @Override
    public void advance(float amount) {
        super.advance(amount);
        if (isFunctional()) {
            // Dev mode runs the industry 20 times faster, for launch progress, the monthly drain
            // and fleet cooldowns alike.
            if (Global.getSettings().isDevMode()) amount *= 20;
            int blue = market.getSize() + 1;
            int purple = market.getSize() - 1;
            float days = Global.getSector().getClock().convertToDays(amount);
            mounthlyInterval.advance(days);
            if (mounthlyInterval.intervalElapsed()) {
                // The drain follows the current supply level. For example, blueStorage 5000 in a
                // size 5 colony is level 4 (capped at 6), so 100 is removed.
                blueStorage -= getSupplyNum(getSupplySize(blue, blueStorage));
                purpleStorage -= getSupplyNum(getSupplySize(purple, purpleStorage));
                // Clamping stops repeated monthly drains from pushing a storage without limit
                // below zero.
                if (purpleStorage < -1000) purpleStorage = -1000f;
                if (blueStorage < -1000) blueStorage = -1000f;
                reapply();
            }
            Industry spaceport = null;
            // If several industries have the spaceport tag, the last one in the list is used.
            for (Industry ind : market.getIndustries()) {
                if (ind.getSpec().hasTag(Industries.TAG_SPACEPORT)) {
                    spaceport = ind;
                }
            }
            // Without a working spaceport only the monthly drain runs: there is no launch progress
            // and no fleet spawns.
            if (spaceport == null || !spaceport.isFunctional()) return;
            if (greenhouse == null) {
                // The first pass only raises prepareLaunch so the material demand appears; launch
                // days start counting on later frames.
                if (!prepareLaunch) {
                    prepareLaunch = true;
                    reapply();
                } else {
                    launchProgress += days;
                    if (launchProgress >= 100) {
                        launchProgress = 0;
                        // The entity id comes from the market's primary entity id, which gives one
                        // greenhouse id per colony.
                        greenhouse = market.getStarSystem().addCustomEntity(market.getPrimaryEntity().getId() + "ctb_greenhouse", null, "ctb_greenhouse", market.getFactionId());
                        SectorEntityToken focus;
                        float radius;
                        if (market.getStarSystem().getStar() != null) {
                            focus = market.getStarSystem().getStar();
                            // The greenhouse orbits at 3 to 4 star radii. In a system with no star
                            // it orbits the system center at radius 1000.
                            radius = focus.getRadius() * (3f + Misc.random.nextFloat());
                        } else {
                            focus = market.getStarSystem().getCenter();
                            radius = 1000;
                        }
                        prepareLaunch = false;
                        reapply();
                        // The starting angle is random and the orbit period is 120 days.
                        greenhouse.setCircularOrbit(focus, Misc.random.nextFloat() * 360, radius, 120);
                    }
                }
            } else if (fleet == null) {
                if (nextFleetRemaining > 0) {
                    nextFleetRemaining -= days;
                } else {
                    CTBGreenHouseEntityPlugin plugin = (CTBGreenHouseEntityPlugin) greenhouse.getCustomPlugin();
                    boolean oreShortage = false;
                    boolean needBlue = false;
                    boolean needPurple = false;
                    if (plugin.isShortage()) {
                        oreShortage = true;
                    }
                    // Purple is needed when colony output is below its cap and the greenhouse
                    // holds more than the drain for the capped level. For example, a size 6 colony
                    // caps purple at 5, so the greenhouse must hold over 1000.
                    float supply = getSupplyNum(purple);
                    if (getSupplySize(purple, purpleStorage) < purple && plugin.getPurpleStorage() > supply) {
                        needPurple = true;
                    }
                    supply = getSupplyNum(blue);
                    if (getSupplySize(blue, blueStorage) < blue && plugin.getBlueStorage() > supply) {
                        needBlue = true;
                    }
                    // If nothing is needed, nothing spawns and the check repeats on every frame
                    // until something is.
                    if (needBlue || needPurple || oreShortage) {
                        fleet = createHarvestFleet(oreShortage, market, greenhouse, this, needBlue, needPurple);
                        // loadingOre is set only when a fleet actually exists, so a failed spawn
                        // adds no ore demand.
                        if (oreShortage && fleet != null) {
                            loadingOre = true;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void unapply() {
        super.unapply();
    }

    private CampaignFleetAPI createHarvestFleet(boolean oreSortage, MarketAPI market, SectorEntityToken greenhouse, CTBBlueHouse2 industry, boolean needBule, boolean needPurple) {
        // The fleet point goal grows with colony size; a size 6 colony gets 150 to 199.
        int goalFP = Misc.random.nextInt(50) + 25 * market.getSize();
        // The goal is split into a quarter and three quarters across the first two point budgets,
        // and the rest are zero.
        FleetParamsV3 param = new FleetParamsV3(market, "supplyFleet", goalFP * 0.25f, goalFP * 0.75f, 0, 0, 0, 0, 0.75f);
        param.random = Misc.random;
        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(param);
        // When generation yields no ships, the ore flag is reset and a retry is allowed after one
        // day.
        if (fleet.isEmpty()) {
            loadingOre = false;
            nextFleetRemaining = 1;
            CjyToolClass.addCampaignMessageInDev("生成温室采集/输送舰队失败，舰队为空", null);
            return null;
        }
        if (market.getFactionId().equals("ctb_trader")) {
            PersonAPI person = CTB_BetaSpecialAction.genOfficer("steady", 7);
            fleet.getFlagship().setCaptain(person);
            fleet.setCommander(person);
        }
        fleet.getFleetData().sort();
        // These memory entries must exist before the script constructor runs, because it reads the
        // source market. The script later reads the industry and the target from the same entries.
        fleet.getMemoryWithoutUpdate().set("$CTBSourceMarket", market);
        fleet.getMemoryWithoutUpdate().set("$CTBSourceIndustry", industry);
        fleet.getMemoryWithoutUpdate().set("$CTBFleetTarget", greenhouse);
        market.getStarSystem().spawnFleet(market.getPrimaryEntity(), 0, 0, fleet);
        // The constructor attaches itself to the fleet as a script and as a listener, so no
        // reference to it is kept here.
        new oreSupplyFleetScript(fleet, goalFP, oreSortage, needBule, needPurple);
        return fleet;
    }

    @Override
    protected void addPostDescriptionSection(TooltipMakerAPI tooltip, Industry.IndustryTooltipMode mode) {
        super.addPostDescriptionSection(tooltip, mode);
        if (greenhouse == null) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_01", false), 10);
        }
        if (loadingOre) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_02", false), 10);
        } else if (fleet != null) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_03", false), 10);
        }
    }

    @Override
    protected void addPostSupplySection(TooltipMakerAPI tooltip, boolean hasSupply, Industry.IndustryTooltipMode mode) {
        super.addPostSupplySection(tooltip, hasSupply, mode);
        // Raw storage values are shown only in dev mode.
        if (Global.getSettings().isDevMode()) {
            tooltip.addPara("蓝色晶体储量 %s", 10, Misc.getTextColor(), new String[]{(int)blueStorage+""});
            tooltip.addPara("紫色晶体储量 %s", 10, Misc.getTextColor(), new String[]{(int)purpleStorage+""});
        }
    }

    /**
     * States progress INIT, GO, ARRIVE, BACK, UNLOAD, RETURN, OVER. GO can jump straight to RETURN
     * when the target is not reached.
     */
    private enum fleetState {
        INIT,
        GO,
        ARRIVE,
        BACK,
        UNLOAD,
        RETURN,
        OVER
    }

    /**
     * Drives one supply fleet. Each advance call checks the current assignment and elapsed days,
     * then queues the next leg and updates the action text and the drop table.
     */
    private static class oreSupplyFleetScript implements EveryFrameScript, FleetEventListener, FleetActionTextProvider {
        final CampaignFleetAPI fleet;
        final int goalFP;
        String taskForceText = "";
        final boolean shortage;
        final boolean needBlue;
        final boolean needPurple;
        fleetState state = fleetState.INIT;
        /**
         * Cargo capacity is used both as the ore amount delivered during a shortage and as the
         * harvest size requested from the greenhouse.
         */
        float storageNum = 0;
        /**
         * x holds the blue amount and y the purple amount returned by the harvest.
         */
        Vector2f returnCarray = null;
        SalvageEntityGenDataSpec.DropData drop = new SalvageEntityGenDataSpec.DropData();

        public oreSupplyFleetScript(CampaignFleetAPI fleet, int fleetPoint, boolean shortage, boolean needBlue, boolean needPurple) {
            this.fleet = fleet;
            this.needBlue = needBlue;
            this.needPurple = needPurple;
            this.fleet.addScript(this);
            this.fleet.addEventListener(this);
            this.shortage = shortage;
            MarketAPI market = (MarketAPI) fleet.getMemoryWithoutUpdate().get("$CTBSourceMarket");
            fleet.getAI().setActionTextProvider(this);
            goalFP = fleetPoint;
            fleet.getMemoryWithoutUpdate().set("$cfai_ignoreOtherFleets", true);
            CjyToolClass.addCampaignMessageInDev("矿石补给舰队已建立",null);
            storageNum = fleet.getCargo().getMaxCapacity();
            //战利品散布
            fleet.addDropRandom(drop);
            if (shortage) {
                drop.addCommodity(Commodities.ORE, 10);
                drop.addCommodity(Commodities.RARE_ORE, 1);
                // During a shortage the drop chances scale with capacity; for example, a capacity
                // of 800 gives 80 chances and at most 200.
                drop.chances = (int) (storageNum * 0.1f);
                drop.maxChances = (int) (storageNum * 0.25f);
                taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_04", false);
                // Both branches hold the fleet in orbit at the colony for up to 40 days, and INIT
                // leaves that orbit after 5 days, or 10 days for a shortage.
                fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, market.getPrimaryEntity(), 40);
            } else {
                taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_05", false);
                fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, market.getPrimaryEntity(), 40);
            }
        }

        private boolean abort = false;

        /**
         * Removing the listener here means the despawn callback will not clear the industry's
         * fleet field or reset its cooldown.
         */
        public void abortMission() {
            abort = true;
            fleet.removeScript(this);
            fleet.removeEventListener(this);
            fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, getSource().getPrimaryEntity(), Float.MAX_VALUE);
        }

        boolean done = false;

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean runWhilePaused() {
            return false;
        }

        public void advance(float amount) {
            // After an abort, advance does nothing further; the despawn assignment handles the
            // fleet.
            if (abort) return;
            SectorEntityToken target = getTarget();
            MarketAPI source = getSource();
            if (state == fleetState.INIT) {
                float days = 5;
                if (shortage) days = 10;
                if (fleet.getCurrentAssignment() == null || fleet.getCurrentAssignment().getElapsedDays() > days) {
                    state = fleetState.GO;
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, target, 30);
                    fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, target, 15);
                    taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_06", false) + target.getName();
                    CTBBlueHouse2 industry = (CTBBlueHouse2) fleet.getMemoryWithoutUpdate().get("$CTBSourceIndustry");
                    // The fleet departing ends the colony's ore demand, and reapply removes it
                    // from the market.
                    industry.loadingOre = false;
                    industry.reapply();
                    CjyToolClass.addCampaignMessageInDev("补给舰队出发",null);
                }
            } else if (state == fleetState.GO) {
                // The fleet reaches the queued orbit leg only after the travel leg ends, which
                // means it has arrived.
                if (fleet.getCurrentAssignment() != null && fleet.getCurrentAssignment().getAssignment() == FleetAssignment.ORBIT_PASSIVE) {
                    state = fleetState.ARRIVE;
                    CTBGreenHouseEntityPlugin plugin = (CTBGreenHouseEntityPlugin) target.getCustomPlugin();
                    if (shortage) {
                        CjyToolClass.addCampaignMessageInDev("卸载矿石 数量 " + storageNum ,null);
                        plugin.addOre(storageNum);
                        // With the ore unloaded, drops shrink to a single chance.
                        drop.chances = 1;
                        drop.maxChances = 1;
                    }else {
                        CjyToolClass.addCampaignMessageInDev("不需要卸载矿石" + storageNum,null);
                    }
                    taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_07", false);
                    CjyToolClass.addCampaignMessageInDev("正在装卸矿石",null);
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, target, 15);
                } else {
                    // If the assignments run out before the orbit leg is seen, the trip is treated
                    // as failed and the fleet heads home to despawn.
                    if (fleet.getCurrentAssignment() == null) {
                        state = fleetState.RETURN;
                        fleet.clearAssignments();
                        fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source.getPrimaryEntity(), Float.MAX_VALUE);
                        taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_08", false) + source.getName();
                        CjyToolClass.addCampaignMessageInDev("无法抵达目标 返航",null);
                    }
                }
            } else if (state == fleetState.ARRIVE) {
                if (fleet.getCurrentAssignment() == null || fleet.getCurrentAssignment().getElapsedDays() > 5) {
                    state = fleetState.BACK;
                    CTBGreenHouseEntityPlugin plugin = (CTBGreenHouseEntityPlugin) target.getCustomPlugin();
                    // The greenhouse plugin decides how much blue and purple the fleet receives,
                    // based on capacity and the need flags.
                    returnCarray = plugin.harvest(storageNum, needBlue, needPurple);
                    drop.clearCustom();
                    // The drops follow the harvest. With nothing harvested, only plain ore weights
                    // are set and the chance counts stay as they were. With a mix such as x 300
                    // and y 100, the weights are 75 and 25, with 100 chances and at most 200.
                    if (returnCarray.x == 0) {
                        if (returnCarray.y != 0) {
                            drop.addCommodity("ctb_rare_ore", 1);
                            drop.chances = (int) (returnCarray.y * 0.25f);
                            drop.maxChances = (int) (returnCarray.y * 0.5f);
                        } else {
                            drop.addCommodity(Commodities.ORE, 4);
                            drop.addCommodity(Commodities.RARE_ORE, 1);
                        }
                    } else if (returnCarray.y == 0) {
                        drop.addCommodity("ctb_ore", 1);
                        drop.chances = (int) (returnCarray.x * 0.25f);
                        drop.maxChances = (int) (returnCarray.x * 0.5f);
                    } else {
                        float max = returnCarray.x + returnCarray.y;
                        float blue = returnCarray.x / max;
                        drop.addCommodity("ctb_ore", blue * 100);
                        drop.addCommodity("ctb_rare_ore", (1 - blue) * 100);
                        drop.addCommodity(Commodities.ORE, 4);
                        drop.addCommodity(Commodities.RARE_ORE, 1);
                        drop.chances = (int) (max * 0.25f);
                        drop.maxChances = (int) (max * 0.5f);
                    }
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, source.getPrimaryEntity(), Float.MAX_VALUE);
                    taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_09", false) + source.getName();
                    CjyToolClass.addCampaignMessageInDev("补给舰队返航",null);
                }
            } else if (state == fleetState.BACK) {
                // Unloading starts on arrival, or after 30 days away when the player is not in the
                // fleet's system.
                if (fleet.getCurrentAssignment() == null || (fleet.getCurrentAssignment().getElapsedDays() > 30 && Global.getSector().getPlayerFleet().getStarSystem() != fleet.getStarSystem())) {
                    state = fleetState.UNLOAD;
                    taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_10", false);
                    CjyToolClass.addCampaignMessageInDev("补给舰队卸货",null);
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, source.getPrimaryEntity(), Float.MAX_VALUE);
                }
            } else if (state == fleetState.UNLOAD) {
                if (fleet.getCurrentAssignment() == null || fleet.getCurrentAssignment().getElapsedDays() > 5) {
                    state = fleetState.RETURN;
                    CTBBlueHouse2 industry = (CTBBlueHouse2) fleet.getMemoryWithoutUpdate().get("$CTBSourceIndustry");
                    // The storages are credited only at this point, so a fleet lost before
                    // unloading delivers nothing.
                    industry.blueStorage += returnCarray.x;
                    industry.purpleStorage += returnCarray.y;
                    industry.reapply();
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source.getPrimaryEntity(), Float.MAX_VALUE);
                    taskForceText = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse2_08", false) + source.getName();
                    CjyToolClass.addCampaignMessageInDev("卸货完毕",null);
                }
            } else if (state == fleetState.RETURN) {
                // The fleet despawns once it reaches the colony, or after 50 days regardless, and
                // that despawn triggers the listener below.
                if (fleet.getCurrentAssignment() == null || fleet.getCurrentAssignment().getElapsedDays() > 50) {
                    fleet.despawn(CampaignEventListener.FleetDespawnReason.NO_REASON_PROVIDED, null);
                    state = fleetState.OVER;
                }
            }
        }

        @Override
        public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
            if (this.fleet == fleet) {
                CTBBlueHouse2 industry = (CTBBlueHouse2) fleet.getMemoryWithoutUpdate().get("$CTBSourceIndustry");
                if (reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE) {
                    industry.nextFleetRemaining = 45;
                }else {
                    float fp = 0;
                    for (FleetMemberAPI member : fleet.getFleetData().getMembersListCopy()) {
                        fp += member.getFleetPointCost();
                    }
                    // Example: a goal of 150 with 120 points left gives (-30/150)*4+1 = 0.2, so
                    // the cooldown is 1 day; 180 points give 9 days. Below three quarters of the
                    // goal the value is negative, so the next spawn check passes at once.
                    float i = (fp - goalFP) / goalFP;
                    i *= 4;
                    i += 1;
                    industry.nextFleetRemaining = 5 * i;
                }
                // Clearing the reference lets the industry's advance consider spawning the next
                // fleet.
                industry.fleet = null;
                industry.loadingOre = false;
                industry.reapply();
            }
        }

        @Override
        public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
        }

        /**
         * Both lookups read the memory entries that createHarvestFleet set before spawning.
         */
        private SectorEntityToken getTarget() {
            return fleet.getMemoryWithoutUpdate().getEntity("$CTBFleetTarget");
        }

        private MarketAPI getSource() {
            return (MarketAPI) fleet.getMemoryWithoutUpdate().get("$CTBSourceMarket");
        }

        @Override
        public String getActionText(CampaignFleetAPI fleet) {
            return taskForceText;
        }

    }
}
