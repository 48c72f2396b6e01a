package io.gitlab.torrotra.api.model;

/**
 * Logged actions; the PostgreSQL schema names the same constants in action_type_enum.
 */
public enum ActionType {
    EQUIP,
    UNEQUIP,
    DEATH_DROP,
    ADMIN_REMOVE
}
