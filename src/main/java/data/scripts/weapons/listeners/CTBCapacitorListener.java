/*
 * Grants extra damage, extra range or refilled ammo to energy and hybrid weapons that share a
 * weapon group with a capacitor, and pays for each bonus by drawing a flux-sized amount from the
 * CTBCap objects tied to that weapon. addCapacitor sorts each eligible weapon into the ammo,
 * damage or range map. advance refills empty ammo weapons. Beam hits and the per-projectile
 * advance charge for damage and range, and the range modifier methods test the range map. Every
 * draw first asks one capacitor to cover the whole cost, then tries to split it across capacitors,
 * and commits the shares only when together they cover it.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;

import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.everyframe.CTBCombatEntityChecker.CTBProjFilter;
import data.scripts.weapons.CTBCapacitorWeaponEveryFrameEffect;
import data.scripts.weapons.CTBCapacitorWeaponEveryFrameEffect.CTBCap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBCapacitorListener implements DamageDealtModifier, AdvanceableListener, WeaponRangeModifier, CTBProjFilter {
  final boolean isSO;
  final float buff;
  final ShipAPI ship;


  public CTBCapacitorListener(ShipAPI ship) {
    this.ship = ship;
    isSO = ship.getVariant().hasHullMod("safetyoverrides");
    // With the safety overrides hull mod the bonus is 0.4 instead of 0.2, which becomes +40% or
    // +20% damage, a 1.4 or 1.2 range multiplier, or sets the threshold in needMultMod.
    if (isSO) {
      buff = 0.4f;
    } else {
      buff = 0.2f;
    }
    // Registering as a projectile filter is what makes the entity checker call advance(elapsed,
    // projectile, isFirstInFrame) for projectiles.
    CTBCombatEntityChecker.getInstance().addProjFilter(this);
  }

  /**
   * Only weapons in the same group as the capacitor's weapon are affected, and a weapon with no
   * group adds nothing; repeated calls are harmless because each weapon keeps a set of caps.
   */
  public void addCapacitor(WeaponAPI weapon, CTBCap cap) {
    if (weapon.getShip().getWeaponGroupFor(weapon) == null)
      return;
    for (WeaponAPI w :
      weapon.getShip().getWeaponGroupFor(weapon).getWeaponsCopy()) {
      // Weapons driven by the capacitor effect plugin, which are the capacitors themselves, are
      // never buffed.
      if (w.getEffectPlugin() != null && w.getEffectPlugin() instanceof CTBCapacitorWeaponEveryFrameEffect) {
        continue;
      }
      if (w.getType() != WeaponAPI.WeaponType.ENERGY && w.getType() != WeaponAPI.WeaponType.HYBRID) {
        continue;
      }
      // A beam that also has limited ammo passes this branch and the ammo branch below, so it can
      // land in two maps.
      if (w.isBeam()) {
        if (isSO) {
          getCaps(increaseDamageWeapon, w).add(cap);
        } else {
          getCaps(rangeBoundWeapon, w).add(cap);
        }
      }
      // A max ammo other than Integer.MAX_VALUE counts as limited ammo: regenerating weapons get
      // ammo supply (plus damage under safety overrides), non-regenerating ones get range, and the
      // continue keeps them out of the damage branch below.
      if (w.getMaxAmmo() != Integer.MAX_VALUE) {
        if (w.getAmmoPerSecond() > 0) {
          if (isSO) {
            getCaps(increaseDamageWeapon, w).add(cap);
          }
          getCaps(ammoSupplyWeapon, w).add(cap);
        } else {
          getCaps(rangeBoundWeapon, w).add(cap);
        }
        continue;
      }
      if (!w.isBeam()) {
        getCaps(increaseDamageWeapon, w).add(cap);
      }
    }
  }

  final Map<WeaponAPI, Set<CTBCap>>
    ammoSupplyWeapon = new HashMap<>();

  /**
   * Get-or-create lookup; the returned set is stored in the map, so adding to it updates the map.
   */
  Set<CTBCap> getCaps(
    Map<WeaponAPI, Set<CTBCap>> map, WeaponAPI key) {
    if (map.containsKey(key)) {
      return map.get(key);
    } else {
      Set<CTBCap> set = new HashSet<>();
      map.put(key, set);
      return set;
    }
  }

  @Override
  public void advance(float amount) {
    // Only a weapon at exactly zero ammo is refilled, at most one round per weapon per call; the
    // cost is one shot's flux, e.g. 100 damage per shot at 1.2 flux per damage costs 120.
    for (WeaponAPI weapon : ammoSupplyWeapon.keySet()) {
      if (weapon.getAmmo() == 0) {
        boolean done = false;
        float flux = weapon.getSpec().getDerivedStats().getDamagePerShot() * weapon.getSpec().getDerivedStats().getFluxPerDam();
        for (CTBCap cap : ammoSupplyWeapon.get(weapon)) {
          if (cap.getAmmo(flux)) {
            done = true;
            break;
          }
        }
        if (!done) {
          Map<CTBCap, Float> part = new HashMap<>();
          for (CTBCap cap : ammoSupplyWeapon.get(weapon)) {
            // Splitting stops once the remainder is no longer positive, and the negated test also
            // stops on NaN.
            if (!(flux > 0)) break;
            float p = cap.getPartOfAmmo(flux);
            part.put(cap, p);
            flux -= p;
          }
          // Shares are applied only when the whole cost was covered; otherwise nothing is drawn
          // and no ammo is added.
          if (flux <= 0) {
            Iterator<CTBCap> iter = part.keySet().iterator();
            while (iter.hasNext()) {
              CTBCap cap = iter.next();
              float f = part.get(cap);
              cap.getAmmo(f);
            }
            done = true;
          }
        }
        if (done) {
          weapon.getAmmoTracker().addOneAmmo();
        }
      }
    }
  }

  final Map<WeaponAPI, Set<CTBCap>>
    increaseDamageWeapon = new HashMap<>();

  /**
   * Converts damage into flux cost and, for the mega beam, multiplies it by the charge level kept
   * in the ship's custom data; e.g. 500 damage at 0.8 flux per damage and level 3 costs 1200.
   * Returns true only when the caps can pay the whole amount.
   */
  private boolean increaseWeaponDamage(WeaponAPI weapon, float damage) {//剩下的电容器能提供这么多伤害
    if (increaseDamageWeapon.containsKey(weapon)) {
      float amount = damage * weapon.getSpec().getDerivedStats().getFluxPerDam();
      if (weapon.getId().equals("ctb_megabeam") && weapon.getShip().getCustomData().containsKey("CTB_MegaBeam_Level")) {
        Map<WeaponAPI, Integer> chargeMap = (Map<WeaponAPI, Integer>) weapon.getShip().getCustomData().get("CTB_MegaBeam_Level");
        if (chargeMap.containsKey(weapon)) {
          amount *= chargeMap.get(weapon);
        }
      }
      for (CTBCap cap : increaseDamageWeapon.get(weapon)) {
        if (cap.getIncreasedDamage(amount, buff))
          return true;
      }
      Map<CTBCap, Float> part = new HashMap<>();
      for (CTBCap cap : increaseDamageWeapon.get(weapon)) {
        if (!(amount > 0)) break;
        float p = cap.getPartOfIncreasedDamage(amount, buff);
        part.put(cap, p);
        amount -= p;
      }
      if (amount <= 0) {
        Iterator<CTBCap> iter = part.keySet().iterator();
        while (iter.hasNext()) {
          CTBCap cap = iter.next();
          float f = part.get(cap);
          cap.getIncreasedDamage(f, buff);
        }
        return true;
      }
      return false;
    } else {
      return false;
    }
  }

  @Override
  public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
    if (param instanceof BeamAPI) {
      BeamAPI beam = (BeamAPI) param;
      if (beam.getWeapon() != null) {
        // Beam damage is a per-second figure, so multiplying by the dps duration gives this tick's
        // damage, and that is what gets charged.
        float damageAmount = beam.getDamage().getDamage() * beam.getDamage().getDpsDuration();
        if (increaseWeaponDamage(beam.getWeapon(), damageAmount)) {
          // The modifier is keyed by a fixed id, so repeated hits overwrite it instead of
          // stacking.
          damage.getModifier().modifyPercent("CTBCapacitorDamage", 100 * buff);
          return "CTBCapacitorDamage";
        }
      }
    }
    return null;
  }

  @Override
  public void advance(float elapsed, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
    // The custom-data flag ensures each projectile is charged for damage at most once, even though
    // this runs every frame.
    if (projectile != null && !projectile.getCustomData().containsKey("CTBCapacitorDamage") &&
      projectile.getWeapon() != null &&
      increaseDamageWeapon.containsKey(projectile.getWeapon())) {
      projectile.setCustomData("CTBCapacitorDamage", true);
      WeaponAPI weapon = projectile.getWeapon();
      float damageAmount = weapon.getSpec().getDerivedStats().getDamagePerShot();
      if (increaseWeaponDamage(weapon, damageAmount)) {
        projectile.getDamage().getModifier().modifyPercent("CTBCapacitorDamage", 100 * buff);
      }
    }
    // Range is charged the same way, once per projectile, with projShoot true so the shot's flux
    // is actually drawn; the result is not used here because the range itself is supplied by the
    // modifier methods.
    if (projectile != null && !projectile.getCustomData().containsKey("CTBCapacitorRange") &&
      projectile.getWeapon() != null &&
      rangeBoundWeapon.containsKey(projectile.getWeapon())) {
      projectile.setCustomData("CTBCapacitorRange", true);
      WeaponAPI weapon = projectile.getWeapon();
      canAddRangeBuff(ship, weapon, true);
    }
  }

  @Override
  public boolean shouldRemove2(float amount) {
    return !ship.isAlive();
  }

  @Override
  public void Remove2() {

  }


  final Map<WeaponAPI, Set<CTBCap>>
    rangeBoundWeapon = new HashMap<>();

  @Override
  public float getWeaponRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
    // The bonus is a multiplier only when max range times buff exceeds 200, and a flat 200
    // otherwise, so the bonus is never below 200; e.g. 1000 range at 0.2 gives +200 flat, while
    // 1200 gives ×1.2, which is +240.
    if (needMultMod(ship, weapon, buff) && rangeBoundWeapon.containsKey(weapon)) {
      if (canAddRangeBuff(ship, weapon, false))
        return 1f + buff;
    }
    return 1;
  }

  static boolean needMultMod(ShipAPI shipAPI, WeaponAPI weapon, float buff) {
    return (weapon.getSpec().getMaxRange() * buff > 200f);
  }

  @Override
  public float getWeaponRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
    return 0;
  }

  @Override
  public float getWeaponRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
    // Exactly one of the mult and flat paths applies to a weapon, because their needMultMod
    // conditions are opposite.
    if (!needMultMod(ship, weapon, buff) && rangeBoundWeapon.containsKey(weapon)) {
      if (canAddRangeBuff(ship, weapon, false))
        return 200f;
    }
    return 0;
  }

  /**
   * A range query passes projShoot false, which only tests affordability: fluxCostForTest is a
   * beam's flux per second or a shot's flux, while the real fluxCost is non-zero only for a firing
   * beam (flux per second times the last frame time) or a fired projectile.
   */
  boolean canAddRangeBuff(ShipAPI ship, WeaponAPI weapon, boolean projShoot) {
    float fluxCost = 0,
      fluxCostForTest;
    if (weapon.isBeam()) {
      fluxCostForTest = weapon.getSpec().getDerivedStats().getFluxPerSecond();
      if (weapon.isFiring()) {
        fluxCost = weapon.getSpec().getDerivedStats().getFluxPerSecond() * Global.getCombatEngine().getElapsedInLastFrame();
      }
    } else {
      if (projShoot) {
        fluxCost = weapon.getSpec().getDerivedStats().getFluxPerDam() * weapon.getSpec().getDerivedStats().getDamagePerShot();
      }
      fluxCostForTest = weapon.getSpec().getDerivedStats().getFluxPerDam() * weapon.getSpec().getDerivedStats().getDamagePerShot();
    }
    for (CTBCap cap : rangeBoundWeapon.get(weapon)) {
      if (cap.getRangeBuff(fluxCost, fluxCostForTest, buff))
        return true;
    }
    float need = fluxCost;
    boolean use = true;
    // With nothing to pay, the split uses the test cost just to check coverage, and use stays
    // false so no shares are drawn.
    if (need == 0) {
      need = fluxCostForTest;
      use = false;
    }
    Map<CTBCap, Float> part = new HashMap<>();
    for (CTBCap cap : rangeBoundWeapon.get(weapon)) {
      if (!(need > 0)) break;
      float p = cap.getPartOfRangeBuff(need, buff);
      part.put(cap, p);
      need -= p;
    }

    if (need <= 0) {
      if (use) {
        Iterator<CTBCap> iter = part.keySet().iterator();
        while (iter.hasNext()) {
          CTBCap cap = iter.next();
          float amount = part.get(cap);
          // A test cost of 0 here means the cap is asked only to pay its share.
          cap.getRangeBuff(amount, 0, buff);
        }
      }
      return true;
    } else {
      return false;
    }
  }
}
