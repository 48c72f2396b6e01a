package io.gitlab.torrotra.api.model;

import java.util.UUID;

/**
 * The identity's UUID and the code of its profession.
 */
public interface IdentityKey {
    UUID getUniqueId();
    String getProfessionCode();
}
