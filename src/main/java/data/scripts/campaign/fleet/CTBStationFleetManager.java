/*
 * Spawns and tracks defence fleets around a source entity, on top of SourceBasedFleetManager,
 * which decides when spawnFleet runs. Each spawn rolls a point value between minPts and maxPts and
 * raises it by a bonus from totalLost. It picks a patrol size from that value and builds a fleet
 * from remnant doctrine; when the source belongs to ctb_rebel, the fleet also gets chosen ctb
 * variants, a custom commander and loot. Every spawned fleet stores the source id in memory, so
 * reportFleetDespawnedToListener can count battle losses into totalLost, and once that count is
 * positive the inner provider offers a hyperspace encounter point at the source. advance registers
 * that provider lazily because it is transient.
 */
package data.scripts.campaign.fleet;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.enc.EncounterManager;
import com.fs.starfarer.api.impl.campaign.enc.EncounterPoint;
import com.fs.starfarer.api.impl.campaign.enc.EncounterPointProvider;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.fleets.SourceBasedFleetManager;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantAssignmentAI;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Sources are expected to sit inside a star system, since every spawned fleet gets a
 * RemnantAssignmentAI built by casting the source's containing location to StarSystemAPI.
 */
public class CTBStationFleetManager extends SourceBasedFleetManager {

    /**
     * Inclusive range of the base point roll, before the loss bonus is added and before the
     * scaling by 8.
     */
    protected int minPts;
    protected int maxPts;

    /**
     * Number of this manager's own fleets destroyed in battle. It is not transient, so it survives
     * saves and keeps raising later spawns and enabling the encounter point.
     */
    protected int totalLost;
    
    /** 有舰队被击毁后在超空间提供遭遇点 */
    protected transient CTBSystemEPGenerator epGen; // transient so it doesn't get saved and is reinstantiated
    /**
     * Being a non-static inner class, it reads the outer totalLost and source at call time, so the
     * answer follows the current loss count without being re-registered.
     */
    public class CTBSystemEPGenerator implements EncounterPointProvider {

        @Override
        public List<EncounterPoint> generateEncounterPoints(LocationAPI where) {
            // 只在超空间生成遭遇点
            if (!where.isHyperspace())
                return null;

            // Nothing is offered until at least one fleet from this source has been lost in
            // battle.
            if (totalLost <= 0 || source == null) return null;

            // The id comes from the source id, so repeated calls for the same source give the same
            // point id, placed at the source's hyperspace position.
            String id = "ep_" + source.getId();
            EncounterPoint ep = new EncounterPoint(id, where, source.getLocationInHyperspace(), EncounterManager.EP_TYPE_OUTSIDE_SYSTEM);
            ep.custom = this;
            List<EncounterPoint> result = new ArrayList<>();
            result.add(ep);
            return result;
        }
    }
    
    /**
     * minPts must not exceed maxPts, because the spawn roll uses maxPts - minPts + 1 as the bound
     * for Random.nextInt, which throws when the bound is not positive.
     */
    public CTBStationFleetManager(SectorEntityToken source, float thresholdLY, int minFleets, int maxFleets, float respawnDelay, int minPts, int maxPts) {
        super(source, thresholdLY, minFleets, maxFleets, respawnDelay);
        this.minPts = minPts;
        this.maxPts = maxPts;
    }

    @Override
    protected CampaignFleetAPI spawnFleet() {
        if (source == null) return null;

        // 前期ctb派系crew的守舰
        if(source.getFaction().getId().equals("remnant") && !CTBRebelBaseManager.getInstance().getSleep()){
            // The faction change stays on the source, so later spawns skip this block and go
            // straight into the ctb_rebel branches below. Relations are set in both directions so
            // that remnant and ctb_rebel stay cooperative either way round.
            source.setFaction("ctb_rebel");
            Global.getSector().getFaction("remnant").setRelationship("ctb_rebel", RepLevel.COOPERATIVE);
            Global.getSector().getFaction("ctb_rebel").setRelationship("remnant",RepLevel.COOPERATIVE);
        }

        Random random = new Random();
        
        // Uniform roll from minPts to maxPts inclusive.
        int combatPoints = minPts + random.nextInt(maxPts - minPts + 1);

        int bonus = totalLost * 4;
        // Each loss adds 4 points, capped at maxPts. Example with minPts 4, maxPts 10, a roll of 6
        // and 3 losses: the bonus of 12 is capped to 10, giving 16.
        if (bonus > maxPts) bonus = maxPts;

        combatPoints += bonus;

        // Size is chosen on the unscaled value: above 8 is medium and above 16 is large, so the
        // example total of 16 stays patrolMedium.
        String type = "patrolSmall";
        if (combatPoints > 8) type = "patrolMedium";
        if (combatPoints > 16) type = "patrolLarge";

        // Scaling happens after the size choice, so the thresholds above never see the scaled
        // number; the example 16 becomes 128 combat points.
        combatPoints *= 8;

        // Generation always uses the remnant doctrine at full quality, whatever the source's
        // faction; the faction is replaced at the end of the method.
        FleetParamsV3 params = new FleetParamsV3(
                source.getMarket(),
                source.getLocationInHyperspace(),
                "remnant",
                1f, // qualityOverride
                type,
                combatPoints, // combatPts
                0f, // freighterPts 
                0f, // tankerPts
                0f, // transportPts
                0f, // linerPts
                0f, // utilityPts
                0f // qualityMod
        );
        // Shares one Random between the factory and the later facing roll.
        params.random = random;

        if(source.getFaction().getId().equals("ctb_rebel")){
            WeightedRandomPicker<String> picker = new WeightedRandomPicker<String>(random);
            // Counts down from the unscaled total, not the scaled value. The picker always holds
            // entries here, and pick() does not remove them, so one variant is added per unscaled
            // combat point.
            int add = combatPoints / 8;

            List<String> addShip = new ArrayList<>();
            // Each size has its own weight table. Larger sizes weight Release variants more
            // heavily, and the old-core variants join the table only when the plugin flag is set.
            if(type.equals("patrolLarge")){
                picker.add("ctb_gaecof_auto_Standard",3f);
                picker.add("ctb_gaecof_auto_Release",3f);
                picker.add("ctb_gaecof2_auto_Standard",3f);
                picker.add("ctb_gaecof2_auto_Release",3f);
                picker.add("ctb_bexhed_auto_Standard",5f);
                picker.add("ctb_bexhed_auto_Release",5f);
                picker.add("ctb_bexhed2_auto_Standard",5f);
                picker.add("ctb_bexhed2_auto_Release",5f);

                if(CTBModPlugin.useOldEnergyCoreShip){
                    picker.add("ctb_bexhed2_auto_old_Standard",5f);
                    picker.add("ctb_bexhed_auto_old_Standard",5f);
                    picker.add("ctb_gaecof2_auto_old_Standard",5f);
                    picker.add("ctb_gaecof_auto_old_Standard",5f);
                    picker.add("ctb_bexhed2_auto_old_Release",5f);
                    picker.add("ctb_bexhed_auto_old_Release",5f);
                    picker.add("ctb_gaecof2_auto_old_Release",5f);
                    picker.add("ctb_gaecof_auto_old_Release",5f);
                }

                // Math.random() above 0.8 gives the Release variant about one time in five;
                // otherwise the Standard one is used.
                if(Math.random() > 0.8){
                    addShip.add("ctb_aecaps_auto_Release");
                }
                else {
                    addShip.add("ctb_aecaps_auto_Standard");
                }
            }
            else if(type.equals("patrolMedium")){
                picker.add("ctb_gaecof_auto_Standard",5f);
                picker.add("ctb_gaecof_auto_Release",2f);
                picker.add("ctb_bexhed_auto_Standard",5f);
                picker.add("ctb_bexhed_auto_Release",2f);
                picker.add("ctb_gaecof2_auto_Standard",5f);
                picker.add("ctb_gaecof2_auto_Release",2f);

                picker.add("ctb_bexhed2_auto_Standard",5f);
                picker.add("ctb_bexhed2_auto_Release",2f);

                if(CTBModPlugin.useOldEnergyCoreShip){
                    picker.add("ctb_bexhed2_auto_old_Standard",5f);
                    picker.add("ctb_bexhed_auto_old_Standard",5f);
                    picker.add("ctb_gaecof2_auto_old_Standard",5f);
                    picker.add("ctb_gaecof_auto_old_Standard",5f);
                    picker.add("ctb_bexhed2_auto_old_Release",2f);
                    picker.add("ctb_bexhed_auto_old_Release",2f);
                    picker.add("ctb_gaecof2_auto_old_Release",2f);
                    picker.add("ctb_gaecof_auto_old_Release",2f);
                }

                // Medium and small fleets always get one fixed Release ship before the weighted
                // picks.
                addShip.add("ctb_bexhed_auto_Release");
            }
            else {
                picker.add("ctb_gaecof_auto_Standard",10f);
                picker.add("ctb_gaecof_auto_Release",3f);
                picker.add("ctb_bexhed_auto_Standard",5f);
                picker.add("ctb_bexhed_auto_Release",1f);
                picker.add("ctb_gaecof2_auto_Standard",10f);
                picker.add("ctb_gaecof2_auto_Release",3f);

                picker.add("ctb_bexhed2_auto_Standard",5f);
                picker.add("ctb_bexhed2_auto_Release",1f);

                if(CTBModPlugin.useOldEnergyCoreShip){
                    picker.add("ctb_bexhed2_auto_old_Standard",3f);
                    picker.add("ctb_bexhed_auto_old_Standard",3f);
                    picker.add("ctb_gaecof2_auto_old_Standard",10f);
                    picker.add("ctb_gaecof_auto_old_Standard",10f);
                    picker.add("ctb_bexhed2_auto_old_Release",1f);
                    picker.add("ctb_bexhed_auto_old_Release",1f);
                    picker.add("ctb_gaecof2_auto_old_Release",3f);
                    picker.add("ctb_gaecof_auto_old_Release",3f);
                }

                addShip.add("ctb_gaecof_auto_Release");
            }

            while (!picker.isEmpty() && add > 0) {
                addShip.add(picker.pick());
                add--;
            }

            // The fixed ship plus the weighted picks reach the factory through params.addShips.
            params.addShips = addShip;
        }

        params.blockFallback = true;
        
        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
        
        // A null or empty result returns before anything is added to the location.
        if (fleet == null || fleet.isEmpty()) return null;

        LocationAPI location = source.getContainingLocation();
        // The fleet is added to the location before the remnant properties, position and facing
        // are set on it.
        location.addEntity(fleet);

        RemnantSeededFleetManager.initRemnantFleetProperties(random, fleet, false);
        fleet.setLocation(source.getLocation().x, source.getLocation().y);
        fleet.setFacing(random.nextFloat() * 360f);
        
        // The ClassCastException risk lies here if the source is not in a star system; the AI is
        // tied to this source.
        fleet.addScript(new RemnantAssignmentAI(fleet, (StarSystemAPI) source.getContainingLocation(), source));

        // This tag is what lets reportFleetDespawnedToListener credit a battle loss to this
        // manager.
        fleet.getMemoryWithoutUpdate().set("$sourceId", source.getId());

        if (source.getFaction().getId().equals("ctb_rebel")){
            fleet.getMemoryWithoutUpdate().set("$CTB_Payment", true);
            // The same created person is both the fleet commander and the flagship's captain.
            PersonAPI wyvernCap = CTBRebelBaseIntel.creatCap();
            fleet.setCommander(wyvernCap);
            fleet.getFlagship().setCaptain(wyvernCap);

            // A boolean memory flag on that person chooses which of the two data items drops. The
            // drop amount comes from CjyToolClass.getTotalSize for this fleet.
            if(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_CanBuyDamagedData"))
                fleet.addDropRandom("ctb_damaged_data",CjyToolClass.getTotalSize(fleet));
            else
                fleet.addDropRandom("ctb_damaged_data_temp",CjyToolClass.getTotalSize(fleet));
        }

        // Runs last, so the remnant-built fleet ends up under the source's current faction, which
        // is ctb_rebel after the switch above.
        fleet.setFaction(source.getFaction().getId(),true);//设置船船派系
        
        return fleet;
    }

    /**
     * Alternative spawn path. The faction switch is triggered by a memory flag rather than the
     * rebel manager state. Rebel fleets are assembled member by member instead of by the factory,
     * they are spawned through the star system, and no loot is added.
     */
    protected CampaignFleetAPI spawnFleetV2() {
        if (source == null) return null;

        // 根据quuen的设置
        if(source.getFaction().getId().equals("remnant") && CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanUpgradeQueenBee")){
            source.setFaction("ctb_rebel");
            Global.getSector().getFaction("remnant").setRelationship("ctb_rebel", RepLevel.COOPERATIVE);
            Global.getSector().getFaction("ctb_rebel").setRelationship("remnant",RepLevel.COOPERATIVE);
        }

        Random random = new Random();

        // Rolls and sizes points exactly as spawnFleet does, including the loss bonus cap and the
        // scaling by 8.
        int combatPoints = minPts + random.nextInt(maxPts - minPts + 1);

        int bonus = totalLost * 4;
        if (bonus > maxPts) bonus = maxPts;

        combatPoints += bonus;

        String type = "patrolSmall";
        if (combatPoints > 8) type = "patrolMedium";
        if (combatPoints > 16) type = "patrolLarge";

        combatPoints *= 8;

        FleetParamsV3 params = new FleetParamsV3(
                source.getMarket(),
                source.getLocationInHyperspace(),
                "remnant",
                1f, // qualityOverride
                type,
                combatPoints, // combatPts
                0f, // freighterPts
                0f, // tankerPts
                0f, // transportPts
                0f, // linerPts
                0f, // utilityPts
                0f // qualityMod
        );
        params.random = random;

        params.blockFallback = true;

        CampaignFleetAPI fleet;

        if(source.getFaction().getId().equals("ctb_rebel")){
            // In this branch params is never passed to the factory; only the faction id and type
            // are used to make an empty fleet that addMember fills.
            fleet = FleetFactoryV3.createEmptyFleet("ctb_rebel", type, null);

            WeightedRandomPicker<String> picker = new WeightedRandomPicker<String>(random);
            // Unlike spawnFleet, the counter here starts from the scaled value.
            int add = combatPoints;

            if(type.equals("patrolLarge")){
                picker.add("ctb_gaecof_auto_Standard",3f);
                picker.add("ctb_gaecof_auto_Release",3f);
                picker.add("ctb_gaecof2_auto_Standard",3f);
                picker.add("ctb_gaecof2_auto_Release",3f);
                picker.add("ctb_bexhed_auto_Standard",5f);
                picker.add("ctb_bexhed_auto_Release",5f);
                picker.add("ctb_bexhed2_auto_Standard",5f);
                picker.add("ctb_bexhed2_auto_Release",5f);

                if(CTBModPlugin.useOldEnergyCoreShip){
                    picker.add("ctb_bexhed2_auto_old_Standard",5f);
                    picker.add("ctb_bexhed_auto_old_Standard",5f);
                    picker.add("ctb_gaecof2_auto_old_Standard",5f);
                    picker.add("ctb_gaecof_auto_old_Standard",5f);
                    picker.add("ctb_bexhed2_auto_old_Release",5f);
                    picker.add("ctb_bexhed_auto_old_Release",5f);
                    picker.add("ctb_gaecof2_auto_old_Release",5f);
                    picker.add("ctb_gaecof_auto_old_Release",5f);
                }

                String variant;
                if(Math.random() > 0.8){
                    variant = "ctb_aecaps_auto_Release";
                }
                else {
                    variant = "ctb_aecaps_auto_Standard";
                }

                // Only large fleets mark a flagship explicitly, using the aecaps ship.
                addMember(fleet,variant,true);
            }
            else if(type.equals("patrolMedium")){
                picker.add("ctb_gaecof_auto_Standard",5f);
                picker.add("ctb_gaecof_auto_Release",2f);
                picker.add("ctb_bexhed_auto_Standard",5f);
                picker.add("ctb_bexhed_auto_Release",2f);
                picker.add("ctb_gaecof2_auto_Standard",5f);
                picker.add("ctb_gaecof2_auto_Release",2f);

                picker.add("ctb_bexhed2_auto_Standard",5f);
                picker.add("ctb_bexhed2_auto_Release",2f);

                if(CTBModPlugin.useOldEnergyCoreShip){
                    picker.add("ctb_bexhed2_auto_old_Standard",5f);
                    picker.add("ctb_bexhed_auto_old_Standard",5f);
                    picker.add("ctb_gaecof2_auto_old_Standard",5f);
                    picker.add("ctb_gaecof_auto_old_Standard",5f);
                    picker.add("ctb_bexhed2_auto_old_Release",2f);
                    picker.add("ctb_bexhed_auto_old_Release",2f);
                    picker.add("ctb_gaecof2_auto_old_Release",2f);
                    picker.add("ctb_gaecof_auto_old_Release",2f);
                }

                addMember(fleet,"ctb_bexhed_auto_Release",false);
            }
            else {
                picker.add("ctb_gaecof_auto_Standard",10f);
                picker.add("ctb_gaecof_auto_Release",3f);
                picker.add("ctb_bexhed_auto_Standard",5f);
                picker.add("ctb_bexhed_auto_Release",1f);
                picker.add("ctb_gaecof2_auto_Standard",10f);
                picker.add("ctb_gaecof2_auto_Release",3f);

                picker.add("ctb_bexhed2_auto_Standard",5f);
                picker.add("ctb_bexhed2_auto_Release",1f);

                if(CTBModPlugin.useOldEnergyCoreShip){
                    picker.add("ctb_bexhed2_auto_old_Standard",3f);
                    picker.add("ctb_bexhed_auto_old_Standard",3f);
                    picker.add("ctb_gaecof2_auto_old_Standard",10f);
                    picker.add("ctb_gaecof_auto_old_Standard",10f);
                    picker.add("ctb_bexhed2_auto_old_Release",1f);
                    picker.add("ctb_bexhed_auto_old_Release",1f);
                    picker.add("ctb_gaecof2_auto_old_Release",3f);
                    picker.add("ctb_gaecof_auto_old_Release",3f);
                }

                addMember(fleet,"ctb_gaecof_auto_Release",false);
            }

            while (!picker.isEmpty() && add > 0) {
                addMember(fleet,picker.pick(),false);
                add--;
            }
        }
        else {
            // Sources that are not ctb_rebel get a normal factory fleet from the remnant params.
            fleet = FleetFactoryV3.createFleet(params);
        }

        if (fleet == null || fleet.isEmpty()) return null;

        // Spawned at zero offset from the source through the source's star system, rather than by
        // adding it to the containing location.
        source.getStarSystem().spawnFleet(source, 0f, 0f, fleet);

        RemnantSeededFleetManager.initRemnantFleetProperties(random, fleet, false);
        // The position is set again after initialising remnant properties, pinning the fleet onto
        // the source.
        fleet.setLocation(source.getLocation().x, source.getLocation().y);
        fleet.setFacing(random.nextFloat() * 360f);

        fleet.addScript(new RemnantAssignmentAI(fleet, (StarSystemAPI) source.getContainingLocation(), source));

        fleet.getMemoryWithoutUpdate().set("$sourceId", source.getId());

        // Rebel fleets get the payment flag and the custom commander, but no drop table.
        if (source.getFaction().getId().equals("ctb_rebel")){
            fleet.getMemoryWithoutUpdate().set("$CTB_Payment", true);
            PersonAPI wyvernCap = CTBRebelBaseIntel.creatCap();
            fleet.setCommander(wyvernCap);
            fleet.getFlagship().setCaptain(wyvernCap);
        }

        fleet.setFaction(source.getFaction().getId(),true);//设置船船派系

        return fleet;
    }

    /**
     * Empty or null variant ids are skipped silently. Each call creates one ship member, and the
     * flagship is replaced only when isFlagship is true.
     */
    private void addMember(CampaignFleetAPI fleet,String variant,boolean isFlagship) {
        if(variant == null || variant.isEmpty()) return;

        FleetMemberAPI tmpFleetMember = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant);
        fleet.getFleetData().addFleetMember(tmpFleetMember);
        if(isFlagship) {
            fleet.getFleetData().setFlagship(tmpFleetMember);
        }
    }
    /**
     * Builds a female person from the ctb_trader faction, with a fixed portrait sprite from the
     * intel category, a fixed name, and unknown post and rank.
     */
    private PersonAPI creatFakeAlrina(){
        PersonAPI cap = Global.getSector().getFaction("ctb_trader").createRandomPerson(FullName.Gender.FEMALE);
        cap.setPortraitSprite(Global.getSettings().getSpriteName("intel","CTB_QBChara"));
        cap.setName(new FullName("A■■■","A(C)-018", FullName.Gender.FEMALE));
        cap.setPostId(Ranks.POST_UNKNOWN);
        cap.setRankId(Ranks.UNKNOWN);

        return cap;
    }

    /**
     * Java serialization calls this after loading. Returning this keeps the same object, while the
     * transient fields start at their defaults and are rebuilt in advance.
     */
    protected Object readResolve() {
        return this;
    }

    /**
     * Transient, so it reads false again after a load, and the first advance call registers a
     * fresh provider.
     */
    protected transient boolean addedListener = false;
    @Override
    public void advance(float amount) {
        if (!addedListener) {
            epGen = new CTBSystemEPGenerator();
            // Registered as a transient listener, matching the transient epGen field, so it is not
            // kept in the save and is added again on each load.
            Global.getSector().getListenerManager().addListener(epGen, true);
            addedListener = true;
        }

        super.advance(amount);
    }
    
    @Override
    public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
        super.reportFleetDespawnedToListener(fleet, reason, param);
        
        // Only battle destruction counts. The fleet's $sourceId must match this source, so fleets
        // from other managers reported here do not raise totalLost.
        if (reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE) {
            String sid = fleet.getMemoryWithoutUpdate().getString("$sourceId");
            if (sid != null && source != null && sid.equals(source.getId())) {
                totalLost++;
            }
        }
    }
    
    /**
     * Read access to the persistent loss count that drives the spawn bonus and the encounter
     * point.
     */
    public int getTotalLost() {
        return totalLost;
    }
    
    
}
