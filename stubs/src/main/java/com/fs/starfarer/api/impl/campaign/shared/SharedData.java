// Stand-in for the game's SharedData: data the core scripts share, kept with the sector (the month's report).
package com.fs.starfarer.api.impl.campaign.shared;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MonthlyReport;

public class SharedData {
    private static final String KEY = "core_sharedData";

    /** The factions that take part in person bounties. */
    public static class PersonBountyEventData {
        public void addParticipatingFaction(String factionId) {
        }
    }

    private final PersonBountyEventData personBountyEventData = new PersonBountyEventData();
    private MonthlyReport currentReport = new MonthlyReport();

    /** The current sector's data, made on first use. */
    public static SharedData getData() {
        return (SharedData) Global.getSector().getPersistentData().computeIfAbsent(KEY, k -> new SharedData());
    }

    public PersonBountyEventData getPersonBountyEventData() {
        return personBountyEventData;
    }

    /** The report of the month under way. */
    public MonthlyReport getCurrentReport() {
        return currentReport;
    }

    /** Host side: at a month's end the next month's report begins. */
    public void startNewReport() {
        currentReport = new MonthlyReport();
    }
}
