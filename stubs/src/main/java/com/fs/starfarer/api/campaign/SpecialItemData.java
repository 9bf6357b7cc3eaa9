// Stand-in for the game's special item data: a special item's id and its optional data (a blueprint's ship id, a mod spec's hull mod id...).
package com.fs.starfarer.api.campaign;

import java.util.Objects;

public class SpecialItemData {
    private final String id, data;

    public SpecialItemData(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpecialItemData && Objects.equals(id, ((SpecialItemData) o).id) && Objects.equals(data, ((SpecialItemData) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, data);
    }
}
