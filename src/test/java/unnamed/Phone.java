package unnamed;

import com.nokia.mid.appl.miki.GameMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless phone, with the game's classes shared with
 * the tests and the record stores kept in memory, and reads the state its screens leave behind.
 */
public class Phone {

    public static GameMIDlet start() {
        Headless.main(new String[] {"--appclassloader", "system", GameMIDlet.class.getName()});
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running MIDlet and starts a new one on the same record stores, as a fresh VM would. */
    public static GameMIDlet restart() {
        TimedCanvas.startCommand = null;
        TimedCanvas.recordData = new byte[] {0};
        TimedCanvas.soundEnabled = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static Object get(Object o, String name) {
        try {
            Field f = field(o.getClass(), name);
            return f.get(o instanceof Class ? null : o);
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

    public static Displayable current(GameMIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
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
