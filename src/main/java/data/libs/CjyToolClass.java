/*
 * Static helpers for a game mod's combat, campaign and rendering code. Persistent state lives in
 * the sector's memory: consumable stock under "$CTBCombatItem", the player's disposable pool, the
 * runner and the event maps. Per-battle state goes through getCustomData, which uses the combat
 * engine's custom data when an engine exists and the combat data plugin's otherwise. Item checks
 * read campaign stock once, then cache each faction's remaining count in custom data under the
 * faction id plus item id. Every ship, missile and projectile query funnels into one of three
 * private scans that filter by side, fog of war and range.
 */
package data.libs;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.hullmods.CTBUseErosionAmmo;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

import static org.lwjgl.opengl.GL11.*;

/**
 * Every method of this class is static except strangeRender, so callers use it without creating an
 * instance.
 */
public class CjyToolClass {
    private static final Logger log = Global.getLogger(CjyToolClass.class);
    /**
     * Chara_Key is a sector-memory flag that creatCharasPicker sets after its first run. The three
     * Chara_*_Id values serve both as lookup ids in the portraits manager and as the entries the
     * picker returns.
     */
    public static final String Chara_Shop_Key = "$CTB_Chara_Shop_Key";
    public static final String Chara_Key = "$CTB_Int_Charas";
    public static final String Chara_Gamma_Id = "$CTB_Chara_gamma";
    public static final String Chara_Beta_Id = "$CTB_Chara_beta";
    public static final String Chara_Alpha_Id = "$CTB_Chara_alpha";
    /**
     * Sector-memory key under which getRunner keeps its CTBObjRunner, so every later call on the
     * same sector gets the same instance back.
     */
    private static final String RunnerKey = "$CTBObjRunnerInstance";
    /**
     * Tests a point against the entity's exact polygon, widened by extraRange. With no exact
     * bounds it falls back to the collision circle. Otherwise it returns true as soon as the point
     * lies on a segment or within extraRange of one, and failing that runs an even-odd ray cast
     * over the segment start points plus the final end point.
     */
    public static boolean isPointWithinBounds(Vector2f point, CombatEntityAPI entity,float extraRange) {
        boolean closeenough=false;
        if(entity.getExactBounds()==null)return CollisionUtils.isPointWithinCollisionCircle(point,entity);
        // 首先，检查点是否在实体的碰撞区域内
        if (CollisionUtils.isPointWithinCollisionCircle(point, entity)) {
        }
        BoundsAPI bounds = entity.getExactBounds();
        // Moves the bounds to the entity's current location and facing, so the segment tests below
        // work in world coordinates.
        bounds.update(entity.getLocation(),entity.getFacing());
        // 获取实体的边界

        // 获取边界段
        List<BoundsAPI.SegmentAPI> segments = bounds.getSegments();
        // 将边界点保存到列表中
        List<Vector2f> points = new ArrayList<>(segments.size() + 1);
        // 遍历边界点
        for (int x = 0;x<segments.size();x++) {
            var seg=segments.get(x);
            if (CollisionUtils.isPointOnSegment(point, seg)) {
                return true;
            }
            var close=MathUtils.getNearestPointOnLine(point, seg.getP1(),seg.getP2());
            // Squared range against squared distance avoids a square root. With extraRange 0, ex
            // is 0 and the strict < test can never pass, so only the on-segment and inside tests
            // remain.
            float ex=extraRange*extraRange;
            if(CjyToolClass.getDistanceSquared(point,close)<ex) {
                return true;
            }
            // 提取边界点
            points.add(seg.getP1());

            // 如果是最后一个点，追加终点
            if (x == segments.size()-1) {
                // n segments give n+1 points. If the last P2 equals the first P1, the pair forms a
                // zero-length edge whose y test is false, so it never toggles the result.
                points.add(seg.getP2());
            }
        }
        // 使用射线法判断点是否在多边形内部
        boolean result=false;
        // Each edge that straddles the point's y and crosses a rightward ray from the point flips
        // the result. Square (0,0),(10,0),(10,10),(0,10) with point (5,5): only the x=10 edge
        // crosses to the right, so there is one flip and the point is inside. The straddle test
        // excludes horizontal edges, so the division never uses a zero y difference.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            if (((points.get(i).y > point.y)!=(points.get(j).y > point.y)) &&
                    (point.x < (points.get(j).x - points.get(i).x) * (point.y - points.get(i).y) / (points.get(j).y - points.get(i).y) + points.get(i).x)) {
                result = !result;
            }
        }
        return result;
    }
    public static void getLoggerExample() {
    }
    public static CTBCombatDataPlugin getCombatDataPlugin()
    {
        // Fetches the plugin registered under this id in settings and casts it. getCustomData and
        // getArmorRepairChecker both depend on it outside battle.
        return (CTBCombatDataPlugin)Global.getSettings().getPlugin("CTBCombatDataPlugin");
    }
    public static Map<String, Object> getCustomData() {
        //获取战斗引擎的CustomData，没有战斗引擎时使用战斗数据插件的CustomData
        var engine=Global.getCombatEngine();
        if(engine!=null)return engine.getCustomData();
        return getCombatDataPlugin().getCustomData();
    }
    /**
     * A key that maps to null counts as missing and is filled with sample. When a value already
     * exists, that stored object is returned and sample is discarded.
     */
    public static Object tryGetCustomData(String key,Object sample) {
        //获取一个战斗引擎的CustomData，没有则创建
        if(getCustomData().get(key)==null)
        {
            getCustomData().put(key,sample);
            return sample;
        }
        return getCustomData().get(key);
    }
    //获取到角色个性
    public static CTBEventPersonData getCharaAlpha() {
        // Reads through CTBObjRunner.getInstance(), not getRunner. creatCharasPicker treats a null
        // result for these ids as "not created yet".
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Alpha_Id);
    }
    /**
     * Lazily creates the runner. The first call on a sector logs, stores a new CTBObjRunner in
     * memory and returns it, and later calls return the stored one.
     */
    public static CTBObjRunner getRunner() {
        //获取到CTB模组的核心数据存储对象，不要随便核心中的东西，除非你知道你在做什么！
        if(Global.getSector().getMemoryWithoutUpdate().contains(RunnerKey)) {
            return (CTBObjRunner)Global.getSector().getMemoryWithoutUpdate().get(RunnerKey);
        }
        Global.getLogger(CTBObjRunner.class).info("Create new CTBObjRunner");
        var runner=new CTBObjRunner();
        Global.getSector().getMemoryWithoutUpdate().set(RunnerKey, runner);
        return runner;
    }
    //获取到角色个性
    public static CTBEventPersonData getCharaBeta() {
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Beta_Id);
    }
    //修改玩家声望
    public static void adjRelToFaction(float rel, String factionId,TextPanelAPI text, CoreReputationPlugin.RepActions action){
        // A positive or zero rel takes the upper branch, capping the change at the level for
        // relation 1. A negative rel caps it at the level for relation -1. The change is sent
        // through the sector with the given action and text panel.
        CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();

        if(rel>=0)impact.limit = RepLevel.getLevelFor(1);
        else impact.limit = RepLevel.getLevelFor(-1);
        impact.delta = rel;
        Global.getSector().adjustPlayerReputation(
                new CoreReputationPlugin.RepActionEnvelope(action, impact,
                        null, text, true),factionId);
    }
    //获取到角色个性
    public static CTBEventPersonData getCharaGamma() {
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Gamma_Id);
    }
    /**
     * Count per id for one faction-plus-item entry of the "$CTBCombatItem" map. get() sums the
     * counts into the entry's total stock.
     */
    public static class CombatItemData
    {
        private final Map<String,Integer> num_map=new HashMap<>();
        /**
         * A missing id starts at 0, and the sum is clamped at zero: an existing 3 plus add(-5)
         * stores 0, not -2.
         */
        public void add(String id,int num)
        {
            int now=num;
            if(num_map.containsKey(id))
            {
                now+=num_map.get(id);
            }
            if(now<0)now=0;
            num_map.put(id,now);
        }
        /**
         * Unlike add, this stores the value unclamped, so a negative set lowers the total returned
         * by get().
         */
        public void set(String id,int num)
        {
            num_map.put(id,num);
        }
        public void remove(String id)
        {
            num_map.remove(id);
        }
        public int get()
        {
            // Sums every id's count. An empty entry gives 0.
            int num=0;
            for(int n:num_map.values())
            {
                num+=n;
            }
            return num;
        }
        public String outputString(String itemID)
        {
            // itemID only appears in the header. The lines below list each id with its count in
            // HashMap iteration order.
            String output="You Have "+itemID+" Supplys: \n";
            for(String id:num_map.keySet())
            {
                output=output+id+": "+num_map.get(id)+"\n";
            }
            return output;
        }
    }
    @SuppressWarnings("unchecked") public static void setCombatItemData(String Factionid, String itemId, int Num, String id, boolean add)
    {
        // Entries are keyed by faction id concatenated with item id. The very first call creates
        // the map but only records data when Num>0, so a first call with 0 stores an empty map.
        if(Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem")==null) {
            Map<String, CombatItemData> map=new HashMap<>();
            if(Num>0)
            {
                CombatItemData data=new CombatItemData();
                data.set(id,Num);
                map.put(Factionid+itemId,data);
            }
            Global.getSector().getMemoryWithoutUpdate().set("$CTBCombatItem", map);
        }
        else  {
            Map<String, CombatItemData> map=(Map<String, CombatItemData>)Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem");
            CombatItemData data=map.get(Factionid+itemId);
            // An existing entry is updated with add (clamped at zero) or set (as given). A missing
            // entry is created with set whatever the sign of Num.
            if(data!=null)
            {
                if(add)data.add(id,Num);
                else data.set(id,Num);
            }
            else
            {
                data=new CombatItemData();
                data.set(id,Num);
                map.put(Factionid+itemId,data);
            }
        }
    }
    @SuppressWarnings("unchecked") public static void unSetCombatItemData(String Factionid, String itemId, String id)
    {
        // Removes one id from the entry but keeps the entry itself. An emptied entry still makes
        // containsKey true for the item checks, which then read a total of 0.
        if(Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem")!=null) {
            Map<String, CombatItemData> map=(Map<String, CombatItemData>)Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem");
            CombatItemData data=map.get(Factionid+itemId);
            if(data!=null)
            {
                data.remove(id);
            }
        }
    }
    //获取到存储的带有阵营信息的数据
    @SuppressWarnings("unchecked") public static Map<String, CombatItemData> getCombatItemData()
    {
        // Creates and stores an empty map on first call, so setCombatItemData and the item checks
        // later find the same map object.
        if(Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem")==null) {
            Map<String, CombatItemData> map=new HashMap<>();
            Global.getSector().getMemoryWithoutUpdate().set("$CTBCombatItem", map);
            return map;
        }
        return (Map<String, CombatItemData>)Global.getSector().getMemoryWithoutUpdate().get("$CTBCombatItem");
    }
    public static CargoAPI getCargo(CombatEngineAPI engine, ShipAPI ship)
    {
        CargoAPI cargo=null;
        // Player fleet cargo is returned only for a ship on the player ship's side that is not an
        // ally, in real campaign combat. Every other case returns null, which the item checks
        // treat as "no cargo fallback".
        if(engine.getPlayerShip().getOwner() == ship.getOwner()&&!ship.isAlly()&&checkCargoAvailable(engine, ship))
        {
            cargo=Global.getSector().getPlayerFleet().getCargo();
        }
        return cargo;
    }
    public static boolean checkCargoAvailable(CombatEngineAPI engine, ShipAPI ship) {
        // True only for campaign battles that are not campaign simulations, with a ship given.
        return engine.isInCampaign() && !engine.isInCampaignSim() && ship != null;
    }
    /**
     * Read-only counterpart of tryGetItemInCombat: it reports the count that tryGetItemInCombat
     * would draw from first, without touching cargo or the player pool.
     */
    public static int checkItemInCombat(CombatEngineAPI engine, String itemId, String Shipid, String Factionid, CargoAPI cargo, ShipAPI ship)
    {
        //检查阵营拥有的指定物品的数量
        if(itemId==null)return 0;
        // A null faction id is read as "pirates", so ships without a resolvable faction share that
        // faction's stock.
        if(Factionid==null)Factionid="pirates";
        // Outside the campaign, and in missions, campaign sims and simulations, stock comes from
        // the default table instead of the campaign map.
        boolean isSim=!engine.isInCampaign()||engine.isMission()||engine.isInCampaignSim()||engine.isSimulation();
        var map=getCombatItemData();
        if(map!=null) {
            String key=Factionid+itemId;
            // If the campaign map lacks the key, this is not a simulation and no cargo was given,
            // the faction has none and 0 is returned.
            if(map.containsKey(key)||isSim||cargo!=null) {
                // Same string as key: the per-battle cache in custom data and the campaign map
                // share the faction id plus item id key.
                String key2 = Factionid + itemId;
                int num=0;
                // Order of sources: first the count cached earlier in this battle, then the
                // simulation default (the table value, else 100), then the campaign total. For
                // example, in a simulation with no cache, "ctb_red_crystal" gives 200 and any
                // unlisted item gives 100.
                if (getCustomData().containsKey(key2))
                    num = (int) getCustomData().get(key2);
                else if (isSim) {
                    if(DEFAULT_COMBATITEM_NUM.containsKey(itemId))num=DEFAULT_COMBATITEM_NUM.get(itemId);
                    else num=100;
                } else if(map.containsKey(key))num=map.get(key).get();
                return num;
            }
        }
        return 0;
    }
    /**
     * Starting amounts used in simulation-like battles. Unlisted items get 100 in
     * checkItemInCombat and 1000 in tryGetItemInCombat.
     */
    private static final Map<String,Integer> DEFAULT_COMBATITEM_NUM=new HashMap<String,Integer>(){{
        put("ctb_erosion_ammo",100);
        put("ctb_red_crystal",200);
    }};
    /**
     * Every drone from SpawnDroneInCombat gets DroneTag, plus DroneTag followed by its number from
     * the counter stored under DroneId.
     */
    public static final String DroneTag = "ctb_spawned_drone";
    public static final String DroneId = "ctb_spawned_drone_id";
    /**
     * Carrier weapon ids for ApplyDamageByProjectile: kinetic, high-explosive and fragmentation
     * damage each have their own, and every other damage type uses defDamageWeapon.
     */
    private static final String defDamageWeapon = "ctb_apply_damage";
    private static final String HDamageWeapon = "ctb_apply_damage_h";
    private static final String KDamageWeapon = "ctb_apply_damage_k";
    private static final String FDamageWeapon = "ctb_apply_damage_f";
    public static String ApplyDamageKey="CTB_ApplyDamageProjMap";

    /**
     * Adds num to the persistent player pool without clamping, so a negative num lowers it and may
     * take it below zero. The map is null only when there is no sector.
     */
    public static void addPlayerDisposableCombatItem(String id,int num) {
        var map=getPlayerDisposableCombatItem();
        if(map!=null) {
            Global.getLogger(CjyToolClass.class).info("Map not null");
            int n=0;
            if(map.containsKey(id))n=map.get(id);
            n+=num;
            map.put(id,n);
        }
    }
    /**
     * Returns the shortfall left after drawing from the pool. With a pool of 3, a request of 5
     * empties it and returns 2; with a pool of 7, it leaves 2 and returns 0. This needs a live
     * combat engine.
     */
    public static int takePlayerDisposableCombatItem(String id,int num) {
        var engine=Global.getCombatEngine();
        // Simulation-like battles consume nothing from the persistent pool and report the whole
        // request as uncovered.
        if(engine.isMission()||engine.isSimulation()||!engine.isInCampaign()||engine.isInCampaignSim())
        {
            return num;
        }
        var map=getPlayerDisposableCombatItem();
        if(map!=null) {
            int n=0;
            if(map.containsKey(id))n=map.get(id);
            if(n>=num){n-=num;num=0;}
            else {num-=n;n=0;}
            map.put(id,n);
        }
        return num;
    }
    @SuppressWarnings("unchecked") public static Map<String,Integer> getPlayerDisposableCombatItem()
    {
        // Returns null without a sector, and otherwise creates the pool map in sector memory on
        // first use.
        if(Global.getSector()==null)return null;
        if(Global.getSector().getMemoryWithoutUpdate().contains("$CTBPlayerDisposableCombatItem"))
        {
            return (Map<String,Integer>)Global.getSector().getMemoryWithoutUpdate().get("$CTBPlayerDisposableCombatItem");
        }
        Map<String,Integer> map=new HashMap<>();
        Global.getSector().getMemoryWithoutUpdate().set("$CTBPlayerDisposableCombatItem", map);
        return map;
    }
    /**
     * Consumes requireNum items and returns whether that succeeded. A null item or a request of
     * zero or less succeeds at no cost. Draws go in this order: the battle count (cached, default
     * or campaign total, as in checkItemInCombat), then for faction "player" the disposable pool,
     * then either the ship's recorded erosion ammo or the cargo commodity.
     */
    public static boolean tryGetItemInCombat(CombatEngineAPI engine, String itemId, int requireNum, String Shipid, String Factionid, CargoAPI cargo, ShipAPI ship)
    {
        if(itemId==null||requireNum<=0)return true;
        if(Factionid==null)Factionid="pirates";
        boolean isSim=!engine.isInCampaign()||engine.isMission()||engine.isInCampaignSim()||engine.isSimulation();
        var map=getCombatItemData();
        if(map!=null) {
            String key=Factionid+itemId;
            if(map.containsKey(key)||isSim||cargo!=null) {
                String key2 = Factionid + itemId;
                int num=0;
                if (getCustomData().containsKey(key2))
                    num = (int) getCustomData().get(key2);
                else if (isSim) {
                    if(DEFAULT_COMBATITEM_NUM.containsKey(itemId))num=DEFAULT_COMBATITEM_NUM.get(itemId);
                    else num=1000;
                } else if(map.containsKey(key))num=map.get(key).get();
                // Only the per-battle cache is decremented, never the campaign CombatItemData.
                // Stock 10 with a request of 3 caches 7 and succeeds.
                if(num>=requireNum){num-=requireNum;getCustomData().put(key2,num);return true;}
                else
                {
                    // With no cargo, the only fallback is the erosion-ammo special case. The
                    // unchanged count is cached so later calls start from it instead of reseeding.
                    if(cargo==null){
                        //特判
                        if(itemId.equals("ctb_erosion_ammo")&&ship!=null)
                        {
                            CTBUseErosionAmmo effect=(CTBUseErosionAmmo)Global.getSettings().getHullModSpec("CTBUseErosionAmmo").getEffect();
                            return effect.getRecordedAmmo(ship,requireNum);
                        }
                        getCustomData().put(key2,num);
                        return false;
                    }
                    // The battle stock is spent entirely and only the remainder is sought
                    // elsewhere. For example, stock 2 and request 5 leave 3; a "player" pool of 1
                    // covers one more, leaving 2 for cargo.
                    requireNum-=num;
                    getCustomData().put(key2,0);
                    if(requireNum>0&&"player".equals(Factionid))
                    {requireNum=takePlayerDisposableCombatItem(itemId,requireNum);}
                }
                //特判
                if(itemId.equals("ctb_erosion_ammo")&&ship!=null)
                {
                    // For erosion ammo on a given ship, the result depends wholly on the hull
                    // mod's recorded ammo for the remainder, even a remainder of 0, and cargo is
                    // not touched.
                    CTBUseErosionAmmo effect=(CTBUseErosionAmmo)Global.getSettings().getHullModSpec("CTBUseErosionAmmo").getEffect();
                    return effect.getRecordedAmmo(ship,requireNum);
                }
                else
                {
                    // The cargo draw is all-or-nothing. If cargo holds fewer than the remainder it
                    // returns false, and the battle stock and pool already drawn above stay
                    // consumed.
                    if(cargo.getCommodityQuantity(itemId)>=requireNum)
                    {
                        cargo.removeCommodity(itemId,requireNum);
                        return true;
                    }
                }

            }
        }
        return false;
    }
    public static Vector2f LocationToOffSet(CombatEntityAPI entity,Vector2f loc)
    {
        Vector2f offset=new Vector2f(loc);
        Vector2f.sub(offset, entity.getLocation(),offset);
        VectorUtils.rotate(offset,-entity.getFacing(),offset);
        return offset;
    }
    public static Vector2f LocationToOffSet(Vector2f sLoc,float sFac,Vector2f loc)
    {
        Vector2f offset=new Vector2f(loc);
        Vector2f.sub(offset, sLoc,offset);
        VectorUtils.rotate(offset,-sFac,offset);
        return offset;
    }
    public static Vector2f OffSetToLocation(CombatEntityAPI entity,Vector2f offset)
    {
        Vector2f loc=new Vector2f(offset);
        VectorUtils.rotate(loc,entity.getFacing(),loc);
        Vector2f.add(loc,entity.getLocation(),loc);
        return loc;
    }
    public static Vector2f OffSetToLocation(Vector2f sLoc,float sFac,Vector2f offset)
    {
        Vector2f loc=new Vector2f(offset);
        VectorUtils.rotate(loc,sFac,loc);
        Vector2f.add(loc,sLoc,loc);
        return loc;
    }
    ///将速度矢量分解到目标朝向上
    public static Vector2f VectorDecomposition(Vector2f vel,float targetFacing,float maxSpeed)
    {
        // Null input gives null, and a zero-length vector is returned as the same object, not a
        // copy. Otherwise the length is scaled by 1/cos of the angle to targetFacing, after first
        // being set to maxSpeed when that is nonzero, and the result is rotated by targetFacing
        // from its current direction. For example, vel (10,0) with target 60 gives scale 2, so
        // length 20 at 60 degrees; as the angle nears 90 the scale grows without bound.
        if(vel==null)return null;
        if(vel.length()==0)return vel;
        vel=new Vector2f(vel);
        //算速度与目标朝向的夹角
        float facing=VectorUtils.getFacing(vel);
        float angle=normalizeAngle(facing-targetFacing);
        //求速度缩放倍数
        float scale=(float)(1/Math.cos(Math.toRadians(Math.abs(angle))));
        //限定最大速度
        if(maxSpeed!=0) vel.scale(maxSpeed/vel.length());
        Vector2f result = new Vector2f(vel);
        result.scale(scale);
        //转向目标朝向
        VectorUtils.rotate(result,targetFacing);
        return result;
    }
    /**
     * Returns the coefficient dot(A,B)/|B|², the multiple of B, not a length. A=(3,4) and B=(2,0)
     * give 6/4=1.5, so the projection is 1.5·B=(3,0). A zero B gives 0.
     */
    public static float projectionMagnitude(Vector2f A, Vector2f B) {
        float dotProduct = A.x * B.x + A.y * B.y;
        float magnitudeB = B.lengthSquared();

        if (magnitudeB == 0) {
            return 0.0f;
        }

        return dotProduct / magnitudeB;
    }
    ///用力去转向
    public static void forceRotate(float amount,float facing,float force,Vector2f Dirvel,Vector2f loc,ShipAPI targetShip,boolean effectSpeed,float rotateSpeed) {
        // Splits a force applied at loc into spin and push. Modules hand the force to their
        // station, with the radius extended by the module's offset. Spin share is 0 when the force
        // lines up with the centre-to-loc line, 1 at 90 degrees and back to 0 at 180, scaled by
        // lever distance over radius (capped at 1). For example, 45 degrees at full radius gives
        // half spin and half push.
        ShipAPI ship_=targetShip;
        float r=ship_.getCollisionRadius();
        if (targetShip.getParentStation()!=null) {
            ship_=targetShip.getParentStation();
            r+=Misc.getDistance(targetShip.getLocation(),ship_.getLocation());
        }
        //算施力点到船中心的距离
        float f=VectorUtils.getAngle(ship_.getLocation(),loc);
        float d=Misc.getDistance(ship_.getLocation(),loc);
        if(d>r)d=r;
        float dr=d/r;
        //算角速度
        float speed_ang;
        //算转向百分比
        speed_ang=normalizeAngle(facing-f);
        float Rotate_percent=Math.abs(speed_ang/90);
        if(Rotate_percent>1) {Rotate_percent=2-Rotate_percent;}
        Rotate_percent*=dr;
        float forcePercent=1-Rotate_percent;
        //施加旋转
        if(speed_ang<0)Rotate_percent=-Rotate_percent;
        Rotate_percent*=force/ship_.getMass();
        float rotate=Rotate_percent * rotateSpeed;
        // Spin is added only while the current angular speed is below the target magnitude, so
        // repeated calls stop adding once that rate is reached.
        if(Math.abs(ship_.getAngularVelocity())<Math.abs(rotate))ship_.setAngularVelocity(rotate*amount+ship_.getAngularVelocity());
        //不转处动量
        Dirvel.scale((forcePercent*force)/ship_.getMass());
        if(effectSpeed)CjyToolClass.forceSpeed(Dirvel,ship_);
    }
    public static void forceSpeed(Vector2f vel,ShipAPI launcher)
    {
        // The sum is written into the vector getVelocity returns, so vel changes the ship's own
        // velocity.
        Vector2f shipV = launcher.getVelocity();
        Vector2f.add(shipV,vel,shipV);
    }
    ///抛射物使用用力去转向
    public static void ForceRotate(DamagingProjectileAPI projectile, ShipAPI launchingShip,float percent,float rotateSpeed) {
        //算朝向
        float angle = normalizeAngle(projectile.getWeapon().getCurrAngle()+180);
        // Recoil for a fired projectile: the direction is opposite the weapon's current aim, the
        // force is projectile mass times speed times percent, and it is applied at the weapon.
        // amount is 1, so one call adds the whole spin step.
        Vector2f dir = new Vector2f(1,0);
        VectorUtils.rotate(dir,angle,dir);
        CjyToolClass.forceRotate(1,angle,projectile.getMass()*projectile.getVelocity().length()*percent,dir,projectile.getWeapon().getLocation(),launchingShip,true,rotateSpeed);
    }
    //战斗中生成一个舰队成员作为舰船
    public static ShipAPI SpawnShipInCombat(String ship_name, FleetMemberType type, int owner, ShipAPI launcher, CombatEngineAPI engine, Vector2f location, float facing)
    {
        // Builds a fresh fleet member at minimum crew, not mothballed, at full CR, with the
        // launcher's owner and ally flag. Commander stats are copied only when the launcher has a
        // fleet member with fleet data; otherwise the member keeps its default stats.
        FleetMemberAPI DroneMember= Global.getFactory().createFleetMember(type,ship_name);
        DroneMember.getCrewComposition().setCrew(DroneMember.getMinCrew());
        DroneMember.getRepairTracker().setCrashMothballed(false);
        DroneMember.getRepairTracker().setMothballed(false);
        DroneMember.getRepairTracker().setCR(1.0f);
        DroneMember.setOwner(owner);
        DroneMember.setAlly(launcher.isAlly());
        if(launcher.getFleetMember()!= null && launcher.getFleetMember().getFleetData()!= null) {
            DroneMember.setFleetCommanderForStats(launcher.getFleetCommander(), launcher.getFleetMember().getFleetData());
            DroneMember.updateStats();
        }
        ShipAPI ship=engine.getFleetManager(owner).spawnFleetMember(DroneMember, location, facing, 0);
        return ship;

    }
    //在战斗中生成一个无人机
    public static ShipAPI SpawnDroneInCombat(String ship_name, int owner, ShipAPI launcher, CombatEngineAPI engine, Vector2f location, float facing)
    {
        // Creates an FX drone from a variant id and places it. The DroneId counter starts at 0 and
        // is incremented before use, so the battle's first drone is tagged DroneTag followed by 1.
        // addEntity comes last, after position, owner and tags are set.
        ShipAPI ship=  engine.createFXDrone(Global.getSettings().getVariant(ship_name));
        ship.getLocation().set(location.x,location.y);
        ship.setFacing(facing);
        ship.setOwner(owner);
        ship.setOriginalOwner(owner);
        ship.addTag(DroneTag);
        if (CjyToolClass.getCustomData().get(DroneId)==null)
            CjyToolClass.getCustomData().put(DroneId, 0);
        int Drone_id=(int)CjyToolClass.getCustomData().get(DroneId);
        Drone_id=Drone_id+1;
        CjyToolClass.getCustomData().put(DroneId, Drone_id);
        ship.addTag(DroneTag+Drone_id);
        engine.addEntity(ship);
        return ship;

    }

    public static List<String> getKnowFighters(ShipAPI ship, CombatEngineAPI engine) {
        // In campaign battles the ship's faction priority fighters are used, falling back to all
        // known fighters when that list is empty; both are copied into new lists. Elsewhere all
        // fighter wing ids in the sector are returned.
        if(engine.isInCampaign()||engine.isInCampaignSim())
        {
            List<String> fighters = new ArrayList<>(ship.getFleetMember().getFleetData().getFleet().getFaction().getPriorityFighters());
            if (fighters.isEmpty())
                fighters = new ArrayList<>(ship.getFleetMember().getFleetData().getFleet().getFaction().getKnownFighters());
            return fighters;
        }
        return Global.getSector().getAllFighterWingIds();
    }
    // 返回包括此角度的-0-180 到 180之间的相当于此角度的角度。
    public static float normalizeAngle(float ang)
    {
        // Repeats ±360 steps until the value is within [-180,180], both ends included: 540 gives
        // 180 and -530 gives -170. Values far out of range take one loop pass per turn.
        while (ang > 180f || ang < -180f) {
            ang = normalize(ang);
        }
        return ang;
    }
    /**
     * A single ±360 step: 400 gives 40, but 800 gives 440. Only normalizeAngle loops until the
     * value is in range.
     */
    private static float normalize(float ang) {
        if (ang > 180f) {
            ang = ang - 360f;
        } else if (ang < -180f) {
            ang = ang + 360f;
        }
        return ang;
    }
    ///反转角度
    public static float reversalAngle(float angle)
    {
        // Adds 180 and normalizes, so 30 gives -150 and -90 gives 90.
        return normalizeAngle(angle + 180);
    }
    ///通过抛射物造成伤害
    public static void ApplyDamageByProjectile(CombatEngineAPI engine, Vector2f point,float damageAmount,DamageType damageType,boolean dealsSoftFlux,
                                               ShipAPI ship, WeaponAPI weapon, float angle, Vector2f shipVelocity, float empAmount,boolean bypassShields)
    {
        // The final damage is the carrier weapon's base damage times damageAmount, applied as a
        // multiplier under the fixed id "CTBApplyDamage" on the new projectile. Soft flux and
        // damage type are then set on that projectile's damage.
        String weaponId = defDamageWeapon;
        if(damageType==DamageType.KINETIC)weaponId = KDamageWeapon;
        if(damageType==DamageType.HIGH_EXPLOSIVE)weaponId = HDamageWeapon;
        if(damageType==DamageType.FRAGMENTATION)weaponId = FDamageWeapon;

        DamagingProjectileAPI proj= (DamagingProjectileAPI) engine.spawnProjectile(ship,weapon,
                weaponId,point,angle,shipVelocity);

        proj.getDamage().getModifier().modifyMult("CTBApplyDamage", damageAmount);
        proj.getDamage().setSoftFlux(dealsSoftFlux);
        proj.getDamage().setType(damageType);
    }
    ///获取数据
    public static Object getEventData(String key,String EventReqDataKey)
    {
        // The first read of an unset map key creates an empty map and returns null. A missing key
        // and a stored null both return null, so the two cannot be told apart.
        if(Global.getSector().getMemoryWithoutUpdate().get(EventReqDataKey)==null) {
            Global.getSector().getMemoryWithoutUpdate().set(EventReqDataKey, new HashMap<>());
            return null;
        }
        else  {
            @SuppressWarnings("unchecked") Map<String, Object> map=(Map<String, Object>)Global.getSector().getMemoryWithoutUpdate().get(EventReqDataKey);
            if(map.containsKey(key))return map.get(key);
            else return null;
        }
    }
    ///设置数据
    @SuppressWarnings("unchecked") public static void setEventData(String key, Object data,String EventDataKey)
    {
        // Creates the map under EventDataKey if needed, so set never fails for lack of a map.
        if(Global.getSector().getMemoryWithoutUpdate().get(EventDataKey)==null) {
            Global.getSector().getMemoryWithoutUpdate().set(EventDataKey, new HashMap<>());
        }
        Map<String, Object> map=(Map<String, Object>)Global.getSector().getMemoryWithoutUpdate().get(EventDataKey);
        map.put(key,data);
    }
    ///取消数据
    public static void unsetEventData(String key,String EventDataKey)
    {
        // Does nothing if the map was never created. Otherwise it removes only the key and leaves
        // the map in memory.
        if(Global.getSector().getMemoryWithoutUpdate().get(EventDataKey)==null) {return;
        }
        @SuppressWarnings("unchecked") Map<String, Object> map =(Map<String, Object>)Global.getSector().getMemoryWithoutUpdate().get(EventDataKey);
        map.remove(key);
    }
    //初始化角色并创建角色选择器
    public static WeightedRandomPicker<String> creatCharasPicker()
    {
        // Once Chara_Key is set this returns null, so only the first call on a sector yields a
        // picker. Missing personas are created and registered first, and the flag is set
        // afterwards. Weights are 8 gamma, 5 beta and 3 alpha out of 16, so gamma comes up half
        // the time.
        if(Global.getSector().getMemoryWithoutUpdate().getBoolean(Chara_Key))return null;
        WeightedRandomPicker<String> picker=new WeightedRandomPicker<>();
        if(CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Gamma_Id)==null)
        {
            CTBEventPersonData Chara=new CTBEventPersonData(createPersonMyChara(),Chara_Gamma_Id,Chara_Shop_Key,"CTB_Chara01",1);
            CTBObjRunner.getInstance().getPortraitsManagerInstance().setbarPerson(Chara,Chara_Gamma_Id);
        }
        if(CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Alpha_Id)==null)
        {
            CTBEventPersonData Chara=new CTBEventPersonData(createPersonMyChara(),Chara_Alpha_Id,Chara_Shop_Key,"CTB_Chara02",1);
            CTBObjRunner.getInstance().getPortraitsManagerInstance().setbarPerson(Chara,Chara_Alpha_Id);
        }
        if(CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(Chara_Beta_Id)==null)
        {
            CTBEventPersonData Chara=new CTBEventPersonData(createPersonMyChara(),Chara_Beta_Id,Chara_Shop_Key,"CTB_Chara03",1);
            CTBObjRunner.getInstance().getPortraitsManagerInstance().setbarPerson(Chara,Chara_Beta_Id);
        }
        picker.add(Chara_Gamma_Id,8);
        picker.add(Chara_Alpha_Id,3);picker.add(Chara_Beta_Id,5);
        Global.getSector().getMemoryWithoutUpdate().set(Chara_Key,true);
        CTB_BetaSpecialAction.genSuperBella();
        return picker;
    }
    public static PersonAPI createPersonMyChara()
    {
        // Random female independent person with both name parts set to "?" and rank and post set
        // to Ranks.UNKNOWN.
        final PersonAPI ps = Global.getSector().getFaction(Factions.INDEPENDENT).createRandomPerson(FullName.Gender.FEMALE);
        ps.getName().setFirst("?");
        ps.getName().setLast("?");
        ps.setRankId(Ranks.UNKNOWN);
        ps.setPostId(Ranks.UNKNOWN);
        return ps;
    }
    public static void addCreditstoPlayer(int credits, CargoAPI cargo, TextPanelAPI text) {
        // Credits are added to the given cargo, but it is the player fleet's credit balance that
        // is clamped at 0. Zero credits take the loss branch and print a loss of 0.
        cargo.getCredits().add(credits);
        if (Global.getSector().getPlayerFleet().getCargo().getCredits().get() < 0)
            Global.getSector().getPlayerFleet().getCargo().getCredits().set(0);
        if (credits > 0) {
            AddRemoveCommodity.addCreditsGainText(credits, text);
        } else {
            AddRemoveCommodity.addCreditsLossText(Math.abs(credits), text);
        }
    }
    public static void CTBAmmoBoxSetAmmo(CombatEngineAPI engine,String shipid, Map<String, Integer> ammoData)
    {
        // The same map object goes under both keys, so draws through CTBAmmoBoxGetAmmo also change
        // what the "MaxAmmo" key holds.
        getCustomData().put("CTB_AmmoBox_Ammo"+shipid, ammoData);
        getCustomData().put("CTB_AmmoBox_MaxAmmo"+shipid, ammoData);
    }

    @SuppressWarnings("unchecked") public static Map<String, Integer> CTBAmmoBoxGetAmmoData(CombatEngineAPI engine,String shipid)
    {
        // Returns null when no box was set for this ship id.
        if (getCustomData().get("CTB_AmmoBox_Ammo"+shipid) ==null)return null;
        return (Map<String, Integer>) getCustomData().get("CTB_AmmoBox_Ammo"+shipid);
    }

    public static boolean CTBAmmoBoxIsEmpty(CombatEngineAPI engine, String shipid)
    {
        // True when there is no data or every count is at or below zero: {a:0, b:-1} counts as
        // empty.
        var ammoData=CTBAmmoBoxGetAmmoData(engine, shipid);
        if(ammoData!=null) {
            for (int n : ammoData.values()) {
                if (n > 0)return false;
            }
        }
        return true;
    }

    public static void CTBAmmoBoxUnsetAmmoData(CombatEngineAPI engine, String shipid)
    {
        // Converts leftover ammo into a damage total under ship id plus "Box", then removes the
        // ammo map (the "MaxAmmo" key stays). Names are matched against weapon display names, not
        // ids, and every spec sharing a name adds to the total. For example, 10 rounds of a
        // 200-per-shot weapon give 2000.
        Map<String, Integer> ammoData=CTBAmmoBoxGetAmmoData(Global.getCombatEngine(), shipid);
        if(ammoData!=null) {
            float dmg=0;
            List<WeaponSpecAPI> spects = Global.getSettings().getAllWeaponSpecs();
            for(String k:ammoData.keySet()) {
                if(k==null||ammoData.get(k)==0)continue;
                for (WeaponSpecAPI spec : spects) {
                    if (spec == null||!spec.getWeaponName().contentEquals(k)) {
                        continue;
                    }
                    dmg+=(float)ammoData.get(k)*spec.getDerivedStats().getDamagePerShot();
                }
            }
            String boxid=shipid+"Box";
            getCustomData().put(boxid,dmg);
            getCustomData().remove("CTB_AmmoBox_Ammo"+shipid);
        }
    }



    public static void addHullmodGainText(String HullmodID, int quantity, TextPanelAPI text) {
        // Wraps the hull mod id as a "modspec" special item so the stock gain and loss text shows
        // it like any other item.
        AddRemoveCommodity.addItemGainText(new SpecialItemData("modspec", HullmodID), quantity, text);
    }
    public static void addHullmodLossText(String HullmodID, int quantity, TextPanelAPI text) {
        AddRemoveCommodity.addItemLossText(new SpecialItemData("modspec", HullmodID), quantity, text);
    }
    public static void addAnythingGainText(String name, int quantity, TextPanelAPI text) {
        text.setFontSmallInsignia();
        // Prefix text is a random localized line from the runner's text manager. Only the grouped
        // quantity with "×" is highlighted, and the normal insignia font is restored after the
        // paragraph.
        text.addParagraph(getRunner().getTextManagerInstance().GenerateRandomTexts("Common_String_Get",false)+" " + Misc.getWithDGS(quantity) + "×" + " " + name+ "", Misc.getPositiveHighlightColor());
        text.highlightInLastPara(Misc.getHighlightColor(), new String[] { Misc.getWithDGS(quantity)+"×"});
        text.setFontInsignia();
    }
    public static void addAnythingLossText(String name, int quantity, TextPanelAPI text) {
        text.setFontSmallInsignia();
        text.addParagraph(getRunner().getTextManagerInstance().GenerateRandomTexts("Common_String_Lost",false)+" " + Misc.getWithDGS(quantity) + "×" + " " + name+ "", Misc.getNegativeHighlightColor());
        text.highlightInLastPara(Misc.getHighlightColor(), new String[] { Misc.getWithDGS(quantity)+"×"});
        text.setFontInsignia();
    }
    public static String getPlayerName(boolean first,boolean last)
    {
        // Both flags true gives the full name and first alone gives the first name; every other
        // case, including both false, gives the last name.
        if(first&&last) return Global.getSector().getPlayerPerson().getNameString();
        if(first)return  Global.getSector().getPlayerPerson().getName().getFirst();
        return Global.getSector().getPlayerPerson().getName().getLast();
    }

    /**
     * For missiles the range is (max flight time − time to accelerate from launch speed to weapon
     * speed) × weapon speed. Launch 100, speed 500 and acceleration 200 give 2 seconds of
     * acceleration, so 8 seconds of flight give 6×500=3000. Other weapons use the weapon's own
     * range.
     */
    public static float getProjectileRange(WeaponAPI weapon){
        if(weapon.getSpec().getProjectileSpec() instanceof MissileSpecAPI){
            MissileSpecAPI missile=(MissileSpecAPI)weapon.getSpec().getProjectileSpec();
            float s=weapon.getProjectileSpeed()-missile.getLaunchSpeed();
            if(s>0){
                float acc=missile.getHullSpec().getEngineSpec().getAcceleration();
                s=s/acc;
            }
            return ((missile.getMaxFlightTime() -s)*weapon.getProjectileSpeed());
        }else{
            return weapon.getRange();
        }
    }
    public static boolean CTBAmmoBoxGetAmmo(CombatEngineAPI engine, String shipid, String weaponName,int num ,boolean get)
    {
        // get=false only probes. With stock above zero, num is subtracted, and a request larger
        // than the stock takes it negative. With stock at or below zero, only a negative num
        // succeeds, adding |num|: stock 0 and num -5 give 5.
        var ammoData=CTBAmmoBoxGetAmmoData(engine, shipid);
        if(ammoData!=null&&ammoData.containsKey(weaponName))
        {
            int ammo=ammoData.get(weaponName);
            if(ammo>0){ if(get)ammoData.put(weaponName,ammo-num);
                return true;}
            else if(num<0){ if(get)ammoData.put(weaponName,ammo-num);
                return true;}
        }
        return false;
    }


    public static PlanetAPI getRandomPlanetByFactionId(String faction)
    {
        // Picks among planets in systems with markets whose market belongs to the faction,
        // excluding markets with "ctb_ore_growth". Hidden markets weigh 0.5 against 1, so visible
        // ones are twice as likely. Returns null for an unknown faction or when no planet
        // qualifies.
        if(Global.getSector().getFaction(faction)==null)return null;
        WeightedRandomPicker<PlanetAPI> planetPicker=new WeightedRandomPicker<>();
        for(StarSystemAPI system:Global.getSector().getEconomy().getStarSystemsWithMarkets())
        {
            if(system.getPlanets().isEmpty())continue;
            for(PlanetAPI p:system.getPlanets())
            {
                if(p!=null&&p.getMarket()!=null&&faction.equals(p.getMarket().getFactionId())&&!p.getMarket().hasCondition("ctb_ore_growth"))
                {
                    float w=1;if(p.getMarket().isHidden())w-=0.5f;
                    planetPicker.add(p,w);
                }
            }
        }
        if(planetPicker.isEmpty())return null;
        return planetPicker.pick();
    }
    /**
     * Compares squared distances over all enemies regardless of range. It skips ignored hull
     * sizes, the varargs ships (the labelled continue moves on to the next candidate) and hulls
     * tagged "ctb_drone_cannot_repair". Returns null if nothing qualifies.
     */
    public static ShipAPI getNearestEnemy(final CombatEntityAPI entity,boolean ignoreFogOfWar,Set<ShipAPI.HullSize>ignoreHullSize, final ShipAPI... ignore)
    {
        // 找到离entity最近的敌人舰船
        ShipAPI closest = null;
        float closestDistance = Float.MAX_VALUE;
        Loop:
        for (ShipAPI tmp : getShipsOnMap(entity, targetType.Enemy, false,0f,null,ignoreFogOfWar)) {

            if(tmp==null||(ignoreHullSize!=null&&ignoreHullSize.contains(tmp.getHullSize())))continue;

            for (ShipAPI t : ignore){
                if(tmp==t)continue Loop;
            }
            if (tmp.getHullSpec().hasTag("ctb_drone_cannot_repair"))continue;
            float distance = getDistanceSquared(tmp.getLocation(),entity.getLocation());
            if (distance < closestDistance) {
                closest = tmp;
                closestDistance = distance;
            }
        }
        return closest;
    }
    /**
     * Includes allies. The entity itself is excluded by getShipsOnMap, so a ship never finds
     * itself.
     */
    public static ShipAPI getNearestShip(final CombatEntityAPI entity,boolean ignoreFogOfWar)
    {
        // 找到离entity最近的即舰船（包括友军）
        ShipAPI closest = null;
        float closestDistance = Float.MAX_VALUE;
        for (ShipAPI tmp : getShipsOnMap(entity, targetType.All, false,0f,null,ignoreFogOfWar)) {

            if(tmp==null)continue;
            float distance = getDistanceSquared(tmp.getLocation(),entity.getLocation());
            if (distance < closestDistance) {
                closest = tmp;
                closestDistance = distance;
            }
        }
        return closest;
    }
    /**
     * Same search as above with a hull-size filter; ignore must not be null here.
     */
    public static ShipAPI getNearestShip(final CombatEntityAPI entity,boolean ignoreFogOfWar, Set<ShipAPI.HullSize>ignore)
    {
        // 找到离entity最近的即舰船（包括友军）
        ShipAPI closest = null;
        float closestDistance = Float.MAX_VALUE;
        for (ShipAPI tmp : getShipsOnMap(entity, targetType.All, false,0f,null,ignoreFogOfWar)) {

            if(tmp==null||ignore.contains(tmp.getHullSize()))continue;
            float distance = getDistanceSquared(tmp.getLocation(),entity.getLocation());
            if (distance < closestDistance) {
                closest = tmp;
                closestDistance = distance;
            }
        }
        return closest;
    }
    /**
     * Distance is measured from anchor, or from the entity when anchor is null, and a ship must be
     * strictly inside range.
     */
    public static List<ShipAPI> getNearbyEnemies(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getShipsOnMap(entity,targetType.Enemy,true,range,anchor,ignoreFogOfWar);
    }
    public static List<CombatEntityAPI> getNearbyEnemiesAndMissiles(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        // Ships come first in the result, followed by missiles.
        List<CombatEntityAPI> res=new ArrayList <>();
        res.addAll(getNearbyEnemies(entity,range,anchor,ignoreFogOfWar));
        res.addAll(getEnemyMissilesWithinRange(entity,range,anchor,ignoreFogOfWar));
        return res;
    }
    public static List<ShipAPI> getNearbyFriends(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getShipsOnMap(entity,targetType.Ally,true,range,anchor,ignoreFogOfWar);
    }
    public static List<ShipAPI> getNearbyShips(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getShipsOnMap(entity,targetType.All,true,range,anchor,ignoreFogOfWar);
    }
    public static List<ShipAPI> pickShipsInArc(final List<ShipAPI> source,float angle, Vector2f anchor,float arc)
    {List<ShipAPI> r=new ArrayList<>();
        if(source.isEmpty()||arc<=0||anchor==null)return r;
        float arc_=arc*0.5f;
        for(ShipAPI ent:source)
        {
            if (ent==null)continue;
            float ang=normalizeAngle(VectorUtils.getAngle(anchor,ent.getLocation()));
            float ang_=normalizeAngle(ang-angle);
            if(Math.abs(ang_)<arc_)r.add(ent);
        }
        return r;
    }
    public static List<DamagingProjectileAPI> pickProjsInArc(final List<DamagingProjectileAPI> source,float angle, Vector2f anchor,float arc)
    {List<DamagingProjectileAPI> r=new ArrayList<>();
        if(source.isEmpty()||arc<=0||anchor==null)return r;
        float arc_=arc*0.5f;
        for(DamagingProjectileAPI ent:source)
        {
            if (ent==null)continue;
            float ang=normalizeAngle(VectorUtils.getAngle(anchor,ent.getLocation()));
            float ang_=normalizeAngle(ang-angle);
            if(Math.abs(ang_)<arc_)r.add(ent);
        }
        return r;
    }
    public static List<MissileAPI> pickMissilesInArc(final List<MissileAPI> source,float angle, Vector2f anchor,float arc)
    {List<MissileAPI> r=new ArrayList<>();
        if(source.isEmpty()||arc<=0||anchor==null)return r;
        float arc_=arc*0.5f;
        for(MissileAPI ent:source)
        {
            if (ent==null)continue;
            float ang=normalizeAngle(VectorUtils.getAngle(anchor,ent.getLocation()));
            float ang_=normalizeAngle(ang-angle);
            if(Math.abs(ang_)<arc_)r.add(ent);
        }
        return r;
    }
    public static List<DamagingProjectileAPI> getProjectilesWithinRange(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getProjectilesOnMap(entity,targetType.All,true,range,anchor,ignoreFogOfWar);
    }
    public static List<DamagingProjectileAPI> getEnemyProjectilesWithinRange(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getProjectilesOnMap(entity,targetType.Enemy,true,range,anchor,ignoreFogOfWar);
    }
    /**
     * Threat is only meaningful for projectiles and missiles; see the Threat rule in
     * getProjectilesOnMap.
     */
    public static List<DamagingProjectileAPI> getThreatProjectilesWithinRange(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getProjectilesOnMap(entity,targetType.Threat,true,range,anchor,ignoreFogOfWar);
    }
    public static List<MissileAPI>getMissilesWithinRange(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getMissilesOnMap(entity,targetType.All,true,range,anchor,ignoreFogOfWar);
    }
    public static List<MissileAPI> getEnemyMissilesWithinRange(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getMissilesOnMap(entity,targetType.Enemy,true,range,anchor,ignoreFogOfWar);
    }
    public static List<MissileAPI> getThreatMissilesWithinRange(final CombatEntityAPI entity,float range,Vector2f anchor,boolean ignoreFogOfWar)
    {
        return getMissilesOnMap(entity,targetType.Threat,true,range,anchor,ignoreFogOfWar);
    }

    /**
     * All means no side filter, Ally means the same owner, and Enemy means owners summing to 1 (0
     * against 1). getShipsOnMap has no Threat branch, so Threat would behave like All there.
     */
    private enum targetType{All,Ally,Enemy,Threat}
    /**
     * Returns an empty list when there is no engine, or when both entity and anchor are null. A
     * null entity is allowed only with All, and owner 1 is then used for fog checks. Hulks,
     * shuttle pods, ships hidden by fog and the entity itself are skipped.
     */
    private static List<ShipAPI> getShipsOnMap(final CombatEntityAPI entity, targetType type, boolean inRange, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine==null)return new ArrayList<>();
        if (anchor==null&&entity==null)return new ArrayList<>();
        if (anchor==null)anchor = entity.getLocation();
        int owner=1;
        if(entity==null) {
            if (type!=targetType.All)return new ArrayList<>();
        }
        else owner = entity.getOwner();
        List<ShipAPI> ships =Global.getCombatEngine().getShips();
        List<ShipAPI> output=new ArrayList<>();
        float rangeSq=range*range;
        for (ShipAPI tmp:ships){
            if (tmp.isHulk()||tmp.isShuttlePod())continue;
            if (!isVisibleToSide(tmp,owner,ignoreFogOfWar))continue;//跳过哪些视线之外的
            if (tmp==entity)continue;//跳过自己
            if (type==targetType.Ally) {if(tmp.getOwner()!=owner)continue;}//只挑选朋友
            else if (type==targetType.Enemy) {if(tmp.getOwner()+owner!=1)continue;}//挑选敌人
            if (inRange) {if (CjyToolClass.getDistanceSquared(tmp.getLocation(),anchor)<rangeSq)output.add(tmp);}//跳过范围之外的
            else output.add(tmp);
        }
        return output;
    }
    /**
     * Same filters as getShipsOnMap, but the early exits return null rather than an empty list,
     * and there is no hulk or self check.
     */
    private static List<MissileAPI> getMissilesOnMap(final CombatEntityAPI entity, targetType type, boolean inRange, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine==null)return null;
        if (anchor==null&&entity==null)return null;
        if (anchor==null)anchor = entity.getLocation();
        int owner=1;
        if(entity==null) {
            if (type!=targetType.All)return null;
        }
        else owner = entity.getOwner();
        List<MissileAPI> msls =engine.getMissiles();
        List<MissileAPI> output=new ArrayList<>();
        float rangeSq=range*range;
        for (MissileAPI tmp:msls){
            if (!isVisibleToSide(tmp,owner,ignoreFogOfWar))continue; //跳过哪些视线之外的
            if (type==targetType.Ally) {if(tmp.getOwner()!=owner)continue;}//只挑选朋友
            else if (type==targetType.Enemy) {if(tmp.getOwner()+owner!=1)continue;}//挑选敌人
            else if(type==targetType.Threat){
                // A missile is kept if another side owns it, if it is fading, or if its collision
                // class is none of the three NO_FF classes. Own-side, non-fading missiles with a
                // NO_FF class are the only ones dropped.
                if(!(tmp.getOwner()!=owner||tmp.isFading()||
                        tmp.getCollisionClass()!= CollisionClass.MISSILE_NO_FF&&
                        tmp.getCollisionClass()!= CollisionClass.PROJECTILE_NO_FF&&
                        tmp.getCollisionClass()!= CollisionClass.HITS_SHIPS_ONLY_NO_FF))continue;}
            if (inRange) {if (CjyToolClass.getDistanceSquared(tmp.getLocation(),anchor)<rangeSq)output.add(tmp);}//跳过范围之外的
            else output.add(tmp);
        }
        return output;
    }
    /**
     * Projectile spec ids that the Threat filter always keeps, even from the caller's own side
     * with a NO_FF class.
     */
    private static final Set<String> ThreatProjIds=new HashSet<String>(){{
        add("ctb_erosion_effect_proj");
    }};
    private static List<DamagingProjectileAPI> getProjectilesOnMap(final CombatEntityAPI entity, targetType type, boolean inRange, float range, Vector2f anchor, boolean ignoreFogOfWar) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine==null)return null;
        if (anchor==null&&entity==null)return null;
        if (anchor==null)anchor = entity.getLocation();
        int owner=1;
        if(entity==null) {
            if (type!=targetType.All)return null;
        }
        else owner = entity.getOwner();
        List<DamagingProjectileAPI> msls =engine.getProjectiles();
        List<DamagingProjectileAPI> output=new ArrayList<>();
        float rangeSq=range*range;
        for (DamagingProjectileAPI tmp:msls){
            if (!isVisibleToSide(tmp,owner,ignoreFogOfWar))continue;//跳过哪些视线之外的
            if (type==targetType.Ally) {if(tmp.getOwner()!=owner)continue;}//只挑选朋友
            else if (type==targetType.Enemy) {if(tmp.getOwner()+owner!=1)continue;}//挑选敌人
            else if(type==targetType.Threat)
            {
                // A projectile is kept if another side owns it, if its spec id is in
                // ThreatProjIds, or if its collision class is none of the three NO_FF classes.
                if(!(tmp.getOwner()!=owner||ThreatProjIds.contains(tmp.getProjectileSpecId())||tmp.getCollisionClass()!= CollisionClass.MISSILE_NO_FF&&
                        tmp.getCollisionClass()!= CollisionClass.PROJECTILE_NO_FF&&
                        tmp.getCollisionClass()!=CollisionClass.HITS_SHIPS_ONLY_NO_FF))continue;
            }
            if (inRange) {if (CjyToolClass.getDistanceSquared(tmp.getLocation(),anchor)<rangeSq)output.add(tmp);}//跳过范围之外的
            else output.add(tmp);
        }
        return output;
    }
    public static boolean isVisibleToSide(CombatEntityAPI entity, int side, boolean ignoreFogOfWar)
    {
        // Anything not on the opposing side of `side` (owner sum other than 1) is always visible.
        // Only enemies go through fog, and a missing fog object or ignoreFogOfWar also counts as
        // visible.
        if(side+entity.getOwner()!=1)return true;
        FogOfWarAPI fog=Global.getCombatEngine().getFogOfWar(side);
        return fog==null|| ignoreFogOfWar || fog.isVisible(entity);
    }
    public static boolean isModuleShield(final ShipAPI ship)
    {
        // True only for a module (it has a parent station) whose variant carries
        // "CTBShieldModuleMod".
        return ship.getParentStation()!=null&&ship.getVariant().hasHullMod("CTBShieldModuleMod");
    }
    @SuppressWarnings("unchecked") public static Set<CTBCombatDataPlugin.CTB_RenderData> getRenders()
    {
        // Lazily created under "CTB_SpriteRender" in getCustomData, so the set belongs to
        // whichever store getCustomData returns at that moment.
        if (getCustomData().get("CTB_SpriteRender")==null)
        {
            getCustomData().put("CTB_SpriteRender",new HashSet<CTBCombatDataPlugin.CTB_RenderData>());
        }
        return (Set<CTBCombatDataPlugin.CTB_RenderData>) getCustomData().get("CTB_SpriteRender");
    }
    /**
     * Any enemy missile within antimissileRange (fog ignored) triggers the fuse. Otherwise the
     * nearest ship, or nearest enemy when friendly fire is off, must be unphased or tagged
     * "ctb_fighter_tag" and within its collision radius plus 10. The trigger distance to the
     * collision point then grows with the angle off the projectile's facing: r = max(|angle|/90 ×
     * Maxrange, MinRange).
     */
    public static boolean ProximityFuse(DamagingProjectileAPI proj,float Maxrange,float MinRange,float antimissileRange,boolean friendlyfire)
    {
        //验证并实现近炸引信
        //检查反导
        if(antimissileRange>0&&!CjyToolClass.getEnemyMissilesWithinRange(proj,antimissileRange,null,true).isEmpty())
        {
            return true;
        }
        //检查敌人
        ShipAPI nearstEnemy;
        if (friendlyfire)nearstEnemy = CjyToolClass.getNearestShip(proj,true);
        else nearstEnemy = CjyToolClass.getNearestEnemy(proj,true,null);
        if(nearstEnemy!=null&&(!nearstEnemy.isPhased()||nearstEnemy.getHullSpec().hasTag("ctb_fighter_tag"))&&getDistanceSquared(proj.getLocation(),nearstEnemy.getLocation())<(10+nearstEnemy.getCollisionRadius())*(10+nearstEnemy.getCollisionRadius()))
        {
            var p=CollisionUtils.getCollisionPoint(proj.getLocation(),nearstEnemy.getLocation(),nearstEnemy);
            if(p!=null)
            {
                // With Maxrange 100 and MinRange 20, a point dead ahead uses 20, one at 45 degrees
                // uses 50, one at 90 degrees uses 100, and one directly behind uses 200.
                float angle=normalize(VectorUtils.getAngle(proj.getLocation(),p)-proj.getFacing());
                float r=Math.max((Math.abs(angle)/90)*Maxrange,MinRange);
                if(getDistanceSquared(proj.getLocation(),p)<r*r)return true;
            }
        }
        return false;
    }
    public static void AddTipMsg(Vector2f loc, String text, CombatEntityAPI AnchorEntity, float Duration){
        // Red floating text of size 50 that follows AnchorEntity for Duration.
        Global.getCombatEngine().addFloatingText(loc, text, 50f,  Color.RED, AnchorEntity, 0.5f, Duration);
    }
    //判定是否在某两个点形成的左右两路夹角以内（则认为在它们对应的弓形内或平行于弓形图像）。
    public static boolean isInArc(Vector2f from, Vector2f to,float facing, float arc, float targetRadius,float sourceRadius)
    {
        // Each end is widened to a disc: the point is replaced by the two points at ±90 degrees
        // from the joining line, at the given radius. Both edge-to-edge lines must pass inArc. A
        // radius of 0 leaves that end as a single point.
        Vector2f to2;
        if(targetRadius!=0)
        {
            to2=MathUtils.getPointOnCircumference(to,targetRadius,normalize(VectorUtils.getAngle(to,from)-90));
            to=MathUtils.getPointOnCircumference(to,targetRadius,normalize(VectorUtils.getAngle(to,from)+90));}
        else to2=to;
        Vector2f from2=from;
        if(sourceRadius!=0)
        {
            from2=MathUtils.getPointOnCircumference(from,sourceRadius,normalize(VectorUtils.getAngle(to,from)-90));
            from=MathUtils.getPointOnCircumference(from,sourceRadius,normalize(VectorUtils.getAngle(to,from)+90));}
        return inArc(from,to,facing,arc) && inArc(from2,to2,facing,arc);
    }
    public static boolean inArc(Vector2f from, Vector2f to,float facing, float arc)
    {
        // Strict test |facing − bearing| < arc/2: facing 90, bearing 120 and arc 90 give 30 < 45,
        // so true.
        float angle = VectorUtils.getAngle(from, to);
        angle=normalize(facing-angle);
        return Math.abs(angle)<arc*0.5f;
    }
    //已知两个角度和与之对应的权重，算出它们的加权平均角度。
    public static float middleAngle(float ang1, float weight1, float ang2, float weaght2, boolean small)
    {
        // Result is ang1 − (ang1−ang2)·w1/(w1+w2): 0 and 90 with weights 1 and 3 give 22.5. With
        // small set and a difference above 180, the result flips 180 to take the shorter way
        // round: 170 and -170 at equal weights give 0, then 180.
        float angleDiff = ang1 - ang2;
        float weightRatio = weight1 / (weight1 + weaght2);
        float result=normalize(ang1 - angleDiff * weightRatio);
        if(small&&Math.abs(angleDiff)>180)return normalize(result+180);
        return result;
    }
    public static String getSirOrLady(final PersonAPI person)
    {
        // Picks a random localized word by gender and returns an empty string for any other
        // gender. getSirOrSister and getMissOrMr follow the same pattern with other text keys.
        if(person.getGender()== FullName.Gender.MALE)return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Sir",false);
        else if(person.getGender()== FullName.Gender.FEMALE)return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Lady",false);
        return "";
    }
    public static String getSirOrSister(final PersonAPI person)
    {
        if(person.getGender()== FullName.Gender.MALE)return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Sir",false);
        else if(person.getGender()== FullName.Gender.FEMALE)return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Sister",false);
        return "";
    }
    public static String getMissOrMr(final PersonAPI person)
    {
        if(person.getGender()== FullName.Gender.MALE)return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Mr",false);
        else if(person.getGender()== FullName.Gender.FEMALE)return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Miss",false);
        return "";
    }
    public static boolean isReallyPhased(final ShipAPI ship){
        // Phased ships count unless their hull is tagged "module_no_status_bar". Unphased ships
        // also count when their collision class is NONE.
        if(ship.isPhased())return !ship.getHullSpec().hasTag("module_no_status_bar");
        if(ship.getCollisionClass()== CollisionClass.NONE)return true;
        return false;
    }
    public static String getFactionIDFromShip(CombatEngineAPI engine, ShipAPI ship)
    {
        String Factionid=null;
        // Modules resolve to their station. Null is returned if the ship, member, fleet data or
        // faction is missing. Ships in the player fleet get "player", the id tryGetItemInCombat
        // checks for the disposable pool; others get their fleet's faction id.
        if(ship!=null&&ship.getParentStation()!=null)ship=ship.getParentStation();
        if(ship==null||ship.getFleetMember()==null||ship.getFleetMember().getFleetData()==null||
                ship.getFleetMember().getFleetData().getFleet().getFaction()==null) return null;
        if(Global.getSector()!=null&&Global.getSector().getPlayerFleet()!=null&&Global.getSector().getPlayerFleet().getMembersWithFightersCopy().contains(ship.getFleetMember()))
        {
            Factionid="player";
        }
        else
        {
            Factionid=ship.getFleetMember().getFleetData().getFleet().getFaction().getId();
        }
        return Factionid;
    }
    public static CTBCombatDataPlugin.CTBRepairShipChecker getArmorRepairChecker()
    {
        // Lazily created once and stored in the plugin's CTB combat data, so later calls share the
        // same checker.
        if(getCombatDataPlugin().getCTBCombatData().containsKey("CTBRepairShipChecker"))
        {
            return (CTBCombatDataPlugin.CTBRepairShipChecker) getCombatDataPlugin().getCTBCombatData().get("CTBRepairShipChecker");
        }
        CTBCombatDataPlugin.CTBRepairShipChecker checker=new CTBCombatDataPlugin.CTBRepairShipChecker();
        getCombatDataPlugin().addCTBCombatData("CTBRepairShipChecker",checker);
        return checker;
    }
    public static float getDistance(final CombatEntityAPI entity1,final CombatEntityAPI entity2,boolean ignoreCollisionRaids)
    {
        Vector2f v1=entity1.getLocation();
        Vector2f v2=entity2.getLocation();
        // Without ignoring radii this is edge-to-edge distance, clamped at 0 when the entities
        // overlap. Centers 500 apart with radii 100 and 150 give 250; centers 200 apart give 0.
        float dist=Misc.getDistance(v1,v2);
        if(!ignoreCollisionRaids)
        {
            dist-=entity1.getCollisionRadius();
            dist-=entity2.getCollisionRadius();
        }
        return Math.max(0,dist);
    }
    public static float getDistance(final Vector2f v1,final CombatEntityAPI entity2,boolean ignoreCollisionRaids)
    {
        // Argument-order wrapper: only entity2's radius is subtracted.
        return getDistance(entity2,v1,ignoreCollisionRaids);
    }
    public static float getDistance(final CombatEntityAPI entity1,final Vector2f v2,boolean ignoreCollisionRaids)
    {
        Vector2f v1=entity1.getLocation();
        float dist=Misc.getDistance(v1,v2);
        if(!ignoreCollisionRaids)
            dist-=entity1.getCollisionRadius();
        return Math.max(0,dist);
    }
    public static float getDistanceSquared(final Vector2f loc1,final Vector2f loc2)
    {
        // Squared distance for comparisons; the callers here square their ranges to match.
        float dx=loc1.getX()-loc2.getX();
        float dy=loc1.getY()-loc2.getY();
        return dx*dx+dy*dy;
    }
    /**获取抛射物的拦截位置。
     * @param interceptSpeed 拦截者的速度
     * @param location 拦截者的位置
     * @param targetLocation 目标的位置
     * @param targetVelocity 目标的速度
     * @param MoreAccuracy 额外迭代的次数，小于0时按0处理*/
    public static Vector2f getInterceptTargetLocSimple(final float interceptSpeed, final Vector2f location, final Vector2f targetLocation, final Vector2f targetVelocity, int MoreAccuracy)
    {
        // A speed of zero or less returns targetLocation itself. Otherwise it alternates
        // predicting the target's position and recomputing travel time, MoreAccuracy+1 times, then
        // averages the last two times. Origin at speed 100 against a target at (1000,0) moving
        // (0,100) gives t=10, then 14.14, average 12.07, aim point (1000,1207).
        if(interceptSpeed<=0)return targetLocation;
        float dist=Misc.getDistance(location, targetLocation);
        float t= dist/interceptSpeed;
        if(MoreAccuracy<0)MoreAccuracy=0;
        float t2=t;
        for(int i=0;i<MoreAccuracy+1;++i)
        {
            Vector2f newLoc=new Vector2f(targetLocation.getX()+t2*targetVelocity.getX(),
                    targetLocation.getY()+t2*targetVelocity.getY());
            dist=Misc.getDistance(location,newLoc);
            t=t2;
            t2=dist/interceptSpeed;
        }
        // 取最后两次迭代时间的平均值
        t=(t+t2)*0.5f;
        return new Vector2f(targetLocation.getX()+t*targetVelocity.getX(), targetLocation.getY()+t*targetVelocity.getY());
    }
    public static void renderCircle(Vector2f location, float radius, float alphaMulti,int segments,Color color,float width)
    {
        if(location==null)return;
        float x=location.x;
        float y=location.y;
        float startRad=(float)Math.toRadians(0);
        float endRad=(float)Math.toRadians(360);
        float spanRad = Misc.normalizeAngle(endRad - startRad);
        float anglePerSegment = spanRad / segments;
        // Draws relative to location after a translate, so the caller's current GL matrix must
        // already map world coordinates.
        glPushMatrix();
        glTranslatef(x, y, 0);
        glRotatef(0, 0f, 0f, 1f);
        glDisable(GL_TEXTURE_2D);
        glEnable(GL_LINE_WIDTH);
        glBlendFunc(770, 771);
        glColor4ub((byte)color.getRed(),
                (byte)color.getGreen(),
                (byte)color.getBlue(),
                (byte)(color.getAlpha() * alphaMulti));
        glLineWidth(width);
        glBegin(GL_LINE_STRIP);
        for (float i=0;i<segments + 1;i += 1f){
            boolean last = i == segments;
            // On the final pass i is reset to 0, so the closing vertex is exactly the first one
            // rather than a float approximation at 2π, and the loop then breaks.
            if (last)i = 0f;

            float theta = anglePerSegment * i;
            float cos = (float)Math.cos(theta);
            float sin = (float)Math.sin(theta);

            float m1 = 1f;
            float x1 = cos * radius * m1;
            float y1 = sin * radius * m1;
            glVertex2f(x1, y1);
            if (last)break;
        }
        glEnd();
        glPopMatrix();
    }
    private void strangeRender(ShipAPI ship,Color color,SpriteAPI sprite,float textureOffset,float EFFECT_DISTANCE)
    {
        // Draws a textured ring around the ship from radius 1 to EFFECT_DISTANCE with repeating
        // texture wrap. The V coordinate scrolls with textureOffset and wraps modulo 1: segment 16
        // of 32 with an offset of 0.7 gives 1.2, then 0.2.
        float segments=32f;
        float thickness=300f;
        float x=ship.getLocation().x;
        float y=ship.getLocation().y;
        float startRad=(float)Math.toRadians(0);
        float endRad=(float)Math.toRadians(360);
        float spanRad = Misc.normalizeAngle(endRad - startRad);
        float anglePerSegment = spanRad / segments;
        glPushMatrix();
        glTranslatef(x, y, 0);
        glRotatef(0, 0f, 0f, 1f);
        glEnable(GL_TEXTURE_2D);
        sprite.bindTexture();
        glTexParameteri(GL_TEXTURE_2D, 10242, 10497);
        glTexParameteri(GL_TEXTURE_2D, 10243, 10497);
        glEnable(GL_BLEND);
        glBlendFunc(770, 1);
        float alphaMult = 1;
        glColor4ub((byte)color.getRed(),
                (byte)color.getGreen(),
                (byte)color.getBlue(),
                (byte)(color.getAlpha() * alphaMult));
        float progress=textureOffset;
        glBegin(GL_QUAD_STRIP);
        for (float i=0;i<segments + 1f;i += 1f){
            boolean last = i == segments;
            if (last)i = 0f;

            float theta = anglePerSegment * i;
            float cos = (float)Math.cos(theta);
            float sin = (float)Math.sin(theta);

            float x1 = cos * 1;
            float y1 = sin * 1;
            float x2 = cos * EFFECT_DISTANCE;
            float y2 = sin * EFFECT_DISTANCE;
            float texU1 = 0;
            float texU2 = 1;
            float texV = i / segments+progress;
            texV %= 1;
            glTexCoord2f(texU1, texV);
            glVertex2f(x1, y1);

            glTexCoord2f(texU2, texV);
            glVertex2f(x2, y2);
            if (last)break;
        }
        glEnd();
        glPopMatrix();
    }
    public static void renderRingWithTexture(float x,float y, float coreRadius,float thickness,int segments,SpriteAPI sprite,float textScroll,Color color){
        float startRad=(float)Math.toRadians(0);
        float endRad=(float)Math.toRadians(360);
        float spanRad = Misc.normalizeAngle(endRad - startRad);
        float anglePerSegment = spanRad / segments;
        // Wraps the scroll into [0,1]: 2.3 becomes 0.3 and -0.4 becomes 0.6, while exactly 1 stays
        // 1 because the loop needs a value above 1.
        while (textScroll > 1f) {
            textScroll -= 1f;
        }
        while (textScroll < 0f) {
            textScroll += 1f;
        }
        glPushMatrix();
        glTranslatef(x, y, 0);
        glRotatef(0, 0f, 0f, 1f);
        glEnable(GL_TEXTURE_2D);
        sprite.bindTexture();
        glEnable(GL_BLEND);
        glBlendFunc(770, 1);
        glBlendFunc(770, 771);
        float alphaMult = 1f;
        glColor4ub((byte)color.getRed(),
                (byte)color.getGreen(),
                (byte)color.getBlue(),
                (byte)(color.getAlpha() * alphaMult));
        float texX=0f;
        float incr = 1f / (float) (segments);
        glBegin(GL_QUAD_STRIP);
        // thickness serves as the outer radius, not a width. U runs 0 to 1 around the ring, and V
        // spans 0.05 to 0.95 of the texture shifted by the scroll.
        for (float i = 0;i<segments + 1;i += 1f) {
            boolean last = i == segments;
            if (last)i = 0f;
            float theta = anglePerSegment * i;
            float cos = (float)Math.cos(theta);
            float sin = (float)Math.sin(theta);
            float x1 = cos * coreRadius;
            float y1 = sin * coreRadius;
            float x2 = cos * thickness;
            float y2 = sin * thickness;
            float texV1 = 0.05f + textScroll;
            float texV2 = 0.95f + textScroll;
            float texU = i / segments;
            glTexCoord2f(texU, texV1);
            glVertex2f(x1, y1);
            glTexCoord2f(texU, texV2);
            glVertex2f(x2, y2);
            texX += incr;
            if (last)break;
        }
        glEnd();
        glPopMatrix();
    }
    public static void renderLine(Vector2f start,Vector2f end,float alphaMulti,Color color,float width)
    {
        // Does nothing if either end is null. It translates to start and draws the line relative
        // to it.
        if(start==null||end==null)return;
        float x=start.x;
        float y=start.y;
        glPushMatrix();
        glTranslatef(x, y, 0);
        glRotatef(0, 0f, 0f, 1f);
        glDisable(GL_TEXTURE_2D);
        glEnable(GL_LINE_WIDTH);
        glBlendFunc(770, 771);
        glColor4ub((byte)color.getRed(),
                (byte)color.getGreen(),
                (byte)color.getBlue(),
                (byte)(color.getAlpha() * alphaMulti));
        glLineWidth(width);
        glBegin(GL_LINE_STRIP);
        glVertex2f(0,0);
        glVertex2f(end.x-start.x,end.y-start.y);
        glEnd();
        glPopMatrix();
    }
    public static void renderFan(Vector2f location, float radius, float alphaMulti,int segments,Color color,float startAngle,float endAngle)
    {
        // Filled triangle fan centred on location, stepping from startAngle by anglePerSegment;
        // the centre vertex comes first.
        if(location==null)return;
        float x=location.x;
        float y=location.y;
        float startRad=(float)Math.toRadians(normalize(startAngle));
        float endRad=(float)Math.toRadians(normalizeAngle(endAngle));
        float spanRad = Misc.normalizeAngle(endRad - startRad);
        float anglePerSegment = spanRad / segments;
        glPushMatrix();
        glTranslatef(x, y, 0);
        glRotatef(0, 0f, 0f, 1f);
        glDisable(GL_TEXTURE_2D);
        glEnable(GL_BLEND);
        glBlendFunc(770, 771);
        glColor4ub((byte)color.getRed(),
                (byte)color.getGreen(),
                (byte)color.getBlue(),
                (byte)(color.getAlpha() * alphaMulti));
        glBegin(GL_TRIANGLE_FAN);
        glVertex2f(0,0);
        for (float i=0;i<segments + 1;i += 1f){
            boolean last = i == segments;
            if (last)i = 0f;

            float theta = startRad + anglePerSegment * i;
            float cos = (float)Math.cos(theta);
            float sin = (float)Math.sin(theta);

            float m1 = 1f;
            float x1 = cos * radius * m1;
            float y1 = sin * radius * m1;

            glVertex2f(x1, y1);
            if (last)break;
        }
        glEnd();
        glPopMatrix();
    }
    ///绘制弧
    public static void drawArc(ViewportAPI viewport,Color color, float alpha, float angle, Vector2f loc, float radius, float aimAngle, float aimAngleTop, float x, float y, float thickness) {
        // Replaces the projection with an orthographic view of the viewport's world area, then
        // draws Math.round(angle) vertices one degree apart from aimAngleTop on a circle around
        // loc. Every vertex is shifted by (x,y) rotated by aimAngle−90, and both matrices are
        // popped afterwards.
        glMatrixMode(GL_PROJECTION);

        glPushMatrix();
        glLoadIdentity();
        glOrtho(viewport.getLLX(), viewport.getLLX() + viewport.getVisibleWidth(), viewport.getLLY(), viewport.getLLY() + viewport.getVisibleHeight(), -1, 1);
        glMatrixMode(GL_MODELVIEW);

        glPushMatrix();
        glLoadIdentity();

        glDisable(GL_TEXTURE_2D);
        glEnable(GL_LINE_SMOOTH);
        glHint(GL_LINE_SMOOTH_HINT, GL_NICEST);

        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        glTranslatef(0.01f, 0.01f, 0f);

        glLineWidth(thickness);
        glColor4ub((byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue(), (byte) Math.max(0, Math.min(255, Math.round(alpha * 255))));

        glBegin(GL_LINE_STRIP);
        for (int i = 0; i < Math.round(angle); i++) {
            glVertex2f(loc.x + (radius * (float) Math.cos(Math.toRadians(aimAngleTop + i)) + x * (float) Math.cos(Math.toRadians(aimAngle - 90)) - y * (float) Math.sin(Math.toRadians(aimAngle - 90))), loc.y + (radius * (float) Math.sin(Math.toRadians(aimAngleTop + i)) + x * (float) Math.sin(Math.toRadians(aimAngle - 90)) + y * (float) Math.cos(Math.toRadians(aimAngle - 90))));
        }
        glEnd();
        glPopMatrix();
        glMatrixMode(GL_PROJECTION);
        glPopMatrix();
        glMatrixMode(GL_MODELVIEW);
    }

    /**绘制mask
     */
    public static void renderMask(ViewportAPI viewport,SpriteAPI spriteA,Vector2f maskLocation,SpriteAPI spriteB,Vector2f location)
    {
        // First pass writes stencil 1 wherever spriteA's quad rasterizes, with colour and depth
        // writes off. Second pass draws spriteB only where the stencil equals 1. The stencil is
        // not cleared here, so 1 values left from earlier draws also let spriteB through.
        glPushMatrix();
        glEnable(GL_STENCIL_TEST);
        glStencilFunc(GL_ALWAYS, 1, 255);
        glStencilOp(GL_REPLACE, GL_REPLACE, GL_REPLACE);
        glColorMask(false, false, false, false);
        glDepthMask(false);
        drawTexture(spriteA,maskLocation);
        glStencilFunc(GL_EQUAL, 1, 255);
        glStencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
        glColorMask(true, true, true, true);
        glDepthMask(true);
        drawTexture(spriteB,location);
        glDisable(GL_STENCIL_TEST);
        glPopMatrix();
    }
    private static void drawTexture(SpriteAPI sprite,Vector2f location)
    {
        // Draws the sprite's full texture as a quad of its width and height centred on location,
        // with linear filtering and clamping. Afterwards texturing is unbound and disabled, which
        // later draws must re-enable.
        int textureId = sprite.getTextureId();
        float x=location.x;
        float y=location.y;
        float width=sprite.getWidth(),height=sprite.getHeight();
        // 启用纹理
        glEnable(GL_TEXTURE_2D);

        // 绑定纹理
        glBindTexture(GL_TEXTURE_2D, textureId);

        // 设置纹理参数
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP);

        // 计算顶点坐标
        float left = x - width / 2;
        float right = x + width / 2;
        float bottom = y - height / 2;
        float top = y + height / 2;

        float[] vertices = new float[]{
                left, bottom,
                right, bottom,
                right, top,
                left, top
        };

        float[] texCoords = new float[]{
                0, 0,
                1, 0,
                1, 1,
                0, 1
        };

        glBegin(GL_QUADS);
        for (int i = 0; i < 4; i++) {
            glTexCoord2f(texCoords[i * 2], texCoords[i * 2 + 1]);
            glVertex2f(vertices[i * 2], vertices[i * 2 + 1]);
        }
        glEnd();

        // 恢复默认状态
        glBindTexture(GL_TEXTURE_2D, 0);
        glDisable(GL_TEXTURE_2D);
    }
    public static int genCombatDataID(){
        int i;
        // The first id is 0, then 1, 2 and so on. The counter lives in getCustomData's store, so
        // it starts again at 0 with a fresh store.
        if(getCustomData().containsKey("CTBCombatDataID")){
            i=(int) getCustomData().get("CTBCombatDataID");
            i++;
        }else i=0;
        getCustomData().put("CTBCombatDataID",i);
        return i;
    }

    public static void setQueenBeeToScorpion(ShipAPI QB,ShipAPI scorpion){
        // The link is stored only when both ships exist and are alive.
        if(scorpion==null||!scorpion.isAlive()||QB==null||!QB.isAlive())return;
        scorpion.setCustomData("CTBScorpionMother",QB);
    }
    public static ShipAPI getQueenBeeFromScorpion(ShipAPI scorpion){
        // Returns the scorpion itself when no link is stored, or null when passed null.
        if(scorpion==null||!scorpion.getCustomData().containsKey("CTBScorpionMother"))return scorpion;
        return (ShipAPI)scorpion.getCustomData().get("CTBScorpionMother");
    }
    public static boolean isInRefit(ShipAPI ship){
        // Every condition must hold: original owner -1, game state not COMBAT, an engine present,
        // not a simulation, and no combat UI.
        if(ship.getOriginalOwner()!=-1)return false;
        if(Global.getCurrentState()== GameState.COMBAT)return false;
        CombatEngineAPI engine=Global.getCombatEngine();
        if(engine==null)return false;
        if(engine.isSimulation())return false;
        if(engine.getCombatUI()!=null)return false;
        return true;
    }
    ///开发模式下输出战役消息，并记录日志
    public static void addCampaignMessageInDev(String text,String log){
        // The "DEV：" message shows only in dev mode, but the log line is written whenever log is
        // non-null.
        if(Global.getSettings().isDevMode()) {
            text = "DEV："+text;
            Global.getSector().getCampaignUI().addMessage(text);
        }
        if(log!=null)
        Global.getLogger(CjyToolClass.class).info(log);
    }
    public static void addDevText(String t,TextPanelAPI text){
        // The text is always logged, but the "DEV：" prefix is added only in dev mode, so the
        // logged text differs between modes.
        if(Global.getSettings().isDevMode()) {
            t = "DEV："+t;
            if(text!=null)
                text.addPara(t);
        }
        Global.getLogger(CjyToolClass.class).info(t);
    }
    public static String getString(JSONObject csv, String key, Logger log)
    {
        // A missing key or conversion error is logged when log is given, and an empty string is
        // returned.
        try
        {
            return csv.getString(key);
        }
        catch (JSONException ex)
        {
            if(log!=null)
            log.error("ERROR loading String :"+key);
        }
        return "";
    }
    public static boolean getBoolean(JSONObject csv, String key,boolean def,Logger log)
    {
        String string=getString(csv,key,log);
        // A value starting with t/T gives true and one starting with f/F gives false. Any other
        // non-empty value, such as "1", returns def without logging, and an empty value returns
        // def with a log line.
        if(string!=null&&!string.isEmpty())
        {
            if(string.startsWith("t")||string.startsWith("T")){
                return true;}
            else
            if(string.startsWith("f")||string.startsWith("F")){
                return false;}
        }
        else if(log!=null)
        {
            log.error("ERROR loading Boolean :"+key+" Use default value: "+def);
        }
        return def;
    }
    public static float getFloat(JSONObject csv, String key,float def,Logger log){
        String string=getString(csv,key,log);
        // The key is read as a string first, so a missing key falls back to def before any number
        // parsing. A non-numeric value is logged and also gives def.
        if(string!=null&&!string.isEmpty())
        {
            try {
                return (float) csv.getDouble(key);
            }
            catch (JSONException ex)
            {
                if(log!=null)
                log.error("ERROR loading Float :"+key+" Use default value: "+def);
            }
        }
        return def;
    }
    public static Set<String> getStringSet(JSONObject csv, String key,Logger log)
    {
        // The cast holds because the HashSet passed in is the same object returned.
        return (Set<String>) getStringSet(csv,key,log,new HashSet<String>());
    }
    public static Collection<String> getStringSet(JSONObject csv, String key,Logger log,Collection<String> set)
    {
        // Splits on commas, trims spaces only (not tabs) and skips empty parts: " a, b,,c " adds
        // a, b and c to the given collection.
        String string=getString(csv,key,log);
        if(string!=null&&!string.isEmpty())
        {
            String[] parts = string.split(",");
            for (String s : parts) {
                while (s.startsWith(" ")) s = s.substring(1);
                while (s.endsWith(" ")) s = s.substring(0, s.length() - 1);
                if (!s.isEmpty()) set.add(s);
            }
        }
        return set;
    }
    public static Color getColor(JSONObject csv, String key,Color Def,Logger log)
    {
        Color color=Def;
        String string=getString(csv,key,log);
        // Three parts give an opaque colour and four include alpha: "255, 128,0" gives
        // (255,128,0,255). Any other count keeps Def, and a non-integer part throws
        // NumberFormatException out of this method.
        if(!string.isEmpty())
        {
            String[] parts = string.split(",");
            for (int i = 0; i < parts.length; i++) {
                String s = parts[i];
                while (s.startsWith(" ")) {
                    s = s.substring(1);
                }
                while (s.endsWith(" ")) {
                    s = s.substring(0, s.length() - 1);
                }
                parts[i] = s;
            }
            if (parts.length==3)
            {
                color=new Color(Integer.parseInt(parts[0])
                        ,Integer.parseInt(parts[1])
                        ,Integer.parseInt(parts[2])
                        ,255);
            }
            else if(parts.length==4)
            {
                color=new Color(Integer.parseInt(parts[0])
                        ,Integer.parseInt(parts[1])
                        ,Integer.parseInt(parts[2])
                        ,Integer.parseInt(parts[3]));
            }
        }
        return color;
    }
    public static boolean isTargetSpecialShieldOn(ShipAPI target) {
        // The shield-module hull mod or the active "CTBBlockShieldSYS" system always counts. The
        // HSI and Templars checks run only when CTBModPlugin.ignoreModDefence is false.
        if(target.getVariant().hasHullMod("CTBShieldModuleMod")  //护盾模块
                ||(target.getPhaseCloak()!=null&&target.getPhaseCloak().getId().equals("CTBBlockShieldSYS")&&target.getPhaseCloak().isActive()))return true;  //格挡护盾系统
        if(!CTBModPlugin.ignoreModDefence) {
            if (CjyToolClass_HSI.isHSIShieldEnable(target))   //全息护盾
                return true;
            if (CjyToolClass_Templars.isLatticeShieldEnable(target))
                return true;
        }
        return false;
    }
    public static boolean isTargetShieldOnAndInArc(ShipAPI target, Vector2f location,float minArc) {
        // The ship's own shield counts only when it is on and location lies within max(minArc,
        // active arc) of its facing. Otherwise the special shield check decides, which ignores
        // location.
        if(target.getShield() != null&&target.getShield().isOn()) { //检测自带护盾
            if(isInArc(target.getShieldCenterEvenIfNoShield(),location,target.getShield().getFacing(),Math.max(minArc,target.getShield().getActiveArc()),0,0))
                return true;
        }
        return isTargetSpecialShieldOn(target);
    }
    public static String getTrueHullId(String hullId)
    {
        // Strips the "_default_D" suffix: "foo_default_D" gives "foo", and any other id is
        // returned unchanged.
        String SS="_default_D";
        if(hullId.endsWith(SS)){
            return hullId.substring(0,hullId.length()-SS.length());
        }
        return hullId;
    }
    public static String getTrueHullId(ShipAPI ship)
    {
        return getTrueHullId(ship.getHullSpec().getHullId());
    }
    public static String getTrueHullId(FleetMemberAPI member)
    {
        return getTrueHullId(member.getHullId());
    }
    public static ShipHullSpecAPI cloneHullSpec(final ShipHullSpecAPI originalSpec) {
        // Calls the runtime class's clone() through a method handle. Any failure, whether the
        // method is missing, inaccessible or throws, returns null.
        try {
            // 使用MethodHandles.Lookup获取适当的权限
            MethodHandles.Lookup lookup = MethodHandles.lookup();

            // 获取克隆HullSpec所需的类
            Class<?> hullSpecClass = originalSpec.getClass();

            // 获取克隆方法
            MethodHandle cloneMethod = lookup.findVirtual(hullSpecClass, "clone", MethodType.methodType(Object.class));

            // 调用克隆方法并返回克隆后的对象
            return (ShipHullSpecAPI) cloneMethod.invoke(originalSpec);
        } catch (Throwable t) {
            return null;
        }
    }

    public static int getTotalSize(CampaignFleetAPI fleet) {
        float num = 0;
        // Sums Misc.getSizeNum over every member's hull size and truncates the total to an int.
        for(FleetMemberAPI member : fleet.getFleetData().getMembersListCopy())
        {
            num+= Misc.getSizeNum(member.getHullSpec().getHullSize());
        }
        return (int)num;
    }

    public static Vector2f rotateVectorToAngle(Vector2f vector, float angle, Vector2f desc) {
        // The angle is normalized first. Exact angles 0, 90, 180 and 270 return new unit vectors,
        // ignoring the length and desc. Other angles write a vector of the original length into
        // desc, or into a copy when desc is null: (3,4) at 45 degrees gives about (3.54,3.54).
        angle = Misc.normalizeAngle(angle);
        float length = vector.length();
        if(angle==0)return new Vector2f(1,0);
        if(angle==90)return new Vector2f(0,1);
        if(angle==180)return new Vector2f(-1,0);
        if(angle==270)return new Vector2f(0,-1);
        float rad = (float) Math.toRadians(angle);
        if(desc==null)desc=new Vector2f(vector);
        desc.x = (float) Math.cos(rad) * length;
        desc.y = (float) Math.sin(rad) * length;
        return desc;
    }

    public static Color interpolateColor(Color from, Color to, float progress) {
        // Each channel, alpha included, is interpolated linearly, rounded and clamped to 0–255, so
        // a progress outside [0,1] still yields a valid colour. Black to white at 0.5 gives 128.
        float red = from.getRed() + (to.getRed() - from.getRed()) * progress;
        float green = from.getGreen() + (to.getGreen() - from.getGreen()) * progress;
        float blue = from.getBlue() + (to.getBlue() - from.getBlue()) * progress;
        float alpha = from.getAlpha() + (to.getAlpha() - from.getAlpha()) * progress;

        red=Math.max(0, Math.min(255, Math.round(red)));
        green=Math.max(0, Math.min(255, Math.round(green)));
        blue=Math.max(0, Math.min(255, Math.round(blue)));
        alpha=Math.max(0, Math.min(255, Math.round(alpha)));

        return new Color((int) red, (int) green, (int) blue, (int) alpha);
    }
}
