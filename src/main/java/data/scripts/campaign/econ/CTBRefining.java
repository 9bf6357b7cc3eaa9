/*
 * Industry that refines ore and rare ore, using machinery, into metals, rare metals, organics and
 * red crystal, with every figure sized off market size. When the mod with id aod_core is enabled
 * it also demands water and counts water shortfalls against its output. Alongside commodity supply
 * it registers a red crystal combat item amount with the runner under the market id plus industry
 * id, which unapply clears, and its tooltip shows that amount.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

import data.scripts.everyframe.CTBObjRunner;

public class CTBRefining extends BaseIndustry {
    protected boolean hasBuff = false;

    @Override
    public void apply() {
        super.apply(true);
        int size = market.getSize();

        // For size 5 this asks 2 machinery, 7 ore and 4 rare ore, and supplies 6 metals, 4 rare
        // metals, 4 organics and 4 crystal.
        demand(Commodities.HEAVY_MACHINERY, size - 3);

        demand("ctb_ore", size + 2);
        demand("ctb_rare_ore", size - 1);

        supply(Commodities.METALS, size + 1);
        supply(Commodities.RARE_METALS, size - 1);
        supply(Commodities.ORGANICS, size - 1);
        supply("ctb_red_crystal", size - 1);

        if (Global.getSettings().getModManager().isModEnabled("aod_core")) {
            demand(Commodities.WATER, size - 2);
            // Ore-side shortfalls cut metals, rare metals and organics, while rare-ore-side
            // shortfalls cut crystal and metals, so metals answers to both groups.
            Pair<String, Integer> deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.WATER, "ctb_ore");
            applyDeficitToProduction(1, deficit, Commodities.METALS, Commodities.RARE_METALS, Commodities.ORGANICS);
            deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.WATER, "ctb_rare_ore");
            applyDeficitToProduction(2, deficit, "ctb_red_crystal", Commodities.METALS);
        } else {
            Pair<String, Integer> deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, "ctb_ore");
            applyDeficitToProduction(1, deficit, Commodities.METALS, Commodities.RARE_METALS, Commodities.ORGANICS);
            deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, "ctb_rare_ore");
            applyDeficitToProduction(2, deficit, "ctb_red_crystal", Commodities.METALS);
        }

        // Registered on every apply at size * 6, whatever the shortfalls or functional state; e.g.
        // size 5 gives 30.
        CTBObjRunner.getInstance().addIndustrySuppliedItem(market, market.getId() + id, "ctb_red_crystal", market.getFactionId(), size * 6, false);

        // Clearing after the deficit steps drops commodity output while the demand stays listed.
        if (!isFunctional()) {
            supply.clear();
        }
    }

    @Override
    protected boolean canImproveToIncreaseProduction() {
        return true;
    }

    @Override
    public void unapply() {
        super.unapply();
        // Uses the same market id plus industry id key as apply.
        CTBObjRunner.getInstance().clearIndustrySuppliedItem(market.getId() + id);
    }

    @Override
    public boolean isAvailableToBuild() {
        return false;
    }

    public boolean showWhenUnavailable() {
        // Hidden unless the player faction knows this industry.
        if (!Global.getSector().getPlayerFaction().knowsIndustry(getId())) return false;
        return super.showWhenUnavailable();
    }

    @Override
    public String getUnavailableReason() {
        return super.getUnavailableReason();
    }

    /**
     * Adds a red crystal item section below demand, skipped in the add-industry preview and while
     * under construction. The heading takes the faction's colours when a market is set.
     */
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, Industry.IndustryTooltipMode mode) {
        float opad = 10f;
        super.addPostDemandSection(tooltip, hasDemand, mode);

        if (mode == Industry.IndustryTooltipMode.ADD_INDUSTRY) return;

        if (isBuilding()) return;

        if (market != null) {
            tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Item_Supply", false),
                    market.getFaction().getBaseUIColor(),
                    market.getFaction().getDarkUIColor(), Alignment.TMID, 4f);
        } else {
            tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Item_Supply", false),
                    Alignment.TMID, 4f);
        }

        TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32);
        // Shows the same size * 6 figure that apply registers.
        text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRefining_01", false),
                opad, Misc.getHighlightColor(),
                market.getSize() * 6 + "", Global.getSettings().getCommoditySpec("ctb_red_crystal").getName());
        tooltip.addImageWithText(opad);
    }

    public float getPatherInterest() {
        return 3.0f + super.getPatherInterest();
    }
}
