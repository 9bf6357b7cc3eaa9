/*
 * Changes collision and explosion damage at the points of weapons registered with addWeapon, where
 * a point within 15 units of a weapon counts as hitting it. Sourceless damage the ship deals there
 * is multiplied by 10, and damage it takes there is cut to between 0.1 and 0.8 of normal. The
 * reduceExpDamage flag links calls to modifyDamageTaken: it is set when a sourceless hit lands
 * near a weapon and cleared by the next hit of another kind, and while set it changes how
 * explosions are scaled. getInstance reuses the listener already attached to the ship.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.combat.entities.DamagingExplosion;

import data.libs.CjyToolClass;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBCollisionDamageListener implements DamageTakenModifier, DamageDealtModifier {
  private final Set<WeaponAPI> weapons = new HashSet<>();
  private boolean reduceExpDamage = false;
  private final ShipAPI ship;

  public CTBCollisionDamageListener(ShipAPI ship) {
    this.ship = ship;
  }

  public static CTBCollisionDamageListener getInstance(ShipAPI ship) {
    if (ship.hasListenerOfClass(CTBCollisionDamageListener.class)) {
      return ship.getListeners(CTBCollisionDamageListener.class).get(0);
    }
    final CTBCollisionDamageListener listener = new CTBCollisionDamageListener(ship);
    ship.addListener(listener);
    return listener;
  }

  public void addWeapon(WeaponAPI weapon) {
    weapons.add(weapon);
  }

  private boolean isNearWeapon(Vector2f point) {
    for (WeaponAPI weap : weapons) {
      // 225 is 15 squared, so comparing squared distance avoids a square root.
      if (CjyToolClass.getDistanceSquared(weap.getLocation(), point) < 225f) {
        return true;
      }
    }
    return false;
  }

  //仅限近战武器
  @Override
  public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
    // Shield hits never reach the weapons, so they are left unchanged.
    if (shieldHit) {
      return null;
    }
    if (param instanceof DamagingExplosion) {
      final DamagingExplosion proj = (DamagingExplosion) param;
      if (!reduceExpDamage) {//reduceExpDamage在无来源的碰撞伤害命中武器时开启，在下一次非此类伤害时关闭
        // With the flag clear, an explosion is halved only if it lands near a weapon.
        if (point == null || !isNearWeapon(point)) {
          return null;
        }
        damage.getModifier().modifyMult("CTBMeleeDamageTaken", 0.5f);
        return "CTBMeleeDamageTaken";
      }
      // With the flag set, an explosion that has no source is halved and the flag is left set.
      if (proj.getSource() == null) {
        damage.getModifier().modifyMult("CTBMeleeDamageTaken", 0.5f);
        return "CTBMeleeDamageTaken";
      }
      if (proj.getProjectileSpecId() == null || proj.getProjectileSpecId().isEmpty()) {//来源是拍到的弹丸，削弱碎片伤害
        damage.getModifier().modifyMult("CTBMeleeDamageTaken", 0.2f);
        reduceExpDamage = false;
        return "CTBMeleeDamageTaken";
      }
    }
    // Every other case clears the flag before the proximity test, so it lasts only until the next
    // hit of another kind.
    reduceExpDamage = false;
    if (point == null) {
      return null;
    }
    boolean closeEnough = false;
    for (WeaponAPI weap : weapons) {
      if (CjyToolClass.getDistanceSquared(weap.getLocation(), point) < 225f) {
        closeEnough = true;
        break;
      }
    }
    if (!closeEnough) {//伤害不是击中相应武器
      return null;
    }
    // A null param is a collision, and it arms the flag for the explosions that may follow.
    if (param == null) {
      reduceExpDamage = true;
    }
    float reduce = 0.1f;
    if (param instanceof MissileAPI) {
      // target is this listener's ship, and a missile hit while its shield is up always gets the
      // minimum factor of 0.1.
      if (target instanceof ShipAPI) {
        final ShipAPI ship = (ShipAPI) target;
        if (ship.getShield() != null && ship.getShield().isOn()) {//伤害来自导弹，目标是开盾战舰
          damage.getModifier().modifyMult("CTBMeleeDamageTaken", reduce);
          return "CTBMeleeDamageTaken";
        }
      }
      final MissileAPI proj = (MissileAPI) param;
      if (proj.getSpec().getExplosionRadius() > 15f) {//对于巨大的导弹，按爆炸半径计算伤害系数，限制在0.1到0.8之间
        // e.g. radius 150 gives 150/300 = 0.5, radius 240 or more gives 0.8, and radius 20 gives
        // 0.067, which is raised to 0.1.
        reduce = Math.min(0.8f, Math.max(0.1f, proj.getSpec().getExplosionRadius() / 300f));
      }
    }
    damage.getModifier().modifyMult("CTBMeleeDamageTaken", reduce);
    return "CTBMeleeDamageTaken";
  }

  @Override
  public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
    // Only damage with a null param, meaning collision damage, that lands near a registered weapon
    // is multiplied by ten.
    if (param == null) {//近战武器的碰撞伤害
      boolean closeEnough = false;
      for (WeaponAPI weap : weapons) {
        if (CjyToolClass.getDistanceSquared(weap.getLocation(), point) < 225f) {
          closeEnough = true;
          break;
        }
      }
      if (!closeEnough) {//伤害不是击中相应武器
        return null;
      }
      damage.getModifier().modifyMult("CTBMeleeDamageDeal", 10f);
      return "CTBMeleeDamageDeal";
    } else {
      return null;
    }
  }
}
