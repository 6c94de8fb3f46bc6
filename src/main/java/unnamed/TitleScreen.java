/*
 * Title canvas: clears the screen, shows a centred logo and plays title music, then calls showMenu
 * after a delay counted in menuTimer or on any key. The start and continue commands go through
 * openMenu; instructions and the hall of fame share one form, and exit goes to the midlet. Picking
 * from the game list sets choice and marks the screen expired, which isExpired reports. init must
 * run before any command so that infoForm exists; start resets the state for each showing, and
 * stop releases the logo and stops the music.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class TitleScreen extends TimedCanvas {

    private HallOfFame hallOfFame;
    private boolean firstPaint = true;
    private Image logo;
    private Form infoForm;
    private GameScreen gameScreen;
    private boolean firstFrame = true;
    private boolean expired;
    /**
     * Screen to go back to when infoForm or gameList is dismissed.
     */
    private Displayable returnDisplay;
    /**
     * STATE_START or STATE_CONTINUE while a command is handled; openMenu sets it back to
     * STATE_IDLE.
     */
    private int state;
    /**
     * Milliseconds since start; values far above 5000 (100000 is used) keep update from calling
     * showMenu again.
     */
    private int menuTimer = 0;
    /**
     * 0 unless the game list's second entry was picked.
     */
    private int choice = 0;
    private List gameList;

    public TitleScreen() {

    }

    public void setListener(GameScreen listener) {
        this.gameScreen = listener;
    }

    public int getChoice() {
        return choice;
    }

    private void openMenu() {

        if (state == STATE_START) {
            state = STATE_IDLE;
            // The second entry is offered only when recordData[0] is 1.
            gameList = new List(Localizer.localize(9), List.IMPLICIT);
            gameList.append(Localizer.localize(17), null);
            if (recordData[0] == 1) {
                gameList.append(Localizer.localize(2), null);
            }
            gameList.addCommand(returnCommand);
            gameList.setCommandListener(this);
            Display d = Display.getDisplay(midlet);
            // Remembers the current screen so a cancel can return to it.
            returnDisplay = d.getCurrent();
            d.setCurrent(gameList);
        } else {
            // Reached only when state is not STATE_START, so setResumeGame is always passed false
            // here.
            midlet.setResumeGame(state == STATE_START);
            expired = true;
            state = STATE_IDLE;
        }

    }

    public void onMenuOpened() {
        menuTimer = 100000;
    }

    public synchronized void commandAction(Command c, Displayable s) {

        super.commandAction(c, s);

         // Events from the game list: returnCommand goes back, and any other command (the list's
         // implicit choice) starts the game.
         if (s == gameList) {
            Display d = Display.getDisplay(midlet);
            if (c == returnCommand) {
                // cancel
                choice = 0;
                if (returnDisplay != null) {
                    d.setCurrent(returnDisplay);
                } else {
                    d.setCurrent(this);
                }
                returnDisplay = null;
            } else {
                // Index 0, or any pick when the second entry was never added, means choice 0.
                if (recordData[0] == 0 || gameList.getSelectedIndex() == 0) {
                    choice = 0;
                } else {
                    choice = 1;
                }
            }
            // The list is dropped after any command; openMenu builds a new one next time.
            gameList.removeCommand(returnCommand);
            gameList.setCommandListener(null);
            gameList = null;
            if (c != returnCommand) {
                expired = true;
                midlet.setResumeGame(true);
            }
        } else if (c == exitCommand) {
            midlet.requestExit();
        } else if (s == infoForm && c == returnCommand) {
            Display d = Display.getDisplay(midlet);
            // Returning to this canvas disables the timed menu.
            if (returnDisplay == this) {
                menuTimer = 100000;
            }
            d.setCurrent(returnDisplay);
            returnDisplay = null;
            // Empties the form so the next instructions or hall of fame text is not added to old
            // content.
            while (infoForm.size() > 0) {
                infoForm.delete(0);
            }
        } else if (c == startCommand) {
            state = STATE_START;
            openMenu();
        } else if (c == continueCommand) {
            state = STATE_CONTINUE;
            openMenu();
        } else if (c == instructionsCommand) {
            infoForm.setTitle(Localizer.localize(13));
            infoForm.append(Localizer.localize(0));
            Display d = Display.getDisplay(midlet);
            returnDisplay = d.getCurrent();
            d.setCurrent(infoForm);
        } else if (c == hallOfFameCommand) {
            showHallOfFame(Display.getDisplay(midlet).getCurrent());
        }

    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_START = 1;
    private static final int STATE_CONTINUE = 2;

    private void showHallOfFame(Displayable returnScreen) {

        infoForm.setTitle(Localizer.localize(11));

        if (hallOfFame != null) {
            int player = 0;
            // Adds every entry's name for player 0, one per line.
            for (int i = 0; i < hallOfFame.getEntryCount(); i++) {
               infoForm.append(hallOfFame.getName(player, i) + "\n");
            }
        }
        returnDisplay = returnScreen;
        Display.getDisplay(midlet).setCurrent(infoForm);
    }

    public void init() throws Exception {
        super.init();
        // infoForm is shared by instructions and the hall of fame.
        infoForm = new Form("");
        infoForm.addCommand(returnCommand);
        infoForm.setCommandListener(this);
    }

    public void setHallOfFame(HallOfFame hallOfFame) {
        this.hallOfFame = hallOfFame;
    }

    public void start() {

        // If loading fails, logo keeps its earlier value, null on the first start or after stop,
        // and drawTitle then draws nothing.
        try {
            logo = Image.createImage("/title.png");
        } catch (Exception e) {

        }
        state = STATE_IDLE;
        expired = false;
        firstPaint = true;
        firstFrame = true;
        super.start();

    }

    public void expireTimer() {
        menuTimer = 100000;
    }

    public void update(int timeElapsed, int elapsedTotal) {

        try {

            menuTimer += timeElapsed;
            // Fires once, on the frame menuTimer first reaches 5000.
            if (menuTimer + timeElapsed >= 5000 && menuTimer <= 5000) {
                showMenu();
            }

            // The title music starts on the first update after each start.
            if (firstFrame) {
                firstFrame = false;
                SoundPlayer.playTitle();
            }

            switch (state) {
                case STATE_START:
                case STATE_CONTINUE: {
                    break;
                }
                default: {
                    // Idle frames sleep 10 ms; the start and continue states skip it.
                    Thread.sleep(10);
                    break;
                }
            }

        } catch (Exception e) {

        }

    }

    public void renderGame(Graphics g) {

        // The background is black on colour displays and white otherwise.
        if (firstPaint) {
            Display d = Display.getDisplay(midlet);
            if (d.isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // Only the first paint after start draws; later paints leave the screen as it is.
        if (firstPaint) {
            firstPaint = false;
            drawTitle(g);
        }

    }

    private void drawTitle(Graphics g) {

        if (logo == null) {
            return;
        }

        // Centres a 128 x 160 area on screen and the logo within it; e.g. a 176 x 208 screen and a
        // 100 x 50 logo give spx 24, spy 24 and the logo at 38, 79.
        int spx = (getWidth() - 128) / 2;
        int spy = (getHeight() - 160) / 2;
        int logo_x = spx + (128 - logo.getWidth()) / 2;
        int logo_y = spy + (160 - logo.getHeight()) / 2;

        g.drawImage(logo, logo_x, logo_y, Graphics.LEFT | Graphics.TOP);

    }

    public void onKeyDown(int key, int gameAction) {
        // Every key, whatever its value, calls showMenu.
        showMenu();
    }

    public void stop() {
        super.stop();
        SoundPlayer.stopTitle();
        // Disables the timed menu and drops the logo; start loads it again.
        menuTimer = 100000;
        logo = null;
    }

    public boolean isExpired() {
        // True once a game-list pick or the continue command has ended the title.
        return expired;
    }

}
