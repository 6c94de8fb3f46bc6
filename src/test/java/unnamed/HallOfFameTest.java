/*
 * Checks the score table on its own: ranking order in both directions, when a score qualifies, a
 * fixed row count filled with placeholders, and reading a saved table back by name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HallOfFameTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    static String[] names(HallOfFame h) {
        // The names of table 0 in rank order.
        String[] s = new String[h.getEntryCount()];
        for (int i = 0; i < s.length; i++) {
            s[i] = h.getName(0, i);
        }
        return s;
    }

    @Test
    public void higherScoresRankFirstTiesKeepTheirOrderAndTheLastDropsOff() throws Exception {
        HallOfFame h = new HallOfFame("Order", "-", 0, 1, 3, true);
        // A score qualifies only if it beats the last row strictly: 10 ties it and fails, 11
        // passes; equal scores keep their order, and an empty name reads back as a space.
        assertFalse(h.qualifies(0, 0));
        h.insertEntry(0, "ten", 10);
        h.insertEntry(0, "twenty", 20);
        h.insertEntry(0, "ten again", 10);
        assertEquals("twenty,ten,ten again", String.join(",", names(h)));
        assertFalse(h.qualifies(0, 10));
        assertTrue(h.qualifies(0, 11));
        h.insertEntry(0, "", 15);
        assertEquals("twenty, ,ten", String.join(",", names(h)));
    }

    @Test
    public void lowerScoresRankFirstWhenLowerIsBetter() throws Exception {
        HallOfFame h = new HallOfFame("Lower", "-", 99, 1, 2, false);
        h.insertEntry(0, "slow", 50);
        h.insertEntry(0, "fast", 30);
        assertEquals("fast,slow", String.join(",", names(h)));
        // Lower is better here, so 50 ties the worst row and fails while 49 passes.
        assertFalse(h.qualifies(0, 50));
        assertTrue(h.qualifies(0, 49));
    }

    @Test
    public void aSavedTableIsReadBackAndAnotherShapeStartsAgain() throws Exception {
        HallOfFame h = new HallOfFame("Kept", "-", 0, 1, 2, true);
        h.insertEntry(0, "best", 7);
        h.save();
        HallOfFame again = new HallOfFame("Kept", "-", 0, 1, 2, true);
        assertEquals("best,-", String.join(",", names(again)));
        assertTrue(again.qualifies(0, 1));
        assertFalse(again.qualifies(0, 0));

        // The same name with another row count gives fresh placeholder rows instead of the saved
        // ones.
        HallOfFame other = new HallOfFame("Kept", "-", 0, 1, 3, true);
        assertEquals("-,-,-", String.join(",", names(other)));
    }
}
