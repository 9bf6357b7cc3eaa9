/*
 * Turns special launcher projectiles into combat ships during unpaused frames: advance scans every
 * projectile, picks a spawn routine by a substring of its spec id, and each routine spawns the
 * ship, gives it AI or launcher bookkeeping and removes the projectile. A projectile a routine
 * leaves in place, such as a repair-drone missile not yet armed or a fighter shot whose launcher
 * reports no runway, is checked again the next frame. Once combat is over it drops
 * "CTBProjectileForce" from CjyToolClass custom data and spawns nothing.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

import data.libs.CjyToolClass;
import data.scripts.impl.CTBGenericDroneLauncher;
import data.scripts.ships.ai.CTBRepairDroneAI;
import data.scripts.ships.ai.CTBTwilightDecoCoverAI;
import data.scripts.weapons.CTBFighterLauncherManagerEveryFrame;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CTBCommonProjSpawner {
    public void advance(float amount, CombatEngineAPI engine, CTBCombatDataPlugin dataplugin){
        OUT:
        {
            if(engine == null||engine.isPaused()){
                break OUT;
            }
            if(engine.isCombatOver()){
                CjyToolClass.getCustomData().remove("CTBProjectileForce");
                break OUT;
            }
            List<DamagingProjectileAPI> projs = engine.getProjectiles();
            for(DamagingProjectileAPI projectile:projs){
                if(projectile == null)continue;
                String projectileID = projectile.getProjectileSpecId();
                if(projectileID == null)continue;

                // Ids are matched with contains, so ctb_rdrone_projectile_a also takes this first
                // branch and the routine picks the variant; the order of these tests decides which
                // routine an id that matches several reaches.
                if(projectileID.contains("ctb_rdrone_projectile")){
                    SpawnRepairDrone(projectile.getSource(), engine, projectile);
                }else if(projectileID.contains("ctb_carrier_l_projectile")){
                    SpawnScorpionFighter(projectile.getSource(), engine, projectile);
                }else if(projectileID.contains("ctb_deco_twilight_shipcover_proj")){
                    SpawnTwilightCover(engine,projectile);
                }else if(projectileID.contains("new missile id")){
                }
            }
        }
    }

    /**
     * A missile is converted only after 0.5 seconds have elapsed, once armed and if it has dealt
     * no damage; otherwise it stays and is checked again next frame.
     */
    private void SpawnRepairDrone(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile){
        if(!(projectile instanceof MissileAPI))return;
        MissileAPI missile = (MissileAPI)projectile;
        if(missile.getElapsed()<0.5F)return;
        if(!missile.isArmed())return;
        WeaponAPI weapon = missile.getWeapon();
        if(missile.didDamage())return;
         String ship_name = "ctb_r_drone_Standard";
        // The _a missile spawns the second drone variant and gets a tighter leash below.
        if(missile.getProjectileSpecId().contains("ctb_rdrone_projectile_a")){
            ship_name = "ctb_r_drone2_Standard";
        }
            ShipAPI drone = CjyToolClass.SpawnDroneInCombat(ship_name, missile.getOwner(), ship, engine, missile.getLocation(), missile.getFacing());
            drone.setCollisionClass(CollisionClass.FIGHTER);
            drone.getVelocity().set(missile.getVelocity());
            drone.setAngularVelocity(missile.getAngularVelocity());
            CTBRepairDroneAI newai = new CTBRepairDroneAI(drone);
            newai.setNewTargetShip(ship);
            newai.setLife(180F);
            newai.setNewLauncher(weapon);
            if(missile.getProjectileSpecId().contains("ctb_rdrone_projectile_a")){
                // The leash is a fraction of the source ship's shield radius, shield or not: a
                // radius of 200 gives 70 for the _a drone and 100 for the standard one.
                newai.setMaxDistance(ship.getShieldRadiusEvenIfNoShield()*0.35F);
            }else newai.setMaxDistance(ship.getShieldRadiusEvenIfNoShield()*0.5F);
            drone.setShipAI(newai);
            ((CTBGenericDroneLauncher)weapon.getEffectPlugin()).addChild(drone, newai);
            
            // Removing the missile keeps it from spawning another drone next frame.
            engine.removeEntity(missile);
    }

    private void SpawnScorpionFighter(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile){
            WeaponAPI weapon = projectile.getWeapon();
            projectile.getLocation();
            // The launching weapon's effect plugin is cast to the fighter launcher manager, which
            // supplies the runway and records the launch.
            CTBFighterLauncherManagerEveryFrame ctr = (CTBFighterLauncherManagerEveryFrame)weapon.getEffectPlugin();
            WeaponAPI rw = ctr.getRunway();
            // Without a runway the manager is told the launch failed with 1F, and the projectile
            // stays in play.
            if(rw == null){
                ctr.LaunchFailed(1F);
                return;
            }
            Vector2f rw_loc = rw.getLocation();
            String ship_name = "ctb_scorpion_Standard";
            if(weapon.getShip().getVariant().getHullMods().contains("CTBUseErosionAmmo"))ship_name = "ctb_scorpion_Standard2";
            // The fleet's deployment-message setting is saved, forced on for the spawn and
            // restored afterwards, so the fighter appears without a message and the prior setting
            // is kept.
            boolean supress = engine.getFleetManager(ship.getOwner()).isSuppressDeploymentMessages();
            engine.getFleetManager(ship.getOwner()).setSuppressDeploymentMessages(true);
            // The fighter spawns at the runway's location, not the projectile's, but uses the
            // projectile's facing.
            ShipAPI fighter = CjyToolClass.SpawnShipInCombat(ship_name, FleetMemberType.SHIP, projectile.getOwner(), ship, engine, rw_loc, projectile.getFacing());
            fighter.setCollisionClass(CollisionClass.FIGHTER);
            fighter.setInvalidTransferCommandTarget(true);
            CjyToolClass.setQueenBeeToScorpion(ship, fighter);
            ctr.regist(rw, fighter);
            engine.removeEntity(projectile);
            engine.getFleetManager(ship.getOwner()).setSuppressDeploymentMessages(supress);
    }

    private void SpawnTwilightCover(CombatEngineAPI engine, DamagingProjectileAPI projectile){
        String shipName = "ctb_d_shipcov_Standard";
        // The cover spawns as soon as its projectile is seen, with no arming or elapsed-time
        // check.
        ShipAPI ship = CjyToolClass.SpawnDroneInCombat(shipName, projectile.getOwner(), projectile.getSource(), engine, projectile.getLocation(), projectile.getFacing());
        CTBTwilightDecoCoverAI ai = new CTBTwilightDecoCoverAI(ship);
        ship.setShipAI(ai);
        ship.getVelocity().set(projectile.getVelocity());
        // Angular velocity comes from the source ship, while linear velocity was copied from the
        // projectile.
        ship.setAngularVelocity(projectile.getSource().getAngularVelocity());
        ship.setCollisionClass(CollisionClass.FIGHTER);
        engine.removeEntity(projectile);
    }
}
