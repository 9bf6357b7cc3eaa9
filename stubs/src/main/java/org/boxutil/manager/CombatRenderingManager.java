// Stand-in for BoxUtil's CombatRenderingManager (renderer): keeps the entities it is given, by the bucket they are added to, draws nothing.
package org.boxutil.manager;

import org.boxutil.units.standard.entity.BaseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CombatRenderingManager {
    private static final Map<Byte, List<BaseEntity>> entities = new HashMap<>();

    public static void addEntity(byte bucket, BaseEntity entity) {
        entities.computeIfAbsent(bucket, b -> new ArrayList<>()).add(entity);
    }
}
