// Stand-in for the game's BaseIndustry: an industry's supply and demand by commodity, its shortfalls against what its market has available, its AI core and special item, and its building or upgrading over its build days.
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseIndustry implements Industry {
    protected String id;
    protected MarketAPI market;
    protected Map<String, MutableCommodityQuantity> supply = new LinkedHashMap<>();
    protected Map<String, MutableCommodityQuantity> demand = new LinkedHashMap<>();
    protected String aiCoreId;
    protected SpecialItemData special;
    /** Under construction; upgrading says whether into its spec's upgrade. */
    protected boolean building, upgrading;
    /** Days spent building or upgrading so far. */
    protected float buildProgress;

    public void init(String id, MarketAPI market) {
        this.id = id;
        this.market = market;
    }

    public String getId() {
        return id;
    }

    /** The AI core installed (alpha_core, ...), or null. */
    public String getAICoreId() {
        return aiCoreId;
    }

    public void setAICoreId(String aiCoreId) {
        this.aiCoreId = aiCoreId;
    }

    public void setSpecialItem(SpecialItemData special) {
        this.special = special;
    }

    public void startBuilding() {
        building = true;
        upgrading = false;
        buildProgress = 0f;
    }

    /** Starts its upgrade into its spec's upgrade (nothing if the spec names none). */
    public void startUpgrading() {
        if (getSpec().getUpgrade() == null) return;
        building = true;
        upgrading = true;
        buildProgress = 0f;
    }

    /** Under construction or being upgraded. */
    public boolean isBuilding() {
        return building;
    }

    public void apply() {
        apply(true);
    }

    /** Upkeep and income are not modelled, so there is nothing of the base's own to apply. */
    public void apply(boolean withIncomeUpdate) {
    }

    /** Takes back what apply registered: the supply and demand. */
    public void unapply() {
        supply.clear();
        demand.clear();
    }

    public MutableCommodityQuantity getSupply(String commodityId) {
        return supply.computeIfAbsent(commodityId, MutableCommodityQuantity::new);
    }

    public MutableCommodityQuantity getDemand(String commodityId) {
        return demand.computeIfAbsent(commodityId, MutableCommodityQuantity::new);
    }

    public List<MutableCommodityQuantity> getAllSupply() {
        return new ArrayList<>(supply.values());
    }

    public List<MutableCommodityQuantity> getAllDemand() {
        return new ArrayList<>(demand.values());
    }

    /** The source id of this industry's modifiers; index tells them apart. */
    protected String getModId(int index) {
        return "ind_" + id + "_" + index;
    }

    protected void supply(String commodityId, int quantity) {
        getSupply(commodityId).getQuantity().modifyFlat(getModId(0), quantity);
    }

    protected void demand(String commodityId, int quantity) {
        getDemand(commodityId).getQuantity().modifyFlat(getModId(0), quantity);
    }

    /** The commodity with the largest shortfall of demand against what the market has available (the first on a tie), and the shortfall; null and 0 when nothing is short. */
    protected Pair<String, Integer> getMaxDeficit(String... commodityIds) {
        Pair<String, Integer> result = new Pair<>(null, 0);
        for (String c : commodityIds) {
            int deficit = Math.max(0, (int) getDemand(c).getQuantity().getModifiedValue() - market.getCommodityData(c).getAvailable());
            if (deficit > result.two) {
                result.one = c;
                result.two = deficit;
            }
        }
        return result;
    }

    /** Lowers the supply of each commodity by the deficit, under a modifier of the index. */
    protected void applyDeficitToProduction(int index, Pair<String, Integer> deficit, String... commodityIds) {
        for (String c : commodityIds) getSupply(c).getQuantity().modifyFlat(getModId(index), -deficit.two);
    }

    /** Not while being built (an upgrading industry works on as it is); nothing disrupts one here. */
    public boolean isFunctional() {
        return !building || upgrading;
    }

    protected boolean canImproveToIncreaseProduction() {
        return false;
    }

    public boolean isAvailableToBuild() {
        return true;
    }

    /** The base has no reason of its own. */
    public String getUnavailableReason() {
        return null;
    }

    public boolean showWhenUnavailable() {
        return true;
    }

    /** The base adds no interest of its own. */
    public float getPatherInterest() {
        return 0f;
    }

    private final MutableStat upkeep = new MutableStat(0f);

    /** Upkeep is not charged in the stand-in; the stat keeps its modifiers. */
    public MutableStat getUpkeep() {
        return upkeep;
    }

    /**
     * A campaign frame: building goes on until its spec's build time has passed; an upgrade takes
     * the build time of the upgrade's spec and then becomes it, keeping the AI core and special item.
     */
    public void advance(float amount) {
        if (!building) return;
        buildProgress += Global.getSector().getClock().convertToDays(amount);
        String into = upgrading ? getSpec().getUpgrade() : null;
        if (buildProgress < Global.getSettings().getIndustrySpec(into == null ? id : into).getBuildTime()) return;
        building = upgrading = false;
        if (into == null) return;
        unapply();
        market.removeIndustry(id, null, true);
        market.addIndustry(into);
        Industry upgraded = market.getIndustry(into);
        upgraded.setAICoreId(aiCoreId);
        upgraded.setSpecialItem(special);
    }

    /** Being removed from its market; the base keeps nothing to take back. */
    public void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade) {
    }

    // Tooltip sections: the stand-in shows no tooltips, the base adds nothing.
    protected void addPostDescriptionSection(TooltipMakerAPI tooltip, Industry.IndustryTooltipMode mode) {
    }

    protected void addPostSupplySection(TooltipMakerAPI tooltip, boolean hasSupply, Industry.IndustryTooltipMode mode) {
    }

    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, Industry.IndustryTooltipMode mode) {
    }
}
