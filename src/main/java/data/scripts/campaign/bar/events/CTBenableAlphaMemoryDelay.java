/*
 * Sets a memory flag on the alpha character once a given number of in-game days has passed since
 * construction. advance does nothing; the runner's removal check compares the elapsed days with
 * the delay, and whenRemove writes the flag.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

public class CTBenableAlphaMemoryDelay implements CTBObjRunner.CTBRunner {

    private final long timestamp;
    private final float days;
    private final String key;

    public CTBenableAlphaMemoryDelay(float days, String memoryKey) {
        this.timestamp=Global.getSector().getClock().getTimestamp();
        this.days=days;
        this.key=memoryKey;
    }

    @Override
    public void advance(float amount) {

    }

    @Override
    public boolean shouldRemove() {
        // The comparison is strict, so with days = 2 the flag is not set at exactly 2.0 elapsed
        // days, only after that.
        return Global.getSector().getClock().getElapsedDaysSince(this.timestamp)>this.days;
    }

    @Override
    public void whenRemove() {
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set(this.key,true);
    }

    @Override
    public String getId() {
        // Every instance returns the same fixed id.
        return "CTBenableAlphaMemoryDelay";
    }
}
