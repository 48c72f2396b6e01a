package io.gitlab.torrotra.api.model;

/**
 * An ability of the catalog, stored by its system code.
 */
public interface Ability {
    String getSystemCode();
    String getDisplayName();
    AbilityType getAbilityType();
    boolean isGlobal();
}
