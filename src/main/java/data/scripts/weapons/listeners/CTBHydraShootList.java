/*
 * Keeps, for one ship, a list of enemy ships in reach of each weapon that has registered a range
 * through missileInit or regWeapon. The instance is cached in the ship's custom data and
 * registered as a ship filter, so the entity checker calls advance once per ship. On the first
 * call of each frame, only weapons whose lists are empty become active, and later calls in that
 * frame append nearby enemies to those weapons' lists. This class only appends; a list that is
 * non-empty at the start of a frame stops collecting.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CTBHydraShootList implements CTBCombatEntityChecker.CTBShipFilter {
  private final ShipAPI ship;

  public CTBHydraShootList(ShipAPI ship) {
    this.ship = ship;
  }

  public static CTBHydraShootList getInstance(ShipAPI ship) {
    // The cached instance in custom data ensures there is only one list and one filter
    // registration per ship.
    if (ship.getCustomData().containsKey("CTBHydraShootList")) {
      return (CTBHydraShootList) ship.getCustomData().get("CTBHydraShootList");
    }
    final CTBHydraShootList list = new CTBHydraShootList(ship);
    if (ship.getId().isEmpty()) {
      CTBCombatEntityChecker.getInstance().addShipFilter(list);
    } else {
      CTBCombatEntityChecker.getInstance().addShipFilter(list);
    }
    ship.setCustomData("CTBHydraShootList", list);
    return list;
  }

  public static void missileInit(MissileAPI missile, float range) {
    if (missile.getSource() != null && missile.getWeapon() != null) {
      CTBHydraShootList.getInstance(missile.getSource()).regWeapon(missile.getWeapon(), range);
    }
  }

  public void regWeapon(WeaponAPI weapon, float range) {
    // The first range registered for a weapon is kept, and later calls are ignored.
    if (!rangeMap.containsKey(weapon)) {
      rangeMap.put(weapon, range);
    }
  }

  private final Map<WeaponAPI, Float>
    rangeMap = new HashMap<>();

  private final Map<WeaponAPI, List<ShipAPI>>
    shootList = new HashMap<>();

  public List<ShipAPI> getShootList(WeaponAPI weapon) {
    if (!shootList.containsKey(weapon)) {
      shootList.put(weapon, new ArrayList<ShipAPI>());
    }
    return shootList.get(weapon);
  }

  public CTBHydraShootList() {
    ship = null;
  }

  private final Set<WeaponAPI> activeWeapon = new HashSet<>();

  @Override
  public void advance(float elapsed, ShipAPI target, boolean isFirstInFrame, List<InputEventAPI> events) {
    if (isFirstInFrame) {
      activeWeapon.clear();
      for (WeaponAPI weapon : rangeMap.keySet()) {
        if (getShootList(weapon).isEmpty()) {
          activeWeapon.add(weapon);
        }
      }
    }
    // Owners summing to 1 means one side is 0 and the other 1, so only ships on the opposing side
    // are collected.
    if (target == null || target.getOwner() + ship.getOwner() != 1) {
      return;
    }
    if (activeWeapon.isEmpty()) {
      return;
    }
    for (WeaponAPI weapon : activeWeapon) {
      // e.g. a registered range of 1000 reaches 2000 for fighters and 1600 for other ships.
      float range = rangeMap.get(weapon) * 2f;
      if (target.getCollisionClass() != CollisionClass.FIGHTER)
        range *= 0.8f;
      if (CjyToolClass.getDistance(target, weapon.getLocation(), true) < range) {
        getShootList(weapon).add(target);
      }
    }
  }

  @Override
  public boolean shouldRemove(float amount) {
    // The filter is dropped once its ship is dead.
    return !ship.isAlive();
  }

  @Override
  public void Remove() {

  }
}
