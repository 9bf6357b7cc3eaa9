// Stand-in for the game's settings: reads the host's data (classpath) and the mod's data (its folder), and hands out specs, sprites and settings.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.FactionSpecAPI;
import com.fs.starfarer.api.campaign.PlanetSpecAPI;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionSpecAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketSpecAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.procgen.PlanetGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.StarGenDataSpec;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.IndustrySpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.combat.entities.Ship;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsAPI {
    private final File modDir;
    private final ModManagerAPI modManager = new ModManagerAPI();
    private final Map<String, Object> specs = new HashMap<>();
    private JSONObject settings;

    /** Host side: modDir is the mod's folder, the one that holds mod_info.json and data/. */
    public SettingsAPI(File modDir) {
        this.modDir = modDir;
    }

    /** Host side: an instance of a class that a data file or mod_info.json names (a plugin, script or effect); null where none is named. */
    public Object newInstance(String className) {
        if (className == null || className.isEmpty()) return null;
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The host's own pilot for the ship, with that config. */
    public ShipAIPlugin createDefaultShipAI(ShipAPI ship, ShipAIConfig config) {
        return new Ship.BasicShipAI(ship) {
            @Override
            public ShipAIConfig getConfig() {
                return config;
            }
        };
    }

    public ModManagerAPI getModManager() {
        return modManager;
    }

    /** The stand-in never runs in dev mode. */
    public boolean isDevMode() {
        return false;
    }

    // ---- files ----

    /** Every copy of a data file: the host's own first, then the mod's. */
    private List<String> readAll(String path) {
        List<String> out = new ArrayList<>();
        try (InputStream in = SettingsAPI.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) out.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            File f = new File(modDir, path);
            if (f.isFile()) out.add(Files.readString(f.toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    private String readLast(String path) throws IOException {
        List<String> all = readAll(path);
        if (all.isEmpty()) throw new IOException("no file " + path);
        return all.get(all.size() - 1);
    }

    public JSONObject loadJSON(String path) throws IOException, JSONException {
        return new JSONObject(readLast(path));
    }

    /** The host's and the mod's copies merged: objects key by key, arrays appended. */
    public JSONObject getMergedJSON(String path) throws IOException, JSONException {
        JSONObject out = new JSONObject();
        for (String text : readAll(path)) merge(out, new JSONObject(text));
        return out;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (String key : from.keySet()) {
            Object v = from.get(key), old = into.opt(key);
            if (v instanceof JSONObject && old instanceof JSONObject) merge((JSONObject) old, (JSONObject) v);
            else if (v instanceof JSONArray && old instanceof JSONArray) ((JSONArray) v).forEach(((JSONArray) old)::put);
            else into.put(key, v);
        }
    }

    public JSONArray loadCSV(String path) throws IOException, JSONException {
        return parseCSV(readLast(path));
    }

    /** Rows of every copy of the sheet, a later row replacing an earlier one with the same id. */
    public JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String masterMod) throws IOException, JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        List<String> all = readAll(path);
        if (all.isEmpty()) throw new IOException("no file " + path);
        for (String text : all) {
            JSONArray sheet = parseCSV(text);
            for (int i = 0; i < sheet.length(); i++) {
                JSONObject row = sheet.getJSONObject(i);
                String id = row.optString(idColumn);
                rows.put(id.isEmpty() ? "#" + rows.size() : id, row);
            }
        }
        return new JSONArray(rows.values());
    }

    /** CSV with a header row, quoted fields and "" escapes; lines starting with # are skipped. */
    private static JSONArray parseCSV(String text) {
        List<List<String>> lines = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') cell.append(text.charAt(++i));
                else if (c == '"') quoted = false;
                else cell.append(c);
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n') {
                row.add(cell.toString());
                cell.setLength(0);
                lines.add(row);
                row = new ArrayList<>();
            } else if (c != '\r') {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            lines.add(row);
        }
        JSONArray out = new JSONArray();
        if (lines.isEmpty()) return out;
        List<String> head = lines.get(0);
        for (List<String> line : lines.subList(1, lines.size())) {
            if (line.isEmpty() || line.get(0).startsWith("#") || String.join("", line).isBlank()) continue;
            JSONObject o = new JSONObject();
            for (int i = 0; i < head.size(); i++) o.put(head.get(i), i < line.size() ? line.get(i) : "");
            out.put(o);
        }
        return out;
    }

    // ---- settings.json and strings.json ----

    private JSONObject settings() {
        if (settings == null) {
            try {
                settings = getMergedJSON("data/config/settings.json");
            } catch (IOException | JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return settings;
    }

    public int getInt(String key) {
        return settings().getInt(key);
    }

    public float getFloat(String key) {
        return (float) settings().getDouble(key);
    }

    /** A colour of settings.json, given as [r, g, b, a]. */
    public java.awt.Color getColor(String key) {
        JSONArray c = settings().getJSONArray(key);
        return new java.awt.Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return settings().getJSONObject(key);
    }

    private JSONObject strings;

    /** A text of data/strings/strings.json by category and id. */
    public String getString(String category, String id) {
        if (strings == null) {
            try {
                strings = getMergedJSON("data/strings/strings.json");
            } catch (IOException | JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return strings.getJSONObject(category).getString(id);
    }

    // ---- specs ----

    /** Rows of a spec sheet by id, read once. */
    private Map<String, JSONObject> sheet(String path) {
        @SuppressWarnings("unchecked")
        Map<String, JSONObject> rows = (Map<String, JSONObject>) specs.get(path);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            try {
                JSONArray all = getMergedSpreadsheetDataForMod("id", path, null);
                for (int i = 0; i < all.length(); i++) rows.put(all.getJSONObject(i).getString("id"), all.getJSONObject(i));
            } catch (IOException e) {
                // no such sheet anywhere: no specs of that kind
            }
            specs.put(path, rows);
        }
        return rows;
    }

    /** The optional JSON file of one spec (data/hulls/ID.ship, data/weapons/ID.wpn, ...), or an empty object. */
    private JSONObject specFile(String path) {
        List<String> all = readAll(path);
        return all.isEmpty() ? new JSONObject() : new JSONObject(all.get(all.size() - 1));
    }

    private <T> T spec(String key, java.util.function.Supplier<T> make) {
        @SuppressWarnings("unchecked")
        T s = (T) specs.get(key);
        if (s == null) {
            s = make.get();
            if (s != null) specs.put(key, s);
        }
        return s;
    }

    public ShipHullSpecAPI getHullSpec(String id) {
        return spec("hull:" + id, () -> {
            JSONObject row = sheet("data/hulls/ship_data.csv").get(id);
            return row == null ? null : new ShipHullSpecAPI(row, specFile("data/hulls/" + id + ".ship"));
        });
    }

    public HullModSpecAPI getHullModSpec(String id) {
        return spec("hullmod:" + id, () -> {
            JSONObject row = sheet("data/hullmods/hull_mods.csv").get(id);
            return row == null ? null : new HullModSpecAPI(row);
        });
    }

    public WeaponSpecAPI getWeaponSpec(String id) {
        return spec("weapon:" + id, () -> {
            JSONObject row = sheet("data/weapons/weapon_data.csv").get(id);
            if (row == null) throw new RuntimeException("no weapon " + id);
            JSONObject wpn = specFile("data/weapons/" + id + ".wpn");
            return new WeaponSpecAPI(row, wpn, specFile("data/weapons/proj/" + wpn.optString("projectileSpecId", id) + ".proj"));
        });
    }

    /** Host side: the row of a ship system in data/shipsystems/ship_systems.csv, or null. */
    public JSONObject getShipSystemRow(String id) {
        return sheet("data/shipsystems/ship_systems.csv").get(id);
    }

    /** A variant file's, or a hull's empty variant, HULLID_Hull. */
    public boolean doesVariantExist(String id) {
        return !readAll("data/variants/" + id + ".variant").isEmpty() || id.endsWith("_Hull") && getHullSpec(id.substring(0, id.length() - 5)) != null;
    }

    /** A fresh copy of the stock variant (every hull has its empty HULLID_Hull); null when there is none. */
    public ShipVariantAPI getVariant(String id) {
        if (!readAll("data/variants/" + id + ".variant").isEmpty()) return new ShipVariantAPI(specFile("data/variants/" + id + ".variant"));
        if (!doesVariantExist(id)) return null;
        return new ShipVariantAPI(new JSONObject().put("variantId", id).put("hullId", id.substring(0, id.length() - 5)));
    }

    public String getGameVersion() {
        return settings().optString("gameVersion", "");
    }

    public SpriteAPI getSprite(String file) {
        return new SpriteAPI(file);
    }

    public String getSpriteName(String category, String id) {
        return settings().getJSONObject("graphics").getJSONObject(category).getString(id);
    }

    public SpriteAPI getSprite(String category, String id) {
        return getSprite(getSpriteName(category, id));
    }

    /** A row's spec of the sheet, made once by the maker; null when the sheet has no such row. */
    private <T> T rowSpec(String kind, String path, String id, java.util.function.Function<JSONObject, T> make) {
        return spec(kind + ":" + id, () -> {
            JSONObject row = sheet(path).get(id);
            return row == null ? null : make.apply(row);
        });
    }

    public CommoditySpecAPI getCommoditySpec(String id) {
        return rowSpec("commodity", "data/campaign/commodities.csv", id, CommoditySpecAPI::new);
    }

    public SpecialItemSpecAPI getSpecialItemSpec(String id) {
        return rowSpec("item", "data/campaign/special_items.csv", id, SpecialItemSpecAPI::new);
    }

    public IndustrySpecAPI getIndustrySpec(String id) {
        return rowSpec("industry", "data/campaign/industries.csv", id, IndustrySpecAPI::new);
    }

    public MarketConditionSpecAPI getMarketConditionSpec(String id) {
        return rowSpec("condition", "data/campaign/market_conditions.csv", id, MarketConditionSpecAPI::new);
    }

    public SkillSpecAPI getSkillSpec(String id) {
        return rowSpec("skill", "data/characters/skills/skill_data.csv", id, SkillSpecAPI::new);
    }

    public com.fs.starfarer.api.loading.AbilitySpecAPI getAbilitySpec(String id) {
        return rowSpec("ability", "data/campaign/abilities.csv", id, com.fs.starfarer.api.loading.AbilitySpecAPI::new);
    }

    public FighterWingSpecAPI getFighterWingSpec(String id) {
        return rowSpec("wing", "data/hulls/wing_data.csv", id, FighterWingSpecAPI::new);
    }

    /** The faction's data/world/factions/ID.faction; null when there is none. */
    public FactionSpecAPI getFactionSpec(String id) {
        return spec("faction:" + id, () -> {
            List<String> all = readAll("data/world/factions/" + id + ".faction");
            return all.isEmpty() ? null : new FactionSpecAPI(new JSONObject(all.get(all.size() - 1)));
        });
    }

    /** Every submarket of data/campaign/submarkets.csv. */
    public List<SubmarketSpecAPI> getAllSubmarketSpecs() {
        List<SubmarketSpecAPI> out = new ArrayList<>();
        for (String id : sheet("data/campaign/submarkets.csv").keySet()) out.add(rowSpec("submarket", "data/campaign/submarkets.csv", id, SubmarketSpecAPI::new));
        return out;
    }

    /** Every commodity of data/campaign/commodities.csv. */
    public List<CommoditySpecAPI> getAllCommoditySpecs() {
        List<CommoditySpecAPI> out = new ArrayList<>();
        for (String id : sheet("data/campaign/commodities.csv").keySet()) out.add(getCommoditySpec(id));
        return out;
    }

    /** Every special item of data/campaign/special_items.csv. */
    public List<SpecialItemSpecAPI> getAllSpecialItemSpecs() {
        List<SpecialItemSpecAPI> out = new ArrayList<>();
        for (String id : sheet("data/campaign/special_items.csv").keySet()) out.add(getSpecialItemSpec(id));
        return out;
    }

    /** Every weapon of data/weapons/weapon_data.csv. */
    public List<WeaponSpecAPI> getAllWeaponSpecs() {
        List<WeaponSpecAPI> out = new ArrayList<>();
        for (String id : sheet("data/weapons/weapon_data.csv").keySet()) out.add(getWeaponSpec(id));
        return out;
    }

    /** Every planet type of data/config/planets.json. */
    public List<PlanetSpecAPI> getAllPlanetSpecs() {
        JSONObject planets;
        try {
            planets = getMergedJSON("data/config/planets.json");
        } catch (IOException e) {
            planets = new JSONObject();
        }
        List<PlanetSpecAPI> out = new ArrayList<>();
        for (String type : planets.keySet()) out.add(new PlanetSpecAPI(type, planets.optJSONObject(type)));
        return out;
    }

    /** The sheet each generation spec class is read from. */
    private static final Map<Class<?>, String> SPEC_SHEETS = Map.of(
            StarGenDataSpec.class, "data/campaign/procgen/star_gen_data.csv",
            PlanetGenDataSpec.class, "data/campaign/procgen/planet_gen_data.csv");

    /** A spec of the class by id (the class is made from its row); when there is none, null if asked for, else an error. */
    public <T> T getSpec(Class<T> specClass, String id, boolean nullOnNotFound) {
        String path = SPEC_SHEETS.get(specClass);
        T spec = path == null ? null : rowSpec(specClass.getSimpleName(), path, id, row -> {
            try {
                return specClass.getConstructor(JSONObject.class).newInstance(row);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        if (spec == null && !nullOnNotFound) throw new RuntimeException("no " + specClass.getSimpleName() + " " + id);
        return spec;
    }

    private final Map<String, Object> plugins = new HashMap<>();

    /** The one instance of a plugin named in settings.json "plugins"; null when it names none. */
    public Object getPlugin(String id) {
        return plugins.computeIfAbsent(id, k -> {
            JSONObject named = settings().optJSONObject("plugins");
            return named == null ? null : newInstance(named.optString(k, null));
        });
    }

    /** The stand-in's screen is a plain 1920 by 1080. */
    public float getScreenWidth() {
        return 1920f;
    }

    /** The mouse pointer on screen, in pixels from the lower left; with no mouse here it stays at the corner. */
    public float getMouseX() {
        return 0f;
    }

    public float getMouseY() {
        return 0f;
    }

    /** Textures are not drawn, so there is nothing to load. */
    public void loadTexture(String file) throws IOException {
    }
}
