/* Stand-in for the Bukkit API (org.bukkit.command.CommandSender). */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
