/*
 * Drives a decorative light sprite on a weapon slot. The slot id's trailing digits set a repeating
 * flash-and-fade cycle, and advance switches between animation frame 0 (off) and frame 1 (lit)
 * while setAlpha and Scale tint and resize the sprite. An optional shader light follows the same
 * timing and color. Overload forces a steady lit danger color, and hull below half swaps to the
 * danger color and doubles the lit time. Timing state lives in per-instance fields, while the
 * per-weapon-id color and mode tables are static and shared.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.CTBModPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

//装饰灯光效果脚本。武器槽位id以“初始等待-亮起时长-周期”结尾，每段两位数字，亮起时长单位为0.1秒，例如xx_03-15-10：首次等待3秒，之后每10秒亮起1.5秒。
public class CTBDecoLightEffect implements EveryFrameWeaponEffectPlugin {

    boolean init = false;
    /**
     * Period in seconds, parsed from the last two digits of the slot id; wait is reset to this
     * after every flash.
     */
    private float delay = 0f;
    /**
     * Lit duration in seconds (two digits times 0.1); zero makes advance return early, which is
     * also how the effect switches off after the ship dies.
     */
    private float keep = 0f;
    /**
     * Countdown to the next flash; it first holds the initial wait from the slot id, then the
     * period.
     */
    private float wait = 0f;
    /**
     * Remaining fully lit time of the current flash.
     */
    private float keeping = 0f;
    private static final Map<String, Color> colormap = new HashMap<>();

    private static final Map<String, Color> colormap_Danger = new HashMap<>();

    /**
     * Weapon ids mapped to true here switch to the danger color at full brightness while the ship
     * is overloaded; ids not present count as false.
     */
    private static final Map<String, Boolean> OVERLOAD_MODE = new HashMap<>();

    /**
     * Weapon ids mapped to true here use the danger color during flashes while hull is below half;
     * ids not present count as false.
     */
    private static final Map<String, Boolean> LOW_HP_MODE = new HashMap<>();
    Color defaultColor = new java.awt.Color(102, 176, 255, 255);
    Color defaultDangerColor = new java.awt.Color(227, 50, 0, 255);

    static {
        colormap.put("ctb_deco_light", new java.awt.Color(102, 176, 255, 255));
        colormap_Danger.put("ctb_deco_light", new java.awt.Color(227, 50, 0, 255));
        OVERLOAD_MODE.put("ctb_deco_light", true);
        LOW_HP_MODE.put("ctb_deco_light", true);

        colormap.put("ctb_deco_light_red", new java.awt.Color(254, 109, 47, 255));
        colormap.put("ctb_deco_light_blue", new java.awt.Color(102, 176, 255, 255));
        colormap.put("ctb_deco_light_yellow", new java.awt.Color(255, 240, 0, 255));
        colormap.put("ctb_deco_light_green", new java.awt.Color(50, 255, 0, 255));
    }

    /**
     * Brightness from 0 to 1; after a flash it drops by the frame time each frame, so it fades out
     * over about one second.
     */
    float charge = 0f;

    private Color color;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (weapon.getShip()==null) return;

        // Fades out the shader light bound to this plugin instance once the ship is dead.
        if (!weapon.getShip().isAlive() && CTBModPlugin.hasShaderLib) CTBGraphicsLibAction.fadeOutLight(this);

        // The animation is paused so frames are chosen by hand: frame 0 is off and frame 1 is lit.
        weapon.getAnimation().pause();
        // Without a combat engine only the sprite tint is set, from the id's map entry or the
        // default, and no timing runs.
        if (engine == null) {
            if (colormap.containsKey(weapon.getId()))
                color = colormap.get(weapon.getId());//设置发光颜色
            else color = defaultColor;
            weapon.getSprite().setColor(color);
            return;
        }
        if (engine.isPaused()) {
            return;
        }

        if (!init) {
            init = true;
            String slot = weapon.getSlot().getId();
            color = weapon.getSprite().getColor();
            // setAlpha runs before the slot digits are parsed, so Scale sees keep and delay both
            // at 0 on this first call and records the base size at 0.7 of the sprite.
            setAlpha(weapon, 0f);

            // For slot xx_03-15-10: delay is 10, keep is 15 × 0.1 = 1.5 and wait is 3.
            delay = Float.valueOf(slot.substring(slot.length() - 2));
            keep = Float.valueOf(slot.substring(slot.length() - 5, slot.length() - 3)) * 0.1f;
            wait = Float.valueOf(slot.substring(slot.length() - 8, slot.length() - 6));
        }
        if (keep == 0f) {
            return;
        }

        // Zeroing keep makes every later frame return at the keep check above, leaving the light
        // dark.
        if (!weapon.getShip().isAlive()) {
            keep = 0f;
            setAlpha(weapon, 0f);
            weapon.getAnimation().setFrame(0);
            return;
        }
        boolean lowHP = LOW_HP_MODE.containsKey(weapon.getId()) && LOW_HP_MODE.get(weapon.getId());
        boolean overload = OVERLOAD_MODE.containsKey(weapon.getId()) && OVERLOAD_MODE.get(weapon.getId());

        if (overload && weapon.getShip().getFluxTracker().isOverloaded()) {
            charge = 1f;
            if (colormap_Danger.containsKey(weapon.getId()))
                color = colormap_Danger.get(weapon.getId());
            else color = defaultDangerColor;
            setAlpha(weapon, charge);
            weapon.getAnimation().setFrame(1);

        } else {
            // During a flash the color is reloaded from the maps every frame before alpha is
            // applied.
            if (keeping > 0f) {
                charge = 1f;
                keeping -= amount;
                if (lowHP && weapon.getShip().getHitpoints() < weapon.getShip().getMaxHitpoints() * 0.5f) {
                    if (colormap_Danger.containsKey(weapon.getId()))
                        color = colormap_Danger.get(weapon.getId());
                    else color = defaultDangerColor;
                } else {
                    if (colormap.containsKey(weapon.getId()))
                        color = colormap.get(weapon.getId());
                    else color = defaultColor;
                }

                setAlpha(weapon, charge);

                weapon.getAnimation().setFrame(1);
            } else if (charge > 0f) {
                charge -= amount;
                if (charge > 0f) {
                    setAlpha(weapon, charge);

                    weapon.getAnimation().setFrame(1);
                } else {
                    setAlpha(weapon, 0f);

                    weapon.getAnimation().setFrame(0);
                }
            }

            // Worked cycle for 03-15-10 with healthy hull: the first flash starts at 3 s, stays
            // lit 1.5 s, fades for about 1 s, and the next flash starts at 13 s.
            wait -= amount;
            if (wait <= 0f) {
                wait = delay;
                // This doubling depends only on hull and does not check LOW_HP_MODE.
                if (weapon.getShip().getHitpoints() < weapon.getShip().getMaxHitpoints() * 0.5f) {
                    keeping = 2f * keep;
                } else {
                    keeping = keep;
                }

                if (CTBModPlugin.hasShaderLib) {
                    Object light = CTBGraphicsLibAction.getLight(this);

                    if (light == null) {
                        light = CTBGraphicsLibAction.addLight(this, weapon.getShip(), weapon.getSlot().getLocation(), getLightSize(weapon.getId()));
                    }

                    // wait was just reset to delay, so this compares the lit time with the period.
                    // A flash at least as long as the period gets a half-intensity light with a
                    // lifetime of ten periods. A shorter flash gets a full-intensity light that
                    // fades over one second plus the lit time.
                    if (keep >= wait) {
                        CTBGraphicsLibAction.setLightIntensity(light, 0.5f);
                        CTBGraphicsLibAction.setLightSize(light, getLightSize(weapon.getId()));
                        CTBGraphicsLibAction.setLightLifetime(light, wait * 10f);
                    } else {
                        CTBGraphicsLibAction.setLightIntensity(light, 1f);
                        CTBGraphicsLibAction.setLightSize(light, getLightSize(weapon.getId()));
                        CTBGraphicsLibAction.lightFadeOut(light, 1f + keeping);
                    }
                }
            }
        }
        // Keeps the shader light's color matched to the sprite color chosen this frame.
        if (CTBModPlugin.hasShaderLib && (CTBGraphicsLibAction.getLight(this) != null))
            CTBGraphicsLibAction.setLightColor(CTBGraphicsLibAction.getLight(this), color);
    }

    private static final Map<String, Float> LIGHT_SIZE = new HashMap<>();

    static {
        LIGHT_SIZE.put("DEFAULT", 5f);
        LIGHT_SIZE.put("_Type1", 100f);
    }

    /**
     * Ids without the keyword get the DEFAULT size of 5.
     */
    private static float getLightSize(String weaponId) {
        if  (weaponId.contains("指定的关键字A")){
            return LIGHT_SIZE.get("指定的关键字A");
        }
        return LIGHT_SIZE.get("DEFAULT");
    }

    /**
     * Misc.scaleAlpha multiplies the stored color's alpha, so the result builds on whatever color
     * was stored last; the overload and lit branches reload the color from the maps first.
     */
    private void setAlpha(WeaponAPI weapon, float alpha) {
        color = Misc.scaleAlpha(color, alpha);
        weapon.getSprite().setColor(color);
        Scale(weapon,alpha);
    }

    //Scale效果
    private boolean hasDefScaleData = false;
    private float w = 0f;
    private float h = 0f;
    /**
     * Sizes the sprite around its center in proportion to alpha; when keep equals delay the scale
     * is held at 1, so the sprite does not shrink during fades.
     */
    private void Scale(WeaponAPI weapon,float scale){
        SpriteAPI sprite = weapon.getSprite();


        if (keep == delay) {
            scale = 1f;
        }

        // The base size is captured only on the first call, so later resizing does not compound.
        if (!hasDefScaleData) {
            hasDefScaleData = true;
            float sizeMulti = 0.6f;
            if (keep == delay) {
                sizeMulti = 0.7f;
            }
			w = sprite.getWidth() * sizeMulti;
			h = sprite.getHeight() * sizeMulti;
        }

        float centerx = w * 0.5f * scale;
        float centery = h * 0.5f * scale;
        sprite.setCenter(centerx, centery);
        sprite.setWidth(w * scale);
        sprite.setHeight(h * scale);
    }

}
