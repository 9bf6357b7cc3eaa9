/*
 * Manages one runway slot that holds a single fighter under a custom control AI. spawnFighter or
 * setFighter hands the slot its fighter, and setTower must supply the manager that check notifies
 * when that fighter is lost. Each frame, check clears a dead fighter. While the control AI is in
 * NOTUSE, a weighted score taken about once a second decides whether to send the fighter back. A
 * DONE state resets the AI with the carrier's target and returns it to NOTUSE. TakeOFF lets
 * outside code launch a fighter waiting in STAY, and a listener added by spawnFighter drains the
 * fighter's CR once the carrier is gone.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import data.scripts.ships.ai.CTBFighterControlAI;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.AIUtils;

public class CTBRunwayEveryFrame implements EveryFrameWeaponEffectPlugin {
    private ShipAPI fighter = null;
    private CTBFighterControlAI fighterai = null;
    /**
     * True from spawnFighter or setFighter until check sees the fighter die; it gates the loss
     * notice so the notice is sent once.
     */
    private boolean hasfighter = false;
    /**
     * Launch manager told of a lost fighter through LaunchFailed; it must be set before a fighter
     * can be lost, since check dereferences it.
     */
    private CTBFighterLauncherManagerEveryFrame Tower;
    /**
     * Seconds since the last return check. It resets only in NOTUSE, so it keeps growing in other
     * states, and the first check after entering NOTUSE runs at once.
     */
    float timer = 0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {

        if (engine == null) return;
        if (engine.isPaused()) return;

        // When the carrier dies, the fighter is made visible, solid and given back its default AI.
        // Fighter is nulled so this runs once, while hasfighter stays set.
        if (!weapon.getShip().isAlive()) {
            //机库被毁灭了，恢复战斗机的默认状态
            if (fighter != null) {
                fighter.setExtraAlphaMult(1f);
                fighter.setCollisionClass(CollisionClass.SHIP);
                fighter.resetDefaultAI();
                fighter = null;
                fighterai = null;
            }
            return;
        }

        timer += amount;

        check();

        // A fighter given by setFighter has no control AI, so only check watches it.
        if (fighterai == null || fighter == null || !hasfighter) return;
        if (fighterai.getState() == CTBFighterControlAI.FState.NOTUSE) {
            if (timer > 1f) {
                // Return score; a negative total sends the fighter back. Example: one empty
                // limited missile weapon (-150), 50 hull damage (-50), a near enemy (+40) and an
                // idle system (-20) total -180, so it returns.
                float weight = 0;
                //计算武器的弹药情况
                float num = 0;
                List<WeaponAPI> weapons = fighter.getAllWeapons();
                for (WeaponAPI w : weapons) {
                    if(w.getType() == WeaponAPI.WeaponType.MISSILE){
                        if(w.usesAmmo() && w.getMaxAmmo() != Integer.MAX_VALUE){
                            if(w.getAmmo() > 0){
                                num +=250f;
                            }else num-=150f;
                        }
                    } else {
                        // Non-missile weapons with max ammo under 200 add their current ammo.
                        if (w.getMaxAmmo() < 200) num += w.getAmmo();
                    }
                }
                weight += num;
                //受损越多，越倾向于返回维修
                weight -= fighter.getMaxHitpoints()-fighter.getHitpoints();

                //判断是否附近有敌人
                if (AIUtils.getNearestEnemy(fighter) != null){
                    // The enemy counts as near when it is less than 300 units farther from the
                    // carrier than the fighter is.
                    if (MathUtils.getDistance(weapon.getShip(), AIUtils.getNearestEnemy(fighter))
                            - MathUtils.getDistance(weapon.getShip(), fighter) < 300f){
                        weight +=40f;
                    }
                } else {
                    // Having no enemy outweighs even one loaded missile weapon (+250).
                    weight -=400f;
                }

                //舰船系统未激活时，降低20权重
                if (weapon.getShip().getSystem() == null || !weapon.getShip().getSystem().isActive()){
                    weight -=20f;
                }

                if (weight < 0){
                    fighterai.setState(CTBFighterControlAI.FState.RETURN);
                    fighter.setShipAI(fighterai);
                }

                timer = 0;
            }
        } else if (fighterai.getState() == CTBFighterControlAI.FState.DONE) {
            //恢复，修理完成
            ShipAPI tg = weapon.getShip().getShipTarget();
            // After the repair, the control AI is reset with the carrier's current ship target,
            // which may be null, and control returns to NOTUSE.
            fighterai.resetAI(tg);
            fighterai.setState(CTBFighterControlAI.FState.NOTUSE);
        }

    }

    void setTower(CTBFighterLauncherManagerEveryFrame tower) {
        this.Tower = tower;
    }

    //检查飞机是不是被摧毁了，被摧毁了就补飞机。
    void check() {
        //原飞机被毁灭了，清空指针
        if (fighter == null || !fighter.isAlive()) {
            // A dead fighter gets its collision class set back to SHIP before the reference is
            // dropped.
            if (fighter != null) {
                fighter.setCollisionClass(CollisionClass.SHIP);
                fighter = null;
            }
            // Only a slot that held a fighter reports the loss, so an empty slot with a null
            // fighter sends nothing.
            if (hasfighter) {
                hasfighter = false;
                fighterai = null;
                Tower.LaunchFailed(0);
            }
        }
    }

    //接口，供外部调用，控制起飞
    public boolean TakeOFF(boolean takeoff) {
        // Fails unless a control AI waits in STAY; with takeoff false it only reports whether a
        // launch is possible.
        if (fighterai == null || fighterai.getState() != CTBFighterControlAI.FState.STAY) return false;
        if (takeoff) fighterai.setState(CTBFighterControlAI.FState.TAKE_OFF);
        return true;
    }

    /**
     * Takes a new fighter under control. A default AI with aggressive personality is built and
     * passed to the control AI. The fighter is phased and made fully transparent. The carrier's
     * hullmods CTBNotUseErosionAmmo and CTBFactoryEnable add CTBNotUseErosionAmmo and
     * CTBIgnoreErosionAmmo to it. Its ballistic range is cut to 1% under the CTB_FAI key, and it
     * starts in RELOAD.
     */
    public void spawnFighter(ShipAPI fighter, WeaponAPI launcher) {
        hasfighter = true;
        //加好AI备用
        ShipAIConfig config = new ShipAIConfig();
        config.personalityOverride = "aggressive";
        config.turnToFaceWithUndamagedArmor = false;
        ShipAIPlugin oldAI = Global.getSettings().createDefaultShipAI(fighter, config);

        if (!fighter.isPhased()) fighter.setPhased(true);

        if (launcher.getShip().getVariant().hasHullMod("CTBNotUseErosionAmmo")) fighter.getVariant().addMod("CTBNotUseErosionAmmo");

        if (launcher.getShip().getVariant().hasHullMod("CTBFactoryEnable")) fighter.getVariant().addMod("CTBIgnoreErosionAmmo");

        //大幅降低实弹武器射程
        String modID = "CTB_FAI";
        fighter.getMutableStats().getBallisticWeaponRangeBonus().modifyMult(modID, 0.01f );

        //换个AI
        fighterai = new CTBFighterControlAI(fighter, oldAI);
        fighterai.setNewLauncher(launcher);
        fighterai.setState(CTBFighterControlAI.FState.RELOAD);
        fighter.setExtraAlphaMult(0f);
        fighter.setShipAI(fighterai);
        this.fighter = fighter;

        fighter.addListener(new CreditDrainListener(launcher.getShip(), fighter));
    }

    /**
     * Registers an existing fighter without building a control AI.
     */
    public void setFighter(ShipAPI fighter) {
        this.fighter = fighter;
        hasfighter = true;
    }

    public boolean hasFighter() {
        return hasfighter;
    }

    /**
     * True only while the control AI is in NOTUSE; false when there is none.
     */
    public boolean isUsingDefauleAI() {
        if (fighterai == null) return false;
        return fighterai.getState() == CTBFighterControlAI.FState.NOTUSE;
    }

    //载机被摧毁后，持续降低战斗机的CR
    private class CreditDrainListener implements AdvanceableListener {
        /**
         * Not final because it is nulled once the carrier dies, after which the drain runs each
         * frame with no further carrier checks.
         */
        private ShipAPI launcher;
        private final ShipAPI ship;

        public CreditDrainListener(ShipAPI launcher, ShipAPI ship) {
            this.launcher = launcher;
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            if (ship.getCurrentCR() <= 0f) return;
            if (launcher == null || !launcher.isAlive()) {
                if (launcher != null) {
                    launcher = null;
                }
                // CR falls 0.005 per second and stops at 0; from 0.7 CR that takes 140 seconds.
                ship.setCurrentCR(Math.max(0f, ship.getCurrentCR()-0.005f*amount));
            }
        }
    }
}
