// Stand-in for BoxUtil's material data of an entity (renderer): keeps its diffuse texture, draws nothing.
package org.boxutil.units.standard.entity;

import com.fs.starfarer.api.graphics.SpriteAPI;

public class MaterialData {
    private SpriteAPI diffuse;

    public void setDiffuse(SpriteAPI diffuse) {
        this.diffuse = diffuse;
    }
}
