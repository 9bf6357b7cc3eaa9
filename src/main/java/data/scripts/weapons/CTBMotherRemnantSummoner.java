/*
 * Builds ships one at a time from a weighted list of variants and launches them from the weapon's
 * position during combat. init() must run first: it fills the shared static picker and build-time
 * table, including entries read from the merged modSettings.json, and looks up the status icon.
 * Each carrier keeps its progress in a buildingData object that getData creates once and stores in
 * the ship's custom data. Finished builds wait until the fleet's deployment strength has room.
 * Each launched ship gets a releaseListener that keeps it on the fighter layer until it has moved
 * clear of its source.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.hullmods.CTBEnergyCore;
import data.hullmods.CTBMotherProductCenter;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.everyframe.CTBObjRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTBMotherRemnantSummoner implements EveryFrameWeaponEffectPlugin {

    /**
     * Shared by every instance and every ship; init() clears and refills it, while BUILD_TIME is
     * only added to or overwritten.
     */
    public static final WeightedRandomPicker<String> variantPicker = new WeightedRandomPicker<>();
    private static final int AICoreChance = 30;
    /**
     * Upper limit, in seconds, of the stored boost that can skip build time. New builders start
     * with this full amount; product-center builders start with 60.
     */
    private static final int MAX_BOOST = 600;
    /**
     * Build seconds keyed by variant id. Variants missing from it fall back to a time based on
     * hull size when picked.
     */
    private static final Map<String, Float> BUILD_TIME = new HashMap<>();

    public static void init() throws JSONException, IOException {
        variantPicker.clear();
        variantPicker.add("ctb_bexhed_auto_Release", 1f);
        variantPicker.add("ctb_bexhed2_auto_Release", 1f);
        variantPicker.add("ctb_gaecof_auto_Release", 2f);
        variantPicker.add("ctb_gaecof2_auto_Release", 2f);

        // The older variants join the picker and timing table only when this plugin flag is set.
        if (CTBModPlugin.useOldEnergyCoreShip) {

            variantPicker.add("ctb_bexhed_auto_old_Release", 1f);
            variantPicker.add("ctb_bexhed2_auto_old_Release", 1f);
            variantPicker.add("ctb_gaecof_auto_old_Release", 2f);
            variantPicker.add("ctb_gaecof2_auto_old_Release", 2f);

            BUILD_TIME.put("ctb_gaecof_auto_old_Release", 25f);
            BUILD_TIME.put("ctb_gaecof2_auto_old_Release", 25f);
            BUILD_TIME.put("ctb_gaecof_auto_old_Standard", 25f);
            BUILD_TIME.put("ctb_gaecof2_auto_old_Standard", 25f);
            BUILD_TIME.put("ctb_bexhed_auto_old_Release", 50f);
            BUILD_TIME.put("ctb_bexhed_auto_old_Standard", 50f);
            BUILD_TIME.put("ctb_bexhed2_auto_old_Release", 50f);
            BUILD_TIME.put("ctb_bexhed2_auto_old_Standard", 50f);

        }
        BUILD_TIME.put("ctb_bexhed_auto_Release", 50f);
        BUILD_TIME.put("ctb_bexhed_auto_Standard", 50f);
        BUILD_TIME.put("ctb_bexhed2_auto_Release", 50f);
        BUILD_TIME.put("ctb_bexhed2_auto_Standard", 50f);
        BUILD_TIME.put("ctb_gaecof_auto_Release", 25f);
        BUILD_TIME.put("ctb_gaecof_auto_Standard", 25f);
        BUILD_TIME.put("ctb_gaecof2_auto_Release", 25f);
        BUILD_TIME.put("ctb_gaecof2_auto_Standard", 25f);

        BUILD_TIME.put("ctb_mother_drone_Hull", 25f);

        final String file = "data/config/modSettings.json";
        JSONObject json = Global.getSettings().getMergedJSON(file);

        // Extra variants come from the "cjytoybox" object, array "ctb_mother_combat_summoner",
        // with fields id, optional time and optional weight (default 1).
        json = json.optJSONObject("cjytoybox");
        if (json != null) {
            final JSONArray array = json.optJSONArray("ctb_mother_combat_summoner");
            if (array != null) {
                JSONObject obj;
                for (int i = 0; i < array.length(); ++i) {
                    obj = array.optJSONObject(i);
                    final String id = obj.optString("id", null);
                    if (id == null) {
                        continue;
                    }
                    // Ids that don't resolve to a variant are skipped entirely, so they are
                    // neither timed nor pickable.
                    if (Global.getSettings().getVariant(id) != null) {
                        // A missing or non-positive time leaves BUILD_TIME untouched. For example,
                        // {"id":"x","weight":3} adds x with weight 3, and a frigate x then builds
                        // in 20 seconds through the hull-size fallback.
                        final float buildTime = (float) obj.optDouble("time", -1);
                        final float weight = (float) obj.optDouble("weight", 1);
                        if (buildTime > 0) {
                            BUILD_TIME.put(id, buildTime);
                        }
                        variantPicker.add(id, weight);
                    }
                }
            }
        }
        spriteName = Global.getSettings().getSpriteName("CTB_Status", "CTB_Building_Icon");
    }

    /**
     * Set by getData for product-center ships whose system type isn't 1. After that, advance()
     * returns at once for the rest of this instance's life.
     */
    private boolean doNotWork = false;

    /**
     * Fixed key, so the status line is replaced each frame instead of stacking.
     */
    Object key = new Object();
    private static String spriteName;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (doNotWork) {
            return;
        }
        if (engine == null || engine.isPaused()) {
            return;
        }
        if (Global.getCurrentState() == GameState.TITLE) {
            return;
        }

        // Dead ships and ships below 20 percent CR make no progress and show no status.
        if (!weapon.getShip().isAlive() || weapon.getShip().getCurrentCR() < 0.2f) {
            return;
        }

        // May return null after setting doNotWork, which is why the flag is checked again before
        // data is used.
        final buildingData data = getData(weapon.getShip(), weapon.getShip().getVariant());

        if (doNotWork) {
            return;
        }

        if (data.building == null) {
            // A product center uses its own picker when that picker has entries, and the shared
            // list otherwise.
            if (data.hasProductCenter) {
                if (data.picker != null && !data.picker.isEmpty()) {
                    data.building = data.picker.pick();
                } else {
                    data.building = variantPicker.pick();
                }
            } else {
                data.building = variantPicker.pick();
            }
            if (data.building == null) {
                return;
            }
            final ShipVariantAPI variant = Global.getSettings().getVariant(data.building);
            // An id that doesn't resolve clears the build, so a fresh pick happens next frame.
            if (variant == null) {
                data.building = null;
                return;
            }
            if (data.hasProductCenter) {
                final CTBMotherProductCenter.productManager manager = CTBMotherProductCenter.getManager(weapon.getShip().getVariant(), false);
                // While shortage is true the countdown below does not move. It is only reassessed
                // when a new build is picked.
                data.shortage = manager == null || !manager.getProductMaterials(variant);
            }

            // Supplies-to-recover serves as the deployment cost checked against the fleet
            // manager's strength at launch.
            data.cost = (int) variant.getHullSpec().getSuppliesToRecover();
            if (BUILD_TIME.containsKey(data.building)) {
                data.remaining = BUILD_TIME.get(data.building);
            } else {
                // Fallback times are 20 s for frigates and 40 s for destroyers. Any other size
                // gets 0 and becomes ready at the next check.
                switch (variant.getHullSize()) {
                    case FRIGATE: {
                        data.remaining = 20f;
                        break;
                    }
                    case DESTROYER: {
                        data.remaining = 40f;
                        break;
                    }
                    default: {
                        data.remaining = 0f;
                        break;
                    }
                }
            }
            // With a product center, 30 of every 100 picks take 10 extra seconds.
            if (data.hasProductCenter && Misc.random.nextInt(100) < AICoreChance) {
                data.AICore = true;
                data.remaining += 10f;
            }
            // Temporary fuel depends on the variant id, 8 for gaecof and 16 for bexhed, and is
            // handed to CTBEnergyCore after launch.
            data.tempFuel = 0;
            if (variant.getHullVariantId().contains("gaecof")) {
                data.tempFuel = 8;
            } else if (variant.getHullVariantId().contains("bexhed")) {
                data.tempFuel = 16;
            }
        }

        if (data.remaining > 0f) {
            if (!data.shortage) {
                // Stored boost skips all but the last second of the build at once
                final float b = data.remaining - 1f;
                // Example: with remaining 50 and boost 600, b is 49, so boost drops to 551 and
                // remaining to 1. When boost is below b, or remaining is 1 s or less, the build
                // counts down normally.
                if (b <= 0 || data.boost < b) {
                    // Progress scales with CR, so at CR 0.5 a 25-second build takes 50 real
                    // seconds.
                    data.remaining -= amount * weapon.getShip().getCurrentCR();
                } else {
                    data.boost -= b;
                    data.remaining -= b;
                }
            }
        } else {
            CombatFleetManagerAPI manager = engine.getFleetManager(weapon.getShip().getOwner());
            // Launch only when allowed and the deployment points have room for it
            if (data.takeoff && manager.getCurrStrength() + data.cost < manager.getMaxStrength()) {
                // Deployment messages are silenced around the spawn, and the previous setting is
                // restored after the new ship is set up.
                final boolean supressed = manager.isSuppressDeploymentMessages();
                manager.setSuppressDeploymentMessages(true);

                ShipAPI ship;

                // When the carrier has fleet data, a fleet member is built so the commander's
                // stats apply. Otherwise the variant is spawned directly.
                if (weapon.getShip().getFleetMember() != null && weapon.getShip().getFleetMember().getFleetData() != null) {
                    final FleetDataAPI fleetData = weapon.getShip().getFleetMember().getFleetData();

                    FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, data.building);
                    member.setOwner(weapon.getShip().getOwner());

                    member.setFleetCommanderForStats(weapon.getShip().getFleetCommander(), fleetData);
                    member.updateStats();

                    // The gamma-core flag is consumed here, so only the launch that rolled it gets
                    // a remnant gamma-core captain.
                    if (data.hasProductCenter && data.AICore) {
                        data.AICore = false;
                        final AICoreOfficerPlugin plugin = Misc.getAICoreOfficerPlugin("gamma_core");
                        if (plugin != null) {
                            member.setCaptain(plugin.createPerson("gamma_core", "remnant", Misc.random));
                        }
                    }

                    ship = manager.spawnFleetMember(member, weapon.getLocation(), weapon.getCurrAngle(), 0f);

                    // The new ship starts at the carrier's current CR, not at full readiness.
                    ship.setCurrentCR(weapon.getShip().getCurrentCR());

                } else {
                    ship = manager.spawnShipOrWing(data.building, weapon.getLocation(), weapon.getCurrAngle());

                    if (data.hasProductCenter && data.AICore) {
                        data.AICore = false;
                        final AICoreOfficerPlugin plugin = Misc.getAICoreOfficerPlugin("gamma_core");
                        if (plugin != null) {
                            ship.setCaptain(plugin.createPerson("gamma_core", "remnant", Misc.random));
                        }
                        if (ship.getFleetMember() != null) {
                            ship.getFleetMember().updateStats();
                        }
                    }

                }

                // Remnant ship names are applied only in campaign battles or campaign simulations.
                if (Global.getCombatEngine().isInCampaign() || Global.getCombatEngine().isInCampaignSim()) {
                    FactionAPI faction = Global.getSector().getFaction("remnant");
                    if (faction != null) {
                        String name = faction.pickRandomShipName();
                        ship.setName(name);
                    }
                }

                // Links the launched ship back to its carrier through custom data for other code
                // to read.
                ship.setCustomData("CTBSourceShip", weapon.getShip());
                ship.setOwner(weapon.getShip().getOwner());
                ship.setAnimatedLaunch();
                ship.addListener(new releaseListener(ship, weapon.getShip()));
                if (data.tempFuel > 0) {
                    CTBEnergyCore.setTempFuel(ship, data.tempFuel);
                }
                manager.setSuppressDeploymentMessages(supressed);
                // Clearing the id makes the next frame pick and start a new build.
                data.building = null;
            } else {
                // While a finished ship is held back, boost refills one second per second up to
                // 600 and later shortens builds.
                data.boost = Math.min(MAX_BOOST, data.boost + amount);
            }

        }

        // Only the player's own carrier shows a status line, and only while a build is in progress
        // or waiting.
        if (weapon.getShip() == engine.getPlayerShip() && data.building != null) {
            final CTBEventTextManager text = CTBObjRunner.getInstance().getTextManagerInstance();
            String title = text.GenerateRandomTexts("CTBMotherRemnantSummoner_01", false);
            String d = Global.getSettings().getVariant(data.building).getHullSpec().getHullNameWithDashClass();
            if (data.remaining <= 0f) {
                title = text.GenerateRandomTexts("CTBMotherRemnantSummoner_02", false);
            } else if (data.shortage) {
                d += " " + text.GenerateRandomTexts("CTBMotherRemnantSummoner_04", false);
            } else {
                // Shows the time left after boost, clamped at 0. For example, remaining 40 with
                // boost 15 shows 25.
                d += " " + text.GenerateRandomTexts("CTBMotherRemnantSummoner_03", false) + (int) Math.max(0, data.remaining - data.boost);
            }
            // The last argument marks the entry as a debuff while the build is still counting
            // down.
            engine.maintainStatusForPlayerShip(key, spriteName, title, d, data.remaining > 0f);
        }

    }

    /**
     * Per-ship build state. The same object survives for the whole combat because it is cached in
     * the ship's custom data.
     */
    public static class buildingData {

        float boost = MAX_BOOST;
        String building = null;
        float remaining = 0;
        int cost = 0;
        int tempFuel = 0;
        /**
         * Other code can switch this off through toggleTakeoff to hold finished ships inside the
         * carrier.
         */
        boolean takeoff = true;
        boolean AICore = false;
        boolean hasProductCenter = false;
        WeightedRandomPicker<String> picker = null;
        int systemType = 0;
        public boolean shortage = false;

        public void toggleTakeoff(boolean takeoff) {
            this.takeoff = takeoff;
        }

        /**
         * Goes negative when the stored boost exceeds the remaining build time.
         */
        public float getTrueRemaining() {
            return remaining - boost;
        }

        public float getBoost() {
            return boost;
        }

        /**
         * Counts as full at 80 percent of MAX_BOOST, which is 480 seconds.
         */
        public boolean isFull() {
            return boost >= MAX_BOOST * 0.8f;
        }

        public int getCost() {
            return cost;
        }
    }

    /**
     * Returns the cached state when it exists. Otherwise it creates the state, configures it from
     * the product-center hull mod and caches it, except for product centers of a system type other
     * than 1, which return null uncached and disable this instance.
     */
    public buildingData getData(ShipAPI ship, ShipVariantAPI variant) {
        if (ship.getCustomData().containsKey("CTBMotherRemnantSummonerData")) {
            return (buildingData) ship.getCustomData().get("CTBMotherRemnantSummonerData");
        }

        Global.getLogger(this.getClass()).info("init Data");

        final buildingData data = new buildingData();
        if (variant.hasHullMod("CTBMotherProductCenter")) {
            Global.getLogger(this.getClass()).info("is mother");
            data.hasProductCenter = true;
            data.systemType = CTBMotherProductCenter.getSystemType(variant);
            if (data.systemType != 1) {
                doNotWork = true;
                return null;
            }
            Global.getLogger(this.getClass()).info("type: " + data.systemType);
            data.picker = CTBMotherProductCenter.getVariantPicker(variant);
            Global.getLogger(this.getClass()).info("picker: " + data.picker.getItems().size());
            data.boost = 60f;
        }
        ship.setCustomData("CTBMotherRemnantSummonerData", data);
        return data;
    }

    // Keeps a launched ship on the fighter layer until it is clear of its source ship
    public static class releaseListener implements AdvanceableListener {

        final ShipAPI ship;
        final ShipAPI source;
        final CombatEngineLayers layer;

        public releaseListener(ShipAPI ship, ShipAPI source) {
            this.ship = ship;
            this.source = source;
            // Switches to fighter collision and the fighter layer immediately, remembering the
            // original layer so it can be restored.
            ship.setCollisionClass(CollisionClass.FIGHTER);
            layer = ship.getLayer();
            ship.setLayer(CombatEngineLayers.FIGHTERS_LAYER);
        }

        @Override
        public void advance(float amount) {
            // Ships whose hull id contains ctb_mother_drone never revert. Other ships regain ship
            // collision and their layer once more than 200 units from the source, and the listener
            // then removes itself.
            if (CjyToolClass.getDistance(ship, source, false) > 200f && !ship.getHullSpec().getHullId().contains("ctb_mother_drone")) {
                ship.setCollisionClass(CollisionClass.SHIP);
                ship.setLayer(layer);
                ship.removeListener(this);
            }
        }

    }

}
