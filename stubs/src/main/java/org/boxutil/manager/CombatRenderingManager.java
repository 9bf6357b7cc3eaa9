// Stand-in for BoxUtil's CombatRenderingManager (renderer): draws nothing and keeps nothing of the entities it is given.
package org.boxutil.manager;

import org.boxutil.units.standard.entity.BaseEntity;

public class CombatRenderingManager {
    public static void addEntity(byte bucket, BaseEntity entity) {
    }
}
