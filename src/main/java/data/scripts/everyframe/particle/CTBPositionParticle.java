/*
 * Draws a stream of sprite particles attached to a combat entity; each particle fades in, holds,
 * then fades out while its pivot point is recomputed from its age. The constructor records the
 * spawn point as an offset from the entity, registers one render data object with the shared
 * render list, and installs scalePlugin to draw every live particle. advance moves the render
 * position with the entity, ages and repositions each particle, and spawns new ones on the
 * interval until life runs out. Once no particle remains it marks the effect expired, and remove
 * then unregisters the render data.
 */
package data.scripts.everyframe.particle;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;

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

public class CTBPositionParticle implements CTBCombatDataPlugin.CTBCombatData {

    CTBCombatDataPlugin.CTB_RenderData renderData = null;
    final String spriteName;
    final Vector2f offset;
    final CombatEntityAPI entity;

    final IntervalUtil particleInterval;
    final Vector2f defaultCenter;
    final Vector2f moveSpeed;
    final float facing;
    final Color color;
    final Vector2f randomAngle;

    /**
     * Each live particle sprite maps to (age in seconds, angle relative to the entity's facing);
     * advance updates the age and scalePlugin reads both.
     */
    final Map<SpriteAPI, Vector2f> sprites = new HashMap<>();
    final float life;
    final float fadeIn;
    final float full;
    final float fadeout;
    final float alphaMult;
    final boolean additive;
    boolean expired = false;
    final float scale;

    public CTBPositionParticle(String spriteName, Vector2f location, CombatEntityAPI entity, IntervalUtil particleInterval, Vector2f defaultCenter, Vector2f moveSpeed, CombatEngineLayers layer, float angle, Color color, Vector2f randomAngle, float life, float fadeIn, float full, float fadeout, float alphaMult, boolean additive, float scale) {
        this.spriteName = spriteName;
        this.color = color;
        this.scale = scale;
        // Stored relative to the entity so particles turn with it. For example, angle 120 on an
        // entity facing 30 gives 120 - 30 - 90 = 0 before normalization. entity must be non-null
        // here, even though advance allows null.
        this.facing = CjyToolClass.normalizeAngle(angle - entity.getFacing() - 90f);
        this.randomAngle = randomAngle;
        this.additive = additive;
        this.offset = CjyToolClass.LocationToOffSet(entity, location);
        this.entity = entity;
        this.particleInterval = particleInterval;
        this.defaultCenter = defaultCenter;
        this.moveSpeed = moveSpeed;
        this.life = life;
        this.fadeIn = fadeIn;
        this.full = full;
        this.fadeout = fadeout;
        this.alphaMult = alphaMult;

        // This sprite only seeds the render data; the particles are separate sprites loaded in
        // addSprite.
        SpriteAPI sp = Global.getSettings().getSprite(spriteName);
        renderData = CjyToolClass.getCombatDataPlugin().CreatRenderData(layer, sp);

        renderData.setLocation(location);
        // Registration in the shared render list is undone in remove().
        CjyToolClass.getRenders().add(renderData);
        renderData.setPlugin(new scalePlugin());

        addSprite();
    }

    private void addSprite() {
        SpriteAPI sprite = Global.getSettings().getSprite(spriteName);
        sprite.setColor(color);
        // advance later recomputes this pivot from moveSpeed and the particle's age, using the
        // same defaultCenter plus half-size form.
        sprite.setCenter(defaultCenter.x + sprite.getWidth() * 0.5f, defaultCenter.y + sprite.getHeight() * 0.5f);

        // Random spread within randomAngle is added to the entity-relative facing. That relative
        // angle is what the map stores, and the entity's current facing is added back each time
        // the sprite is drawn.
        float angle = MathUtils.getRandomNumberInRange(randomAngle.x, randomAngle.y) + facing;
        sprite.setAngle(CjyToolClass.normalizeAngle(angle + entity.getFacing()));
        sprite.setSize(sprite.getWidth() * scale, sprite.getHeight() * scale);
        if (additive) {
            sprite.setAdditiveBlend();
        }
        sprites.put(sprite, new Vector2f(0f, angle));
    }

    float elapsed = 0f;

    /**
     * true stops all updating at once through expired. false only pushes elapsed up to life, so no
     * new particles spawn, existing ones finish their fade, and the effect expires when the map
     * empties.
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
        // Follows the entity by reapplying the stored offset. Once the entity is null or out of
        // play, the position stays where it last was and fade(false) winds the effect down.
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
            // Each particle lives fadeIn + full + fadeout seconds of its own age, independent of
            // the effect's life.
            if (e >= fadeIn + full + fadeout) {
                sprites.remove(sp);
                continue;
            }

            float x = defaultCenter.x;
            float y = defaultCenter.y;

            // The offset grows linearly with age and is clamped at zero before the half-size is
            // added. For example, defaultCenter.x 0, moveSpeed.x 10, age 0.5 and width 32 give 5 +
            // 16 = 21.
            x = Math.max(0, x + moveSpeed.x * e) + sp.getWidth() * 0.5f;
            y = Math.max(0, y + moveSpeed.y * e) + sp.getHeight() * 0.5f;

            if (x == 0f && y == 0f) {
                sprites.remove(sp);
                continue;
            }
            sp.setCenter(x, y);
            v.setX(e);
        }

        // Spawning continues only while elapsed is under life; after that, the effect expires once
        // every particle has aged out.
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
    public boolean shouldRemove() {
        return expired;
    }

    @Override
    public void remove() {
        CjyToolClass.getRenders().remove(renderData);
    }

    private class scalePlugin implements CTBCombatDataPlugin.renderPlugin {

        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {
            // Every particle is drawn at the one render position x, y, with its angle following
            // the entity's current facing and its alpha taken from its age. For example, fadeIn
            // 0.2, full 0.5, fadeout 0.3 and age 0.85 give 1 - 0.15 / 0.3 = 0.5, and alphaMult 0.8
            // then makes 0.4.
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

                // The clamp keeps alpha within 0..1 whatever alphaMult is.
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
