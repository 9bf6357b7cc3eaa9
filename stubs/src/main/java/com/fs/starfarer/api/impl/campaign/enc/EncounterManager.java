// Stand-in for the game's EncounterManager: the encounter point types.
package com.fs.starfarer.api.impl.campaign.enc;

public class EncounterManager {
    public static final String EP_TYPE_OUTSIDE_SYSTEM = "ep_type_outside_system";
}
