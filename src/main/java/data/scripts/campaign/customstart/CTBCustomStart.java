/*
 * Sets up a custom new-game start. execute fills the character creation data with a starting
 * fleet, cargo sized from those ships, a skill point and credits, then prints gain text and shows
 * a preview fleet and options in the dialog. It queues two scripts on the creation data. One runs
 * before time passes and stores a start planet chosen through SystemPicker. The other grants the
 * production ability, puts it in a free ability-bar slot and hands stocking of the mother ship's
 * storage to a per-frame script. SystemPicker weighs uninhabited systems by theme tag and by
 * distance from the sector origin.
 */
package data.scripts.campaign.customstart;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PersistentUIDataAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.FleetTypes;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.ui.ValueDisplayMode;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.hullmods.CTBMotherProductCenter;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.special.CTBMotherProductionDialog;

import exerelin.campaign.ExerelinSetupData;
import exerelin.campaign.PlayerFactionStore;
import exerelin.campaign.customstart.CustomStart;
import exerelin.utilities.StringHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBCustomStart extends CustomStart {
    @Override
    public void execute(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {

        // The player faction is set as the new-game faction; the preview fleet below is created
        // under this same faction id.
        PlayerFactionStore.setPlayerFactionIdNGC(Factions.PLAYER);

        // The local memory must hold $characterData as CharacterCreationData, or this cast fails.
        CharacterCreationData characterData = (CharacterCreationData) memoryMap.get("local").get("$characterData");
        characterData.addScriptBeforeTimePass(new Script() {
            @Override
            public void run() {
                StarSystemAPI system = SystemPicker();
                // SystemPicker only returns systems with at least three planets, so whenever it
                // returns one, this takes the last planet in that system's list.
                PlanetAPI planet = system.getPlanets().get(system.getPlanets().size() - 1);
                Global.getSector().getMemoryWithoutUpdate().set("$nex_startLocation", planet.getId());
            }
        });

        // Player Ships
        List<String> variants = new ArrayList<>();
        List<FleetMemberAPI> members = new ArrayList<>();
        variants.add("nebula_Hull");

        // Across all starting ships, fuel adds half of each ship's fuel capacity, truncated per
        // ship, and crew adds each ship's full max crew; a capacity of 301, for example, adds 150
        // fuel.
        int fuel = 0;
        int crew = 0;
        String id = "ctb_mother_Starting";
        // Only the id goes to the creation data; the separate member object built next is used for
        // the fuel and crew totals, the ship name and the preview fleet.
        characterData.addStartingFleetMember(id, FleetMemberType.SHIP);
        FleetMemberAPI motherMember = Global.getFactory().createFleetMember(FleetMemberType.SHIP, id);
        FactionAPI faction = Global.getSector().getFaction("ctb_trader");
        // A random name from the ctb_trader faction is set only when that faction exists;
        // otherwise the member keeps its default name.
        if (faction != null) {
            String name = faction.pickRandomShipName();
            motherMember.setShipName(name);
        }
        members.add(motherMember);
        fuel += (int) (motherMember.getFuelCapacity() * 0.5f);
        crew += (int) motherMember.getMaxCrew();

        for (String vid : variants) {
            characterData.addStartingFleetMember(vid, FleetMemberType.SHIP);
            FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, vid);
            members.add(member);
            fuel += (int) (member.getFuelCapacity() * 0.5f);
            crew += (int) member.getMaxCrew();
        }
        // The dialog text shows fixed amounts of 500 supplies and 200 heavy machinery, so those
        // numbers must be kept in step with the gain text below.
        characterData.getStartingCargo().addItems(CargoAPI.CargoItemType.RESOURCES, "supplies", 500);
        characterData.getStartingCargo().addItems(CargoAPI.CargoItemType.RESOURCES, "crew", crew);
        characterData.getStartingCargo().addItems(CargoAPI.CargoItemType.RESOURCES, "heavy_machinery", 200);
        characterData.getStartingCargo().addItems(CargoAPI.CargoItemType.RESOURCES, "fuel", fuel);

        for (FleetMemberAPI member : members) {
            AddRemoveCommodity.addFleetMemberGainText(member.getVariant(), dialog.getTextPanel());
        }
        AddRemoveCommodity.addCommodityGainText("supplies", 500, dialog.getTextPanel());
        AddRemoveCommodity.addCommodityGainText("crew", crew, dialog.getTextPanel());
        AddRemoveCommodity.addCommodityGainText("heavy_machinery", 200, dialog.getTextPanel());
        AddRemoveCommodity.addCommodityGainText("fuel", fuel, dialog.getTextPanel());
        AddRemoveCommodity.addAbilityGainText("ctb_mother_product_manager", dialog.getTextPanel());

        MutableCharacterStatsAPI stats = characterData.getPerson().getStats();
        // Gives the new character one extra skill point.
        stats.addPoints(1);
        characterData.setDifficulty("normal");

        // Turns easy mode off and free start on in the shared setup data.
        ExerelinSetupData.getInstance().easyMode = false;
        ExerelinSetupData.getInstance().freeStart = true;

        characterData.addScript(new Script() {
            @Override
            public void run() {
                String abilityId = "ctb_mother_product_manager";
                // hadAbilityAlready is forced to false below unless the ability also sits in one
                // of the first five bars, so an ability that is owned but not slotted still gets a
                // slot.
                boolean hadAbilityAlready = Global.getSector().getPlayerFleet().hasAbility(abilityId);
                boolean found = false;

                PersistentUIDataAPI.AbilitySlotsAPI slots = Global.getSector().getUIData().getAbilitySlotsAPI();
                int originalBarIndex = slots.getCurrBarIndex();
                // Bars 0 to 4 are checked one at a time; the bar index is restored after each bar
                // and again after the loop, because break skips the restore inside the loop.
                searchBars:
                for (int i = 0; i < 5; i++) {
                    slots.setCurrBarIndex(i);
                    for (PersistentUIDataAPI.AbilitySlotAPI slot : slots.getCurrSlotsCopy()) {
                        if (abilityId.equals(slot.getAbilityId())) {
                            found = true;
                            break searchBars;
                        }
                    }
                    slots.setCurrBarIndex(originalBarIndex);
                }
                slots.setCurrBarIndex(originalBarIndex);

                if (!found) {
                    hadAbilityAlready = false;
                }

                // The ability is always added; only slotting and the follow-up setup depend on it
                // not having been slotted already.
                Global.getSector().getCharacterData().addAbility(abilityId);
                if (!hadAbilityAlready) {
                    int currBarIndex = slots.getCurrBarIndex();
                    // 放进第一个空的技能栏位
                    fillBars:
                    for (int i = 0; i < 5; i++) {
                        slots.setCurrBarIndex(i);
                        // Ten slots per bar are read in order, and the first slot with no ability
                        // id across bars 0 to 4 gets it; if all fifty are full, the ability stays
                        // unslotted.
                        for (int j = 0; j < 10; j++) {
                            PersistentUIDataAPI.AbilitySlotAPI slot = slots.getCurrSlotsCopy().get(j);
                            if (slot.getAbilityId() == null) {
                                slot.setAbilityId(abilityId);
                                break fillBars;
                            }
                        }
                    }
                    // Puts the UI back on the bar that was current before the slot search.
                    slots.setCurrBarIndex(currBarIndex);

                    Global.getSector().getCharacterData().getMemoryWithoutUpdate().set("$ability:" + abilityId, true, 0f);

                    // 延迟处理
                    Global.getSector().addScript(new EveryFrameScript() {
                        @Override
                        public boolean isDone() {
                            return done;
                        }

                        @Override
                        public boolean runWhilePaused() {
                            return false;
                        }

                        boolean done = false;
                        float timer = 0f;

                        @Override
                        public void advance(float amount) {
                            if (done) return;

                            timer += amount;
                            if (timer < 0.2f) return;

                            CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
                            for (FleetMemberAPI member : fleet.getFleetData().getMembersListCopy()) {
                                // Only the first member with hull id ctb_mother is set up: its
                                // storage gets 1000 ore and 500 each of rare ore, organics and
                                // volatiles, auto-collect is turned on for all four, and the
                                // surveying_equipment hullmod is added.
                                if (!member.getHullId().equals("ctb_mother")) continue;
                                CTBMotherProductCenter.productManager ip = CTBMotherProductCenter.getManager(member, true);
                                ip.setStorage("ore", 1000, true);
                                ip.setStorage("rare_ore", 500, true);
                                ip.setStorage("organics", 500, true);
                                ip.setStorage("volatiles", 500, true);

                                ip.setAutoCollectCargo("ore", true);
                                ip.setAutoCollectCargo("rare_ore", true);
                                ip.setAutoCollectCargo("volatiles", true);
                                ip.setAutoCollectCargo("organics", true);

                                member.getVariant().addMod("surveying_equipment");
                                break;
                            }

                            // These two steps run even when no mother ship was found; marking the
                            // star system as entered needs the player fleet to be inside a star
                            // system.
                            CTBMotherProductionDialog.wakeUp();
                            fleet.getStarSystem().setEnteredByPlayer(true);
                            // isDone returns this flag, so the script stops after this single
                            // pass.
                            done = true;
                        }
                    });
                }

            }
        });

        // This fleet exists only for the dialog preview: each ship is set to 0.7 combat readiness,
        // the mother ship is flagship with the player as captain, and the sync calls bring the
        // fleet data up to date before it is shown.
        CampaignFleetAPI tempFleet = FleetFactoryV3.createEmptyFleet(PlayerFactionStore.getPlayerFactionIdNGC(), FleetTypes.PATROL_SMALL, null);
        for (FleetMemberAPI mbr : members) {
            tempFleet.getFleetData().addFleetMember(mbr);
            mbr.getRepairTracker().setCR(0.7f);
        }
        tempFleet.getFleetData().setFlagship(motherMember);
        motherMember.setCaptain(characterData.getPerson());
        tempFleet.getFleetData().setSyncNeeded();
        tempFleet.getFleetData().syncIfNeeded();
        tempFleet.forceSync();
        dialog.getVisualPanel().showFleetInfo(StringHelper.getString("exerelin_ngc", "playerFleet", true), tempFleet, null, null);
        int credits = 80000;
        // The selector spans 80000 to 1000000 and starts at 80000; the starting cargo gets the
        // initial 80000 here whatever the selector later shows.
        dialog.getOptionPanel().addSelector(Global.getSettings().getString("ctb_strings", "ctb_credits"), "ctb_credits", Color.CYAN, 320f, 48f, credits, 1000000.0f, ValueDisplayMode.VALUE, null);
        dialog.getOptionPanel().setSelectorValue("ctb_credits", credits);
        characterData.getStartingCargo().getCredits().add(credits);
        AddRemoveCommodity.addCreditsGainText(credits, dialog.getTextPanel());

        // Extra option with id ctb_update_start_credits, placed before the done and back options.
        dialog.getOptionPanel().addOption(Global.getSettings().getString("ctb_strings", "ctb_customstart_update"), "ctb_update_start_credits");

        dialog.getOptionPanel().addOption(StringHelper.getString("done", true), "nex_NGCDone");
        dialog.getOptionPanel().addOption(StringHelper.getString("back", true), "nex_NGCStartBack");
    }

    // 挑选一个无人居住、距中心至少15光年的星系作为起始位置
    public static StarSystemAPI SystemPicker() {
        // Systems are weighted, and one is picked at random in proportion to its weight.
        WeightedRandomPicker<StarSystemAPI> systemPicker = new WeightedRandomPicker<>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {

            // The checks that follow reject remnant, abnormal-star, black-hole, pulsar, small,
            // abyssal, story-used, cut-off and already-used systems, and any system that has a
            // market.
            if (system.hasTag("theme_remnant")) {
                continue;
            }
            if (system.getStar() == null || !system.getStar().isNormalStar()) {
                continue;
            }
            if (system.hasBlackHole() || system.hasPulsar()) {
                continue;
            }
            if (system.getPlanets().size() < 3) {
                continue;
            }
            if (system.hasTag("system_abyssal") || system.hasTag("system_already_used_for_story") || system.hasTag("system_cut_off_from_hyper")) {
                continue;
            }

            if (system.hasTag(CTBModPlugin.CTB_SYSTEM_USED)) {
                continue;
            }

            if (Misc.hasPulsar(system) || !Misc.getMarketsInLocation(system).isEmpty()) {
                continue;
            }

            // Weight starts at 1 and is multiplied by theme tag: misc 5, remnant without fleets
            // 10, ruins 20, destroyed remnant 12. Hidden, special and unpopulated-core themes, and
            // systems recently used for a pirate base, are rejected.
            float w = 1f;
            if (system.hasTag("theme_hidden") || system.hasTag("theme_special") || system.hasTag("theme_core_unpopulated") || system.getCenter().getMemoryWithoutUpdate().contains(PirateBaseManager.RECENTLY_USED_FOR_BASE)) {
                continue;
            } else if (system.hasTag("theme_misc_skip")) {
                w = 1f;
            } else if (system.hasTag("theme_misc")) {
                w *= 5f;
            } else if (system.hasTag("theme_remnant_no_fleets")) {
                w *= 10f;
            } else if (system.hasTag("theme_ruins")) {
                w *= 20f;
            } else if (system.hasTag("theme_remnant_destroyed")) {
                w *= 12f;
            }

            // Distance is measured in light years from the sector origin; systems under 15 are
            // dropped, and the distance is added to the weight, so a ruins system at 30 gets 20 +
            // 30 = 50, while an untagged one at 15 gets 16.
            float LY = Misc.getDistanceLY(system.getLocation(), new Vector2f(0, 0));
            if (LY < 15f) {
                continue;
            }
            w += LY;

            for (MarketAPI market : Misc.getMarketsInLocation(system)) {
                if (!market.isHidden()) {
                    w = 0f;
                    break;
                }
            }
            // Only positive weights enter the picker.
            if (w > 0) {
                systemPicker.add(system, w);
            }
        }

        // Returns null when no system qualified.
        return systemPicker.pick();
    }
}
