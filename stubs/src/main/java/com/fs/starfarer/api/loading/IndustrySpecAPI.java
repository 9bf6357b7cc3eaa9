// Stand-in for the game's industry spec: one row of data/campaign/industries.csv (id, name, upgrade, tags).
package com.fs.starfarer.api.loading;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class IndustrySpecAPI {
    private final String id, name, upgrade;
    private final float buildTime;
    private final Set<String> tags = new LinkedHashSet<>();

    public IndustrySpecAPI(JSONObject row) {
        id = row.getString("id");
        name = row.optString("name", id);
        String up = row.optString("upgrade", "");
        upgrade = up.isEmpty() ? null : up;
        buildTime = (float) row.optDouble("build time", 0.0);
        for (String t : row.optString("tags", "").split("[ ,]+")) if (!t.isEmpty()) tags.add(t);
    }

    public String getName() {
        return name;
    }

    /** The id of the industry this one upgrades into, or null. */
    public String getUpgrade() {
        return upgrade;
    }

    /** The days it takes to build (or to upgrade into). */
    public float getBuildTime() {
        return buildTime;
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }
}
