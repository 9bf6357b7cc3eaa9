/*
 * Draws a shader-lit shield overlay over station ships while their phase cloak is active. Callers
 * register module ships with addSprite on the single per-combat instance that getInstance returns.
 * The next advance resolves each module to its parent station and creates one CTBShieldRenderData
 * for it, carrying the sprite for that station's hull size. Each frame, advance drops stations
 * that are no longer alive and updates each data object's fade timer, and render draws every
 * tracked station. During drawing, a data object also moves a highlight sweep and passes its
 * position and the colours to the shader as uniforms.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.CTBModPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;

import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL20.*;

public class CTBShieldRender extends BaseCombatLayeredRenderingPlugin {
    /**
     * Sprite path per hull size. An empty path or an absent key means no overlay, so default,
     * fighter and cruiser hulls get none.
     */
    private static final Map<HullSize, String> FULL_SHIELD_SPRITE = new HashMap<>();
    /**
     * Per-sprite offset in the ship's own frame, with x along the facing. Only hull sizes with a
     * non-empty path have an entry, so the lookup in advance never returns null for a size that
     * passed the path check.
     */
    private static final Map<HullSize, Vector2f> FULL_SHIELD_OFFSET = new HashMap<>();

    /**
     * Returns the one instance for the current combat engine, stored in its custom data under
     * "CTBShieldRender". The first call in a battle also registers it as a layered rendering
     * plugin, so later calls reuse it and a new engine starts with a fresh instance.
     */
    public static CTBShieldRender getInstance() {
        if (Global.getCombatEngine().getCustomData().containsKey("CTBShieldRender")) {
            return (CTBShieldRender) Global.getCombatEngine().getCustomData().get("CTBShieldRender");
        }
        CTBShieldRender render = new CTBShieldRender();
        Global.getCombatEngine().addLayeredRenderingPlugin(render);
        Global.getCombatEngine().getCustomData().put("CTBShieldRender", render);
        return render;
    }


    /**
     * Keyed by the station ship, which is the parent of the registered module, not by the module
     * itself.
     */
    private final Map<ShipAPI, CTBShieldRenderData> renderDatas = new HashMap<>();

    /**
     * Uses fixed tuning. The sweep starts at 1 and moves at -0.2 per second with no cooldown, so
     * it runs from 1 down to -0.3 (minus maxrange) in 6.5 seconds and then restarts. mixColor1 is
     * the halfway blend of the base colour and mixColor2.
     */
    public CTBShieldRenderData createData(ShipAPI ship) {
        float maxrange = 0.30f;
        float innerrange = 0.15f;
        float hlAlpha = 0.25f;
        float alpha = 0.01f;
        float scanCoolDown = 0f;
        float scanStart = 1f;
        float scanSpeed = -0.20f;
        Color baseColor = new Color(0, 130, 180, 120);
        Color mixColor2 = new Color(120, 255, 255, 255);
        Color mixColor1 = Misc.interpolateColor(baseColor, mixColor2, 0.5f);
        return new CTBShieldRenderData(ship, maxrange, innerrange, hlAlpha, alpha, scanCoolDown, scanStart, scanSpeed, baseColor, mixColor1, mixColor2);
    }

    /**
     * Only queues the module. The parent lookup and sprite loading happen in advance, and the set
     * collapses repeated calls for the same module.
     */
    public void addSprite(ShipAPI ship) {
        addMap.add(ship);
    }

    final Set<ShipAPI> addMap = new HashSet<>();

    static {
        FULL_SHIELD_SPRITE.put(HullSize.DEFAULT, "");
        FULL_SHIELD_SPRITE.put(HullSize.FIGHTER, "");
        FULL_SHIELD_SPRITE.put(HullSize.CRUISER, "");
        FULL_SHIELD_SPRITE.put(HullSize.FRIGATE, "graphics/ships/energy_core/gaecof/shields/ctb_gaecof_shield_full.png");
        FULL_SHIELD_OFFSET.put(HullSize.FRIGATE, new Vector2f(-1, 0));
        FULL_SHIELD_SPRITE.put(HullSize.DESTROYER, "graphics/ships/energy_core/bexhed/shields/ctb_bexhed_shield_full.png");
        FULL_SHIELD_OFFSET.put(HullSize.DESTROYER, new Vector2f(2, 0));
        FULL_SHIELD_SPRITE.put(HullSize.CAPITAL_SHIP, "graphics/ships/energy_core/aecaps/shields/ctb_aecaps_shield_full.png");
        FULL_SHIELD_OFFSET.put(HullSize.CAPITAL_SHIP, new Vector2f(-16, 0));
    }

    public CTBShieldRender() {
        layer = CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER;
    }

    /**
     * The largest possible radius, so this plugin is never skipped for being far from the view.
     */
    @Override
    public float getRenderRadius() {
        return Float.MAX_VALUE;
    }

    @Override
    public void advance(float amount) {
        // Pending modules are handled once and the queue is then cleared. A module with no parent
        // station at that moment is dropped, not retried.
        if (!addMap.isEmpty()) {
            for (ShipAPI ship : addMap) {
                if (ship.getParentStation() == null) {
                    continue;
                }
                ship = ship.getParentStation();
                // A station that is already tracked is skipped, so only the first of its modules
                // to be processed adds a sprite.
                if (renderDatas.containsKey(ship)) {
                    continue;
                }
                String file = FULL_SHIELD_SPRITE.get(ship.getHullSize());
                // Hull sizes with an empty or absent path create no render data, so such stations
                // are never drawn.
                if (file != null && !file.isEmpty()) {
                    SpriteAPI sprite = Global.getSettings().getSprite(file);
                    float angle = 0;
                    Vector2f offset = FULL_SHIELD_OFFSET.get(ship.getHullSize());
                    if (!renderDatas.containsKey(ship)) {
                        renderDatas.put(ship, createData(ship));
                    }
                    renderDatas.get(ship).addSprite(sprite, offset, angle);
                }
            }
            addMap.clear();
        }
        // An explicit iterator is used because removing keys during a for-each over keySet would
        // throw ConcurrentModificationException.
        Iterator<ShipAPI> iter = renderDatas.keySet().iterator();
        while (iter.hasNext()) {
            ShipAPI ship = iter.next();
            if (!ship.isAlive()) {
                iter.remove();
                continue;
            }
            renderDatas.get(ship).advance(amount);
        }
    }

    /**
     * The layer and viewport are not used. Each data object decides for itself whether anything is
     * visible.
     */
    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        for (ShipAPI ship : renderDatas.keySet()) {
            renderDatas.get(ship).render();
        }
    }

    /**
     * Per-station state: shader uniform locations, the sprite-centre offset, the sweep and the
     * phase fade timer. Sprites live in four collections keyed by the same sprite, and addSprite,
     * removeSprite and clearSprites keep them in step.
     */
    public static class CTBShieldRenderData {

        public ShipAPI ship;
        Vector2f scale = new Vector2f();
        private final Color basecolor;
        private final Color mixcolor1;
        private final Color mixcolor2;
        private final int shiptexture;
        Vector2f shiptexture_center = new Vector2f();
        private final float maxrange;
        private final float innerrange;
        private final float commonalphamult;
        private final float highlightalphamult;
        Vector2f shipceneter = new Vector2f();
        Vector2f spriteoffset = new Vector2f();

        private final Set<SpriteAPI> sprites = new HashSet<>();
        private final Map<SpriteAPI, Vector2f> spriteOffsets = new HashMap<>();
        private final Map<SpriteAPI, Float> spriteAngle = new HashMap<>();
        private final Map<SpriteAPI, Integer> spriteTextures = new HashMap<>();

        int texture_location;
        int basecolor_location;
        int mixcolor1_location;
        int mixcolor2_location;
        int commonalphamult_location;
        int spriteAlphaMult_location;
        int maxrange_location;
        int innerrange_location;
        int scaneffectbool_location;
        int scaneffectahphamult_location;
        int scaneffectmaxrange_location;
        int scaneffectminrange_location;

        /**
         * Defaults only. The constructor overwrites the cooldown, start and speed.
         */
        float scantime = 0f;
        float scantime_cooldown = 3f;
        float scan = 1f;
        float scan_start = 1f;
        float scan_speed = -0.33f;
        boolean scankey = false;

        int shaderId = 0;

        /**
         * Uniform locations are looked up once from the program in CTBModPlugin.shaderId, so that
         * program must already be linked. A name the program lacks yields -1, and OpenGL ignores
         * glUniform calls on -1.
         */
        public CTBShieldRenderData(ShipAPI ship, float maxrange, float innerrange, float highlightalphamult, float commonalphamult, float scantime_cooldown, float scan_start, float scan_speed, Color basecolor, Color mixcolor1, Color mixcolor2) {
            shaderId = CTBModPlugin.shaderId;
            this.ship = ship;
            this.shiptexture = ship.getSpriteAPI().getTextureId();
            this.maxrange = maxrange;
            this.innerrange = innerrange;
            this.commonalphamult = commonalphamult;
            this.highlightalphamult = highlightalphamult;
            this.basecolor = basecolor;
            this.mixcolor1 = mixcolor1;
            this.mixcolor2 = mixcolor2;
            this.scantime_cooldown = scantime_cooldown;
            this.scan_start = scan_start;
            this.scan_speed = scan_speed;

            texture_location = glGetUniformLocation(shaderId, "texture1");
            basecolor_location = glGetUniformLocation(shaderId, "basecolor");
            mixcolor1_location = glGetUniformLocation(shaderId, "mixcolor1");
            mixcolor2_location = glGetUniformLocation(shaderId, "mixcolor2");
            commonalphamult_location = glGetUniformLocation(shaderId, "commonalphamult");
            spriteAlphaMult_location = glGetUniformLocation(shaderId, "spriteAlphaMult");
            maxrange_location = glGetUniformLocation(shaderId, "maxrange");
            innerrange_location = glGetUniformLocation(shaderId, "innerrange");
            scaneffectbool_location = glGetUniformLocation(shaderId, "scaneffectbool");
            scaneffectahphamult_location = glGetUniformLocation(shaderId, "scaneffectahphamult");
            scaneffectmaxrange_location = glGetUniformLocation(shaderId, "scaneffectmaxrange");
            scaneffectminrange_location = glGetUniformLocation(shaderId, "scaneffectminrange");

            int i = 0;
            do {
                i++;
            } while ((2 ^ i) < ship.getSpriteAPI().getWidth());
            scale.x = ((2 ^ i) / 64f);
            i = 0;
            do {
                i++;
            } while ((2 ^ i) < ship.getSpriteAPI().getHeight());
            scale.y = ((2 ^ i) / 64f);
            shiptexture_center = new Vector2f(ship.getSpriteAPI().getWidth() * 0.5f, ship.getSpriteAPI().getHeight() * 0.5f);
            Vector2f shiplocation = new Vector2f(ship.getSpriteAPI().getCenterX(), ship.getSpriteAPI().getCenterY());
            // spriteoffset is the distance from the sprite's geometric middle to its centre point.
            // For example, a 100x200 sprite centred at (50, 110) gives (0, -10), which render
            // applies so the overlay lines up with the hull.
            Vector2f.sub(shiptexture_center, shiplocation, spriteoffset);
            float actwidth = ship.getSpriteAPI().getWidth() / ship.getSpriteAPI().getTextureWidth();
            float actheight = ship.getSpriteAPI().getHeight() / ship.getSpriteAPI().getTextureHeight();
            shipceneter = new Vector2f(ship.getSpriteAPI().getTextureWidth() / 2f - spriteoffset.x / actwidth, ship.getSpriteAPI().getTextureHeight() / 2f - spriteoffset.y / actheight);
        }

        /**
         * The offset is copied, so later changes to the caller's vector do not move the overlay.
         * Adding the same sprite again overwrites its texture, offset and angle.
         */
        public void addSprite(SpriteAPI sprite, Vector2f offset, float angle) {
            sprites.add(sprite);
            spriteTextures.put(sprite, sprite.getTextureId());
            spriteOffsets.put(sprite, new Vector2f(offset));
            spriteAngle.put(sprite, angle);
        }

        public void removeSprite(SpriteAPI sprite) {
            sprites.remove(sprite);
            spriteTextures.remove(sprite);
            spriteOffsets.remove(sprite);
            spriteAngle.remove(sprite);
        }

        public void clearSprites() {
            sprites.clear();
            spriteTextures.clear();
            spriteOffsets.clear();
            spriteAngle.clear();
        }

        /**
         * True when there is no engine, the game is paused, or the station has left play.
         * advanceScan then freezes the sweep.
         */
        public boolean shouldPause() {
            if (Global.getCombatEngine() == null) {
                return true;
            }
            if (Global.getCombatEngine().isPaused()) {
                return true;
            }
            return !Global.getCombatEngine().isEntityInPlay(ship);
        }

        float timer = 0f;

        /**
         * The timer climbs by one per second while the cloak is active. It may overshoot by one
         * frame and is clamped to 1 on the next. It drops straight to 0 when the cloak goes off,
         * and ships without a phase cloak stay at 0 and are never drawn.
         */
        public void advance(float amount) {
            if (ship.getPhaseCloak() != null) {
                if (ship.getPhaseCloak().isActive()) {
                    if (timer < 1) {
                        timer += amount;
                    } else {
                        timer = 1f;
                    }
                } else {
                    timer = 0f;
                }
            }
        }

        /**
         * Called from render after glUseProgram, because glUniform writes to the bound program.
         * While paused, the state is frozen but the uniforms are still sent.
         */
        private void advanceScan() {
            if (shouldPause()) {
            } else {
                float amount = Global.getCombatEngine().getElapsedInLastFrame();
                if (!scankey) {
                    scantime += amount;
                }
                // With a cooldown of 0, scantime exceeds it on the first frame with positive
                // elapsed time, so sweeps follow each other back to back.
                if (scantime > scantime_cooldown) {
                    scantime = 0;
                    scankey = true;
                }
                // Overload, or a fade timer at or below 0.5, resets the sweep to its start. Render
                // uses the same threshold, so the sweep only runs while the overlay is visible.
                if (ship.getFluxTracker().isOverloaded() || timer <= 0.5f) {
                    scantime = 0;
                    scan = scan_start;
                    scankey = false;
                    return;
                }
                if (scankey) {
                    scan += amount * scan_speed;
                } // 高光效果
                // The sweep ends once it has passed the far edge by maxrange: below -maxrange for
                // a negative speed, above 1 + maxrange otherwise.
                if (scan_speed < 0) {
                    if (scan <= 0. - maxrange) {
                        scankey = false;
                        scan = scan_start;
                    }
                } else {
                    if (scan >= 1. + maxrange) {
                        scankey = false;
                        scan = scan_start;
                    }
                }
            }

            // The sweep position goes into the "scaneffectbool" uniform as a float.
            glUniform1f(scaneffectbool_location, scan);
            glUniform1f(scaneffectahphamult_location, highlightalphamult);
            // Both band widths are fractions scaled by the ship sprite's texture height, for
            // example 0.3 and 0.15 times getTextureHeight.
            glUniform1f(scaneffectmaxrange_location, maxrange * ship.getSpriteAPI().getTextureHeight());
            glUniform1f(scaneffectminrange_location, innerrange * ship.getSpriteAPI().getTextureHeight());
        }


        public void render() {
            // Equals timer/2 - 0.25. It is positive only when the timer is above 0.5 and peaks at
            // 0.25 when the timer reaches 1; for example, a timer of 0.8 gives 0.15.
            float alphaMult = timer * 0.5f - 0.25f;
            if (alphaMult <= 0f) {
                return;
            }
            if (shaderId == 0) {
                return;
            }
            if (ship == null) {
                return;
            }
            if (sprites.isEmpty()) {
                return;
            }
            Vector2f location = ship.getLocation();
            // Ninety is subtracted because sprites are drawn pointing along +y, while facing 0
            // points along +x.
            float facing = ship.getFacing() - 90;

            // 开始渲染
            glUseProgram(shaderId);
            // The base colour also sends its alpha (120/255, about 0.47). The two mix colours send
            // RGB only.
            glUniform4f(basecolor_location, basecolor.getRed() / 255f, basecolor.getGreen() / 255f, basecolor.getBlue() / 255f, basecolor.getAlpha() / 255f);
            glUniform3f(mixcolor1_location, mixcolor1.getRed() / 255f, mixcolor1.getGreen() / 255f, mixcolor1.getBlue() / 255f);
            glUniform3f(mixcolor2_location, mixcolor2.getRed() / 255f, mixcolor2.getGreen() / 255f, mixcolor2.getBlue() / 255f);
            advanceScan();
            // The outer matrix moves to the station, turns to its facing, then shifts by
            // spriteoffset. Each sprite pushes its own matrix inside this one.
            GL11.glPushMatrix();
            GL11.glTranslatef(location.x, location.y, 0);
            GL11.glRotatef(facing, 0, 0, 1);
            GL11.glTranslatef(spriteoffset.x, spriteoffset.y, 0);
            // Standard alpha blending, so the translucent overlay mixes with the hull drawn
            // beneath it.
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            for (SpriteAPI sprite : sprites) {
                Integer textureId = spriteTextures.get(sprite);
                if (textureId == null || alphaMult <= 0f) {
                    continue;
                }
                glUniform1f(spriteAlphaMult_location, alphaMult);
                glUniform1i(texture_location, 0); // 纹理单元0对应GL_TEXTURE0
                glActiveTexture(GL_TEXTURE0); // 激活纹理单元0

                // The texture is bound on unit 0, which the sampler uniform was pointed at just
                // above.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);

                GL11.glPushMatrix();
                Vector2f offset = spriteOffsets.get(sprite);
                // The ship-frame offset (x forward) becomes (-y, x) in the rotated frame, where
                // local +y is the facing. For example, the capital offset (-16, 0) becomes a shift
                // of (0, -16), which is 16 units toward the stern.
                GL11.glTranslatef(-offset.y, offset.x, 0);
                GL11.glRotatef(spriteAngle.get(sprite), 0, 0, 1);

                sprite.getColor();

                // The quad is the sprite's size, centred on the origin. Texture coordinates run
                // from 0 to getTextureWidth and getTextureHeight, so only the part of the texture
                // the sprite uses is sampled.
                float texWidth = sprite.getWidth();
                float texHeight = sprite.getHeight();
                float texCoordX = sprite.getTextureWidth();
                float texCoordY = sprite.getTextureHeight();


                GL11.glBegin(GL11.GL_QUADS);
                {
                    GL11.glTexCoord2f(0, 0);
                    GL11.glVertex2f(-texWidth / 2, -texHeight / 2);
                    GL11.glTexCoord2f(texCoordX, 0);
                    GL11.glVertex2f(texWidth / 2, -texHeight / 2);
                    GL11.glTexCoord2f(texCoordX, texCoordY);
                    GL11.glVertex2f(texWidth / 2, texHeight / 2);
                    GL11.glTexCoord2f(0, texCoordY);
                    GL11.glVertex2f(-texWidth / 2, texHeight / 2);
                }
                GL11.glEnd();
                GL11.glPopMatrix();
            }


            // The texture and program are unbound after the outer pop, so the engine's later
            // drawing does not run through this shader.
            GL11.glPopMatrix();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            glUseProgram(0);
        }
    }
}
