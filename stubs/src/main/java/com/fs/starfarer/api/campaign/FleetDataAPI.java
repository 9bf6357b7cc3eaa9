// Stand-in for the game's fleet data: the fleet's members in order.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FleetDataAPI {
    private final List<FleetMemberAPI> members = new ArrayList<>();

    public void addFleetMember(FleetMemberAPI member) {
        members.add(member);
    }

    public List<FleetMemberAPI> getMembersListCopy() {
        return new ArrayList<>(members);
    }

    /** Flagships first, then bigger hulls first; otherwise the order stays. */
    public void sort() {
        members.sort(Comparator.comparing((FleetMemberAPI m) -> !m.isFlagship())
                .thenComparing(m -> -m.getVariant().getHullSpec().getHullSize().ordinal()));
    }
}
