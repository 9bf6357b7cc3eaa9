/*
 * Turns a ship module into a damage-absorbing shield tied to its parent station. A damage listener
 * cancels each hit with nonzero shield damage and reports it, with a direction measured from the
 * parent, to a shield manager owned either by the parent's energy core script or by a per-parent
 * entry in the combat data plugin. Each frame, advance registers once with that manager, keeps the
 * hull full, ties collision to the on/off state set through Toogle, and drains a local flux pool.
 * That pool and incoming hits drive a nested controller that fades and tints a shield sprite drawn
 * in place of the hidden hull.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.hullmods.energycore.CTBShieldManager;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBEnergyChargeSys;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Its own flux pool feeds only the shield visuals. Overload state is read from the parent's shield
 * manager, and charging calls are accepted and ignored.
 */
public class CTBShieldModuleAI implements AdvanceableListener, CTBEnergyChargeSys{
	/**
	 * Extra shield alpha per hull id. The values are negative or zero, and the constructor doubles
	 * them before they lower the sprite's resting alpha.
	 */
	private final static Map<String, Float> exAlphaMap = new HashMap<>();
	/**
	 * Flux ceiling taken from STORAGE_MAP; reportDamage lets the pool overshoot it by up to 20
	 * percent before snapping back.
	 */
	private final float ShieldMaxFluxStorage;
	private boolean isActive = false;
	/**
	 * Decays by FluxDissipation per second in advance, and only feeds the hit fraction given to
	 * the alpha controller.
	 */
	private float ShieldFluxNow;
	private final ShipAPI ship;
	private final float FluxDissipation;
	/**
	 * Set on the first frame that registers this shield with its manager, so registration happens
	 * once.
	 */
	boolean done = false;
	private final ShipAlphaControl2 alphaControl;
	private final ShipwideAIFlags flags = new ShipwideAIFlags();
	private final static Map<ShipAPI.HullSize, Integer> STORAGE_MAP = new HashMap<>();
	private final static Map<ShipAPI.HullSize, Integer> DISSPATION_MAP = new HashMap<>();
	static {
		//EXTRA means how much extra exposure compared to VANILLA CTB_SHIELD, plus to make it more traslunt.
		//ShipSize S/s
		exAlphaMap.put("ctb_shield_s_b", -0.07f);
		// -0.35f/10f evaluates to -0.035, half the -0.07 used by the neighbouring ids.
		exAlphaMap.put("ctb_shield_s_b2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_s_bl", -0.07f);
		exAlphaMap.put("ctb_shield_s_br", -0.07f);
		exAlphaMap.put("ctb_shield_s_c", 0f);
		exAlphaMap.put("ctb_shield_s_f", -0.07f);
		exAlphaMap.put("ctb_shield_s_fl", -0.07f);
		exAlphaMap.put("ctb_shield_s_fl2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_s_fr", -0.07f);
		exAlphaMap.put("ctb_shield_s_fr2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_s_ml", -0.07f);
		exAlphaMap.put("ctb_shield_s_ml2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_s_mm", 0f);
		exAlphaMap.put("ctb_shield_s_mr", -0.07f);
		exAlphaMap.put("ctb_shield_s_mr2", -0.35f/10f);
		//ShipSize M/m
		exAlphaMap.put("ctb_shield_m_b", -0.07f);
		exAlphaMap.put("ctb_shield_m_b2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_m_bl", -0.07f);
		exAlphaMap.put("ctb_shield_m_br", -0.07f);
		exAlphaMap.put("ctb_shield_m_c", 0f);
		exAlphaMap.put("ctb_shield_m_f", -0.07f);
		exAlphaMap.put("ctb_shield_m_fl", -0.07f);
		exAlphaMap.put("ctb_shield_m_fl2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_m_fr", -0.07f);
		exAlphaMap.put("ctb_shield_m_fr2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_m_ml", -0.07f);
		exAlphaMap.put("ctb_shield_m_ml2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_m_mm", 0f);
		exAlphaMap.put("ctb_shield_m_mr", -0.07f);
		exAlphaMap.put("ctb_shield_m_mr2", -0.35f/10f);
		//ShipSize L/l
		exAlphaMap.put("ctb_shield_l_b", -0.07f);
		exAlphaMap.put("ctb_shield_l_b2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_l_bl", -0.07f);
		exAlphaMap.put("ctb_shield_l_br", -0.07f);
		exAlphaMap.put("ctb_shield_l_c", 0f);
		exAlphaMap.put("ctb_shield_l_f", -0.07f);
		exAlphaMap.put("ctb_shield_l_fl", -0.07f);
		exAlphaMap.put("ctb_shield_l_fl2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_l_fr", -0.07f);
		exAlphaMap.put("ctb_shield_l_fr2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_l_ml", -0.07f);
		exAlphaMap.put("ctb_shield_l_ml2", -0.35f/10f);
		exAlphaMap.put("ctb_shield_l_mm", 0f);
		exAlphaMap.put("ctb_shield_l_mr", -0.07f);
		exAlphaMap.put("ctb_shield_l_mr2", -0.35f/10f);
	}
	/**
	 * A hull id lookup wins. Otherwise the first tag containing the prefix is cut after the prefix
	 * length and negated, so a tag "ctb_shield_extra_0.05" yields -0.05. The cut assumes the
	 * prefix starts the tag, and a non-numeric remainder throws NumberFormatException. With no
	 * match the result is 0.
	 */
	private float getExtraAlpha(ShipAPI ship){
		if(exAlphaMap.containsKey(ship.getHullSpec().getHullId())){
			return exAlphaMap.get(ship.getHullSpec().getHullId());
		}else{
			for(String s:ship.getHullSpec().getTags()){
				if(s.contains("ctb_shield_extra_")){
					return -Float.parseFloat(s.substring("ctb_shield_extra_".length()));
				}
			}
			return 0f;
		}
	}
	/**
	 * Only the five hull sizes mapped in the static block below have storage and dissipation
	 * entries; unboxing a missing entry throws, so the ship must be one of them.
	 */
	public CTBShieldModuleAI(ShipAPI ship){
		this.ship=ship;
		ShieldMaxFluxStorage=STORAGE_MAP.get(ship.getHullSize());
		ShieldFluxNow=0;
		FluxDissipation=DISSPATION_MAP.get(ship.getHullSize());
		// Hides the module's own hull, since the alpha controller draws the shield sprite instead.
		ship.setExtraAlphaMult(0f);
		ship.addListener(new CTBShieldDamageTakenListener(this));
		if(CTBModPlugin.hasShaderLib){
			CTBGraphicsLibAction.suppressEffects(ship,true,false);
		}
		// Zeroing both explosion multipliers keeps the module's destruction from producing a
		// blast.
		ship.getMutableStats().getDynamic().getStat("explosion_radius_mult").modifyMult("CTBShieldModuleAI",0f);
		ship.getMutableStats().getDynamic().getStat("explosion_damage_mult").modifyMult("CTBShieldModuleAI",0f);
		ship.setCollisionClass(CollisionClass.SHIP);
		ship.getMutableStats().getEngineDamageTakenMult().modifyMult("CTB_ShieldEffect",0.1f); //Make engines robust
		// Near-zero armor damage, plus the hitpoint refill in advance, keeps the module
		// effectively indestructible.
		ship.getMutableStats().getArmorDamageTakenMult().modifyMult("CTB_ShieldEffect",0.0001f);
		ship.getMutableStats().getVentRateMult().modifyMult("CTB_ShieldEffect",0f); //disable vent;
		// Reusing a controller stored under this key stops a second sprite being created for the
		// same ship; the controller clears the key when it removes itself.
		if(ship.getCustomData().containsKey("CTBShieldAlphaControl")){
			alphaControl=(ShipAlphaControl2) ship.getCustomData().get("CTBShieldAlphaControl");
		}else{
			alphaControl= new ShipAlphaControl2(ship,getExtraAlpha(ship)*2);
			ship.setCustomData("CTBShieldAlphaControl",alphaControl);
		}
		ship.setCustomData("AGC_doNotReplaceShipAI",true);
	}
	@Override
	public void advance(float amount) {
		// Does nothing while the engine is missing or paused, or when the module has no live
		// parent or is out of play.
		CombatEngineAPI engine=Global.getCombatEngine();
		if(engine==null)return;
		if(engine.isPaused())return;
		if(ship.getParentStation()==null) return;
		if(!ship.getParentStation().isAlive()||!engine.isEntityInPlay(ship))  return;
		// Registration is deferred to the first frame that passes the checks above, so the parent
		// is known to be present and alive.
		if(!done){
			ShipAPI parent =ship.getParentStation();
			// Parents with the energy core hullmod get the core script's shield manager, created
			// if needed; other parents get the shared manager from getManager.
			if(parent.getVariant().hasHullMod("CTBEnergyCore")){
				getEnergyCoreScript(parent,true).getShield(true).addShield(this);
			}else{
				getManager().addShield(this);
			}
			CjyToolClass.getCombatDataPlugin().addShieldRemover(ship,parent);
			done=true;
		}
		// With the shield off, the module gets collision class NONE so shots and ships pass
		// through; turning it on restores SHIP.
		if(isActive){
			if(ship.getCollisionClass()==CollisionClass.NONE)ship.setCollisionClass(CollisionClass.SHIP);
		}else{
			if(ship.getCollisionClass()!=CollisionClass.NONE)ship.setCollisionClass(CollisionClass.NONE);
		}
		// Any hull loss is undone every frame, so damage that gets past the listener does not
		// accumulate across frames.
		if(ship.getHitpoints()<ship.getMaxHitpoints()){
			ship.setHitpoints(ship.getMaxHitpoints());
			ship.clearDamageDecals(); //delete ugly Textures!!
		}
		//Shield Flux
		if(ShieldFluxNow>0)ShieldFluxNow-=FluxDissipation*amount;
		else if(ShieldFluxNow<0)ShieldFluxNow=0;
		// The flux decay just before this can take the pool slightly below zero for one frame,
		// until the next frame clamps it. A frigate's 2500 pool drains at 200 per second, so it is
		// empty after 12.5 s.
		alphaControl.advance(amount,isActive);
	}
	/**
	 * Ignored while the shield is off or the parent is gone. A null param goes to the short
	 * getFlux overload with hardFlux false and the fixed string hit_shield_light_gun; otherwise
	 * every detail is passed on.
	 */
	public void reportDamage(float dmg,Object param, CombatEntityAPI DamageSource, CombatEntityAPI DamageTarget, Vector2f point, boolean hardFlux, DamageType type,float dir) {
		if(!isActive)return;
		if(ship.getParentStation()==null)return;
		if(!ship.getParentStation().isAlive())return;
		CTBShieldManager manager=getManager();
		if(param==null){
			if(manager!=null){
				manager.getFlux(dmg,DamageSource, DamageTarget,point,false,"hit_shield_light_gun");
			}
		}else{
			if(manager!=null){
				manager.getFlux(dmg,param,DamageSource, DamageTarget,point,hardFlux,type,dir);
			}
		}
		ShieldFluxNow+=dmg;
		// An overshoot up to 1.2 times the ceiling is kept, and beyond that the pool snaps back to
		// the ceiling. For a 2500 frigate pool, 2900 stays but 3100 becomes 2500. The ratio passed
		// on can thus reach 1.2, which shieldhit caps.
		if(ShieldFluxNow>1.2f*ShieldMaxFluxStorage)ShieldFluxNow=ShieldMaxFluxStorage;
		alphaControl.shieldhit(ShieldFluxNow/ShieldMaxFluxStorage);
	}
	/**
	 * Sets every armor cell to the grid's maximum. The listener calls it after each 500 points of
	 * absorbed damage. It reads cells[0], so the grid needs at least one row.
	 */
	public void repairArmor() {
		float[][] cells=ship.getArmorGrid().getGrid();
		float x=cells.length;
		float y=cells[0].length;
		for (int j = 0; j < y; j++) {
			for (int i = 0; i < x; i++) {
				ship.getArmorGrid().setArmorValue(i,j,ship.getArmorGrid().getMaxArmorInCell());
			}
		}
	}

	@Override
	public void EnergyCharge(float charge) {

	}

	@Override
	public boolean isFullyCharged() {
		return true;
	}

	/**
	 * Reflects the parent's energy-core shield manager, looked up without creating one.
	 */
	@Override
	public boolean isOverload() {
		return this.getEnergyCoreScript(ship.getParentStation(),false).getShield(false).isOverload();
	}

	@Override
	public float getEnergyReq(float amount) {
		return 0;
	}

	@Override
	public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean creatnew) {
		// Fetches the combat data plugin registered in settings under this id, and asks it for the
		// ship's core script, creating one when creatnew is true.
		CTBCombatDataPlugin dataplugin =(CTBCombatDataPlugin) Global.getSettings().getPlugin("CTBCombatDataPlugin");
		return dataplugin.getEnergyCoreScript(ship,creatnew);
	}
	/**
	 * Prefers the core script's manager. Otherwise it keeps one manager per parent in combat data,
	 * keyed by the parent id plus "CTBShieldManager" and created on first use, so all modules of
	 * that parent share it. Returns null when there is no parent.
	 */
	public CTBShieldManager getManager(){
		CTBEnergyCoreScript script=getEnergyCoreScript(ship.getParentStation(),false);
		if(script!=null){
			return script.getShield(false);
		}else{
			ShipAPI parent=ship.getParentStation();
			if(parent==null)return null;
			CTBCombatDataPlugin dataplugin =(CTBCombatDataPlugin) Global.getSettings().getPlugin("CTBCombatDataPlugin");
			if(dataplugin.getCTBCombatData().containsKey(parent.getId()+"CTBShieldManager")){
				return (CTBShieldManager) dataplugin.getCTBCombatData().get(parent.getId()+"CTBShieldManager");
			}else{
				CTBShieldManager manager=new CTBShieldManager(parent);
				dataplugin.addCTBCombatData(parent.getId()+"CTBShieldManager",manager);
				return manager;
			}
		}
	}
	@Override
	public void Toogle(boolean isActive) {
		if(isActive==this.isActive)return;
		this.isActive=isActive;
	}

	/**
	 * For damage with a nonzero shield value, reports it as shield damage and then cancels it on
	 * the module.
	 */
	private class CTBShieldDamageTakenListener implements DamageTakenModifier{
		float dmgtotal=0;
		private final CTBShieldModuleAI script;
		public CTBShieldDamageTakenListener(CTBShieldModuleAI script){
			this.script=script;
		}
		@Override
		public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
			float dmg=damage.getDamage();
			boolean hardFlux=true;
			if(param instanceof BeamAPI){
				// Beam damage is a per-second rate, so it is scaled by the tick duration and
				// reported as soft flux; 200 dps over a 0.1 s tick reports 20.
				dmg=damage.getDamage()*damage.getDpsDuration();
				hardFlux=false;
			}
			// Scaled by the damage type's shield multiplier, as a shield would be. A zero result
			// returns null and leaves the hit unchanged.
			dmg*=damage.getType().getShieldMult();
			if(dmg==0)return null;
			// Running total across hits. Each time it passes 500 it restarts at zero and the armor
			// grid is refilled.
			dmgtotal+=dmg;
			if(dmgtotal>500){
				dmgtotal=0;
				script.repairArmor();
			}
			// The dealing entity comes from the damage stats when present, else the target is
			// used.
			CombatEntityAPI dmgs = null;
			if(damage.getStats()!=null&&damage.getStats().getEntity()!=null){
				dmgs=damage.getStats().getEntity();
			}else{
				dmgs=target ;
			}
			// 99999 marks "no angle yet". Hits on a module with a parent take the angle from the
			// parent's centre to the hit point; other hits use the target's own centre.
			float dir=99999;
			if(target instanceof ShipAPI){
				ShipAPI ship=(ShipAPI) target;
				if(ship.getParentStation()!=null) {
					dir = VectorUtils.getAngle(ship.getParentStation().getLocation(), point) ;
				}
			}
			if(dir==99999)dir= VectorUtils.getAngle(target.getLocation(),point);
			script.reportDamage(dmg,param,dmgs,target,point,hardFlux,damage.getType(),dir);
			// Multiplying by zero under the id "shield" removes all damage, and returning that id
			// names the modification.
			damage.getModifier().modifyMult("shield", 0f);
			return "shield";
		}
	}
	/**
	 * Draws the shield sprite over the hidden hull, moving its alpha between resting, activation
	 * and hit levels, and tinting it red as hits, parent flux and drained core energy rise. It is
	 * registered both as render data and as combat data, so the plugin advances it and can drop
	 * it.
	 */
	private class ShipAlphaControl2 implements CTBCombatDataPlugin.CTBCombatData,CTBCombatDataPlugin.renderPlugin{
		private float alpha_now= 0;
		private static final float alpha_max=1;
		private final float alpha_ex;
		/**
		 * Alpha change per second. It is halved while the shield stays active, and also sets the
		 * tint fade rate of 0.25 per second.
		 */
		private final float downspeed=1;
		private final ShipAPI ship;
		private boolean isActive_;
		private final CTBCombatDataPlugin.CTB_RenderData sprite;
		private float multiNow =0;
		private final Color color;
		private final SpriteAPI sp;
		/**
		 * Resting alpha while active, before alpha_ex is added.
		 */
		private static final float keep_alpha=0.3f;
		private Color colorNow=new Color(255,255,255,255);
		public ShipAlphaControl2(ShipAPI ship ,float alpha_ex){
			this.ship=ship;
			this.alpha_ex=alpha_ex;
			isActive_=false;
			// The sprite comes from the "CTB_Shield" category under the hull id, so each hull
			// needs its own entry.
			sp=Global.getSettings().getSprite("CTB_Shield", ship.getHullSpec().getHullId());
			sprite=CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER,sp);
			CjyToolClass.getRenders().add(sprite);
			CjyToolClass.getCombatDataPlugin().addCTBCombatData("CTBShield"+Misc.genUID(),this);
			sprite.setPlugin(this);
			if(CTBModPlugin.shaderId!=0){
				CTBShieldRender.getInstance().addSprite(ship);
			}

			// Replaces the hull sprite with "ctb_empty" from the "CTB_Ship" category, so only the
			// shield sprite shows.
			ship.setSprite("CTB_Ship","ctb_empty");

			//Setup Color
			color=new Color(0,183,238,255);
			sp.setColor(color);
			// The starting hit strength gives the first advance a small tint pulse.
			hitStrength=0.1f;
		}
		/**
		 * Called by the owning module each frame. The sprite follows the ship, rotated 90 degrees
		 * from its facing.
		 */
		public void advance(float amount, boolean isActive){
			sprite.setLocation(ship.getLocation().x,ship.getLocation().y);
			sprite.setFacing(CjyToolClass.normalizeAngle(ship.getFacing()-90));
			// Target alpha is alpha_ex when off. On activation it is 0.4, snapping down from
			// anything above 0.2; once 0.4 is reached it becomes 0.3 plus alpha_ex, at half speed.
			// From 0 with alpha_ex -0.14, alpha climbs for 0.4 s to 0.4, then sinks at 0.5 per
			// second to 0.16.
			float alpha_min=alpha_ex;
			float downspeed_=this.downspeed;
			if(isActive){
				if(!isActive_){
					alpha_min=0.4f;
					if(alpha_now>0.2){
						alpha_now= alpha_min;
					}
					if(alpha_now>=alpha_min)isActive_=true;
				} else {
					alpha_min=keep_alpha+alpha_ex;
					downspeed_*=0.5f;
				}
			}else{
				isActive_=false;
			}
			// Moves toward the target by at most downspeed_*amount without passing it; the
			// compound assignment inside Math.max and Math.min does not change the result.
			if(alpha_now>alpha_min){
				alpha_now=Math.max(alpha_now-=downspeed_*amount,alpha_min);
			}else if(alpha_now<alpha_min){
				alpha_now=Math.min(alpha_now+=downspeed_*amount,alpha_min);
			}
			// alpha_ex can push the target below zero, so the value used for drawing is clamped to
			// 0..1.
			float a_multi=Math.min(1, Math.max(0, alpha_now));
			float multi=0;
			// A pending hit is turned into tint strength once, then cleared. With a core, strength
			// stays zero until drained energy plus parent flux reaches 1; hit 0.6, energy 0.3 and
			// flux 0.5 give (0.6+0.35+0.25)*0.5 = 0.6. Without a core it is 0.75*flux+0.25*hit.
			if(hitStrength>0){
				if(ship.getParentStation()!=null&&getEnergyCoreScript(ship.getParentStation(),false)!=null){
					float coreLevel=1-getEnergyCoreScript(ship.getParentStation(),false).getEnergyLevel();
					if(coreLevel+ship.getParentStation().getFluxLevel()<1){
						multi=0;
					}else{
						multi=(hitStrength+0.5f*coreLevel+0.5f*ship.getParentStation().getFluxLevel())*0.5f;
					}
				}else{
					if(ship.getParentStation()!=null){
						multi=0.75f*ship.getParentStation().getFluxLevel()+0.25f*hitStrength;
					}else{
						multi=hitStrength;
					}
				}
				hitStrength=0;
			}
			if(multi<0)multi=0;
			// Tint jumps up at once, but decays using the engine's elapsed frame time at 0.25 per
			// second.
			if(multi>multiNow){
				multiNow= multi;
			}else{
				multiNow = Math.max(0, multiNow -= Global.getCombatEngine().getElapsedInLastFrame() * downspeed * 0.25f);
			}
			// At strength m, red rises from 0 to 255 by m=0.5 while green and blue scale by 1-m;
			// m=0.6 gives (255,73,95).
			int R= (int) (Math.min(255,Math.min(1,2*multiNow)* (255- color.getRed())+color.getRed()));
			int G= (int) Math.min(255,color.getGreen()*(1-multiNow));
			int B= (int) Math.min(255,color.getBlue()*(1-multiNow));
			colorNow=new Color(R,G,B,color.getAlpha()) ;
			sprite.getSprite().setAlphaMult(a_multi);
			sprite.getSprite().setColor(colorNow);
		}
		float hitStrength=0;
		/**
		 * ShieldFP is the pool over its ceiling. s is twice that, capped at 1 and at least 0.4.
		 * Alpha jumps to the larger of s and 0.5 plus alpha_ex, and s is added to the pending hit,
		 * capped at 1. An input of 0.1 with alpha_ex -0.14 gives s=0.4 and alpha 0.4.
		 */
		void shieldhit(float ShieldFP){
			float s=Math.min(ShieldFP*2,1);
			s=Math.max(s,keep_alpha+0.1f);
			alpha_now=Math.max(s,0.5f+alpha_ex);
			hitStrength=Math.min(s+hitStrength,1);
		}
		boolean shouldRemove=false;
		@Override
		public void advance(float amount, List<InputEventAPI> events) {
			// Flags removal once the ship or its parent is gone, dead or a hulk, or the ship
			// leaves play.
			if(shouldRemove)return;
			if(ship==null||ship.isHulk()||!ship.isAlive()||(Global.getCombatEngine()!=null&&!Global.getCombatEngine().isEntityInPlay(ship))){
				shouldRemove=true;
				return;
			}
			if(ship.getParentStation()==null||ship.getParentStation().isHulk()||!ship.getParentStation().isAlive()){
				shouldRemove=true;
			}
		}
		@Override
		public boolean shouldRemove() {
			if(shouldRemove){
				if(sprite!=null){
					CjyToolClass.getRenders().remove(sprite);
					ship.removeCustomData("CTBShieldAlphaControl");
				}
				return true;
			}
			return false;
		}
		@Override
		public void remove() {

		}
		@Override
		public void renderOverride(SpriteAPI sprite,float x, float y){
			// Skips drawing fully transparent frames.
			if(sprite.getAlphaMult()==0)return;
			sprite.renderAtCenter(x,y);
		}
		@Override
		public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {
			sprite.renderRegionAtCenter(x,y,tx,ty,tw,th);
		}
	}
	static {
		// Per hull size: the storage ceiling and the flux drained per second. Like the block
		// above, this static block runs when the class is initialized, so the maps are complete
		// before any constructor reads them.
		STORAGE_MAP.put(ShipAPI.HullSize.FRIGATE,2500);
		DISSPATION_MAP.put(ShipAPI.HullSize.FRIGATE,200);

		STORAGE_MAP.put(ShipAPI.HullSize.DESTROYER,5000);
		DISSPATION_MAP.put(ShipAPI.HullSize.DESTROYER,350);

		STORAGE_MAP.put(ShipAPI.HullSize.CRUISER,5500);
		DISSPATION_MAP.put(ShipAPI.HullSize.CRUISER,350);

		STORAGE_MAP.put(ShipAPI.HullSize.CAPITAL_SHIP,6000);
		DISSPATION_MAP.put(ShipAPI.HullSize.CAPITAL_SHIP,400);

		STORAGE_MAP.put(ShipAPI.HullSize.FIGHTER,1000);
		DISSPATION_MAP.put(ShipAPI.HullSize.FIGHTER,100);
	}
}
