package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.utils.LocalUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the plugin's files: config.yml and tags.yml, written from the jar when missing, and the
 * time file, which records when the plugin last started and stopped.
 */
public class FileManager {
    private final PluginFile config, tags;
    private PluginFile time;

    public FileManager(JavaPlugin plugin) {
        config = new PluginFile(plugin, "config.yml", true);
        tags = new PluginFile(plugin, "tags.yml", true);
        // The time file is optional: when it cannot be written, getTime() stays null.
        PluginFile timeFile = new PluginFile(plugin, "time.yml", false);
        timeFile.get().set("Time-start", new Date().getTime());
        if (timeFile.save()) time = timeFile;
    }

    public PluginFile getConfig() {
        return config;
    }

    public PluginFile getTags() {
        return tags;
    }

    public PluginFile getTime() {
        return time;
    }

    /**
     * One YAML file in the plugin's data folder.
     */
    public static class PluginFile {
        private final JavaPlugin plugin;
        private final File file;
        private final boolean fromJar;
        private FileConfiguration configuration;

        PluginFile(JavaPlugin plugin, String name, boolean fromJar) {
            this.plugin = plugin;
            this.file = new File(plugin.getDataFolder(), name);
            this.fromJar = fromJar;
            reload();
        }

        public FileConfiguration get() {
            return configuration;
        }

        public boolean save() {
            try {
                configuration.save(file);
                return true;
            } catch (IOException e) {
                LocalUtils.loge("Couldn't save " + file.getName() + ": " + e.getMessage());
                return false;
            }
        }

        /**
         * Reads the file again, writing the jar's copy first when it is missing.
         */
        public void reload() {
            if (!file.exists() && fromJar) plugin.saveResource(file.getName(), false);
            configuration = YamlConfiguration.loadConfiguration(file);
        }
    }
}
