/*
 * Draws GraphicsLib lights and ripple distortions for weapons, and adds a flashing-lamp decoration
 * to ships. Keyed lights live in one map kept in the combat engine's custom data, so addLight,
 * getLight and fadeOutLight share a single registry per engine. For the lamps, adv2 runs once per
 * weapon instance. It parses timing from the weapon's slot ID into an Object[] entry and adds it
 * to a per-ship CTBlightData. The ship then advances that listener each frame, which updates alpha
 * and timers and spawns lights. CTBLightRenderPlugin, registered when the per-ship map is first
 * created, reads the same entries to draw each sprite at its current alpha.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.graphics.SpriteAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.RippleDistortion;
import org.dark.shaders.light.LightShader;
import org.dark.shaders.light.StandardLight;
import org.dark.shaders.util.ShaderLib;
import org.lwjgl.util.vector.Vector2f;

public class CTBGraphicsLibAction {
    /**
     * These scale the numbers parsed from the slot ID in adv2. WAIT_MULTI scales the interval
     * between flashes (entry[0]). KEEP_MULTI turns the on-time from tenths into seconds
     * (entry[1]). DELAY_MULTI scales the first wait (entry[6]).
     */
    private static final float WAIT_MULTI = 1.0F;
    private static final float KEEP_MULTI = 0.1F;
    private static final float DELAY_MULTI = 1.0F;
    
    /**
     *添加开火瞬间的光源,火箭推进器使用
     * @param projectile
     * @param weapon
     * @param engine
     * @param lightData
     */
    public static void addProjOnfireLight (DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine, CTBAddLightOnfireEffect.lightData lightData){
        // The light starts at the projectile's spawn point and moves with the ship's velocity. Its
        // offset is converted to ship-relative so it stays anchored to the ship. It then fades
        // over lightData's fade time in the projectile's fringe color.
        StandardLight light = new StandardLight(projectile.getLocation(),weapon.getShip().getVelocity(),
                CjyToolClass.LocationToOffSet(weapon.getShip(),projectile.getLocation()),weapon.getShip());
        LightShader.addLight(light);
        light.setSize(lightData.getSize());
        light.setIntensity(lightData.getIntensity());
        light.fadeOut(lightData.getFade());
        light.setColor(projectile.getProjectileSpec().getFringeColor());
        
    }
    
    /**
     * 若没有则创建一个光源Map
     * 存放在 engine.getCustomData()["CTBGraphicsLibAction_Weapons_Lights"]
     */
    public static Map<Object, StandardLight> getLightMap(){
        CombatEngineAPI engine = Global.getCombatEngine();
        // The map is created on the first call for a given engine, and every later call returns
        // that same instance.
        if(engine.getCustomData().containsKey("CTBGraphicsLibAction_Weapons_Lights")){
            return (Map<Object, StandardLight>) engine.getCustomData().get("CTBGraphicsLibAction_Weapons_Lights");
        } else {
            Map<Object, StandardLight> map = new HashMap<>();
            engine.getCustomData().put("CTBGraphicsLibAction_Weapons_Lights", map);
            return map;
        }
    }
    
    /**
     * 淡出一个光源
     * @param key
     */
    public static void fadeOutLight(Object key){
        Map<Object, StandardLight> map = getLightMap();
        // An unknown key does nothing. The light is given 0.5 s to fade and then unmapped, so a
        // later addLight with the same key builds a fresh light instead of returning the fading
        // one.
        if(map.containsKey(key)){
            map.get(key).fadeOut(0.5f);
            map.remove(key);
        }
    }
    
    /**
     * 新建一个光源,返回值可以改这个光的属性
     */
    public static StandardLight addLight(Object key, CombatEntityAPI entity, Vector2f offset, float size){
        Map<Object, StandardLight> map = getLightMap();
        // On a duplicate key the existing light is returned unchanged and the size argument is
        // ignored. A new light has zero velocity and follows the entity at the given ship-relative
        // offset.
        if(!map.containsKey(key)){
            StandardLight light = new StandardLight(CjyToolClass.OffSetToLocation(entity, offset),
                    new Vector2f(), offset, entity);
            LightShader.addLight(light);
            light.setSize(size);
            map.put(key,light);
        }
        return map.get(key);
    }
    
    /**
     * Returns null when no light is registered under the key.
     */
    public static StandardLight getLight(Object key){
        Map<Object, StandardLight> map = getLightMap();
        return map.get(key);
    }
    
    /** 改一个光源的亮度 */
    public static void setLightIntensity(Object light, float intensity){
        // These setters take Object and cast it, so passing anything other than a StandardLight
        // throws ClassCastException.
        StandardLight l = (StandardLight) light;
        l.setIntensity(intensity);
    }
    /** 改一个光源的大小 */
    public static void setLightSize(Object light, float size){
        StandardLight l = (StandardLight) light;
        l.setSize(size);
    }
    /** 改一个光源的持续时间 */
    public static void setLightLifetime(Object light, float life){
        StandardLight l = (StandardLight) light;
        l.setLifetime(life);
    }
    /** 改一个光源的淡出时间 */
    public static void lightFadeOut(Object light, float fade){
        StandardLight l = (StandardLight) light;
        l.fadeOut(fade);
    }
    /** 改一个光源的颜色 */
    public static void setLightColor(Object light, Color color){
        StandardLight l = (StandardLight) light;
        l.setColor(color);
    }
    
    public static void GraphicsLibDistortion(DamagingProjectileAPI explosion, DamagingProjectileAPI originalProjectile, float radius){
        // Returns without effect when shaders or buffers are disabled.
        if (!ShaderLib.areShadersAllowed() || !ShaderLib.areBuffersAllowed()){
            return;
        }
        RippleDistortion ripple = new RippleDistortion(originalProjectile.getLocation(), explosion.getVelocity());
        // Example with radius 10: size becomes 80 and intensity 28. After the 2 s size fade-in is
        // set, the size is reset to 40, which is the size it keeps. The ripple sits at the
        // original projectile's location and drifts with the explosion's velocity.
        radius *= 8f;
        ripple.setSize(radius);
        ripple.setIntensity(radius * 0.35f);
        ripple.setFrameRate(40f);
        ripple.fadeInSize(2f);
        ripple.fadeOutIntensity(2f);
        ripple.setSize(radius*0.5f);
        DistortionShader.addDistortion(ripple);
    }
    /**
     * 舰船上的闪烁灯光装饰,每帧更新各灯的透明度、颜色与计时,并按间隔添加光源
     */
    public static class CTBlightData implements AdvanceableListener{
        private final ShipAPI ship;
        /**
         * The render plugin reads offset, alpha and sprite from these same arrays. A HashSet of
         * arrays compares by identity, so every added array is a separate entry.
         */
        public final Set<Object[]> objs;
        //Object[11]{delay, keep, float, Vector2f offset, alpha, keeping, waiting, boolean, SpriteAPI, fadeSpeed, String weaponId}
        public CTBlightData(ShipAPI ship, Set<Object[]> objs) {
            this.ship = ship;
            this.objs = objs;
        }
    
        @Override
        public void advance(float amount) {
            // For a null or dead ship, all entries freeze; the renderer also skips dead ships.
            if(ship==null||!ship.isAlive()){
                return;
            }
            for (Object[] entry : objs){
                // Unboxing yields local copies, so alpha, keeping and waiting are written back
                // into the array at the end of each iteration.
                float delay = (float) entry[0];
                float keep = (float) entry[1];
                Vector2f offset = (Vector2f) entry[3];
                float alpha = (float) entry[4];
                float keeping = (float) entry[5];
                float waiting = (float) entry[6];
                SpriteAPI sp = (SpriteAPI) entry[8];
                float fadeSpeed = (float) entry[9];
                String slotId = (String) entry[10];
                // Rotating the sprite by the ship's facing keeps it aligned with the hull as the
                // ship turns.
                sp.setAngle((float) (ship.getFacing()-90f));
                // While the ship is overloaded, the lamp is held fully on in the second color. A
                // new light is added every frame, fading over 1 s plus the remaining overload time
                // (3 s left gives a 4 s fade).
                if(ship.getFluxTracker().isOverloaded()){
                    alpha = 1f;
                    sp.setColor(getLightColor2(slotId));
                    StandardLight light = new StandardLight(CjyToolClass.OffSetToLocation(ship, offset), new Vector2f(), offset,
                            ship);
                    light.setIntensity((float) 1);
                    float size = getLightSize(slotId);
                    light.setSize(size);
                    light.fadeOut(1+ship.getFluxTracker().getOverloadTimeRemaining());
                    light.setColor(getLightColor2(slotId));
                    LightShader.addLight(light);
                }
                else{
                    // In the on phase, alpha stays at 1 while keeping counts down, and the color
                    // switches to the second color below half hull. Afterwards alpha drops by
                    // fadeSpeed per second. Since fadeSpeed is 1/keep, the fade lasts as long as
                    // the on-time. Alpha can go below zero; the renderer only draws positive
                    // values.
                    if(keeping>0){
                        alpha = 1f;
                        keeping-=amount;
                        if(ship.getHitpoints()<ship.getMaxHitpoints()*0.5f){
                            sp.setColor(getLightColor2(slotId));
                        }
                        else {
                            sp.setColor(getLightColor(slotId));
                        }
                    } else if(alpha > 0){
                        alpha -= amount*fadeSpeed;
                    }
                    // waiting counts down through both the on and fade phases, so delay runs from
                    // the start of one flash to the start of the next. Example with first wait 5,
                    // keep 1.0 and delay 30: the flash starts at 5 s, stays full until 6 s, fades
                    // to 0 by 7 s, and flashes again at 35 s. Below half hull the on-time doubles
                    // to 2 s.
                    waiting-=amount;
                    if(waiting<=0f){
                        waiting = delay;
                        if(ship.getHitpoints()<ship.getMaxHitpoints()*0.5f){
                            keeping = 2*keep;
                        }
                        else {
                            keeping = keep;
                        }
                        StandardLight light = new StandardLight(CjyToolClass.OffSetToLocation(ship, offset), new Vector2f(), offset,
                                ship);
                        light.setIntensity((float) 1);
                        float size = getLightSize(slotId);
                        light.setSize(size);
                        // The light fades over 1 s plus the on-time and is attached to the ship.
                        light.fadeOut(1+keeping);
                        light.setColor(getLightColor(slotId));
                        LightShader.addLight(light);
                        light.attachTo(ship);
                    }
                }
                entry[4] = alpha;
                entry[5] = keeping;
                entry[6] = waiting;
            }
        }
    }
    /**
     * LIGHT_COLORS gives the normal flash color. LIGHT_COLORS2 gives the color used when
     * overloaded or below half hull. LIGHT_SIZE gives the light radius. The DEFAULT entries serve
     * any weapon ID that lacks the keyword.
     */
    private static final Map<String, String> SPRITE_NAMES = new HashMap<>();
    private static final Map<String, Color> LIGHT_COLORS = new HashMap<>();
    private static final Map<String, Color> LIGHT_COLORS2 = new HashMap<>();
    private static final Map<String, Float> LIGHT_SIZE = new HashMap<>();
    static {
        SPRITE_NAMES.put("DEFAULT","graphics/ships/ctb_apprentice/ctb_apprentice_light.png");
        LIGHT_COLORS.put("DEFAULT", new Color(102, 176, 255, 255));
        LIGHT_COLORS2.put("DEFAULT", new Color(227, 50, 0, 255));
        LIGHT_SIZE.put("DEFAULT",5f);
        SPRITE_NAMES.put("_Type1","graphics/ships/ctb_apprentice/ctb_apprentice_light.png");
        LIGHT_COLORS.put("_Type1", Color.WHITE);
        LIGHT_COLORS2.put("_Type1", Color.WHITE);
        LIGHT_SIZE.put("_Type1",100f);
    }
    
    //按武器ID中的关键字选取贴图、颜色和光源大小,否则使用DEFAULT
    private static String getSpriteName(String weaponId) {
        if (weaponId.contains("指定的关键字A")) {
            return SPRITE_NAMES.get("指定的关键字A");
        }
        return SPRITE_NAMES.get("DEFAULT");
    }
    
    private static Color getLightColor(String weaponId) {
        if (weaponId.contains("指定的关键字A")) {
            return LIGHT_COLORS.get("指定的关键字A");
        }
        return LIGHT_COLORS.get("DEFAULT");
    }
    
    private static Color getLightColor2(String weaponId) {
        if (weaponId.contains("指定的关键字A")) {
            return LIGHT_COLORS2.get("指定的关键字A");
        }
        return LIGHT_COLORS2.get("DEFAULT");
    }
    
    private static float getLightSize(String weaponId) {
        if (weaponId.contains("指定的关键字A")) {
            return LIGHT_SIZE.get("指定的关键字A");
        }
        return LIGHT_SIZE.get("DEFAULT");
    }
    
    /**
     * Returns null only when the engine is null. The first call per engine stores the map and
     * registers one render entry on PHASED_SHIPS_LAYER, with drawing delegated to
     * CTBLightRenderPlugin. That single entry draws every ship's lamps, so there is no render
     * entry per weapon.
     */
    private static Map<ShipAPI,CTBlightData> getLightData(CombatEngineAPI engine){
        if (engine != null) {
            if (engine.getCustomData().containsKey("CTB_LightDecoController_MAP")) {
                return (Map<ShipAPI,CTBlightData>) engine.getCustomData().get("CTB_LightDecoController_MAP");
            } else {
                Map<ShipAPI,CTBlightData> lightDatas = new HashMap<>();
                engine.getCustomData().put("CTB_LightDecoController_MAP", lightDatas);
                CTBCombatDataPlugin.CTB_RenderData renderData = CjyToolClass.getCombatDataPlugin().CreatRenderData(
                        CombatEngineLayers.PHASED_SHIPS_LAYER,
                        Global.getSettings().getSprite("XXXXXX")
                );
                renderData.setPlugin(new CTBLightRenderPlugin());
                CjyToolClass.getRenders().add(renderData);
                return lightDatas;
            }
        }
        return null;
    }
    
    /**
     * renderOverride ignores the sprite and position it is given. Instead it draws each live
     * ship's lamp sprites at their ship-relative offsets, using the alpha stored in each entry.
     */
    private static class CTBLightRenderPlugin implements CTBCombatDataPlugin.renderPlugin {
        
        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {
            Map<ShipAPI,CTBlightData> lightDatas = getLightData(
                    Global.getCombatEngine()
            );
            for (CTBlightData lightData : lightDatas.values()){
                Set<Object[]> objs = lightData.objs;
                if(lightData.ship!=null&&lightData.ship.isAlive()&&objs!=null&&!objs.isEmpty()) {
                    for (Object[] entry : lightData.objs) {
                        Vector2f offset = (Vector2f) entry[3];
                        float alpha = (float) entry[4];
                        SpriteAPI sp = (SpriteAPI) entry[8];
                        Vector2f loc = CjyToolClass.OffSetToLocation(lightData.ship, offset);
                        // Zero or negative alpha, as between flashes, means no draw.
                        if (alpha > 0) {
                            sp.setAlphaMult(alpha);
                            sp.renderAtCenter(loc.x, loc.y);
                        }
                    }
                }
            }
        }
    
        @Override
        public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {
            // Region rendering draws the given sprite unchanged.
            sprite.renderRegionAtCenter(x,y,tx,ty,tw,th);
        }
    }
    
    /**
     * done and init are per instance, so one instance serves exactly one weapon. init marks that
     * its entry was added; done stops all further work permanently.
     */
    boolean done = false;
    boolean init = false;
    public void adv2(float amount, CombatEngineAPI engine, WeaponAPI weapon){
        ShipAPI ship = weapon.getShip();
        // Returns while the game is paused, so no entries are added during a pause.
        if(done||engine==null||engine.isPaused()||ship==null)return;
        Map<ShipAPI,CTBlightData> maps = getLightData(engine);
        if(ship.isAlive()&&engine.isEntityInPlay(ship)){
            if(maps!=null){
                // The first weapon seen on a ship creates that ship's CTBlightData and registers
                // it as a ship listener. Later weapons on the same ship reuse it and only add
                // their entries.
                if(!maps.containsKey(ship)){
                    Set<Object[]> objs = new HashSet<>();
                    CTBlightData lightData = new CTBlightData(ship, objs);
                    ship.addListener(lightData);
                    maps.put(ship, lightData);
                }
                CTBlightData lightData = maps.get(ship);
                if(!init){
                    // 槽位ID末尾为 AA?BB?CC 形式的数字: CC为闪烁间隔, BB为亮灯时长(x0.1秒), AA为首次亮灯前的等待
                    String slotId = weapon.getSlot().getId();
                    Object[] entry = new Object[11];
                    // Example slot ID ending in 05_10_30: delay 30, keep 10 × 0.1 = 1.0, first
                    // wait 5, giving fadeSpeed 1. A slot ID whose tail is not digits makes
                    // parseFloat throw NumberFormatException.
                    entry[0] = Float.parseFloat(slotId.substring(slotId.length()-2))*WAIT_MULTI;
                    entry[1] = Float.parseFloat(slotId.substring(slotId.length()-5,slotId.length()-3))*KEEP_MULTI;
                    // A zero on-time gives this weapon no lamp and sets done. It also prevents the
                    // division that computes fadeSpeed.
                    if((float) entry[1]==0f){
                        done = true;
                        return;
                    }
                    entry[6] = Float.parseFloat(slotId.substring(slotId.length()-8,slotId.length()-6))*DELAY_MULTI;
                    entry[2] = entry[6];
                    // The slot location serves as the ship-relative offset for both the light and
                    // the sprite.
                    entry[3] = weapon.getSlot().getLocation();
                    // Each lamp starts dark and not on, and counts down the first wait before its
                    // first flash.
                    entry[4] = 0f;
                    entry[5] = 0f;
                    entry[7] = false;
                    entry[8] = Global.getSettings().getSprite(getSpriteName(weapon.getId()));
                    entry[9] = 1/ (float) entry[1];
                    entry[10] = weapon.getId();
                    lightData.objs.add(entry);
                    init = true;
                }
            }
        }
        else {
            // When the ship is dead or out of play, it is dropped from the map so the renderer
            // stops visiting it, and this instance stops.
            if(maps!=null){
                maps.remove(ship);
                done = true;
            }
        }
    }
}
