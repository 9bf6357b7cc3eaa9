// Stand-in for the game's market: size, faction, the entity it sits on, its people, its industries (created from data/campaign/industries.csv) and its commodities.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.CommDirectoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketAPI {
    private final String id, name;
    private final int size;
    private final List<Industry> industries = new ArrayList<>();
    private final Map<String, CommodityOnMarketAPI> commodities = new LinkedHashMap<>();
    private final List<PersonAPI> people = new ArrayList<>();
    private final CommDirectoryAPI commDirectory = new CommDirectoryAPI();
    private String factionId;
    private SectorEntityToken primaryEntity;
    private boolean hidden;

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

    public SectorEntityToken getPrimaryEntity() {
        return primaryEntity;
    }

    public void setPrimaryEntity(SectorEntityToken entity) {
        primaryEntity = entity;
    }

    public LocationAPI getContainingLocation() {
        return primaryEntity == null ? null : primaryEntity.getContainingLocation();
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

    public Industry getIndustry(String industryId) {
        for (Industry i : industries) if (i.getId().equals(industryId)) return i;
        return null;
    }

    public CommodityOnMarketAPI getCommodityData(String commodityId) {
        return commodities.computeIfAbsent(commodityId, CommodityOnMarketAPI::new);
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
    }
}
