/*
 * Checks that the plugin finds extension jars under MCIdentity/extensions, runs each one's licence
 * check with the url and token configured under its jar name, calls onLoad only when that check
 * passes, and calls onDisable when the harness closes. writeJar builds each jar with nothing but a
 * service registration naming a nested class here. The jar holds no class files, so the named
 * class must come from the test's own classpath. Both extension classes append to the shared CALLS
 * list, and the assertions check its contents in order.
 */
package io.gitlab.torrotra.mcextension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.gitlab.torrotra.PluginHarness;
import io.gitlab.torrotra.mcextension.api.IMCExtension;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MCExtensionManagerTest {
    /**
     * Static so that instances the plugin creates through the service files, not the test, can
     * record into it; the test clears it first so that earlier runs leave nothing behind.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /** An extension that records its calls; its licence check passes. */
    public static class RecordingExtension implements IMCExtension {
        @Override
        public boolean checkLicense(String url, String token) {
            CALLS.add("license " + url + " " + token);
            return true;
        }

        @Override
        public void onLoad(JavaPlugin plugin, Executor executor) {
            CALLS.add(getClass().getSimpleName() + " load " + plugin.getName());
        }

        @Override
        public void onDisable(JavaPlugin plugin, Executor executor) {
            CALLS.add(getClass().getSimpleName() + " disable " + plugin.getName());
        }
    }

    /** The same, but its licence check refuses. */
    public static class RefusedExtension extends RecordingExtension {
        @Override
        public boolean checkLicense(String url, String token) {
            CALLS.add("refused " + url + " " + token);
            return false;
        }
    }

    private static void writeJar(Path jar, Class<?> extension) throws Exception {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry name is the ServiceLoader registration path for IMCExtension, and its
            // content is the binary name of the implementing class, such as
            // MCExtensionManagerTest$RecordingExtension for a nested class.
            out.putNextEntry(new JarEntry("META-INF/services/" + IMCExtension.class.getName()));
            out.write(extension.getName().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    @Test
    void extensionsLoadBehindTheirLicenceAndAreDisabledWithThePlugin(@TempDir Path dir) throws Exception {
        CALLS.clear();
        writeJar(dir.resolve("MCIdentity/extensions/recorder.jar"), RecordingExtension.class);
        writeJar(dir.resolve("MCIdentity/extensions/refused.jar"), RefusedExtension.class);

        // Only recorder gets a url and token in the second YAML text, so the refused jar's check
        // receives null for both, as the expected "refused null null" entry shows.
        PluginHarness h = PluginHarness.start(dir, "extensions: {}",
                "extensions:\n  recorder:\n    url: https://licence.example/check\n    token: secret");
        // The refused extension has no load entry, so a false licence check keeps its onLoad from
        // running.
        assertEquals(List.of("license https://licence.example/check secret", "RecordingExtension load MCIdentity",
                "refused null null"), CALLS);

        h.close();
        // Three calls before closing plus this one make four, so only the loaded extension is
        // disabled.
        assertEquals("RecordingExtension disable MCIdentity", CALLS.get(CALLS.size() - 1));
        assertEquals(4, CALLS.size());
    }
}
