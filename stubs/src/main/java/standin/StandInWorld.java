// Stand-in for the Paper/Folia server (stubs/): the host side behind the API stand-in, no game logic.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** A world that keeps what is dropped in it and counts the plugins' chunk tickets. */
public class StandInWorld implements World {
    private final StandInServer server;
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    public final List<ItemStack> drops = new ArrayList<>();

    public StandInWorld(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        // Fixed "world" here; a server gives each world its own name.
        return "world";
    }

    @Override
    public synchronized Chunk getChunkAt(Location location) {
        long x = (long) Math.floor(location.getX()) >> 4;
        long z = (long) Math.floor(location.getZ()) >> 4;
        // Gives a bare ticket holder, loading nothing, where a server loads or generates the
        // chunk.
        return chunks.computeIfAbsent((x << 32) ^ (z & 0xffffffffL), key -> new StandInChunk());
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack dropped = item.clone();
        synchronized (drops) {
            drops.add(dropped);
        }
        server.print("[world] Dropped " + dropped + " at " + location);
        StandInEntity entity = new StandInEntity(server, EntityType.ITEM, location);
        entity.stack = dropped;
        return entity;
    }

    /** Chunk tickets held by each plugin. */
    public static final class StandInChunk implements Chunk {
        private final Map<Plugin, Integer> tickets = new HashMap<>();

        @Override
        public synchronized boolean addPluginChunkTicket(Plugin plugin) {
            return tickets.merge(plugin, 1, Integer::sum) == 1;
        }

        @Override
        public synchronized boolean removePluginChunkTicket(Plugin plugin) {
            return tickets.remove(plugin) != null;
        }
    }
}
