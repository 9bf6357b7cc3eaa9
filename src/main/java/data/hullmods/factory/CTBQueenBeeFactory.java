/*
 * Contract for per-member factories: advance runs one production step on a cargo,
 * addProductingTooltip describes it, and two methods give multiplier-scaled rates.
 */
package data.hullmods.factory;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface CTBQueenBeeFactory {

    void advance(CargoAPI myCargo, FleetMemberAPI member);


    void addProductingTooltip(TooltipMakerAPI tooltip, float pad);

    float getTrueProductSpeed(float multiplier);
    float getProductSpeed(float multiplier);
}
