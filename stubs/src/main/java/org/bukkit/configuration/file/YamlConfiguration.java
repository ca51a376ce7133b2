/* Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration), on SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override
    public YamlConfigurationOptions options() { return options; }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && defaults != null)
            for (String path : defaults.getKeys(true))
                if (defaults.getConfigurationSection(path) == null && !isSet(path)) set(path, defaults.get(path));
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) for (String line : options.header().split("\n", -1)) out.append("#").append(line.isEmpty() ? "" : " " + line).append('\n');
        Map<String, Object> values = toMap();
        return out.append(values.isEmpty() ? "" : new Yaml(dumper).dump(values)).toString();
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object loaded = new Yaml().load(contents);
        // A document whose top level is not a map loads as empty here, while Bukkit throws
        // InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> values) values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (Exception e) {
            // Prints to standard output, where Bukkit logs the failure at severe level through its
            // logger.
            System.out.println("[Server] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }
}
