// Stand-in for the Paper/Folia server (stubs/): the host side behind the API stand-in, no game logic.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Item meta with a display name, persistent data and, for heads, a profile. As on a real server,
 * only a PLAYER_HEAD's meta is a SkullMeta.
 */
public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private final DataContainer data = new DataContainer();
    private Profile profile;

    /** A new, empty meta of the kind that the material has. */
    public static StandInItemMeta of(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    /** A head's meta. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public PlayerProfile getPlayerProfile() {
        return profile == null ? null : profile.copy();
    }

    public void setPlayerProfile(PlayerProfile playerProfile) {
        this.profile = playerProfile == null ? null : ((Profile) playerProfile).copy();
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = this instanceof Skull ? new Skull() : new StandInItemMeta();
        copy.displayName = displayName;
        copy.data.values.putAll(data.values);
        copy.profile = profile == null ? null : profile.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && Objects.equals(displayName, other.displayName)
                && data.values.equals(other.data.values) && Objects.equals(profile, other.profile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, data.values, profile);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (displayName != null) {
            text.append('"').append(PlainTextComponentSerializer.plainText().serialize(displayName)).append("\" ");
        }
        text.append(data.values);
        if (profile != null) {
            text.append(" textures=").append(profile.properties.size());
        }
        return text.toString();
    }

    /** Paper's byte form, in the stand-in's own layout: material, amount, name, data, profile. */
    public static byte[] serialize(Material type, int amount, StandInItemMeta meta) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) {
                out.writeUTF(meta.displayName == null ? "" : MiniMessage.miniMessage().serialize(meta.displayName));
                out.writeBoolean(meta.displayName != null);
                out.writeInt(meta.data.values.size());
                for (Map.Entry<NamespacedKey, String> entry : meta.data.values.entrySet()) {
                    out.writeUTF(entry.getKey().toString());
                    out.writeUTF(entry.getValue());
                }
                out.writeBoolean(meta.profile != null);
                if (meta.profile != null) {
                    out.writeUTF(meta.profile.id.toString());
                    out.writeInt(meta.profile.properties.size());
                    for (ProfileProperty property : meta.profile.properties) {
                        out.writeUTF(property.getName());
                        out.writeUTF(property.getValue());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserialize(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                StandInItemMeta meta = of(item.getType());
                String name = in.readUTF();
                if (in.readBoolean()) {
                    meta.displayName = MiniMessage.miniMessage().deserialize(name);
                }
                for (int i = in.readInt(); i > 0; i--) {
                    meta.data.values.put(NamespacedKey.fromString(in.readUTF()), in.readUTF());
                }
                if (in.readBoolean()) {
                    meta.profile = new Profile(UUID.fromString(in.readUTF()));
                    for (int i = in.readInt(); i > 0; i--) {
                        meta.profile.properties.add(new ProfileProperty(in.readUTF(), in.readUTF()));
                    }
                }
                item.setItemMeta(meta);
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
    }

    /** Persistent data; the stand-in holds the STRING type that the project uses. */
    static final class DataContainer implements PersistentDataContainer {
        private final Map<NamespacedKey, String> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // Any value is cast to String, so a non-string type throws ClassCastException and null
            // is stored; Paper keeps every PersistentDataType's value and rejects null with
            // IllegalArgumentException.
            values.put(key, (String) value);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            // A value asked for with a non-string type gives null here, where Paper throws
            // IllegalArgumentException on a type mismatch.
            return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
        }

        @Override
        public Set<NamespacedKey> getKeys() {
            return new LinkedHashSet<>(values.keySet());
        }
    }

    /** A game profile: an id and its properties, one per name. */
    public static final class Profile implements PlayerProfile {
        private final UUID id;
        private final Set<ProfileProperty> properties = new LinkedHashSet<>();

        public Profile(UUID id) {
            this.id = id;
        }

        @Override
        public Set<ProfileProperty> getProperties() {
            return properties;
        }

        @Override
        public void setProperty(ProfileProperty property) {
            properties.removeIf(existing -> existing.getName().equals(property.getName()));
            properties.add(property);
        }

        Profile copy() {
            Profile copy = new Profile(id);
            copy.properties.addAll(properties);
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Profile other && id.equals(other.id) && properties.equals(other.properties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, properties);
        }
    }
}
