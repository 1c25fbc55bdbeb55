/*
 * Holds the plugin's database handle and sets up its schema. connect picks SQLite or MySQL from
 * database.type, opens the connection, runs createTables, and schedules a recurring asynchronous
 * caffeineQuery. createTables creates the catalog and limit tables, and on MySQL with WebMarket
 * enabled also the web tables, whose info table gets the protocol and settings through
 * sendWebParameter. It then adds any missing catalog columns and sets the static usingBinaryNBT
 * flag. The static getPreparedStatement and getConnection go through the instance stored by the
 * constructor, so they need a constructed and connected manager.
 */
package xyz.obvodex.marketplace.database;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.commands.CommandNBTMigrate;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.internal.Database;
import xyz.obvodex.marketplace.database.internal.MySQL;
import xyz.obvodex.marketplace.database.internal.SQLite;
import xyz.obvodex.marketplace.webmarket.WebMarket;

public class DatabaseManager {

    /**
     * Assigned by connect; null before it runs.
     */
    public Database database;
    private MarketPlace pl;
    /**
     * Set by the constructor; the most recently constructed manager is the one the static helpers
     * use.
     */
    private static DatabaseManager instance;
    /**
     * Stays true until connect reads the configuration, so isMySQL reports false before that.
     */
    boolean sqlite = true;

    /**
     * Database Handler constructor
     * @param pl 
     */
    public DatabaseManager(MarketPlace pl) {
        this.instance = this;
        this.pl = pl;
    }
    
    /**
     * Get the current handler
     * @return DatabaseManager instance
     */
    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * If using MySQL locks the catalog table
     */
    public void lockCatalog() {
        // Locks the catalog for writing on the current MySQL connection until unlockCatalog runs;
        // on SQLite both calls do nothing.
        if (DatabaseManager.getInstance().isMySQL()) {
            DatabaseManager.getInstance().database.update("lock tables " + ConfigManager.getString("database.tables.catalog") + " write");
        }
    }

    /**
     * If using MySQL unlock catalog table
     */
    public void unlockCatalog() {
        // The unlock runs on the calling thread, so a lock taken after this returns stays held.
        if (DatabaseManager.getInstance().isMySQL()) {
            DatabaseManager.getInstance().database.update("unlock tables");
        }
    }
    
    /**
     * Check if we are using MySQL
     * @return true if using MySQL, false if using SQLite
     */
    public boolean isMySQL() {
        return !sqlite;
    }

    /**
     * Connect to the database depending on the administrator requirements
     */
    public void connect() {
        // The assignment stores the chosen type in the field as it branches; any value other than
        // "sqlite" (case-insensitive), e.g. "mysql", selects MySQL.
        if (sqlite = ConfigManager.getString("database.type").equalsIgnoreCase("sqlite")) {
            database = new SQLite(pl.getDataFolder().getAbsolutePath() + "/" + ConfigManager.getString("database.sqlite.file"));
            pl.getLogger().info("Connecting to SQLite DB");
        } else {
            database = new MySQL(ConfigManager.getString("database.mysql.hostname"), ConfigManager.getString("database.mysql.username"), ConfigManager.getString("database.mysql.database"), ConfigManager.getString("database.mysql.password"), ConfigManager.getString("database.mysql.port"), ConfigManager.getString("database.mysql.suffix"));
            pl.getLogger().info("Connecting to MySQL DB");
        }
        // A failure while opening the connection or creating tables is only printed; the periodic
        // query is still scheduled.
        try {
            database.openConnection();
            pl.getLogger().info("Connected to Database");
            createTables();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // First run after 100 ticks, then every 20 × 60 × 30 = 36000 ticks.
        Bukkit.getScheduler().runTaskTimerAsynchronously(pl, () -> {
            try {
                database.caffeineQuery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 100L, 20L * 60L * 30L); // every 30 min 
    }

    /**
     * Create the SQLite catalog table if not exists
     * @param tableName the name of the table to create
     */
    public boolean createSQLiteCatalog(String tableName) {
        // Returns whatever database.update reports; the column set matches the MySQL statement,
        // with SQLite's autoincrement integer key instead of a separate primary key clause.
        return database.update("create table if not exists `" + tableName +
                    "` (`id` integer primary key autoincrement, " +
                    "`seller` varchar(50), " + 
                    "`seller_name` varchar(40), " +
                    "`claimed` boolean not null default 0, " +
                    "`cancelled` boolean not null default 0, " +
                    "`price` decimal(30,2) not null, " + 
                    "`buyer` varchar(50) default null, " +
                    "`buyer_name` varchar(50) default null, " +
                    "`publish_date` timestamp not null default current_timestamp, " +
                    "`buy_date` timestamp null default null, " +
                    "`expire_time` timestamp null default null, " +
                    "`purchase_reference` varchar(50) null default null, " +
                    "`item_type` varchar(40) not null, " +
                    "`item_amount` int not null, " +
                    "`item_durability` int not null, " +
                    "`item_bin_nbt` blob default null, " +
                    "`item_name` text default null, " +
                    "`item_lore` text default null)");
    }

    /**
     * Create the MySQL catalog table if not exists
     * @return native statement for MySQL catalog table creation
     */
    public String getMySQLCatalogStatement() {
        // Unlike the SQLite version, this reads the catalog table name from configuration itself
        // instead of taking it as a parameter.
        return "create table if not exists `" + ConfigManager.getString("database.tables.catalog") +
                    "` (`id` int not null auto_increment, " +
                    "`seller` varchar(50), " + 
                    "`seller_name` varchar(40), " +
                    "`claimed` boolean not null default 0, " +
                    "`cancelled` boolean not null default 0, " +
                    "`price` decimal(30,2) not null, " + 
                    "`buyer` varchar(50) default null, " +
                    "`buyer_name` varchar(50) default null, " +
                    "`publish_date` timestamp not null default current_timestamp, " +
                    "`buy_date` timestamp null default null, " +
                    "`expire_time` timestamp null default null, " +
                    "`item_type` varchar(40) not null, " +
                    "`item_amount` int not null, " +
                    "`item_durability` int not null, " +
                    "`item_bin_nbt` mediumblob default null, " +
                    "`item_name` mediumtext default null, " +
                    "`item_lore` mediumtext default null, " +
                    "`purchase_reference` varchar(50) null default null, " +
                    "primary key (`id`))";
    }

    /**
     * Check if the tables exists,
     * If they don't exists please create a new one
     */
    public void createTables() {
        // The limit table is created only when limits.mode is anything other than "permissions"
        // (case-insensitive), on both backends.
        if (sqlite) {
            createSQLiteCatalog(ConfigManager.getString("database.tables.catalog"));

            // WebMarket tables are created only on MySQL; with SQLite the feature gets just this
            // warning.
            if (WebMarket.isEnabled()) {
                MarketPlace.getInstance().getLogger().warning("WebMarket is enabled but database source is set to SQLite, please initialize MySQL in order to use this feature");
            }

            if (!ConfigManager.getString("limits.mode").equalsIgnoreCase("permissions")) {
                database.update("create table if not exists `" + ConfigManager.getString("database.tables.limit")
                        + "` (`uuid` varchar(50) primary key, "
                        + "`name` varchar(40), "
                        + "`limit` int not null)");
            }
        } else {
            database.update(getMySQLCatalogStatement());

            if (WebMarket.isEnabled()) {
                // Create webmarket table
                database.update("create table if not exists `" + WebMarket.getTableName() +
                    "` (`uuid` varchar(50), " +
                    "`name` varchar(40), " +
                    "`money` decimal(30, 2) not null default 0, " +
                    "`deliveries` mediumtext, " + 
                    "`wishlist` mediumtext, " + 
                    "`password` binary(64), " +
                    "`permission` int default 0, " +
                    "primary key (`uuid`))"
                );
    
                // Create WebMarket info table
                database.update("create table if not exists `" + WebMarket.getInfoTableName() + "` (" +
                    "`key` varchar(50)," +
                    "`value` mediumtext," +
                    "primary key (`key`))"
                );
                // The info table is keyed by `key`, so each start rewrites the protocol row and
                // the settings pushed next instead of adding rows.
                sendWebParameter("protocol", WebMarket.PROTOCOL_VERSION);
                pushWebConfig();
                MarketPlace.getInstance().getLogger().info("WebMarket protocol is: " + WebMarket.PROTOCOL_VERSION);
            }
            if (!ConfigManager.getString("limits.mode").equalsIgnoreCase("permissions")) {
                database.update("create table if not exists `" + ConfigManager.getString("database.tables.limit") + 
                    "` (`uuid` varchar(50), `name` varchar(40), `limit` int not null, primary key (`uuid`))");
            }
        }
        // "limit 0" returns no rows, but the result metadata still lists every catalog column,
        // which is enough to detect older table layouts.
        try (PreparedStatement ppst = getPreparedStatement("select * from " + ConfigManager.getString("database.tables.catalog") + " limit 0")) {
            ResultSet rs = ppst.executeQuery();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnName(i));
            }
            // Binary NBT counts as in use only when item_bin_nbt exists and item_nbt does not; a
            // table holding both is treated as not binary.
            usingBinaryNBT = (columns.contains("item_bin_nbt") && !columns.contains("item_nbt"));
            // Each missing column is added with the same definition the create statements use, so
            // older catalog tables gain it in place.
            if (!columns.contains("cancelled")) {
                MarketPlace.getInstance().getLogger().info("Creating `cancelled` column");
                database.update("alter table `" + ConfigManager.getString("database.tables.catalog") + "` add column `cancelled` boolean not null default 0");
            }
            if (!columns.contains("expire_time")) {
                MarketPlace.getInstance().getLogger().info("Creating `expire_time` column");
                database.update("alter table `" + ConfigManager.getString("database.tables.catalog") + "` add column `expire_time`  timestamp null default null");
            }
            if (!columns.contains("purchase_reference")) {
                MarketPlace.getInstance().getLogger().info("Creating `purchase_reference` column");
                database.update("alter table `" + ConfigManager.getString("database.tables.catalog") + "` add column `purchase_reference` varchar(50) null default null");
            }
            // A repeating main-thread task, starting at once and running every 700 ticks, logs the
            // migration warning while usingBinaryNBT is false. It stays silent while
            // CommandNBTMigrate.doing is set and cancels itself on the first run that finds the
            // flag true.
            if (!usingBinaryNBT) {
                new BukkitRunnable() {
                    public void run() {
                        if (usingBinaryNBT) {
                            this.cancel();
                            return;
                        }
                        if (!CommandNBTMigrate.doing) {
                            MarketPlace.getInstance().getLogger().warning("SNBT is deprecated since 3.0.0 and you are still using it, you should migrate in order to get better compatibility");
                            MarketPlace.getInstance().getLogger().warning("In order to migrate please check this quick guide: https://plugin-docs.example/en/latest/misc/nbt_migration.html");
                        }
                    }
                }.runTaskTimer(MarketPlace.getInstance(), 0L, 700L);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send WebMarket configuration
     */
    public void pushWebConfig() {
        // Tax and the webhook flag are always sent; the webhook details are pushed only when the
        // webhook is enabled.
        sendWebParameter("tax", ConfigManager.getDouble("tax.webPurchaseTax"));
        sendWebParameter("webhook_enabled", ConfigManager.getBoolean("discordWebhook.enabled"));
        if (ConfigManager.getBoolean("discordWebhook.enabled")) {
            sendWebParameter("webhook_url", ConfigManager.getString("discordWebhook.url"));
            sendWebParameter("webhook_botname", ConfigManager.getString("discordWebhook.botName"));
            sendWebParameter("webhook_botavatar", ConfigManager.getString("discordWebhook.botAvatar"));
            sendWebParameter("webhook_purchase_enabled", ConfigManager.getBoolean("discordWebhook.notification.purchase.enabled"));
            sendWebParameter("webhook_purchase_title", ConfigManager.getString("discordWebhook.notification.purchase.title"));
            sendWebParameter("webhook_purchase_description", ConfigManager.getString("discordWebhook.notification.purchase.description"));
            // Color.decode reads values such as "#FF0000", and getRGB adds an opaque alpha byte;
            // the mask keeps the 24 colour bits, giving 16711680. An unparsable value throws
            // NumberFormatException out of this method.
            sendWebParameter("webhook_purchase_color", Color.decode(ConfigManager.getString("discordWebhook.notification.purchase.color")).getRGB() & 0xFFFFFF);
        }
    }

    /**
     * Send WebMarket parameter to database
     */
    public void sendWebParameter(String key, Object value) {
        // The value is stored as its toString text, e.g. true becomes "true", and the same text is
        // bound twice, once for the insert and once for the duplicate-key update.
        try (PreparedStatement statement = getPreparedStatement("insert into `" + WebMarket.getInfoTableName() + "` (`key`, `value`) values (?, ?) on duplicate key update `value`=?")) {
            statement.setString(1, key);
            // A null value throws here inside the try, so it is printed and nothing is written.
            statement.setString(2, value.toString());
            statement.setString(3, value.toString());
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Statics

    /**
     * Get a prepared statement depending on the Database type seleted
     * @throws ClassNotFoundException if the class is not found
     * @throws SQLException if the requested SQL statement is malformed
     * @return java prepared statement
     */
    public static PreparedStatement getPreparedStatement(String query) throws ClassNotFoundException, SQLException {
        // Delegates to the current instance's database, so it needs connect to have run.
        return getInstance().database.getPreparedStatement(query);
    }

    /**
     * Get the current database connection
     * @return Database connection
     */
    public static Connection getConnection() {
        return getInstance().database.getConnection();
    }

    /**
     * Set by createTables from the catalog's column layout; false until then, and read by the
     * warning task to stop itself.
     */
    public static boolean usingBinaryNBT = false;

}
