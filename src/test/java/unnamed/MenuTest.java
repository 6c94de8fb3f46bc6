/*
 * Tests the title screen and the main menu, each on a new phone: the logo and title tune, the menu
 * after five seconds or at once on a key, the game choice, the instructions, the high scores,
 * exit, and Localizer's filling of places.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsTheLogoAndPlaysTheTitleTuneThenTheMenuAfterFiveSeconds() {
        long started = System.currentTimeMillis();
        Phone p = Phone.start();
        p.waitCurrent(p.title);
        Phone.waitFor("title tune", 2000, () -> Phone.playing("titleSound"));
        // firstPaint is set before painting; the logo colour 0xc08020 is checked at pixel (64, 80)
        // of the 128-wide image.
        Phone.set(p.title, "firstPaint", Boolean.TRUE);
        assertEquals(0xc08020, p.paint(p.title)[80 * 128 + 64] & 0xffffff);

        List menu = (List) p.waitScreen("Menu");
        // Allows some slack: the menu must not appear sooner than 4.5 s after start.
        assertTrue(System.currentTimeMillis() - started >= 4500);
        assertEquals(Arrays.asList("New game", "High scores", "Instructions"), Phone.labels(menu));
    }

    @Test
    public void aKeyOpensTheMenuAtOnceAndBackReturnsToTheTitle() {
        Phone p = Phone.start();
        p.openMenu(p.title, '5');
        p.command("Back");
        p.waitCurrent(p.title);
        // Waiting 5.5 s, past the title's five-second delay, shows the title stays after Back.
        Phone.sleep(5500);
        assertSame(p.title, p.current());
    }

    @Test
    public void newGameOffersOnlyTheAdventureUntilUnlockedAndBackCancels() {
        Phone p = Phone.start();
        List menu = p.openMenu(p.title, -7);
        p.select("New game");
        List games = (List) p.waitScreen("Choose a game");
        // Before unlocking only Adventure is listed; Back returns to the menu without starting a
        // game.
        assertEquals(Arrays.asList("Adventure"), Phone.labels(games));
        p.command("Back");
        p.waitCurrent(menu);
        assertFalse(p.game.isRunning());
    }

    @Test
    public void instructionsShowTheirFormAndBackReturnsToTheMenu() {
        Phone p = Phone.start();
        List menu = p.openMenu(p.title, -6);
        p.select("Instructions");
        Form form = (Form) p.waitScreen("Instructions");
        assertEquals(Localizer.localize(0), ((StringItem) form.get(0)).getText());
        p.command("Back");
        p.waitCurrent(menu);
    }

    @Test
    public void highScoresListTheTablesPlaceholderEntries() {
        Phone p = Phone.start();
        List menu = p.openMenu(p.title, -6);
        p.select("High scores");
        Form form = (Form) p.waitScreen("High scores");
        // Five rows, all placeholders; leaving with Back empties the form.
        assertEquals(5, form.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("0/55 -.-.-\n", ((StringItem) form.get(i)).getText());
        }
        p.command("Back");
        p.waitCurrent(menu);
        assertEquals(0, form.size());
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone p = Phone.start();
        p.openMenu(p.title, -6);
        p.command("Exit");
        p.waitExited();
        // Exit sets the MIDlet's stopped flag.
        assertTrue(((Boolean) Phone.get(p.midlet, "stopped")).booleanValue());
    }

    @Test
    public void localizerPutsItsArgumentsIntoTheText() {
        // The arguments fill {0} and {1} of text 5.
        assertEquals("12/55 DD.MM.YYYY", Localizer.localize(5, new String[] {"12", "55"}));
        assertEquals("Back", Localizer.localize(1));
    }
}
