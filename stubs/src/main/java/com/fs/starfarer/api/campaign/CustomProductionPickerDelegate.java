// Stand-in for the game's custom production picker delegate: offers hulls, weapons and fighters to order, and hears the order placed.
package com.fs.starfarer.api.campaign;

import java.util.Set;

public interface CustomProductionPickerDelegate {
    Set<String> getAvailableShipHulls();

    Set<String> getAvailableWeapons();

    Set<String> getAvailableFighters();

    float getCostMult();

    float getMaximumValue();

    boolean withQuantityLimits();

    void notifyProductionSelected(FactionProductionAPI production);

    String getWeaponColumnNameOverride();

    String getNoMatchingBlueprintsLabelOverride();

    String getMaximumOrderValueLabelOverride();

    String getCurrentOrderValueLabelOverride();

    String getCustomOrderLabelOverride();

    String getNoProductionOrdersLabelOverride();

    String getItemGoesOverMaxValueStringOverride();

    boolean isUseCreditSign();

    int getCostOverride(Object item);
}
