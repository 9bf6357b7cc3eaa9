/*
 * Builds a procedurally flagged star system in one of two ways: from a fixed, randomized recipe in
 * genCTBSystem, or from settings that loadJSON parses into the static genParams and
 * genSystemByJSONParams then applies. Every body created goes into the instance's entities map
 * under a string id. Later steps name a focus, a related planet or a market entity by that id, so
 * a body must be added before anything that refers to it. Adding the primary star sets
 * minOrbRadius and habitRadius, which random placement uses to accept or refuse locations by
 * planet type, so stars go in before planets. A temporary jump point stays in the system while
 * locations are picked and is removed before orbits are updated and hyperspace jump points are
 * generated; markets come last. Static helpers build planets, custom entities, jump points,
 * magnetic fields, rings, belts and markets, and settle clashes between market conditions of one
 * family by comparing tiers.
 */
package data.scripts.world.systems;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.PlanetSpecAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketSpecAPI;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;
import com.fs.starfarer.api.impl.campaign.econ.impl.Farming;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.ids.Submarkets;
import com.fs.starfarer.api.impl.campaign.ids.Terrain;
import com.fs.starfarer.api.impl.campaign.procgen.MagFieldGenPlugin;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.procgen.PlanetGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.RingGenPlugin;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.procgen.StarGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.SalvageSpecialAssigner;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.MagneticFieldTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin;
import com.fs.starfarer.api.loading.IndustrySpecAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarMissionIntel;
import data.scripts.campaign.bar.events.CTBSisterPostChanger;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Each instance wraps one newly created star system. The primary, secondary and tertiary fields
 * hold the stars added through the star helpers, and the entities map is the id lookup that every
 * static helper is handed.
 */
public class CTBSystemGenerator {
    private final StarSystemAPI system;
    private PlanetAPI primary = null;
    private PlanetAPI secondary = null;
    private PlanetAPI tertiary = null;
    /**
     * Static, so every genCTBSystem call overwrites it with that system's base name for all
     * instances; the constructor's parameter of the same name does not touch it.
     */
    public static String systemName;
    /**
     * Starting habitable-zone distance used by random placement. addPrimaryStarByParams replaces
     * it with the primary radius times a multiplier, so the 4500 default only applies while no
     * star has been added that way.
     */
    float habitRadius = 4500f;
    /**
     * Id-to-entity registry that every add helper writes to. A focus or related-planet id that is
     * not in it yet makes the helpers fall back to the system center or skip the link, so creation
     * order decides what can refer to what.
     */
    private final Map<String, SectorEntityToken> entities = new HashMap<>();
    /**
     * Written only by genSystemByJSONParams, which reads it again to decide whether the star is
     * removed for a nebula system.
     */
    StarSystemGenerator.StarSystemType systemType;
    /**
     * Creates the system through the sector, copies the given hyperspace position into it and
     * flags it as procedurally generated before any bodies exist.
     */
    public CTBSystemGenerator(Vector2f locationInHyperSpace,String systemName) {
        system = Global.getSector().createStarSystem(systemName);
        system.getLocation().set(locationInHyperSpace);
        system.setProcgen(true);
    }

    /**
     * Fixed recipe: background, one yellow star, two belts, a cryovolcanic world, giants and rocky
     * worlds with random extras, a jump point at the second world, then relay, buoy, array and
     * gate. With withFaction it adds a wreck field at the gate, two ctb_trader markets and a
     * deferred script for stations and administrators. Without it, a script keeps theme tags off
     * the system and the system is stored in sector memory.
     */
    public void genCTBSystem(boolean withFaction) {
        systemName = system.getBaseName();
        // nextInt(6)+1 yields 1 to 6, so one of six numbered background files is chosen.
        system.setBackgroundTextureFilename("graphics/backgrounds/background"+ (StarSystemGenerator.random.nextInt(6) + 1) + ".jpg");
        // Running counter for the Roman numeral suffix, so names read "<system> I", "<system> II"
        // and so on. Extra random bodies take their numeral before placement is tried, so a body
        // that cannot be placed still uses up a number.
        int planetNameNum =1;
        Vector2f ZERO = new Vector2f();
        // Radius range (-1,-1) with useStarDataRadius true means size, corona, wind, flare and CR
        // loss all come from the star_yellow spec. The 3.5 is a floor on the habitable-zone
        // multiplier: a spec hab start of 2 gives max(3, 3.5) = 3.5 star radii. An empty focus
        // leaves the star at the center, and it is registered under the base name.
        addPrimaryStarByParams(new starParams(system.getBaseName(), "star_yellow",new Vector2f(-1f,-1f),ZERO,ZERO,ZERO,ZERO,null,0,0,0,3.5f,true));
        // The focus is the id the star was just registered under, so both belts circle the star:
        // 400 asteroids at 5000 with width 300, and 600 at 10000 with width 400.
        addAsteroidBelt(system,entities,"ctb_system_belt1",systemName,400,5000f,300f,120f,200f,"asteroid_belt", Global.getSettings().getString("ctb_strings","ctb_systemGenAsBelt"));
        addAsteroidBelt(system,entities,"ctb_system_belt2",systemName,600,10000f,400f,200f,300f,"asteroid_belt", Global.getSettings().getString("ctb_strings","ctb_systemGenAsBelt"));

        String name = systemName+" "+toRoman(planetNameNum);
        ++planetNameNum;
        // Radius -1 makes addPlanet take the size from the planet spec and recompute the orbit.
        // The base radius of 7000 to 8999 is raised to at least 1.5 star radii, the planet radius
        // is added, and the period becomes orbit/(20..25), so the 500 days passed here are
        // replaced. Example: base 7500 and radius 150 give 7650, about 340 days at divisor 22.5.
        PlanetAPI planet1 = addPlanet(system,entities,"ctb_sys_planet1",name,null,"cryovolcanic",-1f,systemName,0,
                StarSystemGenerator.random.nextInt(2000)+7000,500f,null);

        // Placeholder jump point on a 14000 orbit. It exists during all the random location picks
        // that follow and is removed before updateAllOrbits and hyperspace jump point generation.
        SectorEntityToken temp = addJumpPoint(system,entities,"temp_jp_gen",null,null,null,0,14000f,360f,null);
        name = systemName+" "+toRoman(planetNameNum);
        ++planetNameNum;
        // Gap of 1000 between picked locations, with star orbits as the only location type, at
        // weight 10.
        WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs = createLocationPicker(system,1000f,10f,0,0,0,0,0,0,0);
        // Gas giants are refused inside habitRadius, and an ice giant inside twice habitRadius
        // turns into a gas giant. Null comes back when the picker runs out, and the ring/field
        // block below then does nothing.
        PlanetAPI giant1 = addPlanetWithRandomOrbit(system,entities,"ctb_sys_giant1",name,null,giantPicker.pick(),-1f,locs,false,minOrbRadius,habitRadius);

        if(giant1!=null){
            // Even split: a magnetic field registered as ctb_system_mag1, or a vanilla ring shaded
            // between gray and white that is not put in entities.
            if(StarSystemGenerator.random.nextFloat()>0.5){
                genMagField(system,entities,"ctb_system_mag1","ctb_sys_giant1",-1f);
            }else{
                addRingVanilla(system,entities,giant1,ringTextPicker.pick(), Color.gray,Color.white);
            }
        }

        // nextInt(3)-1 yields -1, 0 or 1, so this block runs one time in three and then adds
        // exactly one giant.
        int giantNum = StarSystemGenerator.random.nextInt(3)-1;
        if(giantNum>0){
            locs = createLocationPicker(system,1000f,10f,0,0,0,0,0,0,0);
            for(int i=0;i<giantNum;++i){
                String id = system.getBaseName();
                id = id+" "+toRoman(planetNameNum);
                ++planetNameNum;
                // The type is drawn before placement, so an ice giant may still come out as a gas
                // giant inside addPlanetWithRandomOrbit.
                String type = giantPicker.pick();
                PlanetAPI g = addPlanetWithRandomOrbit(system,entities,id,id,null,type,-1f,locs,false,minOrbRadius,habitRadius);
                if(g!=null){
                    // One draw decides both cases: above 0.75 a magnetic field (25%), from 0.5 to
                    // 0.75 a ring (25%), otherwise nothing.
                    float r= StarSystemGenerator.random.nextFloat();
                    if(r > 0.5){
                        if(r>0.75){
                            genMagFieldWithDefaultParam(system,g,-1f);
                        }else{
                            addRingVanilla(system,entities,g,ringTextPicker.pick(), Color.white,Color.gray);
                        }
                    }
                    // Rebuilt after each successful placement so the next pick sees the new giant.
                    // With these arguments it asks for star orbits at weight 10 and gap 1000, the
                    // same as the first picker.
                    locs = createPlanetsLocPicker(1000f,0,0,0,0,0,0,0);
                }
            }
        }

        // Candidate types for planet2, the first market world, at equal weights.
        WeightedRandomPicker<String> typePicker = new WeightedRandomPicker<>();
        typePicker.add("arid");typePicker.add("tundra");typePicker.add("terran-eccentric");
        name = systemName+" "+toRoman(planetNameNum);
        ++planetNameNum;
        locs = createLocationPicker(system,1200f,10f,4,0,0,0,0,0,0);
        // Fixed orbit around the star at angle 120. With radius -1 the 3600 base orbit is adjusted
        // and the period recomputed in the same way as for planet1.
        PlanetAPI planet2 = addPlanet(system,entities,"ctb_sys_planet2",name,null,typePicker.pick(),-1f,systemName,120f,3600,120f,null);

        // The picker is refilled with barren variants only and is used for both planet3 and
        // planet4.
        typePicker.clear();typePicker.add("barren");typePicker.add("barren2");typePicker.add("barren3");typePicker.add("barren-bombarded");typePicker.add("barren-desert");
        name = systemName+" "+toRoman(planetNameNum);
        ++planetNameNum;
        // Gap 1200 with star orbits and gas-giant orbits each at weight 5, so planet3 can end up
        // as a moon of a giant.
        locs = createLocationPicker(system,1200f,5f,5,0,0,0,0,0,0);
        PlanetAPI planet3 = addPlanetWithRandomOrbit(system,entities,"ctb_sys_planet3",name,null,typePicker.pick(),-1f,locs,false,minOrbRadius,habitRadius);

        if (planet3 == null){// no suitable location found, use a fixed orbit instead
            // The fallback draws its type from the broad planetsPicker, not the barren list, at
            // angle 15 and base orbit 4800, again adjusted by the spec radius.
            planet3 = addPlanet(system,entities,"ctb_sys_planet3",name,null,planetsPicker.pick(),-1f,systemName,15,4800,150f,null );
        }

        name = systemName+" "+toRoman(planetNameNum);
        ++planetNameNum;
        // planet4 always gets a fixed orbit at angle 240, so it exists for the second market when
        // withFaction is set.
        PlanetAPI planet4 = addPlanet(system,entities,"ctb_sys_planet4",name,null,typePicker.pick(),-1f,systemName,240,7200,180f,null);
        // Orbits planet2 at three times its final radius, for example 450 for a radius of 150, at
        // a random angle with a 60-day period. planet2 is also its related planet, matched through
        // the entities id.
        addJumpPoint(system,entities,"ctb_system_jump1",systemName+ Global.getSettings().getString("ctb_strings","ctb_systemGenJumpSuffix1"),"ctb_sys_planet2","ctb_sys_planet2",StarSystemGenerator.random.nextFloat()*360f,planet2.getRadius()*3,60f,null);

        // nextInt(4)-1 yields -1 to 2, so half the time there are no extra planets, otherwise one
        // or two.
        giantNum = StarSystemGenerator.random.nextInt(4)-1;
        if(giantNum>0){
            // Tighter gap of 400, with gas-giant orbits at weight 2 against star orbits at 10, so
            // some extras become moons.
            locs = createPlanetsLocPicker(400f,2f,0,0,0,0,0,0);
            for(int i=0;i<giantNum;++i){
                String id = system.getBaseName();
                id = id+" "+toRoman(planetNameNum);
                ++planetNameNum;
                PlanetAPI p = addPlanetWithRandomOrbit(system,entities,id,id,null,planetsPicker.pick(),-1f,locs,false,minOrbRadius,habitRadius);
                if(p!=null){
                    // Roughly a 10% chance of a magnetic field for each extra planet placed.
                    if(StarSystemGenerator.random.nextFloat()> 0.9){
                        genMagFieldWithDefaultParam(system,p,-1f);
                    }
                    locs = createPlanetsLocPicker(400f,2f,0,0,0,0,0,0);
                }
            }
        }
        // The placeholder goes first so it is not part of the orbit update or of the hyperspace
        // jump points generated from the system's contents.
        system.removeEntity(temp);
        system.updateAllOrbits();
        system.autogenerateHyperspaceJumpPoints(true, true,true);

        // Each makeshift object gets a fresh picker (gap 100, star orbits) that takes earlier
        // placements into account, and pickAndRemove takes the chosen location out.
        locs = createPlanetsLocPicker(100f,0,0,0,0,0,0,0);
        // Owned by ctb_trader only when withFaction is set; addCustom also clears a faction id
        // that the sector does not know.
        addCustomWithRandomOrbit(system,entities,"ctb_system_rellay",null,null,"comm_relay_makeshift",withFaction?"ctb_trader":null,locs);
        locs = createPlanetsLocPicker(100f,0,0,0,0,0,0,0);
        addCustomWithRandomOrbit(system,entities,"ctb_system_buoy",null,null,"nav_buoy_makeshift",withFaction?"ctb_trader":null,locs);
        locs = createPlanetsLocPicker(100f,0,0,0,0,0,0,0);
        addCustomWithRandomOrbit(system,entities,"ctb_system_array",null,null,"sensor_array_makeshift",withFaction?"ctb_trader":null,locs);
        locs = createPlanetsLocPicker(100f,0,0,0,0,0,0,0);
        // The gate is unowned in both modes and anchors the wreck field that follows.
        SectorEntityToken gate = addCustomWithRandomOrbit(system,entities,"ctb_system_gate",systemName+ Global.getSettings().getString("ctb_strings","ctb_systemGenGateSuffix1"),null,"inactive_gate",null,locs);
        if(withFaction){
            // Wreck orbit radii start at the gate's own radius: up to 50 beyond it for the first
            // story wreck, 200 and 250 for the next two, and 300 for the random ones. All wrecks
            // take 360 days per orbit.
            float rad = gate.getRadius();
            // One creator is shared by the story wrecks; all of its options are null, zero or
            // false.
            SalvageSpecialAssigner.ShipRecoverySpecialCreator creator = new SalvageSpecialAssigner.ShipRecoverySpecialCreator(null, 0, 0, false, null, null);
            DerelictShipEntityPlugin.DerelictShipData params = new DerelictShipEntityPlugin.DerelictShipData(new ShipRecoverySpecial.PerShipData("ctb_queenbee2_Standard", ShipRecoverySpecial.ShipCondition.WRECKED), false);
            SectorEntityToken qb = BaseThemeGenerator.addSalvageEntity(system, "wreck", "neutral", params);
            // The story wrecks get the $canNotSalvage memory flag and a recovery special from the
            // creator. The random wrecks added later get neither.
            qb.getMemory().set("$canNotSalvage",true);
            Misc.setSalvageSpecial(qb, creator.createSpecial(qb, null));
            qb.setDiscoverable(true);
            qb.setCircularOrbit(gate, StarSystemGenerator.random.nextFloat() * 360f, StarSystemGenerator.random.nextFloat() * 50f+rad, 360f);
            params = new DerelictShipEntityPlugin.DerelictShipData(new ShipRecoverySpecial.PerShipData("ctb_twilight_Standard", ShipRecoverySpecial.ShipCondition.WRECKED), false);
            SectorEntityToken ship = BaseThemeGenerator.addSalvageEntity(system, "wreck", "neutral", params);
            ship.getMemory().set("$canNotSalvage",true);
            Misc.setSalvageSpecial(ship, creator.createSpecial(ship, null));
            ship.setCircularOrbit(gate, StarSystemGenerator.random.nextFloat() * 360f, StarSystemGenerator.random.nextFloat() * 200f+rad, 360f);
            ship.setDiscoverable(true);

            // The third story wreck depends on a flag held by CTBModPlugin and is skipped when
            // that flag is set.
            if(!CTBModPlugin.doNotUpdateLunaSettingsOnNewGame){
                params = new DerelictShipEntityPlugin.DerelictShipData(new ShipRecoverySpecial.PerShipData("ctb_mother_Empty", ShipRecoverySpecial.ShipCondition.WRECKED), false);
                ship = BaseThemeGenerator.addSalvageEntity(system, "wreck", "neutral", params);
                ship.getMemory().set("$canNotSalvage",true);
                Misc.setSalvageSpecial(ship, creator.createSpecial(ship, null));
                ship.setCircularOrbit(gate, StarSystemGenerator.random.nextFloat() * 360f, StarSystemGenerator.random.nextFloat() * 250f+rad, 360f);
                ship.setDiscoverable(true);
            }


            // The weights add up to 74.5, so each gaecof entry is drawn about 27% of the time, and
            // the TaskForce2 twilight about 0.7%.
            WeightedRandomPicker<String> picker = new WeightedRandomPicker<>();
            picker.add("ctb_aecaps_auto_Release",1f);
            picker.add("ctb_aecaps_auto_Standard",1f);
            picker.add("ctb_bexhed_auto_Release",10f);
            picker.add("ctb_bexhed2_auto_Release",5f);
            picker.add("ctb_gaecof_auto_Release",20f);
            picker.add("ctb_gaecof2_auto_Release",20f);
            picker.add("ctb_queenbee_Standard",1f);
            picker.add("ctb_tundrawalker_Standard",1f);
            picker.add("ctb_nightsparrow_Standard",3f);
            picker.add("ctb_cavalry_Standard",1f);
            picker.add("ctb_chariot_Elite",1f);
            picker.add("ctb_twilight_TaskForce2",0.5f);
            picker.add("ctb_twilight_Standard",1f);
            picker.add("ctb_quack_Standard",2f);
            picker.add("ctb_veterinarian_Standard",2f);
            picker.add("ctb_icewalker_Standard",5f);
            // The bound is redrawn on every test. The first four wrecks are certain; after that,
            // wreck i+1 is added only while a fresh nextInt(10) exceeds i-4. That is 90% after the
            // fourth wreck and 80% after the fifth, down to 10% for the thirteenth, which is the
            // most possible.
            for(int i=0;i<4+StarSystemGenerator.random.nextInt(10);++i) {
                params = new DerelictShipEntityPlugin.DerelictShipData(new ShipRecoverySpecial.PerShipData(picker.pick(), ShipRecoverySpecial.ShipCondition.WRECKED), false);
                ship = BaseThemeGenerator.addSalvageEntity(system, "wreck", "neutral", params);
                ship.setCircularOrbit(gate, StarSystemGenerator.random.nextFloat() * 360f, StarSystemGenerator.random.nextFloat() * 300f+rad, 360f);
                ship.setDiscoverable(true);
            }
            // Called once with the gate after every wreck has been placed around it.
            CTBBarMissionIntel.addTargetDebrisField(gate);
        }


        // Both markets belong to ctb_trader. The condition, submarket, industry and core lists are
        // cleared and refilled between the two calls, which works because addMarket only reads
        // them while it runs.
        if(withFaction){
            List<MarketAPI> sisters = new ArrayList<>();
            List<String> conditions = new ArrayList<>();
            // The planet's own conditions are copied first. With override and better-only both
            // true, farmland_rich replaces a weaker farmland level and is refused when a better
            // one is present or when the planet type is in Farming.AQUA_PLANETS.
            conditions.add("farmland_rich");
            List<String> submarkets = new ArrayList<>();
            submarkets.add(Submarkets.SUBMARKET_OPEN);
            submarkets.add(Submarkets.SUBMARKET_STORAGE);
            submarkets.add(Submarkets.SUBMARKET_BLACK);
            submarkets.add(Submarkets.GENERIC_MILITARY);
            List<String> industries = new ArrayList<>();
            industries.add(Industries.POPULATION);
            industries.add(Industries.MEGAPORT);
            industries.add(Industries.HIGHCOMMAND);
            industries.add("ctb_station_lv3");
            industries.add("grounddefenses");
            industries.add(Industries.FARMING);
            industries.add(Industries.ORBITALWORKS);
            industries.add(Industries.LIGHTINDUSTRY);
            Map<String,String> specialItems = new HashMap<>();
            Map<String,String> AICores = new HashMap<>();
            // Beta cores are only installed where the named industry is actually in the market;
            // addMarket skips a core whose industry is missing.
            AICores.put("ctb_station_lv3","beta_core");
            AICores.put(Industries.HIGHCOMMAND,"beta_core");
            // Size 6, with the market id built from the planet id; specialItems stays empty for
            // both markets.
            MarketAPI mk1 = addMarket("ctb_trader",planet2,null,planet2.getName(),6,conditions,submarkets,industries,planet2.getId()+"_Market"
            ,specialItems,AICores,false,true,true);
            sisters.add(mk1);
            // The tier check in action: a planet already at ore_ultrarich (5) keeps it and
            // ore_rich (4) is refused, while ore_moderate (2) is removed and ore_rich takes its
            // place.
            conditions.clear(); conditions.add("ore_rich");conditions.add("rare_ore_rich");
            submarkets.clear();
            submarkets.add(Submarkets.SUBMARKET_OPEN);
            submarkets.add(Submarkets.SUBMARKET_STORAGE);
            submarkets.add(Submarkets.SUBMARKET_BLACK);
            industries.clear();
            industries.add(Industries.POPULATION);
            industries.add(Industries.SPACEPORT);
            industries.add(Industries.PATROLHQ);
            industries.add(Industries.BATTLESTATION);
            industries.add(Industries.MINING);
            industries.add("ctb_bluehouse2");
            industries.add("ctb_refining");
            // Cleared so that the second market gets no AI cores.
            AICores.clear();
            MarketAPI mk2 = addMarket("ctb_trader",planet4,null,planet4.getName(),5,conditions,submarkets,industries,planet4.getId()+"_Market"
                    ,specialItems,AICores,false,true,true);
            sisters.add(mk2);
            // Deferred step: the script waits until game time has passed since this timestamp,
            // then adds stations around planet1 and an administrator to each market in sisters.
            Global.getSector().addScript(new addRefStation(planet1,sisters,Global.getSector().getClock().getTimestamp()));
        }else{
            // keeps stripping theme tags so the system is left alone by theme generation
            Global.getSector().addScript(new EveryFrameScript() {
                // The flag is never set, so isDone keeps returning false and the script stays
                // registered.
                private boolean done = false;
                @Override
                public boolean isDone() {
                    return done;
                }

                @Override
                public boolean runWhilePaused() {
                    return false;
                }

                @Override
                public void advance(float amount) {
                    // Removal is repeated on every unpaused frame, so a tag that other code adds
                    // later is stripped again on the next frame.
                    system.removeTag("theme_misc_skip");
                    system.removeTag("theme_misc");
                    system.removeTag("theme_remnant_no_fleets");
                    system.removeTag("theme_ruins");
                    system.removeTag("theme_remnant_destroyed");
                    system.removeTag("theme_core_unpopulated");
                }
            });
        }
        // Sector-wide flag that hasCTBStarSystem reads; it is set in both variants.
        Global.getSector().getMemoryWithoutUpdate().set("$CTBGenSystem",true);
        if(!withFaction)
            Global.getSector().getMemoryWithoutUpdate().set("$CTB_Rebel_Sys",system);
        system.addTag("");

        // Clears the hyperspace nebula terrain in a full 360-degree arc out to radius 2500 around
        // the system's hyperspace position; the final 0.25 goes straight to NebulaEditor.clearArc.
        HyperspaceTerrainPlugin terrain = (HyperspaceTerrainPlugin) Misc.getHyperspaceTerrain().getPlugin();
        NebulaEditor editor = new NebulaEditor(terrain);
        Vector2f location = system.getLocation();
        editor.clearArc(location.x, location.y, 0, 2500f, 0, 360f, 0.25f);
    }

    /**
     * True once genCTBSystem has finished in this sector, since that method sets the flag in both
     * of its variants.
     */
    public static boolean hasCTBStarSystem()
    {return Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBGenSystem");}
    /**
     * Diagnostic script that writes the player fleet's hyperspace position to the log about once
     * per in-game day. It never reports done.
     */
    private static class locLogger implements EveryFrameScript{
        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        public boolean runWhilePaused() {
            return false;
        }
        IntervalUtil interval = new IntervalUtil(1f,1f);

        @Override
        public void advance(float amount) {
            // Frame seconds are converted to game days, so the 1-to-1 interval counts in days
            // rather than real seconds.
            interval.advance(Global.getSector().getClock().convertToDays(amount));
            if(interval.intervalElapsed())
                Global.getLogger(getClass()).info("Player Hyper Loc "+ Global.getSector().getPlayerFleet().getLocationInHyperspace());
        }
    }

    /**
     * One-shot script that completes the faction variant once time is running: three refinery
     * stations around the focus, and a newly generated administrator in each sister market.
     */
    private static class addRefStation implements EveryFrameScript{
        final SectorEntityToken focus;
        final List<MarketAPI> sisters;
        /**
         * Clock timestamp taken when the script was scheduled; advance compares the current clock
         * against it.
         */
        final long timeStamp;

        private addRefStation(SectorEntityToken focus, List<MarketAPI> sisters, long timeStamp) {
            this.focus = focus;
            this.sisters = sisters;
            this.timeStamp = timeStamp;
        }

        boolean done = false;
        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean runWhilePaused() {
            return false;
        }

        @Override
        public void advance(float amount) {
            // Guard in case advance is called again after the work is done but before the sector
            // drops the script.
            if(done)return;
            // Elapsed days become greater than zero once any game time has passed since
            // scheduling, and advance does not run while paused, so the work happens on an early
            // unpaused frame.
            if(Global.getSector().getClock().getElapsedDaysSince(timeStamp)>0){
                // Three stations with distinct ids, all given the same focus, which is planet1 in
                // genCTBSystem.
                CTBBarMissionEvent.GenRefineryStation("ctb_trader_station1",focus);
                CTBBarMissionEvent.GenRefineryStation("ctb_trader_station2",focus);
                CTBBarMissionEvent.GenRefineryStation("ctb_trader_station3",focus);
                for(MarketAPI mk1:sisters){
                    ImportantPeopleAPI ip = Global.getSector().getImportantPeople();
                    // A new officer for each market, given the administrator post, clone rank,
                    // high importance and industrial_planning at level 1, and registered with the
                    // sister post changer before being installed.
                    PersonAPI admin = CTB_BetaSpecialAction.genOfficer("steady",1);
                    admin.setPostId(Ranks.POST_ADMINISTRATOR);
                    admin.setRankId(Ranks.CLONE);
                    CTBSisterPostChanger.getInstance().addNewSister(admin,1);
                    admin.setImportanceAndVoice(PersonImportance.HIGH, StarSystemGenerator.random);
                    admin.getStats().setSkillLevel("industrial_planning", 1f);
                    // The loop runs over the copy from getPeopleCopy, so removing from the market
                    // inside it is allowed. Only the first administrator found is taken out of the
                    // market, the important people list and the comm directory.
                    for(PersonAPI p: mk1.getPeopleCopy()){
                        if(Ranks.POST_ADMINISTRATOR.equals(p.getPostId())){
                            mk1.removePerson(p);
                            ip.removePerson(p);
                            mk1.getCommDirectory().removePerson(p);
                            break;
                        }
                    }
                    // The new admin is set as market admin, placed first in the comm directory and
                    // registered with both the market and important people, matching the three
                    // places the old one was removed from.
                    mk1.setAdmin(admin);
                    mk1.getCommDirectory().addPerson(admin, 0);
                    mk1.addPerson(admin);
                    ip.addPerson(admin);
                }
            }else{
                // Returning without setting done keeps the script scheduled, so the check repeats
                // on the next frame.
                return;
            }
            // Runs once, after the stations and admins exist, and sets $CTB_KnowEmberBP on the
            // person returned by CjyToolClass.getCharaAlpha().
            CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTB_KnowEmberBP",true);
            done = true;
        }
    }

    /**
     * Equal-weight pool of giant types. It is also copied in whenever a JSON giant lists no valid
     * type.
     */
    private static final WeightedRandomPicker<String> giantPicker = new WeightedRandomPicker<>();
    /**
     * Default pool for rocky planets, also copied in when a JSON planet lists no valid type.
     * Entries without a weight count 1; terran, terran-eccentric, cryovolcanic and tundra count 3
     * and irradiated 0.5.
     */
    private static final WeightedRandomPicker<String> planetsPicker = new WeightedRandomPicker<>();
    /**
     * Tier maps for market condition families, where a higher number means a richer level.
     * marketConditionConflict uses them to find a condition's family and, when useBetter is set,
     * to compare levels.
     */
    private static final Map<String,Integer> ORES = new HashMap<>();
    private static final Map<String,Integer> RARE_ORES = new HashMap<>();
    private static final Map<String,Integer> FARM = new HashMap<>();
    private static final Map<String,Integer> VOLATILES = new HashMap<>();
    private static final Map<String,Integer> ORGANICS = new HashMap<>();
    private static final Map<String,Integer> RUINS = new HashMap<>();
    static {
        giantPicker.add("gas_giant");
        giantPicker.add("ice_giant");

        planetsPicker.add("arid",2);
        planetsPicker.add("water");
        planetsPicker.add("barren",2);planetsPicker.add("barren2",2);planetsPicker.add("barren3",2);planetsPicker.add("barren-bombarded");planetsPicker.add("barren_castiron");planetsPicker.add("barren-desert");planetsPicker.add("barren_venuslike"	);
        planetsPicker.add("cryovolcanic",3);
        planetsPicker.add("desert");planetsPicker.add("desert1");
        planetsPicker.add("frozen");planetsPicker.add("frozen1");planetsPicker.add("frozen2");planetsPicker.add("frozen3");
        planetsPicker.add("irradiated",0.5f);
        planetsPicker.add("lava");planetsPicker.add("lava_minor");
        planetsPicker.add("terran",3);planetsPicker.add("terran-eccentric",3);
        planetsPicker.add("rocky_ice");planetsPicker.add("rocky_metallic");planetsPicker.add("rocky_unstable");
        planetsPicker.add("tundra",3);
        ORES.put("ore_sparse",1);
        ORES.put("ore_moderate",2);
        ORES.put("ore_abundant",3);
        ORES.put("ore_rich",4);
        ORES.put("ore_ultrarich",5);

        RARE_ORES.put("rare_ore_sparse",1);
        RARE_ORES.put("rare_ore_moderate",2);
        RARE_ORES.put("rare_ore_abundant",3);
        RARE_ORES.put("rare_ore_rich",4);
        RARE_ORES.put("rare_ore_ultrarich",5);
        FARM.put("farmland_poor",1);
        FARM.put("farmland_adequate",2);
        FARM.put("farmland_rich",3);
        FARM.put("farmland_bountiful",4);
        VOLATILES.put("volatiles_trace",1);
        VOLATILES.put("volatiles_diffuse",2);
        VOLATILES.put("volatiles_abundant",3);
        VOLATILES.put("volatiles_plentiful",4);
        ORGANICS.put("organics_trace",1);
        ORGANICS.put("organics_common",2);
        ORGANICS.put("organics_abundant",3);
        ORGANICS.put("organics_plentiful",4);

        RUINS.put("ruins_scattered",1);
        RUINS.put("ruins_widespread",2);
        RUINS.put("ruins_extensive",3);
        RUINS.put("ruins_vast",4);
    }
    /**
     * Parses a settings JSON file into the static genParams, replacing any earlier result, for
     * genSystemByJSONParams to apply later. Every section is optional: a missing section leaves
     * its list empty and a missing key takes the default shown next to it. The name counter
     * advances here for every unnamed giant or planet.
     */
    public static void loadJSON(String fileName) throws JSONException, IOException{
        JSONObject json = Global.getSettings().loadJSON(fileName);
        JSONArray array = json.optJSONArray("location");
        Vector2f location = new Vector2f(0f,0f);
        // Only an array of at least two elements is applied; anything else leaves the hyperspace
        // location at 0,0.
        if(array!=null&&array.length()>=2){
            location.set((float)array.optDouble(0,0),(float)array.optDouble(1,0));
        }
        // When the file has no name, a fixed default string is used instead.
        String systemName = json.optString("name","默认星系名-出现这个的话json肯定炸了，快检查");
        // Minimum spacing handed to the location pickers as their gap: 300 for planets, 500 for
        // giants and 100 for customs and jump points by default.
        float planetGap = (float)json.optDouble("planetGap",300);
        float giantGap = (float)json.optDouble("giantGap",500);
        float entityGap = (float)json.optDouble("otherEntityGap",100);
        String st = json.optString("systemType",null);
        StarSystemGenerator.StarSystemType systemType = null;
        // Only exact, case-sensitive matches count. An unknown string leaves systemType null, and
        // genSystemByJSONParams then derives one from the star count.
        if(st!=null){
            if("SINGLE".equals(st))systemType = StarSystemGenerator.StarSystemType.SINGLE;
            if("BINARY_CLOSE".equals(st))systemType = StarSystemGenerator.StarSystemType.BINARY_CLOSE;
            if("BINARY_FAR".equals(st))systemType = StarSystemGenerator.StarSystemType.BINARY_FAR;
            if("TRINARY_2CLOSE".equals(st))systemType = StarSystemGenerator.StarSystemType.TRINARY_2CLOSE;
            if("TRINARY_1CLOSE_1FAR".equals(st))systemType = StarSystemGenerator.StarSystemType.TRINARY_1CLOSE_1FAR;
            if("TRINARY_2FAR".equals(st))systemType = StarSystemGenerator.StarSystemType.TRINARY_2FAR;
            if("NEBULA".equals(st))systemType = StarSystemGenerator.StarSystemType.NEBULA;
        }

        genParams = new systemGenParams(location,systemName,planetGap,giantGap,entityGap,systemType);
        JSONObject param = json.optJSONObject("nebular");
        if(param!=null){
            Iterator<String> iter = param.keys();
            while(iter.hasNext()){
                String id = iter.next();
                JSONObject nebularParam = param.optJSONObject(id);
                if(nebularParam==null)continue;
                String file = nebularParam.optString("fileName");
                // A nebula entry without fileName is skipped; otherwise its texture is loaded
                // here, before generation reads the image.
                if(file==null||file.isEmpty())continue;
                Global.getSettings().loadTexture(file);
                array = nebularParam.optJSONArray("location");
                Vector2f loc = new Vector2f(0f,0f);
                if(array!=null&&array.length()>=2){
                    loc.set((float)array.optDouble(0,0),(float)array.optDouble(1,0));
                }
                array = nebularParam.optJSONArray("tilesSize");
                // Tile size defaults to 4 by 4, and both values are truncated to ints when the
                // nebula is built.
                Vector2f size = new Vector2f(4f, 4f);
                if(array!=null&&array.length()>=2){
                    size.set((float)array.optDouble(0,0),(float)array.optDouble(1,0));
                }

                nebularParams p = new nebularParams(id,file,loc,size);
                genParams.nebulars.add(p);
            }
        }

        param = json.optJSONObject("stars");
        // No stars section means starNum 0, which genSystemByJSONParams turns into a NEBULA system
        // with a temporary placeholder star.
        if(param==null){
            genParams.starNum = 0;
        }else{
            Iterator<String> iter = param.keys();
            while(iter.hasNext()){
                String id = iter.next();
                JSONObject starParam = param.optJSONObject(id);
                if(starParam==null)continue;
                String type = starParam.optString("type","star_yellow");
                Vector2f radius = new Vector2f(600f,600f);
                array = starParam.optJSONArray("radius");
                // Two values give a random range, one value a fixed size. For example [500,700]
                // draws from 500 to 700, and [650] sets both ends to 650.
                if(array.length()>=2){
                    radius.set((float)array.optDouble(0,600),(float)array.optDouble(1,600));
                }else{
                    float size = (float)array.optDouble(0,600);
                    radius.set(size,size);
                }
                Vector2f coronaSize = new Vector2f(20f,20f);
                array = starParam.optJSONArray("coronaSize");
                if(array.length()>=2){
                    coronaSize.set((float)array.optDouble(0,200),(float)array.optDouble(1,200));
                }else{
                    float size = (float)array.optDouble(0,200);
                    coronaSize.set(size,size);
                }
                // These three stay null unless given as two-value ranges. Without star data
                // addPrimaryStarByParams then uses 0, and addPrimaryStar takes the simpler
                // initStar when all three are 0.
                Vector2f windBurnLevel = null;
                array = starParam.optJSONArray("windBurnLevel");
                if(array.length()>=2){
                    windBurnLevel = new Vector2f();
                    windBurnLevel.set((float)array.optDouble(0,200),(float)array.optDouble(1,200));
                }
                Vector2f flareProbability = null;
                array = starParam.optJSONArray("flareProbability");
                if(array.length()>=2){
                    flareProbability = new Vector2f();
                    flareProbability.set((float)array.optDouble(0,200),(float)array.optDouble(1,200));
                }
                Vector2f crLossMult = null;
                array = starParam.optJSONArray("crLossMult");
                if(array.length()>=2){
                    crLossMult = new Vector2f();
                    crLossMult.set((float)array.optDouble(0,200),(float)array.optDouble(1,200));
                }

                // optString gives an empty string when focus is absent, and the star code treats
                // an empty focus as none.
                String focusId = starParam.optString("focus");
                float orbitRadius = (float)starParam.optDouble("orbitRadius",0f);
                float orbitDays = (float)starParam.optDouble("orbitDays",0f);
                float angle = (float)starParam.optDouble("angle",0f);
                // Lower bound on the habitable-zone multiplier in star radii, default 3;
                // addPrimaryStarByParams keeps the larger of this and its own value.
                float habitRadius = (float)starParam.optDouble("habitRadius",3f);
                // Default true, so the file's radius and corona values are replaced by the star
                // spec unless this is set to false.
                boolean useStarDataRadius = starParam.optBoolean("useStarDataRadius",true);
                starParams p = new starParams(id,type,radius,coronaSize,windBurnLevel,flareProbability,crLossMult,focusId,orbitRadius,orbitDays,angle,habitRadius,useStarDataRadius);
                genParams.stars.add(p);
            }
            if(genParams.stars.isEmpty()){
                genParams.starNum = 0;
            } else{
                // At most three stars are built, in list order: the first becomes primary, the
                // second secondary and the third tertiary. Any extra entries stay in the list but
                // are not generated.
                genParams.starNum = Math.min(3,genParams.stars.size());
            }
        }
        param = json.optJSONObject("gasGiants");
        if(param!=null) {
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject giantParam = param.optJSONObject(id);
                if (giantParam == null) continue;
                String name = giantParam.optString("name");
                // An unnamed body takes the system name plus a Roman numeral with no space, e.g.
                // "Kappa" then "KappaI", "KappaII". The counter is shared by giants, planets and
                // the random bodies added at generation.
                if(name==null||name.isEmpty()){
                    name = systemName+toRoman(genParams.planetName);
                    ++genParams.planetName;
                }
                // Giant radius defaults to 250 to 400; a single value fixes the size.
                Vector2f radius = new Vector2f(250f,400f);
                array = giantParam.optJSONArray("radius");
                if(array.length()>=2){
                    radius.set((float)array.optDouble(0,250),(float)array.optDouble(1,400));
                }else{
                    float size = (float)array.optDouble(0,400);
                    radius.set(size,size);
                }
                String descId = giantParam.optString("descriptionId");
                // An empty descriptionId becomes null, so no custom description is set.
                if(descId!=null&&descId.isEmpty()) descId=null;
                String focus = giantParam.optString("focus");
                float orbitRadius = (float)giantParam.optDouble("orbitRadius",0f);
                float orbitDays = (float)giantParam.optDouble("orbitDays",0f);
                float angle = (float)giantParam.optDouble("angle",0f);
                array = giantParam.optJSONArray("types");
                WeightedRandomPicker<String> type = new WeightedRandomPicker<>();
                if(array!=null){
                    // Only type ids that match a loaded planet spec are kept. The inner break only
                    // ends the spec search after a match; the outer loop goes on to the next
                    // listed type.
                    for(int i=0;i<array.length();++i){
                        String t = array.optString(i);
                        for (PlanetSpecAPI spec: Global.getSettings().getAllPlanetSpecs()) {
                            if(spec.getPlanetType().equals(t)){
                                type.add(t);
                                break;
                            }
                        }
                    }
                }
                // If no listed type survives, the whole giant pool is copied in with its weights.
                if(type.isEmpty()){
                    type.addAll(giantPicker);
                }
                planetParams p = new planetParams(id,name,descId,radius,focus,angle,orbitRadius,orbitDays,type);
                genParams.giants.add(p);
            }
        }
        // Number of extra giants with generated names and random types, added after the configured
        // ones.
        genParams.randomGiants = json.optInt("randomGiantNum",0);
        param = json.optJSONObject("planets");
        if(param!=null) {
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject planetParam = param.optJSONObject(id);
                if (planetParam == null) continue;
                String name = planetParam.optString("name");
                if(name==null||name.isEmpty()){
                    name = systemName+toRoman(genParams.planetName);
                    ++genParams.planetName;
                }
                Vector2f radius = new Vector2f(100f,300f);
                array = planetParam.optJSONArray("radius");
                // Only a two-value array changes the 100 to 300 default; a single value is not
                // applied here, unlike for giants.
                if(array.length()>=2){
                    radius.set((float)array.optDouble(0,100),(float)array.optDouble(1,300));
                }
                String descId = planetParam.optString("descriptionId");
                if(descId!=null&&descId.isEmpty()) descId=null;
                String focus = planetParam.optString("focus");
                float orbitRadius = (float)planetParam.optDouble("orbitRadius",0f);
                float orbitDays = (float)planetParam.optDouble("orbitDays",0f);
                float angle = (float)planetParam.optDouble("angle",0f);
                array = planetParam.optJSONArray("types");
                WeightedRandomPicker<String> type = new WeightedRandomPicker<>();
                if(array!=null){
                    for(int i=0;i<array.length();++i){
                        String t = array.optString(i);
                        for (PlanetSpecAPI spec: Global.getSettings().getAllPlanetSpecs()) {
                            if(spec.getPlanetType().equals(t)){
                                type.add(t);
                                break;
                            }
                        }
                    }
                }
                if(type.isEmpty()){
                    // Same fallback as for giants, but from the rocky planet pool.
                    type.addAll(planetsPicker);
                }
                planetParams p = new planetParams(id,name,descId,radius,focus,angle,orbitRadius,orbitDays,type);
                genParams.planets.add(p);
            }
        }
        genParams.randomPlanets = json.optInt("randomPlanetNum",0);
        param = json.optJSONObject("ringBands");
        if(param!=null) {
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject ringParam = param.optJSONObject(id);
                if (ringParam == null) continue;
                String focus = ringParam.optString("focus");
                // Ring bands, belts and magnetic fields without a focus are dropped while loading,
                // because each one is built around a named body.
                if(focus==null||focus.isEmpty())continue;
                String category = ringParam.optString("category");
                String key = ringParam.optString("key");
                float bandWidthInTexture = (float) ringParam.optDouble("bandWidthInTexture",128f);
                float bandWidthInEngine = (float) ringParam.optDouble("bandWidthInEngine",100f);
                float middleRadius = (float) ringParam.optDouble("middleRadius",1000f);
                float orbitDays = (float)ringParam.optDouble("orbitDays",10f);
                int bandIndex = ringParam.optInt("bandIndex", 1);
                String terrainId = ringParam.optString("terrainId","ring");
                String optionalName = ringParam.optString("optionalName","ring");

                array = ringParam.optJSONArray("color");
                Color color = Color.WHITE;
                // Needs four components (red, green, blue, alpha), each 0 to 255, with 255 taking
                // the place of any unreadable entry; otherwise the band is white.
                if(array!=null&&array.length()>=4){
                    color = new Color(array.optInt(0,255),array.optInt(1,255),array.optInt(2,255),array.optInt(3,255));
                }
                ringBandParams p = new ringBandParams(id,focus,category,key,bandWidthInTexture,bandIndex,color,bandWidthInEngine,middleRadius,orbitDays,terrainId,optionalName);
                genParams.rings.add(p);
            }
        }

        param = json.optJSONObject("asteroidBelts");
        if(param!=null) {
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject asteroidParam = param.optJSONObject(id);
                if (asteroidParam == null) continue;
                String focus = asteroidParam.optString("focus");
                if(focus==null||focus.isEmpty())continue;
                float width = (float)asteroidParam.optDouble("width",100);
                float orbitRadius = (float)asteroidParam.optDouble("orbitRadius",1000f);
                float minOrbitDays = (float)asteroidParam.optDouble("minOrbitDays",10f);
                float maxOrbitDays = (float)asteroidParam.optDouble("maxOrbitDays",20f);
                int numAsteriods = asteroidParam.optInt("numAsteriods",100);
                String terrainId = asteroidParam.optString("terrainId","ring");
                String optionalName = asteroidParam.optString("optionalName","ring");;
                asteroidParams p = new asteroidParams(id,focus,numAsteriods,orbitRadius,width,minOrbitDays,maxOrbitDays,terrainId,optionalName);
                genParams.asteroids.add(p);
            }
        }

        param = json.optJSONObject("magField");
        if(param!=null) {
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject magFieldParam = param.optJSONObject(id);
                if (magFieldParam == null) continue;
                String focus = magFieldParam.optString("focus");
                if(focus==null||focus.isEmpty())continue;
                // The default -1 means automatic: genMagFieldWithDefaultParam replaces its
                // computed aurora probability only with a positive value.
                float auroraProbability = (float)magFieldParam.optDouble("auroraProbability",-1f);
                magFieldParams p = new magFieldParams(id,focus,auroraProbability);
                genParams.magFields.add(p);
            }
        }

        param = json.optJSONObject("customs");
        if(param!=null) {
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject customParam = param.optJSONObject(id);
                if (customParam == null) continue;
                String name = customParam.optString("name");
                if(name!=null&&name.isEmpty()){
                    name = null;
                }
                Vector2f radius = new Vector2f(100f,100f);
                String descId = customParam.optString("descriptionId");
                if(descId!=null&&descId.isEmpty()) descId=null;
                String focus = customParam.optString("focus");
                String factionId = customParam.optString("factionId");
                float orbitRadius = (float)customParam.optDouble("orbitRadius",0f);
                float orbitDays = (float)customParam.optDouble("orbitDays",0f);
                float angle = (float)customParam.optDouble("angle",0f);
                array = customParam.optJSONArray("types");
                WeightedRandomPicker<String> type = new WeightedRandomPicker<>();
                if(array!=null){
                    for(int i=0;i<array.length();++i){
                        String t = array.optString(i);
                        // The break keeps only the first non-empty type, so the picker holds a
                        // single entry and every generated custom gets that type.
                        if(t!=null&&!t.isEmpty()){
                            type.add(t);
                            break;
                        }
                    }
                }
                // A custom entry without any usable type is skipped entirely.
                if(type.isEmpty()){
                    continue;
                }
                customParams p = new customParams(id,name,descId,radius,focus,angle,orbitRadius,orbitDays,type,factionId);
                genParams.customs.add(p);
            }
        }
        param = json.optJSONObject("jumpPoints");
        if(param!=null) {
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject jumpPointParam = param.optJSONObject(id);
                if (jumpPointParam == null) continue;
                // The jump point name defaults to a localized suffix string read from ctb_strings.
                String name = jumpPointParam.optString("name", Global.getSettings().getString("ctb_strings","ctb_systemGenJumpSuffix2"));
                String focus = jumpPointParam.optString("focus");
                String relatedPlanet = jumpPointParam.optString("relatedPlanet");
                float orbitRadius = (float)jumpPointParam.optDouble("orbitRadius",1000);
                float orbitDays = (float)jumpPointParam.optDouble("orbitDays",60f);
                float angle = (float)jumpPointParam.optDouble("angle",0f);
                jumpPointParams p = new jumpPointParams(id,name,focus,relatedPlanet,orbitRadius,orbitDays,angle);
                genParams.jumpPoints.add(p);
            }
        }
        param = json.optJSONObject("addMarkets");
        if(param!=null){
            Iterator<String> iter = param.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject addMarketParam = param.optJSONObject(id);
                if (addMarketParam == null) continue;
                String primaryEntity = addMarketParam.optString("primaryEntity");
                String factionId = addMarketParam.optString("factionId");
                String marketId = addMarketParam.optString("marketId");
                String name = addMarketParam.optString("name");
                int size = addMarketParam.optInt("size",3);
                // A faction id that has no faction spec is replaced by null before the market is
                // stored.
                if(factionId!=null){
                    if(Global.getSettings().getFactionSpec(factionId)==null)factionId=null;
                }
                array = addMarketParam.optJSONArray("connectEntities");
                // Skipped only when neither a primary entity nor any connected entity is given;
                // which of them exists is worked out later in addMarkerParams.gen.
                if((primaryEntity==null||primaryEntity.isEmpty())&&(array==null||array.length()==0))continue;
                List<String> connectEntities = getStringsFromArray(array);

                array = addMarketParam.optJSONArray("marketConditions");
                List<String> marketConditions = getStringsFromArray(array);
                array = addMarketParam.optJSONArray("submarkets");
                List<String> submarkets = getStringsFromArray(array);
                array = addMarketParam.optJSONArray("industries");
                List<String> industries = getStringsFromArray(array);
                array = addMarketParam.optJSONArray("specialItems");
                // Entries are [industryId, itemId] pairs; getStringMapFromArray turns them into a
                // map keyed by industry.
                Map<String,String> specialItems = getStringMapFromArray(array);
                array = addMarketParam.optJSONArray("aiCores");
                Map<String,String> aiCores = getStringMapFromArray(array);

                // The JSON key clearMarketCondition becomes removeMarketCondition: when true, the
                // planet's own conditions are not copied into the market.
                boolean removeMarketCondition = addMarketParam.optBoolean("clearMarketCondition",false);
                boolean overrideMarketCondition = addMarketParam.optBoolean("overrideMarketCondition",false);
                boolean doNotOverrideIfConditionIsBetter = addMarketParam.optBoolean("doNotOverrideIfConditionIsBetter",false);

                addMarkerParams p = new addMarkerParams(factionId,primaryEntity,connectEntities,name,size,marketConditions,submarkets
                ,industries,marketId,specialItems,aiCores,removeMarketCondition,overrideMarketCondition,doNotOverrideIfConditionIsBetter);
                genParams.addMarkets.add(p);
            }
        }

        // Empty when absent; genSystemByJSONParams then keeps the background the system already
        // has.
        genParams.bgFileName = json.optString("backGround");
    }

    /**
     * Null when the array is absent, otherwise its non-empty strings in order; callers treat null
     * as nothing to add.
     */
    private static List<String> getStringsFromArray(JSONArray array){
        List<String> result = null;
        if(array!=null){
            result = new ArrayList<>();
            for(int i=0;i<array.length();++i){
                String s = array.optString(i);
                if(s==null||s.isEmpty())continue;
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Each element must itself be an array holding a key and a value. Pairs with an empty key or
     * value are skipped, and a repeated key keeps its last value. Null when the array is absent.
     */
    private static Map<String,String> getStringMapFromArray(JSONArray array){
        Map<String,String> map = null;
        if(array!=null){
            map = new HashMap<>();
            for(int i=0;i<array.length();++i){
                JSONArray entry = array.optJSONArray(i);
                String key =entry.optString(0);
                String value = entry.optString(1);
                if(key==null||key.isEmpty())continue;
                if(value==null||value.isEmpty())continue;
                map.put(key,value);
            }
        }
        return map;
    }

    /**
     * Everything loadJSON read. The location is copied in the constructor, so changes to the
     * parsed vector afterwards do not reach it.
     */
    public static class systemGenParams{
        public final Vector2f location;
        public final String name;
        final float planetGap;
        final float giantGap;
        final float otherEntityGap;
        final StarSystemGenerator.StarSystemType systemType;
        /**
         * Next numeral for generated names. loadJSON and genSystemByJSONParams both advance it, so
         * numbering runs on across configured and random bodies.
         */
        int planetName = 1;
        private systemGenParams(Vector2f location,String name,float planetGap,float giantGap,float otherEntityGap,StarSystemGenerator.StarSystemType systemType){
            this.location = new Vector2f(location);
            this.name = name;
            this.planetGap = planetGap;
            this.giantGap = giantGap;
            this.otherEntityGap = otherEntityGap;
            this.systemType = systemType;
        }
        /**
         * How many entries of stars are generated, 0 to 3; 0 selects the nebula path.
         */
        int starNum = 0;
        List<nebularParams> nebulars = new ArrayList<>();
        List<starParams> stars = new ArrayList<>();
        List<planetParams> giants = new ArrayList<>();
        int randomGiants = 0;
        List<planetParams> planets = new ArrayList<>();
        int randomPlanets = 0;
        List<ringBandParams> rings = new ArrayList<>();
        List<asteroidParams> asteroids = new ArrayList<>();
        List<customParams> customs = new ArrayList<>();
        List<addMarkerParams> addMarkets = new ArrayList<>();
        List<magFieldParams> magFields = new ArrayList<>();
        List<jumpPointParams> jumpPoints = new ArrayList<>();
        String bgFileName = null;
    }

    /**
     * Parsed jump point settings. gen places the jump point on a fixed orbit around a known focus,
     * or at a random location otherwise.
     */
    private static class jumpPointParams{
        final String id;
        final String name;
        final String focus;
        final String relatedPlanet;
        final float orbitRadius;
        final float orbitDays;
        final float angle;

        private jumpPointParams(String id, String name, String focus, String relatedPlanet, float orbitRadius, float orbitDays, float angle) {
            this.id = id;
            this.name = name;
            this.focus = focus;
            this.relatedPlanet = relatedPlanet;
            this.orbitRadius = orbitRadius;
            this.orbitDays = orbitDays;
            this.angle = angle;
        }

        /**
         * The focus must already be in entities. Otherwise a location is taken from locs, and
         * nothing is added when the picker is empty.
         */
        public void gen(StarSystemAPI system, Map<String, SectorEntityToken> entities,WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs) {
            if(focus!=null&&entities.containsKey(focus)){
                addJumpPoint(system,entities,id,name,focus,relatedPlanet,angle,orbitRadius,orbitDays,null);
            }else{
                addJumpPointWithRandomOrbit(system,entities,id,name,relatedPlanet,locs);
            }
        }
    }

    private static class magFieldParams{
        final String id;
        final String focus;
        final float auroraProbability;

        private magFieldParams(String id, String focus, float auroraProbability) {
            this.id = id;
            this.focus = focus;
            this.auroraProbability = auroraProbability;
        }
    }

    /**
     * Parsed market settings. gen turns the ids into entities and hands everything to addMarket.
     */
    private static class addMarkerParams{
        final String factionId;
        final String primaryEntityId;
        final List<String> connectEntities;
        final String name;
        final int size;
        final List<String> marketConditions;
        final List<String> submarkets;
        final List<String> industries;
        final String marketId;
        final Map<String,String> specialItems;
        final Map<String,String> AICores;
        final boolean removeMarketCondition;
        final boolean overrideMarketCondition;
        final boolean doNotOverrideIfConditionIsBetter;

        private addMarkerParams(String factionId, String primaryEntityId, List<String> connectEntities, String name, int size, List<String> marketConditions, List<String> submarkets,
                                List<String> industries, String marketId, Map<String, String> specialItems, Map<String, String> aiCores, boolean removeMarketCondition,
                                boolean overrideMarketCondition, boolean doNotOverrideIfConditionIsBetter) {
            this.factionId = factionId;
            this.primaryEntityId = primaryEntityId;
            this.connectEntities = connectEntities;
            this.name = name;
            this.size = size;
            this.marketConditions = marketConditions;
            this.submarkets = submarkets;
            this.industries = industries;
            this.marketId = marketId;
            this.specialItems = specialItems;
            AICores = aiCores;
            this.removeMarketCondition = removeMarketCondition;
            this.overrideMarketCondition = overrideMarketCondition;
            this.doNotOverrideIfConditionIsBetter = doNotOverrideIfConditionIsBetter;
        }

        /**
         * Works on a copy of connectEntities, so the stored list is left as it is. If the primary
         * id is unknown, the first connected id that exists is promoted to primary and the unknown
         * ids before it are dropped. Example: primary "p9" missing and connections [x, p2, p3],
         * with only p2 and p3 present, give primary p2 and connection p3. With no match, no market
         * is built.
         */
        public void gen(Map<String, SectorEntityToken> entities) {
            String primary = primaryEntityId;
            List<String> connectedEntities = connectEntities==null?new ArrayList<String>():new ArrayList<>(connectEntities);
            if(primary==null||!entities.containsKey(primary)){
                primary = null;
                if(!connectedEntities.isEmpty()){
                    Iterator<String> iter = connectedEntities.iterator();
                    while(iter.hasNext()){
                        String next = iter.next();
                        if(entities.containsKey(next)){
                            primary = next;
                            iter.remove();
                            break;
                        }else{
                            iter.remove();
                        }
                    }
                }
            }
            if(primary==null)return;
            SectorEntityToken p = entities.get(primary);
            List<SectorEntityToken> c=null;
            if(!connectedEntities.isEmpty()){
                c = new ArrayList<>();
                for(String id:connectedEntities){
                    c.add(entities.get(id));
                }
            }
            addMarket(factionId,p,c,name,size,marketConditions,submarkets,industries,marketId,specialItems,AICores,removeMarketCondition,overrideMarketCondition,doNotOverrideIfConditionIsBetter);
        }
    }

    private static class nebularParams{
        final String id;
        final String fileName;
        final Vector2f location;
        final Vector2f size;

        private nebularParams(String id, String fileName, Vector2f location, Vector2f size) {
            this.id = id;
            this.fileName = fileName;
            this.location = location;
            this.size = size;
        }
        public void gen(StarSystemAPI system, Map<String, SectorEntityToken> entities,WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs) {
        }
    }

    private static class ringBandParams {
        final String id;
        final String focus;
        final String category;
        final String key;
        final float bandWidthInTexture;
        final int bandIndex;
        final Color color;
        final float bandWidthInEngine;
        final float middleRadius;
        final float orbitDays;
        final String terrainId;
        final String optionalName;

        private ringBandParams(String id, String focus, String category, String key, float bandWidthInTexture, int bandIndex, Color color, float bandWidthInEngine, float middleRadius, float orbitDays, String terrainId, String optionalName) {
            this.id = id;
            this.focus = focus;
            this.category = category;
            this.key = key;
            this.bandWidthInTexture = bandWidthInTexture;
            this.bandIndex = bandIndex;
            this.color = color;
            this.bandWidthInEngine = bandWidthInEngine;
            this.middleRadius = middleRadius;
            this.orbitDays = orbitDays;
            this.terrainId = terrainId;
            this.optionalName = optionalName;
        }

        public void gen(StarSystemAPI system, Map<String, SectorEntityToken> entities,WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs) {
        }
    }

    /**
     * Parsed asteroid belt; its focus is non-empty because loading requires one, and gen skips the
     * belt when that focus was never generated.
     */
    private static class asteroidParams {
        final String id;
        final String focus;
        final int numAsteroids;
        final float orbitRadius;
        final float width;
        final float minOrbitDays;
        final float maxOrbitDays;
        final String terrainId;
        final String optionalName;

        private asteroidParams(String id, String focus, int numAsteroids, float orbitRadius, float width, float minOrbitDays, float maxOrbitDays, String terrainId, String optionalName) {
            this.id = id;
            this.focus = focus;
            this.numAsteroids = numAsteroids;
            this.orbitRadius = orbitRadius;
            this.width = width;
            this.minOrbitDays = minOrbitDays;
            this.maxOrbitDays = maxOrbitDays;
            this.terrainId = terrainId;
            this.optionalName = optionalName;
        }

        public void gen(StarSystemAPI system, Map<String, SectorEntityToken> entities,WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs) {
            if(entities.containsKey(focus)){
                addAsteroidBelt(system,entities,id,focus,numAsteroids,orbitRadius,width,minOrbitDays,maxOrbitDays,terrainId,optionalName);
            }
        }
    }

    /**
     * Custom entity settings reuse the planet fields and add an owning faction.
     */
    private static class customParams extends planetParams{
        final String factionId;

        private customParams(String id, String name, String descriptionId, Vector2f radius, String focus, float angle, float orbitRadius, float orbitDays, WeightedRandomPicker<String> type, String factionId) {
            super(id, name, descriptionId, radius, focus, angle, orbitRadius, orbitDays, type);
            this.factionId = factionId;
        }

        /**
         * With a known focus, the configured orbit values go to addCustom; otherwise
         * addCustomWithRandomOrbit takes a location from locs. Each call draws a type from the
         * picker.
         */
        public void gen(StarSystemAPI system, Map<String, SectorEntityToken> entities,WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs) {
            if(focus!=null&&entities.containsKey(focus)){
                addCustom(system,entities,id,name,descriptionId,type.pick(),factionId,focus,angle,orbitRadius,orbitDays);
            }else{
                addCustomWithRandomOrbit(system,entities,id,name,descriptionId,type.pick(),factionId,locs);
            }
        }
    }

    /**
     * Parsed planet or giant: radius is a min/max range and type a weighted pool drawn at
     * generation.
     */
    private static class planetParams{
        final String id;
        final String name;
        final String descriptionId;
        final Vector2f radius;
        final String focus;
        final float angle;
        final float orbitRadius;
        final float orbitDays;
        final WeightedRandomPicker<String> type;

        private planetParams(String id, String name, String descriptionId, Vector2f radius, String focus, float angle, float orbitRadius, float orbitDays, WeightedRandomPicker<String> type) {
            this.id = id;
            this.name = name;
            this.descriptionId = descriptionId;
            this.radius = radius;
            this.focus = focus;
            this.angle = angle;
            this.orbitRadius = orbitRadius;
            this.orbitDays = orbitDays;
            this.type = type;
        }

        /**
         * With a known focus, the planet gets a fixed orbit and a radius drawn from the range; a
         * positive radius keeps the given orbit radius and days. Otherwise it needs a random
         * location that satisfies its type's distance rules. With isNebular true the random path
         * returns null, so a nebula system gets only focused planets.
         */
        public void gen(StarSystemAPI system, Map<String, SectorEntityToken> entities,WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs, boolean isNebular, float minOrbRadius, float habitRadius) {
            if(focus!=null&&entities.containsKey(focus)){
                addPlanet(system,entities,id,name,descriptionId,type.pick(),getRandom(radius),focus,angle,orbitRadius,orbitDays,null);
            }else{
                addPlanetWithRandomOrbit(system,entities,id,name,descriptionId,type.pick(),getRandom(radius),locs,isNebular,minOrbRadius,habitRadius);
            }
        }
    }

    /**
     * Parsed star: radius and corona are ranges, and the three extra values stay null unless
     * configured.
     */
    private static class starParams{
        final String id;
        final String type;
        final Vector2f radius;
        final Vector2f coronaSize;
        final Vector2f windBurnLevel;
        final Vector2f flareProbability;
        final Vector2f crLossMult;
        final String focusId;
        final float orbitRadius;
        final float orbitDays;
        final float angle;
        final float habitRadius;
        final boolean useStarDataRadius;

        private starParams(String id, String type, Vector2f radius, Vector2f coronaSize, Vector2f windBurnLevel, Vector2f flareProbability, Vector2f crLossMult, String focusId, float orbitRadius, float orbitDays, float angle, float habitRadius, boolean useStarDataRadius) {
            this.id = id;
            this.type = type;
            this.radius = radius;
            this.coronaSize = coronaSize;
            this.windBurnLevel = windBurnLevel;
            this.flareProbability = flareProbability;
            this.crLossMult = crLossMult;
            this.focusId = focusId;
            this.orbitRadius = orbitRadius;
            this.orbitDays = orbitDays;
            this.angle = angle;
            this.habitRadius = habitRadius;
            this.useStarDataRadius = useStarDataRadius;
        }
    }

    /**
     * Applies genParams to this system in order: name, background, nebulae, stars, placeholder
     * jump point, giants, planets, rings, belts, magnetic fields, customs, jump points, nebula
     * cleanup, orbit update and hyperspace jump points, and finally markets. Each step finds
     * earlier bodies through entities.
     */
    public void genSystemByJSONParams(){
        // Throws if genParams is still null, which is the case when loadJSON has not run or failed
        // before this call.
        if(genParams==null)throw new RuntimeException("\u661f\u7cfb\u53c2\u6570\u672a\u52a0\u8f7d\uff0c\u68c0\u67e5\u8bfb\u53d6json\u7684\u4ee3\u7801\u5de5\u4f5c\u662f\u5426\u6b63\u5e38");
        system.setName(genParams.name);
        // The generator's static Random is shared by every draw here and by the helpers.
        Random random = StarSystemGenerator.random;
        if(genParams.bgFileName!=null&&!genParams.bgFileName.isEmpty()){
            system.setBackgroundTextureFilename(genParams.bgFileName);
        }
        if(!genParams.nebulars.isEmpty()){
            for(nebularParams param:genParams.nebulars){
                addNebulaFromPNG(system,entities,param.id,param.fileName,param.location,param.size);
            }
        }
        // True only on the star-less path; it is passed down to random placement, which then
        // places nothing.
        boolean isNebular = false;
        if(genParams.starNum>0){
            if(genParams.systemType==null){
                systemType = StarSystemGenerator.StarSystemType.SINGLE;
                // If the first star has no focus (optString gives "" for a missing one) or no
                // positive orbit radius, the type stays SINGLE however many stars are configured.
                if(!"".equals(genParams.stars.get(0).focusId)&&genParams.stars.get(0).orbitRadius>0f){
                    if(genParams.starNum==3){
                        // A first draw above 0.5 gives TRINARY_2CLOSE; otherwise a second draw
                        // picks TRINARY_1CLOSE_1FAR or TRINARY_2FAR, so the odds are 50%, 25% and
                        // 25%.
                        systemType = random.nextFloat()>0.5?StarSystemGenerator.StarSystemType.TRINARY_2CLOSE
                                :random.nextFloat()>0.5?StarSystemGenerator.StarSystemType.TRINARY_1CLOSE_1FAR
                                :StarSystemGenerator.StarSystemType.TRINARY_2FAR;
                    }else if(genParams.starNum==2){
                        systemType = random.nextFloat()>0.5?StarSystemGenerator.StarSystemType.BINARY_CLOSE
                                :StarSystemGenerator.StarSystemType.BINARY_FAR;
                    }
                    if(systemType==StarSystemGenerator.StarSystemType.BINARY_CLOSE
                            ||systemType==StarSystemGenerator.StarSystemType.TRINARY_1CLOSE_1FAR
                            ||systemType==StarSystemGenerator.StarSystemType.TRINARY_2CLOSE){
                        // Close configurations get a non-star center for the stars to orbit
                        // around.
                        system.initNonStarCenter();
                    }
                }
            }else{
                systemType = genParams.systemType;
            }
            system.setType(systemType);
            for(int i=0;i<genParams.starNum;++i){
                // Call order decides roles: the first star becomes primary, then secondary, then
                // tertiary.
                addStarByParams(genParams.stars.get(i));
            }
        }else{
            isNebular = true;
            systemType = StarSystemGenerator.StarSystemType.NEBULA;
            system.setType(StarSystemGenerator.StarSystemType.NEBULA);
            // A placeholder yellow star of radius 300 with no wind, flare or CR effects. Unlike
            // the star-params path it leaves minOrbRadius and habitRadius unchanged, and the
            // nebula cleanup removes it again.
            addPrimaryStar(system.getBaseName(),"star_yellow",300f,0,0,0,0);
        }
        float binaryPad = 1500f;
        // The orbit radius grows with the number of random bodies. With minOrbRadius 2400 and
        // three random giants plus two random planets, the placeholder sits at 2400 × 5 = 12000;
        // with fewer than three it uses three. On the nebula path minOrbRadius is 0, so the radius
        // is 0.
        SectorEntityToken temp = addJumpPoint(system,entities,"temp_jp_gen",null,null,null,0,
                minOrbRadius*Math.max(3,genParams.randomGiants+genParams.randomPlanets),360f,null);
        // Giants go on star orbits only, spaced by giantGap. The picker is rebuilt after each
        // giant so that later picks see earlier bodies.
        WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs = createPlanetsLocPicker(genParams.giantGap,0,0,0,0,0,0,0);
        if(!genParams.giants.isEmpty()){
            for(planetParams giant:genParams.giants){
                giant.gen(system,entities,locs,isNebular,minOrbRadius,habitRadius);
                locs = createPlanetsLocPicker(genParams.giantGap,0,0,0,0,0,0,0);
            }
        }
        if(genParams.randomGiants>0){
            for(int i=0;i<genParams.randomGiants;++i){
                String id = system.getBaseName();
                // Random giant names add the numeral without a space, unlike genCTBSystem.
                id = id+toRoman(genParams.planetName);
                ++genParams.planetName;
                String type = giantPicker.pick();
                PlanetAPI g = addPlanetWithRandomOrbit(system,entities,id,id,null,type,-1f,locs,isNebular,minOrbRadius,habitRadius);
                if(g!=null){
                    // Same split as in genCTBSystem: a magnetic field above 0.75, a ring from 0.5
                    // to 0.75, nothing otherwise.
                    float r = random.nextFloat();
                    if(r > 0.5){
                        if(r>0.75){
                            genMagFieldWithDefaultParam(system,g,-1f);
                        }else{
                            addRingVanilla(system,entities,g,ringTextPicker.pick(), Color.white,Color.gray);
                        }
                    }
                    locs = createPlanetsLocPicker(genParams.giantGap,0,0,0,0,0,0,0);
                }
            }
        }
        // Planets use planetGap and allow gas-giant orbits at weight 2, so some become moons of
        // giants placed earlier.
        locs = createPlanetsLocPicker(genParams.planetGap,2f,0,0,0,0,0,0);
        if(!genParams.planets.isEmpty()){
            for(planetParams planet:genParams.planets){
                planet.gen(system,entities,locs,isNebular,minOrbRadius,habitRadius);
                locs = createPlanetsLocPicker(genParams.planetGap,2f,0,0,0,0,0,0);
            }
        }
        if(genParams.randomPlanets>0){
            for(int i=0;i<genParams.randomPlanets;++i){
                String id = system.getBaseName();
                id = id+toRoman(genParams.planetName);
                ++genParams.planetName;
                PlanetAPI p = addPlanetWithRandomOrbit(system,entities,id,id,null,planetsPicker.pick(),-1f,locs,isNebular,minOrbRadius,habitRadius);
                if(p!=null){
                    if(random.nextFloat()> 0.9){
                        genMagFieldWithDefaultParam(system,p,-1f);
                    }
                    locs = createPlanetsLocPicker(genParams.planetGap,2f,0,0,0,0,0,0);
                }
            }
        }
        // Rings are built here directly through addRingBand, and only when their focus was
        // generated; each band keeps its configured radius and period.
        if(!genParams.rings.isEmpty()){
            for(ringBandParams ringParam:genParams.rings){
                if(entities.containsKey(ringParam.focus)){
                    addRingBand(system,entities,ringParam.id,ringParam.focus,ringParam.category,ringParam.key,
                            ringParam.bandWidthInTexture,ringParam.bandIndex,ringParam.color,
                            ringParam.bandWidthInEngine,ringParam.middleRadius,ringParam.orbitDays,
                            ringParam.terrainId,ringParam.optionalName);
                }
            }
        }
        if(!genParams.asteroids.isEmpty()){
            for(asteroidParams asteroidParam:genParams.asteroids){
                // The picker is passed along, but belts use their focus and configured orbit
                // radius.
                asteroidParam.gen(system,entities,locs);
            }
        }
        if(!genParams.magFields.isEmpty()){
            for(magFieldParams magFieldParam:genParams.magFields){
                // genMagField skips any focus id that is not in entities.
                genMagField(system,entities,magFieldParam.id,magFieldParam.focus,magFieldParam.auroraProbability);
            }
        }
        // Customs can also go into planet orbits, belts, asteroid fields and rings; the weights
        // are 10 star, 4 giant, 2 planet, 2 belt, 1 field and 1 ring.
        locs = createPlanetsLocPicker(genParams.otherEntityGap,4f,0,2f,2f,1f,1f,0);
        if(!genParams.customs.isEmpty()){
            for(customParams customParam:genParams.customs){
                customParam.gen(system,entities,locs);
                locs = createPlanetsLocPicker(genParams.otherEntityGap,4f,0,2f,2f,1f,1f,0);
            }
        }
        // Jump points choose among star, giant and planet orbits, at weights 10, 4 and 2.
        locs = createPlanetsLocPicker(genParams.otherEntityGap,4f,0,2f,0,0,0,0);
        if(!genParams.jumpPoints.isEmpty()){
            for(jumpPointParams jumpPointParam:genParams.jumpPoints){
                jumpPointParam.gen(system,entities,locs);
                locs = createPlanetsLocPicker(genParams.otherEntityGap,4f,0,2f,0,0,0,0);
            }
        }
        // Tests the field set from the file's systemType, by the star-count choice above, or to
        // NEBULA when no star is configured.
        if(systemType==StarSystemGenerator.StarSystemType.NEBULA){
            // nebula systems drop the star and orbit a non-star center instead
            system.removeEntity(primary);
            // The star's corona terrain is a separate entity, so it is removed too when there is
            // one.
            StarCoronaTerrainPlugin coronaPlugin = Misc.getCoronaFor(primary);
            if(coronaPlugin!=null){
                system.removeEntity(coronaPlugin.getEntity());
            }
            // With the star cleared, the system gets a non-star center in its place.
            system.setStar(null);
            system.initNonStarCenter();
            // Bodies that orbited the removed star or the center lose their orbit and stay where
            // they currently are.
            for(SectorEntityToken entity:system.getAllEntities()){
                if(entity.getOrbitFocus()==primary||entity.getOrbitFocus()==system.getCenter()){
                    entity.setOrbit(null);
                }
            }
            system.getCenter().addTag("ambient_ls");
        }
        // The placeholder is removed before the orbit update, so it adds no hyperspace jump point
        // of its own.
        system.removeEntity(temp);
        system.updateAllOrbits();
        system.autogenerateHyperspaceJumpPoints(true, true,true);
        // Markets come last, so their primary and connected ids can name any body created above,
        // including the randomly placed ones.
        if(!genParams.addMarkets.isEmpty()){
            for(addMarkerParams add:genParams.addMarkets){
                add.gen(entities);
            }
        }
    }

    /**
     * Argument order is gap, gas giant, jump, planet, belt, field, ring, small nebula. Star orbits
     * always get weight 10.
     */
    private WeightedRandomPicker<BaseThemeGenerator.EntityLocation> createPlanetsLocPicker(float gap,float giant,float jump,float p,float as,float as2,float ring,float nebular){
        return createLocationPicker(system,gap,10f,giant,jump,p,as,as2,ring,nebular);
    }

    /**
     * Uniform value between the vector's x and y; callers store a min/max range in those two
     * fields.
     */
    public static float getRandom(Vector2f value){return MathUtils.getRandomNumberInRange(value.x,value.y);}

    public static float getRandom(float min,float max){return MathUtils.getRandomNumberInRange(min,max);}

    /**
     * Sends a star to the primary path while no primary exists, and otherwise to the secondary and
     * then the tertiary slot.
     */
    private void addStarByParams(starParams param){
        float[] extraParams = null;
        if(param.windBurnLevel!=null&&param.flareProbability!=null&&param.crLossMult!=null){
            extraParams = new float[3];
            extraParams[0] = getRandom(param.windBurnLevel);
            extraParams[1] = getRandom(param.flareProbability);
            extraParams[2] = getRandom(param.crLossMult);
        }
        if(primary==null){
            habitRadius = param.habitRadius;
        }
        if(primary == null){
            addPrimaryStarByParams(param);
        }else{
            // True while no secondary exists yet, so the second star becomes secondary and the
            // third tertiary.
            boolean sec = secondary==null;
            addSecondaryOrThirdStar(sec,param.id,param.type,getRandom(param.radius),param.focusId,param.angle,param.orbitRadius,param.orbitDays,param.useStarDataRadius);
        }
    }

    /**
     * Sets primary, habitRadius and minOrbRadius. With star data, the radius comes from the spec
     * range, the corona is radius × (mult + var × (r − 0.5)) raised to the spec minimum if below
     * it, and the habitable multiplier is the spec hab start + 1. Otherwise the configured ranges
     * are used and missing extras become 0.
     */
    private void addPrimaryStarByParams(starParams param){
        float radius = getRandom(param.radius);
        float coronaSize = getRandom(param.coronaSize);
        float windBurnLevel = param.windBurnLevel==null?0f:getRandom(param.windBurnLevel);
        float flareProbability = param.flareProbability==null?0f:getRandom(param.flareProbability);
        float crLossMult = param.crLossMult==null?0f:getRandom(param.crLossMult);
        float habitMult = 3f;
        if(param.useStarDataRadius||radius<0f){
            // If the type has no spec, star_yellow is used instead, looked up without the
            // null-on-missing flag.
            StarGenDataSpec starData = Global.getSettings().getSpec(StarGenDataSpec.class,param.type,true);
            if(starData==null){
                starData = Global.getSettings().getSpec(StarGenDataSpec.class,"star_yellow",false);
            }
            radius = getRandom(starData.getMinRadius(),starData.getMaxRadius());
            coronaSize = radius*(
                    starData.getCoronaMult()+
                            starData.getCoronaVar()*(StarSystemGenerator.random.nextFloat()-0.5f));
            if(coronaSize<starData.getCoronaMin())coronaSize = starData.getCoronaMin();
            windBurnLevel = starData.getSolarWind();
            flareProbability = getRandom(starData.getMinFlare(),starData.getMaxFlare());
            crLossMult = starData.getCrLossMult();
            habitMult = starData.getHabZoneStart()+1f;
        }
        addPrimaryStar(param.id,param.type,radius,coronaSize,windBurnLevel,flareProbability,crLossMult);
        // param.habitRadius is a floor on the multiplier, not a replacement for it.
        habitMult = Math.max(habitMult,param.habitRadius);
        // Example: primary radius 800 with multiplier 3.5 gives habitRadius 2800 and minOrbRadius
        // 2400.
        habitRadius = primary.getRadius()*habitMult;
        minOrbRadius = primary.getRadius()*3f;
        // A primary with a focus id and a positive orbit radius circles a new non-star center.
        // Both distances grow by that orbit radius because placement measures from the origin, so
        // an orbit of 1000 turns 2800 and 2400 into 3800 and 3400.
        if(param.focusId!=null&&!param.focusId.isEmpty()&&param.orbitRadius>0f){
            system.initNonStarCenter();
            primary.setCircularOrbit(system.getCenter(),param.angle,param.orbitRadius,param.orbitDays);
            habitRadius += param.orbitRadius;
            minOrbRadius += param.orbitRadius;
        }
    }

    private PlanetAPI addPrimaryStar(String id,String type,float radius,float coronaSize,float windBurnLevel,float flareProbability,float crLossMult){
        // When all three values are 0 the four-argument initStar is used; any non-zero value
        // selects the seven-argument form.
        if(windBurnLevel==0&&flareProbability==0&&crLossMult==0)
            primary = system.initStar(id,type,radius,coronaSize);
        else
            primary = system.initStar(id,type,radius,coronaSize,windBurnLevel,flareProbability,crLossMult);
        entities.put(id,primary);
        return primary;
    }

    /**
     * Adds a star as a planet body orbiting a known focus or the center; the boolean decides
     * whether it becomes the system's secondary or tertiary. The id doubles as its name.
     */
    public PlanetAPI addSecondaryOrThirdStar(boolean secondary,String id,String type,float radius,String focus,float angle,float orbitRadius,float orbitDays,boolean useStarDataRadius){
        SectorEntityToken c;
        if(entities.containsKey(focus)){
            c = entities.get(focus);
        }else{
            c = system.getCenter();
        }
        // A negative radius also forces the spec range, with the same star_yellow fallback as the
        // primary.
        if(useStarDataRadius||radius<0f){
            StarGenDataSpec starData = Global.getSettings().getSpec(StarGenDataSpec.class,type,true);
            if(starData==null){
                starData = Global.getSettings().getSpec(StarGenDataSpec.class,"star_yellow",false);
            }
            radius = getRandom(starData.getMinRadius(),starData.getMaxRadius());
        }
        PlanetAPI p = system.addPlanet(id,c,id,type,angle,radius,orbitRadius,orbitDays);
        if(secondary){
            this.secondary = p;
            system.setSecondary(p);
        }else{
            tertiary = p;
            system.setTertiary(p);
        }
        entities.put(id,p);
        return p;
    }

    /**
     * Puts only positive weights into the map, keeping insertion order, and asks
     * BaseThemeGenerator for candidate locations with the given gap, using the generator's shared
     * Random.
     */
    private static WeightedRandomPicker<BaseThemeGenerator.EntityLocation> createLocationPicker(StarSystemAPI system,
                                                                                                float gap,
                                                                                                float starOrbit, float gasGiantOrbit,
                                                                                                float jumpPointOrbit, float planetOrbit,
                                                                                                float inAsteroidBelt,
                                                                                                float inAsteroidField, float inRing,
                                                                                                float inSmallNebular) {
        LinkedHashMap<BaseThemeGenerator.LocationType, Float> weights = new LinkedHashMap<>();
        if(starOrbit>0){weights.put(BaseThemeGenerator.LocationType.STAR_ORBIT,starOrbit);}
        if(gasGiantOrbit>0){weights.put(BaseThemeGenerator.LocationType.GAS_GIANT_ORBIT,gasGiantOrbit);}
        if(jumpPointOrbit>0){weights.put(BaseThemeGenerator.LocationType.JUMP_ORBIT,jumpPointOrbit);}
        if(planetOrbit>0){weights.put(BaseThemeGenerator.LocationType.PLANET_ORBIT,planetOrbit);}
        if(inAsteroidBelt>0){weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_BELT,inAsteroidBelt);}
        if(inAsteroidField>0){weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_FIELD,inAsteroidField);}
        if(inRing>0){weights.put(BaseThemeGenerator.LocationType.IN_RING,inRing);}
        if(inSmallNebular>0){weights.put(BaseThemeGenerator.LocationType.IN_SMALL_NEBULA,inSmallNebular);}
        return BaseThemeGenerator.getLocations(StarSystemGenerator.random, system, null, gap, weights);
    }

    /**
     * 0 until addPrimaryStarByParams sets it to three primary radii plus any orbit offset. Random
     * placement refuses locations closer to the origin than this.
     */
    private float minOrbRadius = 0f;
    /**
     * Draws locations until one fits the type's distance band from the system origin. On success
     * the location is removed from the picker, the planet is built through addPlanet and its angle
     * randomized. Returns null when the picker runs dry or isNebular is set.
     */
    public static PlanetAPI addPlanetWithRandomOrbit(StarSystemAPI system, Map<String, SectorEntityToken> entities,
                                              String id,String name, String desc, String type,float radius,
                                              WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs,boolean isNebular,float minOrbRadius,float habitRadius){
        BaseThemeGenerator.EntityLocation loc = null;
        if(!isNebular){
            int i =0;
            while(loc == null){
                // Refused locations stay in the picker and may be drawn again; only the accepted
                // one is removed afterwards.
                loc = locs.pick();
                if(loc==null)break;

                // after 100 tries the picked location is taken as is
                if (++i>=100){continue;}
                // For an orbit location the orbit is updated first and its current position used;
                // a free location uses its fixed point.
                Vector2f loc_;
                if(loc.orbit!=null){
                    loc.orbit.updateLocation();
                    loc_ = loc.orbit.computeCurrentLocation();
                }else{
                    loc_ = loc.location;
                }
                float dist = loc_.length();
                if(dist<minOrbRadius){loc = null;continue;}

                // The type is changed in place, so once an ice giant has drawn a spot inside twice
                // habitRadius it stays a gas giant for all later draws.
                if("ice_giant".equals(type)){
                    if(dist<habitRadius*2f){type = "gas_giant";}
                }
                if("gas_giant".equals(type)){
                    if(dist<habitRadius){loc = null;continue;}
                }
                // Bands with habitRadius 2800 as an example: arid and water 3000 to 3800, desert
                // 2800 to 3600, terran 3200 to 4400, tundra 3600 to 4400. Cryovolcanic needs at
                // least 7000, frozen at least 8400, irradiated at most 3000, lava at most 2800.
                // Types without a rule only need minOrbRadius.
                if("arid".equals(type)){
                    if(Math.abs(habitRadius+600f-dist)>400f){loc = null;continue;}
                }

                if("desert".equals(type)||"desert1".equals(type)){
                    if(Math.abs(habitRadius+400f-dist)>400f){loc = null;continue;}
                }
                if("water".equals(type)){
                    if(Math.abs(habitRadius+600f-dist)>400f){loc = null;continue;}
                }

                if("cryovolcanic".equals(type)){
                    if(dist<habitRadius*2.5){loc = null;continue;}
                }
                if("frozen".equals(type)){
                    if(dist<habitRadius*3f){loc = null;continue;}
                }
                if("frozen1".equals(type)){
                    if(dist<habitRadius*3f){loc = null;continue;}
                }
                if("frozen2".equals(type)){
                    if(dist<habitRadius*3f){loc = null;continue;}
                }
                if("frozen3".equals(type)){
                    if(dist<habitRadius*3f){loc = null;continue;}
                }

                if("irradiated".equals(type)){
                    if(dist>habitRadius+200f){loc = null;continue;}
                }
                if("lava".equals(type)){
                    if(dist>habitRadius){loc = null;continue;}
                }
                if("lava_minor".equals(type)){
                    if(dist>habitRadius){loc = null;continue;}
                }

                if("terran".equals(type)){
                    if(Math.abs(habitRadius+1000f-dist)>600f){loc = null;continue;}
                }
                if("terran-eccentric".equals(type)){
                    if(Math.abs(habitRadius+1000f-dist)>600f){loc = null;continue;}
                }

                if("tundra".equals(type)){
                    if(Math.abs(habitRadius+1200f-dist)>400f){loc = null;continue;}
                }

            }
        }

        if(loc==null)return null;
        locs.remove(loc);
        PlanetAPI p = addPlanet(system,entities,id,name,desc,type,radius,null,0,0,10,loc);
        if(p.getOrbit()!=null){
            // Only orbiting planets get a random angle; free-positioned ones keep their spot.
            p.setCircularOrbitAngle(StarSystemGenerator.random.nextFloat() * 360f);
        }
        return p;
    }

    /**
     * Creates a planet around a known focus or the center and registers it under id. A negative
     * radius takes the size from the planet spec and, unless the planet sits at a free location,
     * recomputes orbit radius and period. A non-negative radius keeps the values passed in.
     */
    public static PlanetAPI addPlanet(StarSystemAPI system, Map<String, SectorEntityToken> entities,
                               String id,String name,String desc,String type,float radius,
                               String focus,float angle,float orbitRadius,float orbitDays,BaseThemeGenerator.EntityLocation loc){
        PlanetGenDataSpec planetData = null;
        if(radius<0f){
            planetData = Global.getSettings().getSpec(PlanetGenDataSpec.class,type,true);
            // 300 is a temporary size until the spec radius is applied; if there is no spec for
            // the type, it stays 300.
            radius = 300f;
        }
        SectorEntityToken c = system.getCenter();
        if(focus!=null&&entities.containsKey(focus)){
            c = entities.get(focus);
        }
        PlanetAPI p = system.addPlanet(id,c,name,type,angle,radius,orbitRadius,orbitDays);
        // A location without an orbit: the planet is detached from the orbit just created and
        // placed at that fixed point.
        if(loc!=null&&loc.orbit==null){
            p.setOrbit(null);
            p.getLocation().set(loc.location);
            if (planetData != null)
            {
                radius = StarSystemGenerator.getRadius(planetData.getMinRadius(), planetData.getMaxRadius());
                p.setRadius(radius);
            }
        }else{
            // An orbit location replaces the orbit that addPlanet created around the center or
            // focus.
            if(loc!=null)p.setOrbit(loc.orbit);
            if (planetData != null)
            {
                radius = StarSystemGenerator.getRadius(planetData.getMinRadius(), planetData.getMaxRadius());
                if (c.isStar() == false)
                {
                    // Moons are scaled by 0.2 to 0.75 with a floor of 60, and capped at a third of
                    // the parent radius when the parent is larger than about 181.8. Example: spec
                    // radius 200 on a parent of 400 with factor 0.5 gives 100, under the cap of
                    // 132.
                    float mult = 0.2f + StarSystemGenerator.random.nextFloat() * 0.55f;
                    radius *= mult;
                    if (radius < 60f) radius = 60f;
                    float parentRadius = c.getRadius();
                    if (parentRadius > 100f / 0.55f){// cap moon size relative to a large parent
                        float max 	= parentRadius * 0.33f;
                        if (radius > max)
                        {
                            radius = max;
                        }
                    }
                }
                // The orbit radius is read back from the current orbit, so a location's orbit is
                // respected; around a star it is raised to at least 1.5 star radii.
                orbitRadius = (float)p.getCircularOrbitRadius();
                if (c.isStar())
                {
                    orbitRadius = Math.max(c.getRadius() * 1.5f, orbitRadius);
                }
                orbitRadius += radius;
                // The period scales with distance at about 20 to 25 units per day, so an orbit of
                // 4500 takes 180 to 225 days.
                orbitDays = orbitRadius / (20f + StarSystemGenerator.random.nextFloat() * 5f);
                p.setCircularOrbit(c, angle, orbitRadius, orbitDays);
                p.setRadius(radius);
            }
        }
        if(desc!=null)p.setCustomDescriptionId(desc);
        entities.put(id,p);
        return p;
    }

    /**
     * Takes a location out of the picker, creates the entity, then applies that location's orbit
     * or fixed position and a random angle.
     */
    public static SectorEntityToken addCustomWithRandomOrbit(StarSystemAPI system, Map<String, SectorEntityToken> entities,
                                       String id,String name,String desc,String type,String factionId,
                                       WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs){
        BaseThemeGenerator.EntityLocation loc = locs.pickAndRemove();
        SectorEntityToken p = addCustom(system,entities,id,name,desc,type,factionId,null,0,0,10);
        if(loc.orbit!=null){
            p.setOrbit(loc.orbit);
        }else{
            p.setOrbit(null);
            p.getLocation().set(loc.location);
        }
        p.setCircularOrbitAngle(StarSystemGenerator.random.nextFloat() * 360f);
        return p;
    }

    /**
     * Creates a custom entity. The faction is cleared when the sector has no such faction, an
     * empty name becomes null, and an entity that has an orbit gets a random angle. Registered
     * under id.
     */
    public static SectorEntityToken addCustom(StarSystemAPI system, Map<String, SectorEntityToken> entities,
                                       String id,String name,String desc,String type,String factionId,
                                       String focus,float angle,float orbitRadius,float orbitDays){
        SectorEntityToken c = system.getCenter();
        if(focus!=null&&entities.containsKey(focus)){
            c = entities.get(focus);
        }
        if(Global.getSector().getFaction(factionId)==null){
            factionId = null;
        }
        if(name!=null){
            if(name.isEmpty())name=null;
        }
        SectorEntityToken p = system.addCustomEntity(id,name,type,factionId);
        if(desc!=null)
            p.setCustomDescriptionId(desc);
        if(p.getOrbit()!=null){
            p.setCircularOrbitAngle(StarSystemGenerator.random.nextFloat() * 360f);
        }
        entities.put(id,p);
        return p;
    }

    /**
     * Builds a nebula from the image at the given position with the given tile size, and registers
     * it under id so other entries can use it as a focus.
     */
    public static void addNebulaFromPNG(StarSystemAPI system, Map<String, SectorEntityToken> entities,String id,
                                 String fileName, Vector2f location,Vector2f size){
        SectorEntityToken nebular = Misc.addNebulaFromPNG(fileName, location.x,location.y, system,"terrain","nebula",(int)size.x,(int)size.y, "nebula", StarAge.ANY);
        entities.put(id,nebular);
    }

    /**
     * Takes a location out of the picker; when the picker is empty, no jump point is created.
     */
    public static void addJumpPointWithRandomOrbit(StarSystemAPI system,Map<String,SectorEntityToken> entities,
                                            String id,String name, String relatedPlanet,
                                            WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs){
        BaseThemeGenerator.EntityLocation loc = locs.pickAndRemove();
        if(loc!=null){
            SectorEntityToken p = addJumpPoint(system,entities,id,name,null,relatedPlanet,0,0,0,loc);
            if(p.getOrbit()!=null){
                p.setCircularOrbitAngle(StarSystemGenerator.random.nextFloat() * 360f);
            }
        }
    }

    /**
     * Uses the location's orbit or fixed point if one is given, otherwise a circular orbit around
     * a known focus or the center. The related planet is set only for a known id. Gets the
     * standard wormhole visual and is added to the system and to entities.
     */
    public static SectorEntityToken addJumpPoint(StarSystemAPI system,Map<String,SectorEntityToken> entities,
                                          String id,String name, String focus, String relatedPlanet,float angle,float orbitRadius,float orbitDays,
                                          BaseThemeGenerator.EntityLocation loc){
        JumpPointAPI jumpPoint = Global.getFactory().createJumpPoint(id, name);
        if(loc!=null){
            if(loc.orbit!=null){
                jumpPoint.setOrbit(loc.orbit);
            }else{
                jumpPoint.getLocation().set(loc.location);
            }
        }else{
            SectorEntityToken c = system.getCenter();
            if(focus!=null&&entities.containsKey(focus)){
                c = entities.get(focus);
            }
            jumpPoint.setOrbit(Global.getFactory().createCircularOrbit(c, angle, orbitRadius, orbitDays));
        }
        SectorEntityToken r = null;
        if(relatedPlanet!=null&&entities.containsKey(relatedPlanet)){
            r = entities.get(relatedPlanet);
        }
        if(r!=null){
            jumpPoint.setRelatedPlanet(r);
        }
        jumpPoint.setStandardWormholeToHyperspaceVisual();
        system.addEntity(jumpPoint);
        entities.put(id,jumpPoint);
        return jumpPoint;
    }

    /**
     * Builds a field only when the focus is known, and registers it under id so rings or markets
     * can refer to it.
     */
    public static void genMagField(StarSystemAPI system,Map<String,SectorEntityToken> entities,
                                   String id,String focus,float aurora){
        if(focus!=null&&entities.containsKey(focus)){
            SectorEntityToken c = entities.get(focus);
            entities.put(id,genMagFieldWithDefaultParam(system,c,aurora));
        }
    }

    /**
     * The shape depends on the parent. A planet of radius 300 gets band width 500, middle radius
     * 250 and visible range 300 to 550. A star of radius 800 gets band width 400, middle radius
     * 1400 and visible range 1200 to 1600, with aurora probability 1. A planet with atmosphere
     * draws 0.25 to 1; others get 0, and a parent that is not a planet is treated like one without
     * atmosphere.
     */
    public static SectorEntityToken genMagFieldWithDefaultParam(StarSystemAPI system,SectorEntityToken parent,float aurora){
        SectorEntityToken magField = null;
        boolean isStar = false;
        boolean hasAtmosphere = false;
        if(parent instanceof PlanetAPI){
            PlanetAPI planet = (PlanetAPI) parent;
            isStar = planet.isStar();
            hasAtmosphere = planet.getSpec().getAtmosphereThickness()>0;
        }
        // Random indices into the plugin's color tables; scaling the draw by the table length
        // keeps each index in range.
        int baseIndex = (int) (MagFieldGenPlugin.baseColors.length * StarSystemGenerator.random.nextDouble());
        int auroraIndex = (int) (MagFieldGenPlugin.auroraColors.length * StarSystemGenerator.random.nextDouble());
        float bandWidth = parent.getRadius() + 200f;
        float midRadius = (parent.getRadius() + 200f) / 2f;
        float visStartRadius = parent.getRadius();
        float visEndRadius = parent.getRadius() + 200f + 50f;
        float auroraProbability = 0f;
        if(isStar){
            bandWidth = 400f;
            midRadius = parent.getRadius() * 1.5f + bandWidth/2;
            visStartRadius = parent.getRadius()*1.5f;
            visEndRadius = parent.getRadius()*1.5f + bandWidth;
            auroraProbability = 1f;
        }else if(hasAtmosphere){
            auroraProbability = 0.25f + 0.75f* StarSystemGenerator.random.nextFloat();
        }

        // A positive argument replaces the computed probability; 0 or the -1 default keeps it.
        if(aurora>0f)auroraProbability = aurora;

        magField = system.addTerrain(
                Terrain.MAGNETIC_FIELD, new MagneticFieldTerrainPlugin.MagneticFieldParams(
                        bandWidth,
                        midRadius,parent,
                        visStartRadius, visEndRadius,
                        MagFieldGenPlugin.baseColors[baseIndex],
                        auroraProbability,
                        MagFieldGenPlugin.auroraColors[auroraIndex]));
        // A zero-radius orbit around the parent keeps the field centered on it as it moves.
        magField.setCircularOrbit(parent,0,0,100);

        return magField;
    }

    /**
     * Builds a belt around a known focus or the center, pins it there with a zero-radius orbit and
     * registers it under id.
     */
    public static SectorEntityToken addAsteroidBelt(StarSystemAPI system, Map<String, SectorEntityToken> entities,String id,
                                             String focus,int numAsteroids,float oritRadius,float width,float minOrbitDays,float maxOrbitDays,String terrainId,String optionalName){
        SectorEntityToken c = system.getCenter();
        if(focus!=null&&entities.containsKey(focus)){
            c = entities.get(focus);
        }
        SectorEntityToken asb = system.addAsteroidBelt(c, numAsteroids, oritRadius,
                width, minOrbitDays, maxOrbitDays, terrainId, optionalName);
        asb.setCircularOrbit(c,0,0,100);
        entities.put(id,asb);
        return asb;
    }

    /**
     * Builds a ring band around a known focus or the center, passing every value straight through,
     * and registers it under id.
     */
    public static SectorEntityToken addRingBand(StarSystemAPI system, Map<String, SectorEntityToken> entities,String id,
                                         String focus,String category,String key,float bandWidthInTexture,int bandIndex,Color color,
                                         float bandWidthInEngine, float middleRadius, float orbitDays,String terrainId,String optionalName){
        SectorEntityToken c = system.getCenter();
        if(focus!=null&&entities.containsKey(focus)){
            c = entities.get(focus);
        }
        SectorEntityToken asb = system.addRingBand(c,category,key, bandWidthInTexture, bandIndex,color,
                bandWidthInEngine, middleRadius, orbitDays,terrainId,optionalName);
        entities.put(id,asb);
        return asb;
    }

    /**
     * Rings start at 1.5 parent radii with bands 256 wide. In a quarter of cases there are two
     * bands 175 apart: a parent of 300 gives an orbit of 450 and bands at 578 and 881. The bands
     * are not recorded in entities.
     */
    public static void addRingVanilla(StarSystemAPI system, Map<String, SectorEntityToken> entities, SectorEntityToken parent,String texData,Color color1,Color color2){
        float orbitRadius = parent.getRadius()*1.5f;
        final float bandWidth = 256f;
        RingGenPlugin.RingGenData data = new RingGenPlugin.RingGenData();
        Color color = StarSystemGenerator.getColor(color1,color2);
        List<SectorEntityToken> rings = new ArrayList<>();
        float totalWidth = 0;
        if (StarSystemGenerator.random.nextFloat() < 0.25f)
        {
            float spacing = 175f;
            totalWidth = bandWidth * 2f + spacing;
            // Period is (orbit radius plus half the total width) divided by 15 to 20; the outer
            // band then runs 1.2 times slower.
            float orbitDays = (orbitRadius + totalWidth/2f) / (15f + 5f * StarSystemGenerator.random.nextFloat());
            RingGenPlugin.TexAndIndex tex = getTexAndIndex(texData);
            rings.add(system.addRingBand(parent, "misc", tex.tex, 256f, tex.index, color,
                    bandWidth, orbitRadius + bandWidth/2f,orbitDays,"ring",null));

            orbitDays = (orbitRadius + bandWidth/2f + spacing + bandWidth/2f) / (15f + 5f * StarSystemGenerator.random.nextFloat());
            tex = getTexAndIndex(texData);
            rings.add(system.addRingBand(parent, "misc", tex.tex, 256f, tex.index, color,
                    bandWidth, orbitRadius + bandWidth/2f + spacing + bandWidth/2f,orbitDays * 1.2f,"ring",null));

        }else
        {
            float numBands = 1f;
            // Since the orbit radius is 1.5 parent radii, a second position needs a parent above
            // about 1333, and each further position a larger one again, each with a 50% chance.
            if (orbitRadius > 2000f && StarSystemGenerator.random.nextFloat() > 0.5f) numBands++;
            if (orbitRadius > 4000f && StarSystemGenerator.random.nextFloat() > 0.5f) numBands++;
            if (orbitRadius > 6000f && StarSystemGenerator.random.nextFloat() > 0.5f) numBands++;

            // Positions are 128 apart starting half a band out, e.g. 578 and 706 for an orbit
            // radius of 450.
            float startingRadius = orbitRadius + bandWidth/2f;
            float spacing = bandWidth * 0.5f;
            for (float i = 0; i < numBands; i++)
            {
                float currentRadius = startingRadius + i * spacing;
                float orbitDays = currentRadius / (15f + 5f * StarSystemGenerator.random.nextFloat());

                RingGenPlugin.TexAndIndex tex = getTexAndIndex(texData);
                // Half of the positions get no band at all, so a parent can end up with none. When
                // one is drawn, a second layer with 1.4 times the period follows half the time,
                // with a texture redrawn half the time.
                if (StarSystemGenerator.random.nextFloat() > 0.5f)
                {
                    if (StarSystemGenerator.random.nextFloat() > 0.5f) {
                        tex = getTexAndIndex(texData);
                    }
                    rings.add(system.addRingBand(parent, "misc", tex.tex, 256f, tex.index, color,
                            bandWidth, currentRadius,orbitDays * 1.2f,"ring",null));

                    if (StarSystemGenerator.random.nextFloat() > 0.5f) {
                        if (StarSystemGenerator.random.nextFloat() > 0.5f) {
                            tex = getTexAndIndex(texData);
                        }
                        rings.add(system.addRingBand(parent, "misc", tex.tex, 256f, tex.index, color,
                                bandWidth, currentRadius,orbitDays * 1.4f,"ring",null));
                    }
                }
            }
        }
    }

    /**
     * Maps a ring key to its texture and a random band index: 0 to 3 for ice and dust, and only 1
     * for special. These three keys are the only ones handled.
     */
    protected static RingGenPlugin.TexAndIndex getTexAndIndex(String texData) {
        RingGenPlugin.TexAndIndex result = new RingGenPlugin.TexAndIndex();
        WeightedRandomPicker<Integer> indexPicker = new WeightedRandomPicker<>( StarSystemGenerator.random);

        if (texData.equals("ring_ice")) {
            result.tex = "rings_ice0";
            indexPicker.add(0);
            indexPicker.add(1);
            indexPicker.add(2);
            indexPicker.add(3);
        }
        else if (texData.equals("ring_dust")) {
            result.tex = "rings_dust0";
            indexPicker.add(0);
            indexPicker.add(1);
            indexPicker.add(2);
            indexPicker.add(3);
        }
        else if (texData.equals("ring_special")) {
            result.tex = "rings_special0";
            indexPicker.add(1);
        }
        result.index = indexPicker.pick();
        return result;
    }

    /**
     * Builds a market on primary and registers it with the economy. A null or empty marketID becomes
     * primary's id plus "_market". Planet conditions are copied unless removeMarketCondition is
     * set.
     */
    public static MarketAPI addMarket(String factionId,SectorEntityToken primary,List<SectorEntityToken> connectedEntities,String name,
                               int size,List<String> marketConditions,List<String> submarkets,
                               List<String> industries,String marketID,Map<String,String> specialItems,Map<String,String> AICores,
                               boolean removeMarketCondition,boolean overrideMarketCondition,boolean useBetterCondition){
        EconomyAPI globalEconomy = Global.getSector().getEconomy();
        if(marketID==null||marketID.isEmpty()){
            marketID = primary.getId();
            marketID += "_market";
        }
        MarketAPI origin = primary.getMarket();
        MarketAPI market = Global.getFactory().createMarket(marketID, name,size);
        if(!removeMarketCondition&&origin!=null){
            for(MarketConditionAPI c:origin.getConditions()){
                market.addCondition(c.getId());
            }
        }
        // The faction is set on the market, the primary entity and every connected entity.
        market.setFactionId(factionId);
        market.setPrimaryEntity(primary);
        primary.setMarket(market);
        primary.setFaction(factionId);
        if(connectedEntities!=null){
            for (SectorEntityToken entity:connectedEntities){
                entity.setMarket(market);
                entity.setFaction(factionId);
            }
        }
        // isAqua decides two condition rules in marketConditionConflict: water conditions need it,
        // and farmland is refused with it.
        boolean isAqua = false;
        if(primary instanceof PlanetAPI){
            PlanetAPI planet = (PlanetAPI)primary;
            String type = planet.getTypeId();
            isAqua = Farming.AQUA_PLANETS.contains(type);
        }
        // Condition ids without a spec are skipped. Each remaining one goes through
        // marketConditionConflict, which may also remove a weaker condition of the same family
        // before this adds the new one.
        for (String condition:marketConditions==null?new ArrayList<String>():marketConditions){
            if(Global.getSettings().getMarketConditionSpec(condition)!=null){
                if(marketConditionConflict(market,condition,overrideMarketCondition,isAqua,useBetterCondition))
                    market.addCondition(condition);
            }
        }

        if(submarkets!=null){
            // The loop runs over all submarket specs, so only known ids are added, in spec order
            // rather than list order.
            for (SubmarketSpecAPI sub:Global.getSettings().getAllSubmarketSpecs()) {
                if(submarkets.contains(sub.getId()))
                    market.addSubmarket(sub.getId());
            }
        }
        // Connected entities are also added to the market's own connected list, after their market
        // and faction were set above.
        if(connectedEntities!=null){
            for (SectorEntityToken entity:connectedEntities){
                market.getConnectedEntities().add(entity);
            }
        }
        if(industries!=null){
            for(String industry:industries){
                // Industry ids without a spec are skipped; the rest are added in list order.
                IndustrySpecAPI spec = Global.getSettings().getIndustrySpec(industry);
                if(spec!=null){
                    market.addIndustry(industry);
                }
            }
        }
        if(specialItems!=null){
            // Special items are keyed by industry id and installed only where that industry exists
            // and the item spec is known.
            for (String industry:specialItems.keySet()){
                Industry ind = market.getIndustry(industry);
                String itemId = specialItems.get(industry);
                if(Global.getSettings().getSpecialItemSpec(itemId)!=null&&ind!=null){
                    ind.setSpecialItem(new SpecialItemData(itemId,null));
                }
            }
        }
        if(AICores!=null){
            for (String industry:AICores.keySet()){
                Industry ind = market.getIndustry(industry);
                String itemId = AICores.get(industry);
                // Only commodities tagged ai_core are accepted, and only on an industry the market
                // has.
                if(Global.getSettings().getCommoditySpec(itemId)!=null&&Global.getSettings().getCommoditySpec(itemId).hasTag("ai_core")&&ind!=null){
                    ind.setAICoreId(itemId);
                }
            }
        }
        // The market is registered with the economy only once it is fully set up.
        globalEconomy.addMarket(market, false);
        return market;
    }

    /**
     * Returns true when toAdd may be added. Water conditions require an aqua planet, and farmland
     * is refused on one. A condition outside the six tier maps is always allowed. For one inside
     * them, the family is taken from the map that holds it, and any condition of that family
     * already on the market is compared against it.
     */
    public static boolean marketConditionConflict(MarketAPI market,String toAdd,boolean canOverride,boolean isAqua,boolean useBetter){
        if(("water".equals(toAdd)||"water_surface".equals(toAdd))&&!isAqua)return false;
        Map<String,Integer> check = null;
        if(FARM.containsKey(toAdd)){
            if(isAqua)return false;
            check = FARM;
        }
        if(ORES.containsKey(toAdd)){
            check = ORES;
        }
        if(RARE_ORES.containsKey(toAdd)){
            check = RARE_ORES;
        }
        if(VOLATILES.containsKey(toAdd)){
            check = VOLATILES;
        }
        if(ORGANICS.containsKey(toAdd)){
            check = ORGANICS;
        }
        if(RUINS.containsKey(toAdd)){
            check = RUINS;
        }
        if(check!=null){
            // Without override, a market that has a condition of the family keeps it and is
            // refused the new one.
            for(String id:check.keySet()){
                if(market.hasCondition(id)){
                    if(id.equals(toAdd)||!canOverride)return false;
                    if(useBetter){
                        // Example: with useBetter, rare_ore_abundant (3) gives way to
                        // rare_ore_rich (4), but rare_ore_ultrarich (5) blocks it. Without
                        // useBetter, an existing condition is replaced whatever its tier.
                        if(check.get(id)>check.get(toAdd))return false;
                    }
                    // The existing condition is removed before true is returned, so the caller's
                    // add leaves one condition per family.
                    market.removeCondition(id);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Insertion order runs from largest to smallest value, including subtractive pairs, which the
     * greedy loop in toRoman depends on.
     */
    private static final Map<Integer, String> ARABIC_TO_ROMAN = new LinkedHashMap<>();

    static {
        ARABIC_TO_ROMAN.put(1000, "M");
        ARABIC_TO_ROMAN.put(900, "CM");
        ARABIC_TO_ROMAN.put(500, "D");
        ARABIC_TO_ROMAN.put(400, "CD");
        ARABIC_TO_ROMAN.put(100, "C");
        ARABIC_TO_ROMAN.put(90, "XC");
        ARABIC_TO_ROMAN.put(50, "L");
        ARABIC_TO_ROMAN.put(40, "XL");
        ARABIC_TO_ROMAN.put(10, "X");
        ARABIC_TO_ROMAN.put(9, "IX");
        ARABIC_TO_ROMAN.put(5, "V");
        ARABIC_TO_ROMAN.put(4, "IV");
        ARABIC_TO_ROMAN.put(1, "I");
    }

    /**
     * Greedy conversion: from the largest value down, each numeral is appended as often as it
     * fits. 14 gives X then IV, and 1994 gives M, CM, XC, IV.
     */
    public static String toRoman(int number) {
        // Values outside 1 to 3999 throw IllegalArgumentException, so a name counter that starts
        // at 0 or runs past 3999 fails here.
        if (number < 1 || number > 3999) {
            throw new IllegalArgumentException("数字必须在1到3999之间");
        }

        StringBuilder roman = new StringBuilder();
        int remaining = number;

        for (Map.Entry<Integer, String> entry : ARABIC_TO_ROMAN.entrySet()) {
            int value = entry.getKey();
            String numeral = entry.getValue();

            while (remaining >= value) {
                roman.append(numeral);
                remaining -= value;
            }

            // Stops the loop once nothing is left, skipping the smaller entries.
            if (remaining == 0) {
                break;
            }
        }

        return roman.toString();
    }

    /**
     * Static, so it is shared by all instances: loadJSON sets it, genSystemByJSONParams reads it,
     * and it stays in place for later systems until loaded again.
     */
    public static systemGenParams genParams = null;

    public static final String REBEL_SYSTEM_TAG="ceb_ember_system";

    /**
     * Three ring keys at equal weights, each one handled by getTexAndIndex.
     */
    private static final WeightedRandomPicker<String> ringTextPicker = new WeightedRandomPicker<>();
    static {
        ringTextPicker.add("ring_ice");
        ringTextPicker.add("ring_dust");
        ringTextPicker.add("ring_special");
    }
}
