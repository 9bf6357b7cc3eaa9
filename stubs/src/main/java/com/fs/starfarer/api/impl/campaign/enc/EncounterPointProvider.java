// Stand-in for the game's EncounterPointProvider: a listener that offers encounter points in a location.
package com.fs.starfarer.api.impl.campaign.enc;

import com.fs.starfarer.api.campaign.LocationAPI;

import java.util.List;

public interface EncounterPointProvider {
    /** The points in the location; null or empty when there are none. */
    List<EncounterPoint> generateEncounterPoints(LocationAPI where);
}
