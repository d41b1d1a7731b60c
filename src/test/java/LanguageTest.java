/*
 * Drives the language choice end to end on an empty record store. It covers the list shown on a
 * first start, the saved language code, a switch from the main menu, and a second start that reads
 * the saved language back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {

  /**
   * Reads the save's leading UTF string, which holds the language code, as Phone.save also writes
   * it first.
   */
  static String savedLanguage() throws Exception {
    return new DataInputStream(new ByteArrayInputStream(Phone.saved())).readUTF();
  }

  @Test
  public void chosenLanguageIsLoadedSavedAndUsedOnTheNextStart() throws Exception {
    Phone.newStore();
    Phone phone = Phone.start();
    // With no save, the first start opens on a language list rather than the sound question.
    phone.choose("DEUTSCH");
    phone.waitFor("the sound question", () -> phone.state() == 10);
    assertEquals("TON AN?", phone.get("text"));
    assertEquals("DE", savedLanguage());
    phone.keys(Phone.RIGHT_SOFT);
    phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
    phone.press(Phone.FIRE);
    phone.choose("SPRACHE");
    phone.choose("FRAN\u00c7AIS");
    phone.waitFor("the main menu in French", () -> phone.menuReady() && phone.menu()[0].equals("NOUVELLE PARTIE"));
    assertEquals("FR", savedLanguage());
    Object table = phone.get("strings");
    phone.choose("LANGUE");
    phone.choose("FRAN\u00c7AIS");
    phone.waitFor("the main menu", () -> phone.menuReady() && phone.menu().length == 7);
    // Choosing the language already in use must keep the very same strings array object.
    assertSame("the language in use is not loaded again", table, phone.get("strings"));

    // Phone.start stops the running MIDlet but keeps the record store, so this start finds FR
    // saved and goes straight to the sound question.
    Phone again = Phone.start();
    again.waitFor("the sound question", () -> again.state() == 10);
    assertEquals("ACTIVER LE SON?", again.get("text"));
  }
}
