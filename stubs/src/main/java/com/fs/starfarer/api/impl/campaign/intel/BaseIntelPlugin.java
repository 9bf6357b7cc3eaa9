// Stand-in for the game's BaseIntelPlugin: an intel item that is also a sector script; it advances until it ends, at once or after a delay in days, and then leaves the intel list. It keeps when the player got it (its timestamp), whether it is important, and the parameter of the update being shown.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BaseIntelPlugin implements IntelInfoPlugin, EveryFrameScript {
    /** The bullet put before each line between bullet() and unindent(). */
    public static final String BULLET = "    - ";

    private boolean ending, ended;
    private float endingDaysLeft;
    /** When the player got the intel (the intel manager sets it as it adds the intel); null while the player has not. */
    protected Long timestamp;
    protected Boolean important;
    /** The parameter of the update being shown, null outside one. */
    protected Object listInfoParam;

    public void advance(float amount) {
        if (ended) return;
        if (ending) {
            endingDaysLeft -= Global.getSector().getClock().convertToDays(amount);
            if (endingDaysLeft <= 0f) end();
            return;
        }
        advanceImpl(amount);
    }

    protected void advanceImpl(float amount) {
    }

    public boolean isDone() {
        return ended;
    }

    public boolean runWhilePaused() {
        return false;
    }

    public boolean isEnding() {
        return ending && !ended;
    }

    public boolean isEnded() {
        return ended;
    }

    /** How long an ended intel stays in the list by default, in days. */
    protected float getBaseDaysAfterEnd() {
        return 5f;
    }

    public void endAfterDelay() {
        endAfterDelay(getBaseDaysAfterEnd());
    }

    /** Ends once the days have passed; with no days left, at once. */
    public void endAfterDelay(float days) {
        if (ending || ended) return;
        ending = true;
        endingDaysLeft = days;
        notifyEnding();
        if (days <= 0f) end();
    }

    public void endImmediately() {
        endAfterDelay(0f);
    }

    private void end() {
        ended = true;
        Global.getSector().getIntelManager().removeIntel(this);
        notifyEnded();
    }

    /** Called as the intel starts to end. */
    protected void notifyEnding() {
    }

    /** Called once it has ended. */
    protected void notifyEnded() {
    }

    public Long getPlayerVisibleTimestamp() {
        return timestamp;
    }

    public void setPlayerVisibleTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isImportant() {
        return important != null && important;
    }

    /** Not hidden unless a subclass says so. */
    public boolean isHidden() {
        return false;
    }

    public Object getListInfoParam() {
        return listInfoParam;
    }

    public void sendUpdateIfPlayerHasIntel(Object listInfoParam, boolean onlyIfImportant) {
        sendUpdateIfPlayerHasIntel(listInfoParam, onlyIfImportant, false);
    }

    /** As below, for an update whose note would go to the text panel (or a campaign message when none). */
    public void sendUpdateIfPlayerHasIntel(Object listInfoParam, com.fs.starfarer.api.campaign.TextPanelAPI textPanel) {
        sendUpdateIfPlayerHasIntel(listInfoParam, false, false);
    }

    /** Shows the update as a campaign message, if the player has the intel (and it is important / not hidden, as asked). */
    public void sendUpdateIfPlayerHasIntel(Object listInfoParam, boolean onlyIfImportant, boolean sendIfHidden) {
        if (timestamp == null) return;
        if (onlyIfImportant && !isImportant()) return;
        if (!sendIfHidden && isHidden()) return;
        this.listInfoParam = listInfoParam;
        Global.getSector().getCampaignUI().addMessage(this, CommMessageAPI.MessageClickAction.INTEL_TAB, this);
        this.listInfoParam = null;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getSmallDescriptionTitle() {
        return getName();
    }

    /** The title line, then the bullet points. */
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    /** The base has no description of its own. */
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
    }

    /** The base has no large description. */
    public boolean hasLargeDescription() {
        return false;
    }

    /** The base puts nothing on the panel. */
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
    }

    /** The base has no icon. */
    public String getIcon() {
        return null;
    }

    /** The base shows nowhere on the map. */
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return null;
    }

    public List<ArrowData> getArrowData(SectorMapAPI map) {
        return null;
    }

    /** The player's faction. */
    public FactionAPI getFactionForUIColors() {
        return Global.getSector().getPlayerFaction();
    }

    /** The base's tags: none; the set is the caller's to add to. */
    public Set<String> getIntelTags(SectorMapAPI map) {
        return new LinkedHashSet<>();
    }

    public Color getTitleColor(ListInfoMode mode) {
        return Misc.getTextColor();
    }

    /** The text colour in a description, gray elsewhere. */
    public Color getBulletColorForMode(ListInfoMode mode) {
        return mode == ListInfoMode.IN_DESC ? Misc.getTextColor() : Misc.getGrayColor();
    }

    /** Lines added from here on are bullet points. */
    protected void bullet(TooltipMakerAPI info) {
        info.setBulletedListMode(BULLET);
    }

    /** Ends the bullet points. */
    protected void unindent(TooltipMakerAPI info) {
        info.setBulletedListMode(null);
    }

    /** The base has no bullet points of its own. */
    protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
    }
}
