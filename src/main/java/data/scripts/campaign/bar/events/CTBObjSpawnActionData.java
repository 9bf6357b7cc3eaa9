/*
 * Pairs a spawn action kind with an untyped parameter list, both fixed at construction. What each
 * list entry means depends on the kind and is left to the callers.
 */
package data.scripts.campaign.bar.events;

import java.util.List;

public class CTBObjSpawnActionData {
    private final SpawnActionType spawn_type;
    private final List<Object> params;

    public enum SpawnActionType
    {
        Fleet,
        Derelict_Ship,
        CargoBox,
        DeliveryTarget
    }

    public CTBObjSpawnActionData(SpawnActionType type, List<Object> params){
        this.spawn_type = type;
        this.params = params;
    }

    public SpawnActionType getSpawnType(){
        return spawn_type;
    }

    public List<Object> getParams(){
        return params;
    }
}
