// Stand-in for the game's comm directory: the people one can contact at a market.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.characters.PersonAPI;

import java.util.ArrayList;
import java.util.List;

public class CommDirectoryAPI {
    private final List<PersonAPI> people = new ArrayList<>();

    public void removePerson(PersonAPI person) {
        people.remove(person);
    }
}
