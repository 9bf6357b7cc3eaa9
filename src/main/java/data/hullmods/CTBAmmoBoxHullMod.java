/*
 * An ammo-box hull mod for modules attached to a parent ship. It stores ammo counts for the
 * parent's reload-slot weapons, and factory hulls refill that stock by spending flux and CR. A box
 * whose hull drops fast enough explodes with damage scaled by the ammo it carries. All state sits
 * in maps in CjyToolClass custom data, keyed by ship id and shared by every ship with this mod.
 * Each frame, advanceInCombat gets or creates those maps, initializes a module once per parent,
 * runs production and smoke, and then checks for an explosion.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBAmmoBoxHullMod extends BaseHullMod {
	/**
	 * Hitpoints per second by which the recorded hull baseline falls toward current hitpoints, so
	 * slow losses are absorbed and only fast ones count.
	 */
	private final float repairSpeed = 100;
	/**
	 * Production points per second at full CR, scaled by CR and frame time in MslFactory.
	 */
	private static final float GenerateAmmoSpeed = 120;
	/**
	 * Damage budget (rounds times damage per shot) that a plain box spreads over extra rounds in
	 * initAmmoData.
	 */
	private static final int AMMO_STORAGE = 60000;
	/**
	 * Static, so it is shared by every ship using this class; each 10000 damage worth of produced
	 * ammo costs 0.01 CR.
	 */
	private static float CrLossCounter = 0;
	/**
	 * Weapon ids never given storage, checked first in initAmmoData.
	 */
	public static final Set<String> Weapons_No_Ammo_Storage = new HashSet<>();
	static {
		Weapons_No_Ammo_Storage.add("ctb_hydra");
		Weapons_No_Ammo_Storage.add("ctb_hydra_pod");
		Weapons_No_Ammo_Storage.add("ctb_irgm_pod");
		Weapons_No_Ammo_Storage.add("ctb_irgm");
	}

	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		// A zero multiplier on vent rate means active venting removes no flux from a ship with
		// this mod.
		stats.getVentRateMult().modifyMult(id, 0f);
	}

	@Override
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {

	}

	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
		CombatEngineAPI engine = Global.getCombatEngine();
		if (engine == null || engine.isPaused())
			return;

		// Each map is kept in shared custom data so it survives between frames, and each one is
		// keyed by ship id.
		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_hitpoint")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_hitpoint", new HashMap<>());}
		Map<String, Float> hitpoint = (Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_hitpoint");
		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_Exp")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_Exp", new HashMap<>());}
		Map<String, Float> Exp = (Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_Exp");
		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_canGenerateAmmo")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_canGenerateAmmo", new HashMap<>());}
		Map<String, Boolean> canGenerateAmmo = (Map<String, Boolean>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_canGenerateAmmo");

		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_maxAmmoData")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_maxAmmoData", new HashMap<>());}
		Map<String, Map<String, Integer>> maxAmmoData = (Map<String, Map<String, Integer>>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_maxAmmoData");

		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_weaponDamageData")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_weaponDamageData", new HashMap<>());}
		Map<String, Map<String, Float>> weaponDamageData = (Map<String, Map<String, Float>>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_weaponDamageData");

		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_tracker")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_tracker", new HashMap<>());}
		Map<String, IntervalUtil> tracker = (Map<String, IntervalUtil>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_tracker");

		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_slots")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_slots", new HashMap<>());}
		Map<String, List<WeaponSlotAPI>> slots = (Map<String, List<WeaponSlotAPI>>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_slots");

		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_thisBoxId")==null){CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_thisBoxId", new HashMap<>());}
		Map<String, String> thisBoxId = (Map<String, String>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_thisBoxId");

		// Production points a factory module has built up toward its next round.
		Map<String, Float> reloading;
		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_reloading")==null){
			reloading = new HashMap<>();
			CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_reloading",reloading);
		} else {
			reloading = (Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_reloading");
		}

		// Seconds a fighter-class ship has spent in combat. The first frame only records 0.
		Map<String, Float> collitimer;
		if(CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_collitimer")==null){
			collitimer = new HashMap<>();
			CjyToolClass.getCustomData().put("CTBAmmoBoxHullMod_collitimer",collitimer);
		} else {
			collitimer = (Map<String, Float>) CjyToolClass.getCustomData().get("CTBAmmoBoxHullMod_collitimer");
		}

		String shipid = ship.getId();

		// A fixed 0.1 second interval paces the smoke puffs in generateFactorySmoke.
		if (tracker.get(shipid) == null) {
			tracker.put(shipid,new IntervalUtil(0.1f,0.1f));
		}

		// A ship in the fighter collision class is switched to the ship class after more than 10
		// accumulated seconds.
		if(ship.getCollisionClass()==CollisionClass.FIGHTER) {
			if (collitimer.get(shipid)==null) {
				collitimer.put(shipid,0f);
			} else { collitimer.put(shipid, collitimer.get(shipid)+amount);
				if (collitimer.get(shipid)>10) {
					ship.setCollisionClass(CollisionClass.SHIP);
				}
			}
		}
		float DangerLevel = 0;
		// Only modules (ships with a parent station) initialize, produce ammo and draw smoke. A
		// detached ship only runs the explosion check.
		if (ship.getParentStation()!=null) {
			//开始初始化、或战后清除。
			if(engine.isCombatOver()){
				// At combat end the parent marker and the per-ship maps are dropped so the next
				// battle reinitializes. hitpoint, Exp, thisBoxId and canGenerateAmmo are kept.
				CjyToolClass.getCustomData().remove("CTB_AmmoBox" + ship.getParentStation().getId());
				slots.remove(shipid);
				maxAmmoData.remove(shipid);
				weaponDamageData.remove(shipid);
				reloading.remove(shipid);
				tracker.remove(shipid);
				return;
			}
			// A missing marker means this parent has not been set up in this battle. initData
			// stores the module under the marker, so setup runs once per parent. The two maps are
			// created first because initAmmoData writes into them without null checks.
			if(CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getParentStation().getId()) == null) {
				if(maxAmmoData.get(shipid)==null){maxAmmoData.put(shipid,new HashMap<>());}
				if(weaponDamageData.get(shipid)==null){weaponDamageData.put(shipid,new HashMap<>());}
				initData(ship,engine,hitpoint,Exp,thisBoxId,canGenerateAmmo,maxAmmoData,weaponDamageData);
			}

			//生产军火。
			MslFactory(engine,ship,ship.getParentStation().getId(),amount,canGenerateAmmo,maxAmmoData,reloading,weaponDamageData);

			//生产模块粒子效果。
			generateFactorySmoke(ship,engine,amount,slots,tracker);
		}

		//计算爆炸闸门Exp
		if(Exp.get(shipid)!=null) {DangerLevel = Math.min(1 ,Exp.get(shipid)+ship.getFluxLevel());}

		//显示弹药信息
		showAmmoData(engine,ship);

		//检查战舰是否发生爆炸，倘若生命值下跌超过阈值，则爆炸。闸门Exp越高，越容易爆炸。
		if(hitpoint.get(shipid)!=null && !(hitpoint.get(shipid)<ship.getHitpoints())) {
			// Runs only when the baseline is not below current hitpoints. The box explodes once
			// hitpoints fall under baseline times DangerLevel. Example: Exp 0.7 plus flux level
			// 0.2 gives 0.9, so a 1000 baseline explodes below 900. A factory's Exp of -0.3 needs
			// flux above 0.3 before any danger exists. With no Exp entry, DangerLevel stays 0 and
			// it never explodes.
			if(hitpoint.get(shipid)*(DangerLevel)>ship.getHitpoints()) {
				float maxDamage;
				// For a detached ship, a float stored under the thisBoxId key is used if present,
				// otherwise twice max hitpoints. A value under max hitpoints becomes 0, which
				// explosionSpecForAmmoBox then rejects.
				if (ship.getParentStation()==null) {
					if (thisBoxId.get(shipid)!=null && CjyToolClass.getCustomData().get(thisBoxId.get(shipid)) != null){
						maxDamage = (float) CjyToolClass.getCustomData().get(thisBoxId.get(shipid));
					} else maxDamage = ship.getMaxHitpoints() * 2f;
					if (maxDamage < ship.getMaxHitpoints()) maxDamage = 0f;
				} else {
					String id = ship.getParentStation().getId();
					// With no ammo data the damage is five times max hitpoints. Otherwise it is
					// half the sum of count times damage per shot, e.g. 40 rounds of 500 damage
					// gives 20000 × 0.5 = 10000.
					if (CjyToolClass.CTBAmmoBoxGetAmmoData(Global.getCombatEngine(),id)==null) {
						maxDamage = ship.getMaxHitpoints() * 5f;
					} else {
						Map<String, Integer> ammoData =  CjyToolClass.CTBAmmoBoxGetAmmoData(Global.getCombatEngine(),id);
						float dmg = 0f;
						for (String k: ammoData.keySet()) {
							if(k != null && weaponDamageData.get(shipid).containsKey(k)){
								dmg+=ammoData.get(k)*weaponDamageData.get(shipid).get(k);
							}
						}
						maxDamage = dmg*0.5f;
					}
				}
				// The spec is null when maxDamage is below max hitpoints, so weak boxes skip both
				// the explosion and the self-damage.
				DamagingExplosionSpec Expspec = explosionSpecForAmmoBox(ship,maxDamage);
				if(Expspec!=null) {
					engine.spawnDamagingExplosion(Expspec, ship, ship.getLocation(), true);
					engine.addFloatingText(ship.getLocation(), CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId()+"_01",false), 30f, Color.RED, ship, 10, 2f);
					// A baseline of 1 makes the decay step below reset it to the hull left after
					// the self-damage, so the same loss cannot trigger twice.
					hitpoint.put(shipid, 1f);
					engine.applyDamage(ship,ship.getLocation(),maxDamage, DamageType.HIGH_EXPLOSIVE,0f, true, true, null);
				}
			}
			// The baseline decays at repairSpeed per second but never below current hull. E.g. at
			// 60 fps it drops about 1.67 per frame.
			hitpoint.put(shipid, Math.max(ship.getHitpoints(),hitpoint.get(shipid) - repairSpeed*amount));
		} else {
			// On the first frame, or after healing above the baseline, the baseline jumps to
			// current hitpoints.
			hitpoint.put(shipid, ship.getHitpoints());
		}
	}

	/**
	 * 在工厂模块上生成制造粒子效果
	 */
	private void generateFactorySmoke(ShipAPI ship, CombatEngineAPI engine, float amount, Map<String, List<WeaponSlotAPI>> slots,Map<String, IntervalUtil> tracker){
		if (engine == null) return;
		if(engine.isPaused() || engine.isCombatOver()) return;
		if (ship == null || ship.isHulk() || !ship.isAlive()) return;
		// Only factory hulls smoke, and only while they hold flux.
		if (ship.getHullSpec().getBaseHullId().contentEquals("ctb_ammofac")) {
			if (ship.getFluxTracker().getCurrFlux() == 0) return;
			// System slots are collected once per ship and cached as smoke emitters.
			if(slots.get(ship.getId())==null) {
				slots.put(ship.getId(), new ArrayList<>());
				for (WeaponSlotAPI slot : ship.getHullSpec().getAllWeaponSlotsCopy()) {
					if (slot == null || !slot.isSystemSlot()) continue;
					slots.get(ship.getId()).add(slot);
				}
			}
			if (slots.get(ship.getId()).isEmpty()) return;
			if (tracker.get(ship.getId()) == null) return;

			tracker.get(ship.getId()).advance(amount);

			// The factory sheds its own flux at 60 times flux level per second, capped by the flux
			// it holds. At level 0.5 that is 30 per second.
			float speednow = 60f * Math.min(1f, ship.getFluxLevel());
			float now = ship.getFluxTracker().getCurrFlux();
			speednow = Math.min(now, speednow) * amount;
			ship.getFluxTracker().decreaseFlux(speednow);

			// Flux equal to the parent hull's base dissipation times frame time moves from the
			// parent into this module. This happens only when the module has that much room and
			// the parent holds more than that.
			float drain = amount * ship.getParentStation().getHullSpec().getFluxDissipation();
			if (ship.getMaxFlux() - ship.getCurrFlux() > drain && ship.getParentStation().getCurrFlux() > drain) {
				ship.getParentStation().getFluxTracker().decreaseFlux(drain);
				ship.getFluxTracker().increaseFlux(drain, true);
			}

			// Every 0.1 seconds each slot emits a puff sized by `now`, the flux read before this
			// frame's changes. Level 0.5 gives alpha 120 and size 12.5.
			if (tracker.get(ship.getId()).intervalElapsed()) {
				float max = ship.getFluxTracker().getMaxFlux();
				float level = now / max;
				int alpha = (int) Math.min(255, 80f + 80f * level);
				Vector2f vel = new Vector2f(ship.getVelocity().getX(), ship.getVelocity().getY());
				vel.scale(0.5f);
				for (WeaponSlotAPI slot : slots.get(ship.getId())) {
					Vector2f loc = slot.computePosition(ship);
					engine.addNebulaSmokeParticle(loc, vel, 5f * level + 10f, 2f, 1f, 1f, 0.5f * level + 0.5f, new Color(140, 140, 140, alpha));
				}
			}
		}
	}

	/**
	 * 显示弹药箱的弹药信息
	 */

	private void showAmmoData(CombatEngineAPI engine, ShipAPI ship){
		// Status lines appear only for modules whose parent is the player ship.
		ShipAPI parent = ship.getParentStation();
		if (parent == null) return;
		if (parent == engine.getPlayerShip()){
			String spritename = Global.getSettings().getSpriteName("CTB_Status","CTB_AmmoBox_Icon");
			if (!CjyToolClass.getCustomData().containsKey("CTBAmmoBoxStatusData")) {
				CjyToolClass.getCustomData().put("CTBAmmoBoxStatusData",new HashMap<>());
			}
			Map<ShipAPI,Object> StatusDataKey = (Map<ShipAPI,Object> ) CjyToolClass.getCustomData().get("CTBAmmoBoxStatusData");
			Map<String, Integer> ammoData =  CjyToolClass.CTBAmmoBoxGetAmmoData(engine,parent.getId());
			int num = ammoData.size();

			// One key object per ammo entry is made the first time this module is seen.
			// maintainStatusForPlayerShip uses it to keep each line distinct across frames.
			if (!StatusDataKey.containsKey(ship)){
				Object[] array = new Object[num];
				for (int i = 0; i < array.length; i++) {
					array[i] = new Object();
				}
				StatusDataKey.put(ship,array);
			}

			int i = 0;

			// Entries are paired with key objects in iteration order. The loop stops once num
			// entries are shown.
			for (String k: ammoData.keySet()) {
				if(k == null) continue;
				String Text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_02",false)  + ammoData.get(k);
				// A dead module shows a different text in place of the count.
				if (!ship.isAlive()) Text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId() + "_03",false) ;
				Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[i], spritename, k, Text, false);
				i+=1;
				if (i>=num) break;
			}
		}
	}
	/**
	 * 初始化弹药箱数据
	 */
	private void initData(ShipAPI ship,CombatEngineAPI engine, Map<String, Float> hitpoint, Map<String, Float> Exp, Map<String, String> thisBoxId, Map<String, Boolean> canGenerateAmmo, Map<String, Map<String, Integer>> maxAmmoData, Map<String, Map<String, Float>> weaponDamageData) {

		// Records parentId plus "Box" as the key the detached-ship branch reads its damage from.
		thisBoxId.put(ship.getId(), ship.getParentStation().getId()+"Box");
		// Seeds the hull baseline used by the explosion check.
		hitpoint.put(ship.getId(), ship.getHitpoints());
		// Registering the module under the parent marker stops advanceInCombat from calling
		// initData again for this parent.
		CjyToolClass.getCustomData().put("CTB_AmmoBox" + ship.getParentStation().getId(), ship);
		// Every box grants its parent +25% missile ammo regen under the "CTB_AmmoBox" source,
		// which unsetData removes.
		ship.getParentStation().getMutableStats().getMissileAmmoRegenMult().modifyPercent("CTB_AmmoBox",25f);

		//功能分歧：可生产弹药的制造厂
		if (ship.getHullSpec().getBaseHullId().contentEquals("ctb_ammofac")) {
			// A factory gets a low explosion bias and a zero budget, which means half loads only.
			// It is the only kind allowed to produce, and it slows the parent more.
			Exp.put(ship.getId(), -0.3f);
			CjyToolClass.CTBAmmoBoxSetAmmo(Global.getCombatEngine(),ship.getParentStation().getId(),
					initAmmoData(ship.getParentStation(),0f, ship.getId(),maxAmmoData,weaponDamageData));
			canGenerateAmmo.put(ship.getId(),true);

			ship.getParentStation().getMutableStats().getAcceleration().modifyPercent("CTB_AmmoBox", -20f);
			ship.getParentStation().getMutableStats().getMaxSpeed().modifyPercent("CTB_AmmoBox", -60f);
			ship.getParentStation().getMutableStats().getTurnAcceleration().modifyPercent("CTB_AmmoBox", -25f);
		} else {
			//普通弹药箱
			Exp.put(ship.getId(), 0.7f);
			// A plain box gets a high explosion bias and the AMMO_STORAGE budget, and it cannot
			// produce.
			CjyToolClass.CTBAmmoBoxSetAmmo(Global.getCombatEngine(),ship.getParentStation().getId(),
					initAmmoData(ship.getParentStation(),AMMO_STORAGE, ship.getId(),maxAmmoData,weaponDamageData));
			canGenerateAmmo.put(ship.getId(),false);

			ship.getParentStation().getMutableStats().getAcceleration().modifyPercent("CTB_AmmoBox", -20f);
			ship.getParentStation().getMutableStats().getMaxSpeed().modifyPercent("CTB_AmmoBox", -40f);
			ship.getParentStation().getMutableStats().getTurnAcceleration().modifyPercent("CTB_AmmoBox", -20f);
		}
	}
	Map<String, Integer> initAmmoData(ShipAPI parent, float totalAmmo,
									  String shipid,
									  Map<String, Map<String, Integer>> maxAmmoData,
									  Map<String, Map<String, Float>> weaponDamageData) {
		// Weapons on slots whose id contains "RELOAD" qualify if not excluded by id or tag. They
		// also need either finite ammo with no regeneration or the storage tag.
		List<WeaponAPI> weapons = new ArrayList<>();
		for (WeaponAPI weap : parent.getAllWeapons()) {
			if (weap == null) continue;
			if (Weapons_No_Ammo_Storage.contains(weap.getId())) continue;
			if (weap.getSpec().hasTag("ctb_icewalker_no_storage")) continue;
			if (!weap.getSlot().getId().contains("RELOAD")) continue;
			if (weapons.contains(weap)) continue;
			if (weap.getAmmoPerSecond() == 0&&weap.getSpec().getMaxAmmo()!=Integer.MAX_VALUE) {
				weapons.add(weap);
			} else {
				if (weap.getSpec().hasTag("ctb_icewalker_storage")) {
					weapons.add(weap);
				}
			}
		}

		// A zero budget marks a factory, which starts each weapon at half its max ammo.
		float ammoRatio = 1f;
		if (totalAmmo == 0) {
			ammoRatio = 0.5f;
		}

		Map<String, Integer> ammoData = new HashMap<>();
		for (WeaponAPI weap : weapons) {
			if (weap == null) continue;
			// At least 3 rounds are stored. Max ammo 10 at ratio 0.5 gives 5, while max 4 gives 2,
			// raised to 3. Weapons sharing a key add together.
			int num = Math.max(3,(int)(weap.getSpec().getMaxAmmo() * ammoRatio));
			if (ammoData.containsKey(getAmmoKey(weap))) {
				ammoData.put(getAmmoKey(weap), num + ammoData.get(getAmmoKey(weap)));
			} else ammoData.put(getAmmoKey(weap), num);
			String name = getAmmoKey(weap);
			// The max and damage per shot are recorded only the first time a key is seen for this
			// ship. The max is therefore one weapon's count, not the sum, and MslFactory refills
			// up to it.
			if(!maxAmmoData.get(shipid).containsKey(name)) {
				maxAmmoData.get(shipid).put(name,num);
				weaponDamageData.get(shipid).put(name,weap.getDerivedStats().getDamagePerShot());
			}
		}

		// Factories stop here with only the initial half loads.
		if (totalAmmo == 0) {
			return ammoData;
		}

		// The budget is dealt round-robin over at most 99 steps, wrapping to index 0 past the end.
		// Each step adds a batch and subtracts its damage cost. After a removal the index still
		// advances.
		for (int i = 0; i < 99; i++) {
			if(weapons.isEmpty()) break;
			int lastIndex = weapons.size()-1;
			if (i > lastIndex) i = 0;

			WeaponAPI weapon = weapons.get(i);

			int num;
			int sizeFactor = 1; //更大的武器尺寸，更大的制造数量。
			if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE) sizeFactor = 2;

			// Batch size is max ammo capped at 10, with both doubled for large weapons. E.g. a
			// large weapon with 30 max ammo adds 20 rounds per step.
			num = Math.min(weapon.getSpec().getMaxAmmo() * sizeFactor, 10*sizeFactor);

			float ammo = weapon.getSpec().getDerivedStats().getDamagePerShot()*num;
			// A weapon leaves the rotation once its batch costs at least the remaining budget or
			// deals no damage. E.g. a 60000 budget and 500 damage per shot pays for 10-round
			// batches at 5000 each.
			if (ammo == 0 || totalAmmo <= ammo) {
				weapons.remove(weapon);
				continue;
			}

			totalAmmo -= ammo;
			if (ammoData.get(getAmmoKey(weapon)) != null) {
				ammoData.put(getAmmoKey(weapon), num + ammoData.get(getAmmoKey(weapon)));
			} else {
				ammoData.put(getAmmoKey(weapon), num);
			}

		}
		return ammoData;
	}

	/**
	 * 获取弹药键：在CTBModPlugin.AmmoKey中登记的武器使用其映射名，否则使用武器名。
	 */
	public static String getAmmoKey(WeaponAPI weapon) {
		// Weapons registered in CTBModPlugin.AmmoKey share that entry's name, so they draw from
		// one pooled stock.
		if (CTBModPlugin.AmmoKey.containsKey(weapon.getId())) {
			return CTBModPlugin.AmmoKey.get(weapon.getId()).getName();
		} else return weapon.getSpec().getWeaponName();
	}

	/**
	 * Undoes what initData put on the parent, then clears its ammo data through CjyToolClass.
	 */
	public static void unsetData(CombatEngineAPI engine, ShipAPI parent) {
		CjyToolClass.getCustomData().remove("CTB_AmmoBox" + parent.getId());
		CjyToolClass.CTBAmmoBoxUnsetAmmoData(engine,parent.getId());
		parent.getMutableStats().getAcceleration().unmodify("CTB_AmmoBox");
		parent.getMutableStats().getMaxSpeed().unmodify("CTB_AmmoBox");
		parent.getMutableStats().getTurnAcceleration().unmodify("CTB_AmmoBox");
		parent.getMutableStats().getMissileAmmoRegenMult().unmodify("CTB_AmmoBox");
	}

	private void MslFactory(CombatEngineAPI engine,ShipAPI ship,String ParentId,float amount,
			Map<String, Boolean> canGenerateAmmo,
			Map<String, Map<String, Integer>> maxAmmoData,
			Map<String, Float> reloading,
			Map<String, Map<String, Float>> weaponDamageData) {
		// Only factory modules with CR above zero produce.
		if (!canGenerateAmmo.get(ship.getId()))return;
		if (ship.getParentStation() == null)return;
		float cr = ship.getCurrentCR();
		if (cr == 0)return;
		String productingWeapon = null;
		float number = 99999f;
		Map<String, Integer> ammoData =  CjyToolClass.CTBAmmoBoxGetAmmoData(engine,ParentId);
		// Picks the key with the lowest count among those below their recorded max. On a tie, the
		// first in iteration order wins.
		for (String name : ammoData.keySet()) {
			if (name == null) continue;
				if (ammoData.get(name) < maxAmmoData.get(ship.getId()).get(name)) {
					if (ammoData.get(name) < number) {
						productingWeapon = name;
						number = ammoData.get(name);
					}
				}
		}
		if (productingWeapon == null) return;
		if(reloading.get(ship.getId())==null) {reloading.put(ship.getId(),0f);}
		// Points gained are 120 times CR times frame time. E.g. CR 0.7 at 1/60 s gives 1.4 points
		// for 0.7 flux.
		float ammo = GenerateAmmoSpeed*cr*amount;

		float flux = ship.getMaxFlux()-ship.getCurrFlux();
		// Each point costs half a point of flux. With too little room, the remaining flux is
		// filled and yields twice its amount in points.
		if (0.5f*ammo<=flux) {
			reloading.put(ship.getId(), reloading.get(ship.getId()) + ammo);
			ship.getFluxTracker().increaseFlux(0.5f*ammo, true);
		} else if (flux>0) {
			reloading.put(ship.getId(), reloading.get(ship.getId()) + flux*2f);
			ship.getFluxTracker().increaseFlux(flux, true);
		}
		// Once points reach the chosen key's damage per shot, that much is spent and
		// CTBAmmoBoxGetAmmo is called with -1 for the key. The leftover carries over, and at most
		// one such call happens per frame.
		if (reloading.get(ship.getId()) >=  weaponDamageData.get(ship.getId()).get(productingWeapon)) {
			reloading.put(ship.getId(),reloading.get(ship.getId()) - weaponDamageData.get(ship.getId()).get(productingWeapon));
			CrLossCounter+=weaponDamageData.get(ship.getId()).get(productingWeapon);
			CjyToolClass.CTBAmmoBoxGetAmmo(engine,ParentId,productingWeapon, -1,true);
		}
		// Each 10000 damage worth of produced rounds lowers this module's CR by 0.01.
		if (CrLossCounter >10000f) {
			CrLossCounter -=10000f;
			ship.setCurrentCR(cr - 0.01f);
		}
	}
	public static DamagingExplosionSpec explosionSpecForAmmoBox (ShipAPI ship, float maxDamage) {
		// Explosion size scales with damage over 2000, clamped to 1 to 8. E.g. 10000 damage gives
		// 5 times the ship's explosion radius, with a core half as wide.
		float expSizeMulti =Math.max(1,Math.min(8, maxDamage/2000f));
		float radius = DamagingExplosionSpec.getShipExplosionRadius(ship) * expSizeMulti;
		float coreRadius = radius * 0.5f;
		// Returns null below max hitpoints, which tells advanceInCombat to skip the explosion.
		if (maxDamage < ship.getMaxHitpoints()) {return null;}
		float minDamage = 0;

		DamagingExplosionSpec spec = new DamagingExplosionSpec(
				1f, // delay
				radius,
				coreRadius,
				maxDamage,
				minDamage,
				CollisionClass.HITS_SHIPS_AND_ASTEROIDS,
				CollisionClass.PROJECTILE_FIGHTER,
				10, // particle size
				10, // particle brightness
				2f, // duration
				350, // particle count
				Color.white, // particle color
				Color.white // explosion color
		);
		spec.setDamageType(DamageType.HIGH_EXPLOSIVE);
		return spec;
	}
}
