/*
 * On each scheduled run, turns every tracked player's click counters into stats and flags, then
 * zeroes them, so the counters that Main's interact handler raises hold only the clicks since the
 * previous run. Maxima are kept as highs, and only runs with nonzero counts are appended to the
 * average lists.
 */
package me.mario.antimacro;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class MacroTask extends BukkitRunnable {

	@Override
	public void run() {
		for (PlayerData pd : PlayerData.players) {
			if (pd.leftClicksPerSecond > pd.maxLeftClicksPerSecond) pd.maxLeftClicksPerSecond = pd.leftClicksPerSecond;
			if (pd.rightClicksPerSecond > pd.maxRightClicksPerSecond) pd.maxRightClicksPerSecond = pd.rightClicksPerSecond;
			if (pd.rightClicksPerSecond > 0) pd.averageRightClicksPerSecond.add(pd.rightClicksPerSecond);
			if (pd.leftClicksPerSecond > 0) pd.averageLeftClicksPerSecond.add(pd.leftClicksPerSecond);
			// Players with antimacro.bypass are never flagged, but their stats are still recorded;
			// left and right checks are separate, so one run can add two flags.
			if (pd.leftClicksPerSecond >= Main.leftClicksWarning && !pd.getPlayer().hasPermission("antimacro.bypass")) {
				pd.flags++;
				// Flags are neither saved to nor loaded from the player's file, so the count lasts
				// only as long as this PlayerData object.
				if (pd.flags >= Main.flagsAutoBan && Main.banAfterFlags) {
					Main.fh.ban(pd);
				}
				for (Player player : Bukkit.getOnlinePlayers()) {
					if (player.hasPermission("antimacro.receivenotifications")) {
						player.sendMessage("§d"+pd.getPlayer().getName()+" may be using macros! LCPS: §e"+pd.leftClicksPerSecond);
					}
				}
			}
			if (pd.rightClicksPerSecond >= Main.rightClicksWarning && !pd.getPlayer().hasPermission("antimacro.bypass")) {
				pd.flags++;
				if (pd.flags >= Main.flagsAutoBan && Main.banAfterFlags) {
					Main.fh.ban(pd);
				}
				for (Player player : Bukkit.getOnlinePlayers()) {
					if (player.hasPermission("antimacro.receivenotifications")) {
						player.sendMessage("§d"+pd.getPlayer().getName()+" may be using macros! RCPS: §e"+pd.rightClicksPerSecond);
					}
				}
			}
			pd.leftClicksPerSecond = 0;
			pd.rightClicksPerSecond = 0;
		}
	}
	
}
