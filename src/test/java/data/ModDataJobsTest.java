package data;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBNPCFactionCreatedIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.weapons.CTBRDroneLauncherEveryFrameEffect;
import data.scripts.ships.ai.CTBRepairDroneAI;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs that reach their results through what the mod's data files hold. */
class ModDataJobsTest {
    SectorAPI sector;

    void days(float n) {
        host.TestHost.days(sector, n);
    }

    void pick(InteractionDialogAPI dialog, Object data) {
        assertTrue(dialog.getOptionPanel().getOptions().containsKey(data), data + " not in " + dialog.getOptionPanel().getOptions());
        dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(data), data);
    }

    /** The fleets in the location of the entity whose commander is the person. */
    List<CampaignFleetAPI> fleetsOf(SectorEntityToken near, PersonAPI commander) {
        List<CampaignFleetAPI> out = new ArrayList<>();
        for (SectorEntityToken e : near.getContainingLocation().getAllEntities())
            if (e instanceof CampaignFleetAPI && ((CampaignFleetAPI) e).getCommander() == commander) out.add((CampaignFleetAPI) e);
        return out;
    }

    /** The player's fleet beats the base's guard fleets, up to the number given, each battle ended by the host. */
    void beatTheGuards(CTBRebelBaseIntel base, int fleets) {
        for (CampaignFleetAPI f : new ArrayList<>(base.getSystem().getEntities(CampaignFleetAPI.class)))
            if ("ctb_rebel".equals(f.getFaction().getId()) && !f.hasTag("neutrino_high") && fleets-- > 0)
                new BattleAPI(List.of(sector.getPlayerFleet()), List.of(f)).finish(sector.getPlayerFleet(), f.getFleetData().getMembersListCopy());
    }

    void pastTheBarMission() throws Exception {
        sector = host.TestHost.pastTheBarMission();
    }

    @Test
    void pastTheBarMissionsStationsTheTradersGuardFleetsSpawnAndTheCampaignRunsOn() throws Exception {
        pastTheBarMission();
        // the intel of the new faction shows the traders' crest
        TooltipMakerAPI info = new TooltipMakerAPI();
        CTBNPCFactionCreatedIntel created = (CTBNPCFactionCreatedIntel) sector.getIntelManager().getIntel(CTBNPCFactionCreatedIntel.class).get(0);
        created.createSmallDescription(info, 400f, 400f);
        assertEquals("graphics/factions/crest_ctb_trader.png", created.getIcon());
        // five days on, the research station's guard fleet: the traders' own ships, with fleet points
        days(6);
        PersonAPI alpha = CjyToolClass.getCharaAlpha().getPerson();
        CampaignFleetAPI guard = null;
        for (SectorEntityToken e : alpha.getMarket().getContainingLocation().getAllEntities())
            if (e instanceof CampaignFleetAPI && "研究站护卫舰队".equals(((CampaignFleetAPI) e).getName())) guard = (CampaignFleetAPI) e;
        assertEquals("ctb_trader", guard.getFaction().getId());
        assertTrue(guard.getFleetPoints() >= 4 * alpha.getMarket().getSize() * 15, "fp " + guard.getFleetPoints());
        for (FleetMemberAPI m : guard.getFleetData().getMembersListCopy())
            assertTrue(m.getHullId().startsWith("ctb_") && host.TestHost.shipNames("ctb_trader").contains(m.getShipName()), m.getHullId() + " " + m.getShipName());
        // and the campaign runs on past the guards' respawns and the stations' fleets
        days(300);
    }

    @Test
    void betasTaskForceSetsOutForAKnownRebelBaseWithItsFleetPoints() throws Exception {
        sector = host.TestHost.modSystem();
        CTBRebelBaseIntel base = host.TestHost.rebelBase(sector);
        // the player beats the base's four guard fleets: enough finds to know the base
        beatTheGuards(base, 4);
        assertTrue(base.known);
        PersonAPI beta = CjyToolClass.getCharaBeta().getPerson();
        SectorEntityToken home = beta.getMarket().getPrimaryEntity();
        days(122);
        CampaignFleetAPI taskForce = fleetsOf(home, beta).get(0);
        int fp = taskForce.getFleetPoints();
        assertTrue(fp >= (base.getAddedListenerTo().getFleetPoints() + 100) * 0.4f, "fp " + fp);
        // its flagship named from the traders' name list
        assertNotNull(taskForce.getFlagship().getShipName());
        // after the 20 days' muster, on its way to the base
        days(22);
        assertTrue(taskForce.isAlive());
        assertEquals(FleetAssignment.GO_TO_LOCATION, taskForce.getCurrentAssignment().getAssignment());
        assertEquals(base.getAddedListenerTo(), taskForce.getCurrentAssignment().getTarget());
        // it leaves through a jump point, crosses hyperspace and, in the base's system, orbits the base to fight it:
        // the host's battle destroys the base, the mission is complete and the task force heads home
        boolean crossed = false;
        for (int f = 0; f < 1000 && taskForce.getStarSystem() != base.getSystem(); f++, crossed |= taskForce.isInHyperspace()) days(0.1f);
        assertTrue(crossed);
        for (int f = 0; f < 200 && !base.isEnding(); f++) days(0.1f);
        assertTrue(base.isEnding());
        days(0.1f);
        assertEquals("CTBRebelBaseManager_13", CTBRebelBaseManager.getInstance().taskForceText);
        assertEquals(home, taskForce.getCurrentAssignment().getTarget());
    }

    @Test
    void afterTheMissionsSecondStageGredasShopSellsTheBlueprints() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage2");
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 60);
        // the shop opens where Greda's fleet stays
        days(1);
        CjyToolClass.getCharaGamma().getPerson().getRelToPlayer().setRel(1f);
        InteractionDialogAPI dialog = new InteractionDialogAPI(new BarCMD(), host.TestHost.gredaAt(sector));
        Object shop = null;
        for (Object e : ((BarCMD) dialog.getPlugin()).getOffered()) if (e instanceof CTBBarShopEvent) shop = e;
        pick(dialog, shop);
        pick(dialog, CTBBarShopEvent.OptionId.BUY);
        List<String> deals = new ArrayList<>();
        for (Object o : dialog.getOptionPanel().getOptions().keySet()) if (o instanceof CTBBarShopEvent.Deal) deals.add(((CTBBarShopEvent.Deal) o).id);
        assertEquals(List.of("ship_bp", "industry_bp"), deals);
    }

    @Test
    void betaRefitsARecoveredRebelShipIntoItsCrewedVersion() throws Exception {
        sector = host.TestHost.modSystem();
        sector.getPlayerFleet().getFleetData().setFlagship(sector.getPlayerFleet().getFleetData().addFleetMember("ctb_icewalker_standard"));
        FleetMemberAPI recovered = sector.getPlayerFleet().getFleetData().addFleetMember("ctb_bexhed2_auto_Release");
        // a first win over the rebels: Bella calls the player, her payment opens her refits
        beatTheGuards(host.TestHost.rebelBase(sector), 1);
        InteractionDialogAPI dialog = host.TestHost.talkTo(CjyToolClass.getCharaBeta().getPerson());
        pick(dialog, "ctb_beta_setPayment");
        pick(dialog, "ctb_beta_addNewCoreShip");
        pick(dialog, "ctb_beta_upgradeEnergyCore");
        assertEquals(List.of(recovered), dialog.getFleetMemberPickerPool());
        dialog.getFleetMemberPickerListener().pickedFleetMembers(List.of(recovered));
        assertFalse(sector.getPlayerFleet().getFleetData().getMembersListCopy().contains(recovered));
        // a destroyer takes 30 days, then waits in the storage of Beta's market
        days(31);
        List<String> stored = new ArrayList<>();
        for (FleetMemberAPI m : CjyToolClass.getCharaBeta().getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy())
            stored.add(m.getHullId());
        assertEquals(List.of("ctb_bexhed2"), stored);
    }

    CombatEngineAPI engine;

    void run(float seconds) {
        for (int i = 0; i < Math.round(seconds * 60); i++) engine.advance(1f / 60f);
    }

    @Test
    void theQueenBeesRepairLauncherLaunchesARepairDrone() throws Exception {
        engine = host.TestHost.combat();
        ShipAPI queen = host.TestHost.ship(engine, "ctb_queenbee_standard");
        host.HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(1200f, 0f));
        run(5f);
        ShipAPI drone = null;
        for (ShipAPI s : engine.getShips()) if (s.getHullSpec().getHullId().equals("ctb_r_drone")) drone = s;
        assertTrue(drone.getShipAI() instanceof CTBRepairDroneAI);
        WeaponAPI launcher = null;
        for (WeaponAPI w : queen.getAllWeapons()) if (w.getId().equals("ctb_repairlauncher")) launcher = w;
        assertEquals(java.util.Set.of(drone), ((CTBRDroneLauncherEveryFrameEffect) launcher.getEffectPlugin()).getAllChilds());
    }
}
