/*
 * Holds in-memory click stats for each player in a static list that Main's listeners, its command
 * and MacroTask all share. Creating one registers it and fills its maxima and average lists from
 * the player's file, so Main.fh must already exist.
 */
package me.mario.antimacro;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class PlayerData {
	
	public static ArrayList<PlayerData> players = new ArrayList<>();
	
	public int flags = 0;
	public int leftClicksPerSecond = 0;
	public int rightClicksPerSecond = 0;
	public int maxLeftClicksPerSecond = 0;
	public int maxRightClicksPerSecond = 0;
	public List<Integer> averageLeftClicksPerSecond = new ArrayList<>();
	public List<Integer> averageRightClicksPerSecond = new ArrayList<>();
	
	private Player player;
	
	public PlayerData(Player player) {
		this.player = player;
		players.add(this);
		Main.fh.loadPlayer(this);
	}
	
	public void setPlayer(Player newPlayer) {
		this.player = newPlayer;
	}
	
	public Player getPlayer() {
		return player;
	}
	
	/**
	 * Linear, case-insensitive search by the current name of each entry's Player; returns null
	 * when none matches.
	 */
	public static PlayerData get(String name) {
		for (PlayerData pd : players) {
			if (pd.getPlayer().getName().equalsIgnoreCase(name)) {
				return pd;
			}
		}
		return null;
	}
	
	public int getAverageRCPS() {
		try {
			int sum = 0;
			for (int i : averageRightClicksPerSecond) {
				sum += i;
			}
			// Integer division truncates, so samples 10 and 13 give 11. An empty list throws
			// ArithmeticException, which is caught to send the error text and return 0.
			return sum/averageRightClicksPerSecond.size();
		}catch (Exception e) {
			player.sendMessage("Error while loading Average CPS: " + e.getLocalizedMessage());
			return 0;
		}
	}
	
	public int getAverageLCPS() {
		try {
			int sum = 0;
			for (int i : averageLeftClicksPerSecond) {
				sum += i;
			}
			// Same averaging and empty-list handling as getAverageRCPS, over the left-click
			// samples.
			return sum/averageLeftClicksPerSecond.size();
		}catch (Exception e) {
			player.sendMessage("Error while loading Average CPS: " + e.getLocalizedMessage());
			return 0;
		}
	}
	
}
