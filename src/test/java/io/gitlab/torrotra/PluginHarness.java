package io.gitlab.torrotra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.common.db.sqlite.MCIdentitySQLite;
import io.gitlab.torrotra.foliamc.MCIdentityPlugin;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The plugin enabled by the stand-in server on a fresh data folder, with one op player joined, as
 * the README's start command runs it.
 */
public final class PluginHarness implements AutoCloseable {
    public static final NamespacedKey IDENTITY_UUID = new NamespacedKey("mcidentity", "identity_uuid");
    public static final NamespacedKey PROFESSION_CODE = new NamespacedKey("mcidentity", "profession_code");

    /** Identity properties as a caller of the storage API hands them in. */
    public record Props(int getLevel, int getExp, int getStatPoints, String getHeadText, String getModel) implements IdentityProperties {
    }

    public final StandInServer server;
    public final MCIdentityPlugin plugin;
    public final StandInPlayer player;

    /**
     * Edits come in pairs: a text of the bundled config.yml and what replaces it. Without edits the
     * data folder starts empty.
     */
    public static PluginHarness start(Path pluginsFolder, String... configEdits) throws Exception {
        if (configEdits.length == 0) return new PluginHarness(pluginsFolder);
        String config;
        try (InputStream in = PluginHarness.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < configEdits.length; i += 2) {
            assertTrue(config.contains(configEdits[i]), configEdits[i]);
            config = config.replace(configEdits[i], configEdits[i + 1]);
        }
        Files.createDirectories(pluginsFolder.resolve("MCIdentity"));
        Files.writeString(pluginsFolder.resolve("MCIdentity/config.yml"), config);
        return new PluginHarness(pluginsFolder);
    }

    private PluginHarness(Path pluginsFolder) throws Exception {
        MCIdentityManager.clear();
        server = new StandInServer(pluginsFolder.toFile(), System.out);
        plugin = (MCIdentityPlugin) server.enablePlugin();
        player = server.join("Steve");
    }

    /** Runs the typed lines and returns what they printed, less the action bar that the stats task sends. */
    public String run(String... lines) throws Exception {
        int from = server.output.size();
        for (String line : lines) {
            server.handle(line);
        }
        synchronized (server.output) {
            return String.join("\n", server.output.subList(from, server.output.size()).stream()
                    .filter(line -> !line.contains(" action bar] ")).toList());
        }
    }

    public static <T> T join(CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    public static String name(ItemStack item) {
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }

    public static String tag(ItemStack item, NamespacedKey key) {
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    public static UUID identityOf(ItemStack item) {
        return UUID.fromString(tag(item, IDENTITY_UUID));
    }

    /** The first item of the player's inventory, or null. */
    public ItemStack firstItem() {
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (player.getInventory().getItem(slot) != null) return player.getInventory().getItem(slot);
        }
        return null;
    }

    /** How many items of the type the player's inventory holds. */
    public int count(Material type) {
        return IntStream.range(0, player.getInventory().getSize()).mapToObj(player.getInventory()::getItem)
                .filter(item -> item != null && item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    /** Runs one SQL statement on the plugin's SQLite file; a query answers its first column. */
    public String sql(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder() + "/mcidentity.db");
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (!ps.execute()) return null;
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Hands the plugin a database on the same SQLite file whose named calls fail, as when it is down. */
    public void failing(String... methods) {
        replaceDatabase(true, methods);
    }

    /** The same, but the named calls are slow to answer, as on a busy database. */
    public void slow(String... methods) {
        replaceDatabase(false, methods);
    }

    private void replaceDatabase(boolean fail, String... methods) {
        IMCIdentityDB db = new MCIdentitySQLite(plugin.getDataFolder() + "/mcidentity.db") {
        };
        new MCIdentityProvider((IMCIdentityDB) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMCIdentityDB.class},
                (proxy, method, args) -> {
                    if (List.of(methods).contains(method.getName())) {
                        if (fail) return CompletableFuture.failedFuture(new SQLException("database is down"));
                        Thread.sleep(300);
                    }
                    return method.invoke(db, args);
                }));
    }

    /** Runs the actions in one go on the server thread, as packets that arrive in one tick, then waits for their work. */
    public void inOneTick(Runnable... actions) throws Exception {
        server.getScheduler().callOnServerThread(() -> {
            for (Runnable action : actions) action.run();
            return null;
        });
        server.awaitIdle();
    }

    @Override
    public void close() throws Exception {
        server.stop();
        MCIdentityManager.clear();
    }
}
