// Stand-in for the game's important people: the sector's notable persons (kept nowhere).
package com.fs.starfarer.api.characters;

public class ImportantPeopleAPI {
    /** Adds the person once. */
    public void addPerson(PersonAPI person) {
    }

    public void removePerson(PersonAPI person) {
    }
}
