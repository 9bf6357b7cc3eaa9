/*
 * Declares a target value, a default, a turn rate, and a per-ship acceleration state.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.ShipAPI;

public interface CTBEngineController {

	public enum Acc {
		Acc, DeAcc, None;
	};

	float getTarget();

	float getDefault();

	float getTurnRate();

	Acc getAcc(ShipAPI ship);

}
