// Stand-in for the common part of BoxUtil's render entities (renderer): timer, place and layer setters that keep nothing; draws nothing.
package org.boxutil.units.standard.entity;

import com.fs.starfarer.api.combat.CombatEngineLayers;

import org.lwjgl.util.vector.Vector2f;

public class BaseEntity {
    public void setGlobalTimer(float fadeIn, float full, float fadeOut) {
    }

    public void setLocation(Vector2f location) {
    }

    public void setLayer(CombatEngineLayers layer) {
    }
}
