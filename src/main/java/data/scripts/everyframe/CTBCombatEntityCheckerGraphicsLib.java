/*
 * Keeps screen-distortion waves attached to projectiles: addWave builds a WaveDistortion,
 * registers it with the shader and maps it to its projectile, and checkWave, called at the end of
 * each unpaused frame by the entity checker, moves each wave to its projectile or ends it once the
 * projectile hits, fades or leaves play. One instance is kept in CjyToolClass.getCustomData()
 * under "CTBCombatEntityCheckerGraphicsLib"; its projectile filter callbacks do nothing and it
 * never asks for removal, so it stays registered.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;

import data.libs.CjyToolClass;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.WaveDistortion;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombatEntityCheckerGraphicsLib implements
        CTBCombatEntityChecker.CTBProjFilter {
    public static CTBCombatEntityCheckerGraphicsLib getInstance() {
        if (CjyToolClass.getCustomData().containsKey("CTBCombatEntityCheckerGraphicsLib")) {
            return (CTBCombatEntityCheckerGraphicsLib) CjyToolClass.getCustomData()
                    .get("CTBCombatEntityCheckerGraphicsLib");
        }
        CTBCombatEntityCheckerGraphicsLib instance = new CTBCombatEntityCheckerGraphicsLib();
        CjyToolClass.getCustomData().put("CTBCombatEntityCheckerGraphicsLib", instance);
        return instance;
    }

    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI entity,
            boolean isFirstInFrame) {

    }

    @Override
    public void Remove2() {

    }

    /**
     * Entries are removed through the key-set iterator so the map can change while it is walked; a
     * wave that is already fading is not told to fade again.
     */
    public void checkWave(CombatEngineAPI engine) {
        Iterator<DamagingProjectileAPI> iter = this.projWaves.keySet().iterator();
        while (iter.hasNext()) {
            DamagingProjectileAPI proj = iter.next();
            WaveDistortion wave = this.projWaves.get(proj);

            if (proj == null || wave == null) {
                iter.remove();
                continue;
            }

            if (proj.didDamage()||proj.isFading()) {
                if(!wave.isFading())wave.fadeOutIntensity(0.2F); // this kills the wave
                iter.remove();
                continue;
            }

            // A projectile that left play without damaging or fading has its wave ended at once
            // instead of faded.
            if(!engine.isEntityInPlay(proj)){
                wave.setLifetime(0F); // kill the wave
                iter.remove();
                continue;
            }

            wave.setLocation(proj.getLocation());
        }
    }

    @Override
    public boolean shouldRemove2(float amount) {
        return false;
    }

    private final Map<DamagingProjectileAPI, WaveDistortion> projWaves = new HashMap<>();

    /**
     * The wave starts at the projectile's location with a zero velocity vector, since checkWave
     * moves it every frame; adding a wave for a projectile that already has one replaces the entry
     * and ends the older wave.
     */
    public void addWave(DamagingProjectileAPI proj, float ReachSize, float actualSize, boolean verb) {
        WaveDistortion wave = new WaveDistortion(proj.getLocation(), new Vector2f());
        wave.setIntensity(ReachSize);
        wave.setSize(actualSize);
        wave.flip(verb);
        DistortionShader.addDistortion(wave);
        WaveDistortion old = this.projWaves.put(proj, wave);
        if (old != null) old.setLifetime(0F); // kill the replaced wave
    }

    public void setWaveSize(DamagingProjectileAPI proj, float actualSize) {
        // Projectiles with no tracked wave are ignored.
        if(this.projWaves.containsKey(proj))this.projWaves.get(proj).setSize(actualSize);
    }
}
