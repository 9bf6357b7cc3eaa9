/*
 * Interface reporting a carrier's fighter capacity, current and waiting counts, and readiness.
 */
package data.scripts.impl;

public interface CTBCarrierManager {
    public int getMaxFighterNum();
    public int getCurrFighterNum();
    public int getWaitingForTakeoffNum();
    public boolean isFullLoaded();
    public boolean Ready();
}
