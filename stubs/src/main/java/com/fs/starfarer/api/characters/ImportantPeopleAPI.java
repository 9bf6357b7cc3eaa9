// Stand-in for the game's important people: the sector's list of notable persons.
package com.fs.starfarer.api.characters;

import java.util.ArrayList;
import java.util.List;

public class ImportantPeopleAPI {
    private final List<PersonAPI> people = new ArrayList<>();

    /** Adds the person once. */
    public void addPerson(PersonAPI person) {
        if (!people.contains(person)) people.add(person);
    }

    public void removePerson(PersonAPI person) {
        people.remove(person);
    }
}
