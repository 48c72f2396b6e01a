// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
}
