// Stand-in for the game's special item spec: one row of data/campaign/special_items.csv (id, name, icon, base price, tags).
package com.fs.starfarer.api.campaign;

import org.json.JSONObject;

public class SpecialItemSpecAPI {
    private final JSONObject row;

    /** Host side: made by the settings from the spec's row. */
    public SpecialItemSpecAPI(JSONObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    /** The row's "name", or the id. */
    public String getName() {
        return row.optString("name", getId());
    }

    /** The row's "base price". */
    public float getBasePrice() {
        return (float) row.optDouble("base price", 0d);
    }

    /** A tag of the row's comma-separated "tags". */
    public boolean hasTag(String tag) {
        for (String t : row.optString("tags", "").split("[ ,]+")) if (t.equals(tag)) return true;
        return false;
    }

    /** The row's "icon" sprite. */
    public String getIconName() {
        return row.optString("icon", "");
    }
}
