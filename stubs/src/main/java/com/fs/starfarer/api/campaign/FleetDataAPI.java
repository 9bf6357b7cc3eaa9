// Stand-in for the game's fleet data: the fleet's members in order, its flagship and its officers.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FleetDataAPI {
    private final List<FleetMemberAPI> members = new ArrayList<>();
    private final List<PersonAPI> officers = new ArrayList<>();
    private final List<FleetMemberAPI> snapshot = new ArrayList<>();
    private final CampaignFleetAPI fleet;

    /** Fleet data of no fleet (a cargo's mothballed ships). */
    public FleetDataAPI() {
        this(null);
    }

    /** Host side: the fleet's own data. */
    public FleetDataAPI(CampaignFleetAPI fleet) {
        this.fleet = fleet;
    }

    /** The fleet this is the data of, or null. */
    public CampaignFleetAPI getFleet() {
        return fleet;
    }

    public void addFleetMember(FleetMemberAPI member) {
        members.add(member);
        member.setFleetData(this);
    }

    /** Adds a new ship of the variant, named from the fleet's faction's ship names (see FactionAPI.pickRandomShipName), and hands it back. */
    public FleetMemberAPI addFleetMember(String variantId) {
        FleetMemberAPI member = com.fs.starfarer.api.Global.getFactory().createFleetMember(com.fs.starfarer.api.fleet.FleetMemberType.SHIP, variantId);
        if (fleet != null) member.setShipName(fleet.getFaction().pickRandomShipName());
        addFleetMember(member);
        return member;
    }

    public void removeFleetMember(FleetMemberAPI member) {
        if (members.remove(member)) member.setFleetData(null);
    }

    public List<FleetMemberAPI> getMembersListCopy() {
        return new ArrayList<>(members);
    }

    /** The members, fighter wings among them. */
    public List<FleetMemberAPI> getMembersListWithFightersCopy() {
        return new ArrayList<>(members);
    }

    /** The crew the members need at the least, added up. */
    public float getMinCrew() {
        float crew = 0f;
        for (FleetMemberAPI m : members) crew += m.getMinCrew();
        return crew;
    }

    /** The member becomes the one flagship; the others lose the mark. */
    public void setFlagship(FleetMemberAPI flagship) {
        for (FleetMemberAPI m : members) m.setFlagship(m == flagship);
    }

    /** The officer joins the fleet's officers (once). */
    public void addOfficer(PersonAPI officer) {
        if (!officers.contains(officer)) officers.add(officer);
    }

    public List<PersonAPI> getOfficersCopy() {
        return new ArrayList<>(officers);
    }

    /** Host side: notes the members as they are now (a battle does, as it begins). */
    public void takeSnapshot() {
        snapshot.clear();
        snapshot.addAll(members);
    }

    /** The members at the last snapshot (none before one is taken). */
    public List<FleetMemberAPI> getSnapshot() {
        return new ArrayList<>(snapshot);
    }

    /** Host side: the fleet points of the members at the last snapshot. */
    public int getSnapshotFleetPoints() {
        int fp = 0;
        for (FleetMemberAPI m : snapshot) fp += m.getFleetPointCost();
        return fp;
    }

    /** The stand-in computes the fleet's figures as they are read, so there is nothing to sync. */
    public void setSyncNeeded() {
    }

    public void syncIfNeeded() {
    }

    /** Flagships first, then bigger hulls first; otherwise the order stays. */
    public void sort() {
        members.sort(Comparator.comparing((FleetMemberAPI m) -> !m.isFlagship())
                .thenComparing(m -> -m.getVariant().getHullSpec().getHullSize().ordinal()));
    }
}
