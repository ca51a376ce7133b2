/* Stand-in for the Bukkit API (org.bukkit.command.CommandMap). */
package org.bukkit.command;

import java.util.List;

/**
 * Only three of Bukkit's CommandMap methods are declared.
 */
public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String commandLine);
}
