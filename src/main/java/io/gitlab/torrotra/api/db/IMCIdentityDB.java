/*
 * Declares the calls a storage backend answers: schema setup, the profession, ability and rune
 * catalogs, identities with their properties, stats and slot maps, the player session and the
 * action log. Every call but shutdown returns a CompletableFuture. The provider test calls
 * initializeSchema before anything else and shutdown last, and it creates a profession before an
 * identity names its code.
 */
package io.gitlab.torrotra.api.db;

import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * A database backend of the identity store (SQLite, PostgreSQL or MongoDB).
 */
public interface IMCIdentityDB {
    /**
     * The only call here that returns neither a value nor a future.
     */
    void shutdown();
    CompletableFuture<Void> initializeSchema();
    CompletableFuture<Void> createProfession(String systemCode, String displayName);
    CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean isGlobal);
    CompletableFuture<Collection<Profession>> getProfessions();
    CompletableFuture<Collection<Ability>> getAbilities();
    /**
     * Runes can only be read through this interface; none of its calls creates one.
     */
    CompletableFuture<Collection<Rune>> getRunes();
    CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats);
    CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid);
    CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid);
    CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid);
    /**
     * Answers a plain Integer, not an Optional; the test reads 0 for an unknown key or identity.
     */
    CompletableFuture<Integer> getStat(UUID identityUuid, String statKey);
    CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid);
    /**
     * Slot maps are keyed by slot number, and the test clears a slot by passing a null code.
     */
    CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode);
    CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid);
    CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode);
    CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid);
    /**
     * Unlike getActiveIdentity, answers the whole session, content key included.
     */
    CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid);
    CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey);
    CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType);
    CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties);
    /**
     * Writes every stat at once, while addStat changes one stat by key.
     */
    CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats);
    CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount);
}
