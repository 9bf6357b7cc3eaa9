/*
 * Runs campaign background work on every frame, including while the game is paused, and never
 * finishes. Runners queued through addRunner wait in a set kept in sector memory and are merged
 * into the ordered runners set at the start of the next advance. Each runner is then advanced, and
 * once shouldRemove holds it gets whenRemove and is dropped. Station spawners count days on the
 * sector clock and build a refinery station when due. A map in sector memory ties supplied combat
 * items to a market and faction and is pruned each frame, and advance also strips three weapon ids
 * from the player fleet's cargo.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CTBObjRunner implements EveryFrameScript {

    /**
     * Static, so one text manager is shared by every instance; it is created on the first
     * getTextManagerInstance call. The portraits manager below is per instance and also created
     * lazily.
     */
    private static CTBEventTextManager tmanager = null;
        private CTBCharaPortraitsManager pmanager = null;

    // RUNNER
    private final Set<MissionStationSpawner> spawners = new HashSet<>();
    /**
     * Insertion order is kept, so advance runs runners in the order they were merged and getRunner
     * returns the earliest match.
     */
    private final Set<CTBRunner> runners = new LinkedHashSet<>();

    /**
     * Persistent-data flag: set true when a player-faction station spawner is queued, and set back
     * to false when that spawner builds or fails.
     */
    public static final String STATION_BUILD_KEY = "CTB_PlayerStationBuilder";

    @Override
    public boolean isDone() {
        return false;
    }

    public void addRunner(CTBRunner runner) {
        getAddRunner().add(runner);
    }

    /**
     * The pending set lives in sector memory and is created on first use. Adds go here instead of
     * into runners, so a runner that queues another runner from inside advance, while runners is
     * being iterated, does not change that set mid-iteration.
     */
    public Set<CTBRunner> getAddRunner() {
        if (Global.getSector().getMemoryWithoutUpdate().contains("$CTBObjRunnerAdding")) {
            return (Set<CTBRunner>) Global.getSector().getMemoryWithoutUpdate().get("$CTBObjRunnerAdding");
        } else {
            Set<CTBRunner> add = new LinkedHashSet<>();
            Global.getSector().getMemoryWithoutUpdate().set("$CTBObjRunnerAdding", add);
            return add;
        }
    }

    /**
     * id must not be null. Null runners are skipped. Runners added this frame, still pending, count
     * too.
     */
    public List<CTBRunner> getRunners(String id) {
        List<CTBRunner> result = new ArrayList<>();
        // Active and pending runners are combined, so a runner added earlier in the same frame is
        // already found by id.
        List<CTBRunner> all = new ArrayList<>(runners);
        all.addAll(getAddRunner());
        for (CTBRunner runner : all) {
            if (runner != null && id.equals(runner.getId())) {
                result.add(runner);
            }
        }
        return result;
    }

    /**
     * Returns null when none match. With several matches it is the one added first, because the set is
     * a LinkedHashSet.
     */
    public CTBRunner getRunner(String id) {
        List<CTBRunner> list = getRunners(id);
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasRunner(String id) {
        return !getRunners(id).isEmpty();
    }

    /**
     * Only the active runners set is checked, unlike getRunners; a runner still pending is not
     * seen until the next advance merges it.
     */
    public List<CTBRunner> getRunnerOfClass(Class<?> c) {
        List<CTBRunner> result = new ArrayList<>();
        for (CTBRunner runner : runners) {
            if (c.isInstance(runner)) {
                result.add(runner);
                // In dev mode each match is logged with the class and the runner.
                if (Global.getSettings().isDevMode()) {
                    Global.getLogger(getClass()).info("检测到Runner对象 " + c + " " + runner);
                }
            }
        }
        return result;
    }

    public boolean hasRunnerOfClass(Class<?> c) {
            return !getRunnerOfClass(c).isEmpty();
    }

    @Override
    public boolean runWhilePaused() {
        return true;
    }

    public static CTBObjRunner getInstance() {
        return CjyToolClass.getRunner();
    }

    public CTBEventTextManager getTextManagerInstance() {
        if (tmanager == null)
            tmanager = new CTBEventTextManager();
        return tmanager;
    }

    public CTBCharaPortraitsManager getPortraitsManagerInstance() {
        if (pmanager == null)
            pmanager = new CTBCharaPortraitsManager();
        return pmanager;
    }

    /**
     * The delay in days is measured from the sector clock at this call. A null FactionID is
     * accepted here but would throw inside the spawner's advance once the delay has passed.
     */
    public void addStationSpawner(String FactionID, SectorEntityToken target, float days) {
        spawners.add(new MissionStationSpawner(FactionID, target, days));
        if ("player".equals(FactionID)) {
            Global.getSector().getPersistentData().put(STATION_BUILD_KEY, true);
        }
    }

    public boolean hasStationSpawner() {
        return !spawners.isEmpty();
    }

    @Override
    public void advance(float amount) {

        // The order is portraits, supplied-item pruning, merging pending runners, advancing
        // runners, spawners, then the weapon purge.
        getPortraitsManagerInstance().advance(amount);

        // 行星工业技术物品支援管理
        checkIndustrySuppliedItem();

        // 数据处理
        Set<CTBRunner> addRunner = getAddRunner();
        // Merging before iteration lets a runner added since the last frame advance in this same
        // frame. Clearing the pending set stops getRunners from listing each merged runner twice,
        // once from each set.
        if (!addRunner.isEmpty()) {
            runners.addAll(addRunner);
            addRunner.clear();
        }

        if (!runners.isEmpty()) {
            Iterator<CTBRunner> iter = runners.iterator();
            while (iter.hasNext()) {
                CTBRunner next = iter.next();
                // Null entries are dropped and never advanced.
                if (next == null) {
                    iter.remove();
                    continue;
                }
                // Advance runs before shouldRemove is checked, so a runner always gets its last
                // advance. whenRemove is called exactly once, just before iter.remove, which
                // removes the runner without breaking the loop.
                next.advance(amount);
                if (next.shouldRemove()) {
                    next.whenRemove();
                    iter.remove();
                }
            }
        }

        if (!spawners.isEmpty()) {
            // Finished spawners are collected and removed after the loop, because removing from
            // spawners while looping over it would throw. A spawner that fails returns false but
            // marks itself complete, so it is removed on the following frame.
            Set<MissionStationSpawner> rm = new HashSet<>();
            for (MissionStationSpawner spawner : spawners) {
                if (spawner.advance()) {
                    rm.add(spawner);
                }
            }
            spawners.removeAll(rm);
        }

        //高优先级武器重复启动器销毁逻辑
        if (Global.getSector() != null && Global.getSector().getPlayerFleet() != null) {
            CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
            if (cargo.getNumWeapons("ctb_blade_deco_b") > 0) {
                cargo.removeWeapons("ctb_blade_deco_b",cargo.getNumWeapons("ctb_blade_deco_b"));
            }
            if (cargo.getNumWeapons("ctb_blade_deco_e") > 0) {
                cargo.removeWeapons("ctb_blade_deco_e",cargo.getNumWeapons("ctb_blade_deco_e"));
            }
            if (cargo.getNumWeapons("ctb_blade_deco_m") > 0) {
                cargo.removeWeapons("ctb_blade_deco_m",cargo.getNumWeapons("ctb_blade_deco_m"));
            }
        }
    }

    /**
     * The item is queued as a delay runner. Delivery happens in its whenRemove on the first frame
     * after more than days have elapsed.
     */
    public void putCommodityToStorageDelay(MarketAPI market, String type, Object param, int num, float days) {
        putCommodityToStorageDelay delay = new putCommodityToStorageDelay(market, type, param, num, days);
        addRunner(delay);
    }

    /**
     * When shouldRemove returns true it has already unset the entry's items, so the entry only
     * needs to be removed here; iter.remove does this without breaking the key iteration.
     */
    public void checkIndustrySuppliedItem() {
        Map<String, itemRemover> map = getIndustrySupplyMap();
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            itemRemover rm = map.get(id);
            if (rm.shouldRemove(id))
                iter.remove();
        }
    }

    /**
     * setCombatItemData is called on every add, including the add flag. If the id already has an
     * entry, only the item is recorded; that entry keeps the faction and market it was first
     * created with, and the factionId and market passed here are ignored for tracking.
     */
    public void addIndustrySuppliedItem(MarketAPI market, String id, String item, String factionId, int num,
            boolean add) {
        CjyToolClass.setCombatItemData(factionId, item, num, id, add);
        Map<String, itemRemover> map = getIndustrySupplyMap();
        if (map.containsKey(id)) {
            itemRemover rm = map.get(id);
            rm.itemIds.add(item);
        } else {
            itemRemover rm = new itemRemover(item, factionId, market);
            map.put(id, rm);
        }
    }

    /**
     * An unknown id is a no-op. An entry whose item set becomes empty stays in the map until the
     * next checkIndustrySuppliedItem, where the empty set causes it to be removed.
     */
    public void removeIndustrySuppliedItem(String id, String item) {
        Map<String, itemRemover> map = getIndustrySupplyMap();
        if (map.containsKey(id)) {
            CTBObjRunner.itemRemover rm = map.get(id);
            rm.remove(id, item);
        }
    }

    /**
     * Each tracked item is unset, but the entry and its item set stay in the map.
     */
    public void clearIndustrySuppliedItem(String id) {
        Map<String, itemRemover> map = getIndustrySupplyMap();
        if (map.containsKey(id)) {
            CTBObjRunner.itemRemover rm = map.get(id);
            rm.clear(id);
        }
    }

    /**
     * The map is created and stored in sector memory on first use, so later calls share the same
     * instance.
     */
    @SuppressWarnings("unchecked")
    private Map<String, itemRemover> getIndustrySupplyMap() {
        Map<String, itemRemover> map;
        if (Global.getSector().getMemoryWithoutUpdate().contains("$CTBMarketSuppliedItemChecker")) {
            map = (Map<String, itemRemover>) Global.getSector().getMemoryWithoutUpdate().get("$CTBMarketSuppliedItemChecker");
        } else {
            map = new HashMap<>();
            Global.getSector().getMemoryWithoutUpdate().set("$CTBMarketSuppliedItemChecker", map);
        }
        return map;
    }
    
    /**
     * Holds the items supplied under one id, together with the faction and market that were given
     * when the entry was created.
     */
    private static class itemRemover {

        final Set<String> itemIds = new HashSet<>();
        final String factionId;
        final MarketAPI market;

        public itemRemover(String itemId, String factionId, MarketAPI market) {
            this.itemIds.add(itemId);
            this.factionId = factionId;
            this.market = market;
        }

        /**
         * Removal is due when no items are left, when there is no market, when the market's
         * primary entity now reports a different market, or when the market's faction differs from
         * the stored one. For example, if the market changes from faction A to faction B, the last
         * test matches, clear unsets every item, and true is returned. factionId must be non-null
         * whenever market is set and items remain.
         */
        public boolean shouldRemove(String id) {
            boolean should = false;
            if (itemIds.isEmpty()) {
                should = true;
            } else if (market == null) {
                should = true;
            } else if (market.getPrimaryEntity().getMarket() != market) {
                should = true;
            } else if (!factionId.equals(market.getFactionId())) {
                should = true;
            }
            if (should)
                clear(id);
            return should;
        }

        /**
         * Each item is unset, but itemIds is not emptied.
         */
        public void clear(String id) {
            for (String itemId : itemIds)
                CjyToolClass.unSetCombatItemData(factionId, itemId, id);
        }

        /**
         * Only a tracked item is unset and dropped, so removing the same item a second time does
         * nothing.
         */
        public void remove(String id, String itemId) {
            if (itemIds.contains(itemId)) {
                CjyToolClass.unSetCombatItemData(factionId, itemId, id);
                itemIds.remove(itemId);
            }
        }

    }

    /**
     * A timed delivery runner. The timestamp is taken at construction, advance does nothing, and
     * the whole delivery happens in whenRemove. This is an inner class so its intel callbacks can
     * reach getTextManagerInstance.
     */
    private class putCommodityToStorageDelay implements CTBRunner {

        private final MarketAPI market;
        private final Object obj;
        private final String type;
        private final float days;
        private final int num;
        private final long timestamp;

        public putCommodityToStorageDelay(MarketAPI market, String type, Object param, int num, float days) {
            this.market = market;
            this.obj = param;
            this.type = type;
            this.days = days;
            this.num = num;
            this.timestamp = Global.getSector().getClock().getTimestamp();

            // Field initialisers run before the constructor body, so this assignment overrides the
            // default id. Fleet-member deliveries can then be found separately by getRunners.
            if (type.contains("FleetMember")) {
                id = "putShipsToStorageDelay";
            }
        }

        @Override
        public void advance(float amount) { }

        @Override
        public void whenRemove() {
            // A missing storage submarket is added first. It is then marked as paid for, which
            // needs its plugin to be a StoragePlugin.
            if (market.getSubmarket("storage") == null) {
                market.addSubmarket("storage");
            }
            SubmarketAPI sub = market.getSubmarket("storage");
            ((StoragePlugin) sub.getPlugin()).setPlayerPaidToUnlock(true);
            // The type is matched by substring and the first branch that matches wins. For
            // example, "SpecialCommodity" takes the Commodity branch. obj must be a String for
            // Commodity, Weapon, Fighter and Memory, and a FleetMemberAPI for FleetMember; num is
            // not used by those last two.
            if (type.contains("Commodity")) {
                sub.getCargo().addCommodity((String) obj, num);
            } else if (type.contains("Weapon")) {
                sub.getCargo().addWeapons((String) obj, num);
            } else if (type.contains("Fighter")) {
                sub.getCargo().addFighters((String) obj, num);
            } else if (type.contains("Special")) {
                sub.getCargo().addItems(CargoAPI.CargoItemType.SPECIAL, obj, num);
            } else if (type.contains("FleetMember")) {
                sub.getCargo().getMothballedShips().addFleetMember((FleetMemberAPI) obj);
            } else if (type.contains("Memory")) {
                // Only these two memory keys do anything. Each sets the flag true on both the
                // character's own memory and sector memory, then opens an intel entry with an
                // arrow from the player fleet to the character's market.
                if(((String)obj).contains("$CTB_AlphaNanoFixed")){
                    CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set((String)obj,true);
                    Global.getSector().getMemoryWithoutUpdate().set((String)obj,true);
                    
                    Set<String> tags = new HashSet<>();
                    tags.add("Accepted");
                    List<IntelInfoPlugin.ArrowData> ArrowData1 = new ArrayList<>();
                    ArrowData1.add(new IntelInfoPlugin.ArrowData(Global.getSector().getPlayerFleet(),
                            CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity()));
                    CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0.0F,
                            new CTBCommonImportantIntel.CTBIntelStringCreator() {

                                @Override
                                public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                                    // One row 120 tall shows the smiling portrait next to the
                                    // pristine nanoforge icon, followed by a randomised text
                                    // paragraph.
                                    float opad = 10.0f;
                                    info.addImages(width, 120.0f, opad, opad * 2f,
                                            new String[] {
                                                CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""),
                                                Global.getSettings().getSpecialItemSpec("pristine_nanoforge").getIconName()
                                            });
                                    info.addPara(getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_FixedNano_Text", false), 4.0f);
                                }

                                @Override
                                public String getTitle() {
                                    return getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_FixedNano_Title", false);
                                }

                                // An ended entry gets " - " plus a randomised end text after its
                                // title. For a title "T", the name becomes "T - " followed by that
                                // text.
                                @Override
                                public String getName(boolean end) {
                                    if (end) {
                                        return getTitle()
                                                + " - " + getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
                                    } else {
                                        return getTitle();
                                    }
                                }

                            },
                            tags,
                            ArrowData1,
                            CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity(),
                            Global.getSettings().getSpriteName("intel", "CTB_CharaAlpha_Intel"),
                            (String)obj);
                    // The character is marked important under a reason key specific to this
                    // delivery.
                    Misc.makeImportant(CjyToolClass.getCharaAlpha().getPerson(), "ctb_alphanano");
                    // The intel is added to the intel manager and to the sector's scripts only if
                    // it is not already done.
                    if (!intel.isDone()) {
                        Global.getSector().getIntelManager().addIntel(intel, false);
                        Global.getSector().addScript(intel);
                    }
                } else if(((String)obj).contains("$CTB_AlphaALSResearchComplete")){
                    CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set((String)obj,true);
                    Global.getSector().getMemoryWithoutUpdate().set((String)obj,true);
                    
                    Set<String> tags = new HashSet<>();
                    tags.add("Accepted");
                    List<IntelInfoPlugin.ArrowData> ArrowData1 = new ArrayList<>();
                    ArrowData1.add(new IntelInfoPlugin.ArrowData(Global.getSector().getPlayerFleet(),
                            CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity()));
                    CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0.0F,
                            new CTBCommonImportantIntel.CTBIntelStringCreator() {

                                @Override
                                public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                                    float opad = 10.0f;
                                    info.addImages(width, 120.0f, opad, opad * 2f,
                                            new String[] {
                                                CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""),
                                            });
                                    // Occurrences of "Tenshi" in the paragraph are highlighted in
                                    // TenshiColor.
                                    info.addPara(getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_ALTenshi_Text", false), 3.0f,CTBScholarBarEvent.TenshiColor,new String[] {"Tenshi"});
                                }

                                @Override
                                public String getTitle() {
                                    return getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_ALTenshi_Title", false);
                                }

                                @Override
                                public String getName(boolean end) {
                                    if (end) {
                                        return getTitle()
                                                + " - " + getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
                                    } else {
                                        return getTitle();
                                    }
                                }

                            },
                            tags,
                            ArrowData1,
                            CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity(),
                            Global.getSettings().getSpriteName("intel", "CTB_CharaAlpha_Intel"),
                            (String)obj);
                    Misc.makeImportant(CjyToolClass.getCharaAlpha().getPerson(), "ctb_alphaALS");
                    // Only this branch moves the scholar bar event to its THIRD state.
                    CTBScholarBarEvent.setState(CTBScholarBarEvent.State.THIRD);
                    if (!intel.isDone()) {
                        Global.getSector().getIntelManager().addIntel(intel, false);
                        Global.getSector().addScript(intel);
                    }
                }
            }
        }

        @Override
        public boolean shouldRemove() {
            // The comparison is strict, so with days = 2 the delivery happens on the first frame
            // after more than two days have passed.
            return Global.getSector().getClock().getElapsedDaysSince(timestamp) > days;
        }

        private String id = "putCommodityToStorageDelay";

        @Override
        public String getId() {
            return id;
        }

    }

    /**
     * A one-shot timer. When it is due, it flags the target's memory, builds a refinery station
     * there and then reports itself complete.
     */
    public class MissionStationSpawner {

        private long timestamp;
        private float days;
        private final String FactionID;
        private SectorEntityToken target;
        private boolean complete = false;

        public MissionStationSpawner(String FactionID, SectorEntityToken target, float days) {
            this.days = days;
            this.timestamp = Global.getSector().getClock().getTimestamp();
            this.FactionID = FactionID;
            this.target = target;
        }

        /**
         * Returns true when the spawner can be dropped from the set. On failure it returns false
         * but sets complete, so the next call returns true.
         */
        public boolean advance() {
            if (complete) {
                return true;
            }
            if (Global.getSector().getClock().getElapsedDaysSince(timestamp) > days) {
                String t;
                // FactionID must be non-null here. Only the player faction falls back to a random
                // planet of its own when no target was given.
                if (FactionID.equals("player")) {
                    if (target == null) {
                        target = CjyToolClass.getRandomPlanetByFactionId(FactionID);
                    }
                    // If no planet is found, the build flag is reset, an error dialog is shown and
                    // no station is generated.
                    if (target == null) {
                        complete = true;
                        Global.getSector().getPersistentData().put(STATION_BUILD_KEY, false);
                        Global.getSector().getCampaignUI().showMessageDialog("ERROR! CTB Station building failed / target planet is null");
                        return false;
                    }
                    target.getMemoryWithoutUpdate().set("$CTBHasRefStation", true);
                    // The message joins the ctb_trader faction's display name, a randomised text
                    // and the target's name. It is shown both as a dialog and in the message list.
                    t = Global.getSector().getFaction("ctb_trader").getDisplayName()
                                + getTextManagerInstance().GenerateRandomTexts("Mission_stationCreate_02", false)
                                + target.getName();
                    Global.getSector().getCampaignUI().showMessageDialog(t);
                    Global.getSector().getCampaignUI().addMessage(t);
                    Global.getSector().getPersistentData().put(STATION_BUILD_KEY, false);
                } else {
                    // Other factions get no fallback planet, no success message and no change to
                    // the build flag.
                    if (target == null) {
                        complete = true;
                        Global.getSector().getCampaignUI().showMessageDialog("ERROR! CTB Station building failed / target planet is null");
                        return false;
                    }
                    target.getMemoryWithoutUpdate().set("$CTBHasRefStation", true);
                }
                // The station is generated after the target's memory flag has been set.
                CTBBarMissionEvent.GenRefineryStation(FactionID, target);
                complete = true;
                return true;
            }
            return false;
        }

    }

    /**
     * Contract used by advance: advance is called every frame, shouldRemove is checked right after
     * it, whenRemove runs once just before removal, and getId is what getRunners matches against.
     */
    public static interface CTBRunner {

        public void advance(float amount);

        public void whenRemove();

        public boolean shouldRemove();

        public String getId();
    }
}
