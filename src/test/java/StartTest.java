/*
 * Drives the game's startup through the Phone test harness. Each test prepares storage, starts the
 * phone, polls for a state and presses keys; with an empty store the language list comes before
 * the sound question, while a save skips it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void firstStartAsksLanguageThenSoundThenShowsTitleAndMenu() throws Exception {
    // Set up before start, since this test expects the language list that a save would skip.
    Phone.newStore();
    Phone phone = Phone.start();
    assertEquals("the splash faded in to white", 255, phone.splashPeak);
    assertEquals("and out again", 0, phone.num("fadeValue"));
    phone.waitFor("the language list", phone::menuReady);
    assertEquals(12, phone.state());
    assertArrayEquals(new String[] { "DEUTSCH", "ENGLISH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS" },
        phone.menu());
    // English is preselected, so Fire confirms it.
    assertEquals("ENGLISH", phone.selected());
    phone.press(Phone.FIRE);
    phone.waitFor("the sound question", () -> phone.state() == 10);
    assertEquals("SOUND ON?", phone.get("text"));
    phone.keys(Phone.RIGHT_SOFT);
    // Also waits for fadeMode 0, so Fire reaches the title only after its fade ends.
    phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
    assertTrue(!phone.is("menuVisible"));
    phone.press(Phone.FIRE);
    phone.waitFor("the main menu", phone::menuReady);
    assertEquals("NEW GAME", phone.menu()[0]);
  }

  @Test
  public void startWithSaveGoesStraightToTheSoundQuestion() throws Exception {
    // A stored language means start shows no language list.
    Phone.save("EN", new int[] { 0, -1, -1, -1, -1, 0, 0 }, false, 0, 0, 0);
    Phone phone = Phone.start();
    phone.waitFor("the sound question", () -> phone.state() == 10);
    assertEquals("SOUND ON?", phone.get("text"));
  }
}
