/*
 * Creates one hidden market on a custom station entity, where offers are placed. ObjGenerator
 * looks up a star system by a fixed name. If that lookup fails, it picks at random among systems
 * that hold a market on a planet. It then adds the entity in orbit around that system's star,
 * attaches a size-2 neutral market to it and removes any people the new market starts with.
 */
package data.scripts.campaign.bar.events.market;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

// 由一个特殊市场来放置报价
public class CTB_OnSaleMarketListObjGen {

    private static final String marketId = "CTB_ListObj";

    public static void ObjGenerator() {
        StarSystemAPI system = Global.getSector().getStarSystem("Penelope's Star");
        if (system == null) {
            WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<StarSystemAPI>();
            for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
                if (market.getContainingLocation() instanceof StarSystemAPI) {
                    if (market.getPrimaryEntity() instanceof PlanetAPI) {
                        // A system is added once for each qualifying market, so a system with more
                        // planet markets is more likely to be picked.
                        picker.add((StarSystemAPI) market.getContainingLocation());
                    }
                }
            }
            system = picker.pick();
        }
        // The picker yields null when nothing was added, and then nothing is created.
        if (system == null) return;

        SectorEntityToken CTB_ListObj = system.addCustomEntity(marketId, "", "station_side00", "neutral");
        // The orbit uses a random angle from 0 to 360, a radius from 2000 to 4000 and a period
        // from 100 to 200 days.
        CTB_ListObj.setCircularOrbit(system.getStar(), (int) (Math.random() * 360), 2000 + (float) Math.random() * 2000, 100 + (float) Math.random() * 100);
        CTB_ListObj.setCustomDescriptionId("CTB_ListObj");
        CTB_ListObj.getMemory().set("$CTB_TraderList", true);
        CTB_ListObj.getMemoryWithoutUpdate().set("$CTB_TraderList", true);

        MarketAPI newMarket = Global.getFactory().createMarket(marketId, CTB_ListObj.getName(), 2);
        newMarket.setFactionId("neutral");
        newMarket.setPrimaryEntity(CTB_ListObj);
        newMarket.setHidden(true);
        CTB_ListObj.setMarket(newMarket);
        // Walking a copy lets each person be removed from both the market and its comm directory
        // without changing the list being iterated.
        for (PersonAPI person :newMarket.getPeopleCopy()){
            newMarket.removePerson(person);
            newMarket.getCommDirectory().removePerson(person);
        }
    }
}
