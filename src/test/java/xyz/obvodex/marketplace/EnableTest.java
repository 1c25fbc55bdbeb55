/*
 * Follows the plugin's lifecycle in a fixed order: enable, help, tab completion, docs generation,
 * reload, disable, and a start without Vault. @Order is needed because the tests share one server
 * and later steps rely on earlier ones. Op and Max join in the first two tests and are used
 * afterwards, step 6 stops the server, and step 7 starts a new one.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import xyz.obvodex.marketplace.configuration.ConfigManager;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EnableTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        start(null);
    }

    @Test
    @Order(1)
    void enableWritesConfigOpensDatabaseAndRegistersCommands() throws Exception {
        String log = run("join Op op", "perm Op market.search");
        assertTrue(log.contains("Hooking with PlaceholderAPI") && log.contains("WOOD_PICKAXE cannot be found"), log);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml").toFile());
        // The config.yml written on first enable must hold every key that ConfigManager lists as a
        // default.
        for (ConfigManager.DefaultNode node : ConfigManager.getDefaultNodes())
            assertTrue(config.contains(node.key), node.key);
        assertTrue(rows("select * from catalog").isEmpty());
        // Both mp and marketall must be registered: mp opens the main menu and marketall opens the
        // search-all view.
        assertTrue(run("cmd Op mp search", "view Op").contains("[view] MarketPlace"));
        assertTrue(run("cmd Op marketall", "view Op").contains("[view] Search all MarketPlace"));
    }

    @Test
    @Order(2)
    void helpShowsPermittedSubcommandsAndOpsSeeVersions() throws Exception {
        // Max has only market.search, so help lists search and leaves publish out.
        String player = run("join Max", "perm Max market.search", "cmd Max market");
        assertTrue(player.contains("[Max] [MarketPlace] /market search"), player);
        assertFalse(player.contains("/market publish"), player);
        String op = run("cmd Op market help");
        assertTrue(op.contains("MarketPlace version: 3.0.0"), op);
        assertTrue(op.contains("Using economy:"), op);
        assertTrue(op.contains("/market publish"), op);
        assertTrue(run("cmd Op market help limits").contains("/market limits [set|get|increment|decrement]"));
        assertTrue(run("cmd Op market help purge").contains("read this: http://plugin-docs.example/"));
        // With skiphelp on, a bare /market opens the menu instead of help; it is switched back off
        // so later steps see help again.
        config("commands.skiphelp", true);
        assertTrue(run("cmd Max market", "view Max").contains("[view] MarketPlace"));
        config("commands.skiphelp", false);
    }

    @Test
    @Order(3)
    void tabCompletesSubcommandsThenArgumentChoices() {
        String first = run("tab Op market pu");
        assertTrue(first.contains("publish") && first.contains("purge"), first);
        // Argument choices are shown in brackets, so "[s" completes to "[set]".
        assertTrue(run("tab Op market limits [s").contains("[set]"));
        // Completion is filtered by permission, and Max lacks publish.
        assertFalse(run("tab Max market pu").contains("publish"));
    }

    @Test
    @Order(4)
    void debugWritesOneDocPagePerNode() throws Exception {
        run("cmd Op market debug");
        for (ConfigManager.DefaultNode node : ConfigManager.getDefaultNodes())
            assertTrue(Files.exists(data("MarketPlaceDocs/source/config/" + node.key + ".rst")), node.key);
        assertTrue(Files.readString(data("MarketPlaceDocs/source/config/index.rst")).contains(":doc:`allowPublish`"));
        // The limits.permissions page lists the default entries, one of them granting 3.
        assertTrue(Files.readString(data("MarketPlaceDocs/source/config/limits.permissions.rst")).contains("=3\n- "));
    }

    @Test
    @Order(5)
    void reloadReadsAliasesAndMenuItemsAgain() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml").toFile());
        // Edits config.yml on disk so reload has new values to read: a find alias for search and a
        // DIAMOND icon for the search-all button at slot 31.
        config.set("command.search.aliases", List.of("find"));
        config.set("menu.items.searchAll.item", "DIAMOND");
        config.save(data("config.yml").toFile());
        assertTrue(run("cmd console market reload").contains("MarketPlace Reloaded"));
        assertTrue(run("cmd Op market find", "view Op").contains("31: DIAMOND"));
    }

    @Test
    @Order(6)
    void disableClosesTheDatabaseConnection() throws Exception {
        // The database object is taken before stop, so its connection can still be checked
        // afterwards.
        var database = MarketPlace.getInstance().databaseManager.database;
        console.stop();
        assertTrue(database.getConnection().isClosed());
    }

    @Test
    @Order(7)
    void withoutVaultThePluginDisablesItself() throws Exception {
        dir = null;
        // Only PlaceholderAPI is supplied, so Vault is absent and the plugin must disable itself
        // without creating a databaseManager.
        start(null, "PlaceholderAPI");
        assertTrue(run().contains("MarkPlace need Vault to work, disabling..."));
        assertEquals(null, MarketPlace.getInstance().databaseManager);
    }
}
