/*
 * Checks the tile rules one world 0 level at a time, each level entered through Phone.play. Every
 * test walks a short path with Phone.walk, which waits for the player to stand still after each
 * key. It then reads the tile map, the object map or the player fields the rule should have
 * changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What each group of tiles does, on the world 0 level that shows it. */
public class RulesTest {

  @Test
  public void coinsAreTakenObstaclesStopAndHolesGrowBack() throws Exception {
    Phone phone = Phone.play(0, 2, false, 0);
    phone.walk("8");
    // The step down is refused, so he stays in row 1.
    assertEquals("the obstacle stops him", 1, phone.num("tileY"));
    phone.walk("6");
    // The coin one step right is counted and cleared from the object map at row 1, column 2.
    assertEquals(1, phone.num("coinsCollected"));
    assertEquals(0, ((byte[][]) phone.get("objects"))[1][2]);
    phone.walk("66");
    assertEquals(41, phone.tile(3, 1));
    phone.waitFor("the hole to grow back", () -> phone.tile(3, 1) == 31);
    // The hole at (3,1) has grown back to 31, which the assertion below calls a plant. It refuses
    // the step left, so he stays at column 4.
    phone.walk("4");
    assertEquals("the plant stops him", 4, phone.num("tileX"));
  }

  @Test
  public void colourSwitchesOpenAndCloseTheirWalls() throws Exception {
    Phone phone = Phone.play(0, 3, false, 0);
    phone.walk("8");
    assertEquals("the closed wall stops him", 1, phone.num("tileY"));
    // Two steps right reach the switch. Tiles (5,1) and (3,1) change, while the wall of another
    // colour at (3,3) keeps its tile.
    phone.walk("66");
    assertEquals(61, phone.tile(5, 1));
    assertEquals(81, phone.tile(3, 1));
    assertEquals("other colours stay", 22, phone.tile(3, 3));
    phone.walk("4");
    phone.walk("6");
    // Stepping off and back onto the switch restores (5,1) to 21.
    assertEquals("the switch closes them again", 21, phone.tile(5, 1));
  }

  @Test
  public void arrowsSlideAndTheirSwitchTurnsThem() throws Exception {
    Phone phone = Phone.play(0, 4, false, 0);
    phone.walk("66");
    // The second step lands on an arrow, which carries him on to column 6 without further keys.
    assertEquals("the arrow slid him three tiles", 6, phone.num("tileX"));
    phone.walk("6 88 44");
    // After the arrow switch, the arrows at (4,3) and (3,1) read 77 and the one at (5,3) reads 73.
    // The step left then rides an arrow onto the exit.
    assertEquals(77, phone.tile(4, 3));
    assertEquals(77, phone.tile(3, 1));
    assertEquals(73, phone.tile(5, 3));
    phone.walk("4");
    phone.waitFor("the slide onto the exit", () -> phone.state() == 7);
  }

  @Test
  public void sprungTrapKillsAndAKeyRestarts() throws Exception {
    Phone phone = Phone.play(0, 5, false, 0);
    phone.walk("666");
    assertEquals(65, phone.tile(3, 1));
    phone.walk("4");
    // Stepping back onto the sprung trap at (3,1) kills him. Facing 5 is past the 4 that still()
    // accepts as standing.
    assertEquals(5, phone.num("facing"));
    assertEquals(((String[]) phone.get("strings"))[42], "PRESS A KEY TO TRY AGAIN");
    phone.press(Phone.FIRE);
    phone.waitFor("the level to start again", phone::still);
    // The restart resets the trap to 64 and the player to column 1.
    assertEquals(64, phone.tile(3, 1));
    assertEquals(1, phone.num("tileX"));
  }

  @Test
  public void turnstilesPassOnOpenSidesAndTheSwitchTurnsThem() throws Exception {
    Phone phone = Phone.play(0, 6, false, 0);
    phone.walk("666");
    assertEquals(47, phone.tile(3, 1));
    phone.walk("4");
    // With the stile at (3,1) turned to 47, the step left from column 4 is refused.
    assertEquals("the turned stile stops him", 4, phone.num("tileX"));
    phone.walk("66");
    assertEquals(46, phone.tile(3, 1));
    assertEquals(43, phone.tile(7, 1));
    // Once the stile at (7,1) has turned, he can step down through it to row 2.
    phone.walk("6 8");
    assertEquals(44, phone.tile(7, 1));
    assertEquals(2, phone.num("tileY"));
  }

  @Test
  public void mowerNeedsTheKeyMowsGrassAndParks() throws Exception {
    Phone phone = Phone.play(0, 7, false, 0);
    phone.walk("66");
    // Without the key, the mower refuses him and he stays at column 2.
    assertEquals("the mower needs its key", 2, phone.num("tileX"));
    phone.walk("4 8 2 66");
    assertTrue(phone.is("mowing"));
    // Mowing right turns (4,1) into 96, uncovers a coin there and changes the carrot tile at (5,1)
    // to 86.
    phone.walk("666");
    assertEquals(96, phone.tile(4, 1));
    assertEquals("a coin hid in the grass", 2, ((byte[][]) phone.get("objects"))[1][4]);
    assertEquals("the carrot is out of the grass", 86, phone.tile(5, 1));
    phone.walk("6 8");
    // The step down is refused while mowing, because the mower cannot pass tile 87.
    assertEquals("the mower can't pass 87", 1, phone.num("tileY"));
    phone.walk("6");
    assertFalse(phone.is("mowing"));
    assertEquals(3, ((byte[][]) phone.get("objects"))[1][8]);
    // Parking leaves object 3 at (8,1) and sets him down at column 9.
    assertEquals("he gets off to the right of the park", 9, phone.num("tileX"));
  }

  @Test
  public void slidingMowerSmashesTheRock() throws Exception {
    Phone phone = Phone.play(0, 8, false, 0);
    phone.walk("8");
    assertEquals("the rock stops him", 1, phone.num("tileY"));
    phone.walk("666");
    // The rock at (5,1) turns into 98, and the slide ends at column 8.
    assertEquals(98, phone.tile(5, 1));
    assertEquals(8, phone.num("tileX"));
  }

  @Test
  public void raftsCarryHimAndCurrentsTurn() throws Exception {
    Phone phone = Phone.play(0, 9, false, 0);
    phone.walk("6");
    assertEquals(6, phone.num("tileX"));
    // blockX is in pixels at 16 per tile, so 6 × 16 = 96 puts the raft under the player's column
    // 6.
    assertEquals(6 * 16, ((short[]) phone.get("blockX"))[0]);
    phone.walk("6");
    assertEquals(36, phone.tile(3, 3));
    assertEquals(69, phone.tile(7, 1));
    phone.walk("88 4");
    // After he rides the raft down and steps left, the current has carried it across, leaving him
    // at column 3.
    assertEquals("the current carried the raft to the far bank", 3, phone.num("tileX"));
  }
}
