/*
 * Carries a pending key equip to Bukkit listeners: the player, the identity's UUID and the key
 * item, with a cancelled flag they can set before the equip goes ahead.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a player puts on an identity key. Cancelling it keeps the identity off.
 */
public class IdentityEquipEvent extends Event implements Cancellable {
    /**
     * One list for every instance; Bukkit finds it through the static getHandlerList, so
     * getHandlers must return this same field.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final UUID identityUuid;
    private final ItemStack key;
    /**
     * Starts false, so the equip proceeds unless a listener cancels it.
     */
    private boolean cancelled;

    public IdentityEquipEvent(Player player, UUID identityUuid, ItemStack key) {
        this.player = player;
        this.identityUuid = identityUuid;
        this.key = key;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getIdentityUuid() {
        return identityUuid;
    }

    public ItemStack getKey() {
        return key;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
