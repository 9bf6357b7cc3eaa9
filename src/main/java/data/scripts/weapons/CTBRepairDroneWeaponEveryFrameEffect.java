/*
 * Performs a repair drone's work one step per shot. An outside caller picks the job with SetArmor,
 * SetEngine or SetWeapon, which store the mode, the target part and the ship being repaired. Each
 * onFire call raises canrepair, so the next advance runs one step of that job. Armor jobs finish
 * in one step, restoring armor in one cell and some hull. Weapon and engine jobs add health each
 * step and fully repair the part after three steps or on reaching the cap. A finished job calls
 * ClearAction, which drops the mode to NOTHING, so later shots do nothing until a new job is set.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI.ShipEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.ships.ai.CTBRepairDroneAI.REPAIRMode;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

public class CTBRepairDroneWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin {
    //状态量
    private ShipAPI parent = null;
    /**
     * Steps done on the current weapon or engine job; ClearAction resets it to 0.
     */
    private int reptime = 0;
    /**
     * Armor cell as {x, y} indices into parent's armor grid, read only in ARMOR mode.
     */
    private int[] TargetArmorCell = null;
    private ShipEngineAPI TargetEngine = null;
    private WeaponAPI TargetWeapon = null;
    /**
     * Selects which target advance acts on; with NOTHING, shots have no effect.
     */
    private REPAIRMode RMode = REPAIRMode.NOTHING;
    /**
     * Raised by onFire through Repairing and lowered after each repair step.
     */
    private boolean canrepair = false;
    private final String repairsound = "ctb_teslaattack";
    //方法
    public void ClearAction(){
        this.RMode = REPAIRMode.NOTHING;
        this.TargetWeapon = null;
        this.TargetEngine = null;
        this.TargetArmorCell = null;
        this.reptime = 0;
    }
    /**
     * Starts an armor job on one cell, or cancels the job if any argument is null. Other target
     * fields are left as they are, since the mode decides which one is read.
     */
    public void SetArmor(REPAIRMode mode, int[] cell, ShipAPI target){
        if (mode == null || cell == null || target == null){
            this.ClearAction();
            return;
        }
        this.RMode = mode;
        this.TargetArmorCell = cell;
        this.parent = target;
    }
    public void SetEngine(REPAIRMode mode, ShipEngineAPI engine, ShipAPI target){
        if (mode == null || engine == null || target == null){
            this.ClearAction();
            return;
        }
        this.RMode = mode;
        this.TargetEngine = engine;
        this.parent = target;
    }
    public void SetWeapon(REPAIRMode mode, WeaponAPI Weapon, ShipAPI target){
        if (mode == null || Weapon == null || target == null){
            this.ClearAction();
            return;
        }
        this.RMode = mode;
        this.TargetWeapon = Weapon;
        this.parent = target;
    }
    /**
     * Draws an arc with zero damage and zero EMP from the location to a random point up to 10
     * units away, playing the repair sound; it only gives a visual and a sound.
     */
    public void ApplySpark(Vector2f location, CombatEngineAPI engine, ShipAPI ship){
        engine.spawnEmpArc(ship, location, null,
                new SimpleEntity(MathUtils.getRandomPointInCircle(location, (float)(Math.random()*10f))),
                DamageType.ENERGY,
                0f, // damage
                0f, // emp
                10f, // max range
                repairsound, // Sound
                20f, // thickness
                Color.blue,
                Color.white
        );
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null)return;
        if (engine.isPaused())return;

        // Sets the spec flag so the drone's weapon draws above other weapons; later frames skip
        // the call once it is set.
        if (!weapon.getSpec().isRenderAboveAllWeapons())weapon.getSpec().setRenderAboveAllWeapons(true);

        // Each step consumes the flag, so one shot is one step.
        if (!this.canrepair)return;

        // Armor step example: a destroyer (base 3) with 10 damage per shot gives heal 30 and
        // armorBoost 40. With now 40 of max 100, heal becomes (int)(30*0.6) = 18 and the cell
        // rises to 80.
        if (RMode == REPAIRMode.ARMOR){
            //维修的量,护甲越高护甲的维修量越少，按整个东西的伤害的xx%算
            ShipAPI.HullSize hull = this.parent.getHullSize();
            // Base hull heal is 3, 4 or 5 for destroyers, cruisers and capitals and 2 for any
            // other size, then multiplied by the weapon's per-shot damage.
            float heal = 2f;
            if (hull == ShipAPI.HullSize.CAPITAL_SHIP){
                heal = 5f;
            } else if(hull == ShipAPI.HullSize.CRUISER){
                heal = 4f;
            } else if (hull == ShipAPI.HullSize.DESTROYER){
                heal = 3f;
            }
            heal *=weapon.getSpec().getDerivedStats().getDamagePerShot();

            float armorBoost = weapon.getSpec().getDerivedStats().getDamagePerShot()*4f;
            float now = this.parent.getArmorGrid().getArmorValue(this.TargetArmorCell[0], this.TargetArmorCell[1]);
            float max = this.parent.getArmorGrid().getMaxArmorInCell();
            float newArmor = Math.min(max, now + armorBoost);
            // Scaled by the missing armor fraction measured before the boost, so a full cell gives
            // 0; the int cast truncates.
            heal = (int)(heal*((max-now)/max));

            // Above half armor, one less hull point is healed: with now 60 of max 100, the example
            // gives (int)(30*0.4) - 1 = 11.
            if (now/max>0.5f) {//装甲比率高于50%时，少回1点结构并同步装甲状态
                heal -=1f;
                this.parent.syncWithArmorGridState();
                this.parent.syncWeaponDecalsWithArmorDamage();
            }
            // Hull is capped at max hitpoints.
            this.parent.setHitpoints(Math.min(this.parent.getMaxHitpoints(), this.parent.getHitpoints()+heal));
            this.parent.getArmorGrid().setArmorValue(this.TargetArmorCell[0], this.TargetArmorCell[1], newArmor);
            // The floating text shows the hull amount, not the armor added.
            engine.addFloatingDamageText(this.parent.getArmorGrid().getLocation(this.TargetArmorCell[0], this.TargetArmorCell[1]),
                    heal,
                    Color.green,
                    this.parent, weapon.getShip());
            this.ClearAction();
            this.canrepair = false;
        } else if (RMode == REPAIRMode.WEAPON){
            // Each weapon step adds 30% of max health, capped 10 below max. From 0 of 100 this
            // gives 30, then 60, then 90 on the third step, where reptime 3 > 2 calls repair() and
            // ends the job.
            this.reptime++;
            this.TargetWeapon.setCurrHealth(Math.min(this.TargetWeapon.getMaxHealth()-10f,this.TargetWeapon.getMaxHealth()*0.3f+this.TargetWeapon.getCurrHealth()));
            if (this.reptime>2||this.TargetWeapon.getCurrHealth()>=this.TargetWeapon.getMaxHealth()-10f){
                this.TargetWeapon.repair();
                this.ClearAction();
            }
            this.canrepair = false;
        } else if (RMode == REPAIRMode.ENGINE){
            // Engine steps add 25% of max: from 0 of 100 they give 25, 50 and 75, and the third
            // step repairs the engine and ends the job.
            this.reptime++;
            TargetEngine.setHitpoints(Math.min(TargetEngine.getMaxHitpoints()-10f,TargetEngine.getMaxHitpoints()*0.25f+TargetEngine.getHitpoints()));
            if (this.reptime>2||(TargetEngine.getHitpoints()>=(TargetEngine.getMaxHitpoints()-10f))){
                TargetEngine.repair();
                this.ClearAction();
            }
            this.canrepair = false;
        }
    }

    /**
     * Arms the next advance to do one repair step; it is public, so it can also be called
     * directly.
     */
    public void Repairing(){
        this.canrepair = true;
    }

    /** Each shot the drone fires at its job is one repair step. */
    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        Repairing();
    }
}
