/*
 * Holds twelve tone resources as static Nokia Sound objects and plays them. loadSounds must run
 * before any play method, because every play method uses its Sound without a null check. If one
 * load throws, the sounds after it stay null and the exception is only printed. Each play method
 * checks soundEnabled, starts its sound and records it in currentSound. playById maps 0, 1 and 2
 * to the cage, lord and damage sounds.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer
{

  /**
   * Checked by every play method except stopTitle, so clearing it silences new sounds without
   * stopping one already playing.
   */
  private static boolean soundEnabled = true;
  private static Sound introSound;
  private static Sound bonusSound;
  private static Sound cageSound;
  private static Sound coinSound;
  private static Sound damageSound;
  private static Sound gameEndSound;
  private static Sound gameOverSound;
  private static Sound gameStartSound;
  private static Sound keySound;
  private static Sound lordSound;
  private static Sound titleSound;
  private static Sound transportSound;
  /**
   * Set by each play method to the sound it last started.
   */
  private static Sound currentSound = null;

  /**
   * Only what a single read returns, at most buffer.length bytes, becomes the sound. The bytes are
   * copied into an array of exactly that length, so the caller can reuse buffer.
   */
  public static Sound loadSound(MIDlet midlet, String name, byte buffer[])
    throws Exception
  {
    DataInputStream datainputstream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
    int i = datainputstream.read(buffer);
    byte data[] = new byte[i];
    System.arraycopy(buffer, 0, data, 0, data.length);
    Sound sound = new Sound(data, 1);
    datainputstream.close();
    return sound;
  }

  public static void loadSounds(MIDlet midlet)
  {
    try
    {
      // One 1000-byte buffer is shared by all twelve loads, which works because loadSound copies
      // out each result.
      byte abyte0[] = new byte[1000];
      introSound = loadSound(midlet, "/onceuponatime.ott", abyte0);
      bonusSound = loadSound(midlet, "/bonus.ott", abyte0);
      cageSound = loadSound(midlet, "/cage.ott", abyte0);
      coinSound = loadSound(midlet, "/coin.ott", abyte0);
      damageSound = loadSound(midlet, "/damage.ott", abyte0);
      gameEndSound = loadSound(midlet, "/gameend.ott", abyte0);
      gameOverSound = loadSound(midlet, "/gameover.ott", abyte0);
      gameStartSound = loadSound(midlet, "/gamestart.ott", abyte0);
      keySound = loadSound(midlet, "/key.ott", abyte0);
      lordSound = loadSound(midlet, "/lord.ott", abyte0);
      titleSound = loadSound(midlet, "/title.ott", abyte0);
      transportSound = loadSound(midlet, "/transportation.ott", abyte0);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Any id other than 0, 1 or 2 is ignored.
   */
  public static void playById(int i)
  {
    switch(i)
    {
    case 0:
      playCage();
      break;

    case 1:
      playLord();
      break;

    case 2:
      playDamage();
      break;
    }
  }

  public static void playTitle()
  {
    if(soundEnabled)
    {
      titleSound.play(1);
      currentSound = titleSound;
    }
  }

  /**
   * Unlike the play methods, this checks for null and ignores soundEnabled, so it can be called
   * before loading or while sound is off.
   */
  public static void stopTitle()
  {
    if(titleSound != null)
      titleSound.stop();
  }

  public static void playLord()
  {
    if(soundEnabled)
    {
      lordSound.play(1);
      currentSound = lordSound;
    }
  }

  public static void playCage()
  {
    if(soundEnabled)
    {
      cageSound.play(1);
      currentSound = cageSound;
    }
  }

  public static void playCoin()
  {
    if(soundEnabled)
    {
      coinSound.play(1);
      currentSound = coinSound;
    }
  }

  public static void playDamage()
  {
    if(soundEnabled)
    {
      damageSound.play(1);
      currentSound = damageSound;
    }
  }

  public static void playIntro()
  {
    if(soundEnabled)
    {
      introSound.play(1);
      currentSound = introSound;
    }
  }

  public static void playBonus()
  {
    if(soundEnabled)
    {
      bonusSound.play(1);
      currentSound = bonusSound;
    }
  }

  public static void playGameStart()
  {
    if(soundEnabled)
    {
      gameStartSound.play(1);
      currentSound = gameStartSound;
    }
  }

  public static void playTransport()
  {
    if(soundEnabled)
    {
      transportSound.play(1);
      currentSound = transportSound;
    }
  }

  public static void playKey()
  {
    if(soundEnabled)
    {
      keySound.play(1);
      currentSound = keySound;
    }
  }

  public static void playGameOver()
  {
    if(soundEnabled)
    {
      gameOverSound.play(1);
      currentSound = gameOverSound;
    }
  }

  public static void playGameEnd()
  {
    if(soundEnabled)
    {
      gameEndSound.play(1);
      currentSound = gameEndSound;
    }
  }
}
