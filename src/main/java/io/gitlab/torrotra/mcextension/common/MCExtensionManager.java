/*
 * Scans extensions/ under the plugin's data folder, creating it if absent, and opens each jar in
 * name order with its own class loader. For each IMCExtension that a jar lists for ServiceLoader,
 * it checks the licence against the URL and token configured for that jar and logs any update. It
 * then records the extension and queues its onLoad on the executor. disableAllExtensions later
 * queues onDisable for each recorded extension and forgets them.
 */
package io.gitlab.torrotra.mcextension.common;

import io.gitlab.torrotra.mcextension.api.IMCExtension;
import io.gitlab.torrotra.mcextension.util.manager.LicenseData;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Executor;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the extension jars in the plugin's extensions/ folder. Each jar names its IMCExtension
 * implementations for ServiceLoader; an extension is loaded only when its licence check passes.
 */
public class MCExtensionManager {

    /**
     * Any negative value turns off the limit; 0 loads none.
     */
    private final int maxExtensions;
    private final List<IMCExtension> loadedExtensions = new ArrayList<>();

    /**
     * @param maxExtensions the most extensions that are loaded; -1 means no limit
     */
    public MCExtensionManager(int maxExtensions) {
        this.maxExtensions = maxExtensions;
    }

    public void loadAllExtensions(JavaPlugin plugin, Executor executor) {
        File folder = new File(plugin.getDataFolder(), "extensions");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Sorting fixes the load order, and so which jars fall past the limit, across restarts.
        Arrays.sort(jars);

        for (File jar : jars) {
            // "shop.jar" gives the id "shop", whose settings are read from extensions.shop.url and
            // extensions.shop.token; a missing key comes back null.
            String extensionId = jar.getName().substring(0, jar.getName().length() - ".jar".length());
            LicenseData license = new LicenseData(extensionId,
                    plugin.getConfig().getString("extensions." + extensionId + ".url"),
                    plugin.getConfig().getString("extensions." + extensionId + ".token"));

            URLClassLoader loader;
            try {
                // The plugin's class loader is the parent, so extension classes resolve
                // IMCExtension and the plugin's own types.
                loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, plugin.getClass().getClassLoader());
            } catch (MalformedURLException e) {
                plugin.getLogger().warning("Could not open extension " + jar.getName() + ": " + e.getMessage());
                continue;
            }

            for (IMCExtension extension : ServiceLoader.load(IMCExtension.class, loader)) {
                // Returns rather than continues: once the limit is met, the rest of this jar and
                // every later jar are skipped. With a limit of 2 and three single-extension jars,
                // the third is skipped.
                if (maxExtensions >= 0 && loadedExtensions.size() >= maxExtensions) {
                    plugin.getLogger().warning("Extension limit of " + maxExtensions + " reached, skipping " + extensionId);
                    return;
                }
                if (!extension.checkLicense(license.url(), license.token())) {
                    plugin.getLogger().warning("Invalid license for extension " + license.extensionId() + ", skipping it.");
                    continue;
                }
                if (extension.checkUpdate(license.url(), license.token())) {
                    plugin.getLogger().info("An update is available for extension " + license.extensionId() + ".");
                }
                loadedExtensions.add(extension);
                // onLoad runs later on the executor, so the log line below can appear before it
                // finishes.
                executor.execute(() -> extension.onLoad(plugin, executor));
                plugin.getLogger().info("Loaded extension " + license.extensionId() + ".");
            }
        }
    }

    public void disableAllExtensions(JavaPlugin plugin, Executor executor) {
        for (IMCExtension extension : loadedExtensions) {
            executor.execute(() -> extension.onDisable(plugin, executor));
        }
        loadedExtensions.clear();
    }
}
