// Stand-in for the Paper/Folia server (stubs/): the host side behind the API stand-in, no game logic.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Objects;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The one player: what it receives is printed as plain text, the action bar when it changes. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final StandInInventory inventory;
    private final Location location;
    private boolean op = true;
    private volatile boolean online;
    private volatile boolean dead;
    private volatile double health = 20;
    private volatile int foodLevel = 20;
    private ItemStack cursor;
    private StandInInventory.View openView;
    private volatile String actionBar = "";

    public StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        // A player's inventory here has 36 slots, while Bukkit's PlayerInventory also holds the
        // armor and off-hand slots, 41 in all.
        this.inventory = new StandInInventory(this, 36, Component.text("Inventory"));
        this.location = location;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setDead(boolean dead) {
        this.dead = dead;
    }

    public String getActionBar() {
        return actionBar;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        if (!Objects.equals(text, actionBar)) {
            actionBar = text;
            server.print("[" + name + " action bar] " + text);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    /** An op has every permission; the plugin's only permission defaults to op. */
    @Override
    public boolean hasPermission(String permission) {
        // The permission name is ignored and only op counts, unlike Bukkit, where a non-op can
        // hold a permission and a permission can default to false even for an op.
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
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
        return dead;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.getScheduler().entityScheduler(() -> online);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // The upper bound is fixed at 20, where Bukkit checks against the player's max health.
        if (health < 0 || health > 20) {
            throw new IllegalArgumentException("Health must be between 0 and 20, but was " + health);
        }
        this.health = health;
    }

    @Override
    public Player getKiller() {
        // Always null in this stub; Bukkit gives the player who last killed this one.
        return null;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = new StandInInventory.View((StandInInventory) inventory, this);
        server.print("[" + name + " opened] " + PlainTextComponentSerializer.plainText().serialize(openView.title()));
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public ItemStack getItemOnCursor() {
        if (cursor == null) {
            cursor = new ItemStack(org.bukkit.Material.AIR, 0);
        }
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.cursor = item;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }
}
