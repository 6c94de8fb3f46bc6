package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class TitleScreen extends TimedCanvas {

    private HallOfFame info;
    private boolean stop1 = true;
    private Image logo;
    private Form info_form;
    private GameScreen listener2;
    private boolean firstFrame2 = true;
    private boolean reset;
    private Displayable return_display_2;
    private int state;
    private int time2 = 0;
    private int selection_2 = 0;
    private List menu2;

    public TitleScreen() {

    }

    public void setListener(GameScreen listener) {
        this.listener2 = listener;
    }

    public int getChoice() {
        return selection_2;
    }

    private void openMenu() {

        // Start opens a list of game choices; the second entry only appears when recordData[0] is
        // 1.
        if (state == STATE_START) {
            state = STATE_IDLE;
            menu2 = new List(Localizer.localize(9), List.IMPLICIT);
            menu2.append(Localizer.localize(17), null);
            if (recordData[0] == 1) {
                menu2.append(Localizer.localize(2), null);
            }
            menu2.addCommand(returnCommand);
            menu2.setCommandListener(this);
            Display d = Display.getDisplay(midlet);
            return_display_2 = d.getCurrent();
            d.setCurrent(menu2);
        } else {
            // Reached only when state is not STATE_START, so setResumeGame is always passed false
            // here.
            midlet.setResumeGame(state == STATE_START);
            reset = true;
            state = STATE_IDLE;
        }

    }

    public void onMenuOpened() {
        // Pushing the timer well past 5000 keeps update from calling showMenu again.
        time2 = 100000;
    }

    public synchronized void commandAction(Command c, Displayable s) {

        super.commandAction(c, s);

         // Events from the game list: returnCommand goes back, and any other command (the list's
         // implicit choice) starts the game.
         if (s == menu2) {
            Display d = Display.getDisplay(midlet);
            if (c == returnCommand) {
                // cancel
                selection_2 = 0;
                if (return_display_2 != null) {
                    d.setCurrent(return_display_2);
                } else {
                    d.setCurrent(this);
                }
                return_display_2 = null;
            } else {
                // With no second entry, or the first one picked, the choice is 0.
                if (recordData[0] == 0 || menu2.getSelectedIndex() == 0) {
                    selection_2 = 0;
                } else {
                    selection_2 = 1;
                }
            }
            // The list is cleared after one use; openMenu builds a new one each time.
            menu2.removeCommand(returnCommand);
            menu2.setCommandListener(null);
            menu2 = null;
            if (c != returnCommand) {
                reset = true;
                midlet.setResumeGame(true);
            }
        } else if (c == exitCommand) {
            midlet.requestExit();
        } else if (s == info_form && c == returnCommand) {
            Display d = Display.getDisplay(midlet);
            // Returning to the title from the info form also turns the automatic menu timer off.
            if (return_display_2 == this) {
                time2 = 100000;
            }
            d.setCurrent(return_display_2);
            return_display_2 = null;
            // The form is emptied so the next fill starts clean.
            while (info_form.size() > 0) {
                info_form.delete(0);
            }
        } else if (c == startCommand) {
            state = STATE_START;
            openMenu();
        } else if (c == continueCommand) {
            state = STATE_CONTINUE;
            openMenu();
        } else if (c == instructionsCommand) {
            info_form.setTitle(Localizer.localize(13));
            info_form.append(Localizer.localize(0));
            Display d = Display.getDisplay(midlet);
            return_display_2 = d.getCurrent();
            d.setCurrent(info_form);
        } else if (c == hallOfFameCommand) {
            showHallOfFame((Displayable) Display.getDisplay(midlet).getCurrent());
        }

    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_START = 1;
    private static final int STATE_CONTINUE = 2;

    private void showHallOfFame(Displayable returnScreen) {

        info_form.setTitle(Localizer.localize(11));

        if (info != null) {
            int player = 0;
            // Lists the first player's entries only, since player is fixed at 0.
            for (int i = 0; i < info.getEntryCount(); i++) {
               info_form.append(info.getName(player, i) + "\n");
            }
        }
        return_display_2 = returnScreen;
        Display.getDisplay(midlet).setCurrent(info_form);
    }

    public void init() throws Exception {
        super.init();
        info_form = new Form("");
        info_form.addCommand(returnCommand);
        info_form.setCommandListener(this);
    }

    public void setInfo(HallOfFame info) {
        this.info = info;
    }

    public void start() {

        try {
            logo = Image.createImage("/title.png");
        } catch (Exception e) {

        }
        state = STATE_IDLE;
        reset = false;
        stop1 = true;
        firstFrame2 = true;
        super.start();

    }

    public void expireTimer() {
        time2 = 100000;
    }

    public void update(int timeElapsed, int keys) {

        try {

            time2 += timeElapsed;
            // Fires once, on the frame time2 first reaches 5000.
            if (time2 + timeElapsed >= 5000 && time2 <= 5000) {
                showMenu();
            }

            if (firstFrame2) {
                firstFrame2 = false;
                SoundPlayer.playTitle();
            }

            switch (state) {
                case STATE_START:
                case STATE_CONTINUE: {
                    break;
                }
                default: {
                    // Sleeps briefly while idle to give time back to other threads.
                    Thread.sleep(10);
                    break;
                }
            }

        } catch (Exception e) {

        }

    }

    public void renderGame(Graphics g) {

        // The background and logo are drawn only on the first frame after start; later frames
        // leave the screen as it is.
        if (stop1) {
            Display d = Display.getDisplay(midlet);
            if (d.isColor()) {
                g.setColor(0, 0, 0);
            } else {
                // White background on displays without color.
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        if (stop1) {
            stop1 = false;
            drawTitle(g);
        }

    }

    private void drawTitle(Graphics g) {

        if (logo == null) {
            return;
        }

        // Centers a 128 by 160 area on screen and the logo within it.
        int spx = (getWidth() - 128) / 2;
        int spy = (getHeight() - 160) / 2;
        int logo_x = spx + (128 - logo.getWidth()) / 2;
        int logo_y = spy + (160 - logo.getHeight()) / 2;

        g.drawImage(logo, logo_x, logo_y, Graphics.LEFT | Graphics.TOP);

    }

    public void onKeyDown(int key, int repeatCount) {
        showMenu();
    }

    public void stop() {
        super.stop();
        SoundPlayer.stopTitle();
        // Keeps the menu timer from firing after stop.
        time2 = 100000;
        logo = null;
    }

    public boolean isExpired() {
        return reset;
    }

}
