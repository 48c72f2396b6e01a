package io.gitlab.torrotra.api.model;

/**
 * Stored by constant name; the PostgreSQL schema names the same constants in ability_type_enum.
 */
public enum AbilityType {
    ACTIVE,
    PASSIVE
}
