// Stand-in for the Paper/Folia server (stubs/): the host side behind the API stand-in, no game logic.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Folia's schedulers on one machine: entity, region and global tasks run on one server thread,
 * async tasks on a pool. Counts the one-shot tasks still to run, so the host can wait for them.
 */
public class StandInScheduler implements AsyncScheduler, GlobalRegionScheduler, RegionScheduler {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> daemon(r, "Server thread"));
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, r -> daemon(r, "Folia Async Scheduler Thread"));
    private final AtomicInteger pending = new AtomicInteger();

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public boolean hasPendingTasks() {
        return pending.get() > 0;
    }

    /** Runs on the server thread and waits for the result. */
    public <T> T callOnServerThread(Callable<T> callable) throws Exception {
        try {
            return submit(serverThread, callable).get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private <T> Future<T> submit(ExecutorService executor, Callable<T> callable) {
        pending.incrementAndGet();
        return executor.submit(() -> {
            try {
                return callable.call();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    private ScheduledTask oneShot(ExecutorService executor, Plugin plugin, Consumer<ScheduledTask> task) {
        if (!plugin.isEnabled()) {
            // Folia throws IllegalPluginAccessException for a disabled plugin; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException(plugin.getName() + " is disabled and can schedule no task");
        }
        Task scheduled = new Task();
        submit(executor, () -> {
            if (!scheduled.cancelled) {
                try {
                    task.accept(scheduled);
                } catch (Throwable t) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Task of " + plugin.getName() + " generated an exception", t);
                }
            }
            scheduled.done = true;
            return null;
        });
        return scheduled;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return oneShot(asyncPool, plugin, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        // Unlike Folia, this stub does not check here whether the plugin is enabled, so a disabled
        // plugin can still start a repeating task.
        Task scheduled = new Task();
        scheduled.future = asyncPool.scheduleAtFixedRate(() -> {
            try {
                task.accept(scheduled);
            } catch (Throwable t) {
                Logger.getLogger("Server").log(Level.SEVERE, "Task of " + plugin.getName() + " generated an exception", t);
            }
        }, initialDelay, period, unit);
        return scheduled;
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        oneShot(serverThread, plugin, task -> run.run());
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        // The location is ignored: every region task runs on the one server thread, where Folia
        // runs it on the thread of the region that owns the location.
        return oneShot(serverThread, plugin, task);
    }

    /**
     * An entity's scheduler: nothing is scheduled once the entity is gone; a task whose entity is
     * gone by the time it would run gets its retired callback instead.
     */
    public EntityScheduler entityScheduler(BooleanSupplier valid) {
        return (plugin, task, retired) -> {
            if (!valid.getAsBoolean()) return null;
            return oneShot(serverThread, plugin, scheduled -> {
                if (valid.getAsBoolean()) {
                    task.accept(scheduled);
                } else if (retired != null) {
                    retired.run();
                }
            });
        };
    }

    public void shutdown() {
        asyncPool.shutdownNow();
        serverThread.shutdownNow();
    }

    static final class Task implements ScheduledTask {
        private volatile boolean cancelled;
        private volatile boolean done;
        private volatile Future<?> future;

        @Override
        public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            if (done) return CancelledState.ALREADY_EXECUTED;
            cancelled = true;
            if (future != null) future.cancel(false);
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
