/*
 * Holds per-character state for a bar NPC: the person, its cached relation to the player, a
 * private credit balance and a trade counter that raises reputation. The constructor registers a
 * portrait controller under id and reassigns the person's id based on which substring id contains.
 * Pay and PayToPlayer move credits and add to the counter rc; when rc passes a threshold that
 * grows with the current relation, they call addRel, reset rc and give the player XP. addRel
 * adjusts reputation through the core reputation plugin and then refreshes the cached relation
 * that getPriceMulti reads.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;

import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

public class CTBEventPersonData {
    /**
     * Pay stops adding credits once the balance reaches this same value.
     */
    public static final int MAX_CREDITS = 50000000;
    private final PersonAPI person;
    private final String id;
    private final String MarketId;
    private boolean unknowname;
    private final float relationMult;
    /**
     * Cached copy of the person's relation; checkRel refreshes it after each reputation change.
     */
    private float relation;
    float credits = 0.0F;
    /**
     * Counts trade volume toward the next reputation gain and is reset to zero each time one is
     * granted.
     */
    float rc = 0.0F;

    public CTBEventPersonData(PersonAPI person, String id, String MarketId, String face, float relationMult) {
        this.person = person;
        this.id = id;
        this.MarketId = MarketId;
        this.unknowname = true;
        this.relationMult = relationMult;
        this.relation = person.getRelToPlayer().getRel();
        CTBObjRunner.getInstance().getPortraitsManagerInstance().CreatController(person, id, face);
        // The checks run in order, so an id containing both "alpha" and "beta" takes the alpha
        // branch.
        if (id.contains("alpha")) {
            person.setId("Alrina_A-018");
        } else if (id.contains("beta")) {
            person.setId("Bella_B-092");
        } else if (id.contains("gamma")) {
            person.setId("Greda_C-031");
        }

    }

    public void advance(float amount) {
    }

    public void checkRel() {
        if (this.person.getRelToPlayer().getRel() != this.relation) {
            this.relation = this.person.getRelToPlayer().getRel();
        }

    }

    public float getCredits() {
        return this.credits;
    }

    public void addRel(float change, TextPanelAPI text, boolean withfaction) {
        this.addRel(change, text, withfaction, CoreReputationPlugin.RepActions.CUSTOM);
    }

    public void addRel(float change, TextPanelAPI text, boolean withfaction, CoreReputationPlugin.RepActions action) {
        CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
        // The limit is the top level for gains and the bottom level for losses, so the change is
        // never capped before that extreme.
        impact.limit = RepLevel.getLevelFor(1.0F);
        if (change < 0.0F) {
            impact.limit = RepLevel.getLevelFor(-1.0F);
        }

        impact.delta = change;
        Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(action, impact, (String) null, text, true), this.person);
        if (withfaction) {
            // withfaction applies the same impact again to the person's faction.
            Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(action, impact, (String) null, text, true), this.person.getFaction().getId());
        }

        this.checkRel();
    }

    public String getId() {
        return this.id;
    }

    /**
     * Below 1 for positive relation and above 1 for negative: 0.5 gives 0.8, -0.5 gives 2.0, and
     * the range from -1 to 1 gives 3.0 down to 0.6.
     */
    public float getPriceMulti() {
        return this.relation >= 0.0F ? 1.0F - 0.4F * this.relation : 1.0F - 2.0F * this.relation;
    }

    public float getMulti() {
        return this.relationMult;
    }

    public void addRemoveCredits(float amount) {
        this.credits += amount;
        if (Global.getSettings().isDevMode()) {
            Global.getLogger(this.getClass()).info(this.person.getNameString() + "资金变动/剩余资金： " + amount + "/" + this.credits);
        }

    }

    public void addRemoveCredits(float amount, String reason) {
        this.credits += amount;
        if (Global.getSettings().isDevMode()) {
            Global.getLogger(this.getClass()).info(this.person.getNameString() + "资金变动/剩余资金： " + amount + "/" + this.credits + " 原因： " + reason);
        }

    }

    /**
     * Only a quarter of what the player receives counts toward rc, so sales to the player raise
     * reputation four times slower than Pay does.
     */
    public void PayToPlayer(float amount, TextPanelAPI text, float relOverride) {
        this.credits -= amount;
        this.rc += amount * 0.25F;
        float ad = 0.0F;
        // Threshold example: with relation 0.4, ad is 20000, so rc must exceed
        // NPCRelUpBaseTradeCredits + 20000.
        if (Math.abs(this.person.getRelToPlayer().getRel()) > 0.0F) {
            ad = Math.abs(this.person.getRelToPlayer().getRel()) * 50000.0F;
        }

        if (this.rc > CTBModPlugin.NPCRelUpBaseTradeCredits + ad) {
            // Gain is capped at 0.05; for example, 100000 paid with a multiplier of 1 gives 0.02.
            float add = Math.min(2.0E-7F * amount * this.relationMult, 0.05F);
            if (relOverride != 0.0F) {
                add = relOverride;
            }

            // An override above 10 cancels the gain, but addRel, the rc reset and the XP still
            // happen.
            if (add > 10.0F) {
                add = 0.0F;
            }

            this.addRel(add, text, false);
            this.rc = 0.0F;
            Global.getSector().getPlayerStats().addXP(200L, text);
        }

    }

    public void Pay(float amount, TextPanelAPI text) {
        // The check runs before adding, so one payment can push the balance past the limit; rc
        // still grows in full either way.
        if (this.credits < 5.0E7F) {
            this.credits += amount;
        }

        this.rc += amount;
        float ad = 0.0F;
        if (Math.abs(this.person.getRelToPlayer().getRel()) > 0.0F) {
            ad = Math.abs(this.person.getRelToPlayer().getRel()) * 50000.0F;
        }

        if (this.rc > CTBModPlugin.NPCRelUpBaseTradeCredits + ad) {
            float add = Math.min(2.0E-7F * amount * this.relationMult, 0.05F);
            this.addRel(add, text, false);
            this.rc = 0.0F;
            Global.getSector().getPlayerStats().addXP(200L, text);
        }

    }

    public String getMarketId() {
        return this.MarketId;
    }

    public boolean isUnknow() {
        return this.unknowname;
    }

    /**
     * Names are reset from the id, and the checks are independent, so an id matching several
     * substrings is renamed several times.
     */
    public void unlockName() {
        this.unknowname = false;
        if (this.id.contains("$CTB_Chara_gamma")) {
            this.setname("Greda", "C-031");
        }

        if (this.id.contains("$CTB_Chara_alpha")) {
            this.setname("Alrina", "A-018");
        }

        if (this.id.contains("$CTB_Chara_beta")) {
            this.setname("Bella", "B-092");
        }

    }

    public void setname(String first, String last) {
        this.person.getName().setFirst(first);
        this.person.getName().setLast(last);
    }

    public PersonAPI getPerson() {
        return this.person;
    }

    public CTBCharaPortraitsManager.CTBCharaPortraitsController getController() {
        // Looks the controller up by id, matching the id used when the constructor registered it.
        return CTBObjRunner.getInstance().getPortraitsManagerInstance().getControllerById(this.id);
    }
}
