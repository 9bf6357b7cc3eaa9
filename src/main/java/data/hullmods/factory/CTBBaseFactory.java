/*
 * Provides a base implementation of CTBQueenBeeFactory in which advance and the producing tooltip
 * do nothing and both speeds are zero, plus two tooltip helpers that subclasses can call. Each
 * helper adds rows in the same two steps: beginImageWithText returns an inner panel with a
 * 32-pixel commodity icon, text is written into that panel, and then addImageWithText attaches the
 * row to the outer tooltip with 10 padding. All wording comes from CTBObjRunner's text manager,
 * looked up by key, and the helpers read no cargo or fleet state.
 */
package data.hullmods.factory;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;

/**
 * Subclasses override only the parts they need, so a factory that overrides nothing produces
 * nothing and reports a speed of zero.
 */
public class CTBBaseFactory implements CTBQueenBeeFactory {

    @Override
    public void advance(CargoAPI cargo, FleetMemberAPI member) {

    }

    @Override
    public void addProductingTooltip(TooltipMakerAPI tooltip,float pad) {

    }

    @Override
    public float getTrueProductSpeed(float multi) {
        // Zero is the default for the real rate, so callers that show or compare speeds get no
        // production unless a subclass overrides this.
        return 0;
    }

    @Override
    public float getProductSpeed(float multi) {
        // Zero is also the default for the nominal rate, which keeps it in line with
        // getTrueProductSpeed above.
        return 0;
    }

    /**
     * Adds one row that flags a commodity as short, with that commodity's icon and its name
     * highlighted; for "metals" this gives the metals icon followed by the highlighted metals name
     * and the shortage text.
     */
    public void addCommodityShortageTooltip(TooltipMakerAPI tooltip,String commmodityId){
        TooltipMakerAPI text;
        text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(commmodityId).getIconName(), 32);
        // The " %s " placeholder comes before the looked-up text, so the commodity name argument
        // fills it and is the only highlighted part of the line.
        text.addPara(" %s " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Shortage", false),
                0f, Color.lightGray, Misc.getHighlightColor(),
                Global.getSettings().getCommoditySpec(commmodityId).getName());
        // This call has to follow addPara, because the row is attached with whatever text the
        // inner panel holds at that moment.
        tooltip.addImageWithText(10f);
    }

    /**
     * Adds the input row, with the given speed string highlighted, then a centred section heading,
     * then one output row for each product of the four recognised ore ids; any other id gets only
     * the input row and the heading.
     */
    public void addOreRefiningTooltip(TooltipMakerAPI tooltip,String commmodityId,String speed){
        TooltipMakerAPI text;
        // Used as a prefix to build the text keys id_04, id_05 and id_06.
        String id = "CTBSupplyFactory";
        text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(commmodityId).getIconName(), 32);
        text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_04", false),
                0f, Color.lightGray, Misc.getHighlightColor(),
                speed);
        tooltip.addImageWithText(10f);
        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_05", false), Alignment.TMID, 4f);
        // Plain ore lists a single output, metals, at a displayed share of 100%.
        if(commmodityId.equals("ore")){
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("metals").getName(), "100%");
            tooltip.addImageWithText(10f);
        }else if(commmodityId.equals("rare_ore")){
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("rare_metals").getName(), "100%");
            tooltip.addImageWithText(10f);
        }else if(commmodityId.equals("ctb_ore")){
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("metals").getName(), "30%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("rare_metals").getName(), "10%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("organics").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("organics").getName(), "50%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(), "10%");
            tooltip.addImageWithText(10f);
        }else if(commmodityId.equals("ctb_rare_ore")){
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("metals").getName(), "30%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("rare_metals").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("rare_metals").getName(), "12%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("organics").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("organics").getName(), "40%");
            tooltip.addImageWithText(10f);
            text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32);
            text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(id + "_06", false),
                    0f, Color.lightGray, Misc.getHighlightColor(),
                    Global.getSettings().getCommoditySpec("ctb_red_crystal").getName(), "35%");
            tooltip.addImageWithText(10f);
        }
    }
}
