package io.gitlab.torrotra.api.model;

/**
 * A rune of the catalog, stored by its system code.
 */
public interface Rune {
    String getSystemCode();
    String getDisplayName();
}
