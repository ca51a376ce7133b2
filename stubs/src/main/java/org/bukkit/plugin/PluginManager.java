/* Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager). */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void addPermission(Permission permission);
}
