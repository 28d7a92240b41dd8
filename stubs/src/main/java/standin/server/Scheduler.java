// Stand-in for a Paper server's scheduler: main-thread tasks by tick, async tasks on a thread pool.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks wait for their tick; the main thread calls {@link #heartbeat} once a tick, which runs the
 * due sync tasks there and hands the due async ones to the pool. A task scheduled while a
 * heartbeat runs waits for the next one. A disabled plugin can't schedule.
 */
final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final List<Task> queue = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private final Console console;
    private volatile int currentTick;

    Scheduler(Console console) { this.console = console; }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = currentTick + Math.max(0, delay);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                console.error("Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }

        @Override public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
        }
    }

    private Task add(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        // A disabled plugin gets an IllegalStateException here, while CraftBukkit throws
        // IllegalPluginAccessException, which is not an IllegalStateException, so a catch written
        // for one misses the other.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, sync, delay, period);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1, negative ones included, becomes 1 and the task repeats every tick.
        // CraftBukkit also turns 0 into 1, but it treats a negative period as run once.
        return add(plugin, task, true, delay, Math.max(1, period));
    }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, -1);
    }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // As in runTaskTimer, a negative period here repeats every tick instead of running once as
        // it would in CraftBukkit.
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            for (Task t : queue) if (t.owner == plugin) t.cancelled = true;
            queue.removeIf(t -> t.owner == plugin);
        }
    }

    /** On the main thread, once a tick: runs what is due by this tick. */
    void heartbeat(int tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            for (Task t : queue) if (t.due <= tick) due.add(t);
            queue.removeAll(due);
            for (Task t : due) {
                if (t.period > 0) {
                    t.due = tick + t.period;
                    queue.add(t);
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run();
            else pool.execute(() -> {
                if (!t.cancelled) t.run();
            });
        }
    }

    /** Stops taking async work and waits a while for what runs. */
    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                console.warn("Async tasks were still running at shutdown");
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
