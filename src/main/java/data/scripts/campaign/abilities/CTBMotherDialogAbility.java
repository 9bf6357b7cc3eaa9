/*
 * A timed campaign ability whose own effect hooks do nothing; its real work is handing off to
 * CTBMotherProductionDialog. Whether it can be used, and which tooltip text appears, both depend
 * on whether CTBMotherProductionDialog.getMembers() is empty. Activating it calls
 * CTBMotherProductionDialog.wakeUp() after the base activation has run.
 */
package data.scripts.campaign.abilities;

import com.fs.starfarer.api.impl.campaign.abilities.BaseDurationAbility;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.campaign.special.CTBMotherProductionDialog;

public class CTBMotherDialogAbility extends BaseDurationAbility
{
    /**
     * The four duration hooks are left empty, so the ability has no effect over time; its only
     * action is the wakeUp call in activate.
     */
    @Override
    protected void applyEffect(float amount, float level)
    {

    }

    @Override
    protected void activateImpl()
    {
    }

    @Override
    protected void deactivateImpl()
    {
    }

    @Override
    protected void cleanupImpl()
    {
    }

    @Override
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded)
    {
        tooltip.addTitle(this.spec.getName()); //数据模块名称
        super.createTooltip(tooltip, expanded);

        // An empty member list shows the first text in the negative highlight colour, matching the
        // case where isUsable returns false.
        if (CTBMotherProductionDialog.getMembers().isEmpty())
            tooltip.addPara(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherDialogAbility_01", false), Misc.getNegativeHighlightColor(), 10f);
        else tooltip.addPara(CjyToolClass.getRunner().getTextManagerInstance().GenerateRandomTexts("CTBMotherDialogAbility_02", false), 10f);
    }

    @Override
    public void advance(float amount)
    {
        super.advance(amount);
    }

    @Override
    public boolean isUsable()
    {
        // Base usability checks still apply, and on top of them at least one member must exist.
        return (super.isUsable() && !CTBMotherProductionDialog.getMembers().isEmpty());
    }

    @Override
    public void activate()
    {
        super.activate();

        // Runs only after the base activation has finished its own handling.
        CTBMotherProductionDialog.wakeUp();
    }
}
