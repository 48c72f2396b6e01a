// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class EntityRegainHealthEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Entity entity;
    /**
     * Final here with no setter, unlike Bukkit, where setAmount changes the health regained.
     */
    private final double amount;
    private final RegainReason regainReason;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
        this.entity = entity;
        this.amount = amount;
        this.regainReason = regainReason;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getAmount() {
        return amount;
    }

    public RegainReason getRegainReason() {
        return regainReason;
    }

    /**
     * Bukkit lists many more reasons; only these three exist here.
     */
    public enum RegainReason {
        REGEN,
        SATIATED,
        MAGIC
    }
}
