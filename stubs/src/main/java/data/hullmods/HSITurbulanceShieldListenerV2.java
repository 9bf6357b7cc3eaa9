// Stand-in for the HSI mod's turbulence shield listener: one per ship, made on first use, whose shield starts at the ship's flux capacity and takes the hits on the ship until its strength is spent; no extra strength.
package data.hullmods;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;

import org.lwjgl.util.vector.Vector2f;

public class HSITurbulanceShieldListenerV2 implements DamageTakenModifier {
    private final HSIShield shield = new HSIShield();

    /** The ship's listener, made and attached on first use. */
    public static HSITurbulanceShieldListenerV2 getInstance(ShipAPI ship) {
        if (!ship.hasListenerOfClass(HSITurbulanceShieldListenerV2.class)) {
            HSITurbulanceShieldListenerV2 l = new HSITurbulanceShieldListenerV2();
            l.shield.current = ship.getMaxFlux();
            ship.addListener(l);
        }
        return ship.getListeners(HSITurbulanceShieldListenerV2.class).get(0);
    }

    public HSIShield getShield() {
        return shield;
    }

    /** Host side: the shield takes what it can of a hit, and the ship the rest. */
    @Override
    public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
        float dealt = damage.getDamage() * (damage.getDpsDuration() > 0f ? damage.getDpsDuration() : 1f) * damage.getModifier().getModifiedValue();
        if (shield.current <= 0f || dealt <= 0f) return null;
        float taken = Math.min(shield.current, dealt);
        shield.current -= taken;
        damage.getModifier().modifyMult("HSI_Halo", 1f - taken / dealt);
        return "HSI_Halo";
    }

    public static class HSIShield {
        private float current;

        public float getCurrent() {
            return current;
        }

        public float getExtra() {
            return 0f;
        }
    }
}
