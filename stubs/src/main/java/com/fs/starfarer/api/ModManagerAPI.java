// Stand-in for the game's mod manager: says which mods are on; the host turns them on from mod_info.json and its command line.
package com.fs.starfarer.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class ModManagerAPI {
    private final Set<String> enabled = new HashSet<>();

    public boolean isModEnabled(String id) {
        return enabled.contains(id);
    }

    /** Host side. */
    public void setModEnabled(String id, boolean on) {
        if (on) enabled.add(id);
        else enabled.remove(id);
    }

    private final List<BaseModPlugin> plugins = new ArrayList<>();

    /** Host side: the plugin of a loaded mod, asked for its picks from then on. */
    public void addModPlugin(BaseModPlugin plugin) {
        plugins.add(plugin);
    }

    /** Host side: what the mods' plugins pick, the strongest priority winning; null when none picks. */
    public <T> T pick(Function<BaseModPlugin, PluginPick<T>> ask) {
        PluginPick<T> best = null;
        for (BaseModPlugin p : plugins) {
            PluginPick<T> pick = ask.apply(p);
            if (pick != null && pick.plugin != null && (best == null || pick.priority.ordinal() < best.priority.ordinal())) best = pick;
        }
        return best == null ? null : best.plugin;
    }
}
