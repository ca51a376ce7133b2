/* Stand-in for the Bukkit API (org.bukkit.Server): the members that AlonsoTags and bStats call. */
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

/**
 * Only fifteen of Bukkit's Server methods are declared.
 */
public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    int broadcastMessage(String message);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    PlayerProfile createPlayerProfile(UUID uniqueId);
}
