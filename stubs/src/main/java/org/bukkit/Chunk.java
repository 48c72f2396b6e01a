// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public interface Chunk {
    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
