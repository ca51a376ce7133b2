/* Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitRunnable). */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public synchronized BukkitTask runTask(Plugin plugin) {
        return set(Bukkit.getScheduler().runTask(plugin, this));
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return set(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return set(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period));
    }

    /**
     * A repeat call schedules the runnable before this throws; Bukkit checks first and schedules
     * nothing.
     */
    private BukkitTask set(BukkitTask task) {
        if (this.task != null) throw new IllegalStateException("Already scheduled as " + this.task.getTaskId());
        this.task = task;
        return task;
    }
}
