/*
 * Holds the game's texts in one array indexed by id and returns them, with numbered places filled
 * on request; the tests compare menu, alert and form texts with these ids.
 */
package unnamed;

/**
 * The game's English texts by id. A text may hold the places {0}, {1}, ... which localize(int,
 * String[]) fills with its arguments.
 */
public class Localizer
{

  private static final String texts[] = {
    "Walk with 4 and 6, jump with 2, and jump left or right with 1 and 3. Press 8 at a portal or a door to go through. Collect the items, free your friends from their cages, and keep away from the enemies.",
    "Back",
    "Board game",
    "Board game unlocked!",
    "Continue",
    "{0}/{1} DD.MM.YYYY",
    "Free every cage before the time runs out!",
    "Exit",
    "Game over",
    "Choose a game",
    "High scores",
    "High scores",
    "Instructions",
    "Instructions",
    "The key!",
    "A UFO!",
    "Roar!",
    "Adventure",
    "Menu",
    "New game",
    "Press 8",
    "The end",
    "Time is up"
  };

  public static String localize(int i)
  {
    // An id outside 0 to 22 throws ArrayIndexOutOfBoundsException.
    return texts[i];
  }

  public static String localize(int i, String args[])
  {
    String s = texts[i];
    for(int j = 0; j < args.length; j++)
    {
      // Each argument j replaces only the first "{j}", and an argument whose place is absent is
      // dropped; id 5 with {"12", "55"} gives "12/55 DD.MM.YYYY".
      String s1 = "{" + j + "}";
      int k = s.indexOf(s1);
      if(k != -1)
        s = s.substring(0, k) + args[j] + s.substring(k + s1.length());
    }
    return s;
  }
}
