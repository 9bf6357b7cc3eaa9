/*
 * Keeps per-weapon penetration and reload settings and per-hull armor angles in three static maps.
 * init fills them from three settings CSVs, and the instance getters read them back. init loads
 * penetration rows, then armor angles, then reload rows. The two weapon loaders merge into one
 * CTBWeaponData per weapon id, and each sets only its own fields, so a weapon listed in both files
 * ends up with both sets. A repeated weapon id overwrites the earlier values, while a repeated
 * hull id keeps the first angles seen. The maps are static, so every instance sees and returns the
 * same live data.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DamageType;

import data.libs.CjyToolClass;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CTBWeaponDataPlugin {

    /**
     * Front-armor angle bounds keyed by hull id: Front holds the CSV "front" column and Back the
     * "back" column.
     */
    private static final Map<String, Float> Front = new HashMap<>();
    private static final Map<String, Float> Back = new HashMap<>();
    /**
     * One CTBWeaponData per weapon id, written by both the penetration loader and the reload
     * loader.
     */
    private static final Map<String, CTBWeaponData> WEAPON_DATA = new HashMap<>();

    private static final String Weapon_Penetration_CSV = "data/config/ctbsettings/ctb_penetration.csv";
    private static final String Weapon_Reload_CSV = "data/config/ctbsettings/ctb_reload.csv";
    private static final String Ship_Armor_CSV = "data/config/ctbsettings/ctb_armor_angle.csv";

    public void init() {
        // All three loads share one try block, so a failure in any CSV skips the ones after it and
        // keeps whatever was already loaded; the failure is only logged, without its exception.
        try {
            addPenetrationDataFromCSV(Weapon_Penetration_CSV, "CjyToyBox");
            addShipArmorDataFromCSV(Ship_Armor_CSV, "CjyToyBox");
            addWeaponReloadDataFromCSV(Weapon_Reload_CSV, "CjyToyBox");
        } catch (JSONException ex) {
            Global.getLogger(getClass()).error("Failed Init CTBWeaponDataPlugin");
        } catch (IOException ex) {
            Global.getLogger(getClass()).error("Failed Init CTBWeaponDataPlugin");
        }
    }

    /**
     * Returns the live static map rather than a copy, so changes made through it reach every
     * reader.
     */
    public Map<String, CTBWeaponData> getWeaponData() {
        return WEAPON_DATA;
    }

    /**
     * Creates the entry for weaponId if it is absent and otherwise updates it in place. Only the
     * penetration, damage, sound and burst fields are written, so reload values already set by
     * addReloadData survive.
     */
    public static void addWeaponPenetration(String weaponId, float penetration, float penetration_r, float ricochet, float HPDamage, float damage2, DamageType damage2Type, int burstSize, float fuse, float critical, String ricochetWeapon, float normal, int particle, String penetratedSound, String unpenetratedSound, String ricochetSound, boolean damage2Exp, Color damage2ExpColor, float damage2ExpSize, String damage2Sound) {

        CTBWeaponData weaponData;

        if (!WEAPON_DATA.containsKey(weaponId)) {
            weaponData = new CTBWeaponData();
            WEAPON_DATA.put(weaponId, weaponData);
        } else {//覆盖代替
            weaponData = WEAPON_DATA.get(weaponId);
        }
        weaponData.penetration = penetration;
        weaponData.penetration_r = penetration_r;
        weaponData.ricochet_angle = ricochet;

        weaponData.hp_damage = HPDamage;
        weaponData.damage2_type = damage2Type;
        weaponData.damage2 = damage2;
        weaponData.burst = burstSize;

        weaponData.fuse = fuse;
        weaponData.critical = critical;
        weaponData.ricochet_weapon = ricochetWeapon;
        weaponData.normalization = normal;
        weaponData.particle_num = particle;

        weaponData.penetratedSound = penetratedSound;
        weaponData.unpenetratedSound = unpenetratedSound;
        weaponData.ricochetSound = ricochetSound;

        weaponData.damage2Color = damage2ExpColor;
        weaponData.damage2Exp = damage2Exp;

        weaponData.damage2Size = damage2ExpSize;
        weaponData.damage2Sound = damage2Sound;
    }

    /**
     * Live static maps, shared by all instances, like getWeaponData.
     */
    public Map<String, Float> getFrontData() {
        return Front;
    }

    public Map<String, Float> getBackData() {
        return Back;
    }

    /**
     *
     * @param HullId          船体ID
     * @param front           正面装甲角上限
     * @param back            正面装甲角下限
     */
    public static void addArmorAngle(String HullId, float front, float back) {
        // Only the first angles recorded for a hull are kept, and later calls with the same hull
        // id change nothing; the weapon map behaves the other way and overwrites.
        if (!Front.containsKey(HullId)) {
            Front.put(HullId, front);
        }
        if (!Back.containsKey(HullId)) {
            Back.put(HullId, back);
        }
    }

    /**
     *
     * @param weaponId        武器的ID
     * @param rate            装填速度 装填时间 1 / rate 倒计时
     * @param size            弹药容量 0 为无限
     * @param pack             装填弹药量 每次重装填弹量
     * @param commodityId      是否需要商品 null 为不需要 商品ID
     * @param ETL             是否必须清空容量才能装填
     * @param storageSim      是否给敌人设定储备量 -1 为给敌无限
     */
    public static void addReloadData(String weaponId, float rate, int size, int pack, int storageSim, String commodityId, boolean ETL) {
        // A weapon with no entry yet gets the reload constructor, and its penetration fields keep
        // the class defaults until addWeaponPenetration fills them. An existing entry keeps its
        // penetration fields and has only the six reload fields replaced.
        if (!WEAPON_DATA.containsKey(weaponId)) {
            CTBWeaponData weaponData = new CTBWeaponData(rate, size, pack, storageSim, commodityId, ETL);
            WEAPON_DATA.put(weaponId, weaponData);
        } else {//覆盖代替
            CTBWeaponData weaponData = WEAPON_DATA.get(weaponId);
            weaponData.rate = rate;
            weaponData.size = size;
            weaponData.pack = pack;
            weaponData.storageSim = storageSim;
            weaponData.commodityId = commodityId;
            weaponData.emptyToReload = ETL;
        }
    }

    /**
     * 参见 data/config/ctbsettings/ctb_penetration.csv
     *
     * @param file           csv路径
     * @param modId           modID
     * @throws JSONException JSONException
     * @throws IOException   IOException
     */
    public static void addPenetrationDataFromCSV(String file, String modId)
            throws JSONException, IOException {

        JSONArray csv = Global.getSettings().loadCSV(file);
        for (int x = 0; x < csv.length(); x++) {
            String W_name = csv.getJSONObject(x).getString("weapon id");
            // Rows whose weapon id begins with "#" count as commented out and are skipped.
            if (W_name.startsWith("#")) {
                continue;
            }
            // Column keys must match the CSV headers exactly as spelled here. The integer columns
            // are widened to float when passed on, and a missing or malformed required column
            // throws JSONException, which ends this load and, through init, the loads after it.
            int W_pene = csv.getJSONObject(x).getInt("penetration");
            int R_pene = csv.getJSONObject(x).getInt("true penetrartin");
            int burst = csv.getJSONObject(x).getInt("burst size");
            int particle = csv.getJSONObject(x).getInt("particle num");
            double ricochet = csv.getJSONObject(x).getDouble("ricochet");
            double hpdamage = csv.getJSONObject(x).getDouble("hp damage mult");
            double damage2 = csv.getJSONObject(x).getDouble("damage2 mult");
            double fuse = csv.getJSONObject(x).getDouble("fuse");
            double critical = csv.getJSONObject(x).getDouble("critical chance");
            double normalization = csv.getJSONObject(x).getDouble("normalization");

            String typeString = csv.getJSONObject(x).getString("damage2 type");
            String ricochetWeapon = csv.getJSONObject(x).getString("ricochet weapon");

            boolean damage2Exp = CjyToolClass.getBoolean(csv.getJSONObject(x), "explosion when daname2", false, null);

            Color damage2Color = CjyToolClass.getColor(csv.getJSONObject(x), "damage2 exp color", Color.WHITE, null);

            float damage2Size = CjyToolClass.getFloat(csv.getJSONObject(x), "damage2 exp size", 0, null);
            String damage2Sound = CjyToolClass.getString(csv.getJSONObject(x), "damage2 exp sound", null);
            String penetratedSound = CjyToolClass.getString(csv.getJSONObject(x), "penetrated sound", null);
            // A null or empty sound name falls back to the same default that the matching
            // CTBWeaponData field carries.
            if (penetratedSound == null || penetratedSound.isEmpty()) {
                penetratedSound = "hit_solid";
            }
            String unpenetratedSound = CjyToolClass.getString(csv.getJSONObject(x), "unpene sound", null);
            if (unpenetratedSound == null || unpenetratedSound.isEmpty()) {
                unpenetratedSound = "hit_heavy";
            }
            String ricochetSound = CjyToolClass.getString(csv.getJSONObject(x), "ricochet sound", null);
            if (ricochetSound == null || ricochetSound.isEmpty()) {
                ricochetSound = "ctb_sound_ricochet";
            }
            // Matching is by substring, in the order shown, and HIGH_EXPLOSIVE is the result when
            // nothing matches. For example, "KINETIC" gives KINETIC, while a blank value or
            // "PHYSICAL" stays HIGH_EXPLOSIVE.
            DamageType type = DamageType.HIGH_EXPLOSIVE;
            if (typeString.contains("HIGH_EXPLOSIVE")) {
                type = DamageType.HIGH_EXPLOSIVE;
            } else if (typeString.contains("KINETIC")) {
                type = DamageType.KINETIC;
            } else if (typeString.contains("ENERGY")) {
                type = DamageType.ENERGY;
            } else if (typeString.contains("FRAGMENTATION")) {
                type = DamageType.FRAGMENTATION;
            }

            // The doubles are narrowed to float here. Each row creates or updates its weapon's
            // entry, so a later row with the same id replaces the earlier one's values.
            addWeaponPenetration(W_name, W_pene, R_pene, (float) ricochet, (float) hpdamage, (float) damage2, type, burst, (float) fuse, (float) critical, ricochetWeapon, (float) normalization, particle, penetratedSound, unpenetratedSound, ricochetSound, damage2Exp, damage2Color, damage2Size, damage2Sound);
        }

    }

    /**
     * 参见 data/config/ctbsettings/ctb_armor_angle.csv
     * @param file           csv路径
     * @param modId           modID
     * @throws JSONException JSONException
     * @throws IOException   IOException
     */
    public static void addShipArmorDataFromCSV(String file, String modId)
            throws JSONException, IOException {

        JSONArray csv = Global.getSettings().loadCSV(file);
        // Unlike the weapon loaders, this loop has no "#" skip, so every row is recorded,
        // including one whose hull id starts with "#". front and back are read as integers and
        // stored as floats.
        for (int x = 0; x < csv.length(); x++) {
            String ship_id = csv.getJSONObject(x).getString("hull id");
            int front = csv.getJSONObject(x).getInt("front");
            int back = csv.getJSONObject(x).getInt("back");
            addArmorAngle(ship_id, front, back);
        }

    }
    
    /**
     * 参见 data/config/ctbsettings/ctb_reload.csv
     * @param file           csv路径
     * @param modId           modID
     * @throws JSONException JSONException
     * @throws IOException   IOException
     */
    public static void addWeaponReloadDataFromCSV(String file, String modId)
            throws JSONException, IOException {

        JSONArray csv = Global.getSettings().loadCSV(file);
        for (int x = 0; x < csv.length(); x++) {
            String weaponid = csv.getJSONObject(x).getString("weapon id");
            if (weaponid.startsWith("#")) {
                continue;
            }
            // rate is read as a double and narrowed to float; as in the penetration loader, the
            // keys must match the CSV headers exactly.
            double rate = csv.getJSONObject(x).getDouble("reload rate");
            int size = csv.getJSONObject(x).getInt("reload size");
            int pack = csv.getJSONObject(x).getInt("reload pack");
            int storageSim = csv.getJSONObject(x).getInt("sotrage for enemy");
            boolean ETL = CjyToolClass.getBoolean(csv.getJSONObject(x), "empty to reload", false, null);
            // An empty commodity id is stored as null, which the addReloadData doc treats as
            // needing no commodity.
            String commodityId = csv.getJSONObject(x).getString("commodity id");
            if (commodityId.isEmpty()) {
                commodityId = null;
            }
            addReloadData(weaponid, (float) rate, size, pack, storageSim, commodityId, ETL);
        }

    }

    /**
     * Mutable holder for one weapon's reload and penetration settings. The field initializers are
     * the values that remain for anything neither loader sets, and the six-argument constructor
     * fills only the reload group.
     */
    public static class CTBWeaponData {

        //装填数据
        public float rate = 0f;
        public int size = 0;
        public int pack = 0;
        /**
         * Defaults to -1, which the addReloadData doc describes as an unlimited reserve for
         * enemies.
         */
        public int storageSim = -1;
        /**
         * Burst size is written by the penetration loader, not the reload one, although it sits
         * with the reload fields.
         */
        public int burst = 0;
        public boolean emptyToReload = false;
        public String commodityId;

        //穿透数据
        public float penetration = 0f;
        public float penetration_r = 0f;
        public float ricochet_angle = 60f;
        public float hp_damage = 0.5f;
        public float damage2 = 0.5f;
        public DamageType damage2_type = DamageType.HIGH_EXPLOSIVE;
        public float fuse = 0f;
        public float critical = 0f;
        public String ricochet_weapon = "ctb_cannon_Ricochet";
        public float normalization = 0f;
        public int particle_num = 0;
        public String penetratedSound = "hit_solid";
        public String ricochetSound = "ctb_sound_ricochet";
        public String unpenetratedSound = "hit_heavy";
        public boolean damage2Exp = false;
        /**
         * Stays null until addWeaponPenetration stores the colour it is given.
         */
        public Color damage2Color = null;
        public float damage2Size = 0f;
        public String damage2Sound = "";

        public CTBWeaponData(float rate, int size, int pack, int storageSim, String commodityId, boolean emptyToReload) {
            this.rate = rate;
            this.size = size;
            this.pack = pack;
            this.storageSim = storageSim;
            this.commodityId = commodityId;
            this.emptyToReload = emptyToReload;
        }

        /**
         * Used by addWeaponPenetration for weapons with no entry yet, so every reload field keeps
         * its default until addReloadData updates it.
         */
        public CTBWeaponData() {
        }

    };
}
