/* Stand-in for the Bukkit API (org.bukkit.Bukkit): the static members that AlonsoTags and bStats call. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * This replaces any earlier server, whereas Bukkit's setServer throws once a server has been
     * set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Messenger getMessenger() { return server.getMessenger(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }

    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, title); }

    public static PlayerProfile createPlayerProfile(UUID uniqueId) { return server.createPlayerProfile(uniqueId); }
}
