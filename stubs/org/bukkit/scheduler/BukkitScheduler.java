// Stand-in for the Bukkit API: the scheduler. One main thread runs sync tasks in order, a pool runs
// async ones; 1 tick = 50 ms. awaitIdle() waits until no task is running or due.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    /**
     * Delays and periods count wall-clock milliseconds from the moment of scheduling, 50 per tick,
     * rather than ticks of a game loop.
     */
    private static final long TICK_MS = 50;
    private final PriorityQueue<BukkitTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((BukkitTask t) -> t.next).thenComparingLong(t -> t.order));
    private final Map<Integer, BukkitTask> tasks = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private int nextId = 1;
    private long order;
    private int running;
    private boolean stopped;

    public BukkitScheduler() {
        mainThread.setDaemon(true);
        mainThread.start();
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, while Bukkit runs such a task once; a zero
        // period becomes one tick in both.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    public synchronized void cancelTask(int taskId) {
        BukkitTask task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
            queue.remove(task);
            notifyAll();
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(t -> t.plugin == plugin).map(t -> t.id).toList().forEach(this::cancelTask);
    }

    /**
     * A null plugin is accepted, which Bukkit's scheduler rejects.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        BukkitTask task = new BukkitTask(nextId++, plugin, runnable, async, period);
        tasks.put(task.id, task);
        task.next = System.currentTimeMillis() + Math.max(0, delay) * TICK_MS;
        enqueue(task);
        return task;
    }

    private void enqueue(BukkitTask task) {
        task.order = order++;
        if (!stopped) queue.add(task);
        notifyAll();
    }

    private void loop() {
        while (true) {
            BukkitTask task;
            synchronized (this) {
                if (stopped) return;
                task = queue.peek();
                long wait = task == null ? 0 : task.next - System.currentTimeMillis();
                if (task == null || wait > 0) {
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                queue.poll();
                running++;
            }
            if (task.async) pool.execute(() -> execute(task));
            else execute(task);
        }
    }

    private void execute(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (Throwable e) {
            Bukkit.getServer().print("[Server] WARNING: Task #" + task.id + " for "
                    + (task.plugin == null ? "the server" : task.plugin.getName()) + " generated an exception: " + e);
            e.printStackTrace();
        }
        synchronized (this) {
            running--;
            if (task.period > 0 && !task.cancelled) {
                task.next = System.currentTimeMillis() + task.period * TICK_MS;
                enqueue(task);
            } else {
                tasks.remove(task.id, task);
            }
            notifyAll();
        }
    }

    // Returns once no task is running and none is due now (later delayed or periodic runs do not count).
    public synchronized void awaitIdle() throws InterruptedException {
        while (true) {
            BukkitTask task = queue.peek();
            if (running == 0 && (task == null || task.next > System.currentTimeMillis())) return;
            wait(TICK_MS);
        }
    }

    public void shutdown() throws InterruptedException {
        synchronized (this) {
            stopped = true;
            queue.clear();
            tasks.clear();
            notifyAll();
        }
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
        mainThread.join(5000);
    }
}
