/*
 * Turns a weapon into an energy capacitor: each projectile it fires is deleted in onFire, and its
 * damage is banked in a CTBCap. The same CTBCap also soaks hard flux while the ship's hard flux is
 * above half, and returns it as soft flux while total flux is below 20%. On its first frame each
 * weapon builds a CTBCap sized by its mount and hands it to the ship's shared
 * CTBCapacitorListener. It also queues one CTBCapWeaponGroupeRemover per ship, which removes
 * capacitor weapons from weapon groups and writes radar slot size overrides. While the capacitor
 * is not full the weapon is forced to fire, and its animation frame and sprite tint show the
 * energy and flux levels.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.weapons.listeners.CTBCapacitorListener;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CTBCapacitorWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin {

    // 能量电容武器效果

    boolean init = false;
    /**
     * Stays null until the first advance call; onFire dereferences it, so advance must have run
     * before the weapon fires.
     */
    CTBCap cap = null;

    /**
     * Energy capacity by mount size; each capacitor's limit is looked up here from
     * weapon.getSize().
     */
    private static final Map<WeaponAPI.WeaponSize, Float> enenrgyMag = new HashMap<>();
    /**
     * Flux capacity by mount size, used the same way as the energy table.
     */
    private static final Map<WeaponAPI.WeaponSize, Float> fluxMag = new HashMap<>();

    static {
        enenrgyMag.put(WeaponAPI.WeaponSize.SMALL, 800f);
        enenrgyMag.put(WeaponAPI.WeaponSize.MEDIUM, 1800f);
        enenrgyMag.put(WeaponAPI.WeaponSize.LARGE, 3000f);
        fluxMag.put(WeaponAPI.WeaponSize.SMALL, 600f);
        fluxMag.put(WeaponAPI.WeaponSize.MEDIUM, 1200f);
        fluxMag.put(WeaponAPI.WeaponSize.LARGE, 1800f);
    }

    /**
     * Index of the last animation frame; it stays 0 when the weapon has no animation, and that
     * skips the display block.
     */
    private float numFrames = 0f;
    private Color defColor = Color.WHITE;

    /**
     * The tint the sprite moves toward as stored flux rises.
     */
    private static final Color HEAT_COLOR = new Color(255,255,255,255);
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Disabled weapons and ships no longer in play skip all charging, flux handling and
        // display updates.
        if (engine == null || engine.isPaused() || weapon.isDisabled() || !engine.isEntityInPlay(weapon.getShip())) return;

        if (!init) {
            init = true;

            cap = new CTBCap(enenrgyMag.get(weapon.getSize()), fluxMag.get(weapon.getSize()));

            getListener(weapon.getShip()).addCapacitor(weapon, cap);

            // 每艘船只注册一次武器组移除器
            String id = weapon.getShip().getId()+"CapsRemove";
            if (!CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey(id))
                CjyToolClass.getCombatDataPlugin().addCTBCombatData(id, new CTBCapWeaponGroupeRemover(weapon.getShip()));

            if (weapon.getAnimation()!=null) {
                // 记录动画帧数和默认颜色
                numFrames = weapon.getAnimation().getNumFrames()-1;
                defColor= weapon.getSprite().getColor();
            }

        }

        if (cap != null) {
            // 硬幅能过高时禁止开火，并吸收硬幅能
            if (weapon.getShip().getHardFluxLevel() > 0.5f) {
                // Above half hard flux, firing is blocked for this frame and hard flux is moved
                // into the capacitor.
                weapon.setForceNoFireOneFrame(true);
                cap.fluxStorage(weapon.getShip(), amount);
            }

            // 蓄能
            if (weapon.getShip().getFluxLevel()<0.2f) {
                // Below 20% total flux, stored flux is released back to the ship; forced firing
                // then sends each shot to onFire as charge.
                cap.releaseFlux(weapon.getShip(), amount);
                // 未充满时强制开火以充能
                if (!cap.energyFull()) weapon.setForceFireOneFrame(true);
            }
        }
        if (numFrames > 0) {
            // 暂停加热贴图变化，手动控制
            weapon.getAnimation().pause();
            // With 5 animation frames (numFrames 4) and the capacitor half full, (int)(0.5×4)
            // selects frame 2.
            int frame = (int) (cap.getEnergyLevel()*numFrames);
            weapon.getAnimation().setFrame(frame);
            // The tint is interpolated by stored flux level: no stored flux keeps the default
            // colour, and a full flux store gives HEAT_COLOR.
            Color color = Misc.interpolateColor(defColor, HEAT_COLOR,cap.getFluxLevel());
            weapon.getSprite().setColor(color);
        }
    }

    /**
     * A one-shot combat-data task for a ship. On its first advance it removes every capacitor
     * weapon from the weapon groups and records radar slot size overrides, then reports itself for
     * removal.
     */
    private static class CTBCapWeaponGroupeRemover implements CTBCombatDataPlugin.CTBCombatData{

        boolean done = false;
        final ShipAPI ship;

        public CTBCapWeaponGroupeRemover(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (done) return;

            // 将电容武器移出武器组，并按电容大小覆盖同组雷达槽尺寸
            Set<WeaponAPI> removeWeapon = new HashSet<>();

            for (WeaponGroupAPI group : ship.getWeaponGroupsCopy()) {
                // 记录雷达槽
                int radarLevel =(int)Misc.getSizeNum(ship.getHullSize());
                Set<String> radarSlot = new HashSet<>();
                for (WeaponAPI w : group.getWeaponsCopy()) {
                    if (w.getId().equals("ctb_radar"))
                        radarSlot.add(w.getSlot().getId());
                    // Only weapons whose effect plugin is this class count as capacitors; radar
                    // slots were recorded before this filter.
                    if (w.getEffectPlugin()==null) continue;
                    if (!(w.getEffectPlugin() instanceof CTBCapacitorWeaponEveryFrameEffect)) continue;

                    removeWeapon.add(w);

                    //最低D级雷达槽
                    radarLevel = Math.max(radarLevel,2);

                    // Any capacitor raises the level to at least 2; a medium raises it to at least
                    // 3 and a large to at least 4, so a group with one medium gets CRUISER.
                    if (w.getId().equals("ctb_cap_medium"))
                        //使用中型充能单元C级雷达槽
                        radarLevel = Math.max(radarLevel,3);

                    if (w.getId().equals("ctb_cap_large"))
                        //使用大型充能单元B级雷达槽
                        radarLevel = Math.max(radarLevel,4);
                }
                if (!radarSlot.isEmpty()) {
                    // Levels of 2 or below map to DESTROYER, 3 to CRUISER, and 4 or more (after
                    // clamping) to CAPITAL_SHIP.
                    ShipAPI.HullSize hs = ShipAPI.HullSize.DESTROYER;
                    if (radarLevel > 4) radarLevel = 4;
                    if (radarLevel==3) hs = ShipAPI.HullSize.CRUISER;
                    if (radarLevel==4) hs = ShipAPI.HullSize.CAPITAL_SHIP;

                    //一槽一个修改避免意外
                    Map<String,ShipAPI.HullSize> size = new HashMap<>();
                    for (String id : radarSlot) size.put(id,hs);

                    // Overrides are merged into an existing map under the same key, so an earlier
                    // group's slots are kept.
                    if (ship.getCustomData().containsKey("CTB_RadarSizeOverride"))
                        ((Map) ship.getCustomData().get("CTB_RadarSizeOverride")).putAll(size);
                    else
                        ship.setCustomData("CTB_RadarSizeOverride",size);
                }
            }

            // Weapons are removed only after all groups have been scanned.
            if (!removeWeapon.isEmpty()) {
                for (WeaponAPI w : removeWeapon)
                    ship.removeWeaponFromGroups(w);
            }

            // Setting done makes shouldRemove true, so the task runs only once.
            done = true;
        }

        @Override
        public boolean shouldRemove() {
            return done;
        }

        @Override
        public void remove() {}
    }

    /**
     * Reuses the first CTBCapacitorListener already on the ship, or creates and adds one, so all
     * capacitors on a ship report to a single listener.
     */
    private static CTBCapacitorListener getListener(ShipAPI ship) {
        if (ship.hasListenerOfClass(CTBCapacitorListener.class)) {
            return (CTBCapacitorListener) ship.getListeners(CTBCapacitorListener.class).get(0);
        } else {
            CTBCapacitorListener listener = new CTBCapacitorListener(ship);
            ship.addListener(listener);
            return listener;
        }
    }

    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        // 移除弹丸，其伤害转为充能
        engine.removeEntity(projectile);

        // charge returns the portion of the projectile damage that fit in storage.
        float dec = cap.charge(projectile.getDamageAmount())*0.25f;
    }

    /**
     * Energy and flux store for one capacitor weapon. The get* methods spend energy, and the
     * getPartOf* methods report how much could be spent without taking any. canOutPut latches on
     * once charge passes 60% and turns off when a spend cannot be covered.
     */
    public static class CTBCap {
        float storage = 0f;
        final float maxStorage;
        final float maxFluxStorage;
        float fluxStorage = 0f;
        boolean canOutPut=false;
        // 释放伤害附加需要达到的充能率
        private static final float OUT_PUT_LEVEL = 0.6F;

        public CTBCap(float maxStorage, float maxFluxStorage) {
            this.maxStorage = maxStorage;
            this.maxFluxStorage = maxFluxStorage;
        }

        public boolean energyFull() {
            // Exact equality works because charge clamps storage to maxStorage.
            return storage == maxStorage;
        }

        public float getEnergyLevel() {
            return storage/maxStorage;
        }

        public float getFluxLevel() {
            return fluxStorage/maxFluxStorage;
        }

        public void clearEnergyStorage() {
            storage = 0f;
        }

        public void releaseFlux(ShipAPI ship, float amount) {
            // Releases at most the hull's base dissipation per second, as soft flux: with
            // dissipation 300 and a 0.1 s frame, up to 30 is returned.
            if (fluxStorage<=0) return;
            float speed = ship.getHullSpec().getFluxDissipation();
            float inc = Math.min(fluxStorage, speed*amount);
            fluxStorage -= inc;
            ship.getFluxTracker().increaseFlux(inc, false);
        }

        /**
         * Absorbs up to dissipation × frame time, limited by the current hard flux. With max 600,
         * 590 stored and 30 taken, storage would reach 620, so only 10 is kept and hard flux drops
         * by 10.
         */
        public void fluxStorage(ShipAPI ship, float amount) {
            if (fluxStorage>=maxFluxStorage) return;
            float dec = ship.getHullSpec().getFluxDissipation()*amount;
            float hard = ship.getFluxTracker().getHardFlux();
            dec = Math.min(dec, hard);
            fluxStorage += dec;
            // 如果超过上限，返回多余的充能进行返回量
            if( fluxStorage>maxFluxStorage) {
                dec += maxFluxStorage-fluxStorage;
                fluxStorage = maxFluxStorage;
            }

            hard -= dec;
            ship.getFluxTracker().setHardFlux(hard);
        }

        /**
         * 充能
         * @param amount 充入的能量
         */
        public float charge(float amount) {
            // The return value is the amount actually accepted: with max 800, 700 stored and 200
            // offered, storage clamps to 800 and 100 is returned.
            storage += amount;

            // 超过上限，返回多余的充能进行返回量
            if( storage>maxStorage) {
                amount += maxStorage-storage;
                storage = maxStorage;
            }
            // 定义达到释放充能率需要的量
            if (!canOutPut) if (getEnergyLevel() > OUT_PUT_LEVEL) canOutPut=true;

            return amount;
        }

        /**
         * 消耗充能提升伤害，充能不足时停止输出
         */
        public boolean getIncreasedDamage(float amount, float mult) {
            if (!canOutPut) return false;

            // The cost is amount × mult; if storage cannot cover it, nothing is spent and output
            // is turned off.
            amount *= mult;
            if (storage >= amount) {
                storage -= amount;
                return true;
            }else{
                canOutPut = false;
                return false;
            }
        }

        public float getPartOfIncreasedDamage(float amount, float mult) {
            // 达到释放充能率
            if (!canOutPut) return 0;

            // Reports the affordable amount without spending: with 50 stored, mult 2 and 40 asked,
            // 80 would be needed, so 50 / 2 = 25 is returned.
            float energy = amount * mult;
            if (storage >= energy) return amount;
            return storage / mult;
        }

        /**
         * 消耗充能作为弹药，充能不足时停止输出
         */
        public boolean getAmmo(float amount) {
            // 达到释放充能率
            if (!canOutPut) return false;

            if (storage >= amount) {
                storage -= amount;
                return true;
            }else{
                canOutPut = false;
                return false;
            }
        }

        public float getPartOfAmmo(float amount) {
            // 达到释放充能率
            if (!canOutPut) return 0;

            // Reports how much of the requested ammo storage could cover, without deducting it.
            if (storage>=amount) return amount;
            return storage;
        }

        public boolean getRangeBuff(float amount, float nofire, float mult) {
            // 达到释放充能率
            if (!canOutPut) return false;

            // A positive amount is spent at amount × mult. Otherwise nothing is spent, and the
            // result only tells whether storage exceeds nofire × mult.
            if (amount>0) {
                float dec = amount*mult;
                if (storage >= dec) {
                    storage -= dec;
                    return true;
                }else {
                    canOutPut = false;
                    return false;
                }
            }
            return storage > nofire * mult;
        }

        public float getPartOfRangeBuff(float amount, float mult) {
            if (!canOutPut) return 0;

            // Like getPartOfIncreasedDamage, it returns the full amount when affordable or storage
            // / mult otherwise, and never changes storage.
            float dec = amount*mult;
            if (storage >= dec) return amount;
            return storage/mult;
        }
    }
}
