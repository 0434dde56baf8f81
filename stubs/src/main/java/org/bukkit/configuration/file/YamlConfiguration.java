// Stand-in for the Bukkit server API: a YAML file of top-level keys, read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

	private final Map<String, Object> values = new LinkedHashMap<>();
	private YamlConfiguration defaults;

	/** A missing or empty file gives an empty configuration. */
	public static YamlConfiguration loadConfiguration(File file) {
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			return loadConfiguration(reader);
		} catch (FileNotFoundException e) {
			return new YamlConfiguration();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		YamlConfiguration config = new YamlConfiguration();
		Map<String, Object> values = new Yaml().load(reader);
		if (values != null) config.values.putAll(values);
		return config;
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// Bukkit's save first creates any missing parent folders; here a missing folder makes the
		// write throw.
		Files.writeString(file.toPath(), new Yaml(options).dump(values));
	}

	public void setDefaults(YamlConfiguration defaults) {
		this.defaults = defaults;
	}

	public YamlConfiguration options() {
		return this;
	}

	/** Copies each default whose key this configuration lacks. */
	public YamlConfiguration copyDefaults(boolean copy) {
		if (copy && defaults != null) defaults.values.forEach(values::putIfAbsent);
		return this;
	}

	/**
	 * A dotted key is one flat key here, whereas Bukkit reads it as a path into nested sections.
	 */
	public Object get(String key) {
		return values.containsKey(key) || defaults == null ? values.get(key) : defaults.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public int getInt(String key) {
		return get(key) instanceof Number number ? number.intValue() : 0;
	}

	public long getLong(String key) {
		return get(key) instanceof Number number ? number.longValue() : 0;
	}

	public boolean getBoolean(String key) {
		return get(key) instanceof Boolean bool && bool;
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public List<Integer> getIntegerList(String key) {
		List<Integer> list = new ArrayList<>();
		if (get(key) instanceof List<?> values) {
			for (Object value : values) {
				// Only numbers are kept; Bukkit also converts number strings and characters.
				if (value instanceof Number number) list.add(number.intValue());
			}
		}
		return list;
	}
}
