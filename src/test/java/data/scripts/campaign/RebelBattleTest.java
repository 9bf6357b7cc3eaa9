/*
 * Runs one fight between the player and a rebel base's guard fleet in which a single guard ship is
 * lost, then checks what the battle's end leaves behind: the rebel manager's progress toward
 * finding the base, the rebel faction's display name, a flag in Beta's memory, and the important
 * intel that is added.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A battle with the rebels, reported as the host reports it. */
class RebelBattleTest {
    @Test
    void aRebelShipLostToThePlayerMakesTheRebelsKnownAndBetaCallsThePlayer() throws Exception {
        SectorAPI sector = host.TestHost.modSystem();
        FactionAPI ember = sector.getFaction("ctb_rebel");
        // Before any battle the rebels show the mod's unknown name.
        assertEquals(CTBModPlugin.EMBER_UNKNOWN_NAME, ember.getDisplayName());
        CTBRebelBaseIntel base = host.TestHost.rebelBase(sector);
        // Fleets tagged neutrino_high are skipped; orElseThrow fails the test if the system holds
        // no other rebel fleet.
        CampaignFleetAPI guards = base.getSystem().getEntities(CampaignFleetAPI.class).stream()
                .filter(f -> "ctb_rebel".equals(f.getFaction().getId()) && !f.hasTag("neutrino_high")).findFirst().orElseThrow();

        FleetMemberAPI lost = guards.getFleetData().getMembersListCopy().get(0);
        // The player's fleet is passed as the winner, with only the first guard ship lost.
        new BattleAPI(List.of(sector.getPlayerFleet()), List.of(guards)).finish(sector.getPlayerFleet(), List.of(lost));

        CTBRebelBaseManager manager = CTBRebelBaseManager.getInstance();
        // a lost ship counts its size (frigate 1 ... capital 4) x 0.2 toward finding the base
        assertEquals(Misc.getSizeNum(lost.getHullSpec().getHullSize()) * 0.2f, manager.findRaidBase, 1e-5f);
        assertFalse(manager.rebelUnknow);
        assertEquals(0.1f, CTBRebelBaseManager.getFindMother(), 1e-6f);
        // Once the rebels are known, their display name changes from the unknown name to
        // "ctb_rebel".
        assertEquals("ctb_rebel", ember.getDisplayName());
        PersonAPI beta = CjyToolClass.getCharaBeta().getPerson();
        assertTrue(beta.getMemoryWithoutUpdate().getBoolean("$CTBBetaCallPlayerForRebelFirst"));
        assertEquals(1, sector.getIntelManager().getIntel(CTBCommonImportantIntel.class).size());
    }
}
