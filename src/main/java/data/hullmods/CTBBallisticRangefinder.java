/*
 * Applies the inherited ballistic rangefinder range bonus, but picks the bonus tier from a
 * slot-size lookup that always answers LARGE. As a result, the range listener always receives the
 * large-tier small, medium and cap values defined in the parent class. The tooltip fetches each
 * line from the text manager with a key made of the spec id plus a two-digit suffix. It draws two
 * tables, one plain and one for hybrid weapons, each with a small-tier row and a large-tier row. A
 * row is highlighted when it matches the tier returned by the lookup and grayed otherwise.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.hullmods.BallisticRangefinder;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;

public class CTBBallisticRangefinder extends BallisticRangefinder {

    /**
     * Returns LARGE for every ship, whatever its slots, so every caller in this class takes its
     * LARGE path.
     */
    public static WeaponAPI.WeaponSize getLargestBallisticSlot(ShipAPI ship) {
        return WeaponAPI.WeaponSize.LARGE;
    }
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        WeaponAPI.WeaponSize largest = getLargestBallisticSlot(ship);
        if (largest == null) return;

        float small = 0f;
        float medium = 0f;
        float max = 0f;

        // Each tier sets the small-weapon bonus and the cap; only the large tier sets a medium
        // bonus, so other tiers would pass 0 for medium.
        switch (largest) {
            case LARGE:
                small = BONUS_SMALL_3;
                medium = BONUS_MEDIUM_3;
                max = BONUS_MAX_3;
                break;
            case MEDIUM:
                small = BONUS_SMALL_2;
                max = BONUS_MAX_2;
                break;
            case SMALL:
                small = BONUS_SMALL_1;
                max = BONUS_MAX_1;
                break;
        }

        // The listener receives the three chosen values and applies the range change during
        // combat.
        ship.addListener(new RangefinderRangeModifier(small, medium, max));
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 3f;
        float opad = 10f;
        
        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        Color t = Misc.getTextColor();
        Color g = Misc.getGrayColor();

        WeaponAPI.WeaponSize largest = getLargestBallisticSlot(ship);
        // Paragraph _01 is shown with _02 and _03 highlighted inside it.
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_01", false), opad, h, new String[]{
                CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_02", false),
                CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_03", false)
        });
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_04", false), opad);

        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_05", false), Alignment.MID, opad);
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_06", false), opad);
        float col1W = 120f;
        // Three equal columns share what is left after the 120 wide label column and 12 of
        // padding; e.g. width 400 gives (400 - 120 - 12) / 3 = 89.33, truncated to 89.
        float colW = (int)((width - col1W - 12f) / 3f);
        float lastW = colW;
        tooltip.beginTable(
                Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), 
                20f, true, true, 
                new Object[] {
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_07", false), col1W, 
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_08", false), colW,
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_09", false), colW,
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_10", false), lastW
                });


        // Small and medium both highlight the small-tier row; for LARGE, the lookup's constant
        // answer, this row is gray.
        Color c = null;
        if (largest == WeaponAPI.WeaponSize.SMALL) {
            c = h;
        } else if (largest == WeaponAPI.WeaponSize.MEDIUM) {
            c = h;
        } else {
            c = g;
        }
        // The small tier has no medium bonus, so its medium column shows "---" in gray.
        tooltip.addRow(
                Alignment.MID, c, CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_11", false), 
                Alignment.MID, c, "+" + (int) BONUS_SMALL_1, 
                Alignment.MID, g, "---",
                Alignment.MID, c, "" + (int) BONUS_MAX_1);

        // Only LARGE highlights the large-tier row.
        if (largest == WeaponAPI.WeaponSize.LARGE) {
            c = h;
        } else {
            c = g;
        }
        tooltip.addRow(
                Alignment.MID, c, CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_12", false), 
                Alignment.MID, c, "+" + (int) BONUS_SMALL_3, 
                Alignment.MID, c, "+" + (int) BONUS_MEDIUM_3,
                Alignment.MID, c, "" + (int) BONUS_MAX_3);
        tooltip.addTable("", 0, opad);
        
        //Hybrid
        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_13", false), 
                Alignment.MID, opad + 7f);
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_14", false), opad);

        col1W = 120f;
        // This table has four data columns: three share what is left after the label column, the
        // last column (whose width, lastW, carries over from the first table) and 15 of padding;
        // e.g. width 400 gives (400 - 120 - 89 - 15) / 3 = 58.67, truncated to 58.
        colW = (int)((width - col1W - lastW - 15f) / 3f);
        tooltip.beginTable(
                Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), 
                20f, true, true, 
                new Object[] { 
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_07", false), col1W, 
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_08", false), colW, 
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_09", false), colW, 
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_12", false), colW,
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_10", false), lastW
                });

        c = null;
        if (largest == WeaponAPI.WeaponSize.SMALL) {
            c = h;
        } else if (largest == WeaponAPI.WeaponSize.MEDIUM) {
            c = h;
        } else {
            c = g;
        }
        // Hybrid small-tier row: the small bonus is scaled by HYBRID_MULT, and both larger columns
        // show HYBRID_BONUS_MIN.
        tooltip.addRow(
                Alignment.MID, c, CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_11", false),
                Alignment.MID, c, "+" + (int)  (BONUS_SMALL_1 * HYBRID_MULT), 
                Alignment.MID, c, "+" + (int) HYBRID_BONUS_MIN, 
                Alignment.MID, c, "+" + (int) HYBRID_BONUS_MIN,
                Alignment.MID, c, "" + (int) BONUS_MAX_1);
        
        if (largest == WeaponAPI.WeaponSize.LARGE) {
            c = h;
        } else {
            c = g;
        }
        // Hybrid large-tier row: the small and medium bonuses are scaled by HYBRID_MULT, and the
        // column labelled by _12 shows HYBRID_BONUS_MIN.
        tooltip.addRow(
                Alignment.MID, c, CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_12", false),
                Alignment.MID, c, "+" + (int)  (BONUS_SMALL_3 * HYBRID_MULT), 
                Alignment.MID, c, "+" + (int)  (BONUS_MEDIUM_3 * HYBRID_MULT), 
                Alignment.MID, c, "+" + (int) HYBRID_BONUS_MIN,
                Alignment.MID, c, "" + (int) BONUS_MAX_3);
        tooltip.addTable("", 0, opad);

        // Closing section: heading _15 and paragraph _16.
        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_15", false), 
                Alignment.MID, opad + 7f);
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_16", false), opad);
    }
}
