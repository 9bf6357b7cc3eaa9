package data.scripts.campaign.bar;

import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent.Deal;
import data.scripts.campaign.bar.events.CTBBarShopEvent.OptionId;
import data.scripts.campaign.bar.events.CTBBluePrintLockedIntel;
import data.scripts.campaign.bar.events.CTBBluePrintUnlockIntel;
import data.scripts.campaign.bar.events.CTBShopFleetIntel;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Greda's bar shop joined to the start: offered at the bar, trading, closing and refusing, her fleet's intel; and the sealed blueprint's intel. */
class BarShopTest {
    SectorAPI sector;
    CargoAPI cargo;

    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
        cargo = sector.getPlayerFleet().getCargo();
        // as the bar mission and the Nexerelin start do
        CTBBarShopEvent.addSaleTag("erosion_ammo");
        CTBBarShopEvent.addSaleTag("lgm");
    }

    void days(float n) {
        for (int i = 0; i < n * 10; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
    }

    SectorEntityToken market() {
        return sector.getEconomy().getMarket("host_market").getPrimaryEntity();
    }

    InteractionDialogAPI bar() {
        return new InteractionDialogAPI(new BarCMD(), market());
    }

    /** The shop the bar offers, or null. */
    CTBBarShopEvent offered(InteractionDialogAPI bar) {
        for (Object e : ((BarCMD) bar.getPlugin()).getOffered()) if (e instanceof CTBBarShopEvent) return (CTBBarShopEvent) e;
        return null;
    }

    /** The shop picked at the bar. */
    InteractionDialogAPI shop() {
        InteractionDialogAPI dialog = bar();
        pick(dialog, offered(dialog));
        return dialog;
    }

    void pick(InteractionDialogAPI dialog, Object data) {
        assertTrue(dialog.getOptionPanel().getOptions().containsKey(data), data + " not in " + dialog.getOptionPanel().getOptions());
        dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(data), data);
    }

    /** The deals on the panel, as "id price". */
    List<String> deals(InteractionDialogAPI dialog) {
        List<String> out = new ArrayList<>();
        for (Object o : dialog.getOptionPanel().getOptions().keySet())
            if (o instanceof Deal) out.add(((Deal) o).id + " " + CTBBarShopEvent.getPrice((Deal) o));
        return out;
    }

    void pickDeal(InteractionDialogAPI dialog, String id) {
        for (Object o : dialog.getOptionPanel().getOptions().keySet())
            if (o instanceof Deal && ((Deal) o).id.equals(id)) { pick(dialog, o); return; }
        fail("no deal " + id);
    }

    void setGredaRel(float rel) {
        CjyToolClass.getCharaGamma().getPerson().getRelToPlayer().setRel(rel);
    }

    @Test
    void theBarOffersGredasShopAndHerFleetIsKnownToBeAtThatMarket() throws Exception {
        // nothing for sale yet: not offered
        sector = host.TestHost.campaign();
        assertNull(offered(bar()));
        CTBBarShopEvent.addSaleTag("lgm");
        InteractionDialogAPI dialog = bar();
        CTBBarShopEvent shop = offered(dialog);
        assertNotNull(shop);
        pick(dialog, shop);
        assertEquals(CjyToolClass.getCharaGamma().getPerson(), shop.getPerson());
        assertEquals(List.of("Shop_addPromptAndOption_01", "Shop_optionSelected_Menu"), dialog.getTextPanel().getParagraphs().subList(
                dialog.getTextPanel().getParagraphs().size() - 2, dialog.getTextPanel().getParagraphs().size()));
        // the sale lists of the three trade types are placed on the hidden list market
        assertEquals(12, sector.getEntityById("CTB_ListObj").getMarket().getCommDirectory().getPeople().size());

        CTBShopFleetIntel intel = CTBShopFleetIntel.getInstance();
        assertTrue(sector.getIntelManager().hasIntel(intel));
        TooltipMakerAPI info = new TooltipMakerAPI();
        intel.createSmallDescription(info, 300f, 300f);
        assertEquals("Shop_Fleet_Manager_08 " + market().getStarSystem().getName() + " " + market().getName(), info.getParagraphs().get(0));
        assertEquals(market(), intel.getMapLocation(null));
    }

    @Test
    void buyingAndSellingOneUnitMovesCargoAndCreditsAtGredasPrices() {
        setGredaRel(0.5f);
        cargo.getCredits().set(2000f);
        InteractionDialogAPI dialog = shop();
        pick(dialog, OptionId.BUY);
        // relation 0.5: multiplier 0.8, and the shop deals in weapons too
        assertEquals(List.of("ctb_erosion_ammo 80", "ctb_lgmissile 800"), deals(dialog));
        pickDeal(dialog, "ctb_lgmissile");
        assertEquals(1200f, cargo.getCredits().get());
        assertEquals(1, cargo.getNumWeapons("ctb_lgmissile"));
        assertEquals(800f, CjyToolClass.getCharaGamma().getCredits());

        pick(dialog, OptionId.MENU);
        pick(dialog, OptionId.SELL);
        // only what the player holds; Greda pays the base price divided by the multiplier
        assertEquals(List.of("ctb_lgmissile 1250"), deals(dialog));
        pickDeal(dialog, "ctb_lgmissile");
        assertEquals(2450f, cargo.getCredits().get());
        assertEquals(0, cargo.getNumWeapons("ctb_lgmissile"));
        assertEquals(-450f, CjyToolClass.getCharaGamma().getCredits());
    }

    @Test
    void aClosedShopIsNotOfferedForItsDaysAndARefusingShopOffersOnlyTheRuleOption() {
        CTBBarShopEvent.CloseShop(15, true);
        assertNull(offered(bar()));
        days(16);
        assertNotNull(offered(bar()));

        CTBBarShopEvent.RefuseShop(60, "refused", "FixRelOps", true);
        InteractionDialogAPI dialog = shop();
        assertEquals("refused", dialog.getTextPanel().getParagraphs().get(dialog.getTextPanel().getParagraphs().size() - 1));
        assertEquals(List.of("FixRelOps", OptionId.LEAVE), new ArrayList<>(dialog.getOptionPanel().getOptions().keySet()));
        days(61);
        dialog = shop();
        assertTrue(dialog.getOptionPanel().getOptions().containsKey(OptionId.BUY));
    }

    @Test
    void theSealedBlueprintUnsealsAfterItsDaysAndPostsTheUnlockNotice() {
        cargo.addSpecial(new SpecialItemData("ctb_package2", null), 1);
        CTBBluePrintLockedIntel locked = new CTBBluePrintLockedIntel(30f);
        sector.getIntelManager().addIntel(locked);
        sector.addScript(locked);
        days(29);
        assertNull(CjyToolClass.getEventData("$CTB_BpUnlockKey", "$CTB_BluePrintData"));
        days(2);
        assertEquals(true, CjyToolClass.getEventData("$CTB_BpUnlockKey", "$CTB_BluePrintData"));
        assertTrue(locked.isEnded());
        assertEquals(1, sector.getIntelManager().getIntel(CTBBluePrintUnlockIntel.class).size());
        assertTrue(sector.getScripts().stream().anyMatch(s -> s instanceof CTBBluePrintUnlockIntel));
    }

    // ---- the rules the shop rests on

    @Test
    void theBlueprintSealEndsWithoutUnsealingWhenThePlayerNoLongerHoldsIt() {
        CTBBluePrintLockedIntel locked = new CTBBluePrintLockedIntel(30f);
        sector.getIntelManager().addIntel(locked);
        sector.addScript(locked);
        days(31);
        assertTrue(locked.isEnded());
        assertNull(CjyToolClass.getEventData("$CTB_BpUnlockKey", "$CTB_BluePrintData"));
        assertTrue(sector.getIntelManager().getIntel(CTBBluePrintUnlockIntel.class).isEmpty());
    }

    @Test
    void pricesFollowGredasRelationUnlessTheShopIsSuperFriendly() {
        setGredaRel(-0.5f);
        assertEquals(200, CTBBarShopEvent.getPrice(new Deal(true, CTBBarShopEvent.TradeType.Commodity, "ctb_erosion_ammo")));
        assertEquals(50, CTBBarShopEvent.getPrice(new Deal(false, CTBBarShopEvent.TradeType.Commodity, "ctb_erosion_ammo")));
        CTBBarShopEvent.setSuperFrendly();
        assertEquals(60, CTBBarShopEvent.getPrice(new Deal(true, CTBBarShopEvent.TradeType.Commodity, "ctb_erosion_ammo")));
    }

    @Test
    void theShopLevelRisesWithEachRelationStepUpToTheLastTradeTypeAndNeverFalls() {
        assertEquals(List.of("ctb_erosion_ammo"), ids(CTBBarShopEvent.getGoods()));
        // the Nexerelin start: 0.3 with Greda, then the check against 0.3
        CjyToolClass.getCharaGamma().addRel(0.3f, null, false);
        CTBBarShopEvent.checkShopLevel(0.3f);
        assertEquals(1, CTBBarShopEvent.getShopLevel());
        assertEquals(List.of("ctb_erosion_ammo", "ctb_lgmissile"), ids(CTBBarShopEvent.getGoods()));
        setGredaRel(1f);
        CTBBarShopEvent.checkShopLevel(0.3f);
        assertEquals(2, CTBBarShopEvent.getShopLevel());
        setGredaRel(0f);
        CTBBarShopEvent.checkShopLevel(0.3f);
        assertEquals(2, CTBBarShopEvent.getShopLevel());
    }

    @Test
    void withoutEnoughCreditsNothingIsBought() {
        cargo.getCredits().set(50f);
        InteractionDialogAPI dialog = shop();
        pick(dialog, OptionId.BUY);
        pickDeal(dialog, "ctb_erosion_ammo");
        assertEquals("Shop_optionSelected_NoCredits", dialog.getTextPanel().getParagraphs().get(dialog.getTextPanel().getParagraphs().size() - 1));
        assertEquals(50f, cargo.getCredits().get());
        assertEquals(0f, cargo.getCommodityQuantity("ctb_erosion_ammo"));
    }

    List<String> ids(List<Deal> deals) {
        List<String> out = new ArrayList<>();
        for (Deal d : deals) out.add(d.id);
        return out;
    }
}
