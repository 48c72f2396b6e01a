// Stand-in for the Paper/Folia server (stubs/): the host side behind the API stand-in, no game logic.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A mob that the player attacks or kills, or a dropped item. */
public class StandInEntity implements LivingEntity, Item {
    private final StandInServer server;
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final Location location;
    /**
     * Twenty for every type here; real mobs start at their own maximum.
     */
    private double health = 20;
    Player killer;
    ItemStack stack;

    public StandInEntity(StandInServer server, EntityType type, Location location) {
        this.server = server;
        this.type = type;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isDead() {
        return health <= 0;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.getScheduler().entityScheduler(() -> !isDead());
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Paper rejects health outside 0 to maximum with IllegalArgumentException; this stub
        // accepts any value.
        this.health = health;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }
}
