// Stand-in for the game's commodity spec: one row of data/campaign/commodities.csv (id, name, icon, base price, tags).
package com.fs.starfarer.api.campaign.econ;

import org.json.JSONObject;

public class CommoditySpecAPI {
    private final JSONObject row;

    /** Host side: made by the settings from the spec's row. */
    public CommoditySpecAPI(JSONObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    /** The row's "name", or the id. */
    public String getName() {
        return row.optString("name", getId());
    }

    /** The row's "icon" sprite. */
    public String getIconName() {
        return row.optString("icon", "");
    }

    /** The row's "base price". */
    public float getBasePrice() {
        return (float) row.optDouble("base price", 0d);
    }

    /** Units of the commodity per unit of the economy's supply and demand (row "econUnit"; none: 1). */
    public float getEconUnit() {
        return (float) row.optDouble("econUnit", 1.0);
    }

    /** A tag of the row's comma-separated "tags". */
    public boolean hasTag(String tag) {
        for (String t : row.optString("tags", "").split("[ ,]+")) if (t.equals(tag)) return true;
        return false;
    }
}
