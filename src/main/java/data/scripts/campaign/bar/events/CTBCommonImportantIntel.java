/*
 * Keeps a sector intel entry alive until one of several end conditions is met, and can spawn a
 * mission fleet that it watches. The constructor records the clock time and sets the trigger flag
 * in sector memory. advanceImpl ends the intel when the day limit passes or that flag is cleared,
 * and reacts once when the watched fleet is gone. Title, name and description text come from a
 * CTBIntelStringCreator, while tags, arrows, map location and icon come from constructor
 * arguments. Call addMissionFleet after construction to attach a fleet.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.List;
import java.util.Random;
import java.util.Set;

public class CTBCommonImportantIntel extends BaseIntelPlugin {
    /**
     * Clock timestamp taken at construction; advanceImpl measures elapsed days from it.
     */
    private long timestamps;
    /**
     * Lifetime in days; zero or negative turns off timed expiry.
     */
    private float removeDelay;
    private final String triggerKey;
    private final CTBIntelStringCreator SmallDescriptionCreator;
    private final Set<String> IntelTags;
    private final List<IntelInfoPlugin.ArrowData> ArrowData;
    private SectorEntityToken MapLocation;
    private final String Icon;

    /**
     * Setting triggerKey to true here is what keeps the intel alive, so other code ends it by
     * clearing or falsifying that sector memory key.
     */
    public CTBCommonImportantIntel(float daysToRemove, CTBIntelStringCreator SmallDescriptionCreator, Set<String> IntelTags, List<IntelInfoPlugin.ArrowData> ArrowData, SectorEntityToken MapLocation, String Icon, String triggerKey) {
        this.timestamps = Global.getSector().getClock().getTimestamp();
        this.removeDelay = daysToRemove;
        this.SmallDescriptionCreator = SmallDescriptionCreator;
        this.IntelTags = IntelTags;
        this.ArrowData = ArrowData;
        this.MapLocation = MapLocation;
        this.Icon = Icon;
        this.triggerKey = triggerKey;
        if (triggerKey != null) {
            Global.getSector().getMemoryWithoutUpdate().set(triggerKey, true);
        }

    }

    protected void advanceImpl(float amount) {
        // Example: with daysToRemove 30, the intel ends on the first frame after more than 30 days
        // have passed.
        if (this.removeDelay > 0.0F && Global.getSector().getClock().getElapsedDaysSince(this.timestamps) > (double) this.removeDelay) {
            this.endImmediately();
        }

        // getBoolean is false for a missing key too, so a removed key also ends the intel.
        if (this.triggerKey != null && !Global.getSector().getMemoryWithoutUpdate().getBoolean(this.triggerKey)) {
            this.endImmediately();
        }

        // The fleet counts as lost when none was spawned, when it is despawning, or when its
        // flagship is no longer the member recorded at spawn time (for example, after it was
        // destroyed).
        if (this.fleet == null || this.flagship != null && this.fleet.getFlagship() != this.flagship || this.fleet.isDespawning()) {
            if (this.endIntelIfNoFleet) {
                this.endAfterDelay(this.noFleetEndDelay);
                // Cleared so the delayed end is scheduled only once, not again on every later
                // frame.
                this.endIntelIfNoFleet = false;
            }

            if (this.noFleetMemoryKey != null) {
                Global.getSector().getMemoryWithoutUpdate().set(this.noFleetMemoryKey, true);
                // Nulled after one write so the flag is set only once.
                this.noFleetMemoryKey = null;
            }
        }
    }

    /**
     * Ending with a delay also despawns the mission fleet, including when advanceImpl calls this
     * after the fleet is lost.
     */
    public void endAfterDelay(float days) {
        super.endAfterDelay(days);
        this.despawnFleet();
    }

    protected void notifyEnded() {
        super.notifyEnded();
        // Also takes this intel off the sector's script list, so advance stops being called once
        // it ends.
        Global.getSector().removeScript(this);
    }

    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        info.addPara(this.getName(), this.getTitleColor(mode), 0.0F);
        this.addBulletPoints(info, mode);
    }

    public String getSmallDescriptionTitle() {
        return this.SmallDescriptionCreator.getTitle();
    }

    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        this.SmallDescriptionCreator.createSmallDescription(info, width, height);
        this.addBulletPoints(info, IntelInfoPlugin.ListInfoMode.IN_DESC);
    }

    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        // IntelTags must not be null, because addAll throws on a null collection.
        tags.addAll(this.IntelTags);
        return tags;
    }

    public List<IntelInfoPlugin.ArrowData> getArrowData(SectorMapAPI map) {
        return this.ArrowData;
    }

    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return this.MapLocation;
    }

    public String getIcon() {
        return this.Icon;
    }

    public String getName() {
        // The creator gets true once the intel is ending or has ended, so it can return a
        // different name.
        return this.SmallDescriptionCreator.getName(this.isEnded() || this.isEnding());
    }

    /**
     * Fleet state, filled by addMissionFleet and read by advanceImpl.
     */
    private CampaignFleetAPI fleet = null;
    private boolean endIntelIfNoFleet = false;
    private float noFleetEndDelay = 0.0F;
    private String noFleetMemoryKey = null;
    /**
     * Flagship recorded at spawn time; a different flagship later means the original was lost.
     */
    private FleetMemberAPI flagship = null;

    public CampaignFleetAPI getFleet() {
        return this.fleet;
    }

    public void despawnFleet() {
        if (this.fleet != null) {
            this.fleet.despawn();
        }

    }

    /**
     * If no fleet is created (null system), fleet stays null, so the next advanceImpl treats it as
     * lost straight away.
     */
    public void addMissionFleet(StarSystemAPI system, List<Object> params, SectorEntityToken anchor, String faction, float shipQuality, boolean endIfDestroyed, float endDelay, String noFleetMemoryKey) {
        this.fleet = this.creatMissionFleet(system, params, anchor, faction, shipQuality);
        this.endIntelIfNoFleet = endIfDestroyed;
        this.noFleetEndDelay = endDelay;
        this.noFleetMemoryKey = noFleetMemoryKey;
        // Taken after creatMissionFleet so that it records the replacement flagship when a variant
        // was given.
        this.flagship = this.fleet != null ? this.fleet.getFlagship() : null;
    }

    // params: 0 fleet type, 1 combat points, 2 optional drop data, 3 boolean flag,
    // 4 flagship variant id or "none", 5 fleet memory flag key or "none"
    protected CampaignFleetAPI creatMissionFleet(StarSystemAPI system, List<Object> params, SectorEntityToken anchor, String faction, float shipQuality) {
        if (system == null) {
            return null;
        } else {
            // The casts throw ClassCastException if params entries have the wrong types; index 1
            // must be an Integer, not another number type.
            String size = (String) params.get(0);
            int combatpts = (Integer) params.get(1);
            FleetParamsV3 param = new FleetParamsV3(null, null, faction, shipQuality, size, (float) combatpts, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            CampaignFleetAPI fleet = FleetFactoryV3.createFleet(param);
            // Spawns at the anchor with zero offset, so the fleet appears on the anchor entity.
            system.spawnFleet(anchor, 0.0F, 0.0F, fleet);
            if (faction.equals("remnant")) {
                RemnantSeededFleetManager.initRemnantFleetProperties(new Random(), fleet, false);
            }

            // The same drop entry goes into both the random and the guaranteed drop lists.
            if (params.get(2) != null && params.get(2) instanceof SalvageEntityGenDataSpec.DropData) {
                fleet.getDropRandom().add((SalvageEntityGenDataSpec.DropData) params.get(2));
                fleet.getDropValue().add((SalvageEntityGenDataSpec.DropData) params.get(2));
            }

            FleetMemberAPI Member;
            // Any id that contains "none", not only the exact string, skips the custom flagship.
            if (params.get(4) != null && !((String) params.get(4)).contains("none")) {
                Member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, (String) params.get(4));
                Member.getRepairTracker().setCrashMothballed(false);
                Member.getRepairTracker().setMothballed(false);
                Member.getRepairTracker().setCR(0.7F);
                // The new member takes the current flagship's owner, so it fights on the fleet's
                // side.
                Member.setOwner(fleet.getFlagship().getOwner());
                fleet.getFleetData().addFleetMember(Member);
                // The generated flagship's captain moves to the new member, and the old ship is
                // left without one.
                PersonAPI cap = fleet.getFlagship().getCaptain();
                fleet.getFlagship().setCaptain((PersonAPI) null);
                if (cap != null) {
                    Member.setCaptain(cap);
                }

                fleet.getFlagship().setFlagship(false);
                Member.setFlagship(true);
                // Sorting after the flagship swap reorders the fleet members with the new flagship
                // set.
                fleet.getFleetData().sort();
            }

            ((Boolean) params.get(3)).booleanValue();
            // Unlike index 4, this needs an exact "none" to skip.
            if (params.get(5) != null && !((String) params.get(5)).contentEquals("none")) {
                // The flag is written through both memory accessors, so it is present whether or
                // not the fleet memory is updated first.
                fleet.getMemory().set((String) params.get(5), true);
                fleet.getMemoryWithoutUpdate().set((String) params.get(5), true);
            }

            return fleet;
        }
    }

    /**
     * Supplies all displayed text; getName gets whether the intel has ended.
     */
    public interface CTBIntelStringCreator {
        void createSmallDescription(TooltipMakerAPI info, float width, float height);

        String getTitle();

        String getName(boolean ended);
    }
}
