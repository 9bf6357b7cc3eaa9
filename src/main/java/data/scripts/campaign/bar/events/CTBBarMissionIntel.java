/*
 * Campaign intel for a bar mission that fills a star system with mission objects and then tracks a
 * single mission target. The constructor walks the spawner list from CTBBountyData and dispatches
 * each entry to a wreck, box or fleet spawner, using a temporary anchor entity as the reference
 * point. Any spawned object flagged as the main target becomes missiondata's target and sets the
 * target system. The object lists that drive spawning are built by the static *Param helpers,
 * whose index layout must match the reads in the spawners. Each advance watches the target, a
 * shared event flag keyed by tag, and the guard fleet, and ends the intel once the target is gone.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.ids.Entities;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.SalvageSpecialAssigner;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CTBBarMissionIntel extends BaseIntelPlugin
{

    /**
     * Set only when the main target is a fleet, so that the fleet's death also clears the mission
     * target in advanceImpl.
     */
    private boolean isbounty = false;
    /**
     * Key under which this mission's true/false state is stored in the
     * "$CTB_Bar_Mission_Event_Data" event data.
     */
    private final String tag;
    /**
     * Shared mission state: spawners, target, guard fleet, names, icon and tags. The names list is
     * read at indexes 0 to 3, so it needs at least four entries.
     */
    private final CTBBountyData missiondata;

    /**
     * Spawning happens here in the constructor, so the target and target system are set before any
     * UI method reads them.
     */
    public CTBBarMissionIntel(StarSystemAPI system, String tag, CTBBountyData data)
    {
        super();

        this.tag = tag;
        this.missiondata = data;

        // With a null spawner list nothing is spawned, but the event flag is still set and the
        // target, if one already exists, is still marked important.
        List<CTBObjSpawnActionData> spawners = data.getSpawners();
        //生成任务实体
        if (spawners != null)
        {
            //生成任务目标的主锚点
            WeightedRandomPicker<PlanetAPI> picker = new WeightedRandomPicker<>();
            // Requires at least one planet in the system that is not a star, because the picked
            // planet is used without a null check.
            for (PlanetAPI p : system.getPlanets()) if (p != null && !p.isStar()) picker.add(p);
            PlanetAPI anc = picker.pick();
            // A small cache orbits the picked planet at its radius plus 300 to 800 units; for a
            // planet of radius 200 with Math.random 0.5, that gives 200 + 300 + 250 = 750.
            SectorEntityToken anchor = BaseThemeGenerator.addSalvageEntity(anc.getContainingLocation(), "supply_cache_small", "neutral");
            anchor.setCircularOrbitPointingDown(anc, 0, anc.getRadius() + 300f + 500f * (float) Math.random(), 120f);

            for (CTBObjSpawnActionData spawner : spawners)
            {//依次遍历所有参数化列表，执行生成对应的星际实体

                // Spawn types other than the three handled here are skipped without error.
                if (spawner == null) continue;
                if (spawner.getSpawnType() == CTBObjSpawnActionData.SpawnActionType.Derelict_Ship)
                    spawnDerelictShip(system, spawner.getParams(), anchor);
                else if (spawner.getSpawnType() == CTBObjSpawnActionData.SpawnActionType.CargoBox) addBox(system, spawner.getParams());
                else if (spawner.getSpawnType() == CTBObjSpawnActionData.SpawnActionType.Fleet)
                    spawnMissionFleet(system, spawner.getParams(), anchor);
            }

            // The anchor serves only as the reference point while spawning and is taken out of the
            // system afterwards.
            system.removeEntity(anchor);
        }
        // Marks the mission as active. advanceImpl reads this flag, and once it is stored as false
        // the target is dropped.
        CjyToolClass.setEventData(tag, true, "$CTB_Bar_Mission_Event_Data");
        //避免任务目标消失
        if (missiondata.getMissionTarget() != null) Misc.makeImportant(missiondata.getMissionTarget(), "org");
    }

    /**
     * The order matters: a target cleared in one advance makes the next advance set the flag false
     * and end the intel after one day.
     */
    @Override
    protected void advanceImpl(float amount)
    {
        //如果目标丧失
        if (missiondata.getMissionTarget() == null)
        {
            CjyToolClass.setEventData(tag, false, "$CTB_Bar_Mission_Event_Data");
            endAfterDelay(1f);
        }
        else if ((missiondata.getMissionTarget() instanceof CampaignFleetAPI && !missiondata.getMissionTarget().isAlive()) || (CjyToolClass.getEventData(tag, "$CTB_Bar_Mission_Event_Data") != null && !(boolean) CjyToolClass.getEventData(tag, "$CTB_Bar_Mission_Event_Data")))
        {
            missiondata.setMissionTarget(null);
        }
        // Everything below concerns the guard fleet only.
        if (missiondata.getMissionFleet() == null) return;
        // The fleet shows the target faction only while it is in the player's current location and
        // reverts to neutral elsewhere, switching only when its faction actually differs.
        if (missiondata.getMissionFleet().isInCurrentLocation() && !missiondata.getMissionFleet().getFaction().getId().equals(missiondata.getTargetFaction()))
            missiondata.getMissionFleet().setFaction(missiondata.getTargetFaction(), true);
        else if (!missiondata.getMissionFleet().isInCurrentLocation() && !missiondata.getMissionFleet().getFaction().getId().equals("neutral"))
            missiondata.getMissionFleet().setFaction("neutral", true);
        if (!missiondata.getMissionFleet().isAlive())
        {
            // A dead bounty fleet is the target itself, so the target is cleared as well as the
            // fleet.
            if (isbounty) missiondata.setMissionTarget(null);
            missiondata.setMissionFleet(null);
        }
    }

    @Override
    protected void notifyEnded()
    {
        super.notifyEnded();
        // Takes this intel off the sector's script list, since it also runs as a sector script.
        Global.getSector().removeScript(this);
    }

    /**
     * Layout: [number of wrecks, [variantId, condition, orbitRadius, recoverable, isMainTarget,
     * dropData, tag]]. spawnDerelictShip reads these exact indexes with casts.
     */
    public static List<Object> DerelictShipParam(int number, String variantId, ShipRecoverySpecial.ShipCondition condition, float orbitRadius, boolean recoverable, boolean isMainTarget, SalvageEntityGenDataSpec.DropData dropData, String tag)
    {
        List<Object> param_ = new ArrayList<>();
        param_.add(variantId);
        param_.add(condition);
        param_.add(orbitRadius);
        param_.add(recoverable);
        param_.add(isMainTarget);
        param_.add(dropData);
        param_.add(tag);

        List<Object> param = new ArrayList<>();
        param.add(number);
        param.add(param_);
        return param;
    }

    /**
     * A target that already exists replaces the anchor as the spawn focus.
     */
    protected void spawnDerelictShip(StarSystemAPI system, List<Object> params, SectorEntityToken anchor)
    {
        if (missiondata.getMissionTarget() != null) anchor = missiondata.getMissionTarget();
        int max = (int) params.get(0);
        List<Object> param_ = (List<Object>) params.get(1);

        SalvageEntityGenDataSpec.DropData dropdata = null;
        if (param_.get(5) != null) dropdata = (SalvageEntityGenDataSpec.DropData) param_.get(5);

        // The focus is re-read on each pass, so when isMainTarget is true, each later wreck orbits
        // the wreck that most recently became the target, forming a chain.
        for (int i = 0; i < max; i++)
            addDerelict(system, missiondata.getMissionTarget(), (String) param_.get(0), (ShipRecoverySpecial.ShipCondition) param_.get(1), (float) param_.get(2), (boolean) param_.get(3), dropdata, (boolean) param_.get(4), (String) param_.get(6), anchor, false);
    }

    /**
     * Layout: [fleet size, fleet points, dropData, isMainTarget, flagship variant id or a string
     * containing "none", memory key or "none"].
     */
    public static List<Object> MissionFleetParam(String fleetSize, int fleetpts, SalvageEntityGenDataSpec.DropData dropData, boolean isMainTarget, String flagShipVariantId, String MemoryKey)
    {
        List<Object> param = new ArrayList<>();
        param.add(fleetSize);
        param.add(fleetpts);
        param.add(dropData);
        param.add(isMainTarget);
        param.add(flagShipVariantId);
        param.add(MemoryKey);
        return param;
    }

    protected void spawnMissionFleet(StarSystemAPI system, List<Object> params, SectorEntityToken anchor)
    {//悬空舰队也有SalvageEntityGenDataSpec.DropData
        if (system == null) return;
        String size = (String) params.get(0);
        int ships = (int) params.get(1);
        if (missiondata.getMissionTarget() != null) anchor = missiondata.getMissionTarget();

        // Quality override 0.8, the size string as fleet type, and the point value as combat
        // points; all other point kinds are zero.
        FleetParamsV3 param = new FleetParamsV3(null, null, missiondata.getTargetFaction(), 0.8f, size, ships, 0, 0, 0, 0, 0, 0);

        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(param);
        // The fleet is recorded as the mission fleet before spawning, so advanceImpl starts
        // handling its faction and death on the next tick.
        missiondata.setMissionFleet(fleet);
        // Copies the faction's "fightToTheLast" custom setting into the fleet's memory.
        if (Global.getSector().getFaction(missiondata.getTargetFaction()).getCustomBoolean("fightToTheLast"))
            fleet.getMemoryWithoutUpdate().set("$core_fightToTheLast", true);
        // The fleet appears at the anchor, which is the current target if one exists, or else the
        // temporary cache.
        system.spawnFleet(anchor, 0, 0, fleet);
        // The guard script receives the target as it stands now, before this fleet may itself
        // become the target further down.
        fleet.addScript(new CTBGuardOBJFleetAI(fleet, missiondata.getMissionTarget()));
        // The same drop data goes into both the random drops and the value drops.
        if (params.get(2) != null && params.get(2) instanceof SalvageEntityGenDataSpec.DropData)
        {
            fleet.getDropRandom().add((SalvageEntityGenDataSpec.DropData) params.get(2));
            fleet.getDropValue().add((SalvageEntityGenDataSpec.DropData) params.get(2));
        }

        // Any variant id containing "none" leaves the generated flagship in place.
        if (params.get(4) != null && !((String) params.get(4)).contains("none"))
        {//以指定变体替换旗舰，并转移原舰长
            FleetMemberAPI Member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, (String) params.get(4));
            Member.getRepairTracker().setCrashMothballed(false);
            Member.getRepairTracker().setMothballed(false);
            Member.getRepairTracker().setCR(0.7f);

            // The new ship is given the owner of the existing flagship before it joins the fleet.
            Member.setOwner(fleet.getFlagship().getOwner());
            fleet.getFleetData().addFleetMember(Member);

            // The captain moves from the old flagship to the new ship, and the old ship stays in
            // the fleet as a regular member.
            PersonAPI cap = fleet.getFlagship().getCaptain();
            fleet.getFlagship().setCaptain(null);
            if (cap != null) Member.setCaptain(cap);
            fleet.getFlagship().setFlagship(false);
            Member.setFlagship(true);
        }
        boolean isMainTarget = (boolean) params.get(3);
        if (isMainTarget)
        {
            missiondata.setMissionTarget(fleet);
            missiondata.setTargetSystem(system);
            isbounty = true;
        }

        // The memory key is set true in both the updating memory and the raw memory.
        if (params.get(5) != null && !((String) params.get(5)).contentEquals("none"))
        {
            fleet.getMemory().set((String) params.get(5), Boolean.TRUE);
            fleet.getMemoryWithoutUpdate().set((String) params.get(5), Boolean.TRUE);
        }
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode)
    {
        //对应标题
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle()
    {//对应小标题
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height)
    {//对应正文内容
        // Names index 2 holds the body text.
        info.addPara(missiondata.getNames().get(2), 3);
        addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode)
    {
        // Spacing is 10 inside the description and 3 in the intel list.
        float Pad = 3f;
        if (mode == ListInfoMode.IN_DESC)
        {
            Pad = 10f;
        }
        getBulletColorForMode(mode);
        bullet(info);
        boolean isUpdate = getListInfoParam() != null;
        // Depends on the target system being set, which happens only when some spawned object was
        // flagged as the main target.
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Goto", false) + missiondata.getTargetSystem().getName() + missiondata.getNames().get(3), Pad);
        unindent(info);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map)
    {
        Set<String> tags = super.getIntelTags(map);
        // Null entries among the mission's tags are skipped.
        for (String tag : missiondata.getIntelTags()) if (tag != null) tags.add(tag);
        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map)
    {
        List<ArrowData> arrows = new ArrayList<>();
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        // One arrow points from the player fleet to the centre of the target system.
        ArrowData arrow = new ArrowData(playerFleet, missiondata.getTargetSystem().getCenter());
        arrow.color = getFactionForUIColors().getBaseUIColor();
        arrows.add(arrow);
        return arrows;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map)
    {
        // Returns null once the target has been cleared.
        return missiondata.getMissionTarget();
    }

    @Override
    public String getIcon()
    {
        return missiondata.getIcon();
    }

    /**
     * Names index 1 is the title while ending or ended; index 0 is the title otherwise.
     */
    @Override
    public String getName()
    {
        if (isEnded() || isEnding())
        {
            return missiondata.getNames().get(1);
        }
        return missiondata.getNames().get(0);
    }

    /**
     * Does nothing if the variant id or the target is null.
     */
    public void genDerelictAroundTarget(String variantId, SectorEntityToken target, boolean recoverable, boolean canNotSalvage, SalvageEntityGenDataSpec.DropData dropData)
    {
        if (variantId == null || target == null) return;
        // The wreck is WRECKED, orbits the target at 50 to 250 units (with Math.random 0.5 that is
        // 150), is never the main target, and carries no tag.
        addDerelict(target.getStarSystem(), target, variantId, ShipRecoverySpecial.ShipCondition.WRECKED, (float) Math.random() * 200f + 50f, recoverable, dropData, false, null, target, canNotSalvage);
    }

    /**
     * With a null focus the wreck orbits the anchor; its angle is random in [0,360).
     */
    protected void addDerelict(StarSystemAPI system, SectorEntityToken focus, String variantId, ShipRecoverySpecial.ShipCondition condition, float orbitRadius, boolean recoverable, SalvageEntityGenDataSpec.DropData dropData, boolean isMaintarget, String tag, SectorEntityToken anchor, boolean canNotSalvage)
    {
        DerelictShipEntityPlugin.DerelictShipData params = new DerelictShipEntityPlugin.DerelictShipData(new ShipRecoverySpecial.PerShipData(variantId, condition), false);

        SectorEntityToken ship = BaseThemeGenerator.addSalvageEntity(system, Entities.WRECK, Factions.NEUTRAL, params);
        // "$canNotSalvage" is written to the wreck's memory only when requested.
        if (canNotSalvage) ship.getMemory().set("$canNotSalvage", true);
        ship.setDiscoverable(true);
        // A 999-day period leaves the wreck almost stationary around its focus.
        float orbitDays = 999f;

        if (focus == null) focus = anchor;
        ship.setCircularOrbit(focus, (float) Math.random() * 360f, orbitRadius, orbitDays);

        // Each main-target wreck replaces any earlier target.
        if (isMaintarget)
        {
            missiondata.setMissionTarget(ship);
            missiondata.setTargetSystem(system);
        }
        if (tag != null && !tag.contentEquals("none"))
        {
            ship.getMemory().set(tag, Boolean.TRUE);
            ship.getMemoryWithoutUpdate().set(tag, Boolean.TRUE);
        }
        if (dropData != null) ship.addDropRandom(dropData);
        // A recoverable wreck gets a ship recovery salvage special attached.
        if (recoverable)
        {
            SalvageSpecialAssigner.ShipRecoverySpecialCreator creator = new SalvageSpecialAssigner.ShipRecoverySpecialCreator(null, 0, 0, false, null, null);
            Misc.setSalvageSpecial(ship, creator.createSpecial(ship, null));
        }
    }

    /**
     * Creates a generated debris field in the anchor's location, orbiting the anchor at radius 0
     * so that it stays centred on it.
     */
    public static SectorEntityToken addTargetDebrisField(SectorEntityToken anchor)
    {
        DebrisFieldTerrainPlugin.DebrisFieldParams dp = new DebrisFieldTerrainPlugin.DebrisFieldParams(400f, 0.8f, 600f, 30f);
        dp.source = DebrisFieldTerrainPlugin.DebrisFieldSource.GEN;
        SectorEntityToken DEBRIS = Misc.addDebrisField(anchor.getContainingLocation(), dp, new Random());
        DEBRIS.setCircularOrbit(anchor, 0, 0, 300f);
        return DEBRIS;
    }

    /**
     * Layout: [entity type id, dropData, isMainTarget, tag or "none"]. The flagship variant id
     * argument is not stored.
     */
    public static List<Object> BoxParam(String boxid, SalvageEntityGenDataSpec.DropData dropData, boolean isMainTarget, String flagShipVariantId, String tag)
    {
        List<Object> param = new ArrayList<>();
        param.add(boxid);
        param.add(dropData);
        param.add(isMainTarget);
        param.add(tag);
        return param;
    }

    protected SectorEntityToken addBox(StarSystemAPI system, List<Object> params)
    {
        // With no entity type, nothing is created and null is returned.
        if (params.get(0) == null) return null;

        String type = (String) params.get(0);

        // The box is placed at a hidden location chosen using a random value in [120,1120), with a
        // fresh Random on each call.
        SectorEntityToken curr = BaseThemeGenerator.addEntity(new Random(), system, BaseThemeGenerator.pickHiddenLocation(new Random(), system, (float) (120 + Math.random() * 1000), null), type, "neutral").entity;

        // Drop data is added as value drops here, not as random drops.
        if (params.get(1) != null) curr.addDropValue((SalvageEntityGenDataSpec.DropData) params.get(1));

        boolean isMainTarget = (boolean) params.get(2);
        if (isMainTarget)
        {
            missiondata.setMissionTarget(curr);
            missiondata.setTargetSystem(system);
        }
        if (params.get(3) != null && !((String) params.get(3)).contentEquals("none"))
        {
            curr.getMemory().set((String) params.get(3), Boolean.TRUE);
            curr.getMemoryWithoutUpdate().set((String) params.get(3), Boolean.TRUE);
        }
        return curr;
    }
}
