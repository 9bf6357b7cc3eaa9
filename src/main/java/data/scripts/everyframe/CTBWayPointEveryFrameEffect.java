/*
 * A combat plugin that, on each frame, reads an enable flag from the combat engine's custom data
 * and scans that frame's unconsumed input for shift, left-click and right-click presses.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public class CTBWayPointEveryFrameEffect extends BaseEveryFrameCombatPlugin {
    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            return;
        }

        boolean isEnable;
        // On the first frame the key is missing, so false is used and written back, and later
        // frames read the stored value.
        if (engine.getCustomData().containsKey("CTBWayPointEveryFrameEffect_isEnable")) {
            isEnable = (boolean) engine.getCustomData().get("CTBWayPointEveryFrameEffect_isEnable");
        } else {
            isEnable = false;
            engine.getCustomData().put("CTBWayPointEveryFrameEffect_isEnable", isEnable);
        }

        boolean shift_down = false;
        boolean lmb_down = false;
        boolean rmb_down = false;

        for (InputEventAPI event : events) {
            // Null events and events already consumed by other handlers are ignored.
            if (event == null || event.isConsumed()) {
                continue;
            }

            // A flag turns true if any single event in the frame matches.
            if (event.isShiftDown()) {
                shift_down = true;
            }
            if (event.isLMBDownEvent()) {
                lmb_down = true;
            }
            if (event.isRMBDownEvent()) {
                rmb_down = true;
            }
        }
    }
}
