// Stand-in for the game's person: a captain, officer or character with a name, portrait, faction, market and post, personality, memory, stats and relationship to the player.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Random;
import java.util.UUID;

public class PersonAPI {
    private final MutableCharacterStatsAPI stats = new MutableCharacterStatsAPI();
    private final MemoryAPI memory = new MemoryAPI();
    private final RelationshipAPI relToPlayer = new RelationshipAPI();
    private final boolean isDefault;
    private String id = UUID.randomUUID().toString();
    private FullName name = new FullName("", "", FullName.Gender.ANY);
    private String factionId, portraitSprite, postId, aiCoreId;
    private String personality = "steady";
    private MarketAPI market;
    private com.fs.starfarer.api.campaign.CampaignFleetAPI fleet;

    /** A default person: the placeholder captain of a ship with no officer. */
    public PersonAPI() {
        isDefault = true;
    }

    /** Host side: a real person of the faction (see FactionAPI.createRandomPerson). */
    public PersonAPI(FullName name, String factionId) {
        isDefault = false;
        this.name = name;
        this.factionId = factionId;
    }

    /** The fleet the person commands, or null. */
    public com.fs.starfarer.api.campaign.CampaignFleetAPI getFleet() {
        return fleet;
    }

    /** Host side (set when the person is made a fleet's commander). */
    public void setFleet(com.fs.starfarer.api.campaign.CampaignFleetAPI fleet) {
        this.fleet = fleet;
    }

    public MutableCharacterStatsAPI getStats() {
        return stats;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The placeholder captain of a ship with no officer. */
    public boolean isDefault() {
        return isDefault;
    }

    public FullName getName() {
        return name;
    }

    public void setName(FullName name) {
        this.name = name;
    }

    public String getNameString() {
        return name.getFullName();
    }

    public FullName.Gender getGender() {
        return name.getGender();
    }

    public String getHeOrShe() {
        return name.getGender() == FullName.Gender.FEMALE ? "she" : name.getGender() == FullName.Gender.MALE ? "he" : "they";
    }

    public String getHisOrHer() {
        return name.getGender() == FullName.Gender.FEMALE ? "her" : name.getGender() == FullName.Gender.MALE ? "his" : "their";
    }

    public String getPortraitSprite() {
        return portraitSprite;
    }

    public void setPortraitSprite(String portraitSprite) {
        this.portraitSprite = portraitSprite;
    }

    public MemoryAPI getMemory() {
        return memory;
    }

    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    /** The sector's faction of this person's faction id (none: independent). */
    public FactionAPI getFaction() {
        return Global.getSector().getFaction(factionId == null ? "independent" : factionId);
    }

    public void setFaction(String factionId) {
        this.factionId = factionId;
    }

    public MarketAPI getMarket() {
        return market;
    }

    public void setMarket(MarketAPI market) {
        this.market = market;
    }

    public void setRankId(String rankId) {
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public PersonalityAPI getPersonalityAPI() {
        return new PersonalityAPI(personality);
    }

    public void setPersonality(String personality) {
        this.personality = personality;
    }

    /** This person's own standing with the player. */
    public RelationshipAPI getRelToPlayer() {
        return relToPlayer;
    }

    public void addTag(String tag) {
    }

    /** Sets the importance; the stand-in has no voices to pick from the random. */
    public void setImportanceAndVoice(PersonImportance importance, Random random) {
    }

    public void setAICoreId(String aiCoreId) {
        this.aiCoreId = aiCoreId;
    }

    public boolean isAICore() {
        return aiCoreId != null;
    }
}
