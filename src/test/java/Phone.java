import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Starts Bobby in MicroEmulator with no window and plays it by key presses, as a player does. */
public final class Phone {

  /**
   * Soft keys use negative codes; the others are keypad digits used as directions and fire.
   */
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

  /** The record store in memory; it outlives a start, as a phone's does, until a test asks for a new one. */
  private static RecordStoreManager store = new MemoryRecordStoreManager();
  private static Phone running;

  public final Bobby midlet;
  public final Game game;
  /** The brightest the splash became while it faded in and out. */
  public int splashPeak;

  private Phone(Bobby midlet) throws Exception {
    this.midlet = midlet;
    this.game = (Game) field(midlet, "game");
  }

  /** Empties the record store, as on a phone the game was never started on. */
  public static void newStore() {
    store = new MemoryRecordStoreManager();
  }

  /** Starts the MIDlet as the phone does, on the record store there is, and waits for the splash to end. */
  public static Phone start() throws Exception {
    // Stops the MIDlet started last so that its game loop does not run beside the new one.
    if (running != null) {
      running.stop();
    }
    EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent component = new NoUiDisplayComponent();
      private final InputMethod input = new J2SEInputMethod();
      private final DeviceDisplay display = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return component; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) { return Bobby.class.getResourceAsStream(name); }
      // Refuses every request, so no URL is opened.
      public boolean platformRequest(String url) { return false; }
    };
    Common common = new Common(context);
    // Loading through the system class loader lets the MIDlet be cast to this test's Bobby class
    // and its game field be cast to Game.
    common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "Bobby")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    // This must come before initMIDlet so that the game reads the shared store.
    common.setRecordStoreManager(store);
    common.initMIDlet(true);
    Phone phone = new Phone((Bobby) MIDletBridge.getCurrentMIDlet());
    running = phone;
    // fadeValue is sampled every 20 ms, so splashPeak is the highest sample seen.
    phone.waitFor("the splash to end", () -> {
      phone.splashPeak = Math.max(phone.splashPeak, phone.num("fadeValue"));
      return phone.state() != 11;
    });
    return phone;
  }

  /** Ends the MIDlet as the phone does, and waits for its game loop to stop. */
  public void stop() throws Exception {
    midlet.destroyApp(true);
    ((Thread) field(midlet, "thread")).join(10000);
  }

  /** Writes the save that the game reads at its start: progress a world (past its last level: finished). */
  public static void save(String language, int[] progress, boolean items, int coins, int worldUnlocks, int pictures)
      throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(language);
    for (int i = 0; i < 7; i++) {
      out.writeByte(progress[i]);
      // Finished means past the last level: above 10 for the first five worlds, above 5 for the
      // last two. Progress 11 in world 0 writes true, and -1 writes false.
      out.writeBoolean(progress[i] > (i < 5 ? 10 : 5));
    }
    // One flag fills all six item booleans.
    out.writeBoolean(items);
    out.writeBoolean(items);
    out.writeBoolean(items);
    // writeShort keeps only the low 16 bits of coins.
    out.writeShort(coins);
    out.writeByte(worldUnlocks);
    out.writeByte(pictures);
    out.writeBoolean(items);
    out.writeBoolean(items);
    out.writeBoolean(items);
    byte[] data = bytes.toByteArray();
    // A fresh store holds this as its only record, with id 1, which saved() reads.
    newStore();
    RecordStore rs = store.openRecordStore("BC4Data", true);
    rs.addRecord(data, 0, data.length);
    rs.closeRecordStore();
  }

  /** Starts on a save with the world at the level and the coins, and plays on from CONTINUE. */
  public static Phone play(int world, int level, boolean items, int coins) throws Exception {
    // Worlds before the chosen one are finished and those after it are at -1. For example, world 2
    // at level 3 gives {11, 11, 3, -1, -1, 0, 0}.
    int[] progress = { 11, 11, 11, 11, 11, 0, 0 };
    for (int i = world + 1; i < 5; i++) {
      progress[i] = -1;
    }
    progress[world] = level;
    // worldUnlocks is 0 up to world 4, 1 for world 5 and 2 for world 6.
    save("EN", progress, items, coins, Math.max(0, world - 4), 0);
    Phone phone = toMenu(false);
    phone.choose("CONTINUE");
    // The world list item is string number world.
    phone.choose(((String[]) phone.get("strings"))[world]);
    phone.waitFor("the level to start", phone::still);
    return phone;
  }

  /** Starts, answers the sound question and opens the main menu from the title. */
  public static Phone toMenu(boolean sound) throws Exception {
    Phone phone = start();
    phone.waitFor("the sound question", () -> phone.state() == 10);
    // LEFT_SOFT answers yes to sound, and RIGHT_SOFT answers no.
    phone.keys(sound ? LEFT_SOFT : RIGHT_SOFT);
    phone.waitFor("the title", () -> phone.state() == 4 && phone.num("fadeMode") == 0);
    phone.press(FIRE);
    phone.waitFor("the main menu", phone::menuReady);
    return phone;
  }

  /** The level the save holds for the world. */
  public static int savedProgress(int world) throws Exception {
    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved()));
    in.readUTF();
    // After the language, each world takes two bytes: its progress and its finished flag.
    in.skipBytes(world * 2);
    // readByte is signed, so -1 comes back as -1.
    return in.readByte();
  }

  /** The save as the game wrote it last. */
  public static byte[] saved() throws Exception {
    RecordStore rs = store.openRecordStore("BC4Data", false);
    byte[] data = rs.getRecord(1);
    rs.closeRecordStore();
    return data;
  }

  public static Object field(Object target, String name) throws Exception {
    // Looks only at the object's own class, not its superclasses.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  /** A field of the canvas, for what the screen shows and no other place tells. */
  public Object get(String name) {
    try {
      return field(game, name);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public int num(String name) {
    return ((Number) get(name)).intValue();
  }

  public boolean is(String name) {
    return (Boolean) get(name);
  }

  public int state() {
    return num("state");
  }

  /** The items of the menu that shows. */
  public String[] menu() {
    // Only the first menuCount entries of menuItems show.
    return Arrays.copyOf((String[]) get("menuItems"), num("menuCount"));
  }

  public String selected() {
    return menu()[num("menuIndex")];
  }

  /** Whether the menu shows, has finished sliding in, and the screen has finished fading. */
  public boolean menuReady() {
    return is("menuVisible") && num("transitionMode") == 0 && num("fadeMode") <= 0;
  }

  public void waitFor(String what, Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + 30000;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > end) {
          // The state is added to show where the game stopped.
          throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
        }
        Thread.sleep(20);
      }
    } catch (AssertionError e) {
      // Rethrown as it is, so the timeout message is not wrapped by the catch below.
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Presses a key and lets it go once the game has had a few frames to read it. */
  public void press(int key) throws InterruptedException {
    game.keyPressed(key);
    Thread.sleep(150);
    game.keyReleased(key);
  }

  /** Presses keys one after another once the last one's screen has settled. */
  public void keys(int... keys) throws InterruptedException {
    for (int key : keys) {
      // a fade ends where it is drawn: in play, on the title and under the result panel
      waitFor("the screen to settle", () -> num("transitionMode") == 0
          && (num("fadeMode") <= 0 || state() != 1 && state() != 4 && state() != 7));
      press(key);
    }
  }

  /** Moves the highlight of the menu that shows to the item and chooses it. */
  public void choose(String item) throws InterruptedException {
    waitFor("a menu", this::menuReady);
    // Checked first because the loop below would otherwise press DOWN forever.
    if (!Arrays.asList(menu()).contains(item)) {
      throw new AssertionError(item + " is not in " + Arrays.toString(menu()));
    }
    while (!selected().equals(item)) {
      // Down wraps, so every item is reached.
      press(DOWN);
    }
    press(FIRE);
  }

  /** Whether the player stands still on a tile, with no raft moving. */
  public boolean still() {
    byte[] dirs = (byte[]) get("blockDir");
    // Not still until play is on and blockDir exists.
    if (state() != 1 || dirs == null) {
      return false;
    }
    for (byte dir : dirs) {
      // Direction 4 on every block means no raft moves.
      if (dir != 4) {
        return false;
      }
    }
    return num("moveSteps") == 0 && num("slideSteps") == 0 && num("facing") <= 4
        && num("fadeMode") == 0 && !is("menuVisible");
  }

  /** Walks as a player does: each of the keys ('2' '4' '6' '8') held until the step begins. */
  public void walk(String keys) throws InterruptedException {
    // Spaces in keys only group the steps.
    for (char key : keys.replace(" ", "").toCharArray()) {
      settle();
      int x = num("tileX"), y = num("tileY");
      game.keyPressed(key);
      // A key that starts no step within 500 ms is let go.
      long end = System.currentTimeMillis() + 500;
      while (num("moveSteps") == 0 && num("tileX") == x && num("tileY") == y && state() == 1
          && System.currentTimeMillis() < end) {
        Thread.sleep(10);
      }
      game.keyReleased(key);
    }
    settle();
  }

  /** Waits until the player stands still for a while (an arrow or raft under him moves him on the next
   * frame), or play has stopped. */
  private void settle() throws InterruptedException {
    do {
      waitFor("the player to stand still", () -> still() || state() != 1 || num("facing") > 4 || is("menuVisible"));
      // The pause gives an arrow or raft a frame to move him on, and the check repeats if it did.
      Thread.sleep(100);
    } while (!still() && state() == 1 && num("facing") <= 4 && !is("menuVisible"));
  }

  /** Map tile at x, y of the level in play. */
  public int tile(int x, int y) {
    // The map is indexed by row first.
    return ((byte[][]) get("map"))[y][x];
  }
}
