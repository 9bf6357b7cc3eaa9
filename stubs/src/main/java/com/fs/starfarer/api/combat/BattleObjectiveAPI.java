// Stand-in for the game's battle objective: a kind of combat entity that the mod checks for (the host places none).
package com.fs.starfarer.api.combat;

public class BattleObjectiveAPI extends CombatEntityAPI {
}
