/*
 * Runs up to four onboard production lines for each player fleet member: supplies, erosion ammo,
 * fuel, and an ore refinery that turns ores into metals, rare metals, organics and red crystal.
 * Once per in-game day, advanceInCampaign creates or advances the per-member data object for each
 * enabled line and dissolves the object for any line whose enabling hull mod is gone. Each data
 * object installs heavy machinery from cargo up to a hull-size quota, wears it down as it
 * produces, and mirrors the installed count into a map kept in the fleet's memory. A 30-day sweep
 * drops state for members that no longer carry this hull mod.
 */
package data.hullmods;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hull mod whose campaign tick drives the factory data classes below; combat effects only lower
 * max burn, and tooltips come from each data object's addProductingTooltip.
 */
public class CTBSupplyFactoryBackup extends BaseHullMod {
    /**
     * Per-member one-day timer that gates every production step; it is created on first sight of a
     * member and never removed by this class.
     */
    public static final Map<FleetMemberAPI, IntervalUtil> map = new HashMap<>();
    /**
     * Per-member 30-day timer that triggers the sweep of stale factory state.
     */
    public static final Map<FleetMemberAPI, IntervalUtil> map2 = new HashMap<>();
    /**
     * Static maps from member to its live factory state, shared by every instance of this hull
     * mod; facMap, EfacMap, FfacMap and OrefMap hold supply, erosion, fuel and refinery data
     * respectively.
     */
    public static final Map<FleetMemberAPI, SFactoryData> facMap = new HashMap<>();
    public static final Map<FleetMemberAPI, EFactoryData> EfacMap = new HashMap<>();
    public static final Map<FleetMemberAPI, FFactoryData> FfacMap = new HashMap<>();
    public static final Map<FleetMemberAPI, OreRefineryData> OrefMap = new HashMap<>();
    /**
     * Instance flag that blocks the cleanup sweep; starting at true means the first sweep waits
     * for the first 30-day interval to elapse.
     */
    boolean checked = true;
    public static final int FactoryCrewRequire = 200;

    /**
     * Contract for each production line: advance is called once per day with the fleet cargo,
     * getProductSpeed gives the machine-limited daily rate scaled by multi, and
     * getTrueProductSpeed gives the rate actually reachable now.
     */
    public interface CTBQueenBeeFactory {
        void advance(CargoAPI cargo, FleetMemberAPI member);

        void addProductingTooltip(TooltipMakerAPI tooltip, float pad);

        float getTrueProductSpeed(float multi);

        float getProductSpeed(float multi);
    }

    /**
     * Works only for the player fleet; converts frame time to days so both timers count in-game
     * days, then ticks every line at most once per day.
     */
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        // Members in any other fleet get no timers and no factory state.
        if (member.getFleetData().getFleet() != Global.getSector().getPlayerFleet()) return;
        IntervalUtil iter;
        IntervalUtil iter2;

        iter = map.get(member);
        iter2 = map2.get(member);
        // Timers are made lazily, one pair per member, so members added later start their own day
        // count.
        if (iter == null) {
            iter = new IntervalUtil(1f, 1f);
            map.put(member, iter);
        }
        if (iter2 == null) {
            iter2 = new IntervalUtil(30f, 30f);
            map2.put(member, iter2);
        }
        // Both timers advance by the same day fraction; the one-day timer fires roughly once per
        // day and the other every 30 days.
        float days = Global.getSector().getClock().convertToDays(amount);
        iter.advance(days);
        iter2.advance(days);

        // On each day tick, the four blocks below follow one pattern: if the enabling mod is
        // present, create the data object on first use and advance it; otherwise return its
        // installed machinery to cargo and forget it.
        if (iter.intervalElapsed()) {
            CargoAPI cargo = member.getFleetData().getFleet().getCargo();
            if (member.getVariant().hasHullMod("CTBSupplyFactoryEnable")) {
                if (!facMap.containsKey(member)) facMap.put(member, new SFactoryData(member));
                facMap.get(member).advance(cargo, member);
            } else if (facMap.get(member) != null) {
                cargo.addCommodity("heavy_machinery", facMap.get(member).HeavyMachineNum);
                facMap.remove(member);
                // Clearing the fleet-memory entry too keeps a later re-enable from restoring the
                // old machine count.
                getSFacHMMap(member, spec).remove(member);
            }

            if (member.getVariant().hasHullMod("CTBErosionFactoryEnable")) {
                if (!EfacMap.containsKey(member)) EfacMap.put(member, new EFactoryData(member));
                EfacMap.get(member).advance(cargo, member);
            } else if (EfacMap.get(member) != null) {
                cargo.addCommodity("heavy_machinery", EfacMap.get(member).HeavyMachineNum);
                EfacMap.remove(member);
                getEFacHMMap(member, spec).remove(member);
            }

            if (member.getVariant().hasHullMod("CTBFuelFactoryEnable")) {
                if (!FfacMap.containsKey(member)) FfacMap.put(member, new FFactoryData(member));
                FfacMap.get(member).advance(cargo, member);
            } else if (FfacMap.get(member) != null) {
                cargo.addCommodity("heavy_machinery", FfacMap.get(member).HeavyMachineNum);
                FfacMap.remove(member);
                getFFacHMMap(member, spec).remove(member);
            }

            if (member.getVariant().hasHullMod("CTBOreRefEnable")) {
                if (!OrefMap.containsKey(member)) OrefMap.put(member, new OreRefineryData(member));
                OrefMap.get(member).advance(cargo, member);
            } else if (OrefMap.get(member) != null) {
                cargo.addCommodity("heavy_machinery", OrefMap.get(member).HeavyMachineNum);
                OrefMap.remove(member);
                getORefHMMap(member, spec).remove(member);
            }
        }
        // The 30-day tick only clears the flag; the sweep below runs in the same call and sets it
        // again.
        if (iter2.intervalElapsed()) checked = false;
        // Sweep: any member held in a factory map but not in this fleet with this hull mod loses
        // its state in all four maps and all four memory maps. Unlike the per-mod removal above,
        // no heavy machinery is added back to cargo here.
        if (!checked) {
            checked = true;
            // drop factory state for members that no longer carry this hullmod
            Set<FleetMemberAPI> checker = new HashSet<>();
            // Builds the set of members still carrying this hull mod, read from a copy of the
            // fleet list.
            for (FleetMemberAPI mb : member.getFleetData().getMembersListCopy()) {
                if (mb != null && mb.getVariant().hasHullMod(spec.getId())) checker.add(mb);
            }
            // Gathers stale keys first, so no map is changed while its key set is being iterated.
            Set<FleetMemberAPI> rm = new HashSet<>();
            for (FleetMemberAPI mb : facMap.keySet()) {
                if (!checker.contains(mb)) rm.add(mb);
            }
            for (FleetMemberAPI mb : EfacMap.keySet()) {
                if (!checker.contains(mb)) rm.add(mb);
            }
            for (FleetMemberAPI mb : FfacMap.keySet()) {
                if (!checker.contains(mb)) rm.add(mb);
            }
            for (FleetMemberAPI mb : OrefMap.keySet()) {
                if (!checker.contains(mb)) rm.add(mb);
            }
            if (!rm.isEmpty()) {
                for (FleetMemberAPI mb : rm) {
                    facMap.remove(mb);
                    EfacMap.remove(mb);
                    FfacMap.remove(mb);
                    OrefMap.remove(mb);
                    getEFacHMMap(member, spec).remove(mb);
                    getFFacHMMap(member, spec).remove(mb);
                    getSFacHMMap(member, spec).remove(mb);
                    getORefHMMap(member, spec).remove(mb);
                }
            }
        }
    }

    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {

    }

    /**
     * Any of the supply, erosion or refinery enablers costs one burn level unless one of those
     * three is an S-mod or S-modded built-in; the fuel enabler is not checked.
     */
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (ship.getVariant().hasHullMod("CTBSupplyFactoryEnable") || ship.getVariant().hasHullMod("CTBErosionFactoryEnable") || ship.getVariant().hasHullMod("CTBOreRefEnable")) {
            // When an enabler is present and one of them is S-modded, neither branch changes the
            // stat, so the penalty is only removed by the outer else.
            if (!(ship.getVariant().getSMods().contains("CTBSupplyFactoryEnable") || ship.getVariant().getSMods().contains("CTBErosionFactoryEnable") || ship.getVariant().getSMods().contains("CTBOreRefEnable") || ship.getVariant().getSModdedBuiltIns().contains("CTBSupplyFactoryEnable") || ship.getVariant().getSModdedBuiltIns().contains("CTBErosionFactoryEnable") || ship.getVariant().getSModdedBuiltIns().contains("CTBOreRefEnable")))
                ship.getMutableStats().getMaxBurnLevel().modifyFlat(id, -1f);
        } else ship.getMutableStats().getMaxBurnLevel().unmodify(id);
    }

    /**
     * Mirrors the burn-penalty condition: index 0 returns text _02 followed by "-1" when the
     * penalty applies, text _03 when no enabler is fitted, and falls through to null when an
     * enabler is S-modded.
     */
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        if (index == 0) {
            if (ship.getVariant().hasHullMod("CTBSupplyFactoryEnable") || ship.getVariant().hasHullMod("CTBErosionFactoryEnable") || ship.getVariant().hasHullMod("CTBOreRefEnable")) {
                if (!(ship.getVariant().getSMods().contains("CTBSupplyFactoryEnable") || ship.getVariant().getSMods().contains("CTBErosionFactoryEnable") || ship.getVariant().getSMods().contains("CTBOreRefEnable") || ship.getVariant().getSModdedBuiltIns().contains("CTBSupplyFactoryEnable") || ship.getVariant().getSModdedBuiltIns().contains("CTBErosionFactoryEnable") || ship.getVariant().getSModdedBuiltIns().contains("CTBOreRefEnable")))
                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_02", false) + "-1";
            } else return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_03", false);
        }
        // Every index other than 0 also yields null.
        return null;
    }

    /**
     * Supply line state: installed machines, a material buffer filled by consuming recipe batches,
     * a fractional output accumulator, and the mothball state last seen by advance for the
     * tooltip.
     */
    public class SFactoryData implements CTBQueenBeeFactory {
        public float HeavyMachineNum = 0f;
        private final float needHeavyMachineNum;
        private float ProductingMaterial = 0f;
        private float supply_output = 0f;
        private boolean isMothballed = false;

        /**
         * Quota of machines by hull size: 5, 10 or 15 for destroyer, cruiser and capital; any
         * other size gets 0, so getProductSpeed stays 0 and no machine is ever installed.
         */
        public SFactoryData(FleetMemberAPI member) {
            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                needHeavyMachineNum = 5;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                needHeavyMachineNum = 10;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                needHeavyMachineNum = 15;
            } else {
                needHeavyMachineNum = 0;
            }
        }

        @Override
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            // Mothball state is stored before the early return so the tooltip can report it; a
            // mothballed ship neither produces nor installs machines.
            isMothballed = member.isMothballed();
            if (isMothballed) return;
            float cargo_max = cargo.getMaxCapacity();
            float cargo_now = cargo.getSpaceUsed();
            // A count of zero on a fresh object is replaced by the value recorded in fleet memory,
            // so a re-created object resumes with its earlier machines.
            if (HeavyMachineNum == 0 && getSFacHMMap(member, spec).containsKey(member))
                HeavyMachineNum = getSFacHMMap(member, spec).get(member);

            // Nothing runs unless at least 10 units of cargo space are free.
            if (cargo_now < (cargo_max - 10)) {
                // Cargo machinery is read before production; installation at the end of this block
                // uses this count.
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");

                if (HeavyMachineNum > 0) {
                    // Daily rate equals installed machines capped at the quota, one supply per
                    // machine: a cruiser with 10.9 machines runs at 10.
                    float Real_Product_Speed = getProductSpeed(1f);
                    float CanProduct = 0f;
                    // Output is limited by buffered material, so the first producing day after an
                    // empty buffer yields nothing and only fills the buffer below.
                    if (Real_Product_Speed > ProductingMaterial) CanProduct = ProductingMaterial;
                    else CanProduct = Real_Product_Speed;
                    supply_output += CanProduct;
                    ProductingMaterial -= CanProduct;
                    // Only whole units reach cargo and the fraction carries over; with a rate of
                    // 1, output stays at 1.0 on the first day (not above 1) and 2 supplies are
                    // added the next day.
                    if (supply_output > 1) {
                        cargo.addCommodity("supplies", (int) supply_output);
                        supply_output -= (int) supply_output;
                    }
                    // Wear is 0.01 machine per supply made: 10 supplies lower 10 machines to 9.9,
                    // and the quota check below then installs another.
                    HeavyMachineNum -= 0.01f * CanProduct;
                    getSFacHMMap(member, spec).put(member, HeavyMachineNum);

                    float metals_num = cargo.getCommodityQuantity("metals");
                    float volatiles_num = cargo.getCommodityQuantity("volatiles");
                    float organics_num = cargo.getCommodityQuantity("organics");
                    float food_num = cargo.getCommodityQuantity("food");
                    // Each batch costs 7 metals, 1 volatiles, 1 organics and 1 food and adds 10
                    // material; batches repeat while the buffer is below the rate, so a capital at
                    // rate 15 with an empty buffer takes two batches to reach 20. Local counts are
                    // decremented so the loop stops when cargo runs short.
                    while (metals_num >= 7f && volatiles_num >= 1f && organics_num >= 1f && food_num >= 1f && ProductingMaterial < Real_Product_Speed) {
                        cargo.removeCommodity("metals", 7f);
                        cargo.removeCommodity("volatiles", 1f);
                        cargo.removeCommodity("organics", 1f);
                        cargo.removeCommodity("food", 1f);
                        metals_num -= 7f; volatiles_num -= 1f; organics_num -= 1f; food_num -= 1f;
                        ProductingMaterial += 10f;
                    }
                }
                // At most one machine per day is installed from cargo until the quota is reached;
                // the count can overshoot the quota after wear, which getProductSpeed caps.
                if (HeavyMachineNum < needHeavyMachineNum && machine_num >= 1) {
                    HeavyMachineNum += 1f;
                    cargo.removeCommodity("heavy_machinery", 1f);
                    getSFacHMMap(member, spec).put(member, HeavyMachineNum);
                }
            }
        }

        @Override
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {
            // Outside the campaign there is no live cargo or state, so only a generic line is
            // shown.
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyDroneUnit_04", false), 4f);
                return;
            }
            if (isMothballed) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_07", false), 4f);
            } else {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_08", false) + Global.getSettings().getCommoditySpec("supplies").getName(), 4f);
                // A zero machine count shows a heavy machinery shortage instead of the rate line.
                if (HeavyMachineNum == 0) {
                    addCommodityShortageTooltip(tooltip, "heavy_machinery");
                } else {
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("supplies").getIconName(), 32);
                    // The shown rate is the true speed, so it drops to the buffered amount when
                    // material is short.
                    text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_09", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("supplies").getName(), String.format("%.2f", getTrueProductSpeed(1f)));
                    tooltip.addImageWithText(pad);
                }
                // Each input below its per-batch amount gets its own shortage line, matching the
                // recipe thresholds in advance.
                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    if (cargo != null) {
                        if (cargo.getCommodityQuantity("metals") < 7) {
                            addCommodityShortageTooltip(tooltip, "metals");
                        }
                        if (cargo.getCommodityQuantity("volatiles") < 1) {
                            addCommodityShortageTooltip(tooltip, "volatiles");
                        }
                        if (cargo.getCommodityQuantity("organics") < 1) {
                            addCommodityShortageTooltip(tooltip, "organics");
                        }
                        if (cargo.getCommodityQuantity("food") < 1) {
                            addCommodityShortageTooltip(tooltip, "food");
                        }
                    }
                }
            }
        }

        /**
         * Rate reachable this day: machine-limited speed, further capped by buffered material.
         */
        @Override
        public float getTrueProductSpeed(float multi) {
            return Math.min(getProductSpeed(multi), ProductingMaterial);
        }

        /**
         * Machine-limited rate: installed machines capped at the quota, times multi.
         */
        @Override
        public float getProductSpeed(float multi) {
            return Math.min(HeavyMachineNum, needHeavyMachineNum) * multi;
        }

    }

    /**
     * Erosion ammo line state; same layout as the supply line, with a slower rate and faster wear.
     */
    public class EFactoryData implements CTBQueenBeeFactory {
        public float HeavyMachineNum = 0f;
        private final float needHeavyMachineNum;
        private float ProductingMaterial = 0f;
        private float ero_output = 0f;
        private boolean isMothballed;

        /**
         * Quota by hull size: 4, 8 or 12 for destroyer, cruiser and capital, 0 otherwise.
         */
        public EFactoryData(FleetMemberAPI member) {
            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                needHeavyMachineNum = 4;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                needHeavyMachineNum = 8;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                needHeavyMachineNum = 12;
            } else {
                needHeavyMachineNum = 0;
            }
        }

        @Override
        public float getProductSpeed(float multi) {
            return Math.min(HeavyMachineNum, needHeavyMachineNum) * multi;
        }

        @Override
        public float getTrueProductSpeed(float multi) {
            return Math.min(getProductSpeed(multi), ProductingMaterial);
        }

        @Override
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            isMothballed = member.isMothballed();
            if (isMothballed) return;
            // Unlike the supply line, the memory restore happens before the cargo checks, though
            // both occur before any production.
            if (HeavyMachineNum == 0 && getEFacHMMap(member, spec).containsKey(member))
                HeavyMachineNum = getEFacHMMap(member, spec).get(member);
            float cargo_max = cargo.getMaxCapacity();
            float cargo_now = cargo.getSpaceUsed();
            float erosionAmmoNum = cargo.getCommodityQuantity("ctb_erosion_ammo");
            // Runs only with at least 10 free cargo space and fewer than 200 ammo in cargo, so
            // stock stops growing near 200.
            if (cargo_now < (cargo_max - 10) && erosionAmmoNum < 200) {
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");
                if (HeavyMachineNum > 0) {
                    // A quarter unit per machine per day: 8 machines give 2 ammo per day, and a
                    // 12-machine capital gives 3.
                    float Real_Product_Speed = getProductSpeed(0.25f);
                    float CanProduct = 0f;
                    if (Real_Product_Speed > ProductingMaterial)
                        CanProduct = ProductingMaterial;
                    else
                        CanProduct = Real_Product_Speed;
                    ero_output += CanProduct;
                    ProductingMaterial -= CanProduct;
                    if (ero_output > 1) {
                        cargo.addCommodity("ctb_erosion_ammo", (int) ero_output);
                        ero_output -= (int) ero_output;
                    }
                    // Wear is 0.05 machine per ammo: 2 ammo cost 0.1 machine.
                    HeavyMachineNum -= 0.05f * CanProduct;
                    getEFacHMMap(member, spec).put(member, HeavyMachineNum);

                    float red_num = cargo.getCommodityQuantity("ctb_red_crystal");
                    float metal_num = cargo.getCommodityQuantity("metals");
                    float organics_num = cargo.getCommodityQuantity("organics");
                    float rare_num = cargo.getCommodityQuantity("rare_metals");
                    // Batch of 7 red crystal, 1 metals, 1 organics and 1 rare metals adds 10
                    // material. The rate never exceeds 3 and a batch adds 10, so once entered the
                    // loop ends after one pass, and the counts read above are not re-read.
                    while (red_num >= 7f && metal_num >= 1f && organics_num >= 1f && rare_num >= 1f && ProductingMaterial < Real_Product_Speed) {
                        cargo.removeCommodity("ctb_red_crystal", 7f);
                        cargo.removeCommodity("metals", 1f);
                        cargo.removeCommodity("organics", 1f);
                        cargo.removeCommodity("rare_metals", 1f);
                        ProductingMaterial += 10f;
                    }
                }
                // Same one-machine-per-day installation as the supply line, against this line's
                // own quota.
                if (HeavyMachineNum < needHeavyMachineNum && machine_num >= 1) {
                    HeavyMachineNum += 1f;
                    cargo.removeCommodity("heavy_machinery", 1f);
                    getEFacHMMap(member, spec).put(member, HeavyMachineNum);
                }
            }
        }

        @Override
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {
            // Same non-campaign and mothball handling as the supply tooltip.
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyDroneUnit_04", false), 4f);
                return;
            }
            if (isMothballed) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_07", false), 4f);
            } else {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_08", false) + Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), 4f);
                // Text _10 stands in for the rate line when machines are zero or the ammo stock is
                // at 200 or more, provided heavy machinery is in cargo. Otherwise a heavy machinery
                // shortage is shown.
                if (HeavyMachineNum == 0 || Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("ctb_erosion_ammo") >= 200) {
                    // Checks machinery held in cargo at display time, not the installed count.
                    if (Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("heavy_machinery") > 0) {
                        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_10", false), 4f);
                    } else {
                        addCommodityShortageTooltip(tooltip, "heavy_machinery");
                    }

                } else {
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getIconName(), 32);
                    // Rate shown uses the same 0.25 multiplier as advance.
                    text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_09", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), String.format("%.2f", getTrueProductSpeed(0.25f)));
                    tooltip.addImageWithText(pad);

                }
                // Shortage lines mirror the batch thresholds: 7 red crystal and 1 each of metals,
                // organics and rare metals.
                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    if (cargo != null) {
                        if (cargo.getCommodityQuantity("ctb_red_crystal") < 7) {
                            addCommodityShortageTooltip(tooltip, "ctb_red_crystal");
                        }
                        if (cargo.getCommodityQuantity("metals") < 1) {
                            addCommodityShortageTooltip(tooltip, "metals");
                        }
                        if (cargo.getCommodityQuantity("organics") < 1) {
                            addCommodityShortageTooltip(tooltip, "organics");
                        }
                        if (cargo.getCommodityQuantity("rare_metals") < 1) {
                            addCommodityShortageTooltip(tooltip, "rare_metals");
                        }
                    }
                }
            }
        }
    }

    /**
     * Fuel line state; the fuel tank is its capacity limit instead of cargo space.
     */
    public class FFactoryData implements CTBQueenBeeFactory {
        public float HeavyMachineNum = 0f;
        private final float needHeavyMachineNum;
        private float ProductingMaterial = 0f;
        private float fuel_output = 0f;
        private boolean isMothballed;

        /**
         * Quota by hull size: 1, 2 or 3 for destroyer, cruiser and capital, 0 otherwise.
         */
        public FFactoryData(FleetMemberAPI member) {
            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                needHeavyMachineNum = 1;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                needHeavyMachineNum = 2;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                needHeavyMachineNum = 3;
            } else {
                needHeavyMachineNum = 0;
            }
        }

        @Override
        public float getProductSpeed(float multi) {
            return Math.min(HeavyMachineNum, needHeavyMachineNum) * multi;
        }

        @Override
        public float getTrueProductSpeed(float multi) {
            return Math.min(getProductSpeed(multi), ProductingMaterial);
        }

        @Override
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            isMothballed = member.isMothballed();
            if (isMothballed) return;
            if (HeavyMachineNum == 0 && getFFacHMMap(member, spec).containsKey(member))
                HeavyMachineNum = getFFacHMMap(member, spec).get(member);
            // Runs only while the tank holds at least 10 units less than its maximum fuel.
            float cargo_max = cargo.getMaxFuel();
            float cargo_now = cargo.getFuel();
            if (cargo_now < (cargo_max - 10)) {
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");
                if (HeavyMachineNum > 0) {
                    // Twelve fuel per machine per day: a destroyer with 1 machine makes 12, a
                    // capital with 3 makes 36.
                    float Real_Product_Speed = getProductSpeed(12f);
                    float CanProduct = 0;
                    if (Real_Product_Speed > ProductingMaterial)
                        CanProduct = ProductingMaterial;
                    else
                        CanProduct = Real_Product_Speed;
                    fuel_output += CanProduct;
                    ProductingMaterial -= CanProduct;
                    if (fuel_output > 1) {
                        cargo.addCommodity("fuel", (int) fuel_output);
                        fuel_output -= (int) fuel_output;
                    }
                    // Wear is 0.005 machine per fuel: 12 fuel cost 0.06 machine.
                    HeavyMachineNum -= 0.005f * CanProduct;
                    getFFacHMMap(member, spec).put(member, HeavyMachineNum);

                    float red_num = cargo.getCommodityQuantity("ctb_red_crystal");
                    float volatiles_num = cargo.getCommodityQuantity("volatiles");
                    // Batch of 1 red crystal and 1 volatiles adds 20 material; a capital at rate
                    // 36 with an empty buffer takes two batches to reach 40.
                    while (red_num >= 1f && volatiles_num >= 1f && ProductingMaterial < Real_Product_Speed) {
                        cargo.removeCommodity("ctb_red_crystal", 1f);
                        cargo.removeCommodity("volatiles", 1f);
                        red_num -= 1f; volatiles_num -= 1f;
                        ProductingMaterial += 20f;
                    }
                }
                // One machine per day until the small quota is met.
                if (HeavyMachineNum < needHeavyMachineNum && machine_num >= 1) {
                    HeavyMachineNum += 1f;
                    cargo.removeCommodity("heavy_machinery", 1f);
                    getFFacHMMap(member, spec).put(member, HeavyMachineNum);
                }
            }
        }

        @Override
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyDroneUnit_04", false), 4f);
                return;
            }
            if (isMothballed) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_07", false), 4f);
            } else {
                // Uses header text _11 rather than _08, then the same machine and rate lines as
                // the other lines with the 12 multiplier.
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_11", false) + Global.getSettings().getCommoditySpec("fuel").getName(), 4f);
                if (HeavyMachineNum == 0) {
                    addCommodityShortageTooltip(tooltip, "heavy_machinery");
                } else {
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("fuel").getIconName(), 32);
                    text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_09", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("fuel").getName(), String.format("%.2f", getTrueProductSpeed(12f)));
                    tooltip.addImageWithText(pad);
                }
                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    if (cargo != null) {
                        if (cargo.getCommodityQuantity("ctb_red_crystal") < 1) {
                            addCommodityShortageTooltip(tooltip, "ctb_red_crystal");
                        }
                        if (cargo.getCommodityQuantity("volatiles") < 1) {
                            addCommodityShortageTooltip(tooltip, "volatiles");
                        }
                    }
                }
            }
        }
    }

    /**
     * Refinery state: installed machines, one input buffer per ore type, one fractional
     * accumulator per output, and the ore type last loaded, which the tooltip reads.
     */
    public class OreRefineryData implements CTBQueenBeeFactory {
        public float HeavyMachineNum = 0f;
        private final float needHeavyMachineNum;
        /**
         * Buffers for plain ore, rare ore, ctb_ore and ctb_rare_ore in that order, filled by
         * pickOre and drained by advance.
         */
        private float ProductingOre = 0f;
        private float ProductingRareOre = 0f;
        private float ProductingBlueOre = 0f;
        private float ProductingPurpuleOre = 0f;
        /**
         * Fractional outputs; only whole units are moved to cargo.
         */
        private float output_Metal = 0f;
        private float output_Rare_Metal = 0f;
        private float output_RedOre = 0f;
        private float output_Organic = 0f;
        /**
         * Set by pickOre to the commodity id it last loaded, or null when nothing could be loaded;
         * an early return in pickOre leaves the previous value.
         */
        private String Ref_oreString = null;
        private boolean isMothballed;

        /**
         * Quota by hull size: 5, 10 or 15 for destroyer, cruiser and capital, 0 otherwise.
         */
        public OreRefineryData(FleetMemberAPI member) {
            ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
            if (hullSize == ShipAPI.HullSize.DESTROYER) {
                needHeavyMachineNum = 5;
            } else if (hullSize == ShipAPI.HullSize.CRUISER) {
                needHeavyMachineNum = 10;
            } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
                needHeavyMachineNum = 15;
            } else {
                needHeavyMachineNum = 0;
            }
        }

        /**
         * Same as getProductSpeed here, since no shared material buffer limits the refinery; each
         * ore buffer is capped separately in advance.
         */
        @Override
        public float getTrueProductSpeed(float multi) {
            return Math.min(HeavyMachineNum, needHeavyMachineNum) * multi;
        }

        @Override
        public float getProductSpeed(float multi) {
            return Math.min(HeavyMachineNum, needHeavyMachineNum) * multi;
        }

        @Override
        public void advance(CargoAPI cargo, FleetMemberAPI member) {
            isMothballed = member.isMothballed();
            if (isMothballed) return;
            if (HeavyMachineNum == 0 && getORefHMMap(member, spec).containsKey(member))
                HeavyMachineNum = getORefHMMap(member, spec).get(member);
            float cargo_max = cargo.getMaxCapacity();
            float cargo_now = cargo.getSpaceUsed();
            // Needs 50 free cargo space, more than the other lines.
            if (cargo_now < (cargo_max - 50)) {
                float machine_num = cargo.getCommodityQuantity("heavy_machinery");
                if (HeavyMachineNum > 0) {
                    // Each buffer drains by the smaller of its content and its own rate: multi 1
                    // for ore and ctb_ore, 0.2 for rare ore, 0.4 for ctb_rare_ore. A cruiser at 10
                    // machines with 16 ore buffered refines 10, leaving 6.
                    float RefOre = 0f;
                    if (getTrueProductSpeed(1f) > ProductingOre)
                        RefOre = ProductingOre;
                    else
                        RefOre = getTrueProductSpeed(1f);
                    float RefRareOre = 0f;
                    if (getTrueProductSpeed(0.2f) > ProductingRareOre)
                        RefRareOre = ProductingRareOre;
                    else
                        RefRareOre = getTrueProductSpeed(0.2f);
                    float RefBlueOre = 0f;
                    if (getTrueProductSpeed(1f) > ProductingBlueOre)
                        RefBlueOre = ProductingBlueOre;
                    else
                        RefBlueOre = getTrueProductSpeed(1f);
                    float RefPurpleOre = 0f;
                    if (getTrueProductSpeed(0.4f) > ProductingPurpuleOre)
                        RefPurpleOre = ProductingPurpuleOre;
                    else
                        RefPurpleOre = getTrueProductSpeed(0.4f);

                    // Splits per ore type: ore gives all metals, rare ore all rare metals; ctb_ore
                    // gives 0.3 metals, 0.1 rare metals, 0.1 red crystal and 0.5 organics;
                    // ctb_rare_ore gives 0.3, 0.12, 0.35 and 0.4 of the same.
                    output_Metal += RefOre + RefBlueOre * 0.3f + RefPurpleOre * 0.3f;
                    output_Rare_Metal += RefRareOre + RefBlueOre * 0.1f + RefPurpleOre * 0.12f;
                    output_RedOre += RefBlueOre * 0.1f + RefPurpleOre * 0.35f;
                    output_Organic += RefBlueOre * 0.5f + RefPurpleOre * 0.4f;

                    ProductingOre -= RefOre;
                    ProductingRareOre -= RefRareOre;
                    ProductingBlueOre -= RefBlueOre;
                    ProductingPurpuleOre -= RefPurpleOre;

                    // Wear is charged only when whole units leave the accumulator: 0.001 machine
                    // per unit of metals, rare metals or organics and 0.005 per red crystal, so 10
                    // metals cost 0.01 machine.
                    if (output_Metal > 1) {
                        cargo.addCommodity("metals", (int) output_Metal);
                        HeavyMachineNum -= 0.001f * (int) output_Metal;
                        output_Metal -= (int) output_Metal;
                        getORefHMMap(member, spec).put(member, HeavyMachineNum);
                    }
                    if (output_Rare_Metal > 1) {
                        cargo.addCommodity("rare_metals", (int) output_Rare_Metal);
                        HeavyMachineNum -= 0.001f * (int) output_Rare_Metal;
                        output_Rare_Metal -= (int) output_Rare_Metal;
                        getORefHMMap(member, spec).put(member, HeavyMachineNum);
                    }
                    if (output_RedOre > 1) {
                        cargo.addCommodity("ctb_red_crystal", (int) output_RedOre);
                        HeavyMachineNum -= 0.005f * (int) output_RedOre;
                        output_RedOre -= (int) output_RedOre;
                        getORefHMMap(member, spec).put(member, HeavyMachineNum);
                    }
                    if (output_Organic > 1) {
                        cargo.addCommodity("organics", (int) output_Organic);
                        HeavyMachineNum -= 0.001f * (int) output_Organic;
                        output_Organic -= (int) output_Organic;
                        getORefHMMap(member, spec).put(member, HeavyMachineNum);
                    }
                    // Refills a buffer after draining, so ore loaded today is refined from the
                    // next day on.
                    pickOre(cargo);
                }
                // Installation here adds the whole quota at once and needs strictly more machinery
                // in cargo than the quota: a cruiser needs 11 in cargo to install 10, and exactly
                // 10 installs nothing.
                if (HeavyMachineNum < needHeavyMachineNum && machine_num > needHeavyMachineNum) {
                    HeavyMachineNum += needHeavyMachineNum;
                    cargo.removeCommodity("heavy_machinery", needHeavyMachineNum);
                    getORefHMMap(member, spec).put(member, HeavyMachineNum);
                }
            }
        }

        /**
         * Water owed for exotic-ore loads, raised by 0.1 per load and paid one unit at a time.
         */
        private float usingwater = 0;

        /**
         * Loads at most one ore type per call, in priority order ctb_rare_ore, ctb_ore, rare ore,
         * then ore, and each load costs 1 volatiles. Because the branches are an else-if chain, a
         * higher-priority ore in cargo blocks lower ones even when its buffer is already full.
         */
        private void pickOre(CargoAPI cargo) {
            float ore_num = cargo.getCommodityQuantity("ore");
            float rare_ore_num = cargo.getCommodityQuantity("rare_ore");
            float blue_num = cargo.getCommodityQuantity("ctb_ore");
            float purple_num = cargo.getCommodityQuantity("ctb_rare_ore");
            float volatiles_num = cargo.getCommodityQuantity("volatiles");
            boolean usewater = false;
            // Water is only consumed when the flag on CTBModPlugin is set; otherwise the exotic
            // branches treat water as available.
            if (CTBModPlugin.hasAoTD) usewater = true;
            boolean waterenough = false;
            if (usewater) {
                if (cargo.getCommodityQuantity("water") >= 1) {
                    // Pays down the water owed, one unit once more than 1 has built up, so roughly
                    // one water is taken per ten exotic loads; the water gate itself needs at
                    // least 1 water in cargo.
                    if (usingwater > 1) {
                        cargo.removeCommodity("water", 1);
                        usingwater -= 1;
                    }
                    waterenough = true;
                }
            } else {
                waterenough = true;
            }
            if (purple_num > 0 && volatiles_num >= 1 && waterenough) {
                // Stops without loading when the buffer already covers a day at this type's rate;
                // the same guard appears in every branch.
                if (ProductingPurpuleOre >= getTrueProductSpeed(0.4f)) return;
                // Loads up to 10 units, or whatever remains when fewer are held.
                if (purple_num > 10) {
                    cargo.removeCommodity("ctb_rare_ore", 10f);
                    ProductingPurpuleOre += 10f;
                } else {
                    cargo.removeCommodity("ctb_rare_ore", purple_num);
                    ProductingPurpuleOre += purple_num;
                }
                cargo.removeCommodity("volatiles", 1f);
                if (usewater) usingwater += 0.1f;
                Ref_oreString = "ctb_rare_ore";
            } else if (blue_num > 0 && volatiles_num >= 1 && waterenough) {
                if (ProductingBlueOre >= getTrueProductSpeed(1f)) return;
                if (blue_num > 10) {
                    cargo.removeCommodity("ctb_ore", 10f);
                    ProductingBlueOre += 10f;
                } else {
                    cargo.removeCommodity("ctb_ore", blue_num);
                    ProductingBlueOre += blue_num;
                }
                cargo.removeCommodity("volatiles", 1f);
                if (usewater) usingwater += 0.1f;
                Ref_oreString = "ctb_ore";
            } else if (rare_ore_num > 0 && volatiles_num >= 1) {
                if (ProductingRareOre >= getTrueProductSpeed(0.2f)) return;
                // Rare ore loads in lots of up to 4, plain ore in lots of up to 16.
                if (rare_ore_num > 4) {
                    cargo.removeCommodity("rare_ore", 4f);
                    ProductingRareOre += 4f;
                } else {
                    cargo.removeCommodity("rare_ore", rare_ore_num);
                    ProductingRareOre += rare_ore_num;
                }
                cargo.removeCommodity("volatiles", 1f);
                Ref_oreString = "rare_ore";
            } else if (ore_num > 0 && volatiles_num >= 1) {
                if (ProductingOre >= getTrueProductSpeed(1f)) return;
                if (ore_num > 16) {
                    cargo.removeCommodity("ore", 16f);
                    ProductingOre += 16f;
                } else {
                    cargo.removeCommodity("ore", ore_num);
                    ProductingOre += ore_num;
                }
                cargo.removeCommodity("volatiles", 1f);
                Ref_oreString = "ore";
            } else {
                // Null tells the tooltip that no ore could be loaded, usually because volatiles or
                // ore are missing.
                Ref_oreString = null;
            }
        }

        /**
         * Shows, in order, machine shortage, idle text _12 when no ore was loaded, or the ore
         * being refined with its consumables and yields.
         */
        @Override
        public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyDroneUnit_04", false), 4f);
                return;
            }
            if (isMothballed) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_07", false), 4f);
            } else {
                if (HeavyMachineNum == 0) addCommodityShortageTooltip(tooltip, "heavy_machinery");
                else if (Ref_oreString == null) {
                    tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_12", false), 4f);
                } else {
                    // Exotic ores list volatiles and, when the water flag is set, water as
                    // consumables; plain ores list only volatiles.
                    if (Ref_oreString.equals("ctb_ore") || Ref_oreString.equals("ctb_rare_ore")) {
                        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("volatiles").getIconName(), 32);
                        text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_13", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec(Ref_oreString).getName(), Global.getSettings().getCommoditySpec("volatiles").getName());
                        tooltip.addImageWithText(pad);
                        if (CTBModPlugin.hasAoTD) {
                            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("water").getIconName(), 32);
                            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_13", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec(Ref_oreString).getName(), Global.getSettings().getCommoditySpec("water").getName());
                            tooltip.addImageWithText(pad);
                        }
                    } else {
                        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("volatiles").getIconName(), 32);
                        text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_13", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec(Ref_oreString).getName(), Global.getSettings().getCommoditySpec("volatiles").getName());
                        tooltip.addImageWithText(pad);
                    }
                    // Rate shown uses the same per-type multiplier as advance, so a ctb_rare_ore
                    // line at 10 machines reads 4.00.
                    if (Ref_oreString.equals("ctb_ore")) {
                        addOreRefiningTooltip(tooltip, "ctb_ore", String.format("%.2f", getTrueProductSpeed(1f)));
                    } else if (Ref_oreString.equals("ctb_rare_ore")) {
                        addOreRefiningTooltip(tooltip, "ctb_rare_ore", String.format("%.2f", getTrueProductSpeed(0.4f)));
                    } else if (Ref_oreString.equals("rare_ore")) {
                        addOreRefiningTooltip(tooltip, "rare_ore", String.format("%.2f", getTrueProductSpeed(0.2f)));
                    } else if (Ref_oreString.equals("ore")) {
                        addOreRefiningTooltip(tooltip, "ore", String.format("%.2f", getTrueProductSpeed(1f)));
                    }
                }
                if (Global.getSector().getPlayerFleet() != null) {
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    if (cargo != null) {
                        // Shortages are listed only while idle; water is flagged only when the
                        // water flag is set and an exotic ore is held.
                        if (Ref_oreString == null) {
                            if (cargo.getCommodityQuantity("volatiles") < 1) {
                                addCommodityShortageTooltip(tooltip, "volatiles");
                            }
                            if (CTBModPlugin.hasAoTD && (cargo.getCommodityQuantity("ctb_ore") >= 1 || cargo.getCommodityQuantity("ctb_rare_ore") >= 1)) {
                                if (cargo.getCommodityQuantity("water") < 1) {
                                    addCommodityShortageTooltip(tooltip, "water");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared shortage line: commodity icon, then its highlighted name followed by the shared
     * shortage text.
     */
    private void addCommodityShortageTooltip(TooltipMakerAPI tooltip, String commmodityId) {
        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(commmodityId).getIconName(), 32);
        text.addPara(" %s " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Shortage", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec(commmodityId).getName());
        tooltip.addImageWithText(10f);
    }

    /**
     * Shows the refining rate, a heading, then one line per yield; the percentages match the
     * splits used in OreRefineryData.advance.
     */
    private void addOreRefiningTooltip(TooltipMakerAPI tooltip, String commmodityId, String speed) {
        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(commmodityId).getIconName(), 32);
        text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_04", false), 0, Color.lightGray, Misc.getHighlightColor(), speed);
        tooltip.addImageWithText(10f);
        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_05", false), Alignment.TMID, 4f);
        if (commmodityId.equals("ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("metals").getName(), "100%");
            tooltip.addImageWithText(10f);
        } else if (commmodityId.equals("rare_ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("rare_metals").getName(), "100%");
            tooltip.addImageWithText(10f);
        } else if (commmodityId.equals("ctb_ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("metals").getName(), "30%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("rare_metals").getName(), "10%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("organics").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("organics").getName(), "50%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(), "10%");
            tooltip.addImageWithText(10f);
        } else if (commmodityId.equals("ctb_rare_ore")) {
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("metals").getName(), "30%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("rare_metals").getName(), "12%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("organics").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("organics").getName(), "40%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_06", false), 0, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(), "35%");
            tooltip.addImageWithText(10f);
        }
    }

    /**
     * Returns the map from member to installed machine count stored in the fleet's memory under a
     * key made from this hull mod's id plus a per-line suffix; each of the four lines has its own
     * key.
     */
    private static Map<FleetMemberAPI, Float> getSFacHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map<FleetMemberAPI, Float>) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "SFacHM_Num");
        // Created and stored on first access, so callers never get null and later lookups get the
        // same map instance.
        if (HMNum == null) {
            HMNum = new HashMap<>();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "SFacHM_Num", HMNum);
        }
        return HMNum;
    }

    /**
     * Same lazy fleet-memory map as getSFacHMMap, for the erosion line.
     */
    private static Map<FleetMemberAPI, Float> getEFacHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map<FleetMemberAPI, Float>) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "EFacHM_Num");
        if (HMNum == null) {
            HMNum = new HashMap<>();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "EFacHM_Num", HMNum);
        }
        return HMNum;
    }

    /**
     * Same lazy fleet-memory map as getSFacHMMap, for the fuel line.
     */
    private static Map<FleetMemberAPI, Float> getFFacHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map<FleetMemberAPI, Float>) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "FFacHM_Num");
        if (HMNum == null) {
            HMNum = new HashMap<>();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "FFacHM_Num", HMNum);
        }
        return HMNum;
    }

    /**
     * Same lazy fleet-memory map as getSFacHMMap, for the ore refinery.
     */
    private static Map<FleetMemberAPI, Float> getORefHMMap(FleetMemberAPI member, HullModSpecAPI spec) {
        Map<FleetMemberAPI, Float> HMNum = (Map<FleetMemberAPI, Float>) member.getFleetData().getFleet().getMemoryWithoutUpdate().get("$" + spec.getId() + "ORefHM_Num");
        if (HMNum == null) {
            HMNum = new HashMap<>();
            member.getFleetData().getFleet().getMemoryWithoutUpdate().set("$" + spec.getId() + "ORefHM_Num", HMNum);
        }
        return HMNum;
    }
}
