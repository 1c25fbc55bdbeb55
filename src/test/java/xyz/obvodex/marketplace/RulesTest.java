/*
 * Checks helper behavior inside a started server: time-string parsing, price formatting, listing
 * expiry chosen from timeout permissions, one-at-a-time execution of shared task chains, and the
 * compressed NBT round trip of an item.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.util.Serialization;

class RulesTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        start(null);
        run("join Tim", "join Una");
    }

    @Test
    void parseTimeSumsEachUnitAndSkipsTheRest() {
        // 1d2h30m is 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
        assertEquals(95_400_000L, Helper.parseTime("1d2h30m"));
        // A trailing number with no unit is dropped, an unknown unit gives 0, and the minus sign
        // is ignored, so -5m counts as 300,000.
        assertEquals(5_000L, Helper.parseTime("5s7"));
        assertEquals(0L, Helper.parseTime("3x"));
        assertEquals(300_000L, Helper.parseTime("-5m"));
    }

    @Test
    void formatPriceFloorsAndDropsZeroDecimals() {
        // 12.999 is floored to 12.99 rather than rounded to 13; a whole value prints with no
        // decimals, and 1234.5 keeps two decimals and a grouping comma.
        assertEquals("12.99", Helper.formatPrice(12.999));
        assertEquals("3", Helper.formatPrice(3.0));
        assertEquals("1,234.50", Helper.formatPrice(1234.5));
    }

    @Test
    void expiryTakesTheLongestHeldTimeoutThenInfiniteOrTheDefault() {
        run("perm Tim market.timeout.vip");
        // vip alone gives 30 days, or 2,592,000,000 ms.
        assertEquals(30L * 24 * 3600 * 1000, Helper.getExpireDate(Bukkit.getPlayerExact("Tim")));
        run("perm Tim market.timeout.never");
        // Holding never as well as vip yields -1, so an infinite timeout wins over any finite one;
        // a player with neither gets the 7-day default.
        assertEquals(-1L, Helper.getExpireDate(Bukkit.getPlayerExact("Tim")));
        assertEquals(7L * 24 * 3600 * 1000, Helper.getExpireDate(Bukkit.getPlayerExact("Una")));
    }

    @Test
    void sharedChainsOfOneNameRunOneAtATime() throws Exception {
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(2);
        // Both chains use the name RULES and each task sleeps 200 ms; the expected order shows b
        // starts only after a ends. The latch counts both completions, so await fails after 10
        // seconds if either chain never finishes.
        for (String name : List.of("a", "b")) {
            MarketPlace.getInstance().taskChainFactory.newSharedChain("RULES").asyncFirst(() -> {
                steps.add(name + " start");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                steps.add(name + " end");
                return true;
            }).execute(done::countDown);
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("a start", "a end", "b start", "b end"), steps);
    }

    @Test
    void nbtRoundTripKeepsTheItemAndIdenticalItemsGiveIdenticalBytes() {
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("Blade");
        meta.setLore(List.of("sharp", "old"));
        // The first enchantment in the registry is used so the test does not depend on any
        // particular enchantment name.
        meta.addEnchant(Enchantment.values()[0], 2, true);
        item.setItemMeta(meta);
        byte[] bytes = Serialization.getItemCompressedNBT(item);
        assertTrue(item.isSimilar(Serialization.setTag(new ItemStack(Material.DIAMOND_SWORD), Serialization.decompressCompound(bytes))));
        // A clone serializes to the same bytes, so equal items give equal bytes; an item without
        // meta serializes to null.
        assertArrayEquals(bytes, Serialization.getItemCompressedNBT(item.clone()));
        assertNull(Serialization.getItemCompressedNBT(new ItemStack(Material.STONE)));
    }
}
