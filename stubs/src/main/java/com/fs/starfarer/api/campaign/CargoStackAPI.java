// Stand-in for the game's cargo stack: an amount of one item (a commodity, weapon, fighter wing or special item) in a cargo.
package com.fs.starfarer.api.campaign;

public class CargoStackAPI {
    private final CargoAPI.CargoItemType type;
    private final Object data;
    private float size;

    /** Host side: see CargoAPI.addItems. */
    public CargoStackAPI(CargoAPI.CargoItemType type, Object data, float size) {
        this.type = type;
        this.data = data;
        this.size = size;
    }

    public CargoAPI.CargoItemType getType() {
        return type;
    }

    /** The item: a commodity, weapon or wing id, or a SpecialItemData. */
    public Object getData() {
        return data;
    }

    /** A stack of a commodity. */
    public boolean isCommodityStack() {
        return type == CargoAPI.CargoItemType.RESOURCES;
    }

    /** The commodity's id, or null for another item. */
    public String getCommodityId() {
        return isCommodityStack() ? (String) data : null;
    }

    public float getSize() {
        return size;
    }

    void setSize(float size) {
        this.size = size;
    }
}
