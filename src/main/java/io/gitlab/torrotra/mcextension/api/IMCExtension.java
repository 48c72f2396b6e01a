package io.gitlab.torrotra.mcextension.api;

import java.util.concurrent.Executor;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hooks an extension implements for its host plugin. Every method has a default, so
 * implementations override only what they need.
 */
public interface IMCExtension {

    /**
     * Called when the extension is loaded.
     *
     * @param plugin The importing Java Plugin
     * @param executor Executor provided by the importing plugin
     */
    default void onLoad(JavaPlugin plugin, Executor executor) {}

    /**
     * Called when the extension is disabled.
     * 
     * @param plugin The importing Java Plugin
     * @param executor Executor provided by the importing plugin
     */
    default void onDisable(JavaPlugin plugin, Executor executor) {}

    /**
     * Checks if a newer version of the extension exists.
     * 
     * @param url The address to check against
     * @param token The access token
     * @return true if an update is available, false otherwise. Defaults to false.
     */
    default boolean checkUpdate(String url, String token) {
        // The default reports no update without using the url or token.
        return false;
    }

    /**
     * Checks if the license is valid.
     * 
     * @param url The address to check against
     * @param token The license token
     * @return true if valid, false otherwise. Defaults to true.
     */
    default boolean checkLicense(String url, String token) {
        // The default treats every license as valid, without using the url or token.
        return true;
    }
}
