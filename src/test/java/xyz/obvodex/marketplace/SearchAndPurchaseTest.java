/*
 * Starts one server with a one-second chat search timeout and a single listing: Sam's five stones
 * named Shiny Rock with the lore very rare, priced 20. Tests browse the menus through printed
 * views and slot clicks, buy through the confirm menu and read the catalog. Listings from earlier
 * tests stay in the shared catalog, so item slots are looked up with slot() rather than fixed.
 * Config changes are set back at the end of each test.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.database.DatabaseManager;

class SearchAndPurchaseTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        start("chatsearch:\n  timeout_seconds: 1\n");
        run("join Sam", "perm Sam market.publish", "join Ann", "perm Ann market.search",
                "hand Sam STONE 5", "name Sam &bShiny Rock", "lore Sam very rare", "cmd Sam market publish 20");
    }

    static String buyer(String name, int money) {
        return run("join " + name, "perm " + name + " market.search", "money " + name + " " + money);
    }

    @Test
    void searchMenuShowsEachEnabledSearchAllListingsAndMyListings() throws Exception {
        String menu = run("cmd Ann market search", "view Ann");
        // Each listed button must appear in the main search menu; turning searches.id off removes
        // the apple button.
        for (String button : new String[]{"10: NAME_TAG", "12: APPLE", "14: BOOK", "16: BOOKSHELF", "31: GOLDEN_APPLE", "45: ARROW"})
            assertTrue(menu.contains(button), button + " in " + menu);
        config("searches.id", false);
        assertFalse(run("cmd Ann market search", "view Ann").contains(": APPLE"));
        config("searches.id", true);
    }

    @Test
    void directSearchesOpenTheirResults() throws Exception {
        // A name search titles the results with the search term and shows only matching listings,
        // so the diamond sword sold elsewhere is absent.
        String name = run("cmd Ann market search name Shiny", "view Ann");
        assertTrue(name.contains("[view] MarketPlace (Shiny)") && name.contains("0: STONE x5 \"Shiny Rock\""), name);
        assertFalse(name.contains("DIAMOND_SWORD"), name);
        assertTrue(run("cmd Ann market search lore rare", "view Ann").contains("0: STONE x5"));
        assertTrue(run("cmd Ann market search player Sam", "view Ann").contains("[view] MarketPlace (Sam)"));
        assertTrue(run("cmd Ann market search all", "view Ann").contains("STONE x5 \"Shiny Rock\""));
        assertTrue(run("cmd Ann market search id", "view Ann").contains("[view] Search By ID"));
        assertTrue(run("cmd Ann market search categories", "view Ann").contains("[view] Select a category"));
        config("searches.lore", false);
        // A disabled search is refused with a message instead of opening an empty result page.
        String off = run("cmd Ann market search lore rare", "view Ann");
        assertTrue(off.contains("This feature is currently disabled!") && !off.contains("(rare)"), off);
        config("searches.lore", true);
    }

    @Test
    void resultsPageSortAndHideOwnListings() throws Exception {
        run("join Pat", "perm Pat market.publish", "perm Pat market.search");
        // Forty-six listings priced 1 to 46 fill one 45-item page plus a single item on page two,
        // reached through the arrow at 53.
        for (int i = 1; i <= 46; i++) run("hand Pat COBBLESTONE 1", "cmd Pat market publish " + i);
        String first = run("cmd Ann market search player Pat", "view Ann");
        assertTrue(first.contains("Price: $1 |"), first);
        assertTrue(first.contains("53: ARROW") && first.contains("Page: 1/2"), first);
        String second = run("click Ann 53", "view Ann");
        assertTrue(second.contains("Page: 2/2") && second.contains("Price: $46") && second.contains("45: ARROW"), second);
        // Page two holds only the 46th listing, so nothing appears in slot 1, and its back arrow
        // sits at 45.
        assertFalse(second.contains("1: COBBLESTONE"), second);
        // After going back and clicking the sort button at 51, the part of the view before slot 1
        // is slot 0, which must now hold the $46 listing.
        String desc = run("click Ann 45", "click Ann 51", "view Ann");
        assertTrue(desc.split("\n  1: ")[0].contains("Price: $46"), desc);
        // Slot 47 returns to the main search menu, whose title has no parenthesised term.
        assertTrue(run("click Ann 47", "view Ann").contains("[view] MarketPlace\n"));
        // Pat does not see his own listings while misc.showOwnItems is off.
        assertFalse(run("cmd Pat market search player Pat", "view Pat").contains("  0: COBBLESTONE"));
    }

    @Test
    void purchasePaysTakesTheItemAndTellsTheSeller() throws Exception {
        run("join Sid", "perm Sid market.publish", "hand Sid DIAMOND_SWORD 1", "cmd Sid market publish 100");
        buyer("Bob", 500);
        // Slot 53 of the confirm menu holds the lime confirm pane.
        String out = run("cmd Bob market search player Sid", "click Bob 0", "view Bob");
        assertTrue(out.contains("[view] Confirm Purchase") && out.contains("53: LIME_STAINED_GLASS_PANE"), out);
        // Bob pays 100 of his 500, leaving 400, and the sword goes to his hand while Sid is told
        // to claim the money.
        out = run("click Bob 53", "money Bob", "view Bob");
        assertTrue(out.contains("[Bob] [MarketPlace] You purchase Diamond Sword successfully"), out);
        assertTrue(out.contains("[Sid] [MarketPlace] Bob buy your Diamond Sword claim your money in /market my"), out);
        assertTrue(out.contains("Bob: 400"), out);
        assertTrue(out.contains("hand: DIAMOND_SWORD x1"), out);
        assertEquals("Bob", rows("select buyer_name from catalog where seller_name = 'Sid'").get(0).get("buyer_name"));
    }

    @Test
    void purchaseErrorsAndAFullInventory() throws Exception {
        run("hand Sam GOLD_INGOT 1", "cmd Sam market publish 30");
        buyer("Cat", 10);
        buyer("Dora", 100);
        int slot = slot(run("cmd Cat market search player Sam", "view Cat"), "GOLD_INGOT");
        // Cat's 10 is below the price of 30, so the confirmation is refused.
        assertTrue(run("click Cat " + slot, "click Cat 53").contains("You don't have money to purchase this item!"));
        // Cat and Dora both open the confirm menu for the same ingot before either buys it.
        run("money Cat 100", "cmd Cat market search player Sam", "cmd Dora market search player Sam", "click Cat " + slot, "click Dora " + slot);
        var inventory = Bukkit.getPlayerExact("Dora").getInventory();
        // All 36 main inventory slots are filled, so the bought ingot is dropped at Dora's feet.
        for (int i = 0; i < 36; i++) inventory.setItem(i, new ItemStack(Material.DIRT, 64));
        String dora = run("click Dora 53");
        assertTrue(dora.contains("[Dora] dropped GOLD_INGOT x1") && dora.contains("Some items have been dropped!"), dora);
        // Cat confirms after Dora has bought the ingot, so the listing is gone and Cat's 100 is
        // untouched.
        assertTrue(run("click Cat 53").contains("Sorry, this item is no longer available"));
        assertTrue(run("money Cat").contains("Cat: 100"));
        try (var st = DatabaseManager.getConnection().prepareStatement("select * from catalog where buyer_name = 'Dora'")) {
            var sold = st.executeQuery();
            sold.next();
            // Calling buy directly on the sold row must return false and leave exactly one
            // purchase by Dora.
            assertFalse(new MarketItem(sold).buy(Bukkit.getPlayerExact("Cat")), "a sold listing is not bought again");
        }
        assertEquals(1, rows("select * from catalog where buyer_name = 'Dora'").size());
        // With own items shown, Sam can open his own listing's confirm menu, but it has no confirm
        // pane.
        config("misc.showOwnItems", true);
        String own = run("perm Sam market.search", "cmd Sam market search player Sam", "click Sam 0", "view Sam");
        assertTrue(own.contains("[view] Confirm Purchase") && !own.contains("53: LIME"), own);
        config("misc.showOwnItems", false);
    }

    @Test
    void confirmMenuCancelsOrInspectsWithPermission() throws Exception {
        run("hand Sam EMERALD 3", "cmd Sam market publish 7", "join Mod", "perm Mod market.search",
                "perm Mod marketplace.inspect.cancel", "perm Mod market.listings");
        config("inspect.broadcast", true);
        int slot = slot(run("cmd Mod market search player Sam", "view Mod"), "EMERALD");
        String confirm = run("click Mod " + slot, "view Mod");
        // The inspect.cancel permission adds a red wool cancel button at 37 and a yellow wool
        // inspect button at 39.
        assertTrue(confirm.contains("37: RED_WOOL") && confirm.contains("39: YELLOW_WOOL"), confirm);
        assertTrue(run("click Mod 39", "view Mod").contains("[view] Inspecting Sam"));
        String out = run("cmd Mod market search player Sam", "click Mod " + slot, "click Mod 37");
        assertTrue(out.contains("[Mod] [MarketPlace] Item 3 Emerald cancelled"), out);
        // With inspect.broadcast on, the cancel is announced to everyone as well as told to Mod,
        // and the row is marked cancelled.
        assertTrue(out.contains("[broadcast] [MarketPlace] Mod cancelled Sam's 3 Emerald"), out);
        assertEquals(1, rows("select * from catalog where item_type = 'EMERALD' and cancelled = 1").size());
        config("inspect.broadcast", false);
    }

    @Test
    void marketAllOpensEveryListingBehindItsPermission() throws Exception {
        buyer("Al", 0);
        // With the permission set to none, marketall opens for anyone; once it is market.all, the
        // market-all form is refused until that permission is granted.
        assertTrue(run("cmd Al marketall", "view Al").contains("[view] Search all MarketPlace"));
        config("command.marketall.permission", "market.all");
        assertTrue(run("cmd Al market-all").contains("You don't have permission to use this command"));
        assertTrue(run("perm Al market.all", "cmd Al market-all", "view Al").contains("STONE x5 \"Shiny Rock\""));
        config("command.marketall.permission", "none");
    }

    @Test
    void chatSearchTakesTheNextLineAndEndsOnCancelTimeoutOrQuit() throws Exception {
        buyer("Cy", 0);
        // While a chat search is pending, other market commands only repeat the prompt.
        assertTrue(run("cmd Cy market search", "click Cy 10").contains("Write in chat the name you want to search"));
        assertTrue(run("cmd Cy market my").contains("Write in chat the name you want to search"));
        // The next chat line becomes the name search.
        assertTrue(run("chat Cy Shiny", "view Cy").contains("[view] MarketPlace (Shiny)"));
        // A dash cancels the search and returns to the main search menu.
        String cancel = run("cmd Cy market search", "click Cy 14", "chat Cy -", "view Cy");
        assertTrue(cancel.contains("Search cancelled") && cancel.contains("[view] MarketPlace\n"), cancel);
        // After the one-second timeout the search is cancelled, and later chat is posted normally.
        assertTrue(run("cmd Cy market search", "click Cy 10", "wait 30").contains("Search cancelled"));
        assertTrue(run("chat Cy hello").contains("<Cy> hello"));
        // Quitting ends the pending search, so chat after rejoining is posted normally.
        run("cmd Cy market search", "click Cy 10", "quit Cy", "join Cy");
        assertTrue(run("chat Cy again").contains("<Cy> again"));
    }
}
