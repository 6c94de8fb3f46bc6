package unnamed;

import com.nokia.mid.appl.miki.GameMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless phone, with the game's classes shared with
 * the tests and the record stores kept in memory, presses its keys and commands, and reads what its
 * screens leave behind.
 */
public class Phone {

    public final GameMIDlet midlet;
    public final TitleScreen title;
    public final GameScreen game;

    private Phone(GameMIDlet midlet) {
        this.midlet = midlet;
        title = (TitleScreen) get(midlet, "menuScreen");
        game = (GameScreen) get(midlet, "gameScreen");
    }

    /** Starts the MIDlet on a new phone with empty record stores. */
    public static Phone start() {
        freshStatics();
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", GameMIDlet.class.getName()});
        return new Phone((GameMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the running MIDlet and starts a new one on the same record stores. */
    public Phone restart() {
        freshStatics();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone((GameMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** The classes are shared between starts, so their statics are set back as a new VM has them. */
    private static void freshStatics() {
        TimedCanvas.startCommand = null;
        TimedCanvas.recordData = new byte[] {0};
        TimedCanvas.continueEnabled = false;
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for a List or Form with this title to be shown. */
    public Displayable waitScreen(final String screenTitle) {
        waitFor("screen " + screenTitle, 8000, () -> current() != null && screenTitle.equals(current().getTitle()));
        return current();
    }

    public void waitCurrent(final Displayable d) {
        waitFor("screen " + d, 8000, () -> current() == d);
    }

    /** Picks an entry of the List on screen, as the select key does. */
    public void select(String label) {
        List list = (List) current();
        int i = labels(list).indexOf(label);
        if (i < 0) {
            throw new AssertionError(label + " not in " + labels(list));
        }
        list.setSelectedIndex(i, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Fires the command with this label on the screen shown, as its soft key does. */
    public void command(String label) {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                listener(d).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError(label + " is no command of " + d);
    }

    public static Vector labels(List list) {
        Vector v = new Vector();
        for (int i = 0; i < list.size(); i++) {
            v.addElement(list.getString(i));
        }
        return v;
    }

    private static CommandListener listener(Displayable d) {
        return (CommandListener) call(d, "getCommandListener");
    }

    /** Presses the key on the canvas and waits for the command menu. */
    public List openMenu(TimedCanvas canvas, int key) {
        canvas.keyPressed(key);
        return (List) waitScreen("Menu");
    }

    /** Waits for the MIDlet's loop thread to end. */
    public void waitExited() {
        waitFor("the loop to end", 3000, () -> !((Thread) get(midlet, "gameThread")).isAlive());
    }

    /** Whether SoundPlayer's tune of this field name plays on the Sound stand-in. */
    public static boolean playing(String sound) {
        return ((Boolean) get(get(SoundPlayer.class, sound), "playing")).booleanValue();
    }

    /** Opens the command menu with a soft key, picks New game and then the game of this name. */
    public void newGame(String game) {
        openMenu((TimedCanvas) current(), -6);
        select("New game");
        waitScreen("Choose a game");
        select(game);
        waitCurrent(this.game);
    }

    /** Starts the adventure and skips its opening scene. */
    public void playAdventure() {
        waitCurrent(title);
        newGame("Adventure");
        waitFor("opening scene", 3000, () -> getInt(game, "screenState") == 20);
        tap('5');
        waitFor("level start", 3000, () -> getInt(game, "screenState") == 0);
    }

    public void press(int key) {
        game.keyPressed(key);
    }

    public void release(int key) {
        game.keyReleased(key);
    }

    /** Presses a key for two ticks of the game. */
    public void tap(int key) {
        game.keyPressed(key);
        sleep(50);
        game.keyReleased(key);
    }

    /** Holds a key until the condition holds. */
    public void hold(int key, String what, Condition until) {
        game.keyPressed(key);
        try {
            waitFor(what, 8000, until);
        } finally {
            game.keyReleased(key);
        }
    }

    /** Jumps with this key and waits until the player stands again. */
    public void jump(int key) {
        hold(key, "a jump", () -> getInt(game, "moveState") >= 3);
        waitFor("landing", 3000, () -> getInt(game, "moveState") == 0);
    }

    public int x() {
        return getInt(game, "playerX") >> 4;
    }

    public int y() {
        return getInt(game, "playerY") >> 4;
    }

    public int state() {
        return getInt(game, "screenState");
    }

    /** Paints the canvas into a 128x160 image and returns its pixels. */
    public int[] paint(TimedCanvas c) {
        Image image = Image.createImage(128, 160);
        set(game, "repaintNeeded", Boolean.TRUE);
        c.paint(image.getGraphics());
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    public static Object get(Object o, String name) {
        try {
            return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(Object o, String name) {
        try {
            for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                        m.setAccessible(true);
                        return m.invoke(o);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new RuntimeException("no method " + name);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to ms milliseconds for the condition and fails when it never holds. */
    public static void waitFor(String what, long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
