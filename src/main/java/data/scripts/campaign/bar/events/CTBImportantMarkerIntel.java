/*
 * Marks a person or, failing that, a sector entity as important and shows that mark as an intel
 * entry until a boolean flag in the marked object's memory is cleared. The constructor sets the
 * flag under Key to true and calls Misc.makeImportant. On each advance, advanceImpl polls the same
 * memory. Once the flag is missing or false, it may write Memoryid into the player fleet's memory,
 * removes the important mark and ends the intel. The person wins over the entity for memory and
 * naming, while the entity wins for the map location and description text.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Set;

public class CTBImportantMarkerIntel extends BaseIntelPlugin {

    /**
     * Kept even when a person is given, but then only used for the map location and description,
     * never for the flag or the important mark.
     */
    private final SectorEntityToken Target;         //目标对象，可以没有
    private final PersonAPI person;              //更新记录的目标NPC，可以没有
    private final String Key;                        //记录对应值键
    private final boolean setMemory;                 //是否给玩家记录任务
    private final String Memoryid;                   //任务完成后向玩家写入记录键
    private final String importantReason;    //标跳匹配文本
    private final String SmallDescription;   //描述首段文本
    private final String icon;               //任务详情界面显示的小图标

    /**
     * When person is non-null, Entity is stored but neither flagged nor marked important. When
     * both are null nothing is flagged, so the first advance finds no memory and ends the intel.
     */
    public CTBImportantMarkerIntel(SectorEntityToken Entity, PersonAPI person, boolean setMemory, String key,
                                   String SmallDescription, String icon, String Memoryid, String importantReason) {

        this.icon = icon;
        this.setMemory = setMemory;
        this.SmallDescription = SmallDescription;
        this.Key = key;

        if (person != null) {
            person.getMemoryWithoutUpdate().set(Key, true);
            this.person = person;
            Misc.makeImportant(person, importantReason);
            this.Target = Entity;

        } else {
            this.person = null;
            if (Entity != null) {
                Entity.getMemoryWithoutUpdate().set(Key, true);
                this.Target = Entity;
                Misc.makeImportant(this.Target, importantReason);
            } else {
                this.Target = null;
            }
        }

        this.Memoryid = Memoryid;
        this.importantReason = importantReason;


    }


    @Override
    protected void advanceImpl(float amount) {
        MemoryAPI memory = null;

        if (person != null)
            memory = person.getMemory();

        else if (Target != null)
            memory = Target.getMemory();

        // Passes when the flag was removed (get returns null) as well as when it was set to false,
        // so either way of clearing it finishes the intel; a null memory covers the case with
        // neither person nor entity.
        if (memory == null || memory.get(Key) == null || !memory.getBoolean(Key)) {
            // Memoryid is written only when setMemory is true, so other code can read completion
            // from the player fleet's memory.
            if (setMemory)
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set(Memoryid, true);

            if (Target != null)
                Misc.makeUnimportant(Target, importantReason);

            if (person != null)
                Misc.makeUnimportant(person, importantReason);

            endImmediately();
        }
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        // Also drops this plugin from the sector's scripts, so if it was added as one it is not
        // advanced after ending.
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
        // Ends with the entity's name when one is set and otherwise the person's, the reverse of
        // getName's preference.
        info.addPara(SmallDescription + (Target != null ? Target.getName() : person.getNameString()), 3f);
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
        // Without an entity, the map points at the primary entity of the person's market.
        if (Target != null)
            return Target;
        else
            return person.getMarket().getPrimaryEntity();
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", this.icon);
    }

    @Override
    public String getName() {
        String n;

        if (person != null)
            n = person.getNameString();
        else
            n = Target.getName();

        // Once ending or ended, a shared end text is appended after " - " so the list shows the
        // entry as finished.
        if (!isEnded() && !isEnding()) {
            return SmallDescription + n;
        } else {
            return SmallDescription + n + " - " +
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
        }
    }
}
