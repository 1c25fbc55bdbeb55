/*
 * Runs the database-backed features against MySQL: table creation and sync info, web PINs, the
 * wallet, web deliveries, database limits, and admin cancel, purge and select. The config from
 * mysql("mp_test") points the plugin at mp_test, which the tests also lock and query directly.
 * setUp captures the startup output once for the first test to inspect. The tests share one server
 * in no fixed order, so each sets the options it needs and uses its own players.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs on this machine's MariaDB, with the web market on and database limits. */
class MySqlTest extends ServerTest {
    /**
     * Output of the first join, which includes the plugin's database startup messages.
     */
    static String startup;

    @BeforeAll
    static void setUp() throws Exception {
        start(mysql("mp_test") + "webmarket:\n  enabled: true\nlimits:\n  mode: database\n");
        startup = run("join Op op");
    }

    @Test
    void enableOnMysqlCreatesTheTablesAndTheProtocolRow() throws Exception {
        assertTrue(startup.contains("Connected to Database"), startup);
        // count(*) always yields one row, so a size of 1 only shows that the table exists; the
        // backticks quote limit, a reserved word.
        for (String table : new String[]{"catalog", "webaccounts", "syncinfo", "limit"})
            assertTrue(rows("select count(*) from `" + table + "`").size() == 1, table);
        assertEquals("3", rows("select `value` from syncinfo where `key` = 'protocol'").get(0).get("value"));
        update("update syncinfo set `value` = '9' where `key` = 'tax'");
        assertTrue(run("cmd console market reload").contains("Config changes sent to web market!"));
        // Reload pushes the config back to syncinfo, replacing the 9 with 0.0.
        assertEquals("0.0", rows("select `value` from syncinfo where `key` = 'tax'").get(0).get("value"));
    }

    @Test
    void setPinStoresSaltAndHash() throws Exception {
        assertTrue(run("join Pin", "perm Pin market.setpin", "cmd Pin market setpin 1234").contains("Your pin has been established"));
        byte[] password = (byte[]) rows("select password from webaccounts where name = 'Pin'").get(0).get("password");
        // The password column holds 64 bytes: a 32-byte salt, then SHA-256 over the salt followed
        // by the PIN's UTF-8 bytes.
        byte[] salt = Arrays.copyOf(password, 32);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(salt);
        assertArrayEquals(sha.digest("1234".getBytes(StandardCharsets.UTF_8)), Arrays.copyOfRange(password, 32, 64));
        // After the rename, rejoining must leave exactly one account named Pin.
        update("update webaccounts set name = 'OldPin' where name = 'Pin'");
        run("quit Pin", "join Pin");
        assertEquals(1, rows("select * from webaccounts where name = 'Pin'").size());
    }

    @Test
    void walletMovesMoneyBetweenTheEconomyAndTheWebAccount() throws Exception {
        run("join Wal", "perm Wal market.setpin", "perm Wal market.wallet", "cmd Wal market setpin 1", "money Wal 100");
        assertTrue(run("cmd Wal market wallet deposit 40").contains("You just deposited $40 in your wallet"));
        assertTrue(run("cmd Wal market wallet check", "money Wal").contains("Wallet Money: 40$"));
        // 100 − 40 leaves 60 in the economy and 40 in the wallet.
        assertTrue(run("money Wal").contains("Wal: 60"));
        // 500 is more than the 60 left in the economy.
        assertTrue(run("cmd Wal market wallet deposit 500").contains("You don't have money to perform this action"));
        // Withdraw stays off until webmarket.account.allow_withdraw is set.
        assertTrue(run("cmd Wal market wallet withdraw 10").contains("This feature is currently disabled!"));
        config("webmarket.account.allow_withdraw", true);
        assertTrue(run("cmd Op market wallet withdraw Wal 10").contains("You just withdraw $10 from your wallet"));
        // The op withdraws 10 for Wal, so 60 + 10 = 70.
        assertTrue(run("money Wal").contains("Wal: 70"));
        assertTrue(run("cmd Op market wallet check Nobody").contains("Sorry but this account doesn't exists"));
    }

    @Test
    void twoWithdrawsCloseTogetherPayOutOnlyTheWalletsMoney() throws Exception {
        // Set here as well, because test order is not fixed.
        config("webmarket.account.allow_withdraw", true);
        run("join Two", "perm Two market.setpin", "cmd Two market setpin 2");
        // A wallet of 30 covers one withdraw of 20 but not two.
        update("update webaccounts set money = 30 where name = 'Two'");
        Thread[] withdraws = new Thread[2];
        try (Connection c = DriverManager.getConnection(MYSQL_URL, "root", "")) {
            // A write lock from another connection holds both withdraws at the table until unlock,
            // so they reach it close together.
            c.createStatement().execute("lock tables mp_test.webaccounts write");
            for (int i = 0; i < 2; i++) (withdraws[i] = new Thread(() -> console.run("cmd Op market wallet withdraw Two 20"))).start();
            // The pause lets both threads start and block before the lock is released.
            Thread.sleep(500);
            c.createStatement().execute("unlock tables");
            for (Thread withdraw : withdraws) withdraw.join();
        }
        String out = run("money Two");
        // Only one withdraw pays: 20 reaches the economy and 30 − 20 = 10 stays, too little for
        // the second.
        assertTrue(out.contains("You don't have money to perform this action") && out.contains("Two: 20"), out);
        assertEquals(10.0, ((Number) rows("select money from webaccounts where name = 'Two'").get(0).get("money")).doubleValue());
    }

    @Test
    void deliveriesHandTheItemOverAndLeaveTheList() throws Exception {
        run("join Del", "perm Del market.publish", "hand Del EMERALD 2", "cmd Del market publish 10",
                "join Rex", "perm Rex market.setpin", "perm Rex market.my", "cmd Rex market setpin 9");
        Object id = rows("select id from catalog where seller_name = 'Del'").get(0).get("id");
        // Marks the listing as bought by Rex with the WEBMARKET reference.
        update("update catalog set buyer = ?, buyer_name = 'Rex', buy_date = ?, purchase_reference = 'WEBMARKET' where id = ?",
                rows("select uuid from webaccounts where name = 'Rex'").get(0).get("uuid"), new Timestamp(System.currentTimeMillis()), id);
        // deliveries is a JSON array of listing ids written as strings.
        update("update webaccounts set deliveries = ? where name = 'Rex'", "[\"" + id + "\"]");
        String menu = run("cmd Rex market my", "view Rex");
        // Slot 33 shows the delivery count.
        assertTrue(menu.contains("33: MINECART") && menu.contains("Deliveries (1)"), menu);
        String out = run("click Rex 33", "click Rex 0", "view Rex");
        assertTrue(out.contains("You claimed a delivery!") && out.contains("hand: EMERALD x2"), out);
        // Claiming removes the id, leaving an empty array.
        assertEquals("[]", rows("select deliveries from webaccounts where name = 'Rex'").get(0).get("deliveries"));
        run("hand Del DIAMOND 1", "cmd Del market publish 20", "hand Del GOLD_INGOT 1", "cmd Del market publish 30");
        // Ordered by price, so index 0 is the 20 diamond and index 1 is the 30 gold.
        var ids = rows("select id from catalog where seller_name = 'Del' and buyer is null order by price");
        Object diamond = ids.get(0).get("id"), gold = ids.get(1).get("id");
        update("update catalog set buyer = ?, buyer_name = 'Rex', buy_date = ?, purchase_reference = 'WEBMARKET' where id in (?, ?)",
                rows("select uuid from webaccounts where name = 'Rex'").get(0).get("uuid"), new Timestamp(System.currentTimeMillis()), diamond, gold);
        update("update webaccounts set deliveries = ? where name = 'Rex'", "[\"" + diamond + "\",\"" + gold + "\"]");
        menu = run("cmd Rex market my", "click Rex 33", "view Rex");
        // With the menu already open, the diamond is dropped from the stored list, so clicking it
        // must be refused while the still-listed gold is delivered.
        update("update webaccounts set deliveries = ? where name = 'Rex'", "[\"" + gold + "\"]");
        assertTrue(run("click Rex " + slot(menu, "DIAMOND")).contains("Sorry, this item is no longer available"));
        out = run("click Rex " + slot(menu, "GOLD_INGOT"));
        assertTrue(out.contains("You claimed a delivery!"), out);
    }

    @Test
    void databaseLimitsOnMysql() {
        // The same steps as on SQLite, this time against the MySQL limit table.
        DatabaseLimitsTest.LimitsCheck.setIncrementDecrementAndPublish();
    }

    @Test
    void cancelAllPurgeAndSelectOnMysql() throws Exception {
        run("join Can", "perm Can market.publish", "hand Can DIAMOND 1", "cmd Can market publish 10",
                "hand Can STONE 1", "cmd Can market publish 10");
        // -t 1d finds nothing, because both listings are new.
        assertTrue(run("cmd Op market select -t 1d -s Can").contains("No info available"));
        assertTrue(run("cmd Op market select -s Can").contains("Seller: Can"));
        run("cmd Op market cancel --all");
        assertEquals(2, rows("select * from catalog where seller_name = 'Can' and cancelled = 1").size());
        // Cancelled rows are still purged, so both go.
        assertTrue(run("cmd Op market purge -s Can", "cmd Op market purge -confirm").contains("Purge completed, 2 rows affected!"));
    }
}
