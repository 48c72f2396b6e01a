/*
 * Declares the identity calls other plugins and extensions use: reads of an identity's key,
 * properties, stats and slot maps and of a player's active identity, plus logging an action and
 * changing properties or a single stat. Every method answers with a CompletableFuture rather than
 * blocking, and each one appears with the same signature in IMCIdentityDB.
 */
package io.gitlab.torrotra.api;

import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Identity storage as other plugins and extensions see it.
 */
public interface IdentityProvider {
    CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid);
    CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid);
    CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid);
    CompletableFuture<Integer> getStat(UUID identityUuid, String statKey);
    CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid);
    CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid);
    /**
     * The one read keyed by a player's UUID; the other calls take an identity's UUID.
     */
    CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid);
    CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType);
    CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties);
    CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount);
}
