// Stand-in for the Bukkit API's BukkitScheduler: one main server thread, one worker thread for asynchronous tasks, 50 ms a tick.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on two single-thread executors, one tick counted as 50 ms.
 */
public final class BukkitScheduler {
  private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
  private final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Async worker"));

  /**
   * The plugin is ignored here, unlike Bukkit, which rejects a null or disabled plugin.
   */
  public BukkitTask runTask(Plugin plugin, Runnable task) {
    return cancellable(this.main.submit(logged(task)));
  }

  public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
    return cancellable(this.async.submit(logged(task)));
  }

  public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
    return cancellable(this.async.schedule(logged(task), delayTicks * 50, TimeUnit.MILLISECONDS));
  }

  public void shutdown() {
    this.main.shutdown();
    this.async.shutdown();
    try {
      this.main.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    }
  }

  private static Runnable logged(Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (RuntimeException exception) {
        Logger.getLogger("Server").log(Level.SEVERE, "A scheduled task failed", exception);
      }
    };
  }

  private static BukkitTask cancellable(Future<?> future) {
    return () -> future.cancel(false);
  }
}
