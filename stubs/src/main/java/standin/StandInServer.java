// Stand-in for the Paper/Folia server (stubs/): the host side behind the API stand-in, no game logic.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The host's part for one plugin, as Folia does it: loads the plugin named by plugin.yml, enables
 * it, lets one op player join and turns each typed line into what that player's client would send.
 */
public class StandInServer implements Server {
    /** What a JavaPlugin being made reads to set itself up. */
    public record Loading(StandInServer server, String name, File dataFolder, Map<String, Object> description) {
    }

    private static Loading loading;

    public static Loading loading() {
        if (loading == null) throw new IllegalStateException("A plugin is made by the server only");
        return loading;
    }

    private final File pluginsFolder;
    private final PrintStream out;
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    public final StandInWorld world = new StandInWorld(this);
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new HashMap<>());
    private final CommandSender console = new Console();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private JavaPlugin plugin;
    private StandInPlayer player;

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("run/plugins"), System.out);
        server.enablePlugin();
        server.join(args.length > 0 ? args[0] : "Steve");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) server.handle(line.stripLeading());
        }
        server.stop();
    }

    public void print(String line) {
        output.add(line);
        out.println(line);
    }

    public StandInScheduler getScheduler() {
        return scheduler;
    }

    /** Reads plugin.yml from the classpath, makes its main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enablePlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        loading = new Loading(this, name, new File(pluginsFolder, name), description);
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        } finally {
            loading = null;
        }
        scheduler.callOnServerThread(() -> {
            pluginManager.enablePlugin(plugin);
            return null;
        });
        awaitIdle();
        return plugin;
    }

    public void stop() throws Exception {
        scheduler.callOnServerThread(() -> {
            pluginManager.disablePlugin(plugin);
            return null;
        });
        awaitIdle();
        scheduler.shutdown();
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().trim());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** The commands that plugin.yml lists, by name and alias. */
    @SuppressWarnings("unchecked")
    public Map<String, PluginCommand> createCommands(JavaPlugin owner, Map<String, Object> description) {
        Map<String, PluginCommand> byName = new HashMap<>();
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, value) -> {
            Map<String, Object> settings = value instanceof Map ? (Map<String, Object>) value : Map.of();
            PluginCommand command = new PluginCommand(name, (String) settings.get("usage"), owner);
            // Commands are kept only by name and alias, without the form prefixed with the plugin
            // name that Bukkit also registers.
            byName.put(name.toLowerCase(), command);
            commands.put(name.toLowerCase(), command);
            Object aliases = settings.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(alias.toString().toLowerCase(), command);
            }
        });
        return byName;
    }

    /** Lets the player join (made on the first join) and waits for what the join starts. */
    public StandInPlayer join(String name) throws Exception {
        scheduler.callOnServerThread(() -> {
            // The same player object is reused on every join, where a real server makes a new
            // Player for each login.
            if (player == null) {
                player = new StandInPlayer(this, name, new Location(world, 0, 64, 0));
            }
            player.setOnline(true);
            online.put(player.getUniqueId(), player);
            print("[Server] " + player.getName() + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return null;
        });
        awaitIdle();
        return player;
    }

    /** Waits until no scheduled one-shot task and no asynchronous future is left running. */
    public void awaitIdle() {
        long deadline = System.currentTimeMillis() + 15000;
        int calm = 0;
        while (calm < 5 && System.currentTimeMillis() < deadline) {
            boolean idle = !scheduler.hasPendingTasks() && ForkJoinPool.commonPool().isQuiescent();
            calm = idle ? calm + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One typed line, as HOST.md lists them; then waits for the work it started. */
    public void handle(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("wait")) {
            Thread.sleep(Long.parseLong(words[1]));
            return;
        }
        if (words[0].equals("join")) {
            join(player.getName());
            return;
        }
        scheduler.callOnServerThread(() -> {
            try {
                perform(line, words);
            } catch (RuntimeException e) {
                print("[Server] Cannot do '" + line + "': " + e);
            }
            return null;
        });
        awaitIdle();
    }

    private void perform(String line, String[] words) {
        if (line.startsWith("/")) {
            dispatch(player, line.substring(1));
            return;
        }
        switch (words[0]) {
            case "console" -> dispatch(console, line.substring("console".length()).trim().substring(1));
            case "tab" -> tabComplete(line.substring(4));
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[1]));
            case "rightclick" -> {
                ItemStack item = player.getInventory().getItemInMainHand();
                pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item.getType() == Material.AIR ? null : item));
            }
            case "place" -> place();
            case "pickup" -> {
                int slot = Integer.parseInt(words[1]);
                player.setItemOnCursor(player.getInventory().getItem(slot));
                player.getInventory().setItem(slot, null);
            }
            case "click" -> click(Integer.parseInt(words[1]), InventoryAction.valueOf(words[2].toUpperCase()));
            case "hurt" -> {
                EntityDamageEvent event = new EntityDamageEvent(player, Double.parseDouble(words[1]));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // Dropping health to 0 here neither kills the player nor fires
                    // PlayerDeathEvent, as a real server would; only the die input does that.
                    player.setHealth(Math.max(0, player.getHealth() - event.getFinalDamage()));
                    print("[world] " + player.getName() + " took " + event.getFinalDamage() + " damage, health " + player.getHealth());
                }
            }
            case "attack" -> {
                // This zombie is in no world, and the damage in the event is never applied to it,
                // even when the event is not cancelled.
                StandInEntity zombie = new StandInEntity(this, EntityType.ZOMBIE, player.getLocation());
                pluginManager.callEvent(new EntityDamageByEntityEvent(player, zombie, Double.parseDouble(words[1])));
            }
            case "kill" -> {
                StandInEntity mob = new StandInEntity(this, EntityType.valueOf(words[1].toUpperCase()), player.getLocation());
                mob.killer = player;
                mob.setHealth(0);
                pluginManager.callEvent(new EntityDeathEvent(mob));
            }
            case "food" -> {
                FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, Integer.parseInt(words[1]));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    player.setFoodLevel(event.getFoodLevel());
                    print("[world] " + player.getName() + " food " + event.getFoodLevel());
                }
            }
            case "regen" -> {
                EntityRegainHealthEvent event = new EntityRegainHealthEvent(player, Double.parseDouble(words[2]),
                        EntityRegainHealthEvent.RegainReason.valueOf(words[1].toUpperCase()));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // Health is capped at 20 rather than at the player's max health.
                    player.setHealth(Math.min(20, player.getHealth() + event.getAmount()));
                    print("[world] " + player.getName() + " regained " + event.getAmount() + " health");
                }
            }
            case "die" -> {
                player.setDead(true);
                player.setHealth(0);
                print("[world] " + player.getName() + " died");
                pluginManager.callEvent(new PlayerDeathEvent(player));
                // The player respawns at once, without waiting for the client and without the
                // PlayerRespawnEvent a real server fires.
                player.setDead(false);
                player.setHealth(20);
                player.setFoodLevel(20);
                print("[world] " + player.getName() + " respawned");
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                online.remove(player.getUniqueId());
                print("[Server] " + player.getName() + " left the game");
            }
            case "inv" -> printInventory();
            default -> print("[Server] Unknown input: " + line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // No permission check is made before the command runs, unlike Bukkit, which tests the
        // command's permission first.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (!command.getExecutor().onCommand(sender, command, parts[0], args)) {
            for (String usage : command.getUsage().replace("<command>", parts[0]).split("\n")) {
                sender.sendMessage(usage);
            }
        }
    }

    private void tabComplete(String text) {
        String[] parts = text.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // With no tab completer the result is empty, where Bukkit falls back to the executor if it
        // can complete, or else to online player names.
        List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(player, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[" + player.getName() + " tab] " + String.join(", ", completions));
    }

    private void place() {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            print("[world] Nothing to place");
            return;
        }
        BlockPlaceEvent event = new BlockPlaceEvent(player, item);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("[world] " + player.getName() + " placed " + item.getType());
            item.setAmount(item.getAmount() - 1);
        }
    }

    /** Fires the click and, unless cancelled, moves the items as the client would. */
    private void click(int rawSlot, InventoryAction action) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("[Server] No inventory is open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, action);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor().getType() == Material.AIR ? null : player.getItemOnCursor();
        switch (action) {
            // Every pickup action moves the whole stack to the cursor, so PICKUP_HALF and
            // PICKUP_ONE do not split it as the game does.
            case PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE -> {
                player.setItemOnCursor(current);
                view.setItem(rawSlot, null);
            }
            // The place actions put the whole cursor into the slot and take back what was there,
            // so PLACE_ONE and PLACE_SOME leave nothing on the cursor and equal stacks are not
            // merged.
            case PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (current != null) {
                    view.setItem(rawSlot, null);
                    Inventory target = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                    target.addItem(current).values().forEach(rest -> view.setItem(rawSlot, rest));
                }
            }
            default -> {
            }
        }
    }

    private void printInventory() {
        print("[inv] Inventory of " + player.getName() + " (holding slot " + player.getInventory().getHeldItemSlot() + "):");
        printSlots(player.getInventory());
        ItemStack cursor = player.getItemOnCursor();
        print("[inv] Cursor: " + (cursor.getType() == Material.AIR ? "empty" : cursor));
        InventoryView view = player.getOpenInventory();
        if (view != null) {
            print("[inv] Open: " + PlainTextComponentSerializer.plainText().serialize(view.title()));
            printSlots(view.getTopInventory());
        }
        synchronized (world.drops) {
            print("[inv] Drops: " + world.drops);
        }
    }

    private void printSlots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                print("[inv]   " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PlayerProfile createProfile(UUID uuid) {
        return new StandInItemMeta.Profile(uuid);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken now, unlike Bukkit's live view of online players.
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The server console: an op that prints what it receives. */
    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print("[Console] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        /**
         * Ignored here; Bukkit's console throws UnsupportedOperationException when its op status
         * is set.
         */
        @Override
        public void setOp(boolean value) {
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    }
}
