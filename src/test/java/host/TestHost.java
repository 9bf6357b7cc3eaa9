package host;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;

import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarMissionEvent.OptionId;

import org.lwjgl.util.vector.Vector2f;

import java.io.File;
import java.util.function.Consumer;

/** Starts the mod the way HostExample does, for the tests. */
public class TestHost {
    public static CombatEngineAPI combat(String... otherMods) throws Exception {
        var plugin = HostExample.loadMod(new File("."), otherMods);
        // the game always has a sector behind a combat: a new game when no test made one
        if (Global.getSector() == null) HostExample.newGame(plugin);
        return HostExample.startCombat();
    }

    /** The mod loaded and a new game started, as HostExample does. */
    public static SectorAPI campaign(String... otherMods) throws Exception {
        return HostExample.newGame(HostExample.loadMod(new File("."), otherMods));
    }

    /**
     * A new game whose bar mission ends the short way (the Tri-Tachyon contact refused): a year
     * on, the traders' three stations stand at the strange planet, and the sisters run two of them.
     */
    public static SectorAPI pastTheBarMission() throws Exception {
        SectorAPI sector = campaign();
        CTBBarMissionEvent.setEventStage("CTB_Mission_Stage1");
        InteractionDialogAPI dialog = new InteractionDialogAPI(new BarCMD(), sector.getEconomy().getMarket("host_market").getPrimaryEntity());
        pick(dialog, ((BarCMD) dialog.getPlugin()).getOffered().get(0), OptionId.CTB_Stage1_01_Tri, OptionId.CTB_Stage1_02_Tri);
        seconds(sector, 18f);
        pick(dialog, OptionId.CTB_Stage1_02B_Tri, OptionId.CTB_Stage1_02B_Tri_B);
        seconds(sector, 5f);
        pick(dialog, OptionId.CTB_Stage1_02A_TriEnd);
        for (int i = 0; i < 3630; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
        return sector;
    }

    /** Seconds in a dialog: the campaign is paused, only what runs while paused goes on. */
    public static void seconds(SectorAPI sector, float n) {
        sector.setPaused(true);
        for (int i = 0; i < n * 10; i++) sector.advance(0.1f);
        sector.setPaused(false);
    }

    /** The player picks each option in turn; each must be offered. */
    public static void pick(InteractionDialogAPI dialog, Object... options) {
        for (Object o : options) {
            if (!dialog.getOptionPanel().isEnabled(o)) throw new AssertionError(o + " not offered: " + dialog.getOptionPanel().getOptions().keySet());
            dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(o), o);
        }
    }

    /** A new game that builds the mod's system instead of the bar mission: a day on, the sisters run two of its stations' markets. */
    public static SectorAPI modSystem() throws Exception {
        var plugin = HostExample.loadMod(new File("."));
        data.scripts.CTBModPlugin.genSystemInsteadMission = true;
        SectorAPI sector = HostExample.newGame(plugin);
        for (int i = 0; i < 10; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
        return sector;
    }

    public static ShipAPI ship(CombatEngineAPI engine, String variantId) {
        return HostExample.spawn(engine, variantId, 0, new Vector2f());
    }

    /** A ship of the variant after the change to its fleet member's variant, from the player's fleet as HostExample.spawn does. */
    public static ShipAPI ship(CombatEngineAPI engine, String variantId, Consumer<ShipVariantAPI> change) {
        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
        change.accept(member.getVariant());
        Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
        return engine.getFleetManager(0).spawnFleetMember(member, new Vector2f(), 0f, 0f);
    }

    public static ShipAPI module(ShipAPI parent, String hullId) {
        for (ShipAPI m : parent.getChildModulesCopy()) if (m.getHullSpec().getHullId().equals(hullId)) return m;
        throw new AssertionError("no module " + hullId);
    }
}
