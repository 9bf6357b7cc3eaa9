package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.characters.PersonAPI;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Portraits of the bar characters. Keeps each character's CTBEventPersonData and portrait
 * controller by id, and advances every controller from CTBObjRunner each campaign frame, also
 * while paused. It is saved with the game as part of CTBObjRunner, so it holds plain fields only.
 */
public class CTBCharaPortraitsManager {

    /**
     * Folder of the portrait frames. A frame's sprite is this folder plus the frame id in lower
     * case plus ".png", e.g. CTB_Chara02 + _sad + _laugh0 gives ctb_chara02_sad_laugh0.png. The
     * DEFAULT face adds nothing, so the idle DEFAULT frame is the character's plain portrait.
     */
    public static final String PORTRAIT_DIR = "graphics/portraits/characters/";
    /** Seconds one frame (one tick) of an action is shown. */
    public static final float FRAME_TIME = 0.1f;

    private final Map<String, CTBEventPersonData> persons = new HashMap<>();
    private final Map<String, CTBCharaPortraitsController> controllers = new HashMap<>();

    /** The faces a character can show. */
    public enum CharaFelling {
        DEFAULT,
        DEFAULT2,
        ANGRY,
        ANGRY2,
        ANGRYSMILE,
        HAPPY,
        NERVOUS,
        SAD,
        SAD2,
        SMILE,
        SMILE2,
        TIRED,
        /** Frames that belong to no face (lying down, shock, fear, ghost); used with a frame suffix. */
        SPECIAL
    }

    /**
     * Creates the controller of a character and shows its idle DEFAULT portrait. face is the
     * character's sprite family, e.g. "CTB_Chara01". An existing controller of that id is replaced.
     */
    public void CreatController(PersonAPI person, String id, String face) {
        controllers.put(id, new CTBCharaPortraitsController(person, face));
    }

    /** Null when no controller of that id was created. */
    public CTBCharaPortraitsController getControllerById(String id) {
        return controllers.get(id);
    }

    public void setbarPerson(CTBEventPersonData data, String id) {
        persons.put(id, data);
    }

    /** Null when no character of that id is set. */
    public CTBEventPersonData getbarPersonById(String id) {
        return persons.get(id);
    }

    public void advance(float amount) {
        for (CTBCharaPortraitsController controller : controllers.values()) {
            controller.advance(amount);
        }
    }

    /**
     * Plays one character's queued portrait actions over time. An action's face, when not null,
     * becomes the current face as the action starts; its next face, when not null, becomes the
     * current face when it ends. SPECIAL never becomes the current face: it only gives that
     * action's frames. Between actions, and during a wait, the portrait shows the current face's
     * idle frame. clear = true drops the queued actions, and the one playing, before adding the
     * new one.
     */
    public static class CTBCharaPortraitsController {

        private static final String[] SPEAK = {"_speak0", "_speak1", "_speak0", "_speak1"};
        private static final String[] BLINK = {"_blink0", "_blink1", "_blink0"};
        private static final String[] LAUGH = {"_laugh0", "_laugh1", "_laugh2", "_laugh1", "_laugh0"};
        private static final String[] SHOCK = {"_shock0"};
        private static final String[] FEAR = {"_fear0", "_fear1", "_fear0", "_fear1"};
        /** Frames of a named custom animation: its id followed by these. */
        private static final String[] CUSTOM = {"0", "1", "0", "1"};
        /** Ticks the shock frame is held. */
        private static final int SHOCK_TICKS = 4;

        private final PersonAPI person;
        private final String face;
        private CharaFelling felling = CharaFelling.DEFAULT;
        private final LinkedList<Step> queue = new LinkedList<>();
        /** The action playing, null when idle. */
        private Step current = null;
        private float elapsed = 0f;
        /** Seconds left of a pause set by setPause; nothing plays meanwhile. */
        private float pause = 0f;
        private String pauseSprite = null;
        /** The sprite last given to the person. */
        private String shown = null;

        public CTBCharaPortraitsController(PersonAPI person, String face) {
            this.person = person;
            this.face = face;
            show();
        }

        public void Action_Speak(CharaFelling felling, CharaFelling next, boolean clear) {
            add(new Step(felling, next, null, SPEAK, 1, 0f, null), clear);
        }

        public void Action_Blink(CharaFelling felling, CharaFelling next, boolean clear) {
            add(new Step(felling, next, null, BLINK, 1, 0f, null), clear);
        }

        public void Action_Laugh(CharaFelling felling, CharaFelling next, boolean clear) {
            add(new Step(felling, next, null, LAUGH, 1, 0f, null), clear);
        }

        /** Shows the SPECIAL shock frame. */
        public void Action_Shock(CharaFelling next, boolean clear) {
            add(new Step(CharaFelling.SPECIAL, next, null, SHOCK, SHOCK_TICKS, 0f, null), clear);
        }

        /** Shows the SPECIAL fear frames. */
        public void Action_Fear(CharaFelling next, boolean clear) {
            add(new Step(CharaFelling.SPECIAL, next, null, FEAR, 1, 0f, null), clear);
        }

        /** Plays a named animation whose frames are animId + 0 and 1, e.g. CTB_Chara02_sad_laughspeak0. */
        public void Action_Custom(CharaFelling felling, CharaFelling next, boolean clear, String animId) {
            add(new Step(felling, next, animId, CUSTOM, 1, 0f, null), clear);
        }

        /** Plays the face's frames _actionId0 and _actionId1, e.g. _sigh0 and _sigh1. */
        public void Action_Custom_ActionId(CharaFelling felling, CharaFelling next, boolean clear, String actionId) {
            String[] frames = new String[CUSTOM.length];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = "_" + actionId + CUSTOM[i];
            }
            add(new Step(felling, next, null, frames, 1, 0f, null), clear);
        }

        /** Holds the face's frame with that suffix for ticks frames ("" is the idle frame). */
        public void Action_HoldOneFrame(CharaFelling felling, CharaFelling next, boolean clear, String frameSuffix, int ticks) {
            add(new Step(felling, next, null, new String[] {frameSuffix}, ticks, 0f, null), clear);
        }

        /** Queues a wait of that many seconds, showing the current face's idle frame. */
        public void Action_Pause(float seconds) {
            setPause(seconds, true, null);
        }

        /**
         * Pauses for seconds, showing sprite meanwhile when it is not null. queued = true waits in
         * the queue behind the actions already added; false pauses at once whatever is playing,
         * and setPause(0, false, null) ends such a pause.
         */
        public void setPause(float seconds, boolean queued, String sprite) {
            if (queued) {
                add(new Step(null, null, null, new String[0], 0, seconds, sprite), false);
                return;
            }
            pause = Math.max(0f, seconds);
            pauseSprite = pause > 0f ? sprite : null;
            show();
        }

        /** Sets the current face; an idle portrait changes at once. */
        public void setFelling(CharaFelling felling) {
            this.felling = felling;
            show();
        }

        public CharaFelling getFelling() {
            return felling;
        }

        /** The sprite of the face's frame: e.g. (SAD, "_laugh0") gives ...ctb_chara02_sad_laugh0.png. */
        public String genSpriteNameDirectly(CharaFelling felling, String suffix) {
            String part = felling == null || felling == CharaFelling.DEFAULT ? "" : "_" + felling.name();
            return spriteOf(face + part + (suffix == null ? "" : suffix));
        }

        public void advance(float amount) {
            if (pause > 0f) {
                pause -= amount;
                if (pause > 0f) {
                    return;
                }
                // The time past the pause's end goes to the actions.
                amount = -pause;
                pause = 0f;
                pauseSprite = null;
            }
            while (true) {
                if (current == null) {
                    if (queue.isEmpty()) {
                        show();
                        return;
                    }
                    current = queue.removeFirst();
                    elapsed = 0f;
                    if (current.felling != null) {
                        felling = current.felling;
                    }
                }
                elapsed += amount;
                if (elapsed < current.duration()) {
                    show();
                    return;
                }
                // The time past this action's end goes to the next one.
                amount = elapsed - current.duration();
                if (current.next != null) {
                    felling = current.next;
                }
                current = null;
            }
        }

        private void add(Step step, boolean clear) {
            if (clear) {
                queue.clear();
                current = null;
            }
            queue.add(step);
        }

        /** Gives the person the sprite of what is playing now, if that changed. */
        private void show() {
            String sprite;
            if (pause > 0f && pauseSprite != null) {
                sprite = pauseSprite;
            } else if (current == null || current.frames.length == 0) {
                sprite = current != null && current.sprite != null ? current.sprite : genSpriteNameDirectly(felling, "");
            } else {
                int frame = Math.min((int) (elapsed / (current.ticks * FRAME_TIME)), current.frames.length - 1);
                if (current.prefix != null) {
                    sprite = spriteOf(current.prefix + current.frames[frame]);
                } else {
                    CharaFelling f = current.frameFelling != null ? current.frameFelling : felling;
                    sprite = genSpriteNameDirectly(f, current.frames[frame]);
                }
            }
            if (sprite != null && !sprite.equals(shown)) {
                shown = sprite;
                person.setPortraitSprite(sprite);
            }
        }

        private static String spriteOf(String frameId) {
            return PORTRAIT_DIR + frameId.toLowerCase() + ".png";
        }
    }

    /**
     * One queued action: frames shown ticks frames each, or, with no frames, a wait of the given
     * seconds showing sprite (or the idle frame).
     */
    private static class Step {
        final CharaFelling felling;
        final CharaFelling next;
        /** SPECIAL when the frames are SPECIAL ones, which leave the current face alone; else null. */
        final CharaFelling frameFelling;
        /** Frame ids start with this instead of the face; null uses the face. */
        final String prefix;
        final String[] frames;
        final int ticks;
        final float seconds;
        final String sprite;

        Step(CharaFelling felling, CharaFelling next, String prefix, String[] frames, int ticks, float seconds,
                String sprite) {
            boolean special = felling == CharaFelling.SPECIAL;
            this.felling = special ? null : felling;
            this.next = next == CharaFelling.SPECIAL ? null : next;
            this.frameFelling = special ? CharaFelling.SPECIAL : null;
            this.prefix = prefix;
            this.frames = frames;
            this.ticks = ticks;
            this.seconds = seconds;
            this.sprite = sprite;
        }

        float duration() {
            return frames.length == 0 ? seconds : frames.length * ticks * FRAME_TIME;
        }
    }
}
