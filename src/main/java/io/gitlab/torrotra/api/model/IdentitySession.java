package io.gitlab.torrotra.api.model;

import java.util.UUID;

/**
 * A stored session: the identity a player wears and the serialized key item as its content.
 */
public interface IdentitySession {
    UUID getPlayerUniqueId();
    UUID getIdentityUniqueId();
    String getContentKey();
}
