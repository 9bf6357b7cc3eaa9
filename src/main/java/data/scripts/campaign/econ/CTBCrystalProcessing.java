/*
 * Industry that turns machinery, volatiles, metals, organics, rare metals and red crystal into
 * fuel and erosion ammo, with every amount scaled off market size. Each output is cut back by the
 * worst shortfall among its own inputs, and all output is dropped while the industry is not
 * functional. Players cannot build it, and it is listed only once their faction knows it.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.util.Pair;

public class CTBCrystalProcessing extends BaseIndustry {

    @Override
    public void apply() {
        super.apply(true);
        int size = market.getSize();

        // For a size 6 market this asks 4 machinery, 3 volatiles, 4 metals, 3 organics, 3 rare
        // metals and 4 crystal, and yields 6 fuel and 4 ammo.
        demand(Commodities.HEAVY_MACHINERY, size - 2);
        demand(Commodities.VOLATILES, size - 3);
        demand(Commodities.METALS, size - 2);
        demand(Commodities.ORGANICS, size - 3);
        demand(Commodities.RARE_METALS, size - 3);
        demand("ctb_red_crystal", size - 2);
        supply(Commodities.FUEL, size);
        supply("ctb_erosion_ammo", size - 2);

        Pair<String, Integer> deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.VOLATILES, "ctb_red_crystal");
        applyDeficitToProduction(1, deficit, Commodities.FUEL);

        deficit = getMaxDeficit(Commodities.HEAVY_MACHINERY, Commodities.ORGANICS, Commodities.METALS, Commodities.RARE_METALS, "ctb_red_crystal");
        applyDeficitToProduction(1, deficit, "ctb_erosion_ammo");

        // Runs after the deficit steps, so a non-functional industry keeps its demand but offers
        // nothing.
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
    }

    @Override
    public boolean isAvailableToBuild() {
        return false;
    }

    @Override
    public String getUnavailableReason() {
        return super.getUnavailableReason();
    }

    public boolean showWhenUnavailable() {
        if (!Global.getSector().getPlayerFaction().knowsIndustry(getId())) return false;
        return super.showWhenUnavailable();
    }

    public float getPatherInterest() {
        return 3.0f + super.getPatherInterest();
    }
}
