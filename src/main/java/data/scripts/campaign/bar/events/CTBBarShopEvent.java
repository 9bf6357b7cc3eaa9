package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Greda's bar shop. The shop's state lives in the sector, in the event data map SHOP_DATA (see
 * CjyToolClass.getEventData): the sale tags that unlock item groups, the special operations, and
 * when the shop is closed or refuses the player. It also holds the delayed dialog action that the
 * storyline dialogs share.
 */
public class CTBBarShopEvent {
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

    public static void addSaleTag(String tag) {
        getSaleTags().add(tag);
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
