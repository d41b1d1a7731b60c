/*
 * Runs a tile-based puzzle game on a full-screen canvas. A worker thread executes run, which calls
 * updateFrame twice per pass and repaints at most once, about sixteen times a second. The key
 * callbacks mostly set boolean flags, which the update methods read and clear. The integer state
 * chooses both the update branch in updateFrame and the drawing branch in paint; menus, dialogs,
 * transitions and fade wipes are layered over it through their own fields. Levels load from
 * resource files into map and object grids and are drawn cell by cell into a wrapping off-screen
 * buffer. Progress, bought items and the language persist in one record of a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {

	/**
	 * Localized texts loaded by loadStrings. The rest of the class reads them by fixed index, so
	 * the entry order of every language resource must match these indices.
	 */
	public String[] strings = null;
	/**
	 * Resource name of the track playMusic last started. A looping request for the same name is
	 * skipped, and stopMusic resets this to null.
	 */
	public String currentMusic = null;
	/**
	 * Current player, or null when nothing is playing; playMusic stops the old player before it
	 * creates a new one.
	 */
	private Player musicPlayer = null;
	/**
	 * 1 means sound on and 0 off. hideNotify forces it to 0, and serializeSave does not write it.
	 */
	public byte soundOn;
	/**
	 * Owner used to switch the display, for destroyApp, and for notifyDestroyed at the end of run.
	 */
	private Bobby midlet;
	/** Screen width */
	private int w;
	/** Screen height */
	private int h;
	/** Soft key bar offset (y) */
	private int barY;
	/** Current state */
	private int state;
	/**
	 * Two-letter code. loadStrings reads language + ".dat", and the code is the first field of the
	 * save record.
	 */
	private String language = "EN";
	private Random rand;
	/** Active status */
	public boolean visible = false;
	/**
	 * run keeps looping until this is true, then stops music and notifies the owner.
	 */
	public boolean quit = false;
	/**
	 * Set by openSaveStore when no usable record existed. initResources then starts with the
	 * language menu over a black screen in state 12, which leads on to the sound question screen.
	 */
	public boolean firstRun;
	/** Progress for every world */
	private byte[] progress = new byte[7];
	/**
	 * Per-world flag that updateResult sets once the world's last level is passed. It picks the
	 * world-menu icon and shows the matching end-picture slot.
	 */
	private boolean[] unlocked = new boolean[7];
	/**
	 * Each of the three shop items has an owned flag, set when bought in closeDialog, and an
	 * active flag that the pause menu toggles; all six are saved. An active key shows sparkles,
	 * active speed gives double-speed steps, and an active bell selects the second in-game track.
	 */
	private boolean keyOwned;
	private boolean keyActive;
	private boolean speedOwned;
	private boolean speedActive;
	private boolean bellOwned;
	private boolean bellActive;
	/**
	 * Set when the player accepts dialog 6. It adds the CHEAT entry to the pause menu and lets
	 * star followed by hash add 5 to the score during play.
	 */
	private boolean cheatEnabled = false;
	/**
	 * Points kept across levels. showLevelResult adds collected coins, shop prices and the wheel
	 * take from it, and it is saved as a short.
	 */
	private short score;
	/**
	 * Count of bought world unlocks. World 5 appears in the world menu once this is at least 1,
	 * and world 6 once it is at least 2.
	 */
	private byte worldUnlocks;
	/**
	 * Count of bought pictures; slot -n of pictureSlots shows once this reaches n.
	 */
	private byte picturesBought;
	/**
	 * keyPressed sets the direction, fire and soft-key flags and keyReleased clears them. Update
	 * code also clears a flag after acting on it, so one press triggers one action.
	 */
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyFire;
	private boolean keySoftLeft;
	private boolean keySoftRight;
	/** One or more keys are pressed */
	private boolean keyPressed;
	/** Cheat commands */
	private int[] cheatCommands = { '1', '3', '7', '9' };
	/**
	 * How many entries of cheatCommands have been matched by consecutive presses.
	 */
	private int cheatIndex = 0;
	/**
	 * Set once the whole sequence is typed. updatePlayer consumes it on level 1 of world 99, and
	 * startLevel clears it.
	 */
	private boolean cheatEntered = false;
	/**
	 * Remembers a star press, so that only a star immediately followed by hash grants the bonus.
	 */
	private boolean cheatStarPressed = false;
	/**
	 * Soft-key labels of the open dialog. A null label is not drawn, and updateDialog does not
	 * accept that key.
	 */
	private String leftKeyText;
	private String rightKeyText;
	/** Dialog action */
	private int dialogAction;
	/**
	 * Accepting dialog 5 sets wheelPaid and one spin clears it. wheelUsed only switches the offer
	 * text after the first spin. closeScreen resets both before each shop visit.
	 */
	private boolean wheelPaid;
	private boolean wheelUsed;
	/** Player position (x) */
	private int playerX;
	/** Player position (y) */
	private int playerY;
	/** Player position (map x) */
	private int tileX;
	/** Player position (map y) */
	private int tileY;
	/** Largest map x in pixels */
	private int mapMaxX;
	/** Largest map y in pixels */
	private int mapMaxY;
	/**
	 * Frame index into the current player sheet; its range depends on facing and on mowing.
	 */
	private int animFrame;
	/**
	 * 0 left, 1 right, 2 up, 3 down (as stepMove moves them), 4 idle bobbing, 5 death pose, 6
	 * level entry or exit animation.
	 */
	private int facing;
	/**
	 * Direction kept while facing is 6, so stepMove keeps carrying the player during the exit
	 * animation.
	 */
	private int savedFacing;
	/**
	 * Pixels left in the current one-cell step. tryMove sets 16 and stepMove counts down by 1 or
	 * 2.
	 */
	private int moveSteps;
	/**
	 * Index of the block the player is pushing or moving with, or -1.
	 */
	private int pushedBlock;
	/**
	 * Remaining blinks of the icon shown above the player after walking into object 3 without a
	 * gate pass. Each blink is one 8-frame cycle of gateHintFrame, visible in frames 4 to 7.
	 */
	private int gateHint;
	private int gateHintFrame;
	/**
	 * Updates spent standing still; at 160 the player switches to facing 4. State 11 reuses it to
	 * time the logo hold.
	 */
	private int idleTicks;
	/**
	 * Runs 0 to 11; drawMower divides it by 3 to get one of four 16-pixel frames.
	 */
	private int mowerFrame;
	/**
	 * Cell with id 64 that the player entered, or -1. enterTile turns it into 65 when the player
	 * enters the next cell.
	 */
	private int trapX;
	private int trapY;
	/**
	 * Rotating cell (42 to 47) the player stood on, or -1. rotateTile turns it when the player
	 * enters the next cell.
	 */
	private int rotateX;
	private int rotateY;
	/**
	 * Carrot cell (86 or 12) the player stood on, or -1. It is harvested into hole 41 when the
	 * player enters the next cell.
	 */
	private int carrotX;
	private int carrotY;
	/**
	 * Forced steps still to take after an arrow cell. tryMove sets 3, keeps it at 3 while the
	 * matching key is held, and counts down once the key is released. A positive value also
	 * doubles step speed.
	 */
	private int slideSteps;
	/**
	 * Updates of camera shake left; updateShake scales the jitter by this value.
	 */
	private int shakeTicks;
	/**
	 * Change applied when the current step ends. 1 starts mowing and removes object 3 from the
	 * cell; 2 stops mowing and puts object 3 back.
	 */
	private byte pendingTransform;
	/**
	 * True from resetCamera until the camera reaches its target. It raises the camera speed cap to
	 * 8 and stops fire from toggling camera mode.
	 */
	private boolean cameraReturning;
	/**
	 * Direction animFrame is moving in, for the bobbing animation (facing 4) and the entry or exit
	 * animation (facing 6).
	 */
	private boolean bobbleDown;
	/**
	 * Halves animation speed: animatePlayer skips every other call, except while sliding or taking
	 * a fast step with facing 0 to 3.
	 */
	private boolean walkToggle;
	/**
	 * Set when a step starts, so enterTile runs exactly once, when 8 or fewer pixels of the step
	 * are left.
	 */
	private boolean enterPending;
	/**
	 * Granted by stepping on cell 78. Without it, canMove refuses cells that hold object 3.
	 */
	private boolean hasGatePass;
	/**
	 * Set by findBlockAt from inside canMove. When the step onto the block ends, updatePlayer
	 * tries to launch that block.
	 */
	private boolean pushMode;
	/**
	 * Lifts the standing player sprite by 4 pixels. It is set at mid-step from whether a block is
	 * being pushed.
	 */
	private boolean pushingBlock;
	/**
	 * mowing switches to sheet 7 and a different set of passable cells. mowingGrass marks a step
	 * that cuts cell 1 or 12; the cell becomes a cut cell when the step ends.
	 */
	private boolean mowing;
	private boolean mowingGrass;
	/**
	 * Two pixels per update for one step. It is set when speed is active and the player walks
	 * without mowing.
	 */
	private boolean fastStep;
	/**
	 * Blinking marker over a hidden coin, shown only while the key item is active. sparkleX -1
	 * means no marker, and sparkleTicks counts its remaining updates.
	 */
	private int sparkleTicks;
	private int sparkleX;
	private int sparkleY;
	/**
	 * Shop prices indexed by item (shop cell minus 88), as closeDialog applies them: 0 key, 1
	 * bell, 2 speed, 3 world unlock, 4 picture.
	 */
	private final byte[] prices = { 10, 20, 50, 20, 15 };
	/**
	 * Butterfly position in sixteenths of a pixel; the targets are whole pixels. drawPlaying
	 * shifts the position right by 4 before drawing.
	 */
	private int butterflyX;
	private int butterflyY;
	private int butterflyTargetX;
	private int butterflyTargetY;
	/**
	 * Ping-pongs between 0 and 8. Dividing by 3 selects one of three 16-pixel sprite rows.
	 */
	private byte butterflyFrame;
	private boolean butterflyRising;
	/**
	 * beltFrame cycles 0 to 2, and 0 draws belts from the static tile set. animTick counts 0 to 3,
	 * so belts and the exit advance every fourth update.
	 */
	private int beltFrame;
	private int animTick;
	/**
	 * Top-left corner of the view in map pixels. updateShake and clampCameraTarget keep it within
	 * 0 to camMax.
	 */
	private int camX;
	private int camY;
	/**
	 * Largest camera position: mapMax minus the view size, never below 0, so a map smaller than
	 * the screen stays at 0.
	 */
	private int camMaxX;
	private int camMaxY;
	/**
	 * Extra offset added to the follow target; startLevel and resetCamera set it to 0.
	 */
	private int camOffsetX;
	private int camOffsetY;
	private int camTargetX;
	private int camTargetY;
	/**
	 * camSpeed is the pixels moved per update on each axis. camBrake is the running sum 1 + 2 +
	 * ... + speed, the distance needed to slow back down to 1.
	 */
	private int camSpeedX;
	private int camSpeedY;
	private int camBrakeX;
	private int camBrakeY;
	/**
	 * World 99 is the shop world. savedWorld and savedLevel hold where play resumes after leaving
	 * it.
	 */
	private int level;
	private int world = 1;
	private int savedLevel;
	private int savedWorld;
	/**
	 * Direction changes during the level, shown on the result screen.
	 */
	private int turns;
	private int coinsCollected;
	private int coinsTotal;
	/**
	 * Level time. While the timer runs, the time is elapsedTime plus now minus timerStart;
	 * pauseTimer folds the running span into elapsedTime.
	 */
	private long elapsedTime;
	private long timerStart;
	private boolean timerPaused;
	/**
	 * A positive fadeMode runs the wipe in drawFade (1 reveals, 2 covers) while fadeValue counts
	 * up, and 0 means no wipe. -1, -2 and -3 are the logo's fade-in, hold and fade-out in state
	 * 11, where fadeValue is the gray level.
	 */
	private int fadeValue;
	private byte fadeMode;
	/**
	 * 0 draws the exit cell from the tile set. Once no carrots are left, 1 to 3 pick rows of the
	 * animated tile strip.
	 */
	private int exitFrame;
	private Image fontImage;
	private Image numbersImage;
	private Image arrowsImage;
	private Image hudImage;
	private Image miscImage;
	private Image tilesImage;
	private Image mowImage;
	private Image butterflyImage;
	/**
	 * Sheets 0 to 6 are indexed by facing. Sheet 7 holds the mowing frames and is also used on the
	 * title screen.
	 */
	private Image[] playerImages = new Image[8];
	private Image animTilesImage;
	/**
	 * Cell ids by [row][column]. objects holds overlay ids on the same grid: 1 blocks movement, 2
	 * is collected, and 3 needs a gate pass and starts mowing.
	 */
	private byte[][] map;
	private byte[][] objects;
	/**
	 * Parallel arrays per block: position in map pixels, direction (0 to 3 while moving, 4 at
	 * rest), and pixels left in the current one-cell move.
	 */
	private int blockCount;
	private int carrotsLeft;
	private int exitX;
	private int exitY;
	private byte[] blockDir;
	private byte[] blockSteps;
	private short[] blockX;
	private short[] blockY;
	/**
	 * Harvested carrot cells waiting to grow back, each with a countdown. scanLevel sizes the
	 * arrays to the carrot count, and the first holeCount entries are live.
	 */
	private byte[] holeX;
	private byte[] holeY;
	private byte[] holeTimer;
	private int holeCount;
	/**
	 * Map size in cells, read from the level data or set by startTitle.
	 */
	private int cols;
	private int rows;
	/**
	 * View size in pixels and in cells rounded up; setViewSize derives the buffer sizes from
	 * these.
	 */
	private int viewWidth;
	private int viewHeight;
	private int viewCols;
	private int viewRows;
	/**
	 * The off-screen buffer holds bufferCols by bufferRows cells, a few more than the view, so it
	 * can wrap.
	 */
	private int bufferWidth;
	private int bufferHeight;
	private int bufferCols;
	private int bufferRows;
	/**
	 * An exact buffer has one spare cell per axis and no margin; otherwise there are three spare
	 * cells and a one-cell margin.
	 */
	private boolean exactBuffer;
	/**
	 * What each buffer slot currently shows. -1 marks a stale slot, and bufferTile compares
	 * against these values to skip unchanged cells.
	 */
	private byte[][] bufferTiles;
	private byte[][] bufferObjects;
	private Image bufferImage;
	private Graphics bufferGraphics;
	/**
	 * Shared slot for the logo, title picture and end picture. loadImageOnce fills it, and code
	 * sets it to null between uses so the next picture can load.
	 */
	private Image logoImage;
	/**
	 * blinkOn flips every 20 updates on the title screen.
	 */
	private int blinkTicks;
	private boolean blinkOn;
	/**
	 * transitionStep runs from 18 down to 0 as an index into easing. transitionMode is 0 idle, 1
	 * opening, 2 closing. transitionAction says what to do when closing ends: 0 accept, 1 cancel,
	 * -1 nothing.
	 */
	private int transitionStep;
	private byte transitionMode;
	private byte transitionAction;
	/**
	 * Ease curve in 1/256 units, with 19 entries for steps 0 to 18. transitionOffset multiplies a
	 * length by an entry and shifts right by 8.
	 */
	private final short[] easing = { 0, 0, 1, 3, 5, 8, 12, 17, 23,
			31, 41, 53, 70, 91, 118, 153, 198, 256, 256 };
	/** Pause status */
	private boolean paused = false;
	/**
	 * Free camera: the direction keys move the camera instead of the player, and fire toggles the
	 * mode.
	 */
	private boolean cameraMode = false;
	/**
	 * Overlays the menu on any state and makes updateFrame route all input to updateMenu.
	 */
	private boolean menuVisible = false;
	/**
	 * Draws the bottom-left arrow and lets the left soft key open the pause menu during play.
	 */
	private boolean softKeyHint = false;
	/**
	 * Parallel lists filled by showMenu; each id tells selectMenuItem what to do.
	 */
	private String[] menuItems;
	private byte[] menuIds;
	/**
	 * menuType is 0 main, 1 pause, 2 language, 3 world choice. menuTop is the first row shown and
	 * menuRows how many rows fit. menuParam is 0 for new game and 1 for continue in the world
	 * menu.
	 */
	private byte menuType;
	private byte menuIndex;
	private byte menuCount;
	private byte menuRows;
	private byte menuTop;
	private byte menuParam;
	/**
	 * Updates left for the level banner; messagePos is the drawMessage alignment.
	 */
	private byte messageTime;
	private byte messagePos;
	private String messageText;
	/**
	 * Layout computed in showMenu. Only the language and world menus use the icon positions.
	 */
	private int menuY;
	private int menuWidth;
	private int menuIconX;
	private int menuIcon2X;
	/**
	 * Result text with lines separated by '#'. drawStats(null) measures statsWidth and
	 * statsHeight.
	 */
	private String statsText;
	private int statsWidth;
	private int statsHeight;
	/**
	 * State to return to when the text box closes; restoreState restores it together with
	 * savedMenuVisible.
	 */
	private int previousState;
	/**
	 * Text box layout. textTop and textBottom are margins above the soft-key bar, textScroll is
	 * the first shown line, and textMaxScroll is the number of lines beyond the box (negative when
	 * the text fits).
	 */
	private int textTop;
	private int textBottom;
	private int textScroll;
	private int textMaxScroll;
	private int textWidth;
	private int lineCount;
	private int visibleLines;
	private boolean savedMenuVisible;
	private String text;
	/**
	 * endMode is 0 after a finished world, 1 when viewed from the menu, 2 after buying a picture.
	 * endHighlight is the slot that blinks for endTicks updates while endBlink flips.
	 */
	private int endMode;
	private int endHighlight;
	private int endTicks;
	private boolean endBlink;
	/** End picture pieces: world index, or minus the count of bought pictures */
	private byte[] pictureSlots = { 0, 1, 2, -1, 6, 3, 5, 4, -2 };
	/**
	 * Current help page; helpTexts gives its string index.
	 */
	private byte helpPage = 0;
	private short[] helpTexts = { 48, 47, 49, 50, 51, 52, 53, 54, 55, 56,
			57, 58, 59, 60, 61, 62 };
	/**
	 * Tile ids shown in the help bar for each page. An empty list shows a hint string instead.
	 */
	private byte[][] helpIcons = { {}, {}, { 86 }, { 12 }, { 95 }, { 78 }, { 70 },
			{ 74, 75, 76, 77 }, { 40 }, { 21, 22, 23, 80 }, { 64, 65 },
			{ 42, 43, 44, 46 }, { 66, 67 }, { 103 }, { 33, 34, 35, 36 },
			{ 68, 69 } };
	/**
	 * Which text screen state 10 shows. It decides the soft keys and what closeScreen does.
	 */
	private byte screenId;

	public final void loadStrings ( final String name ) {
		// Reads a short count followed by that many modified-UTF strings. strings is nulled first,
		// so if reading fails before the array exists, the error alert has no message text. Any
		// failure ends the program through showErrorAndExit.
		DataInputStream dis = null;
		this.strings = null;
		try {
			dis = new DataInputStream ( this.getClass ( ).getResourceAsStream ( name ) );
			final short count = dis.readShort ( );
			this.strings = new String[ count ];
			for ( int i = 0; i < count; i++ ) {
				this.strings[ i ] = dis.readUTF ( );
			}
		} catch ( final Exception exception ) {
			this.showErrorAndExit ( );
		} finally {
			if ( dis != null ) {
				try {
					dis.close ( );
				} catch ( final Exception exception ) {
				}
			}
		}
	}

	private final void playMusic ( final String name, final int volume, final boolean isLoop ) {
		// A looping request for the track already recorded in currentMusic leaves it playing
		// untouched; a one-shot request always restarts.
		boolean playing = false;
		if ( isLoop ) {
			if ( this.currentMusic != null && this.currentMusic.compareTo ( name ) == 0 ) {
				playing = true;
			}
		} else {
			this.currentMusic = null;
		}
		if ( !playing ) {
			this.stopMusic ( );
			try {
				// Loop count -1 repeats forever and 1 plays once. The volume level is volume times
				// 25, so the value 3 used everywhere gives 75 on the 0 to 100 scale. Failures are
				// swallowed, so the game runs silently if playback cannot start.
				this.musicPlayer = Manager.createPlayer ( this.getClass ( ).getResourceAsStream ( name ), "audio/midi" );
				this.musicPlayer.setLoopCount ( isLoop ? -1 : 1 );
				this.musicPlayer.realize ( );
				try {
					final VolumeControl vc = (VolumeControl) this.musicPlayer.getControl ( "VolumeControl" );
					if ( vc != null ) {
						vc.setLevel ( volume * 25 );
					}
				} catch ( final Exception exception ) {
				}
				this.musicPlayer.prefetch ( );
				this.musicPlayer.start ( );
				this.currentMusic = name;
				// The 250 ms sleep runs on the calling thread, usually the game loop, so each
				// track change stalls updates for about a quarter second.
				try {
					Thread.sleep ( 250L );
				} catch ( final Exception ex ) {
				}
			} catch ( final Exception exception ) {
			}
		}
	}

	private final void stopMusic ( ) {
		// Stops, releases and closes the player while ignoring errors, then waits 250 ms.
		// currentMusic is cleared even when nothing was playing.
		if ( this.musicPlayer != null ) {
			try {
				this.musicPlayer.stop ( );
				this.musicPlayer.deallocate ( );
				this.musicPlayer.close ( );
				try {
					Thread.sleep ( 250L );
				} catch ( final Throwable t ) {
				}
			} catch ( final Throwable t ) {
			}
			this.musicPlayer = null;
		}
		this.currentMusic = null;
	}

	public Game ( final Bobby midlet ) {
		// Loads the default language first, so the error alert has text. barY = h - 13 places the
		// 11-pixel soft-key bar 2 pixels below barY, e.g. barY is 195 on a 208-pixel screen. The
		// view starts as the whole screen with an exact buffer, and state 11 with fadeMode -1
		// begins the logo fade-in.
		this.midlet = midlet;
		this.loadStrings ( this.language + ".dat" );
		this.rand = new Random ( System.currentTimeMillis ( ) );
		this.soundOn = 1;
		this.w = this.getWidth ( );
		this.h = this.getHeight ( );
		this.barY = this.h - 2 - 7 - 4;
		this.setViewSize ( this.w, this.h, true );
		this.fontImage = this.loadImageOnce ( this.fontImage, "/font.png" );
		this.logoImage = this.loadImageOnce ( this.logoImage, "/logo.png" );
		this.fadeValue = 0;
		this.fadeMode = -1;
		this.state = 11;
	}

	private final void showErrorAndExit ( ) {
		// Shows string 39 as an error alert, then polls every 50 ms until the fire flag is set,
		// blocking the calling thread the whole time, before ending the program.
		final Alert alert = new Alert ( "Error", this.strings != null ? this.strings[ 39 ] : null, null, AlertType.ERROR );
		alert.setTimeout ( Alert.FOREVER );
		this.midlet.display.setCurrent ( alert, this );
		while ( !this.keyFire ) {
			try {
				Thread.sleep ( 50L );
			} catch ( final Exception ex ) {
			}
		}
		this.midlet.destroyApp ( true );
	}

	public void hideNotify ( ) {
		// Losing visibility stops music and switches sound off, so sound stays off when the canvas
		// is shown again. It also pauses play and the timer. keyPressed is cleared so a stale
		// press does not unpause at once.
		if ( this.visible ) {
			this.visible = false;
			if ( this.soundOn == 1 ) {
				this.stopMusic ( );
				this.soundOn = 0;
			}
		}
		if ( !this.paused ) {
			this.keyPressed = false;
			this.paused = true;
			this.pauseTimer ( );
		}
	}

	public void showNotify ( ) {
		// Refreshes the sound entry's label in an open menu, since hideNotify may have turned
		// sound off in the meantime.
		if ( !this.visible && this.menuItems != null ) {
			for ( int i = 0; i < this.menuCount; i++ ) {
				if ( this.menuIds[ i ] == 11 ) {
					this.menuItems[ i ] = this.strings[ 11 ] + this.strings[ this.soundOn == 1 ? 9 : 10 ];
				}
			}
		}
		this.visible = true;
	}

	public void run ( ) {
		// Each pass calls updateFrame twice and paints at most once, so the game logic runs about
		// 32 times a second and drawing about 16. The | operator makes updateFrame run even when a
		// repaint is already due, and a change found after painting carries over to the next pass.
		boolean repaintNeeded = true;
		while ( !this.quit ) {
			final long start = System.currentTimeMillis ( );
			boolean changed = repaintNeeded | this.updateFrame ( );
			if ( this.visible && changed ) {
				changed = false;
				this.repaint ( );
				this.serviceRepaints ( );
			}
			repaintNeeded = changed | this.updateFrame ( );
			// Each pass is padded to 62 ms, counting 10 ms extra: if the work took 20 ms, delay is
			// 30 and the thread sleeps 32 ms.
			final long delay = ( System.currentTimeMillis ( ) - start ) + 10L;
			if ( delay < 62L ) {
				try {
					Thread.sleep ( 62L - delay );
				} catch ( final Exception exception ) {
				}
			}
		}
		if ( this.soundOn == 1 ) {
			this.stopMusic ( );
		}
		this.midlet.notifyDestroyed ( );
	}

	private final void initResources ( ) {
		// Rows that fit above the soft-key bar at 17 pixels each, e.g. (195 - 18) / 17 = 10.
		this.menuRows = (byte) ( ( this.barY - 18 ) / 17 );
		// The store must be opened, and a default record created if needed, before loadSave reads
		// record 1. Strings are reloaded only if the saved language differs from the one the
		// constructor loaded.
		this.openSaveStore ( );
		final String oldLanguage = this.language;
		this.loadSave ( );
		if ( oldLanguage.compareTo ( this.language ) != 0 ) {
			this.loadStrings ( this.language + ".dat" );
		}
		this.showLoadingScreen ( );
		this.numbersImage = this.loadImageOnce ( this.numbersImage, "/numbers.png" );
		this.arrowsImage = this.loadImageOnce ( this.arrowsImage, "/arrows.png" );
		this.miscImage = this.loadImageOnce ( this.miscImage, "/misc.png" );
		this.tilesImage = this.loadImageOnce ( this.tilesImage, "/ts.png" );
		this.mowImage = this.loadImageOnce ( this.mowImage, "/mow.png" );
		this.createMapBuffer ( );
		// Both paths reach the sound question: directly for a known player, or after the language
		// menu, which is shown over a black screen in state 12.
		if ( !this.firstRun ) {
			this.showScreen ( (byte) 4 );
		} else {
			this.keyFire = false;
			this.keySoftRight = false;
			this.keySoftLeft = false;
			this.state = 12;
			this.showMenu ( (byte) 2, (byte) -1 );
		}
	}

	private final void openSaveStore ( ) {
		// Exactly one record is expected. Any other count, including -1 when opening failed,
		// counts as a first run: a non-empty or unreadable store is deleted and recreated, and a
		// default record is written.
		this.firstRun = false;
		RecordStore rs = null;
		int records = -1;
		try {
			try {
				rs = RecordStore.openRecordStore ( "BC4Data", true );
				records = rs.getNumRecords ( );
			} catch ( final Exception exception ) {
			}
			if ( records != 1 ) {
				this.firstRun = true;
				if ( records != 0 ) {
					if ( rs != null ) {
						rs.closeRecordStore ( );
					}
					RecordStore.deleteRecordStore ( "BC4Data" );
					rs = RecordStore.openRecordStore ( "BC4Data", true );
				}
				// progress is -1 for a locked world, 0 for an open but unplayed world, and
				// otherwise the level to play next. World 0 starts open, worlds 1 to 4 start
				// locked, and worlds 5 and 6 start open but are listed only after buying unlocks.
				this.progress[ 0 ] = 0;
				for ( int i = 1; i < 5; ++i ) {
					this.progress[ i ] = -1;
					this.unlocked[ i ] = false;
				}
				for ( int i = 0; i < 2; ++i ) {
					this.progress[ i + 5 ] = 0;
					this.unlocked[ i + 5 ] = false;
				}
				this.bellOwned = false;
				this.speedOwned = false;
				this.keyOwned = false;
				this.bellActive = false;
				this.speedActive = false;
				this.keyActive = false;
				this.score = 0;
				this.picturesBought = 0;
				this.worldUnlocks = 0;
				final byte[] temp = this.serializeSave ( );
				rs.addRecord ( temp, 0, temp.length );
			}
			rs.closeRecordStore ( );
		} catch ( final Exception exception ) {
			this.showErrorAndExit ( );
		}
	}

	private final void loadSave ( ) {
		// Reads the fields in exactly the order serializeSave writes them, so both methods must
		// change together: language, seven progress/unlocked pairs, three owned flags, score,
		// unlocks, pictures, three active flags.
		ByteArrayInputStream store = null;
		DataInputStream in = null;
		try {
			store = new ByteArrayInputStream ( this.readRecord ( 1 ) );
			in = new DataInputStream ( store );
			this.language = in.readUTF ( );
			for ( int i = 0; i < 7; ++i ) {
				this.progress[ i ] = in.readByte ( );
				this.unlocked[ i ] = in.readBoolean ( );
			}
			this.keyOwned = in.readBoolean ( );
			this.speedOwned = in.readBoolean ( );
			this.bellOwned = in.readBoolean ( );
			this.score = in.readShort ( );
			this.worldUnlocks = in.readByte ( );
			this.picturesBought = in.readByte ( );
			this.keyActive = in.readBoolean ( );
			this.speedActive = in.readBoolean ( );
			this.bellActive = in.readBoolean ( );
		} catch ( final Exception exception ) {
			this.showErrorAndExit ( );
		} finally {
			if ( in != null ) {
				try {
					in.close ( );
				} catch ( final Exception exception ) {
				}
				in = null;
			}
			if ( store != null ) {
				try {
					store.close ( );
				} catch ( final Exception exception ) {
				}
				store = null;
			}
		}
	}

	private final void saveProgress ( ) {
		// Rewrites record 1 in place with the current fields.
		this.writeRecord ( 1, this.serializeSave ( ) );
	}

	private final byte[] serializeSave ( ) {
		// Builds the record bytes; loadSave lists the field order.
		byte[] data = null;
		ByteArrayOutputStream bs = null;
		DataOutputStream dataos = null;
		try {
			bs = new ByteArrayOutputStream ( );
			dataos = new DataOutputStream ( bs );
			dataos.writeUTF ( this.language );
			for ( int i = 0; i < 7; ++i ) {
				dataos.writeByte ( this.progress[ i ] );
				dataos.writeBoolean ( this.unlocked[ i ] );
			}
			dataos.writeBoolean ( this.keyOwned );
			dataos.writeBoolean ( this.speedOwned );
			dataos.writeBoolean ( this.bellOwned );
			dataos.writeShort ( this.score );
			dataos.writeByte ( this.worldUnlocks );
			dataos.writeByte ( this.picturesBought );
			dataos.writeBoolean ( this.keyActive );
			dataos.writeBoolean ( this.speedActive );
			dataos.writeBoolean ( this.bellActive );
			data = bs.toByteArray ( );
		} catch ( final Exception exception ) {
			this.showErrorAndExit ( );
		} finally {
			if ( dataos != null ) {
				try {
					dataos.close ( );
				} catch ( final Exception exception ) {
				}
				dataos = null;
			}
			if ( bs != null ) {
				try {
					bs.close ( );
				} catch ( final Exception exception ) {
				}
				bs = null;
			}
		}
		return data;
	}

	private final byte[] readRecord ( final int id ) {
		// Any failure deletes the whole store before the program ends, so the next start rebuilds
		// default progress.
		byte[] data = null;
		try {
			final RecordStore rs = RecordStore.openRecordStore ( "BC4Data", false );
			data = rs.getRecord ( id );
			rs.closeRecordStore ( );
		} catch ( final Exception exception ) {
			try {
				RecordStore.deleteRecordStore ( "BC4Data" );
			} catch ( final Exception ignored ) {
			}
			this.showErrorAndExit ( );
		}
		return data;
	}

	private final void writeRecord ( final int id, final byte[] data ) {
		// As in readRecord, a failed write deletes the store and exits.
		try {
			final RecordStore rs = RecordStore.openRecordStore ( "BC4Data", false );
			rs.setRecord ( id, data, 0, data.length );
			rs.closeRecordStore ( );
		} catch ( final Exception exception ) {
			try {
				RecordStore.deleteRecordStore ( "BC4Data" );
			} catch ( final Exception ignored ) {
			}
			this.showErrorAndExit ( );
		}
	}

	private final void showLoadingScreen ( ) {
		// Switches to the loading state and paints it at once, so the message shows during the
		// blocking loads that callers run next.
		this.state = 6;
		this.repaint ( );
		this.serviceRepaints ( );
	}

	public final void keyPressed ( final int keyCode ) {
		// Key code 0 is ignored. The cheat sequence must be typed as consecutive presses: any key
		// that does not match the next expected code resets the count to 0, so 1, 1, 3, 7, 9
		// fails.
		if ( keyCode == 0 ) {
			return;
		}
		if ( !this.cheatEntered ) {
			if ( keyCode == this.cheatCommands[ this.cheatIndex ] ) {
				++this.cheatIndex;
				if ( this.cheatIndex >= this.cheatCommands.length ) {
					this.cheatIndex = 0;
					this.cheatEntered = true;
				}
			} else {
				this.cheatIndex = 0;
			}
		}
		// During play with the cheat enabled, star then hash adds 5 to the score; any other key in
		// between cancels the star.
		if ( this.state == 1 && this.cheatEnabled ) {
			if ( keyCode == '*' ) {
				this.cheatStarPressed = true;
			} else if ( keyCode == '#' ) {
				if ( this.cheatStarPressed ) {
					this.cheatStarPressed = false;
					this.score += 5;
				}
			} else {
				this.cheatStarPressed = false;
			}
		}
		this.keyPressed = true;
		// The number pad keys 2, 8, 4, 6 and 5 and the negative codes -1 to -5 set the same
		// direction and fire flags; -6 and -7 are the soft keys.
		if ( keyCode == -6 ) {
			this.keySoftLeft = true;
		} else if ( keyCode == -7 ) {
			this.keySoftRight = true;
		} else if ( keyCode == '2' ) {
			this.keyUp = true;
		} else if ( keyCode == '8' ) {
			this.keyDown = true;
		} else if ( keyCode == '4' ) {
			this.keyLeft = true;
		} else if ( keyCode == '6' ) {
			this.keyRight = true;
		} else if ( keyCode == '5' ) {
			this.keyFire = true;
		} else if ( keyCode == -1 ) {
			this.keyUp = true;
		} else if ( keyCode == -2 ) {
			this.keyDown = true;
		} else if ( keyCode == -3 ) {
			this.keyLeft = true;
		} else if ( keyCode == -4 ) {
			this.keyRight = true;
		} else if ( keyCode == -5 ) {
			this.keyFire = true;
		}
	}

	public final void keyReleased ( final int keyCode ) {
		// Mirrors keyPressed for releases. The keyPressed field is not cleared here; update code
		// consumes it.
		if ( keyCode == 0 ) {
			return;
		}
		if ( keyCode == -6 ) {
			this.keySoftLeft = false;
		} else if ( keyCode == -7 ) {
			this.keySoftRight = false;
		} else if ( keyCode == '2' ) {
			this.keyUp = false;
		} else if ( keyCode == '8' ) {
			this.keyDown = false;
		} else if ( keyCode == '4' ) {
			this.keyLeft = false;
		} else if ( keyCode == '6' ) {
			this.keyRight = false;
		} else if ( keyCode == '5' ) {
			this.keyFire = false;
		} else if ( keyCode == -1 ) {
			this.keyUp = false;
		} else if ( keyCode == -2 ) {
			this.keyDown = false;
		} else if ( keyCode == -3 ) {
			this.keyLeft = false;
		} else if ( keyCode == -4 ) {
			this.keyRight = false;
		} else if ( keyCode == -5 ) {
			this.keyFire = false;
		}
	}

	// Painting
	// *****************************************************************************
	private final void drawPlaying ( final Graphics g ) {
		// Draws back to front: map buffer, sparkle, blocks, player, gate hint, butterfly, HUD,
		// fade wipe, then at most one message box.
		this.drawMap ( g, this.camX, this.camY );
		// The sparkle is tile 101, at row 12 and column 5 of the tile set, i.e. source (80, 192).
		// It shows for 4 updates out of every 8.
		if ( this.sparkleX != -1 && this.sparkleTicks % 8 >= 4 ) {
			final int row = 12;
			this.drawRegion ( g, this.tilesImage, ( 101 - ( row << 3 ) ) << 4, row << 4, 16, 16,
					this.sparkleX - this.camX, this.sparkleY - this.camY );
		}
		this.drawBlocks ( g, this.camX, this.camY );
		this.drawPlayer ( g, this.camX, this.camY );
		if ( this.gateHint > 0 && this.gateHintFrame >= 4 ) {
			// The hint icon sits 27 pixels above the player's cell. If that is above the top of
			// the view, it moves 40 pixels down, below the cell.
			final int ex = this.playerX + 1;
			int ey = this.playerY - 1 - 13 - 13;
			if ( ey - this.camY < 0 ) {
				ey += 40;
			}
			this.drawRegion ( g, this.hudImage, 28, 0, 14, 13, ex - this.camX, ey - this.camY );
		}
		this.drawRegion ( g, this.butterflyImage, 0, this.butterflyFrame / 3 * 16, 16, 16,
				( this.butterflyX >> 4 ) - this.camX, ( this.butterflyY >> 4 ) - this.camY );
		this.drawHud ( g );
		if ( this.fadeMode > 0 ) {
			this.drawFade ( g );
		}
		// Only one box is drawn: the pause text wins over the level banner, which wins over the
		// death prompt shown while facing is 5.
		if ( !this.menuVisible ) {
			if ( this.paused ) {
				this.drawMessage ( g, this.strings[ 28 ], (byte) 1, 0 );
			} else if ( this.messageTime > 0 ) {
				this.drawMessage ( g, this.messageText, this.messagePos, 0 );
			} else if ( this.facing == 5 ) {
				this.drawMessage ( g, this.strings[ 42 ], (byte) 0, 0 );
			}
		}
	}

	private final void drawHud ( final Graphics g ) {
		// The world 99 shop has no timer, carrot counter or gate pass icon.
		int ix = 2;
		int iy = 2;
		if ( this.world != 99 ) {
			long now;
			// Example: 125300 ms gives 2 minutes and a remainder of 5300 ms, so 5 seconds. The
			// 4-pixel separator cut from x 70 of the number strip blinks on even seconds and stays
			// on while paused.
			if ( !this.timerPaused ) {
				now = System.currentTimeMillis ( ) - this.timerStart + this.elapsedTime;
			} else {
				now = this.elapsedTime;
			}
			final int min = (int) now / 60000;
			final long rest = now % 60000L;
			this.drawNumber ( g, ix, iy, min, 2 );
			ix += 21;
			final int sec = (int) rest / 1000;
			this.drawNumber ( g, ix, iy, sec, 2 );
			if ( this.timerPaused || ( sec % 2 ) == 0 ) {
				ix -= 5;
				g.setClip ( ix, iy, 4, 9 );
				g.drawImage ( this.numbersImage, ix - 70, iy, Graphics.TOP | Graphics.LEFT );
			}
			// Carrot icon from x 15 of the HUD strip at the top right, with the two-digit count 18
			// pixels to its left.
			int hx = this.w - 13 - 2;
			g.setClip ( hx, iy, 13, 13 );
			g.drawImage ( this.hudImage, hx - 15, iy, Graphics.TOP | Graphics.LEFT );
			hx -= 18;
			this.drawNumber ( g, hx, iy + 2, this.carrotsLeft, 2 );
		}
		// Camera-mode icon from x 0 of the HUD strip, centred at the top.
		if ( this.cameraMode ) {
			final int cx = ( this.w - 15 ) >> 1;
			g.setClip ( cx, iy, 15, 13 );
			g.drawImage ( this.hudImage, cx, iy, Graphics.TOP | Graphics.LEFT );
		}
		if ( this.world != 99 ) {
			// The gate pass icon from x 28 sits one row below the carrot counter.
			int gx = this.w;
			iy += 15;
			if ( this.hasGatePass ) {
				gx -= 16;
				g.setClip ( gx, iy, 14, 13 );
				g.drawImage ( this.hudImage, gx - 28, iy, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	public final void paint ( final Graphics g ) {
		// The state picks the screen. States 2 and 6 return early, so no menu or hint arrow is
		// drawn over a dialog or the loading message.
		switch ( this.state ) {
		case 1:
			this.drawPlaying ( g );
			break;
		case 2:
			this.drawPlaying ( g );
			this.drawTextBox ( g, 0xe07000, 0xa05000, true, false );
			this.drawSoftKeys ( g, this.leftKeyText, this.rightKeyText );
			return;
		case 4:
			this.drawMap ( g, this.camX, this.camY );
			this.drawPlayer ( g, this.camX, this.camY );
			g.setClip ( 0, 0, this.bufferWidth, this.bufferHeight );
			// The logo is centred horizontally, at one third of the space left below it; the
			// blinking prompt sits 25 pixels above the bottom.
			g.drawImage ( this.logoImage, this.w >> 1, ( this.h - this.logoImage.getHeight ( ) ) / 3, Graphics.TOP | Graphics.HCENTER );
			if ( !this.menuVisible && this.blinkOn ) {
				this.drawMessage ( g, this.strings[ 63 ], (byte) 3, this.h - 20 - 5 );
			}
			if ( this.fadeMode > 0 ) {
				this.drawFade ( g );
			}
			break;
		case 5:
			this.drawTextBox ( g, 0xe07000, 0xa05000, true, true );
			this.drawSoftKeys ( g, null, this.strings[ 23 ] );
			break;
		case 6:
			g.setClip ( 0, 0, this.w, this.h );
			g.setColor ( 0 );
			g.fillRect ( 0, 0, this.w, this.h );
			this.drawMessage ( g, this.strings[ 29 ], (byte) 0, 0 );
			return;
		case 7:
			if ( this.fadeMode > 0 ) {
				this.drawPlaying ( g );
			} else {
				g.setColor ( 0 );
				g.fillRect ( 0, 0, this.w, this.h );
			}
			this.drawStats ( g );
			this.drawSoftKeys ( g, this.strings[ 25 ], null );
			break;
		// The end picture was drawn into the map buffer image, which is at least as large as the
		// screen because the buffer has a spare cell on each axis.
		case 8:
			g.setClip ( 0, 0, this.w, this.h );
			g.drawImage ( this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT );
			break;
		case 9:
			this.drawHelp ( g );
			break;
		// Screens 0, 1, 3 and 4 ask a question and get two soft keys; the others get a single one.
		case 10:
			this.drawTextBox ( g, 0xe07000, 0xa05000, true, true );
			switch ( this.screenId ) {
			case 0:
			case 1:
			case 3:
			case 4:
				this.drawSoftKeys ( g, this.strings[ 26 ], this.strings[ 27 ] );
				break;
			default:
				this.drawSoftKeys ( g, this.strings[ 24 ], null );
				break;
			}
			break;
		case 11:
			// In state 11, fadeValue is used directly as the gray level of the background.
			g.setColor ( this.fadeValue, this.fadeValue, this.fadeValue );
			g.fillRect ( 0, 0, this.w, this.h );
			g.drawImage ( this.logoImage, this.w >> 1, this.h >> 1, Graphics.HCENTER | Graphics.VCENTER );
			break;
		case 12:
			g.setColor ( 0 );
			g.fillRect ( 0, 0, this.w, this.h );
			break;
		default:
			break;
		}
		if ( this.menuVisible ) {
			this.drawMenu ( g );
		}
		// The hint arrow stays hidden while a fade wipe runs.
		if ( this.softKeyHint && this.fadeMode == 0 ) {
			this.drawRegion ( g, this.arrowsImage, 0, 5, 9, 5, 2, this.h - 5 - 2 );
		}
	}

	private final void drawFade ( final Graphics g ) {
		// Wipes the screen in 16-pixel bands, each band one step behind its neighbour. In mode 1,
		// column i is covered 16 - (fadeValue - i) pixels wide, clamped, so at fadeValue 3 the
		// first columns are 13, 14 and 15 wide and the rest 16. The reveal sweeps from the left
		// column and the bottom row.
		int rowFade = this.fadeValue;
		int colFade = this.fadeValue;
		final int screenRows = ( this.h + 16 - 1 ) >> 4;
		final int screenCols = ( this.w + 16 - 1 ) >> 4;
		g.setClip ( 0, 0, this.w, this.h );
		g.setColor ( 0 );
		switch ( this.fadeMode ) {
		case 1: {
			int y = ( screenRows - 1 ) << 4;
			int x = 0;
			for ( int i = 0; i < screenCols; i++ ) {
				g.fillRect ( x, 0, 16 - colFade, this.h );
				if ( --colFade < 0 ) {
					colFade = 0;
				}
				x += 16;
			}
			for ( int i = 0; i < screenRows; i++ ) {
				g.fillRect ( 0, y, this.w, 16 - rowFade );
				if ( --rowFade < 0 ) {
					rowFade = 0;
				}
				y -= 16;
			}
			// After the loops, both counters equal fadeValue minus the band count, not below 0.
			// The wipe therefore ends once fadeValue reaches 16 plus the larger band count, e.g.
			// 29 for 13 rows and 11 columns.
			if ( rowFade >= 16 && colFade >= 16 ) {
				this.fadeMode = 0;
			}
			break;
		}
		// Mode 2 grows the covered part instead, starting from the rightmost column and the top
		// row.
		case 2: {
			int y = 0;
			int x = ( screenCols - 1 ) << 4;
			for ( int i = 0; i < screenCols; i++ ) {
				g.fillRect ( x, 0, colFade, this.h );
				if ( --colFade < 0 ) {
					colFade = 0;
				}
				x -= 16;
			}
			for ( int i = 0; i < screenRows; i++ ) {
				g.fillRect ( 0, y, this.w, rowFade );
				if ( --rowFade < 0 ) {
					rowFade = 0;
				}
				y += 16;
			}
			if ( rowFade >= 16 && colFade >= 16 ) {
				this.fadeMode = 0;
			}
			break;
		}
		default:
			break;
		}
	}

	private final void stepFade ( ) {
		// Called once per update while fadeMode is positive; drawFade reads the value.
		this.fadeValue++;
	}

	private final void drawPlayer ( final Graphics g, final int cameraX, final int cameraY ) {
		// Walking sheets are 18 by 25 pixels and the death pose 22 by 27, offset so the feet line
		// up with the 16-pixel cell. While sliding, the mow strip is drawn 12 pixels to one side,
		// or behind the player when facing down.
		if ( !this.mowing ) {
			boolean mowerBehind = false;
			int mowerOffset = 0;
			int dw;
			int dh;
			int offsetX;
			int offsetY;
			if ( this.facing == 5 ) {
				dw = 22;
				dh = 27;
				offsetX = -3;
				offsetY = -15;
			} else {
				dw = 18;
				dh = 25;
				offsetX = -1;
				offsetY = -13;
				if ( this.slideSteps > 0 ) {
					switch ( this.facing ) {
					case 0:
						mowerOffset = 12;
						break;
					case 1:
						mowerOffset = -12;
						break;
					case 3:
						mowerBehind = true;
						break;
					default:
						break;
					}
				}
			}
			final int posX = this.playerX + offsetX;
			// Lifted by 4 pixels while pushing a block.
			final int posY = this.playerY + offsetY - ( this.pushingBlock ? 4 : 0 );
			if ( this.slideSteps > 0 && mowerBehind ) {
				this.drawMower ( g, mowerOffset, cameraX, cameraY );
			}
			this.drawRegion ( g, this.playerImages[ this.facing ], this.animFrame * dw, 0, dw, dh, posX - cameraX, posY - cameraY );
			if ( this.slideSteps > 0 && !mowerBehind ) {
				this.drawMower ( g, mowerOffset, cameraX, cameraY );
			}
		} else {
			// Mowing frames come from sheet 7: 20-pixel columns at x 0 and 20 for facings 0 and 1,
			// 16-pixel columns at 40 and 56 for facings 2 and 3, 28 pixels high per frame. The
			// mower is drawn behind the player except when facing up.
			boolean mowerBehind = true;
			int mowerOffset = 0;
			int dw;
			int offsetX;
			int srcX;
			switch ( this.facing ) {
			case 0:
				dw = 20;
				offsetX = -2;
				srcX = 0;
				mowerOffset = 16;
				break;
			case 1:
				dw = 20;
				offsetX = -2;
				srcX = dw;
				mowerOffset = -16;
				break;
			case 2:
				dw = 16;
				offsetX = 0;
				srcX = 40;
				mowerBehind = false;
				break;
			default:
				dw = 16;
				offsetX = 0;
				srcX = 40 + dw;
				break;
			}
			final int dh = 28;
			final int offsetY = -16;
			if ( ( this.slideSteps > 0 || this.mowingGrass ) && mowerBehind ) {
				this.drawMower ( g, mowerOffset, cameraX, cameraY );
			}
			this.drawRegion ( g, this.playerImages[ 7 ], srcX, this.animFrame * dh, dw, dh,
					this.playerX + offsetX - cameraX, this.playerY + offsetY - cameraY );
			if ( ( this.slideSteps > 0 || this.mowingGrass ) && !mowerBehind ) {
				this.drawMower ( g, mowerOffset, cameraX, cameraY );
			}
		}
	}

	private final void drawMower ( final Graphics g, final int offset, final int camX, final int camY ) {
		// One of four 16-pixel frames, mowerFrame / 3. It uses row 0 while cutting grass and row
		// 16 otherwise, and is drawn 4 pixels above the player's cell.
		this.drawRegion ( g, this.mowImage, ( this.mowerFrame / 3 ) << 4, this.mowingGrass ? 0 : 16, 16, 16,
				this.playerX + offset - camX, this.playerY - 4 - camY );
	}

	private final void drawBlocks ( final Graphics g, final int cameraX, final int cameraY ) {
		// Blocks use tile 103: row 12, column 7, i.e. source (112, 192).
		final int row = 12;
		final int sy = row << 4;
		final int sx = ( 103 - ( row << 3 ) ) << 4;
		for ( int i = 0; i < this.blockCount; ++i ) {
			final int x = this.blockX[ i ] - cameraX;
			final int y = this.blockY[ i ] - cameraY;
			this.drawRegion ( g, this.tilesImage, sx, sy, 16, 16, x, y );
		}
	}

	private final void drawRegion ( final Graphics g, final Image img, final int sx, final int sy, final int sw, final int sh, final int tx, final int ty ) {
		// Clips to the target rectangle and offsets the whole image so (sx, sy) lands on (tx, ty).
		// The clip stays set, so callers that draw larger areas reset it.
		g.setClip ( tx, ty, sw, sh );
		g.drawImage ( img, tx - sx, ty - sy, Graphics.TOP | Graphics.LEFT );
	}

	/** Draws a tile and its object overlay into the map buffer */
	private final void drawTile ( final short tile, final byte object, final int x, final int y ) {
		// Clipping to the cell lets each draw offset the full sheet. Once no carrots are left, the
		// exit cell uses column 2 of the animated strip at row exitFrame - 1. Belt cells 33 to 36
		// use row id - 33 and column beltFrame - 1. Every other id sits at row id / 8, column id %
		// 8 of the tile set, e.g. 41 at (16, 80).
		this.bufferGraphics.setClip ( x, y, 16, 16 );
		if ( tile == 95 && this.carrotsLeft == 0 && this.exitFrame != 0 ) {
			final int mx = 32;
			final int my = ( this.exitFrame - 1 ) << 4;
			this.bufferGraphics.drawImage ( this.animTilesImage, x - mx, y - my, Graphics.TOP | Graphics.LEFT );
		} else if ( this.beltFrame != 0 && tile >= 33 && tile <= 36 ) {
			final int mx = ( this.beltFrame - 1 ) << 4;
			this.bufferGraphics.drawImage ( this.animTilesImage, x - mx, y - ( ( tile - 33 ) << 4 ), Graphics.TOP | Graphics.LEFT );
		} else {
			final int row = tile >> 3;
			this.bufferGraphics.drawImage ( this.tilesImage, x - ( ( tile - ( row << 3 ) ) << 4 ), y - ( row << 4 ), Graphics.TOP | Graphics.LEFT );
		}
		int overlay;
		// Object 1 draws tile 102 and object 3 tile 100. Object 2 draws tile 101 except on cells 1
		// and 12, where it stays hidden and only the sparkle reveals it.
		switch ( object ) {
		case 1:
			overlay = 102;
			break;
		case 2:
			if ( tile != 1 && tile != 12 ) {
				overlay = 101;
				break;
			}
			overlay = -1;
			break;
		case 3:
			overlay = 100;
			break;
		default:
			overlay = -1;
			break;
		}
		if ( overlay != -1 ) {
			final int row = overlay >> 3;
			this.bufferGraphics.drawImage ( this.tilesImage, x - ( ( overlay - ( row << 3 ) ) << 4 ), y - ( row << 4 ), Graphics.TOP | Graphics.LEFT );
		}
	}

	private final void pauseTimer ( ) {
		// The running span is folded into elapsedTime only while running, so a second call changes
		// nothing.
		if ( !this.timerPaused ) {
			this.elapsedTime += ( System.currentTimeMillis ( ) - this.timerStart );
		}
		this.timerPaused = true;
	}

	private final void resumeTimer ( ) {
		// Starts a new running span; elapsedTime keeps the time already counted.
		this.timerStart = System.currentTimeMillis ( );
		this.timerPaused = false;
	}

	public final boolean updateFrame ( ) {
		// Returns whether the screen needs repainting. An open menu takes all input, and any
		// Throwable ends the program with the error alert.
		try {
			if ( this.fadeMode > 0 ) {
				this.stepFade ( );
			}
			if ( this.menuVisible ) {
				return this.updateMenu ( ) || this.fadeMode > 0;
			}
			switch ( this.state ) {
			case 0:
				this.initResources ( );
				return true;
			case 1:
				// The pause menu opens only when the hint arrow is shown and no wipe is running.
				if ( this.softKeyHint && this.keySoftLeft && this.fadeMode == 0 ) {
					this.keySoftLeft = false;
					this.showMenu ( (byte) 1, (byte) -1 );
					return true;
				}
				if ( this.paused ) {
					// Any key resumes. All flags are cleared so the same press does not also move
					// the player.
					if ( this.keyPressed ) {
						this.keySoftLeft = false;
						this.keySoftRight = false;
						this.keyFire = false;
						this.keyLeft = false;
						this.keyRight = false;
						this.keyUp = false;
						this.keyDown = false;
						this.paused = false;
						this.resumeTimer ( );
						return true;
					}
					return this.fadeMode > 0;
				}
				if ( this.messageTime > 0 ) {
					--this.messageTime;
				}
				// Fire toggles camera mode, except in the death pose or while the camera is still
				// returning. Leaving camera mode sends the camera back to the player.
				if ( !this.cameraReturning && this.facing != 5 && this.keyFire ) {
					this.keyFire = false;
					this.cameraMode = !this.cameraMode;
					if ( !this.cameraMode ) {
						this.resetCamera ( );
					}
				}
				if ( this.gateHint > 0 ) {
					this.gateHintFrame = ( this.gateHintFrame + 1 ) % 8;
					if ( this.gateHintFrame == 0 ) {
						--this.gateHint;
					}
				}
				// updatePlayer returns false when it opened a dialog or finished the level; the
				// world is then not updated this frame.
				if ( this.updatePlayer ( ) ) {
					this.updateBlocks ( );
					this.updateHoles ( );
					this.updateAnimTiles ( );
					this.updateButterfly ( );
					this.updateShake ( );
					if ( this.keyActive ) {
						this.updateSparkle ( );
					} else {
						this.sparkleX = -1;
					}
					if ( this.cameraMode ) {
						// Handle Camera Input
						if ( this.keyLeft ) {
							this.camTargetX -= 8;
						} else if ( this.keyRight ) {
							this.camTargetX += 8;
						} else if ( this.keyUp ) {
							this.camTargetY -= 8;
						} else if ( this.keyDown ) {
							this.camTargetY += 8;
						}
						// Only one direction moves the target per update, 8 pixels at a time, and
						// the target is clamped to the map.
						this.clampCameraTarget ( );
					}
					// The camera moves only when away from its target. While shaking, a vertical
					// difference alone is left to the shake.
					if ( this.camTargetX == this.camX && ( this.camTargetY == this.camY || this.shakeTicks != 0 ) ) {
						return true;
					}
					this.moveCamera ( );
				}
				return true;
			case 2:
				return this.updateDialog ( );
			case 3:
				this.midlet.destroyApp ( true );
				return false;
			case 4:
				return this.updateTitle ( ) || this.fadeMode > 0;
			case 5:
				return this.updateText ( );
			case 7:
				return this.updateResult ( ) || this.fadeMode > 0;
			case 8:
				return this.updateEnd ( );
			case 9:
				return this.updateHelp ( );
			case 10:
				return this.updateScreen ( );
			case 11:
				// Logo sequence: gray rises by 5 per update to 255 (51 updates), holds for 40
				// updates, then falls back to 0. The logo is then dropped, and state 0 loads
				// resources on the next update.
				if ( this.fadeMode == -1 ) {
					this.fadeValue += 5;
					if ( this.fadeValue >= 255 ) {
						this.fadeMode = -2;
						this.fadeValue = 255;
						this.idleTicks = 0;
					}
					break;
				}
				if ( this.fadeMode == -2 ) {
					++this.idleTicks;
					if ( this.idleTicks >= 40 ) {
						this.fadeMode = -3;
					}
					break;
				}
				this.fadeValue -= 5;
				if ( this.fadeValue <= 0 ) {
					this.fadeMode = 0;
					this.fadeValue = 0;
					this.logoImage = null;
					this.state = 0;
				}
				break;
			default:
				return false;
			}
			return true;
		} catch ( final Throwable x ) {
			this.showErrorAndExit ( );
			return false;
		}
	}

	private final void showDialog ( final int action, final String text, final String btnLeft,
			final String btnRight ) {
		// Measures the text first (g null) to get lineCount and visibleLines. If the text fits,
		// the box shrinks around it by moving both margins by half the spare height, e.g. 10
		// visible and 4 used lines add 30 pixels to each margin.
		this.dialogAction = action;
		this.leftKeyText = btnLeft;
		this.rightKeyText = btnRight;
		this.text = text;
		this.textScroll = 0;
		this.textTop = 8;
		this.textBottom = 8;
		this.textWidth = this.w - 16;
		this.drawTextBox ( null, 0, 0, true, false );
		if ( this.visibleLines > this.lineCount ) {
			final int dy = ( this.visibleLines - this.lineCount ) * 10;
			this.textTop += dy >> 1;
			this.textBottom += dy >> 1;
			this.textMaxScroll = 0;
		}
		// State 2 draws the game under the dialog, and the opening transition animates the box.
		this.state = 2;
		this.startTransition ( true, -1 );
	}

	private final boolean updateDialog ( ) {
		boolean changed = false;
		// Up and down scroll 2 lines at a time. A soft key closes the dialog only if its label
		// exists: left accepts and right declines.
		if ( this.transitionMode == 0 ) {
			if ( this.keyUp ) {
				this.keyUp = false;
				if ( this.textScroll > 0 ) {
					this.textScroll -= 2;
					if ( this.textScroll < 0 ) {
						this.textScroll = 0;
					}
					changed = true;
				}
			} else if ( this.keyDown ) {
				this.keyDown = false;
				if ( this.textScroll < this.textMaxScroll ) {
					this.textScroll += 2;
					if ( this.textScroll > this.textMaxScroll ) {
						this.textScroll = this.textMaxScroll;
					}
					changed = true;
				}
			} else if ( this.leftKeyText != null && this.keySoftLeft ) {
				this.keySoftLeft = false;
				this.startTransition ( false, 0 );
			} else if ( this.rightKeyText != null && this.keySoftRight ) {
				this.keySoftRight = false;
				this.startTransition ( false, 1 );
			}
		} else {
			// Counts the transition down; when a closing transition ends, closeDialog applies the
			// choice.
			--this.transitionStep;
			if ( this.transitionStep < 0 ) {
				this.transitionStep = 0;
				if ( this.transitionMode == 2 ) {
					this.transitionMode = 0;
					switch ( this.transitionAction ) {
					case 0:
						this.closeDialog ( true );
						break;
					case 1:
						this.closeDialog ( false );
						break;
					default:
						break;
					}
				} else {
					this.transitionMode = 0;
				}
			}
			changed = true;
		}
		return changed;
	}

	private final boolean closeDialog ( final boolean accepted ) {
		// Returns to play first, so callers can switch state again. Action -1 is information only,
		// and declining does nothing.
		this.state = 1;
		if ( this.dialogAction == -1 ) {
			return true;
		}
		if ( !accepted ) {
			return true;
		}
		// Actions 0 to 4 are purchases. The price is taken, the shop cell becomes 93 (the id
		// scanLevel uses for sold-out cells), and the item is granted and saved. A picture
		// purchase instead shows the end picture in mode 2, with the new slot -picturesBought
		// blinking.
		if ( this.dialogAction <= 4 ) {
			this.score -= this.prices[ this.dialogAction ];
			this.map[ this.tileY ][ this.tileX ] = 93;
			this.redrawBuffer ( this.camX, this.camY );
			switch ( this.dialogAction ) {
			case 0:
				this.keyActive = true;
				this.keyOwned = true;
				break;
			case 1:
				this.bellActive = true;
				this.bellOwned = true;
				break;
			case 2:
				this.speedActive = true;
				this.speedOwned = true;
				break;
			case 3:
				++this.worldUnlocks;
				break;
			default:
				++this.picturesBought;
				this.saveProgress ( );
				this.setSoftKeyHint ( false );
				this.showEnd ( 2, -this.picturesBought );
				return true;
			}
			this.saveProgress ( );
			return true;
		}
		// Accepting the wheel offer sets wheelPaid and turns every used wheel cell 39 back into
		// 38, which canMove then lets the player spin.
		if ( this.dialogAction == 5 ) {
			this.wheelPaid = true;
			for ( int j = 0; j < this.rows; ++j ) {
				for ( int k = 0; k < this.cols; ++k ) {
					if ( this.map[ j ][ k ] == 39 ) {
						this.map[ j ][ k ] = 38;
					}
				}
			}
			this.redrawBuffer ( this.camX, this.camY );
			return true;
		}
		if ( this.dialogAction == 6 ) {
			this.cheatEnabled = true;
			return true;
		}
		return false;
	}

	private final int random ( final int range ) {
		// Absolute value of a random int modulo range, so the result is below range. range must be
		// positive, or the modulo throws.
		int i = this.rand.nextInt ( );
		if ( i < 0 ) {
			i = -i;
		}
		return i % range;
	}

	private final void updateSparkle ( ) {
		// Counts down an existing sparkle. Otherwise it tries one random point in the view,
		// accepted only if it is a hidden coin (object 2 on cell 1 or 12); a new sparkle lasts 32
		// updates.
		if ( this.sparkleX != -1 ) {
			this.sparkleTicks--;
			if ( this.sparkleTicks <= 0 ) {
				this.sparkleX = -1;
			}
		} else {
			final int x = ( this.camX + this.random ( this.viewWidth ) ) >> 4;
			final int y = ( this.camY + this.random ( this.viewHeight ) ) >> 4;
			if ( x < this.cols && y < this.rows && this.objects[ y ][ x ] == 2
					&& ( this.map[ y ][ x ] == 1 || this.map[ y ][ x ] == 12 ) ) {
				this.sparkleX = x << 4;
				this.sparkleY = y << 4;
				this.sparkleTicks = 32;
			}
		}
	}

	private final void updateShake ( ) {
		// The jitter range is twice the remaining ticks: with 7 ticks left, the offset is -7 to 7
		// on each axis. The camera is then clamped to the map and the buffer edges refreshed.
		if ( this.shakeTicks > 0 ) {
			--this.shakeTicks;
			final int range = 16 * this.shakeTicks / 8;
			final int dx = this.random ( range + 1 ) - ( range >> 1 );
			final int dy = this.random ( range + 1 ) - ( range >> 1 );
			this.camX += dx;
			this.camY += dy;
			if ( this.camX < 0 ) {
				this.camX = 0;
			} else if ( this.camX > this.camMaxX ) {
				this.camX = this.camMaxX;
			}
			if ( this.camY < 0 ) {
				this.camY = 0;
			} else if ( this.camY > this.camMaxY ) {
				this.camY = this.camMaxY;
			}
			this.updateBufferEdges ( this.camX, this.camY );
		}
	}

	private final boolean updatePlayer ( ) {
		// On the shop's level 1, a typed cheat sequence opens a yes/no dialog once. Returning
		// false skips the rest of the frame.
		if ( this.world == 99 && this.level == 1
				&& !this.cheatEnabled && this.cheatEntered ) {
			this.cheatEntered = false;
			this.showDialog ( 6, "DO YOU WANT TO ENABLE THE CHEAT?",
					this.strings[ 26 ], this.strings[ 27 ] );
			return false;
		}
		final int oldCameraX = this.camX;
		final int oldCameraY = this.camY;
		// Moves start only between steps, outside the death pose and the level animations.
		if ( this.facing <= 4 && this.moveSteps == 0 ) {
			// Second half of a push. The player has just finished the step onto the block's cell,
			// so the block is launched one cell in the facing direction if its target cell and the
			// other blocks allow it.
			if ( this.pushMode ) {
				this.pushMode = false;
				this.slideSteps = 0;
				boolean ok = false;
				boolean canPush = true;
				final short posX = this.blockX[ this.pushedBlock ];
				final short posY = this.blockY[ this.pushedBlock ];
				final int mapY = posY >> 4;
				final int mapX = posX >> 4;
				final byte cell = this.map[ mapY ][ mapX ];
				// A block on a belt cannot be pushed straight against that belt's own direction;
				// updateBlocks shows which belt moves which way.
				if ( cell >= 33 && cell <= 36 ) {
					if ( cell == 33 && this.facing == 2 ) {
						canPush = false;
					} else if ( cell == 34 && this.facing == 3 ) {
						canPush = false;
					} else if ( cell == 35 && this.facing == 0 ) {
						canPush = false;
					} else if ( cell == 36 && this.facing == 1 ) {
						canPush = false;
					}
				}
				if ( canPush ) {
					switch ( this.facing ) {
					case 0:
						if ( this.canBlockEnter ( mapX - 1, mapY, this.facing ) && !this.blockCollides ( posX - 16, posY, this.pushedBlock, 0 ) ) {
							ok = true;
						}
						break;
					case 1:
						if ( this.canBlockEnter ( mapX + 1, mapY, this.facing ) && !this.blockCollides ( posX + 16, posY, this.pushedBlock, 1 ) ) {
							ok = true;
						}
						break;
					case 2:
						if ( this.canBlockEnter ( mapX, mapY - 1, this.facing ) && !this.blockCollides ( posX, posY - 16, this.pushedBlock, 2 ) ) {
							ok = true;
						}
						break;
					case 3:
						if ( this.canBlockEnter ( mapX, mapY + 1, this.facing ) && !this.blockCollides ( posX, posY + 16, this.pushedBlock, 3 ) ) {
							ok = true;
						}
						break;
					default:
						break;
					}
				}
				if ( ok ) {
					this.blockSteps[ this.pushedBlock ] = 16;
					this.blockDir[ this.pushedBlock ] = (byte) this.facing;
				}
			}
			// While the pushed block is still moving, no new move is read. A plain move forgets
			// the pushed block.
			if ( this.pushedBlock == -1 || this.blockDir[ this.pushedBlock ] == 4 ) {
				if ( this.tryMove ( ) ) {
					if ( !this.pushMode ) {
						this.pushedBlock = -1;
					}
					this.enterPending = true;
					if ( !this.mowing ) {
						this.animFrame = 3;
					}
				} else if ( this.idleTicks == 0 && !this.mowing ) {
					this.animFrame = 3;
				}
			}
		}
		// animatePlayer returns true once the exit animation has switched to another screen.
		if ( this.animatePlayer ( ) ) {
			return false;
		}
		// In the death pose, any key restarts the level.
		if ( this.facing == 5 && this.keyPressed ) {
			this.keySoftRight = false;
			this.keySoftLeft = false;
			this.keyFire = false;
			this.startLevel ( );
			this.setSoftKeyHint ( true );
			return true;
		}
		if ( this.moveSteps != 0 ) {
			// Cell effects happen halfway through the step, when 8 or fewer pixels are left.
			if ( this.enterPending && this.moveSteps <= 8 ) {
				this.enterPending = false;
				this.enterTile ( );
				this.pushingBlock = ( this.pushedBlock != -1 );
			}
			this.idleTicks = 0;
			this.stepMove ( );
			// At the end of a step, a cut cell becomes 96 (from 1) or 86 (from 12), and a pending
			// mowing start or stop is applied.
			if ( this.moveSteps == 0 ) {
				this.fastStep = false;
				if ( this.mowingGrass ) {
					this.mowingGrass = false;
					if ( this.map[ this.tileY ][ this.tileX ] == 1 ) {
						this.map[ this.tileY ][ this.tileX ] = 96;
					} else {
						this.map[ this.tileY ][ this.tileX ] = 86;
					}
					this.redrawBuffer ( this.camX, this.camY );
				}
				switch ( this.pendingTransform ) {
				case 1:
					this.pendingTransform = 0;
					this.objects[ this.tileY ][ this.tileX ] = 0;
					this.redrawBuffer ( this.camX, this.camY );
					this.slideSteps = 0;
					this.mowing = true;
					this.animFrame = 0;
					if ( this.soundOn == 1 ) {
						this.playMusic ( "/mow.mid", 3, true );
					}
					break;
				case 2:
					this.pendingTransform = 0;
					this.mowing = false;
					this.slideSteps = 0;
					this.objects[ this.tileY ][ this.tileX ] = 3;
					this.redrawBuffer ( this.camX, this.camY );
					// Stopping parks object 3 on the current cell and moves the player one cell to
					// the right. Direction flags are cleared, so a new press is needed to move on.
					++this.tileX;
					this.playerX += 16;
					if ( this.soundOn == 1 ) {
						this.playMusic ( "/ingame" + ( this.bellActive ? 2 : 1 ) + ".mid", 3, true );
					}
					this.keyDown = false;
					this.keyUp = false;
					this.keyRight = false;
					this.keyLeft = false;
					break;
				default:
					break;
				}
			}
		} else if ( !this.mowing && this.facing < 4 && ++this.idleTicks >= 160 ) {
			this.facing = 4;
			this.animFrame = 0;
			this.bobbleDown = true;
		}
		// In camera mode the camera stays where the keys left it; otherwise it follows the player.
		// The buffer edges are refreshed only if the camera moved.
		if ( !this.cameraMode ) {
			this.followPlayer ( );
		}
		if ( this.camX != oldCameraX || this.camY != oldCameraY ) {
			this.updateBufferEdges ( this.camX, this.camY );
		}
		return true;
	}

	/** Applies the effects of the tile the player steps on */
	private final void enterTile ( ) {
		// First applies the deferred effect of the cell just left: a trap becomes the deadly 65, a
		// rotating cell turns, or a carrot cell becomes hole 41 with a 64-update regrow timer and
		// one less carrot counted. At most one of these is pending, since each is set by a
		// different branch of the cell chain below.
		final byte cell = this.map[ this.tileY ][ this.tileX ];
		if ( this.trapX != -1 ) {
			this.map[ this.trapY ][ this.trapX ] = 65;
			this.redrawBuffer ( this.camX, this.camY );
			this.trapX = -1;
		} else if ( this.rotateX != -1 ) {
			this.map[ this.rotateY ][ this.rotateX ] = this.rotateTile ( this.map[ this.rotateY ][ this.rotateX ] );
			this.redrawBuffer ( this.camX, this.camY );
			this.rotateX = -1;
		} else if ( this.carrotX != -1 ) {
			--this.carrotsLeft;
			this.holeX[ this.holeCount ] = (byte) this.carrotX;
			this.holeY[ this.holeCount ] = (byte) this.carrotY;
			this.holeTimer[ this.holeCount ] = 64;
			this.holeCount++;
			this.map[ this.carrotY ][ this.carrotX ] = 41;
			this.redrawBuffer ( this.camX, this.camY );
			this.carrotX = -1;
		}
		// Object 2 is collected unless mowing; stepping on object 3 starts mowing when the step
		// ends.
		if ( !this.mowing ) {
			final byte object = this.objects[ this.tileY ][ this.tileX ];
			if ( object == 2 ) {
				this.objects[ this.tileY ][ this.tileX ] = 0;
				++this.coinsCollected;
				this.redrawBuffer ( this.camX, this.camY );
			} else if ( object == 3 ) {
				this.pendingTransform = 1;
			}
		}
		// Only the first matching cell applies. Switch cells rewrite the whole map; cells 64,
		// 86/12 and 42 to 47 are remembered for when the player leaves; 65 kills; the exit works
		// only when no carrots are left.
		if ( cell == 66 ) {
			this.flipSwitches ( );
		} else if ( cell == 72 ) {
			this.swapArrows ( 0 );
		} else if ( cell == 80 || cell == 81 ) {
			this.swapColors ( 0 );
		} else if ( cell == 82 || cell == 83 ) {
			this.swapColors ( 1 );
		} else if ( cell == 84 || cell == 85 ) {
			this.swapColors ( 2 );
		} else if ( cell == 68 ) {
			this.swapArrows ( 1 );
		} else if ( !this.mowing && cell == 78 ) {
			this.gateHint = 0;
			this.hasGatePass = true;
			this.map[ this.tileY ][ this.tileX ] = 96;
			this.redrawBuffer ( this.camX, this.camY );
		} else if ( !this.mowing && ( cell == 86 || cell == 12 ) ) {
			this.carrotX = this.tileX;
			this.carrotY = this.tileY;
		} else if ( cell == 64 ) {
			this.trapX = this.tileX;
			this.trapY = this.tileY;
		} else if ( !this.mowing && ( cell >= 42 && cell <= 47 ) ) {
			this.rotateX = this.tileX;
			this.rotateY = this.tileY;
		} else if ( !this.mowing && cell == 65 ) {
			// Death stops the timer and camera mode and plays the death tune once. keyPressed is
			// cleared, so the restart needs a new press.
			this.setSoftKeyHint ( false );
			this.pauseTimer ( );
			this.moveSteps = 0;
			this.facing = 5;
			this.animFrame = 0;
			if ( this.cameraMode ) {
				this.cameraMode = false;
				this.resetCamera ( );
			}
			if ( this.soundOn == 1 ) {
				this.playMusic ( "/death.mid", 3, false );
			}
			this.keyPressed = false;
		} else if ( !this.mowing && this.carrotsLeft == 0 && cell == 95 ) {
			// At the exit, the current direction is saved so stepMove keeps walking during the
			// facing 6 animation, which counts up to 10 before the result screen.
			this.setSoftKeyHint ( false );
			this.pauseTimer ( );
			this.savedFacing = this.facing;
			this.facing = 6;
			this.animFrame = 0;
			this.bobbleDown = true;
		} else if ( this.mowing && cell == 70 ) {
			this.pendingTransform = 2;
		} else if ( cell >= 88 && cell <= 92 ) {
			final int item = cell - 88;
			final boolean affordable = this.score >= this.prices[ item ];
			this.showDialog ( affordable ? item : -1, this.strings[ 65 + item ]
					+ this.strings[ 70 + item ]
					+ ( affordable ? this.strings[ 76 ] : this.strings[ 75 ] ),
					affordable ? this.strings[ 26 ] : this.strings[ 24 ],
					affordable ? this.strings[ 27 ] : null );
		}
	}

	private final void flipSwitches ( ) {
		// Toggles every switchable cell on the map through rotateTile.
		for ( int i = 0; i < this.rows; ++i ) {
			for ( int j = 0; j < this.cols; ++j ) {
				this.map[ i ][ j ] = this.rotateTile ( this.map[ i ][ j ] );
			}
		}
		this.redrawBuffer ( this.camX, this.camY );
	}

	private final void swapArrows ( final int kind ) {
		int left;
		int right;
		int up;
		int down;
		int switchA;
		int switchB;
		// Kind 0 exchanges arrow cells 74/75 and 76/77 and switch 72/73. Kind 1 exchanges belt
		// cells 33/34 and 35/36 and switch 68/69, which reverses every belt.
		switch ( kind ) {
		case 0:
			left = 77;
			right = 76;
			up = 75;
			down = 74;
			switchA = 73;
			switchB = 72;
			break;
		default:
			left = 36;
			right = 35;
			up = 34;
			down = 33;
			switchA = 69;
			switchB = 68;
			break;
		}
		for ( int i = 0; i < this.rows; ++i ) {
			for ( int j = 0; j < this.cols; ++j ) {
				this.map[ i ][ j ] = this.swapArrowTile ( this.map[ i ][ j ], (byte) left, (byte) up, (byte) right,
						(byte) down, (byte) switchA, (byte) switchB );
			}
		}
		this.redrawBuffer ( this.camX, this.camY );
	}

	private final void swapColors ( final int color ) {
		int wall;
		int open;
		int switchA;
		int switchB;
		// Each color pairs a wall id with an open id (21/61, 22/62, 23/63) and two switch ids.
		// Every cell of that color flips between wall and open.
		switch ( color ) {
		case 0:
			wall = 21;
			open = 61;
			switchA = 80;
			switchB = 81;
			break;
		case 1:
			wall = 22;
			open = 62;
			switchA = 82;
			switchB = 83;
			break;
		default:
			wall = 23;
			open = 63;
			switchA = 84;
			switchB = 85;
			break;
		}
		for ( int i = 0; i < this.rows; ++i ) {
			for ( int j = 0; j < this.cols; ++j ) {
				this.map[ i ][ j ] = this.swapColorTile ( this.map[ i ][ j ], (byte) wall, (byte) open, (byte) switchA, (byte) switchB );
			}
		}
		this.redrawBuffer ( this.camX, this.camY );
	}

	private final byte swapArrowTile ( final byte tile, final byte left, final byte up,
			final byte right, final byte down, final byte switchA,
			final byte switchB ) {
		// Pairwise exchange; any other id is returned unchanged.
		if ( tile == switchA ) {
			return switchB;
		}
		if ( tile == switchB ) {
			return switchA;
		}
		if ( tile == down ) {
			return up;
		}
		if ( tile == up ) {
			return down;
		}
		if ( tile == right ) {
			return left;
		}
		if ( tile == left ) {
			return right;
		}
		return tile;
	}

	private final byte swapColorTile ( final byte tile, final byte wall, final byte open,
			final byte switchA, final byte switchB ) {
		// Pairwise exchange of the switch ids and of wall and open; any other id is returned
		// unchanged.
		if ( tile == switchA ) {
			return switchB;
		}
		if ( tile == switchB ) {
			return switchA;
		}
		if ( tile == wall ) {
			return open;
		}
		if ( tile == open ) {
			return wall;
		}
		return tile;
	}

	private final byte rotateTile ( final byte b ) {
		// 66/67 and 46/47 swap, and 42 to 45 rotate: 42 becomes 43, then 44, then 45, then 42
		// again.
		if ( b == 67 ) {
			return 66;
		}
		if ( b == 66 ) {
			return 67;
		}
		if ( b == 46 ) {
			return 47;
		}
		if ( b == 47 ) {
			return 46;
		}
		if ( b >= 42 && b <= 45 ) {
			byte next = (byte) ( b + 1 );
			if ( next > 45 ) {
				next = 42;
			}
			return next;
		}
		return b;
	}

	private final boolean findBlockAt ( final int x, final int y ) {
		// Only blocks at rest count. Finding one also marks it for pushing, as a side effect of
		// the movement check.
		final int px = x << 4;
		final int py = y << 4;
		for ( int k = 0; k < this.blockCount; ++k ) {
			if ( this.blockDir[ k ] == 4 && this.blockX[ k ] == px
					&& this.blockY[ k ] == py ) {
				this.pushMode = true;
				this.pushedBlock = k;
				return true;
			}
		}
		return false;
	}

	private final boolean tryMove ( ) {
		// Standing on an arrow cell (77 left, 76 right, 75 up, 74 down) starts a three-step slide
		// if the cell ahead is open.
		final byte cell = this.map[ this.tileY ][ this.tileX ];
		if ( cell == 77 && this.canMove ( -1, 0, true ) ) {
			this.facing = 0;
			this.slideSteps = 3;
		} else if ( cell == 76 && this.canMove ( 1, 0, true ) ) {
			this.facing = 1;
			this.slideSteps = 3;
		} else if ( cell == 75 && this.canMove ( 0, -1, true ) ) {
			this.facing = 2;
			this.slideSteps = 3;
		} else if ( cell == 74 && this.canMove ( 0, 1, true ) ) {
			this.facing = 3;
			this.slideSteps = 3;
		}
		// A slide continues in the facing direction: holding its key keeps the count at 3, and
		// releasing the key lets it run out. A blocked slide stops and shakes the camera. Mowing
		// into cell 40 turns it into 98 and also shakes.
		if ( this.slideSteps > 0 ) {
			boolean released = true;
			boolean blocked = false;
			switch ( this.facing ) {
			case 0:
				if ( this.canMove ( -1, 0, false ) ) {
					--this.tileX;
					if ( !this.cameraMode && this.keyLeft ) {
						released = false;
					}
					break;
				}
				blocked = true;
				break;
			case 1:
				if ( this.canMove ( 1, 0, false ) ) {
					++this.tileX;
					if ( !this.cameraMode && this.keyRight ) {
						released = false;
					}
					break;
				}
				blocked = true;
				break;
			case 2:
				if ( this.canMove ( 0, -1, false ) ) {
					--this.tileY;
					if ( !this.cameraMode && this.keyUp ) {
						released = false;
					}
					break;
				}
				blocked = true;
				break;
			case 3:
				if ( this.canMove ( 0, 1, false ) ) {
					++this.tileY;
					if ( !this.cameraMode && this.keyDown ) {
						released = false;
					}
					break;
				}
				blocked = true;
				break;
			default:
				break;
			}
			if ( !blocked ) {
				if ( this.mowing && this.tileAt ( this.tileX, this.tileY ) == 40 ) {
					this.map[ this.tileY ][ this.tileX ] = 98;
					this.redrawBuffer ( this.camX, this.camY );
					this.shakeTicks = 8;
				}
				if ( !released ) {
					this.slideSteps = 3;
				} else {
					--this.slideSteps;
				}
				this.moveSteps = 16;
				return true;
			}
			this.slideSteps = 0;
			this.shakeTicks = 8;
		}
		// A normal move reads one key, with priority left, right, up, down; a blocked
		// higher-priority key is not replaced by another. Each change of direction counts as a
		// turn.
		if ( !this.cameraMode ) {
			if ( this.keyLeft ) {
				if ( this.canMove ( -1, 0, false ) ) {
					if ( this.facing != 0 ) {
						++this.turns;
					}
					--this.tileX;
					this.facing = 0;
					this.moveSteps = 16;
					if ( !this.mowing && this.speedActive ) {
						this.fastStep = true;
					}
					return true;
				}
			} else if ( this.keyRight ) {
				if ( this.canMove ( 1, 0, false ) ) {
					if ( this.facing != 1 ) {
						++this.turns;
					}
					++this.tileX;
					this.facing = 1;
					this.moveSteps = 16;
					if ( !this.mowing && this.speedActive ) {
						this.fastStep = true;
					}
					return true;
				}
			} else if ( this.keyUp ) {
				if ( this.canMove ( 0, -1, false ) ) {
					if ( this.facing != 2 ) {
						++this.turns;
					}
					--this.tileY;
					this.facing = 2;
					this.moveSteps = 16;
					if ( !this.mowing && this.speedActive ) {
						this.fastStep = true;
					}
					return true;
				}
			} else if ( this.keyDown && this.canMove ( 0, 1, false ) ) {
				if ( this.facing != 3 ) {
					++this.turns;
				}
				++this.tileY;
				this.facing = 3;
				this.moveSteps = 16;
				if ( !this.mowing && this.speedActive ) {
					this.fastStep = true;
				}
				return true;
			}
		}
		return false;
	}

	private final byte tileAt ( final int x, final int y ) {
		// Returns -1 outside the map.
		if ( x >= 0 && y >= 0 && x < this.cols && y < this.rows ) {
			return this.map[ y ][ x ];
		}
		return -1;
	}

	private final boolean canMove ( final int dx, final int dy, final boolean sliding ) {
		// Checks the target cell in order: map bounds, object 1, object 3 without a pass (which
		// sets the hint), the exits a rotating cell under the player allows, a block to push, then
		// the target's id. Some checks open dialogs or set mowingGrass as side effects.
		final int x = this.tileX + dx;
		final int y = this.tileY + dy;
		if ( x >= 0 && y >= 0 && x < this.cols && y < this.rows ) {
			if ( this.objects[ y ][ x ] == 1 ) {
				return false;
			}
			if ( !this.mowing && !this.hasGatePass && this.objects[ y ][ x ] == 3 ) {
				this.gateHint = 4;
				return false;
			}
			boolean open = true;
			final byte current = this.map[ this.tileY ][ this.tileX ];
			final byte target = this.map[ y ][ x ];
			// Exits from rotating cells: 46 sideways only, 47 up or down only, 42 right or down,
			// 43 left or down, 44 left or up, 45 right or up.
			if ( current >= 42 && current <= 47 ) {
				if ( current == 46 ) {
					open = dx != 0;
				} else if ( current == 47 ) {
					open = dy != 0;
				} else if ( current == 42 ) {
					open = dx == 1 || dy == 1;
				} else if ( current == 43 ) {
					open = dx == -1 || dy == 1;
				} else if ( current == 44 ) {
					open = dx == -1 || dy == -1;
				} else if ( current == 45 ) {
					open = dx == 1 || dy == -1;
				}
				if ( !open ) {
					return false;
				}
			}
			if ( !this.mowing && this.findBlockAt ( this.tileX + dx, this.tileY + dy ) ) {
				return true;
			}
			// Ids 41 to 98 are open by default. Cells 1 and 12 are open only while mowing, which
			// cuts them; 40 is open only while mowing and sliding; wheel cells 37 to 39 open
			// dialogs; every other id blocks.
			if ( target < 41 || target > 98 ) {
				if ( target != 1 && target != 12 ) {
					if ( target != 40 ) {
						// 37 on level 1 only shows the score. Elsewhere, with at least 3 points,
						// 37 and 38 offer a spin while unpaid and 39 always does. Once paid,
						// walking into 38 spins it: nothing, plus 3 or minus 3 at random, and the
						// cell becomes 39.
						if ( target == 37 ) {
							if ( this.level == 1 ) {
								this.showDialog ( -1, this.strings[ 77 ] + this.score + this.strings[ 78 ], this.strings[ 24 ], null );
							} else if ( !this.wheelPaid ) {
								if ( this.score >= 3 ) {
									this.showDialog ( 5, this.strings[ this.wheelUsed ? 82 : 80 ] + this.score
											+ this.strings[ this.wheelUsed ? 83 : 81 ], this.strings[ 26 ], this.strings[ 27 ] );
								} else {
									this.showDialog ( -1, this.strings[ 85 ], this.strings[ 24 ], null );
								}
							} else {
								this.showDialog ( -1, this.strings[ 84 ], this.strings[ 24 ], null );
							}
						} else if ( target == 38 ) {
							if ( !this.wheelPaid ) {
								if ( this.score >= 3 ) {
									this.showDialog ( 5, this.strings[ this.wheelUsed ? 82 : 80 ] + this.score
											+ this.strings[ this.wheelUsed ? 83 : 81 ], this.strings[ 26 ], this.strings[ 27 ] );
								} else {
									this.showDialog ( -1, this.strings[ 85 ], this.strings[ 24 ], null );
								}
							} else {
								this.wheelPaid = false;
								this.wheelUsed = true;
								this.map[ y ][ x ] = 39;
								this.redrawBuffer ( this.camX, this.camY );
								int message;
								switch ( this.random ( 3 ) ) {
								case 0:
									message = 86;
									break;
								case 1:
									this.score += 3;
									message = 87;
									break;
								default:
									this.score -= 3;
									message = 88;
									break;
								}
								this.showDialog ( -1, this.strings[ message ], this.strings[ 24 ], null );
							}
						} else if ( target == 39 ) {
							if ( this.score >= 3 ) {
								this.showDialog ( 5, this.strings[ this.wheelUsed ? 82 : 80 ] + this.score
										+ this.strings[ this.wheelUsed ? 83 : 81 ], this.strings[ 26 ], this.strings[ 27 ] );
							} else {
								this.showDialog ( -1, this.strings[ 85 ], this.strings[ 24 ], null );
							}
						}
						return false;
					}
					if ( !this.mowing || this.slideSteps <= 0 && !sliding ) {
						return false;
					}
				} else {
					if ( !this.mowing ) {
						return false;
					}
					this.mowingGrass = true;
				}
			}
			// Rotating cells can be entered only from their open sides, mirroring the exits above,
			// e.g. 42 only when moving left or up. They can never be entered while mowing.
			if ( target >= 42 && target <= 47 ) {
				if ( !this.mowing ) {
					if ( target == 46 ) {
						return dx != 0;
					}
					if ( target == 47 ) {
						return dy != 0;
					}
					if ( target == 42 ) {
						return dx == -1 || dy == -1;
					}
					if ( target == 43 ) {
						return dx == 1 || dy == -1;
					}
					if ( target == 44 ) {
						return dx == 1 || dy == 1;
					}
					if ( target == 45 ) {
						return dx == -1 || dy == 1;
					}
				}
				return false;
			}
			// While mowing, cells 71, 79 and 87 also block.
			if ( this.mowing && ( target == 71 || target == 79 || target == 87 ) ) {
				return false;
			}
			return true;
		}
		return false;
	}

	private final void stepMove ( ) {
		// One pixel per update, or two while sliding or on a fast step, so a 16-pixel step takes
		// 16 or 8 updates. Facing 6 moves in savedFacing.
		int direction = this.facing;
		final int speed = this.slideSteps <= 0 && !this.fastStep ? 1 : 2;
		this.moveSteps -= speed;
		if ( this.facing == 6 ) {
			direction = this.savedFacing;
		}
		switch ( direction ) {
		case 0:
			this.playerX -= speed;
			break;
		case 1:
			this.playerX += speed;
			break;
		case 2:
			this.playerY -= speed;
			break;
		case 3:
			this.playerY += speed;
			break;
		default:
			break;
		}
	}

	private final boolean animatePlayer ( ) {
		// Skips every other call unless sliding or stepping fast. Walking cycles frames 0 to 7,
		// bobbing runs 1, 2, 1, 0 and repeats, the death pose stops at frame 7, and mowing
		// alternates 0 and 1.
		if ( this.walkToggle && ( this.facing > 3 || this.slideSteps <= 0 && ( !this.speedActive || this.mowing ) ) ) {
			this.walkToggle = false;
		} else {
			this.mowerFrame = ( this.mowerFrame + 1 ) % 12;
			if ( !this.mowing ) {
				switch ( this.facing ) {
				case 0:
				case 1:
				case 2:
				case 3:
					if ( this.moveSteps != 0 ) {
						this.animFrame = ( this.animFrame + 1 ) & 7;
					}
					break;
				case 4:
					if ( this.bobbleDown ) {
						this.animFrame++;
						if ( this.animFrame >= 3 ) {
							this.animFrame = 1;
							this.bobbleDown = false;
						}
						break;
					}
					this.animFrame--;
					if ( this.animFrame < 0 ) {
						this.animFrame = 1;
						this.bobbleDown = true;
					}
					break;
				case 5:
					if ( this.animFrame < 7 ) {
						this.animFrame++;
					}
					break;
				// The exit animation counts up from 0 and at 10 shows the result, or leaves the
				// shop (title from level 1, otherwise back to the saved world). The entry
				// animation counts down from 9; below 0 the player faces down and the timer
				// starts.
				case 6:
					if ( this.bobbleDown ) {
						this.animFrame++;
						if ( this.animFrame >= 10 ) {
							if ( this.world != 99 ) {
								this.showLevelResult ( );
							} else if ( this.level == 1 ) {
								this.startTitle ( );
								this.shakeTicks = 0;
								this.camTargetX = this.camX;
								this.camTargetY = this.camY;
							} else {
								this.world = this.savedWorld;
								this.level = this.savedLevel;
								this.nextLevel ( );
							}
							return true;
						}
						break;
					}
					this.animFrame--;
					if ( this.animFrame < 0 ) {
						this.facing = 3;
						this.animFrame = 3;
						this.resumeTimer ( );
					}
					break;
				default:
					break;
				}
			} else {
				this.animFrame = ( this.animFrame + 1 ) % 2;
			}
			this.walkToggle = true;
		}
		return false;
	}

	private final void updateBlocks ( ) {
		// Moving blocks advance 1 pixel per update and carry the player along when the block is
		// the pushed one.
		final int speed = 1;
		for ( int j = 0; j < this.blockCount; ++j ) {
			byte dir = this.blockDir[ j ];
			int x = this.blockX[ j ];
			int y = this.blockY[ j ];
			int steps = this.blockSteps[ j ];
			if ( steps > 0 ) {
				int dy = 0;
				int dx = 0;
				switch ( dir ) {
				case 0:
					dx = -speed;
					break;
				case 1:
					dx = speed;
					break;
				case 2:
					dy = -speed;
					break;
				case 3:
					dy = speed;
					break;
				default:
					break;
				}
				x += dx;
				y += dy;
				this.blockX[ j ] = (short) x;
				this.blockY[ j ] = (short) y;
				if ( this.pushedBlock == j ) {
					this.playerX += dx;
					this.playerY += dy;
					this.tileX = this.playerX >> 4;
					this.tileY = this.playerY >> 4;
				}
				steps -= speed;
			}
			// When a block completes a cell, a belt under it sets a new direction (36 left, 35
			// right, 34 up, 33 down); otherwise the block keeps going the same way. It stops
			// (direction 4) only when the next cell or another block is in the way.
			if ( steps <= 0 ) {
				final int mapY = y >> 4;
				final int mapX = x >> 4;
				final byte cell = this.map[ mapY ][ mapX ];
				steps = 0;
				if ( cell == 36 ) {
					if ( this.canBlockEnter ( mapX - 1, mapY, 0 ) && !this.blockCollides ( x - 16, y, j, 0 ) ) {
						dir = 0;
						steps = 16;
					}
				} else if ( cell == 35 ) {
					if ( this.canBlockEnter ( mapX + 1, mapY, 1 ) && !this.blockCollides ( x + 16, y, j, 1 ) ) {
						dir = 1;
						steps = 16;
					}
				} else if ( cell == 34 ) {
					if ( this.canBlockEnter ( mapX, mapY - 1, 2 ) && !this.blockCollides ( x, y - 16, j, 2 ) ) {
						dir = 2;
						steps = 16;
					}
				} else if ( cell == 33 ) {
					if ( this.canBlockEnter ( mapX, mapY + 1, 3 ) && !this.blockCollides ( x, y + 16, j, 3 ) ) {
						dir = 3;
						steps = 16;
					}
				} else {
					switch ( dir ) {
					case 0:
						if ( this.canBlockEnter ( mapX - 1, mapY, 0 ) && !this.blockCollides ( x - 16, y, j, 0 ) ) {
							steps = 16;
						}
						break;
					case 1:
						if ( this.canBlockEnter ( mapX + 1, mapY, 1 ) && !this.blockCollides ( x + 16, y, j, 1 ) ) {
							steps = 16;
						}
						break;
					case 2:
						if ( this.canBlockEnter ( mapX, mapY - 1, 2 ) && !this.blockCollides ( x, y - 16, j, 2 ) ) {
							steps = 16;
						}
						break;
					case 3:
						if ( this.canBlockEnter ( mapX, mapY + 1, 3 ) && !this.blockCollides ( x, y + 16, j, 3 ) ) {
							steps = 16;
						}
						break;
					default:
						break;
					}
				}
				if ( steps == 0 ) {
					dir = 4;
				}
			}
			this.blockSteps[ j ] = (byte) steps;
			this.blockDir[ j ] = dir;
		}
	}

	private final boolean blockCollides ( final int x, final int y, final int ignored, final int dir ) {
		// With a real block to ignore, other blocks are tested where they are now, skipping those
		// moving the same way. With -1, each block is tested at the end of its current move.
		for ( int k = 0; k < this.blockCount; ++k ) {
			if ( k != ignored ) {
				if ( ignored != -1 ) {
					if ( this.blockDir[ k ] != dir && this.rectsOverlap ( x, y, this.blockX[ k ], this.blockY[ k ] ) ) {
						return true;
					}
				} else {
					final byte steps = this.blockSteps[ k ];
					short px = this.blockX[ k ];
					short py = this.blockY[ k ];
					switch ( this.blockDir[ k ] ) {
					case 0:
						px -= steps;
						break;
					case 1:
						px += steps;
						break;
					case 2:
						py -= steps;
						break;
					case 3:
						py += steps;
						break;
					default:
						break;
					}
					if ( this.rectsOverlap ( x, y, px, py ) ) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private final boolean rectsOverlap ( final int rect0x, final int rect0y, final int rect1x, final int rect1y ) {
		// Inclusive 16-pixel squares: squares at x 0 and x 16 do not overlap, since 15 < 16.
		final int rect0x2 = rect0x + 16 - 1;
		final int rect1x2 = rect1x + 16 - 1;
		final int rect0y2 = rect0y + 16 - 1;
		final int rect1y2 = rect1y + 16 - 1;
		if ( rect0y2 < rect1y ) {
			return false;
		}
		if ( rect0y > rect1y2 ) {
			return false;
		}
		if ( rect0x2 < rect1x ) {
			return false;
		}
		if ( rect0x > rect1x2 ) {
			return false;
		}
		return true;
	}

	private final boolean canBlockEnter ( final int x, final int y, final int dir ) {
		// Blocks may enter only ids 32 to 36, and not a belt pointing back at them.
		if ( x >= 0 && y >= 0 && x < this.cols && y < this.rows ) {
			final byte cell = this.map[ y ][ x ];
			if ( cell >= 32 && cell <= 36 ) {
				if ( cell >= 33 && cell <= 36 ) {
					if ( cell == 33 && dir == 2 ) {
						return false;
					}
					if ( cell == 34 && dir == 3 ) {
						return false;
					}
					if ( cell == 35 && dir == 0 ) {
						return false;
					}
					if ( cell == 36 && dir == 1 ) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/** Lets picked carrot holes grow back over time */
	private final void updateHoles ( ) {
		// A hole with the player on it keeps its timer at 64. Otherwise 41 becomes 30 after 64
		// updates, and 30 becomes 31 after 8 more. The entry is then removed by shifting the rest
		// down, and i is decremented to revisit that slot. canMove treats neither 30 nor 31 as
		// open.
		boolean changed = false;
		for ( int i = 0; i < this.holeCount; ++i ) {
			final byte x = this.holeX[ i ];
			final byte y = this.holeY[ i ];
			if ( this.tileX == x && this.tileY == y ) {
				this.holeTimer[ i ] = 64;
			} else if ( this.holeTimer[ i ] <= 0 ) {
				final byte cell = this.map[ y ][ x ];
				byte next;
				if ( cell == 41 ) {
					next = 30;
				} else {
					next = (byte) ( cell + 1 );
				}
				this.holeTimer[ i ] = 8;
				this.map[ y ][ x ] = next;
				changed = true;
				if ( next == 31 ) {
					for ( int k = i; k < this.holeCount - 1; ++k ) {
						this.holeX[ k ] = this.holeX[ k + 1 ];
						this.holeY[ k ] = this.holeY[ k + 1 ];
						this.holeTimer[ k ] = this.holeTimer[ k + 1 ];
					}
					this.holeCount--;
					--i;
				}
			} else {
				this.holeTimer[ i ]--;
			}
		}
		// One full buffer refresh covers every hole changed in this update.
		if ( changed ) {
			this.redrawBuffer ( this.camX, this.camY );
		}
	}

	private final void updateButterfly ( ) {
		// The frame ping-pongs between 0 and 8. A new random target is picked on an axis when the
		// pixel position reaches the old one. Each update moves up to 15/16 pixel sideways and
		// 7/16 pixel vertically toward the target.
		if ( this.butterflyRising ) {
			this.butterflyFrame++;
			if ( this.butterflyFrame >= 8 ) {
				this.butterflyRising = false;
				this.butterflyFrame = 8;
			}
		} else {
			this.butterflyFrame--;
			if ( this.butterflyFrame <= 0 ) {
				this.butterflyRising = true;
				this.butterflyFrame = 0;
			}
		}
		final int ox = this.butterflyX >> 4;
		final int oy = this.butterflyY >> 4;
		if ( ox == this.butterflyTargetX ) {
			this.butterflyTargetX = this.random ( ( this.mapMaxX + 1 ) - 16 );
		}
		if ( oy == this.butterflyTargetY ) {
			this.butterflyTargetY = this.random ( ( this.mapMaxY + 1 ) - 16 );
		}
		final int mx = this.random ( 16 );
		this.butterflyX += ( ox < this.butterflyTargetX ) ? mx : -mx;
		final int my = this.random ( 8 );
		this.butterflyY += ( oy < this.butterflyTargetY ) ? my : -my;
	}

	private final void updateAnimTiles ( ) {
		// Every fourth update, the exit cell animates once all carrots are gone, redrawn only if
		// its buffer slot currently holds it. Every belt slot in the buffer is also redrawn with
		// the next frame.
		if ( this.animTick == 0 ) {
			if ( this.carrotsLeft == 0 ) {
				this.exitFrame = ( this.exitFrame + 1 ) & 3;
				final int bx = this.exitX % this.bufferCols;
				final int by = this.exitY % this.bufferRows;
				if ( this.bufferTiles[ by ][ bx ] == 95 ) {
					this.drawTile ( (short) 95, this.objects[ this.exitY ][ this.exitX ], bx << 4, by << 4 );
				}
			}
			this.beltFrame = ( this.beltFrame + 1 ) % 3;
			this.redrawTilesOf ( (short) 33 );
			this.redrawTilesOf ( (short) 34 );
			this.redrawTilesOf ( (short) 35 );
			this.redrawTilesOf ( (short) 36 );
		}
		this.animTick++;
		if ( this.animTick >= 4 ) {
			this.animTick = 0;
		}
	}

	private final void resetCamera ( ) {
		// Recentres on the player with speeds reset. cameraReturning allows the fast speed until
		// the target is reached.
		this.camOffsetX = 0;
		this.camOffsetY = 0;
		this.followPlayer ( );
		this.camSpeedY = 0;
		this.camSpeedX = 0;
		this.camBrakeY = 0;
		this.camBrakeX = 0;
		this.cameraReturning = true;
		this.moveCamera ( );
	}

	private final void followPlayer ( ) {
		// Centres the player's cell: with a 176-pixel view and playerX 320, the target is 320 + 8
		// - 88 = 240, then clamped.
		this.camTargetX = this.playerX + 8 - ( this.viewWidth >> 1 ) + this.camOffsetX;
		this.camTargetY = this.playerY + 8 - ( this.viewHeight >> 1 ) + this.camOffsetY;
		this.clampCameraTarget ( );
	}

	private final void clampCameraTarget ( ) {
		if ( this.camTargetX < 0 ) {
			this.camTargetX = 0;
		} else if ( this.camTargetX > this.camMaxX ) {
			this.camTargetX = this.camMaxX;
		}
		if ( this.camTargetY < 0 ) {
			this.camTargetY = 0;
		} else if ( this.camTargetY > this.camMaxY ) {
			this.camTargetY = this.camMaxY;
		}
	}

	/** Moves the camera toward its target, accelerating and braking */
	private final void moveCamera ( ) {
		// Per axis, speed rises by 1 while the distance exceeds brake plus speed (capped at 2, or
		// 8 when returning or in camera mode) and falls while the distance is less. It is then cut
		// to the distance, so the camera never overshoots. With cap 8 and a distance of 10, the
		// moves are 1, 2, 3, 2, 1, 1.
		int dx = this.camTargetX - this.camX;
		int dy = this.camTargetY - this.camY;
		boolean right = true;
		boolean down = true;
		if ( dx < 0 ) {
			dx = -dx;
			right = false;
		}
		if ( dy < 0 ) {
			dy = -dy;
			down = false;
		}
		if ( dx != 0 ) {
			if ( dx > this.camBrakeX + this.camSpeedX ) {
				if ( this.camSpeedX < ( !this.cameraReturning && !this.cameraMode ? 2 : 8 ) ) {
					this.camSpeedX++;
					this.camBrakeX += this.camSpeedX;
				}
			} else if ( dx < this.camBrakeX + this.camSpeedX && this.camSpeedX > 1 ) {
				this.camBrakeX -= this.camSpeedX;
				this.camSpeedX--;
			}
		} else {
			this.camBrakeX = 0;
			this.camSpeedX = 0;
		}
		if ( dy != 0 ) {
			if ( dy > this.camBrakeY + this.camSpeedY ) {
				if ( this.camSpeedY < ( !this.cameraReturning && !this.cameraMode ? 2 : 8 ) ) {
					this.camSpeedY++;
					this.camBrakeY += this.camSpeedY;
				}
			} else if ( dy < this.camBrakeY + this.camSpeedY && this.camSpeedY > 1 ) {
				this.camBrakeY -= this.camSpeedY;
				this.camSpeedY--;
			}
		} else {
			this.camBrakeY = 0;
			this.camSpeedY = 0;
		}
		if ( dx - this.camSpeedX < 0 ) {
			this.camSpeedX = dx;
		}
		if ( dy - this.camSpeedY < 0 ) {
			this.camSpeedY = dy;
		}
		this.camX += right ? this.camSpeedX : -this.camSpeedX;
		this.camY += down ? this.camSpeedY : -this.camSpeedY;
		this.updateBufferEdges ( this.camX, this.camY );
		if ( this.cameraReturning && this.camTargetX == this.camX && this.camTargetY == this.camY ) {
			this.cameraReturning = false;
		}
	}

	private final void loadGameImages ( ) {
		// Loads the eight player sheets plus the animated tiles, HUD and butterfly images; images
		// already present are kept.
		for ( int i = 0; i < this.playerImages.length; i++ ) {
			this.playerImages[ i ] = this.loadImageOnce ( this.playerImages[ i ], "/b" + i + ".png" );
		}
		this.animTilesImage = this.loadImageOnce ( this.animTilesImage, "/ta.png" );
		this.hudImage = this.loadImageOnce ( this.hudImage, "/hud.png" );
		this.butterflyImage = this.loadImageOnce ( this.butterflyImage, "/bf.png" );
		System.gc ( );
	}

	private final void unloadGameImages ( ) {
		// Releases sheets 0 to 6 and the other play images; sheet 7 stays for the title screen.
		for ( int i = 0; i < 7; ++i ) {
			this.playerImages[ i ] = null;
		}
		this.animTilesImage = null;
		this.hudImage = null;
		this.butterflyImage = null;
	}

	private final void restartWorld ( ) {
		// Collects garbage before loading, so freed images can be reclaimed.
		System.gc ( );
		this.loadGameImages ( );
		this.startLevel ( );
	}

	private final void startLevel ( ) {
		// The order matters: scanLevel needs the loaded map, camMax needs mapMax, and the buffer
		// is cleared before the first full draw. The butterfly starts just off the left or right
		// edge at a random height.
		this.cheatEntered = false;
		this.startFade ( true );
		this.loadLevel ( this.world, this.level );
		this.scanLevel ( );
		this.butterflyTargetX = ( this.random ( 2 ) == 0 ) ? -16 : ( this.mapMaxX + 1 );
		this.butterflyTargetY = this.random ( ( this.mapMaxY + 1 ) - 16 );
		this.butterflyX = this.butterflyTargetX << 4;
		this.butterflyY = this.butterflyTargetY << 4;
		this.sparkleX = -1;
		this.turns = 0;
		this.coinsCollected = 0;
		this.timerPaused = true;
		this.elapsedTime = 0L;
		this.exitFrame = 0;
		this.beltFrame = 0;
		this.paused = false;
		this.moveSteps = 0;
		// Facing 6 with frame 9 plays the entry animation; the timer stays paused until it
		// finishes.
		this.facing = 6;
		this.bobbleDown = false;
		this.walkToggle = false;
		this.animFrame = 9;
		this.enterPending = false;
		this.pushMode = false;
		this.hasGatePass = false;
		this.slideSteps = 0;
		this.shakeTicks = 0;
		this.pushedBlock = -1;
		this.mowing = false;
		this.pendingTransform = 0;
		this.mowingGrass = false;
		this.fastStep = false;
		this.gateHint = 0;
		this.idleTicks = 0;
		this.pushingBlock = false;
		this.trapX = -1;
		this.rotateX = -1;
		this.carrotX = -1;
		// Map extent in pixels: 20 columns give mapMaxX 319, and with a 176-pixel view camMaxX is
		// 143.
		this.mapMaxX = ( this.cols << 4 ) - 1;
		this.mapMaxY = ( this.rows << 4 ) - 1;
		this.camMaxX = this.mapMaxX - this.viewWidth;
		this.camMaxY = this.mapMaxY - this.viewHeight;
		if ( this.camMaxX < 0 ) {
			this.camMaxX = 0;
		}
		if ( this.camMaxY < 0 ) {
			this.camMaxY = 0;
		}
		this.cameraMode = false;
		this.cameraReturning = false;
		this.camOffsetX = 0;
		this.camOffsetY = 0;
		// At the start the camera snaps straight to its target instead of scrolling there.
		this.followPlayer ( );
		this.camX = this.camTargetX;
		this.camY = this.camTargetY;
		this.clearMapBuffer ( );
		this.redrawBuffer ( this.camX, this.camY );
		// The banner shows for 75 updates. Worlds are numbered from 1 in the text, so world 0
		// level 3 reads 1-3.
		this.setMessage ( (byte) 75, ( this.world != 99 ) ? ( this.strings[ 30 ]
				+ ( this.world + 1 )
				+ '-'
				+ this.level
				) : this.strings[ ( this.level == 1 ) ? 17 : 79 ], (byte) 1 );
		if ( this.soundOn == 1 ) {
			this.playMusic ( ( this.world != 99 ) ? ( "/ingame"
					+ ( this.bellActive ? 2 : 1 ) + ".mid" ) : "/end.mid", 3, true );
		}
	}

	private final void setMessage ( final byte time, final String str, final byte position ) {
		this.messageTime = time;
		this.messageText = str;
		this.messagePos = position;
	}

	private final Image loadImageOnce ( final Image img, final String res ) {
		// Returns an already loaded image unchanged; a failed load ends the program.
		if ( img != null ) {
			return img;
		}
		try {
			return Image.createImage ( res );
		} catch ( final Throwable t ) {
			this.showErrorAndExit ( );
			return null;
		}
	}

	private final void clearMapData ( ) {
		// Drops the previous level's arrays before the next level is allocated.
		this.map = null;
		this.objects = null;
		this.blockDir = null;
		this.blockSteps = null;
		this.blockX = null;
		this.blockY = null;
		this.holeX = null;
		this.holeY = null;
		this.holeTimer = null;
		System.gc ( );
	}

	private final void loadLevel ( final int worldNum, final int levelNum ) {
		// Files are named with two digits, e.g. world 3 reads "03.dat". Every level starts with a
		// short length, used to skip the earlier levels; the loop is needed because skipBytes may
		// skip less than asked.
		this.clearMapData ( );
		this.coinsTotal = 0;
		try {
			final InputStream is = this.getClass ( ).getResourceAsStream ( ( worldNum < 10 ? "0" : "" ) + worldNum + ".dat" );
			final DataInputStream dis = new DataInputStream ( is );
			// Skip the levels stored before the requested one
			int i = 1;
			while ( i < levelNum ) {
				int length = dis.readShort ( );
				while ( true ) {
					final int skipped = dis.skipBytes ( length );
					if ( skipped >= length ) {
						i++;
						break;
					}
					length -= skipped;
				}
			}
			dis.readShort ( );
			// Layout after the length: columns and rows as signed bytes, the map row by row, the
			// block count followed by cell pairs, then the object count followed by type, x, y
			// triples.
			this.cols = dis.readByte ( );
			this.rows = dis.readByte ( );
			this.map = new byte[ this.rows ][ this.cols ];
			for ( int j = 0; j < this.rows; ++j ) {
				dis.readFully ( this.map[ j ] );
			}
			final byte count = dis.readByte ( );
			this.blockDir = new byte[ count ];
			this.blockSteps = new byte[ count ];
			this.blockX = new short[ count ];
			this.blockY = new short[ count ];
			this.blockCount = count;
			for ( int k = 0; k < count; k++ ) {
				this.blockX[ k ] = (short) ( dis.readByte ( ) << 4 );
				this.blockY[ k ] = (short) ( dis.readByte ( ) << 4 );
				this.blockDir[ k ] = 4;
				this.blockSteps[ k ] = 0;
			}
			this.objects = new byte[ this.rows ][ this.cols ];
			for ( int j = 0; j < this.rows; ++j ) {
				for ( int k = 0; k < this.cols; ++k ) {
					this.objects[ j ][ k ] = 0;
				}
			}
			final byte objectCount = dis.readByte ( );
			for ( int k = 0; k < objectCount; ++k ) {
				final byte type = dis.readByte ( );
				final byte x = dis.readByte ( );
				final byte y = dis.readByte ( );
				this.objects[ y ][ x ] = type;
				if ( type == 2 ) {
					this.coinsTotal++;
				}
			}
			dis.close ( );
		} catch ( final Exception exception ) {
			this.showErrorAndExit ( );
		}
	}

	private final void scanLevel ( ) {
		// In the shop, each item's stock is 1 if not owned, or 2 minus the number bought for
		// unlocks and pictures. Shop cells beyond the stock become 93; e.g. an owned key turns
		// every 88 into 93.
		final byte[] stock = {
				0, 0, 0, 0, 0
		};
		if ( this.world == 99 ) {
			stock[ 0 ] = (byte) ( this.keyOwned ? 0 : 1 );
			stock[ 1 ] = (byte) ( this.bellOwned ? 0 : 1 );
			stock[ 2 ] = (byte) ( this.speedOwned ? 0 : 1 );
			stock[ 3 ] = (byte) ( 2 - this.worldUnlocks );
			stock[ 4 ] = (byte) ( 2 - this.picturesBought );
		}
		// Finds the start (94) and exit (95) and counts carrots (86 and 12). The hole arrays need
		// at most one entry per carrot, because a harvested cell becomes 41, which enterTile does
		// not treat as a carrot.
		this.carrotsLeft = 0;
		for ( int j = 0; j < this.rows; ++j ) {
			for ( int i = 0; i < this.cols; ++i ) {
				final byte cell = this.map[ j ][ i ];
				if ( cell == 94 ) {
					this.tileX = i;
					this.tileY = j;
					this.playerX = i << 4;
					this.playerY = j << 4;
				} else if ( cell == 95 ) {
					this.exitX = i;
					this.exitY = j;
				} else if ( cell != 86 && cell != 12 ) {
					if ( this.world == 99 && cell >= 88 && cell <= 92 ) {
						final int item = cell - 88;
						if ( stock[ item ] > 0 ) {
							stock[ item ]--;
						} else {
							this.map[ j ][ i ] = 93;
						}
					}
				} else {
					this.carrotsLeft++;
				}
			}
		}
		this.holeCount = 0;
		this.holeX = new byte[ this.carrotsLeft ];
		this.holeY = new byte[ this.carrotsLeft ];
		this.holeTimer = new byte[ this.carrotsLeft ];
	}

	private final void setViewSize ( final int width, final int height, final boolean exact ) {
		// Cells are rounded up: a 176 by 208 view is 11 by 13 cells, and an exact buffer is 12 by
		// 14 cells, 192 by 224 pixels.
		this.viewWidth = width;
		this.viewHeight = height;
		this.exactBuffer = exact;
		this.viewCols = ( width + 16 - 1 ) >> 4;
		this.viewRows = ( height + 16 - 1 ) >> 4;
		int extra;
		if ( !this.exactBuffer ) {
			extra = 3;
		} else {
			extra = 1;
		}
		this.bufferCols = this.viewCols + extra;
		this.bufferRows = this.viewRows + extra;
		this.bufferWidth = this.bufferCols << 4;
		this.bufferHeight = this.bufferRows << 4;
	}

	private final void createMapBuffer ( ) {
		// Every slot starts at -1, so the first redraw paints all of them.
		this.bufferGraphics = null;
		this.bufferImage = null;
		this.bufferImage = Image.createImage ( this.bufferWidth, this.bufferHeight );
		this.bufferGraphics = this.bufferImage.getGraphics ( );
		this.bufferTiles = this.bufferObjects = null;
		this.bufferTiles = new byte[ this.bufferRows ][ this.bufferCols ];
		this.bufferObjects = new byte[ this.bufferRows ][ this.bufferCols ];
		for ( int i = 0; i < this.bufferRows; ++i ) {
			for ( int j = 0; j < this.bufferCols; ++j ) {
				this.bufferTiles[ i ][ j ] = -1;
				this.bufferObjects[ i ][ j ] = 0;
			}
		}
	}

	private final void clearMapBuffer ( ) {
		// Blacks out the image and marks every slot stale; needed whenever the map changes
		// wholesale.
		this.bufferGraphics.setColor ( 0 );
		this.bufferGraphics.setClip ( 0, 0, this.bufferWidth, this.bufferHeight );
		this.bufferGraphics.fillRect ( 0, 0, this.bufferWidth, this.bufferHeight );
		for ( int i = 0; i < this.bufferRows; ++i ) {
			for ( int j = 0; j < this.bufferCols; ++j ) {
				this.bufferTiles[ i ][ j ] = -1;
				this.bufferObjects[ i ][ j ] = 0;
			}
		}
	}

	/** Refreshes every visible tile of the wrapping map buffer */
	private final void redrawBuffer ( final int x, final int y ) {
		// Draws the view's cells plus one extra column and row for partly visible cells, and a
		// margin when the buffer is not exact. Each map cell has a fixed slot at its coordinate
		// modulo the buffer size, e.g. column 25 with 12 buffer columns goes to slot 1, so
		// scrolling never copies pixels. Unchanged slots are skipped.
		int margin;
		if ( !this.exactBuffer ) {
			margin = 1;
		} else {
			margin = 0;
		}
		int startX = ( x >> 4 ) - margin;
		int startY = ( y >> 4 ) - margin;
		int endX = startX + this.viewCols + margin;
		int endY = startY + this.viewRows + margin;
		if ( startX < 0 ) {
			startX = 0;
		}
		if ( endX >= this.cols ) {
			endX = this.cols - 1;
		}
		if ( startY < 0 ) {
			startY = 0;
		}
		if ( endY >= this.rows ) {
			endY = this.rows - 1;
		}
		final int firstBufX = startX % this.bufferCols;
		int bufY = startY % this.bufferRows;
		for ( int mapY = startY; mapY <= endY; mapY++ ) {
			int bufX = firstBufX;
			for ( int mapX = startX; mapX <= endX; mapX++ ) {
				this.bufferTile ( mapX, mapY, bufX, bufY );
				bufX++;
				if ( bufX >= this.bufferCols ) {
					bufX = 0;
				}
			}
			bufY++;
			if ( bufY >= this.bufferRows ) {
				bufY = 0;
			}
		}
	}

	/** Refreshes only the border rows and columns of the visible area */
	private final void updateBufferEdges ( final int x, final int y ) {
		// Refreshes only the outer rows and columns of the same window. Interior slots are left
		// untouched, so this suffices only while the camera moves less than a cell between calls.
		int margin;
		if ( !this.exactBuffer ) {
			margin = 1;
		} else {
			margin = 0;
		}
		final int startX = ( x >> 4 ) - margin;
		final int startY = ( y >> 4 ) - margin;
		final int endX = startX + this.viewCols + margin;
		final int endY = startY + this.viewRows + margin;
		final int fromX = startX >= 0 ? startX : 0;
		final int toX = endX < this.cols ? endX : this.cols - 1;
		final int topBufY = startY % this.bufferRows;
		final int bottomBufY = endY % this.bufferRows;
		int bufX = fromX % this.bufferCols;
		for ( int mapX = fromX; mapX <= toX; mapX++ ) {
			if ( startY >= 0 ) {
				this.bufferTile ( mapX, startY, bufX, topBufY );
			}
			if ( endY < this.rows ) {
				this.bufferTile ( mapX, endY, bufX, bottomBufY );
			}
			bufX++;
			if ( bufX >= this.bufferCols ) {
				bufX = 0;
			}
		}
		final int fromY = startY >= 0 ? startY : 0;
		final int toY = endY < this.rows ? endY : this.rows - 1;
		final int leftBufX = startX % this.bufferCols;
		final int rightBufX = endX % this.bufferCols;
		int bufY = fromY % this.bufferRows;
		for ( int mapY = fromY; mapY <= toY; mapY++ ) {
			if ( startX >= 0 ) {
				this.bufferTile ( startX, mapY, leftBufX, bufY );
			}
			if ( endX < this.cols ) {
				this.bufferTile ( endX, mapY, rightBufX, bufY );
			}
			bufY++;
			if ( bufY >= this.bufferRows ) {
				bufY = 0;
			}
		}
	}

	private final boolean redrawTilesOf ( final short cellId ) {
		// Redraws every buffer slot holding the id, visible or not; the id is compared as an
		// unsigned byte.
		boolean found = false;
		for ( int j = 0; j < this.bufferRows; ++j ) {
			for ( int k = 0; k < this.bufferCols; ++k ) {
				if ( ( this.bufferTiles[ j ][ k ] & 0xff ) == cellId ) {
					this.drawTile ( cellId, this.bufferObjects[ j ][ k ], k << 4, j << 4 );
					found = true;
				}
			}
		}
		return found;
	}

	private final void bufferTile ( final int mapX, final int mapY, final int bufX, final int bufY ) {
		// Skips the draw when the slot already shows this cell and object.
		final byte cellId = this.map[ mapY ][ mapX ];
		final byte objId = this.objects[ mapY ][ mapX ];
		if ( this.bufferTiles[ bufY ][ bufX ] == cellId && this.bufferObjects[ bufY ][ bufX ] == objId ) {
			return;
		}
		this.bufferTiles[ bufY ][ bufX ] = cellId;
		this.bufferObjects[ bufY ][ bufX ] = objId;
		this.drawTile ( (short) ( cellId & 0xff ), objId, bufX << 4, bufY << 4 );
	}

	private final void drawMap ( final Graphics g, final int x, final int y ) {
		// Draws the buffer at the camera position modulo its size. When the view crosses the
		// buffer's right or bottom edge, the buffer is drawn again, shifted so the wrapped part
		// appears, up to four times. E.g. with width 192 and camX 250 the offset is 58, and with a
		// 176-pixel view the second copy starts at x 134.
		if ( this.bufferImage != null ) {
			boolean wrapX = false;
			boolean wrapY = false;
			final int pX = x % this.bufferWidth;
			final int pY = y % this.bufferHeight;
			if ( pX + this.viewWidth > this.bufferWidth ) {
				wrapX = true;
			}
			if ( pY + this.viewHeight > this.bufferHeight ) {
				wrapY = true;
			}
			g.drawImage ( this.bufferImage, -pX, -pY, Graphics.TOP | Graphics.LEFT );
			if ( wrapX ) {
				g.drawImage ( this.bufferImage, this.bufferWidth - pX, -pY, Graphics.TOP | Graphics.LEFT );
			}
			if ( wrapY ) {
				g.drawImage ( this.bufferImage, -pX, this.bufferHeight - pY, Graphics.TOP | Graphics.LEFT );
			}
			if ( wrapX && wrapY ) {
				g.drawImage ( this.bufferImage, this.bufferWidth - pX, this.bufferHeight - pY, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	private final void setSoftKeyHint ( final boolean shown ) {
		this.softKeyHint = shown;
	}

	private final void startTitle ( ) {
		// Builds a looping title scene instead of loading a level. The map is five cells wider
		// than the screen, with uncut grass to the right of the player, cut cells to the left, and
		// rows above and below that repeat every two cells.
		this.showLoadingScreen ( );
		this.unloadGameImages ( );
		this.playerImages[ 7 ] = this.loadImageOnce ( this.playerImages[ 7 ], "/b7.png" );
		this.map = null;
		this.objects = null;
		this.cols = this.w / 16 + 5;
		this.rows = this.h / 16 + 1;
		this.map = new byte[ this.rows ][ this.cols ];
		this.objects = new byte[ this.rows ][ this.cols ];
		this.camY = 0;
		this.camX = 0;
		// The player position is computed in cells first and scaled to pixels below; e.g. a
		// 176-pixel screen puts the player at cell 5, pixel 80.
		this.playerX = ( this.w / 16 ) >> 1;
		this.playerY = ( this.h - 1 ) / 16 - 1;
		for ( int j = 0; j < this.rows; ++j ) {
			for ( int k = 0; k < this.cols; ++k ) {
				byte cell;
				if ( j == this.playerY ) {
					cell = (byte) ( k < this.playerX ? 96 : 1 );
				} else if ( j == this.playerY - 1 ) {
					cell = 1;
				} else if ( j == this.playerY - 2 ) {
					cell = (byte) ( k % 2 == 0 ? 31 : 30 );
				} else if ( j == this.playerY + 1 ) {
					cell = 9;
				} else if ( j == 0 ) {
					cell = 1;
				} else if ( j == 1 ) {
					cell = 4;
				} else if ( j == 2 ) {
					cell = (byte) ( k % 2 == 0 ? 97 : 98 );
				} else {
					cell = 96;
				}
				this.map[ j ][ k ] = cell;
				this.objects[ j ][ k ] = 0;
			}
		}
		this.playerX *= 16;
		this.playerY *= 16;
		// The player is shown mowing, facing right with the mower cutting.
		this.mowing = true;
		this.facing = 1;
		this.slideSteps = 0;
		this.mowingGrass = true;
		this.animFrame = 0;
		this.clearMapBuffer ( );
		this.redrawBuffer ( this.camX, this.camY );
		this.logoImage = this.loadImageOnce ( this.logoImage, "/title.png" );
		this.startFade ( true );
		this.state = 4;
		if ( this.soundOn == 1 ) {
			this.playMusic ( "/title.mid", 3, true );
		}
		this.blinkTicks = 0;
		this.blinkOn = true;
		this.setSoftKeyHint ( false );
		this.keyPressed = false;
	}

	private final boolean updateTitle ( ) {
		// Any key opens the main menu once the opening wipe is done.
		if ( this.fadeMode == 0 && this.keyPressed ) {
			this.keySoftRight = false;
			this.keySoftLeft = false;
			this.keyFire = false;
			this.showMenu ( (byte) 0, (byte) -1 );
			return true;
		}
		this.blinkTicks++;
		if ( this.blinkTicks >= 20 ) {
			this.blinkTicks = 0;
			this.blinkOn = !this.blinkOn;
		}
		final int oldCamX = this.camX;
		final int speed = 1;
		// The camera scrolls 1 pixel per update and wraps at 32, two cells, where the scene looks
		// the same. On wrap, the player moves back 32 pixels and the grass ahead is restored, so
		// the mowing loops; every cell the player reaches is cut.
		this.camX = ( this.camX + speed ) % 32;
		this.playerX += speed;
		final int col = this.playerX / 16;
		final int row = this.playerY / 16;
		if ( this.map[ row ][ col ] != 96 ) {
			this.map[ row ][ col ] = 96;
			this.redrawBuffer ( this.camX, this.camY );
		}
		if ( this.camX < oldCamX ) {
			this.playerX -= 32;
			for ( int i = this.playerX / 16; i < this.cols; i++ ) {
				this.map[ row ][ i ] = 1;
			}
			this.redrawBuffer ( this.camX, this.camY );
		}
		// Mowing frames advance every other update.
		if ( !this.walkToggle ) {
			this.animFrame = ( this.animFrame + 1 ) % 2;
			this.mowerFrame = ( this.mowerFrame + 1 ) % 12;
		}
		this.walkToggle = !this.walkToggle;
		this.updateBufferEdges ( this.camX, this.camY );
		return true;
	}

	private final int transitionOffset ( final int value ) {
		// Opening transitions shrink the offset from the full value to 0 as the step falls from
		// 18; closing transitions grow it. E.g. value 17 at step 9 while opening gives 17 * 41 >>
		// 8 = 2.
		switch ( this.transitionMode ) {
		case 0:
			return 0;
		case 1:
			return ( this.easing[ this.transitionStep ] * value ) >> 8;
		default:
			return ( this.easing[ 18 - this.transitionStep ] * value ) >> 8;
		}
	}

	private final void startTransition ( final boolean opening, final int action ) {
		// Step 18 is the start in both directions.
		this.transitionMode = (byte) ( opening ? 1 : 2 );
		this.transitionAction = (byte) action;
		this.transitionStep = 18;
	}

	private final void showMenu ( final byte type, final byte param ) {
		// Builds the item list for menuType 0 to 3. If the menu is not yet open, the timer is
		// paused and the hint hidden; opening a submenu from a menu leaves both as they are.
		int k = 0;
		this.menuType = type;
		this.menuParam = param;
		if ( !this.menuVisible ) {
			if ( !this.paused ) {
				this.pauseTimer ( );
			}
			this.setSoftKeyHint ( false );
			this.menuVisible = true;
		}
		this.menuItems = new String[ 20 ];
		this.menuIds = new byte[ 20 ];
		this.menuTop = 0;
		this.menuIndex = 0;
		switch ( type ) {
		case 0: {
			// Continue appears when any world's progress is a level in range (1 to 10, or 1 to 5
			// for worlds 5 and 6). endBlink and endHighlight 99 make isPictureUnlocked report real
			// unlocks, and Pictures appears if any slot is unlocked.
			for ( int j = 0; j < 7; j++ ) {
				if ( this.progress[ j ] > 0 && this.progress[ j ] <= ( j < 5 ? 10 : 5 ) ) {
					this.menuItems[ k ] = this.strings[ 8 ];
					this.menuIds[ k++ ] = 1;
					break;
				}
			}
			this.menuItems[ k ] = this.strings[ 7 ];
			this.menuIds[ k++ ] = 0;
			this.menuItems[ k ] = this.strings[ 17 ];
			this.menuIds[ k++ ] = 20;
			this.endBlink = true;
			this.endHighlight = 99;
			for ( int j = 0; j < this.pictureSlots.length; j++ ) {
				if ( this.isPictureUnlocked ( this.pictureSlots[ j ] ) ) {
					this.menuItems[ k ] = this.strings[ 18 ];
					this.menuIds[ k++ ] = 5;
					break;
				}
			}
			this.menuItems[ k ] = this.strings[ 13 ];
			this.menuIds[ k++ ] = 10;
			this.menuItems[ k ] = this.strings[ 11 ]
					+ this.strings[ ( this.soundOn == 1 ) ? 9 : 10 ];
			this.menuIds[ k++ ] = 11;
			this.menuItems[ k ] = this.strings[ 12 ];
			this.menuIds[ k++ ] = 12;
			this.menuItems[ k ] = this.strings[ 14 ];
			this.menuIds[ k++ ] = 3;
			this.menuItems[ k ] = this.strings[ 16 ];
			this.menuIds[ k++ ] = 4;
			break;
		}
		case 1:
			// In the shop world only sound and the leave entry are offered. Item toggles appear
			// only once the item is bought.
			if ( this.world != 99 ) {
				if ( this.cheatEnabled ) {
					this.menuItems[ k ] = "CHEAT!";
					this.menuIds[ k++ ] = 99;
				}
				if ( this.speedOwned ) {
					this.menuItems[ k ] = this.strings[ 67 ]
							+ this.strings[ this.speedActive ? 9 : 10 ];
					this.menuIds[ k++ ] = 30;
				}
				if ( this.keyOwned ) {
					this.menuItems[ k ] = this.strings[ 65 ]
							+ this.strings[ this.keyActive ? 9 : 10 ];
					this.menuIds[ k++ ] = 31;
				}
				if ( this.bellOwned ) {
					this.menuItems[ k ] = this.strings[ 66 ]
							+ this.strings[ this.bellActive ? 9 : 10 ];
					this.menuIds[ k++ ] = 32;
				}
				this.menuItems[ k ] = this.strings[ 21 ];
				this.menuIds[ k++ ] = 6;
				this.menuItems[ k ] = this.strings[ 13 ];
				this.menuIds[ k++ ] = 10;
			}
			this.menuItems[ k ] = this.strings[ 11 ]
					+ this.strings[ ( this.soundOn == 1 ) ? 9 : 10 ];
			this.menuIds[ k++ ] = 11;
			this.menuItems[ k ] = this.strings[ ( this.world != 99 ) ? 15
					: ( this.level == 1 ) ? 19 : 20 ];
			this.menuIds[ k++ ] = 8;
			break;
		case 2: {
			// Each entry has the form NAME=CODE;. The stored id is the offset of CODE, e.g. 8 for
			// DE, which selectMenuItem and drawMenu read back up to the next ';'. The current
			// language is preselected.
			final String languages = "DEUTSCH=DE;ENGLISH=EN;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
			int languageCount = 0;
			int end;
			for ( int pos = 0; ( end = languages.indexOf ( ';', pos ) ) != -1; pos = end + 1 ) {
				languageCount++;
			}
			int start = 0;
			for ( int i = 0; i < languageCount; i++ ) {
				final int separator = languages.indexOf ( '=', start );
				this.menuItems[ k ] = languages.substring ( start, separator );
				final int codeStart = separator + 1;
				this.menuIds[ k++ ] = (byte) codeStart;
				final int codeEnd = languages.indexOf ( ';', codeStart );
				if ( this.language.compareTo ( languages.substring ( codeStart, codeEnd ) ) == 0 ) {
					this.menuIndex = (byte) i;
				}
				start = codeEnd + 1;
			}
			break;
		}
		case 3:
			// New game lists every world and continue only the worlds in progress. World 5 needs
			// at least one bought unlock and world 6 needs two.
			for ( int j = 0; j < 7; j++ ) {
				if ( ( param == 0 || param == 1 && this.progress[ j ] > 0 && this.progress[ j ] <= ( j < 5 ? 10 : 5 ) )
						&& ( j < 5 || this.worldUnlocks > j - 5 ) ) {
					this.menuItems[ k ] = this.strings[ j ];
					this.menuIds[ k++ ] = (byte) j;
				}
			}
			break;
		default:
			break;
		}
		this.menuCount = (byte) k;
		// Centres the visible rows above the bar, then keeps the selection inside the scrolled
		// window.
		this.menuY = ( this.barY - Math.min ( this.menuRows, k ) * 17 ) >> 1;
		if ( this.menuIndex >= k ) {
			this.menuIndex = (byte) ( k - 1 );
		}
		if ( this.menuTop > this.menuIndex ) {
			this.menuTop = this.menuIndex;
		}
		if ( this.menuIndex >= this.menuTop + this.menuRows ) {
			this.menuTop = (byte) ( this.menuIndex - this.menuRows + 1 );
		}
		this.menuWidth = 0;
		for ( int item = 0; item < k; ++item ) {
			final int length = this.menuItems[ item ].length ( );
			if ( length > this.menuWidth ) {
				this.menuWidth = length;
			}
		}
		// Width is the longest item plus one character at 6 pixels each, plus 5, e.g. 71 pixels
		// for 10 characters. Language and world menus add 40 pixels for icons, which are placed 14
		// pixels left of the text width. The menu is at least two thirds of the screen wide.
		this.menuWidth = ( this.menuWidth + 1 ) * 6 + 5;
		if ( this.menuType == 2 ) {
			this.menuIconX = ( ( this.w - this.menuWidth ) >> 1 ) - 14;
			this.menuWidth += 40;
		} else if ( this.menuType == 3 ) {
			this.menuIconX = ( ( this.w - this.menuWidth ) >> 1 ) - 14;
			this.menuIcon2X = this.w - this.menuIconX - 14;
			this.menuWidth += 40;
		}
		this.menuWidth = Math.max ( ( this.w << 1 ) / 3, this.menuWidth );
		this.startTransition ( true, -1 );
	}

	private final boolean updateMenu ( ) {
		// Up and down wrap around and scroll the window. The right soft key cancels, except over
		// the first-run language menu in state 12.
		boolean changed = false;
		if ( this.transitionMode == 0 ) {
			if ( this.keyUp ) {
				this.keyUp = false;
				if ( this.menuIndex > 0 ) {
					--this.menuIndex;
				} else {
					this.menuIndex = (byte) ( this.menuCount - 1 );
				}
				if ( this.menuIndex < this.menuTop ) {
					this.menuTop = this.menuIndex;
				} else if ( this.menuIndex >= this.menuTop + this.menuRows ) {
					this.menuTop = (byte) ( this.menuIndex - this.menuRows + 1 );
				}
				changed = true;
			} else if ( this.keyDown ) {
				this.keyDown = false;
				this.keyRight = false;
				if ( this.menuIndex < this.menuCount - 1 ) {
					++this.menuIndex;
				} else {
					this.menuIndex = 0;
				}
				if ( this.menuIndex < this.menuTop ) {
					this.menuTop = this.menuIndex;
				} else if ( this.menuIndex >= this.menuTop + this.menuRows ) {
					this.menuTop = (byte) ( this.menuIndex - this.menuRows + 1 );
				}
				changed = true;
			} else if ( !this.keySoftLeft && !this.keyFire ) {
				if ( this.keySoftRight ) {
					this.keyPressed = false;
					this.keySoftRight = false;
					if ( this.state != 12 ) {
						this.startTransition ( false, 1 );
					}
				}
			} else {
				this.keyPressed = false;
				this.keyFire = false;
				this.keySoftLeft = false;
				final byte id = this.menuIds[ this.menuIndex ];
				// Toggles (sound and the three items) act at once without closing the menu. Other
				// choices close the menu first, with a fade-out when they leave the current scene:
				// main-menu choices other than the three submenus, every pause entry except CHEAT,
				// and every world choice.
				if ( this.menuType != 2 && ( id == 11 || id == 30 || id == 31 || id == 32 || id == 33 ) ) {
					changed = this.selectMenuItem ( );
				} else {
					if ( this.menuType == 0 && id != 0 && id != 1 && id != 12
							|| this.menuType == 1 && id != 5 && id != 99
							|| this.menuType == 3 ) {
						this.startFade ( false );
					}
					this.startTransition ( false, 0 );
				}
			}
		} else {
			// When the closing transition ends, waits for any fade-out to finish before acting.
			--this.transitionStep;
			if ( this.transitionStep < 0 ) {
				this.transitionStep = 0;
				if ( this.fadeMode <= 0 ) {
					if ( this.transitionMode == 2 ) {
						this.transitionMode = 0;
						switch ( this.transitionAction ) {
						case 0:
							this.selectMenuItem ( );
							break;
						case 1:
							this.cancelMenu ( );
							break;
						default:
							break;
						}
					} else {
						this.transitionMode = 0;
					}
				}
			}
			changed = true;
		}
		return changed;
	}

	private final boolean selectMenuItem ( ) {
		// Applies the selected entry and returns whether to repaint.
		boolean changed = false;
		boolean started = false;
		final byte id = this.menuIds[ this.menuIndex ];
		switch ( this.menuType ) {
		case 0:
		case 1:
			switch ( id ) {
			// Ids 0 and 1 open the world menu for new game or continue.
			case 0:
			case 1:
				this.showMenu ( (byte) 3, id );
				changed = true;
				break;
			case 3:
				this.showText ( this.strings[ 40 ], 0 );
				this.menuVisible = false;
				changed = true;
				break;
			case 4:
				this.showScreen ( (byte) 1 );
				return true;
			case 5:
				this.logoImage = null;
				this.showEnd ( 1, 99 );
				this.menuVisible = false;
				return true;
			// Id 6 restarts the current level.
			case 6:
				this.showLoadingScreen ( );
				this.startLevel ( );
				this.state = 1;
				this.setSoftKeyHint ( true );
				started = true;
				break;
			// Id 8 shows screen 0 during a level. In the shop it leaves: back to the title from
			// level 1, otherwise on to the saved world's next level.
			case 8:
				if ( this.world != 99 ) {
					this.showScreen ( (byte) 0 );
				} else {
					this.closeMenu ( );
					if ( this.level == 1 ) {
						this.startTitle ( );
					} else {
						this.world = this.savedWorld;
						this.level = this.savedLevel;
						this.nextLevel ( );
					}
				}
				return true;
			case 10:
				this.showHelp ( );
				this.menuVisible = false;
				changed = true;
				break;
			// The matching track is started or stopped before the flag flips, and the label is
			// rewritten.
			case 11:
				if ( this.state == 4 ) {
					if ( this.soundOn == 1 ) {
						this.stopMusic ( );
					} else {
						this.playMusic ( "/title.mid", 3, true );
					}
				} else if ( this.soundOn == 1 ) {
					this.stopMusic ( );
				} else {
					this.playMusic ( this.world != 99
							? this.mowing ? "/mow.mid"
							: "/ingame" + ( this.bellActive ? 2 : 1 ) + ".mid"
							: "/end.mid", 3, true );
				}
				if ( this.soundOn == 1 ) {
					this.soundOn = 0;
				} else {
					this.soundOn = 1;
				}
				this.saveProgress ( );
				this.menuItems[ this.menuIndex ] = this.strings[ 11 ]
						+ this.strings[ ( this.soundOn == 1 ) ? 9 : 10 ];
				changed = true;
				break;
			case 12:
				this.showMenu ( (byte) 2, (byte) -1 );
				changed = true;
				break;
			// Id 20 enters the shop's level 1 from the main menu.
			case 20:
				this.showLoadingScreen ( );
				this.logoImage = null;
				if ( this.soundOn == 1 ) {
					this.stopMusic ( );
				}
				this.world = 99;
				this.level = 1;
				this.restartWorld ( );
				this.state = 1;
				started = true;
				break;
			case 30:
				this.speedActive = !this.speedActive;
				this.saveProgress ( );
				this.menuItems[ this.menuIndex ] = this.strings[ 67 ]
						+ this.strings[ this.speedActive ? 9 : 10 ];
				changed = true;
				break;
			case 31:
				this.keyActive = !this.keyActive;
				this.saveProgress ( );
				this.menuItems[ this.menuIndex ] = this.strings[ 65 ]
						+ this.strings[ this.keyActive ? 9 : 10 ];
				changed = true;
				break;
			case 32:
				this.bellActive = !this.bellActive;
				if ( this.soundOn == 1 ) {
					this.playMusic ( this.mowing ? "/mow.mid"
							: "/ingame" + ( this.bellActive ? 2 : 1 ) + ".mid", 3, true );
				}
				this.saveProgress ( );
				this.menuItems[ this.menuIndex ] = this.strings[ 66 ]
						+ this.strings[ this.bellActive ? 9 : 10 ];
				changed = true;
				break;
			// Ends the level at once by clearing the carrot count and jumping to the result
			// screen.
			case 99:
				this.closeMenu ( );
				this.carrotsLeft = 0;
				this.setSoftKeyHint ( false );
				this.pauseTimer ( );
				if ( this.cameraMode ) {
					this.cameraMode = false;
					this.resetCamera ( );
				}
				this.savedFacing = this.facing;
				this.facing = 6;
				this.animFrame = 0;
				this.bobbleDown = true;
				this.showLevelResult ( );
				changed = true;
				break;
			default:
				break;
			}
			break;
		case 2: {
			// Reloads strings and saves only if the language changed. On first run, play continues
			// to the sound question.
			final String languages = "DEUTSCH=DE;ENGLISH=EN;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
			final String s = languages.substring ( id, languages.indexOf ( ';', id ) );
			if ( s.compareTo ( this.language ) != 0 ) {
				this.language = s;
				this.loadStrings ( this.language + ".dat" );
				this.saveProgress ( );
			}
			if ( this.state != 12 ) {
				this.showMenu ( (byte) 0, (byte) -1 );
			} else {
				this.closeMenu ( );
				this.showScreen ( (byte) 4 );
			}
			changed = true;
			break;
		}
		case 3:
			// Choosing a locked world shows screen 2. New game starts at level 1, and continue
			// starts at the stored level.
			switch ( this.menuParam ) {
			case 0:
				if ( this.progress[ id ] < 0 ) {
					this.showScreen ( (byte) 2 );
					changed = true;
					break;
				}
				this.showLoadingScreen ( );
				this.logoImage = null;
				if ( this.soundOn == 1 ) {
					this.stopMusic ( );
				}
				this.world = id;
				this.level = 1;
				this.restartWorld ( );
				this.state = 1;
				started = true;
				break;
			case 1:
				this.showLoadingScreen ( );
				this.logoImage = null;
				if ( this.soundOn == 1 ) {
					this.stopMusic ( );
				}
				this.world = id;
				this.level = this.progress[ id ];
				this.restartWorld ( );
				this.state = 1;
				started = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Choices that started play close the menu here, which also resumes the timer.
		if ( started ) {
			this.closeMenu ( );
			changed = true;
		}
		return changed;
	}

	private final boolean cancelMenu ( ) {
		// The main and pause menus close; the language and world menus return to the main menu.
		boolean changed = false;
		boolean close = false;
		switch ( this.menuType ) {
		case 0:
		case 1:
			close = true;
			break;
		case 2:
		case 3:
			this.showMenu ( (byte) 0, (byte) -1 );
			changed = true;
			break;
		default:
			break;
		}
		if ( close ) {
			this.closeMenu ( );
			changed = true;
		}
		return changed;
	}

	private final void closeMenu ( ) {
		// The hint arrow returns only in gameplay states, and the timer resumes unless the game is
		// paused.
		this.menuVisible = false;
		if ( this.state != 4 && this.state != 12 ) {
			this.setSoftKeyHint ( true );
		}
		this.menuItems = null;
		this.menuIds = null;
		if ( !this.paused ) {
			this.resumeTimer ( );
		}
	}

	private final void drawMenu ( final Graphics g ) {
		// During transitions the menu slides down from above and its row spacing eases too. Arrows
		// above and below show hidden rows, and the selected row has a brighter fill.
		int drawn = 0;
		int k = this.menuTop;
		int y = this.menuY - this.transitionOffset ( this.h );
		final int step = 17 - this.transitionOffset ( 17 );
		if ( this.menuTop > 0 ) {
			this.drawRegion ( g, this.arrowsImage, 0, 0, 9, 5,
					( this.w - 9 ) >> 1, y - 5 - 2 );
		}
		for ( ; drawn < this.menuRows && k < this.menuCount; k++, drawn++ ) {
			this.drawFrame ( g, ( this.w - this.menuWidth ) >> 1, y,
					this.menuWidth, 15, ( k == this.menuIndex ) ? 0xff9000 : 0xe07000, 0xa05000 );
			this.drawText ( this.menuItems[ k ], g, ( this.w
					- ( this.menuItems[ k ].length ( ) - 1 ) * 6 - 5 ) >> 1, y
					+ 2 + 2, false );
			if ( this.menuType == 2 ) {
				// Flag images are 14 pixels wide, starting at x 51 of the misc strip, in the
				// list's order.
				int flag = -1;
				final String languages = "DEUTSCH=DE;ENGLISH=EN;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
				final String str = languages.substring ( this.menuIds[ k ], languages.indexOf ( ';', this.menuIds[ k ] ) );
				if ( str.compareTo ( "DE" ) == 0 ) {
					flag = 0;
				} else if ( str.compareTo ( "EN" ) == 0 ) {
					flag = 1;
				} else if ( str.compareTo ( "FR" ) == 0 ) {
					flag = 2;
				} else if ( str.compareTo ( "IT" ) == 0 ) {
					flag = 3;
				} else if ( str.compareTo ( "SP" ) == 0 ) {
					flag = 4;
				} else if ( str.compareTo ( "PG" ) == 0 ) {
					flag = 5;
				}
				if ( flag != -1 ) {
					this.drawRegion ( g, this.miscImage, 51
							+ flag * 14, 0, 14, 9, this.menuIconX, y + 2 + 2 - 1 );
				}
			} else if ( this.menuType == 3 ) {
				// The left icon shows locked (progress below 0), finished, or neither. The size of
				// the right icon depends on the world id.
				final byte worldId = this.menuIds[ k ];
				if ( this.progress[ worldId ] < 0 ) {
					this.drawRegion ( g, this.miscImage, 0, 0, 8,
							9, this.menuIconX + 3, y + 2 + 2 - 1 );
				} else if ( this.unlocked[ worldId ] ) {
					this.drawRegion ( g, this.miscImage, 18, 0, 14,
							9, this.menuIconX, y + 2 + 2 - 1 );
				} else {
					this.drawRegion ( g, this.miscImage, 8, 0, 10,
							9, this.menuIconX + 2, y + 2 + 2 - 1 );
				}
				int iconY;
				int iconSize;
				int iconHeight;
				if ( worldId <= 1 ) {
					iconY = 5;
					iconSize = 5;
					iconHeight = 4;
				} else if ( worldId > 3 && worldId < 5 ) {
					iconY = 0;
					iconSize = 11;
					iconHeight = 9;
				} else {
					iconY = 5;
					iconSize = 11;
					iconHeight = 4;
				}
				this.drawRegion ( g, this.miscImage, 32, iconY, iconSize, iconSize,
						this.menuIcon2X + ( ( 14 - iconSize ) >> 1 ), y + 2 + 2
						+ ( ( 7 - iconHeight ) >> 1 ) );
			}
			y += step;
		}
		if ( this.menuTop + this.menuRows < this.menuCount ) {
			this.drawRegion ( g, this.arrowsImage, 0, 5, 9, 5,
					( this.w - 9 ) >> 1, y + 2 );
		}
		this.drawSoftKeys ( g, this.strings[ 24 ], this.state != 12 ? this.strings[ 23 ] : null );
	}

	/** Draws the level result text, or only measures it when g is null */
	private final void drawStats ( final Graphics g ) {
		// Splits at '#'; the last character also ends a line and is included. With g null it
		// measures: width is the widest line * 6 + 16 and height is lines * 10 + 10, e.g. "AB#CDE"
		// gives 34 by 30. "##" makes an empty line.
		int i = 0;
		int y = 0;
		int lineStart = 0;
		final int length = this.statsText.length ( );
		int widest = 0;
		int lines = 0;
		if ( g != null ) {
			final int x = ( this.w - this.statsWidth ) >> 1;
			y = ( this.barY - this.statsHeight ) >> 1;
			this.drawFrame ( g, x, y, this.statsWidth, this.statsHeight, 0xe07000, 0xa05000 );
			y += 6;
		}
		for ( ; i < length; i++ ) {
			final char c = this.statsText.charAt ( i );
			if ( c == '#' || i == length - 1 ) {
				if ( c != '#' ) {
					i++;
				}
				final int lineLength = i - lineStart;
				if ( lineLength > widest ) {
					widest = lineLength;
				}
				if ( g != null ) {
					int x = ( this.w - lineLength * 6 ) >> 1;
					for ( int j = lineStart; j < i; j++ ) {
						this.drawChar ( g, x, y, this.statsText.charAt ( j ) );
						x += 6;
					}
					y += 10;
				}
				lineStart = i + 1;
				lines++;
			}
		}
		if ( g == null ) {
			this.statsWidth = widest * 6 + 16;
			this.statsHeight = lines * 10 + 10;
		}
	}

	private final void drawFrame ( final Graphics g, final int x, final int y,
			final int width, final int height, final int fillColor, final int borderColor ) {
		// Two overlapping fills cut 1-pixel corners; the inner fill and two side lines leave a
		// border of uneven thickness. The clip stays set to the frame.
		g.setClip ( x, y, width, height );
		g.setColor ( borderColor );
		g.fillRect ( x, y + 1, width, height - 2 );
		g.fillRect ( x + 1, y, width - 2, height );
		g.setColor ( fillColor );
		g.fillRect ( x + 3, y + 2, width - 6, height - 4 );
		g.drawLine ( x + 2, y + 3, x + 2, y + height - 4 );
		g.drawLine ( x + width - 3, y + 3, x + width - 3, y + height - 4 );
	}

	private final void drawMessage ( final Graphics g, final String txt, final byte alignment,
			int alignY ) {
		// The box is 6 pixels per character plus 16 wide and 20 high. Alignment 0 centres it above
		// the bar, 1 puts it at y 20, 2 just above the bar, and 3 uses alignY.
		final int width = ( txt.length ( ) * 6 ) + 16;
		final int height = 20;
		final int x = ( this.w - width ) >> 1;
		if ( alignment != 3 ) {
			if ( alignment == 0 ) {
				alignY = ( this.barY - height ) >> 1;
			} else if ( alignment == 1 ) {
				alignY = 20;
			} else {
				alignY = this.barY - height - 5;
			}
		}
		this.drawFrame ( g, x, alignY, width, height, 0xe07000, 0xa05000 );
		this.drawText ( txt, g, this.w >> 1, alignY + 6, true );
	}

	private final int drawText ( final String s, final Graphics g, int x, final int y,
			final boolean centered ) {
		// Glyphs are 5 pixels wide at a 6-pixel pitch, so n characters span (n - 1) * 6 + 5
		// pixels, e.g. 23 for 4. Returns the left edge used.
		final int length = s.length ( );
		final int textWidth = ( ( length - 1 ) * 6 ) + 5;
		if ( centered ) {
			x -= ( textWidth >> 1 );
		}
		final int startX = x;
		for ( int i = 0; i < length; i++ ) {
			this.drawChar ( g, x, y, s.charAt ( i ) );
			x += 6;
		}
		return startX;
	}

	private final void drawNumber ( final Graphics g, final int x, final int y, final int value, final int digits ) {
		// Draws digits right to left, 8 pixels apart, from 7-pixel cells of the number strip, with
		// leading zeros. 7 with two digits shows 07, and larger values keep only their last
		// digits.
		int divisor = 10;
		int unit = 1;
		int dx = x + 8 * ( digits - 1 );
		for ( int i = 0; i < digits; i++ ) {
			g.setClip ( dx, y, 7, 9 );
			g.drawImage ( this.numbersImage, dx - value % divisor / unit * 7, y, Graphics.TOP | Graphics.LEFT );
			dx -= 8;
			unit = divisor;
			divisor *= 10;
		}
	}

	/** Draws one font glyph; accented letters get their accent drawn from a separate strip */
	private final void drawChar ( final Graphics g, final int x, final int y, final char c ) {
		// The font sheet has 18 glyphs of 5 by 7 pixels per row: digits are 0 to 9 and letters 10
		// to 35 (Z is row 1, column 17), then punctuation. Any other character, including space
		// and lowercase, draws nothing, though callers still advance.
		int accent = -1;
		g.setClip ( x, y, 5, 7 );
		int glyph;
		if ( c >= '0' && c <= '9' ) {
			glyph = c - '0';
		} else if ( c >= 'A' && c <= 'Z' ) {
			glyph = 10 + c - 'A';
		} else {
			switch ( c ) {
			case '!':
				glyph = 40;
				break;
			case '\'':
				glyph = 43;
				break;
			case '*':
				glyph = 42;
				break;
			case ',':
				glyph = 37;
				break;
			case '-':
				glyph = 38;
				break;
			case '.':
				glyph = 36;
				break;
			case ':':
				glyph = 39;
				break;
			case '?':
				glyph = 41;
				break;
			case '@':
				glyph = 45;
				break;
			case '\u00a9':
				glyph = 44;
				break;
			case '\u00c0':
				glyph = 46;
				accent = 0;
				break;
			case '\u00c1':
				glyph = 46;
				accent = 4;
				break;
			case '\u00c2':
				glyph = 46;
				accent = 2;
				break;
			case '\u00c3':
				glyph = 46;
				accent = 3;
				break;
			case '\u00c4':
				glyph = 46;
				accent = 1;
				break;
			case '\u00c7':
				glyph = 12;
				accent = 5;
				break;
			case '\u00c8':
				glyph = 47;
				accent = 0;
				break;
			case '\u00c9':
				glyph = 47;
				accent = 4;
				break;
			case '\u00ca':
				glyph = 47;
				accent = 2;
				break;
			case '\u00cb':
				glyph = 47;
				accent = 1;
				break;
			case '\u00cc':
				glyph = 48;
				accent = 0;
				break;
			case '\u00cd':
				glyph = 48;
				accent = 4;
				break;
			case '\u00ce':
				glyph = 48;
				accent = 2;
				break;
			case '\u00cf':
				glyph = 48;
				accent = 1;
				break;
			case '\u00d1':
				glyph = 51;
				accent = 3;
				break;
			case '\u00d2':
				glyph = 49;
				accent = 0;
				break;
			case '\u00d3':
				glyph = 49;
				accent = 4;
				break;
			case '\u00d4':
				glyph = 49;
				accent = 2;
				break;
			case '\u00d5':
				glyph = 49;
				accent = 3;
				break;
			case '\u00d6':
				glyph = 49;
				accent = 1;
				break;
			case '\u00d9':
				glyph = 50;
				accent = 0;
				break;
			case '\u00da':
				glyph = 50;
				accent = 4;
				break;
			case '\u00db':
				glyph = 50;
				accent = 2;
				break;
			case '\u00dc':
				glyph = 50;
				accent = 1;
				break;
			default:
				return;
			}
		}
		final int row = glyph / 18;
		final int col = glyph % 18;
		g.drawImage ( this.fontImage, x - col * 5, y - row * 7, Graphics.TOP | Graphics.LEFT );
		// Accents are 2-pixel strips from x 80 and 85 of the font, drawn just above the glyph;
		// accent 5 goes below it.
		if ( accent != -1 ) {
			g.setClip ( x, y + ( accent != 5 ? -2 : 7 ), 5, 2 );
			final int accentRow = accent / 2;
			final int accentCol = accent % 2;
			g.drawImage ( this.fontImage, x - ( 80 + accentCol * 5 ), y + ( accent != 5 ? -2 : 7 ) - ( 14 + accentRow * 2 ), Graphics.TOP | Graphics.LEFT );
		}
	}

	private final void showText ( final String message, final int top ) {
		// Remembers the state and menu visibility for restoreState, so a menu that opened the text
		// comes back afterwards.
		this.savedMenuVisible = this.menuVisible;
		this.text = message;
		this.textScroll = 0;
		this.textTop = top;
		this.textBottom = 0;
		this.textWidth = this.w;
		this.drawTextBox ( null, 0, 0, true, true );
		this.previousState = this.state;
		this.state = 5;
		this.startTransition ( true, -1 );
	}

	private final boolean updateText ( ) {
		boolean changed = false;
		// Up and down scroll 2 lines. Any soft key or fire closes the box, and the end of the
		// closing transition restores the previous screen.
		if ( this.transitionMode == 0 ) {
			if ( this.keyUp ) {
				this.keyUp = false;
				if ( this.textScroll > 0 ) {
					this.textScroll -= 2;
					if ( this.textScroll < 0 ) {
						this.textScroll = 0;
					}
					changed = true;
				}
			} else if ( this.keyDown ) {
				this.keyDown = false;
				if ( this.textScroll < this.textMaxScroll ) {
					this.textScroll += 2;
					if ( this.textScroll > this.textMaxScroll ) {
						this.textScroll = this.textMaxScroll;
					}
					changed = true;
				}
			} else if ( this.keySoftLeft || this.keySoftRight || this.keyFire ) {
				this.keyFire = false;
				this.keySoftRight = false;
				this.keySoftLeft = false;
				this.startTransition ( false, 0 );
			}
		} else {
			--this.transitionStep;
			if ( this.transitionStep < 0 ) {
				this.transitionStep = 0;
				if ( this.transitionMode == 2 ) {
					this.transitionMode = 0;
					switch ( this.transitionAction ) {
					case 0:
						this.restoreState ( );
						break;
					default:
						break;
					}
				} else {
					this.transitionMode = 0;
				}
			}
			changed = true;
		}
		return changed;
	}

	private final void restoreState ( ) {
		// Returns with a reveal wipe and an opening transition for the restored menu.
		this.state = this.previousState;
		this.menuVisible = this.savedMenuVisible;
		this.startFade ( true );
		this.startTransition ( true, -1 );
	}

	/** Draws the word-wrapped text box, or only measures the text when g is null */
	private final void drawTextBox ( final Graphics g, final int fillColor, final int borderColor,
			final boolean drawBox, final boolean clearScreen ) {
		// With g null it only measures lineCount, visibleLines and textMaxScroll. The frame grows
		// or shrinks with the transition, and text is drawn only when no transition runs.
		int y = 0;
		final int boxHeight = this.barY - this.textTop - this.textBottom;
		if ( g != null && drawBox ) {
			if ( clearScreen ) {
				g.setClip ( 0, 0, this.w, this.h );
				g.setColor ( 0 );
				g.fillRect ( 0, 0, this.w, this.h );
			}
			final int frameWidth = this.textWidth - this.transitionOffset ( this.textWidth );
			final int frameHeight = boxHeight - this.transitionOffset ( boxHeight );
			this.drawFrame ( g, ( this.w - frameWidth ) >> 1, this.textTop + ( ( boxHeight - frameHeight ) >> 1 ), frameWidth, frameHeight, fillColor, borderColor );
		}
		// Characters per line come from the box width, e.g. (176 - 7) / 6 = 28. Lines are 10
		// pixels high, fitted after 15 pixels of padding.
		final int lineChars = ( this.textWidth - 7 ) / 6;
		this.visibleLines = ( boxHeight - ( drawBox ? 15 : 7 ) ) / 10;
		final int lastLine = this.textScroll + this.visibleLines;
		final int length = this.text.length ( );
		int lineLength = 0;
		this.lineCount = 0;
		int currentIndex = 0;
		int lastSpaceIndex = -1;
		if ( g != null ) {
			// When the text is shorter than the box (negative textMaxScroll), it is moved down by
			// half the unused lines.
			y = 5 + this.textTop + ( ( boxHeight - ( drawBox ? 15 : 7 ) - this.visibleLines * 10 ) >> 1 );
			if ( this.textMaxScroll < 0 ) {
				y -= ( this.textMaxScroll * 10 ) >> 1;
			}
		}
		// Wraps after the last space or punctuation within the line, or mid-word when there is
		// none; '#' forces a break. Lines before textScroll are counted but not drawn, and drawing
		// stops after the last visible line.
		for ( ; currentIndex < length; currentIndex++ ) {
			final char c = this.text.charAt ( currentIndex );
			lineLength++;
			if ( c == ' ' || c == '.' || c == ',' || c == '-' || c == ':' || c == ':'
					|| c == '#' ) {
				lastSpaceIndex = currentIndex;
			}
			if ( lineLength >= lineChars || c == '#' || currentIndex >= length - 1 ) {
				if ( lastSpaceIndex == -1 || currentIndex >= length - 1 ) {
					lastSpaceIndex = currentIndex;
				}
				if ( g != null && this.lineCount >= this.textScroll ) {
					if ( this.transitionMode == 0 ) {
						final char last = this.text.charAt ( lastSpaceIndex );
						int x;
						if ( last != ' ' && last != '#' ) {
							x = ( this.w - ( lastSpaceIndex - ( currentIndex - lineLength + 1 ) + 1 ) * 6 ) >> 1;
						} else {
							x = ( this.w - ( lastSpaceIndex - ( currentIndex - lineLength + 1 ) ) * 6 ) >> 1;
						}
						for ( int i = currentIndex - lineLength + 1; i <= lastSpaceIndex; i++ ) {
							this.drawChar ( g, x, y, this.text.charAt ( i ) );
							x += 6;
						}
					}
					y += 10;
				}
				// Characters after the break carry over to the next line, and a space right after
				// the break is skipped.
				lineLength = currentIndex - lastSpaceIndex;
				if ( lastSpaceIndex + 1 < length && this.text.charAt ( lastSpaceIndex + 1 ) == ' ' ) {
					currentIndex++;
				}
				lastSpaceIndex = -1;
				this.lineCount++;
				if ( g != null && this.lineCount >= lastLine ) {
					break;
				}
			}
		}
		if ( g != null ) {
			if ( drawBox && this.transitionMode == 0 ) {
				if ( this.textScroll > 0 ) {
					this.drawRegion ( g, this.arrowsImage, 0, 0, 9, 5, ( this.w >> 1 ) - 9 + 1,
							this.textTop + boxHeight - 5 - 4 );
				}
				if ( this.textScroll < this.textMaxScroll ) {
					this.drawRegion ( g, this.arrowsImage, 0, 5, 9, 5, ( this.w >> 1 ) - 1,
							this.textTop + boxHeight - 5 - 4 );
				}
			}
		} else {
			if ( lineLength > 0 ) {
				this.lineCount++;
			}
			this.textMaxScroll = this.lineCount - this.visibleLines;
		}
	}

	private final void startFade ( final boolean opening ) {
		// Both kinds of wipe restart from 0.
		this.fadeValue = 0;
		this.fadeMode = (byte) ( opening ? 1 : 2 );
	}

	private final void showLevelResult ( ) {
		// Coins are banked into the score. Each value is padded to a column two wider than string
		// 36, the separator between collected and total coins, so the values line up. Time is
		// mm:ss with leading zeros, e.g. 67 seconds gives 01:07.
		this.score += this.coinsCollected;
		if ( this.soundOn == 1 ) {
			this.playMusic ( "/cleared.mid", 3, false );
		}
		this.messageTime = 0;
		this.startFade ( false );
		this.setSoftKeyHint ( false );
		final int column = 2 + this.strings[ 36 ].length ( );
		final int seconds = (int) this.elapsedTime / 1000;
		final int minutes = seconds / 60;
		final int rest = seconds - minutes * 60;
		final StringBuffer buffer = new StringBuffer ( 100 );
		buffer.append ( this.strings[ 31 ] );
		buffer.append ( "##" );
		buffer.append ( this.strings[ 32 ] );
		final int timeStart = buffer.length ( );
		if ( minutes <= 9 ) {
			buffer.append ( '0' );
		}
		buffer.append ( minutes );
		buffer.append ( ':' );
		if ( rest <= 9 ) {
			buffer.append ( '0' );
		}
		buffer.append ( rest );
		this.pad ( buffer, "", column - ( buffer.length ( ) - timeStart ), ' ', false );
		buffer.append ( "#" );
		buffer.append ( this.strings[ 33 ] );
		this.pad ( buffer, String.valueOf ( this.turns ), column, ' ', false );
		buffer.append ( "#" );
		buffer.append ( this.strings[ 34 ] );
		final int coinsStart = buffer.length ( );
		buffer.append ( this.coinsCollected );
		buffer.append ( this.strings[ 36 ] );
		buffer.append ( this.coinsTotal );
		this.pad ( buffer, "", column - ( buffer.length ( ) - coinsStart ), ' ', false );
		buffer.append ( "#" );
		buffer.append ( this.strings[ 35 ] );
		this.pad ( buffer, String.valueOf ( this.score ), column, ' ', false );
		this.statsText = buffer.toString ( );
		this.drawStats ( null );
		this.state = 7;
	}

	private final void pad ( final StringBuffer buffer, final String s, final int width, final char c, final boolean alignRight ) {
		// Appends s, then fill characters up to width, or the reverse when right-aligned. A width
		// not above the length of s adds no fill.
		final int length = s.length ( );
		if ( !alignRight ) {
			buffer.append ( s );
		}
		for ( int i = length; i < width; i++ ) {
			buffer.append ( c );
		}
		if ( alignRight ) {
			buffer.append ( s );
		}
	}

	private final boolean updateResult ( ) {
		// Fire or the left soft key continues, and progress becomes the next level. Passing the
		// last level (10, or 5 for worlds 5 and 6) marks the world finished and opens the next of
		// worlds 1 to 4 if it is locked. After levels 5 and 10, with at least 3 points, the shop
		// offer appears.
		if ( !this.keySoftLeft && !this.keyFire ) {
			return false;
		}
		this.keyFire = false;
		this.keySoftRight = false;
		this.keySoftLeft = false;
		this.level++;
		this.progress[ this.world ] = (byte) this.level;
		if ( this.level > ( this.world < 5 ? 10 : 5 ) ) {
			this.unlocked[ this.world ] = true;
			this.world++;
			if ( this.world < 5 && this.progress[ this.world ] < 0 ) {
				this.progress[ this.world ] = 0;
			}
			this.world--;
		}
		this.saveProgress ( );
		if ( ( this.level - 1 ) % 5 == 0 && this.score >= 3 ) {
			this.showScreen ( (byte) 3 );
		} else {
			this.nextLevel ( );
		}
		return true;
	}

	private final void nextLevel ( ) {
		// Past the last level, the world's end picture is shown with its slot blinking.
		if ( this.level > ( this.world < 5 ? 10 : 5 ) ) {
			this.showEnd ( 0, this.world );
		} else {
			this.showLoadingScreen ( );
			this.startLevel ( );
			this.state = 1;
			this.setSoftKeyHint ( true );
		}
	}

	private final void showEnd ( final int mode, final int highlight ) {
		// The picture is drawn into the map buffer image, which state 8 paints. 68 ticks give 17
		// blink toggles, one every 4 updates, ending with the slot shown.
		this.setSoftKeyHint ( false );
		this.endMode = mode;
		this.endHighlight = highlight;
		this.endTicks = 68;
		this.endBlink = false;
		this.showLoadingScreen ( );
		if ( this.soundOn == 1 ) {
			this.playMusic ( "/end.mid", 3, true );
		}
		this.logoImage = this.loadImageOnce ( this.logoImage, "/end.png" );
		this.drawEndPicture ( this.bufferGraphics );
		this.keyPressed = false;
		this.state = 8;
	}

	/** Draws the end picture with its locked pieces covered */
	private final void drawEndPicture ( final Graphics g ) {
		// Three by three pieces, each (w + 2) / 3 pixels, e.g. 59 for a 176-pixel screen. Locked
		// pieces are covered with black rounded rectangles, and their edges get corner pieces.
		g.setColor ( 0 );
		g.setClip ( 0, 0, this.w, this.h );
		g.fillRect ( 0, 0, this.w, this.h );
		g.drawImage ( this.logoImage, this.w >> 1, this.h >> 1, Graphics.HCENTER | Graphics.VCENTER );
		final int cellWidth = ( this.w + 2 ) / 3;
		final int cellHeight = ( this.h + 2 ) / 3;
		for ( int row = 0; row < 3; row++ ) {
			for ( int col = 0; col < 3; col++ ) {
				if ( !this.isPictureUnlocked ( this.pictureSlots[ row * 3 + col ] ) ) {
					g.fillRoundRect ( col * cellWidth, row * cellHeight, cellWidth, cellHeight, 8, 8 );
				}
				this.drawCorner ( g, cellWidth, cellHeight, col, row, -1, -1 );
				this.drawCorner ( g, cellWidth, cellHeight, col, row, 1, -1 );
				this.drawCorner ( g, cellWidth, cellHeight, col, row, 1, 1 );
				this.drawCorner ( g, cellWidth, cellHeight, col, row, -1, 1 );
				g.setClip ( 0, 0, this.w, this.h );
			}
		}
		if ( this.endMode == 0 ) {
			this.drawText ( this.strings[ 41 ], this.bufferGraphics, this.w >> 1, 10, true );
		}
	}

	private final boolean isPictureUnlocked ( final int slot ) {
		// While endBlink is false, the highlighted slot is treated as locked, which makes it
		// blink.
		if ( !this.endBlink && slot == this.endHighlight ) {
			return false;
		}
		// A non-negative slot follows the world's finished flag; slot -n needs n bought pictures.
		if ( slot >= 0 ) {
			return this.unlocked[ slot ];
		}
		return this.picturesBought >= -slot;
	}

	private final void drawCorner ( final Graphics g, final int gridWidth, final int gridHeight,
			final int col, final int row, final int dx, final int dy ) {
		// Corner pieces from x 43 or 47 of the misc strip round the screen corners and the
		// boundaries between shown and covered pieces. An unlocked piece gets one where both
		// neighbours toward that corner are covered or off the grid; a covered piece gets one
		// where either is.
		boolean draw = false;
		boolean outsideX = false;
		boolean outsideY = false;
		if ( col + dx < 0 || col + dx >= 3 ) {
			outsideX = true;
		}
		if ( row + dy < 0 || row + dy >= 3 ) {
			outsideY = true;
		}
		if ( outsideX && outsideY ) {
			draw = true;
		} else if ( this.isPictureUnlocked ( this.pictureSlots[ row * 3 + col ] ) ) {
			if ( ( outsideY || !this.isPictureUnlocked ( this.pictureSlots[ ( row + dy ) * 3 + col ] ) )
					&& ( outsideX || !this.isPictureUnlocked ( this.pictureSlots[ row * 3 + col + dx ] ) ) ) {
				draw = true;
			}
		} else if ( outsideY || !this.isPictureUnlocked ( this.pictureSlots[ ( row + dy ) * 3 + col ] )
				|| outsideX || !this.isPictureUnlocked ( this.pictureSlots[ row * 3 + col + dx ] ) ) {
			draw = true;
		}
		int x = col;
		int y = row;
		int srcX = gridWidth;
		int srcY = gridHeight;
		if ( draw ) {
			if ( dx == -1 ) {
				x = col * gridWidth;
				srcX = 43;
				if ( dy == -1 ) {
					y = row * gridHeight;
					srcY = 0;
				} else {
					y = row * gridHeight + gridHeight - 4;
					srcY = 4;
				}
			} else {
				x = col * gridWidth + gridWidth - 4;
				srcX = 47;
				if ( dy == -1 ) {
					y = row * gridHeight;
					srcY = 0;
				} else {
					y = row * gridHeight + gridHeight - 4;
					srcY = 4;
				}
			}
		}
		g.setClip ( x, y, 4, 4 );
		g.drawImage ( this.miscImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT );
	}

	private final boolean updateEnd ( ) {
		// Blinks until endTicks runs out. Any key leaves: after a bought picture, play returns to
		// the shop with the buffer rebuilt; otherwise to the title.
		boolean changed = false;
		if ( this.endTicks > 0 ) {
			this.endTicks--;
			if ( this.endTicks % 4 == 0 ) {
				this.endBlink = !this.endBlink;
				this.drawEndPicture ( this.bufferGraphics );
				changed = true;
			}
		}
		if ( this.keyPressed ) {
			this.keyFire = false;
			this.keySoftRight = false;
			this.keySoftLeft = false;
			this.logoImage = null;
			if ( this.endMode != 2 ) {
				this.startTitle ( );
			} else {
				this.clearMapBuffer ( );
				this.redrawBuffer ( this.camX, this.camY );
				this.setSoftKeyHint ( true );
				this.state = 1;
			}
			changed = true;
		}
		return changed;
	}

	private final void showHelp ( ) {
		// The 28-pixel top margin leaves room for the icon bar, and state 9 replaces the state 5
		// set by showText.
		this.showText ( this.strings[ this.helpTexts[ this.helpPage ] ], 28 );
		this.state = 9;
	}

	private final boolean updateHelp ( ) {
		// Left and right wrap through the pages and remeasure the text. updateText then handles
		// scrolling and closing, and | makes it run even when the page changed.
		boolean changed = false;
		if ( this.keyRight ) {
			this.keyRight = false;
			this.helpPage++;
			if ( this.helpPage >= this.helpTexts.length ) {
				this.helpPage = 0;
			}
			this.textScroll = 0;
			this.text = this.strings[ this.helpTexts[ this.helpPage ] ];
			this.textWidth = this.w;
			this.drawTextBox ( null, 0, 0, true, true );
			changed = true;
		} else if ( this.keyLeft ) {
			this.keyLeft = false;
			this.helpPage--;
			if ( this.helpPage < 0 ) {
				this.helpPage = (byte) ( this.helpTexts.length - 1 );
			}
			this.textScroll = 0;
			this.text = this.strings[ this.helpTexts[ this.helpPage ] ];
			this.textWidth = this.w;
			this.drawTextBox ( null, 0, 0, true, true );
			changed = true;
		}
		return changed | this.updateText ( );
	}

	private final void drawHelp ( final Graphics g ) {
		// Icon bar 26 pixels high: icons are 16 pixels wide, 20 apart, and centred, e.g. four
		// icons start at (w - 76) / 2.
		this.drawTextBox ( g, 0xe07000, 0xa05000, true, true );
		final int barHeight = 26;
		final int width = this.w - this.transitionOffset ( this.w );
		final int height = barHeight - this.transitionOffset ( barHeight );
		this.drawFrame ( g, ( this.w - width ) >> 1, ( barHeight - height ) >> 1, width, height, 0xe07000, 0xa05000 );
		if ( this.transitionMode == 0 ) {
			if ( this.helpIcons[ this.helpPage ].length == 0 ) {
				String hint;
				if ( this.helpPage == 0 ) {
					hint = this.strings[ 37 ];
				} else {
					hint = this.strings[ 38 ];
				}
				this.drawText ( hint, g, this.w >> 1, 9, true );
			} else {
				final int count = this.helpIcons[ this.helpPage ].length;
				int tx = ( this.w - count * 20 + 4 ) >> 1;
				final int ty = ( barHeight - 16 ) >> 1;
				for ( int i = 0; i < count; i++ ) {
					final byte cellId = this.helpIcons[ this.helpPage ][ i ];
					g.setClip ( tx, ty, 16, 16 );
					final int row = cellId >> 3;
					this.drawRegion ( g, this.tilesImage, ( cellId - ( row << 3 ) ) << 4, row << 4, 16, 16, tx, ty );
					tx += 20;
				}
			}
			this.drawRegion ( g, this.arrowsImage, 9, 0, 5, 9, 5, ( barHeight - 9 ) >> 1 );
			this.drawRegion ( g, this.arrowsImage, 14, 0, 5, 9, this.w - 5 - 5, ( barHeight - 9 ) >> 1 );
		}
		this.drawSoftKeys ( g, null, this.strings[ 23 ] );
	}

	private final void drawSoftKeys ( final Graphics g, final String left, final String right ) {
		// During transitions the bar slides down out of view by up to 11 pixels. The right label
		// is right-aligned 2 pixels from the edge.
		final int offset = this.transitionOffset ( 11 );
		g.setClip ( 0, 0, this.w, this.h );
		g.setColor ( 0xe07000 );
		g.fillRect ( 0, this.barY + 2 + offset, this.w, 11 );
		if ( left != null ) {
			this.drawText ( left, g, 2, this.barY + 2 + 2 + offset, false );
		}
		if ( right != null ) {
			this.drawText ( right, g, this.w - ( ( ( right.length ( ) - 1 ) * 6 ) + 5 ) - 2, this.barY + 2 + 2 + offset, false );
		}
	}

	private final void showScreen ( final byte id ) {
		// Shows one of five fixed texts in state 10. The text is measured now, so the scroll
		// limits are known.
		this.screenId = id;
		this.textScroll = 0;
		this.textTop = 0;
		this.textBottom = 0;
		this.textWidth = this.w;
		this.menuVisible = false;
		switch ( this.screenId ) {
		case 0:
			this.text = this.strings[ 43 ];
			break;
		case 1:
			this.text = this.strings[ 44 ];
			break;
		case 2:
			this.text = this.strings[ 64 ];
			break;
		case 3:
			this.text = this.strings[ 45 ];
			break;
		case 4:
			this.text = this.strings[ 46 ];
			break;
		default:
			break;
		}
		this.state = 10;
		this.drawTextBox ( null, 0, 0, true, true );
		this.startTransition ( true, -1 );
	}

	private final boolean updateScreen ( ) {
		// The left soft key accepts and the right declines; screen 2 has no right key.
		if ( this.transitionMode == 0 ) {
			if ( this.keySoftLeft ) {
				this.keySoftLeft = false;
				this.startTransition ( false, 0 );
				return true;
			}
			if ( this.keySoftRight ) {
				this.keySoftRight = false;
				if ( this.screenId == 2 ) {
					return false;
				}
				this.startTransition ( false, 1 );
				return true;
			}
			if ( this.keyUp ) {
				this.keyUp = false;
				if ( this.textScroll > 0 ) {
					this.textScroll -= 2;
					if ( this.textScroll < 0 ) {
						this.textScroll = 0;
					}
					return true;
				}
			} else if ( this.keyDown ) {
				this.keyDown = false;
				if ( this.textScroll < this.textMaxScroll ) {
					this.textScroll += 2;
					if ( this.textScroll > this.textMaxScroll ) {
						this.textScroll = this.textMaxScroll;
					}
					return true;
				}
			}
			return false;
		}
		--this.transitionStep;
		if ( this.transitionStep < 0 ) {
			this.transitionStep = 0;
			if ( this.transitionMode == 2 ) {
				this.transitionMode = 0;
				switch ( this.transitionAction ) {
				case 0:
					this.closeScreen ( true );
					break;
				case 1:
					this.closeScreen ( false );
					break;
				default:
					break;
				}
			} else {
				this.transitionMode = 0;
			}
		}
		return true;
	}

	private final void closeScreen ( final boolean accepted ) {
		// Screen 0 goes to the title when accepted, otherwise back to play with the pause menu.
		// Screen 1 sets state 3, which ends the program, or returns to the title menu. Screen 2
		// returns to the title menu. Screen 3 saves where to resume and enters shop level 2, or
		// goes on to the next level. Screen 4 sets sound from the answer, then shows the title.
		switch ( this.screenId ) {
		case 0:
			if ( accepted ) {
				this.startTitle ( );
				break;
			}
			this.state = 1;
			this.menuVisible = true;
			this.startFade ( true );
			this.startTransition ( true, -1 );
			break;
		case 1:
			if ( accepted ) {
				this.state = 3;
				this.menuVisible = false;
				break;
			}
			this.state = 4;
			this.menuVisible = true;
			this.startFade ( true );
			this.startTransition ( true, -1 );
			break;
		case 2:
			this.state = 4;
			this.menuVisible = true;
			this.startFade ( true );
			this.startTransition ( true, -1 );
			break;
		case 3:
			if ( accepted ) {
				this.savedLevel = this.level;
				this.savedWorld = this.world;
				this.wheelUsed = false;
				this.wheelPaid = false;
				this.showLoadingScreen ( );
				if ( this.soundOn == 1 ) {
					this.stopMusic ( );
				}
				this.world = 99;
				this.level = 2;
				this.restartWorld ( );
				this.setSoftKeyHint ( true );
				this.state = 1;
				break;
			}
			this.nextLevel ( );
			break;
		case 4:
			this.soundOn = (byte) ( accepted ? 1 : 0 );
			this.startTitle ( );
			break;
		default:
			break;
		}
	}
}
