/*
 * Implements the identity provider by delegating each call to an injected asynchronous database
 * and keeping MCIdentityManager's in-memory sessions in step with database writes. Profession,
 * ability, rune and stat codes are lower-cased before reaching the database. setActiveIdentity,
 * updateProperties, updateStats and addStat first complete the database write and only then
 * refresh the cache, either by loading a whole session through loadSessionToRam or by patching any
 * session that holds the identity. Construction publishes the object as the static instance.
 */
package io.gitlab.torrotra.common;

import io.gitlab.torrotra.api.IdentityProvider;
import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class MCIdentityProvider implements IdentityProvider {

    /**
     * Set by each constructor call, so the most recently created provider is the one reachable
     * statically.
     */
    public static MCIdentityProvider instance;

    /**
     * True once a provider has been constructed, since the constructor rejects a null database.
     */
    public static boolean hasDatabase(){
        return instance != null && instance.database != null;
    }

    private final IMCIdentityDB database;

    /**
     * Throws NullPointerException for a null database before instance is assigned, so a failed
     * construction leaves the previous instance in place.
     */
    public MCIdentityProvider(IMCIdentityDB db) {
        this.database = Objects.requireNonNull(db, "Database cannot be null");
        instance = this;
    }

    public CompletableFuture<Void> initializeSchema() {
        return database.initializeSchema();
    }

    /**
     * Lower-casing matches the keys MCIdentityManager uses, so the same code works for both; a
     * null code throws NullPointerException.
     */
    public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
        return database.createProfession(systemCode.toLowerCase(), displayName);
    }

    public CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean isGlobal) {
        return database.createAbility(systemCode.toLowerCase(), displayName, type, isGlobal);
    }

    public CompletableFuture<Collection<Profession>> getProfessions() {
        return database.getProfessions();
    }

    public CompletableFuture<Collection<Ability>> getAbilities() {
        return database.getAbilities();
    }

    public CompletableFuture<Collection<Rune>> getRunes() {
        return database.getRunes();
    }

    public CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats) {
        return database.createIdentity(key, properties, stats);
    }

    @Override
    public CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid) {
        return database.getIdentityKey(uuid);
    }

    @Override
    public CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid) {
        return database.getProperties(identityUuid);
    }

    @Override
    public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
        return database.getStats(identityUuid);
    }

    @Override
    public CompletableFuture<Integer> getStat(UUID identityUuid, String statKey) {
        // Standaryzacja: klucze statystyk zawsze do małych liter
        return database.getStat(identityUuid, statKey.toLowerCase());
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid) {
        return database.getEquippedAbilities(identityUuid);
    }

    public CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode) {
        // A null ability code is passed through unchanged; any other code is lower-cased.
        return database.setEquippedAbility(identityUuid, slot, abilityCode != null ? abilityCode.toLowerCase() : null);
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
        return database.getRunes(identityUuid);
    }

    public CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode) {
        // Same null handling as setEquippedAbility: null passes through, other codes are
        // lower-cased.
        return database.setRune(identityUuid, slot, runeCode != null ? runeCode.toLowerCase() : null);
    }

    @Override
    public CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid) {
        return database.getActiveIdentity(playerUuid);
    }

    public CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid) {
        return database.getSession(playerUuid);
    }


    public CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey) {
        // The RAM step runs only after the database write succeeds; if that write fails, the
        // returned future fails and the cached session is untouched.
        return database.setActiveIdentity(playerUuid, identityUuid, contentKey).thenCompose(v -> {
            // A null identity removes the player's cached session.
            if (identityUuid == null) {
                MCIdentityManager.removeSession(playerUuid);
                return CompletableFuture.completedFuture(null);
            } else {
                // The returned future completes only after the session has been loaded or skipped.
                return loadSessionToRam(playerUuid, identityUuid);
            }
        });
    }

    @Override
    public CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType) {
        return database.logAction(playerUuid, identityUuid, actionType);
    }

    @Override
    public CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties) {
        // thenAccept runs only on a successful write; only the first session found for the
        // identity is patched, and it keeps its health, energy and food.
        return database.updateProperties(identityUuid, properties).thenAccept(v -> {
            // odśwież RAM, jeśli to aktywna sesja
            MCIdentityManager.getSessionByIdentity(identityUuid).ifPresent(session ->
                    MCIdentityManager.updateProperties(session.playerUuid(), properties)
            );
        });
    }

    public CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats) {
        // Same refresh as updateProperties; current health, energy and food are kept and are not
        // reset to the new stat values.
        return database.updateStats(identityUuid, stats).thenAccept(v -> {
            // odśwież RAM, jeśli to aktywna sesja
            MCIdentityManager.getSessionByIdentity(identityUuid).ifPresent(session ->
                    MCIdentityManager.updateStats(session.playerUuid(), stats)
            );
        });
    }

    /**
     * Ładuje pełną sesję tożsamości do pamięci RAM.
     * Sesja trafia do cache tylko wtedy, gdy klucz, właściwości i statystyki istnieją.
     *
     * @param playerUuid Gracz docelowy
     * @param identityUuid UUID wybranej postaci
     * @return Future bez zawartości
     */
    public CompletableFuture<Void> loadSessionToRam(UUID playerUuid, UUID identityUuid) {
        // Reads key, properties and stats one after another; the first missing piece ends the
        // chain with a normally completed future and no change to the cache, so any session
        // already cached for the player stays.
        return getIdentityKey(identityUuid).thenCompose(optKey -> {
            if (optKey.isEmpty()) return CompletableFuture.completedFuture(null);
            var key = optKey.get();

            return getProperties(identityUuid).thenCompose(optProps -> {
                if (optProps.isEmpty()) return CompletableFuture.completedFuture(null);
                var props = optProps.get();

                return getStats(identityUuid).thenAccept(optStats -> {
                    if (optStats.isPresent()) {
                        var stats = optStats.get();
                        // Current values start at the stat values widened to double, e.g. a health
                        // stat of 20 gives currentHealth 20.0.
                        var session = new ActiveIdentitySession(
                                playerUuid,
                                identityUuid,
                                key,
                                props,
                                stats,
                                stats.getHealth(),
                                stats.getEnergy(),
                                stats.getFood()
                        );
                        // Replaces any session the player had, including one for a different
                        // identity.
                        MCIdentityManager.cacheSession(session);
                    }
                });
            });
        });
    }

    /**
     * The read-back costs one extra database read of all stats; if no stats are found then, the
     * cached session is left as it was.
     */
    @Override
    public CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount) {
        // The stat key is lower-cased, matching getStat, so both use the same key form. The stored
        // stats are read back so an active session keeps in step.
        return database.addStat(identityUuid, statKey.toLowerCase(), amount)
                .thenCompose(v -> getStats(identityUuid))
                .thenAccept(optStats -> optStats.ifPresent(stats ->
                        MCIdentityManager.getSessionByIdentity(identityUuid).ifPresent(session ->
                                MCIdentityManager.updateStats(session.playerUuid(), stats))));
    }

    /**
     * Delegates to the database's shutdown; the cached sessions in MCIdentityManager are not
     * cleared here.
     */
    public void shutdown() {
        if (database != null) database.shutdown();
    }
}
