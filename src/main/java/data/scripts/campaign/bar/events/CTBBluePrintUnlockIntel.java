/*
 * Builds the intel entry that announces the unsealed blueprint. Its list line, description title
 * and panel text all come from CTBObjRunner's text manager. The description shows the bullet
 * points first, then the icon, then the unlock text. On the map, the entry points at the player
 * fleet.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.everyframe.CTBObjRunner;

import java.util.List;

/**
 * The notice that the sealed blueprint is unsealed ("$CTB_BpUnlockKey" set in "$CTB_BluePrintData"),
 * posted by CTBBluePrintLockedIntel when its time is up. It ends after the usual delay and then
 * stops running as a script, as the locked intel does.
 */
public class CTBBluePrintUnlockIntel extends BaseIntelPlugin
{
    public CTBBluePrintUnlockIntel()
    {
        super();
        // Called in the constructor so the ending countdown starts as soon as the notice exists,
        // with no further call needed.
        endAfterDelay();
    }

    @Override
    protected void notifyEnded()
    {
        super.notifyEnded();
        Global.getSector().removeScript(this);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode)
    {
        // Uses getName so the list entry matches the description's title.
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle()
    {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height)
    {
        float pad = 5f;
        float opad = 10f;
        addBulletPoints(info, ListInfoMode.IN_DESC);
        String icon = Global.getSettings().getSpriteName("intel", "CTB_BluePrint_Icon");
        info.addImages(width, 80, opad, opad * 2, icon);
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Unlock", false), pad);
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map)
    {
        // Null means no arrows are drawn on the map for this entry.
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map)
    {
        // The location is the player fleet wherever it is at that moment, so the entry has no
        // fixed place.
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        return playerFleet;
    }

    @Override
    public String getIcon()
    {
        return Global.getSettings().getSpriteName("intel", "CTB_BluePrint_Intel");
    }

    @Override
    public String getName()
    {
        // The report title and the unlocked text joined with " - ".
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_RepTitle", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Unlocked", false);
    }
}
