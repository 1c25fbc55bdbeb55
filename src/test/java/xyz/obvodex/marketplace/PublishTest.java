/*
 * Starts one server for the whole class, with a blacklist covering item names, lore and the nether
 * world and an identical-item limit of one, then drives publishing through commands and the
 * publish menu. Each test checks the printed output and the catalog rows read over the plugin's
 * own connection, so a refused publish must leave the hand as it was and store no row. Config
 * values changed in a test are set back before it ends because the server is shared. The last test
 * registers a listener that cancels publish and purchase events by player or seller name.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.obvodex.marketplace.api.events.MarketPlacePublishEvent;
import xyz.obvodex.marketplace.api.events.MarketPlacePurchaseEvent;

class PublishTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        start("blacklist:\n  enabled: true\n  name_enabled: true\n  lore_enabled: true\n  worlds: [nether]\n"
                + "publish:\n  identical_limit: 1\n");
        // Bob joins first so the shout broadcast has another player to reach; the assertion that
        // follows reads Bob's chat line.
        run("join Bob");
    }

    static String publisher(String name) {
        return run("join " + name, "perm " + name + " market.publish");
    }

    @Test
    void publishByPriceStoresTheHandShoutsAndLogs() throws Exception {
        publisher("Alice");
        // With the shout permission the publish is broadcast to other players as well as written
        // to the log file.
        String out = run("perm Alice market.shout", "hand Alice DIAMOND_SWORD 1", "cmd Alice market publish 100", "view Alice");
        assertTrue(out.contains("[Bob] [MarketPlace] Alice published Diamond Sword in the marketplace"), out);
        assertTrue(out.contains("[MarketPlace Log] Alice published Diamond Sword for $100"), out);
        assertTrue(out.contains("hand: empty"), out);
        var row = rows("select * from catalog where seller_name = 'Alice'").get(0);
        assertEquals("DIAMOND_SWORD", row.get("item_type"));
        assertEquals(100.0, ((Number) row.get("price")).doubleValue());
        assertTrue(Files.readString(data("marketplace.log")).contains("Alice published Diamond Sword for $100"));
    }

    @Test
    void everyPublishCheckAnswersWithItsMessageAndGivesTheItemBack() throws Exception {
        publisher("Eve");
        // An empty hand is refused before any other check.
        assertTrue(run("cmd Eve market publish 10").contains("Invalid item"));
        // Every refusal below is expected to hand the item back, as the view of the dragon egg
        // shows.
        run("hand Eve DRAGON_EGG 1");
        assertTrue(run("cmd Eve market publish 10").contains("You cannot publish this item in the market!"));
        assertTrue(run("view Eve").contains("hand: DRAGON_EGG x1"));
        // The name and the lore set here are each expected to trip the name or lore blacklist in
        // turn.
        run("hand Eve STONE 1", "name Eve Super Item");
        assertTrue(run("cmd Eve market publish 10").contains("You cannot publish this item in the market!"));
        run("hand Eve STONE 1", "lore Eve a Special Item");
        assertTrue(run("cmd Eve market publish 10").contains("You cannot publish this item in the market!"));
        run("hand Eve STONE 1");
        assertTrue(run("cmd Eve market publish 0").contains("That price is out of bounds!"));
        assertTrue(run("cmd Eve market publish ten").contains("Invalid number"));
        // nether is listed in blacklist.worlds, so publishing there is refused; moving back to
        // world restores normal publishing.
        run("world Eve nether");
        assertTrue(run("cmd Eve market publish 10").contains("You can't use MarketPlace in this world!"));
        run("world Eve world");
        // None of the refusals above may have stored a listing.
        assertTrue(rows("select * from catalog where seller_name = 'Eve'").isEmpty());
        config("allowPublish", false);
        assertTrue(run("cmd Eve market publish 10").contains("This feature is currently disabled!"));
        config("allowPublish", true);
    }

    @Test
    void publishTaxIsConfirmedByRepeatingTheCommand() throws Exception {
        publisher("Tia");
        run("perm Tia market.publish_tax.vip", "hand Tia DIAMOND 1");
        // With the vip tax permission, 4% of the price of 100 is $4, which Tia cannot pay with no
        // money.
        assertTrue(run("cmd Tia market publish 100").contains("Sorry but you have not enough money to pay publish taxes ($4)"));
        run("money Tia 10");
        // With 10 in hand the first command only asks for confirmation and stores nothing;
        // repeating it publishes and leaves 10 - 4 = 6.
        assertTrue(run("cmd Tia market publish 100").contains("By publishing this item $4 (A 4% of the raw price) will be withdrawn"));
        assertTrue(rows("select * from catalog where seller_name = 'Tia'").isEmpty());
        run("cmd Tia market publish 100");
        assertTrue(run("money Tia").contains("Tia: 6"));
        assertEquals(1, rows("select * from catalog where seller_name = 'Tia'").size());
        // A one-unit confirm time lets the pending confirmation expire during the later wait, and
        // its cancel message is addressed to Tia but printed in Uma's run.
        config("tax.publish.confirm_time", 1);
        run("hand Tia DIAMOND 1", "cmd Tia market publish 100");
        publisher("Uma");
        assertTrue(run("cmd Uma market publish", "wait 30").contains("[Tia] [MarketPlace] Publish confirm cancelled"));
    }

    @Test
    void slotAndIdenticalLimitsStopPublishing() throws Exception {
        publisher("Dan");
        // Each publish is sent twice because the tax must be confirmed by repeating the command.
        // The donor limit allows two listings at a time.
        run("perm Dan marketplace.limits.donor", "perm Dan market.publish_tax.vip", "money Dan 10", "hand Dan STONE 1", "cmd Dan market publish 5", "cmd Dan market publish 5");
        // A second stone is refused by identical_limit 1.
        assertTrue(run("hand Dan STONE 1", "cmd Dan market publish 5", "cmd Dan market publish 5").contains("You have too many identical items published already!"));
        run("hand Dan DIRT 1", "cmd Dan market publish 5", "cmd Dan market publish 5");
        // Dirt fills the second slot, so sand is refused by the slot limit.
        assertTrue(run("hand Dan SAND 1", "cmd Dan market publish 5", "cmd Dan market publish 5").contains("You reach the limit of 2 listings at the same time!"));
        assertEquals(2, rows("select * from catalog where seller_name = 'Dan'").size());
        // Each listing at 5 is taxed 4%, or 0.2, so two listings leave 10 - 0.4 = 9.6.
        assertTrue(run("money Dan").contains("Dan: 9.6"), "only the two listings are taxed");
    }

    @Test
    void publishMenuSetsPriceAndAmountAndTakesThemFromTheHand() throws Exception {
        publisher("Pia");
        run("perm Pia market.publish_tax.vip", "money Pia 100", "hand Pia DIAMOND 10", "cmd Pia market publish");
        // Slot 20 changes the price and slot 24 the amount; these clicks are expected to reach
        // price 19 and amount 3, starting from an amount of 1.
        run("click Pia 20 SHIFT_LEFT", "click Pia 20 SHIFT_LEFT", "click Pia 20 RIGHT", "click Pia 24 LEFT", "click Pia 24 LEFT");
        String menu = run("view Pia");
        assertTrue(menu.contains("Price: $19"), menu);
        assertTrue(menu.contains("Item Amount: 3"), menu);
        // The tax shown is 4% of 19 = .76.
        assertTrue(menu.contains("You are paying .76 of tax"), menu);
        // Slot 40 publishes, taking the three diamonds from the ten in hand and leaving 7.
        String out = run("click Pia 40", "view Pia");
        assertTrue(out.contains("hand: DIAMOND x7"), out);
        var row = rows("select * from catalog where seller_name = 'Pia'").get(0);
        assertEquals(3, ((Number) row.get("item_amount")).intValue());
        assertEquals(19.0, ((Number) row.get("price")).doubleValue());
        config("publish.publish_menu.money_small", 0.5);
        // With money_small at 0.5 the same shift-left plus left sequence gives 10.50, so the plain
        // left click steps by money_small.
        String half = run("cmd Pia market publish", "click Pia 20 SHIFT_LEFT", "click Pia 20 LEFT", "view Pia", "close Pia");
        config("publish.publish_menu.money_small", 1.0);
        assertTrue(half.contains("Price: $10.50"), half);
    }

    /**
     * Cancels the publish event for Vic and the purchase event for Ven's listings. For Wes's
     * listings it withdraws 495 from Bob while the purchase event runs, so the buyer's balance
     * drops below the price after the event fires.
     */
    public static class Veto implements Listener {
        @EventHandler
        public void onPublish(MarketPlacePublishEvent event) {
            if (event.getPlayer().getName().equals("Vic")) event.setCancelled(true);
        }

        @EventHandler
        public void onPurchase(MarketPlacePurchaseEvent event) {
            if (event.getItem().getSellerName().equals("Ven")) event.setCancelled(true);
            // Another plugin spends the buyer's money while the purchase runs.
            if (event.getItem().getSellerName().equals("Wes")) MarketPlace.getInstance().economy.withdrawPlayer(Bukkit.getPlayerExact("Bob"), 495);
        }
    }

    @Test
    void listenersThatCancelTheEventsStopPublishAndPurchase() throws Exception {
        // The listener stays registered on the plugin for the rest of the class, so it only reacts
        // to the names used in this test.
        Bukkit.getPluginManager().registerEvents(new Veto(), MarketPlace.getInstance());
        publisher("Vic");
        String out = run("hand Vic EMERALD 2", "cmd Vic market publish 10", "view Vic");
        assertTrue(out.contains("hand: EMERALD x2"), out);
        assertTrue(rows("select * from catalog where seller_name = 'Vic'").isEmpty());
        publisher("Ven");
        run("hand Ven DIAMOND_SWORD 1", "cmd Ven market publish 10", "perm Bob market.search", "money Bob 500");
        // The cancelled purchase leaves Bob's 500 untouched and the listing unsold.
        run("cmd Bob market search player Ven", "click Bob 0", "click Bob 53");
        assertTrue(run("money Bob").contains("Bob: 500"));
        assertTrue(rows("select * from catalog where seller_name = 'Ven' and buyer is null").size() == 1);
        publisher("Wes");
        run("hand Wes DIAMOND 1", "cmd Wes market publish 10", "cmd Bob market search player Wes", "click Bob 0");
        // Bob holds 500 before the event; the 495 withdrawn inside it leaves 5, below the price of
        // 10, so the purchase is refused after the event and the listing stays unsold.
        assertTrue(run("click Bob 53").contains("You don't have money to purchase this item!"));
        assertTrue(run("money Bob").contains("Bob: 5"));
        assertTrue(rows("select * from catalog where seller_name = 'Wes' and buyer is null").size() == 1);
    }
}
