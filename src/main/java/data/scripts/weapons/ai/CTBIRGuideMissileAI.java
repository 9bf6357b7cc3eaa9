/*
 * Steers an infrared-seeking missile and decides which heat source it locks onto. The constructor
 * takes the first target from the launcher's effect plugin, registers the missile as a ship filter
 * and a projectile filter with CTBCombatEntityChecker, and arms a proximity fuse. The two filter
 * callbacks are invoked per entity. They rebuild bestTargetData from whatever lies inside the
 * seeker window, resetting on the first call of a frame. The missile's advance then checks the
 * current lock, flies toward it, and may hand the lock over to bestTargetData through
 * findNewTarget. That handover is limited by a 0.25 second delay.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.CTBIRGuideMissileLauncherEveryFrameEffect;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import java.awt.Color;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * 红外制导导弹AI
 */
public class CTBIRGuideMissileAI extends CTBBaseMissile implements CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {
    /**
     * Current lock, holding its entity, last known location and IR value. Null means nothing is
     * locked. findNewTarget replaces it, and checkTarget clears it when the lock breaks.
     */
    private CTBIRGuideMissileLauncherEveryFrameEffect.CTBIRTargetData targetData = null;
    /**
     * Strongest candidate collected by the filter callbacks since the first callback of the frame.
     * findNewTarget moves it into targetData and nulls it.
     */
    private CTBIRGuideMissileLauncherEveryFrameEffect.CTBIRTargetData bestTargetData = null;
    private final float maxTime;
    /**
     * While true, advance only accelerates and tries to adopt bestTargetData. checkTarget sets it,
     * and so do both filter callbacks whenever there is no target location.
     */
    boolean targetlost = false;

    /**
     * The initial target comes from the launcher plugin, and it may be null. A missing or
     * same-owner target switches the missile to friendly-fire collision before the fuse is armed.
     */
    public CTBIRGuideMissileAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
        //初始化碰撞组
        missile.setCollisionClass(CollisionClass.MISSILE_NO_FF);
        //初始化 最大生存时间
        maxTime = missile.getSpec().getMaxFlightTime();

        //获取武器插件
        CTBIRGuideMissileLauncherEveryFrameEffect weap = (CTBIRGuideMissileLauncherEveryFrameEffect) missile.getWeapon().getEffectPlugin();

        //从武器插件获取目标数据
        targetData = weap.getIRMissileTargetData();

        //初始化 舰船和导弹过滤器
        CTBCombatEntityChecker.getInstance().addProjFilter(this);
        CTBCombatEntityChecker.getInstance().addShipFilter(this);

        //初始化ECCM
        if (launchingShip == null) {
            // Without a launching ship, advance uses the non-ECCM switching tolerance of 1.5.
            hasECCM = false;
        } else if (launchingShip.getVariant().hasHullMod("eccm")) {
            hasECCM = true;
        } else {
            hasECCM = false;
        }

        //初始化FF
        if (targetData == null || targetData.entity.getOwner() == missile.getOwner()) {
            // A null target also marks the missile as lost, so its first advance searches instead
            // of calling checkTarget.
            if (targetData == null) targetlost = true;
            setFF();
        }

        weap.shoot(missile.getWeapon());

        // The fuse takes the explosion radius and core radius. The friendly-fire flag is read
        // after setFF, so it reflects the collision class at launch only.
        CTBProximityFuse.getInstance().addProj(missile, missile.getSpec().getExplosionSpec().getRadius(), 0f,
                missile.getSpec().getExplosionSpec().getCoreRadius(), missile.getCollisionClass()== CollisionClass.MISSILE_FF,
                1f, new CTBProximityFuse.CTBProximityFuseAction() {
                    @Override
                    public void action(DamagingProjectileAPI proj) {
                        CombatEngineAPI engine = Global.getCombatEngine();
                        MissileAPI missile = (MissileAPI) proj;
                        // The spec is cloned so that changing its collision classes leaves the
                        // missile's own spec untouched, including for the self-destruct path in
                        // advance.
                        DamagingExplosionSpec spec = missile.getSpec().getExplosionSpec().clone();
                        //FF相关
                        if (missile.getCollisionClass() == CollisionClass.MISSILE_FF || missile.getCollisionClass() == CollisionClass.PROJECTILE_FF || missile.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_FF) {
                            spec.setCollisionClass(CollisionClass.PROJECTILE_FF);
                            spec.setCollisionClassByFighter(CollisionClass.PROJECTILE_FIGHTER);
                        }
                        DamagingProjectileAPI exp = engine.spawnDamagingExplosion(spec, missile.getSource(), missile.getLocation(), true);
                        exp.setOwner(100);
                        engine.removeEntity(missile);
                    }
                });

        // Starts with the widest 6 degree window, with the sine taken from the launcher's
        // constant.
        missileFOV = 6.0f;
        missileFOVSin = CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin;

        if (Global.getSettings().isDevMode() || CTBModPlugin.showIRMslFOVLine)
            addRender();
    }

    /**
     * 炸不炸由这玩意决定
     */
    boolean sucide = false;

    private static final float VELOCITY_DAMPING_FACTOR = 0.1f;
    private final boolean hasECCM;//是否有能力抗干扰
    /**
     * Full width in degrees of the tracking window. updateFov keeps it between FOVMin and 6, and
     * the filters widen it to 12 while the lock is lost.
     */
    private float missileFOV = 0.0f;
    private float missileFOVSin = 0.0f;
    private static final float FOVMin = 2.0f;

    /**
     * Clamps the requested width before storing it. Example: 1.5 becomes 2 and 8 becomes 6.
     */
    private void updateFov(float newFOV) {
        if (newFOV < FOVMin) newFOV = FOVMin;
        else if (newFOV > 6.0f) {
            newFOV = 6.0f;
        }
        missileFOV = newFOV;
        // Keeps the sine of half the window in step with the window. Example: 6 degrees gives
        // sin(3°) ≈ 0.052. checkTarget passes the window itself (degrees) to updateIRData.
        missileFOVSin = (float) Math.sin(Math.toRadians(missileFOV * 0.5));
    }

    /**
     * Runs once per frame. Steps in order: skip, self-destruct, then either search (if lost) or
     * check, steer and possibly switch target, and finally resize the window from the target's
     * apparent size.
     */
    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (engine.isPaused()) return;

        // Once the missile has hit, expired or left play, no steering or switching happens.
        if (missile.didDamage() || missile.isExpired() || !engine.isEntityInPlay(missile))
            return;

        //如果有延迟，就每帧递减计算追踪延迟
        if (newTargetDelay > 0)
            newTargetDelay -= amount;

        //到期或设定了sucide就自爆
        if (sucide || missile.getElapsed() > maxTime) {
            // The self-destruct explosion uses the uncloned spec with the launching ship as
            // source, so it never gets the fuse's friendly-fire collision classes.
            engine.spawnDamagingExplosion(missile.getSpec().getExplosionSpec(),
                    launchingShip,
                    missile.getLocation());
            if (missile.getProjectileSpecId().contains("ctb_rgm_erosion_proj")) {
                // The extra erosion projectile has its velocity overwritten with the missile's
                // velocity so it drifts along with the blast point.
                DamagingProjectileAPI erosionProj = (DamagingProjectileAPI) engine.spawnProjectile(null, null, "ctb_erosion_damage2", missile.getLocation(), missile.getFacing(), missile.getVelocity());
                erosionProj.getVelocity().set(missile.getVelocity().getX(), missile.getVelocity().getY());
            }
            // Leaving the fuse and setting shouldRemoveFilter stops both filter callbacks and
            // makes shouldRemove report true.
            CTBProximityFuse.getInstance().removeProj(missile);
            shouldRemoveFilter = true;
            engine.removeEntity(missile);
            return;
        }


        if (targetlost) {
            // Returns without changing anything while newTargetDelay is still running or no
            // candidate was found.
            findNewTarget();
            missile.giveCommand(ShipCommand.ACCELERATE);
        } else {
            //更改目标后找不到了就返回了，但需要重置FF
            checkTarget();
            if (targetlost) return;

            // The third argument shrinks with flight time. Example: 1.5 at launch, 0.5 after half
            // a second, and the 0.1 floor from 0.7 seconds on.
            if (targetData != null)
                CTBflytotarget(targetData.location, targetData.entity.getVelocity(),
                        Math.max(0.1f, 1.5f - 2f * missile.getFlightTime()),
                        80f, 100f,
                        true);
            else
                missile.giveCommand(ShipCommand.ACCELERATE);

            // Base tolerance for switching locks. It doubles against a flare, and ECCM cuts it to
            // a third.
            float eccm = 1.5f;
            if (hasECCM) eccm = 0.5f;

            //最好目标不为null
            //最好目标全局IR大于0
            //最好目标位置不为null
            if (bestTargetData != null && bestTargetData.IR > 0f && bestTargetData.location != null) {
                //说明前面找最好目标阶段没找到
                if (targetData == null) {
                    newTargetDelay = 0f;
                    findNewTarget();
                } else {
                    //最好的目标是导弹
                    if (bestTargetData.entity instanceof MissileAPI) {
                        MissileAPI msl = (MissileAPI) bestTargetData.entity;
                        //如果是诱导弹
                        if (msl.isFlare()) {
                            eccm *= 2.0f;
                        }
                    }
                    float angle1 = VectorUtils.getAngle(missile.getLocation(), targetData.location);
                    float angle2 = VectorUtils.getAngle(missile.getLocation(), bestTargetData.location);
                    // The gap is the shortest turn between the two headings. Every comparison subtracts at
                    // least 1 from the tolerance, and 0.2 per degree once the gap passes 5
                    // degrees. Example without ECCM: 1.5 minus max(1, 10 * 0.2) = -0.5, which is
                    // clamped to 0, so a decoy 10 degrees off never wins. With ECCM the tolerance
                    // is 0.5, or 1.0 against a flare, so it always ends at 0 and this switch never
                    // fires.
                    float distance = Math.abs(MathUtils.getShortestRotation(angle1, angle2));
                    eccm -= Math.max(1.0f, distance * 0.2f);

                    eccm = Math.max(0.0f, eccm);
                    //如果最好目标的IR 和现目标的差距小于 ECCM,就切换目标锁定
                    if (Math.abs(bestTargetData.IR - targetData.IR) < eccm) {
                        findNewTarget();
                    }
                }
            }
        }
        //设置FOV
        if (!targetlost && targetData != null && targetData.entity != null) {
            // Window width equals the target's angular radius in degrees. Example: collision
            // radius 50 at distance 1000 gives asin(0.05) ≈ 2.87 degrees. At distance 100 it gives
            // 30 degrees, clamped to 6. Math.min keeps asin defined when the missile is inside the
            // radius.
            float dist = Misc.getDistance(targetData.location, missile.getLocation());
            float angle = (float) Math.abs(Math.toDegrees(Math.asin(Math.min(1f, targetData.entity.getCollisionRadius() / dist))));
            updateFov(angle);
        } else updateFov(6.0f);
    }

    /**
     * Moves each no-friendly-fire class to its friendly-fire counterpart, and fighter-projectile
     * to PROJECTILE_FF. Classes that already hit friendlies stay as they are.
     */
    private void setFF() {
        //FF相关
        if (missile.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_NO_FF)
            missile.setCollisionClass(CollisionClass.HITS_SHIPS_ONLY_FF);
        if (missile.getCollisionClass() == CollisionClass.MISSILE_NO_FF)
            missile.setCollisionClass(CollisionClass.MISSILE_FF);
        if (missile.getCollisionClass() == CollisionClass.PROJECTILE_NO_FF || missile.getCollisionClass() == CollisionClass.PROJECTILE_FIGHTER)
            missile.setCollisionClass(CollisionClass.PROJECTILE_FF);
    }

    /**
     * Debug overlay drawn under ships, shown only in dev mode or with the mod's sight-line option
     * enabled.
     */
    private void addRender() {
        CTBCombatDataPlugin.CTB_RenderData renderData = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.UNDER_SHIPS_LAYER, missile.getSpriteAPI());
        renderData.setPlugin(new rPlugin());
        CjyToolClass.getRenders().add(renderData);
    }

    private class rPlugin implements CTBCombatDataPlugin.renderPlugin {
        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {
            if (Global.getCombatEngine().isEntityInPlay(missile))
                renderSightLine();
        }

        @Override
        public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {
        }

        /**
         * Draws the seeker window with the same sight direction rule as the filters, plus a green
         * ring 10 units outside the target's collision radius.
         */
        private void renderSightLine() {
            Vector2f start = missile.getLocation();
            float sightFacing = missile.getFacing();
            if (targetData != null && targetData.location != null) {
                Vector2f targetLoc = targetData.location;
                float sourceFac = VectorUtils.getAngle(missile.getLocation(), targetLoc);

                // An 80 degree arc centred on the facing means ±40 degrees. Outside it, the sight
                // is pinned 40 degrees to the side of the target.
                if (Misc.isInArc(missile.getFacing(), 80f, missile.getLocation(), targetLoc)) {
                    sightFacing = sourceFac;
                } else {
                    float relAngle = CjyToolClass.normalizeAngle(missile.getFacing() - sourceFac);
                    if (relAngle < 0)
                        sightFacing = CjyToolClass.normalizeAngle(sightFacing + 40f);
                    else sightFacing = CjyToolClass.normalizeAngle(sightFacing - 40f);
                }
            }
            float dist = missile.getWeapon().getRange();
            if (targetData != null && targetData.location != null) {
                dist = CjyToolClass.getDistance(missile, targetData.location, true);

                CjyToolClass.renderCircle(targetData.location, targetData.entity.getCollisionRadius() + 10f,
                        0.5f, 8, Color.GREEN, 2f);
            }
            // Both edges are drawn at full weapon range, half the window width either side of the
            // sight direction.
            Vector2f end1 = MathUtils.getPoint(start, missile.getWeapon().getRange(), sightFacing + missileFOV * 0.5f);
            Vector2f end2 = MathUtils.getPoint(start, missile.getWeapon().getRange(), sightFacing - missileFOV * 0.5f);
            CjyToolClass.renderLine(start, end1, 0.5f, Color.GREEN, 1f);
            CjyToolClass.renderLine(start, end2, 0.5f, Color.GREEN, 1f);
        }
    }

    /**
     * 检测导弹目标还活着不，导弹目标获取能量情况
     */
    private void checkTarget() {
        // Validates the lock and refreshes its location and IR. Within this method, only the
        // out-of-view and null-location cases switch the missile to friendly-fire collision.
        if (targetData == null) {
            targetlost = true;
            return;
        }
        if (targetData.entity instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) targetData.entity;
            //死亡检测
            if (ship.isHulk() || ship.isShuttlePod() || !ship.isAlive()) {
                // A dead ship keeps a fixed IR of 0.2 and its current position. It skips the IR
                // update and the 40 degree check, so the missile keeps homing on the wreck.
                targetData.IR = 0.2f;
                targetData.location = targetData.entity.getLocation();
                return;
            }
        }
        if (targetData.entity instanceof MissileAPI) {
            //消失检测
            if (!Global.getCombatEngine().isEntityInPlay(targetData.entity)) {
                // Missiles that leave play drop the lock. Ships are not checked this way.
                targetlost = true;
                targetData = null;
                return;
            }
        }


        //计算目标位置
        CTBIRGuideMissileLauncherEveryFrameEffect.updateIRData(targetData, missile.getLocation(), targetData.location, missileFOV,
                missile.getWeapon().getRange(), missile.getOwner());

        //IR值为负数的目标视为丢失
        if (targetData.IR < 0f) {
            targetlost = true;
            targetData = null;
            return;
        }

        //如果目标还是存在的，就计算导弹指向方向和目标方向的夹角
        //检测夹角是否太大，也就是目标是否已经超出其跟踪视场
        if (!targetlost) {
            // A lock more than 40 degrees off the missile's facing is outside the seeker's gimbal
            // and is dropped.
            if (targetData.location != null) {
                float sourceFac = VectorUtils.getAngle(missile.getLocation(), targetData.location);
                float relAngle = Math.abs(CjyToolClass.normalizeAngle(missile.getFacing() - sourceFac));
                //目标已经超出跟踪视场
                if (relAngle > 40f) {
                    targetlost = true;
                    targetData = null;
                    setFF();
                }
            } else {
                targetlost = true;
                targetData = null;
                setFF();
            }
        }
    }

    //这是个能让导弹锁定新目标的参数
    //防止换目标太快
    float newTargetDelay = 0f;

    /**
     * 找个新目标
     */
    private void findNewTarget() {
        // Adopts the best candidate and blocks further switches for 0.25 seconds. advance counts
        // that delay down by frame time. A null best means nothing was visible, and the missile
        // stays as it is.
        if (newTargetDelay > 0f || bestTargetData == null) return;
        targetlost = false;
        targetData = bestTargetData;
        bestTargetData = null;
        newTargetDelay = 0.25f;
    }

    /**
     * Set only on self-destruct. It silences both filter callbacks and triggers their removal.
     */
    boolean shouldRemoveFilter = false;

    /**
     * Per-frame sum of 10% of the IR of every non-target ship scored this frame. It is added on
     * top of later candidates' scores.
     */
    float addIRShip = 0f;
    private static final float ANTI_CLUMP_RANGE = 100f;

    /**
     * Scores one ship as a lock candidate. It ignores dead ships, shuttle pods, phased ships
     * without the fighter tag, entities with no collision, modular shields and the current target.
     */
    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean isFirstInFrame, List<InputEventAPI> events) {
        if (shouldRemoveFilter) return;
        // The first callback of a frame discards the previous frame's candidate. bestTargetData is
        // reset only here, not in the projectile callback.
        if (isFirstInFrame) {
            bestTargetData = null;
            addIRShip = 0f;
        }

        if (ship == null) return;
        if (!ship.isAlive() || ship.isShuttlePod()) return;
        //相位中的舰船只有带标签的才能被锁定
        if ((ship.isPhased() && !ship.getHullSpec().hasTag("ctb_fighter_tag"))) return;

        if (!Global.getCombatEngine().isEntityInPlay(ship)) return;

        if (ship.getCollisionClass() == CollisionClass.NONE) return;

        //模块化护盾无法被导弹锁定
        if (CTBModPlugin.isCTBModuleShield(ship)) return;
        //当前目标是这个的话，就别重新计算了
        if (targetData != null && targetData.entity == ship) return;

        Vector2f weaponLoc = missile.getLocation();

        float dist = Misc.getDistance(weaponLoc, ship.getLocation());
        float sightFacing = missile.getFacing();
        float sourceFac = VectorUtils.getAngle(weaponLoc, ship.getLocation());
        Vector2f mouseLoc;
        // The aim point is the current target's location. Without one, the missile is marked lost
        // and looks straight ahead at this ship's distance.
        if (targetData != null && targetData.location != null) {
            mouseLoc = targetData.location;
        } else {
            targetlost = true;
            mouseLoc = MathUtils.getPoint(missile.getLocation(), dist, missile.getFacing());
        }

        // The sight follows the aim point inside ±40 degrees of the facing. Otherwise it is pinned
        // 40 degrees toward the side the aim point lies on.
        if (Misc.isInArc(missile.getFacing(), 80f, weaponLoc, mouseLoc)) {
            sightFacing = VectorUtils.getAngle(weaponLoc, mouseLoc);
        } else {
            float relAngle = CjyToolClass.normalizeAngle(missile.getFacing() - VectorUtils.getAngle(weaponLoc, mouseLoc));
            if (relAngle < 0)
                sightFacing = CjyToolClass.normalizeAngle(sightFacing + 40f);
            else sightFacing = CjyToolClass.normalizeAngle(sightFacing - 40f);
        }
        //丢失目标时使用更大的视场
        float needFov = missileFOV;

        if (targetlost) {
            // A lost missile searches with a 12 degree window, twice the widest tracking width.
            needFov = 12f;
        }

        //不在锁定范围是没用的
        if (Math.abs(MathUtils.getShortestRotation(sightFacing, sourceFac)) > needFov * 0.5f) {
            return;
        }

        CTBIRGuideMissileLauncherEveryFrameEffect.CTBIRTargetData tempData = new CTBIRGuideMissileLauncherEveryFrameEffect.CTBIRTargetData(ship);

        CTBIRGuideMissileLauncherEveryFrameEffect.updateIRData(tempData,
                missile.getLocation(), mouseLoc, needFov, missile.getWeapon().getRange(),
                missile.getOwner());

        //累加视场内其他目标的IR
        if (targetData == null || targetData.entity != ship) {
            if (targetData != null && targetData.entity != ship) {
                addIRShip += tempData.IR * 0.1f;
            }
        }

        // Clutter sums are added to the candidate before it is stored. Example: IR 4 with
        // addIRShip 0.7 and addIRMissile 0.2 is stored as 4.9 and beats a best of 4.5.
        if (bestTargetData == null) {
            if (tempData.IR + addIRShip + addIRMissile > 0f) {
                tempData.IR += addIRShip + addIRMissile;
                bestTargetData = tempData;
            }
        } else {
            if (tempData.IR + addIRShip + addIRMissile > bestTargetData.IR) {
                tempData.IR += addIRShip + addIRMissile;
                bestTargetData = tempData;
            }
        }
    }

    @Override
    public boolean shouldRemove(float amount) {
        // Polled by the entity checker. The ship filter is dropped once the missile
        // self-destructs, fades, hits, leaves play or expires.
        return shouldRemoveFilter
                || missile == null
                || missile.isFading()
                || missile.didDamage()
                || !Global.getCombatEngine().isEntityInPlay(missile)
                || missile.isExpired();
    }

    @Override
    public void Remove() {

    }

    /**
     * Per-frame sum of 10% of the IR of every non-target missile scored this frame. It is reset by
     * the projectile callback only.
     */
    float addIRMissile = 0f;

    /**
     * Scores one missile as a lock candidate with the same sight and window rules as the ship
     * callback. It also skips the missile itself and any missile whose engine is out or flaming
     * out.
     */
    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        if (shouldRemoveFilter) return;
        if (isFirstInFrame) addIRMissile = 0f;
        if (projectile == null) return;
        if (!(projectile instanceof MissileAPI)) return;
        if (!Global.getCombatEngine().isEntityInPlay(projectile)) return;

        if (projectile.getCollisionClass() == CollisionClass.NONE) return;

        MissileAPI targetmissile = (MissileAPI) projectile;

        if (targetmissile == missile) return;

        Vector2f weaponLoc = missile.getLocation();

        float dist = Misc.getDistance(weaponLoc, projectile.getLocation());
        float sightFacing = missile.getFacing();
        float sourceFac = VectorUtils.getAngle(weaponLoc, projectile.getLocation());
        Vector2f mouseLoc;
        if (targetData != null && targetData.location != null) {
            mouseLoc = targetData.location;
        } else {
            targetlost = true;
            mouseLoc = MathUtils.getPoint(missile.getLocation(), dist, missile.getFacing());
        }

        if (Misc.isInArc(missile.getFacing(), 80f, weaponLoc, mouseLoc)) {
            sightFacing = VectorUtils.getAngle(weaponLoc, mouseLoc);
        } else {
            float relAngle = CjyToolClass.normalizeAngle(missile.getFacing() - VectorUtils.getAngle(weaponLoc, mouseLoc));
            if (relAngle < 0)
                sightFacing = CjyToolClass.normalizeAngle(sightFacing + 40f);
            else sightFacing = CjyToolClass.normalizeAngle(sightFacing - 40f);
        }
        //丢失目标时使用更大的视场
        float needFov = missileFOV;

        if (targetlost) {
            needFov = 12f;
        }
        //诱导弹有双倍视场范围
        if (targetmissile.isFlare()) needFov *= 2f;
        //不在锁定范围是没用的
        if (Math.abs(MathUtils.getShortestRotation(sightFacing, sourceFac)) > needFov * 0.5f) {
            return;
        }
        //发光的才有效
        if (targetmissile.getEngineController().isFlamedOut() || targetmissile.getEngineController().isFlamingOut())
            return;

        CTBIRGuideMissileLauncherEveryFrameEffect.CTBIRTargetData tempData = new CTBIRGuideMissileLauncherEveryFrameEffect.CTBIRTargetData(projectile);

        CTBIRGuideMissileLauncherEveryFrameEffect.updateIRData(tempData,
                missile.getLocation(), mouseLoc, needFov, missile.getWeapon().getRange(),
                missile.getOwner());

        //累加视场内其他目标的IR
        if (targetData != null && targetData.entity == targetmissile) return;
        if (targetData != null && targetData.entity != targetmissile) {
            addIRMissile += tempData.IR * 0.1f;
        }

        if (bestTargetData == null) {
            if (tempData.IR + addIRShip + addIRMissile > 0f) {
                tempData.IR += addIRShip + addIRMissile;
                bestTargetData = tempData;
            }
        } else {
            if (tempData.IR + addIRShip + addIRMissile > bestTargetData.IR) {
                tempData.IR += addIRShip + addIRMissile;
                bestTargetData = tempData;
            }
        }
    }

    @Override
    public boolean shouldRemove2(float amount) {
        // Same removal rule as shouldRemove, applied to the projectile filter.
        return shouldRemoveFilter
                || missile == null
                || missile.isFading()
                || missile.didDamage()
                || !Global.getCombatEngine().isEntityInPlay(missile)
                || missile.isExpired();
    }

    @Override
    public void Remove2() {

    }


}
