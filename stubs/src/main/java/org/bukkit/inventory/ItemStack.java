// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** An emptied stack (amount 0) reads as air, as on a real server. */
    public Material getType() {
        return amount <= 0 ? Material.AIR : type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return getType() != Material.AIR && meta != null;
    }

    /** A copy; changes reach the item only through setItemMeta. Air has none. */
    public ItemMeta getItemMeta() {
        if (getType() == Material.AIR) return null;
        return meta != null ? meta.clone() : StandInItemMeta.of(getType());
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).clone();
        // Always true here; the real method returns false when the meta does not suit the
        // material.
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        StandInItemMeta mine = meta != null ? meta : new StandInItemMeta();
        StandInItemMeta theirs = other.meta != null ? other.meta : new StandInItemMeta();
        return getType() == other.getType() && Objects.equals(mine, theirs);
    }

    public int getMaxStackSize() {
        // Fixed at 64 for every material here, where the real stack gives the material's own
        // limit, such as 1 for tools.
        return 64;
    }

    public byte[] serializeAsBytes() {
        return StandInItemMeta.serialize(type, amount, meta);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return StandInItemMeta.deserialize(bytes);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return getType() + " x" + amount + (meta != null ? " " + meta : "");
    }
}
