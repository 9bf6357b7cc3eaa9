/*
 * Turns a ship into a stored explosive. Before ship creation it cuts crew, supplies, peak CR,
 * cargo and fuel capacity, deployment points and max CR, and zeroes recovery. In the campaign,
 * each player-fleet member gets suiciderData in the map shared through
 * CTBFactoryChecker.CTBSuiciderChecker, and the ship moves one commodity unit from fleet cargo
 * into it per elapsed interval until full. In combat, the first live frame sets explosion damage
 * and radius multipliers from that data, or from a fallback, and marks the ship with custom data.
 * On death the mark triggers a one-time data.explode() call and an extra explosion, and the
 * tooltip shows a table from the same shared data.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.factory.CTBFactoryChecker;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CTBSuicideHullMod extends BaseHullMod {

    /**
     * Per hull size, the most fuel capacity that counts toward explosive storage; getStorageValue
     * caps it by the hull's real fuel, while getFullExpValue uses it uncapped.
     */
    private final static Map<ShipAPI.HullSize, Float> FUEL_MAP = new HashMap<>();
    private final static Map<ShipAPI.HullSize, Float> CARGO_MAP = new HashMap<>();
    /**
     * Space each unit takes in storage, and the only commodities advanceInCampaign will draw from
     * cargo.
     */
    public final static Map<String, Float> COMMODITY_SIZE = new HashMap<>();
    /**
     * Power per stored unit; the tooltip multiplies it by the stored count.
     */
    public final static Map<String, Float> COMMODITY_DAMAGE = new HashMap<>();
    /**
     * Per hull size, the extra explosion-radius factor reached at a full uncapped load.
     */
    private final static Map<ShipAPI.HullSize, Float> RAIDUS_MAP = new HashMap<>();

    /**
     * Percent values, turned into multipliers as 1 - value/100, so 80 gives 0.2 and 25 gives 0.75.
     */
    private final static int CREW_DECREASE = 80;
    private final static int SUPPLY_DECREASE = 80;
    private final static int PEAK_CR = 80;
    private final static int STORAGE_MULT = 75;
    private final static int RECOVER_MULT = 25;
    private final static int CR = 60;

    static {
        FUEL_MAP.put(ShipAPI.HullSize.FRIGATE, 20f);
        CARGO_MAP.put(ShipAPI.HullSize.FRIGATE, 40f);
        RAIDUS_MAP.put(ShipAPI.HullSize.FRIGATE, 6f);
        FUEL_MAP.put(ShipAPI.HullSize.DESTROYER, 40f);
        CARGO_MAP.put(ShipAPI.HullSize.DESTROYER, 80f);
        RAIDUS_MAP.put(ShipAPI.HullSize.DESTROYER, 4f);
        FUEL_MAP.put(ShipAPI.HullSize.CRUISER, 80f);
        CARGO_MAP.put(ShipAPI.HullSize.CRUISER, 150f);
        RAIDUS_MAP.put(ShipAPI.HullSize.CRUISER, 3f);
        FUEL_MAP.put(ShipAPI.HullSize.CAPITAL_SHIP, 120f);
        CARGO_MAP.put(ShipAPI.HullSize.CAPITAL_SHIP, 200f);
        RAIDUS_MAP.put(ShipAPI.HullSize.CAPITAL_SHIP, 2.5f);

        COMMODITY_SIZE.put("supplies", 1f);
        COMMODITY_SIZE.put("fuel", 2f);
        COMMODITY_SIZE.put("volatiles", 10f);
        COMMODITY_DAMAGE.put("supplies", 0.06f);
        COMMODITY_DAMAGE.put("fuel", 0.1f);
        COMMODITY_DAMAGE.put("volatiles", 0.4f);
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getMinCrewMod().modifyMult(id, 1f - CREW_DECREASE / 100f);
        stats.getPeakCRDuration().modifyMult(id, 1f - PEAK_CR / 100f);
        stats.getCargoMod().modifyMult(id, 1f - STORAGE_MULT / 100f);
        stats.getFuelMod().modifyMult(id, 1f - STORAGE_MULT / 100f);
        // A multiplier of 0 wipes out whatever the recovery mod holds, so the ship is never
        // recovered.
        stats.getDynamic().getMod("individual_ship_recovery_mod").modifyMult(id, 0f);
        stats.getSuppliesPerMonth().modifyMult(id, 1f - SUPPLY_DECREASE / 100f);

        stats.getDynamic().getMod("deployment_points_mod").modifyMult(id, 1f - RECOVER_MULT / 100f);
        stats.getMaxCombatReadiness().modifyMult(id, 1f - CR / 100f);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Indices 0 to 4 map to the percent constants; any other index gives null.
        if (index == 0) {
            return SUPPLY_DECREASE + "%";
        }
        if (index == 1) {
            return CREW_DECREASE + "%";
        }
        if (index == 2) {
            return RECOVER_MULT + "%";
        }
        if (index == 3) {
            return PEAK_CR + "%";
        }
        if (index == 4) {
            return CR + "%";
        }
        return null;
    }

    @Override
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        // Only player-fleet members are tracked, so other fleets never get data and use the combat
        // fallback.
        if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null || !Global.getSector().getPlayerFleet().getMembersWithFightersCopy().contains(member)) {
            return;
        }
        Map<FleetMemberAPI, CTBFactoryChecker.suiciderData> dataMap
                = CTBFactoryChecker.CTBSuiciderChecker.getChecker().getData();
        // The interval is measured in campaign days, not in the frame's real time.
        float days = Global.getSector().getClock().convertToDays(amount);

        CTBFactoryChecker.suiciderData data;
        if (dataMap.containsKey(member)) {
            data = dataMap.get(member);
        } else {
            //create and load
            float storage = getStorageValue(member.getHullSpec());
            data = new CTBFactoryChecker.suiciderData(storage);
            dataMap.put(member, data);
        }
        // A full store stops its interval from advancing, so no more cargo is taken.
        if (!data.isFull()) {
            data.interval.advance(days);
            if (data.interval.intervalElapsed()) {
                CargoAPI cargo = member.getFleetData().getFleet().getCargo();
                String bestId = "";
                float bestSize = 0;
                // Picks the largest size among commodities with more than one unit in cargo, so
                // the last unit is always left. With 5 fuel and 3 volatiles, volatiles (10) beats
                // fuel (2).
                for (String commodityId : COMMODITY_SIZE.keySet()) {
                    if (cargo.getCommodityQuantity(commodityId) > 1 && COMMODITY_SIZE.get(commodityId) > bestSize) {
                        bestId = commodityId;
                        bestSize = COMMODITY_SIZE.get(bestId);
                    }
                }
                // An empty id means nothing qualified, so cargo and data stay unchanged.
                if (!bestId.isEmpty()) {
                    //take and store it
                    cargo.removeCommodity(bestId, 1);
                    data.addCommodity(bestId, 1);
                }
            }
        }
    }

    /**
     * 受货舱和油舱影响。具体见FUEL_MAP和CARGO_MAP
     *
     * @param spec ShipHullSpec
     *
     * @return float
     */
    private static float getStorageValue(ShipHullSpecAPI spec) {
        float storage = 0;

        // Each term is capped by the hull's own capacity. A destroyer with 30 fuel and 200 cargo
        // gets 30 + 80 = 110.
        storage += Math.min(FUEL_MAP.get(spec.getHullSize()), spec.getFuel());
        storage += Math.min(CARGO_MAP.get(spec.getHullSize()), spec.getCargo());

        return storage;
    }

    /**
     * Uncapped full load for the hull size, such as 40 + 80 = 120 for a destroyer; it is the
     * radius denominator in advanceInCombat.
     */
    private static float getFullExpValue(ShipHullSpecAPI spec) {
        float storage = 0;

        storage += FUEL_MAP.get(spec.getHullSize());
        storage += CARGO_MAP.get(spec.getHullSize());

        return storage;
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // Paused frames do nothing, so neither branch below runs twice in one pause.
        if (engine == null || engine.isPaused()) {
            return;
        }
        // Only the live branch sets the mark, and this branch removes it, so the death handling
        // runs once per ship.
        if (!ship.isAlive() || ship.isHulk()) {
            if (ship.getCustomData().containsKey("CTBSuicideHullmods_Done")) {
                ship.removeCustomData("CTBSuicideHullmods_Done");
                CTBFactoryChecker.suiciderData data
                        = CTBFactoryChecker.CTBSuiciderChecker.getChecker().getData().get(ship.getFleetMember());
                // stored explosives are only used up in real battles
                if (data != null && !engine.isSimulation() && !engine.isMission() && !engine.isInCampaignSim()) {
                    data.explode();
                }
                // The extra explosion is twice the ship's normal explosion radius and moves with
                // the wreck's velocity.
                float radius = DamagingExplosionSpec.getShipExplosionRadius(ship) * 2f;
                engine.spawnExplosion(ship.getLocation(), ship.getVelocity(), Misc.getNegativeHighlightColor(), radius, 1f);
            }
            return;
        }
        // Setup runs once, on the first live unpaused frame.
        if (!ship.getCustomData().containsKey("CTBSuicideHullmods_Done")) {
            CTBFactoryChecker.suiciderData data
                    = CTBFactoryChecker.CTBSuiciderChecker.getChecker().getData().get(ship.getFleetMember());
            float exp = 0;
            float max = getStorageValue(ship.getHullSpec());
            // Without tracked data, or in simulation, mission or campaign sim, the amount is the
            // capped capacity. Data is set to null so caculateDamage uses its flat rate.
            if (data == null || engine.isSimulation() || engine.isMission() || engine.isInCampaignSim()) {
                exp = max;
                data = null;
                // In a real battle without data, the amount is randomly scaled to 50 to 100
                // percent of capacity.
                if (!engine.isSimulation() && !engine.isMission() && !engine.isInCampaignSim()) {
                    exp = (float) (exp * (Math.random() * 0.5 + 0.5));
                }
            } else {
                exp = data.getStorageSize();
            }

            // max is switched to the uncapped full load, so a hull with small real capacity never
            // reaches the full radius factor.
            max = getFullExpValue(ship.getHullSpec());

            if (exp > 0) {
                // For a destroyer with exp 60 and max 120, the radius factor is 4 * 0.5 + 1 = 3.
                // On the fallback, damage is 60 * 0.06 + 1 = 4.6.
                float radius = RAIDUS_MAP.get(ship.getHullSize()) * (exp / max) + 1f;
                ship.getMutableStats().getDynamic().getStat("explosion_damage_mult").modifyMult(spec.getId(), caculateDamage(data, exp) + 1f);
                ship.getMutableStats().getDynamic().getStat("explosion_radius_mult").modifyMult(spec.getId(), radius);
            }
            ship.setCustomData("CTBSuicideHullmods_Done", true);
        }
    }

    /**
     * With no data, damage is a flat 0.06 per unit of amount; otherwise it comes from the data's
     * own explosion value.
     */
    private static float caculateDamage(CTBFactoryChecker.suiciderData data, float exp) {
        if (data == null) {
            return exp * 0.06f;
        }
        return data.getExplosionValue();
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // With no ship, or no data yet, no progress section is added.
        if (ship == null) {
            return;
        }
        CTBFactoryChecker.suiciderData data = CTBFactoryChecker.CTBSuiciderChecker.getChecker().getData().get(ship.getFleetMember());
        if (data == null) {
            return;
        }
        float pad = 10f;
        tooltip.addSectionHeading("爆炸物装填进度", Alignment.MID, pad + 5f);
        // Free space left in the store, truncated to a whole number for display.
        float remaining = data.getRemainingStorage();
        tooltip.addPara("空间余量: " + (int) remaining, pad);
        tooltip.addPara("不同的爆炸物达到最佳爆炸效果所需的空间有所不同。", pad);

        float cargoW = 70f;
        float storageW = 70f;
        float sizeW = 70f;
        float damageW = 40f;
        // The name column takes whatever width the fixed columns and 20 units of padding leave.
        float nameW = width - cargoW - storageW - sizeW - damageW - 20f;

        tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(),
                20f, true, true,
                new Object[]{
                    "爆炸物", nameW,
                    "库存余量", cargoW,
                    "存入数量", storageW,
                    "空间占比", sizeW,
                    "威力", damageW
                });

        int max = 5;
        CargoAPI cargo = ship.getFleetMember().getFleetData().getFleet().getCargo();
        Color textColor = Misc.getTextColor();
        for (String id : COMMODITY_SIZE.keySet()) {
            int cargoNum = (int) cargo.getCommodityQuantity(id);
            int storageNum = (int) data.getStorageQuantity(id);
            // Only commodities held in cargo or already stored get a row.
            if (cargoNum <= 0 && storageNum <= 0) {
                continue;
            }
            String name = tooltip.shortenString(Global.getSettings().getCommoditySpec(id).getName(), nameW - 20f);

            // The power column is per-unit damage times the stored count, so 3 stored volatiles
            // show 1.2.
            tooltip.addRow(
                    Alignment.LMID, textColor, name,
                    Alignment.MID, textColor, cargoNum + "",
                    Alignment.MID, textColor, storageNum + "",
                    Alignment.MID, textColor, COMMODITY_SIZE.get(id) + "",
                    Alignment.MID, textColor, Misc.getRoundedValueOneAfterDecimalIfNotWhole(COMMODITY_DAMAGE.get(id) * storageNum) + ""
            );
        }
        tooltip.addTable("没有合适的爆炸物", 0 - max, pad);
    }

}
