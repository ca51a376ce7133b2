/* Stand-in for Vault (net.milkbowl.vault.economy.Economy): the calls AlonsoTags makes. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Only five of Vault's Economy methods are declared.
 */
public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
