// Stand-in for the game's Misc: the shared random, colours, distances and angles, number formats, unique ids, entity marks (important, salvage special), terrain look-ups, debris fields and the tokens of a rule's parameters.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireBest;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Misc {
    public static Random random = new Random();

    /** Memory key of an entity's salvage special. */
    public static final String SALVAGE_SPECIAL_DATA = "$salvageSpecialData";
    /** Memory key set while a person or entity matters to a mission, and the key of the reasons it does. */
    public static final String IMPORTANT = "$missionImportant";
    public static final String IMPORTANT_REASONS = "$missionImportantReasons";
    /** Memory key, on the player, of the faction the player holds a commission with. */
    public static final String COMMISSION_FACTION = "$fcm_faction";
    /** Map units in a light year. */
    public static final float UNITS_PER_LIGHT_YEAR = 2000f;
    /** Star types that are pulsars. */
    public static final String PULSAR_TYPE = "star_neutron";

    // ---- colours ----

    public static Color getTextColor() {
        return Color.WHITE;
    }

    public static Color getHighlightColor() {
        return Color.YELLOW;
    }

    public static Color getGrayColor() {
        return Color.GRAY;
    }

    public static Color getPositiveHighlightColor() {
        return Color.GREEN;
    }

    public static Color getNegativeHighlightColor() {
        return Color.RED;
    }

    public static Color getStoryOptionColor() {
        return Color.ORANGE;
    }

    public static Color getBasePlayerColor() {
        return Color.CYAN;
    }

    public static Color getBrightPlayerColor() {
        return Color.CYAN.brighter();
    }

    public static Color getDarkPlayerColor() {
        return Color.CYAN.darker();
    }

    /** The colour with its alpha multiplied by the factor. */
    public static Color scaleAlpha(Color color, float factor) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, Math.round(color.getAlpha() * factor))));
    }

    /** The colour a fraction of the way from one colour to the other. */
    public static Color interpolateColor(Color from, Color to, float progress) {
        return new Color(Math.round(from.getRed() + (to.getRed() - from.getRed()) * progress),
                Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * progress),
                Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * progress),
                Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * progress));
    }

    // ---- geometry ----

    /** The nearest living enemy ship of at least the size within range of a point (counting its radius when asked), or null. */
    public static com.fs.starfarer.api.combat.ShipAPI findClosestShipEnemyOf(com.fs.starfarer.api.combat.ShipAPI ship, Vector2f loc,
            com.fs.starfarer.api.combat.ShipAPI.HullSize smallestToNote, float maxRange, boolean considerShipRadius) {
        com.fs.starfarer.api.combat.ShipAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (com.fs.starfarer.api.combat.ShipAPI s : Global.getCombatEngine().getShips()) {
            if (!s.isAlive() || s.getOwner() == ship.getOwner() || s.getOwner() > 1 || s.getHullSize().ordinal() < smallestToNote.ordinal()) continue;
            float d = getDistance(loc, s.getLocation()) - (considerShipRadius ? s.getCollisionRadius() : 0f);
            if (d <= maxRange && d < bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    public static float getDistance(Vector2f a, Vector2f b) {
        return Vector2f.sub(a, b, null).length();
    }

    public static float getDistanceSq(Vector2f a, Vector2f b) {
        return Vector2f.sub(a, b, null).lengthSquared();
    }

    /** The distance between two points of hyperspace, in light years. */
    public static float getDistanceLY(Vector2f a, Vector2f b) {
        return getDistance(a, b) / UNITS_PER_LIGHT_YEAR;
    }

    /** The distance between two entities' places in hyperspace, in light years. */
    public static float getDistanceLY(SectorEntityToken a, SectorEntityToken b) {
        return getDistanceLY(a.getLocationInHyperspace(), b.getLocationInHyperspace());
    }

    public static float getDistanceToPlayerLY(Vector2f locInHyper) {
        return getDistanceLY(Global.getSector().getPlayerFleet().getLocationInHyperspace(), locInHyper);
    }

    public static float getDistanceToPlayerLY(SectorEntityToken entity) {
        return getDistanceToPlayerLY(entity.getLocationInHyperspace());
    }

    /** The angle in [0, 360). */
    public static float normalizeAngle(float angle) {
        angle %= 360f;
        return angle < 0f ? angle + 360f : angle;
    }

    /** Whether the direction from one point to the other lies within the arc (degrees) centred on the direction. */
    public static boolean isInArc(float direction, float arc, Vector2f from, Vector2f to) {
        float toAngle = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        float diff = Math.abs(normalizeAngle(toAngle - direction + 180f) - 180f);
        return diff <= arc / 2f;
    }

    // ---- text ----

    public static String ucFirst(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The number with digit group separators, e.g. 12,345. */
    public static String getWithDGS(float value) {
        return new DecimalFormat("#,##0").format(Math.round(value));
    }

    /** "3" for 3, "3.5" for 3.46. */
    public static String getRoundedValueOneAfterDecimalIfNotWhole(float value) {
        float rounded = Math.round(value * 10f) / 10f;
        return rounded == (int) rounded ? String.valueOf((int) rounded) : String.valueOf(rounded);
    }

    /** A new id no other call gives. */
    public static String genUID() {
        return UUID.randomUUID().toString();
    }

    // ---- marks on people and entities ----

    public static void makeImportant(PersonAPI person, String reason) {
        makeImportant(person.getMemoryWithoutUpdate(), reason);
    }

    public static void makeImportant(SectorEntityToken entity, String reason) {
        makeImportant(entity.getMemoryWithoutUpdate(), reason);
    }

    /** Drops the reason; the mark goes with the last reason. */
    public static void makeUnimportant(PersonAPI person, String reason) {
        makeUnimportant(person.getMemoryWithoutUpdate(), reason);
    }

    public static void makeUnimportant(SectorEntityToken entity, String reason) {
        makeUnimportant(entity.getMemoryWithoutUpdate(), reason);
    }

    private static void makeImportant(MemoryAPI memory, String reason) {
        reasons(memory).add(reason);
        memory.set(IMPORTANT, true);
    }

    private static void makeUnimportant(MemoryAPI memory, String reason) {
        Set<String> reasons = reasons(memory);
        reasons.remove(reason);
        if (reasons.isEmpty()) memory.unset(IMPORTANT);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> reasons(MemoryAPI memory) {
        Set<String> reasons = (Set<String>) memory.get(IMPORTANT_REASONS);
        if (reasons == null) {
            reasons = new LinkedHashSet<>();
            memory.set(IMPORTANT_REASONS, reasons);
        }
        return reasons;
    }

    /** The special that salvaging the entity gives (a ShipRecoverySpecialData, ...). */
    public static void setSalvageSpecial(SectorEntityToken entity, Object data) {
        entity.getMemoryWithoutUpdate().set(SALVAGE_SPECIAL_DATA, data);
    }

    // ---- the campaign ----

    /** The faction the player holds a commission with, or null. */
    public static String getCommissionFactionId() {
        return Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getString(COMMISSION_FACTION);
    }

    /** The markets whose primary entity is in the location. */
    public static List<MarketAPI> getMarketsInLocation(LocationAPI location) {
        List<MarketAPI> out = new ArrayList<>();
        for (MarketAPI m : Global.getSector().getEconomy().getMarketsCopy()) {
            if (m.getPrimaryEntity() != null && m.getPrimaryEntity().getContainingLocation() == location) out.add(m);
        }
        return out;
    }

    /** The markets of the faction in the location. */
    public static List<MarketAPI> getMarketsInLocation(LocationAPI location, String factionId) {
        List<MarketAPI> out = new ArrayList<>();
        for (MarketAPI m : getMarketsInLocation(location)) if (factionId.equals(m.getFactionId())) out.add(m);
        return out;
    }

    /** The fleet's officers who are not mercenaries (post). */
    public static int getNumNonMercOfficers(CampaignFleetAPI fleet) {
        int n = 0;
        for (PersonAPI officer : fleet.getFleetData().getOfficersCopy()) {
            if (!Ranks.POST_MERCENARY.equals(officer.getPostId())) n++;
        }
        return n;
    }

    /** The members of the fleet's last snapshot (taken before its battle) that it no longer has. */
    public static List<FleetMemberAPI> getSnapshotMembersLost(CampaignFleetAPI fleet) {
        List<FleetMemberAPI> lost = new ArrayList<>(fleet.getFleetData().getSnapshot());
        lost.removeAll(fleet.getFleetData().getMembersListCopy());
        return lost;
    }

    /** Whether the system's star, or its second or third star, is a pulsar. */
    public static boolean hasPulsar(StarSystemAPI system) {
        for (PlanetAPI star : new PlanetAPI[]{system.getStar(), system.getSecondary(), system.getTertiary()}) {
            if (star != null && PULSAR_TYPE.equals(star.getTypeId())) return true;
        }
        return false;
    }

    /** The person-maker of an AI core (alpha_core, ...): a person of the faction who is that core. */
    public static AICoreOfficerPlugin getAICoreOfficerPlugin(String coreId) {
        return (aiCoreId, factionId, random) -> {
            PersonAPI person = new PersonAPI();
            person.setFaction(factionId);
            person.setAICoreId(aiCoreId);
            return person;
        };
    }

    /** A hull size as a number: a frigate 1, a destroyer 2, a cruiser 3, a capital ship 4; fighters and the rest 0. */
    public static int getSizeNum(ShipAPI.HullSize size) {
        switch (size) {
            case FRIGATE:
                return 1;
            case DESTROYER:
                return 2;
            case CRUISER:
                return 3;
            case CAPITAL_SHIP:
                return 4;
            default:
                return 0;
        }
    }

    /** Damage numbers show when the player's ship deals or takes the damage. */
    public static boolean shouldShowDamageFloaty(ShipAPI source, ShipAPI target) {
        ShipAPI player = Global.getCombatEngine().getPlayerShip();
        return player != null && (source == player || target == player);
    }

    // ---- terrain ----

    /** The terrain of hyperspace (its nebula). */
    public static CampaignTerrainAPI getHyperspaceTerrain() {
        for (SectorEntityToken e : Global.getSector().getHyperspace().getAllEntities()) {
            if (e instanceof CampaignTerrainAPI && ((CampaignTerrainAPI) e).getPlugin() instanceof HyperspaceTerrainPlugin) return (CampaignTerrainAPI) e;
        }
        return null;
    }

    /** The corona around the star, or null. */
    public static StarCoronaTerrainPlugin getCoronaFor(PlanetAPI star) {
        if (star == null || star.getContainingLocation() == null) return null;
        for (SectorEntityToken e : star.getContainingLocation().getAllEntities()) {
            if (e instanceof CampaignTerrainAPI && ((CampaignTerrainAPI) e).getPlugin() instanceof StarCoronaTerrainPlugin) {
                StarCoronaTerrainPlugin corona = (StarCoronaTerrainPlugin) ((CampaignTerrainAPI) e).getPlugin();
                if (corona.getParams().relatedEntity == star) return corona;
            }
        }
        return null;
    }

    /** A debris field terrain in the location, made from the params. */
    public static SectorEntityToken addDebrisField(LocationAPI location, DebrisFieldTerrainPlugin.DebrisFieldParams params, Random random) {
        return location.addTerrain("debris_field", params);
    }

    /**
     * A nebula terrain of the type, tilesWide by tilesHigh, centred at the point. The image that says which tiles are
     * nebula is not read (the stand-in has no images), so the terrain is only placed.
     */
    public static SectorEntityToken addNebulaFromPNG(String image, float centerX, float centerY, LocationAPI location, String category, String key,
                                                     int tilesWide, int tilesHigh, String terrainType, StarAge age) {
        SectorEntityToken nebula = location.addTerrain(terrainType, image);
        nebula.getLocation().set(centerX, centerY);
        return nebula;
    }

    /** Takes the entity out of its location (the fade is only drawn). */
    public static void fadeAndExpire(SectorEntityToken entity) {
        if (entity.getContainingLocation() != null) entity.getContainingLocation().removeEntity(entity);
    }

    /** One word of a rule command's parameters. */
    public static class Token {
        public final String string;

        public Token(String string) {
            this.string = string;
        }

        /** The word, a "quoted" word's text as it is, or for a "$variable" the value it names in the memory (see FireBest.value), as text. */
        public String getString(Map<String, MemoryAPI> memoryMap) {
            if (string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) return string.substring(1, string.length() - 1);
            if (!string.startsWith("$")) return string;
            Object v = FireBest.value(string, memoryMap);
            return v == null ? null : String.valueOf(v);
        }

        public float getFloat(Map<String, MemoryAPI> memoryMap) {
            return Float.parseFloat(getString(memoryMap));
        }

        public int getInt(Map<String, MemoryAPI> memoryMap) {
            return (int) getFloat(memoryMap);
        }

        public boolean getBoolean(Map<String, MemoryAPI> memoryMap) {
            return Boolean.parseBoolean(getString(memoryMap));
        }
    }
}
