/*
 * Immutable value object that bundles the arguments of one damage application: amount, type, EMP,
 * shield bypass, soft-flux flag and source. All fields are final and set only in the constructor,
 * so an instance can be stored and read later without its values changing.
 */
package data.scripts.plugin;

import com.fs.starfarer.api.combat.DamageType;

public class CTBApplyDamageData {
    private final float damageAmount;
    private final DamageType damageType;
    private final float empAmount;
    private final boolean bypassShields;
    private final boolean dealsSoftFlux;
    /**
     * The source is typed as Object, so readers must cast it back to whatever type the creator
     * passed in.
     */
    private final Object source;

    public CTBApplyDamageData(float damageAmount, DamageType damageType, float empAmount, boolean bypassShields, boolean dealsSoftFlux, Object source) {
        this.damageAmount = damageAmount;
        this.damageType = damageType;
        this.empAmount = empAmount;
        this.bypassShields = bypassShields;
        this.dealsSoftFlux = dealsSoftFlux;
        this.source = source;
    }

    public float getDamage() {
        return damageAmount;
    }

    public DamageType getDamageType() {
        return damageType;
    }

    public float getEmpAmount() {
        return empAmount;
    }

    /**
     * Returns the bypassShields flag under the name isPassShields.
     */
    public boolean isPassShields() {
        return bypassShields;
    }

    public boolean isDealsSoftFlux() {
        return dealsSoftFlux;
    }

    public Object getSource() {
        return source;
    }
}
