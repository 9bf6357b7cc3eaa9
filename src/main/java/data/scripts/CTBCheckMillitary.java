/*
 * Runs as a campaign runner that keeps the ctb_millitary market condition in step with ownership.
 * On each pass it scans every market. ctb_trader markets with a patrol HQ, military base or high
 * command gain the condition. Markets already holding it have it reapplied while still ctb_trader
 * and removed otherwise. After the first pass it repeats every ten in-game days, and it never asks
 * to be removed.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import data.scripts.everyframe.CTBObjRunner;

public class CTBCheckMillitary implements CTBObjRunner.CTBRunner {
    private long timestamp;

    public static final String id = "CTBCheckMillitary";

    /**
     * Starts at 0, so the first scan runs as soon as any game time has passed since construction;
     * it is then raised to 10.
     */
    private float days = 0f;

    public CTBCheckMillitary() {
        timestamp = Global.getSector().getClock().getTimestamp();
    }
    public void advance(float amount) {
        if(Global.getSector() == null || Global.getSector().isPaused()) {
            return;
        }
        if (Global.getSector().getClock().getElapsedDaysSince(timestamp) > days) {
            days = 10;
            timestamp = Global.getSector().getClock().getTimestamp();

            for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
                if(market != null) {
                    if(market.getFactionId() == null) {
                        continue;
                    }
                    // Markets already holding the condition skip the industry check: a ctb_trader
                    // market keeps it even without those industries, and continue stops it being
                    // added a second time.
                    if(market.hasCondition("ctb_millitary")) {
                        if(market.getFactionId().contentEquals("ctb_trader")) {
                            market.reapplyConditions();
                        } else {
                            market.removeCondition("ctb_millitary");
                        }
                        continue;
                    }
                    if(market.getFactionId().contentEquals("ctb_trader")) {
                        if (market.hasIndustry("patrolhq") || market.hasIndustry("militarybase") || market.hasIndustry("highcommand")) {
                            market.addCondition("ctb_millitary");
                        }
                    }

                }
            }
        }
    }

    public void whenRemove() {
    }

    public boolean shouldRemove() {
        return false;
    }

    /**
     * checkRunner in CTBModPluginNex passes this same literal to hasRunner before adding one, so
     * the two strings must stay equal or a second copy could be registered.
     */
    public String getId() {
        return "CTBCheckMillitary";
    }
}
