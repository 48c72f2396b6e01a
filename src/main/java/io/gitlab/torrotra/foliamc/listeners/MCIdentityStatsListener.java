/*
 * Replaces vanilla health and food with the identity session's pools while a player has an active
 * session: damage is taken from session health first, natural regeneration is cancelled, and food
 * changes go into session food. A repeating async task every 500 ms shows the percentages on the
 * action bar, then on each player's own scheduler mirrors them onto the vanilla bars and
 * regenerates 1% of max health at most every 1.5 s while food is at least 10% of max, paying 10
 * food per full percent healed. Two per-player maps hold that regeneration state. The task starts
 * in the constructor and is stopped by cancelTasks.
 */
package io.gitlab.torrotra.foliamc.listeners;

import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.foliamc.MCIdentityPlugin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;

public class MCIdentityStatsListener implements Listener {
    private final MCIdentityPlugin plugin;
    private ScheduledTask visualTask;
    /**
     * Healed fraction of max health not yet paid for in food, carried between regeneration steps.
     */
    private final Map<UUID, Double> accumulatedRegenPercent = new ConcurrentHashMap<>();
    /**
     * Wall-clock millis of each player's last heal, used to space heals at least 1500 ms apart.
     */
    private final Map<UUID, Long> lastRegenTime = new ConcurrentHashMap<>();

    public MCIdentityStatsListener(MCIdentityPlugin plugin) {
        this.plugin = plugin;
        // The task starts as soon as the listener is built, before it is registered for events.
        startVisualTask();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        Optional<ActiveIdentitySession> optSession = MCIdentityManager.getSession(player.getUniqueId());
        if (optSession.isEmpty())
            return;

        ActiveIdentitySession session = optSession.get();
        // Final damage is after armour and other modifiers, so the pool is charged what vanilla
        // health would have lost.
        double damage = event.getFinalDamage();
        double currentHealth = session.currentHealth();

        // The identity health pool absorbs damage first; only the overflow reaches vanilla health
        if (currentHealth >= damage) {
            // E.g. 10 session health and 4 damage leave 6, and vanilla takes nothing.
            MCIdentityManager.updateHealth(player.getUniqueId(), currentHealth - damage);
            event.setDamage(0);
        } else {
            // E.g. 5 session health and 8 final damage leave a remainder of 3; with raw damage 10
            // the event becomes 10 × 3 / 8 = 3.75, so about 3 reaches vanilla health.
            double remainder = damage - currentHealth;
            MCIdentityManager.updateHealth(player.getUniqueId(), 0);
            // setDamage takes the damage before armour and other modifiers, so it is scaled by the
            // overflow's share of the final damage rather than set to the overflow itself.
            event.setDamage(event.getDamage() * remainder / damage);
        }

        // Experience uses the full final damage whether the pool absorbed it or not.
        plugin.getExperienceManager().awardExp(player, "receive_damage", damage);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        if (MCIdentityManager.getSession(player.getUniqueId()).isEmpty())
            return;

        EntityRegainHealthEvent.RegainReason reason = event.getRegainReason();
        // Only natural regeneration is blocked; other reasons such as potions or magic still heal
        // vanilla health.
        if (reason == EntityRegainHealthEvent.RegainReason.SATIATED ||
                reason == EntityRegainHealthEvent.RegainReason.REGEN) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        MCIdentityManager.getSession(player.getUniqueId()).ifPresent(session -> {
            int oldLevel = player.getFoodLevel();
            int newLevel = event.getFoodLevel();
            // The change is measured against the vanilla level, e.g. 18 to 20 adds 2 to session
            // food, clamped to between 0 and the stat maximum.
            int delta = newLevel - oldLevel;

            double maxFood = session.stats().getFood();
            double currentFood = session.currentFood();
            double updatedFood = Math.max(0, Math.min(maxFood, currentFood + delta));

            MCIdentityManager.updateFood(player.getUniqueId(), updatedFood);

            // Cancelling keeps the vanilla level unchanged; the visual task later sets it from
            // session food.
            event.setCancelled(true);
        });
    }

    private void calculateExpAndLevel(Player player, ActiveIdentitySession session, int expGained) {
        plugin.getExperienceManager().calculateExpAndLevel(player, session, expGained);
    }

    private void startVisualTask() {
        // Runs every 500 ms after a 500 ms delay and cancels itself once the plugin is disabled;
        // it only reads sessions and sends action bars, leaving entity changes to the player's
        // scheduler.
        visualTask = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, task -> {
            if (!plugin.isEnabled()) {
                task.cancel();
                return;
            }

            for (Player player : Bukkit.getOnlinePlayers()) {
                MCIdentityManager.getSession(player.getUniqueId()).ifPresent(session -> {
                    updateVisuals(player, session);
                });
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    public void cancelTasks() {
        if (visualTask != null) {
            visualTask.cancel();
        }
    }

    private void updateVisuals(Player player, ActiveIdentitySession session) {
        // E.g. 30 of 60 health shows as 50%.
        double hpPercent = (session.currentHealth() / session.stats().getHealth()) * 100;
        double energyPercent = (session.currentEnergy() / session.stats().getEnergy()) * 100;

        double maxFood = session.stats().getFood();
        double currentFood = session.currentFood();
        double foodPercent = (currentFood / maxFood) * 100;

        String actionBarMsg = String.format("<red>HP: %.0f%%</red> | <gold>Food: %.0f%%</gold> | <blue>Energy: %.0f%%</blue>",
                hpPercent, foodPercent, energyPercent);

        player.sendActionBar(MiniMessage.miniMessage().deserialize(actionBarMsg));

        // Mirror identity stats onto the vanilla bars and apply regeneration on the player's region thread
        player.getScheduler().run(plugin, (task) -> {
            if (!plugin.isEnabled() || !player.isOnline() || player.isDead())
                return;

            // With an empty pool vanilla health is left alone so overflow damage can act; the 0.1
            // floor keeps the mirrored value from killing the player.
            if (session.currentHealth() > 0) {
                double vanillaHealth = (hpPercent / 100.0) * 20.0;
                player.setHealth(Math.max(0.1, Math.min(20, vanillaHealth)));
            }

            double vanillaFood = (foodPercent / 100.0) * 20.0;
            // The cast truncates, e.g. 49% gives 9.8, set as 9.
            player.setFoodLevel((int) Math.max(0, Math.min(20, vanillaFood)));

            long currentTime = System.currentTimeMillis();
            long lastRegen = lastRegenTime.getOrDefault(player.getUniqueId(), 0L);

            // The food gate uses food captured before scheduling, e.g. a maximum of 100 needs at
            // least 10.
            if (currentTime - lastRegen >= 1500 && currentFood >= maxFood * 0.1) {
                // Health and food are read again here, so changes since the capture are kept.
                ActiveIdentitySession current = MCIdentityManager.getSession(player.getUniqueId()).orElse(session);
                double maxHealth = session.stats().getHealth();
                double currentHealth = current.currentHealth();

                if (currentHealth < maxHealth) {
                    // E.g. max 200 at 199.5 heals 0.5 rather than 2, so healedPercent is 0.0025
                    // and goes into the accumulator.
                    double healAmount = maxHealth * 0.01;
                    double actualHeal = Math.min(healAmount, maxHealth - currentHealth);
                    double healedPercent = actualHeal / maxHealth;

                    MCIdentityManager.updateHealth(player.getUniqueId(), currentHealth + actualHeal);

                    // Food is consumed for every full percent of health regenerated
                    double accumulated = accumulatedRegenPercent.getOrDefault(player.getUniqueId(), 0.0)
                            + healedPercent;
                    // Fractions are used here, so 0.01 is one percent. Each full percent costs 10
                    // food taken from the current food. Partial heals carry over in the
                    // accumulator.
                    if (accumulated >= 0.01) {
                        // One deduction is enough: the accumulator is below 0.01 beforehand and
                        // each heal adds at most 0.01.
                        MCIdentityManager.updateFood(player.getUniqueId(), Math.max(0, current.currentFood() - 10.0));
                        accumulated -= 0.01;
                    }
                    accumulatedRegenPercent.put(player.getUniqueId(), accumulated);
                    // The timestamp only moves when a heal happens, so a player at full health is
                    // checked again on every run.
                    lastRegenTime.put(player.getUniqueId(), currentTime);
                }
            }
        }, null);
    }
}
