/*
 * Assigns idle repair drones, managed by the launcher base class, to damaged friendly ships within
 * 3000 units. Each advance call first lets the base class prune dead drones and reload. It then
 * cleans the per-target registry and, about every 0.1 seconds, tests one candidate from a cached
 * list and sends the first idle drone to it. The candidate list is filled from the three
 * need-repair maps of the shared armor repair checker, and the walk through it moves forward
 * through checkIndex. The Repairing map records which drones serve each ship, so that no ship gets
 * more than two at once.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBRDroneCarrierEveryFrameEffect extends CTBRDroneLauncherEveryFrameEffect {
    private final int childnum = 6;

    private final float RepairRange = 3000;

    /**
     * Drones currently sent to each ship. Entries are added on assignment and removed when a drone
     * reports idle, leaves child_Datas, or the ship dies or leaves play.
     */
    Map<ShipAPI, Set<ChildData>> Repairing = new HashMap<>();

    private final float MaxDronePerShip = 2;
    List<ShipAPI> targets = new ArrayList<>();

    /**
     * Position of the next candidate to test in targets; it keeps its value across scans so each
     * scan resumes where the last one stopped.
     */
    int checkIndex = 0;

    boolean init = false;

    /**
     * Time gathered since the last scan; the scan runs once it reaches 0.1.
     */
    float checkDelay = 0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) return;
        if (weapon == null || weapon.getShip() == null) return;
        if (!weapon.getShip().isAlive()) return;
        if (!init) {
            init = true;
            // A random start in [0, 1) spreads the first scans of several carriers across frames;
            // any start of 0.1 or more scans on the first frame.
            checkDelay = (float) Math.random();
        }
        // Set again on every frame so the base class reloads up to six drones instead of its
        // default of one.
        super.setChildNum(6);
        super.advance(amount, engine, weapon);
        this.checkRegister();
        if (checkDelay < 0.1) {
            checkDelay += amount;
            return;
        }
        checkDelay = 0;
        List<ChildData> idles = getIdleChilds();
        if (idles.isEmpty()) return;
        // The list is rebuilt from scratch when the walk ends, and the walk starts again from the
        // first entry.
        if (targets == null || targets.isEmpty()||checkIndex>=targets.size()) {
            checkIndex = 0;
            if (targets != null) targets.clear();
            getTargets(weapon.getShip().getOwner(), weapon.getLocation());
            if (targets == null) return;
            if (targets.isEmpty()) return;
        }
        ShipAPI Ally = null;
        // The loop picks at most one ship per scan. A match keeps Ally and continues, and the next
        // pass breaks; a miss clears Ally. i and checkIndex rise together, so checkIndex never
        // passes the list size here.
        for (int i = checkIndex; i < targets.size(); i++) {
            if (Ally != null) break;
            Ally = targets.get(checkIndex);
            checkIndex++;
            // A ship qualifies only if it still needs repair, is alive and not a hulk, lies within
            // RepairRange, and has fewer than two drones registered.
            if (CheckNeedRepair(Ally) && Ally.isAlive() && !Ally.isHulk()
                    && CjyToolClass.getDistanceSquared(weapon.getLocation(), Ally.getLocation()) <= RepairRange * RepairRange
                    && !(Repairing.get(Ally) != null && Repairing.get(Ally).size() >= 2)) {
                continue;
            }
            Ally = null;
        }
        if (Ally == null) return;
        // Only the first idle drone is sent, so a scan assigns at most one drone even when several
        // are free.
        ChildData data = idles.get(0);
        idles.remove(0);
        this.SetWorking(data, Ally);
        Register(Ally, data, false);
    }

    private void getTargets(int owner, Vector2f loc) {
        // 3000 squared is 9,000,000, compared against squared distances so no square root is
        // needed.
        float rangeSq = 3000 * 3000;
        // Ships listed in more than one of the three maps are added once, because of the contains
        // check.
        for (ShipAPI s : CjyToolClass.getArmorRepairChecker().needRepairEngine.keySet()) {
            if (s == null) continue;
            if (s.getOwner() != owner) continue;
            if (targets.contains(s)) continue;
            if (CjyToolClass.getDistanceSquared(loc, s.getLocation()) > rangeSq) continue;
            targets.add(s);
        }
        for (ShipAPI s : CjyToolClass.getArmorRepairChecker().needRepairWeapon.keySet()) {
            if (s == null) continue;
            if (s.getOwner() != owner) continue;
            if (targets.contains(s)) continue;
            if (CjyToolClass.getDistanceSquared(loc, s.getLocation()) > rangeSq) continue;
            targets.add(s);
        }
        for (ShipAPI s : CjyToolClass.getArmorRepairChecker().needRepairArmor.keySet()) {
            if (s == null) continue;
            if (s.getOwner() != owner) continue;
            if (targets.contains(s)) continue;
            if (CjyToolClass.getDistanceSquared(loc, s.getLocation()) > rangeSq) continue;
            targets.add(s);
        }
    }

    @Override
    public void IdleReported(ShipAPI child, ShipAPI target) {
        // The base call clears the drone's working state; the registry entry for its former target
        // is then dropped. If the ship is not a known drone, the lookup yields null and the
        // removal changes nothing.
        super.IdleReported(child, target);
        if (target != null) {
            Register(target, this.getChildDataByShip(child), true);
        }
    }

    void checkRegister() {
        Set<ShipAPI> deadShips = new HashSet<>();
        Map<ShipAPI, ChildData> staleChildren = new HashMap<>();
        // Removals are gathered and applied after the loop, because removing from Repairing while
        // iterating its key set would throw ConcurrentModificationException.
        for (ShipAPI s : Repairing.keySet()) {
            if (s == null) {
                deadShips.add(s);
                continue;
            }
            if (!s.isAlive() || s.isHulk() || !Global.getCombatEngine().isEntityInPlay(s)) {
                deadShips.add(s);
                continue;
            }
            for (ChildData d: Repairing.get(s)) {
                if (child_Datas.contains(d)) continue;
                // The map keeps only one stale drone per ship, so if several left at once, one is
                // removed per call and the rest go on the following frames.
                staleChildren.put(s, d);
            }
        }
        for (ShipAPI s : staleChildren.keySet()) {
            Repairing.get(s).remove(staleChildren.get(s));
        }
        for (ShipAPI s : deadShips) {
            Repairing.remove(s);
        }
    }

    /**
     * Creates the ship's set on first use; with remove set it takes the drone out of that set,
     * otherwise it adds the drone to it.
     */
    void Register(ShipAPI Ship, ChildData child, boolean remove) {
        if (Repairing.get(Ship) == null) {
            Repairing.put(Ship, new HashSet<>());
        }
        Set<ChildData> c = Repairing.get(Ship);
        if (remove) {
            c.remove(child);
        } else {
            c.add(child);
        }
        Repairing.put(Ship, c);
    }

    /**
     * Drones that are dead count as idle because isWorking() reports false for them. The base
     * advance, called earlier in the same frame, has already dropped them from child_Datas.
     */
    public List<ChildData> getIdleChilds(){
        List<ChildData> Cs = new ArrayList<>();
        if (!child_Datas.isEmpty()) {
            for (ChildData child : child_Datas) {
                if (!child.isWorking()) {
                    Cs.add(child);
                }
            }
        }
        return Cs;
    }

    // true if the ship has a disabled weapon, a repairable engine, or an in-bounds armor cell below half
    private boolean CheckNeedRepair(ShipAPI Target) {
        if (Target == null) return false;
        List<WeaponAPI> weapons = Target.getAllWeapons();
        for (WeaponAPI weapon : weapons) {
            if (weapon == null) continue;
            // Weapons tagged both threat and fragment are ignored.
            if (weapon.getSpec().hasTag("threat") && weapon.getSpec().hasTag("fragment")) continue;
            if (weapon.isDisabled()) return true;
        }
        List<ShipEngineControllerAPI.ShipEngineAPI> engs = Target.getEngineController().getShipEngines();
        for (ShipEngineControllerAPI.ShipEngineAPI eng : engs) {
            if (eng == null) continue;
            if (eng.isDisabled() && !eng.isPermanentlyDisabled()) return true;
        }
        ArmorGridAPI grid = Target.getArmorGrid();
        float[][] cells = grid.getGrid();
        // The first array index is treated as the column and the second as the row.
        float columns = cells.length;
        float rows = cells[0].length;
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                if (!CjyToolClass.isPointWithinBounds(grid.getLocation(i, j), Target, 10)) continue;
                // Example: with a cell maximum of 100, a cell at 49 inside the hull bounds (10
                // units of padding) triggers repair, while one at 50 does not.
                if (grid.getArmorValue(i, j) < grid.getMaxArmorInCell() * 0.5f) return true;
            }
        }
        return false;
    }
}
