// Stand-in for the game's dialog visual panel: which people (first, second, third) and which fleet member it shows (drawn nowhere).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.awt.Color;
import java.util.Set;

public class VisualPanelAPI {
    private PersonAPI first, second, third;
    private FleetMemberAPI fleetMember;
    private SectorEntityToken mapMarker;

    public void showPersonInfo(PersonAPI person) {
        first = person;
        fleetMember = null;
    }

    /** The flags only change how the person is drawn. */
    public void showPersonInfo(PersonAPI person, boolean minimalMode) {
        showPersonInfo(person);
    }

    public void showPersonInfo(PersonAPI person, boolean minimalMode, boolean withRelBar) {
        showPersonInfo(person);
    }

    public void showSecondPerson(PersonAPI person) {
        second = person;
    }

    public void showThirdPerson(PersonAPI person) {
        third = person;
    }

    public void hideFirstPerson() {
        first = null;
    }

    public void hideSecondPerson() {
        second = null;
    }

    public void hideThirdPerson() {
        third = null;
    }

    /** A map with a marker on the entity beside the person (only the entity is kept). */
    public void showMapMarker(SectorEntityToken marker, String title, Color titleColor, boolean withIntel, String icon, String text, Set<String> intelTags) {
        mapMarker = marker;
    }

    public void removeMapMarkerFromPersonInfo() {
        mapMarker = null;
    }

    public SectorEntityToken getMapMarker() {
        return mapMarker;
    }

    public void showFleetMemberInfo(FleetMemberAPI member) {
        fleetMember = member;
    }

    /** Host side: who and what is shown. */
    public PersonAPI getFirstPerson() {
        return first;
    }

    public PersonAPI getSecondPerson() {
        return second;
    }

    public PersonAPI getThirdPerson() {
        return third;
    }

    public FleetMemberAPI getFleetMember() {
        return fleetMember;
    }
}
