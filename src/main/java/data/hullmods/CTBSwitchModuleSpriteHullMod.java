/*
 * Swaps the sprite of two station module hulls when they take a killing blow. Each ship fitted
 * with the mod gets its own damage listener. When a hit on that ship deals hull damage at least
 * equal to its hitpoints, the listener looks up a replacement image by base hull id. It centres
 * the new image like the old sprite and then removes itself, so the swap happens at most once.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.util.HashMap;
import java.util.Map;

public class CTBSwitchModuleSpriteHullMod extends BaseHullMod {
    /**
     * Maps a base hull id to a replacement sprite path; hulls not listed keep their sprite.
     */
    private static final Map<String, String> SPRITE_MAP = new HashMap<>();
    static
    {
        SPRITE_MAP.put("ctb_station2_combat2","graphics/ships/station/ctb_station2/ctb_station_module_firebase_noshad.png");
        SPRITE_MAP.put("ctb_station2_combat3","graphics/ships/station/ctb_station2/ctb_station_module_aircraftbase_noshad.png");
    }
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        ship.addListener(new damageListener(ship));
    }

    private static class damageListener implements DamageListener{
        final ShipAPI ship;
        public damageListener(ShipAPI ship){
            this.ship = ship;
        }
        @Override
        public void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result) {
            if(target == this.ship) {
                // Hitpoints are read at the time the damage is reported; the listener is removed
                // even when the hull has no entry in the map.
                if(result.getDamageToHull() >= ship.getHitpoints()){
                    changeSprite();
                    ship.removeListener(this);
                }
            }
        }

        private void changeSprite() {
            if(CTBSwitchModuleSpriteHullMod.SPRITE_MAP.containsKey(ship.getHullSpec().getBaseHullId())){
                String file = CTBSwitchModuleSpriteHullMod.SPRITE_MAP.get(ship.getHullSpec().getBaseHullId());
                // Copying the old centre keeps the new image placed where the old one was drawn.
                float x = ship.getSpriteAPI().getCenterX();
                float y = ship.getSpriteAPI().getCenterY();
                SpriteAPI sprite = Global.getSettings().getSprite(file);
                sprite.setCenterX(x);
                sprite.setCenterY(y);
                ship.setSprite(sprite);
            }
        }
    }

}
