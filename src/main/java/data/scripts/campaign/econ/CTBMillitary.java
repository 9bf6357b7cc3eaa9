/*
 * Market condition that, while a patrol HQ, military base or high command is present and working,
 * adds red crystal and erosion ammo demand to that industry and reports combat item amounts based
 * on how much of that demand is met. Amounts go to the market's faction through the runner's
 * supplied-item registry and, when the player holds a commission with that faction, into the
 * player's combat item data as well. Every entry is stored under one key built from entity,
 * faction and condition id, which unapply rebuilds to clear them, and ground defenses are
 * multiplied while the condition is active.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.impl.campaign.ids.Stats;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

public class CTBMillitary extends CTBConditionPlugin {
    public void apply(String id) {
        String sourceKey, industryId;
        int size = market.getSize();
        Industry industry;
        Pair<String, Integer> deficit;
        // The same concatenation is rebuilt in unapply, so both must stay identical for the
        // entries to be found and cleared.
        sourceKey = market.getPrimaryEntity().getId() + market.getFactionId() + id;

        // With no working military industry, the faction's and the player's crystal and ammo
        // values under this key are set to 0 rather than removed.
        if (!isFunctional()) {
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_red_crystal", 0, sourceKey, false);
            CjyToolClass.setCombatItemData(market.getFactionId(), "ctb_erosion_ammo", 0, sourceKey, false);

            CjyToolClass.setCombatItemData("player", "ctb_red_crystal", 0, sourceKey, false);
            CjyToolClass.setCombatItemData("player", "ctb_erosion_ammo", 0, sourceKey, false);
        } else {
            // Picks the first of these that is present, whether or not it is the one that is
            // functional; with none present nothing more is applied.
            if (market.hasIndustry(Industries.PATROLHQ)) industryId = Industries.PATROLHQ;
            else if (market.hasIndustry(Industries.MILITARYBASE)) industryId = Industries.MILITARYBASE;
            else if (market.hasIndustry(Industries.HIGHCOMMAND)) industryId = Industries.HIGHCOMMAND;
            else return;

            industry = market.getIndustry(industryId);

            // Demand is size - 3 plus the tier bonus; e.g. size 5 with only a working military
            // base gives 5 - 3 + 2 = 4 of each.
            demand("ctb_red_crystal", size - 3 + getBaseDemand(), industryId);
            demand("ctb_erosion_ammo", size - 3 + getBaseDemand(), industryId);

            deficit = getMaxDeficit(industry, "ctb_red_crystal");
            // The amount is met demand times 6, floored at 0: with demand 4 and a deficit of 1, (4
            // - 1) * 6 = 18 crystal.
            CTBObjRunner.getInstance().addIndustrySuppliedItem(market,
                    sourceKey,
                    "ctb_red_crystal",
                    market.getFactionId(),
                    Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 6),
                    false);
            // The player shares the amount only while commissioned by the market's faction.
            // Otherwise the player's entry under this key is removed, so gaining or losing the
            // commission takes effect on the next apply.
            if (Misc.getCommissionFactionId() != null && Misc.getCommissionFactionId().contentEquals(market.getFactionId()))
                CjyToolClass.setCombatItemData("player",
                        "ctb_red_crystal",
                        Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 6),
                        sourceKey,
                        false);
            else CjyToolClass.unSetCombatItemData("player", "ctb_red_crystal", sourceKey);

            deficit = getMaxDeficit(industry, "ctb_erosion_ammo");
            // Ammo uses a factor of 12, so the same demand of 4 and deficit of 1 gives 36.
            CTBObjRunner.getInstance().addIndustrySuppliedItem(market,
                    sourceKey,
                    "ctb_erosion_ammo",
                    market.getFactionId(),
                    Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 12),
                    false);
            if (Misc.getCommissionFactionId() != null && Misc.getCommissionFactionId().contentEquals(market.getFactionId()))
                CjyToolClass.setCombatItemData("player",
                        "ctb_erosion_ammo",
                        Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 12),
                        sourceKey,
                        false);
            else CjyToolClass.unSetCombatItemData("player", "ctb_erosion_ammo", sourceKey);

            // Multiplying under this condition's mod id keeps repeat applies from stacking, and
            // unapply removes it by the same id.
            market.getStats().getDynamic().getMod(Stats.GROUND_DEFENSES_MOD).modifyMult(getModId(), 1.5f, getName());
        }
    }

    /**
     * Removes everything apply registered under the rebuilt key: the runner's supplied items, the
     * ground defense multiplier and the player's two entries.
     */
    public void unapply(String id) {
        String sourceKey;
        sourceKey = market.getPrimaryEntity().getId() + market.getFactionId() + id;
        CTBObjRunner.getInstance().clearIndustrySuppliedItem(sourceKey);
        market.getStats().getDynamic().getMod(Stats.GROUND_DEFENSES_MOD).unmodify(getModId());
        CjyToolClass.unSetCombatItemData("player", "ctb_red_crystal", sourceKey);
        CjyToolClass.unSetCombatItemData("player", "ctb_erosion_ammo", sourceKey);
    }

    /**
     * True when any of the three military industries on the market is functional, checked apart
     * from which one apply picks.
     */
    boolean isFunctional() {
        if (market.hasIndustry(Industries.PATROLHQ)) {
            if (market.getIndustry(Industries.PATROLHQ).isFunctional()) return true;
        }
        if (market.hasIndustry(Industries.MILITARYBASE)) {
            if (market.getIndustry(Industries.MILITARYBASE).isFunctional()) return true;
        }
        if (market.hasIndustry(Industries.HIGHCOMMAND)) {
            if (market.getIndustry(Industries.HIGHCOMMAND).isFunctional())
                return true;
        }
        return false;
    }

    /**
     * Tier bonus taken from the first functional industry in the order patrol HQ 1, military base
     * 2, high command 3, else 0. A market with both a working patrol HQ and a working high command
     * gets 1.
     */
    int getBaseDemand() {
        if (market.hasIndustry(Industries.PATROLHQ)) {
            if (market.getIndustry(Industries.PATROLHQ).isFunctional()) return 1;
        }
        if (market.hasIndustry(Industries.MILITARYBASE)) {
            if (market.getIndustry(Industries.MILITARYBASE).isFunctional()) return 2;
        }
        if (market.hasIndustry(Industries.HIGHCOMMAND)) {
            if (market.getIndustry(Industries.HIGHCOMMAND).isFunctional())
                return 3;
        }
        return 0;
    }

    public MutableStat getDemand(String commodity) {
        return super.getDemand(commodity);
    }

    @Override
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        String industryId;
        super.createTooltipAfterDescription(tooltip, expanded);

        int size = market.getSize();

        if (market.hasIndustry(Industries.PATROLHQ)) industryId = Industries.PATROLHQ;
        else if (market.hasIndustry(Industries.MILITARYBASE)) industryId = Industries.MILITARYBASE;
        else if (market.hasIndustry(Industries.HIGHCOMMAND)) industryId = Industries.HIGHCOMMAND;
        else return;

        Industry industry = market.getIndustry(industryId);

        Pair<String, Integer> deficit = getMaxDeficit(industry, "ctb_red_crystal");
        int crystalBuff = Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 6);

        deficit = getMaxDeficit(industry, "ctb_erosion_ammo");
        int ammoBuff = Math.max(0, (size - 3 + getBaseDemand() - deficit.two) * 12);

        if (isFunctional()) {
            if (crystalBuff > 0)
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMillitary_01", false), 10,
                        Misc.getHighlightColor(),
                        crystalBuff + "");
            if (ammoBuff > 0)
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMillitary_02", false), 10,
                        Misc.getHighlightColor(),
                        ammoBuff + "");
            // The commission note appears only when at least one amount is positive and the player
            // is commissioned by the market's faction.
            if ((crystalBuff > 0 || ammoBuff > 0) && Misc.getCommissionFactionId() != null && Misc.getCommissionFactionId().contentEquals(market.getFactionId()))
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMillitary_03", false), 10);
        } else tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMillitary_04", false), 10,
                Misc.getHighlightColor(),
                Global.getSettings().getIndustrySpec(industryId).getName());
    }
}
