package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;

import java.awt.Color;

/**
 * The bar event of the scholar Tenshi, which starts the storyline of Alpha's research. For now it
 * holds the storyline's stage, kept in sector memory, and the colour of Tenshi's lines.
 */
public class CTBScholarBarEvent {
    /** Sector memory key of the storyline's stage. */
    public static final String STATE_KEY = "$CTBScholarBarEventState";
    /** Paragraph colour of Tenshi's lines. */
    public static final Color TenshiColor = new Color(150, 200, 255);

    /** Stages of the storyline: THIRD once Alpha's research is done, FOURTH once the scholar line is finished. */
    public enum State {
        THIRD,
        FOURTH
    }

    public static void setState(State state) {
        Global.getSector().getMemoryWithoutUpdate().set(STATE_KEY, state);
    }
}
