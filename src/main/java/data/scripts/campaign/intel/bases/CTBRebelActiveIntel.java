package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.everyframe.CTBObjRunner;
import data.scripts.impl.CTBIds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ember activity in the star system a rebel base targets. It registers itself (intel list and
 * sector script) when created, and puts the rebel activity condition on the markets of that system
 * the base affects; the unknown variant while the rebels are still unknown. It ends once its base
 * ends or targets another system, and then takes off the conditions it put on.
 */
public class CTBRebelActiveIntel extends BaseIntelPlugin {
    private final StarSystemAPI target;
    private final CTBRebelBaseIntel source;
    /** The markets this intel put a condition on, with that condition's id. */
    private final Map<MarketAPI, String> marked = new HashMap<>();

    public CTBRebelActiveIntel(StarSystemAPI target, CTBRebelBaseIntel source) {
        this.target = target;
        this.source = source;
        Global.getSector().getIntelManager().addIntel(this);
        Global.getSector().addScript(this);
        updateConditions();
    }

    @Override
    protected void advanceImpl(float amount) {
        if (source.isEnding() || source.isEnded() || source.getTarget() != target) {
            endImmediately();
            return;
        }
        updateConditions();
    }

    /** Markets the base no longer affects, or that carry the other variant, lose the condition; newly affected ones get it. */
    private void updateConditions() {
        String condition = CTBRebelBaseManager.getInstance().rebelUnknow ? CTBIds.REBEL_ACTIVITY_UNKNOW : CTBIds.REBEL_ACTIVITY;
        List<MarketAPI> affected = source.getAffectedMarkets(target);
        Iterator<Map.Entry<MarketAPI, String>> iter = marked.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<MarketAPI, String> entry = iter.next();
            if (!affected.contains(entry.getKey()) || !entry.getValue().equals(condition)) {
                entry.getKey().removeCondition(entry.getValue());
                iter.remove();
            }
        }
        for (MarketAPI market : affected) {
            // A condition the market already had from elsewhere is left alone.
            if (!marked.containsKey(market) && !market.hasCondition(condition)) {
                market.addCondition(condition);
                marked.put(market, condition);
            }
        }
    }

    @Override
    public String getName() {
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelActiveIntel_01", false);
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelActiveIntel_02", false), 10f,
                Misc.getHighlightColor(), target.getNameWithLowercaseType());
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_Rebel_Base");
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        for (Map.Entry<MarketAPI, String> entry : marked.entrySet()) {
            entry.getKey().removeCondition(entry.getValue());
        }
        marked.clear();
        Global.getSector().removeScript(this);
    }
}
