/*
 * Drives the adventure on an emulated phone through the Phone helper: taps and holds move the
 * player, while Phone.get, getInt and set read and overwrite the game's state by name to check
 * progress or cut slow parts short. The helpers chain into one route through the first area, from
 * the items and the entry door over the climb and the key to the bonus door, and each test starts
 * a new Phone and reuses as much of that route as it needs. Waits poll a condition until a
 * timeout, so results depend on the game loop running in its own thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.miki.GameMIDlet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class AdventureTest {

    /**
     * One row per segment, indexed by the segment numbers that standingOn reports.
     */
    static short[][] segments(Phone p) {
        return (short[][]) Phone.get(p.game, "segments");
    }

    static boolean hidden(Phone p, int segment) {
        // A segment counts as hidden while the lowest bit of its fourth value is set; the tests
        // watch this bit to see platforms appear.
        return (segments(p)[segment][3] & 1) != 0;
    }

    /**
     * Compared with segment numbers after each jump to prove where the player landed.
     */
    static int standingOn(Phone p) {
        return Phone.getInt(p.game, "standingOn");
    }

    static byte tile(Phone p, int col, int row) {
        TileLayer map = (TileLayer) Phone.get(p.game, "tileMap");
        // Tiles are stored row by row, so column col of row row sits at row * cols + col; column 2
        // of row 12 on a map 20 columns wide would be index 242.
        return map.getTiles()[row * map.getCols() + col];
    }

    /** Walks right along the ground to the cage before the block, collecting the 15 items on the way. */
    static void walkToTheCage(Phone p) {
        // Stops as soon as collectedTileCount reaches 1; the tests then expect 15 items and one
        // extra life.
        p.hold('6', "the cage", () -> Phone.getInt(p.game, "collectedTileCount") == 1);
    }

    /** Jumps onto the entry platform and waits for its door sequence to end. */
    static void openTheEntryDoor(Phone p) {
        // The direction comes from the current x: left of 50 walks right, otherwise left, until x
        // lies in 50 to 70, so from the start at x 14 it walks right. The jump must land on
        // segment 4, and stage 2 marks the end of the door sequence.
        p.hold(p.x() < 50 ? '6' : '4', "under the entry platform", () -> p.x() >= 50 && p.x() <= 70);
        p.jump('2');
        assertEquals(4, standingOn(p));
        Phone.waitFor("the entry door sequence", 5000, () -> Phone.getInt(p.game, "stage") == 2);
    }

    /** From the entry platform, climbs the platforms the door showed to the exit platform. */
    static void climbToTheExitPlatform(Phone p) {
        // edges[i] is the x to reach before jumping and next[i] the segment the jump must land on:
        // x 72 leads to segment 3, x 100 to 2 and x 128 to 0.
        int[] edges = {72, 100, 128};
        int[] next = {3, 2, 0};
        for (int i = 0; i < edges.length; i++) {
            // Copied into a local because the lambda cannot capture the changing loop index.
            final int edge = edges[i];
            p.hold('6', "the platform's edge", () -> p.x() >= edge);
            p.jump('2');
            assertEquals(next[i], standingOn(p));
        }
    }

    /** From the exit platform, takes the key, waits for the exit platforms and goes up to the door. */
    static void takeTheKeyToTheDoor(Phone p) {
        // Reaching the key sets bonusTriggered; stage 4 brings the exit platforms, one jump up
        // lands on segment 1, and the jump right with 3 leads on until touchedPortal becomes
        // 0xFFFF.
        p.hold('6', "the key", () -> ((Boolean) Phone.get(p.game, "bonusTriggered")).booleanValue());
        Phone.waitFor("the exit platforms", 4000, () -> Phone.getInt(p.game, "stage") == 4);
        p.jump('2');
        assertEquals(1, standingOn(p));
        p.jump('3');
        p.hold('6', "the bonus door", () -> Phone.getInt(p.game, "touchedPortal") == 0xFFFF);
    }

    static void enterTheCountdownArea(Phone p, boolean freeTheCage) {
        p.playAdventure();
        // Nine lives let the long route take enemy touches without the game ending before the
        // door.
        Phone.set(p.game, "lives", Integer.valueOf(9));
        // Only with freeTheCage are the items collected and the cage freed first, which decides
        // whether the countdown area's secret spot opens.
        if (freeTheCage) {
            walkToTheCage(p);
        }
        openTheEntryDoor(p);
        climbToTheExitPlatform(p);
        takeTheKeyToTheDoor(p);
        // Pressing 8 at the bonus door enters it; levelType 2 marks the countdown area.
        p.tap('8');
        Phone.waitFor("the countdown area", 4000, () -> Phone.getInt(p.game, "levelType") == 2);
    }

    @Test
    public void theOpeningScenePlaysAndFireSkipsItThenTheLevelStartsWithItsTune() {
        Phone p = Phone.start();
        p.waitCurrent(p.title);
        p.newGame("Adventure");
        ScenePlayer scene = (ScenePlayer) Phone.get(p.game, "scenePlayer");
        // The intro tune starts with the scene and state 20 holds while it plays; waiting for the
        // scene's second visible flag shows it is running before it is skipped.
        assertTrue(Phone.playing("introSound"));
        Phone.waitFor("the lord to come", 3000, () -> ((boolean[]) Phone.get(scene, "visible"))[1]);
        assertEquals(20, p.state());
        // Fire skips the rest of the scene: state 0 is play, levelType 0 the main area, and the
        // player starts at x 14, y 182 with the start tune.
        p.tap('5');
        Phone.waitFor("the level", 1000, () -> p.state() == 0);
        assertEquals(0, Phone.getInt(p.game, "levelType"));
        assertTrue(Phone.playing("gameStartSound"));
        assertEquals(14, p.x());
        assertEquals(182, p.y());
    }

    @Test
    public void thePlayerWalksJumpsAndIsCarriedByAMovingPlatform() {
        Phone p = Phone.start();
        p.playAdventure();
        // y 182 is the ground level used throughout these tests.
        p.hold('6', "walking", () -> p.x() >= 120);
        assertEquals(182, p.y());
        p.tap('2');
        // A jump from the ground rises at least 30 pixels (y 152 or less) within a second, and
        // moveState returns to 0 once the player is back at 182.
        Phone.waitFor("the top of the jump", 1000, () -> p.y() <= 152);
        Phone.waitFor("landing on the ground", 1000, () -> Phone.getInt(p.game, "moveState") == 0);
        assertEquals(182, p.y());

        p.hold('6', "the block", () -> p.x() >= 230);
        // With right held against the block, x after 300 ms equals x after 600 ms, so the block
        // stops the player more than 10 pixels short of x 252 (18 * 14).
        p.press('6');
        Phone.sleep(300);
        int x = p.x();
        Phone.sleep(300);
        p.release('6');
        assertEquals(x, p.x());
        assertTrue(x + 10 < 18 * 14);

        // The condition reads segmentX[5] on every poll, so it stops within ten pixels right of
        // segment 5's current x.
        short[] segmentX = (short[]) Phone.get(p.game, "segmentX");
        p.hold('4', "under the moving platform", () -> p.x() <= segmentX[5] + 10);
        p.jump('2');
        assertEquals(5, standingOn(p));
        int onPlatform = p.x();
        // Without a key held, x still changes by 5 or more within 3 s, while standingOn and y 153
        // show the player stayed on segment 5.
        Phone.waitFor("the platform to carry the player", 3000, () -> Math.abs(p.x() - onPlatform) >= 5);
        assertEquals(5, standingOn(p));
        assertEquals(153, p.y());
    }

    @Test
    public void itemsAreCountedOnTheHudAndFifteenGiveALife() {
        Phone p = Phone.start();
        p.playAdventure();
        // Painted before and after so the ones digit of the count can be shown to change.
        int[] before = p.paint(p.game);
        walkToTheCage(p);
        // Fifteen items raise lives to 4, and the tile at column 2, row 12 reads 0 afterwards.
        assertEquals(15, p.game.getCollectedCount());
        assertEquals(4, Phone.getInt(p.game, "lives"));
        assertEquals(0, tile(p, 2, 12));
        assertTrue(Phone.playing("coinSound"));
        // 55 - 15 = 40 on the HUD: the ones glyph at x 26, the tens glyph at x 18
        int[] after = p.paint(p.game);
        assertEquals(0x282828, after[150 * 128 + 29] & 0xffffff);
        assertEquals(0x787878, after[150 * 128 + 21] & 0xffffff);
        // The ones-digit pixel differs from the first paint, so the HUD redrew the count.
        assertNotEquals(before[150 * 128 + 29], after[150 * 128 + 29]);
        // a fourth life icon at x 111 - 3 * 14
        assertEquals(0xff1493, after[150 * 128 + 73] & 0xffffff);
    }

    @Test
    public void theEntryPlatformOpensTheLordsDoorAndStageTwoDropsEnemies() {
        Phone p = Phone.start();
        p.playAdventure();
        // Segments 2 and 3 start hidden; landing on the entry platform switches to state 4 with
        // the lord's sound.
        assertTrue(hidden(p, 2) && hidden(p, 3));
        p.hold('6', "under the entry platform", () -> p.x() >= 50);
        p.jump('2');
        assertEquals(4, p.state());
        assertTrue(Phone.playing("lordSound"));
        // enemyStates[0] other than -1 means slot 0 is in use; that enemy's first position entry
        // is then 98.
        Phone.waitFor("the door's enemy", 3000, () -> ((byte[]) Phone.get(p.game, "enemyStates"))[0] != -1);
        short[] enemies = (short[]) Phone.get(p.game, "enemyPositions");
        assertEquals(98, enemies[0]);
        // Stage 2 unhides segments 2 and 3 and returns to state 0; enemySlot reaching 2 marks a
        // falling enemy, whose entry at index 3 is then less than 120.
        Phone.waitFor("stage 2", 3000, () -> Phone.getInt(p.game, "stage") == 2);
        assertFalse(hidden(p, 2) || hidden(p, 3));
        assertEquals(0, p.state());
        Phone.waitFor("a falling enemy", 3000, () -> Phone.getInt(p.game, "enemySlot") == 2);
        assertTrue(enemies[3] < 120);
    }

    @Test
    public void theExitDoorReleasesEnemiesUntilTheKeyThenShowsTheExitPlatforms() {
        Phone p = Phone.start();
        p.playAdventure();
        Phone.set(p.game, "lives", Integer.valueOf(9));
        openTheEntryDoor(p);
        climbToTheExitPlatform(p);
        // The climb leaves the game in state 5 with segment 1 still hidden.
        assertEquals(5, p.state());
        assertTrue(hidden(p, 1));
        // the stage 2 enemies have gone, so the door has a free slot
        byte[] states = (byte[]) Phone.get(p.game, "enemyStates");
        // The game is paused around the fill so its loop cannot run between the writes; -1 marks
        // every enemy slot free.
        p.game.pause();
        Arrays.fill(states, (byte) -1);
        p.game.resume();
        short[] enemies = (short[]) Phone.get(p.game, "enemyPositions");
        // Any of entries 0, 2 or 4 reaching 182 shows that the door has released an enemy.
        Phone.waitFor("an enemy from the exit door", 3000, () -> enemies[0] == 182 || enemies[2] == 182 || enemies[4] == 182);
        p.hold('6', "the key", () -> ((Boolean) Phone.get(p.game, "bonusTriggered")).booleanValue());
        // Taking the key clears tile (15, 7) and sets (18, 3) to 16 and (19, 4) to 19; segment 1
        // is then unhidden and the sequence returns to state 0.
        assertEquals(0, tile(p, 15, 7));
        assertEquals(16, tile(p, 18, 3));
        assertEquals(19, tile(p, 19, 4));
        Phone.waitFor("the exit platforms", 4000, () -> !hidden(p, 1));
        Phone.waitFor("the sequence's end", 2000, () -> p.state() == 0);
    }

    @Test
    public void theBonusDoorLeadsToTheCountdownWhereAFreedCageOpensASecretSpot() {
        Phone p = Phone.start();
        enterTheCountdownArea(p, true);
        // Entering shows an alert with text 6, the freed cage has turned tiles (12, 25) and (13,
        // 25) to 23, and the player starts the area at x 28, y 378.
        Alert alert = (Alert) p.current();
        assertEquals(Localizer.localize(6), alert.getString());
        assertEquals(23, tile(p, 12, 25));
        assertEquals(23, tile(p, 13, 25));
        assertEquals(28, p.x());
        assertEquals(378, p.y());
        // The timer falling below 59000 ms within 8 s shows the countdown is running.
        Phone.waitFor("the timer", 8000, () -> Phone.getInt(p.game, "countdownMs") < 59000);
    }

    @Test
    public void aPortalLeadsIntoItsRoomAndTheRoomsPortalBack() {
        Phone p = Phone.start();
        p.playAdventure();
        // The x in front of the portal is kept to check that the way back lands at the same place.
        p.hold('4', "the portal", () -> Phone.getInt(p.game, "touchedPortal") != -1);
        int x = p.x();
        p.tap('8');
        // levelType 1 is the room; the player enters at y 574 with cameraY at least 392 (28 * 14),
        // and state 0 ends the slide in.
        Phone.waitFor("the room", 3000, () -> Phone.getInt(p.game, "levelType") == 1);
        assertEquals(574, p.y());
        assertTrue(Phone.getInt(p.game, "cameraY") >= 28 * 14);
        Phone.waitFor("the slide", 2000, () -> p.state() == 0);
        p.hold('6', "the room's portal", () -> Phone.getInt(p.game, "touchedPortal") != -1);
        p.tap('8');
        Phone.waitFor("the main area", 3000, () -> Phone.getInt(p.game, "levelType") == 0);
        assertEquals(x, p.x());
        assertEquals(182, p.y());
    }

    @Test
    public void enemiesCostLivesAndTheLastOneEndsTheGame() {
        Phone p = Phone.start();
        p.playAdventure();
        openTheEntryDoor(p);
        // Standing on the ground after the door sequence puts the player among the dropped
        // enemies; a touch takes lives below 3, plays the damage sound and a 50 ms vibration.
        p.hold('4', "the ground", () -> p.y() == 182);
        Phone.waitFor("an enemy's touch", 30000, () -> Phone.getInt(p.game, "lives") < 3);
        assertTrue(Phone.playing("damageSound"));
        assertEquals(50L, Phone.get(com.nokia.mid.ui.DeviceControl.class, "lastVibraDuration"));
        short[] effects = (short[]) Phone.get(p.game, "hitEffectPositions");
        // At least one of entries 0, 2 or 4 of hitEffectPositions is no longer -1 after the hit.
        assertTrue(effects[0] != -1 || effects[2] != -1 || effects[4] != -1);

        // With one life left the next touch gives state 3 and lives 0, then the game over tune and
        // the menu, with the game over and no longer running.
        Phone.set(p.game, "lives", Integer.valueOf(1));
        Phone.waitFor("the last life", 30000, () -> p.state() == 3);
        assertEquals(0, Phone.getInt(p.game, "lives"));
        Phone.waitFor("the game over tune", 1000, () -> Phone.playing("gameOverSound"));
        p.waitScreen("Menu");
        assertTrue(p.game.isGameOver());
        assertFalse(p.game.isRunning());
    }

    @Test
    public void timeRunningOutEndsTheGame() {
        Phone p = Phone.start();
        enterTheCountdownArea(p, false);
        // Waiting until the timer runs first means it is already counting when it is cut to 500
        // ms.
        Phone.waitFor("the timer", 8000, () -> Phone.getInt(p.game, "countdownMs") < 60000);
        Phone.set(p.game, "countdownMs", Integer.valueOf(500));
        Phone.waitFor("time up", 2000, () -> p.state() == 3);
        // Lives above 0 show that time, not enemies, ended the game, and the timer stops at 0
        // rather than going negative.
        assertTrue(Phone.getInt(p.game, "lives") > 0);
        assertEquals(0, Phone.getInt(p.game, "countdownMs"));
        p.waitScreen("Menu");
        assertTrue(p.game.isGameOver());
    }

    @Test
    public void freeingEveryCountdownCagePlaysTheEndSceneAndTheClosingText() {
        Phone p = Phone.start();
        enterTheCountdownArea(p, true);
        Phone.waitFor("the timer", 8000, () -> Phone.getInt(p.game, "countdownMs") < 60000);
        // exitsReached 1 counts the first cage freed on the walk right.
        p.hold('6', "the first cage", () -> Phone.getInt(p.game, "exitsReached") == 1);
        // From x 156 a jump up lands at y 350 and a jump right at y 322, 28 pixels per step, on
        // the way to the last cage.
        p.hold('6', "the secret spot", () -> p.x() >= 156);
        p.jump('2');
        assertEquals(350, p.y());
        p.jump('3');
        assertEquals(322, p.y());
        // Freeing the last cage starts the end scene, state 20 with levelType -2 and the end tune,
        // then state 12 for the closing text before the menu.
        p.hold('6', "the last cage", () -> p.state() == 20);
        assertEquals(-2, Phone.getInt(p.game, "levelType"));
        assertTrue(Phone.playing("gameEndSound"));
        Phone.waitFor("the closing text", 8000, () -> p.state() == 12);
        p.waitScreen("Menu");
        assertTrue(p.game.isGameOver());
    }

    @Test
    public void aFinishedGamesScoreGoesIntoTheHallOfFameAndSurvivesARestart() throws Exception {
        Phone p = Phone.start();
        p.playAdventure();
        // The 15 items make a score of 15 of 55, and the single life lets the next enemy touch end
        // the game.
        walkToTheCage(p);
        openTheEntryDoor(p);
        Phone.set(p.game, "lives", Integer.valueOf(1));
        p.hold('4', "the ground", () -> p.y() == 182);
        Phone.waitFor("an enemy's touch", 30000, () -> p.state() == 3);
        p.waitScreen("Menu");
        java.util.Calendar today = java.util.Calendar.getInstance();
        // The expected row is score, total and today's date as DD.MM.YYYY with zero-padded day and
        // month; Calendar counts months from 0, hence the + 1.
        String entry = String.format("15/55 %02d.%02d.%d\n", today.get(java.util.Calendar.DAY_OF_MONTH),
                today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.YEAR));
        p.select("High scores");
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) p.waitScreen("High scores");
        assertEquals(entry, ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
        // Rows not yet filled show the placeholder 0/55 -.-.-.
        assertEquals("0/55 -.-.-\n", ((javax.microedition.lcdui.StringItem) form.get(1)).getText());

        // A restart reads the table back from storage, so the new row is still first.
        Phone again = p.restart();
        again.openMenu(again.title, '5');
        again.select("High scores");
        form = (javax.microedition.lcdui.Form) again.waitScreen("High scores");
        assertEquals(entry, ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
    }

    @Test
    public void theSoftKeyPausesTheGameAndContinueOrBackResumesIt() throws Exception {
        Phone p = Phone.start();
        p.playAdventure();
        // Soft key -7 opens the pause menu with Continue first and the game paused; frameCounter
        // unchanged after 300 ms shows no frames are counted.
        List menu = p.openMenu(p.game, -7);
        assertEquals("Continue", menu.getString(0));
        assertTrue(p.game.isPaused());
        int frame = Phone.getInt(p.game, "frameCounter");
        Phone.sleep(300);
        assertEquals(frame, Phone.getInt(p.game, "frameCounter"));
        p.select("Continue");
        p.waitCurrent(p.game);
        Phone.waitFor("the game to go on", 2000, () -> Phone.getInt(p.game, "frameCounter") > frame);

        // Soft key -6 pauses too, and the Back command resumes.
        p.openMenu(p.game, -6);
        assertTrue(p.game.isPaused());
        p.command("Back");
        p.waitCurrent(p.game);
        assertFalse(p.game.isPaused());

        // the platform pausing and resuming the MIDlet leaves it its one loop thread
        Set<Thread> loops = loops();
        // MIDletAccess calls the MIDlet's pauseApp and startApp as the platform would; the set of
        // loop threads must match before and after, so resuming reuses the one thread rather than
        // adding another.
        MIDletAccess access = MIDletBridge.getMIDletAccess(p.midlet);
        access.pauseApp();
        assertTrue(p.game.isPaused());
        access.startApp();
        // Gives startApp time to resume the game before the threads are compared.
        Phone.sleep(200);
        assertEquals(loops, loops());
        assertFalse(p.game.isPaused());
    }

    /** The threads that run a GameMIDlet's loop. */
    static Set<Thread> loops() {
        Set<Thread> loops = new HashSet<>();
        // Scans every live thread's stack for a frame of GameMIDlet.run; the set holds each thread
        // once even if several frames match.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals(GameMIDlet.class.getName()) && f.getMethodName().equals("run")) {
                    loops.add(e.getKey());
                }
            }
        }
        return loops;
    }

    @Test
    public void leavingDuringAGameSavesItAndContinueRestoresItAfterANewStart() throws Exception {
        Phone p = Phone.start();
        p.playAdventure();
        // Stops at the fifth item; the short sleep lets the release take effect before x is read.
        p.hold('6', "five items", () -> p.game.getCollectedCount() == 5);
        Phone.sleep(100);
        int x = p.x();
        // Exit from the pause menu saves the game, seen as a first byte of 1 in record 1 of store
        // MIKI.
        p.openMenu(p.game, -6);
        p.command("Exit");
        p.waitExited();
        javax.microedition.rms.RecordStore saved = javax.microedition.rms.RecordStore.openRecordStore("MIKI", false);
        assertEquals(1, saved.getRecord(1)[0]);
        saved.closeRecordStore();

        // After a restart the title menu offers Continue first, which restores the count of 5, the
        // same x, play state 0 and the tiles, (6, 12) still 0 and (7, 12) still non-zero.
        Phone again = p.restart();
        List menu = again.openMenu(again.title, '5');
        assertEquals("Continue", menu.getString(0));
        again.select("Continue");
        again.waitCurrent(again.game);
        Phone.waitFor("the saved game", 3000, () -> again.game.getCollectedCount() == 5);
        assertEquals(x, again.x());
        assertEquals(0, again.state());
        assertEquals(0, tile(again, 6, 12));
        assertNotEquals(0, tile(again, 7, 12));
    }

    @Test
    public void collectingEveryItemUnlocksTheBoardGame() throws Exception {
        Phone p = Phone.start();
        p.playAdventure();
        assertEquals(55, Phone.getInt(p.game, "totalItems"));
        // With 54 of 55 set, the next item is the last one.
        Phone.set(p.game, "collectedCount", Integer.valueOf(54));
        p.hold('6', "the last item", () -> p.game.getCollectedCount() == 55);
        // The last item raises an alert with text 3 and the bonus sound, and writes 1 into the
        // first byte of AppData record 1.
        Phone.waitFor("the alert", 2000, () -> p.current() instanceof Alert);
        Alert alert = (Alert) p.current();
        assertEquals(Localizer.localize(3), alert.getString());
        assertTrue(Phone.playing("bonusSound"));
        javax.microedition.rms.RecordStore data = javax.microedition.rms.RecordStore.openRecordStore("AppData", false);
        assertEquals(1, data.getRecord(1)[0]);
        data.closeRecordStore();
        // After OK, the new game list offers Board game second.
        p.command("OK");
        p.waitCurrent(p.game);
        p.openMenu(p.game, -6);
        p.select("New game");
        List games = (List) p.waitScreen("Choose a game");
        assertEquals("Board game", games.getString(1));
    }
}
