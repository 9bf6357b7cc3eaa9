// Stand-in for the game's BaseIntelPlugin: an intel item that is also a sector script; it advances until it ends, at once or after a delay in days, and then leaves the intel list.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.Set;

public class BaseIntelPlugin implements IntelInfoPlugin, EveryFrameScript {
    private boolean ending, ended;
    private float endingDaysLeft;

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

    /** Ends once the days have passed; with no days left, at once. */
    public void endAfterDelay(float days) {
        if (ending || ended) return;
        ending = true;
        endingDaysLeft = days;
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

    protected void notifyEnded() {
    }

    /** The base's tags: none; the set is the caller's to add to. */
    public Set<String> getIntelTags(SectorMapAPI map) {
        return new LinkedHashSet<>();
    }

    public Color getTitleColor(ListInfoMode mode) {
        return Misc.getTextColor();
    }

    /** The base has no bullet points of its own. */
    protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
    }
}
