// Stand-in for the Paper/Folia server (stubs/): the host side behind the API stand-in, no game logic.
package standin;

import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A chest-like inventory, or a player's 36 slots (0-8 the hotbar). Slots hold the stacks
 * themselves, so changing a stack got from a slot changes the slot, as on a real server.
 */
public class StandInInventory implements PlayerInventory {
    private final ItemStack[] slots;
    private final Component title;
    private int heldSlot;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(items[i])) {
                    int moved = Math.min(remaining, present.getMaxStackSize() - present.getAmount());
                    present.setAmount(present.getAmount() + Math.max(0, moved));
                    remaining -= Math.max(0, moved);
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = items[i].clone();
                    placed.setAmount(Math.min(remaining, placed.getMaxStackSize()));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The held stack itself, or an air stack put in the slot when it is empty. */
    @Override
    public ItemStack getItemInMainHand() {
        if (getItem(heldSlot) == null) {
            slots[heldSlot] = new ItemStack(Material.AIR, 0);
        }
        return slots[heldSlot];
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        this.heldSlot = slot;
    }

    /** A view of a top inventory over the player's own; raw slots count the top one first. */
    public static final class View implements InventoryView {
        private final StandInInventory top;
        private final StandInPlayer player;

        public View(StandInInventory top, StandInPlayer player) {
            this.top = top;
            this.player = player;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return player.getInventory();
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }

        @Override
        public Component title() {
            return top.getTitle();
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot < top.getSize() ? top.getItem(slot) : player.getInventory().getItem(bottomSlot(slot));
        }

        @Override
        public void setItem(int slot, ItemStack item) {
            if (slot < top.getSize()) {
                top.setItem(slot, item);
            } else {
                player.getInventory().setItem(bottomSlot(slot), item);
            }
        }

        /** Below the top inventory come the player's slots 9-35, then the hotbar 0-8. */
        private int bottomSlot(int rawSlot) {
            int index = rawSlot - top.getSize();
            return index < 27 ? index + 9 : index - 27;
        }
    }
}
