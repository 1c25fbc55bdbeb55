/*
 * Checks listing limits kept in the database, rather than taken from permissions, on the SQLite
 * backend. The console session lives in the static LimitsCheck so that MySqlTest can run the same
 * steps on MySQL.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseLimitsTest extends ServerTest {
    @BeforeAll
    static void setUp() throws Exception {
        // This config text switches limits.mode to database.
        start("limits:\n  mode: database\n");
        run("join Op op");
    }

    @Test
    void databaseLimitsAreStoredOnSqliteAndStopPublishing() {
        LimitsCheck.setIncrementDecrementAndPublish();
    }

    /** The same console session on either backend. */
    static class LimitsCheck {
        /**
         * Worked through: set 1 and publish one, so a second publish is refused; increment by 2
         * gives 3, decrement by 1 gives 2, and with one listing out Dan sees 1/2.
         */
        static void setIncrementDecrementAndPublish() {
            run("join Dan", "perm Dan market.publish", "perm Dan market.limits", "perm Dan market.limits.see");
            assertTrue(run("cmd Op market limits set Dan 1").contains("You set Dan slots to 1"));
            assertTrue(run("cmd Op market limits get Dan").contains("Dan has 0/1 published listings"));
            run("hand Dan DIAMOND 1", "cmd Dan market publish 5");
            assertTrue(run("hand Dan EMERALD 1", "cmd Dan market publish 5").contains("You reach the limit of 1 listings at the same time!"));
            String increment = run("cmd Op market limits increment Dan 2");
            // The increment reply must not also print the command's usage line.
            assertTrue(increment.contains("You set Dan slots to 3") && !increment.contains("/market limits ["), increment);
            assertTrue(run("cmd Op market limits decrement Dan 1").contains("You set Dan slots to 2"));
            assertTrue(run("cmd Dan market limits").contains("You have 1/2 published listings"));
        }
    }
}
