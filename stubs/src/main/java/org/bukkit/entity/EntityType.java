// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ITEM,
    ZOMBIE,
    SKELETON,
    CREEPER,
    SPIDER
}
