/*
 * Stores role-play identities in one SQLite file: each identity has a key row tied to a
 * profession, a properties row (level, exp, stat points, head text, model), a stats row, and
 * slotted abilities and runes, and a player points at one active identity through a session row.
 * Apart from shutdown, each public method returns a CompletableFuture whose task borrows a pooled
 * connection, runs parameterized SQL and closes the connection again. An SQLException inside a
 * task is printed, and the future still completes normally with an empty, zero or default result.
 * The tables must exist before the other methods can succeed, and initializeSchema creates them.
 * Catalog rows are linked to identities by their system_code through subqueries.
 */
package io.gitlab.torrotra.common.db.sqlite;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;
import io.gitlab.torrotra.common.MCIdentityManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The class is abstract, so it is used through a subclass. The methods shown read and write only
 * through the pool built in the constructor, so one instance works on one database file.
 */
public abstract class MCIdentitySQLite implements IMCIdentityDB {

    /**
     * Every task shares this pool. Each task takes its own connection in try-with-resources, so
     * the connection goes back to the pool even when a statement throws.
     */
    private final HikariDataSource dataSource;

    /**
     * The column list matches the names getStats reads. Adding a stat means changing this query,
     * UPDATE_STATS, the insert in createIdentity, the table definition and isValidStatKey
     * together.
     */
    private static final String SELECT_STATS = 
        "SELECT energy, health, food, strength, defense, wisdom, luck, agility, resilience " +
        "FROM identity_stats WHERE identity_uuid = ?";
        
    /**
     * Both %s slots take the same column name, which addStat fills in only after the name passes
     * isValidStatKey; the amount and the identity stay bound parameters. For luck the result is
     * UPDATE identity_stats SET luck = luck + ? WHERE identity_uuid = ?, so the addition happens
     * inside SQLite rather than by reading the value into Java and writing it back.
     */
    private static final String UPDATE_STAT = 
        "UPDATE identity_stats SET %s = %s + ? WHERE identity_uuid = ?";
        
    /**
     * getProperties reads these columns by name, so their order here does not matter.
     */
    private static final String SELECT_PROPERTIES = 
        "SELECT current_level, exp, stat_points, head_text, model " +
        "FROM identity_properties WHERE identity_uuid = ?";
        
    /**
     * The five values come first and the identity UUID comes last at index 6; updateProperties
     * binds them in that order.
     */
    private static final String UPDATE_PROPERTIES = 
        "UPDATE identity_properties SET current_level = ?, exp = ?, stat_points = ?, " +
        "head_text = ?, model = ? WHERE identity_uuid = ?";
        
    /**
     * Overwrites all nine stats at once, with the identity UUID as parameter 10 after the stats in
     * column order.
     */
    private static final String UPDATE_STATS = 
        "UPDATE identity_stats SET energy = ?, health = ?, food = ?, strength = ?, " +
        "defense = ?, wisdom = ?, luck = ?, agility = ?, resilience = ? WHERE identity_uuid = ?";

    /**
     * The path is appended to the URL as given, so identities.db becomes
     * jdbc:sqlite:identities.db. Passing the finished config to the HikariDataSource constructor
     * starts the pool right away rather than on the first getConnection call.
     */
    public MCIdentitySQLite(String dbPath) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + dbPath);
        config.setDriverClassName("org.sqlite.JDBC");
        
        // At most ten tasks hold a connection at the same moment; further tasks wait in
        // getConnection until one is returned. The test query is what the pool runs to check that
        // a connection is still alive.
        config.setMaximumPoolSize(10);
        config.setConnectionTestQuery("SELECT 1");
        // Names the pool in Hikari's log output and thread names.
        config.setPoolName("MCIdentitySQLitePool");
        
        // The statement-cache settings are added as data source properties, which Hikari hands to
        // the driver together with the JDBC URL.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        this.dataSource = new HikariDataSource(config);
    }

    /**
     * Each call borrows a separate connection. The caller must close it, as every method here does
     * with try-with-resources, or the connection stays checked out of the pool. The method is
     * protected so a subclass can run its own SQL on the same pool.
     */
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void shutdown() {
        // The isClosed check makes a second call do nothing. After closing, any task that still
        // runs fails in getConnection and prints the SQLException, so its future completes with
        // the empty result.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // --- Esquema Básico de SQLite ---

    @Override
    public CompletableFuture<Void> initializeSchema() {
        // runAsync is called without an executor, so this task, like every task in this class,
        // runs on the default async executor, usually the common ForkJoinPool.
        return CompletableFuture.runAsync(() -> {
            // Catalog tables come first, then identity_keys, then the tables that point at it,
            // which matches the REFERENCES clauses. Because of IF NOT EXISTS a rerun leaves
            // existing tables untouched, so a column added here never reaches a database created
            // earlier. The archived_ tables carry no foreign keys, and no method in this class
            // reads or writes them. In identity_abilities the two UNIQUE constraints let each slot
            // hold one ability and each ability sit in one slot per identity, while identity_runes
            // only limits each slot to one rune.
            String[] schema = {
                // Catalogs
                "CREATE TABLE IF NOT EXISTS professions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                "display_name VARCHAR(255) NOT NULL)",

                "CREATE TABLE IF NOT EXISTS abilities (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                "display_name VARCHAR(255) NOT NULL, " +
                "ability_type VARCHAR(50) NOT NULL, " +
                "is_global BOOLEAN DEFAULT 0)",

                "CREATE TABLE IF NOT EXISTS runes (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                "display_name VARCHAR(255) NOT NULL)",

                // Keys
                "CREATE TABLE IF NOT EXISTS identity_keys (" +
                "uuid VARCHAR(36) PRIMARY KEY, " +
                "profession_id INT NOT NULL, " +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY (profession_id) REFERENCES professions(id))",

                // Properties
                "CREATE TABLE IF NOT EXISTS identity_properties (" +
                "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                "current_level INT DEFAULT 1, " +
                "exp INT DEFAULT 0, " +
                "stat_points INT DEFAULT 0, " +
                "head_text TEXT DEFAULT NULL, " +
                "model VARCHAR(255) DEFAULT NULL, " +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",

                // Stats
                "CREATE TABLE IF NOT EXISTS identity_stats (" +
                "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                "energy INT DEFAULT 100, " +
                "health INT DEFAULT 20, " +
                "food INT DEFAULT 20, " +
                "strength INT DEFAULT 0, " +
                "defense INT DEFAULT 0, " +
                "wisdom INT DEFAULT 0, " +
                "luck INT DEFAULT 0, " +
                "agility INT DEFAULT 0, " +
                "resilience INT DEFAULT 0, " +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",

                // Abilities (Mochila de habilidades)
                "CREATE TABLE IF NOT EXISTS identity_abilities (" +
                "identity_uuid VARCHAR(36) NOT NULL, " +
                "ability_id INT NOT NULL, " +
                "slot_number INT NOT NULL, " +
                "custom_hotkey VARCHAR(50), " +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "PRIMARY KEY (identity_uuid, ability_id, slot_number), " +
                "UNIQUE (identity_uuid, slot_number), " +
                "UNIQUE (identity_uuid, ability_id), " + 
                "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE, " +
                "FOREIGN KEY (ability_id) REFERENCES abilities(id))",
                
                // Runes (Habilidades Especiales)
                "CREATE TABLE IF NOT EXISTS identity_runes (" +
                "identity_uuid VARCHAR(36) NOT NULL, " +
                "rune_id INT NOT NULL, " +
                "slot_number INT NOT NULL, " +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "PRIMARY KEY (identity_uuid, rune_id, slot_number), " +
                "UNIQUE (identity_uuid, slot_number), " + 
                "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE, " +
                "FOREIGN KEY (rune_id) REFERENCES runes(id))",

                // Sessions
                "CREATE TABLE IF NOT EXISTS identity_sessions (" +
                "player_uuid VARCHAR(36) PRIMARY KEY, " +
                "identity_uuid VARCHAR(36) UNIQUE, " +
                "content_key TEXT, " +
                "equipped_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",

                // Logs
                "CREATE TABLE IF NOT EXISTS identity_logs (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "player_uuid VARCHAR(36) NOT NULL, " +
                "identity_uuid VARCHAR(36) NOT NULL, " +
                "action_type VARCHAR(50) NOT NULL, " +
                "action_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",
                
                // --- ARCHIVED TABLES ---
                
                "CREATE TABLE IF NOT EXISTS archived_identity_keys (" +
                "uuid VARCHAR(36) PRIMARY KEY, " +
                "profession_id INT NOT NULL, " +
                "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
                
                "CREATE TABLE IF NOT EXISTS archived_identity_properties (" +
                "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                "current_level INT, " +
                "exp INT, " +
                "stat_points INT, " +
                "head_text TEXT, " +
                "model VARCHAR(255), " +
                "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
                
                "CREATE TABLE IF NOT EXISTS archived_identity_stats (" +
                "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                "energy INT, " +
                "health INT, " +
                "food INT, " +
                "strength INT, " +
                "defense INT, " +
                "wisdom INT, " +
                "luck INT, " +
                "agility INT, " +
                "resilience INT, " +
                "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
                
                "CREATE TABLE IF NOT EXISTS archived_identity_abilities (" +
                "identity_uuid VARCHAR(36), " +
                "ability_id INT, " +
                "slot_number INT, " +
                "custom_hotkey VARCHAR(50), " +
                "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "PRIMARY KEY (identity_uuid, ability_id, slot_number))",
                
                "CREATE TABLE IF NOT EXISTS archived_identity_runes (" +
                "identity_uuid VARCHAR(36), " +
                "rune_id INT, " +
                "slot_number INT, " +
                "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "PRIMARY KEY (identity_uuid, rune_id, slot_number))",
                
                "CREATE TABLE IF NOT EXISTS archived_identity_logs (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "player_uuid VARCHAR(36), " +
                "identity_uuid VARCHAR(36), " +
                "action_type VARCHAR(50), " +
                "action_time TIMESTAMP, " +
                "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
            };

            // One connection runs the whole list, each statement in auto-commit mode, so tables
            // created before a failing statement stay created.
            try (Connection conn = getConnection()) {
                for (String sql : schema) {
                    // A failure in one statement is printed and the loop goes on to the next one,
                    // so one bad definition does not stop the rest.
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SQLException e) {
                // This catch is reached only when no connection can be obtained. Nothing is
                // created then, and the future still completes normally.
                e.printStackTrace();
            }
        });
    }

    @Override
    public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
        return CompletableFuture.runAsync(() -> {
            // With INSERT OR IGNORE, a repeated call with the same system_code does nothing, so
            // the first display name stays; a later call with code miner and a new name leaves the
            // old name in place. createIdentity may already have inserted the row with the code as
            // its display name, and this call then cannot change that name.
            String sql = "INSERT OR IGNORE INTO professions (system_code, display_name) VALUES (?, ?)";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, systemCode);
                ps.setString(2, displayName);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean isGlobal) {
        return CompletableFuture.runAsync(() -> {
            // As in createProfession, a duplicate system_code is ignored and keeps its first name,
            // type and flag. The type is stored by its enum constant name, which getAbilities
            // turns back with AbilityType.valueOf, and is_global is stored through setBoolean.
            String sql = "INSERT OR IGNORE INTO abilities (system_code, display_name, ability_type, is_global) VALUES (?, ?, ?, ?)";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, systemCode);
                ps.setString(2, displayName);
                ps.setString(3, type.name());
                ps.setBoolean(4, isGlobal);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public CompletableFuture<Collection<Profession>> getProfessions() {
        // Builds one anonymous Profession per row that holds only the code and the name. Exp
        // config, base stats and the stats-random value are fetched from MCIdentityManager by code
        // each time their getter is called, not when the row is read. On a database error, the
        // rows read so far are returned, which may be none.
        return CompletableFuture.supplyAsync(() -> {
            List<Profession> professions = new ArrayList<>();
            String sql = "SELECT system_code, display_name FROM professions";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The values are copied into final locals because the anonymous class reads
                    // them after the ResultSet is closed.
                    final String code = rs.getString("system_code");
                    final String name = rs.getString("display_name");
                    professions.add(new Profession() {
                        @Override public String getSystemCode() { return code; }
                        @Override public String getDisplayName() { return name; }
                        @Override public Map<String, Object> getExpConfig() { return MCIdentityManager.getProfessionExpConfig(code); }
                        @Override public Map<String, Integer> getBaseStats() { return MCIdentityManager.getProfessionBaseStats(code); }
                        @Override public String getStatsRandom() { return MCIdentityManager.getProfessionStatsRandom(code); }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return professions;
        });
    }

    @Override
    public CompletableFuture<Collection<Ability>> getAbilities() {
        return CompletableFuture.supplyAsync(() -> {
            List<Ability> abilities = new ArrayList<>();
            String sql = "SELECT system_code, display_name, ability_type, is_global FROM abilities";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final String code = rs.getString("system_code");
                    final String name = rs.getString("display_name");
                    // valueOf throws IllegalArgumentException for text that is not an AbilityType
                    // constant, and the match is case-sensitive. That exception is not an
                    // SQLException, so it escapes the catch and the future completes exceptionally
                    // instead of returning a list.
                    final AbilityType type = AbilityType.valueOf(rs.getString("ability_type"));
                    // is_global is stored as a number; getBoolean gives false for 0 and for NULL,
                    // and true for other numbers.
                    final boolean global = rs.getBoolean("is_global");
                    abilities.add(new Ability() {
                        @Override public String getSystemCode() { return code; }
                        @Override public String getDisplayName() { return name; }
                        @Override public AbilityType getAbilityType() { return type; }
                        @Override public boolean isGlobal() { return global; }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return abilities;
        });
    }

    @Override
    public CompletableFuture<Collection<Rune>> getRunes() {
        // Follows the same pattern as getProfessions with only code and name. The query has no
        // ORDER BY, so the list follows whatever order SQLite returns.
        return CompletableFuture.supplyAsync(() -> {
            List<Rune> runes = new ArrayList<>();
            String sql = "SELECT system_code, display_name FROM runes";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final String code = rs.getString("system_code");
                    final String name = rs.getString("display_name");
                    runes.add(new Rune() {
                        @Override public String getSystemCode() { return code; }
                        @Override public String getDisplayName() { return name; }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return runes;
        });
    }

    @Override
    public CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats) {
        // Runs four inserts in one transaction with auto-commit off. After commit, all rows for
        // the identity exist; on any SQLException, rollback removes every row this call inserted.
        // A UUID that already exists fails on the identity_keys primary key, is rolled back and
        // printed, and nothing is overwritten.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                try {
                    // Makes sure the profession exists so the subquery below finds an id. A new
                    // profession gets its code as its display name too, and an existing one is
                    // left as is.
                    String sqlEnsureProf = "INSERT OR IGNORE INTO professions (system_code, display_name) VALUES (?, ?)";
                    try (PreparedStatement ps = conn.prepareStatement(sqlEnsureProf)) {
                        ps.setString(1, key.getProfessionCode());
                        ps.setString(2, key.getProfessionCode());
                        ps.executeUpdate();
                    }

                    // The profession id is looked up by system_code inside the insert, so the
                    // caller passes only the code.
                    String sqlKey = "INSERT INTO identity_keys (uuid, profession_id) VALUES (?, (SELECT id FROM professions WHERE system_code = ?))";
                    try (PreparedStatement ps = conn.prepareStatement(sqlKey)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setString(2, key.getProfessionCode());
                        ps.executeUpdate();
                    }

                    // All values come from the caller, so the column defaults (level 1, exp 0)
                    // never apply here.
                    String sqlProps = "INSERT INTO identity_properties (identity_uuid, current_level, exp, stat_points, head_text, model) VALUES (?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = conn.prepareStatement(sqlProps)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setInt(2, properties.getLevel());
                        ps.setInt(3, properties.getExp());
                        ps.setInt(4, properties.getStatPoints());
                        ps.setString(5, properties.getHeadText());
                        ps.setString(6, properties.getModel());
                        ps.executeUpdate();
                    }

                    // All nine stats are written explicitly, so defaults such as energy 100 and
                    // health 20 apply only to inserts that leave these columns out.
                    String sqlStats = "INSERT INTO identity_stats (identity_uuid, energy, health, food, strength, defense, wisdom, luck, agility, resilience) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = conn.prepareStatement(sqlStats)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setInt(2, stats.getEnergy());
                        ps.setInt(3, stats.getHealth());
                        ps.setInt(4, stats.getFood());
                        ps.setInt(5, stats.getStrength());
                        ps.setInt(6, stats.getDefense());
                        ps.setInt(7, stats.getWisdom());
                        ps.setInt(8, stats.getLuck());
                        ps.setInt(9, stats.getAgility());
                        ps.setInt(10, stats.getResilience());
                        ps.executeUpdate();
                    }

                    conn.commit();
                } catch (SQLException e) {
                    // Undoes every insert of this call before the error is rethrown to the outer
                    // catch, which prints it; the caller's future still completes normally.
                    conn.rollback();
                    throw e;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            // Because of the inner JOIN, a key whose profession_id has no matching profession row
            // is reported as absent, the same as a missing key.
            String sql = "SELECT p.system_code as profession FROM identity_keys k JOIN professions p ON k.profession_id = p.id WHERE k.uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        final String profession = rs.getString("profession");
                        return Optional.of(new IdentityKey() {
                            // Returns the UUID that was passed in rather than reading it from the
                            // row; the WHERE clause makes the two equal.
                            @Override public UUID getUniqueId() { return uuid; }
                            @Override public String getProfessionCode() { return profession; }
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_PROPERTIES)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // getInt turns a NULL column into 0, so a row with a NULL level reads as
                        // level 0 rather than the default 1. Head text and model can come back
                        // null.
                        final int level = rs.getInt("current_level");
                        final int exp = rs.getInt("exp");
                        final int points = rs.getInt("stat_points");
                        final String head = rs.getString("head_text");
                        final String model = rs.getString("model");
                        return Optional.of(new IdentityProperties() {
                            @Override public int getLevel() { return level; }
                            @Override public int getExp() { return exp; }
                            @Override public int getStatPoints() { return points; }
                            @Override public String getHeadText() { return head; }
                            @Override public String getModel() { return model; }
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Also returned when the query fails, so callers cannot tell a missing row from a
            // failed query.
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            // Reads every stat in one query. The values are fixed when they are read, so the
            // returned object does not follow later updates.
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_STATS)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        final int energy = rs.getInt("energy");
                        final int health = rs.getInt("health");
                        final int food = rs.getInt("food");
                        final int strength = rs.getInt("strength");
                        final int defense = rs.getInt("defense");
                        final int wisdom = rs.getInt("wisdom");
                        final int luck = rs.getInt("luck");
                        final int agility = rs.getInt("agility");
                        final int resilience = rs.getInt("resilience");
                        return Optional.of(new IdentityStats() {
                            @Override public int getEnergy() { return energy; }
                            @Override public int getHealth() { return health; }
                            @Override public int getFood() { return food; }
                            @Override public int getStrength() { return strength; }
                            @Override public int getDefense() { return defense; }
                            @Override public int getWisdom() { return wisdom; }
                            @Override public int getLuck() { return luck; }
                            @Override public int getAgility() { return agility; }
                            @Override public int getResilience() { return resilience; }
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Integer> getStat(UUID identityUuid, String statKey) {
        return CompletableFuture.supplyAsync(() -> {
             // An unlisted key returns 0 without touching the database, since the name is spliced
             // into the SQL on the next line. 0 is also the result for a missing row or a failed
             // query, the same as a stored 0.
             if (!isValidStatKey(statKey)) return 0;
             String sql = "SELECT " + statKey + " FROM identity_stats WHERE identity_uuid = ?";
             try (Connection conn = getConnection();
                  PreparedStatement ps = conn.prepareStatement(sql)) {
                 ps.setString(1, identityUuid.toString());
                 try (ResultSet rs = ps.executeQuery()) {
                     if (rs.next()) {
                         return rs.getInt(statKey);
                     }
                 }
             } catch (SQLException e) {
                 e.printStackTrace();
             }
             return 0;
        });
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT a.system_code, ia.slot_number FROM identity_abilities ia " +
                         "JOIN abilities a ON ia.ability_id = a.id WHERE ia.identity_uuid = ?";
            // Maps each slot number to an ability system_code. Empty slots are absent, and an
            // identity with no rows gives an empty map. Because of UNIQUE (identity_uuid,
            // slot_number), no slot key is put twice.
            Map<Integer, String> abilities = new HashMap<>();
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        abilities.put(rs.getInt("slot_number"), rs.getString("system_code"));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return abilities;
        });
    }

    @Override
    public CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode) {
         return CompletableFuture.runAsync(() -> {
             // A null code clears the slot; clearing an empty slot deletes nothing.
             if (abilityCode == null) {
                 String sql = "DELETE FROM identity_abilities WHERE identity_uuid = ? AND slot_number = ?";
                 try (Connection conn = getConnection();
                      PreparedStatement ps = conn.prepareStatement(sql)) {
                     ps.setString(1, identityUuid.toString());
                     ps.setInt(2, slot);
                     ps.executeUpdate();
                 } catch (SQLException e) { e.printStackTrace(); }
             } else {
                 // Before inserting, INSERT OR REPLACE deletes every row that clashes with the new
                 // one on either UNIQUE constraint. Equipping an ability that sits in slot 2 into
                 // slot 5 therefore removes it from slot 2 and replaces whatever was in slot 5.
                 // The replaced row loses its custom_hotkey, which this insert leaves NULL. An
                 // unknown code makes the subquery yield NULL; the NOT NULL ability_id then
                 // rejects the row, and the error is printed.
                 String sql = "INSERT OR REPLACE INTO identity_abilities (identity_uuid, ability_id, slot_number) " +
                              "VALUES (?, (SELECT id FROM abilities WHERE system_code = ?), ?)";
                 try (Connection conn = getConnection();
                      PreparedStatement ps = conn.prepareStatement(sql)) {
                     ps.setString(1, identityUuid.toString());
                     ps.setString(2, abilityCode);
                     ps.setInt(3, slot);
                     ps.executeUpdate();
                 } catch (SQLException e) { e.printStackTrace(); }
             }
         });
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
        // Has the same shape as getEquippedAbilities: it maps slot number to rune system_code and
        // gives an empty map when nothing is set or the query fails.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT r.system_code, ir.slot_number FROM identity_runes ir " +
                         "JOIN runes r ON ir.rune_id = r.id WHERE ir.identity_uuid = ?";
            Map<Integer, String> runes = new HashMap<>();
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        runes.put(rs.getInt("slot_number"), rs.getString("system_code"));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return runes;
        });
    }

    @Override
    public CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode) {
        return CompletableFuture.runAsync(() -> {
            // A null code clears the slot, as in setEquippedAbility.
            if (runeCode == null) {
                String sql = "DELETE FROM identity_runes WHERE identity_uuid = ? AND slot_number = ?";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setInt(2, slot);
                    ps.executeUpdate();
                } catch (SQLException e) { e.printStackTrace(); }
            } else {
                // For runes only (identity_uuid, slot_number) is unique, so OR REPLACE swaps out
                // the rune in that slot while the same rune may stay in other slots. Setting rune
                // X in slot 3 while slot 1 already holds X leaves both rows. An unknown code fails
                // on the NOT NULL rune_id, and the error is printed.
                String sql = "INSERT OR REPLACE INTO identity_runes (identity_uuid, rune_id, slot_number) " +
                             "VALUES (?, (SELECT id FROM runes WHERE system_code = ?), ?)";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setString(2, runeCode);
                    ps.setInt(3, slot);
                    ps.executeUpdate();
                } catch (SQLException e) { e.printStackTrace(); }
            }
        });
    }

    @Override
    public CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT identity_uuid FROM identity_sessions WHERE player_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String id = rs.getString("identity_uuid");
                        // The identity_uuid column allows NULL, so a row without an identity is
                        // treated like no session.
                        return id != null ? Optional.of(UUID.fromString(id)) : Optional.empty();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT identity_uuid, content_key FROM identity_sessions WHERE player_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String idStr = rs.getString("identity_uuid");
                        // A session row with no identity counts as no session, so callers never
                        // get a session whose identity UUID is null.
                        if (idStr == null) return Optional.empty();
                        final UUID identityUuid = UUID.fromString(idStr);
                        final String contentKey = rs.getString("content_key");
                        
                        return Optional.of(new IdentitySession() {
                            @Override public UUID getPlayerUniqueId() { return playerUuid; }
                            @Override public UUID getIdentityUniqueId() { return identityUuid; }
                            @Override public String getContentKey() { return contentKey; }
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey) {
        return CompletableFuture.runAsync(() -> {
            // A null identity ends the player's session by deleting the row.
            if (identityUuid == null) {
                String sql = "DELETE FROM identity_sessions WHERE player_uuid = ?";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, playerUuid.toString());
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // player_uuid is the primary key and identity_uuid is UNIQUE, so OR REPLACE
                // overwrites this player's session and also deletes any other player's session
                // that holds the same identity. If player A has identity X and player B is given
                // X, A's row is removed. equipped_at is reset to the current time because the row
                // is newly inserted.
                String sql = "INSERT OR REPLACE INTO identity_sessions (player_uuid, identity_uuid, content_key) VALUES (?, ?, ?)";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, identityUuid.toString());
                    ps.setString(3, contentKey);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType) {
        return CompletableFuture.runAsync(() -> {
            // Each call adds a new row with an AUTOINCREMENT id. action_time is filled by its
            // default, and the action is stored by its enum constant name.
            String sql = "INSERT INTO identity_logs (player_uuid, identity_uuid, action_type) VALUES (?, ?, ?)";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, identityUuid.toString());
                ps.setString(3, actionType.name());
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties) {
        // Overwrites all five columns. When no properties row exists for the UUID, the update
        // matches nothing and no row is created. updated_at is not set here, so it keeps its
        // insert time.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(UPDATE_PROPERTIES)) {
                ps.setInt(1, properties.getLevel());
                ps.setInt(2, properties.getExp());
                ps.setInt(3, properties.getStatPoints());
                ps.setString(4, properties.getHeadText());
                ps.setString(5, properties.getModel());
                ps.setString(6, identityUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats) {
        // Like updateProperties, this is a full overwrite of the nine stats that creates nothing
        // when the row is missing. Unlike addStat, it writes values taken from the caller, so when
        // two calls overlap the last one to run wins.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(UPDATE_STATS)) {
                ps.setInt(1, stats.getEnergy());
                ps.setInt(2, stats.getHealth());
                ps.setInt(3, stats.getFood());
                ps.setInt(4, stats.getStrength());
                ps.setInt(5, stats.getDefense());
                ps.setInt(6, stats.getWisdom());
                ps.setInt(7, stats.getLuck());
                ps.setInt(8, stats.getAgility());
                ps.setInt(9, stats.getResilience());
                ps.setString(10, identityUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount) {
        return CompletableFuture.runAsync(() -> {
            // An unlisted key returns without running any SQL, so a misspelt stat changes nothing.
            if (!isValidStatKey(statKey)) return;
            
            String sql = String.format(UPDATE_STAT, statKey, statKey);
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // The amount is added, so a negative value subtracts: luck 3 with amount -5
                // becomes -2, and nothing here bounds the result. If there is no row for the UUID,
                // nothing changes.
                ps.setInt(1, amount);
                ps.setString(2, identityUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }
    
    // Whitelist of column names, since they are concatenated into SQL
    private boolean isValidStatKey(String key) {
        // Matches exactly, with case, against the nine stat columns, so Luck or a name with a
        // leading space is rejected. A null key returns false before any equals call.
        return key != null && (key.equals("energy") || key.equals("health") || key.equals("food") || 
               key.equals("strength") || key.equals("defense") || key.equals("wisdom") || 
               key.equals("luck") || key.equals("agility") || key.equals("resilience"));
    }
}
