package host;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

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
