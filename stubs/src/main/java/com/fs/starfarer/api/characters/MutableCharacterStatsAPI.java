// Stand-in for the game's character stats: level, skills, story points and the officer limit (aptitudes, skill points and experience kept nowhere).
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.combat.MutableStat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableCharacterStatsAPI {
    /** The officer limit a character starts with. */
    public static final float BASE_OFFICER_NUMBER = 8f;
    private final Map<String, Float> skills = new LinkedHashMap<>();
    private final MutableStat officerNumber = new MutableStat(BASE_OFFICER_NUMBER);
    private int level = 1, storyPoints;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** A level of 0 or less removes the skill. */
    public void setSkillLevel(String skillId, float level) {
        if (level <= 0f) skills.remove(skillId);
        else skills.put(skillId, level);
    }

    public float getSkillLevel(String skillId) {
        return skills.getOrDefault(skillId, 0f);
    }

    public boolean hasSkill(String skillId) {
        return getSkillLevel(skillId) > 0f;
    }

    public void setAptitudeLevel(String aptitudeId, int level) {
    }

    /** Adds story points (the stand-in shows no gain line on the panel). */
    public void addStoryPoints(int points, TextPanelAPI text, boolean withSound) {
        storyPoints += points;
    }

    public int getStoryPoints() {
        return storyPoints;
    }

    /** Adds skill points to spend. */
    public void addPoints(int points) {
    }

    /** Adds experience (the stand-in shows no gain line on the panel). */
    public void addXP(long amount, TextPanelAPI text) {
    }

    /** How many officers the character can have. */
    public MutableStat getOfficerNumber() {
        return officerNumber;
    }
}
