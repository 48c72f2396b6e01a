// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key.toLowerCase(Locale.ROOT);
    }

    /**
     * Without a colon this throws. Bukkit reads such text as a minecraft key and gives null for
     * invalid text.
     */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        return new NamespacedKey(string.substring(0, colon), string.substring(colon + 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
