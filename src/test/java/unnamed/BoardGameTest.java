/*
 * Tests the board game, a 5 by 4 grid stored as 20 bytes at index col + row * 5, where the bit P
 * marks the phone's cells and the rest of the byte counts marks. Tests drive it with the cursor
 * keys and fire 5 on a running game, or overwrite boardCells while paused, and they call the
 * game's placement, ownership and scoring methods directly by reflection through call. State 22
 * shows the board waiting for the player and 23 a burst in progress.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BoardGameTest {

    /**
     * P | 1 is a phone cell with one mark, 2 a player cell with two.
     */
    static final byte P = 8;

    /** Starts the board game, unlocked as RMS "AppData" would have it. */
    static Phone playBoard() {
        Phone p = Phone.start();
        // Set before the title's menu builds its game list, so Board game is offered.
        TimedCanvas.recordData[0] = 1;
        p.waitCurrent(p.title);
        p.newGame("Board game");
        Phone.waitFor("the board", 2000, () -> p.state() == 22);
        return p;
    }

    static byte[] cells(Phone p) {
        return (byte[]) Phone.get(p.game, "boardCells");
    }

    /** Sets the board while the game stands still. */
    static void setBoard(Phone p, byte[] board) {
        p.game.pause();
        // Copied into the live array while paused so the loop never sees a half-written board; a
        // shorter board leaves the remaining cells as they were.
        System.arraycopy(board, 0, cells(p), 0, board.length);
        p.game.resume();
    }

    static void moveTo(Phone p, int col, int row) {
        // Columns first with 4 and 6, then rows with 2 and 8, one tap per step, reading the cursor
        // after each tap.
        while (Phone.getInt(p.game, "cursorCol") > col) {
            p.tap('4');
        }
        while (Phone.getInt(p.game, "cursorCol") < col) {
            p.tap('6');
        }
        while (Phone.getInt(p.game, "cursorRow") > row) {
            p.tap('2');
        }
        while (Phone.getInt(p.game, "cursorRow") < row) {
            p.tap('8');
        }
    }

    static Object call(Object o, String name, Class[] types, Object... args) {
        try {
            // getDeclaredMethod finds only methods declared by the runtime class itself; any
            // reflection failure, or exception thrown by the method, comes back wrapped in a
            // RuntimeException.
            java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(o, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean burst(GameScreen g, byte[] board, int col, int row) {
        // Calls tryPlaceCell with a last argument of 0; its result tells whether the cell burst,
        // which clears it to 0.
        return ((Boolean) call(g, "tryPlaceCell", new Class[] {byte[].class, int.class, int.class, int.class}, board,
                Integer.valueOf(col), Integer.valueOf(row), Integer.valueOf(0))).booleanValue();
    }

    static void own(GameScreen g, byte[] board, int col, int row, int owner) {
        // Owner 1 gives the cell to the phone and owner 0 to the player, adding a mark either way.
        call(g, "setCellOwner", new Class[] {byte[].class, int.class, int.class, int.class}, board,
                Integer.valueOf(col), Integer.valueOf(row), Integer.valueOf(owner));
    }

    @Test
    public void typingTheSequenceUnlocksTheBoardGameForGood() throws Exception {
        Phone p = Phone.start();
        p.playAdventure();
        // This key sequence during play unlocks the board game, shows alert text 3 and writes 1
        // into AppData record 1, which a restart still reads.
        for (char key : "777733222777338".toCharArray()) {
            p.tap(key);
        }
        Phone.waitFor("the alert", 2000, () -> p.current() instanceof Alert);
        assertEquals(Localizer.localize(3), ((Alert) p.current()).getString());
        RecordStore data = RecordStore.openRecordStore("AppData", false);
        assertEquals(1, data.getRecord(1)[0]);
        data.closeRecordStore();

        Phone again = p.restart();
        again.openMenu(again.title, '5');
        again.select("New game");
        List games = (List) again.waitScreen("Choose a game");
        assertEquals(Arrays.asList("Adventure", "Board game"), Phone.labels(games));
    }

    @Test
    public void theBoardShowsItsGridAndTheCursorMovesWithinIt() {
        Phone p = playBoard();
        int[] pixels = p.paint(p.game);
        // cell (4, 3) of the grid drawn at (13, 32)
        assertEquals(0xb0a080, pixels[(32 + 3 * 23 + 12) * 128 + 13 + 4 * 20 + 12] & 0xffffff);
        assertEquals(0xd0c0a0, pixels[(32 + 2 * 23 + 12) * 128 + 13 + 4 * 20 + 12] & 0xffffff);

        // Each key is paired with the cursor after it: 4 at column 0 stays put, 3 moves up-right
        // but stays in row 0, 9 and 7 move diagonally down, 1 up-left, and in the last row 9 still
        // moves right until column 4 stops it.
        String[] keys = {"4", "6", "3", "8", "9", "7", "1", "2", "9", "9", "9", "9"};
        int[][] cursor = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {3, 2}, {2, 3}, {1, 2}, {1, 1}, {2, 2}, {3, 3}, {4, 3}, {4, 3}};
        for (int i = 0; i < keys.length; i++) {
            p.tap(keys[i].charAt(0));
            assertEquals(keys[i], cursor[i][0], Phone.getInt(p.game, "cursorCol"));
            assertEquals(keys[i], cursor[i][1], Phone.getInt(p.game, "cursorRow"));
        }
    }

    @Test
    public void fireMarksAnEmptyOrOwnCellNotThePhonesAndThePhoneAnswers() {
        Phone p = playBoard();
        moveTo(p, 2, 1);
        // Fire on empty cell 7, column 2 of row 1, gives it one player mark; the phone's answer
        // shows as a 9, P | 1, in the printed board.
        p.tap('5');
        Phone.waitFor("the phone's move", 5000, () -> p.state() == 22 && Arrays.toString(cells(p)).contains("9"));
        assertEquals(1, cells(p)[7]);
        // A second fire on the player's own cell adds a mark, 1 to 2.
        p.tap('5');
        Phone.waitFor("my mark", 2000, () -> cells(p)[7] == 2);
        Phone.waitFor("the phone's move", 5000, () -> p.state() == 22);
        int phones = 0;
        // Keeps the last phone cell found; firing there is refused, with cursorMoveValid false,
        // the board unchanged and the game still in state 22.
        for (int i = 0; i < 20; i++) {
            if ((cells(p)[i] & P) != 0) {
                phones = i;
            }
        }
        byte[] before = cells(p).clone();
        moveTo(p, phones % 5, phones / 5);
        p.tap('5');
        Phone.sleep(300);
        assertFalse(((Boolean) Phone.get(p.game, "cursorMoveValid")).booleanValue());
        assertArrayEquals(before, cells(p));
        assertEquals(22, p.state());
    }

    @Test
    public void aFullCellBurstsIntoItsNeighboursAndChainsOneBurstAtATime() {
        Phone p = playBoard();
        // the corner holds 1 of 2, its right neighbour 2 of 3, the phone holds the cell below
        setBoard(p, new byte[] {1, 2, 0, 0, 0, P | 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, P | 1});
        // Fire at the starting cursor, (0, 0), fills the corner to 2 and bursts it: cell 0
        // empties, cell 1 fills to 3 and cell 5 is taken as 2, then cell 1 bursts into cells 0, 2
        // and 6, one mark each, while pendingMove counts the bursts 0 then 1.
        p.tap('5');
        Phone.waitFor("the first burst", 1000, () -> p.state() == 23);
        assertEquals(0, Phone.getInt(p.game, "pendingMove"));
        assertEquals(0, cells(p)[0]);
        Phone.waitFor("the chain's next burst", 1000, () -> Phone.getInt(p.game, "pendingMove") == 1);
        assertEquals(0, cells(p)[1]);
        assertEquals(2, cells(p)[5]);
        Phone.waitFor("the phone's turn", 2000, () -> p.state() != 23);
        byte[] board = cells(p);
        assertEquals(1, board[0]);
        assertEquals(1, board[2]);
        assertEquals(1, board[6]);
        // the panels follow the score: 5 marks to the phone's 1
        assertEquals(160 - 112 * 5 / 6, Phone.getInt(p.game, "leftPanelTarget"));
        assertEquals(160 - 112 * 1 / 6, Phone.getInt(p.game, "rightPanelTarget"));
    }

    @Test
    public void takingThePhonesLastMarkWinsShowsTheBannerAndReturnsToTheMenu() {
        Phone p = playBoard();
        setBoard(p, new byte[] {1, P | 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The corner bursts into the phone's only cell, so the phone has no mark left and
        // roundOver becomes 1 with the end tune.
        p.tap('5');
        Phone.waitFor("the win", 2000, () -> Phone.getInt(p.game, "roundOver") == 1);
        assertTrue(Phone.playing("gameEndSound"));
        Phone.waitFor("the banner", 3000, () -> Phone.getInt(p.game, "elapsedTime") > 1600);
        int[] pixels = p.paint(p.game);
        int banner = 0;
        // From row 120 down, more than 100 pixels must have the banner colour 0x633000 once
        // elapsedTime passes 1600.
        for (int i = 120 * 128; i < pixels.length; i++) {
            banner += (pixels[i] & 0xffffff) == 0x633000 ? 1 : 0;
        }
        assertTrue(banner > 100);
        p.waitScreen("Menu");
        assertTrue(p.game.isGameOver());
    }

    @Test
    public void capacityIsTwoInCornersThreeOnEdgesAndFourInside() {
        Phone p = playBoard();
        // Corners (0, 0) and (4, 3), edge cells (2, 0) and (0, 2), inside cells (2, 1) and (3, 2),
        // each on a fresh board.
        int[][] cells = {{0, 0}, {4, 3}, {2, 0}, {0, 2}, {2, 1}, {3, 2}};
        int[] capacity = {2, 2, 3, 3, 4, 4};
        for (int i = 0; i < cells.length; i++) {
            byte[] board = new byte[20];
            int col = cells[i][0];
            int row = cells[i][1];
            // Below capacity tryPlaceCell must not burst; at capacity it bursts and leaves the
            // cell at 0.
            for (int n = 1; n < capacity[i]; n++) {
                own(p.game, board, col, row, 0);
                assertFalse(burst(p.game, board, col, row));
            }
            own(p.game, board, col, row, 0);
            own(p.game, board, col, row, 0);
            assertEquals(capacity[i], board[col + row * 5]);
            assertTrue(burst(p.game, board, col, row));
            assertEquals(0, board[col + row * 5]);
        }
    }

    @Test
    public void aMarkTakesTheCellForItsOwner() {
        Phone p = playBoard();
        byte[] board = new byte[20];
        // Owner 1 on an empty cell gives P | 1; owner 0 then takes it and adds a mark, the
        // player's 2, which countScores counts as 2 to 0.
        own(p.game, board, 2, 1, 1);
        assertEquals(P | 1, board[7]);
        own(p.game, board, 2, 1, 0);
        assertEquals(2, board[7]);
        call(p.game, "countScores", new Class[] {byte[].class}, board);
        assertEquals(2, Phone.getInt(p.game, "playerScore"));
        assertEquals(0, Phone.getInt(p.game, "opponentScore"));
    }

    @Test
    public void thePhoneTakingTheLastMarkOfThePlayerWins() {
        Phone p = playBoard();
        p.game.pause();
        // the phone's full corner has just burst next to the player's only mark
        System.arraycopy(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, cells(p), 0, 20);
        // Puts the game mid-burst on the phone's turn: currentPlayer 1, pendingMove 0,
        // moveStartFrame ten frames back and screen state 23, all set before resuming.
        Phone.set(p.game, "currentPlayer", Integer.valueOf(1));
        Phone.set(p.game, "pendingMove", Integer.valueOf(0));
        Phone.set(p.game, "moveStartFrame", Integer.valueOf(Phone.getInt(p.game, "frameCounter") - 10));
        Phone.set(p.game, "screenState", Integer.valueOf(23));
        p.game.resume();
        Phone.waitFor("the loss", 2000, () -> Phone.getInt(p.game, "roundOver") == 2);
        // The phone takes cell 1, now P | 2, leaving the player none, so roundOver is 2 with the
        // lord's sound.
        assertEquals(P | 2, cells(p)[1]);
        assertTrue(Phone.playing("lordSound"));
    }
}
