// Stand-in of the Paper API (org.bukkit.scheduler.BukkitScheduler): tasks given to runTask from any
// thread run in order on the main thread, which is whoever calls runNext (the console loop, or a test).
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final long QUIET_MS = 300;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger busy = new AtomicInteger();
    private volatile long lastActivity = System.currentTimeMillis();

    public void runTask(Plugin plugin, Runnable task) {
        activity(1);
        tasks.add(task);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        activity(1);
        async.execute(() -> runCounted(task));
    }

    /** Runs the next task on the calling thread; false when none came within the wait. */
    public boolean runNext(long waitMs) {
        try {
            Runnable task = tasks.poll(waitMs, TimeUnit.MILLISECONDS);
            if (task != null) {
                runCounted(task);
            }
            return task != null;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Runs tasks on the calling thread until the condition holds; false when the timeout passes first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runNext(20);
        }
        return true;
    }

    /** True when no task is queued or running and none has been for a moment. */
    public boolean isQuiet() {
        return busy.get() == 0 && System.currentTimeMillis() - lastActivity >= QUIET_MS;
    }

    /** Waits, on another thread than the main one, until the server is quiet. */
    public void awaitQuiet() {
        try {
            do {
                Thread.sleep(50);
            } while (!isQuiet());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public void shutdown() {
        async.shutdownNow();
    }

    private void runCounted(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        } finally {
            activity(-1);
        }
    }

    private void activity(int change) {
        busy.addAndGet(change);
        lastActivity = System.currentTimeMillis();
    }
}
