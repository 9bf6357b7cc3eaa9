// Stand-in for the game's faction: the industries it knows and the variants its fleets are made of (data/world/factions/ID.faction, "knownIndustries" and "variants").
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FactionAPI {
    private final Set<String> knownIndustries = new HashSet<>();
    private final List<String> variants = new ArrayList<>();

    /** Host side: see SectorAPI.getFaction. */
    public FactionAPI(String id) {
        try {
            JSONObject spec = Global.getSettings().getMergedJSON("data/world/factions/" + id + ".faction");
            for (Object v : spec.optJSONArray("variants", new JSONArray())) variants.add((String) v);
            for (Object i : spec.optJSONArray("knownIndustries", new JSONArray())) knownIndustries.add((String) i);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean knowsIndustry(String industryId) {
        return knownIndustries.contains(industryId);
    }

    /** Host side: the variants the fleet factory draws from. */
    public List<String> getVariants() {
        return variants;
    }
}
