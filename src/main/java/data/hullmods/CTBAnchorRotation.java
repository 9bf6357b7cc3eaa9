/*
 * Turns station module slots during combat. Each frame a module with a living parent moves its
 * station slot angle by a speed in degrees per second. Modules whose hull id contains "_under"
 * also lose collisions when created. Speed is 3 by default, while listed base hull ids add their
 * map value to the parent's engine-spec max turn rate. The weight module adds 0.25 for each living
 * "_combat" sibling, tracked in a set cached in the parent's custom data.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CTBAnchorRotation extends BaseHullMod {

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (ship.getHullSpec().getHullId().contains("_under")) {
            ship.setCollisionClass(CollisionClass.NONE);
        }
    }

    /**
     * Offsets added to the parent's max turn rate; a negative result, e.g. -20 + 15 = -5, turns
     * the slot the opposite way.
     */
    private static final Map<String, Float> SPEED_MAP = new HashMap<>();

    static {
        SPEED_MAP.put("ctb_station1_weight", 10f);
        SPEED_MAP.put("ctb_station1_centrifuge", -20f);
        SPEED_MAP.put("ctb_station2_under", 5f);
        SPEED_MAP.put("ctb_station2_under2", 2f);
        SPEED_MAP.put("ctb_station2_combat2", 2f);
        SPEED_MAP.put("ctb_station2_combat3", 2f);
        SPEED_MAP.put("ctb_station2_combat3_2", 2f);
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Modules without a parent, or whose parent is dead, do not turn.
        if (ship.getParentStation() == null || !ship.getParentStation().isAlive()) return;
        ship.ensureClonedStationSlotSpec();
        WeaponSlotAPI slot = ship.getStationSlot();
        // Clears this hullmod's modifier on the parent's max turn rate each frame, even when the slot
        // turns out to be null.
        ship.getParentStation().getMutableStats().getMaxTurnRate().unmodify(spec.getId());
        if (slot == null) return;
        float angle = slot.getAngle();
        String shipid = ship.getHullSpec().getBaseHullId();
        float speed = 3f;
        if (SPEED_MAP.containsKey(shipid)) {
            // Example: weight module offset 10 with a parent turn rate of 20 gives 30, before the
            // per-sibling bonus.
            speed = SPEED_MAP.get(shipid) + ship.getParentStation().getHullSpec().getEngineSpec().getMaxTurnRate();
            if (shipid.equals("ctb_station1_weight")) {
                ShipAPI parent = ship.getParentStation();

                Set<ShipAPI> childs;
                // The set is built on the first frame for this parent and then reused; combat
                // modules are never added later, and dead ones are removed, so it only shrinks.
                if (parent.getCustomData().containsKey("CTBAnchorRotation_WeightBlock")) {
                    childs = (Set<ShipAPI>) parent.getCustomData().get("CTBAnchorRotation_WeightBlock");
                } else {
                    childs = new HashSet<>();
                    for (ShipAPI child : parent.getChildModulesCopy()) {
                        if (child.getHullSpec().getBaseHullId().contains("_combat")) {
                            childs.add(child);
                        }
                    }
                    parent.setCustomData("CTBAnchorRotation_WeightBlock", childs);
                }

                Iterator<ShipAPI> iter = childs.iterator();
                while (iter.hasNext()) {
                    ShipAPI c = iter.next();
                    if (c.isAlive()) {
                        speed += .25f;
                    } else {
                        iter.remove();
                    }
                }
            }
        }
        // The angle accumulates with no wrap to 0 to 360; e.g. speed 3 over a 0.016 s frame adds
        // 0.048 degrees.
        angle += speed * amount;
        slot.setAngle(angle);
    }
}
