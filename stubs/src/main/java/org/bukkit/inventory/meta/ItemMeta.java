// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    Component displayName();

    void displayName(Component displayName);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
