/*
 * Checks that the mod's pieces connect when a host-run game reaches them. The first test makes a
 * mission choice at the derelict and checks that it opens the return intel. The second checks that
 * stations built together share one runner entry, and the third that a Nexerelin start with a
 * trader market skips the bar mission. Each test builds its own sector through host.TestHost and
 * keeps it in the shared field, so the days helper advances that same sector.
 */
package data.scripts;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.RuleBasedInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;

import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBSisterPostChanger;
import data.scripts.campaign.bar.events.CTBStage3ReturnIntel;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The mod's own parts joined where the new game and the mission reach them. */
class ModJoinsTest {
    /**
     * Each test assigns this first, because days() advances whatever sector is stored here.
     */
    SectorAPI sector;

    void days(float n) {
        host.TestHost.days(sector, n);
    }

    /** The player's fleet interacts with the entity. */
    InteractionDialogAPI dialog(SectorEntityToken at) {
        return new InteractionDialogAPI(new RuleBasedInteractionDialogPluginImpl(), at);
    }

    @Test
    void relPlusInTheStrangePlanetsSystemOpensItsReturnIntel() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage2_Heg");
        // the mission's Hegemony line puts its derelict in the strange planet's system
        sector.getPlayerFleet().getFleetData().setFlagship(sector.getPlayerFleet().getFleetData().addFleetMember("ctb_icewalker_standard"));
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 60);
        SectorEntityToken derelict = null;
        // Keeps the last entity in the strange planet's system whose memory flags it as the
        // Hegemony line's derelict.
        for (SectorEntityToken e : CTBModPlugin.getStrangePlanet().getStarSystem().getAllEntities())
            if (e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_Derelict_Heg")) derelict = e;
        // Places the player's fleet at the derelict with no offset, so the dialog below opens
        // there.
        derelict.getStarSystem().spawnFleet(derelict, 0f, 0f, sector.getPlayerFleet());
        host.TestHost.pick(dialog(derelict), "ctb_mission_RelPlus");
        assertEquals(1, sector.getIntelManager().getIntel(CTBStage3ReturnIntel.class).size());
        // The intel must also be a sector script, so it advances with the campaign instead of only
        // sitting in the intel list.
        assertTrue(sector.getScripts().contains(sector.getIntelManager().getIntel(CTBStage3ReturnIntel.class).get(0)));
    }

    @Test
    void theStationsBuiltInOneFrameShareOneSisterPostChanger() throws Exception {
        sector = host.TestHost.modSystem();
        days(1);
        // After one day the runner holds exactly one changer, however many stations were built in
        // that frame.
        assertEquals(1, CjyToolClass.getRunner().getRunnerOfClass(CTBSisterPostChanger.class).size());
    }

    @Test
    void withACtbTraderMarketAtTheNexerelinStartNoBarOffersTheMission() throws Exception {
        sector = host.TestHost.modSystem("nexerelin");
        InteractionDialogAPI bar = new InteractionDialogAPI(new BarCMD(), sector.getEconomy().getMarket("host_market").getPrimaryEntity());
        assertTrue(((BarCMD) bar.getPlugin()).getOffered().stream().noneMatch(e -> e instanceof CTBBarMissionEvent));
        // the sisters are with the traders, as at the mission's end: at her post, Bella's greeting leads to her menu
        days(1);
        InteractionDialogAPI talk = host.TestHost.talkTo(CjyToolClass.getCharaBeta().getPerson());
        // List.copyOf keeps the option map's key order, so this checks the order of Bella's four
        // options as well as which ones appear.
        assertEquals(List.of("ctb_beta_menu", "ctb_beta_hire", "ctb_beta_QBFirst", "ctb_leave"), List.copyOf(talk.getOptionPanel().getOptions().keySet()));
    }
}
