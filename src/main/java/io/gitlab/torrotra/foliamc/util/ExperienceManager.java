/*
 * Turns player actions into profession EXP and applies the resulting level-ups to the player's
 * active identity. Each public awardExp overload looks up the player's session, fetches the EXP
 * config for the identity's profession and picks a config value by action. That value is then
 * narrowed by amount range or by target type, or used as it stands. processExpReward turns the
 * chosen value into a number through calculateDynamicExp and passes only positive results to
 * calculateExpAndLevel. That method rolls EXP over into levels and stat points, queues level-up
 * messages, and writes a new properties snapshot to both the identity manager and the provider.
 */
package io.gitlab.torrotra.foliamc.util;

import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.MCIdentityPlugin;

import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

public class ExperienceManager {

    private final MCIdentityPlugin plugin;
    /**
     * Shared across calls; it is used only to roll "min~max" EXP values.
     */
    private final Random random = new Random();

    public ExperienceManager(MCIdentityPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Awards EXP based on an action and an amount, matched against fixed or range keys (e.g. "0.5", "0.0~0.1", "0.0-0.1").
     */
    public void awardExp(Player player, String action, double amount) {
        Optional<ActiveIdentitySession> optSession = MCIdentityManager.getSession(player.getUniqueId());
        if (optSession.isEmpty()) return;

        ActiveIdentitySession session = optSession.get();
        String profession = session.identityKey().getProfessionCode();

        Map<String, Object> professionExp = MCIdentityManager.getProfessionExpConfig(profession);
        // An action absent from the profession's config gives null, and nothing is awarded.
        Object configEntry = professionExp.get(action);

        if (configEntry instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> actionMap = (Map<String, Object>) configEntry;
            
            // Keys are tested in the map's iteration order and only the first match pays out, so
            // with overlapping keys such as 0.0~0.5 and 0.4~1.0, an amount of 0.45 goes to
            // whichever comes first.
            for (Map.Entry<String, Object> entry : actionMap.entrySet()) {
                String key = entry.getKey();
                if (isAmountInRange(amount, key)) {
                    processExpReward(player, session, entry.getValue().toString());
                    return;
                }
            }
        } else if (configEntry != null) {
            // A plain value applies regardless of the amount
            processExpReward(player, session, configEntry.toString());
        }
    }

    /**
     * Awards EXP based on an action and a target type (e.g. mob).
     */
    public void awardExp(Player player, String action, String targetType) {
        Optional<ActiveIdentitySession> optSession = MCIdentityManager.getSession(player.getUniqueId());
        if (optSession.isEmpty()) return;

        ActiveIdentitySession session = optSession.get();
        String profession = session.identityKey().getProfessionCode();

        Map<String, Object> professionExp = MCIdentityManager.getProfessionExpConfig(profession);
        Object configEntry = professionExp.get(action);

        if (configEntry instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> actionMap = (Map<String, Object>) configEntry;
            // The target type is lower-cased before lookup, so config keys must be lower case to
            // match; an unlisted target awards nothing.
            Object expVal = actionMap.get(targetType.toLowerCase());
            if (expVal != null) {
                processExpReward(player, session, expVal.toString());
            }
        } else if (configEntry != null) {
            processExpReward(player, session, configEntry.toString());
        }
    }

    /**
     * Range bounds are inclusive, so "0.0~0.1" matches 0.1. When a key holds both delimiters, "~"
     * is used. A key that splits into anything other than two parts, or a part that isn't a
     * number, never matches.
     */
    private boolean isAmountInRange(double amount, String rangeKey) {
        try {
            if (rangeKey.contains("~") || rangeKey.contains("-")) {
                String delimiter = rangeKey.contains("~") ? "~" : "-";
                String[] parts = rangeKey.split(delimiter);
                if (parts.length == 2) {
                    double min = Double.parseDouble(parts[0].trim());
                    double max = Double.parseDouble(parts[1].trim());
                    return amount >= min && amount <= max;
                }
            } else {
                // This is exact double equality, so "0.5" matches only an amount that compares
                // equal to 0.5.
                double val = Double.parseDouble(rangeKey.trim());
                return amount == val;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    /**
     * Zero or negative results award nothing, including the 0 returned for unparseable values.
     */
    private void processExpReward(Player player, ActiveIdentitySession session, String expConfigValue) {
        int expGained = calculateDynamicExp(expConfigValue);
        if (expGained > 0) {
            calculateExpAndLevel(player, session, expGained);
        }
    }

    /**
     * Awards EXP to the player based on the identity's profession and the given action.
     */
    public void awardExp(Player player, String actionType) {
        Optional<ActiveIdentitySession> optSession = MCIdentityManager.getSession(player.getUniqueId());
        if (optSession.isEmpty()) {
            return;
        }

        ActiveIdentitySession session = optSession.get();
        String profession = session.identityKey().getProfessionCode();

        Map<String, Object> professionExp = MCIdentityManager.getProfessionExpConfig(profession);
        Object expConfigValue = professionExp.get(actionType);

        // This overload handles only plain values; action entries keyed by range or by target are
        // left to the other overloads.
        if (expConfigValue == null || expConfigValue instanceof Map) {
            return;
        }

        processExpReward(player, session, expConfigValue.toString());
    }

    /**
     * A "min~max" value rolls uniformly with both bounds inclusive: "5~10" gives nextInt(6)+5, so
     * 5 to 10. Reversed bounds or a range without exactly two parts return 0 silently, while a
     * non-numeric part logs a warning and returns 0.
     */
    private int calculateDynamicExp(String expConfigValue) {
        try {
            if (expConfigValue.contains("~")) {
                String[] parts = expConfigValue.split("~");
                if (parts.length == 2) {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    if (min <= max) {
                        return random.nextInt((max - min) + 1) + min;
                    }
                }
                return 0;
            } else {
                return Integer.parseInt(expConfigValue.trim());
            }
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid EXP configuration value: " + expConfigValue);
            return 0;
        }
    }

    public void calculateExpAndLevel(Player player, ActiveIdentitySession session, int expGained) {
        // The level config is looked up with the lower-cased profession code, while the EXP config
        // lookups above use the code as stored.
        String profession = session.identityKey().getProfessionCode().toLowerCase();
        MCIdentityManager.ProfessionLevelConfig levelConfig = MCIdentityManager.getProfessionLevelConfig(profession);
        int maxLevel = levelConfig.maxLevel();
        int expUpRequirement = levelConfig.expUp();

        IdentityProperties props = session.properties();
        int currentLevel = props.getLevel();
        int currentExp = props.getExp() + expGained;
        int currentStatPoints = props.getStatPoints();

        // At or above the max level, all gained EXP is discarded and EXP is stored as 0.
        if (currentLevel >= maxLevel) {
            currentExp = 0; // Cap exp at max level
        } else {
            // Loop to handle level ups if current exp exceeds the requirement
            while (currentExp >= expUpRequirement && currentLevel < maxLevel) {
                // With an expUp of 100, level 3 and total EXP 220, the loop runs twice, 220 to 120
                // to 20, ending at level 5 provided maxLevel is at least 5.
                currentExp -= expUpRequirement;
                currentLevel++;
                // Each level gained adds 100 stat points.
                currentStatPoints += 100;

                // Send level-up message
                int finalLevel = currentLevel;
                // One task is queued on the player's own scheduler per level gained. The task runs
                // later, so it rechecks that the plugin is still enabled and the player still
                // online before sending.
                player.getScheduler().run(this.plugin, task -> {
                    if (plugin.isEnabled() && player.isOnline()) {
                       player.sendMessage(MiniMessage.miniMessage().deserialize("<green>Level Up! You are now level " + finalLevel + "!</green>"));
                    }
                }, null);
            }
            
            // Reaching maxLevel inside the loop drops any leftover EXP. With expUp 100 and
            // maxLevel 4, level 3 with 220 EXP ends at level 4 with 0 EXP rather than 120.
            if (currentLevel >= maxLevel) {
                currentExp = 0;
            }
        }

        final int finalLevel = currentLevel;
        final int finalExp = currentExp;
        final int finalStatPoints = currentStatPoints;
        
        // Only level, EXP and stat points change; head text and model delegate to the previous
        // properties object.
        IdentityProperties newProps = new IdentityProperties() {
            @Override
            public int getLevel() { return finalLevel; }
            @Override
            public int getExp() { return finalExp; }
            @Override
            public int getStatPoints() { return finalStatPoints; }
            @Override
            public String getHeadText() { return props.getHeadText(); }
            @Override
            public String getModel() { return props.getModel(); }
        };

        // Both stores receive the same snapshot, the manager keyed by player UUID and the provider
        // keyed by identity UUID.
        MCIdentityManager.updateProperties(player.getUniqueId(), newProps);
        MCIdentityProvider.instance.updateProperties(session.identityUuid(), newProps);
    }
}
