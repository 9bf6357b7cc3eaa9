package data.scripts.weapons.render;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;
import java.util.EnumSet;

import org.lwjgl.util.vector.Vector2f;

/**
 * A dark rift left where an explosion went off: it fades in, then fades out, drawing its
 * atmosphere sprite over the underglow, and throws one hit glow on the way.
 */
public class CTBNegativeExplosionVisual extends BaseCombatLayeredRenderingPlugin {

    /** What the rift looks like and how long it lasts (seconds). */
    public static class NEParams {
        public float radius = 20f;
        public float thickness = 10f;
        public float fadeIn = 0.1f;
        /** Set by CTBErosionRiftSpawner; the rift draws no noise. */
        public float noiseMag = 1f;
        public Color color = Color.RED;
        public Color underglow = Color.BLACK;
        public SpriteAPI atmosphereTex;
        public boolean withHitGlow = false;
        public float hitGlowSizeMult = 1f;
        /** Share of the rift's life after which the hit glow appears. */
        public float spawnHitGlowAt = 0f;
    }

    /** Seconds the rift takes to fade out. */
    protected static final float FADE_OUT = 1f;

    protected final NEParams p;
    protected final Vector2f location;
    protected float elapsed;
    protected boolean glowSpawned;

    public CTBNegativeExplosionVisual(NEParams p, Vector2f location) {
        this.p = p;
        this.location = new Vector2f(location);
        layer = CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER;
    }

    /** A rift at the explosion's location, added to the battle. */
    public static CTBNegativeExplosionVisual spawnStandardRift(DamagingProjectileAPI explosion, NEParams params) {
        CTBNegativeExplosionVisual v = new CTBNegativeExplosionVisual(params, explosion.getLocation());
        Global.getCombatEngine().addLayeredRenderingPlugin(v);
        return v;
    }

    /** 0 to 1 over the fade-in, then back down to 0 over the fade-out. */
    public float getLevel() {
        if (elapsed < p.fadeIn) return elapsed / p.fadeIn;
        return Math.max(0f, 1f - (elapsed - p.fadeIn) / FADE_OUT);
    }

    @Override
    public void advance(float amount) {
        elapsed += amount;
        if (p.withHitGlow && !glowSpawned && elapsed >= p.spawnHitGlowAt * (p.fadeIn + FADE_OUT)) {
            glowSpawned = true;
            CombatEngineAPI engine = Global.getCombatEngine();
            engine.addHitParticle(location, new Vector2f(), p.radius * p.hitGlowSizeMult, 1f, FADE_OUT, p.color);
        }
    }

    @Override
    public boolean isExpired() {
        return elapsed >= p.fadeIn + FADE_OUT;
    }

    @Override
    public float getRenderRadius() {
        return p.radius + p.thickness;
    }

    @Override
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        return EnumSet.of(layer);
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        if (p.atmosphereTex == null) return;
        float size = (p.radius + p.thickness) * 2f;
        p.atmosphereTex.setSize(size, size);
        p.atmosphereTex.setColor(p.underglow);
        p.atmosphereTex.setAlphaMult(getLevel());
        p.atmosphereTex.setNormalBlend();
        p.atmosphereTex.renderAtCenter(location.x, location.y);
    }
}
