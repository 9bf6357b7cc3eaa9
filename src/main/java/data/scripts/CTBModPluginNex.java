package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.impl.campaign.rulecmd.Nex_IsBaseOfficial;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.everyframe.CTBObjRunner;

import exerelin.campaign.MiningHelperLegacy;
import exerelin.campaign.PlayerFactionStore;
import exerelin.campaign.SectorManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Links the mod into Nexerelin. At load it registers admin posts and mined ore commodities. At a
 * Nexerelin start it registers the campaign runners and sets up the three characters. A ctb_trader
 * player then gets raised relations, shop and mission setup, known hull mods and sale tags. Only
 * when no ctb_trader market exists does it also rework the player's portrait and name and seed the
 * bar mission.
 */
public class CTBModPluginNex {
    /**
     * Portrait paths treated as already belonging to this faction; a player using one keeps it and
     * is renamed only on a clash with the three characters.
     */
    private static final Set<String> ctbPortrait = new HashSet<>();
    static {
        ctbPortrait.add("graphics/portraits/characters/ctb_chara01.png");
        ctbPortrait.add("graphics/portraits/characters/ctb_chara02.png");
        ctbPortrait.add("graphics/portraits/characters/ctb_chara03.png");
    }
    /**
     * True whenever the Nexerelin sector manager is not in Corvus mode.
     */
    public static boolean isNexRandom() {
        return !SectorManager.getManager().isCorvusMode();
    }
    public static void onApplicationLoad() {
        Nex_IsBaseOfficial.ADMIN_POSTS.add("ctb_alpha_post");
        Nex_IsBaseOfficial.ADMIN_POSTS.add("ctb_sister_post");
        Nex_IsBaseOfficial.ADMIN_POSTS.add("ctb_beta_post");

        MiningHelperLegacy.OUTPUT_COMMODITIES.add("ctb_ore");
        MiningHelperLegacy.OUTPUT_COMMODITIES.add("ctb_rare_ore");
    }

    public static void exStart() {
        checkRunner();
        CjyToolClass.creatCharasPicker();
        boolean random = false;

        // Stops at the first ctb_trader market. Finding one skips the mission and marks the start
        // as random, which disables the identity rework below.
        for(MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
            if(market != null) {
                if(market.getFactionId().contentEquals("ctb_trader")) {
                    CTBModPlugin.skipMissionIfNeeded(true);
                    random = true;
                    break;
                }
            }
        }
        // Every later step applies only to a player whose Nexerelin faction is ctb_trader.
        if(PlayerFactionStore.getPlayerFactionId().contentEquals("ctb_trader")) {
            CjyToolClass.getCharaGamma().addRel(0.3f, null, false);
            CjyToolClass.getCharaAlpha().addRel(0.2f, null, false);
            CjyToolClass.getCharaBeta().addRel(0.35f, null, false);

            Global.getSector().getFaction("ctb_trader").getRelToPlayer().adjustRelationship(0.2f, RepLevel.WELCOMING);

            CTBBarShopEvent.setSuperFrendly();

            CTBBarShopEvent.checkShopLevel(0.3f);
            CTBBarShopEvent.CreatMissionEvent();
            CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().unset("$CTBCanGivePlayerIndustry");

            if(!random) {
                PersonAPI player = Global.getSector().getPlayerPerson();
                if(!ctbPortrait.contains(player.getPortraitSprite())) {
                    PersonAPI person = CTB_BetaSpecialAction.genOfficer("steady", 1);
                    player.setPortraitSprite(person.getPortraitSprite());
                    String pl = player.getName().getLast();
                    // Renaming happens when the last name is null, lacks an "A-", "B-" or "C-"
                    // prefix, or the full name equals one of the three characters. A last name
                    // like "Smith" fails the prefix test and is replaced; one starting "B-" stays
                    // unless it clashes.
                    if(pl == null ||
                            (!pl.startsWith("A-") && !pl.startsWith("B-") && !pl.startsWith("C-"))
                            || player.getNameString().contentEquals(CjyToolClass.getCharaAlpha().getPerson().getNameString())
                            || player.getNameString().contentEquals(CjyToolClass.getCharaBeta().getPerson().getNameString())
                            || player.getNameString().contentEquals(CjyToolClass.getCharaGamma().getPerson().getNameString())
                    ) {
                        // For the same gender only the surname is copied, keeping the first name;
                        // otherwise the generated officer's whole name is taken.
                        if(player.getGender() == person.getGender()) {
                            player.getName().setLast(person.getName().getLast());
                        } else {
                            player.setName(person.getName());
                        }
                    }
                } else {
                    if(player.getNameString().contentEquals(CjyToolClass.getCharaAlpha().getPerson().getNameString())
                            || player.getNameString().contentEquals(CjyToolClass.getCharaBeta().getPerson().getNameString())
                            || player.getNameString().contentEquals(CjyToolClass.getCharaGamma().getPerson().getNameString())) {
                        PersonAPI person = CTB_BetaSpecialAction.genOfficer("steady", 1);
                        player.setName(person.getName());
                    }
                }

                // The character data is synced from the person after the changes above. Gender is
                // always written as FEMALE, whatever the player's gender.
                Global.getSector().getCharacterData().setPortraitName(player.getPortraitSprite());
                Global.getSector().getCharacterData().setName(player.getNameString(), FullName.Gender.FEMALE);
                player.getMemoryWithoutUpdate().set("$CTBExStart",true);

                // The ctb_package item is given only when the bar mission is not being skipped.
                if(!CTBModPlugin.skipBarMission) {
                    Global.getSector().getPlayerFleet().getCargo().addSpecial(new SpecialItemData("ctb_package", null), 1);
                }

                CjyToolClass.getCharaAlpha().getPerson().setRankId("ctb_alpha_rank");
                CjyToolClass.getCharaBeta().getPerson().setRankId("ctb_beta_rank");
                CjyToolClass.getCharaGamma().getPerson().setRankId("ctb_gamma_rank");

                // Seeds the bar mission at stage 1 with a needpay value of 40000.
                CTBBarMissionEvent.setEventData("ExerelinStart", true);
                CTBBarMissionEvent.setEventStage("CTB_Mission_Stage1");
                CTBBarMissionEvent.setEventData("CTB_Mission_Data_needpay", 40000);
            }
            // Runs for every ctb_trader start, random or not.
            CjyToolClass.getCharaAlpha().unlockName();
            CjyToolClass.getCharaBeta().unlockName();
            CjyToolClass.getCharaGamma().unlockName();


            Global.getSector().getPlayerFaction().addKnownHullMod("CTBLaserTargetingMod");
            Global.getSector().getPlayerFaction().addKnownHullMod("CTBUseErosionAmmo");
            Global.getSector().getPlayerFaction().addKnownHullMod("CTBSupplyFactoryEnable");
            Global.getSector().getPlayerFaction().addKnownHullMod("CTBErosionFactoryEnable");
            Global.getSector().getPlayerFaction().addKnownHullMod("CTBFuelFactoryEnable");
            Global.getSector().getPlayerFaction().addKnownHullMod("CTBOreRefEnable");
            Global.getSector().getPlayerFaction().addKnownHullMod("CTBAPCBCHullMod");

            CTBBarShopEvent.addSaleTag("lgm");
            CTBBarShopEvent.addSaleTag("irgm_pod");
            CTBBarShopEvent.addSaleTag("lgm_pod");
            CTBBarShopEvent.addSaleTag("rgm");
            CTBBarShopEvent.addSaleTag("rgm_pod");
            CTBBarShopEvent.addSaleTag("hydra");
            CTBBarShopEvent.addSaleTag("hydra_pod");
            CTBBarShopEvent.addSaleTag("cannon");
            CTBBarShopEvent.addSaleTag("lycoris");
            CTBBarShopEvent.addSaleTag("narcissus");
            CTBBarShopEvent.addSaleTag("r_drone");
            CTBBarShopEvent.addSaleTag("erosion_ammo");
        }
    }


    /**
     * Each runner is added only if absent, so calling this again, as exStart does, never registers
     * a second copy; the first literal matches CTBCheckMillitary.getId.
     */
    public static void checkRunner() {
        if(!CTBObjRunner.getInstance().hasRunner("CTBCheckMillitary")) {
            CTBObjRunner.getInstance().addRunner(new CTBCheckMillitary());
        }
        if(!CTBObjRunner.getInstance().hasRunner(CTBCommissionChecker.Checker_id)) {
            CTBObjRunner.getInstance().addRunner(new CTBCommissionChecker());
        }
    }
}
