// Stand-in for the game's MarkovNames: made-up names from a letter chain learnt from the host's person names (data/characters/person_names.csv).
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import org.json.JSONArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MarkovNames {
    /** Letters looked back on to pick the next one. */
    private static final int ORDER = 2;
    private static final int MAX_LENGTH = 12;
    /** "^" starts a name, "$" ends it. */
    private static Map<String, WeightedRandomPicker<Character>> chain;

    public static class MarkovNameResult {
        public String name;

        public MarkovNameResult(String name) {
            this.name = name;
        }
    }

    /** Learns the chain from the names once; with no names file it stays empty. */
    public static void loadIfNeeded() {
        if (chain != null) return;
        chain = new HashMap<>();
        JSONArray rows;
        try {
            rows = Global.getSettings().loadCSV("data/characters/person_names.csv");
        } catch (IOException e) {
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            String name = "^".repeat(ORDER) + rows.getJSONObject(i).optString("name").toLowerCase() + "$";
            for (int j = ORDER; j < name.length(); j++) {
                chain.computeIfAbsent(name.substring(j - ORDER, j), k -> new WeightedRandomPicker<>()).add(name.charAt(j));
            }
        }
    }

    /** A new name, capitalised; null when nothing was learnt or the chain ran too long. */
    public static MarkovNameResult generate(Random random) {
        loadIfNeeded();
        if (random == null) random = Misc.random;
        StringBuilder out = new StringBuilder("^".repeat(ORDER));
        while (true) {
            WeightedRandomPicker<Character> next = chain.get(out.substring(out.length() - ORDER));
            if (next == null) return null;
            next.setRandom(random);
            char c = next.pick();
            if (c == '$') break;
            out.append(c);
            if (out.length() - ORDER > MAX_LENGTH) return null;
        }
        String name = out.substring(ORDER);
        return name.isEmpty() ? null : new MarkovNameResult(Misc.ucFirst(name));
    }
}
