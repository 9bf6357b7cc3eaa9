package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;
import com.fs.starfarer.api.impl.campaign.shared.SharedData;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CTBBarMissionEvent extends BaseBarEventWithPerson {

  public static void buildNPCStation(boolean fast, int daysOverride) {
    PlanetAPI p = CTBModPlugin.getStrangePlanet();

    // The cast truncates, giving 10 to 19 days. A positive override replaces it, and fast or dev
    // mode forces 1 over both.
    int days = (int) (10 + Math.random() * 10);
    if (daysOverride > 0) days = daysOverride;
    if (Global.getSettings().isDevMode() || fast) {
      days = 1;
    }

    CTBBarShopEvent.addSaleTag("erosion_ammo");

    // Either mod id being enabled adds ctb_trader to the person-bounty participants.
    boolean isExerelinStart = Global.getSettings().getModManager().isModEnabled("CjyToyBoxPlusDev")||
        Global.getSettings().getModManager().isModEnabled("CjyToyBoxPlus");
    if (isExerelinStart) {
      SharedData.getData().getPersonBountyEventData().addParticipatingFaction("ctb_trader");
    }
    // All three trader stations share the same delay at the planet returned by getStrangePlanet.
    CTBObjRunner.getInstance().addStationSpawner("ctb_trader_station1", p, days);
    CTBObjRunner.getInstance().addStationSpawner("ctb_trader_station2", p, days);
    CTBObjRunner.getInstance().addStationSpawner("ctb_trader_station3", p, days);


    Map<String, Integer> factionsData = CTBModPlugin.ctb_ref_station_num;
    Set<String>station_factions=new HashSet<>();
    for (String FactionId : factionsData.keySet()) {
      if (FactionId != null && Global.getSector().getFaction(FactionId) != null) {
        // These two factions are skipped by id, and the next check skips any faction flagged with
        // pirate behavior.
        if ("tahlan_legioinfernalis".equals(FactionId) || "ctb_rebel".equals(FactionId)) continue;

        FactionAPI faction = Global.getSector().getFaction(FactionId);
        if (faction.getCustomBoolean(Factions.CUSTOM_PIRATE_BEHAVIOR)) continue;

        // Hostility toward ctb_trader is first raised to at least -0.6, so after the +0.2 below a
        // non-player faction starts no lower than -0.4. The player faction is only raised to the
        // floor and gets no +0.2.
        if (Global.getSector().getFaction(FactionId).getRelationship("ctb_trader")<-0.6f) {
          Global.getSector().getFaction(FactionId).setRelationship("ctb_trader", -0.6f);
        }

        if (!"player".equals(FactionId)) Global.getSector().getFaction(FactionId).adjustRelationship("ctb_trader", 0.2f);
        // days is overwritten inside the loop below, so day1 keeps the value days held before this
        // faction's attempts.
        int day1 = days;
        // This unboxes the map value, so a null count for a listed faction throws here.
        int num = factionsData.get(FactionId);
        int num_ = 0;
        // up to num stations, with a few extra attempts for planets that already have one
        for (int i = 0; i < num + 3; i++) {
          if (num_ >= num) break;

          if (Global.getSettings().isDevMode() || fast) {
            days = 1;
          } else {
            // Each extra station waits 15 to 254 days on top of day1. For example, day1 = 12 plus
            // a roll of 100 gives 112. In fast or dev mode it is 1 + day1.
            days = (int) (15 + Math.random() * 240);
          }

          days += day1;

          // The player faction never gets a station here, but it still runs through the num + 3
          // loop iterations.
          if (!"player".equals(FactionId)) {
            PlanetAPI planet = CjyToolClass.getRandomPlanetByFactionId(FactionId);
            // The memory flag keeps each planet to one reference station, even across factions. It
            // is set before the spawner is queued, so a later attempt that lands on the same
            // planet is skipped.
            if (planet != null && !planet.getMemoryWithoutUpdate().getBoolean("$CTBHasRefStation")) {
              planet.getMemoryWithoutUpdate().set("$CTBHasRefStation", true);
              CTBObjRunner.getInstance().addStationSpawner(FactionId, planet, days);
              station_factions.add(FactionId);
              num_++;
            }
          }
        }
      }
    }

    // The sector key is written only when at least one station was queued. Otherwise any earlier
    // value is left in place.
    if(!station_factions.isEmpty()) {
      Global.getSector().getMemoryWithoutUpdate().set("$CTBRefStationFactions", station_factions);
    }

    addBPToVanillaFactionsV2();
  }

  private static void addBPToVanillaFactions() {
    FactionAPI pirate = Global.getSector().getFaction(Factions.PIRATES);
    FactionAPI scav = Global.getSector().getFaction(Factions.SCAVENGERS);
    FactionAPI merc = Global.getSector().getFaction(Factions.MERCENARY);
    FactionAPI heg = Global.getSector().getFaction(Factions.HEGEMONY);
    FactionAPI per = Global.getSector().getFaction(Factions.PERSEAN);
    FactionAPI sin = Global.getSector().getFaction(Factions.DIKTAT);
    FactionAPI tri = Global.getSector().getFaction(Factions.TRITACHYON);

    pirate.addKnownShip("ctb_nightsparrow",false);
    pirate.addKnownShip("ctb_veterinarian",false);
    pirate.addKnownShip("ctb_quack",false);

    pirate.addKnownWeapon("ctb_cannon_ST",false);
    pirate.addKnownWeapon("ctb_cannon_DT",false);
    pirate.addKnownWeapon("ctb_chain_ac",false);
    pirate.addKnownWeapon("ctb_hydra",false);
    pirate.addKnownWeapon("ctb_chain_mg",false);


    scav.addKnownShip("ctb_nightsparrow",false);
    scav.addKnownShip("ctb_veterinarian",false);
    scav.addKnownShip("ctb_quack",false);

    scav.addKnownWeapon("ctb_cannon_ST",false);
    scav.addKnownWeapon("ctb_cannon_DT",false);
    scav.addKnownWeapon("ctb_chain_ac",false);
    scav.addKnownWeapon("ctb_hydra",false);
    scav.addKnownWeapon("ctb_chain_mg",false);


    merc.addKnownShip("ctb_nightsparrow",false);
    merc.addKnownShip("ctb_veterinarian",false);
    merc.addKnownShip("ctb_quack",false);
    merc.addKnownShip("ctb_cavalry",false);
    merc.addKnownShip("ctb_chariot",false);
    merc.addKnownShip("ctb_icewalker",false);
    merc.addKnownShip("ctb_queenbee_d",false);

    merc.addKnownShip("ctb_tundrawalker",false);
    merc.addKnownShip("ctb_twilight",false);

    merc.addKnownWeapon("ctb_cannon_ST",false);
    merc.addKnownWeapon("ctb_cannon_DT",false);
    merc.addKnownWeapon("ctb_chain_ac",false);
    merc.addKnownWeapon("ctb_hydra",false);
    merc.addKnownWeapon("ctb_chain_mg",false);
    merc.addKnownWeapon("ctb_rgmissile",false);
    merc.addKnownWeapon("ctb_rgm_pod",false);
    merc.addKnownWeapon("ctb_lgm_pod",false);
    merc.addKnownWeapon("ctb_lgmissile",false);
    merc.addKnownWeapon("ctb_hydra_pod",false);

    merc.addKnownWeapon("ctb_chain_dualac",false);
    merc.addKnownWeapon("ctb_chain_dualmg",false);
    merc.addKnownWeapon("ctb_cannon_DL",false);
    merc.addKnownWeapon("ctb_cannon_SL",false);
    merc.addKnownWeapon("ctb_chain_dualac_msl",false);
    merc.addKnownWeapon("ctb_chain_dualmg_msl",false);
    merc.addKnownWeapon("ctb_chain_fourfoldac",false);
    merc.addKnownWeapon("ctb_chain_fourfoldac_msl",false);

    heg.addKnownShip("ctb_cavalry_heg",false);

    heg.addKnownWeapon("ctb_cannon_ST",false);
    heg.addKnownWeapon("ctb_cannon_DT",false);
    heg.addKnownWeapon("ctb_chain_ac",false);
    heg.addKnownWeapon("ctb_chain_mg",false);
    heg.addKnownWeapon("ctb_lgmissile",false);

    heg.addKnownWeapon("ctb_chain_dualac",false);
    heg.addKnownWeapon("ctb_chain_dualmg",false);
    heg.addKnownWeapon("ctb_cannon_DL",false);
    heg.addKnownWeapon("ctb_cannon_SL",false);
    heg.addKnownWeapon("ctb_chain_fourfoldac",false);

    per.addKnownShip("ctb_nightsparrow",false);
    per.addKnownShip("ctb_cavalry",false);
    per.addKnownShip("ctb_chariot",false);
    per.addKnownShip("ctb_icewalker",false);
    per.addKnownShip("ctb_twilight",false);


    per.addKnownWeapon("ctb_cannon_ST",false);
    per.addKnownWeapon("ctb_cannon_DT",false);
    per.addKnownWeapon("ctb_chain_ac",false);
    per.addKnownWeapon("ctb_hydra",false);
    per.addKnownWeapon("ctb_chain_mg",false);
    per.addKnownWeapon("ctb_rgmissile",false);
    per.addKnownWeapon("ctb_lgmissile",false);
    per.addKnownWeapon("ctb_hydra_pod",false);
    per.addKnownWeapon("ctb_chain_dualac",false);
    per.addKnownWeapon("ctb_chain_dualmg",false);
    per.addKnownWeapon("ctb_cannon_DL",false);
    per.addKnownWeapon("ctb_cannon_SL",false);
    per.addKnownWeapon("ctb_chain_dualac_msl",false);
    per.addKnownWeapon("ctb_chain_dualmg_msl",false);
    per.addKnownWeapon("ctb_chain_fourfoldac",false);
    per.addKnownWeapon("ctb_chain_fourfoldac_msl",false);


    tri.addKnownShip("ctb_icewalker",false);
    tri.addKnownShip("ctb_twilight",false);


    tri.addKnownWeapon("ctb_chain_ac",false);
    tri.addKnownWeapon("ctb_hydra",false);
    tri.addKnownWeapon("ctb_chain_mg",false);
    tri.addKnownWeapon("ctb_rgmissile",false);
    tri.addKnownWeapon("ctb_rgm_pod",false);
    tri.addKnownWeapon("ctb_lgm_pod",false);
    tri.addKnownWeapon("ctb_lgmissile",false);
    tri.addKnownWeapon("ctb_hydra_pod",false);


    sin.addKnownWeapon("ctb_cannon_ST",false);
    sin.addKnownWeapon("ctb_cannon_DT",false);
    sin.addKnownWeapon("ctb_chain_ac",false);
    sin.addKnownWeapon("ctb_chain_mg",false);
    sin.addKnownWeapon("ctb_rgmissile",false);
    sin.addKnownWeapon("ctb_hydra_pod",false);

    sin.addKnownWeapon("ctb_chain_dualac",false);
    sin.addKnownWeapon("ctb_chain_dualmg",false);
    sin.addKnownWeapon("ctb_cannon_DL",false);
    sin.addKnownWeapon("ctb_cannon_SL",false);
    sin.addKnownWeapon("ctb_chain_dualac_msl",false);
    sin.addKnownWeapon("ctb_chain_dualmg_msl",false);
    sin.addKnownWeapon("ctb_chain_fourfoldac",false);
    sin.addKnownWeapon("ctb_chain_fourfoldac_msl",false);


  }

  /**
   * Every faction looked up here must exist. If one is missing, its first addKnown call throws a
   * NullPointerException.
   */
  private static void addBPToVanillaFactionsV2() {
    FactionAPI pirate = Global.getSector().getFaction(Factions.PIRATES);
    FactionAPI scav = Global.getSector().getFaction(Factions.SCAVENGERS);
    FactionAPI merc = Global.getSector().getFaction(Factions.MERCENARY);
    FactionAPI heg = Global.getSector().getFaction(Factions.HEGEMONY);
    FactionAPI per = Global.getSector().getFaction(Factions.PERSEAN);
    FactionAPI sin = Global.getSector().getFaction(Factions.DIKTAT);
    FactionAPI tri = Global.getSector().getFaction(Factions.TRITACHYON);

    //pirate
    pirate.addKnownWeapon("ctb_cannon_ST",false);
    pirate.addKnownWeapon("ctb_chain_ac",false);
    pirate.addKnownWeapon("ctb_hydra",false);
    pirate.addKnownWeapon("ctb_chain_mg",false);

    //scav
    scav.addKnownShip("ctb_nightsparrow",false);
    scav.addKnownWeapon("ctb_cannon_ST",false);
    scav.addKnownWeapon("ctb_cannon_DT",false);
    scav.addKnownWeapon("ctb_chain_ac",false);
    scav.addKnownWeapon("ctb_hydra",false);
    scav.addKnownWeapon("ctb_chain_mg",false);

    //merc
    merc.addKnownShip("ctb_nightsparrow",false);
    merc.addKnownShip("ctb_veterinarian",false);
    merc.addKnownShip("ctb_quack",false);

    merc.addKnownWeapon("ctb_cannon_ST",false);
    merc.addKnownWeapon("ctb_cannon_DT",false);
    merc.addKnownWeapon("ctb_chain_ac",false);
    merc.addKnownWeapon("ctb_hydra",false);
    merc.addKnownWeapon("ctb_chain_mg",false);
    merc.addKnownWeapon("ctb_rgmissile",false);
    merc.addKnownWeapon("ctb_lgmissile",false);
    merc.addKnownWeapon("ctb_hydra_pod",false);
    merc.addKnownWeapon("ctb_chain_dualac",false);
    merc.addKnownWeapon("ctb_chain_dualmg",false);
    merc.addKnownWeapon("ctb_cannon_SL",false);
    merc.addKnownWeapon("ctb_chain_dualac_msl",false);
    merc.addKnownWeapon("ctb_chain_dualmg_msl",false);

  }

  /**
   * Changes the player's standing with this person by rel. The limit is the level for 1.0, the top
   * of the scale, so the cap does not stop a rise. The result is reported into text, which may be
   * null.
   */
  public static void adjRelPerson(float rel, TextPanelAPI text, PersonAPI person) {
    CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
    impact.limit = RepLevel.getLevelFor(1);
    impact.delta = rel;
    Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact, null, text, true), person);
  }

  /**
   * Builds a fully surveyed market with id "<entity id>_market" and registers it with the economy.
   * marketConditions and industries are iterated without a null check and must not be null.
   * submarkets and connectedEntities may be null.
   */
  public static MarketAPI AddMarket(String FactionID, SectorEntityToken targetEntity, List<SectorEntityToken> connectedEntities, String name, int size, ArrayList<String> marketConditions, ArrayList<String> submarkets, ArrayList<String> industries, float tarrif, boolean freePort, boolean withJunkAndChatter) {
    // The "player" id is swapped for the actual player faction id, so the market, entity and
    // connected entities all get the real faction.
    if (Factions.PLAYER.equals(FactionID)) FactionID = Global.getSector().getPlayerFaction().getId();

    EconomyAPI globalEconomy = Global.getSector().getEconomy();
    String entityID = targetEntity.getId();
    String marketID = entityID + "_market";

    MarketAPI newMarket = Global.getFactory().createMarket(marketID, name, size);
    newMarket.setFactionId(FactionID);
    newMarket.setPrimaryEntity(targetEntity);
    // The tariff is a flat modifier under the source "generator". Calling this again on the same
    // market replaces it rather than adding to it.
    newMarket.getTariff().modifyFlat("generator", tarrif);
    newMarket.setSurveyLevel(MarketAPI.SurveyLevel.FULL);

    if (submarkets != null) {
      for (String market : submarkets) {
        newMarket.addSubmarket(market);
      }
    }

    for (String condition : marketConditions) {
      newMarket.addCondition(condition);
    }

    for (String industry : industries) {
      newMarket.addIndustry(industry);
    }

    newMarket.setFreePort(freePort);

    if (connectedEntities != null) {
      for (SectorEntityToken entity : connectedEntities) {
        newMarket.getConnectedEntities().add(entity);
      }
    }

    // The market is registered with the economy before the entities point to it. Conditions are
    // reapplied only after the primary and connected entities are bound to it.
    globalEconomy.addMarket(newMarket, withJunkAndChatter);
    targetEntity.setMarket(newMarket);
    targetEntity.setFaction(FactionID);
    if (connectedEntities != null) {
      for (SectorEntityToken entity : connectedEntities) {
        entity.setMarket(newMarket);
        entity.setFaction(FactionID);
      }
    }

    newMarket.reapplyConditions();
    return newMarket;
  }


}
