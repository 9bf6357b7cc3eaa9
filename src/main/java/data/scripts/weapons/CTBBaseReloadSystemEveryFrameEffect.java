/*
 * Refills a weapon's ammo over time from a per-weapon reserve that is either a fixed simulated
 * stock or is topped up by pulling one commodity item at a time from the ship's cargo. advance
 * skips paused frames and dead ships and hands off to advanceAltV2, which reads reload size, rate,
 * pack size, storage and reload mode from the shared weapon-data table keyed by weapon id. The
 * init flag, the useCargo choice, the ammo_Storage reserve, the ammo_using accumulator and the
 * one-second tracker persist between frames. advanceAlt follows the same steps but takes the
 * commodity, reload mode and multipliers as parameters.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBWeaponDataPlugin;

public class CTBBaseReloadSystemEveryFrameEffect implements EveryFrameWeaponEffectPlugin {

    // 常規補充器

    private final IntervalUtil tracker = new IntervalUtil(1f, 1f);
    /**
     * Ammo still available for loading; each tracker tick drains it by rate, and each cargo item
     * pulled adds one pack.
     */
    private float ammo_Storage = 0f;
    /**
     * Ammo drawn from storage but not yet put into the weapon; leftovers after a batch load carry
     * over to the next tick.
     */
    private float ammo_using = 0f;
    boolean init = false;
    boolean useCargo=false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) return;
        if (!weapon.getShip().isAlive()) return;
        advanceAltV2(engine, weapon, amount);
    }

    public void advanceAlt(CombatEngineAPI engine, WeaponAPI weapon, float amount,
            String commodityid, boolean fullreloadonly, float ratemulti, boolean cargorequired, float cargovaluemulti) {
        ShipAPI ship = weapon.getShip();
        if (!init) {
            init = true;
            // 判斷是否貨艙可以用
            if (commodityid!=null && CjyToolClass.checkCargoAvailable(engine, ship) && CjyToolClass.getCargo(engine, ship)!=null){
                // 有貨艙可以用，則使用貨艙補充彈藥
                useCargo=true;
            }else {
                // 沒有貨艙可用/未啟用貨艙，則實用對應武器模塊存儲預設彈藥量 (sim + mag)
                ammo_Storage += (float)(weapon.getMaxAmmo()*2);
            }
        }
        // The weapon-data entry must exist for this weapon id, because its fields are read on
        // every frame without a check.
        CTBWeaponDataPlugin.CTBWeaponData data = CTBModPlugin.getWeaponDataPlugin().getWeaponData().get(weapon.getId());
        int max = weapon.getMaxAmmo();
        int now = weapon.getAmmo();
        int reloadSize = data.size;
        // 武器无彈藥 返回
        if (reloadSize==0 || max==0) return;
        // 武器不再补充范围 并且没有彈藥余量 返回
        if (now+reloadSize>max && !fullreloadonly || now>0 && fullreloadonly) return;
        float rate = data.rate;
        int reloadnum = data.pack;
        // ratemulti scales the per-second rate; a multiplier of 0 makes the zero-rate check below
        // stop reloading.
        rate*=ratemulti;
        // 補充速度 = 0 則強制停用 (同時防0)
        if (rate==0) return;

        // 以下是判斷使用 貨艙存儲 還是 「模擬」存儲 ammo_Storage

        // 存儲剩餘量不夠裝填，其他還在/有啟用貨艙，且成功取走物品
        if (reloadSize >ammo_Storage && useCargo && CjyToolClass.tryGetItemInCombat(engine, commodityid, 1, ship.getId(), CjyToolClass.getFactionIDFromShip(engine, ship), CjyToolClass.getCargo(engine, ship), ship))
            ammo_Storage += reloadnum * cargovaluemulti;
        // 模擬存儲量 不足 裝填速度的 1秒
        if (ammo_Storage < rate) return;


        tracker.advance(amount);
        if (tracker.intervalElapsed()) {
            // 模擬存儲量 充足模擬存儲量 扣除 模擬存儲量
            ammo_using += rate;
            ammo_Storage -=(rate);

            if (ammo_using > reloadSize){
                weapon.setAmmo(now + reloadSize);
                ammo_using -= reloadSize;
            }


        }

    }

    public void advanceAltV2(CombatEngineAPI engine, WeaponAPI weapon, float amount) {
        ShipAPI ship = weapon.getShip();

        CTBWeaponDataPlugin.CTBWeaponData data = CTBModPlugin.getWeaponDataPlugin().getWeaponData().get(weapon.getId());

        // 初始化
        if (!init) {
            init = true;
            // 判斷是否貨艙可以用
            if (data.commodityId!=null && CjyToolClass.checkCargoAvailable(engine, ship) && CjyToolClass.getCargo(engine, ship)!=null){
                // 有貨艙可以用，則使用貨艙補充彈藥
                useCargo=true;
            }else {
                // 沒有貨艙可用/未啟用貨艙，則實用對應武器模塊存儲預設彈藥量 (sim + mag)
                int num = data.storageSim;
                // A storageSim of -1 means an effectively unlimited reserve; otherwise it counts
                // whole magazines, so storageSim 2 with a max ammo of 20 gives 40.
                if (num==-1) num=Integer.MAX_VALUE;
                else num *= weapon.getMaxAmmo();
                ammo_Storage =  num;
            }
        }

        int max = weapon.getMaxAmmo();
        int now = weapon.getAmmo();
        // Normal mode waits until a full batch fits: with max 10 and size 5, ammo 6 waits (6+5>10)
        // and ammo 5 reloads; emptyToReload mode only reloads at 0 ammo.
        int reloadSize = data.size;

        // 武器无彈藥 返回
        if (reloadSize==0 || max==0) return;
        // 武器不再补充范围 并且没有彈藥余量 返回
        if (now+reloadSize>max && !data.emptyToReload || now>0 && data.emptyToReload) return;

        float rate = data.rate;
        // At most one cargo item is pulled per frame, and only while the reserve is smaller than
        // one batch, so the cargo is not drained ahead of need.
        float ammoPerCargo = data.pack;

        // 裝填速度 = 0 則強制停用 (同時防0)
        if (rate==0) return;

        // 存儲剩餘量不夠裝填，其他還在/有啟用貨艙，且成功取走物品
        if (reloadSize >ammo_Storage && useCargo && CjyToolClass.tryGetItemInCombat(engine, data.commodityId, 1, ship.getId(), CjyToolClass.getFactionIDFromShip(engine, ship), CjyToolClass.getCargo(engine, ship), ship))
            ammo_Storage += ammoPerCargo;

        // 模擬存儲量 不足 裝填速度的 1秒，停止補充 (return)
        if (ammo_Storage < rate) return;

        // The tracker fires once per second of combat time, so rate is ammo per second.
        tracker.advance(amount);
        if (tracker.intervalElapsed()) {
            // 模擬存儲量 充足模擬存儲量 扣除 模擬存儲量
            ammo_using += rate;
            // Storage is charged on every tick, even on ticks that do not finish a batch.
            ammo_Storage -= rate;

            // 暫存彈藥足補充到武器彈位上
            if (ammo_using > reloadSize){
                // A batch needs ammo_using strictly above reloadSize: with rate 2 and size 5,
                // ammo_using reaches 2, 4 and 6, and the third tick loads 5 and keeps 1.
                weapon.setAmmo(now + reloadSize);
                ammo_using -= reloadSize;
            }
        }

    }
}
