// Stand-in for the game's dialog visual panel: the people, fleet, planet, image, map or custom panel a dialog shows (drawn nowhere, kept nowhere).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;

import java.awt.Color;
import java.util.Set;

public class VisualPanelAPI {
    public void showPersonInfo(PersonAPI person) {
    }

    public void showPersonInfo(PersonAPI person, boolean minimalMode) {
    }

    public void showPersonInfo(PersonAPI person, boolean minimalMode, boolean withRelBar) {
    }

    public void showSecondPerson(PersonAPI person) {
    }

    public void showThirdPerson(PersonAPI person) {
    }

    public void hideFirstPerson() {
    }

    public void showFirstPerson() {
    }

    public void showPlanetInfo(SectorEntityToken planet) {
    }

    public void showImagePortion(String category, String id, float width, float height, float x, float y, float displayWidth, float displayHeight) {
    }

    /** A new panel of that size, drawn by the plugin. */
    public CustomPanelAPI showCustomPanel(float width, float height, BaseCustomUIPanelPlugin plugin) {
        return new CustomPanelAPI();
    }

    public void hideSecondPerson() {
    }

    public void hideThirdPerson() {
    }

    public void showMapMarker(SectorEntityToken marker, String title, Color titleColor, boolean withIntel, String icon, String text, Set<String> intelTags) {
    }

    public void removeMapMarkerFromPersonInfo() {
    }

    public void showFleetMemberInfo(FleetMemberAPI member) {
    }

    public void showFleetInfo(String title, CampaignFleetAPI fleet, String title2, CampaignFleetAPI fleet2) {
    }
}
