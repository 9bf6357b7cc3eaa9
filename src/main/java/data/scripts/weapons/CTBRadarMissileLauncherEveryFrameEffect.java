/*
 * Drives a radar-guided missile launcher on the player's ship. Each frame it takes a lock either
 * directly from the ship's own target or from a per-slot radar filter that the combat entity
 * checker feeds with radar contacts. It then updates a lock reticle and a status line for the
 * player. Filters are cached per slot in ship custom data, and reticle controllers are cached per
 * ship and weapon group in the combat data plugin, so weapons in one group share one reticle.
 * shoot() counts burst shots and starts a one-second pause in which no lock is evaluated.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AmmoTrackerAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.impl.CTBMissileLauncher;
import data.scripts.weapons.ai.CTBRadarMissileWeaponAI;
import data.scripts.weapons.listeners.CTBRGMWeaponRangeModifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBRadarMissileLauncherEveryFrameEffect extends CTBEmptyToReloadSystemEveryFrameEffectV2 implements EveryFrameWeaponEffectPlugin, CTBMissileLauncher {

    /**
     * Seconds left in the post-burst pause; shoot() sets it to 1 and advance counts it down,
     * skipping all lock checks while it is above zero.
     */
    private float checking = 0;
    /**
     * Shots fired so far in the current burst.
     */
    private int shooting = 0;
    /**
     * Locally cached reticle controller. It is dropped whenever this weapon stops qualifying, so
     * the next frame looks it up or creates it again.
     */
    private CTBMissileLockAnimControler Controller = null;
    /**
     * Location handed to missiles via getMissileTarget. On a direct lock this is the target ship's
     * own location vector. Otherwise it comes from the radar filter, and it is null during the
     * pause.
     */
    Vector2f locked=null;
    
    /**
     * A null slot id clears every slot on the shared controller. A real id removes only this slot.
     * The controller's shouldRemove then drops the reticle once its slot set is empty.
     */
    private void removeControler(String slotid) {
        if (Controller != null) {
            Controller.Remove(slotid);
            Controller = null;
        }
    }
    
    /**
     * The burst ends either on the last shot or when firing stops early. For example, with burst
     * size 3 the third call resets the count. Either way, checking is set to 1, so lock evaluation
     * pauses for one second.
     */
    @Override
    public Object shoot(WeaponAPI weapon){
        shooting++;
        if(weapon.getSpec().getBurstSize() == shooting || !weapon.isFiring()){
            shooting = 0;
            checking = 1;
        }
        return null;
    }
    
    @Override
    public Vector2f getMissileTarget() {
        return locked;
    }
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Only non-small launchers run the parent reload logic. During the first second after a
        // shot (remaining > cooldown - 1), the cooldown is cut to 1s while ammo remains. For
        // example, with a 5s cooldown, remaining 5 > 4, so it becomes 1.
        if (weapon.getSize() != WeaponAPI.WeaponSize.SMALL) {
            super.advance(amount, engine, weapon);
            if(weapon.getCooldownRemaining() >weapon.getCooldown()-1 && weapon.getAmmo() > 0){
                weapon.setRemainingCooldownTo(1f);
            }
        }
        // Checks run from null tests upward, so weapon.getSlot() is never touched until it is
        // known to exist. Here no slot id is available, so the whole controller is cleared.
        if (engine == null || engine.isPaused() || engine.isCombatOver() || weapon == null || weapon.getSlot() == null || weapon.getShip() == null) {
            removeControler(null);
            return;
        }
        // The reticle and status only apply to the player-piloted ship.
        if (weapon.isDisabled() || weapon.getShip() != engine.getPlayerShip()) {
            removeControler(weapon.getSlot().getId());
            return;
        }

        // The weapon must sit in the selected group and match that group's active weapon by weapon
        // id. Identical launchers in one group therefore all pass. It must also have ammo.
        if (weapon.getShip().getWeaponGroupFor(weapon) != weapon.getShip().getSelectedGroupAPI() || !weapon.getShip().getWeaponGroupFor(weapon).getActiveWeapon().getId().contentEquals(weapon.getId()) || weapon.getAmmo() == 0) {
            removeControler(weapon.getSlot().getId());
            return;
        }
        // The range-modifier listener is attached once per ship, even though several launchers run
        // this code.
        if (!weapon.getShip().hasListenerOfClass(CTBRGMWeaponRangeModifier.class)) {
            weapon.getShip().addListener(new CTBRGMWeaponRangeModifier());
        }

        boolean shouldFire = false;
        boolean inArc = false;
        Vector2f targetLoc = null;
        boolean inRange = false;
        boolean DirectLock = false;
        // During the pause, the locals stay false and null, so the reticle shows no lock.
        if (checking > 0) {
            checking -= amount;
        }else{
            // A direct lock needs a live, non-phased ship target within 2000 units that also
            // passes the AI's validity test at 2000 range.
            if(weapon.getShip().getShipTarget() != null && weapon.getShip().getShipTarget().isAlive() && !CjyToolClass.isReallyPhased(weapon.getShip().getShipTarget())
                && CjyToolClass.getDistanceSquared(weapon.getLocation(), weapon.getShip().getShipTarget().getLocation()) < 2000*2000
                && CTBRadarMissileWeaponAI.isValidTarget(weapon.getShip().getShipTarget().getLocation(), weapon, 2000f, 0)
                ){
                inArc=true;
                inRange = true;
                DirectLock =true;
                locked = weapon.getShip().getShipTarget().getLocation();
            }
            if(!DirectLock){
                // These values were computed by the filter's own advance when the entity checker
                // last ran it, not here.
                radarFilter filter = getFilter(weapon);
                shouldFire = filter.shouldFire;
                inArc = filter.inArc;
                targetLoc = filter.targetLoc;
                inRange = filter.inRange;
            }
        }
        // Without a direct lock, the missile target follows the filter result, which becomes null
        // during the pause.
        if(!DirectLock) locked = targetLoc;
        ShipAPI ship = weapon.getShip();
        // A map in shared custom data holds one single-element array per ship. The fresh Object
        // inside serves as the status key, so every launcher on that ship writes to the same
        // status entry.
        if(!CjyToolClass.getCustomData().containsKey("CTBRadarMissileStatusData")) CjyToolClass.getCustomData().put("CTBRadarMissileStatusData",new HashMap<>());
        Map<ShipAPI,Object> StatusDataKey = (Map<ShipAPI,Object>)CjyToolClass.getCustomData().get("CTBRadarMissileStatusData");
        if (!StatusDataKey.containsKey(ship)) {
            StatusDataKey.put(ship, new Object[1]);
            for(int i=0;i<((Object[])StatusDataKey.get(ship)).length;i++) ((Object[])StatusDataKey.get(ship))[i] = new Object();
        }
        
        String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_AmmoBox_Icon");
        String StatusDataString = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_01",false);
        // Status is chosen by priority: direct lock, then radar firing solution, then target
        // merely in arc, then a fallback based on the ship target.
        boolean isDebuff = true;
        if(DirectLock){
            StatusDataString = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_02",false);
            shouldFire = true;
            isDebuff = false;
            targetLoc = ship.getShipTarget().getLocation();
        }else if (shouldFire) {
            StatusDataString = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_03",false);
            isDebuff = false;
	} else if (inArc) {
            StatusDataString = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_04",false);
	} else if (ship.getShipTarget() != null) {
            StatusDataString = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_05",false);
            isDebuff = false;
            if (CjyToolClass.getDistanceSquared(weapon.getLocation(), ship.getShipTarget().getLocation()) > 2000*2000) {
                StatusDataString += CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_06",false);
                isDebuff = true;
            }
            if (!CTBRadarMissileWeaponAI.shouldFire(ship.getShipTarget().getLocation(), weapon, 60)) {
                StatusDataString += CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_07",false);
                isDebuff = true;
            }
            if(!isDebuff){
                StatusDataString += CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRadarMissileLauncherEveryFrameEffect_08",false);
                shouldFire = true;
                inRange=true;
                targetLoc=ship.getShipTarget().getLocation();
            }
	}

        // update() refreshes the controller's target lifetime to 0.1s, so the reticle keeps this
        // target only while this runs every frame.
        CTBMissileLockAnimControler animData = getAnimController(ship,weapon);
        animData.update(shouldFire, targetLoc,inRange,weapon.getSlot().getId());
         // isDebuff selects the warning style of the status entry shown under the weapon's name.
         Global.getCombatEngine().maintainStatusForPlayerShip(((Object[])StatusDataKey.get(ship))[0],spritename, weapon.getDisplayName(),StatusDataString , isDebuff);
    }

    @Override
    public void init(WeaponAPI weapon) {
        // Magazine size equals the number of hardpoint fire offsets, and the surplus moves to the
        // parent's reserve. For example, with max ammo 12, 4 offsets and 12 loaded, ammoRemaining
        // becomes 8 and ammo becomes 4. The reserve is set only when current ammo exceeds the
        // magazine.
        AmmoTrackerAPI tracker = weapon.getAmmoTracker();
        ammo_max = weapon.getSpec().getHardpointFireOffsets().size();
        trueMaxAmmo = weapon.getMaxAmmo();
        if (weapon.getAmmo() > ammo_max) {
            ammoRemaining = trueMaxAmmo - ammo_max;
            weapon.setAmmo(ammo_max);
        }

        weapon.setMaxAmmo(ammo_max);
        // Reloads 0.4 ammo per second and refills a whole magazine at once. emptyToReload tells
        // the parent to reload only when empty.
        tracker.setAmmoPerSecond(.8f / 2f);
        tracker.setMaxAmmo(ammo_max);
        tracker.setReloadSize(ammo_max);
        emptyToReload = true;
    }

    private CTBMissileLockAnimControler getAnimController(ShipAPI ship,WeaponAPI weapon) {
        if (Controller != null) {
            return Controller;
        }
        // The key combines the ship id with the string form of the weapon group, so the first
        // launcher in a group creates the controller and the others just register their slot.
        String id = "CTBRGMRenderData" + ship.getId()+ship.getWeaponGroupFor(weapon);
        if (!CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey(id)) {
            CTBMissileLockAnimControler controller = new CTBMissileLockAnimControler(ship, weapon.getSlot().getId());
            CjyToolClass.getCombatDataPlugin().getCTBCombatData().put(id, controller);
            Controller = controller;
            return Controller;
        }
        Controller = (CTBMissileLockAnimControler) CjyToolClass.getCombatDataPlugin().getCTBCombatData().get(id);
        Controller.addSlot(weapon.getSlot().getId());
        return Controller;
    }
    
    private static radarFilter getFilter(WeaponAPI weapon) {
        ShipAPI ship = weapon.getShip();
        // One filter per slot is stored in ship custom data. This way it is created and registered
        // with the checker's filter list only once.
        String id = "CTBRadarMissileLauncherEveryFrameEffectFilter"+weapon.getSlot().getId();
        if(ship.getCustomData().containsKey(id)){
            return (radarFilter) ship.getCustomData().get(id);
        }
        radarFilter filter = new radarFilter(weapon);
        CTBCombatEntityChecker.getInstance().getRadarTargetFilter().add(filter);
        ship.setCustomData(id, filter);
        return filter;
    }
    
    private static class radarFilter implements CTBCombatEntityChecker.CTBRadarTargetFilter{
        
        final WeaponAPI weapon;
        
        private radarFilter(WeaponAPI weapon) {
            this.weapon = weapon;
        }

        boolean inArc = false;
        boolean shouldFire = false;
        Vector2f targetLoc = null;
        boolean inRange = false;

        @Override
        public void advance(float elapsedInLastFrame, CTBCombatDataPlugin.CTBRadarTargetData data, boolean isFirstInFrame) {
            if(isFirstInFrame){
                inArc = false;
                shouldFire = false;
                targetLoc = null;
                inRange = false;
            }
            // The owners must sum to 1, as with sides 0 and 1, so only contacts on the opposing
            // side count.
            if(shouldFire || data == null || !data.isAvaliable() || data.targetOwner+weapon.getShip().getOwner() != 1) return;
            // The bearing from the contact to the weapon must be within 90 degrees of the bearing
            // from the contact to the radar. This requires the weapon and the radar to view the
            // contact from the same side.
            float targetAngle = VectorUtils.getAngle(data.getLocation(), weapon.getLocation());
            float sourceAngle = VectorUtils.getAngle(data.getLocation(), data.getRadarLocation());
            if(Math.abs(CjyToolClass.normalizeAngle(targetAngle - sourceAngle)) > 90) return;
            float trueRange = CjyToolClass.getProjectileRange(weapon);
            if (CTBRadarMissileWeaponAI.isValidTarget(data.getLocation(), weapon, trueRange, 0f)) {
                inArc = true;
            }
            // Firing needs a tighter 30-degree test, a valid contact, and distance inside
            // projectile range. inRange additionally marks contacts under 2000 units.
            if (CTBRadarMissileWeaponAI.shouldFire(data.getLocation(), weapon, 30) 
                   && data.isValidTarget()                 
                   && CjyToolClass.getDistanceSquared(weapon.getLocation(), data.getLocation()) < trueRange * trueRange) {
                shouldFire = true;
                targetLoc = data.getLocation();
                if (CjyToolClass.getDistanceSquared(weapon.getLocation(), data.getLocation()) < 2000*2000) {
                    inRange = true;
                }
            }
        }

        @Override
        public boolean shouldRemove5(float amount) {
            // The checker drops this filter once the weapon or its ship is gone or dead.
            return weapon == null || weapon.getShip() == null || !weapon.getShip().isAlive();
        }

        @Override
        public void Remove5() {
        // No-op
        }
    }
    
    /**
     * Reticle drawn on the phased-ships layer. The large sprite follows the mouse, and the core
     * sprite marks the target but is clamped to stay near the mouse. Colour and blinking show the
     * lock state.
     */
    private static class CTBMissileLockAnimControler implements CTBCombatDataPlugin.CTBCombatData {

        final CTBCombatDataPlugin.CTB_RenderData coreSprite;
        final CTBCombatDataPlugin.CTB_RenderData Sprite;
        float timer = 0f;
        boolean showCore = false;
        final ShipAPI ship;
        Vector2f target;
        float targetLife = 0f;
        boolean shouldfire;
        boolean inRange = false;
        boolean shouldremove = false;
        final Set<String> slots = new HashSet<>();

        public CTBMissileLockAnimControler(ShipAPI ship,String slotid) {
            SpriteAPI largeSp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_large");
            largeSp.setAngle(0f);
            SpriteAPI coreSp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core");
            coreSp.setAngle(0f);
            Sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, largeSp);
            coreSprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, coreSp);
            this.ship = ship;
            addSlot(slotid);
            AddToRender();
        }

        /**
         * The controller stays alive while any slot is registered. A null id forces removal
         * regardless of the other slots.
         */
        void Remove(String slotid) {
            if (slotid == null) {
                slots.clear();
                shouldremove = true;
            } else {
                slots.remove(slotid);
                if (slots.isEmpty()) {
                    shouldremove = true;
                }
            }
        }

        final void addSlot(String slotid) {
            slots.add(slotid);
        }

        final void removeSlot(String slotid) {
            slots.remove(slotid);
        }

        /**
         * Called every frame by each registered launcher, which re-adds its slot and renews the
         * 0.1s target lifetime.
         */
        private void update(boolean shouldfire, Vector2f targetLoc, boolean inRange,String slotid) {
            this.shouldfire = shouldfire;
            this.inRange = inRange;
            target = targetLoc;
            targetLife = .1f;
            addSlot(slotid);
        }

        void setCoreRed() {
            SpriteAPI sp;
            // The core sprite varies with whether the lock is within 2000 units.
            if (inRange) {
                sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core4");
                sp.setAngle(0f);
                coreSprite.setSprite(sp);
            } else {
                sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core2");
                sp.setAngle(0f);
                coreSprite.setSprite(sp);
            }
        }

        void setCoreNone() {
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core3");
            sp.setAngle(0f);
            coreSprite.setSprite(sp);
        }

        void setCoreGreen() {
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Radar", "ctb_missile_lock_core");
            sp.setAngle(0f);
            coreSprite.setSprite(sp);
        }

        final void AddToRender() {
            CjyToolClass.getRenders().add(Sprite);
            CjyToolClass.getRenders().add(coreSprite);
        }

        /**
         * Keeps the reticle size reasonable across zoom levels and returns the factor used for the
         * clamp distance. At 1.5 only the core scales, by 1.5 × 0.875 = 1.3125, and 1 is returned.
         * At 3 the large sprite scales by 1.5 and the core by 2.25, and 1.5 is returned. At 0.5
         * both scale by 0.5.
         */
        float setScale(float scale) {
            float s = 1;
            if (scale > 1) {
                if (scale >= 2) {
                    Sprite.scale(scale * .5f);
                    coreSprite.scale(scale * .75f);
                    s = scale * .5f;
                } else {
                    float c = 1 - (scale - 1) * .25f;
                    coreSprite.scale(scale * c);
                }
            }
            if (scale < 1) {
                Sprite.scale(scale);
                coreSprite.scale(scale);
                s = scale;
            }
            return s;
        }

        void ClearRender() {
            CjyToolClass.getRenders().remove(Sprite);
            CjyToolClass.getRenders().remove(coreSprite);
        }

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (Global.getCombatEngine() == null) {
                return;
            }
            ViewportAPI viewport = Global.getCombatEngine().getViewport();
            // With no firing solution the core blinks. The timer loops from 0 to 1 and the core
            // shows for the first half second, freezing while the game is paused. A firing
            // solution plays the beep loop, if enabled, and shows the red core.
            if (!shouldfire) {
                
                if (showCore) {
                    setCoreGreen();
                } else {
                    setCoreNone();
                }
                if(!Global.getCombatEngine().isPaused()) timer += amount;
                showCore = timer < .5;
                if (timer > 1) {
                    timer -= 1;
                }
            } else {
                if(CTBModPlugin.playMissileLockSound)Global.getSoundPlayer().playLoop(
                        "ctb_missile_beep", ship, 2.5f, 1.0f, viewport.getCenter(), ship.getVelocity(), 0f, 0f);
                showCore = true;
                setCoreRed();
            }
            Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
            float scale = setScale(viewport.getViewMult());
            Vector2f mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
            Vector2f targetLoc = null;
            // Once the target lifetime runs out, the red state is cleared only if the lock was not
            // within 2000 units.
            if (targetLife > 0 && target != null) {
                targetLife -= amount;
                targetLoc = target;
            } else {
                if (!inRange) {
                    shouldfire = false;
                }
            }
            if (targetLoc == null) {
                targetLoc = mouseLoc;
            }
            // The ship's own target always overrides the radar or mouse position for the core
            // sprite.
            if (ship.getShipTarget() != null) {
                targetLoc = ship.getShipTarget().getLocation();
            }
            // The core is kept within 250 × scale of the mouse. For example, at scale 1 a target
            // 400 units away is pulled to the point 250 units along the same bearing.
            float dist = 250f * scale;
            if (Misc.getDistance(mouseLoc, targetLoc) > dist) {
                targetLoc = MathUtils.getPointOnCircumference(mouseLoc, dist, VectorUtils.getAngle(mouseLoc, targetLoc));
            }
            Sprite.setLocation(mouseLoc.x, mouseLoc.y);
            coreSprite.setLocation(targetLoc.x, targetLoc.y);
        }

        @Override
        public boolean shouldRemove() {
            // Removal also takes the sprites out of the render list before the plugin discards the
            // controller.
            if (ship == null || shouldremove || ship != Global.getCombatEngine().getPlayerShip()) {
                ClearRender();
                return true;
            }
            return false;
        }

        @Override
        public void remove() {
            ClearRender();
        }
    }
}
