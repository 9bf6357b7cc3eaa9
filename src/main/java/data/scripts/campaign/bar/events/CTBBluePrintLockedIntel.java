/*
 * Intel that counts down a blueprint lock while checking that the player still carries the
 * "ctb_package2" special item. The creation timestamp is recorded at construction, and each
 * advance measures the elapsed days against the given time. If the item is missing, the unlock key
 * is removed and the intel ends. Once enough time has passed, the unlock key is set to true, and a
 * CTBBluePrintUnlockIntel is registered as both intel and a sector script before this one ends.
 * The description text is chosen again on every advance.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Set;

public class CTBBluePrintLockedIntel extends BaseIntelPlugin
{

    /**
     * Number of days that must pass, counted from construction, before the unlock fires.
     */
    private final float time;
    private final long day;
    /**
     * Empty until the first advance with a player fleet and cargo present.
     */
    private String text = "";

    public CTBBluePrintLockedIntel(float time)
    { //时间为预期让图纸封存的发售时间
        super();
        this.time = time;
        this.day = Global.getSector().getClock().getTimestamp();
        //记住这个通知的生成时间
    }

    @Override
    protected void advanceImpl(float amount)
    {
        float days = Global.getSector().getClock().getElapsedDaysSince(day);
        //同时查看是否依然持有
        if (Global.getSector().getPlayerFleet() != null && Global.getSector().getPlayerFleet().getCargo() != null)
        {
            // Counts the item with null item data; any count other than zero counts as still
            // holding it.
            if (Global.getSector().getPlayerFleet().getCargo().getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)) == 0)
            {//依然所有权者未能妥善保存图纸
                text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Lost", false);
                CjyToolClass.unsetEventData("$CTB_BpUnlockKey", "$CTB_BluePrintData");
                endAfterDelay(1);
                // Returning here means the loss of the item takes precedence over an unlock due on
                // the same tick.
                return;
            }
            else text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Res", false);

        }

        // The comparison is strict, so with time 30 the unlock fires on the first advance after
        // more than 30 days have passed.
        if (days > time)
        {//图纸封存结束
            CjyToolClass.setEventData("$CTB_BpUnlockKey", true, "$CTB_BluePrintData");
            //封存结束通知
            CTBBluePrintUnlockIntel intel = new CTBBluePrintUnlockIntel();
            Global.getSector().getIntelManager().addIntel(intel, false);
            // Registered as a script so that its advance runs and its own notifyEnded can remove
            // it.
            Global.getSector().addScript(intel);

            endAfterDelay(0);
        }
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
        //对应标题
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle()
    {//对应小标题
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height)
    {//对应正文内容

        Misc.getHighlightColor();
        Misc.getGrayColor();
        Misc.getTextColor();
        float pad = 5f;
        float opad = 10f;

        // Bullet points come first, then the image, then the text from the latest advance.
        addBulletPoints(info, ListInfoMode.IN_DESC);

        String icon = Global.getSettings().getSpriteName("intel", "CTB_BluePrint_Icon");
        info.addImages(width, 80, opad, opad * 2, icon);

        info.addPara(text, pad);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map)
    {
        Set<String> tags = super.getIntelTags(map);
        return tags;
    }
    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        // No map arrows are shown.
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map)
    {
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        // The map marker follows the player fleet.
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
        // The title always uses the same first part, with a suffix that depends on whether the
        // intel is ending.
        if (isEnded() || isEnding())
        {
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_RepTitle", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
        }
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_RepTitle", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_BP_Repairing", false);
    }
}
