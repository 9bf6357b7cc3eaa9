/*
 * Turns a ship into a mobile production base. Its state lives in a productManager stored in the
 * sector's persistent data and found through a "CTBMotherProduct" tag on the ship's variant.
 * During campaign play, advanceInCampaign drives the manager for non-mothballed player-fleet
 * ships: it refines ores, makes supplies, heavy machinery and fuel, works through a queue of hull,
 * weapon and wing orders, and spends supplies to repair damaged sections. advanceInCombat records
 * the lowest hull level reached in a real campaign battle, and the next campaign advance turns it
 * into section damage. applyEffectsBeforeShipCreation reads the same manager to set supply upkeep,
 * AI core bonuses, crew needs and the ship system. Order templates come from config through
 * loadJSON, or are priced on demand by createTemp.
 */
package data.hullmods;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate;
import com.fs.starfarer.api.campaign.FactionProductionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.listeners.FighterOPCostModifier;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.DModManager;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.ids.Stats;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.special.CTBMotherProductionDialog;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lwjgl.input.Keyboard;

/**
 * The hull mod holds no per-ship state of its own apart from the shared frame and openDialog
 * fields. Everything per ship goes through getManager, so any code that changes a ship's tags or
 * variant also changes which manager that ship uses.
 */
public class CTBMotherProductCenter extends BaseHullMod {

    /**
     * Base capacity per commodity when the storage section is at full health. getMaxStorage scales
     * it by that health and gives 500 to any unlisted commodity. For example, ore at 50% storage
     * health holds at most 2000.
     */
    private static final Map<String, Float> MAX_STORAGE = new HashMap<>();
    /**
     * Health points restored per repair for the named sections. Only the supply section is listed,
     * at 5, so it needs twice as many repairs as the others, which fall back to 10 in
     * getHealPerDay.
     */
    private static final Map<String, Float> STRUCTURE_HEAL = new HashMap<>();

    static {
        MAX_STORAGE.put(Commodities.ORE, 4000f);
        MAX_STORAGE.put(Commodities.RARE_ORE, 2000f);
        MAX_STORAGE.put(Commodities.METALS, 2000f);
        MAX_STORAGE.put(Commodities.RARE_METALS, 1000f);
        MAX_STORAGE.put("ctb_ore", 2000f);
        MAX_STORAGE.put("ctb_rare_ore", 2000f);
        STRUCTURE_HEAL.put("supplyProduct", 5f);
    }

    /**
     * Section keys shared by the structureEnable, structureHealth and canRepair maps and by the
     * tooltip pages. A string that differs from these keys reads as a disabled, healthy,
     * non-repairable section.
     */
    public static final String refinery = "oreRefinery";
    public static final String supplyProduct = "supplyProduct";
    public static final String combatProduct = "combatProduct";
    public static final String storageZone = "storageZone";

    /**
     * Carrier bonuses applied when the system type is 2: the replacement-rate decrease multiplier
     * becomes 1 - 25/100 = 0.75, the increase gets +40%, and the ship gains 4 fighter bays.
     */
    public static int RATE_DECREASE_MODIFIER = 25;
    public static int RATE_INCREASE_MODIFIER = 40;
    public static int NUM_BAYS = 4;
    public static int COST_REDUCE = 8;

    /**
     * Minimum crew each enabled section adds in applyAICoreEffect. With all four enabled and no AI
     * cores, the ship needs 400 + 600 + 200 + 200 = 1400 extra crew.
     */
    public static final int supplyCrew = 400;
    public static final int refineryCrew = 200;
    public static final int productCrew = 600;
    public static final int storageCrew = 200;

    /**
     * Supplies spent by one repairStructure call. The tooltip pages also use it to estimate the
     * total repair cost.
     */
    public static final float SUPPLY_REPAIR = 10f;

    /**
     * Center-slot core bonuses. The CR values are percentage points, multiplied by 0.01 before
     * being added to max combat readiness. The crew values are subtracted from minimum crew.
     */
    public static final int AICore_center_alpha_CR = 15;
    public static final int AICore_center_beta_CR = 10;
    public static final int AICore_center_gamma_CR = 5;

    public static final int AICore_center_alpha_Crew = 600;
    public static final int AICore_center_beta_Crew = 400;
    public static final int AICore_center_gamma_Crew = 200;

    public static final int AICore_storage_beta_Crew = 80;
    public static final int AICore_storage_gamma_Crew = 40;
    /**
     * The Recover values are the percent bonus to daily CR recovery granted by a beta or gamma
     * core in the storage slot.
     */
    public static final int AICore_storage_beta_Recover = 100;
    public static final int AICore_storage_gamma_Recover = 50;

    /**
     * The Supply values are the percent cut to monthly supply cost from a factory-slot core: beta
     * gives a multiplier of 1 - 0.40 = 0.6 and gamma gives 0.8.
     */
    public static final int AICore_factory_beta_Supply = 40;
    public static final int AICore_factory_gamma_Supply = 20;
    public static final int AICore_factory_beta_Increase = 100;
    public static final int AICore_factory_gamma_Increase = 50;

    /**
     * Looks up the manager without creating one and returns its systemType, or 0 when the ship has
     * no manager. applyEffectsBeforeShipCreation reads the value as follows: 0 keeps the
     * takeoff-command system, 1 removes the system and lowers the zero-flux threshold, 2 removes
     * the system and adds carrier bonuses, and 3 sets the burn drive. Each call writes up to three
     * info log lines.
     */
    public static int getSystemType(ShipVariantAPI variant) {
        Global.getLogger(CTBMotherProductCenter.class).info("trying getSystemType" + variant);
        productManager manager = getManager(variant, false);
        if (manager != null) {
            Global.getLogger(CTBMotherProductCenter.class).info("return type:" + manager.systemType);
            return manager.systemType;
        }
        Global.getLogger(CTBMotherProductCenter.class).info("return def 0");
        return 0;
    }

    /**
     * Returns the manager's picker, or null when the ship has no manager. Callers must handle
     * null.
     */
    public static WeightedRandomPicker<String> getVariantPicker(ShipVariantAPI variant) {
        productManager manager = getManager(variant, false);
        if (manager != null) {
            return manager.variantPicker;
        }
        return null;
    }

    /**
     * Templates shared by every ship, filled by loadJSON and createTemp. productObj defines no
     * equals, so entries are compared by identity, and lookups scan the set for a matching id and
     * type.
     */
    private static final Set<productObj> PRODUCT_MAP = new HashSet<>();

    /**
     * Builds a template for an item that has no config entry. The item's base value is split into
     * metal, rare-metal and supply budgets, and each budget becomes a unit count. The template
     * always requires a blueprint and is added to PRODUCT_MAP, so later orders for the same id and
     * type reuse it instead of pricing it again.
     */
    private static productObj createTemp(String id, String type) {
        float days = 1f;
        Map<String, Integer> resource = new HashMap<>();
        float price = 0f;
        float metalPrice = 0f;
        float supplyPrice = 0f;
        float rarePrice = 0f;
        // Only "HULL", "WEAPON" and "WING" set prices. Any other type keeps every budget at 0 and
        // produces a one-day template that needs no resources.
        if (type.equals("HULL")) {
            ShipHullSpecAPI spec = Global.getSettings().getHullSpec(id);
            price = spec.getBaseValue();
            // Frigates take 5 days and destroyers 20. Every other hull size keeps the 1-day
            // default.
            if (spec.getHullSize() == ShipAPI.HullSize.FRIGATE) {
                days = 5f;
            } else if (spec.getHullSize() == ShipAPI.HullSize.DESTROYER) {
                days = 20f;
            }
            metalPrice = price * 0.4f;
            supplyPrice = price * 0.3f;
            rarePrice = price * 0.3f;
        } else if (type.equals("WEAPON")) {
            WeaponSpecAPI spec = Global.getSettings().getWeaponSpec(id);
            price = spec.getBaseValue();
            // Days per weapon size: small 1, medium 2, large 4. A size outside these cases keeps
            // the 1-day default.
            switch (spec.getSize()) {
                case SMALL:
                    days = 1f;
                    break;
                case MEDIUM:
                    days = 2f;
                    break;
                case LARGE:
                    days = 4f;
                    break;
            }
            metalPrice = price * 0.4f;
            supplyPrice = price * 0.2f;
            rarePrice = price * 0.4f;
        } else if (type.equals("WING")) {
            FighterWingSpecAPI spec = Global.getSettings().getFighterWingSpec(id);
            price = spec.getBaseValue();
            days = 4f;
            metalPrice = price * 0.5f;
            supplyPrice = price * 0.2f;
            rarePrice = price * 0.3f;
        }
        int count;
        CommoditySpecAPI metals = Global.getSettings().getCommoditySpec(Commodities.METALS);
        CommoditySpecAPI rare = Global.getSettings().getCommoditySpec(Commodities.RARE_METALS);
        CommoditySpecAPI supplies = Global.getSettings().getCommoditySpec(Commodities.SUPPLIES);
        count = 0;
        // Each loop counts the smallest number of units whose combined base price covers the
        // budget, which is a ceiling division. If metals cost 30 each, a 4000 budget leaves a
        // remainder of -10 after 134 subtractions, so the template needs 134 metals. A budget of 0
        // gives a count of 0.
        while (metalPrice > 0) {
            metalPrice -= metals.getBasePrice();
            count++;
        }
        resource.put(Commodities.METALS, count);
        count = 0;
        while (rarePrice > 0) {
            rarePrice -= rare.getBasePrice();
            count++;
        }
        resource.put(Commodities.RARE_METALS, count);
        count = 0;
        while (supplyPrice > 0) {
            supplyPrice -= supplies.getBasePrice();
            count++;
        }
        resource.put(Commodities.SUPPLIES, count);
        // needBP is true, so showProduction only offers this template while the player faction
        // knows the item.
        productObj obj = new productObj(id, type, days, true, resource);
        PRODUCT_MAP.add(obj);
        return obj;
    }

    /**
     * Collects what the player may order. Ships are the known frigate and destroyer hulls, while
     * weapons and fighters are everything the faction knows. Config templates are then added, and
     * blueprint-gated ones are skipped when unknown. With nothing to offer, the dialog prints a
     * notice. Otherwise the custom production picker opens with zero cost and no value cap, and
     * the chosen items go to this manager's queue.
     */
    public static void showProduction(InteractionDialogAPI dialog, final productManager manager) {
        final Set<String> hulls = new HashSet<>();
        final Set<String> weapons = new HashSet<>(Global.getSector().getPlayerFaction().getKnownWeapons());
        final Set<String> fighters = new HashSet<>(Global.getSector().getPlayerFaction().getKnownFighters());
        for (String id : Global.getSector().getPlayerFaction().getKnownShips()) {
            ShipHullSpecAPI spec = Global.getSettings().getHullSpec(id);
            if (spec.getHullSize() == ShipAPI.HullSize.FRIGATE || spec.getHullSize() == ShipAPI.HullSize.DESTROYER) {
                hulls.add(id);
            }
        }
        // Templates with needBP false are added even when the faction lacks the blueprint, and
        // they skip the frigate/destroyer size filter. Config can therefore offer larger hulls.
        for (productObj obj : PRODUCT_MAP) {
            switch (obj.type) {
                case "HULL":
                    if (obj.needBP) {
                        if (!Global.getSector().getPlayerFaction().knowsShip(obj.id)) {
                            continue;
                        }
                    }
                    hulls.add(obj.id);
                    break;
                case "WEAPON":
                    if (obj.needBP) {
                        if (!Global.getSector().getPlayerFaction().knowsWeapon(obj.id)) {
                            continue;
                        }
                    }
                    weapons.add(obj.id);
                    break;
                case "WING":
                    if (obj.needBP) {
                        if (!Global.getSector().getPlayerFaction().knowsFighter(obj.id)) {
                            continue;
                        }
                    }
                    fighters.add(obj.id);
                    break;
            }
        }
        if (hulls.isEmpty() && weapons.isEmpty() && fighters.isEmpty()) {
            dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_01", false));
        } else {
            // The picker is only a selector here. The cost multiplier, maximum value and per-item
            // cost are all 0, quantity limits are off, and the null label overrides keep the
            // picker's default labels. Resource costs are charged day by day by productObj.advance
            // instead.
            dialog.showCustomProductionPicker(new CustomProductionPickerDelegate() {
                @Override
                public Set<String> getAvailableShipHulls() {
                    return hulls;
                }

                @Override
                public Set<String> getAvailableWeapons() {
                    return weapons;
                }

                @Override
                public Set<String> getAvailableFighters() {
                    return fighters;
                }

                @Override
                public float getCostMult() {
                    return 0f;
                }

                @Override
                public float getMaximumValue() {
                    return 0;
                }

                @Override
                public boolean withQuantityLimits() {
                    return false;
                }

                @Override
                public void notifyProductionSelected(FactionProductionAPI production) {
                    // For each ordered line, the production type is mapped to this file's type
                    // strings, and other item types are skipped. The first template in PRODUCT_MAP
                    // with the same id and type is queued once per ordered unit. For example,
                    // three units of one weapon add three separate clones that progress one at a
                    // time.
                    for (FactionProductionAPI.ItemInProductionAPI item : production.getCurrent()) {
                        String id = item.getSpecId();
                        String type;
                        if (item.getType() == FactionProductionAPI.ProductionItemType.SHIP) {
                            type = "HULL";
                        } else if (item.getType() == FactionProductionAPI.ProductionItemType.WEAPON) {
                            type = "WEAPON";
                        } else if (item.getType() == FactionProductionAPI.ProductionItemType.FIGHTER) {
                            type = "WING";
                        } else {
                            continue;
                        }
                        boolean hasObj = false;
                        for (productObj obj : PRODUCT_MAP) {
                            if (obj.id.equals(id) && obj.type.equals(type)) {
                                for (int i = 0; i < item.getQuantity(); i++) {
                                    manager.addProductionItem(obj);
                                }
                                hasObj = true;
                                break;
                            }
                        }
                        // With no matching template, createTemp prices one from the item's base
                        // value and registers it, so a second order for the same item finds it in
                        // the loop above.
                        if (!hasObj) {
                            productObj obj = createTemp(id, type);
                            for (int i = 0; i < item.getQuantity(); i++) {
                                manager.addProductionItem(obj);
                            }
                        }
                    }
                }

                @Override
                public String getWeaponColumnNameOverride() {
                    return null;
                }

                @Override
                public String getNoMatchingBlueprintsLabelOverride() {
                    return null;
                }

                @Override
                public String getMaximumOrderValueLabelOverride() {
                    return null;
                }

                @Override
                public String getCurrentOrderValueLabelOverride() {
                    return null;
                }

                @Override
                public String getCustomOrderLabelOverride() {
                    return null;
                }

                @Override
                public String getNoProductionOrdersLabelOverride() {
                    return null;
                }

                @Override
                public String getItemGoesOverMaxValueStringOverride() {
                    return null;
                }

                @Override
                public boolean isUseCreditSign() {
                    return false;
                }

                @Override
                public int getCostOverride(Object item) {
                    return 0;
                }
            });
        }
    }


    /**
     * Runs whenever the ship's stats are rebuilt. It adds the fighter OP listener only once per
     * stats object. The next block gives a fleet member its own REFIT-source copy of the variant,
     * with a fresh hull variant id, before getManager tags it. This way the manager key tag is
     * written onto a variant that belongs to this member alone.
     */
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (!stats.hasListenerOfClass(fighterOPReduce.class)) {
            stats.addListener(new fighterOPReduce());
        }
        ShipVariantAPI variant = stats.getVariant();
        if (stats.getFleetMember() != null && variant.getSource() != VariantSource.REFIT) {
            variant = variant.clone();
            variant.setSource(VariantSource.REFIT);
            variant.setHullVariantId(Misc.genUID());
            stats.getFleetMember().setVariant(variant, false, true);
        }
        // createNew is true, so building the ship's stats creates a manager and key tag for any
        // ship that has this mod.
        productManager manager = getManager(variant, true);
        if (manager != null) {
            // supplyEnough is set by the manager's daily cycle when its internal supplies covered
            // one day of upkeep. The 0 multiplier then removes the monthly supply cost. unmodify
            // restores it once the stock runs short.
            if (manager.getSupplyEnough()) {
                stats.getSuppliesPerMonth().modifyMult(this.spec.getId(), 0f);
            } else {
                stats.getSuppliesPerMonth().unmodify(this.spec.getId());
            }
            manager.applyAICoreEffect(stats, id);
        }
        // The system type is read from the variant held by the stats object, and the ship system
        // is set on that variant's hull spec.
        int type = CTBMotherProductCenter.getSystemType(stats.getVariant());
        ShipHullSpecAPI spec = stats.getVariant().getHullSpec();
        if (type == 0) {
            spec.setShipSystemId("CTBMotherTakeoffCommand");
            stats.getZeroFluxMinimumFluxLevel().modifyFlat(id, -0.2f);
        } else if (type == 3) {
            spec.setShipSystemId("CTBBurndrive");
        } else {
            if (type == 1) {
                stats.getZeroFluxMinimumFluxLevel().modifyFlat(id, -0.2f);
            }
            spec.setShipSystemId(null);
            if (type == 2) {
                // Example: RATE_DECREASE_MODIFIER 25 gives a multiplier of 1 - 0.25 = 0.75 on the
                // replacement-rate decrease.
                stats.getDynamic().getStat(Stats.REPLACEMENT_RATE_DECREASE_MULT).modifyMult(id, 1f - (float) RATE_DECREASE_MODIFIER / 100f);
                stats.getDynamic().getStat(Stats.REPLACEMENT_RATE_INCREASE_MULT).modifyPercent(id, RATE_INCREASE_MODIFIER);
                stats.getNumFighterBays().modifyFlat(id, NUM_BAYS);
            }
        }
    }


    /**
     * Returns true because the mod adds fighterOPReduce, which changes wing OP costs when the
     * system type is 2.
     */
    @Override
    public boolean affectsOPCosts() {
        return true;
    }

    /**
     * Records damage only in campaign battles that are not simulations, and only while unpaused.
     * The lookup uses createNew false, so combat never creates a manager. record keeps the lowest
     * hull fraction, and the next advance in the campaign applies it as section damage.
     */
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine != null) {
            if (!engine.isPaused()) {
                if (engine.isInCampaign() && !engine.isInCampaignSim()) {
                    float level = ship.getHullLevel();
                    productManager manager = getManager(ship.getVariant(), false);
                    if (manager != null) {
                        manager.record(level);
                    }
                }
            }
        }
    }

    /**
     * Index of the tooltip page, from 0 to 4. It is an instance field of the hull mod, so every
     * ship showing this mod's tooltip shares the same page.
     */
    private int frame = 0;

    /**
     * Used as a polling hook for the keyboard. Each time the description is built in the campaign,
     * holding F3 sets openDialog and holding F4 clears it. The description value itself comes
     * unchanged from the superclass.
     */
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (Global.getCurrentState() == GameState.CAMPAIGN) {
            if (openDialog) {
                if (Keyboard.isKeyDown(Keyboard.KEY_F4)) {
                    openDialog = false;
                }
            } else if (Keyboard.isKeyDown(Keyboard.KEY_F3)) {
                openDialog = true;
            }
        }
        return super.getDescriptionParam(index, hullSize);
    }

    /**
     * Static flag shared by all ships. While it is set, advanceInCampaign wakes the production
     * dialog on every call.
     */
    public static boolean openDialog = false;

    /**
     * Draws the status tooltip for a real ship. A mothballed ship gets only a warning line.
     * Otherwise the manager is looked up without being created, through the fleet member when
     * there is one, which may also give the member its own REFIT variant. Then the current page is
     * drawn, chosen by the shared frame index.
     */
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        if (ship != null) {
            if (!isForModSpec) {
                CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
                if (ship.getFleetMember() != null && ship.getFleetMember().isMothballed()) {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_03", false), Misc.getNegativeHighlightColor(), 10f);
                } else {
                    // createNew is false, so a ship with no manager yet shows nothing below the
                    // mothball check.
                    productManager manager = ship.getFleetMember() != null ? getManager(ship.getFleetMember(), false) : getManager(ship.getVariant(), false);
                    if (manager != null) {
                        // In dev mode the manager reference is printed twice, once with a
                        // localized label and once with an English one. This helps tell ships that
                        // share a manager apart.
                        if (Global.getSettings().isDevMode()) {
                            tooltip.addPara("当前管理实例对象:" + manager, 10f);
                            tooltip.addPara("NOW class:" + manager, 10f);
                        }
                        if (Global.getCurrentState() == GameState.CAMPAIGN) {
                            if (openDialog) {
                                tooltip.addPara(String.format(textManager.GenerateRandomTexts("CTBMotherProductCenter_04", false), "F4"), Misc.getHighlightColor(), 10f);
                            } else {
                                tooltip.addPara(String.format(textManager.GenerateRandomTexts("CTBMotherProductCenter_05", false), "F3"), 10f);
                            }
                        }
                        // The "100%" highlight appears only while the last daily cycle covered
                        // upkeep from internal stock, the same condition that zeroes monthly
                        // supply cost.
                        if (manager.getSupplyEnough()) {
                            tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_06", false), 10f, Misc.getPositiveHighlightColor(), "100%");
                        }
                        // The key is checked on each tooltip rebuild, not once per press. Holding
                        // F1 across several rebuilds moves several pages, and the index wraps from
                        // 4 back to 0.
                        if (Keyboard.isKeyDown(Keyboard.KEY_F1)) {
                            frame++;
                            if (frame >= 5) {
                                frame = 0;
                            }
                        }
                        // Pages: 0 supplies, 1 refining, 2 production queue, 3 storage table, 4 AI
                        // cores. The default case covers any out-of-range value the same way as
                        // page 0.
                        switch (frame) {
                            case 0:
                                manager.showSuppliesInfo(tooltip);
                                break;
                            case 1:
                                manager.showRefiningInfo(tooltip);
                                break;
                            case 2:
                                manager.showProducingInfo(tooltip);
                                break;
                            case 3:
                                manager.showStorage(tooltip, width);
                                break;
                            case 4:
                                manager.showAICore(tooltip);
                                break;
                            default:
                                manager.showSuppliesInfo(tooltip);
                                break;
                        }
                        tooltip.addPara(String.format(textManager.GenerateRandomTexts("CTBMotherProductCenter_07", false), "F1"), Misc.getPositiveHighlightColor(), 10f);
                    }
                }
            }
        }
    }

    /**
     * Called with the elapsed frame amount for each member with this mod. The dialog is woken
     * whenever openDialog is set, whichever member calls. Only non-mothballed members of the
     * player's own fleet get a manager, created if missing, and are advanced. Ships in other
     * fleets or mothballed never progress.
     */
    @Override
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        if (openDialog) {
            CTBMotherProductionDialog.wakeUp();
        }
        if (!member.isMothballed()) {
            if (member.getFleetData() != null && member.getFleetData().getFleet() == Global.getSector().getPlayerFleet()) {
                productManager manager = getManager(member, true);
                if (manager != null) {
                    manager.advance(amount);
                }
            }
        }
    }

    /**
     * Before the lookup, a member whose variant is not REFIT-source gets a REFIT clone with a new
     * hull variant id. Any tag getManager adds then stays with this member instead of a variant
     * that other members may share.
     */
    public static productManager getManager(FleetMemberAPI member, boolean createNew) {
        ShipVariantAPI variant = member.getVariant();
        if (variant.getSource() != VariantSource.REFIT) {
            variant = variant.clone();
            variant.setSource(VariantSource.REFIT);
            variant.setHullVariantId(Misc.genUID());
            member.setVariant(variant, false, false);
        }
        return getManager(variant, createNew);
    }


    /**
     * Returns null when there is no sector or persistent data, on the title screen, or when
     * CjyToolClass.getCharaAlpha() is null. Managers live in a map from tag key to manager under
     * "CTBMotherProductCenterData" in persistent data. The ship's key is its first variant tag
     * starting with "CTBMotherProduct". With createNew false, this method never writes to
     * persistent data, the variant or memory.
     */
    public static productManager getManager(ShipVariantAPI variant, boolean createNew) {
        if (Global.getSector() == null || Global.getSector().getPersistentData() == null) {
            return null;
        }
        if (Global.getCurrentState() == GameState.TITLE) {
            return null;
        }
        if (CjyToolClass.getCharaAlpha() == null) {
            return null;
        }
        Map<String, Object> persistentData = Global.getSector().getPersistentData();
        // The whole map is only created on a creating call, so read-only lookups before any ship
        // has been built simply return null.
        if (!persistentData.containsKey("CTBMotherProductCenterData")) {
            if (!createNew) {
                return null;
            }
            persistentData.put("CTBMotherProductCenterData", new HashMap<String, productManager>());
        }
        Map<String, productManager> managers = (Map<String, productManager>) persistentData.get("CTBMotherProductCenterData");
        String key = null;
        // The first matching tag wins. Any variant carrying the same tag, such as a copy, resolves
        // to the same manager and shares its storage and queue.
        for (String tag : variant.getTags()) {
            if (tag.startsWith("CTBMotherProduct")) {
                key = tag;
                break;
            }
        }
        if (key == null) {
            if (!createNew) {
                return null;
            }
            // New keys count up from the index stored in the character's memory. If the stored
            // value is 3, this ship gets "CTBMotherProduct4" and memory becomes 4. Because the
            // counter persists, keys are not reused when a ship leaves the fleet.
            int i = 0;
            if (CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().contains("$CTB_PlayerMotherIndex")) {
                i = CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getInt("$CTB_PlayerMotherIndex");
            }
            i++;
            key = "CTBMotherProduct" + i;
            CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTB_PlayerMotherIndex", i);
            variant.addTag(key);
        }
        if (managers.containsKey(key)) {
            return managers.get(key);
        }
        if (!createNew) {
            return null;
        }
        // The manager converts the hull's monthly supply cost to a daily amount. For example, 30
        // per month becomes 1 per day of upkeep drawn from storage.
        productManager manager = new productManager(variant.getHullSpec().getSuppliesPerMonth());
        managers.put(key, manager);
        // A ship with any d-mods starts damaged as if its hull had fallen to 10%. Storage health
        // becomes 20, and the other three sections land somewhere between 25 and 75 because of the
        // random spread.
        if (DModManager.getNumDMods(variant) > 0) {
            manager.calculateDamage(0.1f);
        }
        return manager;
    }

    /**
     * Reads the merged "data/config/modSettings.json", takes the "cjytoybox" object and adds one
     * template per entry of its "ctb_mother_production" array. Entries with an unknown type or an
     * id the settings cannot resolve are logged and skipped as a whole. Unknown commodities in
     * "requireResource" are dropped one by one and the entry is kept. Each call appends new
     * objects to PRODUCT_MAP.
     */
    public static void loadJSON() throws JSONException, IOException {
        String file = "data/config/modSettings.json";
        JSONObject json = Global.getSettings().getMergedJSON(file);
        json = json.optJSONObject("cjytoybox");
        if (json != null) {
            JSONArray array = json.optJSONArray("ctb_mother_production");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    String type = obj.optString("type", "nope");
                    String id = obj.optString("id", "");
                    switch (type) {
                        case "HULL":
                            if (Global.getSettings().getHullSpec(id) == null) {
                                Global.getLogger(CTBMotherProductCenter.class).warn("UNKNOWN HULL ID: " + id);
                                continue;
                            }
                            break;
                        case "WEAPON":
                            if (Global.getSettings().getWeaponSpec(id) == null) {
                                Global.getLogger(CTBMotherProductCenter.class).warn("UNKNOWN WEAPON ID: " + id);
                                continue;
                            }
                            break;
                        case "WING":
                            if (Global.getSettings().getFighterWingSpec(id) == null) {
                                Global.getLogger(CTBMotherProductCenter.class).warn("UNKNOWN WING ID: " + id);
                                continue;
                            }
                            break;
                        default:
                            Global.getLogger(CTBMotherProductCenter.class).warn("UNKNOWN PRODUCTION TYPE: " + type);
                            continue;
                    }
                    // optDouble without a fallback gives NaN when "days" is absent.
                    // blueprintNeeded defaults to false, which lets the player order the item
                    // without knowing it.
                    float productDays = (float) obj.optDouble("days");
                    boolean needPlayerBP = obj.optBoolean("blueprintNeeded", false);

                    JSONObject requireResource = obj.optJSONObject("requireResource");
                    if (requireResource == null) {
                        requireResource = new JSONObject();
                    }
                    // Maps commodity id to the total amount for the whole item. A value that is
                    // not an int counts as 1. productObj.advance spends 1/days of each amount per
                    // day of work.
                    Map<String, Integer> resourceMap = new HashMap<>();
                    Iterator iter = requireResource.keys();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        if (Global.getSettings().getCommoditySpec(key) != null) {
                            resourceMap.put(key, requireResource.optInt(key, 1));
                        } else {
                            Global.getLogger(CTBMotherProductCenter.class).warn("UNKNOWN COMMODITY: " + key);
                        }
                    }
                    productObj product = new productObj(id, type, productDays, needPlayerBP, resourceMap);
                    PRODUCT_MAP.add(product);
                }
            }
        }
    }

    /**
     * Per-ship production state, reached only through getManager and stored in the sector's
     * persistent data. Outputs from the daily cycle are held in the "InProduction" and "refining"
     * fields and credited at the start of the next cycle, so each batch takes one day. Section
     * flags default to off, health to 100, repair to off and cargo use to on.
     */
    public static class productManager {

        public Map<String, String> getAICores() {
            return AICores;
        }

        /**
         * Internal stock per commodity. The constructor seeds the keys, and setStorage with
         * add=true on any other key sends the amount to the player's cargo. Only keys present here
         * are held inside the ship.
         */
        private final Map<String, Float> storage = new HashMap<>();
        private final Map<String, Boolean> autoCollectCargo = new HashMap<>();
        /**
         * Per-commodity permission to draw shortfalls from, and auto-collect into, the player
         * fleet cargo. Missing entries count as true.
         */
        private final Map<String, Boolean> usePlayerCargo = new HashMap<>();//是否自动使用玩家仓储
        private final Map<String, Boolean> canRepair = new HashMap<>();
        private final Map<String, Float> structureHealth = new HashMap<>();
        private final Map<String, Boolean> structureEnable = new HashMap<>();
        /**
         * Core id per slot: "center", "storage" or "factory". An empty string means no core and
         * takes the default branches.
         */
        private final Map<String, String> AICores = new HashMap<>();//存储AI核心的升级情况
        /**
         * Commodities found short during the last daily cycle, shown by showSuppliesInfo. The sets
         * are cleared and rebuilt each cycle while the supply section runs.
         */
        private final Set<String> suppliesShortage = new HashSet<>();
        private final Set<String> heavyMShortage = new HashSet<>();
        private boolean fuelShortage = false;
        private final float supplies_per_day;
        /**
         * Fixed one-day interval that gates the daily cycle in advance. Combat damage forces it to
         * elapse early.
         */
        private final IntervalUtil interval = new IntervalUtil(1f, 1f);
        /**
         * Amounts of each ore put into refining during the last cycle, credited as output at the
         * start of the next refinery cycle.
         */
        private float refiningOre = 0;
        private float refiningRareOre = 0;
        private float refiningBlue = 0;
        private float refiningPurple = 0;
        /**
         * Products started last cycle and delivered at the start of the next one: supplies to
         * internal storage, heavy machinery and fuel to the player cargo.
         */
        private float suppliesInProduction = 0;
        private float heavyMInProduction = 0;
        private float fuelInProduction = 0;
        /**
         * True when the last daily cycle paid one day of upkeep from internal supplies.
         * applyEffectsBeforeShipCreation uses it to zero the monthly supply cost.
         */
        private boolean supplyEnough = false;
        /**
         * Read through the static getSystemType and getVariantPicker. They default to 0 and an
         * empty picker.
         */
        public int systemType = 0;
        public WeightedRandomPicker<String> variantPicker = new WeightedRandomPicker<>();

        /**
         * Storage starts with nine commodity keys at 0, so deposits of those commodities stay
         * inside the ship. The three AI core slots start empty, which gives no core bonus.
         */
        private productManager(float suppliesPerMonth) {
            this.supplies_per_day = suppliesPerMonth / 30f;
            storage.put(Commodities.ORE, 0f);
            storage.put(Commodities.RARE_ORE, 0f);
            storage.put(Commodities.METALS, 0f);
            storage.put(Commodities.RARE_METALS, 0f);
            storage.put(Commodities.VOLATILES, 0f);
            storage.put(Commodities.ORGANICS, 0f);
            storage.put(Commodities.SUPPLIES, 0f);
            storage.put("ctb_ore", 0f);
            storage.put("ctb_rare_ore", 0f);
            AICores.put("center", "");
            AICores.put("storage", "");
            AICores.put("factory", "");
        }

        /**
         * Charges materials for a ship or craft, but only in non-simulation campaign combat.
         * Elsewhere it returns true without charging. Variants whose hull variant id contains
         * "ctb_mother_drone" are free. Costs rise with hull size, and any other size uses the
         * default row. Storage and, where allowed, cargo both count toward each cost.
         */
        public boolean getProductMaterials(ShipVariantAPI variant) {
            boolean enough = true;
            if (!Global.getCombatEngine().isSimulation() && Global.getCombatEngine().isInCampaign()) {
                Map<String, Integer> materials = new HashMap<>();
                if (variant.getHullVariantId().contains("ctb_mother_drone")) {
                    return true;
                }
                switch (variant.getHullSize()) {
                    case FRIGATE:
                        materials.put(Commodities.METALS, 150);
                        materials.put(Commodities.RARE_METALS, 10);
                        break;
                    case DESTROYER:
                        materials.put(Commodities.METALS, 300);
                        materials.put(Commodities.RARE_METALS, 20);
                        break;
                    case CRUISER:
                        materials.put(Commodities.METALS, 800);
                        materials.put(Commodities.RARE_METALS, 80);
                        materials.put(Commodities.SUPPLIES, 50);
                        break;
                    case CAPITAL_SHIP:
                        materials.put(Commodities.METALS, 2000);
                        materials.put(Commodities.RARE_METALS, 150);
                        materials.put(Commodities.SUPPLIES, 200);
                        break;
                    default:
                        materials.put(Commodities.METALS, 200);
                        materials.put(Commodities.RARE_METALS, 25);
                        break;
                }
                // Every cost is checked before any is spent, so a shortfall never leaves a partial
                // charge. For example, a cruiser needs 800 metals, 80 rare metals and 50 supplies;
                // with only 40 supplies available it returns false and takes nothing.
                for (String id : materials.keySet()) {
                    int num = materials.get(id);
                    float max = getStorage(id, getCargoUsable(id));
                    if (num > max) {
                        return false;
                    }
                }
                for (String id : materials.keySet()) {
                    useStorage(id, materials.get(id));
                }
            }
            return enough;
        }

        /**
         * Sums the crew for each enabled section, scales it by the storage and factory cores, and
         * applies the center-core bonuses. Every tier uses its own modifier id, and the other
         * tiers' ids are removed, so changing cores does not stack bonuses. With beta cores in
         * both storage and factory and all sections enabled, crew is 80 + 120 + 40 + 40 = 280
         * instead of 1400.
         */
        public void applyAICoreEffect(MutableShipStatsAPI stats, String id) {
            int a_crew = isStructureEnable(supplyProduct) ? supplyCrew : 0;
            int b_crew = isStructureEnable(combatProduct) ? productCrew : 0;
            int c_crew = isStructureEnable(refinery) ? refineryCrew : 0;
            int d_crew = isStructureEnable(storageZone) ? storageCrew : 0;
            //中心处理器
            if (AICores.containsKey("center")) {
                String id_ = id + "_center";
                switch (AICores.get("center")) {
                    case "alpha_core":
                        stats.getMaxCombatReadiness().modifyFlat(id_ + "_alpha", (float) AICore_center_alpha_CR * 0.01f);
                        stats.getMaxCombatReadiness().unmodify(id_ + "_gamma");
                        stats.getMaxCombatReadiness().unmodify(id_ + "_beta");
                        stats.getMinCrewMod().modifyFlat(id_ + "_alpha", 0 - (float) AICore_center_alpha_Crew);
                        stats.getMinCrewMod().unmodify(id_ + "_gamma");
                        stats.getMinCrewMod().unmodify(id_ + "_beta");
                        break;
                    case "beta_core":
                        stats.getMinCrewMod().modifyFlat(id_ + "_beta", 0 - (float) AICore_center_beta_Crew);
                        stats.getMinCrewMod().unmodify(id_ + "_gamma");
                        stats.getMinCrewMod().unmodify(id_ + "_alpha");
                        stats.getMaxCombatReadiness().modifyFlat(id_ + "_beta", (float) AICore_center_beta_CR * 0.01f);
                        stats.getMaxCombatReadiness().unmodify(id_ + "_gamma");
                        stats.getMaxCombatReadiness().unmodify(id_ + "_alpha");
                        break;
                    case "gamma_core":
                        stats.getMinCrewMod().modifyFlat(id_ + "_gamma", 0 - (float) AICore_center_gamma_Crew);
                        stats.getMinCrewMod().unmodify(id_ + "_beta");
                        stats.getMinCrewMod().unmodify(id_ + "_alpha");
                        stats.getMaxCombatReadiness().modifyFlat(id_ + "_gamma", (float) AICore_center_gamma_CR * 0.01f);
                        stats.getMaxCombatReadiness().unmodify(id_ + "_beta");
                        stats.getMaxCombatReadiness().unmodify(id_ + "_alpha");
                        break;
                    default:
                        stats.getMaxCombatReadiness().unmodify(id_ + "_alpha");
                        stats.getMaxCombatReadiness().unmodify(id_ + "_beta");
                        stats.getMaxCombatReadiness().unmodify(id_ + "_gamma");
                }
            }
            //仓库
            if (AICores.containsKey("storage")) {
                String id_ = id + "_storage";
                switch (AICores.get("storage")) {
                    case "beta_core":
                        // The compound assignment casts back to int. A 200-crew section becomes 40
                        // with a beta core (20%) and 120 with a gamma core (60%).
                        c_crew *= 20 * 0.01;
                        d_crew *= 20 * 0.01;
                        stats.getBaseCRRecoveryRatePercentPerDay().modifyPercent(id_ + "_beta", (float) AICore_storage_beta_Recover);
                        stats.getBaseCRRecoveryRatePercentPerDay().unmodify(id_ + "_gamma");
                        break;
                    case "gamma_core":
                        c_crew *= 60 * 0.01;
                        d_crew *= 60 * 0.01;
                        stats.getBaseCRRecoveryRatePercentPerDay().modifyPercent(id_ + "_gamma", (float) AICore_storage_gamma_Recover);
                        stats.getBaseCRRecoveryRatePercentPerDay().unmodify(id_ + "_beta");
                        break;
                    case "alpha_core":
                    // An alpha core in this slot falls through to the default, which removes both
                    // recovery bonuses and leaves the crew unchanged.
                    default:
                        stats.getBaseCRRecoveryRatePercentPerDay().unmodify(id_ + "_gamma");
                        stats.getBaseCRRecoveryRatePercentPerDay().unmodify(id_ + "_beta");
                        break;
                }
            }
            //工厂
            if (AICores.containsKey("factory")) {
                String id_ = id + "_factory";
                switch (AICores.get("factory")) {
                    case "beta_core":
                        // The factory core scales the supply-section and combat-section crew: with
                        // beta, 400 becomes 80 and 600 becomes 120; with gamma, 240 and 360.
                        a_crew *= 20 * 0.01;
                        b_crew *= 20 * 0.01;
                        stats.getSuppliesPerMonth().unmodify(id_ + "_gamma");
                        stats.getSuppliesPerMonth().modifyMult(id_ + "_beta", 1f - (float) AICore_factory_beta_Supply * 0.01f);
                        break;
                    case "gamma_core":
                        a_crew *= 60 * 0.01;
                        b_crew *= 60 * 0.01;
                        stats.getSuppliesPerMonth().unmodify(id_ + "_beta");
                        stats.getSuppliesPerMonth().modifyMult(id_ + "_gamma", 1f - (float) AICore_factory_gamma_Supply * 0.01f);
                        break;
                    case "alpha_core":
                    default:
                        stats.getSuppliesPerMonth().unmodify(id_ + "_beta");
                        stats.getSuppliesPerMonth().unmodify(id_ + "_gamma");
                        break;
                }
            }
            // The total is applied under the base id. It is removed when the total is zero, so
            // when every section is off, no extra crew is needed.
            int crew = a_crew + b_crew + c_crew + d_crew;
            if (crew > 0) {
                stats.getMinCrewMod().modifyFlat(id, (float) crew);
            } else {
                stats.getMinCrewMod().unmodify(id);
            }
        }

        /**
         * Draws the AI core page as a heading followed by each slot's text, in the order center,
         * storage, factory.
         */
        public void showAICore(TooltipMakerAPI tooltip) {
            float pad = 10f;
            tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_54", false), Alignment.MID, pad);
            showAICore(tooltip, null, "center");
            showAICore(tooltip, null, "storage");
            showAICore(tooltip, null, "factory");
        }

        /**
         * Writes one slot's description to the tooltip, the text panel or both, skipping whichever
         * is null. The numbers are fixed strings that match the constants for that tier. The
         * storage and factory slots have no alpha branch, so an alpha core there is described like
         * an empty slot, which matches applyAICoreEffect giving it no bonus there.
         */
        public void showAICore(TooltipMakerAPI tooltip, TextPanelAPI textPanel, String key) {
            float pad = 10f;
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            switch (key) {
                case "center":
                    String text = textManager.GenerateRandomTexts("CTBMotherProductCenter_08", false);
                    String core = AICores.get("center");
                    switch (core) {
                        case "alpha_core":
                            if (tooltip != null) {
                                tooltip.addPara(text + Global.getSettings().getCommoditySpec("alpha_core").getName() + ":", pad);
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_09", false), pad, Misc.getHighlightColor(), "15%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_10", false), pad, Misc.getHighlightColor(), "600");
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + Global.getSettings().getCommoditySpec("alpha_core").getName() + ":");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_09", false), Misc.getHighlightColor(), "15%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_10", false), Misc.getHighlightColor(), "600");
                            }
                            break;
                        case "beta_core":
                            if (tooltip != null) {
                                tooltip.addPara(text + Global.getSettings().getCommoditySpec("beta_core").getName() + ":", pad);
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_09", false), pad, Misc.getHighlightColor(), "10%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_10", false), pad, Misc.getHighlightColor(), "400");
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + Global.getSettings().getCommoditySpec("beta_core").getName() + ":");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_09", false), Misc.getHighlightColor(), "10%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_10", false), Misc.getHighlightColor(), "400");
                            }
                            break;
                        case "gamma_core":
                            if (tooltip != null) {
                                tooltip.addPara(text + Global.getSettings().getCommoditySpec("gamma_core").getName() + ":", pad);
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_09", false), pad, Misc.getHighlightColor(), "5%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_10", false), pad, Misc.getHighlightColor(), "200");
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + Global.getSettings().getCommoditySpec("gamma_core").getName() + ":");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_09", false), Misc.getHighlightColor(), "5%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_10", false), Misc.getHighlightColor(), "200");
                            }
                            break;
                        default:
                            if (tooltip != null) {
                                tooltip.addPara(text + textManager.GenerateRandomTexts("CTBMotherProductCenter_11", false), pad);
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + textManager.GenerateRandomTexts("CTBMotherProductCenter_11", false));
                            }
                            break;
                    }
                    break;
                case "storage":
                    String storage = AICores.get("storage");
                    text = textManager.GenerateRandomTexts("CTBMotherProductCenter_12", false);
                    switch (storage) {
                        case "beta_core":
                            if (tooltip != null) {
                                tooltip.addPara(text + Global.getSettings().getCommoditySpec("beta_core").getName() + ":", pad);
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_13", false), pad, Misc.getHighlightColor(), "80%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_14", false), pad, Misc.getHighlightColor(), "100%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_15", false), pad, Misc.getHighlightColor(), "100%");
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + Global.getSettings().getCommoditySpec("beta_core").getName() + ":");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_13", false), Misc.getHighlightColor(), "80%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_14", false), Misc.getHighlightColor(), "100%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_15", false), Misc.getHighlightColor(), "100%");
                            }
                            break;
                        case "gamma_core":
                            if (tooltip != null) {
                                tooltip.addPara(text + Global.getSettings().getCommoditySpec("gamma_core").getName() + ":", pad);
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_13", false), pad, Misc.getHighlightColor(), "40%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_14", false), pad, Misc.getHighlightColor(), "50%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_15", false), pad, Misc.getHighlightColor(), "50%");
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + Global.getSettings().getCommoditySpec("gamma_core").getName() + ":");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_13", false), Misc.getHighlightColor(), "40%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_14", false), Misc.getHighlightColor(), "50%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_15", false), Misc.getHighlightColor(), "50%");
                            }
                            break;
                        default:
                            if (tooltip != null) {
                                tooltip.addPara(text + textManager.GenerateRandomTexts("CTBMotherProductCenter_11", false), pad);
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + textManager.GenerateRandomTexts("CTBMotherProductCenter_11", false));
                            }
                            break;
                    }
                    break;
                case "factory":
                    String factory = AICores.get("factory");
                    text = textManager.GenerateRandomTexts("CTBMotherProductCenter_16", false);
                    switch (factory) {
                        case "beta_core":
                            if (tooltip != null) {
                                tooltip.addPara(text + Global.getSettings().getCommoditySpec("beta_core").getName() + ":", pad);
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_17", false), pad, Misc.getHighlightColor(), "80%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_18", false), pad, Misc.getHighlightColor(), "40%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_19", false), pad, Misc.getHighlightColor(), "100%");
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + Global.getSettings().getCommoditySpec("beta_core").getName() + ":");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_17", false), Misc.getHighlightColor(), "80%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_18", false), Misc.getHighlightColor(), "40%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_19", false), Misc.getHighlightColor(), "100%");
                            }
                            break;
                        case "gamma_core":
                            if (tooltip != null) {
                                tooltip.addPara(text + Global.getSettings().getCommoditySpec("gamma_core").getName() + ":", pad);
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_17", false), pad, Misc.getHighlightColor(), "40%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_18", false), pad, Misc.getHighlightColor(), "20%");
                                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_19", false), pad, Misc.getHighlightColor(), "50%");
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + Global.getSettings().getCommoditySpec("gamma_core").getName() + ":");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_17", false), Misc.getHighlightColor(), "40%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_18", false), Misc.getHighlightColor(), "20%");
                                textPanel.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_19", false), Misc.getHighlightColor(), "50%");
                            }
                            break;
                        default:
                            if (tooltip != null) {
                                tooltip.addPara(text + textManager.GenerateRandomTexts("CTBMotherProductCenter_11", false), pad);
                            }
                            if (textPanel != null) {
                                textPanel.addPara(text + textManager.GenerateRandomTexts("CTBMotherProductCenter_11", false));
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Defaults to true, so a commodity may draw from and collect into the player cargo until
         * it is turned off.
         */
        public boolean getCargoUsable(String key) {
            if (usePlayerCargo.containsKey(key)) {
                return usePlayerCargo.get(key);
            } else {
                return true;
            }
        }

        /**
         * Defaults to false, so a damaged section stays damaged and costs no supplies until repair
         * is enabled for it.
         */
        public boolean getRepairable(String key) {
            if (canRepair.containsKey(key)) {
                return canRepair.get(key);
            } else {
                return false;
            }
        }

        public void setRepairable(String key, boolean v) {
            canRepair.put(key, v);
        }

        /**
         * A section with no recorded health counts as intact at 100.
         */
        public float getStructureHealth(String key) {
            return structureHealth.containsKey(key) ? structureHealth.get(key) : 100f;
        }

        /**
         * Adds one repair step and caps the result at 100. For example, the supply section goes 93
         * to 98, then to 100 rather than 103.
         */
        public void structureRepair(String key) {
            float health = getStructureHealth(key);
            if (health < 100f) {
                health += getHealPerDay(key);
                structureHealth.put(key, Math.min(100f, health));
            }
        }

        /**
         * Sections default to off. Off sections add no crew in applyAICoreEffect and are skipped
         * by the daily cycle and the production queue.
         */
        public boolean isStructureEnable(String key) {
            if (structureEnable.containsKey(key)) {
                return structureEnable.get(key);
            } else {
                return false;
            }
        }

        public void toggleStructure(String key, boolean toggle) {
            structureEnable.put(key, toggle);
        }

        public void setCargoUsable(String key, boolean v) {
            usePlayerCargo.put(key, v);
        }

        /**
         * Turns a hull fraction into section damage. Below 0.4, storage health is written directly
         * as min(20, 100 * level / 0.4), not combined with its current value. advance passes at
         * least 0.1, which gives at least 25, so storage always lands at 20. Below 0.2, the other
         * three sections drop to 100 * min(1, level / 0.4 + random 0 to 0.5), and never rise above
         * their current health.
         */
        public void calculateDamage(float hullLevel) {
            if (hullLevel < 0.4f) {
                float damage = hullLevel / 0.4f;
                structureHealth.put(storageZone, Math.min(20f, 100f * damage));
            }
            if (hullLevel < 0.2f) {
                float damage = hullLevel / 0.4f;
                float health = getStructureHealth(refinery);
                health = Math.min(health, 100f * Math.min(1f, damage + Misc.random.nextFloat() * 0.5f));
                structureHealth.put(refinery, health);
                health = getStructureHealth(supplyProduct);
                health = Math.min(health, 100f * Math.min(1f, damage + Misc.random.nextFloat() * 0.5f));
                structureHealth.put(supplyProduct, health);
                health = getStructureHealth(combatProduct);
                health = Math.min(health, 100f * Math.min(1f, damage + Misc.random.nextFloat() * 0.5f));
                structureHealth.put(combatProduct, health);
            }
        }

        /**
         * Returns the live map, so callers can edit stock directly, without the caps applied by
         * setStorage or useStorage.
         */
        public Map<String, Float> getAllStorage() {
            return storage;
        }

        public boolean getAutoCollect(String key) {
            if (autoCollectCargo.containsKey(key)) {
                return autoCollectCargo.get(key);
            } else {
                return false;
            }
        }

        public void setAutoCollectCargo(String key, boolean v) {
            autoCollectCargo.put(key, v);
        }

        /**
         * Returns the internal stock, plus the player's cargo quantity when useCargo is set and
         * the key allows cargo use. For example, 120 stored plus 50 in cargo gives 170. An unknown
         * key with cargo off gives 0.
         */
        public float getStorage(String key, boolean useCargo) {
            float v = 0f;
            if (storage.containsKey(key)) {
                v = storage.get(key);
            }
            if (useCargo && getCargoUsable(key)) {
                CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                v += cargo.getCommodityQuantity(key);
            }
            return v;
        }

        /**
         * With add=false the value replaces the stock, except that a zero value never creates a
         * new key. With add=true a known key is changed by v, and a negative v subtracts. An
         * unknown key sends v to the player's cargo instead, which is how heavy machinery and
         * crystal outputs reach the player.
         */
        public void setStorage(String key, float v, boolean add) {
            if (!add) {
                if (v != 0 || storage.containsKey(key)) {
                    storage.put(key, v);
                }
            } else {
                if (storage.containsKey(key)) {
                    v = v + getStorage(key, false);
                    storage.put(key, v);
                } else {
                    Global.getSector().getPlayerFleet().getCargo().addCommodity(key, v);
                }
            }
        }

        /**
         * Takes from internal stock first. If the stock is short and the key allows cargo use, the
         * stock goes to 0, the rest is removed from cargo, and the full amount is returned. For
         * example, needing 16 with 10 stored takes 6 from cargo. Without cargo use it returns only
         * what was stored. Cargo quantity is not checked here, so callers test getStorage(key,
         * true) first.
         */
        public float useStorage(String key, float need) {
            float v = getStorage(key, false);
            if (v >= need) {
                setStorage(key, -need, true);
                return need;
            } else {
                if (getCargoUsable(key)) {
                    setStorage(key, 0, false);
                    float r = need - v;
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    cargo.removeCommodity(key, r);
                    return need;
                } else {
                    setStorage(key, 0, false);
                    return v;
                }
            }
        }

        public boolean getSupplyEnough() {
            return supplyEnough;
        }

        /**
         * Draws the storage page. When the section is damaged, it shows health and either the
         * repair estimate or a note that repair is off. The estimate is SUPPLY_REPAIR times the
         * remaining repairs: at 20% health with 10 per repair, that is 10 * 80 / 10 = 80 supplies.
         * Then one table row per stored commodity shows amount, current cap and whether cargo is
         * used.
         */
        public void showStorage(TooltipMakerAPI tooltip, float width) {
            float pad = 10f;
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            tooltip.addSectionHeading(textManager.GenerateRandomTexts("CTBMotherProductCenter_20", false), Alignment.MID, pad);
            if (getStructureHealth(storageZone) < 100f) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_21", false), pad, Misc.getNegativeHighlightColor(), Misc.getHighlightColor(), (int) getStructureHealth(storageZone) + "%");
                if (getRepairable(storageZone)) {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_22", false), pad, Misc.getTextColor(), (int) getStructureHealth(storageZone) + "%");
                    float suppliesNum = SUPPLY_REPAIR * ((100 - getStructureHealth(storageZone)) / getHealPerDay(storageZone));
                    if (suppliesNum > 0) {
                        tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_23", false), pad, Misc.getTextColor(), (int) suppliesNum + "");
                    }
                } else {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_24", false), pad);
                }
            }
            // The constructor seeds storage with nine keys, so the empty-storage text only shows
            // if entries are removed through the live map.
            if (storage.isEmpty()) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_25", false), pad);
            } else {
                float nameW = 80f;
                float numW = 50f;
                float maxW = 50f;
                float descW = width - nameW - numW - maxW - 10f;
                tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), 20f, true, true,
                        textManager.GenerateRandomTexts("CTBMotherProductCenter_26", false), nameW,
                        textManager.GenerateRandomTexts("Common_String_Number", false), numW,
                        textManager.GenerateRandomTexts("CTBMotherProductCenter_27", false), maxW,
                        textManager.GenerateRandomTexts("CTBMotherProductCenter_28", false), descW);
                Color t = Misc.getTextColor();
                for (String id : storage.keySet()) {
                    float num = storage.get(id);
                    float max = getMaxStorage(id);
                    String text;
                    if (getCargoUsable(id)) {
                        text = textManager.GenerateRandomTexts("CTBMotherProductCenter_29", false);
                    } else {
                        text = textManager.GenerateRandomTexts("CTBMotherProductCenter_30", false);
                    }
                    tooltip.addRow(Alignment.LMID, t, Global.getSettings().getCommoditySpec(id).getName(),
                            Alignment.MID, t, (int) num + "",
                            Alignment.MID, t, (int) max + "",
                            Alignment.MID, t, text);
                }
                tooltip.addTable(textManager.GenerateRandomTexts("CTBMotherProductCenter_25", false), -10, pad);
            }
        }

        /**
         * Shows the production queue. A damaged section shows repair status and a disabled one
         * shows a notice. Otherwise the first three queue entries are drawn, and each entry's
         * building flag decides whether its cost list is shown, so only an item that is currently
         * being worked on shows its cost.
         */
        public void showProducingInfo(TooltipMakerAPI tooltip) {
            float pad = 10f;
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            tooltip.addSectionHeading(textManager.GenerateRandomTexts("CTBMotherProductCenter_31", false), Alignment.MID, pad);
            if (getStructureHealth(combatProduct) < 100f) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_32", false), pad, Misc.getNegativeHighlightColor());
                if (getRepairable(combatProduct)) {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_22", false), pad, Misc.getTextColor(), (int) getStructureHealth(combatProduct) + "%");
                    float suppliesNum = SUPPLY_REPAIR * ((100 - getStructureHealth(combatProduct)) / getHealPerDay(combatProduct));
                    if (suppliesNum > 0) {
                        tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_23", false), pad, Misc.getTextColor(), (int) suppliesNum + "");
                    }
                } else {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_24", false), pad);
                }
            } else if (!isStructureEnable(combatProduct)) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_33", false), pad, Misc.getNegativeHighlightColor());
            } else if (!producing.isEmpty()) {
                int i = 0;
                for (productObj obj : producing) {
                    obj.display(tooltip, obj.building);
                    i++;
                    if (i >= 3) {
                        break;
                    }
                }
            } else {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_34", false), pad);
            }
        }

        /**
         * Shows one line per ore type with a batch in progress. The amounts are ore taken last
         * cycle, which turn into output at the next refinery cycle. When all four batches are
         * zero, an idle notice is shown instead.
         */
        public void showRefiningInfo(TooltipMakerAPI tooltip) {
            float pad = 10f;
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            tooltip.addSectionHeading(textManager.GenerateRandomTexts("CTBMotherProductCenter_35", false), Alignment.MID, pad);
            if (getStructureHealth(refinery) < 100f) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_32", false), pad, Misc.getNegativeHighlightColor());
                if (getRepairable(refinery)) {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_22", false), pad, Misc.getTextColor(), (int) getStructureHealth(refinery) + "%");
                    float suppliesNum = SUPPLY_REPAIR * ((100 - getStructureHealth(refinery)) / getHealPerDay(refinery));
                    if (suppliesNum > 0) {
                        tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_23", false), pad, Misc.getTextColor(), (int) suppliesNum + "");
                    }
                } else {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_24", false), pad);
                }
            } else if (!isStructureEnable(refinery)) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_33", false), pad, Misc.getNegativeHighlightColor());
            } else {
                if (refiningOre > 0f) {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.ORE).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_36", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.ORE).getName(),
                            (int) refiningOre + "");
                    tooltip.addImageWithText(pad);
                }
                if (refiningRareOre > 0f) {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.RARE_ORE).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_36", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.RARE_ORE).getName(),
                            (int) refiningRareOre + "");
                    tooltip.addImageWithText(pad);
                }
                if (refiningBlue > 0f) {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_ore").getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_36", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec("ctb_ore").getName(),
                            (int) refiningBlue + "");
                    tooltip.addImageWithText(pad);
                }
                if (refiningPurple > 0f) {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_rare_ore").getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_36", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec("ctb_rare_ore").getName(),
                            (int) refiningPurple + "");
                    tooltip.addImageWithText(pad);
                }
                if (refiningRareOre == 0 && refiningOre == 0 && refiningBlue == 0 && refiningPurple == 0) {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_37", false), pad);
                }
            }
        }


        /**
         * Shows the supply section's three lines: supplies, fuel and heavy machinery. The
         * highlighted numbers are fixed text. When a product has nothing in progress, the
         * commodities recorded as short during the last cycle are listed under it. The fuel line
         * only flags volatiles.
         */
        public void showSuppliesInfo(TooltipMakerAPI tooltip) {
            float pad = 10f;
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            tooltip.addSectionHeading(textManager.GenerateRandomTexts("CTBMotherProductCenter_38", false), Alignment.MID, pad);
            if (getStructureHealth(supplyProduct) < 100f) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_32", false), pad, Misc.getNegativeHighlightColor());
                if (getRepairable(supplyProduct)) {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_22", false), pad, Misc.getTextColor(), (int) getStructureHealth(supplyProduct) + "%");
                    float suppliesNum = SUPPLY_REPAIR * ((100 - getStructureHealth(supplyProduct)) / getHealPerDay(supplyProduct));
                    if (suppliesNum > 0) {
                        tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_23", false), pad, Misc.getTextColor(), (int) suppliesNum + "");
                    }
                } else {
                    tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_24", false), pad);
                }
            } else if (!isStructureEnable(supplyProduct)) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_33", false), pad, Misc.getNegativeHighlightColor());
            } else {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_39", false), pad, Misc.getHighlightColor(), "30");
                if (suppliesInProduction > 0f) {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.SUPPLIES).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_40", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.SUPPLIES).getName(),
                            (int) suppliesInProduction + "");
                    tooltip.addImageWithText(pad);
                } else {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.SUPPLIES).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_41", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.SUPPLIES).getName());
                    tooltip.addImageWithText(pad);
                    if (!suppliesShortage.isEmpty()) {
                        for (String id : suppliesShortage) {
                            image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(id).getIconName(),
                                    32f);
                            image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_42", false), pad, Misc.getNegativeHighlightColor(),
                                    Global.getSettings().getCommoditySpec(id).getName());
                            tooltip.addImageWithText(pad);
                        }
                    }
                }
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_43", false), pad, Misc.getHighlightColor(), "20");
                if (fuelInProduction > 0f) {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.FUEL).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_40", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.FUEL).getName(),
                            (int) fuelInProduction + "");
                    tooltip.addImageWithText(pad);
                } else {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.FUEL).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_41", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.FUEL).getName());
                    tooltip.addImageWithText(pad);
                    if (fuelShortage) {
                        image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.VOLATILES).getIconName(),
                                32f);
                        image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_42", false), pad, Misc.getNegativeHighlightColor(),
                                Global.getSettings().getCommoditySpec(Commodities.VOLATILES).getName());
                        tooltip.addImageWithText(pad);
                    }
                }
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_55", false), pad, Misc.getHighlightColor(), "100");
                if (heavyMInProduction > 0f) {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.HEAVY_MACHINERY).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_40", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.HEAVY_MACHINERY).getName(),
                            (int) heavyMInProduction + "");
                    tooltip.addImageWithText(pad);
                } else {
                    TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(Commodities.HEAVY_MACHINERY).getIconName(),
                            32f);
                    image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_41", false), pad, Misc.getTextColor(),
                            Global.getSettings().getCommoditySpec(Commodities.HEAVY_MACHINERY).getName());
                    tooltip.addImageWithText(pad);
                    if (!heavyMShortage.isEmpty()) {
                        for (String id : heavyMShortage) {
                            image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(id).getIconName(),
                                    32f);
                            image.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_42", false), pad, Misc.getNegativeHighlightColor(),
                                    Global.getSettings().getCommoditySpec(id).getName());
                            tooltip.addImageWithText(pad);
                        }
                    }
                }
            }
        }

        /**
         * Clamps each stock to its current cap, which shrinks with storage health. Excess goes to
         * cargo when abandon is false and is lost when true. For example, with storage at 20% the
         * ore cap is 800, so 3000 ore loses or returns 2200. Any red crystal held internally is
         * then moved out: removing its key first makes setStorage send it to cargo.
         */
        private void ensureStorage(boolean abandon) {
            Set<String> index = new HashSet<>(storage.keySet());
            for (String id : index) {
                float current = storage.get(id);
                float max = getMaxStorage(id);
                if (current > max) {
                    float num = current - max;
                    storage.put(id, max);
                    if (!abandon) {
                        Global.getSector().getPlayerFleet().getCargo().addCommodity(id, num);
                    }
                }
            }
            if (storage.containsKey("ctb_red_crystal")) {
                float num = storage.get("ctb_red_crystal");
                storage.remove("ctb_red_crystal");
                setStorage("ctb_red_crystal", num, true);
            }
        }

        /**
         * Queues a clone, so each entry keeps its own progress while the template in PRODUCT_MAP
         * stays unchanged. The clone shares the template's resource map. A null template is
         * ignored.
         */
        public void addProductionItem(productObj obj) {
            if (obj != null) {
                producing.add(obj.clone());
            }
        }

        /**
         * Removes by identity, since productObj defines no equals, so callers must pass the exact
         * queued instance.
         */
        public void removeProductionItem(productObj obj) {
            producing.remove(obj);
        }

        public List<productObj> getProductionItems() {
            return producing;
        }

        /**
         * Order queue. advance works on entries in list order, and finished entries are delivered
         * and removed there.
         */
        List<productObj> producing = new ArrayList<>();

        /**
         * Lowest hull fraction seen in combat since the last campaign advance. 1 means no pending
         * damage.
         */
        float health = 1;

        public void record(float healthLevel) {
            health = Math.min(healthLevel, health);
        }

        /**
         * Processes, in order: pending combat damage, the production queue, and, once per day,
         * storage upkeep, refining, supply-section output and repairs. Damage is applied first so
         * that the caps have already shrunk before this frame's daily cycle runs.
         */
        public void advance(float amount) {
            if (variantPicker == null) {
                variantPicker = new WeightedRandomPicker<>();
            }
            if (health < 1f) {
                // The hull fraction is floored at 0.1 before becoming section damage. Storage over
                // the new caps is lost, not returned. Forcing the interval to its maximum makes
                // the daily cycle run on this call, so repairs and clamping start at once.
                calculateDamage(Math.max(0.1f, health));
                ensureStorage(true);
                interval.setElapsed(interval.getMaxInterval());
                health = 1;
            }
            float days = Global.getSector().getClock().convertToDays(amount);
            // The queue only runs when the combat section is intact and enabled. Finished items
            // are delivered to the player fleet and removed. done turns true once an item is
            // actively building, and it is passed to later items as their waiting flag. An item
            // that is short of resources therefore lets the next item try instead of holding up
            // the queue.
            if (getStructureHealth(combatProduct) >= 100f) {
                if (isStructureEnable(combatProduct)) {
                    Iterator<productObj> iter = producing.iterator();
                    boolean done = false;
                    while (iter.hasNext()) {
                        productObj obj = iter.next();
                        if (obj.isComplete()) {
                            obj.get(Global.getSector().getPlayerFleet());
                            iter.remove();
                        } else {
                            obj.advance(this, done, days);
                            if (obj.building) {
                                done = true;
                            }
                        }
                    }
                }
            }
            interval.advance(days);
            if (interval.intervalElapsed()) {
                CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                // Over-cap stock goes back to cargo here. It is not lost, unlike the clamp after
                // combat damage.
                ensureStorage(false);
                // With the storage section enabled, each commodity with cargo use and auto-collect
                // on pulls from cargo up to its cap. For example, a 2000 cap, 1500 stored and 300
                // in cargo moves all 300.
                if (isStructureEnable(storageZone)) {
                    Set<String> keys = new HashSet<>(storage.keySet());
                    for (String id : keys) {
                        if (getCargoUsable(id) && getAutoCollect(id)) {
                            float current = storage.get(id);
                            float max = getMaxStorage(id);
                            float cargoStorage = cargo.getCommodityQuantity(id);
                            if (current < max) {
                                float need = max - current;
                                if (cargoStorage < need) {
                                    need = cargoStorage;
                                }
                                cargo.removeCommodity(id, need);
                                setStorage(id, need, true);
                            }
                        }
                    }
                }
                if (getStructureHealth(storageZone) < 100f) {
                    repairStructure(cargo, storageZone);
                }
                // A damaged refinery only repairs this cycle. When intact and enabled, each ore
                // type first credits last cycle's batch output and then starts new batches. The
                // storage-slot core sets the batch count, and the int multiply by 1.5 truncates,
                // so 2 batches become 4 with beta and 3 with gamma.
                if (getStructureHealth(refinery) < 100f) {
                    repairStructure(cargo, refinery);
                } else {
                    if (isStructureEnable(refinery)) {
                        String core = getAICores().get("storage");
                        if (refiningOre > 0f) {
                            setStorage(Commodities.METALS, refiningOre, true);
                        }
                        refiningOre = 0f;
                        float max = getMaxStorage(Commodities.METALS);
                        float current = getStorage(Commodities.METALS, false);
                        float req = max - current;
                        req -= refiningOre;
                        int i = 2;
                        if ("beta_core".equals(core)) {
                            i *= 2;
                        } else if ("gamma_core".equals(core)) {
                            i *= 1.5;
                        }
                        while (i > 0) {
                            i--;
                            // req is free metal capacity, and it only decides whether a batch may
                            // start. A batch of 16 ore plus 1 volatiles gives 16 metals next
                            // cycle, and the last batch may overshoot the cap; ensureStorage moves
                            // the excess to cargo on the next cycle. Example: cap 2000 and stock
                            // 1980 gives req 20, which allows two batches.
                            if (req > 0) {
                                float o = getStorage(Commodities.ORE, true);
                                float v = getStorage(Commodities.VOLATILES, true);
                                if (o >= 16f && v >= 1f) {
                                    useStorage(Commodities.ORE, 16f);
                                    useStorage(Commodities.VOLATILES, 1f);
                                    refiningOre += 16f;
                                    req -= 16f;
                                }
                            }
                        }
                        if (refiningRareOre > 0f) {
                            setStorage(Commodities.RARE_METALS, refiningRareOre, true);
                        }
                        refiningRareOre = 0f;
                        max = getMaxStorage(Commodities.RARE_METALS);
                        current = getStorage(Commodities.RARE_METALS, false);
                        req = max - current;
                        // Rare ore uses up to 8 batches, or 16 with beta and 12 with gamma. Each
                        // batch takes 4 rare ore plus 1 volatiles and gives 4 rare metals.
                        i = 8;
                        if ("beta_core".equals(core)) {
                            i *= 2;
                        } else if ("gamma_core".equals(core)) {
                            i *= 1.5;
                        }
                        while (i > 0) {
                            i--;
                            if (req > 0) {
                                float o = getStorage(Commodities.RARE_ORE, true);
                                float v = getStorage(Commodities.VOLATILES, true);
                                if (o >= 4f && v >= 1f) {
                                    useStorage(Commodities.RARE_ORE, 4f);
                                    useStorage(Commodities.VOLATILES, 1f);
                                    refiningRareOre += 4f;
                                    req -= 4f;
                                }
                            }
                        }
                        // Each 10 of ctb_ore gives 3 metals, 1 rare metal, 5 organics and 1 red
                        // crystal. The crystal key is not in storage, so setStorage sends it to
                        // cargo. Here req is the ore held internally, while each batch checks
                        // storage plus cargo.
                        if (refiningBlue > 0f) {
                            setStorage(Commodities.METALS, refiningBlue * 0.3f, true);
                            setStorage(Commodities.RARE_METALS, refiningBlue * 0.1f, true);
                            setStorage(Commodities.ORGANICS, refiningBlue * 0.5f, true);
                            setStorage("ctb_red_crystal", refiningBlue * 0.1f, true);
                        }
                        refiningBlue = 0f;
                        req = getStorage("ctb_ore", false);
                        i = 4;
                        if ("beta_core".equals(core)) {
                            i *= 2;
                        } else if ("gamma_core".equals(core)) {
                            i *= 1.5;
                        }
                        while (i > 0) {
                            i--;
                            if (req > 0) {
                                float o = getStorage("ctb_ore", true);
                                if (o >= 10f) {
                                    useStorage("ctb_ore", 10f);
                                    refiningBlue += 10f;
                                    req -= 10f;
                                }
                            }
                        }
                        // Each 10 of ctb_rare_ore gives 3 metals, 1 rare metal, 4 organics and 3
                        // red crystal. The crystal again goes to cargo.
                        if (refiningPurple > 0f) {
                            setStorage(Commodities.METALS, refiningPurple * 0.3f, true);
                            setStorage(Commodities.RARE_METALS, refiningPurple * 0.1f, true);
                            setStorage(Commodities.ORGANICS, refiningPurple * 0.4f, true);
                            setStorage("ctb_red_crystal", refiningPurple * 0.3f, true);
                        }
                        refiningPurple = 0f;
                        req = getStorage("ctb_rare_ore", false);
                        i = 4;
                        if ("beta_core".equals(core)) {
                            i *= 2;
                        } else if ("gamma_core".equals(core)) {
                            i *= 1.5;
                        }
                        while (i > 0) {
                            i--;
                            if (req > 0) {
                                float o = getStorage("ctb_rare_ore", true);
                                if (o >= 10f) {
                                    useStorage("ctb_rare_ore", 10f);
                                    refiningPurple += 10f;
                                    req -= 10f;
                                }
                            }
                        }
                    }
                }
                // A damaged supply section only repairs. When intact and enabled, it first tops up
                // the player's cargo supplies toward max(200, fleet daily supply cost * 30),
                // limited by internal stock and free cargo space. For example, with a target of
                // 200, 150 in cargo and 300 stored, 50 move to cargo.
                if (getStructureHealth(supplyProduct) < 100f) {
                    repairStructure(cargo, supplyProduct);
                } else if (isStructureEnable(supplyProduct)) {
                    float current = getStorage(Commodities.SUPPLIES, false);
                    float current2 = cargo.getCommodityQuantity(Commodities.SUPPLIES);
                    float need = Math.max(200f, Global.getSector().getPlayerFleet().getTotalSupplyCostPerDay() * 30);
                    if (current2 < need) {
                        need = Math.min(current, need - current2);
                        need = Math.min(need, cargo.getSpaceLeft());
                        if (need > 0) {
                            setStorage(Commodities.SUPPLIES, -need, true);
                            cargo.addSupplies(need);
                        }
                    }
                    suppliesShortage.clear();
                    heavyMShortage.clear();
                    fuelShortage = false;
                    // The factory-slot core sets the batch counts here in the same way as the
                    // refinery, doubling with beta and multiplying by 1.5 with gamma.
                    String core = getAICores().get("factory");
                    float max = getMaxStorage(Commodities.SUPPLIES);
                    current = getStorage(Commodities.SUPPLIES, false);
                    float req = max - current;
                    // Last cycle's supplies go into storage before new batches start, and the free
                    // capacity is reduced by that amount so the new batches count it.
                    if (suppliesInProduction > 0) {
                        setStorage(Commodities.SUPPLIES, suppliesInProduction, true);
                        req -= suppliesInProduction;
                        suppliesInProduction = 0;
                    }
                    int i = 2;
                    if ("beta_core".equals(core)) {
                        i *= 2;
                    } else if ("gamma_core".equals(core)) {
                        i *= 1.5;
                    }
                    while (i > 0) {
                        i--;
                        if (req > 0) {
                            float m = getStorage(Commodities.METALS, true);
                            float v = getStorage(Commodities.VOLATILES, true);
                            float o = getStorage(Commodities.ORGANICS, true);
                            if (o < 1f) {
                                suppliesShortage.add(Commodities.ORGANICS);
                            }
                            if (v < 1f) {
                                suppliesShortage.add(Commodities.VOLATILES);
                            }
                            // A missing input is recorded even when all inputs are short. A batch
                            // of 8 metals, 1 volatiles and 1 organics yields 10 supplies next
                            // cycle.
                            if (m < 8f) {
                                suppliesShortage.add(Commodities.METALS);
                            }
                            if (o >= 1f && v >= 1f && m >= 8f) {
                                useStorage(Commodities.METALS, 8f);
                                useStorage(Commodities.VOLATILES, 1f);
                                useStorage(Commodities.ORGANICS, 1f);
                                suppliesInProduction += 10;
                                req -= 10f;
                            }
                        }
                    }
                    // Heavy machinery is not a storage key, so the delivered batch goes to cargo.
                    // New batches aim to keep at least 100 in cargo, and each batch of 10 metals,
                    // 1 rare metal and 1 organics yields 4.
                    if (heavyMInProduction > 0) {
                        setStorage(Commodities.HEAVY_MACHINERY, heavyMInProduction, true);
                        heavyMInProduction = 0;
                    }
                    max = 100f;
                    current = cargo.getCommodityQuantity(Commodities.HEAVY_MACHINERY);
                    req = max - current;
                    if (current < max) {
                        req = max - current;
                    }
                    i = 2;
                    if ("beta_core".equals(core)) {
                        i *= 2;
                    } else if ("gamma_core".equals(core)) {
                        i *= 1.5;
                    }
                    while (i > 0) {
                        i--;
                        if (req > 0) {
                            float m = getStorage(Commodities.METALS, true);
                            float r = getStorage(Commodities.RARE_METALS, true);
                            float o = getStorage(Commodities.ORGANICS, true);
                            if (o < 1f) {
                                heavyMShortage.add(Commodities.ORGANICS);
                            }
                            if (r < 1f) {
                                heavyMShortage.add(Commodities.RARE_METALS);
                            }
                            if (m < 10f) {
                                heavyMShortage.add(Commodities.METALS);
                            }
                            if (o >= 1f && r >= 1f && m >= 10f) {
                                useStorage(Commodities.METALS, 10f);
                                useStorage(Commodities.RARE_METALS, 1f);
                                useStorage(Commodities.ORGANICS, 1f);
                                heavyMInProduction += 4f;
                                req -= 10f;
                            }
                        }
                    }
                    // Last cycle's fuel goes straight into cargo. The target is min(max fuel, fuel
                    // per light year) * 20. For example, a capacity of 500 and a cost of 6 per
                    // light year gives 120. Each batch turns 1 volatiles into 10 fuel, with 4
                    // batches by default, 8 with beta and 6 with gamma.
                    if (fuelInProduction > 0) {
                        cargo.addFuel(fuelInProduction);
                        fuelInProduction = 0;
                    }
                    max = Math.min(cargo.getMaxFuel(), Global.getSector().getPlayerFleet().getLogistics().getFuelCostPerLightYear()) * 20f;
                    current = cargo.getFuel();
                    req = max - current;
                    if (req > 0) {
                        i = 4;
                        if ("beta_core".equals(core)) {
                            i *= 2;
                        } else if ("gamma_core".equals(core)) {
                            i *= 1.5;
                        }
                        while (i > 0) {
                            i--;
                            if (req > 0) {
                                float v = getStorage(Commodities.VOLATILES, true);
                                if (v < 1f) {
                                    fuelShortage = true;
                                } else {
                                    useStorage(Commodities.VOLATILES, 1f);
                                    fuelInProduction += 10;
                                    req -= 10f;
                                }
                            }
                        }
                    }
                }
                // Upkeep is paid only from internal supplies, never from cargo, and runs even when
                // every section is off. If a day's upkeep cannot be paid, the monthly supply cost
                // returns on the next stats rebuild.
                float supplies = getStorage(Commodities.SUPPLIES, false);
                if (supplies >= supplies_per_day) {
                    useStorage(Commodities.SUPPLIES, supplies_per_day);
                    supplyEnough = true;
                } else {
                    supplyEnough = false;
                }
                // The combat section is repaired last, after upkeep. On a day with few supplies,
                // storage, refinery and supply repairs and upkeep come first.
                if (getStructureHealth(combatProduct) < 100f) {
                    repairStructure(cargo, combatProduct);
                }
            }
        }

        /**
         * Only sections with repair enabled are repaired. A repair needs SUPPLY_REPAIR supplies in
         * stock, or in stock plus cargo when cargo use is allowed for supplies. One repair adds
         * that section's heal amount.
         */
        private void repairStructure(CargoAPI cargo, String key) {
            if (getRepairable(key)) {
                float req = SUPPLY_REPAIR;
                float s = getStorage(Commodities.SUPPLIES, false);
                if (s >= req || getStorage(Commodities.SUPPLIES, true) >= req) {
                    useStorage(Commodities.SUPPLIES, req);
                    structureRepair(key);
                }
            }
        }

        /**
         * Cap equals the base capacity times the storage health fraction, truncated. For example,
         * at 37% health ore gives 4000 * 0.37 = 1480, and an unlisted commodity such as volatiles
         * gives 185.
         */
        public float getMaxStorage(String key) {
            float hp = getStructureHealth(storageZone) * 0.01f;
            if (MAX_STORAGE.containsKey(key)) {
                return (int) (MAX_STORAGE.get(key) * hp);
            }
            return (int) (500f * hp);
        }

        /**
         * Health added per repair, at one repair per daily cycle. It is 10 unless STRUCTURE_HEAL
         * lists the section.
         */
        public float getHealPerDay(String key) {
            if (STRUCTURE_HEAL.containsKey(key)) {
                return STRUCTURE_HEAL.get(key);
            }
            return 10f;
        }

    }

    /**
     * Serves both as a template in PRODUCT_MAP and, after clone, as a queued order with its own
     * progress. id, type, days and resource describe the item, and the remaining fields track one
     * order's progress.
     */
    public static class productObj {
        private final String id;
        private final String type;
        private final float days;
        private final boolean needBP;
        private final Map<String, Integer> resource;

        private productObj(String id, String type, float days, boolean needBP, Map<String, Integer> resource) {
            this.id = id;
            this.type = type;
            this.days = days;
            this.needBP = needBP;
            this.resource = resource;
        }

        /**
         * Copies the description into a new object whose progress fields start fresh. The resource
         * map is shared, not copied.
         */
        @Override
        public productObj clone() {
            return new productObj(id, type, days, needBP, resource);
        }

        /**
         * building and waiting drive the status text in display. elapsed counts whole days of work
         * done. shortage lists the commodities missing on the last attempt. pendingDays carries
         * fractions of a day between calls.
         */
        private boolean building = false;
        float elapsed = 0f;
        Set<String> shortage = new HashSet<>();
        private boolean waiting = false;
        float pendingDays = 0f;

        /**
         * building is first set from the waiting flag and the previous shortage, so display shows
         * a sensible status even on frames that do no work. A waiting item clears its shortage and
         * makes no progress. Otherwise fractional days build up, and each whole day spends 1/days
         * of every resource and adds one day of progress. For example, 5 days and 100 metals cost
         * 20 metals per day.
         */
        public void advance(productManager manager, boolean waiting, float deltaDays) {
            building = false;
            if (!waiting && shortage.isEmpty()) {
                building = true;
            }
            if (completed) {
                return;
            }
            this.waiting = waiting;
            if (waiting) {
                shortage.clear();
                return;
            }
            pendingDays += deltaDays;
            while (pendingDays >= 1f) {
                pendingDays -= 1f;
                float percent = 1f;
                // A days value of 0 or less keeps the fraction at 1, so the whole resource list is
                // charged in a single day of work.
                if (days > 0) {
                    percent = Math.min(1f, 1f / days);
                }
                boolean insufficientResource = false;
                shortage.clear();
                for (String id : resource.keySet()) {
                    float need = resource.get(id) * percent;
                    if (manager.getStorage(id, true) < need) {
                        insufficientResource = true;
                        shortage.add(id);
                    }
                }
                // A short day is used up without progress or spending. Another whole day in the
                // same call checks the resources again.
                if (insufficientResource) {
                    building = false;
                    continue;
                }
                building = true;
                for (String id : resource.keySet()) {
                    float need = resource.get(id) * percent;
                    manager.useStorage(id, need);
                }
                elapsed += 1f;
                if (elapsed >= days) {
                    completed = true;
                }
            }
        }

        private boolean completed = false;

        public boolean isComplete() {
            return completed;
        }

        /**
         * Delivers one finished item to the player fleet and posts a message. A hull is added as
         * the variant id formed by appending "_Hull" to the hull id. Weapons and wings go to
         * cargo, one unit each. Other types deliver nothing.
         */
        public void get(CampaignFleetAPI playerFleet) {
            switch (type) {
                case "HULL":
                    String variant = id + "_Hull";
                    playerFleet.getFleetData().addFleetMember(variant);
                    Global.getSector().getCampaignUI().addMessage(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_44", false) + Global.getSettings().getHullSpec(id).getNameWithDesignationWithDashClass());
                    break;
                case "WEAPON":
                    playerFleet.getCargo().addWeapons(id, 1);
                    Global.getSector().getCampaignUI().addMessage(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_44", false) + Global.getSettings().getWeaponSpec(id).getWeaponName());
                    break;
                case "WING":
                    playerFleet.getCargo().addFighters(id, 1);
                    Global.getSector().getCampaignUI().addMessage(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_44", false) + Global.getSettings().getFighterWingSpec(id).getWingName());
                    break;
            }

        }

        /**
         * Builds a button label from the spec's display name. An unknown type keeps the fallback
         * prefix plus the raw id.
         */
        public String createButtonName() {
            String text = CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_45", false) + id;
            switch (type) {
                case "WEAPON":
                    text = String.format(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_46", false), Global.getSettings().getWeaponSpec(id).getWeaponName());
                    break;
                case "HULL":
                    text = String.format(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_46", false), Global.getSettings().getHullSpec(id).getHullNameWithDashClass());
                    break;
                case "WING":
                    text = String.format(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherProductCenter_46", false), Global.getSettings().getFighterWingSpec(id).getWingName());
                    break;
            }
            return text;
        }

        /**
         * Draws one queue entry with a type icon, progress and status. Unknown types draw nothing.
         * Progress is min(100, elapsed / days * 100) truncated, so 3 of 5 days shows 60. The "%%"
         * becomes a single "%" when text is later used as the format string in addPara. The status
         * is building, then completed, waiting or short of resources.
         */
        public void display(TooltipMakerAPI tooltip, boolean showCost) {
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            String image;
            String text;
            switch (type) {
                case "WEAPON":
                    image = "graphics/misc/ctb_prod_weapon.png";
                    text = String.format(textManager.GenerateRandomTexts("CTBMotherProductCenter_46", false) + " ", Global.getSettings().getWeaponSpec(this.id).getWeaponName());
                    break;
                case "HULL":
                    image = "graphics/misc/ctb_prod_ship.png";
                    text = String.format(textManager.GenerateRandomTexts("CTBMotherProductCenter_46", false) + " ", Global.getSettings().getHullSpec(this.id).getHullName());
                    break;
                case "WING":
                    image = "graphics/misc/ctb_prod_fighter.png";
                    text = String.format(textManager.GenerateRandomTexts("CTBMotherProductCenter_46", false) + " ", Global.getSettings().getFighterWingSpec(this.id).getWingName());
                    break;
                default:
                    return;
            }
            text += String.format(textManager.GenerateRandomTexts("CTBMotherProductCenter_47", false), (int) Math.min(100f, (elapsed / days) * 100f) + "%%");

            Color color = Misc.getPositiveHighlightColor();
            String text2 = textManager.GenerateRandomTexts("CTBMotherProductCenter_48", false);
            if (!building) {
                if (completed) {
                    color = Misc.getPositiveHighlightColor();
                    text2 = textManager.GenerateRandomTexts("CTBMotherProductCenter_49", false);
                } else if (waiting) {
                    color = Misc.getTextColor();
                    text2 = textManager.GenerateRandomTexts("CTBMotherProductCenter_50", false);
                } else {
                    color = Misc.getNegativeHighlightColor();
                    text2 = textManager.GenerateRandomTexts("CTBMotherProductCenter_51", false);
                }
            }
            TooltipMakerAPI add = tooltip.beginImageWithText(image, 32f);
            add.addPara(text + " %s", 10f, color, text2);
            tooltip.addImageWithText(10f);
            // The cost list shows the full amount for the whole item, not the per-day share.
            if (showCost) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_52", false), 10f);
                for (String id : resource.keySet()) {
                    CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(id);
                    TooltipMakerAPI i = tooltip.beginImageWithText(spec.getIconName(), 32f);
                    i.addPara(spec.getName() + ": " + resource.get(id), 10f);
                    tooltip.addImageWithText(10f);
                }
            }
            if (!shortage.isEmpty()) {
                tooltip.addPara(textManager.GenerateRandomTexts("CTBMotherProductCenter_53", false), Misc.getNegativeHighlightColor(), 10f);
                for (String id : shortage) {
                    CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(id);
                    TooltipMakerAPI i = tooltip.beginImageWithText(spec.getIconName(), 32f);
                    i.addPara(spec.getName(), 10f);
                    tooltip.addImageWithText(10f);
                }
            }
        }
    }

    /**
     * With system type 2, each wing costs 8 OP less, but never below 0. A 6-OP wing becomes free
     * and a 15-OP wing costs 7. Other system types leave costs unchanged.
     */
    private static class fighterOPReduce implements FighterOPCostModifier {
        public int getFighterOPCost(MutableShipStatsAPI stats, FighterWingSpecAPI fighter, int currCost) {
            int type = CTBMotherProductCenter.getSystemType(stats.getVariant());
            if (type == 2) {
                return Math.max(0, currCost - 8);
            }
            return currCost;
        }
    }
}
