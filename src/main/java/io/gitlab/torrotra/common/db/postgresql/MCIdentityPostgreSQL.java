/*
 * Stores and loads game identities in PostgreSQL: one identity key per UUID tied to a profession,
 * with per-identity properties, stats, slotted abilities and runes, plus player sessions and an
 * action log. The constructor opens one pooled data source shared by every call. Each public
 * operation runs on CompletableFuture's default async executor, borrows its own connection, and
 * returns it through try-with-resources. SQL errors are printed and swallowed, so futures usually
 * complete normally with an empty, zero or partial result rather than failing. initializeSchema
 * must have run before the other operations can find their tables, and createIdentity must run
 * before an identity's properties or stats can be read or updated.
 */
package io.gitlab.torrotra.common.db.postgresql;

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
 * Every operation reads and writes through the single data source below, so calls share nothing
 * else and may run concurrently up to the pool size.
 */
public abstract class MCIdentityPostgreSQL implements IMCIdentityDB {

	/**
	 * Created once in the constructor and closed by shutdown; getConnection hands out connections
	 * from it.
	 */
	private final HikariDataSource dataSource;

	// SQL Statements
	private static final String SELECT_STATS = "SELECT energy, health, food, strength, defense, wisdom, luck, agility, resilience FROM identity_stats WHERE identity_uuid = ?";
	/**
	 * addStat fills both placeholders with the same column name, e.g. "luck" gives "SET luck =
	 * luck + ?". The database adds to the stored value itself, so no read-then-write happens in
	 * Java.
	 */
	private static final String UPDATE_STAT = "UPDATE identity_stats SET %s = %s + ? WHERE identity_uuid = ?";
	/**
	 * The column order here matches the getters used in getProperties; the uuid is the only
	 * parameter.
	 */
	private static final String SELECT_PROPERTIES = "SELECT current_level, exp, stat_points, head_text, model FROM identity_properties WHERE identity_uuid = ?";
	/**
	 * The five values are parameters 1 to 5 and the uuid comes last as parameter 6;
	 * updateProperties binds them in exactly that order.
	 */
	private static final String UPDATE_PROPERTIES = "UPDATE identity_properties SET current_level = ?, exp = ?, stat_points = ?, head_text = ?, model = ? WHERE identity_uuid = ?";
	/**
	 * The nine stat columns are parameters 1 to 9 and the uuid is parameter 10, matching the
	 * binding order in updateStats.
	 */
	private static final String UPDATE_STATS = "UPDATE identity_stats SET energy = ?, health = ?, food = ?, strength = ?, defense = ?, wisdom = ?, luck = ?, agility = ?, resilience = ? WHERE identity_uuid = ?";

	public MCIdentityPostgreSQL(String host, int port, String database, String username, String password) {
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl(String.format("jdbc:postgresql://%s:%d/%s", host, port, database));
		config.setUsername(username);
		config.setPassword(password);
		config.setDriverClassName("org.postgresql.Driver");
		// At most 10 connections exist, so at most 10 of this class's queries run at once; further
		// callers wait inside getConnection for a free one.
		config.setMaximumPoolSize(10);
		// The pool runs this query when it needs to check that a connection is still usable.
		config.setConnectionTestQuery("SELECT 1");
		config.setPoolName("MCIdentityPostgreSQLPool");

		// Performance tweaks
		config.addDataSourceProperty("cachePrepStmts", "true");
		config.addDataSourceProperty("prepStmtCacheSize", "250");
		config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

		dataSource = new HikariDataSource(config);
	}

	/**
	 * Protected so subclasses can run their own SQL on pooled connections. The caller must close
	 * what it gets to return it to the pool, as every method here does with try-with-resources.
	 */
	protected Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public void shutdown() {
		// The isClosed check makes a second shutdown call a no-op instead of closing twice.
		if (dataSource != null && !dataSource.isClosed()) {
			dataSource.close();
		}
	}

	// Schema Initializer
	@Override
	public CompletableFuture<Void> initializeSchema() {
		// The future completes normally even when statements fail, because every SQLException is
		// caught and printed inside the task.
		return CompletableFuture.runAsync(() -> {
			// The order matters. The enum types come before the tables whose columns use them, and
			// professions, abilities and runes come before the tables that reference them by
			// foreign key. identity_keys comes before every table that cascades from it. The
			// archived_ tables have no foreign keys, so their rows are not removed when an
			// identity key is deleted. The tables use IF NOT EXISTS but the two CREATE TYPE
			// statements do not.
			String[] schema = {
					"CREATE TYPE ability_type_enum AS ENUM ('ACTIVE', 'PASSIVE')",
					"CREATE TYPE action_type_enum AS ENUM ('EQUIP', 'UNEQUIP', 'DEATH_DROP', 'ADMIN_REMOVE')",
					"CREATE TABLE IF NOT EXISTS professions (id SERIAL PRIMARY KEY, system_code VARCHAR(255) UNIQUE NOT NULL, display_name VARCHAR(255) NOT NULL)",
					"CREATE TABLE IF NOT EXISTS abilities (id SERIAL PRIMARY KEY, system_code VARCHAR(255) UNIQUE NOT NULL, display_name VARCHAR(255) NOT NULL, ability_type ability_type_enum NOT NULL, is_global BOOLEAN DEFAULT FALSE)",
					"CREATE TABLE IF NOT EXISTS runes (id SERIAL PRIMARY KEY, system_code VARCHAR(255) UNIQUE NOT NULL, display_name VARCHAR(255) NOT NULL)",
					"CREATE TABLE IF NOT EXISTS identity_keys (uuid VARCHAR(36) PRIMARY KEY, profession_id INT NOT NULL, updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (profession_id) REFERENCES professions(id))",
					"CREATE TABLE IF NOT EXISTS identity_properties (identity_uuid VARCHAR(36) PRIMARY KEY, current_level INT DEFAULT 1, exp INT DEFAULT 0, stat_points INT DEFAULT 0, head_text TEXT DEFAULT NULL, model VARCHAR(255) DEFAULT NULL, updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",
					"CREATE TABLE IF NOT EXISTS identity_stats (identity_uuid VARCHAR(36) PRIMARY KEY, energy INT DEFAULT 100, health INT DEFAULT 20, food INT DEFAULT 20, strength INT DEFAULT 0, defense INT DEFAULT 0, wisdom INT DEFAULT 0, luck INT DEFAULT 0, agility INT DEFAULT 0, resilience INT DEFAULT 0, updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",
					"CREATE TABLE IF NOT EXISTS identity_abilities (identity_uuid VARCHAR(36) NOT NULL, ability_id INT NOT NULL, slot_number INT NOT NULL, custom_hotkey VARCHAR(50), updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (identity_uuid, ability_id, slot_number), UNIQUE (identity_uuid, slot_number), UNIQUE (identity_uuid, ability_id), FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE, FOREIGN KEY (ability_id) REFERENCES abilities(id))",
					"CREATE TABLE IF NOT EXISTS identity_runes (identity_uuid VARCHAR(36) NOT NULL, rune_id INT NOT NULL, slot_number INT NOT NULL, updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (identity_uuid, rune_id, slot_number), UNIQUE (identity_uuid, slot_number), FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE, FOREIGN KEY (rune_id) REFERENCES runes(id))",
					"CREATE TABLE IF NOT EXISTS identity_sessions (player_uuid VARCHAR(36) PRIMARY KEY, identity_uuid VARCHAR(36) UNIQUE, content_key TEXT, equipped_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",
					"CREATE TABLE IF NOT EXISTS identity_logs (id SERIAL PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL, identity_uuid VARCHAR(36) NOT NULL, action_type action_type_enum NOT NULL, action_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",
					"CREATE TABLE IF NOT EXISTS archived_identity_keys (uuid VARCHAR(36) PRIMARY KEY, profession_id INT NOT NULL, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
					"CREATE TABLE IF NOT EXISTS archived_identity_properties (identity_uuid VARCHAR(36) PRIMARY KEY, current_level INT, exp INT, stat_points INT, head_text TEXT, model VARCHAR(255), archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
					"CREATE TABLE IF NOT EXISTS archived_identity_stats (identity_uuid VARCHAR(36) PRIMARY KEY, energy INT, health INT, food INT, strength INT, defense INT, wisdom INT, luck INT, agility INT, resilience INT, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
					"CREATE TABLE IF NOT EXISTS archived_identity_abilities (identity_uuid VARCHAR(36), ability_id INT, slot_number INT, custom_hotkey VARCHAR(50), archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (identity_uuid, ability_id, slot_number))",
					"CREATE TABLE IF NOT EXISTS archived_identity_runes (identity_uuid VARCHAR(36), rune_id INT, slot_number INT, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (identity_uuid, rune_id, slot_number))",
					"CREATE TABLE IF NOT EXISTS archived_identity_logs (id SERIAL PRIMARY KEY, player_uuid VARCHAR(36), identity_uuid VARCHAR(36), action_type action_type_enum, action_time TIMESTAMP, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
			};

			try (Connection conn = getConnection()) {
				// Each statement has its own try, so one failure does not stop the remaining ones.
				// The connection stays in auto-commit, so each statement that succeeds is kept on
				// its own.
				for (String sql : schema) {
					try (PreparedStatement ps = conn.prepareStatement(sql)) {
						ps.executeUpdate();
					} catch (SQLException e) {
						// Ignore "already exists" errors for the enum types
						if (!e.getSQLState().equals("42710")) { // 42710: duplicate object
							e.printStackTrace();
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		});
	}

	@Override
	public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
		return CompletableFuture.runAsync(() -> {
			String sql = "INSERT INTO professions (system_code, display_name) VALUES (?, ?) ON CONFLICT (system_code) DO NOTHING";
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
			// The cast to ability_type_enum needs type.name() to equal one of the labels created
			// in initializeSchema; otherwise the insert fails and the error is printed.
			String sql = "INSERT INTO abilities (system_code, display_name, ability_type, is_global) VALUES (?, ?, ?::ability_type_enum, ?) ON CONFLICT (system_code) DO NOTHING";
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
		return CompletableFuture.supplyAsync(() -> {
			List<Profession> professions = new ArrayList<>();
			String sql = "SELECT system_code, display_name FROM professions";
			try (Connection conn = getConnection();
			     PreparedStatement ps = conn.prepareStatement(sql);
			     ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String code = rs.getString("system_code");
					String name = rs.getString("display_name");
					// Only the code and display name come from the database. The other three
					// getters ask MCIdentityManager on every call, so they reflect the manager's
					// state when called, not when this list was loaded.
					professions.add(new Profession() {
						@Override
						public String getSystemCode() { return code; }
						@Override
						public String getDisplayName() { return name; }
						@Override
						public Map<String, Object> getExpConfig() {
							return MCIdentityManager.getProfessionExpConfig(code);
						}
						@Override
						public Map<String, Integer> getBaseStats() {
							return MCIdentityManager.getProfessionBaseStats(code);
						}
						@Override
						public String getStatsRandom() {
							return MCIdentityManager.getProfessionStatsRandom(code);
						}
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
					String code = rs.getString("system_code");
					String name = rs.getString("display_name");
					// valueOf throws IllegalArgumentException if a stored label has no matching
					// AbilityType constant. The SQLException catch does not handle that, so the
					// returned future completes exceptionally.
					AbilityType type = AbilityType.valueOf(rs.getString("ability_type"));
					boolean global = rs.getBoolean("is_global");
					abilities.add(new Ability() {
						@Override
						public String getSystemCode() { return code; }
						@Override
						public String getDisplayName() { return name; }
						@Override
						public AbilityType getAbilityType() { return type; }
						@Override
						public boolean isGlobal() { return global; }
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
		return CompletableFuture.supplyAsync(() -> {
			List<Rune> runes = new ArrayList<>();
			String sql = "SELECT system_code, display_name FROM runes";
			try (Connection conn = getConnection();
			     PreparedStatement ps = conn.prepareStatement(sql);
			     ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String code = rs.getString("system_code");
					String name = rs.getString("display_name");
					runes.add(new Rune() {
						@Override
						public String getSystemCode() { return code; }
						@Override
						public String getDisplayName() { return name; }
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
		return CompletableFuture.runAsync(() -> {
			try (Connection conn = getConnection()) {
				// With auto-commit off, the inserts below become visible only together at commit.
				conn.setAutoCommit(false);
				try {
					// 0. Ensure profession exists
					String sqlEnsureProf = "INSERT INTO professions (system_code, display_name) VALUES (?, ?) ON CONFLICT (system_code) DO NOTHING";
					try (PreparedStatement ps = conn.prepareStatement(sqlEnsureProf)) {
						ps.setString(1, key.getProfessionCode());
						ps.setString(2, key.getProfessionCode());
						ps.executeUpdate();
					}

					// 1. Keys
					String sqlKey = "INSERT INTO identity_keys (uuid, profession_id) VALUES (?, (SELECT id FROM professions WHERE system_code = ?))";
					try (PreparedStatement ps = conn.prepareStatement(sqlKey)) {
						ps.setString(1, key.getUniqueId().toString());
						ps.setString(2, key.getProfessionCode());
						ps.executeUpdate();
					}

					// 2. Properties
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

					// 3. Stats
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

					// Commit happens only after all four inserts succeed.
					conn.commit();
				} catch (SQLException e) {
					// Rolling back before rethrowing undoes the partial inserts; the outer catch
					// then prints the error.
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
			String sql = "SELECT p.system_code as profession FROM identity_keys k JOIN professions p ON k.profession_id = p.id WHERE k.uuid = ?";
			try (Connection conn = getConnection();
			     PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, uuid.toString());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						String profession = rs.getString("profession");
						return Optional.of(new IdentityKey() {
							@Override
							public UUID getUniqueId() {
								return uuid;
							}

							@Override
							public String getProfessionCode() {
								return profession;
							}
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
						int level = rs.getInt("current_level");
						int exp = rs.getInt("exp");
						int points = rs.getInt("stat_points");
						String head = rs.getString("head_text");
						String model = rs.getString("model");
						return Optional.<IdentityProperties>of(new IdentityProperties() {
							@Override
							public int getLevel() { return level; }
							@Override
							public int getExp() { return exp; }
							@Override
							public int getStatPoints() { return points; }
							@Override
							public String getHeadText() { return head; }
							@Override
							public String getModel() { return model; }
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
	public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
		return CompletableFuture.supplyAsync(() -> {
			try (Connection conn = getConnection();
			     PreparedStatement ps = conn.prepareStatement(SELECT_STATS)) {
				ps.setString(1, identityUuid.toString());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						int energy = rs.getInt("energy");
						int health = rs.getInt("health");
						int food = rs.getInt("food");
						int strength = rs.getInt("strength");
						int defense = rs.getInt("defense");
						int wisdom = rs.getInt("wisdom");
						int luck = rs.getInt("luck");
						int agility = rs.getInt("agility");
						int resilience = rs.getInt("resilience");
						return Optional.<IdentityStats>of(new IdentityStats() {
							@Override
							public int getEnergy() { return energy; }
							@Override
							public int getHealth() { return health; }
							@Override
							public int getFood() { return food; }
							@Override
							public int getStrength() { return strength; }
							@Override
							public int getDefense() { return defense; }
							@Override
							public int getWisdom() { return wisdom; }
							@Override
							public int getLuck() { return luck; }
							@Override
							public int getAgility() { return agility; }
							@Override
							public int getResilience() { return resilience; }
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
			if (!isValidStatKey(statKey)) return 0;
			// The key has passed isValidStatKey, so the column name concatenated here is one of
			// the nine stat columns.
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
			String sql = "SELECT a.system_code, ia.slot_number FROM identity_abilities ia JOIN abilities a ON ia.ability_id = a.id WHERE ia.identity_uuid = ?";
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
			if (abilityCode == null) {
				String sql = "DELETE FROM identity_abilities WHERE identity_uuid = ? AND slot_number = ?";
				try (Connection conn = getConnection();
				     PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, identityUuid.toString());
					ps.setInt(2, slot);
					ps.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				// An unknown ability code makes the subselect NULL and breaks ability_id NOT NULL,
				// so the error is printed and nothing changes. On a slot conflict only ability_id
				// is replaced, so an existing custom_hotkey on that row is kept.
				String sql = "INSERT INTO identity_abilities (identity_uuid, ability_id, slot_number) VALUES (?, (SELECT id FROM abilities WHERE system_code = ?), ?) ON CONFLICT (identity_uuid, slot_number) DO UPDATE SET ability_id = EXCLUDED.ability_id";
				try (Connection conn = getConnection();
				     PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, identityUuid.toString());
					ps.setString(2, abilityCode);
					ps.setInt(3, slot);
					ps.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
		return CompletableFuture.supplyAsync(() -> {
			String sql = "SELECT r.system_code, ir.slot_number FROM identity_runes ir JOIN runes r ON ir.rune_id = r.id WHERE ir.identity_uuid = ?";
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
			if (runeCode == null) {
				String sql = "DELETE FROM identity_runes WHERE identity_uuid = ? AND slot_number = ?";
				try (Connection conn = getConnection();
				     PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, identityUuid.toString());
					ps.setInt(2, slot);
					ps.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				String sql = "INSERT INTO identity_runes (identity_uuid, rune_id, slot_number) VALUES (?, (SELECT id FROM runes WHERE system_code = ?), ?) ON CONFLICT (identity_uuid, slot_number) DO UPDATE SET rune_id = EXCLUDED.rune_id";
				try (Connection conn = getConnection();
				     PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, identityUuid.toString());
					ps.setString(2, runeCode);
					ps.setInt(3, slot);
					ps.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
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
						// UUID.fromString throws IllegalArgumentException on malformed stored
						// text, which the SQLException catch does not handle.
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
						if (idStr == null) return Optional.empty();
						UUID identityUuid = UUID.fromString(idStr);
						String contentKey = rs.getString("content_key");
						return Optional.<IdentitySession>of(new IdentitySession() {
							@Override
							public UUID getPlayerUniqueId() { return playerUuid; }
							@Override
							public UUID getIdentityUniqueId() { return identityUuid; }
							@Override
							public String getContentKey() { return contentKey; }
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
				// On an existing session both identity_uuid and content_key are replaced;
				// equipped_at keeps its original value because the SET list leaves it out.
				String sql = "INSERT INTO identity_sessions (player_uuid, identity_uuid, content_key) VALUES (?, ?, ?) ON CONFLICT (player_uuid) DO UPDATE SET identity_uuid = EXCLUDED.identity_uuid, content_key = EXCLUDED.content_key";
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
			// actionType.name() is cast to action_type_enum, so it must match one of EQUIP,
			// UNEQUIP, DEATH_DROP or ADMIN_REMOVE.
			String sql = "INSERT INTO identity_logs (player_uuid, identity_uuid, action_type) VALUES (?, ?, ?::action_type_enum)";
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
			if (!isValidStatKey(statKey)) return;
			// Both placeholders receive the same validated column name, so the statement can only
			// touch that one column.
			String sql = String.format(UPDATE_STAT, statKey, statKey);
			try (Connection conn = getConnection();
			     PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setInt(1, amount);
				ps.setString(2, identityUuid.toString());
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * The check is an exact, case-sensitive match against the nine stat column names, so "Health"
	 * or null are rejected. It is what allows getStat and addStat to splice the key into SQL text.
	 */
	private boolean isValidStatKey(String key) {
		return key != null && (key.equals("energy") || key.equals("health") || key.equals("food") ||
				key.equals("strength") || key.equals("defense") || key.equals("wisdom") ||
				key.equals("luck") || key.equals("agility") || key.equals("resilience"));
	}
}
