// Stand-in for BoxUtil's material data of an entity (renderer): keeps nothing and draws nothing.
package org.boxutil.units.standard.entity;

import com.fs.starfarer.api.graphics.SpriteAPI;

public class MaterialData {
    public void setDiffuse(SpriteAPI diffuse) {
    }
}
