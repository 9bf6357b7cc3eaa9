/*
 * Draws a stream of sprite particles attached to a combat entity; each particle grows or shrinks
 * over time while it fades in, holds and fades out. The sprite and colour of each particle come
 * from weighted random pickers. The constructor stores the spawn point as an offset from the
 * entity, registers one render data object built from one picked sprite, and installs scalePlugin
 * to draw the particles. advance keeps the render position on the entity, ages and resizes each
 * particle, spawns more on the interval until life runs out, and sets expired when none remain;
 * remove then unregisters the render data.
 */
package data.scripts.everyframe.particle;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBScaleParticle implements CTBCombatDataPlugin.CTBCombatData {

    CTBCombatDataPlugin.CTB_RenderData renderData = null;
    final WeightedRandomPicker<String> spriteName;
    final Vector2f offset;
    final CombatEntityAPI entity;

    final IntervalUtil particleInterval;
    final Vector2f defaultSize;
    final Vector2f scaleSpeed;

    /**
     * Each live particle sprite maps to (age in seconds, angle relative to the entity's facing);
     * advance updates the age and scalePlugin reads both.
     */
    final Map<SpriteAPI, Vector2f> sprites = new HashMap<>();
    final float life;
    final float facing;
    final WeightedRandomPicker<Color> color;
    final Vector2f randomAngle;
    final float fadeIn;
    final float full;
    final float fadeout;
    final float alphaMult;
    final boolean additive;
    boolean expired = false;

    public CTBScaleParticle(WeightedRandomPicker<String> spriteName, Vector2f location, CombatEntityAPI entity, IntervalUtil particleInterval, Vector2f defaultSize, Vector2f scaleSpeed, CombatEngineLayers layer, float life, float angle, WeightedRandomPicker<Color> color, Vector2f randomAngle, float fadeIn, float full, float fadeout, float alphaMult, boolean additive) {
        this.spriteName = spriteName;
        // Stored relative to the entity so particles turn with it; for example, angle 120 on an
        // entity facing 30 gives 0 before normalization. entity must be non-null here.
        this.facing = CjyToolClass.normalizeAngle(angle - entity.getFacing() - 90f);
        this.color = color;
        this.randomAngle = randomAngle;
        this.additive = additive;
        this.offset = CjyToolClass.LocationToOffSet(entity, location);
        this.entity = entity;
        this.particleInterval = particleInterval;
        this.defaultSize = defaultSize;
        this.scaleSpeed = scaleSpeed;
        this.life = life;
        this.fadeIn = fadeIn;
        this.full = full;
        this.fadeout = fadeout;
        this.alphaMult = alphaMult;

        // One sprite is picked just for the render data; each particle picks again in addSprite,
        // so the two can differ.
        renderData = CjyToolClass.getCombatDataPlugin().CreatRenderData(layer, Global.getSettings().getSprite(spriteName.pick()));

        renderData.setLocation(location);
        CjyToolClass.getRenders().add(renderData);
        renderData.setPlugin(new scalePlugin());

        addSprite();
    }

    private void addSprite() {
        // Each particle picks its own sprite and colour and starts at defaultSize, which advance
        // then changes with age.
        SpriteAPI sprite = Global.getSettings().getSprite(spriteName.pick());
        sprite.setColor(color.pick());
        sprite.setSize(defaultSize.x, defaultSize.y);

        float angle = MathUtils.getRandomNumberInRange(randomAngle.x, randomAngle.y) + facing;
        sprite.setAngle(CjyToolClass.normalizeAngle(angle + entity.getFacing()));

        if (additive) {
            sprite.setAdditiveBlend();
        }

        sprites.put(sprite, new Vector2f(0f, angle));
    }

    float elapsed = 0f;

    /**
     * true stops all updating at once. false only pushes elapsed up to life, so spawning stops,
     * existing particles finish their fade, and the effect expires when the map empties.
     */
    public void fade(boolean Immediately) {
        if (Immediately) {
            expired = true;
        }
        if (elapsed < life) {
            elapsed = life;
        }
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        float e;
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        if (expired) {
            return;
        }
        // Reapplies the stored offset to follow the entity; once the entity is null or out of
        // play, the effect stays put and winds down.
        if (entity != null && engine.isEntityInPlay(entity)) {
            renderData.setLocation(CjyToolClass.OffSetToLocation(entity, offset));
        } else {
            fade(false);
        }

        elapsed += amount;

        // Iterates over a copy of the keys so sprites can be removed from the map inside the loop.
        Set<SpriteAPI> set = new HashSet<>(sprites.keySet());
        for (SpriteAPI sp : set) {
            Vector2f v = sprites.get(sp);
            e = v.x;

            e += amount;
            if (e >= fadeIn + full + fadeout) {
                sprites.remove(sp);
                continue;
            }

            float x = defaultSize.x;
            float y = defaultSize.y;

            // Size changes linearly with age and is clamped at zero. With defaultSize 40 by 40 and
            // scaleSpeed -20 on both axes, a particle reaches 0 by 0 at age 2 and is removed then,
            // even if its fade time is longer.
            x = Math.max(0, x + scaleSpeed.x * e);
            y = Math.max(0, y + scaleSpeed.y * e);

            if (x == 0f && y == 0f) {
                sprites.remove(sp);
                continue;
            }
            sp.setSize(x, y);
            v.setX(e);
        }

        // New particles spawn on the interval only while elapsed is under life; after that, the
        // effect expires once the map is empty.
        if (elapsed < life) {
            particleInterval.advance(amount);
            if (particleInterval.intervalElapsed()) {
                addSprite();
            }
        } else if (sprites.isEmpty()) {
            expired = true;
        }

    }

    @Override
    public void remove() {
        CjyToolClass.getRenders().remove(renderData);
    }

    @Override
    public boolean shouldRemove() {
        return expired;
    }

    private class scalePlugin implements CTBCombatDataPlugin.renderPlugin {

        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {
            // Each particle is drawn at the render position with no pivot offset, its angle
            // following the entity and its alpha ramping up over fadeIn, held at 1 through full,
            // falling over fadeout, then multiplied by alphaMult and clamped to 0..1.
            for (SpriteAPI sp : sprites.keySet()) {
                Vector2f v = sprites.get(sp);
                float e = v.x;
                float a = v.y;

                sp.setAngle(CjyToolClass.normalizeAngle(a + entity.getFacing()));

                float alpha = 0f;

                if (e < fadeIn) {
                    alpha = e / fadeIn;
                } else if (e <= fadeIn + full) {
                    alpha = 1f;
                } else {
                    alpha = 1f - (e - fadeIn - full) / fadeout;
                }
                alpha *= alphaMult;

                alpha = Math.min(1f, Math.max(0f, alpha));
                sp.setAlphaMult(alpha);

                sp.renderAtCenter(x, y);
            }

        }

        @Override
        public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {

        }

    }
}
