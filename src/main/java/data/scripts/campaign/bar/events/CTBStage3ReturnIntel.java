/*
 * Mission intel that marks a target entity until a memory flag on that entity is cleared. The
 * constructor sets the flag to true and marks the entity important. Each advance checks the flag,
 * and once it is missing or false, the intel clears the stage-3 event data, optionally flags the
 * player fleet, unmarks the target and ends. The title and small description join a fixed prefix
 * with the target's name; a large description appears only after setMoreDescription.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.List;
import java.util.Set;

public class CTBStage3ReturnIntel extends BaseIntelPlugin {

    private final SectorEntityToken Target;

    private final String Key;
    private final boolean setMemory;
    private final String Memoryid;

    private boolean haslargeDesc =false;
    private String LargeDesc="";
    private final String SmallDescription;
    private final String icon;

    /**
     * Setting the key here keeps the intel open until other code sets the key to false or removes
     * it.
     */
    public CTBStage3ReturnIntel(SectorEntityToken Planet , boolean setMemory, String key,String SmallDescription,String icon,String Memoryid){
        this.icon=icon;
        this.setMemory =setMemory;
        this.SmallDescription =SmallDescription;
        this.Key=key;
        Planet.getMemoryWithoutUpdate().set(this.Key,true);
        this.Target = Planet;
        Misc.makeImportant(Target,"ctb_mission_s3");
        this.Memoryid=Memoryid;
    }

    @Override
    protected void advanceImpl(float amount) {
        // A missing key and a false value both count as completion.
        if(Target.getMemoryWithoutUpdate().get(Key)==null || !Target.getMemoryWithoutUpdate().getBoolean(Key)){
            CjyToolClass.setEventData("$CTB_Bar_Mission_Event_Stage3_data",false,"$CTB_Bar_Mission_Event_Data");
            // setMemory decides whether completion leaves Memoryid set to true on the player
            // fleet.
            if(this.setMemory){
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set(Memoryid,true);
            }
            Misc.makeUnimportant(Target,"ctb_mission_s3");
            endImmediately();
        }
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        Global.getSector().removeScript(this);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        Color boxColor = getTitleColor(mode);
        info.addPara(getName(), boxColor, 0f);
        addBulletPoints(info, mode);
    }

    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        // The large text, which stays empty until setMoreDescription is called, is placed before
        // the prefix and the target name.
        info.addPara(LargeDesc+SmallDescription+Target.getName(),3f);
        addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Accepted");
        tags.add("Missions");
        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        return null;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return Target;
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", icon);
    }

    @Override
    public String getName() {
        // Ended or ending entries get a suffix generated from the "Common_String_End" text key.
        if (isEnded() || isEnding()) {
            return SmallDescription+Target.getName()+" - "+ CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End",false);
        } else {
            return SmallDescription+Target.getName();
        }
    }

    /**
     * Also turns on hasLargeDescription; the large panel draws this text in the negative highlight
     * color.
     */
    public void setMoreDescription(String desc){
        this.LargeDesc=desc;
        this.haslargeDesc=true;
    }


    @Override
    public boolean hasLargeDescription() {
        return this.haslargeDesc;
    }

    @Override
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        TooltipMakerAPI desc = panel.createUIElement(width, height, true);
        desc.addPara(this.LargeDesc, Misc.getNegativeHighlightColor(),0f);
        panel.addUIElement(desc).inTL(0, 0);
    }
}
