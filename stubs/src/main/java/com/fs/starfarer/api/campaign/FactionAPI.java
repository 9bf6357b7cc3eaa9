// Stand-in for the game's faction: its names, colours and logo, what it knows (industries, ships, weapons, fighters, hull mods), the variants its fleets are made of, its relationships and the people it makes (data/world/factions/ID.faction).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.RelationshipAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class FactionAPI {
    /** The host's name list: rows of name, gender (m/f) and usage (f = first name, l = last name). */
    public static final String PERSON_NAMES = "data/characters/person_names.csv";
    private final String id;
    private final JSONObject spec;
    private final Set<String> knownIndustries = new LinkedHashSet<>();
    private final List<String> variants = new ArrayList<>();
    private final Set<String> knownShips = new LinkedHashSet<>();
    private final Set<String> knownWeapons = new LinkedHashSet<>(), knownHullMods = new LinkedHashSet<>();
    private final Set<String> knownFighters = new LinkedHashSet<>(), priorityFighters = new LinkedHashSet<>();
    private final Map<String, RelationshipAPI> relationships = new HashMap<>();
    private String displayNameOverride;

    /** Host side: see SectorAPI.getFaction. */
    public FactionAPI(String id) {
        this.id = id;
        try {
            spec = Global.getSettings().getMergedJSON("data/world/factions/" + id + ".faction");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Object v : spec.optJSONArray("variants", new JSONArray())) variants.add((String) v);
        for (Object i : spec.optJSONArray("knownIndustries", new JSONArray())) knownIndustries.add((String) i);
        for (Object s : spec.optJSONArray("knownShips", new JSONArray())) knownShips.add((String) s);
        for (Object w : spec.optJSONArray("knownWeapons", new JSONArray())) knownWeapons.add((String) w);
        for (Object h : spec.optJSONArray("knownHullMods", new JSONArray())) knownHullMods.add((String) h);
        for (Object f : spec.optJSONArray("knownFighters", new JSONArray())) knownFighters.add((String) f);
        for (Object f : spec.optJSONArray("priorityFighters", new JSONArray())) priorityFighters.add((String) f);
    }

    public String getId() {
        return id;
    }

    public boolean isPlayerFaction() {
        return "player".equals(id);
    }

    public boolean isNeutralFaction() {
        return "neutral".equals(id);
    }

    /** A flag of the file's "custom" object (false when absent). */
    public boolean getCustomBoolean(String key) {
        JSONObject custom = spec.optJSONObject("custom");
        return custom != null && custom.optBoolean(key, false);
    }

    // ---- names, colours, logo ----

    /** The override if set, else "displayName" of the file, else the id. */
    public String getDisplayName() {
        return displayNameOverride != null ? displayNameOverride : spec.optString("displayName", id);
    }

    /** The file's "displayNameLong", or the display name. */
    public String getDisplayNameLong() {
        return spec.optString("displayNameLong", getDisplayName());
    }

    /** A name shown instead of the file's (null: back to the file's). */
    public void setDisplayNameOverride(String name) {
        displayNameOverride = name;
    }

    /** "has" or "have" after the name: the file's "displayNameHasOrHave", or "has". */
    public String getDisplayNameHasOrHave() {
        return spec.optString("displayNameHasOrHave", "has");
    }

    /** The name as used with an article, without the article: the file's "displayNameWithArticle" less a leading "the ", or the display name. */
    public String getDisplayNameWithArticleWithoutArticle() {
        String s = spec.optString("displayNameWithArticle", getDisplayName());
        return s.toLowerCase().startsWith("the ") ? s.substring(4) : s;
    }

    /** The prefix of its people's names: the file's "personNamePrefix", or the display name. */
    public String getPersonNamePrefix() {
        return spec.optString("personNamePrefix", getDisplayName());
    }

    public String getLogo() {
        return spec.optString("logo", null);
    }

    public String getCrest() {
        return spec.optString("crest", null);
    }

    /** The file's "color" as [r, g, b, a], or white. */
    public Color getColor() {
        return color("color", Color.WHITE);
    }

    /** The file's "baseUIColor", or the faction colour. */
    public Color getBaseUIColor() {
        return color("baseUIColor", getColor());
    }

    /** The file's "darkUIColor", or the base UI colour at half brightness. */
    public Color getDarkUIColor() {
        Color base = getBaseUIColor();
        return color("darkUIColor", new Color(base.getRed() / 2, base.getGreen() / 2, base.getBlue() / 2, base.getAlpha()));
    }

    private Color color(String key, Color otherwise) {
        JSONArray c = spec.optJSONArray(key);
        if (c == null) return otherwise;
        return new Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }

    /** The file's "tariffFraction", or none. */
    public float getTariffFraction() {
        return (float) spec.optDouble("tariffFraction", 0.0);
    }

    /** The file's "shipNamePrefix" and a name drawn from its "shipNames"; null where it lists none. */
    public String pickRandomShipName() {
        JSONArray names = spec.optJSONArray("shipNames");
        if (names == null || names.isEmpty()) return null;
        String prefix = spec.optString("shipNamePrefix", "");
        String name = names.getString(new Random().nextInt(names.length()));
        return prefix.isEmpty() ? name : prefix + " " + name;
    }

    public void setShowInIntelTab(boolean show) {
    }

    // ---- what it knows ----

    public boolean knowsIndustry(String industryId) {
        return knownIndustries.contains(industryId);
    }

    /** Host side: the variants the fleet factory draws from. */
    public List<String> getVariants() {
        return variants;
    }

    public void addKnownShip(String hullId, boolean setTimestamp) {
        knownShips.add(hullId);
    }

    public boolean knowsShip(String hullId) {
        return knownShips.contains(hullId);
    }

    public Set<String> getKnownShips() {
        return knownShips;
    }

    /** The ship becomes one it knows (the stand-in's fleets prefer none). */
    public void addPriorityShip(String hullId) {
        knownShips.add(hullId);
    }

    public void addKnownWeapon(String weaponId, boolean setTimestamp) {
        knownWeapons.add(weaponId);
    }

    public boolean knowsWeapon(String weaponId) {
        return knownWeapons.contains(weaponId);
    }

    public Set<String> getKnownWeapons() {
        return knownWeapons;
    }

    public boolean knowsFighter(String wingId) {
        return knownFighters.contains(wingId);
    }

    public void addKnownHullMod(String modId) {
        knownHullMods.add(modId);
    }

    public boolean knowsHullMod(String modId) {
        return knownHullMods.contains(modId);
    }

    public Set<String> getKnownFighters() {
        return knownFighters;
    }

    public Set<String> getPriorityFighters() {
        return priorityFighters;
    }

    // ---- relationships ----

    /** The relationship with the other faction; both factions hold the same one. */
    private RelationshipAPI relationshipWith(String otherId) {
        RelationshipAPI r = relationships.get(otherId);
        if (r != null) return r;
        if (otherId.equals(id)) {
            r = new RelationshipAPI();
            r.setRel(1f);
            relationships.put(id, r);
            return r;
        }
        FactionAPI other = Global.getSector().getFaction(otherId);
        r = other.relationships.computeIfAbsent(id, k -> new RelationshipAPI());
        relationships.put(otherId, r);
        return r;
    }

    public float getRelationship(String otherId) {
        return relationshipWith(otherId).getRel();
    }

    public void setRelationship(String otherId, float rel) {
        relationshipWith(otherId).setRel(rel);
    }

    /** Moves the relationship into the level (see RelationshipAPI.setLevel). */
    public void setRelationship(String otherId, RepLevel level) {
        relationshipWith(otherId).setLevel(level);
    }

    public void adjustRelationship(String otherId, float delta) {
        RelationshipAPI r = relationshipWith(otherId);
        r.setRel(r.getRel() + delta);
    }

    /** The relationship with the player's faction. */
    public RelationshipAPI getRelToPlayer() {
        return relationshipWith("player");
    }

    // ---- people ----

    public PersonAPI createRandomPerson() {
        return createRandomPerson(FullName.Gender.ANY, new Random());
    }

    public PersonAPI createRandomPerson(Random random) {
        return createRandomPerson(FullName.Gender.ANY, random);
    }

    public PersonAPI createRandomPerson(FullName.Gender gender) {
        return createRandomPerson(gender, new Random());
    }

    /** A new person of this faction; ANY picks male or female. The names are drawn from the host's name list (empty where it has none). */
    public PersonAPI createRandomPerson(FullName.Gender gender, Random random) {
        if (gender == null || gender == FullName.Gender.ANY) gender = random.nextBoolean() ? FullName.Gender.MALE : FullName.Gender.FEMALE;
        String g = gender == FullName.Gender.FEMALE ? "f" : "m";
        return new PersonAPI(new FullName(pickName(g, "f", random), pickName(g, "l", random), gender), id);
    }

    private static String pickName(String gender, String usage, Random random) {
        JSONArray personNames;
        try {
            personNames = Global.getSettings().loadCSV(PERSON_NAMES);
        } catch (IOException e) {
            personNames = new JSONArray();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < personNames.length(); i++) {
            JSONObject row = personNames.getJSONObject(i);
            if (gender.equals(row.optString("gender")) && usage.equals(row.optString("usage"))) names.add(row.optString("name"));
        }
        return names.isEmpty() ? "" : names.get(random.nextInt(names.size()));
    }
}
