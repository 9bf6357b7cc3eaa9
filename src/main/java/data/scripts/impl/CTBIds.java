/*
 * Gathers string identifier constants in one place, so other code refers to factions, items,
 * markets, conditions, entities, hullmods and memory keys through a constant instead of a literal.
 * Nested classes keep hullmod ids and memory keys apart from the top-level ids. Every user of a
 * constant reads the same value, so changing a value changes the identifier that all of them look
 * up. Values must therefore stay in step with the ids they name.
 */
package data.scripts.impl;

public class CTBIds {
    // 共用ID
    public static final String CTB_FACTION_ID = "ctb_trader";
    public static final String CTB_REBEL_FACTION_ID = "ctb_rebel";
    public static final String CTB_NAME_FACTION_ID = "ctb_name_picker";
    public static final String AMMO_ID = "ctb_erosion_ammo";
    public static final String RED_ORE = "ctb_red_crystal";
    public static final String SUPPLY_SUB_MARKET = "ctb_supply_market";
    public static final String BLUE_ORE = "ctb_ore";
    public static final String PURULE_ORE = "ctb_rare_ore";
    public static final String ORE_GROWTH_CONDITION = "ctb_ore_growth";
    public static final String REBEL_ACTIVITY = "ctb_rebel_activity";
    public static final String REBEL_ACTIVITY_UNKNOW = "ctb_rebel_activity_unknow";

    public static final String ENTITY_GREEN_HOUSE = "ctb_greenhouse";
    public static final String CUSTOM_DATA_INIT = "ctb_custom_data_init";

    // 插件
    public static class Hullmods {
        // Normal
        public static final String CTB_USE_EROSION_AMMO = "CTBUseErosionAmmo";
        /**
         * The constant name and its value differ: CTB_CORE_POWER_RELEASE holds
         * "CTBCorePowerLimit", so search by the value as well when tracing uses.
         */
        public static final String CTB_CORE_POWER_RELEASE = "CTBCorePowerLimit";
        public static final String CTB_CORE_MOTHER = "CTBMotherEnergyCore";
        public static final String CTB_PRODUCT_MOTHER = "CTBMotherProductCenter";

        // Space Ship
        public static final String CTB_LASER_TARGETING_MOD = "CTBLaserTargetingMod";
        public static final String CTB_ENERGY_CORE = "CTBEnergyCore";
        public static final String CTB_PRODUCT_LINE = "CTBSupplyFactory";

        // Military Station
        public static final String CTB_SUPPLY_FACTORY_ENABLE = "CTBSupplyFactoryEnable";
        public static final String CTB_ORE_REFINERY_ENABLE = "CTBOreRefEnable";
        public static final String CTB_EROSION_FACTORY_ENABLE = "CTBErosionFactoryEnable";
        public static final String CTB_FUEL_FACTORY_ENABLE = "CTBFuelFactoryEnable";
    }

    /**
     * Both memory keys start with $, unlike the other ids in this class.
     */
    public static class MemKeys {
        public static final String BETA_CALL_PLAYER_FOR_REBEL_FIRST = "$CTBBetaCallPlayerForRebelFirst";
        public static final String ALPHA_CALL_PLAYER_FOR_REBEL_FIRST = "$CTBAlphaCallPlayerForRebelFirst";
    }


}
