/* Stand-in server: the stand-in plugins NBTAPI, PlaceholderAPI, Vault, NametagEdit and ItemsAdder, present by name as
   on a server that has them installed. */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.nametagedit.plugin.NametagEdit;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlugins {
    private StandInPlugins() {}

    static JavaPlugin create(String name) {
        switch (name) {
            case "PlaceholderAPI":
                return new JavaPlugin() {
                    @Override
                    public void onEnable() {
                        PlaceholderAPI.unregisterAll();
                        new PlayerExpansion().register();
                    }
                };
            case "Vault":
                return new JavaPlugin() {
                    @Override
                    public void onEnable() {
                        Bukkit.getServicesManager().register(Economy.class, new StandInEconomy(), this, ServicePriority.Normal);
                    }
                };
            case "NametagEdit":
                return new JavaPlugin() {
                    @Override
                    public void onEnable() {
                        NametagEdit.setApi((player, suffix) -> player.sendMessage("name tag suffix '" + suffix + "'"));
                    }
                };
            default:
                return new JavaPlugin() {};
        }
    }

    /** The player expansion that a PlaceholderAPI server has: %player_name%, %player_uuid%, %player_world%. */
    static class PlayerExpansion extends PlaceholderExpansion {
        @Override
        public String getIdentifier() { return "player"; }

        @Override
        public String getAuthor() { return "stand-in"; }

        @Override
        public String getVersion() { return "1.0"; }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            if (player == null) return "";
            switch (params) {
                case "name": return player.getName();
                case "uuid": return player.getUniqueId().toString();
                case "world": return player.getWorld().getName();
                default: return null;
            }
        }
    }

    /** An in-memory economy: balances by player, set from the console or a test. */
    public static class StandInEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        public void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }

        @Override
        public String getName() { return "StandInEconomy"; }

        @Override
        public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0d); }

        @Override
        public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            // Balances start at 0 and a withdrawal above the balance fails, so taking 5 from 3
            // returns FAILURE and leaves 3.
            if (amount < 0) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(player, amount)) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            double balance = balances.merge(player.getUniqueId(), -amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
