/*
 * Stores one YAML file per player in the plugin's data subfolder, named by UUID, holding the name,
 * click stats and ban state. Each per-player method builds the same path and creates an empty file
 * if it is missing before loading it, so a player with no file reads as zeros, empty lists and not
 * banned. ban writes the ban fields and kicks the player, isBanned clears expired bans when it
 * reads them, and unban finds a file by its stored name, which update and the save methods keep
 * current.
 */
package me.mario.antimacro;

import java.io.File;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class FileHandler {

	private Main plugin;
	private File dataFolder;
	/**
	 * Creates the plugin folder before the data subfolder, because mkdir makes only one directory
	 * level.
	 */
	public FileHandler(Main plugin) {
		this.plugin = plugin;
		if (!plugin.getDataFolder().exists()) {
			plugin.getDataFolder().mkdir();
		}
		dataFolder = new File(plugin.getDataFolder(), "/data");
		if (!dataFolder.exists()) {
			this.dataFolder.mkdir();
		}
	}
	public void savePlayer(PlayerData pd) {
		// Files are keyed by UUID, so a renamed player keeps the same file; the name is stored
		// inside so unban can search by it.
		File pFile = new File(dataFolder, pd.getPlayer().getUniqueId() + ".yml");
		if (!pFile.exists()) {
			try {
				pFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		YamlConfiguration config = YamlConfiguration.loadConfiguration(pFile);
		config.set("name", pd.getPlayer().getName());
		config.set("maxRCPS", pd.maxRightClicksPerSecond);
		config.set("maxLCPS", pd.maxLeftClicksPerSecond);
		config.set("averageLCPS", pd.averageLeftClicksPerSecond);
		config.set("averageRCPS", pd.averageRightClicksPerSecond);
		try {
			config.save(pFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(config.getBoolean("banned"));
	}
	
	public void loadPlayer(PlayerData pd) {
		File pFile = new File(dataFolder, pd.getPlayer().getUniqueId() + ".yml");
		if (!pFile.exists()) {
			try {
				pFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		YamlConfiguration config = YamlConfiguration.loadConfiguration(pFile);
		
		
		// Missing keys give an empty list and 0, so a freshly created file leaves a new player
		// with no history.
		pd.averageLeftClicksPerSecond = config.getIntegerList("averageLCPS");
		pd.averageRightClicksPerSecond = config.getIntegerList("averageRCPS");
		pd.maxLeftClicksPerSecond = config.getInt("maxLCPS");
		pd.maxRightClicksPerSecond = config.getInt("maxRCPS");
	}
	
	public boolean unban(String name) {
		// Scans every file and compares the stored name ignoring case; only the first match is
		// changed, and only banned is cleared, leaving unban-date as it was.
		for (File file : dataFolder.listFiles()) {
			YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
			if (name.equalsIgnoreCase(config.getString("name"))) {
				config.set("banned", false);
				try {
					config.save(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}
	
	public void ban(PlayerData pd) {
		File pFile = new File(dataFolder, pd.getPlayer().getUniqueId() + ".yml");
		if (!pFile.exists()) {
			try {
				pFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		YamlConfiguration config = YamlConfiguration.loadConfiguration(pFile);
		config.set("name", pd.getPlayer().getName());
		config.set("maxRCPS", pd.maxRightClicksPerSecond);
		config.set("maxLCPS", pd.maxLeftClicksPerSecond);
		config.set("averageLCPS", pd.averageLeftClicksPerSecond);
		config.set("averageRCPS", pd.averageRightClicksPerSecond);
		// unban-date is a millisecond timestamp, or the string "-1" for a permanent ban, which
		// isBanned and the login handler both test as a string; timeBanned 30 stores now plus
		// 1,800,000.
		config.set("banned-date", System.currentTimeMillis());
		config.set("unban-date", Main.timeBanned == -1 ? "-1" : (System.currentTimeMillis() + (Main.timeBanned * 60000L))); // minutes to milliseconds
		config.set("banned", true);
		try {
			config.save(pFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The kick text shows the full ban length: timeBanned 1440 minutes becomes 86400 seconds,
		// and convert gives "1d".
		pd.getPlayer().kickPlayer(ChatColor.translateAlternateColorCodes('&', Main.defaultReason + "\nTime Remaining: " + (Main.timeBanned == -1 ? "Forever" : convert(Main.timeBanned * 60))));
	}
	
	public boolean isBanned(Player player) {
		File pFile = new File(dataFolder, player.getUniqueId() + ".yml");
		if (!pFile.exists()) {
			try {
				pFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		YamlConfiguration config = YamlConfiguration.loadConfiguration(pFile);
		long now = System.currentTimeMillis();
		// A missing unban-date reads as 0, which counts as expired, so a file that never held a
		// ban returns false here and gets banned set to false.
		long unbandate = config.getLong("unban-date");
		// An expired ban is cleared and written back, so later checks read banned as false. A ban
		// stored with unban-date "-1" never expires.
		if (now >= unbandate && !"-1".equals(config.getString("unban-date"))) {
			config.set("banned", false);
			try {
				config.save(pFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return config.getBoolean("banned");
	}
	
	/**
	 * Records the current name, so unban can find the file by name even if no stats were ever
	 * saved for this player.
	 */
	public void update(Player player) {
		File pFile = new File(dataFolder, player.getUniqueId() + ".yml");
		if (!pFile.exists()) {
			try {
				pFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		YamlConfiguration config = YamlConfiguration.loadConfiguration(pFile);
		config.set("name", player.getName());
		try {
			config.save(pFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the raw stored value; for unban-date that is either the "-1" string or a number.
	 */
	public Object get(Player player, String key) {
		File pFile = new File(dataFolder, player.getUniqueId() + ".yml");
		if (!pFile.exists()) {
			try {
				pFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		YamlConfiguration config = YamlConfiguration.loadConfiguration(pFile);
		return config.get(key);
	}
	
	/**
	 * Formats seconds as days, hours and minutes, dropping zero parts and leftover seconds: 5400
	 * gives "1h30m", 90000 gives "1d1h", and anything under 60 gives an empty string.
	 */
	public String convert(int seconds) {
		int minutes = seconds / 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		int days = hours / 24;
		hours = hours % 24;
		
		String d = (days <= 0 ? "" : days+"d");
		String h = (hours <= 0 ? "" : hours+"h");
		String m = (minutes <= 0 ? "" : minutes+"m");
		return d+h+m;
	}
}
