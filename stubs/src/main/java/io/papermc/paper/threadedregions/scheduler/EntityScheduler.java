// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public interface EntityScheduler {
    /** Returns null, and runs retired when given, once the entity is gone. */
    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);
}
