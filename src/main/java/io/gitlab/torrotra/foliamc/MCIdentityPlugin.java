/*
 * Plugin entry point: on enable it writes the default files, loads the textures and skins YAML and
 * each profession YAML into the static MCIdentityManager registry, then stops early unless config
 * "enable" is true. Otherwise it builds the experience manager, opens the configured database
 * behind MCIdentityProvider, wires the identity command, tab completer and both listeners, and
 * loads extensions through an executor backed by the async scheduler. It also holds per-player
 * swap cooldown timestamps and a set of swaps still being saved, which other classes query. On
 * disable it stops the stats listener's task, shuts the database down and disables extensions on
 * the calling thread.
 */
package io.gitlab.torrotra.foliamc;

import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.common.db.mongodb.MCIdentityMongoDB;
import io.gitlab.torrotra.common.db.postgresql.MCIdentityPostgreSQL;
import io.gitlab.torrotra.common.db.sqlite.MCIdentitySQLite;
import io.gitlab.torrotra.foliamc.commands.MCIdentityCommand;
import io.gitlab.torrotra.foliamc.listeners.MCIdentityListener;
import io.gitlab.torrotra.foliamc.listeners.MCIdentityStatsListener;
import io.gitlab.torrotra.foliamc.tabcompleter.MCIdentityTabCompleter;
import io.gitlab.torrotra.foliamc.util.ExperienceManager;
import io.gitlab.torrotra.mcextension.common.MCExtensionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MCIdentityPlugin extends JavaPlugin {
    private MCExtensionManager extensionManager;
    private FileConfiguration texturesConfig;
    private FileConfiguration skinsConfig;
    private ExperienceManager experienceManager;
    private MCIdentityStatsListener statsListener;

    /**
     * Holds the wall-clock millis of each player's last swap; a concurrent map because callers may
     * run on different threads.
     */
    private final Map<UUID, Long> swapCooldowns = new ConcurrentHashMap<>();
    /** Players whose equip or unequip is still being saved. */
    private final Set<UUID> pendingSwaps = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveDefaultConfig("textures", false);
        saveDefaultConfig("skins", false);
        // Loading comes before the enable check, so the profession registry is filled even when
        // the plugin then disables itself.
        loadCustomConfigs();

        // A missing key reads as false, so the plugin only runs when "enable" is set explicitly.
        if (!getConfig().getBoolean("enable", false)) {
            getLogger().warning("Plugin is disabled in config.yml. Disabling...");
            getServer().getPluginManager().disablePlugin(this);
            // Returning here skips the database, commands and listeners, so onDisable must cope
            // with those fields still being null.
            return;
        }

        this.experienceManager = new ExperienceManager(this);

        // The provider exists once this returns, but schema creation and profession rows finish
        // later on the future's completion.
        setupDatabase();

        getCommand("identity").setExecutor(new MCIdentityCommand(this));
        getCommand("identity").setTabCompleter(new MCIdentityTabCompleter());
        getServer().getPluginManager().registerEvents(new MCIdentityListener(this), this);
        this.statsListener = new MCIdentityStatsListener(this);
        getServer().getPluginManager().registerEvents(statsListener, this);

        // Each task handed to this executor is wrapped in an async-scheduler runNow, so extension
        // work runs off the region threads.
        Executor foliaExecutor = task -> Bukkit.getAsyncScheduler().runNow(this, scheduledTask -> task.run());

        extensionManager = new MCExtensionManager(-1);
        extensionManager.loadAllExtensions(this, foliaExecutor);

        getLogger().info("MCIdentityPlugin has been enabled!");
    }

    private void loadCustomConfigs() {
        File texturesFile = new File(getDataFolder(), "textures.yml");
        texturesConfig = YamlConfiguration.loadConfiguration(texturesFile);

        File skinsFile = new File(getDataFolder(), "skins.yml");
        skinsConfig = YamlConfiguration.loadConfiguration(skinsFile);

        loadProfessions();
    }

    private void loadProfessions() {
        File professionsFolder = new File(getDataFolder(), "professions");
        // The two bundled professions are written only when the folder is first created; deleting
        // them later while the folder exists does not bring them back.
        if (!professionsFolder.exists()) {
            professionsFolder.mkdirs();

            saveResource("professions/tanker.yml", false);
            saveResource("professions/fighter.yml", false);
        }

        // listFiles yields null when the path is not a readable directory, in which case no
        // professions load.
        File[] files = professionsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null)
            return;

        for (File file : files) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);

            String code = config.getString("system_code");
            String displayName = config.getString("display_name");

            if (code == null) {
                // Without system_code the file name is used, so "Tanker.yml" becomes code
                // "tanker"; explicit codes are lower-cased as well.
                code = file.getName().replace(".yml", "").toLowerCase();
            } else {
                code = code.toLowerCase();
            }

            if (displayName == null) {
                // Display name falls back to the code with its first letter upper-cased, so
                // "tanker" becomes "Tanker".
                displayName = code.substring(0, 1).toUpperCase() + code.substring(1);
            }

            MCIdentityManager.setProfessionDisplayName(code, displayName);

            Map<String, Object> expConfig = new HashMap<>();
            Map<String, Integer> baseStats = new HashMap<>();

            // Defaults apply per key, so a file without a level section gets max level 100 and
            // 10000 exp per level.
            int maxLevel = config.getInt("level.max", 100);
            int expUp = config.getInt("level.exp_up", 10000);
            MCIdentityManager.setProfessionLevelConfig(code, maxLevel, expUp);

            // stats_random is kept as a string and passed through unparsed, "0" when absent.
            String statsRandom = config.getString("stats_random", "0");
            MCIdentityManager.setProfessionStatsRandom(code, statsRandom);

            if (config.isConfigurationSection("stats")) {
                ConfigurationSection statsSection = config.getConfigurationSection("stats");
                if (statsSection != null) {
                    for (String statKey : statsSection.getKeys(false)) {
                        // Only direct children are read, and getInt turns non-numeric values into
                        // 0.
                        baseStats.put(statKey, statsSection.getInt(statKey));
                    }
                }
            }
            MCIdentityManager.setProfessionBaseStats(code, baseStats);

            // Every remaining top-level key is treated as an experience source
            for (String key : config.getKeys(false)) {
                if (key.equals("system_code") || key.equals("display_name") ||
                        key.equals("level") || key.equals("stats") || key.equals("stats_random")) {
                    continue;
                }

                // Nested sections become nested plain maps; scalar keys are stored via getString,
                // so numbers arrive as their text form.
                if (config.isConfigurationSection(key)) {
                    expConfig.put(key, convertSectionToMap(config.getConfigurationSection(key)));
                } else {
                    expConfig.put(key, config.getString(key));
                }
            }

            MCIdentityManager.setProfessionExpConfig(code, expConfig);

            getLogger().info("Loaded profession config for: " + displayName + " (" + code + ")");
        }
    }

    /**
     * Recursively copies a section into plain maps; unlike the top level, leaf values keep their
     * raw YAML type, and a null section gives an empty map.
     */
    private Map<String, Object> convertSectionToMap(ConfigurationSection section) {
        Map<String, Object> map = new HashMap<>();
        if (section == null)
            return map;

        for (String key : section.getKeys(false)) {
            if (section.isConfigurationSection(key)) {
                map.put(key, convertSectionToMap(section.getConfigurationSection(key)));
            } else {
                map.put(key, section.get(key));
            }
        }
        return map;
    }

    /**
     * The cooldown is read from config on each call and zero or negative disables it. Expired
     * entries are removed here lazily; e.g. 5 minutes with a swap 3 minutes ago gives 180000 ms
     * elapsed, below 300000, so true.
     */
    public boolean isOnSwapCooldown(UUID playerId) {
        int cooldownMinutes = getConfig().getInt("identity_swap_cooldown", 0);
        if (cooldownMinutes <= 0)
            return false;

        Long lastSwap = swapCooldowns.get(playerId);
        if (lastSwap == null)
            return false;

        long elapsedMillis = System.currentTimeMillis() - lastSwap;
        long cooldownMillis = TimeUnit.MINUTES.toMillis(cooldownMinutes);

        if (elapsedMillis >= cooldownMillis) {
            swapCooldowns.remove(playerId);
            return false;
        }
        return true;
    }

    /**
     * Overwrites any earlier timestamp, so the cooldown restarts from now.
     */
    public void setSwapCooldown(UUID playerId) {
        swapCooldowns.put(playerId, System.currentTimeMillis());
    }

    public void clearSwapCooldown(UUID playerId) {
        swapCooldowns.remove(playerId);
    }

    /** Marks a swap as started; false while the player's previous swap is still being saved. */
    public boolean startSwap(UUID playerId) {
        // Set.add is false when the id is present, so a second swap is refused until endSwap runs;
        // every successful start needs a matching endSwap or the player stays blocked.
        return pendingSwaps.add(playerId);
    }

    public void endSwap(UUID playerId) {
        pendingSwaps.remove(playerId);
    }

    /**
     * Unlike isOnSwapCooldown this does not treat a non-positive setting as off; the negative
     * result is clamped, so it reads 0. E.g. 5 minutes with 2 elapsed gives 180000.
     */
    public long getRemainingSwapCooldownMillis(UUID playerId) {
        int cooldownMinutes = getConfig().getInt("identity_swap_cooldown", 0);
        Long lastSwap = swapCooldowns.get(playerId);
        if (lastSwap == null)
            return 0;

        long elapsedMillis = System.currentTimeMillis() - lastSwap;
        long cooldownMillis = TimeUnit.MINUTES.toMillis(cooldownMinutes);
        long remainingMillis = cooldownMillis - elapsedMillis;

        return Math.max(0, remainingMillis);
    }

    /**
     * Truncates to whole seconds: 125400 ms gives "2m 5s", 120000 gives "2m" (trim drops the
     * trailing space), and anything under one second gives "0s".
     */
    public String formatTime(long millis) {
        if (millis <= 0)
            return "0s";

        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (minutes > 0) {
            sb.append(minutes).append("m ");
        }
        if (seconds > 0 || minutes == 0) {
            sb.append(seconds).append("s");
        }
        return sb.toString().trim();
    }

    /**
     * Copies the bundled name.yml into the data folder when absent; replace true overwrites an
     * existing copy.
     */
    public void saveDefaultConfig(String name, boolean replace) {
        File file = new File(this.getDataFolder(), name + ".yml");
        if (!file.exists() || replace) {
            this.saveResource(name + ".yml", replace);
        }
    }

    public ExperienceManager getExperienceManager() {
        return experienceManager;
    }

    public FileConfiguration getTexturesConfig() {
        return texturesConfig;
    }

    public FileConfiguration getSkinsConfig() {
        return skinsConfig;
    }

    /**
     * database.type defaults to sqlite and is matched ignoring case; any other value creates no
     * provider at all. The constructed provider is discarded, so the backend is reached afterwards
     * only through MCIdentityProvider.instance.
     */
    private void setupDatabase() {
        String dbType = getConfig().getString("database.type", "sqlite");

        if (dbType.equalsIgnoreCase("sqlite")) {
            String dbName = getConfig().getString("database.sqlite.file", "mcidentity.db");
            File dbFile = new File(getDataFolder(), dbName);
            // Creates the data folder so the SQLite file's parent directory exists before the
            // backend opens it.
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }

            MCIdentitySQLite sqlite = new MCIdentitySQLite(dbFile.getAbsolutePath()) {
            };
            new MCIdentityProvider(sqlite);

            // Profession rows are created only after the schema succeeds, from the registry filled
            // by loadProfessions earlier in onEnable; a failure is logged and the plugin stays
            // enabled.
            sqlite.initializeSchema().thenRun(() -> {
                getLogger().info("Database schema initialized using SQLite: " + dbName);
                MCIdentityManager.getRegisteredProfessions()
                        .forEach((code, name) -> MCIdentityProvider.instance.createProfession(code, name));
            }).exceptionally(ex -> {
                getLogger().severe("Failed to initialize database schema: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
        } else if (dbType.equalsIgnoreCase("postgresql")) {
            String host = getConfig().getString("database.postgresql.host", "localhost");
            int port = getConfig().getInt("database.postgresql.port", 5432);
            String database = getConfig().getString("database.postgresql.database", "mcidentity");
            String username = getConfig().getString("database.postgresql.username", "postgres");
            // Each connection setting falls back to its default when the key is absent.
            String password = getConfig().getString("database.postgresql.password", "password");

            MCIdentityPostgreSQL postgres = new MCIdentityPostgreSQL(host, port, database, username, password) {
            };
            new MCIdentityProvider(postgres);

            postgres.initializeSchema().thenRun(() -> {
                getLogger().info("Database schema initialized using PostgreSQL: " + database);

                MCIdentityManager.getRegisteredProfessions()
                        .forEach((code, name) -> MCIdentityProvider.instance.createProfession(code, name));
            }).exceptionally(ex -> {
                getLogger().severe("Failed to initialize database schema: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
        } else if (dbType.equalsIgnoreCase("mongodb")) {
            // Only the URI and database name come from config; the backend is set up the same way
            // as the other two.
            String uri = getConfig().getString("database.mongodb.uri", "mongodb://localhost:27017");
            String database = getConfig().getString("database.mongodb.database", "mcidentity");

            MCIdentityMongoDB mongo = new MCIdentityMongoDB(uri, database) {
            };
            new MCIdentityProvider(mongo);

            mongo.initializeSchema().thenRun(() -> {
                getLogger().info("Database schema initialized using MongoDB: " + database);
                MCIdentityManager.getRegisteredProfessions()
                        .forEach((code, name) -> MCIdentityProvider.instance.createProfession(code, name));
            }).exceptionally(ex -> {
                getLogger().severe("Failed to initialize database schema: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
        }
    }

    @Override
    public void onDisable() {
        // onDisable also runs after the early disable in onEnable, hence the null and hasDatabase
        // guards.
        if (statsListener != null) {
            // Stops the repeating visual task so it does not keep firing for a disabled plugin.
            statsListener.cancelTasks();
        }

        if (MCIdentityProvider.hasDatabase()) {
            MCIdentityProvider.instance.shutdown();
        }

        if (extensionManager != null) {
            // Extension shutdown tasks run at once: the plugin is already disabled, and the
            // schedulers take no task from a disabled plugin.
            Executor shutdownExecutor = Runnable::run;
            extensionManager.disableAllExtensions(this, shutdownExecutor);
        }

        getLogger().info("MCIdentityPlugin has been disabled!");
    }
}
