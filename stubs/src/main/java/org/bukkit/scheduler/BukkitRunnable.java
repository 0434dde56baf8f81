// Stand-in for the Bukkit server API: a task that the server's scheduler runs.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

	/** Runs this task after delay ticks, then every period ticks. */
	public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
		Bukkit.server.tasks.put(this, new long[] {Bukkit.server.ticks + delay, period});
	}
}
