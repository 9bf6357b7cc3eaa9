/*
 * Mission intel that points the player at a delivery planet and shows the cargo it needs. The
 * constructor writes a memory flag on the planet and marks the planet important. advanceImpl
 * watches that flag, and once it is cleared or removed it unmarks the planet and ends the intel.
 * The description builds a cargo display from the amounts stored in CTBBarMissionEvent event data,
 * with character-based text and images.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Set;

public class CTBDelivPlanetIntel extends BaseIntelPlugin {
    private final SectorEntityToken Target;
    private final String Key;
    private final String icon;

    /**
     * Key is set to true on the planet itself, so whatever completes the delivery ends this intel
     * by clearing that key.
     */
    public CTBDelivPlanetIntel(SectorEntityToken Planet, String key, String icon) {
        this.icon = icon;
        this.Key = key;
        Planet.getMemoryWithoutUpdate().set(this.Key, true);
        this.Target = Planet;
        Misc.makeImportant(this.Target, "ctb_important");
    }

    protected void advanceImpl(float amount) {
        // A missing key and a false value are handled the same way.
        if (this.Target.getMemoryWithoutUpdate().get(this.Key) == null || !this.Target.getMemoryWithoutUpdate().getBoolean(this.Key)) {
            // Unmarked under the same reason string used in the constructor, so only this marking
            // is removed.
            Misc.makeUnimportant(this.Target, "ctb_important");
            this.endImmediately();
        }

    }

    protected void notifyEnded() {
        super.notifyEnded();
        // Removed from sector scripts so advance is no longer called after the intel ends.
        Global.getSector().removeScript(this);
    }

    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        info.addPara(this.getName(), this.getTitleColor(mode), 0.0F);
        this.addBulletPoints(info, mode);
    }

    public String getSmallDescriptionTitle() {
        return this.getName();
    }

    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Misc.getHighlightColor();
        Misc.getGrayColor();
        Misc.getTextColor();
        float pad = 3.0F;
        float opad = 10.0F;
        // Shows two images in an 80-pixel-high row: the alpha character's smiling portrait and the
        // trader faction's crest.
        info.addImages(width, 80.0F, opad, opad * 2.0F, new String[]{CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""), Global.getSector().getFaction("ctb_trader").getCrest()});
        // Each commodity is added only when its event-data amount is positive, so zero needs leave
        // no empty rows; the values must be Integers, or the unboxing casts throw.
        CargoAPI cargo = Global.getFactory().createCargo(true);
        if ((Integer) CTBBarMissionEvent.getEventData("NeedMetal") > 0) {
            cargo.addCommodity("metals", (Integer) CTBBarMissionEvent.getEventData("NeedMetal"));
        }

        if ((Integer) CTBBarMissionEvent.getEventData("NeedSupply") > 0) {
            cargo.addCommodity("supplies", (Integer) CTBBarMissionEvent.getEventData("NeedSupply"));
        }

        if ((Integer) CTBBarMissionEvent.getEventData("NeedHeavyM") > 0) {
            cargo.addCommodity("heavy_machinery", (Integer) CTBBarMissionEvent.getEventData("NeedHeavyM"));
        }

        if ((Integer) CTBBarMissionEvent.getEventData("NeedRareM") > 0) {
            cargo.addCommodity("rare_metals", (Integer) CTBBarMissionEvent.getEventData("NeedRareM"));
        }

        if ((Integer) CTBBarMissionEvent.getEventData("NeedCrew") > 0) {
            cargo.addCommodity("crew", (Integer) CTBBarMissionEvent.getEventData("NeedCrew"));
        }

        // Two blank lines, the alpha character's name, a random text line for this key, and the
        // planet name.
        String LargeDesc = "\n\n" + CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById("$CTB_Chara_alpha").getPerson().getNameString() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Deliver_NeedYou", false) + this.Target.getName() + ":";
        info.addPara(LargeDesc, 3.0F);
        // Shows the collected cargo in a grid six columns wide.
        info.showCargo(cargo, 6, true, pad);
        this.addBulletPoints(info, IntelInfoPlugin.ListInfoMode.IN_DESC);
    }

    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Accepted");
        tags.add("Missions");
        return tags;
    }

    public List<IntelInfoPlugin.ArrowData> getArrowData(SectorMapAPI map) {
        // No arrows are drawn, and the map only centers on Target.
        return null;
    }

    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return this.Target;
    }

    public String getIcon() {
        // icon is a sprite key in the "intel" category, not a file path.
        return Global.getSettings().getSpriteName("intel", this.icon);
    }

    /**
     * Both branches draw a fresh random text for the same key, and the ended form adds " - " and
     * an end label.
     */
    public String getName() {
        return !this.isEnded() && !this.isEnding() ? CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Deliver_NeedYouShort", false) + this.Target.getName() : CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Intel_Deliver_NeedYouShort", false) + this.Target.getName() + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
    }
}
