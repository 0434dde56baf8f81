// Stand-in for the Bukkit server API: a player on the stand-in server, in offline mode.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

	private final String name;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public boolean isOp() {
		return Bukkit.server.ops.contains(name);
	}

	public boolean hasPermission(String permission) {
		return isOp() || Bukkit.server.permissions.contains(name + " " + permission);
	}

	public void sendMessage(String message) {
		// Bukkit delivers this to the player's client; this stub prints it on the console instead.
		Bukkit.server.print("[" + name + "] " + message);
	}

	public void kickPlayer(String message) {
		if (Bukkit.getOnlinePlayers().contains(this)) {
			Bukkit.server.print(name + " was kicked: " + message);
			Bukkit.server.disconnect(this);
		}
	}
}
