/* Stand-in server: Bukkit's scheduler. Sync tasks run on the main thread at each tick(); async tasks run on a thread
   pool. Delays and periods are in ticks. */
package standin;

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
 * Sync and async tasks wait in one list counted in calls to tick, not wall time, so nothing
 * scheduled runs until the console loop or a test calls tick.
 */
public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final AtomicInteger ids = new AtomicInteger();
    private final StandInServer server;
    private long currentTick;

    public StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isSync() { return sync; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }

        void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable e) {
                server.print("[Server] Task #" + id + " for " + owner.getName() + " generated an exception: " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        // Throws IllegalArgumentException for a disabled plugin where Bukkit throws
        // IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, runnable, sync, delay, period);
        // An async task with no delay or period starts on the pool at once, not at the next tick
        // as in Bukkit.
        if (!sync && delay <= 0 && period <= 0) {
            submit(task);
            return task;
        }
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    private void submit(Task task) {
        asyncRunning.incrementAndGet();
        async.execute(() -> {
            try {
                task.run();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
    }

    /** Runs one tick on the calling (main) thread: due sync tasks run here, due async tasks are handed to the pool. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextRun > currentTick) continue;
                due.add(task);
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (task.sync) task.run();
            else submit(task);
        }
    }

    /** Waits until no async task is running. */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + 10000;
        while (asyncRunning.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void shutdown() {
        awaitAsync();
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task task : new ArrayList<>(tasks)) if (task.owner == plugin) task.cancel();
        }
    }
}
