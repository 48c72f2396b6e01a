/*
 * Carries a pending unequip to Bukkit listeners: the player and the worn identity's UUID, with no
 * key item, plus a cancelled flag they can set.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a player takes off the worn identity. Cancelling it keeps the identity on.
 */
public class IdentityUnequipEvent extends Event implements Cancellable {
    /**
     * Shared by every instance and returned by both getHandlers and getHandlerList, as Bukkit's
     * handler lookup expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final UUID identityUuid;
    /**
     * False until a listener cancels.
     */
    private boolean cancelled;

    public IdentityUnequipEvent(Player player, UUID identityUuid) {
        this.player = player;
        this.identityUuid = identityUuid;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getIdentityUuid() {
        return identityUuid;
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
