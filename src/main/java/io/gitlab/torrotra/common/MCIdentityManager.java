/*
 * Holds process-wide in-memory state in static concurrent maps: per-profession settings keyed by
 * lower-cased profession code, and one active identity session per player UUID. Setters and
 * getters both lower-case the code, so lookups ignore case, and getters fall back to fixed
 * defaults instead of null when nothing is registered. Sessions are immutable records, so each
 * update method swaps in a copy with one field changed, and it does nothing for a player with no
 * cached session. Lookup by identity scans every cached session.
 */
package io.gitlab.torrotra.common;

import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MCIdentityManager {

    /**
     * Keyed by player UUID, so a player has at most one cached session; ConcurrentHashMap rejects
     * null keys and values, so a null UUID or session throws NullPointerException.
     */
    private static final Map<UUID, ActiveIdentitySession> ACTIVE_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Also serves as the registry of known professions returned by getRegisteredProfessions.
     */
    private static final Map<String, String> PROFESSION_DISPLAY_NAMES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> PROFESSION_EXP_CONFIGS = new ConcurrentHashMap<>();
    // Bazowe statystyki profesji
    private static final Map<String, Map<String, Integer>> PROFESSION_BASE_STATS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROFESSION_STATS_RANDOM = new ConcurrentHashMap<>();


    /**
     * Level limit and experience value per profession; a code with no entry gets maxLevel 100 and
     * expUp 10000 from the getter.
     */
    public record ProfessionLevelConfig(int maxLevel, int expUp) {}
    private static final Map<String, ProfessionLevelConfig> PROFESSION_LEVEL_CONFIGS = new ConcurrentHashMap<>();

    /**
     * Overwrites any earlier entry for the same code regardless of case, e.g. "Warrior" and
     * "warrior" share one entry; a null code throws NullPointerException.
     */
    public static void setProfessionLevelConfig(String professionCode, int maxLevel, int expUp) {
        PROFESSION_LEVEL_CONFIGS.put(professionCode.toLowerCase(), new ProfessionLevelConfig(maxLevel, expUp));
    }

    /**
     * The default for an unknown code is a new record built on each call and is not stored, so a
     * later setProfessionLevelConfig still takes effect.
     */
    public static ProfessionLevelConfig getProfessionLevelConfig(String professionCode) {
        return PROFESSION_LEVEL_CONFIGS.getOrDefault(professionCode.toLowerCase(), new ProfessionLevelConfig(100, 10000));
    }


    /**
     * The map is stored as given, not copied, so later changes the caller makes to it show through
     * getProfessionExpConfig.
     */
    public static void setProfessionExpConfig(String professionCode, Map<String, Object> config) {
        PROFESSION_EXP_CONFIGS.put(professionCode.toLowerCase(), config);
    }

    /**
     * Unknown codes yield an immutable empty map, and writing into that result throws
     * UnsupportedOperationException.
     */
    public static Map<String, Object> getProfessionExpConfig(String professionCode) {
        return PROFESSION_EXP_CONFIGS.getOrDefault(professionCode.toLowerCase(), Collections.emptyMap());
    }

    /**
     * Registering a display name is what makes a profession appear in getRegisteredProfessions; a
     * null display name throws NullPointerException.
     */
    public static void setProfessionDisplayName(String professionCode, String displayName) {
        PROFESSION_DISPLAY_NAMES.put(professionCode.toLowerCase(), displayName);
    }

    /**
     * Falls back to the code exactly as passed, not lower-cased, e.g. an unknown "Mage" returns
     * "Mage".
     */
    public static String getProfessionDisplayName(String professionCode) {
        return PROFESSION_DISPLAY_NAMES.getOrDefault(professionCode.toLowerCase(), professionCode);
    }

    /**
     * Read-only live view keyed by lower-cased code: later registrations appear in it, but callers
     * cannot modify it.
     */
    public static Map<String, String> getRegisteredProfessions() {
        return Collections.unmodifiableMap(PROFESSION_DISPLAY_NAMES);
    }

    public static void setProfessionBaseStats(String professionCode, Map<String, Integer> stats) {
        PROFESSION_BASE_STATS.put(professionCode.toLowerCase(), stats);
    }

    /**
     * Returns the stored map itself or, for an unknown code, an immutable empty map.
     */
    public static Map<String, Integer> getProfessionBaseStats(String professionCode) {
        return PROFESSION_BASE_STATS.getOrDefault(professionCode.toLowerCase(), Collections.emptyMap());
    }

    public static void setProfessionStatsRandom(String professionCode, String statsRandom) {
        PROFESSION_STATS_RANDOM.put(professionCode.toLowerCase(), statsRandom);
    }

    public static String getProfessionStatsRandom(String professionCode) {
        return PROFESSION_STATS_RANDOM.getOrDefault(professionCode.toLowerCase(), "0");
    }

    /**
     * Replaces any session already cached for the same player, including one for a different
     * identity.
     */
    public static void cacheSession(ActiveIdentitySession session) {
        ACTIVE_SESSIONS.put(session.playerUuid(), session);
    }

    public static void removeSession(UUID playerUuid) {
        ACTIVE_SESSIONS.remove(playerUuid);
    }

    public static Optional<ActiveIdentitySession> getSession(UUID playerUuid) {
        return Optional.ofNullable(ACTIVE_SESSIONS.get(playerUuid));
    }

    /**
     * Aktualizuje statystyki w sesji tożsamości, pozostawiając resztę sesji nietkniętą.
     *
     * @param playerUuid UUID gracza, którego statystyki mają zostać zaktualizowane
     * @param newStats Nowe statystyki do zastosowania
     */
    public static void updateStats(UUID playerUuid, IdentityStats newStats) {
        // computeIfPresent runs atomically per key, so concurrent updates to different fields of
        // one player's session are applied in turn and none is lost; an absent session stays
        // absent.
        ACTIVE_SESSIONS.computeIfPresent(playerUuid, (uuid, oldSession) ->
                new ActiveIdentitySession(
                        oldSession.playerUuid(),
                        oldSession.identityUuid(),
                        oldSession.identityKey(),
                        oldSession.properties(),
                        newStats, // Tylko tutaj zmieniamy
                        oldSession.currentHealth(),
                        oldSession.currentEnergy(),
                        oldSession.currentFood()
                )
        );
    }

    /**
     * Aktualizuje właściwości w pamięci RAM.
     *
     * @param playerUuid UUID gracza
     * @param newProperties Nowe właściwości
     */
    public static void updateProperties(UUID playerUuid, IdentityProperties newProperties) {
        // Same copy-and-replace pattern as updateStats, changing only properties; no effect if the
        // player has no session.
        ACTIVE_SESSIONS.computeIfPresent(playerUuid, (uuid, oldSession) ->
                new ActiveIdentitySession(
                        oldSession.playerUuid(),
                        oldSession.identityUuid(),
                        oldSession.identityKey(),
                        newProperties, // Tylko tutaj zmieniamy
                        oldSession.stats(),
                        oldSession.currentHealth(),
                        oldSession.currentEnergy(),
                        oldSession.currentFood()
                )
        );
    }

    /**
     * Aktualizuje aktualne zdrowie.
     *
     * @param playerUuid UUID gracza
     * @param health Nowa wartość zdrowia
     */
    public static void updateHealth(UUID playerUuid, double health) {
        // The value is stored as given, with no clamping against the health stat.
        ACTIVE_SESSIONS.computeIfPresent(playerUuid, (uuid, oldSession) ->
                new ActiveIdentitySession(
                        oldSession.playerUuid(),
                        oldSession.identityUuid(),
                        oldSession.identityKey(),
                        oldSession.properties(),
                        oldSession.stats(),
                        health,
                        oldSession.currentEnergy(),
                        oldSession.currentFood()
                )
        );
    }

    /**
     * Aktualizuje aktualną energię.
     *
     * @param playerUuid UUID gracza
     * @param energy Nowa wartość energii
     */
    public static void updateEnergy(UUID playerUuid, double energy) {
        // Replaces only currentEnergy; like the other updates, it is a no-op without a cached
        // session.
        ACTIVE_SESSIONS.computeIfPresent(playerUuid, (uuid, oldSession) ->
                new ActiveIdentitySession(
                        oldSession.playerUuid(),
                        oldSession.identityUuid(),
                        oldSession.identityKey(),
                        oldSession.properties(),
                        oldSession.stats(),
                        oldSession.currentHealth(),
                        energy,
                        oldSession.currentFood()
                )
        );
    }

    /**
     * Aktualizuje aktualny poziom jedzenia.
     *
     * @param playerUuid UUID gracza
     * @param food Nowa wartość jedzenia
     */
    public static void updateFood(UUID playerUuid, double food) {
        ACTIVE_SESSIONS.computeIfPresent(playerUuid, (uuid, oldSession) ->
                new ActiveIdentitySession(
                        oldSession.playerUuid(),
                        oldSession.identityUuid(),
                        oldSession.identityKey(),
                        oldSession.properties(),
                        oldSession.stats(),
                        oldSession.currentHealth(),
                        oldSession.currentEnergy(),
                        food
                )
        );
    }

    /**
     * Wyszukuje aktywną sesję dla danej tożsamości.
     *
     * @param identityUuid UUID tożsamości
     * @return Optional zawierające sesję, jeśli istnieje
     */
    public static Optional<ActiveIdentitySession> getSessionByIdentity(UUID identityUuid) {
        // Linear scan of all sessions; if several players hold the same identity, which session is
        // returned is unspecified.
        return ACTIVE_SESSIONS.values().stream()
                .filter(session -> session.identityUuid().equals(identityUuid))
                .findFirst();
    }

    /**
     * Czyści wszystkie aktywne sesje.
     */
    public static void clear() {
        // Clears sessions only; profession settings in the other maps are kept.
        ACTIVE_SESSIONS.clear();
    }
}
