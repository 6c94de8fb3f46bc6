/*
 * Serves as a base canvas with a frame timer and a menu built from a List. Other code calls tick()
 * repeatedly; tick measures elapsed milliseconds and smooths them in advance. It then passes the
 * step to update() and repaints if this canvas is on screen. Commands given to addCommand are kept
 * in a priority-ordered vector and shown as List entries when a soft key is pressed. Picking one
 * forwards that command to the listener set by setCommandListener. The commands, continueEnabled
 * and the AppData record are static and shared by every instance.
 */
package unnamed;

import com.nokia.mid.appl.miki.GameMIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class TimedCanvas extends FullCanvas
  implements CommandListener
{

  private boolean paused;
  protected GameMIDlet midlet;
  boolean active;
  private int frameTimes[];
  int frameStep;
  private int frameIndex;
  private int defaultStep;
  private int maxStep;
  int elapsedTotal;
  static Command startCommand;
  static Command continueCommand;
  static Command instructionsCommand;
  static Command exitCommand;
  static Command returnCommand;
  static Command hallOfFameCommand;
  /**
   * A one-byte default written to AppData when the store is empty; otherwise it is replaced by the
   * stored record, and saveRecord writes it back.
   */
  static byte recordData[] = {
    0
  };
  static boolean continueEnabled = false;
  private List menuList;
  private Vector menuCommands;
  private Command backCommand;
  private CommandListener listener;
  long lastTime;
  int selectedIndex;

  /**
   * Starts paused and inactive, so tick does no work and paint clears the screen until start or
   * resume.
   */
  public TimedCanvas()
  {
    paused = true;
    active = false;
    frameTimes = new int[5];
    frameStep = 20;
    maxStep = 500;
    defaultStep = 20;
  }

  public void setMidlet(GameMIDlet gamemidlet)
  {
    midlet = gamemidlet;
  }

  public void init()
    throws Exception
  {
    backCommand = new Command(Localizer.localize(1), Command.BACK, 2);
    menuList = new List(Localizer.localize(18), List.IMPLICIT);
    menuList.setCommandListener(this);
    menuList.addCommand(backCommand);
    menuCommands = new Vector();
    // The shared commands and AppData are set up only by the first instance. Later instances reuse
    // the same Command objects, so the identity checks in addCommand and commandAction match
    // across screens.
    if(startCommand == null)
    {
      try
      {
        RecordStore recordstore = RecordStore.openRecordStore("AppData", true);
        if(recordstore.getNumRecords() == 0)
          recordstore.addRecord(recordData, 0, recordData.length);
        else
          recordData = recordstore.getRecord(1);
        recordstore.closeRecordStore();
      }
      catch(Exception exception)
      {
        exception.printStackTrace();
      }
      returnCommand = new Command(Localizer.localize(1), Command.BACK, 2);
      continueCommand = new Command(Localizer.localize(4), Command.SCREEN, 1);
      startCommand = new Command(Localizer.localize(19), Command.SCREEN, 2);
      hallOfFameCommand = new Command(Localizer.localize(10), Command.SCREEN, 3);
      instructionsCommand = new Command(Localizer.localize(12), Command.SCREEN, 5);
      exitCommand = new Command(Localizer.localize(7), Command.EXIT, 8);
    }
    addCommand(startCommand);
    addCommand(instructionsCommand);
    addCommand(hallOfFameCommand);
    addCommand(exitCommand);
    reset();
  }

  public void renderGame(Graphics g)
  {
  }

  public void onKeyDown(int keyCode, int gameAction)
  {
  }

  public void onKeyUp(int keyCode, int gameAction)
  {
  }

  public void onKeyRepeat(int keyCode, int gameAction)
  {
  }

  /**
   * lastTime is set last, so the first tick measures from this moment.
   */
  public void start()
  {
    updateContinueCommand();
    active = true;
    paused = false;
    reset();
    lastTime = System.currentTimeMillis();
  }

  /**
   * Resets elapsed time and the frame-time window. The slots are cleared, then the nested loop adds
   * defaultStep to slot j (5 - j) times, so the slots are seeded with staggered values rather than
   * zeros.
   */
  private void reset()
  {
    elapsedTotal = 0;
    frameIndex = 0;
    for(int i = 0; i < frameTimes.length; i++)
      frameTimes[i] = 0;

    for(int i = frameTimes.length - 1; i >= 0; i--)
    {
      for(int j = i; j >= 0; j--)
        frameTimes[j] += defaultStep;

    }

    frameStep = defaultStep;
  }

  /**
   * Adds one frame's milliseconds, capped at maxStep (500), to every slot of a five-slot window.
   * The slot at frameIndex then holds the sum over about five frames; dividing it by 5 gives the
   * average step, stored in frameStep. For example, five 40 ms frames give 200 / 5 = 40.
   */
  void advance(int step)
  {
    if(step > maxStep)
      step = maxStep;
    elapsedTotal += step;
    for(int j = 0; j < frameTimes.length; j++)
      frameTimes[j] += step;

    int k = frameTimes[frameIndex] / frameTimes.length;
    frameTimes[frameIndex] = 0;
    frameIndex = ++frameIndex % frameTimes.length;
    frameStep = k;
  }

  public void pause()
  {
    // lastTime is left alone; resume resets it, so the paused time is not counted as a frame.
    if(!paused)
      paused = true;
  }

  public void resume()
  {
    updateContinueCommand();
    if(paused)
    {
      paused = false;
      active = true;
      updateContinueCommand();
      lastTime = System.currentTimeMillis();
    }
  }

  /**
   * Clears active, so paint only fills the background from now on.
   */
  public void stop()
  {
    active = false;
    paused = false;
  }

  public void saveRecord()
  {
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore("AppData", false);
      recordstore.setRecord(1, recordData, 0, recordData.length);
      recordstore.closeRecordStore();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public void update(int step, int elapsedTotal)
  {
  }

  public boolean isPaused()
  {
    return paused;
  }

  public void paint(Graphics g)
  {
    if(active)
    {
      renderGame(g);
    } else
    {
      // Inactive canvases fill black on colour displays and white on monochrome ones.
      if(Display.getDisplay(midlet).isColor())
        g.setColor(0, 0, 0);
      else
        g.setColor(255, 255, 255);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  }

  protected void keyPressed(int keyCode)
  {
    // Key codes -6 and -7 open the menu instead of reaching onKeyDown. Releases and repeats also
    // filter out -5.
    if(keyCode == -6 || keyCode == -7)
      showMenu();
    else
      onKeyDown(keyCode, getGameAction(keyCode));
  }

  protected void keyReleased(int keyCode)
  {
    if(keyCode != -6 && keyCode != -7 && keyCode != -5)
      onKeyUp(keyCode, getGameAction(keyCode));
  }

  protected void keyRepeated(int keyCode)
  {
    if(keyCode != -6 && keyCode != -7 && keyCode != -5)
      onKeyRepeat(keyCode, getGameAction(keyCode));
  }

  public void hideNotify()
  {
    // A visible, running canvas pauses when it is hidden and resumes in showNotify when it is
    // shown again.
    if(active && !isPaused())
      pause();
  }

  public void showNotify()
  {
    if(active && isPaused())
      resume();
  }

  public void tick()
  {
    try
    {
      if(!isPaused())
      {
        long l = System.currentTimeMillis();
        advance((int)(l - lastTime));
        lastTime = l;
        update(frameStep, elapsedTotal);
        // Repaints only when this canvas is the one displayed; serviceRepaints waits for the paint
        // to finish before the loop goes on.
        if(Display.getDisplay(midlet).getCurrent() == this)
        {
          repaint();
          serviceRepaints();
        }
      }
      // The sleep runs even while paused, so a loop calling tick does not spin at full speed.
      Thread.sleep(20);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Puts continueCommand in the menu only while continueEnabled is set.
   */
  void updateContinueCommand()
  {
    removeCommand(continueCommand);
    if(continueEnabled)
      addCommand(continueCommand);
  }

  public static void setContinueEnabled(boolean enabled)
  {
    continueEnabled = enabled;
  }

  /**
   * The exit command goes on the List itself; every other command is kept once in menuCommands. It
   * is inserted before the first entry with a higher priority number, so ties keep their order.
   * Adding priority 2 to 1,2,3,5 puts it at index 2.
   */
  public void addCommand(Command command)
  {
    if(command == exitCommand)
      menuList.addCommand(exitCommand);
    else
    if(!menuCommands.contains(command))
    {
      int i = -1;
      for(int j = 0; j < menuCommands.size(); j++)
        if(((Command)menuCommands.elementAt(j)).getPriority() > command.getPriority())
        {
          i = j;
          break;
        }

      if(i == -1)
        menuCommands.addElement(command);
      else
        menuCommands.insertElementAt(command, i);
    }
  }

  public void removeCommand(Command command)
  {
    if(command == exitCommand)
      menuList.removeCommand(exitCommand);
    else
      menuCommands.removeElement(command);
  }

  public void setCommandListener(CommandListener commandlistener)
  {
    listener = commandlistener;
  }

  /**
   * Rebuilds the List from menuCommands each time, so List index i matches vector element i, as
   * commandAction relies on.
   */
  public void showMenu()
  {
    Display display = Display.getDisplay(midlet);
    if(display.getCurrent() == menuList)
      return;
    updateContinueCommand();
    if(menuList.size() > 0)
      for(; menuList.size() > 0; menuList.delete(0));
    for(int i = 0; i < menuCommands.size(); i++)
      menuList.append(((Command)menuCommands.elementAt(i)).getLabel(), null);

    display.setCurrent(menuList);
  }

  public void onMenuOpened()
  {
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // && binds tighter than ||, so a List selection counts only when it comes from menuList, while
    // Back and Exit count from any source.
    if(displayable == menuList && command == List.SELECT_COMMAND || command == backCommand || command == exitCommand)
      if(command != backCommand)
      {
        if(command == exitCommand)
          midlet.requestExit();
        else
        {
          selectedIndex = menuList.getSelectedIndex();
          // The chosen command is forwarded with this canvas as its source, not the List.
          listener.commandAction((Command)menuCommands.elementAt(menuList.getSelectedIndex()), this);
        }
      } else
      {
        // Back returns to the canvas and empties the List, which showMenu fills again.
        onMenuOpened();
        Display.getDisplay(midlet).setCurrent(this);
        while(menuList.size() > 0) 
          menuList.delete(0);
      }
  }
}
