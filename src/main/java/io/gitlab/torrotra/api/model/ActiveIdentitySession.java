/*
 * Immutable in-memory session pairing a player's chosen identity, its key, properties and stats
 * with current health, energy and food.
 */
package io.gitlab.torrotra.api.model;

import java.util.UUID;

public record ActiveIdentitySession(
        UUID playerUuid,
        UUID identityUuid,
        IdentityKey identityKey,
        IdentityProperties properties,
        IdentityStats stats,
        double currentHealth,
        double currentEnergy,
        double currentFood
) {}
