// Stand-in for the game's skill spec: one row of data/characters/skills/skill_data.csv.
package com.fs.starfarer.api.characters;

import org.json.JSONObject;

public class SkillSpecAPI {
    private final JSONObject row;

    /** Host side: made by the settings from the spec's row. */
    public SkillSpecAPI(JSONObject row) {
        this.row = row;
    }
}
