package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireBest;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import data.libs.CjyToolClass;
import data.scripts.campaign.fleet.CTBGredaFleetManager;
import data.scripts.everyframe.CTBObjRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Greda's bar shop. The shop's state lives in the sector, in the event data map SHOP_DATA (see
 * CjyToolClass.getEventData): the sale tags that unlock item groups, the special operations, the
 * shop level, and when the shop is closed or refuses the player. It also holds the delayed dialog
 * action that the storyline dialogs share.
 * <p>
 * The goods are the commodities, weapons and special items whose spec carries a sale tag; the shop
 * level says which trade types it deals in (level 0 commodities, 1 also weapons, 2 also special
 * items). A unit costs its base price times Greda's price multiplier; Greda pays the same for one,
 * but never more than its base price, so selling back what she sold never comes out ahead. Greda's
 * trade counter raises her relation (Pay, PayToPlayer). The shop is at the market where her fleet
 * stays (CTBGredaFleetManager), and its menu offers the special operations, which rules.csv answers.
 */
public class CTBBarShopEvent extends BaseBarEventWithPerson {
    /** Sector memory key of the shop's data map. */
    public static final String SHOP_DATA = "$CTB_Bar_Event_Shop_data";
    /** Set of the sale tags, e.g. "lgm" or "blueprint": each unlocks an item group for sale. */
    public static final String SALE_TAGS = "$CTB_Bar_Event_Shop_SaleTags";
    /** List of the special operations the shop offers, e.g. "ReleasePrisoner". */
    public static final String SPECIAL_OPS = "$CTB_Bar_Event_Shop_SpecialOps";
    /** Clock timestamp when the shop was closed, and for how many days. */
    public static final String CLOSE_TIME = "$CTB_Bar_Event_Shop_CloseTime";
    public static final String CLOSE_DAYS = "$CTB_Bar_Event_Shop_CloseDays";
    /** Clock timestamp when the shop began refusing the player, for how many days, the text shown and the rule option offered to make up. */
    public static final String REFUSE_TIME = "$CTB_Bar_Event_Shop_RefuseTime";
    public static final String REFUSE_DAYS = "$CTB_Bar_Event_Shop_RefuseDays";
    public static final String REFUSE_TEXT = "$CTB_Bar_Event_Shop_RefuseText";
    public static final String REFUSE_OPTION = "$CTB_Bar_Event_Shop_RefuseOption";
    /** The shop level: the highest TradeType ordinal it deals in. */
    public static final String SHOP_LEVEL = "$CTB_Bar_Event_Shop_Level";
    /** Set by setSuperFrendly: the shop prices as at the top relation. */
    public static final String SUPER_FRIENDLY = "$CTB_Bar_Event_Shop_SuperFriendly";
    /** Relation steps of the shop level: each 0.3 of Greda's relation opens the next trade type. */
    public static final float LEVEL_STEP = 0.3f;
    /** Greda's price multiplier at the top relation (CTBEventPersonData.getPriceMulti at 1). */
    public static final float SUPER_FRIENDLY_PRICE_MULTI = 0.6f;

    /** What the shop deals in, in the order the shop level opens them. */
    public enum TradeType {
        Commodity, Weapon, SpecialItem
    }

    public enum OptionId {
        BUY, SELL, MENU, LEAVE
    }

    /** One unit of an item to buy or sell: an option's data. */
    public static class Deal {
        public final boolean buy;
        public final TradeType type;
        public final String id;

        public Deal(boolean buy, TradeType type, String id) {
            this.buy = buy;
            this.type = type;
            this.id = id;
        }
    }

    /** The shop event the bar created last, kept in the shop's data. */
    public static final String INSTANCE = "$CTB_Bar_Event_Shop_Instance";

    public CTBBarShopEvent() {
        setData(INSTANCE, this);
    }

    /** The current shop: the one the bar created last, or a new one when there is none yet. */
    public static CTBBarShopEvent getInstance() {
        Object shop = CjyToolClass.getEventData(INSTANCE, SHOP_DATA);
        return shop == null ? new CTBBarShopEvent() : (CTBBarShopEvent) shop;
    }

    /** The shop fleet lost this fraction of every stack of its cargo in combat. */
    public void cargoLostAfterCombat(float fraction, CargoAPI cargo) {
        for (CargoStackAPI stack : cargo.getStacksCopy()) {
            cargo.removeItems(stack.getType(), stack.getData(), stack.getSize() * fraction);
        }
    }

    /** Opens an item group for sale; Greda's fleet manager runs from the first one on. */
    public static void addSaleTag(String tag) {
        getSaleTags().add(tag);
        CTBGredaFleetManager.getInstance();
    }

    /** The shop prices as at the top relation from now on. */
    public static void setSuperFrendly() {
        setData(SUPER_FRIENDLY, true);
    }

    /**
     * Raises the shop level to one level per step of Greda's relation to the player, up to the last
     * trade type; the level never falls.
     */
    public static void checkShopLevel(float step) {
        float rel = CjyToolClass.getCharaGamma().getPerson().getRelToPlayer().getRel();
        int level = Math.min(TradeType.values().length - 1, (int) Math.floor(rel / step));
        if (level > getShopLevel()) setData(SHOP_LEVEL, level);
    }

    public static int getShopLevel() {
        Object level = CjyToolClass.getEventData(SHOP_LEVEL, SHOP_DATA);
        return level == null ? 0 : (int) level;
    }

    /** Adds the bar mission's creator to the bar when it is not there yet. */
    public static void CreatMissionEvent() {
        BarEventManager bar = BarEventManager.getInstance();
        if (!bar.hasEventCreator(CTBBarMissionEventCreator.class)) bar.addEventCreator(new CTBBarMissionEventCreator());
    }

    /** Open once a sale tag has opened something for sale, and not while closed. */
    public static boolean isOpen() {
        return !getSaleTags().isEmpty() && !isClosed();
    }

    public static boolean isClosed() {
        return daysLeft(CLOSE_TIME, CLOSE_DAYS) > 0f;
    }

    public static boolean isRefusing() {
        return daysLeft(REFUSE_TIME, REFUSE_DAYS) > 0f;
    }

    /** Greda's price multiplier, or the top relation's when the shop is super friendly. */
    public static float getPriceMulti() {
        if (Boolean.TRUE.equals(CjyToolClass.getEventData(SUPER_FRIENDLY, SHOP_DATA))) return SUPER_FRIENDLY_PRICE_MULTI;
        CTBEventPersonData gamma = CjyToolClass.getCharaGamma();
        gamma.checkRel();
        return gamma.getPriceMulti();
    }

    /** The goods on sale: the items of the trade types up to the shop level whose spec has a sale tag. */
    public static List<Deal> getGoods() {
        List<Deal> goods = new ArrayList<>();
        int level = getShopLevel();
        Set<String> tags = getSaleTags();
        if (level >= TradeType.Commodity.ordinal())
            for (CommoditySpecAPI spec : Global.getSettings().getAllCommoditySpecs())
                for (String tag : tags) if (spec.hasTag(tag)) { goods.add(new Deal(true, TradeType.Commodity, spec.getId())); break; }
        if (level >= TradeType.Weapon.ordinal())
            for (WeaponSpecAPI spec : Global.getSettings().getAllWeaponSpecs())
                for (String tag : tags) if (spec.hasTag(tag)) { goods.add(new Deal(true, TradeType.Weapon, spec.getWeaponId())); break; }
        if (level >= TradeType.SpecialItem.ordinal())
            for (SpecialItemSpecAPI spec : Global.getSettings().getAllSpecialItemSpecs())
                for (String tag : tags) if (spec.hasTag(tag)) { goods.add(new Deal(true, TradeType.SpecialItem, spec.getId())); break; }
        return goods;
    }

    /** The base price of one unit. */
    public static float getBasePrice(TradeType type, String id) {
        switch (type) {
            case Commodity: return Global.getSettings().getCommoditySpec(id).getBasePrice();
            case Weapon: return Global.getSettings().getWeaponSpec(id).getBaseValue();
            default: return Global.getSettings().getSpecialItemSpec(id).getBasePrice();
        }
    }

    /** What one unit costs the player, or, selling, what Greda pays for it (never above the base price). */
    public static int getPrice(Deal deal) {
        float base = getBasePrice(deal.type, deal.id);
        float price = base * getPriceMulti();
        return (int) (deal.buy ? price : Math.min(price, base));
    }

    private static String getName(TradeType type, String id) {
        switch (type) {
            case Commodity: return Global.getSettings().getCommoditySpec(id).getName();
            case Weapon: return Global.getSettings().getWeaponSpec(id).getWeaponName();
            default: return Global.getSettings().getSpecialItemSpec(id).getName();
        }
    }

    private static CargoAPI.CargoItemType itemType(TradeType type) {
        switch (type) {
            case Commodity: return CargoAPI.CargoItemType.RESOURCES;
            case Weapon: return CargoAPI.CargoItemType.WEAPONS;
            default: return CargoAPI.CargoItemType.SPECIAL;
        }
    }

    private static Object itemData(TradeType type, String id) {
        return type == TradeType.SpecialItem ? new SpecialItemData(id, null) : id;
    }

    /** While the shop is open, at the market where Greda's fleet stays. */
    @Override
    public boolean shouldShowAtMarket(MarketAPI market) {
        return super.shouldShowAtMarket(market) && isOpen() && CTBGredaFleetManager.getInstance().isInMarket(market);
    }

    @Override
    protected void regen(MarketAPI market) {
        super.regen(market);
        person = CjyToolClass.getCharaGamma().getPerson();
    }

    @Override
    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.addPromptAndOption(dialog, memoryMap);
        regen(dialog.getInteractionTarget().getMarket());
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        text.addPara(textManager.GenerateRandomTexts("Shop_addPromptAndOption_01", false));
        dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Shop_addPromptAndOption_02", false), this);
    }

    /**
     * Greda's shop fleet is known to be at this market; the shop level is checked against her
     * relation; a refusing shop shows its text and the rule option to make up, else the menu.
     */
    @Override
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.init(dialog, memoryMap);
        dialog.getVisualPanel().showPersonInfo(person, true, true);
        CTBShopFleetIntel.getInstance().updateFleetLocation(null, market.getPrimaryEntity(), false, true);
        checkShopLevel(LEVEL_STEP);
        if (isRefusing()) {
            options.clearOptions();
            text.addPara((String) CjyToolClass.getEventData(REFUSE_TEXT, SHOP_DATA));
            String ruleOption = (String) CjyToolClass.getEventData(REFUSE_OPTION, SHOP_DATA);
            options.addOption(ruleOption, ruleOption);
            options.addOption(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Leave", false), OptionId.LEAVE);
            return;
        }
        optionSelected(null, OptionId.MENU);
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
        if (optionData instanceof String) {
            // the refusal's rule option or a special operation, run through rules.csv
            memoryMap.get("local").set("$option", optionData);
            FireBest.fire(null, dialog, memoryMap, "DialogOptionSelected");
            done = true;
            return;
        }
        options.clearOptions();
        if (optionData instanceof Deal) {
            Deal deal = (Deal) optionData;
            int price = getPrice(deal);
            CargoAPI.CargoItemType type = itemType(deal.type);
            Object data = itemData(deal.type, deal.id);
            if (deal.buy) {
                if (cargo.getCredits().get() < price) {
                    text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_NoCredits", false));
                } else {
                    CjyToolClass.addCreditstoPlayer(-price, cargo, text);
                    cargo.addItems(type, data, 1);
                    CjyToolClass.addAnythingGainText(getName(deal.type, deal.id), 1, text);
                    CjyToolClass.getCharaGamma().Pay(price, text);
                }
            } else {
                cargo.removeItems(type, data, 1);
                CjyToolClass.addAnythingLossText(getName(deal.type, deal.id), 1, text);
                CjyToolClass.addCreditstoPlayer(price, cargo, text);
                CjyToolClass.getCharaGamma().PayToPlayer(price, text, 0f);
            }
            optionData = deal.buy ? OptionId.BUY : OptionId.SELL;
        }
        switch ((OptionId) optionData) {
            case MENU:
                text.addPara(textManager.GenerateRandomTexts("Shop_optionSelected_Menu", false));
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_Buy", false), OptionId.BUY);
                options.addOption(textManager.GenerateRandomTexts("Shop_optionSelected_Sell", false), OptionId.SELL);
                for (Object op : (List<?>) CjyToolClass.getEventData(SPECIAL_OPS, SHOP_DATA)) options.addOption((String) op, op);
                options.addOption(textManager.GenerateRandomTexts("Common_String_Leave", false), OptionId.LEAVE);
                break;
            case BUY:
            case SELL:
                boolean buy = optionData == OptionId.BUY;
                for (Deal good : getGoods()) {
                    Deal deal = new Deal(buy, good.type, good.id);
                    if (!buy && cargo.getQuantity(itemType(good.type), itemData(good.type, good.id)) < 1) continue;
                    options.addOption(getName(good.type, good.id) + " " + getPrice(deal), deal);
                }
                options.addOption(textManager.GenerateRandomTexts("Common_String_Cancel", false), OptionId.MENU);
                break;
            case LEAVE:
                done = true;
                break;
        }
    }

    /**
     * Closes the shop for days (9999 closes it for good). With reset the closing starts anew from
     * now; without it, a closing that ends later than this one is kept.
     */
    public static void CloseShop(int days, boolean reset) {
        if (reset || daysLeft(CLOSE_TIME, CLOSE_DAYS) < days) {
            setData(CLOSE_TIME, Global.getSector().getClock().getTimestamp());
            setData(CLOSE_DAYS, days);
        }
    }

    /**
     * The shop refuses the player for days: it shows text and offers the rule option ruleOptionId
     * to make up. reset works as in CloseShop.
     */
    public static void RefuseShop(int days, String text, String ruleOptionId, boolean reset) {
        if (reset || daysLeft(REFUSE_TIME, REFUSE_DAYS) < days) {
            setData(REFUSE_TIME, Global.getSector().getClock().getTimestamp());
            setData(REFUSE_DAYS, days);
            setData(REFUSE_TEXT, text);
            setData(REFUSE_OPTION, ruleOptionId);
        }
    }

    /** Days left of the period stored under these keys; 0 when there is none. */
    private static float daysLeft(String timeKey, String daysKey) {
        Object time = CjyToolClass.getEventData(timeKey, SHOP_DATA);
        Object days = CjyToolClass.getEventData(daysKey, SHOP_DATA);
        if (time == null || days == null) {
            return 0f;
        }
        float left = (int) days - Global.getSector().getClock().getElapsedDaysSince((long) time);
        return Math.max(0f, left);
    }

    /** Every write goes through here, so the shop's data has its sale tags and special operations once it has any state. */
    private static void setData(String key, Object value) {
        initData();
        CjyToolClass.setEventData(key, value, SHOP_DATA);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> getSaleTags() {
        initData();
        return (Set<String>) CjyToolClass.getEventData(SALE_TAGS, SHOP_DATA);
    }

    /** Creates the empty sale tags and special operations when missing. */
    private static void initData() {
        if (CjyToolClass.getEventData(SALE_TAGS, SHOP_DATA) == null) {
            CjyToolClass.setEventData(SALE_TAGS, new HashSet<String>(), SHOP_DATA);
        }
        if (CjyToolClass.getEventData(SPECIAL_OPS, SHOP_DATA) == null) {
            CjyToolClass.setEventData(SPECIAL_OPS, new ArrayList<String>(), SHOP_DATA);
        }
    }

    /** An action a dialog runs after a delay; see doSomethingAfterDelay. */
    public interface dealyAction {
        void doAction(InteractionDialogAPI dialog);

        /**
         * Asked every frame while the delay runs. true cuts the delay short: doAction does not
         * run, so stop() does whatever the cut-short action still has to do.
         */
        boolean stop();
    }

    /**
     * Runs its action once delay seconds have passed since it was added to CTBObjRunner (seconds
     * of runner time, which also runs while paused), unless the action's stop() cuts it short
     * first. Runners added together therefore run in the order of their delays.
     */
    public static class doSomethingAfterDelay implements CTBObjRunner.CTBRunner {
        private final InteractionDialogAPI dialog;
        private final dealyAction action;
        private float delay;
        private boolean stopped = false;

        public doSomethingAfterDelay(InteractionDialogAPI dialog, float delay, dealyAction action) {
            this.dialog = dialog;
            this.delay = delay;
            this.action = action;
        }

        @Override
        public void advance(float amount) {
            if (stopped || delay <= 0f) {
                return;
            }
            if (action.stop()) {
                stopped = true;
                return;
            }
            delay -= amount;
        }

        @Override
        public boolean shouldRemove() {
            return stopped || delay <= 0f;
        }

        @Override
        public void whenRemove() {
            if (!stopped) {
                action.doAction(dialog);
            }
        }

        @Override
        public String getId() {
            return "doSomethingAfterDelay";
        }
    }
}
