/*
 * Keeps per-fleet-member state for several ship hull mods in runners that the CTBObjRunner
 * singleton holds, each found or lazily registered under its own id through getChecker. Callers
 * fetch the checker, then read or fill its map keyed by FleetMemberAPI. On each advance a runner
 * drops entries for members no longer in the player fleet. The four factory checkers also drop a
 * member whose variant lost its enabling hull mod, returning that entry's fitted heavy machinery
 * to the fleet cargo. The suicide checker instead returns a departed member's stored commodities,
 * kept per member in suiciderData.
 */
package data.hullmods.factory;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.hullmods.CTBSuicideHullMod;
import data.scripts.everyframe.CTBObjRunner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CTBFactoryChecker {

    /**
     * Tracks CTBSupplyFactoryData per member; the three factory checkers below follow the same
     * pattern with their own data type and hull-mod id.
     */
    public static class SupplyFactoryChecker implements CTBObjRunner.CTBRunner {
        public static final String runnerid = "CTBSupplyFactoryDataRunner";

        /**
         * Looks the runner up by runnerid and on a miss creates and registers it, so later calls
         * get the same instance and therefore the same map while CTBObjRunner keeps it.
         */
        public static SupplyFactoryChecker getChecker() {
            SupplyFactoryChecker runner =
                    (SupplyFactoryChecker) CTBObjRunner.getInstance().getRunner(runnerid);
            if (runner == null) {
                runner = new SupplyFactoryChecker();
                CTBObjRunner.getInstance().addRunner(runner);
            }
            return runner;
        }

        /**
         * Entries are added by callers through getData; in this class only advance removes them.
         */
        private final Map<FleetMemberAPI, CTBSupplyFactoryData> data = new HashMap<>();

        /**
         * Returns the live map rather than a copy, so entries callers put here are seen by
         * advance.
         */
        public Map<FleetMemberAPI, CTBSupplyFactoryData> getData() {
            return data;
        }

        @Override
        public void advance(float amount) {
            // Outside a campaign there is no player fleet to compare against, so the map is left
            // untouched.
            if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return;
            // Removing through the iterator rather than the map avoids a
            // ConcurrentModificationException while walking the keys.
            Iterator<FleetMemberAPI> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                FleetMemberAPI member = iter.next();
                // A member that left the player fleet is dropped without any heavy machinery
                // refund.
                if (!Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy().contains(member)) {
                    iter.remove();
                    continue;
                }
                // When the hull mod is gone, the fitted machine count, which can be fractional
                // after wear, goes back to that member's fleet cargo, e.g. 1.88 fitted returns
                // 1.88 heavy machinery. The lookup has to come before iter.remove, after which
                // data.get would return null.
                if (!member.getVariant().hasHullMod("CTBSupplyFactoryEnable")) {
                    CargoAPI cargo = member.getFleetData().getFleet().getCargo();
                    cargo.addCommodity("heavy_machinery", data.get(member).HeavyMachineNum);
                    iter.remove();
                }
            }
        }

        @Override
        public void whenRemove() {

        }

        @Override
        public boolean shouldRemove() {
            // Always false, so the runner never asks to be taken out of CTBObjRunner.
            return false;
        }

        @Override
        public String getId() {
            return runnerid;
        }
    }

    /**
     * Same as SupplyFactoryChecker, for CTBErosionFactoryData and the CTBErosionFactoryEnable hull
     * mod.
     */
    public static class ErosionFactoryChecker implements CTBObjRunner.CTBRunner {
        public static final String runnerid = "CTBErosionFactoryDataRunner";

        public static ErosionFactoryChecker getChecker() {
            ErosionFactoryChecker runner =
                    (ErosionFactoryChecker) CTBObjRunner.getInstance().getRunner(runnerid);
            if (runner == null) {
                runner = new ErosionFactoryChecker();
                CTBObjRunner.getInstance().addRunner(runner);
            }
            return runner;
        }

        private final Map<FleetMemberAPI, CTBErosionFactoryData> data = new HashMap<>();

        public Map<FleetMemberAPI, CTBErosionFactoryData> getData() {
            return data;
        }

        @Override
        public void advance(float amount) {
            if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return;
            Iterator<FleetMemberAPI> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                FleetMemberAPI member = iter.next();
                if (!Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy().contains(member)) {
                    iter.remove();
                    continue;
                }
                if (!member.getVariant().hasHullMod("CTBErosionFactoryEnable")) {
                    CargoAPI cargo = member.getFleetData().getFleet().getCargo();
                    cargo.addCommodity("heavy_machinery", data.get(member).HeavyMachineNum);
                    iter.remove();
                }
            }
        }

        @Override
        public void whenRemove() {

        }

        @Override
        public boolean shouldRemove() {
            return false;
        }

        @Override
        public String getId() {
            return runnerid;
        }
    }

    /**
     * Same pattern for fuel; its entries are CTBFuelFactoryData objects created through
     * CTBFuelFactoryData.getInstance.
     */
    public static class FuelFactoryChecker implements CTBObjRunner.CTBRunner {
        public static final String runnerid = "CTBFuelFactoryDataRunner";

        public static FuelFactoryChecker getChecker() {
            FuelFactoryChecker runner =
                    (FuelFactoryChecker) CTBObjRunner.getInstance().getRunner(runnerid);
            if (runner == null) {
                runner = new FuelFactoryChecker();
                CTBObjRunner.getInstance().addRunner(runner);
            }
            return runner;
        }

        private final Map<FleetMemberAPI, CTBFuelFactoryData> data = new HashMap<>();

        public Map<FleetMemberAPI, CTBFuelFactoryData> getData() {
            return data;
        }

        @Override
        public void advance(float amount) {
            if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return;
            Iterator<FleetMemberAPI> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                FleetMemberAPI member = iter.next();
                if (!Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy().contains(member)) {
                    iter.remove();
                    continue;
                }
                if (!member.getVariant().hasHullMod("CTBFuelFactoryEnable")) {
                    CargoAPI cargo = member.getFleetData().getFleet().getCargo();
                    cargo.addCommodity("heavy_machinery", data.get(member).HeavyMachineNum);
                    iter.remove();
                }
            }
        }

        @Override
        public void whenRemove() {

        }

        @Override
        public boolean shouldRemove() {
            return false;
        }

        @Override
        public String getId() {
            return runnerid;
        }
    }

    /**
     * Same pattern, but the hull mod id checked is CTBOreRefEnable.
     */
    public static class OreRefineryChecker implements CTBObjRunner.CTBRunner {
        public static final String runnerid = "CTBOreRefineryDataRunner";

        public static OreRefineryChecker getChecker() {
            OreRefineryChecker runner =
                    (OreRefineryChecker) CTBObjRunner.getInstance().getRunner(runnerid);
            if (runner == null) {
                runner = new OreRefineryChecker();
                CTBObjRunner.getInstance().addRunner(runner);
            }
            return runner;
        }

        private final Map<FleetMemberAPI, CTBOreRefineryData> data = new HashMap<>();

        public Map<FleetMemberAPI, CTBOreRefineryData> getData() {
            return data;
        }

        @Override
        public void advance(float amount) {
            if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return;
            Iterator<FleetMemberAPI> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                FleetMemberAPI member = iter.next();
                if (!Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy().contains(member)) {
                    iter.remove();
                    continue;
                }
                if (!member.getVariant().hasHullMod("CTBOreRefEnable")) {
                    CargoAPI cargo = member.getFleetData().getFleet().getCargo();
                    cargo.addCommodity("heavy_machinery", data.get(member).HeavyMachineNum);
                    iter.remove();
                }
            }
        }

        @Override
        public void whenRemove() {

        }

        @Override
        public boolean shouldRemove() {
            return false;
        }

        @Override
        public String getId() {
            return runnerid;
        }
    }

    /**
     * Holds one IntervalUtil per member and only prunes members that left the player fleet; it
     * checks no hull mod and refunds nothing.
     */
    public static class DroneRepairerChecker implements CTBObjRunner.CTBRunner {
        public static final String runnerid = "CTBRepairDroneHullModDataRunner";

        public static DroneRepairerChecker getChecker() {
            DroneRepairerChecker runner =
                    (DroneRepairerChecker) CTBObjRunner.getInstance().getRunner(runnerid);
            if (runner == null) {
                runner = new DroneRepairerChecker();
                CTBObjRunner.getInstance().addRunner(runner);
            }
            return runner;
        }

        private final Map<FleetMemberAPI, IntervalUtil> data = new HashMap<>();

        public Map<FleetMemberAPI, IntervalUtil> getData() {
            return data;
        }

        @Override
        public void advance(float amount) {
            if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return;
            Iterator<FleetMemberAPI> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                FleetMemberAPI member = iter.next();
                if (!Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy().contains(member))
                    iter.remove();
            }
        }

        @Override
        public void whenRemove() {

        }

        @Override
        public boolean shouldRemove() {
            return false;
        }

        @Override
        public String getId() {
            return runnerid;
        }
    }

    /**
     * Holds suiciderData per member; unlike the factory checkers it checks no hull mod.
     */
    public static class CTBSuiciderChecker implements CTBObjRunner.CTBRunner {
        public static final String runnerid = "CTBSuicideHullmodsDataRunner";

        public static CTBSuiciderChecker getChecker() {
            CTBSuiciderChecker runner =
                    (CTBSuiciderChecker) CTBObjRunner.getInstance().getRunner(runnerid);
            if (runner == null) {
                runner = new CTBSuiciderChecker();
                CTBObjRunner.getInstance().addRunner(runner);
            }
            return runner;
        }

        private final Map<FleetMemberAPI, suiciderData> data = new HashMap<>();

        public Map<FleetMemberAPI, suiciderData> getData() {
            return data;
        }

        @Override
        public void advance(float amount) {
            if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return;
            Iterator<FleetMemberAPI> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                FleetMemberAPI member = iter.next();
                // A departed member's stored commodities go into the player fleet's cargo before
                // the entry is dropped, so what it held is not lost with the entry.
                if (!Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy().contains(member)) {
                    data.get(member).releaseCargo(Global.getSector().getPlayerFleet().getCargo());
                    iter.remove();
                }
            }
        }

        @Override
        public void whenRemove() {

        }

        @Override
        public boolean shouldRemove() {
            return false;
        }

        @Override
        public String getId() {
            return runnerid;
        }
    }

    /**
     * Commodity store with a capacity: each stored amount counts toward capacity by its
     * COMMODITY_SIZE entry (default 1) and toward explosion strength by its COMMODITY_DAMAGE entry
     * (default 0).
     */
    public static class suiciderData {
        /**
         * Capacity in size units, not in raw commodity count.
         */
        private final float maxStorage;

        public suiciderData(float storage) {
            maxStorage = storage;
        }

        private final Map<String, Float> storageMap = new HashMap<>();
        /**
         * Min and max are both 0.1, so it elapses at a fixed 0.1 period.
         */
        public IntervalUtil interval = new IntervalUtil(0.1f, 0.1f);
        /**
         * Set once remaining storage drops under 1; none of the methods in this class set it back
         * to false.
         */
        boolean full = false;

        /**
         * Adds each stored amount to the given cargo and then clears the map, so a second call
         * adds nothing.
         */
        public void releaseCargo(CargoAPI cargo) {
            for (String id : storageMap.keySet()) {
                cargo.addCommodity(id, storageMap.get(id));
            }
            storageMap.clear();
        }

        /**
         * Non-positive amounts are ignored, and the amount is added in full before full is
         * flagged. Example: max 30 with 25 used, adding 4 units of a size-2 commodity gives 33
         * used; remaining clamps to 0 and full becomes true.
         */
        public void addCommodity(String id, float value) {
            if (value > 0) {
                float v = 0;
                if (storageMap.containsKey(id)) {
                    v = storageMap.get(id);
                }
                v += value;
                storageMap.put(id, v);
                if (getRemainingStorage() < 1) {
                    full = true;
                }
            }
        }

        /**
         * Clamped at 0 so an over-filled store reports no space rather than a negative amount.
         */
        public float getRemainingStorage() {
            return Math.max(0, maxStorage - getStorageSize());
        }

        public float getStorageQuantity(String id) {
            float v = 0;
            if (storageMap.containsKey(id)) {
                v = storageMap.get(id);
            }
            return v;
        }

        /**
         * Discards the contents without releasing them to any cargo.
         */
        public void explode() {
            storageMap.clear();
        }

        /**
         * Example: {a: 10, b: 5} with COMMODITY_SIZE a = 2 and no entry for b gives 2*10 + 1*5 =
         * 25.
         */
        public float getStorageSize() {
            float storage = 0;
            for (String id : storageMap.keySet()) {
                float v = 1;
                if (CTBSuicideHullMod.COMMODITY_SIZE.containsKey(id)) {
                    v = CTBSuicideHullMod.COMMODITY_SIZE.get(id);
                }
                storage += v * storageMap.get(id);
            }
            return storage;
        }

        /**
         * Commodities without a COMMODITY_DAMAGE entry add nothing; e.g. 10 units at damage 50
         * contribute 500.
         */
        public float getExplosionValue() {
            float exp = 0;
            for (String id : storageMap.keySet()) {
                float v = 0;
                if (CTBSuicideHullMod.COMMODITY_DAMAGE.containsKey(id)) {
                    v = CTBSuicideHullMod.COMMODITY_DAMAGE.get(id);
                }
                exp += v * storageMap.get(id);
            }
            return exp;
        }

        public boolean isFull() {
            return full;
        }
    }
}
