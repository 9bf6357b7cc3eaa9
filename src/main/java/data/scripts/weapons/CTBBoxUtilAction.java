/*
 * Static helpers that build one-shot BoxUtil render entities (a flare spark, a distortion pulse,
 * and textured curves shaped as a line, a circle or a vertex strip) and pass each to
 * CombatRenderingManager at the given location. Callers pass only size, position, orientation and
 * width. Colour, texture, layer and timing are fixed inside each helper. No state is kept between
 * calls.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineLayers;

import java.awt.Color;
import java.util.List;

import org.boxutil.manager.CombatRenderingManager;
import org.boxutil.units.standard.entity.CurveEntity;
import org.boxutil.units.standard.entity.DistortionEntity;
import org.boxutil.units.standard.entity.FlareEntity;
import org.boxutil.util.TransformUtil;
import org.lwjgl.util.vector.Vector2f;

public class CTBBoxUtilAction {
    /**
     * 添加火花
     * @param size 火花概尺寸速度
     * @param location 添加位置
     */
    public static void CTBRiftSpawner_BoxUtilSpark(float size, Vector2f location) {
        // The random factor falls between 4 and 8, so an input size of 2 gives a spark between 8
        // and 16 units.
        size *= (float) (4 + Math.random() * 4);
        FlareEntity flareEntity = new FlareEntity();
        // The flare is stretched 2.5 times the size along one axis and 0.4 times along the other,
        // which gives it a streak shape.
        flareEntity.setSize(size * 2.5f, size * 0.4f);
        flareEntity.setFlick(true);
        flareEntity.setFlickWhenPaused(false);
        flareEntity.setLayer(CombatEngineLayers.ABOVE_PARTICLES);
        flareEntity.setSmoothDisc();
        flareEntity.setFringeColor(Color.RED);
        flareEntity.setCoreColor(Color.black);
        flareEntity.setCoreAlpha(1f);
        flareEntity.setFringeAlpha(0.8f);
        flareEntity.setNoisePower(0.4f);
        flareEntity.setGlobalTimer(0.1f, 2.5f, 0.5f);
        flareEntity.setLocation(location);
        flareEntity.autoAspect();
        // The flare is added under render group 4, the distortion under group 0, and all three
        // curve helpers under group 2.
        CombatRenderingManager.addEntity((byte) 4, flareEntity);
    }

    /**
     * 添加扭曲效果
     * @param size 扭曲大小
     * @param location 添加位置
     */
    public static void CTBRiftSpawner_BoxUtilDistortion(float size, Vector2f location) {
        // The pulse starts at a fixed 16×16, grows to half the scaled size, and ends at double it:
        // size 10 becomes 80, giving 40×40 and then 160×160.
        size *= 8f;
        DistortionEntity distortion = new DistortionEntity();
        distortion.setGlobalTimer(0.25f, 0f, 0.5f);
        distortion.setSizeIn(16f, 16f);
        distortion.setSizeFull(size * 0.5f, size * 0.5f);
        distortion.setSizeOut(size * 2f, size * 2f);
        distortion.setFadeInFactor(0.5f);
        distortion.setLocation(location);
        distortion.setPowerOut(0.01f);
        CombatRenderingManager.addEntity((byte) 0, distortion);
    }

    /**
     * 虫洞崩散边缘生成线
     * @param facing 朝向
     * @param length 长度
     * @param location 添加位置
     * @param width 宽度
     */
    public static void ErosionRiftSpawner_BoxUtilCurveEntity(float facing, float length, Vector2f location, float width) {
        // The line uses the shared beam fringe texture, scrolled at 100 per second over a
        // 256-pixel repeat, and fades toward its end through the fill-end alpha and factor.
        CurveEntity curveEntity = new CurveEntity().initLine(null, length, Color.WHITE, Color.white, width);
        curveEntity.getMaterialData().setDiffuse(Global.getSettings().getSprite("graphics/fx/beam_weave_fringe.png"));
        curveEntity.setInterpolation((short) 16);
        curveEntity.setTexturePixels(256f);
        curveEntity.setTextureSpeed(100f);
        curveEntity.setLayer(CombatEngineLayers.ABOVE_PARTICLES_LOWER);
        curveEntity.setGlobalTimer(0.2f, 10f, 0.25f);
        curveEntity.setFillEndAlpha(0f);
        curveEntity.setFillEndFactor(0.1F);
        // The model matrix places the line at location and rotates it by facing, so the segment
        // points the way the caller specifies.
        curveEntity.setModelMatrix(TransformUtil.createModelMatrixVanilla(location, facing, null));
        CombatRenderingManager.addEntity((byte) 2, curveEntity);
    }

    /**
     * 虫洞崩散边缘生成圆圈
     * @param facing 朝向 (未使用)
     * @param raidus 大小
     * @param location 添加位置
     * @param width 宽度
     */
    public static void BoxUtilCurveEntityCircle(float facing, float raidus, Vector2f location, float width) {
        // The circle is positioned with setLocation and no rotation matrix, so the facing argument
        // has no effect on it.
        CurveEntity curveEntity = new CurveEntity().initCircle(null, raidus, Color.WHITE, Color.white, width);
        curveEntity.getMaterialData().setDiffuse(Global.getSettings().getSprite("graphics/fx/beam_weave_fringe.png"));
        // The circle uses 128 interpolation steps against 16 for the straight line, so the curve
        // is drawn smoothly.
        curveEntity.setInterpolation((short) 128);
        curveEntity.setTexturePixels(256f);
        curveEntity.setTextureSpeed(100f);
        curveEntity.setLayer(CombatEngineLayers.ABOVE_PARTICLES_LOWER);
        curveEntity.setGlobalTimer(0.2f, 10f, 0.25f);
        curveEntity.setFillEndAlpha(1f);
        curveEntity.setLocation(location);
        CombatRenderingManager.addEntity((byte) 2, curveEntity);
    }

    /**
     * 生成多边形
     * @param offsets 顶点偏移
     * @param facing 朝向
     * @param location 添加位置
     * @param width 宽度
     * @param close 是否闭合
     */
    public static void BoxUtilCurveEntityLineStrip(List<Vector2f> offsets, float facing, Vector2f location, float width, boolean close) {
        CurveEntity curveEntity = new CurveEntity().initLineStrip(offsets, Color.WHITE, Color.WHITE, width, close);
        curveEntity.getMaterialData().setDiffuse(Global.getSettings().getSprite("graphics/fx/beam_weave_fringe.png"));
        // The interpolation count equals the number of vertices, cast to short; close decides
        // whether the last vertex joins back to the first.
        curveEntity.setInterpolation((short) offsets.size());
        curveEntity.setTexturePixels(256f);
        curveEntity.setTextureSpeed(100f);
        curveEntity.setLayer(CombatEngineLayers.ABOVE_PARTICLES_LOWER);
        curveEntity.setGlobalTimer(0.2f, 10f, 0.25F);
        curveEntity.setFillEndAlpha(0f);
        curveEntity.setFillEndFactor(0.1F);
        curveEntity.setModelMatrix(TransformUtil.createModelMatrixVanilla(location, facing,null));
        CombatRenderingManager.addEntity((byte) 2, curveEntity);
    }
}
