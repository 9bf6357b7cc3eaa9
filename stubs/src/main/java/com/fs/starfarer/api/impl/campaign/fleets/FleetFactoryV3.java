// Stand-in for the game's fleet factory: a fleet of the faction, with the ships asked for and others drawn at random from the faction's variants until their fleet points (ship_data.csv "fleet pts") reach the combat points, each named from the faction's ship names.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Random;

public class FleetFactoryV3 {
    /** The ships to add first, then ones drawn at random from the faction's variants until their fleet points reach the combat points, at most maxNumShips in all. */
    public static CampaignFleetAPI createFleet(FleetParamsV3 params) {
        CampaignFleetAPI fleet = createEmptyFleet(params.factionId, params.fleetType, null);
        Random random = params.random != null ? params.random : Misc.random;
        int max = params.maxNumShips != null ? params.maxNumShips : Integer.MAX_VALUE;
        if (params.addShips != null) {
            for (String variantId : params.addShips) {
                if (fleet.getFleetData().getMembersListCopy().size() >= max) break;
                fleet.getFleetData().addFleetMember(variantId);
            }
        }
        List<String> variants = Global.getSector().getFaction(params.factionId).getVariants();
        float points = 0f;
        while (!variants.isEmpty() && points < params.combatPts && fleet.getFleetData().getMembersListCopy().size() < max) {
            FleetMemberAPI member = fleet.getFleetData().addFleetMember(variants.get(random.nextInt(variants.size())));
            points += Math.max(1f, fleetPoints(member.getVariant().getHullSpec().getHullId()));
        }
        fleet.getFleetData().sort();
        List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
        if (!members.isEmpty()) members.get(0).setFlagship(true);
        return fleet;
    }

    /** A fleet of the faction with no ships. */
    public static CampaignFleetAPI createEmptyFleet(String factionId, String fleetType, MarketAPI market) {
        return new CampaignFleetAPI(factionId, fleetType);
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
