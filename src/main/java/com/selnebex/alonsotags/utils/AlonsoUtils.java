package com.selnebex.alonsotags.utils;

import com.selnebex.alonsotags.others.FileManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Server facts and start-up texts shared by the plugin's classes: which version and kind of server
 * this is, which optional plugins are there, and the update check.
 */
public class AlonsoUtils {

    /**
     * The plugin's main class as the shared code sees it.
     */
    public interface AlonsoPlugin {
        JavaPlugin getMain();

        PluginUtils getPluginUtils();

        FileManager getFiles();

        JavaPlugin getPlugin();
    }

    public enum ServerVersion {
        v1_8, v1_9, v1_10, v1_11, v1_12, v1_13, v1_14, v1_15, v1_16, v1_17, v1_18, v1_19, v1_20, v1_21;

        public boolean isOlderEqualThan(ServerVersion other) {
            return ordinal() <= other.ordinal();
        }

        /**
         * Reads the minor version of a Bukkit version such as "1.20.4-R0.1-SNAPSHOT". A version
         * newer than this list knows counts as the newest one.
         */
        static ServerVersion fromBukkitVersion(String bukkitVersion) {
            String[] parts = bukkitVersion.split("-")[0].split("\\.");
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 8;
            ServerVersion[] versions = values();
            return versions[Math.max(0, Math.min(versions.length - 1, minor - 8))];
        }
    }

    public enum ServerType {
        PAPER, SPIGOT, BUKKIT
    }

    public static ServerVersion serverVersion = ServerVersion.fromBukkitVersion(Bukkit.getBukkitVersion());
    public static ServerType serverType = hasClass("com.destroystokyo.paper.PaperConfig") || hasClass("io.papermc.paper.configuration.Configuration") ? ServerType.PAPER : hasClass("org.spigotmc.SpigotConfig") ? ServerType.SPIGOT : ServerType.BUKKIT;
    /**
     * Colour prefixes of the console texts: first marks a value, second a heading.
     */
    public static String first = "§c", second = "§4";
    private static AlonsoPlugin enabledPlugin;

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void sendEnableText(AlonsoPlugin plugin) {
        enabledPlugin = plugin;
        LocalUtils.log(second + "================================================================");
        LocalUtils.log(second + plugin.getPlugin().getDescription().getName() + " §7v" + plugin.getPlugin().getDescription().getVersion() + " by " + first + String.join(", ", plugin.getPlugin().getDescription().getAuthors()) + " §7is starting..");
        LocalUtils.log("§7Server: " + first + LocalUtils.firstCase(serverType.name()) + " " + serverVersion.name().substring(1).replace('_', '.') + " §7(" + Bukkit.getVersion() + ")");
        LocalUtils.log(second + "================================================================");
    }

    /**
     * Tells the console whether this server version is supported, 1.8 and newer.
     */
    public static boolean isSupported() {
        boolean supported = !Bukkit.getBukkitVersion().startsWith("1.7");
        if (supported) LocalUtils.logp("Server version " + serverVersion.name() + " is supported.");
        else LocalUtils.loge("Server version " + Bukkit.getBukkitVersion() + " is not supported! Use 1.8 or newer.");
        return supported;
    }

    /**
     * Also records the stop in the time file, which the diagnostic paste reads.
     */
    public static void sendDisableText() {
        if (enabledPlugin != null && enabledPlugin.getFiles() != null && enabledPlugin.getFiles().getTime() != null) {
            enabledPlugin.getFiles().getTime().get().set("Time-stop", new Date().getTime());
            enabledPlugin.getFiles().getTime().save();
        }
        LocalUtils.log(second + "AlonsoTags §7has been disabled. Thanks for using it!");
    }

    /**
     * Which optional plugins are installed and what this server version supports.
     */
    public static class PluginUtils {
        private final JavaPlugin plugin;

        public PluginUtils(JavaPlugin plugin) {
            this.plugin = plugin;
        }

        public static boolean hasNbtApiSupport() {
            return Bukkit.getPluginManager().isPluginEnabled("NBTAPI");
        }

        public static boolean hasProtocolLibSupport() {
            return Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");
        }

        public boolean isPlaceholderApiSupported() {
            return plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        }

        public boolean isProtocolLibSupported() {
            return hasProtocolLibSupport();
        }

        public boolean isNbtApiSupported() {
            return hasNbtApiSupport();
        }

        public boolean hasNametagEditSupport() {
            return plugin.getServer().getPluginManager().isPluginEnabled("NametagEdit");
        }

        /**
         * Custom model data came with 1.14.
         */
        public boolean isCustomModelSupported() {
            return !serverVersion.isOlderEqualThan(ServerVersion.v1_13);
        }

        public ServerVersion getServerVersion() {
            return serverVersion;
        }
    }

    /**
     * Asks SpigotMC for the newest version of the resource off the main thread. A newer one is
     * logged and, when notify is on, told on join to players holding the permission (everyone when
     * it is null). The address can be pointed elsewhere with -Dalonsotags.updater.url=URL, to which
     * the resource id is appended.
     */
    public static class Updater implements Listener {
        private final JavaPlugin plugin;
        private final String permission, message;
        private final boolean notify;
        private volatile String latestVersion;

        public Updater(JavaPlugin plugin, String resourceID, boolean notify, String permission, String message) {
            this.plugin = plugin;
            this.notify = notify;
            this.permission = permission;
            this.message = message;
            String address = System.getProperty("alonsotags.updater.url", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceID;
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String version = reader.readLine();
                        if (version == null || version.trim().isEmpty()) throw new IllegalStateException("empty answer");
                        check(version.trim());
                    }
                } catch (Exception e) {
                    LocalUtils.logp("Couldn't check for updates: " + e.getMessage());
                }
            });
        }

        private void check(String version) {
            String current = plugin.getDescription().getVersion();
            if (!isNewer(version, current)) {
                LocalUtils.logp("You are using the latest version (" + current + ").");
                return;
            }
            latestVersion = version;
            LocalUtils.logp("A new version is available: " + first + version + "§7 (you are using " + current + ").");
            LocalUtils.logp("Download it from https://www.spigotmc.org/resources/83664/");
            if (notify && message != null) Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().registerEvents(this, plugin));
        }

        /**
         * Compares the dot-separated numbers one by one, so 2.10 is newer than 2.9. Text that is
         * not a number counts as 0.
         */
        public static boolean isNewer(String version, String current) {
            String[] a = version.split("\\."), b = current.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
                if (x != y) return x > y;
            }
            return false;
        }

        private static int number(String part) {
            String digits = part.replaceAll("\\D.*$", "");
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent e) {
            if (latestVersion != null && LocalUtils.hasPermission(e.getPlayer(), permission)) LocalUtils.send(e.getPlayer(), message);
        }
    }
}
