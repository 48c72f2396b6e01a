package io.gitlab.torrotra.foliamc.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Turns an item into a Base64 string and back, through Paper's byte serialization. The worn key
 * is stored in the session this way.
 */
public final class ItemStackSerializer {

    private ItemStackSerializer() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static String serialize(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    public static ItemStack deserialize(String base64) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(base64));
    }
}
