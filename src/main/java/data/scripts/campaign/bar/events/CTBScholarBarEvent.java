package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.Map;

/**
 * The bar event of the scholar Tenshi, which starts the storyline of Alpha's research on her ship.
 * The storyline's stage and Tenshi herself are kept in sector memory.
 */
public class CTBScholarBarEvent extends BaseBarEventWithPerson {
    /** Sector memory key of the storyline's stage. */
    public static final String STATE_KEY = "$CTBScholarBarEventState";
    /** Sector memory key of Tenshi. */
    public static final String TENSHI_KEY = "$CTBScholarBarEventTenshi";
    /** Paragraph colour of Tenshi's lines. */
    public static final Color TenshiColor = new Color(150, 200, 255);

    /**
     * Stages of the storyline: FIRST, Tenshi waits at a bar; SECOND, she travels with the player
     * and Alpha researches her ship; THIRD, the research is done; FOURTH, the line is finished.
     */
    public enum State {
        FIRST,
        SECOND,
        THIRD,
        FOURTH
    }

    public static State getState() {
        Object state = Global.getSector().getMemoryWithoutUpdate().get(STATE_KEY);
        return state == null ? State.FIRST : (State) state;
    }

    public static void setState(State state) {
        Global.getSector().getMemoryWithoutUpdate().set(STATE_KEY, state);
    }

    public static boolean isFinished() {
        return getState() == State.FOURTH;
    }

    /** Tenshi, made on first use. */
    public static PersonAPI getTenshi() {
        PersonAPI tenshi = (PersonAPI) Global.getSector().getMemoryWithoutUpdate().get(TENSHI_KEY);
        if (tenshi == null) {
            tenshi = Global.getSector().getFaction("ctb_trader").createRandomPerson(FullName.Gender.FEMALE);
            tenshi.getName().setFirst("Tenshi");
            tenshi.getName().setLast("");
            Global.getSector().getMemoryWithoutUpdate().set(TENSHI_KEY, tenshi);
        }
        return tenshi;
    }

    /** Tenshi waits at a bar at the first stage, once Alpha keeps a market to research her ship at. */
    @Override
    public boolean shouldShowAtMarket(MarketAPI market) {
        return getState() == State.FIRST && CjyToolClass.getCharaAlpha().getPerson().getMarket() != null;
    }

    @Override
    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.addPromptAndOption(dialog, memoryMap);
        regen(dialog.getInteractionTarget().getMarket());
        person = getTenshi();
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        text.addPara(textManager.GenerateRandomTexts("Scholar_addPromptAndOption_01", false));
        options.addOption(textManager.GenerateRandomTexts("Scholar_addPromptAndOption_02", false), this);
    }

    /**
     * Tenshi tells of her ship: the three characters can be asked about it
     * ("$CTBScholarEventPerson"), and she travels with the player's fleet
     * ("$CTBPlayerFleetHasTenshi") until she meets Alpha.
     */
    @Override
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.init(dialog, memoryMap);
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        dialog.getVisualPanel().showPersonInfo(person, true);
        text.addPara(textManager.GenerateRandomTexts("Scholar_init_01", true), TenshiColor);
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBScholarEventPerson", true);
        CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBScholarEventPerson", true);
        CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$CTBScholarEventPerson", true);
        Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBPlayerFleetHasTenshi", true);
        setState(State.SECOND);
        done = true;
    }
}
