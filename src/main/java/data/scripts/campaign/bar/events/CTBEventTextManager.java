/*
 * Builds finished lines of text for dialogue text panels and tooltips from weighted templates
 * loaded out of two mod spreadsheets. ReadTextFromCSV fills the static category map, and each row
 * becomes a theText whose eight literal pieces alternate with eight data keys. Rows that share a
 * Category compete by weight. GenerateRandomTexts and the addPara overloads pick one template per
 * call and resolve its keys through getData, which looks up player and character names, faction,
 * commodity, industry and hull names, random sector names, or positional parameters. Some keys
 * also drive portrait animations as a side effect. The map must be loaded before any text is
 * requested; a category with nothing to pick yields an error string instead.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All template data lives in static fields, so every instance reads the same loaded categories and
 * pickers.
 */
public class CTBEventTextManager {
    /**
     * Maps a category name to a weighted picker of templates. Only ReadTextFromCSV fills it,
     * clearing it first, so categories from both spreadsheets end up in one map.
     */
    private static final Map<String, WeightedRandomPicker<theText>> textMap = new HashMap<>();

    /**
     * Lazily filled display names of most sector factions; built by generatePickers once per sector, shared
     * by all templates.
     */
    private static final WeightedRandomPicker<String> facPicker = new WeightedRandomPicker<>();

    /**
     * Display names from the same filtered faction set, limited to the five major faction ids
     * listed in generatePickers; used for NormalFactionName keys.
     */
    private static final WeightedRandomPicker<String> facPicker2 = new WeightedRandomPicker<>();

    /**
     * Names of planets in any star system whose market exists and is not hidden; used for
     * RandomMarketPlanetName keys.
     */
    private static final WeightedRandomPicker<String> markPicker = new WeightedRandomPicker<>();

    /**
     * Sector the pickers were filled from; a different sector empties them so they are rebuilt.
     */
    private static SectorAPI pickerSector = null;

    /**
     * Compares the current sector by reference, so a different sector empties all three pickers at
     * once and the next faction or planet key refills them from that sector.
     */
    private static void resetPickersIfNewSector() {
        if (pickerSector != Global.getSector()) {
            facPicker.clear();
            facPicker2.clear();
            markPicker.clear();
            pickerSector = Global.getSector();
        }
    }
    /**
     * Returns plain text built with no parameters, so any FormatParam key in the picked template
     * resolves to an out-of-bounds message.
     */
    public String GenerateRandomTexts(String Category) {
        return GenerateRandomTexts(Category,false);
    }
    /**
     * An unknown category (null picker) and a category with nothing to pick (null pick) both
     * return the error string with the category name appended, so callers always get a string and
     * never null.
     */
    public String GenerateRandomTexts(String Category, boolean needQuotationMarks) {
        if (textMap.get(Category) != null) {
            theText t = textMap.get(Category).pick();
            if (t != null) {
                return t.getText(needQuotationMarks);
            }
        }
        return "Error：empty text Category" + Category;
    }

    /**
     * The tooltip overloads fill in defaults (standard text color, standard highlight color, no
     * quotation marks), and each one ends in the full version below.
     */
    public LabelAPI addPara(TooltipMakerAPI tooltip, String Category, float pad, String... params) {
        return addPara(tooltip, Category, Misc.getTextColor(), Misc.getHighlightColor(), pad, false, params);
    }
    public LabelAPI addPara(TooltipMakerAPI tooltip, String Category, Color hl, float pad, String... params) {
        return addPara(tooltip, Category, Misc.getTextColor(), hl, pad, false, params);
    }

    public LabelAPI addPara(TooltipMakerAPI tooltip, String Category, Color textColor, Color hl, float pad, String... params) {
        return addPara(tooltip, Category, textColor, hl, pad,false,params);
    }

    /**
     * Picks one template and lets it build a format string whose FormatParam slots become
     * highlighted %s values. When nothing can be picked, a plain error paragraph is added instead,
     * so a label is always returned.
     */
    public LabelAPI addPara(TooltipMakerAPI tooltip, String Category, Color textColor, Color hl, float pad, boolean needQuotationMarks, String... params) {
        if (textMap.get(Category) != null) {
            theText t = textMap.get(Category).pick();
            if (t != null) {
                return t.addPara(tooltip, textColor, hl, pad, needQuotationMarks, params);
            }
        }
        return tooltip.addPara("Error：empty text Category" + Category, pad);
    }

    /**
     * The text-panel overloads mirror the tooltip ones without padding, and each one ends in the
     * full version below.
     */
    public LabelAPI addPara(TextPanelAPI textPanel, String Category, String... params) {
        return addPara(textPanel, Category, Misc.getTextColor(), Misc.getHighlightColor(), false, params);
    }

    public LabelAPI addPara(TextPanelAPI textPanel, String Category, Color hl, String... params) {
        return addPara(textPanel, Category, Misc.getTextColor(), hl, false, params);
    }

    public LabelAPI addPara(TextPanelAPI textPanel, String Category, Color textColor, Color hl, String... params) {
        return addPara(textPanel, Category, textColor, hl,false, params);
    }

    /**
     * Uses the same pick-and-fallback flow as the tooltip version, writing into a dialogue text
     * panel.
     */
    public LabelAPI addPara(TextPanelAPI textPanel, String Category, Color textColor, Color hl, boolean needQuotationMarks, String... params) {
        if (textMap.get(Category) != null) {
            theText t = textMap.get(Category).pick();
            if (t != null) {
                return t.addPara(textPanel, textColor, hl, needQuotationMarks, params);
            }
        }
        return textPanel.addPara("Error：empty text Category" + Category);
    }

    /**
     * Does nothing; all state is static and text is built only when requested.
     */
    public void advance(float amount) {
    }

    /**
     * The second file is read after the first, so its rows add further alternatives to categories
     * the first already defined.
     */
    private static final String File_name ="data/config/ctbsettings/ctb_strings.csv";
    private static final String File_name2 ="data/config/ctbsettings/ctb_strings2.csv";

    /**
     * Clearing first makes a reload replace templates rather than duplicate them. Each file is
     * read in its own try block, so a failure in the first still lets the second load.
     */
    public static void ReadTextFromCSV(){
        textMap.clear();
        ReadTextFromCSV(File_name);
        ReadTextFromCSV(File_name2);
    }

    /**
     * Rows are merged across mods by their id column, and rows with an empty Category are skipped.
     */
    private static void ReadTextFromCSV(String File) {
        try {
            String CTB = CTBModPlugin.getModId();
            JSONArray csv = Global.getSettings().getMergedSpreadsheetDataForMod("id", File, CTB);
            for (int x = 0; x < csv.length(); x++) {
                String id = csv.getJSONObject(x).getString("Category");
                if (id != null && !id.isEmpty()) {
                    String textA = csv.getJSONObject(x).getString("TextA");
                    String dataA = csv.getJSONObject(x).getString("DataA");

                    String textB = csv.getJSONObject(x).getString("TextB");
                    String dataB = csv.getJSONObject(x).getString("DataB");

                    String textC = csv.getJSONObject(x).getString("TextC");
                    String dataC = csv.getJSONObject(x).getString("DataC");

                    String textD = csv.getJSONObject(x).getString("TextD");
                    String dataD = csv.getJSONObject(x).getString("DataD");

                    String textE = csv.getJSONObject(x).getString("TextE");
                    String dataE = csv.getJSONObject(x).getString("DataE");

                    String textF = csv.getJSONObject(x).getString("TextF");
                    String dataF = csv.getJSONObject(x).getString("DataF");

                    String textG = csv.getJSONObject(x).getString("TextG");
                    String dataG = csv.getJSONObject(x).getString("DataG");

                    String textH = csv.getJSONObject(x).getString("TextH");
                    String dataH = csv.getJSONObject(x).getString("DataH");

                    // A blank weight means 1; otherwise the column is read through getLong, so the
                    // weight is a whole number. For example, two rows of one category weighted 3
                    // and 1 are picked about 75% and 25% of the time.
                    float w = 1f;
                    if (!csv.getJSONObject(x).getString("weight").isEmpty()) {
                        w = csv.getJSONObject(x).getLong("weight");
                    }
                    // Creates the category's picker on its first row; later rows with the same
                    // Category join it as alternatives.
                    if (textMap.get(id) == null) {
                        textMap.put(id, new WeightedRandomPicker<>());
                    }
                    textMap.get(id).add(new theText(textA, dataA, textB, dataB, textC, dataC, textD, dataD, textE, dataE, textF, dataF, textG, dataG, textH, dataH), w);
                }
            }
            // The logged size counts categories, not rows, and includes categories from any file
            // read earlier.
            Global.getLogger(CTBEventTextManager.class).info("Load Text complete,Data size: " + textMap.size());
        } catch (IOException ex) {
            Global.getLogger(CTBEventTextManager.class).error("Failed loading Texts");
        } catch (JSONException ex) {
            Global.getLogger(CTBEventTextManager.class).error("Failed loading Texts");
        }
    }
    /**
     * Holds one template row. The output is TextA, resolved DataA, TextB, resolved DataB and so on
     * through H, so literal text and data keys alternate. For example, TextA "Welcome, ", DataA
     * "PlayerNameFirst", TextB "!" and the rest empty give "Welcome, " plus the player's first
     * name plus "!".
     */
    private static class theText {
        String TextA,DataA;
        String TextB,DataB;
        String TextC,DataC;
        String TextD,DataD;
        String TextE,DataE;
        String TextF,DataF;
        String TextG,DataG;
        String TextH,DataH;
        public theText(String textA, String dataA, String textB, String dataB,
                       String textC, String dataC, String textD, String dataD,
                       String textE, String dataE, String textF, String dataF,
                       String textG, String dataG, String textH, String dataH) {
            TextA = textA;
            DataA = dataA;
            TextB = textB;
            DataB = dataB;
            TextC = textC;
            DataC = dataC;
            TextD = textD;
            DataD = dataD;
            TextE = textE;
            DataE = dataE;
            TextF = textF;
            DataF = dataF;
            TextG = textG;
            DataG = dataG;
            TextH = textH;
            DataH = dataH;
        }
        /**
         * Resolves one data key by substring tests checked top to bottom, so the order decides
         * which branch wins when a key holds several markers. An empty key yields nothing, so
         * unused columns add no text.
         */
        private String getData(String key)
        {
            if (key.isEmpty()) return "";
            // Each random-name branch first drops pickers from an older sector, then rebuilds only
            // when the picker it needs is empty.
            if (key.contains("RandomFactionName")) {
                resetPickersIfNewSector();
                if (facPicker.isEmpty()) generatePickers();
                return facPicker.pick();
            } else if (key.contains("PlayerName")) {
                // First and Last fall back to the full name when that part is null or empty.
                if (key.contains("First")) {
                    String first = Global.getSector().getPlayerPerson().getName().getFirst();
                    if (first == null || first.isEmpty()) first = Global.getSector().getPlayerPerson().getName().getFullName();
                    return first;
                } else if (key.contains("Last")) {
                    String last = Global.getSector().getPlayerPerson().getName().getLast();
                    if (last == null || last.isEmpty()) last = Global.getSector().getPlayerPerson().getName().getFullName();
                    return last;
                } else return Global.getSector().getPlayerPerson().getName().getFullName();
            } else if (key.contains("PlayerSirOrLady")) {
                return CjyToolClass.getSirOrLady(Global.getSector().getPlayerPerson());
            } else if (key.contains("PlayerSirOrSister")) {
                return CjyToolClass.getSirOrSister(Global.getSector().getPlayerPerson());
            } else if (key.contains("PlayerMissOrMr")) {
                return CjyToolClass.getMissOrMr(Global.getSector().getPlayerPerson());
            } else if (key.contains("CharaName")) {
                // Alpha, Beta and Gamma select one of three characters; a key naming none of them
                // returns an error string.
                PersonAPI person;
                if (key.contains("Alpha")) {
                    person = CjyToolClass.getCharaAlpha().getPerson();
                } else if (key.contains("Beta")) {
                    person = CjyToolClass.getCharaBeta().getPerson();
                } else if (key.contains("Gamma")) {
                    person = CjyToolClass.getCharaGamma().getPerson();
                } else return "Error: No Chara";
                if (key.contains("First"))
                    return person.getName().getFirst();
                else if (key.contains("Last"))
                    return person.getName().getLast();
                else return person.getNameString();
            } else if (key.contains("CharaAction:")) {
                // Action keys animate a character portrait and always return an empty string, so
                // they add nothing to the text. Here Gamma is tested before Beta and Alpha, and a
                // key naming none of them does nothing.
                CTBCharaPortraitsManager.CTBCharaPortraitsController controller;
                if (key.contains("Gamma")) {
                    controller = CjyToolClass.getCharaGamma().getController();
                } else if (key.contains("Beta")) {
                    controller = CjyToolClass.getCharaBeta().getController();
                } else if (key.contains("Alpha")) {
                    controller = CjyToolClass.getCharaAlpha().getController();
                } else return "";

                // The target feeling starts as the current one. The current feeling is also kept
                // in Deffelling and passed to the actions that take a second feeling, and a key
                // with no feeling word keeps the current feeling.
                CTBCharaPortraitsManager.CharaFelling felling = controller.getFelling();

                CTBCharaPortraitsManager.CharaFelling Deffelling = felling;
                // ANGRYSMILE contains both SMILE and ANGRY, so both branches test for it first.
                // For example, CharaAction:Alpha_ANGRYSMILE_Speak enters the SMILE branch and
                // selects ANGRYSMILE. SAD2, SMILE2, ANGRY2 and DEFAULT2 are likewise tested inside
                // their base word's branch.
                if (key.contains("HAPPY")) {
                    felling = CTBCharaPortraitsManager.CharaFelling.HAPPY;
                } else if (key.contains("NERVOUS")) {
                    felling = CTBCharaPortraitsManager.CharaFelling.NERVOUS;
                } else if (key.contains("TIRED")) {
                    felling = CTBCharaPortraitsManager.CharaFelling.TIRED;
                } else if (key.contains("SAD")) {
                    if (key.contains("SAD2")) felling= CTBCharaPortraitsManager.CharaFelling.SAD2;
                    else felling= CTBCharaPortraitsManager.CharaFelling.SAD;
                } else if (key.contains("SMILE")) {
                    if (key.contains("ANGRYSMILE")) felling= CTBCharaPortraitsManager.CharaFelling.ANGRYSMILE;
                    else if (key.contains("SMILE2")) felling= CTBCharaPortraitsManager.CharaFelling.SMILE2;
                    else felling= CTBCharaPortraitsManager.CharaFelling.SMILE;
                } else if (key.contains("ANGRY")) {
                    if (key.contains("ANGRYSMILE")) felling= CTBCharaPortraitsManager.CharaFelling.ANGRYSMILE;
                    else if (key.contains("ANGRY2")) felling= CTBCharaPortraitsManager.CharaFelling.ANGRY2;
                    else felling= CTBCharaPortraitsManager.CharaFelling.ANGRY;
                } else if (key.contains("DEFAULT")) {
                    if (key.contains("DEFAULT2")) felling= CTBCharaPortraitsManager.CharaFelling.DEFAULT2;
                    else felling = CTBCharaPortraitsManager.CharaFelling.DEFAULT;
                }
                // Only the first action word found is run. Shock and Fear take only the target
                // feeling, and Sigh runs a custom action with id sigh. Pause parses just the key's
                // last character, so the key must end in a digit; a key ending in Pause3 sets a
                // pause of 3.0.
                if (key.contains("Speak"))
                    controller.Action_Speak(felling,Deffelling,false);
                else if (key.contains("Blink"))
                    controller.Action_Blink(felling,Deffelling,false);
                else if (key.contains("Laugh"))
                    controller.Action_Laugh(felling,Deffelling,false);
                else if (key.contains("Shock"))
                    controller.Action_Shock(felling,false);
                else if (key.contains("Fear"))
                    controller.Action_Fear(felling,false);
                else if (key.contains("Sigh"))
                    controller.Action_Custom_ActionId(felling,Deffelling,false,"sigh");
                else if (key.contains("Pause"))
                    controller.setPause(Float.parseFloat(key.substring(key.length()-1)),true,null);
                return "";
            } else if (key.startsWith("Faction:")) {
                // The id follows the 8-character prefix Faction:. An empty or unknown id returns
                // an error message with the id appended.
                String factionid = key.substring(8);
                if (!factionid.isEmpty() && Global.getSettings().getFactionSpec(factionid) != null) {
                    return Global.getSettings().getFactionSpec(factionid).getDisplayName();
                } else return "不存在的势力ID，检查拼写是否有误:" + factionid;
            } else if (key.startsWith("Commodity:")) {
                // The id follows the 10-character prefix Commodity:, and the commodity spec's name
                // is returned.
                String commodityid = key.substring(10);
                if (!commodityid.isEmpty() && Global.getSettings().getCommoditySpec(commodityid) != null) {
                    return Global.getSettings().getCommoditySpec(commodityid).getName();
                } else return "Cannot find Commodity :" + commodityid;
            } else if (key.startsWith("Industry:")) {
                // The id follows the 9-character prefix Industry:.
                String indusrtyid = key.substring(9);
                if (!indusrtyid.isEmpty() && Global.getSettings().getIndustrySpec(indusrtyid) != null) {
                    return Global.getSettings().getIndustrySpec(indusrtyid).getName();
                } else return "Cannot find industry :" + indusrtyid;
            } else if (key.startsWith("HullName:")) {
                // The id follows the 9-character prefix HullName:. Keys starting with
                // HullNameWithDash: never match this prefix, because their ninth character
                // differs.
                String Hullid = key.substring(9);
                if (!Hullid.isEmpty() && Global.getSettings().getHullSpec(Hullid)!= null) {
                    return Global.getSettings().getHullSpec(Hullid).getHullName();
                } else return "Cannot find Hull ID:" + Hullid;
            } else if (key.startsWith("HullNameWithDash:")) {
                // The id follows the 17-character prefix HullNameWithDash:, and the result joins
                // getHullNameWithDashClass with the hull's designation.
                String Hullid = key.substring(17);
                if (!Hullid.isEmpty() && Global.getSettings().getHullSpec(Hullid)!= null) {
                    ShipHullSpecAPI hull = Global.getSettings().getHullSpec(Hullid);
                    return hull.getHullNameWithDashClass()+hull.getDesignation();
                } else return "Cannot find Hull ID:" + Hullid;
            } else if (key.contains("NormalFactionName")) {
                // Draws only from the five major factions.
                resetPickersIfNewSector();
                if (facPicker2.isEmpty()) generatePickers();
                return facPicker2.pick();
            } else if (key.contains("NextRow") || key.contains("\n")) {
                return "\n";
            } else if (key.contains("RandomMarketPlanetName")) {
                resetPickersIfNewSector();
                if (markPicker.isEmpty()) generatePickers();
                return markPicker.pick();
            } else {
                // FormatParam keys pass through unchanged so the params-aware overloads can
                // resolve them. Any other unmatched key comes back as an Unknow Command message,
                // so a mistyped key shows up in game.
                if (key.startsWith("FormatParam")) {
                    return key;
                } else return "Unknow Command：" + key;
            }
        }
        /**
         * Resolves the key, then maps FormatParamN to params[N]. For example, FormatParam1 with
         * params ("a", "b") gives "b", while FormatParam2 gives "index out of boundsFormatParam2".
         * The suffix after FormatParam must parse as an integer.
         */
        private String getData(String key,String ... params)
        {
            key = getData(key);
            if (key.startsWith("FormatParam")) {
                int index = Integer.parseInt(key.substring("FormatParam".length()));
                if (index >= params.length) {
                    return "index out of bounds" + key;
                }
                return params[index];
            } else {
                return key;
            }
        }

        /**
         * Fills all three pickers in one pass. facPicker gets every faction except the ten
         * excluded ids, and facPicker2 gets those among them with one of the five listed ids.
         */
        private void generatePickers() {
            for (FactionAPI fac : Global.getSector().getAllFactions()) {
                if (!fac.getId().contentEquals("player") && !fac.getId().contentEquals("poor")
                        && !fac.getId().contentEquals("remnant") && !fac.getId().contentEquals("derelict")
                        && !fac.getId().contentEquals("mercenary") && !fac.getId().contentEquals("scavengers")
                        && !fac.getId().contentEquals("omega") && !fac.getId().contentEquals("knights_of_ludd")
                        && !fac.getId().contentEquals("neutral") && !fac.getId().contentEquals("sleeper")) {
                    facPicker.add(fac.getDisplayName());
                    if (fac.getId().contentEquals("persean") ||
                            fac.getId().contentEquals("tritachyon") ||
                            fac.getId().contentEquals("luddic_church") ||
                            fac.getId().contentEquals("hegemony") ||
                            fac.getId().contentEquals("sindrian_diktat")) facPicker2.add(fac.getDisplayName());
                }
            }
            // Planets from every star system are scanned; a planet with no market, or with a
            // hidden one, is left out.
            for (StarSystemAPI system : Global.getSector().getStarSystems()) {
                for (PlanetAPI planet : system.getPlanets()) {
                    if (planet.getMarket() != null && !planet.getMarket().isHidden()) {
                        markPicker.add(planet.getName());
                    }
                }
            }
        }

        /**
         * Builds plain text: FormatParam keys are replaced by the parameter values themselves, and
         * quotes wrap the whole result when requested.
         */
        public String getText(boolean needQuotationMarks, String... params) {
            String Text = TextA
                    + getData(DataA,params)
                    + TextB
                    + getData(DataB,params)
                    + TextC
                    + getData(DataC,params)
                    + TextD
                    + getData(DataD,params)
                    + TextE
                    + getData(DataE,params)
                    + TextF
                    + getData(DataF,params)
                    + TextG
                    + getData(DataG,params)
                    + TextH
                    + getData(DataH,params);
            if (needQuotationMarks) Text = "\""+Text+"\"";
            return Text;
        }

        /**
         * Highlight values for the paragraph being built. The list is static and shared by all
         * templates, so it holds only the values from the latest genParaText call and must be read
         * before the next one.
         */
        private static List<String> paramTemp = new ArrayList<>();

        /**
         * Works like the params overload of getData, but a FormatParam slot becomes a %s
         * placeholder and its value is queued in paramTemp, so placeholders and highlight values
         * line up in slot order A through H.
         */
        private String getDataFormat(String key,String ... params)
        {
            key = getData(key);
            if (key.startsWith("FormatParam")) {
                int index = Integer.parseInt(key.substring("FormatParam".length()));
                if (index >= params.length) {
                    return "index out of bounds" + key;
                }
                paramTemp.add(params[index]);
                return"%s";
            } else{
                return key;
            }
        }

        /**
         * Clears paramTemp first so highlights from an earlier paragraph are not reused. For
         * example, TextA "Pay ", DataA "FormatParam0" and TextB " credits" with params ("500")
         * give "Pay %s credits" and paramTemp ["500"].
         */
        public String genParaText(boolean needQuotationMarks, String... params){
            paramTemp.clear();
            String Text = TextA
                    + getDataFormat(DataA,params)
                    + TextB
                    + getDataFormat(DataB,params)
                    + TextC
                    + getDataFormat(DataC,params)
                    + TextD
                    + getDataFormat(DataD,params)
                    + TextE
                    + getDataFormat(DataE,params)
                    + TextF
                    + getDataFormat(DataF,params)
                    + TextG
                    + getDataFormat(DataG,params)
                    + TextH
                    + getDataFormat(DataH,params);
            if (needQuotationMarks) Text = "\""+Text+"\"";
            return Text;
        }
        /**
         * The built text serves as a format string whose %s slots take the queued values, drawn in
         * the highlight color.
         */
        public LabelAPI addPara(TooltipMakerAPI tooltip, Color textColor, Color hl, float pad, boolean needQuotationMarks, String... params) {
            String text = genParaText(needQuotationMarks,params);
            return tooltip.addPara(text,pad,textColor,hl,paramTemp.toArray(new String[0]));
        }

        /**
         * Works the same as the tooltip version, for a text panel.
         */
        public LabelAPI addPara(TextPanelAPI textPanel, Color textColor, Color hl, boolean needQuotationMarks, String... params) {
            String text = genParaText(needQuotationMarks,params);
            return textPanel.addPara(text,textColor,hl,paramTemp.toArray(new String[0]));
        }
    }
}
