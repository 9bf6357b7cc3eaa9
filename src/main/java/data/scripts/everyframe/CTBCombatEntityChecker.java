/*
 * Hands combat entities to registered filter callbacks once per unpaused frame: ships, damaging
 * projectiles, beams, asteroids and radar-target entries are walked in that order, and each filter
 * in the matching set is advanced for each entity, then polled for removal. One instance is kept
 * per combat in the combat data plugin under the key "CTBCombatEntityChecker", so callers reach it
 * through getInstance and register filters with the add methods. When CTBModPlugin.hasShaderLib is
 * set, the constructor also registers the shared graphics helper as a projectile filter, and
 * advance ends by letting that helper update its projectile-bound distortion waves.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CTBCombatEntityChecker implements CTBCombatDataPlugin.CTBCombatData {
    /**
     * Filter sets are hash sets, so a given filter object is registered at most once per kind, and
     * the order filters run in within a frame is not fixed.
     */
    private final Set<CTBShipFilter> shipFilter = new HashSet<>();
    private final Set<CTBProjFilter> projFilter = new HashSet<>();
    private final Set<CTBBeamFilter> beamFilter = new HashSet<>(); 
    private final Set<CTBAsteroidFilter> asteroidFilter = new HashSet<>();
    private final Set<CTBRadarTargetFilter> radarFilter = new HashSet<>();

    /**
     * Returns the instance stored under "CTBCombatEntityChecker" in the combat data plugin,
     * creating and storing one on the first call, so later calls get the same object with its
     * registered filters.
     */
    public static CTBCombatEntityChecker getInstance(){
        if(CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey("CTBCombatEntityChecker")){
            return (CTBCombatEntityChecker)CjyToolClass.getCombatDataPlugin().getCTBCombatData().get("CTBCombatEntityChecker");
        }
        CTBCombatEntityChecker CCEC = new CTBCombatEntityChecker();
        CjyToolClass.getCombatDataPlugin().addCTBCombatData("CTBCombatEntityChecker", CCEC);
        return CCEC;
    }

    /**
     * Only with the shader library present is the graphics helper fetched and added to the
     * projectile filters; otherwise shaderLibAction stays null and the wave methods do nothing.
     */
    public CTBCombatEntityChecker(){
        if(CTBModPlugin.hasShaderLib){
            shaderLibAction = CTBCombatEntityCheckerGraphicsLib.getInstance();
            this.addProjFilter(shaderLibAction);
        }
    }

    /**
     * Shared wave helper, null when the shader library is absent; every use checks for null before
     * calling it.
     */
    CTBCombatEntityCheckerGraphicsLib shaderLibAction = null;

    /**
     * The getters return the live field sets rather than copies, so changes made through them
     * affect the next advance.
     */
    public Set<CTBShipFilter> getShipFilters(){
        return this.shipFilter;
    }

    public Set<CTBProjFilter> getProjFilters(){
        return this.projFilter;
    }

    public Set<CTBBeamFilter> getBeamFilters(){
        return this.beamFilter;
    }

    public Set<CTBAsteroidFilter> getAsteroidFilters(){
        return this.asteroidFilter;
    }

    /**
     * Returns the live radar filter set itself; adding to this set is how a radar filter gets
     * registered here.
     */
    public Set<CTBRadarTargetFilter> getRadarTargetFilter(){
        return this.radarFilter;
    }

    public void addShipFilter(CTBShipFilter sf){
        this.shipFilter.add(sf);
    }

    public void addProjFilter(CTBProjFilter pf){
        this.projFilter.add(pf);
    }

    public void addBeamFilter(CTBBeamFilter bf){
        this.beamFilter.add(bf);
    }

    public void addAsteroidFilter(CTBAsteroidFilter af){
        this.asteroidFilter.add(af);
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        // The labeled block lets the null-engine and paused checks skip all work, the wave update
        // included, with one break.
        OUT:
        {
            CombatEngineAPI engine = Global.getCombatEngine();
            if(engine == null)break OUT;
            if(engine.isPaused())break OUT;
            // Each section runs only when it has filters, so an unused kind costs no entity list
            // fetch.
            if(!this.shipFilter.isEmpty()){
                List<ShipAPI> ships = engine.getShips();
                boolean first = true;
                // With no ships on the field, filters are never advanced but are still polled, so
                // they can still expire; shouldRemove gets this frame's amount either way.
                if(ships.isEmpty()){
                    Iterator<CTBShipFilter> iter = this.shipFilter.iterator();
                    while(iter.hasNext()){
                        CTBShipFilter filter = iter.next();
                        if(filter.shouldRemove(amount)){
                            filter.Remove();
                            iter.remove();
                        }
                    }
                }else{
                    // first stays true until a ship reaches the filters, because null entries and
                    // shuttle pods continue before it is cleared; for ships A, B, C it goes true,
                    // false, false.
                    for(ShipAPI entity : ships){
                        if(entity == null)continue;
                        if(entity.isShuttlePod())continue;
                        Iterator<CTBShipFilter> iter = this.shipFilter.iterator();
                        while(iter.hasNext()){
                            CTBShipFilter filter = iter.next();
                            // Removal is polled after every ship, so a filter can be asked several
                            // times per frame with the same amount, and once dropped through the
                            // iterator it sees none of the remaining ships this frame.
                            filter.advance(amount, entity, first, events);
                            if(filter.shouldRemove(amount)){
                                filter.Remove();
                                iter.remove();
                            }
                        }
                        first = false;
                    }
                }
            }
            // Projectiles, beams and asteroids follow the ship pattern with their own
            // shouldRemoveN and RemoveN methods; only null entries are skipped, and these filters
            // get no input events.
            if(!this.projFilter.isEmpty()){
                List<DamagingProjectileAPI> projs = engine.getProjectiles();
                boolean first = true;
                if(projs.isEmpty()){
                    Iterator<CTBProjFilter> iter = this.projFilter.iterator();
                    while(iter.hasNext()){
                        CTBProjFilter filter = iter.next();
                        if(filter.shouldRemove2(amount)){
                            filter.Remove2();
                            iter.remove();
                        }
                    }
                }else{
                    for(DamagingProjectileAPI entity : projs){
                        if(entity == null)continue;
                        Iterator<CTBProjFilter> iter = projFilter.iterator();
                        while(iter.hasNext()){
                            CTBProjFilter filter = iter.next();
                            filter.advance(amount, entity, first);
                            if(filter.shouldRemove2(amount)){
                                filter.Remove2();
                                iter.remove();
                            }
                        }
                        first = false;
                    }
                }
            }
            if(!this.beamFilter.isEmpty()){
                List<BeamAPI> beams = engine.getBeams();
                boolean first = true;
                if(beams.isEmpty()){
                    Iterator<CTBBeamFilter> iter = this.beamFilter.iterator();
                    while(iter.hasNext()){
                        CTBBeamFilter filter = iter.next();
                        if(filter.shouldRemove3(amount)){
                            filter.Remove3();
                            iter.remove();
                        }
                    }
                }else{
                    for(BeamAPI entity : beams){
                        if(entity == null)continue;
                        Iterator<CTBBeamFilter> iter = beamFilter.iterator();
                        while(iter.hasNext()){
                            CTBBeamFilter filter = iter.next();
                            filter.advance(amount, entity, first);
                            if(filter.shouldRemove3(amount)){
                                filter.Remove3();
                                iter.remove();
                            }
                        }
                        first = false;
                    }
                }
            }
            if(!this.asteroidFilter.isEmpty()){
                List<CombatEntityAPI> asteroids = engine.getAsteroids();
                boolean first = true;
                if(asteroids.isEmpty()){
                    Iterator<CTBAsteroidFilter> iter = this.asteroidFilter.iterator();
                    while(iter.hasNext()){
                        CTBAsteroidFilter filter = iter.next();
                        if(filter.shouldRemove4(amount)){
                            filter.Remove4();
                            iter.remove();
                        }
                    }
                }else{
                    for(CombatEntityAPI entity : asteroids){
                        if(entity == null)continue;
                        Iterator<CTBAsteroidFilter> iter = asteroidFilter.iterator();
                        while(iter.hasNext()){
                            CTBAsteroidFilter filter = iter.next();
                            filter.advance(amount, entity, first);
                            if(filter.shouldRemove4(amount)){
                                filter.Remove4();
                                iter.remove();
                            }
                        }
                        first = false;
                    }
                }
            }
            // Radar-target entries come from the combat data plugin rather than the engine, and
            // they are advanced and pruned here even when no radar filter is registered.
            Collection<CTBCombatDataPlugin.CTBRadarTargetData> CTBRadarTargets = CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values();
            Iterator<CTBCombatDataPlugin.CTBRadarTargetData> RTIter = CTBRadarTargets.iterator();
            if(!CTBRadarTargets.isEmpty()){
                boolean first = true;
                while(RTIter.hasNext()){
                    CTBCombatDataPlugin.CTBRadarTargetData obj = RTIter.next();
                    // Null and unavailable entries are dropped through the values iterator, which
                    // removes them from the data it views; an entry is advanced before the
                    // availability test, so its own advance can make it unavailable in the same
                    // frame.
                    if(obj == null){
                        RTIter.remove();
                        continue;
                    }
                    obj.advance(amount);
                    if(!obj.isAvaliable()){
                        RTIter.remove();
                        continue;
                    }  
                    // Only available entries reach the filters, and first stays true until one
                    // has.
                    Iterator<CTBRadarTargetFilter> iter = this.radarFilter.iterator();
                    while(iter.hasNext()){
                        CTBRadarTargetFilter filter = iter.next();
                        filter.advance(amount, obj, first);
                        if(filter.shouldRemove5(amount)){
                            filter.Remove5();
                            iter.remove();
                        }
                    }
                first = false;
                }
            }else{
                // With no radar entries, radar filters are only polled for removal.
                Iterator<CTBRadarTargetFilter> iter = this.radarFilter.iterator();
                while(iter.hasNext()){
                    CTBRadarTargetFilter filter = iter.next();
                    if(filter.shouldRemove5(amount)){
                        filter.Remove5();
                        iter.remove();
                    }
                }
            }

            // Wave positions are updated last, after every filter pass, and only while unpaused.
            if(shaderLibAction != null)shaderLibAction.checkWave(engine);
        }
    }

    @Override
    public void remove() {
    }

    /**
     * Forwards to the helper; without the shader library the call is dropped.
     */
    public void addWave(DamagingProjectileAPI proj, float ReachSize, float actualSize, boolean verb){
        if(this.shaderLibAction != null)shaderLibAction.addWave(proj, ReachSize, actualSize, verb);
    }

    /**
     * Resizes a wave that already exists; also a no-op without the shader library.
     */
    public void setWaveSize(DamagingProjectileAPI proj, float Size){
        if(this.shaderLibAction != null)shaderLibAction.setWaveSize(proj, Size);
    }

    @Override
    public boolean shouldRemove() {
        // Always false, so the checker never requests its own removal.
        return false;
    }

    /**
     * Radar callback: advance runs for each available entry with isFirstInFrame marking the first
     * of the frame, shouldRemove5 is then asked, and Remove5 runs just before the filter is
     * dropped.
     */
    public interface CTBRadarTargetFilter{
        public void advance(float ElapsedInLastFrame, CTBCombatDataPlugin.CTBRadarTargetData entity, boolean isFirstInFrame);

        public boolean shouldRemove5(float amount);

        public void Remove5();
    }
    
    /**
     * Distinct shouldRemoveN and RemoveN names keep these interfaces from sharing a method, so one
     * class can implement several kinds and answer each separately.
     */
    public interface CTBAsteroidFilter{
        public void advance(float ElapsedInLastFrame, CombatEntityAPI entity, boolean isFirstInFrame);

        public boolean shouldRemove4(float amount);

        public void Remove4();
    }

    public interface CTBBeamFilter{
        public void advance(float ElapsedInLastFrame, BeamAPI entity, boolean isFirstInFrame);

        public boolean shouldRemove3(float amount);

        public void Remove3();
    }

    public interface CTBProjFilter{
        public void advance(float ElapsedInLastFrame, DamagingProjectileAPI entity, boolean isFirstInFrame);

        public boolean shouldRemove2(float amount);

        public void Remove2();
    }

    /**
     * Only ship filters receive the frame's input events, and they are advanced once per ship that
     * is not a shuttle pod.
     */
    public interface CTBShipFilter{
        public void advance(float ElapsedInLastFrame, ShipAPI entity, boolean isFirstInFrame, List<InputEventAPI> events);

        public boolean shouldRemove(float amount);

        public void Remove();
    }
}
