// Stand-in for a Bukkit server, not a real one: it loads the plug-ins, calls their event handlers,
// runs their tasks on each tick and hands them their commands, driven by one console line at a time.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

	public final Set<String> ops = new HashSet<>();
	/** Entries of the form "NAME PERMISSION". */
	public final Set<String> permissions = new HashSet<>();
	/** Each task with its next tick and its period. */
	public final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
	public long ticks;
	final Map<String, Player> online = new LinkedHashMap<>();
	private final Map<Method, Listener> handlers = new LinkedHashMap<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final File folder;
	private final URL[] plugins;
	private List<String> printed = new ArrayList<>();

	/** Loads and enables the plug-ins at those URLs, with their data under folder/plugins/. */
	public Server(File folder, URL... plugins) throws Exception {
		this.folder = folder;
		this.plugins = plugins;
		Bukkit.server = this;
		new File(folder, "plugins").mkdir();
		enable();
	}

	public static void main(String[] args) throws Exception {
		List<URL> jars = new ArrayList<>();
		for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
			jars.add(jar.toURI().toURL());
		}
		Server server = new Server(new File("."), jars.toArray(new URL[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
			try {
				server.run(line);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		server.run("stop");
	}

	private void enable() throws Exception {
		for (URL url : plugins) {
			Loader loader = new Loader(url, new File(folder, "plugins"));
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(loader.description.getString("main")).getConstructor().newInstance();
			if (loader.description.get("commands") instanceof Map<?, ?> names) {
				for (Object name : names.keySet()) commands.put(name.toString(), plugin);
			}
			plugin.onEnable();
			print("Enabled " + loader.description.getString("name"));
		}
	}

	/** Runs one console line and returns the lines that it printed. */
	public List<String> run(String line) throws Exception {
		printed = new ArrayList<>();
		String[] words = line.trim().split(" +");
		Player player = online.get(words.length > 1 ? words[1] : "");
		switch (words[0]) {
		case "join" -> join(words[1]);
		case "quit" -> disconnect(player);
		case "op" -> ops.add(words[1]);
		case "perm" -> permissions.add(words[1] + " " + words[2]);
		case "click" -> {
			for (int i = words.length > 3 ? Integer.parseInt(words[3]) : 1; i > 0; i--) {
				call(new PlayerInteractEvent(player, Action.valueOf(words[2])));
			}
		}
		case "tick" -> {
			for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 20; i > 0; i--) tick();
		}
		case "reload" -> {
			// Reload drops all registrations and enables the plug-ins again without calling any
			// onDisable, which Bukkit's reload calls before loading them anew.
			handlers.clear();
			tasks.clear();
			commands.clear();
			enable();
		}
		case "stop" -> {
			// Stopping only sends quit events; Bukkit's shutdown also disables each plug-in.
			for (Player each : Bukkit.getOnlinePlayers()) disconnect(each);
		}
		default -> command(words);
		}
		return printed;
	}

	/** Writes a line to the console, without colour codes. */
	public void print(String line) {
		line = line.replaceAll("§.", "");
		printed.add(line);
		System.out.println(line);
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			// Only public methods are taken, in no set order, and the plugin argument is ignored;
			// Bukkit also takes a listener's non-public handlers, orders them by priority and ties
			// them to the plug-in.
			if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
		}
	}

	public void disconnect(Player player) {
		if (online.remove(player.getName(), player)) call(new PlayerQuitEvent(player));
	}

	private void join(String name) {
		Player player = new Player(name);
		PlayerLoginEvent login = new PlayerLoginEvent(player);
		call(login);
		if (login.getKickMessage() != null) {
			print(name + " could not join: " + login.getKickMessage());
		} else {
			online.put(name, player);
			call(new PlayerJoinEvent(player));
		}
	}

	/** A player's "/label args...", handed to the plug-in that declares the command. */
	private void command(String[] words) {
		Player player = online.get(words[0]);
		String label = words.length > 1 ? words[1].substring(1) : "";
		JavaPlugin plugin = commands.get(label);
		if (player == null || plugin == null) {
			print("Unknown command: " + String.join(" ", words));
		} else {
			plugin.onCommand(player, new Command(label), label, Arrays.copyOfRange(words, 2, words.length));
		}
	}

	private void call(Object event) {
		handlers.forEach((method, listener) -> {
			if (method.getParameterTypes()[0].isInstance(event)) {
				try {
					method.invoke(listener, event);
				} catch (ReflectiveOperationException e) {
					// A handler's exception ends the whole console line here, whereas Bukkit logs
					// it and still calls the remaining handlers.
					throw new IllegalStateException(e.getCause());
				}
			}
		});
	}

	private void tick() {
		ticks++;
		tasks.forEach((task, time) -> {
			if (time[0] <= ticks) {
				time[0] += time[1];
				task.run();
			}
		});
	}

	/** Loads a plug-in's classes before its parent's, so that each load has its own static fields. */
	public static class Loader extends URLClassLoader {

		public final YamlConfiguration description;
		public final File dataFolder;

		Loader(URL url, File pluginsFolder) {
			super(new URL[] {url}, Server.class.getClassLoader());
			description = resource("plugin.yml");
			dataFolder = new File(pluginsFolder, description.getString("name"));
		}

		public YamlConfiguration resource(String name) {
			try (Reader reader = new InputStreamReader(findResource(name).openStream(), StandardCharsets.UTF_8)) {
				return YamlConfiguration.loadConfiguration(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> type = findLoadedClass(name);
				try {
					return type != null ? type : findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
		}
	}
}
