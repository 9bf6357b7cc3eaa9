/*
 * Keeps the list of drones launched by a weapon and holds back the inherited cargo reload once the
 * live drones plus the loaded round reach the configured count. Drones enter through addChild and
 * leave through removeChild or, once dead, through the sweep in advance. ChildData pairs each
 * drone ship with its AI and passes the work flag and target to that AI whenever they change.
 * Subclasses read child_Datas directly and drive assignments through SetWorking and IdleReported.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.impl.CTBGenericDroneLauncher;
import data.scripts.ships.ai.CTBRepairDroneAI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CTBRDroneLauncherEveryFrameEffect extends CTBCargoReloadSystemEveryFrameEffect implements CTBGenericDroneLauncher {
    List<ChildData> child_Datas = new ArrayList<>();
    /**
     * Counts up to the periodic re-enabling of every drone AI, which runs once the count passes 2.
     */
    float timer = 0;


    private int childnum = 1;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {

        if (engine.isPaused()) return;
        // Ammo is capped at one so that at most a single drone waits in the launcher.
        if (weapon.getAmmo()>1) weapon.setAmmo(1);
        { //clean work
            timer += amount;
            Iterator<ChildData> iter = child_Datas.iterator();
            while (iter.hasNext()) {
                ChildData data = iter.next();
                if (data.isDead()) {
                    iter.remove();
                    continue;
                }
                if (timer > 2) {
                    // Every drone AI gets setWork(true) on each cycle, whether or not the drone
                    // has an assigned target.
                    data.getAI().setWork(true);
                }
            }
            if (timer > 2) {
                timer = 0;
            }
        }

        // Example: with childnum 6, five drones and no ammo give 5 < 6 and the reload runs; five
        // drones with one round give 6 and it stops.
        if (checkChildPlane()+weapon.getAmmo()  < childnum) {
            super.advance(amount, engine, weapon);
        }
    }

    public void setChildNum(int num) {
        childnum = num;
    }


    public void SetWorking(ChildData data, ShipAPI target) {
        data.setWorking(true,target);
    }

    public ChildData getChildDataByShip(ShipAPI child) {
        for (ChildData data : child_Datas) {
            if (data.getShip() == child) {
                return data;
            }
        }
        return null;
    }

    public void UnsetWorking(ShipAPI child) {
        ChildData data = getChildDataByShip(child);
        if (data != null) {
            data.setWorking(false,null);
        }
    }

    public int checkChildPlane() {
        return child_Datas.size();
    }

    public ChildData getIdleChildPlane() {
        for (ChildData data : child_Datas) {
            // Returns the first drone that is alive and not marked working, or null when there is
            // none.
            if ((data.isDead() || data.isWorking)) continue;
            return data;
        }
        return null;
    }

    @Override
    public void addChild(ShipAPI child, CTBRepairDroneAI ai) {
        child_Datas.add(new ChildData(child, ai));
    }

    /**
     * Every entry for the given ship is removed, including duplicates.
     */
    @Override
    public void removeChild(ShipAPI child) {
        Iterator<ChildData> iter = child_Datas.iterator();
        while (iter.hasNext()) {
            if (iter.next().getShip() == child) {
                iter.remove();
            }
        }
    }

    @Override
    public Set<ShipAPI> getAllChilds() {
        Set<ShipAPI> ships = new HashSet<>();
        for (ChildData data : child_Datas) {
            ships.add(data.getShip());
        }
        return ships;
    }

    @Override
    public void IdleReported(ShipAPI child, ShipAPI target) {
        this.UnsetWorking(child);
    }

    public class ChildData {
        final CTBRepairDroneAI ai;
        final ShipAPI ship;
        ShipAPI Repairing = null;
        boolean isWorking;

        public ChildData(ShipAPI ship, CTBRepairDroneAI ai) {
            this.ship = ship;
            this.ai = ai;
        }

        /**
         * A dead drone always reads as not working, whatever flag was last set.
         */
        public boolean isWorking() {
            return isWorking&&!isDead();
        }

        /**
         * The target and work flag are stored here and also pushed into the drone's AI, so both
         * stay in step.
         */
        public void setWorking(boolean working,ShipAPI target) {
            isWorking = working;
            Repairing = target;
            ai.setNewTargetShip(target);
            ai.setWork(working);
        }

        public ShipAPI getShip() {
            return ship;
        }

        /**
         * A null ship, a destroyed ship and a hulk all count as dead.
         */
        public boolean isDead() {
            return !(ship != null && ship.isAlive() && !ship.isHulk());
        }


        public CTBRepairDroneAI getAI() {
            return ai;
        }
    }
}
