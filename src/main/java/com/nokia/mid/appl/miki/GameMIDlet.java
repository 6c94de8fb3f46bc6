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

/**
 * Owns the menu and game screens and drives both from one thread. state is -1 before the first
 * start, 0 while the menu is shown and 1 while the game is shown; pendingAction is -1 for none, 0
 * to finish the game and 1 to show it.
 */
public class GameMIDlet extends MIDlet
  implements Runnable
{

  private Display display;
  private GameScreen gameScreen;
  private TitleScreen menuScreen;
  private boolean firstRun;
  private int state;
  private boolean exiting;
  private boolean stopped;
  private boolean resumeGame;
  private Thread gameThread;
  private HallOfFame hof;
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
      // The placeholder name for empty hall-of-fame slots is the localized date pattern with every
      // DD, MM and YYYY token turned into a dash. Only the first match of each token is replaced.
      String s = Localizer.localize(5, new String[] {
        "0", "55"
      });
      int i;
      if((i = s.indexOf("DD")) != -1)
        s = (new StringBuffer()).append(s.substring(0, i)).append("-").append(s.substring(i + 2)).toString();
      int j;
      if((j = s.indexOf("MM")) != -1)
        s = (new StringBuffer()).append(s.substring(0, j)).append("-").append(s.substring(j + 2)).toString();
      int k;
      if((k = s.indexOf("YYYY")) != -1)
        s = (new StringBuffer()).append(s.substring(0, k)).append("-").append(s.substring(k + 4)).toString();
      try
      {
        // One row of five entries, higher scores ranking first. If the store cannot be built, hof
        // stays null and the table is left out.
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
      menuScreen.setCommandListener(menuScreen);
      gameScreen.setCommandListener(menuScreen);
      SoundPlayer.loadSounds(this);
      menuScreen.setListener(gameScreen);
      TimedCanvas.setContinueEnabled(gameScreen.isRunning());
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
      // Any failure while building the screens ends the MIDlet before startApp runs.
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
    if(state == 0)
      menuScreen.pause();
    else
      gameScreen.pause();
  }

  /**
   * The join waits for run() to see exiting and stop the current screen. destroyRequested, set
   * before exiting, keeps run() from calling notifyDestroyed a second time.
   */
  public void destroyApp(boolean flag)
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

  public void setResumeGame(boolean flag)
  {
    resumeGame = flag;
    // The loop thread picks this up on its next pass and calls showGame.
    pendingAction = 1;
  }

  /**
   * Runs on the loop thread and returns to the menu. A finished game is stopped and scored; an
   * unfinished one is paused so it can be resumed.
   */
  private void finishGame()
  {
    // Already on the menu: calling this twice must not reinsert a score.
    if(state == 0)
      return;
    state = 0;
    boolean flag = false;
    if(gameScreen.isGameOver() && !gameScreen.isRunning())
    {
      gameScreen.stop();
      TimedCanvas.setContinueEnabled(false);
      if(hof != null)
        if(hof.qualifies(0, gameScreen.getCollectedCount()))
        {
          flag = true;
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
    // Expiring the title timer here means the menu's isExpired check governs when the loop next
    // requests the game.
    menuScreen.expireTimer();
    if(flag)
    {
      String s = formatDate(Localizer.localize(5, new String[] {
        (new StringBuffer()).append("").append(gameScreen.getCollectedCount()).toString(), "55"
      }));
      hof.insertEntry(0, s, gameScreen.getCollectedCount());
    }
    try
    {
      // hof is not checked for null before this call; the empty catch swallows the resulting
      // exception along with any store error.
      hof.save();
    }
    catch(Exception exception) { }
    menuScreen.showMenu();
  }

  /**
   * Fills the first DD, MM and YYYY in the pattern with today's day, month and year. Calendar
   * months count from 0, so the switch shifts them to 1 to 12. For example, 5 March 2024 gives
   * DD=05, MM=03, YYYY=2024.
   */
  private String formatDate(String s)
  {
    Calendar calendar = Calendar.getInstance();
    int i = calendar.get(5);
    int j = calendar.get(2);
    int k = calendar.get(1);
    switch(j)
    {
    case 1:
      j = 2;
      break;

    case 2:
      j = 3;
      break;

    case 3:
      j = 4;
      break;

    case 4:
      j = 5;
      break;

    case 5:
      j = 6;
      break;

    case 6:
      j = 7;
      break;

    case 7:
      j = 8;
      break;

    case 8:
      j = 9;
      break;

    case 9:
      j = 10;
      break;

    case 10:
      j = 11;
      break;

    case 11:
      j = 12;
      break;

    case 0:
    default:
      j = 1;
      break;
    }
    String s1 = (new StringBuffer()).append(i >= 10 ? "" : "0").append(Integer.toString(i)).toString();
    String s2 = (new StringBuffer()).append(j >= 10 ? "" : "0").append(Integer.toString(j)).toString();
    String s3 = Integer.toString(k);
    String s4 = new String(s);
    int l;
    if((l = s4.indexOf("DD")) != -1)
      s4 = (new StringBuffer()).append(s4.substring(0, l)).append(s1).append(s4.substring(l + 2)).toString();
    int i1;
    if((i1 = s4.indexOf("MM")) != -1)
      s4 = (new StringBuffer()).append(s4.substring(0, i1)).append(s2).append(s4.substring(i1 + 2)).toString();
    int j1;
    if((j1 = s4.indexOf("YYYY")) != -1)
      s4 = (new StringBuffer()).append(s4.substring(0, j1)).append(s3).append(s4.substring(j1 + 4)).toString();
    return s4;
  }

  private void processPending()
  {
    int i = pendingAction;
    // Cleared before handling, so an action posted while it runs is kept for the next pass.
    pendingAction = -1;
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
    exiting = true;
  }

  /**
   * Switches to the game screen. When resumeGame is set, the game restarts in the menu's chosen
   * mode, and any unfinished game is stopped first (except on the very first run). Otherwise the
   * game resumes, unless it is already over, in which case it restarts.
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

  /**
   * Main loop: it ticks whichever screen is current, turns menu expiry or game over into a pending
   * action, and turns sound off and on when gameScreen.isRunning() changes.
   */
  public void run()
  {
    boolean flag = gameScreen.isRunning();
    while(!stopped) 
    {
      boolean flag1 = false;
      if(state == 0)
      {
        menuScreen.tick();
        flag1 = menuScreen.isExpired();
        if(flag1 && pendingAction == -1)
          pendingAction = 1;
      } else
      if(state == 1)
      {
        gameScreen.tick();
        flag1 = gameScreen.isGameOver();
        if(flag1 && pendingAction == -1)
          pendingAction = 0;
      }
      if(flag1 || pendingAction != -1)
        processPending();
      else
      if(flag != gameScreen.isRunning())
      {
        flag = gameScreen.isRunning();
        TimedCanvas.setContinueEnabled(flag);
      }
      if(exiting)
      {
        if(state == 0)
          menuScreen.stop();
        else
          gameScreen.stop();
        stopped = true;
      }
    }
    // When the platform asked for destroy it already is exiting; notify only for a user-initiated
    // exit.
    if(!destroyRequested)
      notifyDestroyed();
  }
}
