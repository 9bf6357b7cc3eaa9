// Stand-in for the game's CoreReputationPlugin: the reputation actions and their parameters, and the change in standing each one makes.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.TextPanelAPI;

public class CoreReputationPlugin {
    public enum RepActions {
        CUSTOM, MISSION_SUCCESS, SYSTEM_BOUNTY_REWARD
    }

    /** A change of the given size, that stops at the edge of the limit level in its direction (no limit: at the scale's end). */
    public static class CustomRepImpact {
        public float delta;
        public RepLevel limit;
    }

    /** The change a finished mission makes: on success the success delta up to the success limit, on failure likewise. */
    public static class MissionCompletionRep {
        public float successDelta;
        public RepLevel successLimit;
        public float failureDelta;
        public RepLevel failureLimit;

        public MissionCompletionRep(float successDelta, RepLevel successLimit, float failureDelta, RepLevel failureLimit) {
            this.successDelta = successDelta;
            this.successLimit = successLimit;
            this.failureDelta = failureDelta;
            this.failureLimit = failureLimit;
        }
    }

    /** An action with its parameter (a CustomRepImpact, a MissionCompletionRep, or the fleet points of a bounty), and where its result is reported. */
    public static class RepActionEnvelope {
        public RepActions action;
        public Object param;
        /** A message to go with the change; unused here. */
        public Object message;
        public TextPanelAPI textPanel;
        public boolean addMessageOnNoChange;
        public boolean withMessage = true;

        public RepActionEnvelope(RepActions action, Object param, Object message, TextPanelAPI textPanel, boolean addMessageOnNoChange, boolean withMessage) {
            this.action = action;
            this.param = param;
            this.message = message;
            this.textPanel = textPanel;
            this.addMessageOnNoChange = addMessageOnNoChange;
            this.withMessage = withMessage;
        }

        public RepActionEnvelope(RepActions action, Object param, Object message, TextPanelAPI textPanel, boolean addMessageOnNoChange) {
            this(action, param, message, textPanel, addMessageOnNoChange, true);
        }

        public RepActionEnvelope(RepActions action, Object param, TextPanelAPI textPanel, boolean addMessageOnNoChange, boolean withMessage) {
            this(action, param, null, textPanel, addMessageOnNoChange, withMessage);
        }
    }

    /** A bounty raises standing by 0.01 for every this many fleet points destroyed... */
    private static final float BOUNTY_FP_PER_POINT = 20f;
    /** ...up to this much. */
    private static final float BOUNTY_MAX_DELTA = 0.05f;

    /**
     * Host side (the sector's adjustPlayerReputation): the standing, from -1 to 1, after the action is applied to the current one.
     * A limit never pushes back a standing that is already past it.
     */
    public static float getNewRelationship(RepActionEnvelope envelope, float current) {
        float delta = 0f;
        RepLevel limit = null;
        if (envelope.param instanceof CustomRepImpact) {
            delta = ((CustomRepImpact) envelope.param).delta;
            limit = ((CustomRepImpact) envelope.param).limit;
        } else if (envelope.param instanceof MissionCompletionRep) {
            delta = ((MissionCompletionRep) envelope.param).successDelta;
            limit = ((MissionCompletionRep) envelope.param).successLimit;
        } else if (envelope.action == RepActions.SYSTEM_BOUNTY_REWARD && envelope.param instanceof Number) {
            delta = Math.min(BOUNTY_MAX_DELTA, ((Number) envelope.param).floatValue() / BOUNTY_FP_PER_POINT * 0.01f);
        }
        float rel = current + delta;
        if (delta > 0f) rel = Math.min(rel, Math.max(current, limit == null ? 1f : limit.getMax()));
        if (delta < 0f) rel = Math.max(rel, Math.min(current, limit == null ? -1f : limit.getMin()));
        return Math.max(-1f, Math.min(1f, rel));
    }
}
