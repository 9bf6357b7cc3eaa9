// Stand-in for the game's character creation data: what a new game starts with (its cargo, ships and person) and the scripts to run as it starts.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

import java.util.ArrayList;
import java.util.List;

public class CharacterCreationData {
    private final CargoAPI startingCargo = new CargoAPI();
    private final PersonAPI person = new PersonAPI();
    private final List<String> startingFleetMembers = new ArrayList<>();
    private final List<Script> scriptsBeforeTimePass = new ArrayList<>();
    private final List<Script> scripts = new ArrayList<>();

    public CargoAPI getStartingCargo() {
        return startingCargo;
    }

    /** The player character being made. */
    public PersonAPI getPerson() {
        return person;
    }

    /** A ship of the variant to start with. */
    public void addStartingFleetMember(String variantId, FleetMemberType type) {
        startingFleetMembers.add(variantId);
    }

    /** Host side: the variants of the starting ships, in order. */
    public List<String> getStartingFleetMembers() {
        return startingFleetMembers;
    }

    /** A script to run once the sector exists, before the new game's time passes. */
    public void addScriptBeforeTimePass(Script script) {
        scriptsBeforeTimePass.add(script);
    }

    /** A script to run once the game has started. */
    public void addScript(Script script) {
        scripts.add(script);
    }

    /** Host side: the scripts to run before the new game's time passes. */
    public List<Script> getScriptsBeforeTimePass() {
        return scriptsBeforeTimePass;
    }

    public List<Script> getScripts() {
        return scripts;
    }

    public void setDifficulty(String difficulty) {
    }
}
