/*
 * Supplies base64 head texture strings for GUI buttons and profession skins from the plugin's YAML
 * configs. The four button getters read a fixed path under gui.buttons in the textures config.
 * When that path is absent they log a warning and return a built-in string, so they never return
 * null. getProfessionDefaults gathers the values stored directly under the profession's section of
 * the skins config.
 */
package io.gitlab.torrotra.foliamc.util;

import io.gitlab.torrotra.foliamc.MCIdentityPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;

public final class HeadTexture {

    /**
     * Throwing here blocks instantiation even through reflection; every member is static.
     */
    private HeadTexture() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static String getRuneGui(MCIdentityPlugin plugin) {
        String base64 = plugin.getTexturesConfig().getString("gui.buttons.rune");
        // Only a missing key triggers the fallback, and the warning is logged on every such call
        // rather than once.
        if (base64 == null) {
            plugin.getLogger().log(Level.WARNING, "Rune GUI texture missing in textures.yml! Using fallback.");
            base64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjVmZmRmYmQ0OTBmYzczMTBkNjFhMWM0YzM1YTRlMGNkMmY5ZmNjYzEyMzljNmE0YmNkN2RlYzA1ZTI1ZWE2NyJ9fX0=";
        }
        return base64;
    }

    public static String getAbilityGui(MCIdentityPlugin plugin) {
        String base64 = plugin.getTexturesConfig().getString("gui.buttons.ability");
        if (base64 == null) {
            plugin.getLogger().log(Level.WARNING, "Ability GUI texture missing in textures.yml! Using fallback.");
            base64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjJlNTE2ZmNhNWQ0MDMyYjI3MWUyMGYyNDQ2ZTAzMzdjMmMxZWE2M2U5MzkwYTgxNTdlMjVkMjExYjRiOGY5NiJ9fX0=";
        }
        return base64;
    }

    public static String getBackButton(MCIdentityPlugin plugin) {
        String base64 = plugin.getTexturesConfig().getString("gui.buttons.back");
        if (base64 == null) {
            plugin.getLogger().log(Level.WARNING, "Back button texture missing in textures.yml! Using fallback.");
            base64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGNlYzgwN2RjYzE0MzYzMzRmZDRkYzlhYjM0OTM0MmY2YzUyYzllN2IyYmYzNDY3MTJkYjcyYTBkNmQ3YTQifX19";
        }
        return base64;
    }

    public static String getUnidentified(MCIdentityPlugin plugin) {
        String base64 = plugin.getTexturesConfig().getString("gui.buttons.unidentified");
        if (base64 == null) {
            plugin.getLogger().log(Level.WARNING, "Unidentified texture missing in textures.yml! Using fallback.");
            base64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWQ5Y2M1OGFkMjVhMWFiMTZkMzZiYjVkNmQ0OTNjOGY1ODk4YzJiZjMwMmI2NGUzMjU5MjFjNDFjMzU4NjcifX19";
        }
        return base64;
    }

    public static List<String> getProfessionDefaults(MCIdentityPlugin plugin, String profession) {
        // The section is looked up under the lower-cased profession, so skin config section names
        // must be lower case to be found.
        ConfigurationSection section = plugin.getSkinsConfig().getConfigurationSection(profession.toLowerCase());
        if (section == null) {
            plugin.getLogger().log(Level.WARNING, "No skins found for profession: " + profession);
            // An unknown profession yields an immutable empty list, while a found section yields a
            // new mutable ArrayList.
            return Collections.emptyList();
        }

        List<String> textures = new ArrayList<>();
        // getKeys(false) lists only direct children, so nested keys are left out. Textures keep
        // the section's key order, and null values are skipped.
        for (String key : section.getKeys(false)) {
            String texture = section.getString(key);
            if (texture != null) {
                textures.add(texture);
            }
        }
        return textures;
    }
}
