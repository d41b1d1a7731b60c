/*
 * Opens the main menu on a saved new player and checks how it moves and what each item opens. Each
 * test begins through toMenu, which rewrites the save and restarts the MIDlet, so no test inherits
 * the menu or sound state of another. The text helper reads the live strings table, so expected
 * wording comes from the same table the screen draws from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and what it opens: help, about, sound, language list, exit. */
public class MenuTest {

  /** Starts on a save of a new player and opens the main menu. */
  static Phone toMenu(boolean sound) throws Exception {
    // World 0 is at level 0 and worlds 1 to 4 are at -1, with no items, coins, unlocks or
    // pictures. The language is EN, so the English labels below hold.
    Phone.save("EN", new int[] { 0, -1, -1, -1, -1, 0, 0 }, false, 0, 0, 0);
    return Phone.toMenu(sound);
  }

  @Test
  public void upAndDownWrapAndRightSoftKeyBacksOut() throws Exception {
    Phone phone = toMenu(false);
    assertArrayEquals(new String[] { "NEW GAME", "SHOP", "HELP", "SOUND OFF", "LANGUAGE", "ABOUT", "EXIT" },
        phone.menu());
    assertEquals("NEW GAME", phone.selected());
    // UP on the first item wraps to the last one, and DOWN from there wraps back to the first.
    phone.keys(Phone.UP);
    assertEquals("EXIT", phone.selected());
    phone.keys(Phone.DOWN);
    assertEquals("NEW GAME", phone.selected());
    phone.keys(Phone.DOWN);
    assertEquals("SHOP", phone.selected());
    phone.choose("LANGUAGE");
    // The language list has six items, which tells it apart from the seven-item main menu.
    phone.waitFor("the language list", () -> phone.menuReady() && phone.menu().length == 6);
    phone.keys(Phone.RIGHT_SOFT);
    phone.waitFor("the main menu again", () -> phone.menuReady() && phone.menu().length == 7);
    // A second RIGHT_SOFT closes the main menu itself and leaves the title, state 4.
    phone.keys(Phone.RIGHT_SOFT);
    phone.waitFor("the menu to close", () -> !phone.is("menuVisible"));
    assertEquals(4, phone.state());
  }

  @Test
  public void helpTurnsThroughSixteenPagesAndAboutShowsItsText() throws Exception {
    Phone phone = toMenu(false);
    phone.choose("HELP");
    phone.waitFor("the help", () -> phone.state() == 9 && phone.num("transitionMode") == 0);
    String first = (String) phone.get("text");
    java.util.Set<String> pages = new java.util.HashSet<>();
    // Sixteen RIGHT presses visit the pages in turn and end on the first again. The set reaches 16
    // only if every page text differs.
    for (int i = 0; i < 16; i++) {
      pages.add((String) phone.get("text"));
      phone.keys(Phone.RIGHT);
    }
    assertEquals(16, pages.size());
    assertEquals("right wraps round to the first page", first, phone.get("text"));
    phone.keys(Phone.LEFT);
    // Index 47 + 15 is the entry the test takes as the last of the sixteen help pages.
    assertEquals("left wraps round to the last page", phone.get("text"), text(phone, 47 + 15));
    phone.keys(Phone.FIRE);
    phone.waitFor("the menu again", phone::menuReady);
    assertEquals(4, phone.state());
    phone.choose("ABOUT");
    phone.waitFor("the about text", () -> phone.state() == 5);
    assertEquals(text(phone, 40), phone.get("text"));
    phone.keys(Phone.FIRE);
    phone.waitFor("the menu again", phone::menuReady);
    assertEquals(4, phone.state());
  }

  @Test
  public void soundAnswerAndMenuItemSwitchSound() throws Exception {
    // LEFT_SOFT answers yes to the sound question, so soundOn is 1 and the menu offers SOUND ON.
    Phone phone = toMenu(true);
    assertEquals(1, phone.num("soundOn"));
    assertTrue(java.util.Arrays.asList(phone.menu()).contains("SOUND ON"));
    phone.choose("SOUND ON");
    phone.waitFor("the sound to go off", () -> phone.num("soundOn") == 0);
    assertEquals("SOUND OFF", phone.selected());
    // The highlight stays on the sound item after it switches, so a plain FIRE toggles it back.
    phone.press(Phone.FIRE);
    phone.waitFor("the sound to go on", () -> phone.num("soundOn") == 1);
    assertEquals("SOUND ON", phone.selected());
  }

  @Test
  public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
    Phone phone = toMenu(false);
    phone.choose("EXIT");
    phone.waitFor("the exit question", () -> phone.state() == 10 && phone.num("transitionMode") == 0);
    assertEquals(text(phone, 44), phone.get("text"));
    // RIGHT_SOFT says no and returns to the menu. The second time, LEFT_SOFT says yes.
    phone.keys(Phone.RIGHT_SOFT);
    phone.waitFor("the menu again", phone::menuReady);
    phone.choose("EXIT");
    phone.waitFor("the exit question", () -> phone.state() == 10 && phone.num("transitionMode") == 0);
    phone.keys(Phone.LEFT_SOFT);
    Thread loop = (Thread) Phone.field(phone.midlet, "thread");
    // The yes ends the game loop thread and sets quit. MicroEmulator then no longer reports this
    // MIDlet as the current one.
    phone.waitFor("the game loop to stop", () -> !loop.isAlive());
    assertTrue(phone.is("quit"));
    assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == phone.midlet);
  }

  static String text(Phone phone, int index) {
    return ((String[]) phone.get("strings"))[index];
  }
}
