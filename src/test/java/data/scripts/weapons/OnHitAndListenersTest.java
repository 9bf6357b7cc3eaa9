package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import data.scripts.CTBModPlugin;
import data.scripts.weapons.listeners.CTBWeaponAmmoSelectListener;
import data.scripts.weapons.render.CTBNegativeExplosionVisual;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static data.scripts.weapons.WeaponEffectsTest.weapon;
import static org.junit.jupiter.api.Assertions.*;

/** On-hit, on-fire, beam and proximity effects and the combat listeners, through ships that mount their weapons. */
class OnHitAndListenersTest extends host.CombatFrames {

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    ShipAPI enemy(String variant, float x, float facing) {
        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant);
        return engine.getFleetManager(1).spawnFleetMember(member, new Vector2f(x, 0f), facing, 0f);
    }

    /** The shooter at the origin facing east, toward its targets, as the host deploys a member of the player's fleet. */
    ShipAPI shooter(String weapon) {
        return host.TestHost.ship(engine, "ctb_icewalker_erosion", v -> v.addWeapon("WS 002", weapon));
    }

    static float health(ShipAPI s) {
        return s.getArmor() + s.getHitpoints();
    }

    /** The same, with something done before each frame. */
    void runUntil(BooleanSupplier done, float seconds, Runnable eachFrame) {
        for (int i = 0; i < Math.round(seconds * 60) && !done.getAsBoolean(); i++) {
            eachFrame.run();
            engine.advance(1f / 60f);
        }
        assertTrue(done.getAsBoolean(), "not within " + seconds + " s");
    }

    List<DamagingProjectileAPI> shots(String specId) {
        return engine.getProjectiles().stream().filter(p -> specId.equals(p.getProjectileSpecId())).toList();
    }

    ShipAPI shieldedTarget() {
        ShipAPI target = enemy("ctb_dash_standard", 600f, 180f);
        // no pilot: it holds still and never dashes
        target.setShipAI(null);
        target.getShield().toggleOn();
        return target;
    }

    @Test
    void apRoundPiercesArmourForTwiceItsDamageAndGoesOnInside() {
        shooter("ctb_apgun");
        ShipAPI target = enemy("ctb_dash_standard", 600f, 180f);
        float before = health(target);
        runUntil(() -> health(target) < before, 2f);
        // the shot's 100, then twice it as kinetic (split kinetic and HE on a critical)
        assertEquals(before - 300f, health(target), 0.5f);
        // the round going on inside hits the hull behind the armour
        runUntil(() -> health(target) < before - 300f, 0.2f);
    }

    @Test
    void irMissileFiredByItsLauncherAddsAQuarterOfItsDamageAsHighExplosiveOnAHullHit() {
        ShipAPI ship = host.TestHost.ship(engine, "ctb_icewalker_ir", v -> {});
        WeaponAPI ir = weapon(ship, "ctb_irmissile");
        ShipAPI target = enemy("ctb_dash_standard", 1000f, 180f);
        runUntil(() -> ship.getShipTarget() == target, 1f);
        float before = health(target);
        runUntil(() -> !shots("ctb_irgm_proj").isEmpty(), 1f, () -> ir.setForceFireOneFrame(true));
        assertEquals(true, shots("ctb_irgm_proj").get(0).getCustomData().get("CTBHydraOnhit"));
        runUntil(() -> health(target) < before, 6f);
        // the missile's 400, and a quarter of it as high explosive from the on-hit
        assertEquals(before - 500f, health(target), 0.5f);
    }

    @Test
    void chainCannonShotBecomesFourShellsOfItsAmmoCycle() {
        ShipAPI gun = shooter("ctb_chain_dualac");
        enemy("ctb_gaecof_Standard", 900f, 180f);
        runUntil(() -> !engine.getProjectiles().isEmpty(), 1f);
        assertEquals(List.of("ctb_chain_ac_Sabot", "ctb_chain_ac_HE", "ctb_chain_ac_Sabot", "ctb_chain_ac_Fragment"),
                engine.getProjectiles().stream().map(DamagingProjectileAPI::getProjectileSpecId).toList());
        assertTrue(shots("ctb_chain_ac_Sabot").stream().allMatch(p -> p.getCustomData().containsKey("CTBAPData")));
        assertTrue(gun.hasListenerOfClass(CTBAPOnhitV2.class));
    }

    @Test
    void sabotPenetratesForAThirdThenTheRoundInsideHitsTheHullBehindTheArmourAndKnocksOutTheWeaponThere() {
        ShipAPI gunner = shooter("ctb_chain_dualac");
        ShipAPI target = enemy("ctb_icewalker_standard", 600f, 180f);
        List<String> hits = new ArrayList<>();
        target.addListener((DamageTakenModifier) (param, t, damage, point, shieldHit) -> {
            if (param instanceof DamagingProjectileAPI p) hits.add(p.getProjectileSpecId() + " " + damage.getModifier().getModifiedValue());
            return null;
        });
        runUntil(() -> hits.stream().anyMatch(h -> h.startsWith("ctb_chain_Ricochet")), 1f);
        // a penetrating Sabot keeps 30% of its hit; the shells ahead of it are not AP rounds
        assertTrue(hits.contains("ctb_chain_ac_Sabot 0.3"), hits.toString());
        // the round inside deals its damage2 share (0.5, rolled 0.75..1.25) as a hit, the rest straight off the hull
        float inside = Float.parseFloat(hits.get(hits.size() - 1).split(" ")[1]);
        assertTrue(inside >= 0.375f && inside <= 0.625f, hits.toString());
        // each round inside adds its critical to the mount it lands by, until the mount's 1.5 is passed
        WeaponAPI gun = weapon(target, "ctb_chain_ac");
        runUntil(gun::isDisabled, 1f);
        // repaired, it is knocked out again once its record has decayed (the shooter kept whole to go on firing)
        gun.repair();
        runUntil(gun::isDisabled, 40f, () -> gunner.setHitpoints(gunner.getMaxHitpoints()));
    }

    @Test
    void sabotTakesAnHSIShieldAsAShieldUntilHitsBringItDown() {
        shooter("ctb_chain_dualac");
        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_gaecof_Standard");
        member.getVariant().addMod("HSI_Halo");
        ShipAPI target = engine.getFleetManager(1).spawnFleetMember(member, new Vector2f(600f, 0f), 180f, 0f);
        List<String> hits = new ArrayList<>();
        target.addListener((DamageTakenModifier) (param, t, damage, point, shieldHit) -> {
            if (param instanceof DamagingProjectileAPI p) hits.add(p.getProjectileSpecId() + " " + damage.getModifier().getModifiedValue());
            return null;
        });
        runUntil(() -> hits.stream().anyMatch(h -> h.startsWith("ctb_chain_ac_Sabot")), 1f);
        run(0.3f);
        // whole, with no round going on inside
        assertTrue(hits.contains("ctb_chain_ac_Sabot 1.0"), hits.toString());
        assertTrue(hits.stream().noneMatch(h -> h.startsWith("ctb_chain_Ricochet")), hits.toString());
        // once the shells have spent its strength, a sabot goes in
        runUntil(() -> hits.stream().anyMatch(h -> h.startsWith("ctb_chain_Ricochet")), 25f);
    }

    @Test
    void ammoKeyCyclesTheCannonsAmmoAndItsShellsFollowOneShotLater() {
        ShipAPI ship = shooter("ctb_cannon_DT");
        // flown by hand, so the key counts
        ship.setShipAI(null);
        enemy("ctb_gaecof_Standard", 600f, 180f);
        // three presses, the last held down: each press counts once
        for (int i = 0; i < 3; i++) {
            Keyboard.setKeyDown(CTBModPlugin.cannonAmmoSelectKey, true);
            run(i == 2 ? 0.2f : 1f / 60f);
            Keyboard.setKeyDown(CTBModPlugin.cannonAmmoSelectKey, false);
            run(1f / 60f);
        }
        WeaponAPI cannon = weapon(ship, "ctb_cannon_DT");
        assertEquals("AAHE", CTBWeaponAmmoSelectListener.getInstance(ship, false).getType(cannon));
        // the first shot's own pick fires with the second shot; the third is the chosen ammo
        run(1f);
        assertTrue(shots("ctb_cannon_AAHE").isEmpty());
        run(1f);
        assertEquals(1, shots("ctb_cannon_AAHE").size());
    }

    @Test
    void cannonFiresAShellPickedByArmourAtAShipWithNoArmour() {
        shooter("ctb_cannon_DT");
        ShipAPI target = enemy("ctb_d_shipcov_Standard", 600f, 180f);
        target.setShipAI(null);
        // its first shell is picked by armour, which a zero maximum must not turn into no pick
        runUntil(() -> !engine.getProjectiles().isEmpty(), 2f);
        assertTrue(engine.getProjectiles().get(0).getProjectileSpecId().matches("ctb_cannon_(AP|HE)"));
    }

    @Test
    void plasmaOnAShieldAddsHalfItsDamageAndEmpAsSoftFlux() {
        shooter("ctb_chargesys_aa");
        ShipAPI target = shieldedTarget();
        runUntil(() -> target.getCurrFlux() > 0f, 2f);
        // 200 hard from the shot, (200 + 100 EMP) / 2 soft from the effect
        assertEquals(350f, target.getCurrFlux(), 0.01f);
        assertEquals(200f, target.getFluxTracker().getHardFlux(), 0.01f);
    }

    @Test
    void erosionShotOnAShieldSendsTenEnergyAfterItOnce() {
        shooter("ctb_erosiongun");
        ShipAPI target = shieldedTarget();
        List<Float> hits = new ArrayList<>();
        target.addListener((DamageTakenModifier) (param, t, damage, point, shieldHit) -> {
            if (shieldHit) hits.add(damage.getDamage() * damage.getModifier().getModifiedValue());
            return null;
        });
        runUntil(() -> hits.size() == 2, 2f);
        run(0.3f);
        // the carrier shot deals its 1 × 10; its own on-hit finds no stored damage and adds none
        assertEquals(List.of(100f, 10f), hits);
    }

    @Test
    void hugeBeamAddsHighExplosiveEveryTenthOfASecondOnHeavyArmour() {
        shooter("ctb_hugebeam");
        ShipAPI target = enemy("ctb_icewalker_bare", 600f, 180f);
        runUntil(() -> health(target) < target.getMaxHitpoints() + 800f, 1f);
        float before = health(target);
        run(1f);
        // 100 per second from the beam, 5 more each 0.1 s on 800 armour
        assertEquals(150f, before - health(target), 5.5f);
    }

    @Test
    void empFlakFuseDealsItsEmpToEnemiesInTheBlast() {
        shooter("ctb_empflak");
        ShipAPI target = enemy("ctb_gaecof_Standard", 600f, 180f);
        List<Float> emp = new ArrayList<>();
        target.addListener((DamageListener) (source, t, result) -> emp.add(result.getEmpDamage()));
        float before = health(target);
        runUntil(() -> health(target) < before, 2f);
        // the explosion's 100 (the shot's damage, full in the core) and 1 energy carrying the EMP
        assertEquals(before - 101f, health(target), 0.01f);
        assertTrue(emp.contains(300f), "EMP " + emp);
    }

    @Test
    void empFlakGoesOffAtAnEnemyMissileAndHitsItWithItsEmp() {
        ShipAPI ship = shooter("ctb_empflak");
        ShipAPI enemy = enemy("ctb_icewalker_hydra", 1200f, 180f);
        List<Vector2f> hit = new ArrayList<>();
        ship.addListener((DamageDealtModifier) (param, target, damage, point, shieldHit) -> {
            if (target instanceof MissileAPI && damage.getDamage() == 300f) hit.add(new Vector2f(point));
            return null;
        });
        runUntil(() -> !hit.isEmpty(), 5f);
        // a missile on its way in, far beyond fuse range and blast of its ship, sets the shell off and takes the EMP as its damage
        assertTrue(Vector2f.sub(hit.get(0), enemy.getLocation(), null).length() > enemy.getCollisionRadius() + 150f, "at " + hit.get(0));
    }

    @Test
    void ramBladeShipTakesAnExplosionAwayFromItsBladeInFull() {
        ShipAPI ship = host.TestHost.ship(engine, "ctb_icewalker2_combine", v -> {});
        ShipAPI enemy = enemy("ctb_icewalker_bare", 5000f, 180f);
        // a frame for the blade, 100 ahead of the centre, to join its ship's collision listener
        run(1f / 60f);
        float before = health(ship);
        engine.spawnDamagingExplosion(new DamagingExplosionSpec(0f, 50f, 50f, 100f, 100f, CollisionClass.PROJECTILE_NO_FF,
                CollisionClass.PROJECTILE_FIGHTER, 0f, 0f, 0f, 0, Color.WHITE, Color.WHITE), enemy, ship.getLocation());
        assertEquals(100f, before - health(ship), 0.5f);
    }

    @Test
    void erosionFuseLeavesARiftSizedByItsDamageLevelThatFades() {
        enemy("ctb_gaecof_Standard", 0f, 180f);
        engine.spawnProjectile(null, null, "ctb_erosion_damage3", new Vector2f(-60f, 0f), 0f, null);
        runUntil(() -> engine.getLayeredRenderingPlugins().stream().anyMatch(p -> p instanceof CTBNegativeExplosionVisual), 0.5f);
        CTBNegativeExplosionVisual rift = (CTBNegativeExplosionVisual) engine.getLayeredRenderingPlugins().stream()
                .filter(p -> p instanceof CTBNegativeExplosionVisual).findFirst().get();
        // radius 18 and thickness 13
        assertEquals(31f, rift.getRenderRadius());
        run(1.2f);
        assertFalse(engine.getLayeredRenderingPlugins().contains(rift));
    }
}
