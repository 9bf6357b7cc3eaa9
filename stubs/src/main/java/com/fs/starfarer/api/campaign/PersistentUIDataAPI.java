// Stand-in for the game's persistent UI data: the ability bars (5 bars of 10 slots) kept with the save.
package com.fs.starfarer.api.campaign;

import java.util.ArrayList;
import java.util.List;

public class PersistentUIDataAPI {
    /** One slot of an ability bar: the ability in it, or null. */
    public static class AbilitySlotAPI {
        private String abilityId;

        public String getAbilityId() {
            return abilityId;
        }

        public void setAbilityId(String abilityId) {
            this.abilityId = abilityId;
        }
    }

    /** The bars; one shows at a time. */
    public static class AbilitySlotsAPI {
        private final List<List<AbilitySlotAPI>> bars = new ArrayList<>();
        private int currBarIndex;

        AbilitySlotsAPI() {
            for (int i = 0; i < 5; i++) {
                List<AbilitySlotAPI> bar = new ArrayList<>();
                for (int j = 0; j < 10; j++) bar.add(new AbilitySlotAPI());
                bars.add(bar);
            }
        }

        public int getCurrBarIndex() {
            return currBarIndex;
        }

        public void setCurrBarIndex(int index) {
            currBarIndex = index;
        }

        /** The slots of the bar showing (the slots themselves, in a new list). */
        public List<AbilitySlotAPI> getCurrSlotsCopy() {
            return new ArrayList<>(bars.get(currBarIndex));
        }
    }

    private final AbilitySlotsAPI abilitySlots = new AbilitySlotsAPI();

    public AbilitySlotsAPI getAbilitySlotsAPI() {
        return abilitySlots;
    }
}
