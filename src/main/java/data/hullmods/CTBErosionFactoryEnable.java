/*
 * Hullmod that, in combat, watches each fitted ship's hull and, after a heavy drop, tries to draw
 * erosion ammo from cargo and then releases a short series of erosion projectiles around the ship.
 * advanceInCombat keeps all per-ship state in seven maps kept in custom data under fixed keys, so
 * every ship with the mod shares them, indexed by ship. It may only be fitted alongside
 * CTBSupplyFactory and not with the supply or ore-refinery enable mods. The tooltip adds the
 * built-in factory's production section from CTBErosionFactoryData.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.hullmods.factory.CTBErosionFactoryData;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.weapons.CTBErosionOnhit;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;

public class CTBErosionFactoryEnable extends BaseHullMod {

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // Nothing advances while the engine is missing, paused or finished, so the timers only
        // count live combat time.
        if (engine == null || engine.isPaused() || engine.isCombatOver()) return;
        if (ship.getOriginalOwner() == -1 || ship.isHulk() || !ship.isAlive()) return;
        final String KEY1 = "CTBEroFacSuicide_lastHP";
        final String KEY2 = "CTBEroFacSuicide_timer";
        final String KEY3 = "CTBEroFacSuicide_timer2";
        final String KEY4 = "CTBEroFacSuicide_timer3";
        final String KEY5 = "CTBEroFacSuicide_canExp";
        final String KEY6 = "CTBEroFacSuicide_delay";
        final String KEY7 = "CTBEroFacSuicide_exp_number";
        // Each map is fetched by its key through CjyToolClass.tryGetCustomData, with a fresh empty
        // map as the default. lastHP is the damage baseline, timer paces the damage check, timer2
        // and delay pace bursts, timer3 and canExp form the cooldown, and exp_number counts
        // pending bursts.
        Map<ShipAPI, Float> lastHP = (Map<ShipAPI, Float>) CjyToolClass.tryGetCustomData(KEY1, new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Float> timer = (Map<ShipAPI, Float>) CjyToolClass.tryGetCustomData(KEY2, new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Float> timer2 = (Map<ShipAPI, Float>) CjyToolClass.tryGetCustomData(KEY3, new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Float> timer3 = (Map<ShipAPI, Float>) CjyToolClass.tryGetCustomData(KEY4, new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Boolean> canExp = (Map<ShipAPI, Boolean>) CjyToolClass.tryGetCustomData(KEY5, new HashMap<ShipAPI, Boolean>());
        Map<ShipAPI, Float> delay = (Map<ShipAPI, Float>) CjyToolClass.tryGetCustomData(KEY6, new HashMap<ShipAPI, Float>());
        Map<ShipAPI, Integer> exp_number = (Map<ShipAPI, Integer>) CjyToolClass.tryGetCustomData(KEY7, new HashMap<ShipAPI, Integer>());
        // A first sighting or any hull gain resets the baseline and the check timer and ends this
        // frame, so healing never counts as damage and the later steps wait for a frame without a
        // gain.
        if (!lastHP.containsKey(ship) || ship.getHitpoints() > lastHP.get(ship)) {
            lastHP.put(ship, ship.getHitpoints());
            timer.put(ship, 0f);
            return;
        }
        if (!timer.containsKey(ship))
            timer.put(ship, amount);
        else
            timer.put(ship, timer.get(ship) + amount);
        if (canExp.containsKey(ship) && canExp.get(ship)) {

        } else {
            // timer3 starts at 999, so the first pass exceeds 120 at once and arms the ship. After
            // arming it restarts from 0, giving a 120-second cooldown before canExp can become
            // true again. Because the first pass always stores canExp, the lookup in the damage
            // check always finds a key.
            if (!timer3.containsKey(ship))
                timer3.put(ship, 999f);
            else
                timer3.put(ship, timer3.get(ship) + amount);
            if (timer3.get(ship) > 120) {
                canExp.put(ship, true);
                timer3.put(ship, 0f);
            }
        }
        // release pending erosion bursts a few at a time with random delays
        if (exp_number.containsKey(ship) && exp_number.get(ship) > 0) {
            if (!timer2.containsKey(ship))
                timer2.put(ship, amount);
            else
                timer2.put(ship, timer2.get(ship) + amount);
            if (!delay.containsKey(ship))
                delay.put(ship, 0.1f);
            // When the gap elapses, a new gap between 0.02 and 0.2 seconds is drawn and 0 to 3 is
            // taken off the pending count, never going below zero. One effect missile is spawned
            // each time, even when 0 is drawn.
            if (timer2.get(ship) > delay.get(ship)) {
                timer2.put(ship, 0f);
                delay.put(ship, (float) Math.max(0.02, Math.random() * 0.2));
                int e_num = (int) (Math.random() * 4);
                exp_number.put(ship, Math.max(0, exp_number.get(ship) - e_num));
                // The projectile starts on a circle at 30% of the collision radius around the
                // ship, with the ship's facing and velocity. Its AI is bound to the ship with an
                // offset relative to it and the drawn count.
                MissileAPI msl = (MissileAPI) engine.spawnProjectile(null, null, "ctb_erosion_effect", MathUtils.getRandomPointOnCircumference(ship.getLocation(), ship.getCollisionRadius() * 0.3f), ship.getFacing(), ship.getVelocity());
                CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);
                ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, CjyToolClass.LocationToOffSet(ship, msl.getLocation()), e_num);
                ai.setDelayMulti(2f);
                msl.setMissileAI(ai);
            }
        }
        // About once per second of accumulated time, the hull loss since the baseline is measured
        // and the baseline moves to the current value.
        if (timer.get(ship) > 1) {
            timer.put(ship, 0f);
            if (ship.getHitpoints() - lastHP.get(ship) < 0) {
                float d = lastHP.get(ship) - ship.getHitpoints();
                lastHP.put(ship, ship.getHitpoints());
                // lastHP + d is the hull before the loss, so this fires when more than a quarter
                // of it was lost in the window: going from 1000 to 700 gives d = 300, which is
                // above 250.
                if (canExp.get(ship) && d > ((lastHP.get(ship) + d) * 0.25f)) {
                    // Asks for 2 to 11 units of ctb_erosion_ammo.
                    int ammoCount = (int) (Math.random() * 10 + 2);
                    // The owner number as text is the fallback faction when
                    // CjyToolClass.checkCargoAvailable fails; otherwise the fleet commander's
                    // faction id is used.
                    String Faction = ship.getOwner() + "";
                    if (CjyToolClass.checkCargoAvailable(engine, ship)) {
                        Faction = ship.getFleetMember().getFleetCommander().getFaction().getId();
                    }
                    if (CjyToolClass.tryGetItemInCombat(engine, "ctb_erosion_ammo", ammoCount, ship.getId(), Faction, CjyToolClass.getCargo(engine, ship), null)) {
                        // On success four bursts are queued, since Math.random() * 4 stays below
                        // 4. Either way canExp goes false and the cooldown restarts.
                        exp_number.put(ship, (int) Math.max(4, Math.random() * 4));
                        canExp.put(ship, false);
                    } else canExp.put(ship, false);
                }
            }
        }
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Requires CTBSupplyFactory as a normal or permanent mod, and rejects ships carrying
        // CTBSupplyFactoryEnable or CTBOreRefEnable in either form.
        if (ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable")) return false;
        if (ship.getVariant().getHullMods().contains("CTBOreRefEnable") || ship.getVariant().getPermaMods().contains("CTBOreRefEnable")) return false;
        return ship.getVariant().getHullMods().contains("CTBSupplyFactory") || ship.getVariant().getPermaMods().contains("CTBSupplyFactory");
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // Checks run in a different order from isApplicableToShip: the missing base comes first,
        // then each conflict with its display name appended. null means there is no reason.
        if (!ship.getVariant().getHullMods().contains("CTBSupplyFactory") && !ship.getVariant().getPermaMods().contains("CTBSupplyFactory"))
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_QB_Only", false);
        if (ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable"))
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Conflict", false)+Global.getSettings().getHullModSpec("CTBSupplyFactoryEnable").getDisplayName();
        if (ship.getVariant().getHullMods().contains("CTBOreRefEnable") || ship.getVariant().getPermaMods().contains("CTBOreRefEnable"))
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Conflict", false)+Global.getSettings().getHullModSpec("CTBOreRefEnable").getDisplayName();
        return null;
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // The 200 added to minimum crew is the same figure shown by description parameter 0.
        stats.getMinCrewMod().modifyFlat(id, 200);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "" + 200;
        if (index == 1) return Global.getSettings().getCommoditySpec("ctb_red_crystal").getName();
        if (index == 2) return Global.getSettings().getCommoditySpec("organics").getName();
        if (index == 3) return Global.getSettings().getCommoditySpec("metals").getName();
        if (index == 4) return Global.getSettings().getCommoditySpec("rare_metals").getName();
        if (index == 5) return Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName();
        return null;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        // Without a ship there is no fleet member to look up, so nothing is added.
        if (ship == null) {
            return;
        }
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_01", false), Color.RED, 6f);
        CTBErosionFactoryData data = CTBErosionFactoryData.getInstance(ship.getFleetMember(), false);
        // The factory section appears only when CTBErosionFactoryData returns an instance for this
        // fleet member.
        if (data != null) {
            tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Builtin_Factory", false), Alignment.TMID, 4f);
            data.addProductingTooltip(tooltip, pad);
        }
    }
}
