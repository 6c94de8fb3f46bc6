/*
 * Runs the opening scene file through a ScenePlayer built on a started phone, one tick at a time,
 * and reads its visibility, position and flag arrays to find the tick at which each event takes
 * effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The opening scene's events come due one tick after their scheduled time, each delay counting from the last. */
public class ScenePlayerTest {

    /**
     * Each loop step calls advance(20, 0) once, so the tick counts in the test add up to the total
     * since load.
     */
    static void advance(ScenePlayer s, int ticks) {
        for (int i = 0; i < ticks; i++) {
            s.advance(20, 0);
        }
    }

    static boolean flag(ScenePlayer s, int i) {
        return ((boolean[]) Phone.get(s, "flags"))[i];
    }

    @Test
    public void eventsRunAtTheirTickAllDueEventsInOnePassAndANegativeDelayEnds() throws Exception {
        Phone p = Phone.start();
        ScenePlayer s = new ScenePlayer(p.midlet, p.game);
        s.load("begin.bin");
        advance(s, 1);
        assertTrue(s.visible[0] && s.visible[2] && s.visible[3]);
        // 34 * 28 >> 4 is 952 >> 4, which is 59.
        assertEquals(34 * 28 >> 4, s.offsetY);
        advance(s, 9);
        assertFalse(flag(s, 1));
        // Flag 1 comes on at tick 11, not 10.
        advance(s, 1);
        assertTrue(flag(s, 1));
        advance(s, 29);
        assertFalse(s.visible[1]);
        // Tick 41 shows sprite 1 and also swaps flag 1 for flag 2.
        advance(s, 1);
        assertTrue(s.visible[1]);
        assertFalse(flag(s, 1));
        assertTrue(flag(s, 2));
        advance(s, 60);
        assertEquals(56 + 20, s.xs[1]);
        assertEquals(1, s.frames[1]);
        assertFalse(s.isFinished());
        // The scene finishes at tick 111.
        advance(s, 10);
        assertTrue(s.isFinished());
        assertFalse(s.visible[0]);
    }
}
