/*
 * Drives the player's infrared-guided missile launcher: each frame it aims a CTBIRGuideObj seeker
 * at the ship target or mouse cursor and feeds the result to a shared on-screen lock cursor.
 * advance runs only for the player's ship while this weapon is the active one in the selected
 * group; otherwise it tears down the cursor slot and seeker. shoot hands the current seeker, or a
 * fresh one, to the fired missile and clears the field so the next frame builds a new one.
 * attackedAlready keeps a per-ship, engine-wide table of recently attacked entities, emptied over
 * time by a runner registered in the combat data plugin.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBMissileLauncher;
import data.scripts.weapons.ai.CTBIRGuideObj;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Vector2f;

public class CTBIRGuideMissileLauncherEveryFrameEffectV2 extends CTBAnimatedReloadWeaponScript implements EveryFrameWeaponEffectPlugin, CTBMissileLauncher {

    private static final float INITIALIZATION_TIME = 1f;
    public static final float FOV = 6f;
    /**
     * Sine of half the field of view, so sin(3°) for the 6° FOV.
     */
    public final static float FOVSin = (float)Math.sin(Math.toRadians(FOV*0.5f));
    /**
     * Lock cursor shared with the other weapons in this ship's weapon group; cached here after the
     * first lookup and cleared by removeController.
     */
    private CTBMissileLockAnimControler Controller=null;
    private boolean init = false;
    private WeaponAPI weapon=null;
    private boolean outOfRange = false;
    /**
     * Count of shots in the current burst, compared with the burst size in shoot to know when the
     * burst ends.
     */
    float shooting = 0f;
    public final static float VIEW_ANGLE = 80f;
    /**
     * Set by shoot when the last round is fired, so the next advance can drop the seeker and
     * cursor if ammo has not returned.
     */
    boolean out = false;
    /**
     * Seeker that is tracking now; built lazily in advance and handed to the missile in shoot.
     */
    private CTBIRGuideObj guide = null;
    private final static float AIRefireDelay = 5f;
    /**
     * Target picked by applyAITarget, given to each missile of the burst and recorded in
     * attackedAlready.
     */
    private CombatEntityAPI AITarget = null;
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Lets the parent class run its reload animation before any of the early returns below.
        super.advance(amount,engine,weapon);
        // With no usable engine, weapon or live ship, null clears every slot of the cursor and
        // flags it for removal.
        if (engine == null || engine.isPaused() || engine.isCombatOver() || weapon == null || weapon.getSlot() == null || weapon.getShip() == null || !weapon.getShip().isAlive()) {
            removeController(null);
            return;
        }
            // The first valid frame only stores the weapon reference, so tracking starts on the
            // second frame.
            if (!init) {
                init = true;
                this.weapon=weapon;
                return;
            }
            if (weapon.isDisabled()) {
                removeController(weapon.getSlot().getId());
                return;
            }
            if(weapon.getShip()!=engine.getPlayerShip()){
                removeController(weapon.getSlot().getId());
                return;
            }
            // Once the ammo is spent, the seeker and cursor are released; if ammo has come back in
            // the meantime, the flag is cleared and tracking goes on.
            if(out){
                if(weapon.getAmmo()<=0){
                    removeGuideObj();
                    removeController(weapon.getSlot().getId());
                    return;
                }
                out = false;
            }
            if (weapon.getShip().getWeaponGroupFor(weapon) != weapon.getShip().getSelectedGroupAPI()) {
                removeController(weapon.getSlot().getId());
                return;
            }
            // Another launcher of the same weapon id keeps the shared cursor alive, so only a
            // different weapon type drops this slot; this weapon's seeker is still reset.
            if(weapon.getShip().getWeaponGroupFor(weapon).getActiveWeapon() != weapon){
                if(!weapon.getShip().getWeaponGroupFor(weapon).getActiveWeapon().getId().contentEquals(weapon.getId()))
                    removeController(weapon.getSlot().getId());
                outOfRange = true;
                if(guide!=null)guide.reset();
                return;
            }
            outOfRange = false;
            CombatEntityAPI targetEntity = null;
            Vector2f targetLoc = null;
            // A selected ship target takes priority; holding R without one resets the seeker's
            // lock.
            if(weapon.getShip().getShipTarget()!=null){
                targetEntity = weapon.getShip().getShipTarget();
                targetLoc = targetEntity.getLocation();
            }else if(Keyboard.isKeyDown(Keyboard.KEY_R) && guide != null){
                guide.reset();
            }
            // Without a ship target, the cursor's screen position is turned into world
            // coordinates.
            if(targetLoc==null){
                Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
                ViewportAPI viewport = Global.getCombatEngine().getViewport();
                targetLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
            }
            // Search range is 10% longer than the weapon's range, and the seeker starts facing the
            // weapon's current angle.
            if(guide==null){
                guide = new CTBIRGuideObj(weapon.getShip(),weapon.getLocation(),weapon.getCurrAngle(),weapon.getRange()*1.1f, FOV,false,VIEW_ANGLE,weapon.getCurrAngle());
            }
            // the aim point is out of range when it lies more than 23 degrees off the weapon's facing
            outOfRange = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(), targetLoc) -  weapon.getCurrAngle()))>23;
            CTBMissileLockAnimControler animData=getAnimController(weapon.getShip(),weapon);
            // The cursor turns to "fire" only when a lock exists and the aim point is within the
            // 23° cone; it points at the locked target if there is one, and it pauses its blink
            // while guide.init is above zero.
            animData.update(guide.lockedTarget != null && !outOfRange,(guide.lockedTarget==null ? targetLoc : guide.lockedTarget.getLocation()),weapon.getSlot().getId(),guide.init>0);
            guide.advance(amount,targetLoc,true,weapon.getLocation(),weapon.getCurrAngle(),null,0);
    }
    /**
     * Controllers are keyed by ship id plus weapon group, so every weapon in the group draws one
     * shared cursor; an existing one just gains this slot.
     */
    private CTBMissileLockAnimControler getAnimController(ShipAPI ship,WeaponAPI weapon){
        if(Controller!=null){
            return Controller;
        }
        String id="CTBIRGMRenderData"+ship.getId()+ship.getWeaponGroupFor(weapon);
        if(!CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey(id)){
            CTBMissileLockAnimControler controller=new CTBMissileLockAnimControler(ship,weapon.getSlot().getId());
            CjyToolClass.getCombatDataPlugin().getCTBCombatData().put(id,controller);
            Controller=controller;
            return Controller;
        }
        Controller= (CTBMissileLockAnimControler) CjyToolClass.getCombatDataPlugin().getCTBCombatData().get(id);
        Controller.addSlot(weapon.getSlot().getId());
        return Controller;
    }
    /**
     * Detaches this slot from the cursor, which flags itself for removal once no slots are left,
     * and always discards the seeker.
     */
    private void removeController(String slotid){
        if(Controller!=null){
            Controller.Remove(slotid);
            Controller=null;
        }
        removeGuideObj();
    }
    private void removeGuideObj() {
        if(guide!=null){
            guide.setDone();
            guide=null;
        }
    }
    @Override
    public Object shoot(WeaponAPI weapon) {
        shooting++;
        CTBIRGuideObj obj = guide;
        if(obj==null){
            obj = new CTBIRGuideObj(weapon.getShip(),weapon.getLocation(),weapon.getCurrAngle(),weapon.getRange()*1.1f, FOV,true,VIEW_ANGLE,weapon.getCurrAngle());
        }

        if(AITarget!=null){
            // Travel time caps the cool-down on re-targeting: at 1500 units and speed 500 it is 3
            // s, at 5000 units it would be 10 s and is capped to 5 s.
            float time = CjyToolClass.getDistance(AITarget,weapon.getLocation(),true)/ weapon.getProjectileSpeed();
            time = Math.min(time,AIRefireDelay);
            attackedAlready(weapon.getShip()).put(AITarget,new IntervalUtil(time,time));
            obj.setTarget(AITarget);
        }
        // A burst is over after burstSize shots or when the weapon stops firing, so the AI target
        // is cleared only then and later missiles in a burst share it.
        if(weapon.getSpec().getBurstSize() == shooting || !weapon.isFiring()) {
            shooting = 0f;
            applyAITarget(null);
        }
        if(weapon.getAmmo() == 0){
            out = true;
        }
        // Leaving the field null makes advance build a fresh seeker for the next missile instead
        // of sharing this one.
        guide = null;
        return obj;
    }

    @Override
    public Vector2f getMissileTarget() {
        if(guide!=null && guide.lockedTarget!=null)
            return guide.lockedTarget.getLocation();
        return null;
    }
    /**
     * Lazily builds a map in engine custom data from ship to entity and expiry timer, shared by
     * every launcher instance on the same ship.
     */
    public static Map<CombatEntityAPI, IntervalUtil> attackedAlready(ShipAPI ship) {
        Map<ShipAPI, Map<CombatEntityAPI,IntervalUtil>> map;
        if (!Global.getCombatEngine().getCustomData().containsKey("CTBIRMissileAIAtkList")) {
            map = new HashMap<>();
            Global.getCombatEngine().getCustomData().put("CTBIRMissileAIAtkList", map);
        } else {
            map = (Map) Global.getCombatEngine().getCustomData().get("CTBIRMissileAIAtkList");
        }
        if(map.containsKey(ship))
            return map.get(ship);
        Map<CombatEntityAPI,IntervalUtil> m = new HashMap<>();
        map.put(ship,m);
        // Each new ship entry gets one runner that counts its timers down and removes expired
        // entities.
        runner run = new runner(ship);
        CjyToolClass.getCombatDataPlugin().addCTBCombatData(run.toString(),run);
        return m;
    }
    /**
     * Accepts an entity only if it is non-null, its owner is not 100 and it can collide; a
     * rejected non-null entity is marked attacked for 5 s and the AI target is cleared.
     */
    public boolean applyAITarget(CombatEntityAPI entity){
        if(entity!=null && entity.getOwner() != 100 && entity.getCollisionClass() != CollisionClass.NONE){
            AITarget = entity;
            return true;
        }
        if(entity!=null){
            attackedAlready(weapon.getShip()).put(entity,new IntervalUtil(AIRefireDelay,AIRefireDelay));
        }
        AITarget = null;
        return false;
    }

    public boolean shouldLock() {
        return true;
    }

    /**
     * Advances each timer in one ship's attacked table while the engine is unpaused, removing an
     * entity once its interval elapses, so a 3 s entry leaves after 3 s of unpaused combat.
     */
    private static class runner implements CTBCombatDataPlugin.CTBCombatData {
        final ShipAPI ship;

        public runner(ShipAPI ship){
            this.ship = ship;
        }
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null || engine.isPaused()) {
                return;
            }
            Map<CombatEntityAPI,IntervalUtil> map = attackedAlready(ship);
            Iterator<CombatEntityAPI> iter = map.keySet().iterator();
            while(iter.hasNext()){
                CombatEntityAPI entity = iter.next();
                IntervalUtil util = map.get(entity);
                util.advance(amount);
                if(util.intervalElapsed()){
                    iter.remove();
                }
            }
        }
        @Override
        public boolean shouldRemove() {
            // Stays registered for as long as a combat engine exists.
            return Global.getCombatEngine() == null;
        }

        @Override
        public void remove() {


        }

    }

    /**
     * Draws the lock cursor: a large sprite follows the mouse, and a core sprite marks the target
     * and changes colour with the lock state; the weapon slots using it decide when it is removed.
     */
    private class CTBMissileLockAnimControler implements CTBCombatDataPlugin.CTBCombatData {

        final CTBCombatDataPlugin.CTB_RenderData coreSprite;
        final CTBCombatDataPlugin.CTB_RenderData Sprite;
        float timer = 0f;
        boolean showCore=false;
        final ShipAPI ship;
        Vector2f target_ = null;
        float targetLife = 0;
        boolean shouldfire = false;
        boolean shouldremove = false;
        final Set<String> slots=new HashSet<>();
        boolean pause=false;
        public CTBMissileLockAnimControler(ShipAPI ship,String slotid){
            SpriteAPI Sp = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_large");
            Sp.setAngle(0);
            SpriteAPI SpcoreSp = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core");
            SpcoreSp.setAngle(0);
            Sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER,Sp);
            coreSprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER,SpcoreSp);
            this.ship=ship;
            addSlot(slotid);
            AddToRender();
        }
        /**
         * Null removes every slot at once; otherwise the controller only flags itself for removal
         * when its last slot leaves.
         */
        void Remove(String slotid){
            if(slotid==null){
                slots.clear();
                shouldremove=true;
            }else {
                slots.remove(slotid);
                if(slots.isEmpty()){
                    shouldremove=true;
                }
            }
        }
        final void addSlot(String slotid){
            if(!slots.contains(slotid))
                slots.add(slotid);
        }
        final void removeSlot(String slotid){
            if(slots.contains(slotid))
                slots.remove(slotid);
        }
        /**
         * Called every frame by the active launcher; it re-adds the slot, so a slot removed by
         * another path comes back while this weapon stays active.
         */
        private void update(boolean shouldfire,Vector2f targetLoc, String slotid,boolean pause){
            this.shouldfire=shouldfire;
            target_=targetLoc;
            this.pause=pause;
            if(targetLoc != null){
                // The given target stays valid for 0.1 s, so if update stops being called, advance
                // falls back to the mouse position.
                targetLife = .1f;
            }
            addSlot(slotid);
        }
        void setCoreRed(){
            SpriteAPI Sp = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core2");
            Sp.setAngle(0);
            coreSprite.setSprite(Sp);
        }
        void setCoreNone(){
            SpriteAPI Sp = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core3");
            Sp.setAngle(0);
            coreSprite.setSprite(Sp);
        }
        void setCoreGreen(){
            SpriteAPI Sp = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core");
            Sp.setAngle(0);
            coreSprite.setSprite(Sp);
        }
        final void AddToRender(){
            if(!CjyToolClass.getRenders().contains(Sprite)){
                CjyToolClass.getRenders().add(Sprite);
            }
            if(!CjyToolClass.getRenders().contains(coreSprite)){
                CjyToolClass.getRenders().add(coreSprite);
            }
        }
        /**
         * Scales the sprites to the zoom level and returns the factor for the cursor leash. At
         * zoom 3 both sprites scale and 1.5 is returned; between 1 and 2 only the core shrinks
         * slightly; at exactly 1 nothing changes.
         */
        float setScale(float scale){
            float s = 1.0f;
            if(scale>1){
                if (scale >= 2) {
                    Sprite.scale(scale * 0.5f);
                    coreSprite.scale(scale * 0.75f);
                    s=scale * 0.5f;
                } else {
                    // At zoom 1.6, c = 1 - 0.6 × 0.25 = 0.85, so the core gets 1.36.
                    float c = 1.0f - (scale - 1.0f) * 0.25f;
                    coreSprite.scale(scale * c);
                }
            }
            if(scale<1){
                Sprite.scale(scale);
                coreSprite.scale(scale);
                s=scale;
            }
            return s;
        }
        void ClearRender(){
            CjyToolClass.getRenders().remove(Sprite);
            CjyToolClass.getRenders().remove(coreSprite);
        }
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if(Global.getCombatEngine()==null){
                return;
            }
            ViewportAPI viewport = Global.getCombatEngine().getViewport();
            // With no firing lock, the core blinks: green for the first half of each one-second
            // cycle, blank for the second half.
            if(!shouldfire){
                if(showCore){
                    setCoreGreen();
                } else {
                    setCoreNone();
                }
                if(!pause){
                    if(!Global.getCombatEngine().isPaused()) {
                        timer += amount;
                        if (CTBModPlugin.playMissileLockSound)
                            Global.getSoundPlayer().playLoop("ctb_missile_beep", weapon, 1.0f, 1.0f, viewport.getCenter(), weapon.getShip().getVelocity(), 0.0f, 0.0f);
                    }
                }else {
                    // While the seeker is paused the timer is held at zero, so the core stays
                    // green.
                    timer =0;
                }
                // Sprite colour is picked before this update, so a blink phase change shows one
                // frame late.
                showCore=(timer<0.5f);
                if(timer>1){
                    timer--;
                }
            }else{
                // A firing lock plays the beep at pitch 2.5 and keeps the core red.
                if(CTBModPlugin.playMissileLockSound)
                    Global.getSoundPlayer().playLoop("ctb_missile_beep", weapon, 2.5f,1.0f, viewport.getCenter(), weapon.getShip().getVelocity(), 0.0f, 0.0f);
                showCore=true;
                setCoreRed();
            }
            Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
            float scale = setScale(viewport.getViewMult());
            Vector2f mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
            Vector2f targetLoc = null;
            // The target from update is used until its lifetime runs out, then forgotten.
            if(targetLife>0 && target_!=null){
                targetLife -=amount;
                targetLoc = target_;
            }else {
                target_=null;
            }
            if(targetLoc==null){
                targetLoc = mouseLoc;
            }
            // A selected ship target always overrides both the stored target and the mouse.
            if(ship.getShipTarget()!=null){
                targetLoc = ship.getShipTarget().getLocation();
            }
            // keep the core marker within a fixed screen distance of the cursor
            float dist = 250.0f*scale;
            // Past 250 × scale from the mouse, the core is pinned to the circle in the target's
            // direction and the stored target is dropped.
            if(CjyToolClass.getDistanceSquared(mouseLoc,targetLoc)>dist*dist){
                targetLoc=MathUtils.getPointOnCircumference(mouseLoc,dist,VectorUtils.getAngle(mouseLoc,targetLoc));
                target_ = null;
            }
            Sprite.setLocation(mouseLoc.x,mouseLoc.y);
            coreSprite.setLocation(targetLoc.x, targetLoc.y);
        }

        @Override
        public boolean shouldRemove() {
            // Goes away when flagged by its slots or when the ship is no longer the player's,
            // clearing its sprites from the render list at that point.
            boolean remove = ship==null || shouldremove || ship!=Global.getCombatEngine().getPlayerShip();
            if(remove){
                ClearRender();
            }
            return remove;
        }
        @Override
        public void remove() {
            ClearRender();
        }
    }

}
