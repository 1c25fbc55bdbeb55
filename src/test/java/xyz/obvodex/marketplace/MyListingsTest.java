/*
 * Covers a seller's own-listings menus: claim buttons, claiming money after seller tax, removing
 * listings with publish-tax refunds, taking back expired and cancelled items, purchase and sales
 * history, admin inspection, and join-time notices. The config turns on tax return for both
 * cancelled and expired listings and sets a 1s timeout for market.timeout.short. Bob is the only
 * buyer in the class. The sell helper makes him buy through the search menu, and because the tests
 * share one server, each uses its own seller.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MyListingsTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        start("tax:\n  publish:\n    return_on_cancel: true\n    return_on_cancel_expired: true\n"
                + "timeout:\n  permissions:\n  - market.timeout.short=1s\n");
        run("join Bob", "perm Bob market.search", "perm Bob market.my", "money Bob 1000");
    }

    /** NAME sells MATERIAL for PRICE to Bob. */
    static void sell(String name, String material, int price) {
        run("join " + name, "perm " + name + " market.publish", "perm " + name + " market.my",
                "hand " + name + " " + material + " 1", "cmd " + name + " market publish " + price);
        // Finds the slot that shows the material in Bob's search view, clicks it, then clicks slot
        // 53 to buy.
        String results = run("cmd Bob market search player " + name, "view Bob");
        run("click Bob " + slot(results, material), "click Bob 53", "close Bob");
    }

    @Test
    void myListingsShowsEveryViewAndMarksWaitingClaims() {
        run("join Mia", "perm Mia market.my");
        String empty = run("cmd Mia market my", "view Mia");
        // These are the buttons of an empty my-listings menu; 31 shows GOLDEN_APPLE x1 while
        // nothing waits to be claimed.
        for (String button : new String[]{"10: ENCHANTED_BOOK", "12: NAME_TAG", "14: BARRIER", "16: BOOK", "31: GOLDEN_APPLE x1", "45: ARROW"})
            assertTrue(empty.contains(button), button + " in " + empty);
        sell("Mia", "DIAMOND", 10);
        // With a sale waiting, the same button appears in the ":1" form.
        assertTrue(run("cmd Mia market my", "view Mia").contains("31: GOLDEN_APPLE:1"));
        // Slot 45 leads back to the main MarketPlace menu.
        assertTrue(run("click Mia 45", "view Mia").contains("[view] MarketPlace\n"));
    }

    @Test
    void claimPaysPriceLessSellerTaxAndClaimAllPaysTheRest() throws Exception {
        sell("Cleo", "DIAMOND", 100);
        sell("Cleo", "EMERALD", 200);
        sell("Cleo", "GOLD_INGOT", 300);
        String menu = run("cmd Cleo market my", "click Cleo 31", "view Cleo");
        // Earning is the sale price and Total is what is left after seller tax: 100 less 1.35
        // gives 98.65.
        assertTrue(menu.contains("Earning: $100") && menu.contains("Total: 98.65"), menu);
        assertTrue(run("click Cleo " + slot(menu, "DIAMOND")).contains("You claim $98.65 from Diamond"));
        assertTrue(run("money Cleo").contains("Cleo: 98.65"));
        // The other two sales, 200 + 300 = 500 at the same 98.65 rate, pay 493.25.
        assertTrue(run("click Cleo 51").contains("You claimed the money of 2 sold items and got 493.25$"));
        // 98.65 + 493.25 = 591.9.
        assertTrue(run("money Cleo").contains("Cleo: 591.9"));
        assertEquals(3, rows("select * from catalog where seller_name = 'Cleo' and claimed = 1").size());
    }

    @Test
    void removingAnOwnListingGivesTheItemAndTheTaxBack() throws Exception {
        // Ron starts with 10 and holds the vip publish-tax permission, so publishing takes tax
        // from that balance.
        run("join Ron", "perm Ron market.publish", "perm Ron market.my", "perm Ron market.publish_tax.vip", "money Ron 10",
                "hand Ron DIAMOND_SWORD 1", "cmd Ron market publish 100", "cmd Ron market publish 100");
        String menu = run("cmd Ron market my", "click Ron 12", "view Ron");
        String out = run("click Ron " + slot(menu, "DIAMOND_SWORD"), "money Ron", "view Ron");
        assertTrue(out.contains("You remove succesfully your listing Diamond Sword!"), out);
        // The publish tax comes back on removal, so after the $4 deposit Ron is at his starting 10
        // again, with the sword in hand.
        assertTrue(out.contains("$4 has been deposited to your account"), out);
        assertTrue(out.contains("Ron: 10") && out.contains("hand: DIAMOND_SWORD x1"), out);
        // Removing deletes the row instead of marking it.
        assertTrue(rows("select * from catalog where seller_name = 'Ron'").isEmpty());
    }

    @Test
    void expiredAndCancelledListingsAreTakenBack() throws Exception {
        run("join Exa", "perm Exa market.publish", "perm Exa market.my", "perm Exa market.timeout.short",
                "hand Exa EMERALD 4", "cmd Exa market publish 50", "wait 30");
        // With the 1s timeout the listing expires during the wait and drops out of Bob's search
        // results.
        assertFalse(run("cmd Bob market search player Exa", "view Bob").contains("  0: EMERALD"));
        String menu = run("cmd Exa market my", "click Exa 14", "view Exa");
        assertTrue(menu.contains("[view] Cancelled/Expired listings") && menu.contains("EMERALD x4"), menu);
        // Taking it back returns the whole stack of 4 and deletes the row.
        String out = run("click Exa " + slot(menu, "EMERALD"), "view Exa");
        assertTrue(out.contains("You remove succesfully your listing 4 Emerald!") && out.contains("hand: EMERALD x4"), out);
        assertTrue(rows("select * from catalog where seller_name = 'Exa'").isEmpty());
    }

    @Test
    void historyListsPurchasesAndSales() {
        sell("Hal", "IRON_INGOT", 40);
        // Slot 10 opens purchase history and slot 16 opens sales history.
        String purchases = run("cmd Bob market my", "click Bob 10", "view Bob");
        assertTrue(purchases.contains("[view] Purchases History") && purchases.contains("Seller: Hal"), purchases);
        String sales = run("cmd Hal market my", "click Hal 16", "view Hal");
        assertTrue(sales.contains("[view] Sales History") && sales.contains("IRON_INGOT") && sales.contains("Buyer: Bob"), sales);
    }

    @Test
    void inspectingAPlayerCancelsOrDeletesTheirListings() throws Exception {
        run("join Ina", "perm Ina market.publish", "hand Ina DIAMOND 1", "cmd Ina market publish 10",
                "hand Ina EMERALD 1", "cmd Ina market publish 20", "join Op op");
        String inspect = run("cmd Op market listings Ina", "view Op");
        // Slot 21 opens the inspected player's unbought listings.
        assertTrue(inspect.contains("[view] Inspecting Ina") && inspect.contains("21: NAME_TAG"), inspect);
        String unbought = run("click Op 21", "view Op");
        assertTrue(unbought.contains("Click to cancel") && unbought.contains("Shift-Click to delete"), unbought);
        // A plain click cancels the listing but keeps its row.
        assertTrue(run("click Op " + slot(unbought, "DIAMOND")).contains("Item Diamond cancelled"));
        unbought = run("view Op");
        // A shift-click deletes the emerald row outright.
        String deleted = run("click Op " + slot(unbought, "EMERALD") + " SHIFT_LEFT", "view Op");
        assertTrue(deleted.contains("EMERALD x1"), deleted);
        // Only the cancelled diamond is left.
        assertEquals(1, rows("select * from catalog where seller_name = 'Ina'").size());
        // Slot 23 opens the inspected player's cancelled listings.
        String cancelled = run("cmd Op market listings Ina", "click Op 23", "view Op");
        assertTrue(cancelled.contains("DIAMOND x1"));
        run("click Op " + slot(cancelled, "DIAMOND"), "perm Ina market.publish_tax.vip", "money Ina 1",
                "hand Ina GOLD_INGOT 1", "cmd Ina market publish 20", "cmd Ina market publish 20");
        unbought = run("cmd Op market listings Ina", "click Op 21", "view Op");
        String refund = run("click Op " + slot(unbought, "GOLD_INGOT") + " SHIFT_LEFT", "money Op", "money Ina");
        // Deleting refunds Ina's publish tax: 20 at Ron's rate of 4 on 100 gives .80, which brings
        // Ina back to 1, and Op pays nothing.
        assertTrue(refund.contains("[Ina] [MarketPlace] $.80 has been deposited") && refund.contains("Op: 0\n") && refund.contains("Ina: 1\n"), refund);
    }

    @Test
    void joiningTellsOfSalesToClaimAndRenamesTheBuyer() throws Exception {
        sell("Jo", "DIAMOND", 10);
        // Renames the buyer on every bought row, and in this class that buyer is always Bob.
        update("update catalog set buyer_name = 'OldBob' where buyer is not null");
        assertTrue(run("quit Jo", "join Jo").contains("You have 1 listings to claim"));
        run("quit Bob", "join Bob");
        // Bob rejoining must rename his rows away from OldBob.
        assertTrue(rows("select * from catalog where buyer_name = 'OldBob'").isEmpty());
    }
}
