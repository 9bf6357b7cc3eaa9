/*
 * Hull mod that changes this mod's shell stats on a ship and explains them in its tooltip. After
 * ship creation it raises ammo normalization and ricochet angle. Built in as an S-mod it also adds
 * a damage bonus to penetrating shells; otherwise it cuts penetration instead. The tooltip lists
 * the fitted weapons that have positive penetration data in the shared weapon-data plugin. While
 * F1 is held, it adds ammo tables for any autocannon or cannon family found among all fitted
 * weapons. Description and S-mod parameters fill their text slots from the same constants.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.everyframe.CTBWeaponDataPlugin;
import data.scripts.ships.CTBMutableStats;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.input.Keyboard;

public class CTBAPCBCHullMod extends BaseHullMod {
    /**
     * Shown as a percent in description slot 2. The stat is applied as a fraction near 0.2, and
     * the weapon table adds 20 percentage points to each weapon's own normalization.
     */
    private static final int NORMALIZATION = 20;
    /**
     * Shown as a percent in description slot 3, alongside the non-S-mod penetration multiplier
     * change of about -0.1.
     */
    private static final int PENETRATION_REDUCE = 10;
    /**
     * Flat ricochet angle bonus in degrees, applied to the stat and shown in description slot 4.
     */
    private static final int RICOCHET_ANGLE = 10;
    /**
     * Percent bonus to penetrated-ammo damage, applied only as an S-mod and shown in S-mod
     * description slot 0.
     */
    private static final int DAMAGE_MULT = 25;

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        CTBMutableStats stats = CTBMutableStats.getCTBMutableStats(ship);
        stats.getAmmoNormalization().modifyFlat(id, 0.19999999f);
        stats.getRicochetAngleFlatMod().modifyFlat(id, (float) RICOCHET_ANGLE);
        // The two installs are exclusive: the S-mod gains the damage bonus and never takes the
        // penetration penalty.
        if(isSMod(ship)){
            stats.getPenetratedAmmoDamageMulti().modifyPercent(id, (float) DAMAGE_MULT);
        }else{
            // Only the regular install lowers penetration, as a flat change to the multiplier
            // stat.
            stats.getPenetrationMultMod().modifyFlat(id, -0.099999994f);
        }

    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        // Slots 0 and 1 come from the text manager under the spec id plus a suffix. Slots 2 to 5
        // are built from constants, and any other index gives null.
        if (index == 0) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_01", false);
        if (index == 1) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_02", false);
        if (index == 2) return NORMALIZATION + "%";
        if (index == 3) return PENETRATION_REDUCE + "%";
        if(index == 4) return RICOCHET_ANGLE + "°";
        // The 75° shown here is the same cap the weapon table applies to ricochet angles.
        if(index == 5) return "75°";
        return null;
    }


    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // With no ship there are no fitted weapons to list, so no tables are added at all.
        if (ship == null) {
            return;
        }

        final float pad = 10f;
        final float peneW = 50f;
        final float ricW = 75f;
        final float norW = 75;
        // The name column takes whatever width the three fixed columns and 15 px of margin leave:
        // a width of 400 gives 400 - 50 - 75 - 75 - 15 = 185.
        float nameW = width - peneW - ricW - norW - 15f;

        tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(),
                Misc.getBrightPlayerColor(), 20f, true, true,
                new Object[]{CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Weapon_Support", false),
                        nameW, 
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_03", false),
                        norW,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_04", false),
                        peneW,
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_05", false),
                        ricW});
        int max = 10;
        // Holds weapon ids already listed, so a ship with several copies of one weapon gets a
        // single row.
        Set<String> already = new HashSet();
        Map<String, CTBWeaponDataPlugin.CTBWeaponData> weaponData = CTBModPlugin.getWeaponDataPlugin().getWeaponData();
        boolean sMod = isSMod(ship);
        Color positiveColor = Misc.getPositiveHighlightColor();
        Color negativeColor = Misc.getNegativeHighlightColor();
        // With the S-mod no penetration penalty applies, so the penetration column drops its
        // negative highlight and uses plain text color.
        if(sMod){
            negativeColor = Misc.getTextColor();
        }
        Color textColor = Misc.getTextColor();
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (already.contains(w.getId())) {
                continue;
            }
            // only weapons with registered penetration data are listed
            if (!CTBModPlugin.getWeaponDataPlugin().getWeaponData().containsKey(w.getId())){
                continue;
            }
            CTBWeaponDataPlugin.CTBWeaponData wData = weaponData.get(w.getId());
            // Entries with zero or negative penetration are skipped before being added to already,
            // so every later copy is checked again and skipped the same way.
            if(!(wData.penetration > 0))
                continue;
            
            already.add(w.getId());
            String name = tooltip.shortenString(w.getDisplayName(), nameW - 20f);
            // Shows the weapon's fractional normalization as a percent plus 20 points: 0.1 gives
            // (int)(10 + 20) = 30%.
            String normalize = (int)(wData.normalization * 100f + 20f) + "%";
            // Base penetration is scaled by 15 and passed to the ship's
            // CTBMutableStats.getPenetration. The result is truncated to an int for display.
            float penetration = CTBMutableStats.getCTBMutableStats(ship).getPenetration(wData.penetration*15f);
            String pene = (int)(penetration)+"";

            // Adds the 10-degree bonus and caps the total at 75: a base of 70 gives min(75, 80) =
            // 75°.
            String ric = (int)Math.min(75f,wData.ricochet_angle + 10f) + "°";

            tooltip.addRow(Alignment.LMID, textColor, name,
                            Alignment.MID, positiveColor, normalize,
                            Alignment.MID, negativeColor, pene,
                            Alignment.MID, positiveColor, ric);
        }
        // Closes the weapon table. The Common_No_Affected_Weapon text is passed as the table's
        // empty text, for when no row was added.
        tooltip.addTable(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_No_Affected_Weapon", false), -max, pad);

        // A second pass over all fitted weapons sets one flag per ammo family. It ignores
        // penetration data, so these flags can be set even when the table above is empty.
        boolean hasCannon = false;
        boolean hasCannonL = false;
        boolean hasAC = false;
        boolean hasACL = false;
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            // The MT cannon id also contains ctb_cannon, so it is excluded here and only sets
            // hasCannonL.
            if (!weapon.getId().isEmpty() && (weapon.getId().contains("ctb_cannon") && !(weapon.getId().equals("ctb_cannon_MT")))) {
                hasCannon = true;
            }
            if (!weapon.getId().isEmpty() && (weapon.getId().equals("ctb_cannon_MT"))) {
                hasCannonL = true;
            }
            // The four-barrel autocannon only sets hasACL, which changes the AP row inside the
            // autocannon table. That table itself needs hasAC or hasACL.
            if (!weapon.getId().isEmpty() && (weapon.getId().contains("ctb_chain_ac") || weapon.getId().contains("ctb_chain_dualac"))) {
                hasAC = true;
            }
            if (!weapon.getId().isEmpty() && (weapon.getId().contains("ctb_chain_fourfoldac"))) {
                hasACL = true;
            }
        }

        final float typeW = 50f;
        final float dmgW = 50f;
        // The description column fills the remaining width: a width of 400 gives 400 - 50 - 50 -
        // 10 = 290.
        final float descW = width - typeW - dmgW - 10f;
        // No ammo section appears at all unless at least one family flag is set.
        if(hasAC || hasCannon || hasACL || hasCannonL){
            // ammo details are shown only while F1 is held
            boolean detailsHeld = Keyboard.isKeyDown (Keyboard.KEY_F1);
            if(!detailsHeld){
                // Without F1, only the single paragraph under key CTBAPCBCHullMod_06 is added in
                // the story option color.
                tooltip.addPara(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_06", false), Misc.getStoryOptionColor(), pad);
            }else{
                tooltip.addSectionHeading(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_07", false), Alignment.MID, pad+5f);
                
                if(hasAC || hasACL){
                    tooltip.addPara(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_08", false)+":", pad);
                    tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(),
                            Misc.getBrightPlayerColor(), 20f, true, true,
                            new Object[]{CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_09", false),
                                    typeW,
                                    CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_10", false),
                                    dmgW,
                                "-", descW});
                    // hasACL changes only the AP row's description, giving 450/600 plus an extra
                    // text instead of 450. The HE and HEF-VT rows are the same either way.
                    if(hasACL){
                        tooltip.addRow(Alignment.LMID, textColor, "AP",
                        Alignment.MID, textColor, "80",
                        Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_11", false)+" "+ CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_12", false)+" 450/600"+CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_13", false));
                    }else{
                        tooltip.addRow(Alignment.LMID, textColor, "AP",
                        Alignment.MID, textColor, "80",
                        Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_11", false)+" "+ CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_12", false)+" 450");
                    }
                    tooltip.addRow(Alignment.LMID, textColor, "HE",
                            Alignment.MID, textColor, "80",
                            Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_14", false));
                    tooltip.addRow(Alignment.LMID, textColor, "HEF-VT",
                            Alignment.MID, textColor, "100",
                            Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_15", false)+" "+CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_16", false)+" -75%");
                    tooltip.addTable(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_No_Affected_Weapon", false), -max, pad);
                }

                // The cannon table mirrors the autocannon one. The MT flag likewise picks the AP
                // row: 1500 with an extra text instead of 1200.
                if(hasCannon||hasCannonL){
                    tooltip.addPara(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_17", false) + ":", pad);
                    tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(),
                            Misc.getBrightPlayerColor(), 20f, true, true,
                            new Object[]{CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_09", false),
                                    typeW,
                                    CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_10", false),
                                    dmgW,
                                "-", descW});
                    if(hasCannonL){
                        tooltip.addRow(Alignment.LMID, textColor, "AP",
                        Alignment.MID, textColor, "250",
                        Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_18", false) +" "+ CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_12", false) +" 1500"+CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_13", false));
                    }else{
                        tooltip.addRow(Alignment.LMID, textColor, "AP",
                        Alignment.MID, textColor, "250",
                        Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_18", false) +" "+ CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_12", false) +" 1200");
                    }
                    tooltip.addRow(Alignment.LMID, textColor, "HE",
                            Alignment.MID, textColor, "220",
                            Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_14", false));
                    tooltip.addRow(Alignment.LMID, textColor, "HE-VT",
                            Alignment.MID, textColor, "200",
                            Alignment.MID, textColor, CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBAPCBCHullMod_19", false));

                    tooltip.addTable(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_No_Affected_Weapon", false), -max, pad);
                }
            }
        }
    }

    @Override
    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Only slot 0 is defined, filled from DAMAGE_MULT as 25%. Every other index gets null.
        if(index == 0) return DAMAGE_MULT + "%";
        return null;
    }
}
