// Stand-in for the game's fleet factory: a fleet of the faction, its ships drawn at random from the faction's variants until their fleet points (ship_data.csv "fleet pts") reach the combat points.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.util.Misc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

public class FleetFactoryV3 {
    public static CampaignFleetAPI createFleet(FleetParamsV3 params) {
        CampaignFleetAPI fleet = new CampaignFleetAPI(params.factionId, params.fleetType);
        List<String> variants = Global.getSector().getFaction(params.factionId).getVariants();
        float points = 0f;
        while (!variants.isEmpty() && points < params.combatPts) {
            FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variants.get(Misc.random.nextInt(variants.size())));
            fleet.getFleetData().addFleetMember(member);
            points += Math.max(1f, fleetPoints(member.getVariant().getHullSpec().getHullId()));
        }
        fleet.getFleetData().sort();
        List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
        if (!members.isEmpty()) members.get(0).setFlagship(true);
        return fleet;
    }

    private static float fleetPoints(String hullId) {
        try {
            JSONArray rows = Global.getSettings().getMergedSpreadsheetDataForMod("id", "data/hulls/ship_data.csv", null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (row.getString("id").equals(hullId)) return (float) row.optDouble("fleet pts", 0);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return 0f;
    }
}
