/*
 * An industry that runs a growth phase before it produces, then turns ore, rare ore and heavy
 * machinery into ctb_ore and ctb_rare_ore. advance moves the growing flag and the Growth counter
 * forward each day, and apply reads that flag to choose which demand and supply set the market
 * gets. Once growth ends, advance also counts days under pollution, and after enough of them a
 * hazard reduction is applied, which unapply removes. Build checks block planets with certain
 * conditions, and the tooltip reports growth progress or the input discounts.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.econ.impl.HeavyIndustry;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

import data.scripts.everyframe.CTBObjRunner;

public class CTBBlueHouse extends BaseIndustry {
    @Override
    public void apply() {
        super.apply(true);
        int size = market.getSize();

        // While growing, only ore is demanded (size 5 demands 2), and upkeep carries a percent
        // modifier keyed by id that is removed after growth ends.
        if (growing) {
            demand("ore", size - 3);
            market.getIndustry(id).getUpkeep().modifyPercent(id, 0.25f);
        } else {
            market.getIndustry(id).getUpkeep().unmodify(id);
            // The two checks below set rather than add, so any mix of heavy industry, orbital
            // works or refining gives at most -1.
            int oreDemand = 0;
            if ((market.hasIndustry("heavyindustry") && market.getIndustry("heavyindustry").isFunctional() || (market.hasIndustry("orbitalworks") && market.getIndustry("orbitalworks").isFunctional()))) {
                oreDemand = -1;
            }
            if (market.hasIndustry("refining") && market.getIndustry("refining").isFunctional()) {
                oreDemand = -1;
            }
            demand("heavy_machinery", size - 3);
            // Example at size 6 with refining functional: ore 6-1-1=4, rare ore 6-2-1=3, supply
            // ctb_ore 5 and ctb_rare_ore 3.
            demand("ore", size - 1 + oreDemand);
            demand("rare_ore", size - 2 + oreDemand);
            supply("ctb_ore", size - 1);
            supply("ctb_rare_ore", size - 3);
            Pair<String, Integer> deficit = getMaxDeficit("heavy_machinery", "ore", "rare_ore");
            // The worst shortfall among the three inputs cuts both outputs alike.
            applyDeficitToProduction(1, deficit, "ctb_ore", "ctb_rare_ore");
        }

        if (!isFunctional()) {
            // Only supply is cleared; the demand set above still stands while the industry is not
            // functional.
            supply.clear();
        }

    }

    /**
     * Counts only after growth ends, because the check below skips the growing phase.
     */
    protected float daysWithPollution = 0;
    protected boolean growing = true;
    protected float timer = 0;
    /**
     * Progress counter toward 1000; it can pass 1000 on the last step, which the tooltip caps at
     * 100%.
     */
    protected float Growth = 10f;

    @Override
    public void advance(float amount) {
        super.advance(amount);

        float days = Global.getSector().getClock().convertToDays(amount);

        if (market.hasCondition(HeavyIndustry.POLLUTION_ID)&&!growing) {
            daysWithPollution += days;
            updatePollutionStatus();
        }
        // growth phase: once per day, until Growth reaches 1000
        if (growing) {
            timer += days;
            // Leftover time above one day stays in timer, so a long frame is not lost.
            if (timer > 1f) {
                timer -= 1f;
                // Speed rises with Growth, so growth compounds; at size 5 with Growth 10 the step
                // is 1.5 + 0.7 = 2.2, giving 12.2.
                float GrowthSpeed = (market.getSize() - 2) * 0.5f + 0.07f * Growth;
                if (Growth < 1000) {
                    Growth += GrowthSpeed;
                } else {
                    // The flag flips on the first daily tick after Growth reaches 1000, so
                    // production starts one day later.
                    growing = false;
                }
            }
        }
    }

    @Override
    protected void addPostDemandSection(TooltipMakerAPI tooltip, boolean hasDemand, Industry.IndustryTooltipMode mode) {
        if (!market.hasIndustry(id)) {
            return;
        }
        float opad = 10f;
        if (growing) {
            int p;
            if (Growth / 1000f > 1f) {
                p = (int) (100f);
            } else {
                // Integer percent of 1000, so Growth 455 shows 45%.
                p = (int) (Growth * 100f / 1000f);
            }
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_01", false)  + p + "%", opad);
        } else {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_02", false), opad);
            if (market.hasIndustry("refining") && market.getIndustry("refining").isFunctional()) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_03", false), opad, Misc.getHighlightColor(), "-1");
            }
            if (market.hasIndustry("heavyindustry") && market.getIndustry("heavyindustry").isFunctional()) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_04", false), opad, Misc.getHighlightColor(), "-1");
            } if (market.hasIndustry("orbitalworks") && market.getIndustry("orbitalworks").isFunctional()) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_05", false), opad, Misc.getHighlightColor(), "-1");
            }
        }
    }

    public static float DAYS_BEFORE_POLLUTION_REDUCE = 60f;

    // after pollution has been present long enough, hazard is reduced by 25
    protected void updatePollutionStatus() {
        if (daysWithPollution >= DAYS_BEFORE_POLLUTION_REDUCE) {
            // The modifier is keyed "CTBBlueHouse", the same key unapply removes.
            market.getHazard().modifyFlat("CTBBlueHouse", -25f, CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_06", false));
        }
    }

    @Override
    public void unapply() {
        if (market.getSize() <= 3) {
            market.getIndustry(id).getUpkeep().unmodify(id);
        }
        // Dropping the hazard modifier here keeps it from staying on the market after the industry
        // is unapplied.
        market.getHazard().unmodify("CTBBlueHouse");
        super.unapply();
    }

    @Override
    public boolean isAvailableToBuild() {
        if (!super.isAvailableToBuild()) {
            return false;
        }
        if (!Global.getSector().getPlayerFaction().knowsIndustry(getId())) {
            return false;
        }
        // Any one of the three conditions blocks building, even when the faction knows the
        // industry.
        for (MarketConditionAPI mc : market.getConditions()) {
            if (mc.getId().equals("dark") || mc.getId().equals("water_surface") || mc.getId().equals("no_atmosphere")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getUnavailableReason() {
        if (!super.isAvailableToBuild()) {
            return super.getUnavailableReason();
        }

        // Mirrors the checks in isAvailableToBuild, returning the text for the first blocking
        // condition found.
        for (MarketConditionAPI mc : market.getConditions()) {

            switch (mc.getId()) {
                case "dark":
                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_07", false);
                case "water_surface":
                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_08", false) ;
                case "no_atmosphere":
                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBlueHouse_09", false);
            }
        }
        return "unknow Reason, it must be a bug";
    }

    @Override
    public boolean showWhenUnavailable() {
        // Hidden entirely from the build list until the player faction knows the industry.
        return Global.getSector().getPlayerFaction().knowsIndustry(getId());
    }

    @Override
    public float getPatherInterest() {
        // Lowers the base interest by 2.
        return -2f + super.getPatherInterest();
    }

    @Override
    protected boolean canImproveToIncreaseProduction() {
        // Improvement is never offered as a way to raise output.
        return false;
    }
}
