// Stand-in for the HSI mod's turbulence shield listener: one per ship, holding its shield's current strength (0 until the host gives one) and no extra strength.
package data.hullmods;

import com.fs.starfarer.api.combat.ShipAPI;

public class HSITurbulanceShieldListenerV2 {
    private final HSIShield shield = new HSIShield();

    /** The ship's listener, made and attached on first use. */
    public static HSITurbulanceShieldListenerV2 getInstance(ShipAPI ship) {
        if (!ship.hasListenerOfClass(HSITurbulanceShieldListenerV2.class)) ship.addListener(new HSITurbulanceShieldListenerV2());
        return ship.getListeners(HSITurbulanceShieldListenerV2.class).get(0);
    }

    public HSIShield getShield() {
        return shield;
    }

    public static class HSIShield {
        private float current;

        public float getCurrent() {
            return current;
        }

        public float getExtra() {
            return 0f;
        }

        /** Host side: the shield's strength. */
        public void setCurrent(float current) {
            this.current = current;
        }
    }
}
