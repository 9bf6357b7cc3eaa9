/*
 * Rotates a special post among a weighted set of characters and keeps them seated as
 * administrators of "ctb_trader" markets. The runner is registered with CTBObjRunner and advances
 * on every unpaused frame. It passes time to a CTBPersonEntityManager kept in sector memory under
 * "$CTBAdminManager". Once per in-game day, that manager moves tracked characters who lost their
 * market to a free "ctb_trader" market. Every 30 days the runner syncs the manager with its
 * tracked set and, on 25% of those ticks, reseats characters as admins, restores every default
 * post and may give one weighted pick the "ctb_sister_post".
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CTBSisterPostChanger implements CTBObjRunner.CTBRunner {

    /**
     * Weighted pool for the monthly pick; with the constructor's weights 5, 5 and 3, gamma is
     * chosen 3 times in 13 on average.
     */
    private final WeightedRandomPicker<PersonAPI> sisters = new WeightedRandomPicker<>();
    PersonAPI now = null;
    /**
     * Fires every 30 in-game days, because advance feeds it days rather than seconds.
     */
    protected IntervalUtil monthlyInterval = new IntervalUtil(30, 30);
    private final static String id = "CTBSisterPostChanger";
    /**
     * Default post of each tracked character, restored before every new pick; its key set is also
     * the set of characters handed to the manager.
     */
    private final Map<PersonAPI,String> defRanks=new HashMap<>();

    public CTBSisterPostChanger() {
        sisters.add(CjyToolClass.getCharaAlpha().getPerson(), 5f);
        defRanks.put(CjyToolClass.getCharaAlpha().getPerson(),"ctb_alpha_post");
        sisters.add(CjyToolClass.getCharaBeta().getPerson(), 5f);
        defRanks.put(CjyToolClass.getCharaBeta().getPerson(),"ctb_beta_post");
        sisters.add(CjyToolClass.getCharaGamma().getPerson(), 3f);
        defRanks.put(CjyToolClass.getCharaGamma().getPerson(),"ctb_gamma_post");
        now=CjyToolClass.getCharaBeta().getPerson();
    }

    /**
     * Looks the runner up by id in CTBObjRunner, creating and registering one only when none is
     * found, so callers share a single instance.
     */
    public static CTBSisterPostChanger getInstance() {
        CTBObjRunner runner = CTBObjRunner.getInstance();
        CTBSisterPostChanger changer = (CTBSisterPostChanger) runner.getRunner(id);
        if (changer == null) {
            changer = new CTBSisterPostChanger();
            runner.addRunner(changer);
        }
        return changer;
    }

    /**
     * Non-positive weights are ignored; the person's post at the time of adding becomes the
     * default that resetDefPost restores.
     */
    public void addNewSister(PersonAPI person, float weight) {
        if(weight<=0f) return;
        sisters.add(person, weight);
        defRanks.put(person,person.getPostId());
    }

    @Override
    public void advance(float amount) {
        // A paused sector stops both the manager's daily check and the monthly clock.
        if (Global.getSector().isPaused()) {
            return;
        }
        float days = Global.getSector().getClock().convertToDays(amount);
        // The manager gets the raw frame amount and converts it to days itself; the first call
        // creates it.
        getManager().advance(amount);
        monthlyInterval.advance(days);
        if(monthlyInterval.intervalElapsed()){
            // Syncing comes before the 75% early return, so characters added through addNewSister
            // reach the manager even in months with no repick.
            getManager().syncPerson(defRanks.keySet());
            if(Math.random()<0.75) return;
            for( PersonAPI person : defRanks.keySet()){
                // For each tracked character on a "ctb_trader" market who is not its admin, the
                // first administrator-post holder found is demoted to citizen, then the character
                // becomes admin and is placed at index 0 of the comm directory.
                if(person.getMarket()!=null && person.getMarket().getFactionId().equals("ctb_trader") && person.getMarket().getAdmin()!=person){
                    for(PersonAPI p : person.getMarket().getPeopleCopy()){
                        if(Ranks.POST_ADMINISTRATOR.equals(p.getPostId())){
                            p.setPostId(Ranks.CITIZEN);

                            break;
                        }
                    }
                    person.getMarket().setAdmin(person);

                    person.getMarket().getCommDirectory().addPerson(person,0);
                }
            }
            // Restoring every default post before the pick leaves at most one pooled character
            // holding the special post.
            resetDefPost();
            PersonAPI person = sisters.pick();
            // The pick gets the post only on a "ctb_trader" market and with a further 75% roll, so
            // per monthly tick the chance is 0.25 × 0.75 = 0.1875; otherwise nobody holds it that
            // month.
            if(person.getMarket()!=null && person.getMarket().getFactionId().equals("ctb_trader") && Math.random()>=0.25){

                CjyToolClass.addCampaignMessageInDev("New Aneki："+person.getNameString(),null);
                person.setPostId("ctb_sister_post");
            }
        }
    }

    /**
     * Walks the picker's items; each one was stored in defRanks when it was added, so the lookup
     * finds its default post.
     */
    private void resetDefPost(){
        for (PersonAPI person : sisters.getItems()){
            person.setPostId(defRanks.get(person));
        }
    }

    @Override
    public void whenRemove() {

    }

    @Override
    public boolean shouldRemove() {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The manager lives in sector memory rather than in this runner. The first call seeds it with
     * each tracked character and the primary entity of that character's market, or null when there
     * is no market. Characters added later enter only through syncPerson.
     */
    public CTBPersonEntityManager getManager() {
        if (!Global.getSector().getMemoryWithoutUpdate().contains("$CTBAdminManager")) {
            CjyToolClass.addCampaignMessageInDev("create CTBPersonEntityManager","create CTBPersonEntityManager");
            CTBPersonEntityManager manager = new CTBPersonEntityManager();
            for (PersonAPI p : defRanks.keySet()){
                SectorEntityToken token=null;
                if(p.getMarket()!=null){
                    token=p.getMarket().getPrimaryEntity();
                }
                manager.addPerson(p,token);
            }
            Global.getSector().getMemoryWithoutUpdate().set("$CTBAdminManager", manager);
        }
        return (CTBPersonEntityManager) Global.getSector().getMemoryWithoutUpdate().get("$CTBAdminManager");
    }

    /**
     * Tracks each character's seat as a market primary entity, with null meaning the character is
     * unseated and waiting for a market.
     */
    public static class CTBPersonEntityManager {

        Map<PersonAPI, SectorEntityToken> locations = new HashMap<>();
        /**
         * Fires once per in-game day.
         */
        IntervalUtil checkInterval = new IntervalUtil(1, 1);

        public void advance(float amount) {
            float days = Global.getSector().getClock().convertToDays(amount);

            checkInterval.advance(days);
            if (checkInterval.intervalElapsed()) {
                // The loop iterates over a copy of the keys while entries are rewritten below.
                Set<PersonAPI> persons = new HashSet<>(locations.keySet());
                List<PersonAPI> noMarketPerson = new ArrayList<>();
                for (PersonAPI p : persons) {
                    // The gamma character and anyone flagged "$CTB_Bella_Leave" are never
                    // reassigned.
                    if(p== CjyToolClass.getCharaGamma().getPerson()) continue;
                    if(p.getMemoryWithoutUpdate().getBoolean("$CTB_Bella_Leave")) continue;
                    SectorEntityToken token = locations.get(p);
                    if (token == null ) {
                        noMarketPerson.add(p);
                    }
                    // A seat counts as lost when its entity has no market, the market is
                    // condition-only, or the market's people no longer include the character;
                    // clearing it to null keeps the character unseated on later days.
                    if (token != null && (token.getMarket() == null || token.getMarket().isPlanetConditionMarketOnly() || !token.getMarket().getPeopleCopy().contains(p))) {
                        locations.put(p, null);
                        noMarketPerson.add(p);
                        CjyToolClass.addCampaignMessageInDev("person " + p.getNameString() + " lost " + p.getHisOrHer() + " market",null);
                    }
                }
                // Unseated characters are assigned in list order to markets in economy order. A
                // market qualifies when it is a "ctb_trader" market, has a primary entity, is not
                // already someone's seat and is not administered by a tracked character; each
                // qualifying market takes one character.
                if (!noMarketPerson.isEmpty()) {
                    List<MarketAPI> markets=Global.getSector().getEconomy().getMarketsCopy();
                    for(MarketAPI market:markets){
                        if(!market.getFaction().getId().equals("ctb_trader") || market.getPrimaryEntity()==null || locations.containsValue(market.getPrimaryEntity()) || market.getAdmin()!=null && locations.containsKey(market.getAdmin())) continue;
                        Global.getSector().getImportantPeople();
                        if (!noMarketPerson.isEmpty()) {
                            PersonAPI admin = noMarketPerson.get(0);
                            noMarketPerson.remove(0);
                            // Only the first administrator-post holder is demoted to citizen.
                            for(PersonAPI p : market.getPeopleCopy()){
                                if(Ranks.POST_ADMINISTRATOR.equals(p.getPostId())){
                                    p.setPostId(Ranks.CITIZEN);
                                    market.getCommDirectory().removePerson(p);
                                    market.getCommDirectory().addPerson(p);
                                    break;
                                }
                            }
                            CjyToolClass.addCampaignMessageInDev("person " + admin.getNameString() + " get " + admin.getHisOrHer() + " new market",null);
                            // Recording the new seat right away excludes this market for the next
                            // unseated character in the same pass.
                            admin.setMarket(market);
                            market.setAdmin(admin);
                            market.getCommDirectory().addPerson(admin,0);
                            market.addPerson(admin);
                            locations.put(admin, market.getPrimaryEntity());
                        }
                    }
                }
            }
            // This runs on every frame, outside the daily check.
            checkIndustry();
        }

        /**
         * When the alpha character's market belongs to her own faction, "ctb_cry_pro" is queued
         * unless it is already built or queued, so it is added at most once.
         */
        public void checkIndustry(){
            PersonAPI alpha=CjyToolClass.getCharaAlpha().getPerson();
            if(alpha.getMarket()==null || alpha.getMarket().getFaction()!=alpha.getFaction()) return;
            MarketAPI market=alpha.getMarket();
            if(!market.hasIndustry("ctb_cry_pro") && !market.getConstructionQueue().hasItem("ctb_cry_pro")){
                CjyToolClass.addCampaignMessageInDev("add Industry to Alrina's market","add Industry to Alrina's market");
                market.getConstructionQueue().addToEnd("ctb_cry_pro",0);
            }
        }

        public void addPerson(PersonAPI p, SectorEntityToken token) {
            locations.put(p, token);
        }

        /**
         * Adds only characters not yet present; existing entries, including null seats, are left
         * for the daily check.
         */
        public void syncPerson(Set<PersonAPI> sisters) {
            for (PersonAPI p : sisters) {
                if (!locations.containsKey(p)) {
                    SectorEntityToken token=null;
                    if(p.getMarket()!=null){
                        token=p.getMarket().getPrimaryEntity();
                    }
                    addPerson(p,token);
                }
            }
        }
    }
}
