/*
 * Runs a MIDlet that switches between a title/menu screen and a game screen from one background
 * thread. The constructor builds both screens, a hall-of-fame table and the sounds, and startApp
 * shows the menu and starts the thread that runs run(). run() ticks the screen that `state`
 * selects (0 for the menu, 1 for the game). It turns an expired menu or an ended game into a
 * pendingAction, which processPending sends to showGame or finishGame. setResumeGame and
 * requestExit are called from other code to post an action or stop the loop, and destroyApp waits
 * for the loop to end.
 */
package com.nokia.mid.appl.miki;

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.HallOfFame;
import unnamed.Localizer;
import unnamed.SoundPlayer;
import unnamed.TimedCanvas;
import unnamed.TitleScreen;

public class GameMIDlet extends MIDlet
  implements Runnable
{

  private Display display;
  private GameScreen gameScreen;
  private TitleScreen menuScreen;
  /**
   * True until the first showGame. startApp uses it to start the menu rather than resume it, and
   * showGame uses it to skip stopping a game that was never started.
   */
  private boolean firstRun;
  /**
   * -1 until the first startApp, then 0 while the menu is active and 1 while the game is.
   * pauseApp, startApp and run pick their screen by this value.
   */
  private int state;
  private boolean exiting;
  private boolean stopped;
  private boolean resumeGame;
  private Thread gameThread;
  private HallOfFame hof;
  /**
   * -1 means nothing pending, 0 asks for finishGame and 1 asks for showGame. setResumeGame and
   * run() set it, and the loop thread consumes it in processPending.
   */
  private int pendingAction;
  private boolean destroyRequested;

  public GameMIDlet()
  {
    firstRun = true;
    state = -1;
    exiting = false;
    stopped = false;
    pendingAction = -1;
    destroyRequested = false;
    try
    {
      gameScreen = new GameScreen();
      gameScreen.setMidlet(this);
      gameScreen.init();
      // Only the first DD, MM and YYYY in the localized text are each replaced by "-", so the
      // default hall-of-fame entries carry dashes where a date would go.
      String s = Localizer.localize(5, new String[] {
        "0", "55"
      });
      int i;
      if((i = s.indexOf("DD")) != -1)
        s = s.substring(0, i) + "-" + s.substring(i + 2);
      int j;
      if((j = s.indexOf("MM")) != -1)
        s = s.substring(0, j) + "-" + s.substring(j + 2);
      int k;
      if((k = s.indexOf("YYYY")) != -1)
        s = s.substring(0, k) + "-" + s.substring(k + 4);
      try
      {
        // One row of five entries, default score 0, higher scores better. If the store cannot be
        // built, hof stays null and finishGame checks for null before scoring.
        hof = new HallOfFame("HallOfFame", s, 0, 1, 5, true);
      }
      catch(Throwable throwable1)
      {
        hof = null;
      }
      display = Display.getDisplay(this);
      menuScreen = new TitleScreen();
      menuScreen.setHallOfFame(hof);
      menuScreen.setMidlet(this);
      menuScreen.init();
      // Both screens send their commands to menuScreen, so every menu choice is handled in one
      // place.
      menuScreen.setCommandListener(menuScreen);
      gameScreen.setCommandListener(menuScreen);
      SoundPlayer.loadSounds(this);
      menuScreen.setListener(gameScreen);
      TimedCanvas.setContinueEnabled(gameScreen.isRunning());
    }
    catch(Exception exception)
    {
      // Any failure while building the screens ends the MIDlet at once.
      exception.printStackTrace();
      notifyDestroyed();
    }
  }

  public void startApp()
  {
    try
    {
      if(firstRun)
      {
        menuScreen.start();
        display.setCurrent(menuScreen);
        pendingAction = -1;
        state = 0;
      } else
      if(state == 0)
        menuScreen.resume();
      else
        gameScreen.resume();
      // The loop thread starts on the first startApp only; after a pause it is still running.
      if(gameThread == null)
      {
        gameThread = new Thread(this);
        gameThread.start();
      }
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
      notifyDestroyed();
    }
  }

  public void pauseApp()
  {
    // The current screen is chosen by state, the same value that startApp uses to resume.
    if(state == 0)
      menuScreen.pause();
    else
      gameScreen.pause();
  }

  /**
   * The join waits for run() to see exiting and stop the current screen. destroyRequested, set
   * before exiting, keeps run() from calling notifyDestroyed a second time.
   */
  public void destroyApp(boolean unconditional)
  {
    destroyRequested = true;
    exiting = true;
    try
    {
      if(gameThread != null)
      {
        gameThread.join();
      }
    }
    catch(Exception exception) { }
  }

  /**
   * true makes the next showGame start a new game and false makes it resume. The action runs on
   * the loop thread's next pass, not in this call.
   */
  public void setResumeGame(boolean resume)
  {
    resumeGame = resume;
    pendingAction = 1;
  }

  /**
   * Returns to the menu. A finished game is stopped, Continue is disabled and its collected count
   * is checked against the table. An unfinished game is paused if needed, and Continue follows
   * gameScreen.isRunning().
   */
  private void finishGame()
  {
    if(state == 0)
      return;
    state = 0;
    boolean newEntry = false;
    if(gameScreen.isGameOver() && !gameScreen.isRunning())
    {
      gameScreen.stop();
      TimedCanvas.setContinueEnabled(false);
      if(hof != null)
        if(hof.qualifies(0, gameScreen.getCollectedCount()))
        {
          newEntry = true;
        }
    } else
    if(!gameScreen.isPaused())
    {
      gameScreen.pause();
      TimedCanvas.setContinueEnabled(gameScreen.isRunning());
    } else
    {
      TimedCanvas.setContinueEnabled(gameScreen.isRunning());
    }
    menuScreen.start();
    menuScreen.expireTimer();
    if(newEntry)
    {
      // The entry label is localized text 5 with the collected count, and formatDate fills in
      // today's date.
      String s = formatDate(Localizer.localize(5, new String[] {
        "" + gameScreen.getCollectedCount(), "55"
      }));
      hof.insertEntry(0, s, gameScreen.getCollectedCount());
    }
    // A failed save, including one where hof is null, is ignored so that the menu still appears.
    try
    {
      hof.save();
    }
    catch(Exception exception) { }
    menuScreen.showMenu();
  }

  private String formatDate(String s)
  {
    Calendar calendar = Calendar.getInstance();
    int i = calendar.get(Calendar.DAY_OF_MONTH);
    int j = calendar.get(Calendar.MONTH);
    int k = calendar.get(Calendar.YEAR);
    // Maps the Calendar month constants to 1–12 by name, so the result does not depend on the
    // constants' values; an unmatched value becomes 1.
    switch(j)
    {
    case Calendar.FEBRUARY:
      j = 2;
      break;

    case Calendar.MARCH:
      j = 3;
      break;

    case Calendar.APRIL:
      j = 4;
      break;

    case Calendar.MAY:
      j = 5;
      break;

    case Calendar.JUNE:
      j = 6;
      break;

    case Calendar.JULY:
      j = 7;
      break;

    case Calendar.AUGUST:
      j = 8;
      break;

    case Calendar.SEPTEMBER:
      j = 9;
      break;

    case Calendar.OCTOBER:
      j = 10;
      break;

    case Calendar.NOVEMBER:
      j = 11;
      break;

    case Calendar.DECEMBER:
      j = 12;
      break;

    case Calendar.JANUARY:
    default:
      j = 1;
      break;
    }
    // Day and month are padded to two digits, so day 7 becomes "07" and month 11 stays "11".
    String s1 = (i >= 10 ? "" : "0") + i;
    String s2 = (j >= 10 ? "" : "0") + j;
    String s3 = Integer.toString(k);
    String s4 = s;
    int l;
    if((l = s4.indexOf("DD")) != -1)
      s4 = s4.substring(0, l) + s1 + s4.substring(l + 2);
    int i1;
    if((i1 = s4.indexOf("MM")) != -1)
      s4 = s4.substring(0, i1) + s2 + s4.substring(i1 + 2);
    int j1;
    if((j1 = s4.indexOf("YYYY")) != -1)
      s4 = s4.substring(0, j1) + s3 + s4.substring(j1 + 4);
    return s4;
  }

  private void processPending()
  {
    int i = pendingAction;
    // Cleared before handling, so an action posted while it runs is kept for the next pass.
    pendingAction = -1;
    // Any other value, including -1, does nothing.
    switch(i)
    {
    case 0:
      finishGame();
      break;

    case 1:
      showGame();
      break;
    }
  }

  public void requestExit()
  {
    // Only sets the flag. The loop stops the current screen on its next pass and then calls
    // notifyDestroyed, unless destroyApp started the exit.
    exiting = true;
  }

  /**
   * With resumeGame set, a live game is stopped (unless this is the first run) and a new one
   * starts in the mode chosen on the menu. Otherwise a finished game restarts and an unfinished
   * one resumes.
   */
  private void showGame()
  {
    TimedCanvas.setContinueEnabled(true);
    menuScreen.stop();
    state = 1;
    if(resumeGame)
    {
      if(!gameScreen.isGameOver() && !firstRun)
        gameScreen.stop();
      gameScreen.repaint();
      gameScreen.setStartMode(menuScreen.getChoice());
      gameScreen.start();
      display.setCurrent(gameScreen);
    } else
    {
      if(gameScreen.isGameOver())
      {
        gameScreen.setStartMode(menuScreen.getChoice());
        gameScreen.start();
      } else
      {
        gameScreen.resume();
      }
      display.setCurrent(gameScreen);
    }
    firstRun = false;
  }

  public void run()
  {
    // Last value seen from gameScreen.isRunning(), so Continue is updated only when that value
    // changes.
    boolean running = gameScreen.isRunning();
    while(!stopped) 
    {
      boolean done = false;
      if(state == 0)
      {
        menuScreen.tick();
        done = menuScreen.isExpired();
        // Expiry posts an action only when none is pending, so an action already posted is not
        // overwritten.
        if(done && pendingAction == -1)
          pendingAction = 1;
      } else
      if(state == 1)
      {
        gameScreen.tick();
        done = gameScreen.isGameOver();
        if(done && pendingAction == -1)
          pendingAction = 0;
      }
      // On a pass that handles an action, the Continue check is skipped and waits for the next
      // pass.
      if(done || pendingAction != -1)
        processPending();
      else
      if(running != gameScreen.isRunning())
      {
        running = gameScreen.isRunning();
        TimedCanvas.setContinueEnabled(running);
      }
      // Exit is checked after the tick, so the screen active at that moment is the one stopped.
      if(exiting)
      {
        if(state == 0)
          menuScreen.stop();
        else
          gameScreen.stop();
        stopped = true;
      }
    }
    // When destroyApp started the exit, the platform is already destroying the MIDlet, so it is
    // not notified again.
    if(!destroyRequested)
      notifyDestroyed();
  }
}
