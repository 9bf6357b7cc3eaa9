/*
 * Runs the combat behaviour of a station module that is docked to a parent ship, plus its refit
 * tooltip. getMode reads the weapon in slot "WS 001": if there is no such weapon, or it deals
 * OTHER damage or carries DO_NOT_AIM, the module stays in supply mode (0); otherwise it is in
 * cannon mode (1). A per-ship listener added at ship creation does the rest each frame. In supply
 * mode it pulls flux off the parent while docked. In cannon mode it cycles between docked
 * (repairing and reloading) and detached free flight until a recall condition fires.
 * advanceInCombat separately halves dissipation and energy weapon flux cost once, when the parent
 * hull id lacks "_auto".
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;

public class CTBMotherModuleHullMod extends BaseHullMod{
	/**
	 * Seconds of free flight before a forced recall; compared against leaveElapsed, which
	 * accumulates frame time.
	 */
	private static final int MAX_LEAVE=60;
	/**
	 * Hull level fraction below which a detached module is recalled.
	 */
	private static final float MIN_HP=0.2f;
	/**
	 * Seconds a recalled module stays docked before it may launch again; also shown in the
	 * tooltip.
	 */
	private static final int NEXT_RELEASE=50;
	/**
	 * Percent used both for hull repair per second and for armor repair per one-second interval.
	 */
	private static final int HEAL_RATE=2;
	private static final int REPAIR_FLUX_COST=100;
	/**
	 * Parent flux level, in percent, below which docked repairs run; compared as 75*0.01 = 0.75.
	 */
	private static final int REPAIR_PARENT_FLUX_MAX=75;

	public void applyEffectsAfterShipCreation(final ShipAPI ship, String id) {
		ship.addListener(new listener(ship));
	}
	
	/**
	 * Per-module state machine: leave/leaving and recall/recalling drive the detach and re-dock
	 * animations, and nextReleaseDelay counts down the docked period.
	 */
	private static class listener implements AdvanceableListener{
		final ShipAPI child;
		ShipAPI parent;
		boolean init=false;
		WeaponSlotAPI stationSlot=null;
		private listener(ShipAPI child) {
			this.child=child;
		}
		boolean recall=false;
		float recalling=0;
		int mode=0;//0 supply, 1 cannon
		float leaveElapsed=0;
		float nextReleaseDelay=0;
		/**
		 * Fires once per second of frame time; drives the stepwise armor repair.
		 */
		IntervalUtil armorRepairInterval=new IntervalUtil(1,1);
		boolean leave=false;
		float leaving=0;
		WeaponAPI mainGun=null;
		/**
		 * Layer the module had while docked, restored on re-dock because free flight moves it to
		 * the fighters layer.
		 */
		CombatEngineLayers dockedLayer=null;
		public void advance(float amount) {
			// Setup is done on the first advance call, not at creation, and reads the parent,
			// slot, layer and mode only once.
			if (!init) {
				init=true;
				parent=child.getParentStation();
				child.ensureClonedStationSlotSpec();
				stationSlot=child.getStationSlot();
				dockedLayer=child.getLayer();
				mode=getMode(child,mode);
				for (WeaponAPI weapon:child.getAllWeapons()) {
					// The main gun is the same slot getMode inspects; it stays null if the ship
					// has no such slot.
					if (weapon.getSlot().getId().equals("WS 001")) {
						mainGun=weapon;
						break;
					}
				}
				// Changes AI hints on this weapon's cloned spec so the AI fires the missile
				// freely, including at frigates.
				if (mainGun!=null&&mainGun.getType()==WeaponAPI.WeaponType.MISSILE) {
					mainGun.ensureClonedSpec();
					WeaponSpecAPI spec=mainGun.getSpec();//remove conserve hints
					spec.getAIHints().remove(WeaponAPI.AIHints.CONSERVE_1);
					spec.getAIHints().remove(WeaponAPI.AIHints.STRIKE);
					spec.getAIHints().remove(WeaponAPI.AIHints.CONSERVE_2);
					spec.getAIHints().remove(WeaponAPI.AIHints.CONSERVE_3);
					spec.getAIHints().remove(WeaponAPI.AIHints.CONSERVE_4);
					spec.getAIHints().remove(WeaponAPI.AIHints.CONSERVE_5);
					spec.getAIHints().remove(WeaponAPI.AIHints.CONSERVE_ALL);
					spec.getAIHints().remove(WeaponAPI.AIHints.CONSERVE_FOR_ANTI_ARMOR);
					spec.getAIHints().add(WeaponAPI.AIHints.DO_NOT_CONSERVE);
					spec.getAIHints().add(WeaponAPI.AIHints.USE_VS_FRIGATES);
				}
			}
			// Ends all behaviour for good once either ship is gone or there is no parent.
			if (parent==null||!parent.isAlive()||!child.isAlive()) {
				child.removeListener(this);
				return;
			}
			if (mode==0) {
				// Free flux capacity left in the module, which caps how much it can take from the
				// parent.
				float flux=child.getMaxFlux()-child.getCurrFlux();
				if (flux>0) {
					// Flux only flows from the fuller ship to the emptier one, compared by flux
					// level, not raw amount.
					if (parent.getFluxLevel()>child.getFluxLevel()) {
						// For parents whose hull id contains "auto", any flux, hard or soft, moves
						// one to one, limited by the rate, the module's headroom and the parent's
						// current flux.
						if (parent.getHullSpec().getHullId().contains("auto")) {
							float v=child.getMutableStats().getFluxDissipation().getModifiedValue()*amount*2;
							v=Math.min(v, flux);
							v=Math.min(v, parent.getCurrFlux());
							if (v>0) {
								parent.getFluxTracker().decreaseFlux(v);
								child.getFluxTracker().increaseFlux(v,true);
							}
						}else {
							// Transfer rate is twice the module's dissipation per second, e.g. 500
							// dissipation at 0.016 s gives 16 flux this frame.
							float v=child.getMutableStats().getFluxDissipation().getModifiedValue()*amount*2;
							v=Math.min(v, flux);
							float hard=parent.getHardFluxLevel()*parent.getMaxFlux();
							float soft=parent.getCurrFlux()-hard;
							// Soft flux is taken first; each remaining unit of headroom costs 1/8
							// hard flux. E.g. v=16, soft=8: the parent loses 8 soft and 1 hard,
							// and the module gains 16.
							if (soft<v) {//some hard flux
								hard=Math.min((v-soft)*0.125f,hard);//transform 1 hard flux to 8 soft
								parent.getFluxTracker().decreaseFlux(soft);
								child.getFluxTracker().increaseFlux(soft,true);
								parent.getFluxTracker().decreaseFlux(hard);
								child.getFluxTracker().increaseFlux(hard*8,true);
							}else {
								v=Math.min(v, soft);
								parent.getFluxTracker().decreaseFlux(v);
								child.getFluxTracker().increaseFlux(v,true);
							}
						}
					}
				}
				//hide engine
				for (ShipEngineControllerAPI.ShipEngineAPI eng : child.getEngineController().getShipEngines()) {
					child.getEngineController().setFlameLevel(eng.getEngineSlot(), 0);
				}
				// A supply module never vents or raises shields, so its flux only leaves through
				// dissipation.
				child.blockCommandForOneFrame(ShipCommand.VENT_FLUX);
				child.blockCommandForOneFrame(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK);
			}else {
				if (leave) {
					// Animation runs for 0.5 s (doubled time reaching 1). Jitter intensity
					// 1-|t-0.5| peaks at 1 when t=0.5, the point where the module detaches.
					leaving+=amount*2;
					float level=Math.abs(leaving-0.5f);
					level=1-level;
					child.setJitter(child,Color.cyan, 5*level, 10, 5*level);
					child.setJitterUnder(child,Color.blue, 5*level, 10, 5*level);
					if (leaving>=1) leave=false;
				}
				if (recall) {
					recalling+=amount*2;
					float level=Math.abs(recalling-0.5f);
					level=1-level;
					child.setJitter(child,Color.cyan, 5*level, 10, 5*level);
					child.setJitterUnder(child,Color.blue, 5*level, 10, 5*level);
					if (recalling>=1) recall=false;
				}
				// Docked branch: restores normal collision and layer, since free flight had set
				// fighter collision and the fighters layer.
				if (child.getStationSlot()!=null) {
					child.setCollisionClass(CollisionClass.SHIP);
					if (dockedLayer!=null) child.setLayer(dockedLayer);
					if (!leave) {
						if (child.getPhaseCloak()!=null&&child.getPhaseCloak().isActive()) child.getPhaseCloak().deactivate();
						for (ShipEngineControllerAPI.ShipEngineAPI eng : child.getEngineController().getShipEngines()) {
							child.getEngineController().setFlameLevel(eng.getEngineSlot(), 0);
						}
						for (WeaponAPI weapon:child.getAllWeapons()) weapon.setForceNoFireOneFrame(true);//cannot fire with station slot
						// Repairs and the countdown only run while a docking delay is pending; a
						// module that has never been recalled starts at 0 and skips them.
						if (nextReleaseDelay>0) {
							nextReleaseDelay-=amount;
							if (parent.getFluxLevel()<REPAIR_PARENT_FLUX_MAX*0.01f) {//repair armor
								armorRepairInterval.advance(amount);
								if (armorRepairInterval.intervalElapsed()) {
									float totalRepair=0;
									ArmorGridAPI grind=child.getArmorGrid();
									// Armor is only restored up to half of the per-cell maximum.
									// Each step adds 2% of that half. E.g. cell max 100 gives a
									// cap of 50 and up to 1 per cell per second.
									float max=grind.getMaxArmorInCell()*0.5f;
									for (int x=0;x<grind.getGrid().length;x++) {
										for (int y=0;y<grind.getGrid()[0].length;y++) {
											float armor=grind.getArmorValue(x, y);
											if (armor<max) {
												float need=max-armor;
												float rep=max*0.01f*HEAL_RATE;
												rep=Math.min(need, rep);
												if (rep>0) {
													totalRepair+=rep;
													armor+=rep;
													grind.setArmorValue(x, y, armor);
												}
											}
										}
									}
									if (totalRepair>0) {
										child.syncWithArmorGridState();
										child.syncWeaponDecalsWithArmorDamage();
										// Total repair converted to whole-cell units, so the
										// parent pays 100 flux per cell maximum restored; 30
										// points on 100-armor cells costs 30 flux.
										totalRepair/=child.getArmorGrid().getMaxArmorInCell();
										parent.getFluxTracker().increaseFlux(REPAIR_FLUX_COST*totalRepair, true);
									}
								}
							}
							// Reached once, on the frame the delay expires; finite-ammo main guns
							// are refilled to max before launching.
							if (nextReleaseDelay<=0) {//leaved -> full ammo
								if (mainGun.getAmmo()<Integer.MAX_VALUE) mainGun.setAmmo(mainGun.getMaxAmmo());
							}
						}
						// Launch needs an elapsed delay, a fully repaired hull, a parent not on
						// hold fire and enemies in the parent's range.
						if (nextReleaseDelay<=0&&child.getHitpoints()==child.getMaxHitpoints()&&!parent.isHoldFire()&&parent.areAnyEnemiesInRange()) {//repaired -> leave
							leave=true;
							leaving=0;
						}
						// Hull repair runs whenever the parent is below the flux threshold,
						// independent of the docking delay. It restores 2% of max hull per second
						// and costs the parent 100 flux per second.
						if (parent.getFluxLevel()<REPAIR_PARENT_FLUX_MAX*0.01f) {//repair hull
							float hp=child.getHitpoints();
							float max=child.getMaxHitpoints();
							if (hp<max) {
								hp=Math.min(max, hp+max*0.01f*HEAL_RATE*amount);
								child.setHitpoints(hp);
								parent.getFluxTracker().increaseFlux(REPAIR_FLUX_COST*amount, true);
							}
						}
					}else {
						// Detach happens mid-animation. The module jumps to a random point on a
						// circle of twice the parent's shield radius and faces the parent's
						// heading.
						if (leaving>0.5f&&child.getStationSlot()!=null) {
							child.setStationSlot(null);
							leaveElapsed=0;
							Global.getSoundPlayer().playSound("system_phase_skimmer", 1, 1, child.getLocation(), child.getVelocity());
							Global.getSoundPlayer().playSound("system_phase_skimmer", 1, 1, stationSlot.computePosition(parent), parent.getVelocity());
							child.getLocation().set(MathUtils.getPointOnCircumference(parent.getLocation(), parent.getShieldRadiusEvenIfNoShield()*2, Misc.random.nextFloat()*360f));
							child.setFacing(parent.getFacing());
						}
					}
				}else if (recall){
					// Recall branch: collisions are off while the module returns, and it re-docks
					// at the animation midpoint, which starts the NEXT_RELEASE countdown.
					child.setCollisionClass(CollisionClass.NONE);
					if (recalling>0.5f&&child.getStationSlot()==null) {
						child.setStationSlot(stationSlot);
						nextReleaseDelay=NEXT_RELEASE;
						Global.getSoundPlayer().playSound("system_phase_skimmer", 1, 1, child.getLocation(), child.getVelocity());
						Global.getSoundPlayer().playSound("system_phase_skimmer", 1, 1, stationSlot.computePosition(parent), parent.getVelocity());
					}
				}else {
					// Free-flight branch: the module collides and renders as a fighter, and
					// leaveElapsed resets at each detach.
					child.setCollisionClass(CollisionClass.FIGHTER);
					child.setLayer(CombatEngineLayers.FIGHTERS_LAYER);
					leaveElapsed+=amount;
					if (leaveElapsed>=MAX_LEAVE||child.getHullLevel()<MIN_HP||(mainGun.getAmmo()==0&&mainGun.getAmmoPerSecond()==0)||!parent.areAnyEnemiesInRange()||Global.getCombatEngine().isCombatOver()) {//max leave time || low hp || no direct ammo || enemy left || combat ends
						recall=true;
						recalling=0;
					}
				}
				// Docked modules cannot use their system or shields; detached ones cannot vent.
				if (child.getStationSlot()!=null) {
					child.blockCommandForOneFrame(ShipCommand.USE_SYSTEM);
					child.blockCommandForOneFrame(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK);
				}else {
					child.blockCommandForOneFrame(ShipCommand.VENT_FLUX);
				}
			}
		}
		
	}

	public void advanceInCombat(final ShipAPI ship, float amount) {
		// Custom data keyed by the hull mod id makes this run once per ship. The key is set before
		// the early return, so parentless or "_auto" parents are not checked again.
		if (!ship.getCustomData().containsKey(spec.getId()+"_Init")) {
			ship.setCustomData(spec.getId()+"_Init", true);
			if (ship.getParentStation()==null||ship.getParentStation().getHullSpec().getHullId().contains("_auto")) return;
			ship.getMutableStats().getFluxDissipation().modifyMult(spec.getId(), 0.5f);//not a automated ship
			ship.getMutableStats().getEnergyWeaponFluxCostMod().modifyMult(spec.getId(), 0.5f);
		}
	}

	public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship,
			float width, boolean isForModSpec) {
		// Tooltip is built only for a real ship; the mode shown is derived from its variant just
		// as in combat.
		if (ship==null|| isForModSpec) return;
		final float pad = 10f;
		int mode=0;
		mode = getMode(ship, mode);
		CTBEventTextManager text=CTBObjRunner.getInstance().getTextManagerInstance();
		if (mode==0) {
			TooltipMakerAPI image=tooltip.beginImageWithText("graphics/hullmods/flux_distributor.png", 32);
			image.addPara(text.GenerateRandomTexts("CTBMotherModuleHullMod_01",false), pad);
			tooltip.addImageWithText(pad);
		}else {
			TooltipMakerAPI image=tooltip.beginImageWithText("graphics/hullmods/augmented_engines.png", 32);
			image.addPara(text.GenerateRandomTexts("CTBMotherModuleHullMod_02",false), pad,Misc.getTextColor(),new String[] {MAX_LEAVE+"秒",NEXT_RELEASE+"秒"});
			tooltip.addImageWithText(pad);
			tooltip.addSectionHeading(text.GenerateRandomTexts("CTBMotherModuleHullMod_03",false), Alignment.MID, pad);
			tooltip.addPara(text.GenerateRandomTexts("CTBMotherModuleHullMod_04",false), pad,Misc.getHighlightColor(),new String[] {REPAIR_PARENT_FLUX_MAX+"%"});
			tooltip.addPara(text.GenerateRandomTexts("CTBMotherModuleHullMod_05",false), pad,Misc.getHighlightColor(),new String[] {HEAL_RATE+"%"});
			// Third highlight is two thirds of the repair threshold, (int)(75/3*2) = 50%.
			tooltip.addPara(text.GenerateRandomTexts("CTBMotherModuleHullMod_06",false), pad,Misc.getHighlightColor(),new String[] {NEXT_RELEASE+"秒",HEAL_RATE+"%",(int)(REPAIR_PARENT_FLUX_MAX/3f*2f)+"%"});
			tooltip.addPara(text.GenerateRandomTexts("CTBMotherModuleHullMod_07",false), pad,Misc.getHighlightColor(),new String[] {NEXT_RELEASE+"秒"});
		}
	}

	private static int getMode(ShipAPI ship, int mode) {
		// Starts from the passed-in mode and only ever raises it to 1; an empty slot keeps the
		// caller's value.
		if (ship.getVariant().getWeaponId("WS 001")!=null) {
			String id=ship.getVariant().getWeaponId("WS 001");
			WeaponSpecAPI spec=Global.getSettings().getWeaponSpec(id);
			if (spec.getDamageType()!=DamageType.OTHER&&!spec.getAIHints().contains(WeaponAPI.AIHints.DO_NOT_AIM)) {
				mode=1;
			}
		}
		return mode;
	}
}
