// Stand-in for the game's terrain entity: a sector entity run by a terrain plugin (hyperspace, a star corona, ...).
package com.fs.starfarer.api.campaign;

public class CampaignTerrainAPI extends SectorEntityToken {
    private final Object plugin;

    /** Host side: a terrain entity of the plugin. */
    public CampaignTerrainAPI(String id, String name, Object plugin) {
        super(id, name);
        this.plugin = plugin;
    }

    public Object getPlugin() {
        return plugin;
    }
}
