package data.scripts.campaign.bar;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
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

import static data.scripts.campaign.bar.events.CTBBarMissionEvent.OptionId.*;
import static org.junit.jupiter.api.Assertions.*;

/** Greda's bar shop joined to the start: her fleet and its intel, offered at the bar where the fleet stays, trading, closing and refusing, and the mission's special operations. */
class BarShopTest {
    SectorAPI sector;

    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
    }

    void days(float n) {
        for (int i = 0; i < n * 10; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
    }

    SectorEntityToken market() {
        return host.TestHost.gredaAt(sector);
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

    /** The last paragraphs of the dialog's text. */
    List<String> lastText(InteractionDialogAPI dialog, int n) {
        List<String> text = dialog.getTextPanel().getParagraphs();
        return text.subList(text.size() - n, text.size());
    }

    @Test
    void theBarMissionsEndOpensTheShopWhereHerFleetStaysAndItTravelsToTheTradersStations() throws Exception {
        // the mission's end opens the shop; a year on, the traders' stations stand in the strange planet's system, and her stays take her there
        sector = host.TestHost.pastTheBarMission();
        StarSystemAPI stations = CTBModPlugin.getStrangePlanet().getStarSystem();
        for (int d = 0; d < 365 && market().getStarSystem() != stations; d++) days(1);
        assertEquals(market().getLocation(), host.TestHost.gredaFleet(sector).getLocation());
        assertEquals("Shop_Fleet_Manager_08 " + stations.getName() + " " + market().getName(), intelText().get(0));
        assertEquals(List.of("Shop_addPromptAndOption_01", "Shop_optionSelected_Menu"), lastText(shop(), 2));
        assertNull(offered(new InteractionDialogAPI(new BarCMD(), sector.getEconomy().getMarket("host_market").getPrimaryEntity())));
    }

    @Test
    void fightingHerFleetRaisesTheHostilePointsAndLosingItClosesTheShopForAStay() {
        // her first fleet is drawn from the host's independents' ships (wolves and nebulas) and recorded
        debrief(CTB_Stage3_03_Heg_AIFleet);
        days(2);
        CampaignFleetAPI fleet = host.TestHost.gredaFleet(sector);
        List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
        assertTrue(members.size() >= 2);

        List<FleetMemberAPI> lost = members.subList(0, members.size() / 2);
        new BattleAPI(List.of(sector.getPlayerFleet()), List.of(fleet)).finish(sector.getPlayerFleet(), lost);
        assertEquals(1, CTBGredaFleetManager.getHostilePoint());
        assertEquals(members.size() - lost.size(), CTBGredaFleetManager.getMemberRecorder().size());

        // the player's fleet beats the rest: another hostile point, her whereabouts unknown, and the shop closed for a stay
        new BattleAPI(List.of(sector.getPlayerFleet()), List.of(fleet)).finish(sector.getPlayerFleet(), fleet.getFleetData().getMembersListCopy());
        days(CTBGredaFleetManager.STAY_DAYS - 1f);
        assertEquals(2, CTBGredaFleetManager.getHostilePoint());
        assertNull(host.TestHost.gredaFleet(sector));
        assertEquals("Shop_Fleet_Manager_10", intelText().get(0));
        // the shop, closed for a stay's days, sends out a new fleet
        days(1.5f);
        assertNotNull(host.TestHost.gredaFleet(sector));
        assertTrue(intelText().get(0).startsWith("Shop_Fleet_Manager_08 "));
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

    /**
     * The player turns Greda in at the derelict (the shop closes for good, the player holds the
     * prisoner), then the Hegemony's debrief, once the bar shows the mission again (10 to 40 days
     * on), up to its choices; their last step's reward opens the blueprints for sale.
     */
    void debrief(CTBBarMissionEvent.OptionId... choices) {
        pick(atTheHegemonysDerelict(), "ctb_mission_RelMinus");
        InteractionDialogAPI mission = bar();
        for (int d = 0; d < 40 && ((BarCMD) mission.getPlugin()).getOffered().isEmpty(); d++, mission = bar()) days(1);
        pick(mission, ((BarCMD) mission.getPlugin()).getOffered().get(0));
        host.TestHost.pick(mission, CTB_Stage3_01_Heg, CTB_Stage3_02_Heg);
        host.TestHost.pick(mission, (Object[]) choices);
        host.TestHost.pick(mission, CTB_Stage3_02_Heg, CTB_Stage3_03_Heg, CTB_Stage3_04_Heg);
    }

    @Test
    void keepingThePrisonerReopensTheShopWithTheReleaseOffered() {
        debrief(CTB_Stage3_03_Heg_AIFleet);
        days(2);
        InteractionDialogAPI dialog = shop();
        assertTrue(dialog.getOptionPanel().getOptions().containsKey("ReleasePrisoner"));
        assertTrue(dialog.getOptionPanel().getOptions().containsKey(OptionId.BUY));
    }

    @Test
    void buyingAndSellingOneUnitMovesCargoAndCreditsAtGredasPrices() throws Exception {
        // the bar mission's end opens the erosion ammo for sale, at its base price while Greda's relation is 0
        sector = host.TestHost.pastTheBarMission();
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        InteractionDialogAPI dialog = shop();
        pick(dialog, OptionId.SELL);
        assertEquals(List.of(), deals(dialog));
        pick(dialog, OptionId.MENU);
        pick(dialog, OptionId.BUY);
        assertEquals(List.of("ctb_erosion_ammo 100"), deals(dialog));
        // short of the price, nothing is bought
        pickDeal(dialog, "ctb_erosion_ammo");
        assertEquals(List.of("Shop_optionSelected_NoCredits"), lastText(dialog, 1));
        cargo.getCredits().set(150f);
        pickDeal(dialog, "ctb_erosion_ammo");
        assertEquals(50f, cargo.getCredits().get());
        assertEquals(1f, cargo.getCommodityQuantity("ctb_erosion_ammo"));
        assertEquals(100f, CjyToolClass.getCharaGamma().getCredits());

        pick(dialog, OptionId.MENU);
        pick(dialog, OptionId.SELL);
        // only what the player holds, at the same price: selling back gains nothing
        assertEquals(List.of("ctb_erosion_ammo 100"), deals(dialog));
        pickDeal(dialog, "ctb_erosion_ammo");
        assertEquals(150f, cargo.getCredits().get());
        assertEquals(0f, cargo.getCommodityQuantity("ctb_erosion_ammo"));
        assertEquals(0f, CjyToolClass.getCharaGamma().getCredits());
    }

    @Test
    void handingThePrisonerOverClosesTheShopForItsDaysAndItRefusesWithOnlyTheRuleOption() {
        debrief(CTB_Stage3_03_Heg_Prisoner, CTB_Stage3_03_Heg_Prisoner2);
        days(14);
        assertNull(offered(bar()));
        days(2);
        InteractionDialogAPI dialog = shop();
        assertEquals(List.of(CjyToolClass.getCharaGamma().getPerson().getNameString() + "Mission_optionSelected_192"), lastText(dialog, 1));
        assertEquals(List.of("FixRelOps", OptionId.LEAVE), new ArrayList<>(dialog.getOptionPanel().getOptions().keySet()));
        days(45);
        assertTrue(shop().getOptionPanel().getOptions().containsKey(OptionId.BUY));
    }
}
