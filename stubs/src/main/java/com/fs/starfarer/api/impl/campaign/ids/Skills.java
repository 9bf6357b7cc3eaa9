// Stand-in for the game's skill ids.
package com.fs.starfarer.api.impl.campaign.ids;

/**
 * Only some of the game's skill ids.
 */
public class Skills {
    public static final String BALLISTIC_MASTERY = "ballistic_mastery";
    public static final String COMBAT_ENDURANCE = "combat_endurance";
    public static final String DAMAGE_CONTROL = "damage_control";
    public static final String ENERGY_WEAPON_MASTERY = "energy_weapon_mastery";
    public static final String HELMSMANSHIP = "helmsmanship";
    public static final String MISSILE_SPECIALIZATION = "missile_specialization";
    public static final String TARGET_ANALYSIS = "target_analysis";
}
