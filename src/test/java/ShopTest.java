/*
 * Buys and uses shop items through the dialogs that shop tiles raise. enterShop opens the hall
 * from the title. answer waits for a dialog, state 2, keeps its text and presses a soft key. text
 * joins strings-table entries so a dialog can be compared with the parts it is built from. The
 * player's coins appear as the canvas field score, taken from the coins in the save. LEFT_SOFT
 * accepts an offer and RIGHT_SOFT declines it, and in these tests a bought item leaves tile 93
 * where it stood.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The shop hall, the items at work, the bonus shop and its wheel, the pictures and the cheat. */
public class ShopTest {

  /**
   * This is world 0 at level 0 with worlds 1 to 4 locked at -1, the same progress MenuTest saves
   * for a new player.
   */
  static final int[] NEW_PLAYER = { 0, -1, -1, -1, -1, 0, 0 };

  /** Opens the shop hall from the main menu. */
  static void enterShop(Phone phone) throws Exception {
    phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
    // After a quit to the title the menu is hidden and FIRE opens it. Backing out of a list leaves
    // the main menu showing, and an extra FIRE would then choose its highlighted item.
    if (!phone.is("menuVisible")) {
      phone.press(Phone.FIRE);
    }
    phone.choose("SHOP");
    phone.waitFor("the shop hall", phone::still);
    // The hall is played as world 99.
    assertEquals(99, phone.num("world"));
  }

  static String text(Phone phone, int... indexes) {
    StringBuilder text = new StringBuilder();
    for (int index : indexes) {
      text.append(((String[]) phone.get("strings"))[index]);
    }
    return text.toString();
  }

  /** Waits for the dialog and answers it with the soft key. */
  static String answer(Phone phone, int softKey) throws Exception {
    // transitionMode 0 waits until the dialog has finished opening, so the soft key reaches it.
    phone.waitFor("a question", () -> phone.state() == 2 && phone.num("transitionMode") == 0);
    String question = (String) phone.get("text");
    phone.keys(softKey);
    phone.waitFor("the question to close", () -> phone.state() != 2);
    return question;
  }

  @Test
  public void hallSellsItemsAtTheirPriceAndTellsTheCoins() throws Exception {
    // With 25 coins saved, score starts at 25.
    Phone.save("EN", NEW_PLAYER, false, 25, 0, 0);
    Phone phone = Phone.toMenu(false);
    enterShop(phone);
    assertEquals("SHOP", phone.get("messageText"));
    phone.walk("2 4 2");
    // Declining leaves the coins at 25 and the item's tile at 89.
    assertEquals(text(phone, 66, 71, 76), answer(phone, Phone.RIGHT_SOFT));
    assertEquals(25, phone.num("score"));
    assertEquals(89, phone.tile(3, 1));
    phone.walk("8 2");
    // Accepting costs 20: 25 − 20 = 5, and the tile becomes 93.
    answer(phone, Phone.LEFT_SOFT);
    assertEquals(5, phone.num("score"));
    assertEquals(93, phone.tile(3, 1));
    phone.walk("8 66 2");
    phone.waitFor("a question", () -> phone.state() == 2);
    // With 5 coins, the next item's dialog has no right soft key and only informs.
    assertNull("too few coins offers only OK", phone.get("rightKeyText"));
    assertEquals(text(phone, 67, 72, 75), answer(phone, Phone.LEFT_SOFT));
    assertEquals(5, phone.num("score"));
    phone.walk("88 6 6");
    // This notice wraps the current coin count, 5, between two strings.
    assertEquals(text(phone, 77) + 5 + text(phone, 78), answer(phone, Phone.LEFT_SOFT));
    phone.walk("44 8");
    enterShop(phone);
    // Leaving and entering again shows the purchase lasts, because the bell's tile is still 93.
    assertEquals("the bell is sold", 93, phone.tile(3, 1));
  }

  @Test
  public void eachWorldItemOpensOneMoreWorld() throws Exception {
    Phone.save("EN", NEW_PLAYER, false, 40, 0, 0);
    Phone phone = Phone.toMenu(false);
    // Each pass buys a world item and leaves by the exit. It then counts the worlds under NEW
    // GAME: 6 after one buy and 7 after two. The third pass only checks that the stand at (7,1) is
    // sold.
    for (int bought = 1; bought <= 3; bought++) {
      enterShop(phone);
      if (bought == 3) {
        assertEquals("both world items are sold", 93, phone.tile(7, 1));
        return;
      }
      phone.walk("2 666 2");
      answer(phone, Phone.LEFT_SOFT);
      phone.walk("8 444 88");
      phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
      phone.press(Phone.FIRE);
      phone.choose("NEW GAME");
      phone.waitFor("the world list", () -> phone.menuReady() && phone.num("menuType") == 3);
      // In numbers, bought 1 gives 5 + 1 = 6 worlds and bought 2 gives 7, the seventh being world
      // 6.
      assertEquals(5 + bought, phone.menu().length);
      if (bought == 2) {
        assertEquals("NIGHT GARDEN", phone.menu()[6]);
        phone.choose("NIGHT GARDEN");
        phone.waitFor("world 6", phone::still);
        assertEquals(6, phone.num("world"));
        phone.press(Phone.LEFT_SOFT);
        phone.choose("QUIT LEVEL");
        phone.waitFor("the quit question", () -> phone.state() == 10);
        phone.keys(Phone.LEFT_SOFT);
      } else {
        // RIGHT_SOFT backs out of the world list to the main menu, which stays visible for the
        // next enterShop.
        phone.keys(Phone.RIGHT_SOFT);
      }
    }
  }

  @Test
  public void keySpeedAndBellSwitchInTheGameMenuAndWork() throws Exception {
    // With items true, all six item flags in the save are set.
    Phone phone = Phone.play(0, 7, true, 0);
    phone.waitFor("the sparkle on the coin in the grass",
        () -> phone.num("sparkleX") == 4 * 16 && phone.num("sparkleY") == 16);
    // The same two steps are timed with speed on and, below, back with it off.
    long fast = System.currentTimeMillis();
    phone.walk("66");
    fast = System.currentTimeMillis() - fast;
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor("the game menu", phone::menuReady);
    assertEquals(Arrays.asList("SPEED ON", "GOLD KEY ON", "BELL ON"), Arrays.asList(phone.menu()).subList(0, 3));
    for (String item : new String[] { "SPEED ON", "GOLD KEY ON", "BELL ON" }) {
      phone.choose(item);
      phone.waitFor("the switch", () -> phone.selected().endsWith(" OFF"));
    }
    byte[] save = Phone.saved();
    // Phone.save writes three item flags last, so the game's fresh save must end in three zero
    // bytes.
    assertArrayEquals("key, speed and bell are saved off", new byte[3], Arrays.copyOfRange(save, save.length - 3, save.length));
    phone.keys(Phone.RIGHT_SOFT);
    long slow = System.currentTimeMillis();
    phone.walk("44");
    slow = System.currentTimeMillis() - slow;
    // With speed on, the walk must take under 80% of the time without it. For example, 400 ms
    // against 600 ms passes because 4000 < 4800.
    assertTrue(fast + " ms with speed, " + slow + " without", fast * 10 < slow * 8);
    // With all items off, the sparkle shown on the hidden coin at (4,1) is gone.
    assertEquals(-1, phone.num("sparkleX"));
  }

  /** Plays world 0's level 5 on a save with the coins, up to the offer of the bonus shop. */
  static Phone toOffer(int coins) throws Exception {
    // The walk clears level 5. The offer of the bonus shop, strings[45], comes after the result
    // panel.
    Phone phone = Phone.play(0, 5, false, coins);
    phone.walk("6666666 88 4444444");
    phone.waitFor("the result panel", () -> phone.state() == 7);
    phone.press(Phone.FIRE);
    phone.waitFor("the offer", () -> phone.state() == 10 && phone.num("transitionMode") == 0);
    assertEquals(text(phone, 45), phone.get("text"));
    return phone;
  }

  @Test
  public void bonusShopIsOfferedAndItsWheelNeedsThreeCoins() throws Exception {
    Phone phone = toOffer(12);
    // Declining goes straight on to level 6, while a second run accepts.
    phone.keys(Phone.RIGHT_SOFT);
    phone.waitFor("level 6", () -> phone.num("level") == 6 && phone.still());
    Phone shop = toOffer(12);
    shop.keys(Phone.LEFT_SOFT);
    shop.waitFor("the bonus shop", shop::still);
    assertEquals(2, shop.num("level"));
    assertEquals("BONUS SHOP", shop.get("messageText"));
    // The purchase takes 12 down to 2.
    shop.walk("2 444 2");
    answer(shop, Phone.LEFT_SOFT);
    assertEquals(2, shop.num("score"));
    shop.walk("8 666 8 666");
    // With 2 coins, the wheel answers with strings[85], the same refusal the paid wheel gets below
    // 3.
    assertEquals(text(shop, 85), answer(shop, Phone.LEFT_SOFT));
    shop.walk("44 8");
    // Leaving the bonus shop returns to world 0 and the level after the one cleared.
    shop.waitFor("level 6", () -> shop.num("world") == 0 && shop.num("level") == 6 && shop.still());
  }

  @Test
  public void paidWheelSpinsOnceAndAsksAgain() throws Exception {
    Phone phone = toOffer(3);
    phone.keys(Phone.LEFT_SOFT);
    phone.waitFor("the bonus shop", phone::still);
    phone.walk("66 6");
    // The wheel's question carries the coin count, 3.
    assertEquals(text(phone, 80) + 3 + text(phone, 81), answer(phone, Phone.LEFT_SOFT));
    phone.walk("6");
    String result = answer(phone, Phone.LEFT_SOFT);
    int score = phone.num("score");
    // After paying 3, the spin leaves 0, 3 or 6 coins, and each amount has its own message: 3
    // gives 86, 6 gives 87 and 0 gives 88.
    assertEquals(text(phone, score == 3 ? 86 : score == 6 ? 87 : 88), result);
    assertTrue(score == 0 || score == 3 || score == 6);
    assertEquals(39, phone.tile(7, 3));
    phone.walk("6");
    // Another step asks again. With at least 3 coins the question carries the count, and otherwise
    // the refusal, strings[85], appears.
    assertEquals(score >= 3 ? text(phone, 82) + score + text(phone, 83) : text(phone, 85), answer(phone, Phone.LEFT_SOFT));
  }

  @Test
  public void boughtPieceShowsThePictureAndPicturesShowsThemAll() throws Exception {
    // Saving pictures as 1 makes the main menu offer PICTURES.
    Phone.save("EN", NEW_PLAYER, false, 15, 0, 1);
    Phone phone = Phone.toMenu(false);
    assertTrue(Arrays.asList(phone.menu()).contains("PICTURES"));
    enterShop(phone);
    phone.walk("444");
    answer(phone, Phone.LEFT_SOFT);
    phone.waitFor("the picture", () -> phone.state() == 8);
    assertEquals(2, phone.num("endMode"));
    // endMode 2 is the picture after a purchase, and endHighlight -2 marks the new piece as
    // blinking.
    assertEquals("the new piece blinks", -2, phone.num("endHighlight"));
    phone.press(Phone.FIRE);
    phone.waitFor("the shop again", phone::still);
    // The piece's stand at (1,3) now reads 93.
    assertEquals(93, phone.tile(1, 3));
    phone.walk("666 8");
    phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
    phone.press(Phone.FIRE);
    phone.choose("PICTURES");
    phone.waitFor("the pictures", () -> phone.state() == 8);
    // Opened from the menu, the picture uses endMode 1.
    assertEquals(1, phone.num("endMode"));
    phone.press(Phone.FIRE);
    phone.waitFor("the title", () -> phone.state() == 4);
  }

  @Test
  public void cheatIsOfferedForItsKeysInTheHall() throws Exception {
    Phone.save("EN", NEW_PLAYER, false, 0, 0, 0);
    Phone phone = Phone.toMenu(false);
    enterShop(phone);
    // Keys 1, 3, 7, 9 in the hall raise the cheat question. The first time it is declined and the
    // second time accepted.
    phone.keys('1', '3', '7', '9');
    assertEquals("DO YOU WANT TO ENABLE THE CHEAT?", answer(phone, Phone.RIGHT_SOFT));
    phone.keys('1', '3', '7', '9');
    answer(phone, Phone.LEFT_SOFT);
    phone.walk("8");
    phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
    phone.press(Phone.FIRE);
    phone.choose("NEW GAME");
    phone.choose("MEADOW");
    phone.waitFor("level 1", phone::still);
    // With the cheat on, * then # in a level give 5 coins starting from 0.
    phone.keys('*', '#');
    assertEquals(5, phone.num("score"));
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor("the game menu", phone::menuReady);
    assertEquals("CHEAT!", phone.menu()[0]);
    phone.choose("CHEAT!");
    // CHEAT!, now first in the game menu, ends the level at once and closes the menu.
    phone.waitFor("the result panel", () -> phone.state() == 7);
    assertFalse(phone.is("menuVisible"));
  }
}
