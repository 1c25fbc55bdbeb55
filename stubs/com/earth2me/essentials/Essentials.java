// Stand-in for Essentials: the plugin, whose settings hold the money limit.
package com.earth2me.essentials;

import java.math.BigDecimal;

import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin {
    private final Settings settings;

    public Essentials(BigDecimal maxMoney) {
        // Essentials reads this limit from its config; here it is fixed when the object is
        // constructed.
        settings = new Settings(maxMoney == null ? new BigDecimal("10000000000000") : maxMoney);
    }

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        private final BigDecimal maxMoney;

        Settings(BigDecimal maxMoney) {
            this.maxMoney = maxMoney;
        }

        public BigDecimal getMaxMoney() {
            return maxMoney;
        }
    }
}
