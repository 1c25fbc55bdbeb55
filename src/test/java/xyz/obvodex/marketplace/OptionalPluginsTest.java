/*
 * Loads the plugin alongside Vault, PlaceholderAPI, Essentials and LangUtils and checks two hooks:
 * published item names come from LangUtils translation keys, and claiming sale money stops at the
 * money cap of 150.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OptionalPluginsTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        start("langutils:\n  default: de_de\n", new BigDecimal(150), List.of("Vault", "PlaceholderAPI", "Essentials", "LangUtils"));
    }

    @Test
    void itemNamesComeFromLangUtils() {
        String out = run("join Lea", "perm Lea market.publish", "hand Lea DIAMOND_SWORD 1", "cmd Lea market publish 9");
        assertTrue(out.contains("Hooking with LangUtils") && out.contains("Hooking with Essentials"), out);
        assertTrue(out.contains("Lea published item.minecraft.diamond_sword for $9"), out);
    }

    @Test
    void claimsRespectTheEssentialsMoneyLimit() {
        // Ess starts at 100 and sells a diamond for 100, so claiming that sale would push the
        // balance past 150 and is refused, leaving 100.
        run("join Ess", "perm Ess market.publish", "perm Ess market.my", "money Ess 100", "hand Ess DIAMOND 1", "cmd Ess market publish 100",
                "join Buy", "perm Buy market.search", "money Buy 500", "cmd Buy market search player Ess", "click Buy 0", "click Buy 53");
        // A second sale at 20 pays 19.73 once claimed, and 100 plus 19.73 stays under 150, so this
        // claim goes through.
        run("hand Ess EMERALD 1", "cmd Ess market publish 20", "cmd Buy market search player Ess", "click Buy 0", "click Buy 53");
        String view = run("cmd Ess market my", "click Ess 31", "view Ess");
        String claim = run("click Ess " + slot(view, "DIAMOND"), "money Ess");
        assertTrue(claim.contains("You can't receive more money than your limit!") && claim.contains("Ess: 100"), claim);
        assertTrue(run("click Ess " + slot(view, "EMERALD"), "money Ess").contains("Ess: 119.73"));
    }
}
