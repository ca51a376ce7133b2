/* Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): the members AlonsoTags and Vault call. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();
}
