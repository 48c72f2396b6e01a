// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit;

public enum Material {
    AIR,
    PAPER,
    FLINT,
    PLAYER_HEAD,
    BLACK_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE
}
