// Stand-in for the game's personality: its id (timid, cautious, steady, aggressive, reckless).
package com.fs.starfarer.api.characters;

public class PersonalityAPI {
    private final String id;

    public PersonalityAPI(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The plain name: the id. */
    public String getDisplayName() {
        return id;
    }
}
