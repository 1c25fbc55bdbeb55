// Stand-in for Vault: the plugin, registering an in-memory economy and a permission provider.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
    public void onEnable() {
        // Vault itself only bridges economies from other plugins; this stub registers its own
        // in-memory economy instead.
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(), this);
        // Vault's Permission has many abstract methods; this one only gives a name.
        getServer().getServicesManager().register(Permission.class, new Permission() {
            public String getName() {
                return "Stand-in Permissions";
            }
        }, this);
    }

    // Balances start at 0; a withdrawal beyond the balance fails.
    static class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        public String getName() {
            return "Stand-in Economy";
        }

        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(player, amount)) return new EconomyResponse(ResponseType.FAILURE, "Insufficient funds");
            balances.put(player.getUniqueId(), getBalance(player) - amount);
            return new EconomyResponse(ResponseType.SUCCESS, null);
        }

        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(ResponseType.SUCCESS, null);
        }
    }
}
