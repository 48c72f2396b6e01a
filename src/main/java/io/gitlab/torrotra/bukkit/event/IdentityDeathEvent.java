package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player dies wearing an identity. With drop left true the worn key is dropped at the
 * death spot; a listener sets it false to keep the identity worn.
 */
public class IdentityDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final UUID identityUuid;
    private final ItemStack key;
    private boolean drop = true;

    public IdentityDeathEvent(Player player, UUID identityUuid, ItemStack key) {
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

    public boolean isDrop() {
        return drop;
    }

    public void setDrop(boolean drop) {
        this.drop = drop;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
