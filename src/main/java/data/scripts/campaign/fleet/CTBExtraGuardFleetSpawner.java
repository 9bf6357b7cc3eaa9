/*
 * Keeps up to three guard fleets around two markets: fleets 1 and 2 at the market of
 * CjyToolClass.getCharaAlpha's person, and fleet 3 at getCharaBeta's. The constructor registers a
 * fleet event listener, and isDone removes it once source is gone. Despawn reports and advance
 * share one set of fleet, size and timer fields. For each slot, advance counts a timer down in
 * days while the slot is empty, spawns when it runs out, frees the slot when the fleet dies, and
 * despawns stale fleets out of the player's view. spawnFleet records the flagship id and spawn
 * time for the staleness checks.
 */
package data.scripts.campaign.fleet;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CTBExtraGuardFleetSpawner implements EveryFrameScript, FleetEventListener
{
    final SectorEntityToken source;
    final String factionId;
    public CTBExtraGuardFleetSpawner(SectorEntityToken source,String factionId)
    {
        this.source = source;
        this.factionId = factionId;
        // Registration lets reportFleetDespawnedToListener free a slot as soon as its fleet
        // despawns.
        Global.getSector().getListenerManager().addListener(this);
    }

	@Override
	public boolean isDone()
	{
		// Once source is missing or dead, the script ends and unregisters itself, so no more spawn
		// attempts or despawn reports happen.
		if (source == null || !source.isAlive())
        {
            Global.getSector().getListenerManager().removeListener(this);
            return true;
        }
        return false;
	}

	@Override
	public boolean runWhilePaused()
	{
		return false;
	} 
	
    /**
     * Each slot holds the live fleet or null, the days left before the next spawn attempt, and the
     * member count at spawn for the 25% loss check. The starting timers stagger the first spawns
     * at 5, 25 and 30 days. A base delay d gives retry waits of d to 2d−1 days, e.g. 15 to 29 for
     * fleet 1.
     */
    CampaignFleetAPI fleet1 = null;
    float fleet1RespawnTimer = 5;
    int fleet1Size = 0;
    final static int FLEET1_RESPAWN_DELAY = 15;
    CampaignFleetAPI fleet2 = null;
    float fleet2RespawnTimer = 25;
    int fleet2Size = 0;
    final static int FLEET2_RESPAWN_DELAY = 30;    
    CampaignFleetAPI fleet3 = null;
    float fleet3RespawnTimer = 30;
    int fleet3Size = 0;
    final static int FLEET3_RESPAWN_DELAY = 45;
    
	@Override
    public void advance(float amount)
	{
        if(Global.getSettings().isDevMode()){
            amount *= 1000; // 1000x实时时间
        }
        // A null market blocks spawning, and while a fleet is live it counts as a reason to
        // despawn.
        MarketAPI alphaMarket = CjyToolClass.getCharaAlpha().getPerson().getMarket();
        if (fleet1 == null)
        {
            if (alphaMarket != null)
            {
                Random random = new Random();

                // The timer counts down only while the market exists. The spawn is tried on the
                // first frame after it reaches zero or below.
                if(fleet1RespawnTimer >0){
                    fleet1RespawnTimer -= Global.getSector().getClock().convertToDays(amount);
                }else{
                    // Points scale with market size; size 4 gives 16 to 48. The commander's level
                    // is drawn from 1 to 6.
                    fleet1 = spawnFleet(4*alphaMarket.getSize(), 12*alphaMarket.getSize(), null,
                            CTB_BetaSpecialAction.genCommander("aggressive", random.nextInt(6) + 1), 
                            "研究站护卫舰队", alphaMarket.getPrimaryEntity());

                    if (fleet1 != null)
                    {
                        fleet1Size = fleet1.getFleetData().getMembersListCopy().size();
                    }
                    else
                    {
                        fleet1Size = 0;
                        // A failed spawn, for example when source no longer belongs to factionId,
                        // is retried after a fresh random delay rather than every frame.
                        fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + random.nextInt(FLEET1_RESPAWN_DELAY);
                    }
                }
            }
        }
        else if (!fleet1.isAlive()||fleet1.isDespawning())
        {
            // A destroyed or already despawning fleet frees the slot and restarts the delay.
            fleet1 = null;
            fleet1Size = 0;
            fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
        }
        else
        {
            // Only despawn while the player is in hyperspace or another star system, and only if the
            // saved flagship is gone, most ships are lost, the market is gone or changed hands,
            // or the fleet is older than 360 days.
            if ((Global.getSector().getPlayerFleet().isInHyperspace() || Global.getSector().getPlayerFleet()
                    .getStarSystem() != source.getStarSystem()) && ((fleet1.getFlagship() == null
                    || !fleet1.getMemoryWithoutUpdate().getString("$CTB_GF_Flagship")
                    .equals(fleet1.getFlagship().getId())
                    || fleet1.getFleetData().getMembersListCopy().size() < fleet1Size * 0.25f
                    || alphaMarket == null || !alphaMarket.getFactionId().equals(factionId)
                    || Global.getSector().getClock().getElapsedDaysSince(
                    fleet1.getMemoryWithoutUpdate().getLong("$CTB_GF_SpawnTimestamp")) > 360)))
            {
                fleet1.despawn();
                fleet1 = null;
                fleet1Size = 0;
                // The spawn time is read from fleet memory, so the 360-day limit survives as long
                // as the fleet does.
                fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
            }
        }
        
        if (fleet2 == null)
        {
            if (alphaMarket != null)
            {
                Random random = new Random();

                if(fleet2RespawnTimer >0){
                    fleet2RespawnTimer -= Global.getSector().getClock().convertToDays(amount);
                }else{
                    // The second guard fleet is larger: 6 to 16 points per market size, with a
                    // commander level from 3 to 5.
                    fleet2 = spawnFleet(6*alphaMarket.getSize(), 16*alphaMarket.getSize(), null,
                            CTB_BetaSpecialAction.genCommander("aggressive", random.nextInt(3) + 3),
                            "研究站护卫舰队", alphaMarket.getPrimaryEntity());

                    if (fleet2 != null)
                    {
                        fleet2Size = fleet2.getFleetData().getMembersListCopy().size();
                    }
                    else
                    {
                        fleet2Size = 0;
                        fleet2RespawnTimer = FLEET2_RESPAWN_DELAY + random.nextInt(FLEET2_RESPAWN_DELAY);
                    }
                }
            }
        }
        else if (!fleet2.isAlive()||fleet2.isDespawning())
        {
            fleet2 = null;
            fleet2Size = 0;
            fleet2RespawnTimer = FLEET2_RESPAWN_DELAY + new Random().nextInt(FLEET2_RESPAWN_DELAY);
        }
        else
        {
            // Only despawn while the player is in hyperspace or another star system, and only if the
            // saved flagship is gone, most ships are lost, the market is gone or changed hands,
            // or the fleet is older than 360 days.
            if ((Global.getSector().getPlayerFleet().isInHyperspace() || Global.getSector().getPlayerFleet()
                    .getStarSystem() != source.getStarSystem()) && ((fleet2.getFlagship() == null
                    || !fleet2.getMemoryWithoutUpdate().getString("$CTB_GF_Flagship")
                    .equals(fleet2.getFlagship().getId())
                    || fleet2.getFleetData().getMembersListCopy().size() < fleet2Size * 0.25f
                    || alphaMarket == null || !alphaMarket.getFactionId().equals(factionId)
                    || Global.getSector().getClock().getElapsedDaysSince(
                    fleet2.getMemoryWithoutUpdate().getLong("$CTB_GF_SpawnTimestamp")) > 360)))
            {
                fleet2.despawn();
                fleet2 = null;
                fleet2Size = 0;
                fleet2RespawnTimer = FLEET2_RESPAWN_DELAY + new Random().nextInt(FLEET2_RESPAWN_DELAY);
            }
        }

        //共生州护卫队
        MarketAPI betaMarket = CjyToolClass.getCharaBeta().getPerson().getMarket();
        // The third slot follows the same cycle, but its spawn and faction checks depend on the
        // beta character's market.
        if (fleet3 == null)
        {
            if (betaMarket != null)
            {
                Random random = new Random();

                if(fleet3RespawnTimer >0){
                    fleet3RespawnTimer -= Global.getSector().getClock().convertToDays(amount);
                }else{
                    // 14 to 20 points per market size; size 2 already gives at least 28, so this
                    // fleet is always patrolLarge.
                    fleet3 = spawnFleet(14*betaMarket.getSize(), 20*betaMarket.getSize(), null,
                            CTB_BetaSpecialAction.genCommander("aggressive", random.nextInt(6) + 1),
                            "防卫站护卫舰队", betaMarket.getPrimaryEntity());

                    if (fleet3 != null)
                    {
                        fleet3Size = fleet3.getFleetData().getMembersListCopy().size();
                    }
                    else
                    {
                        fleet3Size = 0;
                        fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + random.nextInt(FLEET3_RESPAWN_DELAY);
                    }
                }
            }
        }
        else if (!fleet3.isAlive()||fleet3.isDespawning())
        {
            fleet3 = null;
            fleet3Size = 0;
            fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + new Random().nextInt(FLEET3_RESPAWN_DELAY);
        }
        else
        {
            // Only despawn while the player is in hyperspace or another star system, and only if the
            // saved flagship is gone, most ships are lost, the market is gone or changed hands,
            // or the fleet is older than 360 days.
            if ((Global.getSector().getPlayerFleet().isInHyperspace() || Global.getSector().getPlayerFleet()
                    .getStarSystem() != source.getStarSystem()) && ((fleet3.getFlagship() == null
                    || !fleet3.getMemoryWithoutUpdate().getString("$CTB_GF_Flagship")
                    .equals(fleet3.getFlagship().getId())
                    || fleet3.getFleetData().getMembersListCopy().size() < fleet3Size * 0.25f
                    || betaMarket == null || !betaMarket.getFactionId().equals(factionId)
                    || Global.getSector().getClock().getElapsedDaysSince(
                    fleet3.getMemoryWithoutUpdate().getLong("$CTB_GF_SpawnTimestamp")) > 360)))
            {
                fleet3.despawn();
                fleet3 = null;
                fleet3Size = 0;
                fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + new Random().nextInt(FLEET3_RESPAWN_DELAY);
            }
        }
    }
	
	private CampaignFleetAPI spawnFleet(int minPts, int maxPts, List<String> addVariants,
			PersonAPI Captain, String fleetName, SectorEntityToken toGuard)
	{
        // Returns null when source is missing or owned by another faction; each caller then sets a
        // retry delay.
        if (source == null||!source.getFaction().getId().equals(factionId))
            return null;
		Random random = new Random();
		// The range is inclusive of maxPts. Above 12 points the type becomes patrolMedium, and
		// above 24 patrolLarge; e.g. 30 gives patrolLarge.
		int combatPoints = minPts + random.nextInt(maxPts - minPts + 1);
		String type = "patrolSmall";
		if (combatPoints > 12)
			type = "patrolMedium";
		if (combatPoints > 24)
			type = "patrolLarge";			
			
		// The type is chosen from the unscaled points, then the points are multiplied by 15 for
		// the factory, e.g. 30 becomes 450.
		combatPoints *= 15;
		// 创建舰队
		FleetParamsV3 params = new FleetParamsV3(
			source.getMarket(),
			source.getLocationInHyperspace(), 
			factionId, 
			1f,						// qualityOverride
			type, 
			combatPoints,				// combatPts
			0f,					// freighterPts 
			0f,					// tankerPts
			0f,					// transportPts
			0f,					// linerPts
			0f,					// utilityPts
            0f                   // qualityMod
		);
        // While the alpha person's memory flag is set, every spawned guard fleet also gets the
        // ember variant.
        if(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_KnowEmberBP")){
            if(params.addShips==null){
                params.addShips=new ArrayList<>();
            }
            params.addShips .add("ctb_ember_Standard");
        }
		// One Random drives both the factory and the facing angle below.
		params.random = random;
		CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
		
		if (fleet == null)
			return null;
		if (Captain != null)
		{
			fleet.getFlagship().setCaptain(Captain);
			// The flagship id and timestamp are stored only when a captain is given. The despawn
			// checks compare this id with the current flagship, so losing or replacing the
			// flagship marks the fleet stale.
			fleet.getMemoryWithoutUpdate().set("$CTB_GF_Flagship",fleet.getFlagship().getId());
			fleet.getMemoryWithoutUpdate().set("$CTB_GF_SpawnTimestamp",Global.getSector().getClock().getTimestamp());
			fleet.setCommander(Captain);
		}
		if (fleetName != null && !fleetName.isEmpty())
		{
			fleet.setName(fleetName);
		}
		// The fleet is placed at source's location but told to orbit toGuard, the market's primary
		// entity, with no time limit.
		fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, toGuard, Float.MAX_VALUE);
		LocationAPI location = source.getContainingLocation();
		location.addEntity(fleet);
		fleet.setLocation(source.getLocation().x, source.getLocation().y);
		fleet.setFacing(random.nextFloat() * 360f);
		fleet.getMemoryWithoutUpdate().set("$sourceId", source.getId());
		// Extra variants are added after generation, then the list is sorted so the fleet order is
		// rebuilt.
		if(addVariants!=null&&!addVariants.isEmpty()){
			for(String variantId:addVariants)
			{
				FleetMemberAPI member= Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
				fleet.getFleetData().addFleetMember(member);
			}
			fleet.getFleetData().sort();
		}
		return fleet;
	}

	@Override
	public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param)
	{
        if (fleet == null)
            return;
        // Fleets are matched by reference. A report for a guard fleet frees its slot and restarts
        // the delay, even when advance has not yet seen it die.
        if (fleet == fleet1){
            fleet1 = null;
            fleet1Size = 0;
            fleet1RespawnTimer = FLEET1_RESPAWN_DELAY + new Random().nextInt(FLEET1_RESPAWN_DELAY);
        } else if (fleet == fleet2){
            fleet2 = null;
            fleet2Size = 0;
            fleet2RespawnTimer = FLEET2_RESPAWN_DELAY + new Random().nextInt(FLEET2_RESPAWN_DELAY);
        }else if (fleet == fleet3){
            fleet3 = null;
            fleet3Size = 0;
            fleet3RespawnTimer = FLEET3_RESPAWN_DELAY + new Random().nextInt(FLEET3_RESPAWN_DELAY);
        }
	}

	/**
	 * Battles need no handling; losses are caught by the size and flagship checks in advance.
	 */
	@Override public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle){
	}
}
