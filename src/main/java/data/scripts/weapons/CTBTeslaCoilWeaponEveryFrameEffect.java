/*
 * Turns a per-slot charge value, kept in the ship's custom data, into a level from 0 to 6, and
 * each frame shows that level through the weapon's ammo count. The charge key is the fixed prefix
 * plus the slot id, so each coil on a ship keeps its own charge. addChargeFloat raises or resets
 * the stored value, and getChargeFloat reads it back. getChargeLevel maps the value through the
 * thresholds and can clear it after reading.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

public class CTBTeslaCoilWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin
{
    /**
     * Each threshold is a strict lower bound, so a charge of exactly 50 is still level 0, while
     * 600.5 reaches level 6.
     */
    private static final float level1 = 50;
    private static final float level2 = 120;
    private static final float level3 = 210;
    private static final float level4 = 320;
    private static final float level5 = 450;
    private static final float level6 = 600;
    
    
    public static float getChargeFloat(ShipAPI ship, WeaponAPI weapon)
    {
        String id = "TeslaCoilCharge" + weapon.getSlot().getId();
        if (ship.getCustomData().containsKey(id))
        {
            return (Float) ship.getCustomData().get(id);
        }
        return 0;
    }
    
    /**
     * Adds amount and caps the result at max, so 580 plus 40 with a max of 600 stores 600. When
     * reset is true, amount and max are ignored and the charge becomes 0.
     */
    public static void addChargeFloat(ShipAPI ship,WeaponAPI weapon,float amount,float max,boolean reset)
    {
        String id = "TeslaCoilCharge" + weapon.getSlot().getId();
        if (reset)
        {
            ship.setCustomData(id, 0f);
        }
        else
        {
            float charge = 0;
            if (ship.getCustomData().containsKey(id))
            {
                charge = (Float) ship.getCustomData().get(id);
            }
            charge = Math.min(max, charge + amount);
            ship.setCustomData(id, charge);
        }
    }
    
    /**
     * Worked case: a charge of 250 is above 210 but not above 320, so the level is 3. The level is
     * read before any clear, so the caller still gets it.
     */
    public static int getChargeLevel(ShipAPI ship, WeaponAPI weapon, boolean clear)
    {
        int level = 0;
        float amount = getChargeFloat(ship, weapon);
        if (amount > level6)
        {
            level = 6;
        }
        else if (amount > level5)
        {
            level = 5;
        }
        else if (amount > level4)
        {
            level = 4;
        }
        else if (amount > level3)
        {
            level = 3;
        }
        else if (amount > level2)
        {
            level = 2;
        }
        else if (amount > level1)
        {
            level = 1;
        }
        
        if (clear)
        {
            // The true flag takes the reset path, so the zero amount and zero max passed here do
            // nothing.
            addChargeFloat(ship, weapon, 0f, 0f, clear);
        }
        
        return level;
    }
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine.isPaused())
        {
            return;
        }
        ShipAPI ship = weapon.getShip();
        // Ships with an original owner of -1, hulks and dead ships are skipped, and their ammo is
        // left as it was.
        if (ship.getOriginalOwner() == -1 || ship.isHulk() || !ship.isAlive())
        {
            return;
        }
        int level = getChargeLevel(ship, weapon, false);
        // Ammo is the level plus one, so an empty coil shows 1 and level 6 shows 7.
        weapon.setAmmo(level + 1);
        
    }
}
