// Stand-in for the game's duration ability: once activated it stays on for its spec's durationDays, applying its effect each frame, then turns off and cools down for cooldownDays.
package com.fs.starfarer.api.impl.campaign.abilities;

import com.fs.starfarer.api.Global;

public abstract class BaseDurationAbility extends BaseAbilityPlugin {
    private float activeDays;
    private float cooldownLeft;

    protected abstract void applyEffect(float amount, float level);

    protected abstract void activateImpl();

    protected abstract void deactivateImpl();

    protected abstract void cleanupImpl();

    /** Turns on when usable. */
    @Override
    public void activate() {
        if (!isUsable()) return;
        active = true;
        activeDays = 0f;
        activateImpl();
    }

    /** Turns off: the effect goes to level 0 and is cleaned up, and the cooldown starts. */
    @Override
    public void deactivate() {
        if (!active) return;
        active = false;
        applyEffect(0f, 0f);
        deactivateImpl();
        cleanupImpl();
        cooldownLeft = spec == null ? 0f : spec.getCooldownDays();
    }

    /** Usable while off and not cooling down. */
    @Override
    public boolean isUsable() {
        return super.isUsable() && cooldownLeft <= 0f;
    }

    /** While on, the effect applies at full level until the duration is over; while off, the cooldown runs down. */
    @Override
    public void advance(float amount) {
        float days = Global.getSector().getClock().convertToDays(amount);
        if (active) {
            applyEffect(amount, 1f);
            activeDays += days;
            if (activeDays >= (spec == null ? 0f : spec.getDurationDays())) deactivate();
        } else if (cooldownLeft > 0f) {
            cooldownLeft -= days;
        }
    }
}
