// Stand-in for the game's market: size, faction, the entities it sits on, its conditions, submarkets, people and admin, its industries (created from data/campaign/industries.csv) and construction queue, its commodities, tariff, accessibility and hazard.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.CommDirectoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.impl.campaign.econ.impl.ConstructionQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarketAPI {
    /** How much of the market's survey is known. */
    /** Whether the player deals with the market in person or from afar. */
    public enum MarketInteractionMode {
        LOCAL, REMOTE
    }

    public enum SurveyLevel {
        FULL
    }

    /** The hazard rating of a market whose conditions change nothing (100%). */
    public static final float BASE_HAZARD = 1f;
    private final String id, name;
    private final int size;
    private final List<Industry> industries = new ArrayList<>();
    private final Map<String, CommodityOnMarketAPI> commodities = new LinkedHashMap<>();
    private final List<PersonAPI> people = new ArrayList<>();
    private final CommDirectoryAPI commDirectory = new CommDirectoryAPI();
    private String factionId;
    private SectorEntityToken primaryEntity;
    private boolean hidden;
    private final List<MarketConditionAPI> conditions = new ArrayList<>();
    private final Map<String, SubmarketAPI> submarkets = new LinkedHashMap<>();
    private final Set<SectorEntityToken> connectedEntities = new LinkedHashSet<>();
    private final ConstructionQueue constructionQueue = new ConstructionQueue();
    private final MutableStat tariff = new MutableStat(0f);
    private final StatBonus accessibilityMod = new StatBonus();
    private final MutableStat hazard = new MutableStat(BASE_HAZARD);
    private PersonAPI admin;
    private boolean planetConditionMarketOnly;

    /** Host side: see FactoryAPI.createMarket. */
    public MarketAPI(String id, String name, int size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getFactionId() {
        return factionId;
    }

    public void setFactionId(String factionId) {
        this.factionId = factionId;
    }

    /** The sector's faction of its faction id (none: neutral). */
    public FactionAPI getFaction() {
        return Global.getSector().getFaction(factionId == null ? "neutral" : factionId);
    }

    public SectorEntityToken getPrimaryEntity() {
        return primaryEntity;
    }

    /** The primary entity when it is a planet, else null. */
    public PlanetAPI getPlanetEntity() {
        return primaryEntity instanceof PlanetAPI ? (PlanetAPI) primaryEntity : null;
    }

    /** The entity the market sits on; it is one of its connected entities too. */
    public void setPrimaryEntity(SectorEntityToken entity) {
        primaryEntity = entity;
        if (entity != null) connectedEntities.add(entity);
    }

    /** The entities the market covers (its primary entity and any added). */
    public Set<SectorEntityToken> getConnectedEntities() {
        return connectedEntities;
    }

    public LocationAPI getContainingLocation() {
        return primaryEntity == null ? null : primaryEntity.getContainingLocation();
    }

    public StarSystemAPI getStarSystem() {
        return primaryEntity == null ? null : primaryEntity.getStarSystem();
    }

    public Vector2f getLocationInHyperspace() {
        return primaryEntity == null ? null : primaryEntity.getLocationInHyperspace();
    }

    public void addTag(String tag) {
    }

    public void setSurveyLevel(SurveyLevel level) {
    }

    public void setFreePort(boolean freePort) {
    }

    public void setPlayerOwned(boolean playerOwned) {
    }

    /** A market that only carries a planet's conditions (nobody lives there). */
    public boolean isPlanetConditionMarketOnly() {
        return planetConditionMarketOnly;
    }

    public void setPlanetConditionMarketOnly(boolean only) {
        planetConditionMarketOnly = only;
    }

    /** The tariff on trade, a fraction. */
    public MutableStat getTariff() {
        return tariff;
    }

    public StatBonus getAccessibilityMod() {
        return accessibilityMod;
    }

    /** The hazard rating as a stat (BASE_HAZARD plus what modifies it). */
    public MutableStat getHazard() {
        return hazard;
    }

    public float getHazardValue() {
        return hazard.getModifiedValue();
    }

    // ---- conditions ----

    /** Adds the condition, with the plugin its data/campaign/market_conditions.csv row names (applied at the next economy tick); returns its token (its id). */
    public String addCondition(String conditionId) {
        conditions.add(new MarketConditionAPI(conditionId, this));
        return conditionId;
    }

    /** Removes one condition of that id, its plugin's effects taken off. */
    public void removeCondition(String conditionId) {
        for (MarketConditionAPI c : conditions) {
            if (c.getId().equals(conditionId)) {
                conditions.remove(c);
                if (c.getPlugin() != null) c.getPlugin().unapply(c.getIdForPluginModifications());
                return;
            }
        }
    }

    /** The first condition of that id, or null. */
    public MarketConditionAPI getCondition(String conditionId) {
        for (MarketConditionAPI c : conditions) if (c.getId().equals(conditionId)) return c;
        return null;
    }

    public boolean hasCondition(String conditionId) {
        for (MarketConditionAPI c : conditions) if (c.getId().equals(conditionId)) return true;
        return false;
    }

    public List<MarketConditionAPI> getConditions() {
        return new ArrayList<>(conditions);
    }

    /** Every condition's plugin takes its effects off and puts them back on. */
    public void reapplyConditions() {
        for (MarketConditionAPI c : getConditions()) if (c.getPlugin() != null) c.getPlugin().unapply(c.getIdForPluginModifications());
        for (MarketConditionAPI c : getConditions()) if (c.getPlugin() != null) c.getPlugin().apply(c.getIdForPluginModifications());
    }

    /** Host side: one campaign frame (from the economy, or from its planet when condition-only); the industries and the conditions' and submarkets' plugins advance. */
    public void advance(float amount) {
        for (Industry i : getIndustries()) i.advance(amount);
        for (MarketConditionAPI c : getConditions()) if (c.getPlugin() != null) c.getPlugin().advance(amount);
        for (SubmarketAPI s : new ArrayList<>(submarkets.values())) if (s.getPlugin() != null) s.getPlugin().advance(amount);
    }

    /** Host side: a submarket's stock is updated each economy day, as before the player's visit (the stand-in has no trade screen). */
    void updateSubmarketStock() {
        for (SubmarketAPI s : new ArrayList<>(submarkets.values())) if (s.getPlugin() != null) s.getPlugin().updateCargoPrePlayerInteraction();
    }

    private final MutableMarketStatsAPI stats = new MutableMarketStatsAPI();
    private final MutableStat stability = new MutableStat(0f);

    /** The market's named stats and bonuses. */
    public MutableMarketStatsAPI getStats() {
        return stats;
    }

    /** Stability, 0 to 10. */
    public float getStabilityValue() {
        return Math.max(0f, Math.min(10f, stability.getModifiedValue()));
    }

    // ---- submarkets ----

    /** Adds the submarket of data/campaign/submarkets.csv with that id (once). */
    public void addSubmarket(String specId) {
        if (submarkets.containsKey(specId)) return;
        for (SubmarketSpecAPI spec : Global.getSettings().getAllSubmarketSpecs()) {
            if (spec.getId().equals(specId)) {
                submarkets.put(specId, new SubmarketAPI(spec, this));
                return;
            }
        }
        throw new RuntimeException("no submarket " + specId);
    }

    public SubmarketAPI getSubmarket(String specId) {
        return submarkets.get(specId);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public List<PersonAPI> getPeopleCopy() {
        return new ArrayList<>(people);
    }

    /** The person joins the market's people (once). */
    public void addPerson(PersonAPI person) {
        if (!people.contains(person)) people.add(person);
    }

    public PersonAPI getAdmin() {
        return admin;
    }

    public void setAdmin(PersonAPI admin) {
        this.admin = admin;
    }

    public void removePerson(PersonAPI person) {
        people.remove(person);
    }

    public CommDirectoryAPI getCommDirectory() {
        return commDirectory;
    }

    /** Adds the industry of that id: an instance of the plugin class its industries.csv row names. */
    public void addIndustry(String industryId) {
        try {
            JSONArray rows = Global.getSettings().getMergedSpreadsheetDataForMod("id", "data/campaign/industries.csv", null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!row.getString("id").equals(industryId)) continue;
                Industry industry = (Industry) Global.getSettings().newInstance(row.getString("plugin"));
                industry.init(industryId, this);
                industries.add(industry);
                return;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new RuntimeException("no industry " + industryId);
    }

    /** Takes the industry of that id out, telling it why. */
    public void removeIndustry(String industryId, MarketInteractionMode mode, boolean forUpgrade) {
        Industry industry = getIndustry(industryId);
        if (industry == null) return;
        industries.remove(industry);
        industry.notifyBeingRemoved(mode, forUpgrade);
    }

    public Industry getIndustry(String industryId) {
        for (Industry i : industries) if (i.getId().equals(industryId)) return i;
        return null;
    }

    public boolean hasIndustry(String industryId) {
        return getIndustry(industryId) != null;
    }

    public List<Industry> getIndustries() {
        return new ArrayList<>(industries);
    }

    /** Industries waiting to be built. */
    public ConstructionQueue getConstructionQueue() {
        return constructionQueue;
    }

    public CommodityOnMarketAPI getCommodityData(String commodityId) {
        return commodities.computeIfAbsent(commodityId, CommodityOnMarketAPI::new);
    }

    /** The commodities the market has data of. */
    public List<CommodityOnMarketAPI> getAllCommodities() {
        return new ArrayList<>(commodities.values());
    }

    /** Every industry's effects taken off and put back on. */
    public void reapplyIndustries() {
        for (Industry i : industries) i.unapply();
        for (Industry i : industries) i.apply();
    }

    /** Host side: what the market's industries make now, by commodity. */
    Map<String, Integer> getSupplies() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Industry i : industries) {
            for (MutableCommodityQuantity q : i.getAllSupply()) out.merge(q.getCommodityId(), Math.max(0, (int) q.getQuantity().getModifiedValue()), Integer::sum);
        }
        return out;
    }

    /** Host side: each commodity the industries trade is available up to what the economy offers of it. */
    void setAvailable(Map<String, Integer> offered) {
        for (Industry i : industries) {
            for (MutableCommodityQuantity q : i.getAllDemand()) getCommodityData(q.getCommodityId());
            for (MutableCommodityQuantity q : i.getAllSupply()) getCommodityData(q.getCommodityId());
        }
        for (CommodityOnMarketAPI c : commodities.values()) c.setAvailable(offered.getOrDefault(c.getId(), 0));
        for (CommodityOnMarketAPI c : commodities.values()) {
            float total = 0f;
            for (Industry i : industries) for (MutableCommodityQuantity q : i.getAllDemand()) if (q.getCommodityId().equals(c.getId())) total += Math.max(0f, q.getQuantity().getModifiedValue());
            c.getDemand().getDemand().setBaseValue(total);
        }
    }
}
