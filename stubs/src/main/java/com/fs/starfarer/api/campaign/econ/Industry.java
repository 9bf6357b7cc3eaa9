// Stand-in for the game's industry: the class industries.csv names for an industry id, applied to its market at every economy tick and advanced with it each frame.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.loading.IndustrySpecAPI;

import java.util.List;

public interface Industry {
    void init(String id, MarketAPI market);

    String getId();

    void apply();

    void unapply();

    /** A campaign frame of its market. */
    void advance(float amount);

    MutableCommodityQuantity getSupply(String commodityId);

    MutableCommodityQuantity getDemand(String commodityId);

    List<MutableCommodityQuantity> getAllSupply();

    List<MutableCommodityQuantity> getAllDemand();

    boolean isFunctional();

    /** Its row of data/campaign/industries.csv. */
    default IndustrySpecAPI getSpec() {
        return Global.getSettings().getIndustrySpec(getId());
    }

    /** The AI core installed (a commodity id), or null. */
    String getAICoreId();

    void setAICoreId(String coreId);

    /** Installs the special item. */
    void setSpecialItem(SpecialItemData item);

    /** Puts the industry under construction. */
    void startBuilding();

    /** Starts its upgrade into its spec's upgrade. */
    void startUpgrading();

    /** Being taken out of its market (forUpgrade: to be replaced by its upgrade). */
    void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade);

    /** The upkeep, a stat its modifiers change. */
    MutableStat getUpkeep();

    /** What the industry's tooltip is shown for. */
    enum IndustryTooltipMode {
        NORMAL, ADD_INDUSTRY
    }
}
