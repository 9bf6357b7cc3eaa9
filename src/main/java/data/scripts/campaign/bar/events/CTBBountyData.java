package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.List;

/**
 * One bar-mission bounty: its texts, intel tags, icon, target system and faction and the spawn
 * actions, plus the target and the fleet that CTBBarMissionIntel spawned for it.
 */
public class CTBBountyData {
    /** 0 the active title, 1 the ended title, 2 the description, 3 the text after the system name. */
    private final List<String> names;
    private final List<String> intelTags;
    /** Sprite category and id of the intel icon. */
    private final List<String> icon;
    private final String targetFaction;
    private final List<CTBObjSpawnActionData> spawners;
    private StarSystemAPI targetSystem;
    private SectorEntityToken missionTarget = null;
    private CampaignFleetAPI missionFleet = null;

    public CTBBountyData(List<String> names, List<String> intelTags, StarSystemAPI targetSystem, String targetFaction,
            List<String> icon, List<CTBObjSpawnActionData> spawners) {
        this.names = names;
        this.intelTags = intelTags;
        this.targetSystem = targetSystem;
        this.targetFaction = targetFaction;
        this.icon = icon;
        this.spawners = spawners;
    }

    public List<String> getNames() {
        return names;
    }

    public List<String> getIntelTags() {
        return intelTags;
    }

    /** The icon's sprite, from its category and id. */
    public String getIcon() {
        return Global.getSettings().getSpriteName(icon.get(0), icon.get(1));
    }

    public List<CTBObjSpawnActionData> getSpawners() {
        return spawners;
    }

    public String getTargetFaction() {
        return targetFaction;
    }

    public StarSystemAPI getTargetSystem() {
        return targetSystem;
    }

    public void setTargetSystem(StarSystemAPI targetSystem) {
        this.targetSystem = targetSystem;
    }

    public SectorEntityToken getMissionTarget() {
        return missionTarget;
    }

    public void setMissionTarget(SectorEntityToken missionTarget) {
        this.missionTarget = missionTarget;
    }

    public CampaignFleetAPI getMissionFleet() {
        return missionFleet;
    }

    public void setMissionFleet(CampaignFleetAPI missionFleet) {
        this.missionFleet = missionFleet;
    }
}
