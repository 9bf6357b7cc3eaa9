// Stand-in for the game's dialog visual panel: which people (first, second, third), fleet member, planet, image or custom panel it shows (drawn nowhere).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;

import java.awt.Color;
import java.util.Set;

public class VisualPanelAPI {
    private PersonAPI first, second, third;
    /** The first person last hidden, shown again by showFirstPerson. */
    private PersonAPI hiddenFirst;
    private SectorEntityToken planet;
    private String image;
    private CustomPanelAPI customPanel;
    private BaseCustomUIPanelPlugin customPanelPlugin;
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
        if (first != null) hiddenFirst = first;
        first = null;
    }

    public void showFirstPerson() {
        if (first == null) first = hiddenFirst;
    }

    /** The planet's (or entity's) view. */
    public void showPlanetInfo(SectorEntityToken planet) {
        this.planet = planet;
    }

    /** A part of the sprite of that category and id, at that size (only "category:id" is kept). */
    public void showImagePortion(String category, String id, float width, float height, float x, float y, float displayWidth, float displayHeight) {
        image = category + ":" + id;
    }

    /** A new panel of that size, drawn by the plugin. */
    public CustomPanelAPI showCustomPanel(float width, float height, BaseCustomUIPanelPlugin plugin) {
        customPanel = new CustomPanelAPI();
        customPanelPlugin = plugin;
        return customPanel;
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

    private CampaignFleetAPI fleet;

    /** Shows the fleet's ships under the title (the other fleet and its title, if any, are not kept). */
    public void showFleetInfo(String title, CampaignFleetAPI fleet, String title2, CampaignFleetAPI fleet2) {
        this.fleet = fleet;
    }

    /** Host side: who and what is shown. */
    public PersonAPI getFirstPerson() {
        return first;
    }

    public PersonAPI getSecondPerson() {
        return second;
    }

    public FleetMemberAPI getFleetMember() {
        return fleetMember;
    }

    public SectorEntityToken getPlanet() {
        return planet;
    }
}
