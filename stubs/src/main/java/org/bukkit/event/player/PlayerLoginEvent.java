// Stand-in for the Bukkit server API: fired before a player joins; a handler may refuse the login.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {

	public enum Result {
		KICK_BANNED
	}

	private String kickMessage;

	public PlayerLoginEvent(Player player) {
		super(player);
	}

	public void disallow(Result result, String message) {
		kickMessage = message;
	}

	public String getKickMessage() {
		return kickMessage;
	}
}
