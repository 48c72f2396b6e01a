/*
 * Runs one shared scenario, runStorageJobAndRules, against three backends, each wrapped in
 * MCIdentityProvider: SQLite on a temporary file, PostgreSQL at an address given by system
 * properties, and an in-memory MongoDB server. Backend covers the two steps the API cannot take,
 * adding a rune and reading logs back, with one JDBC and one MongoDB version. Besides the stored
 * values, the scenario checks that the session MCIdentityManager keeps in memory follows each
 * write.
 */
package io.gitlab.torrotra.common;

import static io.gitlab.torrotra.PluginHarness.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.PluginHarness.Props;
import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;
import io.gitlab.torrotra.common.db.mongodb.MCIdentityMongoDB;
import io.gitlab.torrotra.common.db.postgresql.MCIdentityPostgreSQL;
import io.gitlab.torrotra.common.db.sqlite.MCIdentitySQLite;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage API through MCIdentityProvider, on each backend made as the plugin makes it.
 */
class MCIdentityProviderTest {

    /** What a test does on the backend itself: no call creates runes, and logs are read back here. */
    interface Backend {
        /**
         * Stores code and display name as given; the scenario passes the code already lower-case,
         * matching what the API stores.
         */
        void insertRune(String code, String name) throws Exception;

        /**
         * Counts entries that match both the identity and the action's constant name.
         */
        long countLogs(UUID identity, ActionType type) throws Exception;
    }

    /**
     * The record components are named like the getters, so each accessor implements the interface
     * method with no extra code.
     */
    record Key(UUID getUniqueId, String getProfessionCode) implements IdentityKey {
    }

    /**
     * Components follow getter order (energy, health, food, strength, defense, wisdom, luck,
     * agility, resilience), which the positional values in the scenario rely on.
     */
    record Stats(int getEnergy, int getHealth, int getFood, int getStrength, int getDefense, int getWisdom, int getLuck,
                 int getAgility, int getResilience) implements IdentityStats {
    }

    /**
     * Serves both JDBC backends; the SQLite test passes null user and password.
     */
    private static Backend sql(String url, String user, String password) {
        return new Backend() {
            @Override
            public void insertRune(String code, String name) throws Exception {
                update(url, user, password, "INSERT INTO runes (system_code, display_name) VALUES (?, ?)", code, name);
            }

            @Override
            public long countLogs(UUID identity, ActionType type) throws Exception {
                // The cast compares action_type as text, so a PostgreSQL enum column can be
                // matched against a string parameter; the identity is bound in its string form.
                try (Connection conn = DriverManager.getConnection(url, user, password);
                     PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM identity_logs WHERE identity_uuid = ? AND CAST(action_type AS VARCHAR(50)) = ?")) {
                    ps.setString(1, identity.toString());
                    ps.setString(2, type.name());
                    try (ResultSet rs = ps.executeQuery()) {
                        // COUNT(*) yields exactly one row, so the result of next() is not checked.
                        rs.next();
                        return rs.getLong(1);
                    }
                }
            }
        };
    }

    /**
     * Binds every parameter as a string, starting at index 1.
     */
    private static void update(String url, String user, String password, String sql, String... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, user, password);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    @Test
    void sqlite(@TempDir Path dir) throws Exception {
        // A fresh temporary directory on each run, so schema and rows start from nothing.
        String file = dir.resolve("mcidentity.db").toString();
        MCIdentitySQLite db = new MCIdentitySQLite(file) {
        };
        runStorageJobAndRules(db, sql("jdbc:sqlite:" + file, null, null));
    }

    @Test
    void postgresql() throws Exception {
        // Connection details come only from system properties; without a port property, parseInt
        // throws and the test fails.
        String host = System.getProperty("mcidentity.test.postgresql.host");
        int port = Integer.parseInt(System.getProperty("mcidentity.test.postgresql.port"));
        String database = System.getProperty("mcidentity.test.postgresql.database");
        String user = System.getProperty("mcidentity.test.postgresql.username");
        String password = System.getProperty("mcidentity.test.postgresql.password");
        MCIdentityPostgreSQL db = new MCIdentityPostgreSQL(host, port, database, user, password) {
        };
        String url = "jdbc:postgresql://" + host + ":" + port + "/" + database;
        // The schema is set up first so the runes table exists for the delete, which removes a
        // fire rune left by an earlier run on this shared database before the scenario inserts it
        // again.
        join(db.initializeSchema());
        update(url, user, password, "DELETE FROM runes WHERE system_code = ?", "fire");
        runStorageJobAndRules(db, sql(url, user, password));
    }

    @Test
    void mongodb() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which is read back for the URI.
        server.bind("127.0.0.1", 0);
        String uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
        try (MongoClient client = MongoClients.create(uri)) {
            // The same database name as the one handed to MCIdentityMongoDB, so Backend works on
            // the collections the store uses.
            MongoDatabase database = client.getDatabase("mcidentity");
            MCIdentityMongoDB db = new MCIdentityMongoDB(uri, "mcidentity") {
            };
            runStorageJobAndRules(db, new Backend() {
                @Override
                public void insertRune(String code, String name) {
                    // The field names match the columns of the SQL runes table.
                    database.getCollection("runes").insertOne(new Document("system_code", code).append("display_name", name));
                }

                @Override
                public long countLogs(UUID identity, ActionType type) {
                    // The filter expects the identity UUID stored as a string and the action as
                    // its constant name.
                    return database.getCollection("logs").countDocuments(Filters.and(
                            Filters.eq("identity_uuid", identity.toString()), Filters.eq("action_type", type.name())));
                }
            });
        } finally {
            // Runs in finally, so the port is released even when the scenario throws; by then the
            // client is already closed.
            server.shutdownNow();
        }
    }

    /**
     * The steps run in order, each relying on the ones before: schema, catalogs, an identity of
     * the tanker profession, a session for it, updates checked through that session, slots, a log
     * entry, clearing the session, then reads of unknown UUIDs.
     */
    private static void runStorageJobAndRules(IMCIdentityDB db, Backend backend) throws Exception {
        MCIdentityProvider provider = new MCIdentityProvider(db);
        try {
            join(provider.initializeSchema());

            // Catalogs: codes are stored lower-cased.
            join(provider.createProfession("Tanker", "Tanker"));
            // Mixed-case codes go in; the reads below expect them lower-case.
            join(provider.createAbility("Slash", "Slash", AbilityType.ACTIVE, true));
            // Inserted directly and already lower-case; the check below goes by display name.
            backend.insertRune("fire", "Fire");
            assertTrue(join(provider.getProfessions()).stream().map(Profession::getSystemCode).anyMatch("tanker"::equals));
            // orElseThrow fails the test if no ability comes back as slash.
            Ability slash = join(provider.getAbilities()).stream().filter(a -> a.getSystemCode().equals("slash")).findFirst().orElseThrow();
            assertEquals(AbilityType.ACTIVE, slash.getAbilityType());
            assertTrue(slash.isGlobal());
            assertTrue(join(provider.getRunes()).stream().map(Rune::getDisplayName).anyMatch("Fire"::equals));

            // An identity created and read back.
            UUID identity = UUID.randomUUID();
            // By position, the stats are health 40, strength 5 and defense 15.
            join(provider.createIdentity(new Key(identity, "tanker"), new Props(1, 0, 0, "texture", null),
                    new Stats(100, 40, 20, 5, 15, 2, 2, 3, 12)));
            assertEquals("tanker", join(provider.getIdentityKey(identity)).orElseThrow().getProfessionCode());
            assertEquals("texture", join(provider.getProperties(identity)).orElseThrow().getHeadText());
            assertEquals(15, join(provider.getStats(identity)).orElseThrow().getDefense());
            // "Strength" finds the strength stat of 5, so stat keys are matched regardless of
            // case.
            assertEquals(5, join(provider.getStat(identity, "Strength")));
            // The code was lowered, but the display name keeps its case.
            assertEquals("Tanker", join(provider.getProfessions()).stream()
                    .filter(p -> p.getSystemCode().equals("tanker")).findFirst().orElseThrow().getDisplayName());

            // The session set and read, with the in-memory session kept in step with every write.
            UUID player = UUID.randomUUID();
            join(provider.setActiveIdentity(player, identity, "content"));
            assertEquals("content", join(provider.getSession(player)).orElseThrow().getContentKey());
            assertEquals(identity, join(provider.getActiveIdentity(player)).orElseThrow());
            // 40.0 is the identity's health stat of 40, now held as a double in the in-memory
            // session.
            assertEquals(40.0, MCIdentityManager.getSession(player).orElseThrow().currentHealth());

            // Level 1 becomes 2, and the in-memory session sees the change as well.
            join(provider.updateProperties(identity, new Props(2, 50, 100, "texture", null)));
            assertEquals(2, join(provider.getProperties(identity)).orElseThrow().getLevel());
            assertEquals(2, MCIdentityManager.getSession(player).orElseThrow().properties().getLevel());
            // Strength is set to 10, then STRENGTH plus 3 gives 13, both in storage and in the
            // session.
            join(provider.updateStats(identity, new Stats(100, 40, 20, 10, 15, 2, 2, 3, 12)));
            join(provider.addStat(identity, "STRENGTH", 3));
            assertEquals(13, join(provider.getStat(identity, "strength")));
            assertEquals(13, MCIdentityManager.getSession(player).orElseThrow().stats().getStrength());

            // Unknown stat keys read 0 and leave the stats alone.
            assertEquals(0, join(provider.getStat(identity, "mana")));
            // An unknown key reads 0 above and adds nothing here; the comparison below expects
            // every stat unchanged.
            join(provider.addStat(identity, "mana", 7));
            // copy turns the returned stats into a Stats record, so equality compares all nine
            // values.
            assertEquals(new Stats(100, 40, 20, 13, 15, 2, 2, 3, 12), copy(join(provider.getStats(identity)).orElseThrow()));

            // Slots: codes lower-cased, a null code clears the slot.
            join(provider.setEquippedAbility(identity, 1, "SLASH"));
            // Slot 10 set with "Fire" reads back as fire.
            join(provider.setRune(identity, 10, "Fire"));
            assertEquals(Map.of(1, "slash"), join(provider.getEquippedAbilities(identity)));
            assertEquals(Map.of(10, "fire"), join(provider.getRunes(identity)));
            // A null code clears the slot, and the maps then come back empty rather than holding
            // null.
            join(provider.setEquippedAbility(identity, 1, null));
            join(provider.setRune(identity, 10, null));
            assertTrue(join(provider.getEquippedAbilities(identity)).isEmpty());
            assertTrue(join(provider.getRunes(identity)).isEmpty());

            // The identity is new to this run, so exactly one EQUIP entry is expected.
            join(provider.logAction(player, identity, ActionType.EQUIP));
            assertEquals(1, backend.countLogs(identity, ActionType.EQUIP));

            // A null identity and content remove the session both from storage and from
            // MCIdentityManager.
            join(provider.setActiveIdentity(player, null, null));
            assertTrue(join(provider.getSession(player)).isEmpty());
            assertTrue(MCIdentityManager.getSession(player).isEmpty());

            // A missing identity or player answers empty.
            UUID missing = UUID.randomUUID();
            // A fresh random UUID matches nothing stored.
            assertTrue(join(provider.getIdentityKey(missing)).isEmpty());
            assertTrue(join(provider.getProperties(missing)).isEmpty());
            assertTrue(join(provider.getStats(missing)).isEmpty());
            assertEquals(0, join(provider.getStat(missing, "health")));
            assertTrue(join(provider.getEquippedAbilities(missing)).isEmpty());
            // Used here as a player UUID that has no session.
            assertTrue(join(provider.getActiveIdentity(missing)).isEmpty());
        } finally {
            // Runs in finally, so shutdown happens even after a failed assertion.
            provider.shutdown();
        }
    }

    /**
     * Builds the record from any IdentityStats, so equals can compare a backend's answer with an
     * expected Stats.
     */
    private static Stats copy(IdentityStats s) {
        return new Stats(s.getEnergy(), s.getHealth(), s.getFood(), s.getStrength(), s.getDefense(), s.getWisdom(),
                s.getLuck(), s.getAgility(), s.getResilience());
    }
}
