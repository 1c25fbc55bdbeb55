// Stand-in for the Bukkit API: the base class of plugins (description, data folder, logger, config.yml, commands).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /**
     * Bukkit's constructor throws unless a plugin class loader loaded the class, but this one does
     * nothing and leaves the state to init.
     */
    public JavaPlugin() {
    }

    // Called by the stand-in server when it loads the plugin.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            public void publish(LogRecord record) {
                boolean warn = record.getLevel().intValue() >= Level.WARNING.intValue();
                server.print("[" + getName() + "] " + (warn ? "WARNING: " : "") + formatter.formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Reads only the file in the data folder, while Bukkit also sets the config.yml packed in
        // the jar as defaults.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            dataFolder.mkdirs();
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    public PluginCommand getCommand(String name) {
        Command command = server.getCommandMap().getCommand(name);
        return command instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Runs onEnable / onDisable when the state changes.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
