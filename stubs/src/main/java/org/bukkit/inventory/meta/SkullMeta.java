// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
