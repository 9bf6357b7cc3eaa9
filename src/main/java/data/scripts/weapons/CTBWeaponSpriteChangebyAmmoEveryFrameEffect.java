/*
 * For hardpoint weapons, draws an overlay sprite on the phased-ships layer. The image is picked
 * from ctb_chargesys_lageweapon0 to 8 by the weapon's charge, and it is moved to the weapon's
 * position and facing each frame. The render entry goes into the shared render set from
 * CjyToolClass. A spriteRemover is also registered with the combat data plugin under ship id plus
 * slot id. The remover takes the overlay out of the render set once it stops being refreshed for
 * 0.2 s. When the ship dies, the overlay is removed and the effect stops for good.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.List;
import java.util.Set;

public class CTBWeaponSpriteChangebyAmmoEveryFrameEffect implements EveryFrameWeaponEffectPlugin
{
    /**
     * now is the ammo passed last to setSprite, with -1 meaning nothing is shown. isDead stops all
     * further work once the ship dies.
     */
    private int now = -1;
    boolean isDead = false;
    /**
     * The under-sprite's center, captured whenever now is -1, so the overlay shares its pivot.
     */
    private float x = 0, y = 0;
    private CTBCombatDataPlugin.CTB_RenderData sprite = null;
    private spriteRemover remover = null;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine == null)
        {
            return;
        }
        if (engine.isPaused() || isDead)
        {
            return;
        }
        
        if (!weapon.getSlot().isHardpoint())
        {
            return;
        }
        
        // On death, the overlay is removed once if it was shown, and then this effect does nothing
        // more.
        if (!weapon.getShip().isAlive())
        {
            if (now != -1)
            {
                setSprite(weapon, -1);
            }
            isDead = true;
            return;
        }
        
        // setSprite runs first because render uses the sprite that setSprite creates on its first
        // call.
        setSprite(weapon, weapon.getAmmo());
        render(weapon);
        
        
    }
    
    void render(WeaponAPI weapon)
    {
        sprite.setLocation(weapon.getLocation().getX(), weapon.getLocation().getY());
        // Facing is the ship's facing plus the slot angle minus 90.
        sprite.setFacing(weapon.getShip().getFacing() + weapon.getSlot().getAngle() - 90);
    }
    
    void setSprite(WeaponAPI weapon, int index)
    {
        if (now == -1)
        {
            x = weapon.getUnderSpriteAPI().getCenterX();
            y = weapon.getUnderSpriteAPI().getCenterY();
        }
        if (index == -1)
        {
            now = -1;
            // If the shared render store was never created, there is nothing to remove.
            if (CjyToolClass.getCustomData().get("CTB_SpriteRender") == null)
            {
                return;
            }
            Set<CTBCombatDataPlugin.CTB_RenderData> render = CjyToolClass.getRenders();
            render.remove(sprite);
            return;
        }
        
        now = index;
        
        if (index > 8)
        {
            index = 8;
        }
        
        // Higher charge picks a lower image index: above 0.8 gives 0, 0.45 gives 4, and 0.1 or
        // below gives 8. This replaces the ammo-based index, and zero ammo then forces index 0.
        float cold = weapon.getChargeLevel();
        if (cold > 0.8f)
        {
            index = 0;
        }
        else if (cold > 0.7f)
        {
            index = 1;
        }
        else if (cold > 0.6f)
        {
            index = 2;
        }
        else if (cold > 0.5f)
        {
            index = 3;
        }
        else if (cold > 0.4f)
        {
            index = 4;
        }
        else if (cold > 0.3f)
        {
            index = 5;
        }
        else if (cold > 0.2f)
        {
            index = 6;
        }
        else if (cold > 0.1f)
        {
            index = 7;
        }
        else
        {
            index = 8;
        }
        
        if (weapon.getAmmo() == 0)
        {
            index = 0;
        }
        
        String suffix = "";
        suffix += index;
        SpriteAPI sp = Global.getSettings().getSprite("CTB_Weapon", "ctb_chargesys_lageweapon" + suffix);//图形sprite
        sp.setAngle(weapon.getSlot().getAngle());
        sp.setCenter(x, y);
        
        // The first call creates the render entry and its remover and registers both. Later calls
        // only reset the remover's life and swap the image.
        if (sprite == null)
        {
            Set<CTBCombatDataPlugin.CTB_RenderData> render = CjyToolClass.getRenders();
            sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, sp);
            remover = new spriteRemover(sprite);
            CjyToolClass.getCombatDataPlugin().addCTBCombatData(weapon.getShip().getId() + weapon.getSlot().getId(), remover);
            render.add(sprite);
        }
        else
        {
            remover.update();
            sprite.setSprite(sp);
        }
    }
    
    private class spriteRemover implements CTBCombatDataPlugin.CTBCombatData
    {
        final CTBCombatDataPlugin.CTB_RenderData sprite;
        
        public spriteRemover(CTBCombatDataPlugin.CTB_RenderData sprite)
        {
            this.sprite = sprite;
        }
        
        /**
         * Seconds left before the overlay counts as stale. Each refresh resets it to 0.20, and
         * advance counts it down.
         */
        float life = 0.20f;
        
        public void update()
        {
            life = 0.20f;
        }
        
        public void stop()
        {
            life = -1;
            if (sprite != null)
            {
                CjyToolClass.getRenders().remove(sprite);
            }
        }
        
        @Override
        public void advance(float amount, List<InputEventAPI> events)
        {
            if (life > 0)
            {
                life -= amount;
            }
        }
        
        /**
         * Removal is due once life reaches 0 or below, or when there is no sprite.
         */
        @Override
        public boolean shouldRemove()
        {
            if (life > 0 && sprite != null)
            {
                return false;
            }
            return true;
        }
        
        @Override
        public void remove()
        {
            // Removal sets life to -1 and drops the sprite from the shared render set.
            stop();
        }
    }
}
