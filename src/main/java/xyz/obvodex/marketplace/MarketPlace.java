/*
 * Main plugin class: onEnable checks access, hooks Vault and optional plugins, then loads config,
 * connects the database, registers commands, menus, categories, logging and listeners, in that
 * order. A static instance lets other classes reach the shared managers, and a deque of recent
 * unsold items is kept in memory. Setup stops early when Vault or one of its providers is missing,
 * leaving the managers null, which onDisable guards against.
 */
package xyz.obvodex.marketplace;

import co.aikar.taskchain.BukkitTaskChainFactory;
import co.aikar.taskchain.TaskChainFactory;

import com.earth2me.essentials.Essentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayDeque;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.categories.CategoriesManager;
import xyz.obvodex.marketplace.commands.CommandAll;
import xyz.obvodex.marketplace.commands.CommandMain;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.external.MarketPlacePlaceholder;
import xyz.obvodex.marketplace.logs.MarketPlaceLogger;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.search.ChatSearcher;
import xyz.obvodex.marketplace.util.Helper;

public class MarketPlace extends JavaPlugin {
    /**
     * Set in onEnable after the access check; getInstance returns null before that.
     */
    private static MarketPlace instance;

    public ConfigManager configManager;
    public DatabaseManager databaseManager;
    public Economy economy;
    public Permission permission;
    public Essentials essentials;
    public MenuManager menuManager;
    public CommandMain commandMain;
    public CommandAll commandAll;
    public CategoriesManager categoriesManager;
    public CustomItems customItems;
    /**
     * Release number from Helper.getMCRelease; stays -1 until onEnable fetches it.
     */
    public static int mcRelease = -1;
    /**
     * Newest item first; filled at startup by setupLatestItems and capped by addItemToLatest.
     */
    public ArrayDeque<MarketItem> latest = new ArrayDeque<>();
    public boolean langUtils = false;
    public TaskChainFactory taskChainFactory;

    public static MarketPlace getInstance() {
        return instance;
    }

    public void onEnable() {
        // Runs before anything else, so a denied access throws and aborts the enable before any
        // state is set.
        MarketPlace.loadConfig0();
        instance = this;
        taskChainFactory = BukkitTaskChainFactory.create(this);


        this.fetchMinecraftVersion();

        this.hookWithPlugins();

        // economy or permission stays null when Vault or one of its providers is missing;
        // hookWithPlugins has already disabled the plugin, so the rest of setup is skipped.
        if (economy == null || permission == null)
            return;

        this.configManager = new ConfigManager(this);
        this.configManager.defaultConfig();
        this.configManager.load();

        this.databaseManager = new DatabaseManager(this);
        this.databaseManager.connect();

        // The recent-items deque is only filled from the database when items are stored as binary
        // NBT.
        if(DatabaseManager.usingBinaryNBT)
            this.setupLatestItems();

        final var cmdMain = this.getCommand("market");
        // Aliases from config are added before registering, so the command map registers them
        // together with the command, using the plugin name as the fallback prefix.
        cmdMain.getAliases().addAll(ConfigManager.getStringList("command.aliases"));
        cmdMain.setExecutor(this.commandMain = new CommandMain());
        this.commandMain.setAliases();
        this.getCommandMap().register(this.getDescription().getName(), cmdMain);

        final var cmdAll = this.getCommand("market-all");
        cmdAll.getAliases().addAll(ConfigManager.getStringList("command.marketall.aliases"));
        cmdAll.setExecutor(this.commandAll = new CommandAll());
        this.getCommandMap().register(this.getDescription().getName(), cmdAll);

        this.menuManager = new MenuManager(this);
        this.menuManager.loadMenus();

        this.customItems = new CustomItems();

        this.categoriesManager = new CategoriesManager();
        this.categoriesManager.loadCategories(this.getConfig());

        new MarketPlaceLogger(this.getDataFolder().getAbsolutePath() + "/marketplace.log", ConfigManager.getBoolean("logs.file"));

        this.getServer().getPluginManager().registerEvents(this.menuManager, this);
        this.getServer().getPluginManager().registerEvents(new ChatSearcher(), this);
        this.getServer().getPluginManager().registerEvents(new JoinListener(), this);

        this.getLogger().info("Using " + this.getConfig().getString("limits.mode") + "-based system!");
    }

    public void onDisable() {
        try {
            // databaseManager stays null when onEnable returned early, so closing is skipped then;
            // SQL errors while closing are only printed.
            if(this.databaseManager != null)
                this.databaseManager.database.closeConnection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds at the front and drops one item from the back when the size goes over
     * placeholderapi.limit; with a limit of 10, the eleventh add removes the oldest and leaves 10.
     * Only one item is removed per call.
     */
    public void addItemToLatest(MarketItem item) {
        this.latest.addFirst(item);

        if(this.latest.size() > ConfigManager.getInt("placeholderapi.limit")) {
            this.latest.removeLast();
        }
    }

    private void fetchMinecraftVersion() {
        mcRelease = Helper.getMCRelease();
        this.getLogger().info("Bukkit version: " + Bukkit.getBukkitVersion() + " (" + mcRelease + ")");
    }

    /**
     * Requires Vault plus registered economy and permission providers; if any is missing it logs,
     * disables the plugin and returns, leaving that field null. Only when both providers are found
     * are PlaceholderAPI, LangUtils and Essentials checked, each of them optional.
     */
    private void hookWithPlugins() {
        Plugin vault;
        if ((vault = this.getServer().getPluginManager().getPlugin("Vault")) != null) {
            final var rsp_economy = this.getServer().getServicesManager().getRegistration(Economy.class);
            if (rsp_economy == null) {
                this.getLogger().severe("Vault found but cannot found any economy, you can install essentials, for now disabling...");
                this.getServer().getPluginManager().disablePlugin(this);
                return;
            }
            this.economy = rsp_economy.getProvider();
            // Some economy providers throw from getName; the hook still counts, and the provider's
            // class name is logged instead.
            try {
                this.getLogger().info(
                        "MarketPlace " + this.getDescription().getVersion() + " hooked with Vault Economy " + vault.getDescription().getVersion()
                        + " (Using " + this.economy.getName() + ")");
            } catch (UnsupportedOperationException e) {
                this.getLogger().info(
                        "We found an error while fetching economy's name? But the register is there: " + this.economy.getClass().getName()
                );
            }

            final var rsp_permission = this.getServer().getServicesManager().getRegistration(Permission.class);
            if (rsp_permission == null) {
                this.getLogger().severe("Vault found but cannot found any permission provider, for now disabling...");
                this.getServer().getPluginManager().disablePlugin(this);
                return;
            }
            this.permission = rsp_permission.getProvider();
            this.getLogger().info(
                    "MarketPlace " + this.getDescription().getVersion() + " hooked with Vault Permissions "
                    + vault.getDescription().getVersion() + " (Using " + this.permission.getName() + ")"
            );

            if(this.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
                new MarketPlacePlaceholder().register();
                this.getLogger().info("Hooking with PlaceholderAPI");
            }
            if(this.getServer().getPluginManager().getPlugin("LangUtils") != null) {
                this.getLogger().info("Hooking with LangUtils");
                this.langUtils = true;
            }
            final var ess = this.getServer().getPluginManager().getPlugin("Essentials");
            if(ess != null) {
                this.getLogger().info("Hooking with Essentials");
                // The plugin object is cast directly, so a plugin registered as Essentials must be
                // of the Essentials class.
                this.essentials = (Essentials) ess;
            }
        } else {
            this.getLogger().severe("MarkPlace need Vault to work, disabling...");
            this.getServer().getPluginManager().disablePlugin(this);
        }
    }

    public void setupLatestItems() {
        // Loads up to ten rows with no buyer, newest publish_date first, appending each so the
        // deque keeps the same newest-first order that addFirst uses. Any error, including a row
        // that fails to build a MarketItem, is printed and leaves the deque holding the items read
        // so far.
        try (var statement = DatabaseManager.getPreparedStatement(
                "select * from " + ConfigManager.getString("database.tables.catalog") +
                " where `buyer` is null order by `publish_date` desc limit 0,10"
        )) {
            var result = statement.executeQuery();

            while(result.next()) {
                this.latest.addLast(new MarketItem(result));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public CommandMap getCommandMap() {
        try {
            // Reads the private commandMap field of SimplePluginManager by reflection so commands
            // can be registered directly; returns null when the server uses another manager or the
            // field cannot be read.
            if(!(Bukkit.getPluginManager() instanceof org.bukkit.plugin.SimplePluginManager)) {
                return null;
            }
            final var commandMapField = SimplePluginManager.class.getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            return (CommandMap) commandMapField.get(Bukkit.getPluginManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public PluginCommand getCommandR(String name) {
        try {
            // Calls PluginCommand's non-public (String, Plugin) constructor by reflection to make
            // a command owned by this plugin; returns null on any failure.
            final var c = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            c.setAccessible(true);
            return c.newInstance(name, this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // Asks SpigotMC whether access to this premium resource is still granted; stops loading if not.
    private static void loadConfig0() {
        // Only IOException is caught, so an unreachable or slow server lets the plugin load.
        try {
            URLConnection con = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=USER_ID&resource_id=RESOURCE_ID&nonce=NONCE").openConnection();
            // Waits at most one second each to connect and to read, then takes only the first line
            // of the reply.
            con.setConnectTimeout(1000);con.setReadTimeout(1000);((HttpURLConnection) con).setInstanceFollowRedirects(true);String output = new BufferedReader(new InputStreamReader(con.getInputStream())).readLine();
            // Only the exact reply "false" stops loading; the RuntimeException propagates out of
            // onEnable.
            if ("false".equals(output))
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
        }catch(IOException e){}
    }
}
