package data.scripts.campaign.bar;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.RuleBasedInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent.Deal;
import data.scripts.campaign.bar.events.CTBBarShopEvent.OptionId;
import data.scripts.campaign.bar.events.CTBShopFleetIntel;
import data.scripts.campaign.fleet.CTBGredaFleetManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Greda's bar shop joined to the start: her fleet and its intel, offered at the bar where the fleet stays, trading, closing and refusing, and the mission's special operations. */
class BarShopTest {
    SectorAPI sector;
    CargoAPI cargo;

    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
        cargo = sector.getPlayerFleet().getCargo();
        // as the bar mission and the Nexerelin start do
        CTBBarShopEvent.addSaleTag("erosion_ammo");
        CTBBarShopEvent.addSaleTag("lgm");
        // her fleet comes out at the host's one market
        days(0.1f);
    }

    void days(float n) {
        for (int i = 0; i < n * 10; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
    }

    SectorEntityToken market() {
        return sector.getEconomy().getMarket("host_market").getPrimaryEntity();
    }

    InteractionDialogAPI bar() {
        return new InteractionDialogAPI(new BarCMD(), market());
    }

    /** The shop the bar offers, or null. */
    CTBBarShopEvent offered(InteractionDialogAPI bar) {
        for (Object e : ((BarCMD) bar.getPlugin()).getOffered()) if (e instanceof CTBBarShopEvent) return (CTBBarShopEvent) e;
        return null;
    }

    /** The shop picked at the bar. */
    InteractionDialogAPI shop() {
        InteractionDialogAPI dialog = bar();
        pick(dialog, offered(dialog));
        return dialog;
    }

    void pick(InteractionDialogAPI dialog, Object data) {
        assertTrue(dialog.getOptionPanel().getOptions().containsKey(data), data + " not in " + dialog.getOptionPanel().getOptions());
        dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(data), data);
    }

    /** The deals on the panel, as "id price". */
    List<String> deals(InteractionDialogAPI dialog) {
        List<String> out = new ArrayList<>();
        for (Object o : dialog.getOptionPanel().getOptions().keySet())
            if (o instanceof Deal) out.add(((Deal) o).id + " " + CTBBarShopEvent.getPrice((Deal) o));
        return out;
    }

    void pickDeal(InteractionDialogAPI dialog, String id) {
        for (Object o : dialog.getOptionPanel().getOptions().keySet())
            if (o instanceof Deal && ((Deal) o).id.equals(id)) { pick(dialog, o); return; }
        fail("no deal " + id);
    }

    /** The lines of the intel's description. */
    List<String> intelText() {
        TooltipMakerAPI info = new TooltipMakerAPI();
        CTBShopFleetIntel.getInstance().createSmallDescription(info, 300f, 300f);
        return info.getParagraphs();
    }

    /** Greda's fleet, in a star system or hyperspace, or null. */
    CampaignFleetAPI gredaFleet() {
        List<LocationAPI> places = new ArrayList<>(sector.getStarSystems());
        places.add(sector.getHyperspace());
        for (LocationAPI place : places)
            for (CampaignFleetAPI f : place.getEntities(CampaignFleetAPI.class)) if (f.getCommander() == CjyToolClass.getCharaGamma().getPerson()) return f;
        return null;
    }

    void setGredaRel(float rel) {
        CjyToolClass.getCharaGamma().getPerson().getRelToPlayer().setRel(rel);
    }

    @Test
    void theBarOffersGredasShopWhereHerFleetStaysAndHerIntelShowsItThere() throws Exception {
        // nothing for sale yet: no fleet, not offered
        sector = host.TestHost.campaign();
        days(1);
        assertNull(offered(bar()));
        assertNull(gredaFleet());
        days(1);
        assertNull(gredaFleet());
        CTBBarShopEvent.addSaleTag("lgm");
        days(0.1f);
        assertNotNull(gredaFleet());
        InteractionDialogAPI dialog = bar();
        CTBBarShopEvent shop = offered(dialog);
        assertNotNull(shop);
        pick(dialog, shop);
        assertEquals(List.of("Shop_addPromptAndOption_01", "Shop_optionSelected_Menu"), dialog.getTextPanel().getParagraphs().subList(
                dialog.getTextPanel().getParagraphs().size() - 2, dialog.getTextPanel().getParagraphs().size()));

        CTBShopFleetIntel intel = CTBShopFleetIntel.getInstance();
        assertTrue(sector.getIntelManager().hasIntel(intel));
        assertEquals("Shop_Fleet_Manager_08 " + market().getStarSystem().getName() + " " + market().getName(), intelText().get(0));
        assertEquals(market(), intel.getMapLocation(null));
    }

    @Test
    void herFleetTravelsToTheTradersStationsInTheirSystemWithItsIntelAndLeavesWhileTheShopIsClosed() throws Exception {
        // the bar mission's end opens the shop, her fleet stays at the host's market, and a year on
        // the traders' three stations stand in the strange planet's system
        sector = host.TestHost.pastTheBarMission();
        StarSystemAPI stations = CTBModPlugin.getStrangePlanet().getStarSystem();
        CTBGredaFleetManager.getInstance().getGredaFleetCargo().addCommodity("metals", 100f);
        // the fleet out before the metals: it comes back with them after the closing below
        assertEquals(0f, gredaFleet().getCargo().getCommodityQuantity("metals"));

        // from the host's market, her next stay is at a station: through hyperspace into the stations' system
        for (int d = 0; d < 31 && !intelText().get(0).contains(" " + stations.getName() + " "); d++) days(1);
        SectorEntityToken station = CTBShopFleetIntel.getInstance().getMapLocation(null);
        days(10);
        assertEquals(stations, gredaFleet().getContainingLocation());
        assertEquals(station.getLocation(), gredaFleet().getLocation());
        assertEquals("Shop_Fleet_Manager_08 " + stations.getName() + " " + station.getName(), intelText().get(0));
        assertNull(offered(bar()));
        assertNotNull(offered(new InteractionDialogAPI(new BarCMD(), station)));

        CampaignFleetAPI fleet = gredaFleet();
        CTBBarShopEvent.CloseShop(15, true);
        days(0.1f);
        assertNull(gredaFleet());
        assertTrue(fleet.isExpired());
        assertEquals("Shop_Fleet_Manager_10", intelText().get(0));
        days(16);
        assertNotNull(gredaFleet());
        assertEquals(100f, gredaFleet().getCargo().getCommodityQuantity("metals"));
    }

    @Test
    void fightingHerFleetRaisesTheHostilePointsAndALostBattleCostsItsShareOfTheGoods() {
        // the host's independents fly two ships; her first fleet is drawn from them and recorded
        sector = sectorWithIndependentShips();
        CTBGredaFleetManager.getInstance().getGredaFleetCargo().addCommodity("metals", 100f);
        days(0.1f);
        CampaignFleetAPI fleet = gredaFleet();
        List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
        assertTrue(members.size() >= 2);
        assertEquals(100f, fleet.getCargo().getCommodityQuantity("metals"));

        BattleAPI battle = new BattleAPI(List.of(sector.getPlayerFleet()), List.of(fleet));
        List<FleetMemberAPI> lost = members.subList(0, members.size() / 2);
        battle.finish(sector.getPlayerFleet(), lost);
        assertEquals(1, CTBGredaFleetManager.getHostilePoint());
        float left = members.size() - lost.size();
        assertEquals(100f * left / members.size(), CTBGredaFleetManager.getInstance().getGredaFleetCargo().getCommodityQuantity("metals"), 0.01f);
        assertEquals(100f * left / members.size(), fleet.getCargo().getCommodityQuantity("metals"), 0.01f);
        assertEquals((int) left, CTBGredaFleetManager.getMemberRecorder().size());

        // pirates destroy the rest: no hostile points, the fleet is gone and only known to be attacked
        CampaignFleetAPI pirates = new CampaignFleetAPI("pirates", "pirates");
        new BattleAPI(List.of(pirates), List.of(fleet)).finish(pirates, fleet.getFleetData().getMembersListCopy());
        days(CTBGredaFleetManager.STAY_DAYS - 1f);
        assertEquals(1, CTBGredaFleetManager.getHostilePoint());
        assertNull(gredaFleet());
        assertEquals(0f, CTBGredaFleetManager.getInstance().getGredaFleetCargo().getCommodityQuantity("metals"));
        assertEquals("Shop_Fleet_Manager_11", intelText().get(0));
        // the shop, closed for a stay's days, sends out a new fleet
        days(1.5f);
        assertNotNull(gredaFleet());
        assertEquals("Shop_Fleet_Manager_08 " + market().getStarSystem().getName() + " " + market().getName(), intelText().get(0));
    }

    SectorAPI sectorWithIndependentShips() {
        sector.getFaction("independent").getVariants().add("wolf_d_pirates_Attack");
        sector.getFaction("independent").getVariants().add("nebula_Hull");
        CTBGredaFleetManager.getInstance().despawnFleetForCloseShop();
        CTBGredaFleetManager.getMemberRecorder().clear();
        return sector;
    }

    /** The player's fleet at the derelict that the mission's Hegemony line puts in the strange planet's system. */
    InteractionDialogAPI atTheHegemonysDerelict() {
        // a player's fleet always has its flagship
        sector.getPlayerFleet().getFleetData().setFlagship(sector.getPlayerFleet().getFleetData().addFleetMember("ctb_icewalker_standard"));
        host.TestHost.missionAt(sector, "CTB_Mission_Stage2_Heg");
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 60);
        for (SectorEntityToken e : CTBModPlugin.getStrangePlanet().getStarSystem().getAllEntities())
            if (e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_Derelict_Heg")) return new InteractionDialogAPI(new RuleBasedInteractionDialogPluginImpl(), e);
        return fail("no derelict");
    }

    @Test
    void keepingThePrisonerReopensTheShopWithTheReleaseOffered() {
        // the player turns Greda in: the shop closes for good, her fleet leaves, the player holds the prisoner
        pick(atTheHegemonysDerelict(), "ctb_mission_RelMinus");
        assertNull(gredaFleet());
        days(1);
        assertNull(gredaFleet());
        // the Hegemony's debrief, once the bar shows the mission again (10 to 40 days on): keeping the prisoner
        InteractionDialogAPI mission = bar();
        for (int d = 0; d < 40 && ((BarCMD) mission.getPlugin()).getOffered().isEmpty(); d++, mission = bar()) days(1);
        pick(mission, ((BarCMD) mission.getPlugin()).getOffered().get(0));
        pick(mission, CTBBarMissionEvent.OptionId.CTB_Stage3_01_Heg);
        pick(mission, CTBBarMissionEvent.OptionId.CTB_Stage3_02_Heg);
        pick(mission, CTBBarMissionEvent.OptionId.CTB_Stage3_03_Heg_AIFleet);
        pick(mission, CTBBarMissionEvent.OptionId.CTB_Stage3_02_Heg);
        pick(mission, CTBBarMissionEvent.OptionId.CTB_Stage3_03_Heg);
        days(2);
        assertNotNull(gredaFleet());
        InteractionDialogAPI dialog = shop();
        assertTrue(dialog.getOptionPanel().getOptions().containsKey("ReleasePrisoner"));
        assertTrue(dialog.getOptionPanel().getOptions().containsKey(OptionId.BUY));
    }

    @Test
    void buyingAndSellingOneUnitMovesCargoAndCreditsAtGredasPrices() {
        setGredaRel(0.5f);
        cargo.getCredits().set(700f);
        InteractionDialogAPI dialog = shop();
        pick(dialog, OptionId.BUY);
        // relation 0.5: multiplier 0.8, and the shop deals in weapons too
        assertEquals(List.of("ctb_erosion_ammo 80", "ctb_lgmissile 800"), deals(dialog));
        // short of the price, nothing is bought
        pickDeal(dialog, "ctb_lgmissile");
        assertEquals("Shop_optionSelected_NoCredits", dialog.getTextPanel().getParagraphs().get(dialog.getTextPanel().getParagraphs().size() - 1));
        assertEquals(0, cargo.getNumWeapons("ctb_lgmissile"));
        cargo.getCredits().set(2000f);
        pick(dialog, OptionId.MENU);
        pick(dialog, OptionId.BUY);
        pickDeal(dialog, "ctb_lgmissile");
        assertEquals(1200f, cargo.getCredits().get());
        assertEquals(1, cargo.getNumWeapons("ctb_lgmissile"));
        assertEquals(800f, CjyToolClass.getCharaGamma().getCredits());

        pick(dialog, OptionId.MENU);
        pick(dialog, OptionId.SELL);
        // only what the player holds, at the same price: selling back gains nothing
        assertEquals(List.of("ctb_lgmissile 800"), deals(dialog));
        pickDeal(dialog, "ctb_lgmissile");
        assertEquals(2000f, cargo.getCredits().get());
        assertEquals(0, cargo.getNumWeapons("ctb_lgmissile"));
        assertEquals(0f, CjyToolClass.getCharaGamma().getCredits());
    }

    @Test
    void aClosedShopIsNotOfferedForItsDaysAndARefusingShopOffersOnlyTheRuleOption() {
        CTBBarShopEvent.CloseShop(15, true);
        assertNull(offered(bar()));
        days(16);
        assertNotNull(offered(bar()));

        CTBBarShopEvent.RefuseShop(60, "refused", "FixRelOps", true);
        InteractionDialogAPI dialog = shop();
        assertEquals("refused", dialog.getTextPanel().getParagraphs().get(dialog.getTextPanel().getParagraphs().size() - 1));
        assertEquals(List.of("FixRelOps", OptionId.LEAVE), new ArrayList<>(dialog.getOptionPanel().getOptions().keySet()));
        days(61);
        dialog = shop();
        assertTrue(dialog.getOptionPanel().getOptions().containsKey(OptionId.BUY));
    }

}
