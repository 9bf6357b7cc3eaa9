/*
 * Shows a timed intel entry that points at one planet and presents the faction with id
 * "ctb_trader", ending itself once more than 30 days have passed since construction. The
 * description shows that faction's logo and a sentence built from two random text pieces around
 * the planet's star system name. When sector memory holds a non-empty set under
 * "$CTBRefStationFactions", it then adds a heading and one coloured line per id that resolves to a
 * faction. The title and icon also come from the same fixed faction id.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Set;

public class CTBNPCFactionCreatedIntel extends BaseIntelPlugin {

    private final SectorEntityToken Target;
    /**
     * Sector clock timestamp taken at construction; advanceImpl measures elapsed days against it.
     */
    private final long timestamps;

    public CTBNPCFactionCreatedIntel(SectorEntityToken Planet){
        Target = Planet;
        timestamps = Global.getSector().getClock().getTimestamp();
    }

    @Override
    protected void advanceImpl(float amount){
        // Strictly greater than 30: at exactly 30 days the entry remains, and it ends on the first
        // advance after that.
        if(Global.getSector().getClock().getElapsedDaysSince(timestamps) > 30f){
            endImmediately();
        }
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        // Also removes it from the sector's scripts so it is not advanced after ending.
        Global.getSector().removeScript(this);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addImage(Global.getSettings().getFactionSpec("ctb_trader").getLogo(), width, 10f);

        String LargeDesc = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("FactionCreatedIntel_01", false)
                + Target.getStarSystem().getName()
                + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("FactionCreatedIntel_02", false);

        // Unchecked cast, expecting a Set of faction id strings. A null or empty set skips the
        // whole faction list, heading included.
        Set<String> Factions = (Set<String>) Global.getSector().getMemoryWithoutUpdate().get("$CTBRefStationFactions");

        info.addPara(LargeDesc, 3f);

        if (Factions != null && !Factions.isEmpty()) {
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("FactionCreatedIntel_03", false), 3f);

            for (String id : Factions) {
                // Ids with no matching faction are skipped silently; each other one gets its own
                // paragraph highlighted in that faction's UI colour.
                if (Global.getSector().getFaction(id) != null) {
                    FactionAPI faction = Global.getSector().getFaction(id);
                    info.addPara("%s", 3f, faction.getBaseUIColor(), faction.getDisplayName());
                }
            }
        }

        addBulletPoints(info, ListInfoMode.IN_DESC);

    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Local");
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
        return Global.getSector().getFaction("ctb_trader").getCrest();
    }

    @Override
    public String getName() {
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Faction", false) + " - " + Global.getSector().getFaction("ctb_trader").getDisplayName();
    }
}
