// Stand-in for the game's cargo: its credits, its stacks of items (commodities, weapons, fighter wings, special items) and its mothballed ships.
package com.fs.starfarer.api.campaign;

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

    /** The ships stored here. */
    public FleetDataAPI getMothballedShips() {
        return mothballedShips;
    }
}
