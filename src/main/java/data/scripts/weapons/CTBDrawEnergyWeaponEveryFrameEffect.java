/*
 * Runs a charged energy weapon that spends fuel from the ship's energy core script. advance keeps
 * a single round: while it is empty, advance draws fuel until 20 units reload it, and when
 * charging begins it spawns a particle and a chargManager that pulls up to 100 more units while
 * the charge lasts. onFire hands that fuel to the projectile through chargManager.fire. A dropping
 * charge level refunds the fuel through shootFailed, and the manager's own advance calls explode
 * if the ship dies mid-charge. onHit replaces the projectile with an erosion projectile sized by
 * the carried fuel.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.everyframe.particle.CTBScaleParticle;

import java.awt.Color;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBDrawEnergyWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin, OnHitEffectPlugin {

    /**
     * Charge level from the previous frame; comparing against it separates a rising charge from an
     * aborted one.
     */
    float chargeLevelRecorder = 0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) return;

        ShipAPI ship = weapon.getShip();
        if (!ship.isAlive()) return;

        // Without an energy core script the weapon is held from firing and nothing else runs this
        // frame.
        CTBEnergyCoreScript script = CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
        if (script == null) {
            weapon.setForceNoFireOneFrame(true);
            return;
        }
        // Low core output or an empty round blocks firing for this frame, but the reload below
        // still proceeds.
        if (script.getOutputPow() < 10 || ammo == 0) {
            weapon.setForceNoFireOneFrame(true);
        }

        // A charge starts once per shot, only when there is no manager yet, the charge level is
        // rising, a round is loaded and no cooldown is left. The particle is registered under a
        // fresh id.
        if (charge == null && weapon.getChargeLevel() > chargeLevelRecorder && ammo > 0 && weapon.getCooldownRemaining() == 0) {
            CTBScaleParticle particle = new CTBScaleParticle(sprites, weapon.getFirePoint(0), weapon.getShip(),
                    new IntervalUtil(0.05f, 0.05f), new Vector2f(200, 200), new Vector2f(-200, -200),
                    CombatEngineLayers.PHASED_SHIPS_LAYER, 3, weapon.getCurrAngle(),
                    colors, new Vector2f(-15, 15), 0.5f, 0.4f, 0.0f, 1.0f, true);

            CjyToolClass.getCombatDataPlugin().addCTBCombatData("CTBScaleParticle" + CjyToolClass.genCombatDataID(), particle);

            // The manager registers itself as combat data in its constructor and then draws fuel
            // every frame until fire, shootFailed or explode marks it for removal.
            charge = new chargManager(weapon, particle);
        }

        // onFire clears charge, so a level that falls while a manager still exists means the
        // charge stopped without a shot, and the drawn fuel is refunded.
        if (charge != null && weapon.getChargeLevel() < chargeLevelRecorder) {
            charge.shootFailed();
            charge = null;
        }
        chargeLevelRecorder = weapon.getChargeLevel();

        // The reload draws at most the frame time in fuel per frame, so a full 20-unit reload
        // takes at least 20 seconds. Cooldown is pinned at 0.5 so the weapon stays unready while
        // empty.
        if (ammo == 0) {
            float remaining = 20 - reloading;
            float fuel = script.drawFuel(Math.min(remaining, amount));
            weapon.setRemainingCooldownTo(0.5f);
            reloading += fuel;
            if (reloading >= 20) {
                reloading = 0;
                ammo++;
            }
        }
    }

    /**
     * Starts at 0, so the first round must be reloaded before the weapon can fire; onFire takes it
     * back to 0.
     */
    int ammo = 0;
    float reloading = 0;
    chargManager charge = null;

    private static final WeightedRandomPicker<String> sprites = new WeightedRandomPicker<>();

    static {
        sprites.add("graphics/fx/ctb_scale_particle1.png");
        sprites.add("graphics/fx/ctb_scale_particle2.png");
        sprites.add("graphics/fx/ctb_scale_particle3.png");
        sprites.add("graphics/fx/ctb_scale_particle4.png");
        sprites.add("graphics/fx/ctb_scale_particle5.png");
        sprites.add("graphics/fx/ctb_scale_particle6.png");
        sprites.add("graphics/fx/ctb_scale_particle7.png");
    }

    private static final WeightedRandomPicker<Color> colors = new WeightedRandomPicker<>();

    static {
        colors.add(new Color(255, 50, 50, 255));
        colors.add(new Color(255, 80, 50, 255));
        colors.add(new Color(255, 100, 50, 255));
        colors.add(new Color(255, 120, 50, 255));
        colors.add(new Color(255, 50, 80, 255));
        colors.add(new Color(255, 50, 100, 255));
        colors.add(new Color(255, 50, 120, 255));
    }

    /**
     * Spends the round and passes the charged fuel to the projectile; clearing charge lets the
     * next charge start.
     */
    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        ammo--;
        charge.fire(projectile, engine);
        charge = null;
    }

    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        String ballid = "ctb_erosion_damage2";
        int size = 1;
        if (projectile.getCustomData().containsKey("CTBDrawEnergyWeaponFuelCarry")) {
            float fuel = (Float) projectile.getCustomData().get("CTBDrawEnergyWeaponFuelCarry");
            // Integer math: 100 fuel gives 200 / 25 = 8 and the largest ball, 60 fuel gives 120 /
            // 25 = 4 and damage5, and under 25 fuel gives 0 or 1 and keeps damage2; projectiles
            // with no fuel data keep size 1.
            size = ((int) fuel) * 2 / 25;
            if (size >= 7) {
                ballid = "ctb_erosion_damage8";
            } else if (size >= 6) {
                ballid = "ctb_erosion_damage7";
            } else if (size >= 5) {
                ballid = "ctb_erosion_damage6";
            } else if (size >= 4) {
                ballid = "ctb_erosion_damage5";
            } else if (size >= 3) {
                ballid = "ctb_erosion_damage4";
            } else if (size >= 2) {
                ballid = "ctb_erosion_damage3";
            }

        }

        // The erosion ball takes the source ship's missile damage modifiers and stores size under
        // ExpRaidus. It replaces the original projectile, which is removed.
        DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(projectile.getSource(), null, ballid,
                projectile.getLocation(), 0, projectile.getVelocity());
        engine.applyDamageModifiersToSpawnedProjectileWithNullWeapon(projectile.getSource(), WeaponAPI.WeaponType.MISSILE,
                false, proj2.getDamage());
        proj2.setOwner(100);
        proj2.setCustomData("ExpRaidus", size);
        engine.removeEntity(projectile);
    }

    /**
     * Tracks one charge, registered under the ship id plus slot id. It accumulates drawedFuel and
     * ends when fire, shootFailed or explode sets shouldRemove.
     */
    private static class chargManager implements CTBCombatDataPlugin.CTBCombatData {
        final WeaponAPI weapon;
        final ShipAPI ship;
        final CTBScaleParticle particle;

        public chargManager(WeaponAPI weapon, CTBScaleParticle particle) {
            this.weapon = weapon;
            this.ship = weapon.getShip();
            this.particle = particle;
            String id = ship.getId() + weapon.getSlot().getId() + "CTBDrawEnergyWeaponEveryFrameEffectChargeManager";
            CjyToolClass.getCombatDataPlugin().addCTBCombatData(id, this);
        }

        boolean shouldRemove = false;

        public void fire(DamagingProjectileAPI projectile, CombatEngineAPI engine) {
            shouldRemove = true;
            projectile.setCustomData("CTBDrawEnergyWeaponFuelCarry", drawedFuel);
            projectile.setCustomData("CTBEroDamage", 0.001f);

            // Above 40 fuel, each pass spawns one visual arc and one shield-piercing arc, one pass
            // per 20 units: 100 fuel gives 5 pairs, and 50 gives 3 because i is compared with 2.5.
            if (drawedFuel > 40) {
                Vector2f point = projectile.getLocation();
                for (int i = 0; i < drawedFuel / 20; i++) {
                    engine.spawnEmpArcVisual(point, ship, MathUtils.getRandomPointInCircle(point, 10 + Misc.random.nextInt(25)), ship,
                            3, Color.red, Color.white);
                    engine.spawnEmpArcPierceShields(null, point, ship, ship,
                            DamageType.ENERGY, 20, 5, projectile.getEmpAmount() * 10, "tachyon_lance_emp_impact",
                            3, Color.red, Color.white);
                }
            }
            CTBCommonAmmoOnFire.addAPOnhitV2(ship);
            // The count passed to addWave grows by one per 25 fuel: 100 fuel gives 5 + 4 = 9.
            CTBCombatEntityChecker.getInstance().addWave(projectile, 5+ (int) (drawedFuel / 25), 100, true);
            particle.fade(true);
        }

        /**
         * Returns every unit drawn so far to the core, so an aborted charge costs no fuel.
         */
        public void shootFailed() {
            particle.fade(false);
            CTBEnergyCoreScript script = CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
            script.fuelReturn(drawedFuel);
            shouldRemove = true;
        }

        /**
         * Runs when the ship dies mid-charge. With more than 40 fuel it drops an erosion ball at
         * the fire point, sized by the same table as onHit.
         */
        public void explode() {
            shouldRemove = true;
            if (drawedFuel > 40) {
                int size = ((int) drawedFuel) * 2 / 25;
                String ballid = "ctb_erosion_damage2";

                if (size >= 7) {
                    ballid = "ctb_erosion_damage8";
                } else if (size >= 6) {
                    ballid = "ctb_erosion_damage7";
                } else if (size >= 5) {
                    ballid = "ctb_erosion_damage6";
                } else if (size >= 4) {
                    ballid = "ctb_erosion_damage5";
                } else if (size >= 3) {
                    ballid = "ctb_erosion_damage4";
                } else if (size >= 2) {
                    ballid = "ctb_erosion_damage3";
                }

                DamagingProjectileAPI proj2 = (DamagingProjectileAPI) Global.getCombatEngine().spawnProjectile(ship, null, ballid,
                        weapon.getFirePoint(0), 0, weapon.getShip().getVelocity());
                Global.getCombatEngine().applyDamageModifiersToSpawnedProjectileWithNullWeapon(ship, WeaponAPI.WeaponType.MISSILE,
                        false, proj2.getDamage());
                proj2.setOwner(100);
                proj2.setCustomData("ExpRaidus", size);
            }
        }

        float drawedFuel = 0;

        /**
         * The glow is set before the death check. Fuel is then drawn at up to 30 units per second
         * until 100 are held, so a full charge takes about 3.3 seconds.
         */
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (shouldRemove) return;

            weapon.setGlowAmount(1, Color.white);
            if (!ship.isAlive()) {
                explode();
                return;
            }

            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine.isPaused()) return;

            CTBEnergyCoreScript script = CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
            script.stopAddFuel(4);
            if (drawedFuel < 100) {
                float remaining = 100 - drawedFuel;
                float fuel = script.drawFuel(Math.min(remaining, 30 * amount));
                drawedFuel += fuel;
            }
        }

        @Override
        public boolean shouldRemove() {
            return shouldRemove;
        }

        @Override
        public void remove() {
        }
    }
}
