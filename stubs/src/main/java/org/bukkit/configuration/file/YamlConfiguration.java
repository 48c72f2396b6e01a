// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.loadFromReader(reader);
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    /**
     * Unlike Bukkit, which logs read and parse errors and still returns the config, this stub lets
     * a YAML error propagate to the caller.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromReader(reader);
        return config;
    }

    private void loadFromReader(Reader reader) {
        Object data = new Yaml().load(reader);
        if (data instanceof Map<?, ?> values) {
            load(values);
        }
    }
}
