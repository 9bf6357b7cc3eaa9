/*
 * Ferries ammunition from the ship's ammo box to a linked weapon as a decorative carrier that
 * moves along a chain of hull waypoints and is drawn through a render object it registers. The
 * first live frame pairs this slot with the weapon whose slot id contains this slot's id and
 * RELOAD, orders the waypoint slots by their last digit and builds the renderObj. Later frames run
 * a state machine on working and go. When idle, the carrier waits out a cooldown, takes rounds
 * from the box and sets out; outbound, it moves and turns leg by leg and feeds rounds at the last
 * waypoint; then it returns to waypoint 0.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileWeaponSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import data.hullmods.CTBAmmoBoxHullMod;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;

public class CTBIcewakerReloadDecoWeaponEffect implements EveryFrameWeaponEffectPlugin {

    /**
     * Set on the first frame that gets past the checks in advance, before any setup step can fail,
     * so setup runs at most once.
     */
    private boolean init = false;
    /**
     * Set when no waypoint slot matches; every later frame then only logs an error and returns.
     */
    private boolean error = false;
    /**
     * Set when no linked weapon is found or the weapon needs no stored ammo; the plugin then does
     * nothing for the rest of combat.
     */
    private boolean noweapon = false;
    /**
     * True from departure until the carrier is back at waypoint 0; false means it is idle at home.
     */
    private boolean working = false;

    
    /**
     * While working, true means the carrier is outbound or feeding rounds, and false means it is
     * returning home.
     */
    private boolean go = false;
    
    private WeaponAPI targetWeapon = null;

    private final List<WeaponSlotAPI> waypoints = new ArrayList<>();
    private static final Logger log = Global.getLogger(CTBIcewakerReloadDecoWeaponEffect.class);
    /**
     * Most rounds delivered per trip, from RELOAD_DAMAGE_POINT_ONECE divided by the linked
     * weapon's damage per shot.
     */
    private int reloadNum = 0;
    /**
     * Counts rounds fed during this trip; once idle, it counts back down as the cooldown before
     * the next trip.
     */
    private int reloadingNum = 0;
    
    /**
     * Index of the waypoint the carrier last reached; 0 is home.
     */
    private int currentIndex = 0;
    private int targetIndex;
    /**
     * Leg progress from 0 to 1; on the way home it also marks whether the turn before the leg is
     * done.
     */
    private float moving = 0;
    /**
     * Accumulated points that rise at RELOAD_DAMAGE_PER_SECOND while feeding and at 1.5 times that
     * during cooldown; each step completes when the total reaches the weapon's damage per shot.
     */
    private float reloading;
    private static final float RELOAD_DAMAGE_PER_SECOND = 1000f;
    
    /**
     * Leg progress per second, so every leg takes 2 seconds whatever its length.
     */
    private static final float MOVING_SPEED_MULTI = 0.5f;

    private static final float RELOAD_DAMAGE_POINT_ONECE = 4000;
    /**
     * Rounds already drawn from the ammo box and not yet fed; they can survive a trip that ends
     * early and are counted toward the next one.
     */
    private int carryAmmo = 0;
    private renderObj obj = null;
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused() || noweapon) {
            return;
        }
        if (error) {// init error
            log.error("init reload Deco weapon waypoint failed " + weapon.getSlot().getId());
            return;
        }
        if (weapon.getShip() == null || weapon.getSlot() == null || weapon.getSlot().getId() == null || weapon.getSlot().getId().isEmpty()) {// no ship
            return;
        }
        if (!weapon.getShip().isAlive()) {// no ship on battle
            // When the ship dies, the render data is taken out of the shared render list so the
            // carrier stops being drawn, and obj is cleared so this runs once.
            if (obj != null) {
                CjyToolClass.getRenders().remove(obj.renderData);
                obj = null;
            }
            return;
        }
        if (!init) {
            init = true;
            String slotid = weapon.getSlot().getId();
            Map<Integer, WeaponSlotAPI> map = new HashMap<>();
            for (WeaponAPI weap : weapon.getShip().getAllWeapons()) {
                // Takes the first weapon whose slot id contains this slot's id and the text
                // RELOAD; later matches are ignored.
                if (weap.getSlot().getId().contains(slotid) && weap.getSlot().getId().contains("RELOAD")) {
                    targetWeapon = weap;
                    break;
                }
            }
            if (targetWeapon == null || targetWeapon.getMaxAmmo() == Integer.MAX_VALUE || CTBAmmoBoxHullMod.Weapons_No_Ammo_Storage.contains(targetWeapon.getId())) {// error no weapon or weapon no reqiure ammo
                noweapon = true;
                return;
            }
            float damage = targetWeapon.getDerivedStats().getDamagePerShot();
            // Example: 500 damage per shot gives 4000/500 = 8 rounds per trip, while 5000 damage
            // gives 0, which is raised to 1.
            reloadNum = Math.max(1, (int) (RELOAD_DAMAGE_POINT_ONECE / damage));
            for (WeaponSlotAPI slot : weapon.getShip().getHullSpec().getAllWeaponSlotsCopy()) {
                String sid = slot.getId();
                if (sid.contains(slotid) && sid.contains("Waypoint")) {
                    // The waypoint number is the last character of the slot id, so ids must end in
                    // a single digit; a non-digit makes parseInt throw.
                    int n = Integer.parseInt(sid.substring(slot.getId().length() - 1));
                    map.put(n, slot);
                }
            }
            if (map.isEmpty()) {
                log.info("empty waypoint " + slotid);
                error = true;
                return;
            }
            // Reads keys 0 to size-1, so waypoint numbers must run from 0 without gaps. The deco
            // slot's own location is moved onto waypoint 0 so the carrier starts at home.
            for (int i = 0; i < map.size(); i++) {
                waypoints.add(map.get(i));
                if (i == 0) {
                    weapon.getSlot().getLocation().set(map.get(i).getLocation());
                }
            }
            // The carried-round sprite is the ammo entry registered for the linked weapon, else
            // the missile hull sprite of this deco weapon's own projectile, else a default image.
            String missileSprite = null;
            if (CTBModPlugin.AmmoKey.containsKey(targetWeapon.getId())) {
                missileSprite = CTBModPlugin.AmmoKey.get(targetWeapon.getId()).getSprite();
            }
            if (missileSprite == null && weapon.getSpec() instanceof ProjectileWeaponSpecAPI) {
                ProjectileWeaponSpecAPI spec = (ProjectileWeaponSpecAPI) weapon.getSpec();
                if (spec.getProjectileSpec() instanceof MissileSpecAPI) {
                    MissileSpecAPI sp = (MissileSpecAPI) spec.getProjectileSpec();
                    missileSprite = sp.getHullSpec().getSpriteName();
                }
            }
            if (missileSprite == null || missileSprite.isEmpty()) {
                missileSprite = "graphics/missiles/ctb_missile_default.png";
            }
            obj = new renderObj(weapon.getSlot().getLocation(), weapon.getSlot().getAngle(), "graphics/ships/ctb_icewalker/ctb_icewalker_reloade_under.png", weapon.getShip(), missileSprite);
            targetWeapon.ensureClonedSpec();// own spec copy before editing AI hints
            // CONSERVE_1 is added only when the weapon carries none of the conserve or
            // do-not-conserve hints, which leaves any existing choice alone.
            if(!targetWeapon.hasAIHint(WeaponAPI.AIHints.DO_NOT_CONSERVE)
                    && !targetWeapon.hasAIHint(WeaponAPI.AIHints.CONSERVE_1)
                    && !targetWeapon.hasAIHint(WeaponAPI.AIHints.CONSERVE_2)
                    && !targetWeapon.hasAIHint(WeaponAPI.AIHints.CONSERVE_3)
                    && !targetWeapon.hasAIHint(WeaponAPI.AIHints.CONSERVE_4)
                    && !targetWeapon.hasAIHint(WeaponAPI.AIHints.CONSERVE_5)){
                targetWeapon.getSpec().getAIHints().add(WeaponAPI.AIHints.CONSERVE_1);
            }
        }
        float CR = weapon.getShip().getCurrentCR();
        // At zero CR nothing advances, not even the render position.
        if(CR == 0) return;
        // Updates the sprite position and facing from the ship and shows the carried round
        // whenever carryAmmo is above 0.
        obj.advance(carryAmmo);
        if (working) {
           if (go) {
               if (currentIndex == waypoints.size() - 1) {
                   // Fullness is judged by the loaded magazine, or by the reserve of an
                   // initialized CTBEmptyToReloadSystemEveryFrameEffectV2 when the linked weapon
                   // uses one.
                   boolean isFull = targetWeapon.getAmmo() == targetWeapon.getMaxAmmo();
                   if(targetWeapon.getEffectPlugin() instanceof CTBEmptyToReloadSystemEveryFrameEffectV2){
                       CTBEmptyToReloadSystemEveryFrameEffectV2 effect = (CTBEmptyToReloadSystemEveryFrameEffectV2)targetWeapon.getEffectPlugin();
                       if(effect.init){
                           isFull = effect.ammoRemaining >= effect.trueMaxAmmo;
                       }
                   }
                   // Turns back once the per-trip cap is met, the weapon is full or nothing is
                   // left to carry; leftover carryAmmo stays for the next trip.
                   if (reloadingNum == reloadNum || isFull || carryAmmo == 0) {
                       go = false;
                       reloading = 0;
                       moving = 0;
                   } else {
                       // One round takes damage-per-shot divided by 1000 seconds, so a 500-damage
                       // weapon gets a round every 0.5 s.
                       if (reloading >= targetWeapon.getDerivedStats().getDamagePerShot()) {
                           carryAmmo--;
                           reloading = 0;
                           reloadingNum++;
                           // Rounds go to the V2 effect's own counter when that effect is
                           // initialized, and otherwise to the ammo tracker.
                           if(targetWeapon.getEffectPlugin() instanceof CTBEmptyToReloadSystemEveryFrameEffectV2 && ((CTBEmptyToReloadSystemEveryFrameEffectV2) targetWeapon.getEffectPlugin()).init){
                               ((CTBEmptyToReloadSystemEveryFrameEffectV2) targetWeapon.getEffectPlugin()).addAmmo(1);
                           }else{
                               targetWeapon.getAmmoTracker().addOneAmmo();
                           }
                       } else {
                           reloading += amount * RELOAD_DAMAGE_PER_SECOND;
                       }
                   }
               } else {
                   // Outbound leg: interpolates between the current and next waypoint, then turns
                   // to the next slot's angle before counting it as reached.
                   targetIndex = Math.min(waypoints.size() - 1, currentIndex + 1);
                   if (moving < 1) {
                       moving = Math.min(1, moving + MOVING_SPEED_MULTI * amount);
                       float x = waypoints.get(targetIndex).getLocation().x - waypoints.get(currentIndex).getLocation().x;
                       float y = waypoints.get(targetIndex).getLocation().y - waypoints.get(currentIndex).getLocation().y;
                       obj.setLocation(waypoints.get(currentIndex).getLocation().x + x * moving, waypoints.get(currentIndex).getLocation().y + y * moving);
                   } else {
                       obj.setLocation(waypoints.get(targetIndex).getLocation());
                       // currentIndex advances only once the turn is complete, so the next leg
                       // starts at the new heading.
                       if (weaponTurning(weapon, waypoints.get(targetIndex), amount)) {
                           currentIndex++;
                           moving = 0;
                       }
                   }
               }
           }else{
               // Back home; clearing working starts the cooldown branch below.
               if(currentIndex == 0){
                   working = false;
                   reloading = 0;
                   moving = 0;
               }else{
                   targetIndex = Math.max(0, currentIndex - 1);
                   // On the way home the turn comes first: weaponTurning runs only while moving is
                   // 0, and once the leg has started moving is nonzero, so the turn is not checked
                   // again.
                   if(moving != 0 || weaponTurning(weapon, waypoints.get(targetIndex), amount)){
                       if (moving < 1) {
                           moving = Math.max(0, moving + MOVING_SPEED_MULTI * amount);
                           float x = waypoints.get(targetIndex).getLocation().x - waypoints.get(currentIndex).getLocation().x;
                           float y = waypoints.get(targetIndex).getLocation().y - waypoints.get(currentIndex).getLocation().y;
                           obj.setLocation(waypoints.get(currentIndex).getLocation().x + x * moving, waypoints.get(currentIndex).getLocation().y + y * moving);
                       } else {
                           // Once moving reaches or passes 1, the carrier is placed exactly on the
                           // waypoint and currentIndex steps down.
                           obj.setLocation(waypoints.get(targetIndex).getLocation());
                           currentIndex--;
                           moving = 0;
                       }
                   }
               }
           }
        } else {
            // Cooldown between trips: each delivered round costs its damage-per-shot at 1500
            // points per second, so 8 rounds of 500 damage wait about 8 × 0.33 ≈ 2.7 s.
            if (reloadingNum > 0) {
                if (reloading >= targetWeapon.getDerivedStats().getDamagePerShot()) {
                    reloadingNum--;
                    reloading = 0;
                } else {
                    reloading += amount * RELOAD_DAMAGE_PER_SECOND*1.5f;
                }
            } else {
                // The shortfall comes from the magazine, or from the V2 effect's reserve when that
                // effect is initialized, and is then capped at reloadNum.
                int need = targetWeapon.getMaxAmmo() - targetWeapon.getAmmo();
                if(targetWeapon.getEffectPlugin() instanceof CTBEmptyToReloadSystemEveryFrameEffectV2){
                       CTBEmptyToReloadSystemEveryFrameEffectV2 effect = (CTBEmptyToReloadSystemEveryFrameEffectV2)targetWeapon.getEffectPlugin();
                       if(effect.init){
                           need = effect.trueMaxAmmo - effect.ammoRemaining;
                       }
                }
                if (need > 0) {
                    need = Math.min(need, reloadNum);
                    boolean noammo = false;
                    // Tops carryAmmo up one round at a time from the box and stops at the first
                    // failed draw, including when the ammo box ship is missing or dead.
                    while (carryAmmo < need && !noammo) {
                        if (checkBox(weapon.getShip()) && CjyToolClass.CTBAmmoBoxGetAmmo(engine, weapon.getShip().getId(), CTBAmmoBoxHullMod.getAmmoKey(targetWeapon), 1, true)) {
                            carryAmmo++;
                        } else {
                            noammo = true;
                        }
                    }
                    // Sets out with whatever was obtained, even if it is less than needed; with
                    // nothing carried, the carrier stays idle and checks again next frame.
                    if (carryAmmo > 0) {
                        working = true;
                        reloading = 0;
                        go = true;
                    }
                }
            }
        }
    }

    /**
     * True when custom data holds an entry under CTB_AmmoBox plus the ship id and that ship is
     * alive.
     */
    private boolean checkBox(ShipAPI ship) {
        return CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId()) != null
               && ((ShipAPI) CjyToolClass.getCustomData().get("CTB_AmmoBox" + ship.getId())).isAlive();
    }
    
    /**
     * Turns the carrier by at most 40 degrees per second toward the slot angle and returns true
     * only once it matches. A positive difference is reduced by subtracting and a negative one by
     * adding, and a remainder within one step is snapped. For example, a 90 degree difference at
     * 60 frames per second takes about 135 frames.
     */
    private boolean weaponTurning(WeaponAPI weapon, WeaponSlotAPI targetSlot, float amount) {
        // angle difference to the target slot
        float angle = CjyToolClass.normalizeAngle(obj.getAngle() - targetSlot.getAngle());
        // Turn towards the target slot angle
        float turn = 40 * amount;
        if (Math.abs(angle) > turn) {
            if (angle >= 0) {
                float targetFacing = obj.getAngle() - turn;
                obj.setAngle(targetFacing);
            } else {
                float targetFacing = obj.getAngle() + turn;
                obj.setAngle(targetFacing);
            }
            return false;
        } else {
            obj.setAngle(targetSlot.getAngle());
            return true;
        }
    }
    
    /**
     * Render plugin for the carrier: keeps a position and angle in the ship's slot coordinates and
     * converts them to world space each frame.
     */
    private static class renderObj implements CTBCombatDataPlugin.renderPlugin{
        private final Vector2f location;
        float angle = 0;
        final CTBCombatDataPlugin.CTB_RenderData renderData;
        final ShipAPI ship;
        
        final SpriteAPI missileSprite;
        
        boolean carry = false;
        
        public renderObj(Vector2f location, float angle,String SpriteName, ShipAPI ship,String missileSprite) {
            // Copies the vector so that moving the carrier never alters the slot location it was
            // built from.
            this.location = new Vector2f(location);
            this.angle = angle;
            this.ship = ship;
            if(missileSprite != null){
                this.missileSprite = Global.getSettings().getSprite(missileSprite);
            }else{
                this.missileSprite = null;
            }
            SpriteAPI sprite = Global.getSettings().getSprite(SpriteName);
            // Registered on the phased-ships layer with this object as its plugin, so drawing goes
            // through renderOverride.
            renderData = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, sprite);
            CjyToolClass.getRenders().add(renderData);
            renderData.setPlugin(this);
        }

        public Vector2f getLocation() {
            return location;
        }

        public void setLocation(Vector2f location) {
            // Copies the values rather than keeping the waypoint's vector, which would otherwise
            // be changed by later moves.
            this.location.set(location);
        }
        public void setLocation(float x, float y) {
            this.location.set(x, y);
        }

        public float getAngle() {
            return angle;
        }

        public void setAngle(float angle) {
            this.angle = angle;
        }

        public void advance(int carryammo) {
            renderData.setLocation(CjyToolClass.OffSetToLocation(ship, location));
            // Sprite facing adds the ship's facing to the local angle, offset by 90 degrees, and
            // the missile sprite is given the same facing.
            float ang = CjyToolClass.normalizeAngle(angle + ship.getFacing() - 90);
            renderData.setFacing(ang);
            carry = carryammo > 0;
            if(missileSprite != null){
                missileSprite.setAngle(ang);
            }
        }

        /**
         * Draws the carrier, then draws the carried round on top at the same point only while ammo
         * is carried.
         */
        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {
            sprite.setNormalBlend();
            sprite.renderAtCenter(x, y);
            if(carry && missileSprite != null){
                missileSprite.renderAtCenter(x, y);
            }
        }

        @Override
        public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {
            
        }
    }
}
