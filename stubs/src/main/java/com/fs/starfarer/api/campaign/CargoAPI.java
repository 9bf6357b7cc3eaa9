// Stand-in for the game's cargo: its credits, its stacks of items (commodities, weapons, fighter wings, special items) and its mothballed ships; a fleet's cargo has the hold and fuel tanks of the fleet's ships.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.MutableValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CargoAPI {
    public enum CargoItemType {
        RESOURCES, WEAPONS, FIGHTER_CHIP, SPECIAL
    }

    private final MutableValue credits = new MutableValue();
    private final List<CargoStackAPI> stacks = new ArrayList<>();
    private final FleetDataAPI mothballedShips = new FleetDataAPI();
    private final CampaignFleetAPI fleet;

    /** Cargo of no fleet. */
    public CargoAPI() {
        this(null);
    }

    /** Host side: the cargo of the fleet, whose ships give its hold and fuel tanks. */
    CargoAPI(CampaignFleetAPI fleet) {
        this.fleet = fleet;
    }

    /** The fleet's ships' cargo capacity added up (none without a fleet). */
    public float getMaxCapacity() {
        float c = 0f;
        if (fleet != null) for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) c += m.getCargoCapacity();
        return c;
    }

    /** What the stacks take of the hold: everything but fuel and crew, which have their own room. */
    public float getSpaceUsed() {
        float used = 0f;
        for (CargoStackAPI s : stacks) {
            if (s.getType() == CargoItemType.RESOURCES && ("fuel".equals(s.getData()) || "crew".equals(s.getData()))) continue;
            used += s.getSize();
        }
        return used;
    }

    /** The fleet's ships' fuel capacity added up (none without a fleet). */
    public float getMaxFuel() {
        float c = 0f;
        if (fleet != null) for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) c += m.getFuelCapacity();
        return c;
    }

    public float getFuel() {
        return getCommodityQuantity("fuel");
    }

    public int getCrew() {
        return (int) getCommodityQuantity("crew");
    }

    public MutableValue getCredits() {
        return credits;
    }

    /** Adds to the stack of the item (a new stack if there is none). */
    public void addItems(CargoItemType type, Object data, float quantity) {
        if (quantity <= 0f) return;
        CargoStackAPI stack = find(type, data);
        if (stack == null) stacks.add(new CargoStackAPI(type, data, quantity));
        else stack.setSize(stack.getSize() + quantity);
    }

    /** Takes up to the quantity from the item's stack; an emptied stack goes. */
    public void removeItems(CargoItemType type, Object data, float quantity) {
        CargoStackAPI stack = find(type, data);
        if (stack == null) return;
        stack.setSize(Math.max(0f, stack.getSize() - quantity));
        if (stack.getSize() <= 0f) stacks.remove(stack);
    }

    /** How much of the item there is. */
    public float getQuantity(CargoItemType type, Object data) {
        CargoStackAPI stack = find(type, data);
        return stack == null ? 0f : stack.getSize();
    }

    private CargoStackAPI find(CargoItemType type, Object data) {
        for (CargoStackAPI s : stacks) if (s.getType() == type && Objects.equals(s.getData(), data)) return s;
        return null;
    }

    /** Takes the whole stack out. */
    public void removeStack(CargoStackAPI stack) {
        stacks.remove(stack);
    }

    public List<CargoStackAPI> getStacksCopy() {
        return new ArrayList<>(stacks);
    }

    public void addCommodity(String commodityId, float quantity) {
        addItems(CargoItemType.RESOURCES, commodityId, quantity);
    }

    public void removeCommodity(String commodityId, float quantity) {
        removeItems(CargoItemType.RESOURCES, commodityId, quantity);
    }

    public float getCommodityQuantity(String commodityId) {
        return getQuantity(CargoItemType.RESOURCES, commodityId);
    }

    public void addWeapons(String weaponId, int count) {
        addItems(CargoItemType.WEAPONS, weaponId, count);
    }

    public void removeWeapons(String weaponId, int count) {
        removeItems(CargoItemType.WEAPONS, weaponId, count);
    }

    public int getNumWeapons(String weaponId) {
        return (int) getQuantity(CargoItemType.WEAPONS, weaponId);
    }

    public void addFuel(float quantity) {
        addCommodity("fuel", quantity);
    }

    public void addSupplies(float quantity) {
        addCommodity("supplies", quantity);
    }

    /** The room left in the hold. */
    public float getSpaceLeft() {
        return Math.max(0f, getMaxCapacity() - getSpaceUsed());
    }

    public void addFighters(String wingId, int count) {
        addItems(CargoItemType.FIGHTER_CHIP, wingId, count);
    }

    public void addSpecial(SpecialItemData data, float quantity) {
        addItems(CargoItemType.SPECIAL, data, quantity);
    }

    /** Hull mod blueprints: the "modspec" special item of each mod. */
    public void addHullmods(String modId, int count) {
        addSpecial(new SpecialItemData("modspec", modId), count);
    }

    /** Readies the stored ships' fleet data for the faction; the stand-in's exists from the start and keeps no faction. */
    public void initMothballedShips(String factionId) {
    }

    /** The ships stored here. */
    public FleetDataAPI getMothballedShips() {
        return mothballedShips;
    }
}
