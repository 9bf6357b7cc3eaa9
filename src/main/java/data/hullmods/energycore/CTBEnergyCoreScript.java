/*
 * Runs a per-ship energy core in combat. Fuel slots burn fuel to make energy, which goes into a
 * capped pool. Each frame the pool pays, in order, the shield manager, the registered charge
 * weapons and flux removal. advance must be called every frame: it matches each slot's active
 * state to the ship system, works out how much slot power to ask for, refills or adds slots by
 * taking fuel items, and switches the ship between buffed "green" stats while any slot makes power
 * and plain "red" stats otherwise. High output costs CR and, on tagged capital ships, builds
 * toward self-damaging explosions, while for the player ship advance also reads override keys and
 * keeps status displays up.
 */
package data.hullmods.energycore;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.hullmods.CTBEnergyCore;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.impl.CTBCommonString;
import data.scripts.impl.CTBEnergyChargeSys;
import data.scripts.weapons.CTBErosionOnhit;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Vector2f;

public class CTBEnergyCoreScript {
    private final ShipAPI ship;
    private final String id;
    /**
     * Base slot cap from the constructor; the real cap used everywhere is slotMax + addSlot.
     */
    private final int slotMax;
    /**
     * True while the green buffs and skin are applied, so advance calls setShipGreen or setShipRed
     * only when the state actually changes.
     */
    private boolean isGreen = false;
    /**
     * Every stat change made by this core uses this one key, so setShipRed can remove all of them
     * by unmodifying it.
     */
    private final String modifyId = "CTB_EnergyCore";
    /**
     * FuelSlotObj does not override equals, so each new slot is a distinct set entry and iteration
     * order is not the order of addition.
     */
    private final Set<FuelSlotObj> slots = new HashSet<>();
    /**
     * Stored energy; getEnergy never takes it below 0, and advance clamps it to EnergyMax after
     * generation, though slot output can overshoot within a frame before that clamp.
     */
    private float EnergyNow = 0;
    private final float EnergyMax;
    private final float EnergyGenRate;
    /**
     * Seventy percent of EnergyMax: below it advance starts asking slots for power, and the weapon
     * top-up pass stops below half of it (35% of max).
     */
    private final float EnergyWarn;
    /**
     * 2 when extraSlotTag is on the variant or hull; besides raising the slot cap, a nonzero value
     * enables the capital-ship explosion logic in advance.
     */
    private int addSlot = 0;
    public static final String extraSlotTag="ctb_aecaps_prime";
    private final Set<CTBEnergyChargeSys> weapons = new HashSet<>();
    private CTBShieldManager shield = null;
    /**
     * Per-hull power scale of one slot; a slot's energy per second is this times its power level
     * times 2.
     */
    public static final Map<ShipAPI.HullSize, Integer> maxpowMap=new HashMap<>();
    /**
     * Per-hull fuel capacity of one slot.
     */
    public static final Map<ShipAPI.HullSize, Integer> maxfuelMap=new HashMap<>();
    /**
     * Fraction of EnergyMax the core holds at creation, looked up by hull size in the constructor.
     */
    private static final Map<ShipAPI.HullSize,Float> energyStartMap=new HashMap<>();
    static{
        maxpowMap.put(ShipAPI.HullSize.FRIGATE,180);
        maxpowMap.put(ShipAPI.HullSize.DESTROYER,180);
        maxpowMap.put(ShipAPI.HullSize.CRUISER,250);
        maxpowMap.put(ShipAPI.HullSize.CAPITAL_SHIP,250);
        maxpowMap.put(ShipAPI.HullSize.DEFAULT,100);
        maxpowMap.put(ShipAPI.HullSize.FIGHTER,100);
        maxfuelMap.put(ShipAPI.HullSize.FRIGATE,60);
        maxfuelMap.put(ShipAPI.HullSize.DESTROYER,60);
        maxfuelMap.put(ShipAPI.HullSize.CRUISER,100);
        maxfuelMap.put(ShipAPI.HullSize.CAPITAL_SHIP,120);
        maxfuelMap.put(ShipAPI.HullSize.DEFAULT,60);
        maxfuelMap.put(ShipAPI.HullSize.FIGHTER,60);
        energyStartMap.put(ShipAPI.HullSize.FIGHTER,1f);
        energyStartMap.put(ShipAPI.HullSize.FRIGATE,0.6f);
        energyStartMap.put(ShipAPI.HullSize.DESTROYER,0.5f);
        energyStartMap.put(ShipAPI.HullSize.CRUISER,0.4f);
        energyStartMap.put(ShipAPI.HullSize.CAPITAL_SHIP,0.3f);
    }
    /**
     * Shortfall recorded by getEnergy when a request exceeds stored energy; advance turns any
     * nonzero value into 0.5 extra demand for the new-slot check and then resets it.
     */
    private float energyReq = 0f;
    /**
     * While false, slots are not refilled and getOutputSlotFuel hides pending fuel.
     */
    private boolean canAddFuel = true;
    private final boolean isMother;

    public CTBEnergyCoreScript(String id, ShipAPI ship, float genRate, float max, int slotnum) {
        this.id = id;
        this.isMother = CTBEnergyCore.isMother(ship.getMutableStats());
        // Capacity multiplier: with CTBCorePowerLimit it is 2 only when that mod is S-modded or
        // built-in as an S-mod, else 1; without it, 2 for non-mother cores and 0.5 for mother
        // cores.
        float multi=1f;
        if(ship.getVariant().hasHullMod("CTBCorePowerLimit")){
            if(ship.getVariant().getSMods().contains("CTBCorePowerLimit")||ship.getVariant().getSModdedBuiltIns().contains("CTBCorePowerLimit")){
                multi=2f;
            }
        }else if(!isMother){
            multi=2f;
        }else{
            multi=0.5f;
        }
        EnergyMax = max*multi;
        if (ship.getVariant().hasTag(extraSlotTag)||ship.getHullSpec().hasTag(extraSlotTag)
        ) {
            addSlot = 2;
        }
        EnergyGenRate = genRate;
        slotMax = slotnum;
        EnergyWarn = EnergyMax * 0.7f;
        // Example: max 1000 on a mother-core cruiser without the limit mod gives EnergyMax 500,
        // EnergyWarn 350 and a starting charge of 500 * 0.4 = 200.
        EnergyNow=EnergyMax*energyStartMap.get(ship.getHullSize());
        this.ship = ship;
        // Non-mother ships get their vent rate multiplied by 0 under this core's id.
        if (!isMother) {
            ship.getMutableStats().getVentRateMult().modifyMult(id, 0f);
        }

    }
    /**
     * Registers a weapon's charge script for advance to feed; null is ignored and the set drops
     * repeats.
     */
    public void addWeapon(CTBEnergyChargeSys script){
        if (script != null) {
            weapons.add(script);
        }
    }

    /**
     * Sets refuel permission directly with no delay; advance re-enables refuel on its own only
     * after a positive delay from stopAddFuel runs out.
     */
    public void toogleAddFuel(boolean can) {
        canAddFuel = can;
    }

    float addFuelDelay = 0;

    /**
     * Blocks refuelling for delay seconds and forces low power with chance 0.8; advance counts the
     * delay down, leaves these low-power values alone until it expires, then re-enables refuel.
     */
    public void stopAddFuel(float delay) {
        canAddFuel = false;
        addFuelDelay = delay;
        lowPower = true;
        lowPowerChance = 0.8f;
    }

    /**
     * Manual power request on a 0 to 100 scale; advance turns it into slot demand as powOverride *
     * 0.005 * maxp, so 100 with maxp 3 asks for 1.5.
     */
    float powOverride = 0;

    public void setPowOverride(float pow) {
        powOverride = pow;
    }

    public int getSlotNum() {
        return slots.size();
    }

    /**
     * Fraction of capacity, 0 to 1.
     */
    public float getEnergyLevel() {
        return EnergyNow / EnergyMax;
    }

    /**
     * Highest slot power level as a truncated percent, skipping slots with no fuel; power 0.65
     * gives 65, and a slot with maxp 1.5 can report up to 150. With no slots the result is 0.
     */
    public int getOutputPow() {
        int maxPow = 0;
        if (!slots.isEmpty()) {
            for (FuelSlotObj slot : slots) {
                if(slot==null||slot.getFuel() == 0f)continue;
                maxPow = Math.max(maxPow, (int) (slot.getPownow() * 100));
            }
        }
        return maxPow;
    }
    /**
     * Builds one status string naming the fuel commodity with a running index and each slot's
     * burning fuel percent, plus pending fuel as "+x%" only while refuel is allowed. With no slots
     * the text stays null and a random message is used; any slot, even null, turns it into an
     * empty string first, so the fallback is then skipped.
     */
    public String getOutputSlotFuel(){
        int slotnum=slots.size();
        String text=null;
        int index=1;
        for(FuelSlotObj slot:slots){
            if(text==null)text="";
            if(slot==null)continue;
            text+=Global.getSettings().getCommoditySpec("fuel").getName()+index+" "+ (int) (slot.getActiveFuelLevel() * 100) + "% ";
            if(canAddFuel&&slot.getDeactiveFuelLevel()>0){
                text+=" +"+(int) (slot.getDeactiveFuelLevel() * 100) + "% ";
            }
            index++;
        }
        if(text==null){
            text= CTBObjRunner.getInstance().getTextManagerInstance()
                    .GenerateRandomTexts("CTBEnergyCore_09",false);
        }
        return text;
    }

    private void CreatShield(ShipAPI shieldblock) {
        shield = new CTBShieldManager(ship);
    }

    /**
     * Creates the shield manager lazily on the first call with creatnew; later calls return the
     * same one, and the result is null until then.
     */
    public CTBShieldManager getShield(boolean creatnew) {
        if (shield == null && creatnew) {
            CreatShield(ship);
        }
        return shield;
    }

    /**
     * Withdraws up to energy from the pool and returns what was given. Example: 30 stored, 50
     * asked returns 30, empties the pool and adds 20 to energyReq, which makes advance favour
     * opening another slot.
     */
    float getEnergy(float energy) {
        float taken = 0;
        if (EnergyNow < energy) {
            energyReq += energy - EnergyNow;
            taken = EnergyNow;
            EnergyNow = 0;
        } else {
            taken = energy;
            EnergyNow -= energy;
        }
        return taken;
    }

    /**
     * Queues one 20-unit refill on the slot only if a fuel item could be taken.
     */
    void addFuel(CombatEngineAPI engine, ShipAPI ship, FuelSlotObj slot) {
        if (!removeFuelFromCargo(engine, ship)) return;
        slot.addFuel();
    }

    /**
     * Supplies one unit of fuel only while the ship system is active. Temporary fuel from
     * CTBEnergyCore.getTempFuel is used first; otherwise one "ctb_red_crystal" item is taken, with
     * no cargo for ships not on the player's side and from the ship's cargo for the player's side.
     */
    boolean removeFuelFromCargo(CombatEngineAPI engine, ShipAPI ship) {
        if (ship.getSystem() == null) return false;
        if (!ship.getSystem().isActive()) return false;
        String faction = CjyToolClass.getFactionIDFromShip(engine, ship);
        String crystalId = "ctb_red_crystal";
        String shipid = ship.getId();
        if(CTBEnergyCore.getTempFuel(ship,1f)) {
            return true;
        }
        if (ship.getOwner() != engine.getPlayerShip().getOwner()) {
            boolean getfuel = CjyToolClass.tryGetItemInCombat(engine, crystalId, 1, shipid, faction, null, null);
            if (!getfuel) return false;
        } else {
            CargoAPI cargo = CjyToolClass.getCargo(engine, ship);
            boolean getfuel = CjyToolClass.tryGetItemInCombat(engine, crystalId, 1, shipid, faction, cargo, null);

            if (!getfuel) {
                // Warns the player only while the "CTBFuelNoticed" flag is missing or false, then
                // sets it true, so the message plays once for as long as the flag stays set.
                if (ship.getOwner() == 0 &&
                        ((CjyToolClass.getCustomData().containsKey("CTBFuelNoticed") && !(Boolean) CjyToolClass.getCustomData().get("CTBFuelNoticed")) ||
                                !CjyToolClass.getCustomData().containsKey("CTBFuelNoticed"))

                ) {
                    CjyToolClass.getCustomData().put("CTBFuelNoticed", true);
                    Global.getSoundPlayer().playSound("cr_playership_warning", 1, 100, Global.getCombatEngine().getViewport().getCenter(), Global.getCombatEngine().getPlayerShip().getVelocity());
                    engine.getCombatUI().addMessage(1,
                            ship,
                            ship.getName() + " (" + ship.getHullSpec().getHullName() + ")",
                            Color.YELLOW,
                            CTBObjRunner.getInstance().getTextManagerInstance()
                                    .GenerateRandomTexts("CTBEnergyCore_10",false)
                    );
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Frigates and destroyers get the strongest mobility buffs; cruisers and capitals get smaller
     * ones, and those with CTBMotherEnergyCore get no speed or turn buff and a lower zero-flux
     * level. Fighter and default sizes match no case and get only the energy weapon buffs below.
     */
    void setShipGreen(ShipAPI ship) {
        isGreen = true;
        switch (ship.getHullSize()) {
            case FRIGATE:
            case DESTROYER:
                ship.getMutableStats().getAcceleration().modifyMult(modifyId, 2f);
                ship.getMutableStats().getMaxSpeed().modifyMult(modifyId, 1.5f);
                ship.getMutableStats().getDeceleration().modifyMult(modifyId, 2f);
                ship.getMutableStats().getZeroFluxMinimumFluxLevel().modifyFlat(modifyId, 0.2f);
                ship.getMutableStats().getMaxTurnRate().modifyMult(modifyId, 1.5f);
                break;
            case CRUISER:
            case CAPITAL_SHIP:
                if(!ship.getVariant().hasHullMod("CTBMotherEnergyCore")) {
                    ship.getMutableStats().getMaxSpeed().modifyMult(modifyId, 1.2f);
                    ship.getMutableStats().getMaxTurnRate().modifyMult(modifyId, 1.2f);
                    ship.getMutableStats().getZeroFluxMinimumFluxLevel().modifyFlat(modifyId, 0.2f);
                }else{
                    ship.getMutableStats().getZeroFluxMinimumFluxLevel().modifyFlat(modifyId, 0.1f);
                }
                ship.getMutableStats().getAcceleration().modifyMult(modifyId, 1.5f);
                ship.getMutableStats().getDeceleration().modifyMult(modifyId, 2f);
                break;

        }
        ship.getMutableStats().getEnergyWeaponDamageMult().modifyMult(modifyId, 1.75f);
        ship.getMutableStats().getEnergyRoFMult().modifyMult(modifyId, 1.5f);
        // Swaps to the "_green" skin only when one is registered for the base hull, restoring the
        // sprite center afterwards so the new sprite does not shift on the ship.
        if(CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId()+"_green")!=null){
            String spriteId=CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId()+"_green");
            float x=ship.getSpriteAPI().getCenterX();
            float y=ship.getSpriteAPI().getCenterY();
            ship.setSprite("CTB_Ship", spriteId);
            ship.getSpriteAPI().setCenter(x,y);
        }
    }

    /**
     * Set by advance when the pool is empty or forced by stopAddFuel; lowPowerChance is min(0.6,
     * flux level) in the first case and 0.8 in the second.
     */
    private boolean lowPower = false;
    float lowPowerChance=0;

    public boolean isLowPower() {
        return lowPower;
    }

    public float getLowPowerChance() {
        return lowPowerChance;
    }

    /**
     * Engine flame colour that advance fades to while output is above 60.
     */
    private Color color = new Color(255, 100, 255, 255);

    /**
     * Removes every modifier setShipGreen can apply and, if a "_red" skin is registered, swaps to
     * it keeping the sprite center.
     */
    void setShipRed(ShipAPI ship) {
        isGreen = false;
        ship.getMutableStats().getAcceleration().unmodify(modifyId);
        ship.getMutableStats().getMaxSpeed().unmodify(modifyId);
        ship.getMutableStats().getEnergyRoFMult().unmodify(modifyId);
        ship.getMutableStats().getMaxSpeed().unmodify(modifyId);
        ship.getMutableStats().getEnergyWeaponDamageMult().unmodify(modifyId);
        ship.getMutableStats().getMaxTurnRate().unmodify(modifyId);
        ship.getMutableStats().getDeceleration().unmodify(modifyId);
        ship.getMutableStats().getZeroFluxMinimumFluxLevel().unmodify(modifyId);
        if(CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId()+"_red")!=null){
            String spriteId=CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId()+"_red");
            float x=ship.getSpriteAPI().getCenterX();
            float y=ship.getSpriteAPI().getCenterY();
            ship.setSprite("CTB_Ship", spriteId);
            ship.getSpriteAPI().setCenter(x,y);

        }
    }

    /**
     * Adds a slot only below the cap and only if a fuel item is taken. With CTBCorePowerLimit a
     * slot gets 1.2 times the hull power scale and max level 1.5, otherwise the base scale and max
     * level 0.5; a cruiser with the mod gets 250 * 1.2 = 300 and 100 fuel.
     */
    void addNewSlotFuel(CombatEngineAPI engine, ShipAPI ship) {
        if (slots.size() == slotMax+addSlot) return;
        if (!removeFuelFromCargo(engine, ship)) return;
        float maxp=1.5f;
        float multi=1.2f;
        if(!ship.getVariant().hasHullMod("CTBCorePowerLimit")){
            maxp=0.5f;
            multi=1f;
        }
        FuelSlotObj slot = new FuelSlotObj(maxpowMap.get(ship.getHullSize())*multi,
                maxfuelMap.get(ship.getHullSize()),
                maxp);
        // Enemy (owner 1) and allied slots replace the 20 pending units queued by the constructor
        // with half of fuelmax, e.g. 30 for a 60-fuel slot.
        if (ship.getOwner() == 1||ship.isAlly()) {
            slot.fuel_adding = slot.fuelmax * 0.5f;
        }
        slots.add(slot);
    }

    /**
     * Set by advance to whether total slot power was above zero; drawFuel returns nothing while it
     * is false.
     */
    boolean isActive = false;

    public boolean isDestroyed(CombatEngineAPI engine) {
        return !ship.isAlive()
                || !engine.isEntityInPlay(ship);
    }

    /**
     * feared marks that the AI personality was switched to "cautious"; personalityOverride keeps
     * the value to restore later.
     */
    boolean feared = false;
    String personalityOverride = null;

    /**
     * The simulation part runs only while unpaused and with the ship alive and in play; the player
     * status part below runs even while paused.
     */
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        // Demand scale: 1, or 3 with CTBCorePowerLimit; it scales both the low-energy demand and
        // the manual override.
        float maxp = 1;
        if(ship.getVariant().hasHullMod("CTBCorePowerLimit")) {
            maxp = 3f;
        }
        if (!engine.isPaused()
        ) {
                if (!ship.isAlive() || !engine.isEntityInPlay(ship)) {
                return;
            }
            float pow_req = 0f;
            float pow_req_ex = 0f;
            // While refuel is blocked with a delay, lowPower keeps the values forced by
            // stopAddFuel until the delay ends.
            if(!canAddFuel&&addFuelDelay>0){
                addFuelDelay-=amount;
                if(addFuelDelay<=0){
                    toogleAddFuel(true);
                }
            }else {
                lowPower = EnergyNow == 0;
                if(lowPower){
                    lowPowerChance= Math.min(0.6f,ship.getFluxLevel());
                }else{
                    lowPowerChance=0;
                }
            }
            // Example: maxp 1 at 40% stored asks slots for 0.6; at 70% or more there is no demand
            // apart from the override.
            float energyLevel = EnergyNow / EnergyMax;
            if (EnergyNow < EnergyWarn) {
                pow_req = maxp * (1-energyLevel);
                // An empty pool sets the AI flags for 3 seconds and, above half flux on an AI ship
                // whose captain is not timid, switches it to "cautious" once.
                if (EnergyNow == 0) {
                    ship.getAIFlags().setFlag(ShipwideAIFlags.AIFlags.BACK_OFF, 3f);
                    ship.getAIFlags().setFlag(ShipwideAIFlags.AIFlags.NEEDS_HELP, 3f);
                    if (ship.getFluxLevel() > 0.5f&&
                            !feared&&
                            ship.getShipAI()!=null&&
                            (ship.getCaptain()==null||!ship.getCaptain().getPersonalityAPI().getId().contains("timid"))){
                        // The original personality is saved only the first time: the captain's,
                        // else an existing AI override, else "steady".
                        if(personalityOverride==null){
                            if(ship.getCaptain()==null){
                                if(ship.getShipAI().getConfig().personalityOverride!=null){
                                    personalityOverride=ship.getShipAI().getConfig().personalityOverride;
                                }else{
                                    personalityOverride="steady";
                                }
                            }else {
                                personalityOverride=ship.getCaptain().getPersonalityAPI().getId();
                            }
                        }
                        ship.getShipAI().getConfig().personalityOverride="cautious";
                        feared=true;
                    }
                }
            }else{
                // Restores the saved personality once energy is back at the warning level.
                if(feared&&ship.getShipAI()!=null){
                    ship.getShipAI().getConfig().personalityOverride=personalityOverride;
                    feared=false;
                }
            }
            if (energyReq > 0) {
                pow_req_ex = 0.5f;
                energyReq = 0f;
            }
            if (!slots.isEmpty()) {
                // Slots follow the ship system: all active while it runs, all inactive otherwise.
                boolean toogleOn = false;
                if(ship.getSystem()==null)toogleOn=false;
                else toogleOn=ship.getSystem().isActive();
                float totalP = 0f;
                float powerl = 0f;
                for (FuelSlotObj slot : slots) {
                    if(slot==null)continue;
                    if (toogleOn) {//system on
                        if (!slot.isActive()) {
                            slot.setState(toogleOn);
                        }
                    } else {
                        if (slot.isActive()) {
                            slot.setState(toogleOn);
                        }
                    }
                    // Override demand replaces the low-energy demand only when larger; example:
                    // override 60 with maxp 3 gives 0.9.
                    pow_req=Math.max(pow_req,powOverride* 0.005f*maxp);
                    // Energy comes from the slot's power before this frame's slot.advance, so
                    // changes in power affect output one frame later.
                    EnergyNow += slot.getEnergy(pow_req, amount);
                    // Refills when there is room for more than one 20-unit refill and the fuel
                    // fraction is below demand; 30 of 60 fuel (0.5) under demand 0.6 refills.
                    if (canAddFuel&&slot.getFuelToFillSlot() > 20f && slot.getFuelLevel() < pow_req) {
                        addFuel(engine, ship, slot);
                    }
                    // powerl ends as the largest headroom (maxp minus power) of any slot.
                    if (powerl < slot.getPowleft()) {
                        powerl = slot.getPowleft();
                    }
                    slot.advance(amount);
                    totalP += slot.getPownow();
                }
                isActive = totalP > 0f;
                // Headroom below 0.5 steepens the CR cost tenfold past that point; headroom 0.2
                // gives 0.8 + 0.3 * 10 = 3.8, and 0 gives 6.
                float lossFactor = 1 - powerl;
                if (lossFactor > 0.5f) {
                    lossFactor += (lossFactor - 0.5f) * 10f;
                }
                // CR lost per second before lossFactor; frigates lose it half again as fast.
                float CRlossSpeed = 0.0008f;
                if (ship.getHullSize() == ShipAPI.HullSize.FRIGATE) {
                    CRlossSpeed = 0.0012f;
                }
                // CR drains only while green with some fuelled slot above power 0.6; a frigate at
                // lossFactor 6 loses 0.0072 CR per second.
                if (isGreen && getOutputPow() > 60f) {
                    ship.setCurrentCR(ship.getCurrentCR() - amount * CRlossSpeed * lossFactor);
                }
                if (totalP <= 0f) {
                    if (isGreen) {
                        setShipRed(ship);
                    }
                } else {
                    if (!isGreen) {
                        setShipGreen(ship);
                    }
                }
                // Example: demand 0.6, no shortfall and headroom 0.4 gives 0.6 - 0.2 = 0.4 > 0.3,
                // so another slot is opened if the cap allows.
                if (pow_req+pow_req_ex-powerl*0.5 > 0.3f && slots.size() < slotMax+addSlot) {
                    addNewSlotFuel(engine, ship);
                }
            } else {//slot empty
                if (isGreen) {
                    setShipRed(ship);
                }
                // With no slots, the first one is opened only while the ship system runs, because
                // fuel can only be taken then.
                if (ship.getSystem() != null && ship.getSystem().isActive()) {
                    addNewSlotFuel(engine, ship);
                }
            }
            //generate energy
            EnergyNow = Math.min(EnergyMax, EnergyNow + EnergyGenRate * amount);
            //shield
            if (shield != null) {
                // The shield is paid first, up to everything stored.
                shield.EnergyCharge(getEnergy(Math.min(shield.getEnergyReq(amount), EnergyNow)));
                shield.advance(amount);
            }

            // Flux is removed at 50% of current flux per second, 100% when a shield manager exists
            // but is inactive, doubled again when CTBCorePowerLimit is S-modded.
            float fluxRate = 0.5f;
            if (shield != null && !shield.isActive()) {
                fluxRate = 1f;
            }
            if(ship.getVariant().getSMods().contains("CTBCorePowerLimit")||ship.getVariant().getSModdedBuiltIns().contains("CTBCorePowerLimit")){
                fluxRate*=2f;
            }
            //weapon recharge
            if (!weapons.isEmpty()) {
                // The cap per weapon is fixed once from the pool before the loop: with 8 weapons
                // and 500 stored, each may take at most 100.
                float chargelimit = 0f;
                if (weapons.size() > 10) {
                    chargelimit = EnergyNow * 0.1f;
                } else if (weapons.size() > 5) {
                    chargelimit = EnergyNow * .2f;
                } else {
                    chargelimit = EnergyNow * 0.25f;
                }
                for (CTBEnergyChargeSys obj : weapons) {
                    if(obj==null)continue;
                    obj.EnergyCharge(
                                    getEnergy(
                                            Math.min(obj.getEnergyReq(amount), chargelimit)
                                    )
                            );
                }
                // A second pass lets each weapon pre-charge 2 (or 4 with the S-modded limit)
                // frames' worth, stopping below 35% of capacity or when the pool empties.
                if (EnergyNow > 0f) {
                    int multi = 2;
                    if(ship.getVariant().getSMods().contains("CTBCorePowerLimit")||ship.getVariant().getSModdedBuiltIns().contains("CTBCorePowerLimit")){
                        multi*=2;
                    }
                    for (CTBEnergyChargeSys obj : weapons) {
                        if(obj==null)continue;
                        if (EnergyNow < EnergyWarn * 0.5f) break;
                        obj.EnergyCharge(
                                        getEnergy(
                                                obj.getEnergyReq(amount * multi)
                                        )
                                );
                        if (EnergyNow == 0f) break;
                    }
                }
            }
            //flux recharge
            if (ship.getFluxTracker().getCurrFlux() > 0f && EnergyNow > 0f) {
                float fluxMult = 1;
                if (ship.getFluxTracker().isOverloadedOrVenting()) {
                    fluxMult = 0.5f;
                }
                // Energy pays flux 1:1, taking the larger of a share of current flux and half the
                // hull's dissipation, halved while overloaded or venting. Example: 2000 flux, rate
                // 0.5, 0.1 s gives 100, more than 300 dissipation's 15.
                float drain = Math.min(EnergyNow,
                        Math.max(
                                ship.getFluxTracker().getCurrFlux() * fluxRate * amount * fluxMult,
                                ship.getHullSpec().getFluxDissipation() * amount * 0.5f * fluxMult)
                );
                ship.getFluxTracker().decreaseFlux(getEnergy(drain));
            }

            // High output above 60 tints and lengthens the engine flames.
            if (getOutputPow() > 60f) {
                ship.getEngineController().fadeToOtherColor(this, color, null, 1f, 0.4f);
                ship.getEngineController().extendFlame(this, 0.25f, 0.25f, 0.25f);
            }
            // exp chance
            int outputpow=getOutputPow();
            Vector2f soundLoc= engine.getViewport().getCenter();
            if(addSlot>0&&ship.getHullSize()== ShipAPI.HullSize.CAPITAL_SHIP){
                // Output of 140 needs slot power 1.4, which only slots with max level 1.5 can
                // reach; expDelay grows only while the system is active.
                if(outputpow>=140){
                    if(ship.getSystem().isActive()) {
                        expDelay += amount;
                    }
                    // Warnings fire once each, when build-up starts and after 15 seconds; the
                    // audio and messages are for the player ship only.
                    if(expDelay>0&&!warned){
                        if(ship==engine.getPlayerShip()) {
                            Global.getSoundPlayer().playSound("cr_playership_warning", 1, 100, soundLoc, ship.getVelocity());
                            engine.getCombatUI().addMessage(1,
                                    Color.YELLOW,
                                    CTBObjRunner.getInstance().getTextManagerInstance()
                                            .GenerateRandomTexts("CTBEnergyCore_11",false)
                            );
                        }
                        warned=true;
                    }
                    if(expDelay>15f&&!warned2){
                        if(ship==engine.getPlayerShip()) {
                            Global.getSoundPlayer().playSound("cr_playership_malfunction", 1, 100, soundLoc, ship.getVelocity());
                            engine.getCombatUI().addMessage(1,
                                    Color.RED,
                                    CTBObjRunner.getInstance().getTextManagerInstance()
                                            .GenerateRandomTexts("CTBEnergyCore_12",false)
                            );
                        }
                        warned2=true;
                    }
                    // Past 25 seconds an explosion goes off at the first weapon slot whose id
                    // starts with "SS ", burns off up to 375 fuel, blocks refuel for 20 seconds
                    // and forces low power.
                    if(expDelay>25f){
                        if(ship==engine.getPlayerShip()){
                            Global.getSoundPlayer().playSound("cr_playership_critical",1f,100,soundLoc,ship.getVelocity());
                        }
                        if(ship.getOwner()==0) {
                            engine.getCombatUI().addMessage(1, ship,
                                    ship.getName() + " (" + ship.getHullSpec().getHullName() + ")",
                                    Color.RED,
                                    CTBObjRunner.getInstance().getTextManagerInstance()
                                            .GenerateRandomTexts("CTBEnergyCore_13",false)
                            );
                        }
                        for(WeaponSlotAPI slot:ship.getHullSpec().getAllWeaponSlotsCopy()){
                            if(slot==null)continue;
                            if(slot.getId().startsWith("SS ")){
                                int ExpSize=15;
                                Vector2f coreloc= CjyToolClass.OffSetToLocation(ship,slot.getLocation());
                                SpawnExp(engine,coreloc, ExpSize,10f,false);
                                lostFuelFromRandomSlot(ExpSize*25f);
                                stopAddFuel(20f);
                                // Stepping expDelay back by 0.5 to 4.5 seconds, not resetting it,
                                // makes further explosions follow within seconds while output
                                // stays high.
                                expDelay-=0.5f+ Misc.random.nextFloat()*4;
                                break;
                            }
                        }
                    }
                }else if(outputpow<120){
                    expDelay=Math.max(expDelay-amount,0);
                    warned=false;
                    warned2=false;
                }
            }
        }
        if (ship == engine.getPlayerShip()) {
            float energyLevel = EnergyNow / EnergyMax;
            int outputpow = getOutputPow();
            if(!CjyToolClass.getCustomData().containsKey("CTBEnergyCoreStatusData")){
                CjyToolClass.getCustomData().put("CTBEnergyCoreStatusData",new HashMap<ShipAPI,Object>());
            }
            // Six shared Object keys per ship act as status IDs: 0 core state, 1 slots and output,
            // 2 fuel, 3 energy, 4 overpower warning, 5 override.
            Map<ShipAPI,Object >StatusDataKey= (Map) CjyToolClass.getCustomData().get("CTBEnergyCoreStatusData");
            if(!StatusDataKey.containsKey(ship)){
                Object[] array=new Object[6];
                for(int index=0;index<array.length;index++){
                    array[index]= new Object();
                }
                StatusDataKey.put(ship,array);
            }

            String text= CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_14",false);
            if(outputpow>0){
                text= CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_15",false);
            }
            String spritename=Global.getSettings().getSpriteName("CTB_Status","CTB_EnergyCore_Icon");
            Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[0],
                    spritename,
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_17",false),
                    text,
                    false
            );
            float speedMult=1f;
            // Shift triples the override change: 20 per second, or 60 with shift, kept within 0 to
            // 100.
            if(Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)||Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)){
                speedMult=3f;
            }
            if(Keyboard.isKeyDown(Keyboard.KEY_EQUALS)||Keyboard.isKeyDown(Keyboard.KEY_ADD)){
                powOverride=Math.min(100,powOverride+20*amount*speedMult);
            }
            if(Keyboard.isKeyDown(Keyboard.KEY_MINUS)||Keyboard.isKeyDown(Keyboard.KEY_SUBTRACT)){
                powOverride=Math.max(0,powOverride-20*amount*speedMult);
            }
            // With MagicLib enabled, energy and override are drawn as bars; otherwise they fall
            // back to status lines with keys 3 and 5.
            if(Global.getSettings().getModManager().isModEnabled("MagicLib")){
                CTBEnergyCoreMagicLib.drawHUDStatusBar(
                        ship,
                        energyLevel,
                        null,
                        null,
                        0f,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_18", false),
                        "",
                        true);
                CTBEnergyCoreMagicLib.drawInterfaceStatusBar(
                        ship,
                        "CTBEnergyCoreHudBar",
                        energyLevel,
                        null,
                        null,
                        0f,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_21", false),
                        (int)EnergyNow);
                CTBEnergyCoreMagicLib.drawInterfaceStatusBar(
                        ship,
                        "CTBEnergyCoreHudBar2",
                        powOverride/100f,
                        null,
                        null,
                        0f,
                        CTBObjRunner.getInstance()
                                .getTextManagerInstance()
                                    .GenerateRandomTexts("CTBEnergyCore_22",false),
                        (int)(powOverride*maxp));
            }else{

                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[5],
                        spritename,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_22",false)+
                                (int)(powOverride*maxp)+"%",
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_23",false),
                        false
                );
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[3],
                        spritename,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_17",false),
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_18",false)+ (int)EnergyNow+"/"+ (int)EnergyMax,
                        false
                );
            }

            // Output is shown doubled, so power 0.65 reads as 130%.
            if (outputpow > 0 || ship.getSystem().isActive()) {
                String StatusDataString=
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_16",false)+
                                outputpow*2 + "%";
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[1],
                        spritename,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_17",false),
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_19",false)+getSlotNum() + StatusDataString,
                        false
                );

                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[2],
                        spritename,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_17",false),
                        getOutputSlotFuel(),
                        !canAddFuel
                );

            }
            // The overpower status is flagged as a debuff once any slot exceeds power 0.6.
            if (outputpow > 60f) {
                Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[4],
                        spritename,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_17",false),
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_20",false),
                        true
                );
            }
        }

    }

    /**
     * Takes from the returned-fuel pool first, then splits the rest evenly over slots; a slot
     * short of its share gives what it has. Example: pool 5, need 20, three slots: 5 from the
     * pool, then 5 asked of each slot.
     */
    public float drawFuel(float need) {
        if (!isActive) return 0f;
        float result = 0f;
        if (extraFuel > 0) {
            if (extraFuel >= need) {
                extraFuel -= need;
                return need;
            } else {
                result += extraFuel;
                need -= extraFuel;
                extraFuel = 0f;
            }
        }
        if (slots.isEmpty()) return result;
        float perSlot = need / slots.size();
        for (FuelSlotObj slot : slots) {
            result += slot.drawFuel(perSlot);
        }
        return result;
    }

    /**
     * Makes at most two random picks; a pick can repeat the same slot, so less than need may be
     * lost.
     */
    public void lostFuelFromRandomSlot(float need) {
        WeightedRandomPicker<FuelSlotObj> picker = new WeightedRandomPicker<FuelSlotObj>();
        picker.addAll(slots);
        if (!slots.isEmpty()) {
            int tries = 0;
            while (need > 0f && tries < 2) {
                need -= picker.pick().drawFuel(need);
                tries++;
            }
        }
    }

    /**
     * Shared pool filled by fuelReturn; drawFuel spends it directly and each slot's advance moves
     * up to 4 units per second of it into that slot's pending fuel.
     */
    float extraFuel = 0f;

    public void fuelReturn(float fuel) {
        extraFuel += fuel;
    }

    /**
     * Picks the erosion projectile by size, capped at the size-7 variant, so size 15 from advance
     * uses "ctb_erosion_damage8". The projectile is fired from the ship with damage modifiers
     * applied, then given owner 100 and the size as "ExpRaidus".
     */
    private void SpawnExp(CombatEngineAPI engine, Vector2f loc, int size,float delayMulti,boolean ignoreBoost) {
        String ballid = "ctb_erosion_damage2";
        if (size >= 7) {
            ballid = "ctb_erosion_damage8";
        } else if (size >= 6) {
            ballid = "ctb_erosion_damage7";
        } else if (size >= 5) {
            ballid = "ctb_erosion_damage6";
        } else if (size >= 4) {
            ballid = "ctb_erosion_damage5";
        } else if (size >= 3) {
            ballid = "ctb_erosion_damage4";
        } else if (size >= 2) {
            ballid = "ctb_erosion_damage3";
        }
        DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(ship, null, ballid, loc, 0, ship.getVelocity());
        engine.applyDamageModifiersToSpawnedProjectileWithNullWeapon(ship, WeaponAPI.WeaponType.MISSILE, false, proj2.getDamage());
        proj2.setOwner(100);
        proj2.setCustomData("ExpRaidus", size);
    }
    /**
     * Spawns an erosion missile driven by CTBErosionBallAI bound to the ship at the spawn offset,
     * with its velocity set to the ship's velocity rotated by the angle from the spawn point to
     * the ship.
     */
    private void SpawnExpV2(CombatEngineAPI engine, Vector2f loc, int size, float delayMulti,boolean ignoreBoost) {
        MissileAPI msl=(MissileAPI) engine.spawnProjectile(null,null, "ctb_erosion_effect",loc,ship.getFacing(),ship.getVelocity());
        CTBErosionBallAI ai=new CTBErosionBallAI(msl,ship);
        ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, CjyToolClass.LocationToOffSet(ship,msl.getLocation()),size);
        ai.setIgnoreBoost(ignoreBoost);
        ai.setDelayMulti(delayMulti);
        msl.setMissileAI(ai);
        Vector2f vel=new Vector2f(ship.getVelocity());
        VectorUtils.rotate(vel,VectorUtils.getAngle(loc,ship.getLocation()));
        msl.getVelocity().set(vel);

    }
    /**
     * Seconds of build-up toward an explosion, advanced only under high output with the system
     * active.
     */
    float expDelay=0f;
    private static final float expChance=25f;
    boolean warned=false,warned2=false;

    /**
     * True once build-up has passed 15 seconds, until output drops below 120.
     */
    public boolean overLoadWarining(){
        return warned2;
    }
    /**
     * fuel burns now while fuel_adding waits to be moved into it; power is the current output
     * level, which chases req with a ramp and a cooldown, and is capped by maxp and by the
     * remaining fuel.
     */
    private class FuelSlotObj {
        private float fuel = 0;
        private float fuel_adding = 0f;
        private final float fuelmax;
        private float power;
        private float timer = 0f;
        private float timer2 = 0f;
        private float req = 0f;
        private final float pow;
        /**
         * Fraction of fuelmax burnt per second at power 1; a 60-fuel slot at power 1 burns 1.8 per
         * second.
         */
        private final float fuelUseRate = 0.03f;
        /**
         * Negative values lock the power ramp; it only rises while cooldown is at least 0.
         */
        private float cooldown = 0f;
        private final float maxp;
        private boolean isactive = false;

        /**
         * A new slot starts active at power 0.01 with 20 units pending and no burning fuel.
         */
        public FuelSlotObj(float maxpow, float fuelmax,float maxP) {
            pow = maxpow;
            this.fuelmax = fuelmax;
            addFuel();
            isactive = true;
            power = 0.01f;
            maxp=maxP;
        }

        public float getFuel() {
            return fuel + fuel_adding;
        }

        public float getActiveFuel(){return fuel;}

        /**
         * Room left counting pending fuel; advance refills only when this exceeds 20.
         */
        public float getFuelToFillSlot() {
            return fuelmax - fuel - fuel_adding;
        }

        public float getFuelLevel() {
            return (fuel + fuel_adding) / fuelmax;
        }

        public float getActiveFuelLevel() {
            return (fuel) / fuelmax;
        }

        public float getDeactiveFuelLevel() {
            return (fuel_adding) / fuelmax;
        }

        public void addFuel() {
            fuel_adding += 20f;
        }

        /**
         * Once both burning and pending fuel reach 0 the slot shuts off with no power or demand.
         */
        public void advance(float amount) {
            if (isactive && (fuel + fuel_adding) == 0f) {
                setState(false);
                req = 0f;
                power = 0f;
            }
            if (fuel_adding > 0) {
                // Pending fuel moves into burning fuel at 4 per second, so one refill of 20 takes
                // 5 seconds.
                float add = Math.min(fuel_adding, amount * 4);
                fuel_adding -= add;
                fuel += add;
            }
            if (extraFuel > 0) {
                float taken = Math.min(extraFuel, amount * 4);
                extraFuel -= taken;
                fuel_adding += taken;
            }
            if (fuel > 0f) {
                fuel = Math.max(fuel - power * fuelUseRate * amount * fuelmax, 0f);
            }
            timer += amount;

            // Power logic steps at most once per call once over 0.1 s has built up, scaling
            // changes by the built-up time and removing only 0.1, about 0.1 power per second.
            if (timer > 0.1f) {
                float min_pow = 0f;
                if (isactive) {
                    min_pow = 0.1f;
                    // Unmet demand, or an active slot under the 0.1 floor, lets cooldown climb
                    // back to 0; otherwise it falls to -0.2, or to -0.5 for an idle slot with no
                    // power.
                    if (req > power||min_pow>power) {
                        if (cooldown < 0f)
                            cooldown = Math.min(cooldown + 0.1f * timer, 0f);
                    } else if (cooldown > -0.5 && power == 0f) {
                        cooldown = Math.max(cooldown - 0.02f * timer, -.2f);
                    }
                } else if (power > 0f) {
                    if (cooldown > -0.2f) {
                        cooldown = Math.max(cooldown - 0.02f * timer, -.2f);
                    }
                } else {
                    if (cooldown > -0.5f) {
                        cooldown = Math.max(cooldown - 0.05f * timer, -.5f);
                    }
                }
                // Unmet demand raises power toward maxp only when cooldown allows, and resets the
                // 5-second hold.
                if (req > power||min_pow>power) {
                    if (cooldown >= 0f) {
                        if (power < maxp) {
                            power = Math.min(maxp, power + 0.1f * timer);
                        }
                    } else {
                        power = Math.min(power, (maxp+0.5f) * getActiveFuelLevel());
                    }
                    if (timer2 > 0f) timer2 = 0f;
                } else if (power > req) {
                    // Power above demand is held 5 seconds, then lowered toward 0.1 (active) or 0
                    // (inactive).
                    if (timer2 >= 5f) {
                        if (power > 0f) {
                            power = Math.max(min_pow, power - 0.1f * timer);
                        }
                    } else {
                        timer2 += timer;
                    }
                }
                // Fuel caps power at (maxp + 0.5) times the burning fraction; maxp 0.5 at 20% fuel
                // allows at most 0.2.
                power = Math.min(power, (maxp + 0.5f)*getActiveFuelLevel());
                timer -= 0.1f;
            }

        }

        /**
         * Removes up to amount of burning fuel and returns what was actually removed; pending fuel
         * is untouched.
         */
        public float drawFuel(float amount) {
            if (fuel > amount) {
                fuel -= amount;
            } else {
                amount = fuel;
                fuel = 0f;
            }
            return amount;
        }

        public float getPowleft() {
            return maxp - power;
        }

        public float getPownow() {
            return power;
        }

        public void setState(boolean turnon) {
            isactive = turnon;
        }

        public boolean isActive() {
            return isactive;
        }

        /**
         * Stores demand (capped at maxp, 0 while inactive) and returns energy for this frame:
         * power 0.5, scale 180, 0.1 s yields 18.
         */
        public float getEnergy(float req,float amount) {
            if (isActive()) {
                this.req = Math.min(req, maxp);
            } else {
                this.req = 0f;
            }
            return power * pow*amount*2;
        }

    }
}
