package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EmpArcEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;

import data.hullmods.CTBUseErosionAmmo;
import data.hullmods.energycore.CTBEnergyCoreScript;
import data.hullmods.energycore.CTBShieldManager;
import data.libs.CjyToolClass;
import data.scripts.ships.ai.CTBShieldModuleAI;
import data.scripts.weapons.CTBRadarWeaponEveryFrameEffect;
import data.scripts.weapons.ai.CTBErosionBallAI;
import data.scripts.weapons.listeners.CTBRadarWeaponRangeModifier;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.WaveDistortion;
import org.dark.shaders.light.LightShader;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import host.HostExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static host.TestHost.module;
import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

/** The core in combat: the combat data plugin, the energy core and its module shield, the ammo box, erosion ammo and the radar. */
class CoreCombatTest extends host.CombatFrames {

    /** A battle of a new game. */
    void start(String... mods) throws Exception {
        host.TestHost.campaign(mods);
        engine = HostExample.startCombat();
    }

    ShipAPI enemy(String variant, float x) {
        return HostExample.spawn(engine, variant, 1, new Vector2f(x, 0));
    }

    static WeaponAPI weapon(ShipAPI ship, String slot) {
        for (WeaponAPI w : ship.getAllWeapons()) if (w.getSlot().getId().equals(slot)) return w;
        throw new AssertionError("no slot " + slot);
    }

    List<MissileAPI> balls() {
        return engine.getProjectiles().stream().filter(p -> p instanceof MissileAPI && "ctb_erosion_effect_proj".equals(p.getProjectileSpecId()))
                .map(p -> (MissileAPI) p).collect(Collectors.toList());
    }

    static CTBEnergyCoreScript core(ShipAPI ship) {
        return CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
    }

    @Test
    void energyCoreChargesFromDissipationAndPaysForTheFluxItDrains() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_gaecof_standard");
        // half the flux capacity, and no venting
        assertEquals(2000f, ship.getMaxFlux());
        assertEquals(0f, ship.getMutableStats().getVentRateMult().getModifiedValue());
        // a frigate starts at 60% of twice its capacity (4000) and gains half the hull's dissipation (100) a second
        assertEquals(0.6f, core(ship).getEnergyLevel(), 1e-6);
        run(2f);
        assertEquals((2400f + 200f) / 4000f, core(ship).getEnergyLevel(), 1e-3);
        ship.getFluxTracker().increaseFlux(1000f, true);
        float energy0 = core(ship).getEnergyLevel() * 4000f;
        run(1f);
        float energyUsed = energy0 + 100f - core(ship).getEnergyLevel() * 4000f;
        float fluxDrained = 1000f - ship.getFluxTracker().getCurrFlux() - 300f;
        assertTrue(energyUsed > 300f, "energy used " + energyUsed);
        // the core's system, run by its AI, fuels a slot too, which takes a few more
        assertEquals(energyUsed, fluxDrained, 10f);
    }

    @Test
    void theCoresModuleShieldLetsShotsPassUntilRaisedThenTurnsHitsIntoParentFlux() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_gaecof_standard");
        ShipAPI shield = module(ship, "ctb_gaecof_shield_a");
        run(1f / 60f);
        CTBShieldManager manager = core(ship).getShield(false);
        assertEquals(1, manager.getAllShields().size());
        assertTrue(manager.getAllShields().get(0) instanceof CTBShieldModuleAI);
        assertEquals(CollisionClass.NONE, shield.getCollisionClass());
        // what the shield system does
        manager.Toogle(true);
        run(1f / 60f);
        assertEquals(CollisionClass.SHIP, shield.getCollisionClass());
        float hull = shield.getHitpoints();
        engine.applyDamage(shield, shield.getLocation(), 500f, DamageType.KINETIC, 0f, false, false, null);
        // kinetic counts double on shields, at the core shield's 0.8 flux per damage, less the 200 the store holds
        assertEquals(600f, ship.getFluxTracker().getCurrFlux(), 0.01f);
        assertEquals(hull, shield.getHitpoints());
    }

    @Test
    void aRaisedCoreShieldTurnsAScriptsHitWithNoParamIntoStoreAndFlux() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_coreship_shield");
        run(1f / 60f);
        core(ship).getShield(false).Toogle(true);
        run(1f / 60f);
        float hull = ship.getHitpoints(), flux = ship.getFluxTracker().getCurrFlux();
        engine.applyDamage(ship, ship.getLocation(), 1000f, DamageType.ENERGY, 0f, true, false, null);
        run(1f / 60f);
        assertEquals(hull, ship.getHitpoints());
        // 0.8 flux per damage, less the 300 the store holds (a tenth of the 3000 capacity), less a frame's dissipation
        assertEquals(800f - 300f, ship.getFluxTracker().getCurrFlux() - flux, 15f);
    }

    @Test
    void theShieldModuleLeavesTheBattleWithItsParent() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_gaecof_standard");
        ShipAPI shield = module(ship, "ctb_gaecof_shield_a");
        run(0.1f);
        ship.setHitpoints(0f);
        run(0.1f);
        assertFalse(engine.isEntityInPlay(shield));
    }

    @Test
    void ammoBoxPoolsTheRackByAmmoKeyAndTheFactoryRefillsADrawnPool() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_icewalker_standard");
        enemy("ctb_tundrawalker_standard", 5000f);
        float speed = ship.getMaxSpeed();
        run(1f / 60f);
        Map<String, Integer> pool = CjyToolClass.CTBAmmoBoxGetAmmoData(engine, ship.getId());
        // two torpedo launchers share the key ctb_torpedo at half their 4 rounds (at least 3 each); the harpoon goes by its name
        assertEquals(Map.of("ctb_torpedo", 6, "harpoon", 3), pool);
        assertEquals(speed * 0.4f, ship.getMaxSpeed(), 0.01f);
        // what the Icewalker reload deco draws from the box
        CjyToolClass.CTBAmmoBoxGetAmmo(engine, ship.getId(), "ctb_torpedo", 4, true);
        // 120 x CR 0.7 damage points a second make one 1000-damage torpedo in about 12 s
        run(11f);
        assertEquals(2, pool.get("ctb_torpedo"));
        run(1.5f);
        assertEquals(3, pool.get("ctb_torpedo"));
    }

    @Test
    void erosionAmmoStoresTheRacksNeedAndBurstsIntoBallsWhenTheShipDies() throws Exception {
        start();
        // a battle of the campaign: the player's ship loads its racks' need from the fleet's cargo, a round a frame
        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_erosion_ammo", 1000f);
        ShipAPI ship = ship(engine, "ctb_icewalker_standard");
        enemy("ctb_tundrawalker_standard", 5000f);
        run(14f);
        CTBUseErosionAmmo mod = (CTBUseErosionAmmo) Global.getSettings().getHullModSpec("CTBUseErosionAmmo").getEffect();
        // 200 for each torpedo launcher, doubled on an Icewalker
        assertEquals(800, mod.checkAmmo(ship));
        assertEquals(200f, Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("ctb_erosion_ammo"));
        ship.setHitpoints(0f);
        run(1f / 60f);
        // six bursts of 2 to 19 while the 800 last
        assertEquals(6, balls().size());
        assertTrue(balls().stream().allMatch(b -> b.getMissileAI() instanceof CTBErosionBallAI));
    }

    @Test
    void theLargestBallsShotsArcAtTwentyPercent() throws Exception {
        start();
        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_erosion_ammo", 6000f);
        enemy("ctb_tundrawalker_standard", 9000f);
        int[] hits = new int[2];
        for (int i = 0; i < 6; i++) {
            ShipAPI ship = HostExample.spawn(engine, "ctb_icewalker_standard", 0, new Vector2f(0f, i * 1000f));
            // c shots (balls of more than 7) and the 40-damage arcs they send on
            ship.addListener((DamageTakenModifier) (param, target, damage, point, shieldHit) -> {
                if (param instanceof DamagingProjectileAPI p && p.getProjectileSpecId().equals("ctb_erosion_damagec_proj")) hits[0]++;
                else if (param instanceof EmpArcEntityAPI && damage.getDamage() == 40f) hits[1]++;
                return null;
            });
        }
        run(14f);
        engine.getShips().stream().filter(s -> s.getOwner() == 0).forEach(s -> s.setHitpoints(0f));
        run(40f);
        assertTrue(hits[0] > 200 && hits[1] > 0.12f * hits[0] && hits[1] < 0.3f * hits[0], hits[1] + " arcs of " + hits[0]);
    }

    @Test
    void torpedoLaunchersFireAnErosionRoundWhileThePlayerCarriesErosionAmmoWhoseBallRidesWhatItHitsThenBursts() throws Exception {
        // with GraphicsLib; in a new game the player buys enough for one round, 4, and the two launchers fire together
        start("shaderLib");
        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_erosion_ammo", 4f);
        ship(engine, "ctb_icewalker_standard");
        // the empty mother: unarmed, so the icewalker, whose ball the shots are, lives; big enough for the unguided round
        ShipAPI target = enemy("ctb_mother_Empty", 1500f);
        int before = DistortionShader.getDistortions().size();
        var rounds = new LinkedHashSet<MissileAPI>();
        runUntil(() -> {
            for (MissileAPI m : engine.getMissiles()) if (m.getProjectileSpecId().startsWith("ctb_torpedo")) rounds.add(m);
            return !balls().isEmpty();
        }, 6f);
        assertEquals(List.of("ctb_torpedo_erosion_proj", "ctb_torpedo_proj"), rounds.stream().map(MissileAPI::getProjectileSpecId).toList());
        assertEquals(0f, Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("ctb_erosion_ammo"));
        MissileAPI ball = balls().get(0);
        assertTrue(ball.getMissileAI() instanceof CTBErosionBallAI);
        assertEquals(4000f, ball.getDamage().getDamage());
        // the entity checker gives the ball a wave until it bursts
        assertEquals(before + 1, DistortionShader.getDistortions().size());
        WaveDistortion wave = (WaveDistortion) DistortionShader.getDistortions().get(before);
        assertNotEquals(0f, wave.getLifetime());
        rides(ball, target);
        // its target gone (as a ship that leaves the battle), the ball stays; the next ship its shots hit, it rides
        engine.removeEntity(target);
        target = HostExample.spawn(engine, "ctb_mother_Empty", 1, Vector2f.add(ball.getLocation(), new Vector2f(30f, 0f), null));
        List<String> hits = new ArrayList<>();
        target.addListener((DamageTakenModifier) (param, t, damage, point, shieldHit) -> {
            hits.add(param.getClass().getSimpleName() + " " + damage.getDamage());
            return null;
        });
        run(1f);
        rides(ball, target);
        hits.clear();
        // while it rides, a 20-damage erosion shot every 5 frames, whose on-hit now and then arcs for 20 more
        run(4.8f);
        int shots = Collections.frequency(hits, "DamagingProjectileAPI 20.0");
        assertEquals(58, shots, 1);
        assertTrue(Collections.frequency(hits, "EmpArcEntityAPI 20.0") <= shots / 4, hits.toString());
        // at 8 s a size-4 ball shrinks and bursts for 500
        run(1f);
        assertTrue(balls().isEmpty());
        assertTrue(hits.contains("DamagingExplosion 500.0"));
        assertEquals(0f, wave.getLifetime());
    }

    @Test
    void anErosionCannonsBallBurstsWhereItIsOnceItsShipDies() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_bexhed_Standard", v -> v.addWeapon("WS 003", "ctb_eros_cannon"));
        WeaponAPI cannon = weapon(ship, "WS 003");
        for (int i = 0; i < 60 && balls().isEmpty(); i++) {
            cannon.setForceFireOneFrame(true);
            engine.advance(1f / 60f);
        }
        MissileAPI ball = balls().get(0);
        ship.setHitpoints(0f);
        // no more shots of the cannon: the ball shrinks and bursts
        runUntil(() -> !engine.isEntityInPlay(ball), 10f);
    }

    /** The ball keeps its place on the ship through a second of the ship's own flight. */
    void rides(MissileAPI ball, ShipAPI ship) {
        Vector2f at = new Vector2f(ship.getLocation()), offset = CjyToolClass.LocationToOffSet(ship, ball.getLocation());
        run(1f);
        assertTrue(Vector2f.sub(at, ship.getLocation(), null).length() > 10f);
        assertEquals(0f, Vector2f.sub(offset, CjyToolClass.LocationToOffSet(ship, ball.getLocation()), null).length(), 1f);
    }

    @Test
    void radarLendsItsShipsGunsRangeWhileItWorks() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_icewalker_standard");
        enemy("ctb_tundrawalker_standard", 5000f);
        WeaponAPI gun = weapon(ship, "WS 002"), torpedo = weapon(ship, "RELOAD 001");
        assertEquals(800f, gun.getRange());
        run(1f / 60f);
        assertTrue(ship.hasListenerOfClass(CTBRadarWeaponRangeModifier.class));
        assertTrue(engine.getCustomData().get("CTB_RadarFogClear") instanceof CTBRadarWeaponEveryFrameEffect.CTBFogClearEffect);
        assertEquals(900f, gun.getRange(), 1e-3);
        assertEquals(1875f, torpedo.getRange(), 1e-3);
        ship.getFluxTracker().increaseFlux(3000f, false);
        ship.giveCommand(ShipCommand.VENT_FLUX, null, 0);
        run(1f / 60f);
        assertEquals(1500f, torpedo.getRange(), 1e-3);
    }

    @Test
    void decoLightFlashesOnItsSlotsTiming() throws Exception {
        start();
        ShipAPI ship = ship(engine, "ctb_gaecof_standard");
        WeaponAPI light = weapon(ship, "DL 01 05 03");
        // slot "DL 01 05 03": first flash after 1 s, lit 0.5 s then fading for 1 s, every 3 s
        run(0.9f);
        assertEquals(0, light.getAnimation().getFrame());
        run(0.3f);
        assertEquals(1, light.getAnimation().getFrame());
        run(1.5f);
        assertEquals(0, light.getAnimation().getFrame());
        run(1.5f);
        assertEquals(1, light.getAnimation().getFrame());
    }

    @Test
    void chargeSystemShotsGetAMuzzleLightWithGraphicsLib() throws Exception {
        start("shaderLib");
        LightShader.getLights().clear();
        ShipAPI ship = ship(engine, "ctb_gaecof_standard");
        HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(800f, 0f));
        WeaponAPI gun = weapon(ship, "WS 001");
        // the gun, along the ship's facing (up), turns onto the target east for 4 s; the lights so far are the deco light's
        run(4f);
        assertEquals(0f, gun.getCooldownRemaining());
        int lights = LightShader.getLights().size();
        run(0.5f);
        assertTrue(gun.getCooldownRemaining() > 0f);
        assertEquals(lights + 1, LightShader.getLights().size());
    }
}
