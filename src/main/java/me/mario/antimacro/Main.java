/*
 * Plugin entry point and event listener that ties the other classes together. onEnable must create
 * the FileHandler first, because PlayerData's constructor loads through Main.fh; it then copies
 * config values into static fields, starts MacroTask and registers players already online. Logins
 * are refused for banned non-op players, joins create or rebind a player's PlayerData, left and
 * right clicks raise counters for MacroTask to read, and quits save stats. The cps command shows
 * click stats, flags, or unbans a player.
 */
package me.mario.antimacro;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

	/**
	 * A per-run click count at or above these thresholds flags the player in MacroTask.
	 */
	public static int rightClicksWarning;
	public static int leftClicksWarning;
	public static int flagsAutoBan;
	/**
	 * Ban length in minutes; -1 means permanent.
	 */
	public static int timeBanned;
	public static String defaultReason;
	public static boolean banAfterFlags;
	public static FileHandler fh;
	
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println((System.currentTimeMillis()/1000) - (start/1000));
	}
	
	public void onEnable() {
		fh = new FileHandler(this);
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();
		Bukkit.getPluginManager().registerEvents(this, this);
		rightClicksWarning = getConfig().getInt("rightClicksWarning");
		leftClicksWarning = getConfig().getInt("leftClicksWarning");
		flagsAutoBan = getConfig().getInt("flags-auto-ban");
		defaultReason = getConfig().getString("ban-reason");
		timeBanned = getConfig().getInt("defaultBanTime");
		banAfterFlags = getConfig().getBoolean("banAfterFlags");
		// A 20-tick delay and period give one run per second at the normal tick rate, which makes
		// the counters clicks per second.
		new MacroTask().runTaskTimer(this, 20, 20);
		// Covers players already online when the plugin is enabled, since they produce no join
		// event.
		for (Player player : Bukkit.getOnlinePlayers()) {
			new PlayerData(player);
		}
	}
	
	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event) {
		Player player = event.getPlayer();
		// Writing the name first keeps name-based unban working even for players turned away here.
		fh.update(player);
		if (fh.isBanned(player) && !player.isOp()) {
			Object unbanDate = fh.get(player, "unban-date");
			// Remaining milliseconds become seconds for convert; the "-1" string marks a permanent
			// ban, matching what ban stores.
			long remaining = "-1".equals(unbanDate) ? -1 : (long) unbanDate - System.currentTimeMillis();
			System.out.println(remaining);
			System.out.println(remaining/1000);
			event.disallow(PlayerLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', Main.defaultReason + "\nTime Remaining: " + (remaining == -1 ? "Forever" : fh.convert((int) (remaining/1000)))));
		}
	}
	
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		Player player = event.getPlayer();
		PlayerData pd = PlayerData.get(player.getName());
		// Air and block actions both count; physical actions such as stepping on pressure plates
		// change neither counter.
		if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) pd.rightClicksPerSecond++;
		if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) pd.leftClicksPerSecond++;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		// PlayerData is not removed on quit, so a returning player is found by name and given the
		// new Player object instead of a second entry.
		if (PlayerData.get(event.getPlayer().getName()) == null) {
			new PlayerData(event.getPlayer());
		}else {
			PlayerData.get(event.getPlayer().getName()).setPlayer(event.getPlayer());
		}
	}
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		PlayerData data = PlayerData.get(event.getPlayer().getName());
		Main.fh.savePlayer(data);
	}
	
	/**
	 * Only players are handled, and console senders get no reply; returning true in every case
	 * keeps Bukkit from showing the usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			PlayerData pd = PlayerData.get(player.getName());
			if (cmd.getName().equalsIgnoreCase("cps")) {
				if (sender.hasPermission("antimacro.view")) {
					if (args.length == 0) {
						player.sendMessage("§aAverage RCPS: "+pd.getAverageRCPS());
						player.sendMessage("§aAverage LCPS: "+pd.getAverageLCPS());
						player.sendMessage("§aHighest RCPS: "+pd.maxRightClicksPerSecond);
						player.sendMessage("§aHighest LCPS: "+pd.maxLeftClicksPerSecond);
					}else {
						// flags and unban need a second argument and their own permission;
						// otherwise the first argument falls through to the view-others branch and
						// is looked up as a player name, so "/cps flags" alone searches for a
						// player named flags.
						if (player.hasPermission("antimacro.view.flags") && args.length > 1 && args[0].equals("flags")) {
							PlayerData target = PlayerData.get(args[1]);
							if (target == null) {
								player.sendMessage("§4PLAYER DOES NOT EXIST");
							}else {
								player.sendMessage("§a"+target.getPlayer().getName()+"'s flags are: §c"+target.flags);
							}
						}else if (player.hasPermission("antimacro.unban") && args.length > 1 && args[0].equals("unban")) {
							 // Works on the stored file, so offline players can be unbanned by
							 // their last known name.
							 if (fh.unban(args[1])) {
								 player.sendMessage("Unbanned: "+args[1]);
							 }else {
								 player.sendMessage("Could not unban: "+args[1]);
							 }
						 }
						else if (player.hasPermission("antimacro.view.others")) {
							PlayerData target = PlayerData.get(args[0]);
							if (target == null) {
								player.sendMessage("§4PLAYER DOES NOT EXIST");
							}else {
								player.sendMessage("§aAverage RCPS: "+target.getAverageRCPS());
								player.sendMessage("§aAverage LCPS: "+target.getAverageLCPS());
								player.sendMessage("§aHighest RCPS: "+target.maxRightClicksPerSecond);
								player.sendMessage("§aHighest LCPS: "+target.maxLeftClicksPerSecond);
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	
	
}
