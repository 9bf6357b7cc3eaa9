/*
 * On-hit hook that may reclassify a hull hit on a ship as a shield hit, then hands everything to
 * the inherited onHitAlt routine. When a non-shield hit lands on a ship, dead or hulked fighters
 * are skipped outright. A ship with the lattice-shield hull mod, checked only when the Templars
 * flag is set, counts as a shield hit. So does one that CTBModPlugin reports as a module shield.
 * The per-size tables, ricochet suffix, high-explosive secondary type, color and a fresh 5% roll
 * are forwarded unchanged.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.scripts.CTBModPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBAPOnhitEffect extends CTBArmorPeneAmmoOnHit {
    private static final Color Pene_COLOR = new Color(255, 255, 255, 100);
    String RicochetString = "_Ricochet";
    private final DamageType damage2type = DamageType.HIGH_EXPLOSIVE;

    /**
     * All five tables are keyed by WeaponSize with the same value for every size, so weapon size
     * changes nothing here. They are raw Maps, so onHitAlt receives Object values.
     */
    private static final Map W_Buff = new HashMap();
    private static final Map P_Delay = new HashMap();
    private static final Map W_Buff2 = new HashMap();
    private static final Map W_Buff3 = new HashMap();
    private static final Map W_Buff4 = new HashMap();

    static {
        W_Buff3.put(WeaponAPI.WeaponSize.SMALL, 9.0f);
        W_Buff3.put(WeaponAPI.WeaponSize.MEDIUM, 9.0f);
        W_Buff3.put(WeaponAPI.WeaponSize.LARGE, 9.0f);
    }

    static {
        P_Delay.put(WeaponAPI.WeaponSize.SMALL, 0.060f);
        P_Delay.put(WeaponAPI.WeaponSize.MEDIUM, 0.060f);
        P_Delay.put(WeaponAPI.WeaponSize.LARGE, 0.060f);
    }

    static {
        W_Buff.put(WeaponAPI.WeaponSize.SMALL, 2.0f);
        W_Buff.put(WeaponAPI.WeaponSize.MEDIUM, 2.0f);
        W_Buff.put(WeaponAPI.WeaponSize.LARGE, 2.0f);
    }

    static {
        W_Buff2.put(WeaponAPI.WeaponSize.SMALL, 9.0f);
        W_Buff2.put(WeaponAPI.WeaponSize.MEDIUM, 9.0f);
        W_Buff2.put(WeaponAPI.WeaponSize.LARGE, 9.0f);
    }

    static {
        W_Buff4.put(WeaponAPI.WeaponSize.SMALL, 2.0f);
        W_Buff4.put(WeaponAPI.WeaponSize.MEDIUM, 2.0f);
        W_Buff4.put(WeaponAPI.WeaponSize.LARGE, 2.0f);
    }

    private final boolean critical_damage = false; //是否是半穿延伸

    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        if ((!shieldHit) && target instanceof ShipAPI) {
            ShipAPI tShip = (ShipAPI) target;
            // A dead or hulked fighter returns before onHitAlt, so the hit has no effect at all;
            // live fighters and other ships continue.
            if (tShip.isFighter() && (!tShip.isAlive() || tShip.isHulk())) {
                return;
            }
            // The hull-mod lookup runs only when the Templars flag is set, so without it the
            // lattice-shield check is never made.
            if (CTBModPlugin.hasTemplars) {
                if (tShip.getVariant().getHullMods().contains("tem_latticeshield")) {
                    shieldHit = true;
                }
            }
            if (!shieldHit && CTBModPlugin.isCTBModuleShield(tShip)) {
                shieldHit = true;
            }
        }
        // Only the local shieldHit is forwarded, possibly overridden above. Math.random() < 0.05f
        // is rolled anew on each hit, true about one time in twenty.
        onHitAlt(projectile, target, point, shieldHit, engine, RicochetString, W_Buff, W_Buff2, W_Buff3, W_Buff4, P_Delay, Math.random() < 0.05f, damage2type, Pene_COLOR, 0f);
    }
}
