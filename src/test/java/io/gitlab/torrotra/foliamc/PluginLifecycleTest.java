/*
 * Checks the plugin's start and stop. Enabling writes the default config and profession files
 * under MCIdentity, loads each profession's settings into MCIdentityManager and stores the
 * professions through MCIdentityProvider, and closing the harness closes the database. The same
 * start is also run against PostgreSQL, using connection values from system properties, and
 * against an in-memory MongoDB server. The config is changed through the find-and-replace pairs
 * passed to PluginHarness.start, and the last test checks that enable: false turns the plugin off.
 */
package io.gitlab.torrotra.foliamc;

import static io.gitlab.torrotra.PluginHarness.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.PluginHarness;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    /**
     * Collectors.toMap throws on a repeated key, so a profession stored twice under one system
     * code fails the test.
     */
    private static Map<String, String> storedProfessions() throws Exception {
        return join(MCIdentityProvider.instance.getProfessions()).stream()
                .collect(Collectors.toMap(Profession::getSystemCode, Profession::getDisplayName));
    }

    @Test
    void enableWritesTheDefaultFilesAndRegistersAndStoresEachProfessionAndDisableClosesTheDatabase(@TempDir Path dir) throws Exception {
        // The harness is closed by hand so that the provider can still be queried after close.
        PluginHarness h = PluginHarness.start(dir);
        for (String file : new String[]{"config.yml", "textures.yml", "skins.yml", "professions/tanker.yml", "professions/fighter.yml"}) {
            assertTrue(Files.isRegularFile(dir.resolve("MCIdentity").resolve(file)), file);
        }
        assertEquals("Fighter", MCIdentityManager.getProfessionDisplayName("fighter"));
        // The fighter level config, base strength and random stat range, kept as the text 10~30,
        // come from the written profession file.
        assertEquals(new MCIdentityManager.ProfessionLevelConfig(50, 500), MCIdentityManager.getProfessionLevelConfig("fighter"));
        assertEquals(15, MCIdentityManager.getProfessionBaseStats("fighter").get("strength"));
        assertEquals("10~30", MCIdentityManager.getProfessionStatsRandom("fighter"));
        Map<String, Object> exp = MCIdentityManager.getProfessionExpConfig("tanker");
        // Tanker exp is keyed per source. Kills are keyed by mob type, and damage received is
        // keyed by range text such as 0~5.
        assertEquals(java.util.Set.of("deal_damage", "receive_damage", "kill_mob"), exp.keySet());
        assertEquals(100, ((Map<?, ?>) exp.get("kill_mob")).get("zombie"));
        assertEquals(20, ((Map<?, ?>) exp.get("receive_damage")).get("0~5"));

        assertEquals(Map.of("tanker", "Tanker", "fighter", "Fighter"), storedProfessions());
        assertTrue(h.run("/identity help").contains("--- MCIdentity Help ---"));
        h.close();
        // Once the plugin is closed, the provider returns no professions.
        assertTrue(join(MCIdentityProvider.instance.getProfessions()).isEmpty());
    }

    @Test
    void enableConnectsPostgreSqlAndMongoDbAsConfigured(@TempDir Path dir) throws Exception {
        // Each backend runs in its own subdirectory, with config lines swapped for the PostgreSQL
        // values given as system properties.
        try (PluginHarness h = PluginHarness.start(dir.resolve("pg"),
                "type: sqlite", "type: postgresql",
                "host: localhost", "host: " + System.getProperty("mcidentity.test.postgresql.host"),
                "port: 5432", "port: " + System.getProperty("mcidentity.test.postgresql.port"),
                "database: mcidentity\n    username: postgres", "database: " + System.getProperty("mcidentity.test.postgresql.database")
                        + "\n    username: " + System.getProperty("mcidentity.test.postgresql.username"),
                "password: password", "password: " + System.getProperty("mcidentity.test.postgresql.password"))) {
            assertTrue(String.join("\n", h.server.output).contains("Database schema initialized using PostgreSQL"));
            assertEquals("Tanker", storedProfessions().get("tanker"));
        }

        // Binding to port 0 lets the operating system pick a free port, which is read back for the
        // connection string. The server is shut down in finally even if the test fails.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        try (PluginHarness h = PluginHarness.start(dir.resolve("mongo"),
                "type: sqlite", "type: mongodb",
                "mongodb://localhost:27017", "mongodb://127.0.0.1:" + address.getPort())) {
            assertTrue(String.join("\n", h.server.output).contains("Database schema initialized using MongoDB"));
            assertEquals(Map.of("tanker", "Tanker", "fighter", "Fighter"), storedProfessions());
        } finally {
            mongo.shutdownNow();
        }
    }

    @Test
    void enableFalseDisablesThePlugin(@TempDir Path dir) throws Exception {
        // With enable false the plugin turns itself off, logs the reason and never registers
        // /identity.
        try (PluginHarness h = PluginHarness.start(dir, "enable: true", "enable: false")) {
            assertFalse(h.plugin.isEnabled());
            assertTrue(String.join("\n", h.server.output).contains("Plugin is disabled in config.yml. Disabling..."));
            assertTrue(h.run("/identity").contains("Unknown command"));
        }
    }
}
