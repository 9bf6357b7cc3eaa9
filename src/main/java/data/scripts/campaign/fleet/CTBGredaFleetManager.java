package data.scripts.campaign.fleet;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBShopFleetIntel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manager of Greda's trade fleet, one per sector, kept in the sector's persistent data and run as a
 * sector script. While the shop is open her fleet is out, built from the record of its members and
 * carrying her goods: it stays at a market (where her shop is), then travels to another, and tells
 * CTBShopFleetIntel where it is. Fighting it raises the player's hostile points toward the shop (the
 * characters' greetings take a tenth of them off the player's standing); a lost battle costs it its
 * share of the goods. When the shop closes the fleet leaves the sector.
 */
public class CTBGredaFleetManager implements EveryFrameScript, FleetEventListener {
    private static final String KEY = "CTBGredaFleetManager";
    /** Days her fleet stays at a market before it travels on. */
    public static final float STAY_DAYS = 30f;

    private int hostilePoint = 0;
    /** The goods Greda's fleet carries. */
    private final CargoAPI cargo = Global.getFactory().createCargo(true);
    /** Variant ids of the members her fleet had, to rebuild it from. */
    private final List<String> memberRecorder = new ArrayList<>();
    /** Her fleet in the sector, or null while none is out. */
    private CampaignFleetAPI fleet;
    /** The market her fleet stays at, or null while it travels. */
    private MarketAPI inMarket;

    /** The manager; the first call creates it and adds it to the sector's scripts. */
    public static CTBGredaFleetManager getInstance() {
        Map<String, Object> data = Global.getSector().getPersistentData();
        CTBGredaFleetManager manager = (CTBGredaFleetManager) data.get(KEY);
        if (manager == null) {
            manager = new CTBGredaFleetManager();
            data.put(KEY, manager);
            Global.getSector().addScript(manager);
        }
        return manager;
    }

    public static int getHostilePoint() {
        return getInstance().hostilePoint;
    }

    public static List<String> getMemberRecorder() {
        return getInstance().memberRecorder;
    }

    public CargoAPI getGredaFleetCargo() {
        return cargo;
    }

    /** Whether her fleet stays at this market now. */
    public boolean isInMarket(MarketAPI market) {
        return fleet != null && inMarket == market;
    }

    /** The shop closed: her fleet, if out, leaves the sector. */
    public void despawnFleetForCloseShop() {
        if (fleet != null) {
            CampaignFleetAPI f = fleet;
            fleet = null;
            inMarket = null;
            f.despawn();
            CTBShopFleetIntel.getInstance().updateFleetLocation(null, null, false, false);
        }
    }

    /** Adds delta (which may be negative); with floorAtZero the points do not go below zero. */
    public static void addHostilePoint(int delta, boolean floorAtZero) {
        CTBGredaFleetManager manager = getInstance();
        manager.hostilePoint += delta;
        if (floorAtZero && manager.hostilePoint < 0) {
            manager.hostilePoint = 0;
        }
    }

    /** Her fleet is out while the shop is open, and leaves when it closes. */
    @Override
    public void advance(float amount) {
        if (!CTBBarShopEvent.isOpen()) {
            despawnFleetForCloseShop();
        } else if (fleet == null) {
            spawnFleet();
        }
    }

    /** The markets the shop visits: those in a star system that the sector shows. */
    private static List<MarketAPI> getShopMarkets() {
        List<MarketAPI> markets = new ArrayList<>();
        for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
            if (!market.isHidden() && market.getPrimaryEntity() != null && market.getPrimaryEntity().getContainingLocation() instanceof StarSystemAPI) {
                markets.add(market);
            }
        }
        return markets;
    }

    /** A shop market other than the one she leaves, when there is another. */
    private static MarketAPI pickMarket(MarketAPI leaving) {
        WeightedRandomPicker<MarketAPI> picker = new WeightedRandomPicker<>();
        for (MarketAPI market : getShopMarkets()) {
            if (market != leaving) picker.add(market);
        }
        return picker.isEmpty() ? leaving : picker.pick();
    }

    /**
     * Her fleet from the recorded members with the goods it carries, at a shop market. With no
     * record yet, the members are those of a trade fleet of her faction.
     */
    private void spawnFleet() {
        MarketAPI market = pickMarket(null);
        if (market == null) return;
        String factionId = CjyToolClass.getCharaGamma().getPerson().getFaction().getId();
        if (memberRecorder.isEmpty()) {
            FleetParamsV3 params = new FleetParamsV3(null, null, factionId, null, "tradeFleet", 10f, 30f, 0f, 0f, 0f, 0f, 0f);
            for (FleetMemberAPI member : FleetFactoryV3.createFleet(params).getFleetData().getMembersListCopy()) {
                memberRecorder.add(member.getVariant().getHullVariantId());
            }
        }
        fleet = FleetFactoryV3.createEmptyFleet(factionId, "tradeFleet", null);
        fleet.setCommander(CjyToolClass.getCharaGamma().getPerson());
        for (String variantId : memberRecorder) {
            fleet.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId));
        }
        for (CargoStackAPI stack : cargo.getStacksCopy()) {
            fleet.getCargo().addItems(stack.getType(), stack.getData(), stack.getSize());
        }
        fleet.addEventListener(this);
        SectorEntityToken entity = market.getPrimaryEntity();
        entity.getContainingLocation().spawnFleet(entity, 0f, 0f, fleet);
        arrive(market);
    }

    /** Her fleet stays at the market, then travels to the next. */
    private void arrive(final MarketAPI market) {
        inMarket = market;
        CTBShopFleetIntel.getInstance().updateFleetLocation(null, market.getPrimaryEntity(), false, false);
        final CampaignFleetAPI f = fleet;
        fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE, market.getPrimaryEntity(), STAY_DAYS, new Script() {
            public void run() {
                if (fleet != f) return;
                final MarketAPI next = pickMarket(market);
                inMarket = null;
                CTBShopFleetIntel.getInstance().updateFleetLocation(market.getPrimaryEntity(), next.getPrimaryEntity(), false, false);
                f.addAssignment(FleetAssignment.GO_TO_LOCATION, next.getPrimaryEntity(), 1000f, new Script() {
                    public void run() {
                        if (fleet == f) arrive(next);
                    }
                });
            }
        });
    }

    /**
     * A battle her fleet was in: fighting the player raises the hostile points; a lost battle costs
     * the goods in the share of the members lost, and the record keeps the members left. With none
     * left her fleet is gone and the intel knows only that it was attacked, until the shop, closed
     * for a stay's days, sends out a new one.
     */
    @Override
    public void reportBattleOccurred(CampaignFleetAPI f, CampaignFleetAPI primaryWinner, BattleAPI battle) {
        if (f != fleet) return;
        if (battle.isPlayerInvolved() && battle.getNonPlayerSideSnapshot().contains(fleet)) addHostilePoint(1, true);
        if (primaryWinner == fleet) return;
        List<FleetMemberAPI> left = fleet.getFleetData().getMembersListCopy();
        int before = fleet.getFleetData().getSnapshot().size();
        float lost = before == 0 ? 1f : 1f - (float) left.size() / before;
        CTBBarShopEvent.getInstance().cargoLostAfterCombat(lost, cargo);
        CTBBarShopEvent.getInstance().cargoLostAfterCombat(lost, fleet.getCargo());
        memberRecorder.clear();
        for (FleetMemberAPI member : left) memberRecorder.add(member.getVariant().getHullVariantId());
        if (left.isEmpty()) {
            fleet = null;
            inMarket = null;
            CTBBarShopEvent.CloseShop((int) STAY_DAYS, false);
            f.despawn(CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE, battle);
            CTBShopFleetIntel.getInstance().updateFleetLocation(null, null, !battle.isPlayerInvolved(), true);
        }
    }

    @Override
    public void reportFleetDespawnedToListener(CampaignFleetAPI f, CampaignEventListener.FleetDespawnReason reason, Object param) {
        if (f == fleet) {
            fleet = null;
            inMarket = null;
        }
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }
}
