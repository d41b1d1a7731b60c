/*
 * Plays world 0 through canvas key events and checks the game's own fields after each move. Most
 * tests start from Phone.play. It saves earlier worlds as finished and later ones as locked, puts
 * this world at the wanted level, and enters it through CONTINUE. The asserted tiles, rows and
 * columns are those of the world 0 levels as the game loads them, so a change to a level map shows
 * up here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** World 0 played: new game, a level, camera, pause, game menu, continue, world finished. */
public class PlayTest {

  @Test
  public void newGameListsWorldsRefusesLockedOnesAndStartsLevelOne() throws Exception {
    // Only world 0 is open, at level 0. The -1 saved for worlds 1 to 4 is what makes ORCHARD
    // answer with the locked message.
    Phone.save("EN", new int[] { 0, -1, -1, -1, -1, 0, 0 }, false, 0, 0, 0);
    Phone phone = Phone.toMenu(false);
    phone.choose("NEW GAME");
    phone.waitFor("the world list", () -> phone.menuReady() && phone.num("menuType") == 3);
    assertArrayEquals(new String[] { "MEADOW", "ORCHARD", "RIVERSIDE", "DEEP WOODS", "MOUNTAIN" }, phone.menu());
    phone.choose("ORCHARD");
    phone.waitFor("the locked message", () -> phone.state() == 10);
    assertEquals("THIS WORLD IS STILL LOCKED.", phone.get("text"));
    // LEFT_SOFT dismisses the message and returns to the same world list, menuType 3.
    phone.keys(Phone.LEFT_SOFT);
    phone.waitFor("the world list again", () -> phone.menuReady() && phone.num("menuType") == 3);
    phone.choose("MEADOW");
    phone.waitFor("level 1", () -> phone.state() == 1);
    assertEquals(0, phone.num("world"));
    assertEquals(1, phone.num("level"));
    assertEquals("LEVEL 1-1", phone.get("messageText"));
  }

  @Test
  public void levelIsWalkedCarrotsTakenExitOpensAndResultLeadsOn() throws Exception {
    // This is level 1 of world 0 with no items or coins. The player starts at column 1.
    Phone phone = Phone.play(0, 1, false, 0);
    assertEquals(1, phone.num("tileX"));
    phone.walk("4");
    assertEquals("the wall stops him", 1, phone.num("tileX"));
    phone.walk("8");
    assertEquals("he stands on the exit", 2, phone.num("tileY"));
    assertEquals("the exit is shut while carrots are left", 1, phone.state());
    // He goes back up to row 1, then two steps right take a carrot, leaving 2.
    phone.walk("2 66");
    assertEquals(2, phone.num("carrotsLeft"));
    phone.walk("6");
    assertEquals(1, phone.num("carrotsLeft"));
    assertEquals("a taken carrot leaves a hole", 41, phone.tile(3, 1));
    // This walk clears the last carrot. The step onto the exit, now open, then brings up the
    // result panel, state 7.
    phone.walk("6666666 88 4444444444");
    assertEquals(0, phone.num("carrotsLeft"));
    phone.walk("2");
    phone.waitFor("the result panel", () -> phone.state() == 7);
    String result = (String) phone.get("statsText");
    // The pattern accepts a time from 00:00 to 00:19 and expects five turns. Coins and score are
    // zero because the level was started with none.
    assertTrue(result, result.matches("LEVEL CLEARED!##TIME   00:[01]\\d *#TURNS  5 *#COINS  0 OF 0 *#SCORE  0 *"));
    phone.press(Phone.FIRE);
    // FIRE on the panel moves on to level 2 and writes 2 as world 0's progress in the save.
    phone.waitFor("level 2", () -> phone.num("level") == 2 && phone.still());
    assertEquals(2, Phone.savedProgress(0));
  }

  @Test
  public void fireLooksAroundAndReturnsToThePlayer() throws Exception {
    Phone phone = Phone.play(0, 1, false, 0);
    int camX = phone.num("camX");
    // FIRE in play switches to looking around. While it lasts, a held arrow key moves camX by more
    // than 8 and leaves tileX alone.
    phone.press(Phone.FIRE);
    assertTrue(phone.is("cameraMode"));
    phone.game.keyPressed(Phone.RIGHT);
    phone.waitFor("the view to move", () -> phone.num("camX") > camX + 8);
    phone.game.keyReleased(Phone.RIGHT);
    assertEquals("the player stays", 1, phone.num("tileX"));
    phone.press(Phone.FIRE);
    assertFalse(phone.is("cameraMode"));
    // A second FIRE leaves camera mode, and the view returns to exactly the camX it started from.
    phone.waitFor("the view to come back", () -> phone.num("camX") == camX);
  }

  @Test
  public void hiddenGamePausesAndStopsTheClockUntilAKey() throws Exception {
    Phone phone = Phone.play(0, 1, false, 0);
    phone.walk("6");
    // Making another screen current hides the canvas, as an incoming call would, and the game
    // pauses.
    phone.midlet.display.setCurrent(new javax.microedition.lcdui.Form("call"));
    phone.waitFor("the pause", () -> phone.is("paused"));
    phone.midlet.display.setCurrent(phone.game);
    phone.waitFor("the game to show again", () -> phone.is("visible"));
    // With the canvas shown again but still paused, elapsedTime must not change over 1.2 seconds.
    long clock = (Long) phone.get("elapsedTime");
    Thread.sleep(1200);
    assertEquals(clock, phone.get("elapsedTime"));
    assertTrue(phone.is("timerPaused"));
    phone.press(Phone.FIRE);
    phone.waitFor("play to go on", () -> !phone.is("paused") && !phone.is("timerPaused"));
    // The key that ends the pause is spent on that alone. In play, FIRE would otherwise switch on
    // camera mode.
    assertFalse("the key only ends the pause", phone.is("cameraMode"));
  }

  @Test
  public void gameMenuRestartsQuitsAndOpensHelpAndSound() throws Exception {
    Phone phone = Phone.play(0, 1, false, 0);
    phone.walk("66");
    // LEFT_SOFT in play opens the four-item game menu. The game stays in state 1 under it, which
    // the later waits check.
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor("the game menu", phone::menuReady);
    assertArrayEquals(new String[] { "RESTART LEVEL", "HELP", "SOUND OFF", "QUIT LEVEL" }, phone.menu());
    phone.choose("SOUND OFF");
    phone.waitFor("the sound on", () -> phone.selected().equals("SOUND ON"));
    phone.choose("HELP");
    phone.waitFor("the help", () -> phone.state() == 9);
    phone.keys(Phone.FIRE);
    // Leaving the help returns to the game menu over the level, not to the title.
    phone.waitFor("the game menu again", () -> phone.menuReady() && phone.state() == 1);
    phone.choose("RESTART LEVEL");
    phone.waitFor("the level to start again", () -> phone.still() && phone.num("tileX") == 1);
    phone.press(Phone.LEFT_SOFT);
    phone.choose("QUIT LEVEL");
    phone.waitFor("the quit question", () -> phone.state() == 10);
    phone.keys(Phone.RIGHT_SOFT);
    phone.waitFor("the game menu again", () -> phone.menuReady() && phone.state() == 1);
    phone.choose("QUIT LEVEL");
    phone.waitFor("the quit question", () -> phone.state() == 10);
    // RIGHT_SOFT refused the quit once. LEFT_SOFT now accepts it and ends on the title.
    phone.keys(Phone.LEFT_SOFT);
    phone.waitFor("the title", () -> phone.state() == 4);
  }

  @Test
  public void continueStartsTheSavedLevelAlsoAfterARestart() throws Exception {
    // World 0 is saved at level 2. The loop starts twice to show that a fresh start reads the same
    // save, and CONTINUE lists only MEADOW both times.
    Phone.save("EN", new int[] { 2, -1, -1, -1, -1, 0, 0 }, false, 0, 0, 0);
    for (int start = 0; start < 2; start++) {
      Phone phone = Phone.toMenu(false);
      assertEquals("CONTINUE", phone.menu()[0]);
      phone.choose("CONTINUE");
      phone.waitFor("the world list", () -> phone.menuReady() && phone.num("menuType") == 3);
      assertArrayEquals(new String[] { "MEADOW" }, phone.menu());
      phone.choose("MEADOW");
      phone.waitFor("level 2", () -> phone.still());
      assertEquals(2, phone.num("level"));
    }
  }

  @Test
  public void lastLevelShowsTheWorldsPictureAndOpensTheNextWorld() throws Exception {
    // Level 10 is world 0's last. The walk clears it.
    Phone phone = Phone.play(0, 10, false, 0);
    phone.walk("4 6 6 2 4444 8");
    phone.waitFor("the result panel", () -> phone.state() == 7);
    phone.press(Phone.FIRE);
    phone.waitFor("the end picture", () -> phone.state() == 8);
    // endMode 0 is the picture shown after a finished world. The change of endBlink below shows
    // the world's piece is blinking.
    assertEquals(0, phone.num("endMode"));
    assertEquals(0, phone.num("endHighlight"));
    boolean blink = phone.is("endBlink");
    phone.waitFor("the world's piece to blink", () -> phone.is("endBlink") != blink);
    // Finishing the world raised world 1's saved progress from -1 to 0, which lets ORCHARD start
    // below.
    assertEquals("world 1 is open", 0, Phone.savedProgress(1));
    phone.press(Phone.FIRE);
    phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
    phone.press(Phone.FIRE);
    phone.choose("NEW GAME");
    phone.choose("ORCHARD");
    phone.waitFor("world 1 to start", () -> phone.still());
    assertEquals(1, phone.num("world"));
  }
}
