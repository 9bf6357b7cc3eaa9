// Stand-in for the game's skill spec: a skill with a row in data/characters/skills/skill_data.csv (nothing of the row is kept).
package com.fs.starfarer.api.characters;

import org.json.JSONObject;

public class SkillSpecAPI {
    /** Host side: made by the settings from the spec's row. */
    public SkillSpecAPI(JSONObject row) {
    }
}
