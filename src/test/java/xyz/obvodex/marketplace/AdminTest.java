/*
 * Drives the admin side of the market through a scripted console session. It covers purge and
 * select by age, seller and buyer; permission-based limits; cancelling every listing; migrating
 * listings, history and mail from a hand-built SQLite file; exporting to a MySQL script;
 * placeholder values; and the transaction log. setUp starts one server and database that every
 * test in the class shares, and JUnit does not fix their order here. For that reason each test
 * uses its own seller names and checks the catalog table by seller through count.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        // Op joins with the op flag; Bob gets search rights and 1000 in money so he can buy in
        // later tests.
        start(null);
        run("join Op op", "join Bob", "perm Bob market.search", "money Bob 1000");
    }

    /**
     * Each call puts one of the material in the player's hand and lists it, so it adds one catalog
     * row for that seller.
     */
    static void publish(String name, String material, int price) {
        run("join " + name, "perm " + name + " market.publish", "hand " + name + " " + material + " 1",
                "cmd " + name + " market publish " + price);
    }

    /**
     * The condition is pasted into the SQL as it stands, so names inside it must be quoted in SQL
     * form.
     */
    static int count(String where) throws Exception {
        return rows("select * from catalog where " + where).size();
    }

    @Test
    void purgeDeletesExactlyTheMatchingRowsAfterConfirming() throws Exception {
        publish("Pam", "DIAMOND", 10);
        publish("Pam", "EMERALD", 10);
        publish("Pru", "DIAMOND", 10);
        // Backdates only Pam's emerald by ten days (10 × 24 × 3600 × 1000 ms), so a 7d age filter
        // matches it but not her fresh diamond.
        update("update catalog set publish_date = ? where seller_name = 'Pam' and item_type = 'EMERALD'",
                new Timestamp(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        // The first purge only describes its filter; nothing is deleted until -confirm.
        assertTrue(run("cmd Op market purge -t 7d -s Pam").contains("This command will remove published 7d ago with seller as Pam"));
        // Of Pam's two rows only the ten-day-old emerald is older than 7d, so exactly 1 row goes.
        assertTrue(run("cmd Op market purge -confirm").contains("Purge completed, 1 rows affected!"));
        assertEquals(0, count("seller_name = 'Pam' and item_type = 'EMERALD'"));
        assertEquals(1, count("seller_name = 'Pam'"));
        // A confirm uses up the pending purge, so a second confirm has nothing to run.
        assertTrue(run("cmd Op market purge -confirm").contains("Nothing to confirm"));
        run("cmd Op market purge -s Pru", "cmd Op market purge -confirm");
        assertEquals(0, count("seller_name = 'Pru'"));
        // A buyer filter that matches no row deletes nothing and leaves Pam's diamond in place.
        run("cmd Op market purge -b Nobody", "cmd Op market purge -confirm");
        assertEquals(1, count("seller_name = 'Pam'"));
    }

    @Test
    void selectPrintsTheMatchingRows() {
        publish("Sel", "GOLD_INGOT", 10);
        // Sel is a seller but bought nothing, so -b Sel finds no rows; -t 1d matches only listings
        // at least a day old, and this one is new.
        assertTrue(run("cmd Op market select -s Sel").contains("Item: Gold Ingot, Seller: Sel, Buyer: null"));
        assertTrue(run("cmd Op market select -b Sel").contains("No info available"));
        assertTrue(run("cmd Op market select -t 1d -s Sel").contains("No info available"));
    }

    @Test
    void permissionLimitsStackOrTakeTheHighest() throws Exception {
        run("join Lim", "perm Lim market.limits", "perm Lim market.limits.see", "perm Lim marketplace.limits.vip", "perm Lim marketplace.limits.donor");
        // Under the default stacking the two grants add up: vip's 3 plus donor's 2 (Phil's
        // placeholder test shows donor alone gives 2) makes 5.
        assertTrue(run("cmd Op market limits get Lim").contains("Lim has 0/5 published listings"));
        config("limits.multiple", "highest");
        // With highest, only the larger grant counts, which is vip's 3.
        assertTrue(run("cmd Lim market limits").contains("You have 0/3 published listings"));
        // Restored to stack so that later tests in the shared server see the default.
        config("limits.multiple", "stack");
        // set is refused while limits come from permissions rather than from the database mode
        // that DatabaseLimitsTest uses.
        assertTrue(run("cmd Op market limits set Lim 4").contains("You can't modify permissions on permissions-based system"));
        assertTrue(run("cmd Op market limits get Nobody").contains("Permissions-based limits don't support offline players!"));
    }

    @Test
    void cancelAllMarksEveryUnsoldListingCancelled() throws Exception {
        publish("Can", "DIAMOND", 10);
        // Bob holds the cancel permission but is not op, so --all is refused.
        assertTrue(run("perm Bob market.cancel", "cmd Bob market cancel --all").contains("This command is only for op's"));
        run("cmd Op market cancel --all");
        // This covers every seller in the shared database, not only Can: no unsold, uncancelled
        // row may remain.
        assertEquals(0, count("cancelled = 0 and buy_date is null"));
        assertTrue(count("seller_name = 'Can' and cancelled = 1") == 1);
    }

    @Test
    void migrateFromGlobalMarketReadsListingsHistoryAndMail() throws Exception {
        // Builds the source file in the data folder; items hold serialized ItemStack YAML that
        // listings, history and mail refer to by id.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("migrate.db"))) {
            var st = c.createStatement();
            st.execute("create table items (id integer, item text)");
            st.execute("create table listings (id integer, seller text, item integer, amount integer, price double, time bigint)");
            st.execute("create table history (id integer, action text, player text, who text, item integer, amount integer, price double, time bigint)");
            st.execute("create table mail (id integer, owner text, item integer, amount integer)");
            st.execute("insert into items values (1, 'item:\n  ==: org.bukkit.inventory.ItemStack\n  type: DIAMOND_SWORD\n  meta:\n    ==: ItemMeta\n    meta-type: UNSPECIFIC\n    display-name: Excalibur\n    lore:\n    - old blade\n')");
            st.execute("insert into items values (2, 'item:\n  ==: org.bukkit.inventory.ItemStack\n  type: EMERALD\n  amount: 3\n')");
            // An open listing by Gus of the named diamond sword.
            st.execute("insert into listings values (1, 'Gus', 1, 1, 50, " + System.currentTimeMillis() + ")");
            // A sold history entry: Hugo bought 3 emeralds from Gus.
            st.execute("insert into history values (1, 'listing_sold', 'Gus', 'Hugo', 2, 3, 20, " + System.currentTimeMillis() + ")");
            // A mail row owing 2 emeralds back to Gus.
            st.execute("insert into mail values (1, 'Gus', 2, 2)");
        }
        assertTrue(run("cmd Op market migrate globalmarket").contains("Migration finished successfully"));
        var listing = rows("select * from catalog where seller_name = 'Gus' and item_type = 'DIAMOND_SWORD'").get(0);
        assertEquals("Excalibur", listing.get("item_name"));
        // The open listing migrates as unsold, with a null buy_date.
        assertEquals(null, listing.get("buy_date"));
        assertEquals("Hugo", rows("select * from catalog where seller_name = 'Gus' and buy_date is not null").get(0).get("buyer_name"));
        // The mail row becomes a cancelled listing carrying the mailed amount 2, not the item's
        // own 3.
        assertEquals(1, count("seller_name = 'Gus' and cancelled = 1 and item_amount = 2"));
        // The migrated listing must also be buyable: Bob opens Gus's results, clicks slot 0, then
        // slot 53.
        String bought = run("cmd Bob market search player Gus", "click Bob 0", "click Bob 53");
        assertTrue(bought.contains("You purchase Excalibur successfully"), bought);
    }

    @Test
    void migrateSqliteToMysqlWritesAScriptThatLoadsEveryRow() throws Exception {
        publish("Sql", "DIAMOND", 12);
        // The stone's name holds an apostrophe and double quotes, so the generated script must
        // escape both for MySQL to load it.
        run("hand Sql STONE 2", "name Sql It's \"quoted\"", "lore Sql a lore", "cmd Sql market publish 3");
        assertTrue(run("cmd Op market migrate sqlite_mysql").contains("Migration finished successfully"));
        String script = Files.readString(data("migration.sql"));
        try (Connection c = DriverManager.getConnection(MYSQL_URL, "root", "")) {
            // The database is dropped and recreated, so the script always loads into an empty
            // schema.
            c.createStatement().execute("drop database if exists mp_migration");
            c.createStatement().execute("create database mp_migration");
            c.setCatalog("mp_migration");
            c.createStatement().execute(script);
            var rs = c.createStatement().executeQuery("select count(*), max(item_name) from catalog where seller_name = 'Sql'");
            rs.next();
            // Two rows for Sql: the diamond and the renamed stone.
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.getString(2).contains("quoted"));
            rs = c.createStatement().executeQuery("select count(*) from catalog");
            rs.next();
            // "1 = 1" counts every SQLite row, and that must equal the MySQL total.
            assertEquals(count("1 = 1"), rs.getInt(1));
        }
    }

    @Test
    void placeholdersShowTheNewestListingsAndLimits() {
        // Phil's only limit permission is donor, which grants 2 slots.
        run("join Phil", "perm Phil market.publish", "perm Phil marketplace.limits.donor", "hand Phil NAME_TAG 1", "cmd Phil market publish 42");
        String last = run("papi Phil %marketplace_last_1%");
        assertTrue(last.contains("Name Tag") && last.contains("42.0$") && last.contains("(Phil)"), last);
        // A limit of 2 with one listing published leaves 1 remaining, giving 2/1/1.
        assertTrue(run("papi Phil %marketplace_limits%/%marketplace_limits_remaining%/%marketplace_published%").contains("[papi] 2/1/1"));
    }

    @Test
    void transactionsAreLogged() throws Exception {
        publish("Lou", "DIAMOND", 10);
        // Bob buys Lou's diamond, which logs the publish and the purchase lines.
        run("cmd Bob market search player Lou", "click Bob 0", "click Bob 53", "close Bob");
        // In Lou's own menu, slot 31 opens claims and slot 0 claims the sale.
        run("perm Lou market.my", "cmd Lou market my", "click Lou 31", "click Lou 0", "close Lou");
        // Slot 12 opens Lou's unbought listings, where clicking removes the stone.
        run("hand Lou STONE 1", "cmd Lou market publish 5", "cmd Lou market my", "click Lou 12", "click Lou 0", "close Lou");
        // Op inspects Lou, and slot 21 then 0 cancels the dirt listing from the unbought view.
        run("hand Lou DIRT 1", "cmd Lou market publish 5", "cmd Op market listings Lou", "click Op 21", "click Op 0", "close Op");
        // Every action must have written its line to marketplace.log in the data folder.
        String log = Files.readString(data("marketplace.log"));
        for (String line : new String[]{"Lou published Diamond for $10", "Bob purchased Lou Diamond for $10", "Lou claimed Diamond",
                "Lou removed listing \"Stone\"", "Op cancelled a Lou listing \"Dirt\""})
            assertTrue(log.contains(line), line + " in " + log);
    }
}
