// Stand-in for the game's comm directory: the people one can contact at a market.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.characters.PersonAPI;

import java.util.ArrayList;
import java.util.List;

public class CommDirectoryAPI {
    private final List<PersonAPI> people = new ArrayList<>();

    /** Lists the person last (once). */
    public void addPerson(PersonAPI person) {
        if (!people.contains(person)) people.add(person);
    }

    /** Lists the person at that place (once; a place past the end is the end). */
    public void addPerson(PersonAPI person, int index) {
        if (people.contains(person)) return;
        people.add(Math.max(0, Math.min(index, people.size())), person);
    }

    public List<PersonAPI> getPeople() {
        return new ArrayList<>(people);
    }

    public void removePerson(PersonAPI person) {
        people.remove(person);
    }
}
