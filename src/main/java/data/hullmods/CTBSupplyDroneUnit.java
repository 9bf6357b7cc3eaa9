/*
 * Extends campaign repair with repair units in the player fleet. Each member with this hull mod
 * keeps a fixed 0.25-day IntervalUtil in the map shared through
 * CTBFactoryChecker.DroneRepairerChecker. On each elapsed interval it counts its units: one per
 * fitted weapon whose id is listed, plus 5 with CTBDroneCarrier. It then walks the fleet, spending
 * one unit and some of its own CR per ship it repairs or tops up. The applicability checks require
 * a listed weapon and cap the player fleet at 4 ships with this hull mod, and the description
 * reports the unit count.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.hullmods.factory.CTBFactoryChecker;
import data.scripts.everyframe.CTBObjRunner;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对维修战术的拓展。<br>
 *
 * 注意：<br> 维修机以指定的武器id为标准，而不是hullmod！
 *
 */
public class CTBSupplyDroneUnit extends BaseHullMod {

    /**
     * Weapon ids that make a ship a repairer; each fitted one adds a repair unit.
     */
    private final static Set<String> weapons = new HashSet<>();
    private final static Map<ShipAPI.HullSize, Float> RepairSpeed = new HashMap<>();
    private final static Map<ShipAPI.HullSize, Float> CRLossRate = new HashMap<>();

    static {
        weapons.add("ctb_repaircarrier");
        weapons.add("ctb_repairlauncher");
        //基础维修速度：
        RepairSpeed.put(ShipAPI.HullSize.FRIGATE, 0.12f);
        RepairSpeed.put(ShipAPI.HullSize.DESTROYER, 0.08f);
        RepairSpeed.put(ShipAPI.HullSize.CRUISER, 0.04f);
        RepairSpeed.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.02f);

        //CR消耗：
        CRLossRate.put(ShipAPI.HullSize.FRIGATE, 0.06f);
        CRLossRate.put(ShipAPI.HullSize.DESTROYER, 0.04f);
        CRLossRate.put(ShipAPI.HullSize.CRUISER, 0.02f);
        CRLossRate.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.01f);
    }

    @Override
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        // Other fleets never advance, so they never get an interval.
        if (member.getFleetData().getFleet() != Global.getSector().getPlayerFleet()) {
            return;
        }

        // Created lazily and kept in the shared map, so the timer keeps running across calls.
        IntervalUtil iter
                = CTBFactoryChecker.DroneRepairerChecker.getChecker().getData().get(member);
        // member -> IntervalUtil
        if (iter == null) {
            iter = new IntervalUtil(0.25f, 0.25f);
            CTBFactoryChecker.DroneRepairerChecker.getChecker().getData().put(member, iter);
        }
        ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
        int num = 0;
        ShipVariantAPI variant = member.getVariant();
        Collection<String> slots = variant.getFittedWeaponSlots();
        //以武器id为准
        for (String slot : slots) {
            // Skips empty or unfitted slots, so only real weapon ids are counted.
            if (slot == null || variant.getWeaponId(slot) == null) {
                continue;
            }
            if (weapons.contains(variant.getWeaponId(slot))) {
                num++;
            }
        }
        if (variant.getHullMods().contains("CTBDroneCarrier") || variant.getPermaMods().contains("CTBDroneCarrier")) {
            num += 5;
        }

        float days = Global.getSector().getClock().convertToDays(amount);
        iter.advance(days);
        if (iter.intervalElapsed()) {
            // Ships are served in fleet-list order, so earlier members get repaired first when
            // units run short.
            List<FleetMemberAPI> members = member.getFleetData().getMembersListWithFightersCopy();
            for (FleetMemberAPI mbr : members) {
                if (mbr.isFighterWing()) {
                    continue;
                }
                // stop once the repair units are used up or the repairer's CR is too low
                if (num == 0 || member.getRepairTracker().getCR() < CRLossRate.get(hullSize)) {
                    break;
                }
                //mothball 和 off 状态下跳过
                if (mbr.getRepairTracker().isSuspendRepairs() || mbr.isMothballed()) {
                    continue;
                }

                // Hull repair goes first, and continue ensures a ship gets at most one service per
                // tick.
                if (mbr.getStatus().needsRepairs()) {
                    // The speed follows the repaired ship's hull size, so a cruiser gains 0.04 *
                    // 0.25 = 0.01 per tick.
                    float repair = RepairSpeed.get(mbr.getHullSpec().getHullSize()) * 0.25f;
                    mbr.getStatus().repairFraction(repair);
                    // queenbee hulls repair without losing CR
                    if (!member.getHullId().contains("ctb_queenbee")) {
                        // The repairer pays its rate times the same 0.25 tick.
                        member.getRepairTracker().setCR(member.getRepairTracker().getCR() - CRLossRate.get(hullSize) * 0.25f);
                    }
                    num--;
                    continue;
                }

                // CR top-up needs CR below max, the target not itself carrying this hull mod, and
                // fleet crew at least the fleet's minimum crew.
                if (mbr.getRepairTracker().getMaxCR() > mbr.getRepairTracker().getCR() && !mbr.getVariant().hasHullMod("CTBSupplyDroneUnit") && mbr.getFleetData().getFleet().getCargo().getCrew() >= mbr.getFleetData().getMinCrew()) {
                    // The top-up is a tenth of the repair speed, so a frigate gains 0.012 CR,
                    // clamped to its max.
                    float crrepair = RepairSpeed.get(mbr.getHullSpec().getHullSize()) * 0.1f;
                    mbr.getRepairTracker().setCR(Math.min(mbr.getRepairTracker().getCR() + crrepair, mbr.getRepairTracker().getMaxCR()));
                    if (!member.getHullId().contains("ctb_queenbee")) {
                        member.getRepairTracker().setCR(member.getRepairTracker().getCR() - CRLossRate.get(hullSize) * 0.1f);
                    }
                    // Spending the unit here limits CR top-ups along with hull repairs.
                    num--;
                }

            }
        }
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // The first listed weapon decides. With no player fleet the mod is always applicable;
        // otherwise fewer than 4 members may carry it.
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) {
                continue;
            }
            if (weapons.contains(weapon.getId())) {
                int num = 0;
                if (Global.getSector().getPlayerFleet() == null) {
                    return true;
                }
                List<FleetMemberAPI> members
                        = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
                for (FleetMemberAPI member : members) {
                    if (member.getVariant().hasHullMod("CTBSupplyDroneUnit")) {
                        num++;
                    }
                }
                return num < 4;
            }
        }
        return false;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) {
                continue;
            }
            if (weapons.contains(weapon.getId())) {
                int num = 0;
                if (Global.getSector().getPlayerFleet() == null) {
                    return null;
                }
                List<FleetMemberAPI> members
                        = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
                for (FleetMemberAPI member : members) {
                    if (member.getVariant().hasHullMod("CTBSupplyDroneUnit")) {
                        num++;
                    }
                }
                if (num >= 4) {
                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_No_More", false);
                }
            }
        }
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_01", false);
    }

    /**
     * Only index 0 gives text. Units are counted the same way as in advanceInCampaign. The text is
     * prefix, count and middle, plus a crew-shortage note when fleet crew is below the minimum.
     * With no fleet member or fleet data, only the _04 text is returned.
     */
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        int num = 0;
        if (ship == null) {
            return null;
        }

        List<WeaponAPI> weaponList = ship.getAllWeapons();
        for (WeaponAPI wp : weaponList) {
            if (weapons.contains(wp.getId())) {
                num++;
            }
        }
        if (ship.getVariant().getHullMods().contains("CTBDroneCarrier") || ship.getVariant().getPermaMods().contains("CTBDroneCarrier")) {
            num += 5;
        }

        String suffix = "";

        String prefix = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_02", false);
        String middle = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_03", false);
        String numText = num + "";

        if (ship.getFleetMember() != null && ship.getFleetMember().getFleetData() != null) {
            if (ship.getFleetMember().getFleetData().getFleet().getCargo().getCrew() < ship.getFleetMember().getFleetData().getMinCrew()) {
                suffix = "\n" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_05", false);
            }
        } else {
            prefix = "";
            middle = "";
            numText = "";
            suffix = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_04", false);
        }

        if (index == 0) {
            return prefix + numText + middle + suffix;
        }
        return null;
    }
}
