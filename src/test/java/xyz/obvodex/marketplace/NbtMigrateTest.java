/*
 * Builds a SQLite catalog in the older layout, where each item is stored as SNBT text, starts the
 * plugin on it, and walks the migrate-nbt command through its stages. While the market is closed,
 * players get a closed notice and no menu. The operator's first run only prints a backup warning.
 * A write lock held from a second connection makes a run report a row error without finishing.
 * Once the lock and the added columns are gone, three further runs warn, migrate and reopen. The
 * migrated row has no item_nbt column and carries the name and lore taken from the SNBT, which the
 * search view then shows.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NbtMigrateTest extends ServerTest {
    /**
     * Display compound whose Name and Lore the migration is expected to copy into item_name and
     * item_lore; the final assertions compare against these values.
     */
    static final String SNBT = "{display:{Name:\"Relic\",Lore:[\"old\"]}}";

    @BeforeAll
    static void setUp() throws Exception {
        // Setting dir before start makes ServerTest reuse this folder, so the plugin opens the
        // database built here instead of creating a fresh one.
        dir = Files.createTempDirectory("market");
        Files.createDirectories(data(""));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("marketplace.db"))) {
            // The table has item_nbt as text and lacks item_bin_nbt, item_name and item_lore,
            // which is the layout the migration starts from.
            c.createStatement().execute("create table catalog (`id` integer primary key autoincrement, `seller` varchar(50), "
                    + "`seller_name` varchar(40), `claimed` boolean not null default 0, `cancelled` boolean not null default 0, "
                    + "`price` decimal(30,2) not null, `buyer` varchar(50) default null, `buyer_name` varchar(50) default null, "
                    + "`publish_date` timestamp not null default current_timestamp, `buy_date` timestamp null default null, "
                    + "`expire_time` timestamp null default null, `purchase_reference` varchar(50) null default null, "
                    + "`item_type` varchar(40) not null, `item_amount` int not null, `item_durability` int not null, `item_nbt` text)");
            var st = c.prepareStatement("insert into catalog (seller, seller_name, price, publish_date, item_type, item_amount, item_durability, item_nbt) "
                    + "values ('7c4a3f2e-0000-4000-8000-000000000001', 'Old', 25, ?, 'DIAMOND_SWORD', 1, 0, ?)");
            st.setLong(1, System.currentTimeMillis());
            st.setString(2, SNBT);
            st.executeUpdate();
        }
        // A null config writes no config.yml, so the plugin runs on its own defaults.
        start(null);
    }

    @Test
    void migrateNbtClosesTheMarketFillsTheBinaryColumnsThenOpensIt() throws Exception {
        String closed = run("join Ned", "perm Ned market.search", "cmd Ned market search all", "view Ned");
        assertTrue(closed.contains("MarketPlace is now closed") && closed.contains("(no menu)"), closed);
        assertTrue(run("join Op op", "cmd Op market migrate-nbt").contains("make sure you have a backup"));
        String[] columns = {"item_bin_nbt", "item_name", "item_lore"};
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("marketplace.db"))) {
            // With the target columns present and a write transaction held open on this
            // connection, the migration's row update cannot write, and the assertion below expects
            // that failure to be reported per row rather than as a finished migration.
            for (String column : columns) c.createStatement().execute("alter table catalog add column " + column + " text");
            // begin immediate takes SQLite's reserved lock, which blocks every other connection's
            // writes until the rollback below.
            c.createStatement().execute("begin immediate");
            String locked = run("cmd Op market migrate-nbt");
            assertTrue(locked.contains("Error updating the row") && !locked.contains("Migration done"), locked);
            // The rollback releases the lock, and the columns are dropped again so the following
            // runs start from the original layout.
            c.createStatement().execute("rollback");
            for (String column : columns) c.createStatement().execute("alter table catalog drop column " + column);
        }
        // After the failed run the warning is asked for again, then the second confirming run
        // migrates but keeps the market closed, and the third reopens it.
        assertTrue(run("cmd Op market migrate-nbt").contains("make sure you have a backup"));
        assertTrue(run("cmd Op market migrate-nbt").contains("Migration done but MarketPlace is still closed"));
        assertTrue(run("cmd Op market migrate-nbt").contains("Done! you are ready to use MarketPlace again!"));
        var row = rows("select * from catalog").get(0);
        // The text column is gone after migration and the binary NBT, name and lore columns hold
        // the item.
        assertFalse(row.containsKey("item_nbt"));
        assertEquals("Relic", row.get("item_name"));
        assertEquals("[\"old\"]", row.get("item_lore"));
        String open = run("cmd Ned market search all", "view Ned");
        assertFalse(open.contains("MarketPlace is now closed"), open);
        // The listing line shows the migrated display name and the first lore line taken from the
        // SNBT.
        assertTrue(open.contains("0: DIAMOND_SWORD x1 \"Relic\" | old"), open);
    }
}
