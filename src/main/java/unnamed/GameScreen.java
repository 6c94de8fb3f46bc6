/*
 * Runs two games on one fixed 128 by 160 canvas: a scrolling platformer built from a tile map and
 * the file level.bin, and a 5 by 4 chain-reaction board game against a computer player, chosen by
 * startMode. The canvas calls init once, then start, update and renderGame. start builds either
 * game, update advances the logic in ticks of at least 20 ms, and renderGame draws the result. A
 * single integer, screenState, drives both update and drawing: values 21 to 25 belong to the board
 * game, 10 and 11 are slide transitions, 20 and 12 are scene and closing screens, 3 is losing, and
 * 0, 4, 5, 6 and 7 are play phases. stop writes the platformer state to record 1 of the record
 * store "MIKI" before it frees the level data. resume or startGame reads it back through
 * loadSettings and loadSavedGame.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The player position is kept in 1/16-pixel units, so a shift right by 4 gives pixels. Camera,
 * segment, enemy and marker coordinates are whole pixels.
 */
public class GameScreen extends TimedCanvas {
	/**
	 * Set by loadSettings when the stored record begins with true. startGame consumes it to
	 * restore the saved platformer after loadLevel.
	 */
	private boolean hasSavedGame;
	private boolean gameOver = false;
	private boolean gameRunning;


	private TileLayer tileMap;
	private TileCollider playerPhysics;
	Image damageImage;
	int itemCellWidth;
	int itemCellHeight;
	Image itemsImage;
	Image lordImage;

	Image playerImage;

	private Image numbersImage;
	private Image timeImage;
    private Image tilesImage;
    private Image skyImage;
    private Image cloudsImage;
	private int tileWidth;

	private int tileHeight;
	private byte levelType;
	private byte levelIndex;
	private byte transitionType;
	/**
	 * Milliseconds gathered since the last logic tick. Setting it to 40 makes the very next update
	 * run a tick, because the gate is 20.
	 */
	private int frameAccumulator;

	int playerWidth;
	int playerHeight;
	/**
	 * Half-width of the foot band used to land on moving segments. With a 16-pixel player this is
	 * 3*16/7 = 6 pixels.
	 */
	private int playerCollisionSpan;
	/**
	 * Both hold 1/16-pixel units. playerY is the foot line, because the sprite is drawn
	 * bottom-aligned at it.
	 */
	private int playerX;
	private int playerY;
	/**
	 * Main-area position saved by setState on entering a checkpoint area, and restored by
	 * setState(0). The value -1 means no saved position.
	 */
	private int savedX = -1;
	private int savedY = -1;
	/**
	 * Read from level.bin and multiplied by scale, which gives 1/16-pixel units. File coordinates
	 * count 8 units per tile: 8*28 = 224 sixteenths = 14 pixels.
	 */
	private short spawnX, spawnY;
	private short bossStartX, bossStartY;

	/**
	 * Start positions for the checkpoint areas. setState uses index levelId - 2.
	 */
	private short[] checkpointX;
	private short[] checkpointY;
	/**
	 * Vertical step per tick for each of the 14 ticks of a jump: rising steps first, falling steps
	 * after. init rescales it, so 67 becomes 67*28>>4 = 117 sixteenths of a pixel.
	 */
	private int[] jumpArc = { 67, 64, 58, 48, 36, 23, 7, -7, -23, -36, -48, -58, -64, -67, };
	private int jumpStep;
	/**
	 * Column of the player sprite strip. Frames 0 and 1 face left and 2 and 3 face right; walking
	 * alternates the pair every 3 ticks.
	 */
	private int facingFrame;
	private int airSpeed;
	private int walkSpeed;
	private int fallSpeed;
	private Random random;
	private int elapsedTime;
	/**
	 * Selects the branch in update, renderGame and onKeyDown. The value -1 means nothing is loaded
	 * and only black is drawn.
	 */
	private int screenState;
	private int previousState;
	/**
	 * 0 idle, 1 and 2 walking left and right, 3 to 5 jumping left, straight up and right, 6
	 * falling.
	 */
	private int moveState;
	private int collectedCount;
	/**
	 * The value read from level.bin is replaced by buildSegments, which counts the item tiles (6)
	 * in the map.
	 */
	private short totalItems = 55;
	private Image frameBuffer;
	/**
	 * Time left in the final stage. setState(1) sets it to 65000, and the first 5000 ms above
	 * 60000 are spent on a camera pan.
	 */
	private int countdownMs;
	private int lives;
	/**
	 * Direction from the last key press. The magnitude is not used, only the sign; any key release
	 * clears both axes.
	 */
	private int inputX;
	private int inputY;
	/**
	 * With visibleSegmentCount, marks the window of segments near the camera. It relies on
	 * segments being ordered by row, as buildSegments creates them.
	 */
	private int segmentStart;
	/**
	 * Per segment: [0] base x in pixels, [1] top y in pixels, [2] length in tiles, [3] flags. In
	 * the flags, bit 0 hides the segment, bits 1 and 2 give the motion direction, bits 3 to 5 the
	 * range in tiles, and bits 6 and 7 the speed minus one.
	 */
	private short[][] segments;
	/**
	 * Current x of each segment after animateSegments. Drawing and collision use it instead of
	 * segments[i][0].
	 */
	private short[] segmentX;
	private int visibleSegmentCount;
	/**
	 * Index of the segment the player rides, or -1. While it is set, the player is carried by that
	 * segment's motion.
	 */
	private int standingOn;
	private int frameCounter;
	/**
	 * x,y pairs for three enemy slots in pixels, with y at the sprite bottom. Slot i uses indices
	 * 2i and 2i+1.
	 */
	private short[] enemyPositions;
	private int enemySlot;
	private byte[] enemyDirections;
	/**
	 * -1 inactive, 0 falling, 1 walking along a surface.
	 */
	private byte[] enemyStates;
	/**
	 * Per enemy slot, where a hit effect is drawn. An x of -1 means none; hitEffectTimes keeps the
	 * tick the effect began.
	 */
	private short[] hitEffectPositions;
	private int[] hitEffectTimes;
	private int collectedTileCount;
	/**
	 * Tile indices of cages opened outside the final stage, at most 11. They are replayed after a
	 * load, and their count sets how many secret spots setState(1) fills.
	 */
	private int[] collectedTiles;
	/**
	 * Tile indices of collected items in pickup order. loadSavedGame uses them to clear those
	 * tiles again.
	 */
	private int collectedItems[];
	private short[] secretSpots;
	/**
	 * Tile indices of the cages in the final stage. Their count is the number that must be opened
	 * to finish.
	 */
	private short[] exitPositions;
	private int exitsReached;
	private int playerDrawOffsetX;
	private int playerDrawOffsetY;
	/**
	 * Pixel position of the freed-cage sprite, which drifts right 1 pixel per tick until it passes
	 * the map width. The value -1 means hidden.
	 */
	private int markerX;
	private int markerY;
	/**
	 * Segment whose landing starts the entry door phase at stage 0.
	 */
	private short entryBlockIndex;
	/**
	 * Up to three segment indices packed as 10-bit fields, with the last one read in the low bits.
	 * For example, 5, 7, 9 give (5<<20)|(7<<10)|9, and the door phase reveals 9, then 7, then 5;
	 * an index of 0 is skipped.
	 */
	private int entryCode;
	private short exitBlockIndex;
	private int exitCode;
	/**
	 * 0 before the entry door, 1 during its phase, 2 after it (enemies then fall every 35 ticks),
	 * 3 during the exit phase, 4 after it.
	 */
	private int stage;
	/**
	 * A door phase's time is animCounter - phaseStartFrame, counted in ticks from the phase start.
	 */
	private int phaseStartFrame;
	/**
	 * Where the door character is drawn. Setting doorY to 0 and back makes it blink during phases.
	 */
	private short doorX, doorY;
	private short entryX, entryY;
	private short exitX, exitY;
	private short bossDoorX, bossDoorY;
	private byte doorFrame;
    /**
     * Row limits of the map areas: the main area ends at mapStartRow, and the final stage runs
     * from mapStartRow to mapEndRow.
     */
    private short mapStartRow;
	private short mapEndRow;
	/**
	 * Row limits of the checkpoint areas below mapEndRow. Area k spans from boundary k-1 (or
	 * mapEndRow for k = 0) to boundary k.
	 */
	private short[] checkpointBoundaries;
	/**
	 * Cell of tile 8 in the map. Picking up tile 7 draws the 2 by 2 door of tiles 16 to 19 with
	 * its top-left corner here.
	 */
	private short bonusCellX;
	private short bonusCellY;
	/**
	 * 16 * 14 / 8 = 28. Multiplying file units by it gives 1/16 pixels; multiplying and then
	 * dividing by 16 gives pixels.
	 */
	int scaleX;
	int scaleY;	
	private boolean portalEntryPending;
	/**
	 * Tile index of the portal under the player, 0xFFFF for the bonus door, or -1 for none. It is
	 * rebuilt every tick in updatePlayer.
	 */
	private int touchedPortal;
	/**
	 * Reset to 2000 on any tick that starts with no portal touched, and reduced by each tick's
	 * time. The portal banner therefore shows for 2 seconds after contact.
	 */
	private int portalTimer;
	private short[] portalPositions;
	private int animCounter;
	/**
	 * Values passed to the collider, indexed by tile id.
	 */
	private byte[] tileSolidity = { 0, 0, 22, 22, 22, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, };
	boolean jumping;
	/**
	 * Triples of (column, row, last animation frame) for items and portals, in row order. A frame
	 * of -1 makes the first animation pass always write the tile.
	 */
	private short[] markerCells;
	/**
	 * Offset into markerCells, always a multiple of 3, of the first triple near the camera top.
	 */
	private int segmentScanIndex;
	private boolean bonusTriggered;
	private boolean scrollingX;
	private boolean scrollingY;
	private int scrollMarginX;
	private int scrollMarginY;
	private int cameraMarginX;
	private int cameraMarginY;
	private int cameraY;
	private int cameraX;
	private int maxCameraX;
	private int minCameraY;
	private int maxCameraY;
	private int cameraStepX;
	private int cameraStepY;

	/**
	 * 5 columns by 4 rows. A cell index is col + row * 5.
	 */
	private final int boardSize = 20;

	private ScenePlayer scenePlayer;
	private boolean dialogDismissed;
	/**
	 * cheatCode is the key sequence checked in onKeyDown. keyHistory is a ring buffer of the same
	 * length holding the newest keys.
	 */
	private int[] cheatCode;
	private int[] keyHistory;
	private int keyHistoryIndex;
	private int alertTimer;
	private Alert alertBox;
	/**
	 * Set on each logic tick; renderGame clears it and draws only when it is set.
	 */
	private boolean repaintNeeded = false;
	private int startMode;
	/**
	 * Strips 5 pixels wide and 160 high, built in initBoard. They are drawn as the two score bars.
	 */
	private Image leftEdgeImage;
	private Image rightEdgeImage;
	private Image gridImage;
	private Image cursorImage;
	private Image markImage;
	/**
	 * Per cell, bits 0 to 2 count marks and bit 3 (8) marks ownership by player 1. A cell with bit
	 * 3 clear belongs to player 0.
	 */
	private byte[] boardCells;
	/**
	 * Ring queue of cell indices waiting to receive spilled marks. It holds 40 entries; queueHead
	 * is read and queueTail is written.
	 */
	private byte[] pendingCells;
	private int queueTail;
	private int queueHead;
	/**
	 * Cell chosen by fire in state 22. It stays -1 until the next updateBoardGame tick consumes
	 * it.
	 */
	private int pickedCol;
	private int pickedRow;
	private int cursorCol;
	private int cursorRow;
	private boolean boardReady;
	private int moveAnimFrame;
	private int moveStartFrame;
	/**
	 * Cell index whose spill is being animated in state 23.
	 */
	private int pendingMove;
	private final int moveLimit = 10;
	private boolean cursorMoveValid;
	private int playerScore;
	private int opponentScore;
	/**
	 * Scratch board used by chooseHintMove to simulate moves.
	 */
	private byte[] boardCopy;
	/**
	 * The 14 border cells as col,row pairs: the four corners first, then top and bottom cells,
	 * then left and right cells.
	 */
	private int[] safeSpots;
	/**
	 * y of each score bar and the value it moves toward. Smaller y means a taller bar.
	 */
	private int leftPanelY;
	private int leftPanelTarget;
	private int rightPanelY;
	private int rightPanelTarget;
	/**
	 * 0 while playing, 1 when player 1 has no marks left, 2 when player 0 has none.
	 */
	private int roundOver;
	/**
	 * Cell picked by chooseHintMove for player 1.
	 */
	private int hintCol;
	private int hintRow;
	/**
	 * 0 is the human player, who uses the cursor; 1 is the computer, which plays in states 24 and
	 * 25.
	 */
	private int currentPlayer = 0;

	/**
	 * True after this class shows an Alert, so the hideNotify it causes does not open the menu.
	 */
	boolean alertShown = false;

	public GameScreen() {

		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Loads the shared images and converts the jump arc and speeds to the 14-pixel tile size.
	 * scaleX and scaleY must be set before those conversions. loadSettings runs last to learn
	 * whether a saved game exists.
	 */
	public void init() throws Exception {
		super.init();
		screenState = -1;
		cheatCode = new int[15];
		cheatCode[0] = Canvas.KEY_NUM7;
		cheatCode[1] = Canvas.KEY_NUM7;
		cheatCode[2] = Canvas.KEY_NUM7;
		cheatCode[3] = Canvas.KEY_NUM7;
		cheatCode[4] = Canvas.KEY_NUM3;
		cheatCode[5] = Canvas.KEY_NUM3;
		cheatCode[6] = Canvas.KEY_NUM2;
		cheatCode[7] = Canvas.KEY_NUM2;
		cheatCode[8] = Canvas.KEY_NUM2;
		cheatCode[9] = Canvas.KEY_NUM7;
		cheatCode[10] = Canvas.KEY_NUM7;
		cheatCode[11] = Canvas.KEY_NUM7;
		cheatCode[12] = Canvas.KEY_NUM3;
		cheatCode[13] = Canvas.KEY_NUM3;
		cheatCode[14] = Canvas.KEY_NUM8;
		keyHistory = new int[cheatCode.length];
		keyHistoryIndex = 0;

		// Off-screen copy of the world that the slide transitions move across the screen.
		frameBuffer = Image.createImage(128, 160);

		tilesImage = Image.createImage("/tiles.png");
		tileWidth = 14;
		tileHeight = 14;
		skyImage = Image.createImage("/sky.png");
		cloudsImage = Image.createImage("/clouds.png");
		playerWidth = 16;

		numbersImage = Image.createImage("/numbers.png");
		timeImage = Image.createImage("/time.png");


		playerCollisionSpan = 3 * playerWidth / 7;

		enemyPositions = new short[6];
		enemyDirections = new byte[3];

		enemyStates = new byte[3];
		hitEffectPositions = new short[6];
		hitEffectTimes = new int[3];

		tileMap = new TileLayer();
		playerPhysics = new TileCollider();

		// 16 * 14 / 8 = 28 for both axes.
		scaleX = playerWidth * tileWidth / 8;
		scaleY = playerWidth * tileHeight / 8;
		// jump heights are given for a 16-pixel scale and are scaled to the tile size
		for (int i = 0; i < this.jumpArc.length; i++) {
			jumpArc[i] = jumpArc[i] * scaleY >> 4;
		}

		// Speeds are in 1/16 pixel per tick: airSpeed = 28*90/100 = 25, walkSpeed = 50
		// and fallSpeed = 56.
		airSpeed = 1 * scaleX * 90 / 100;
		// walkSpeed is 2*28*90/100 = 50 and fallSpeed is 2*28 = 56, in 1/16 pixel per tick.
		walkSpeed = 2 * scaleX * 90 / 100;
		fallSpeed = 2 * scaleY;

		// Camera catch-up step in pixels per tick.
		cameraStepX = 1;
		cameraStepY = 2;

		scenePlayer = new ScenePlayer(midlet, this);
		scenePlayer.width = 128;
		scenePlayer.height = 160;
		scenePlayer.reserved = tileHeight;
		
		loadSettings();

	}

	public int getCollectedCount() {
		return collectedCount;
	}

	/**
	 * In scene state 20 the only input is fire or 5 to dismiss. In closing state 12, the first
	 * press jumps the timer to 3000 ms and the next ends the game. All other input goes to the key
	 * sequence check, the board handler and the direction fields.
	 */
	@Override
	public void onKeyDown(final int keyCode, final int gameAction) {
		if (screenState == 20) {
			if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
				dialogDismissed = true;
			}
			return;
		} else if (screenState == 12) {
			if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
				if (elapsedTime < 3000) {
					elapsedTime = 3000;
				} else {
					gameRunning = false;
					gameOver = true;
				}
				return;
			}
		}
		// The key is stored before the index advances, so the comparison below starts at the
		// newest key.
		keyHistory[keyHistoryIndex] = keyCode;

		// compare the recent keys with the cheat sequence, newest first
		int pos = keyHistoryIndex, codeIndex = cheatCode.length - 1;
		// Walks backwards through the ring and the sequence together. codeIndex reaches -1 only if
		// the last 15 keys equal the whole sequence in order.
		while (codeIndex >= 0 && keyHistory[pos] == cheatCode[codeIndex])
		{
			pos = (pos + keyHistory.length - 1) % keyHistory.length;
			codeIndex--;
		}
		keyHistoryIndex = ++keyHistoryIndex % keyHistory.length;
		if (codeIndex == -1)
		{
			// Sets the same record flag as collecting every item, saves it, and shows a localized
			// Alert over this canvas.
			recordData[0] = 1;
			alertTimer = 2000;
			saveRecord();
			alertBox = new Alert("");
			alertBox.setString(Localizer.localize(3));
			alertShown = true;
			Display.getDisplay(midlet).setCurrent(alertBox, this);
		}
		if (screenState >= 21 && screenState <= 25) {

			handleBoardInput(keyCode, gameAction);

		}
		// Keys 3 and 1 set both axes, so updatePlayer starts a diagonal jump right or left.
		if (keyCode == Canvas.KEY_NUM3) {
			inputY = -1;
			inputX = 2;
		} else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			inputX = 2;
		} else if (keyCode == Canvas.KEY_NUM1) {
			inputY = -1;
			inputX = -2;
		} else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			inputX = -2;
		} else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			inputY = -1;
		} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			// Down only has an effect while a portal or door is touched. The entry itself happens
			// in the next updatePlayer tick.
			if (touchedPortal != -1) {
				portalEntryPending = true;
			}
		}
	}

	@Override
	public void onKeyUp(final int keyCode, final int gameAction) {
		// Any key release stops all movement input, even if another direction key is still held.
		inputY = inputX = 0;
	}

	public void setStartMode(final int i) {
		startMode = i;
	}

	/**
	 * A fresh start ignores any stored game, because hasSavedGame is cleared before startGame.
	 */
	public void start() {
		hasSavedGame = false;
		startGame();
		gameRunning = true;
		super.start();
	}

	/**
	 * Mode 1 builds the board game and waits in state 22. Otherwise the level loads, the opening
	 * scene starts in state 20, and a stored game may then overwrite the fresh level.
	 */
	private void startGame() {
		screenState = -1;
		gameOver = false;
		collectedCount = 0;
		if (startMode == 1) {
			initBoard();
			screenState = 22;
		} else {
			loadLevel();
			dialogDismissed = false;
			scenePlayer.load("begin.bin");
			setState(-1);

			if (hasSavedGame) {
				loadSavedGame();
				hasSavedGame = false;
			}

		}
	}

	/**
	 * Resets the level state, loads its images and reads level.bin in a fixed field order. It then
	 * fills the tile map and extracts segments and markers. If reading throws, the error is
	 * printed and the fields read so far stay in place. Then setState(0) places the player and
	 * camera.
	 */
	public void loadLevel() {
		elapsedTime = 0;
		enemySlot = 0;
		touchedPortal = -1;
		portalTimer = 0;
		portalEntryPending = false;
		lives = 3;

		standingOn = -1;


		bonusTriggered = false;
		segmentStart = 0;

		try {
			damageImage = Image.createImage("/damage.png");
			lordImage = Image.createImage("/lord.png");
			playerImage = Image.createImage("/player.png");
			itemsImage = Image.createImage("/items.png");
		} catch (Exception e) {
		}

		// The items image holds five frames side by side.
		itemCellWidth = itemsImage.getWidth() / 5;
		itemCellHeight = itemsImage.getHeight();

		playerHeight = playerImage.getHeight();

		playerDrawOffsetX = (playerImage.getWidth() / 8 - damageImage.getWidth() / 2) / 2;
		playerDrawOffsetY = (playerImage.getHeight() / 8 - damageImage.getHeight() / 2) / 2;

		stage = 0;
		moveState = 0;
		collectedTileCount = 0;
		exitsReached = 0;
		collectedTiles = new int[11];

		countdownMs = 60000;

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/level.bin"));

			// The first byte is the segment count, followed by one flag byte per segment. readByte
			// is signed, so a count above 127 is negative and the allocation throws into the
			// catch.
			byte[] cells = new byte[dis.readByte()];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = dis.readByte();
			}

			entryBlockIndex = dis.readByte();

			int entrySegments = dis.readByte();
			for (int i = 0; i < entrySegments; i++) {
				// Each extra index shifts the earlier ones up by 10 bits. The last index read ends
				// up in the low field that the door phase opens first.
				entryCode <<= 10;
				entryCode |= dis.readByte();
			}
			// Door positions are converted to whole pixels. A file value of 8 gives 8*28/16 = 14,
			// one tile.
			entryX = (short) (dis.readShort() * scaleX / 16);
			entryY = (short) (dis.readShort() * scaleY / 16);

			exitBlockIndex = dis.readByte();
			int exitSegments = dis.readByte();
			for (int i = 0; i < exitSegments; i++) {
				exitCode <<= 10;
				exitCode |= dis.readByte();
			}
			exitX = (short) (dis.readShort() * scaleX / 16);
			exitY = (short) (dis.readShort() * scaleY / 16);

			// Start positions stay in 1/16-pixel units, matching playerX and playerY.
			spawnX = (short) (dis.readShort() * scaleX);
			spawnY = (short) (dis.readShort() * scaleY);
			bossStartX = (short) (dis.readShort() * scaleX);
			bossStartY = (short) (dis.readShort() * scaleY);



			byte checkpointCount = dis.readByte();
			checkpointX = new short[checkpointCount];
			checkpointY = new short[checkpointCount];
			for (int i = 0; i < checkpointCount; i++) {
				checkpointX[i] = (short) (dis.readShort() * scaleX);
				checkpointY[i] = (short) (dis.readShort() * scaleY);
			}
			mapStartRow = dis.readShort();
			mapEndRow = dis.readShort();
			this.checkpointBoundaries = new short[checkpointCount];
			for (int i = 0; i < checkpointCount; i++) {
				checkpointBoundaries[i] = dis.readShort();
			}

			int count = dis.readByte();
			secretSpots = new short[count];
			for (int i = 0; i < secretSpots.length; i++) {
				secretSpots[i] = dis.readShort();
			}
			count = dis.readByte();
			exitPositions = new short[count];
			for (int i = 0; i < exitPositions.length; i++) {
				exitPositions[i] = dis.readShort();
			}

			totalItems = dis.readByte();

			bossDoorX = (short) (dis.readShort() * scaleX / 16);
			bossDoorY = (short) (dis.readShort() * scaleY / 16);

			// Allocated only once, sized by the count read from the file. Later loads reuse the
			// same array.
			if (collectedItems == null) {
				collectedItems = new int[totalItems];
			}

			// The tile layer must be loaded before buildSegments, which scans and edits it.
			loadLevelData(dis);

			buildSegments(cells);
		} catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
			}
		}

		// Clears any checkpoint return point so setState(0) places the player at the spawn.
		savedX = -1;
		savedY = -1;

		setState(0);
		markerX = -1;
		markerY = -1;

		// The range is one screen height plus a tile below the camera top.
		int height = cameraY + 160 + tileHeight;
		updateVisibleRange(cameraY, height);

		frameAccumulator = 40;
	}

	/**
	 * Scans the map row by row. Runs of tile 13 become segments and are erased from the grid,
	 * because drawWorld draws segments itself. Portals (15) and items (6) are recorded as animated
	 * markers, and tile 8 gives the bonus cell. The i-th run is paired with the i-th flag byte, so
	 * the map needs at least as many runs as flag bytes, or elementAt throws.
	 */
	private void buildSegments(final byte[] cells) {

		final Vector markerList = new Vector();
		final Vector portalList = new Vector();
		final Vector segmentData = new Vector();

		final byte[] grid = tileMap.getTiles();
		final int cols = tileMap.getCols();
		final int rows = tileMap.getRows();
		int gridIdx = 0;
		totalItems = 0;

		for (int row = 0; row < rows; row++) {
			int col = 0;
			while (col < cols) {
				if (grid[gridIdx] == 13) {
					segmentData.addElement(new Integer(col));
					segmentData.addElement(new Integer(row));
					int length = 0;
					while (col < cols && grid[gridIdx] == 13) {
						grid[gridIdx] = 0;
						gridIdx++;
						col++;
						length++;
					}
					// A run ending at the row end leaves gridIdx at the next row's first cell.
					// Stepping back cancels the increment below, so that cell is not skipped.
					if (col == cols) {
						gridIdx--;
					}
					segmentData.addElement(new Integer(length));
				} else if (grid[gridIdx] == 8) {
					this.bonusCellX = (short) col;
					this.bonusCellY = (short) row;
				} else if (grid[gridIdx] == 15) {
					Integer idx = new Integer(gridIdx);
					portalList.addElement(idx);
					markerList.addElement(idx);
				} else if (grid[gridIdx] == 6) {
					totalItems++;
					markerList.addElement(new Integer(gridIdx));
				} else if (grid[gridIdx] == 12) {
					// A cage tile gets tile 21 placed above it. Opening the cage clears both.
					tileMap.setTile(col, row - 1, (byte) 21);
				}

				col++;
				gridIdx++;
			}
		}
		this.portalPositions = new short[portalList.size()];
		for (int i = 0; i < portalList.size(); i++) {
			this.portalPositions[i] = ((Integer) portalList.elementAt(i)).shortValue();
		}
		// The flat index is split back into column and row, so markerCells follows the row order
		// of the scan.
		this.markerCells = new short[markerList.size() * 3];
		for (int i = 0; i < markerList.size(); i++) {
			int v = ((Integer) markerList.elementAt(i)).intValue();
			this.markerCells[i * 3] = (short) (v % tileMap.getCols());
			this.markerCells[i * 3 + 1] = (short) (v / tileMap.getCols());
			this.markerCells[i * 3 + 2] = -1;
		}

		segmentScanIndex = 0;

		segments = new short[cells.length][4];
		segmentX = new short[cells.length];
		for (int i = 0; i < cells.length; i++) {
			short tileX = ((Integer) segmentData.elementAt(i * 3)).shortValue();
			short tileY = ((Integer) segmentData.elementAt(i * 3 + 1)).shortValue();
			short segLen = ((Integer) segmentData.elementAt(i * 3 + 2)).shortValue();
			// Tile coordinates go to 8-unit file scale and then to pixels. Tile (3,10) becomes x =
			// 24*28/16 = 42 and y = 80*28/16 = 140.
			short x = (short) (tileX * 8);
			short y = (short) (tileY * 8);
			// The mask keeps the flag byte unsigned, 0 to 255.
			short flags = (short) (cells[i] & 0xFF);
			short pixX = (short) (x * scaleX / 16);
			short pixY = (short) (y * scaleY / 16);
			if (segLen == 0) {
				segLen = (short) tileMap.getCols();
			}
			segments[i][0] = pixX;
			segments[i][1] = pixY;
			segments[i][2] = segLen;
			segments[i][3] = flags;
			segmentX[i] = pixX;
		}

	}

	/**
	 * Both arrays are ordered by row, so each window is found by walking from its previous
	 * position. segmentScanIndex moves to the first marker at or below minY. segmentStart and
	 * visibleSegmentCount then cover the segments from minY up to maxY. For example, with segment
	 * tops 0, 14, 28, 42, minY 20, maxY 40 and start 0: start becomes 2, end becomes 3, and the
	 * count is 1.
	 */
	private void updateVisibleRange(final int minY, final int maxY) {

		if (markerCells[segmentScanIndex + 1] * tileHeight < minY) {
			while (segmentScanIndex < markerCells.length - 3 && markerCells[segmentScanIndex + 1] * tileHeight < minY) {
				segmentScanIndex += 3;
			}
		} else if (markerCells[segmentScanIndex + 1] * tileHeight > minY) {
			// The backward walk stops on the last marker above minY, or on the first one.
			while (segmentScanIndex > 0 && markerCells[segmentScanIndex + 1] * tileHeight >= minY) {
				segmentScanIndex -= 3;
			}
		}

		int end;
		if (minY > segments[this.segmentStart][1]) {
			for (int i = this.segmentStart; i < segments.length; i++) {
				if (segments[i][1] >= minY) {
					this.segmentStart = i;
					break;
				}
			}
			end = -1;
			for (int i = this.segmentStart; i < segments.length; i++) {
				if (segments[i][1] >= maxY) {
					end = i;
					break;
				}
			}
			if (end == -1) {
				end = segments.length;
			}
			visibleSegmentCount = end - this.segmentStart;
		} else if (this.segmentStart < segments.length) {
			// When moving back, the window starts at the last segment above minY, or at 0, so a
			// segment just above the view is still included.
			for (int i = this.segmentStart; i >= 0; i--) {
				if (segments[i][1] < minY || i == 0) {
					this.segmentStart = i;
					break;
				}
			}
			end = -1;
			for (int i = this.segmentStart; i < segments.length; i++) {
				if (segments[i][1] >= maxY) {
					end = i;
					break;
				}
			}
			if (end == -1) {
				end = segments.length;
			}
			visibleSegmentCount = end - this.segmentStart;
		}
	}

	/**
	 * saveGame must run first, because it reads segments, marker data and scene state that are
	 * released below.
	 */
	@Override
	public void stop() {
		super.stop();
		saveGame();
		screenState = -1;
		releaseBoardResources();
		playerPhysics.clear();
		tileMap.clear();

		scenePlayer.reset();
		damageImage = null;
		lordImage = null;
		playerImage = null;
		itemsImage = null;
		checkpointX = null;
		checkpointY = null;
		exitPositions = null;
		secretSpots = null;
		checkpointBoundaries = null;
		portalPositions = null;
		segments = null;
		segmentX = null;
		markerCells = null;

		System.gc();

	}

	/**
	 * Runs one play tick. It handles a pending portal entry, turns input into a movement state and
	 * a dx,dy step in 1/16 pixels, and resolves that step against the tile collider and then the
	 * moving segments. After moving, it handles the tiles under the player and contact with
	 * enemies.
	 */
	private void updatePlayer(final int deltaMs, int elapsedTotal) {

		// enter the touched portal or door with a slide transition
		if (portalEntryPending) {
			int currPortal = touchedPortal;
			touchedPortal = -1;
			portalTimer = 0;
			// In a checkpoint area (levelType 1), any entry returns to the main area through
			// transition 0.
			if (levelType == 1) {
				// The current view is captured before the state changes, so state 11 can slide it
				// out.
				drawWorld(frameBuffer.getGraphics());
				frameCounter = 0;
				previousState = screenState;
				screenState = 11;
				transitionType = 0;
			} else {
				if (currPortal != 0xFFFF) {
					for (int i = 0; i < portalPositions.length; i++) {
						if (currPortal == portalPositions[i]) {
							drawWorld(frameBuffer.getGraphics());
							frameCounter = 0;
							previousState = screenState;
							screenState = 11;
							// Portal i leads to checkpoint area i through setState(2 + i).
							transitionType = (byte) (2 + i);
							portalEntryPending = false;
							return;
						}
					}
				} else {
					drawWorld(frameBuffer.getGraphics());
					frameCounter = 0;
					// The bonus door leads to the final stage (setState(1)). The slide-in then
					// hands over to state 6.
					previousState = 6;
					screenState = 11;
					transitionType = 1;
				}
			}
			portalEntryPending = false;
			return;
		}

		int dy, dx;
		frameCounter++;

		// After the entry phase, an enemy falls at a random x near the camera every 35 ticks.
		if (this.stage == 2 && levelType == 0 && frameCounter % 35 == 0) {
			spawnEnemy(-1, cameraY);
		}

		// New directions are taken only from the ground states 0 to 2, so a jump cannot be
		// restarted or redirected by a new jump key until its arc ends.
		if (moveState == 0 || moveState == 1 || moveState == 2) {
			if (inputY < 0 && inputX < 0) {
				moveState = 3;
				jumpStep = 0;
				facingFrame = 1;
				jumping = true;
			} else if (inputY < 0 && inputX > 0) {
				moveState = 5;
				jumpStep = 0;
				facingFrame = 3;
				jumping = true;
			} else if (inputY < 0) {
				moveState = 4;
				jumpStep = 0;
			} else if (inputX < 0) {
				moveState = 1;
			} else if (inputX > 0) {
				moveState = 2;
			}
		}

		if (inputX == 0 && (moveState == 1 || moveState == 2)) {
			moveState = 0;
		}
		dx = 0;
		// The default 3/16-pixel downward step keeps ground contact detected. The segment landing
		// check below runs only while dy is above zero.
		dy = 3;

		switch (moveState) {
		case 0:
			if (facingFrame >= 2) {
				facingFrame = 2;
			} else {
				facingFrame = 0;
			}
			break;
		case 1:
			facingFrame = frameCounter / 3 % 2;
			dx -= walkSpeed;		
			break;
		case 2:
			facingFrame = 2 + frameCounter / 3 % 2;
			dx = +walkSpeed;
			break;
		case 3:
			// The jump starts drifting left at walkSpeed. Pressing left or right alone afterwards
			// switches to airSpeed steering and ends that drift.
			dy = -jumpArc[jumpStep];
			if (inputX < 0 && inputY == 0) {
				dx = -airSpeed;
				jumping = false;
				facingFrame = 1;
			} else if (inputX > 0 && inputY == 0) {
				dx = airSpeed;
				jumping = false;
				facingFrame = 3;
			} else if (jumping) {
				dx -= walkSpeed;
			}
			jumpStep++;
			if (jumpStep == jumpArc.length) {
				jumpStep = 0;
				moveState = 0;
			}
			break;
		case 4:
			if (inputX < 0) {
				facingFrame = 1;
				dx = -walkSpeed;
			} else if (inputX > 0) {
				facingFrame = 3;
				dx = walkSpeed;
			}
			dy = -jumpArc[jumpStep];
			jumpStep++;
			if (jumpStep == jumpArc.length) {
				jumpStep = 0;
				moveState = 0;
			}
			break;
		case 5:
			dy = -jumpArc[jumpStep];
			if (jumping) {
				dx = +walkSpeed;
			}
			if (inputX < 0 && inputY == 0) {
				dx = -walkSpeed;
				jumping = false;
				facingFrame = 1;
			} else if (inputX > 0 && inputY == 0) {
				dx = walkSpeed;
				jumping = false;
				facingFrame = 3;
			}
			jumpStep++;
			if (jumpStep == jumpArc.length) {
				jumpStep = 0;
				moveState = 0;
			}
			break;
		case 6:
			if (inputX < 0) {
				facingFrame = 1;
				dx = -airSpeed;
			} else if (inputX > 0) {
				facingFrame = 3;
				dx = airSpeed;
			}
			// Falling moves 3 + 56 = 59 sixteenths of a pixel per tick.
			dy += fallSpeed;
			break;
		}

		// The platform x is read before and after animateSegments, and the difference, shifted to
		// 1/16 pixels, is added to dx so the rider moves with it.
		int startx = 0;
		if (standingOn != -1) {
			startx = segmentX[standingOn];
		}

		animateSegments();

		if (standingOn != -1) {
			if (dy > 0) {
				dy = 0;
			}
			dx += (segmentX[standingOn] - startx) << 4;
		}

		int playerLeft = (playerX >> 4);
		int playerTop = (playerY >> 4);

		// Foot band centred on the sprite. With the left edge at 100 it spans pixels 102 to 114.
		int footLeft = (playerLeft + playerWidth / 2 - playerCollisionSpan);
		int footRight = (playerLeft + playerWidth / 2 + playerCollisionSpan);
		int hit = 0;

		int insetX = 70 * playerWidth / 200;
		// On a hit, the collider's allowed displacement replaces dx and dy.
		if (playerPhysics.moveWithCollision(playerX + insetX, playerY - (playerHeight << 4), (playerWidth - insetX) << 4, playerHeight << 4, dx, dy)) {
			hit = 1;
			dx = playerPhysics.getHitX();
			dy = playerPhysics.getHitY();
		}
		if (standingOn == -1 && dy > 0) {
			int land = (playerTop + 1);
			// Only when falling freely. A visible segment in the window is landed on when
			// overlapDistance reports its top inside this step, for example 32 against a step of
			// 59.
			for (int i = this.segmentStart; i < this.segmentStart + this.visibleSegmentCount && hit == 0; i++) {
				if ((segments[i][3] & 1) != 0) {
					continue;
				}
				short sx = segmentX[i];
				short sy = segments[i][1];
				int segAtBottom = overlapDistance(footLeft << 4, footRight << 4, land << 4, dy, sx << 4, sx + tileWidth * segments[i][2] << 4,
						sy << 4);
				if (segAtBottom < dy) {
					hit = 1;
					standingOn = i;
					dy = segAtBottom;
					// Landing on the entry block at stage 0 starts door phase state 4. Landing on
					// the exit block at stage 2 starts state 5.
					if (stage == 0 && standingOn == entryBlockIndex) {
						stage++;
						phaseStartFrame = frameCounter;
						doorFrame = 0;
						animCounter = frameCounter;
						doorX = entryX;
						doorY = entryY;
						SoundPlayer.playLord();
						screenState = 4;
					} else if (stage == 2 && standingOn == this.exitBlockIndex) {
						stage++;
						phaseStartFrame = frameCounter;
						doorFrame = 0;
						animCounter = frameCounter;
						doorX = exitX;
						doorY = exitY;
						SoundPlayer.playLord();
						screenState = 5;
					}
				}
			}
		} else if (standingOn != -1) {
			int land = playerTop;
			short sx = segmentX[standingOn];
			short sy = segments[standingOn][1];
			int ex = sx + tileWidth * segments[standingOn][2];
			// The rider drops off when neither foot edge is on the segment and the feet do not
			// straddle it, when the gap to its top is not exactly 1 pixel, or when it has become
			// hidden.
			if ((((footLeft < sx || footLeft > ex)
					&& (footRight < sx || footRight > ex)
					&& (footLeft > sx || footRight < ex))
					|| (sy - land != 1)
					|| (segments[standingOn][3] & 1) != 0)) { 

				standingOn = -1;
			}
		}

		// Nothing below and not jumping, so falling starts.
		if (hit == 0 && standingOn == -1 && moveState != 6 && dy >= 0 && moveState != 3 && moveState != 4 && moveState != 5) {
			moveState = 6;
		}

		// Any collision ends a jump or fall, including hitting the head while rising.
		if (hit != 0 && (moveState == 6 || moveState == 3 || moveState == 4 || moveState == 5)) {
			moveState = 0;
		}

		// Keeps the player 2 pixels inside the map: playerX = 32 is 2 pixels, and the right limit
		// is mirrored.
		if (playerLeft <= 2 && dx < 0) {
			playerX = 32;
			dx = 0;
		} else if (playerLeft + playerWidth + 2 >= tileMap.getCols() * tileWidth && dx > 0) {
			playerX = (tileMap.getCols() * tileWidth - playerWidth - 2) << 4;
			dx = 0;
		}

		playerX += dx;
		playerY += dy;
		int cx = playerX >> 4;
		int cy = playerY >> 4;

		// The tiles checked run from half the height above the feet down to the foot row. The
		// columns lie a third of the width in from each side: at x 100 both are column (100+5)/14
		// = (100+11)/14 = 7.
		int tileTop = (cy - playerHeight / 2) / tileHeight;
		int tileBottom = (cy / tileHeight);
		int tileLeft = (cx + playerWidth / 3) / tileWidth;
		int tileLeft1 = (cx + playerWidth - playerWidth / 3) / tileWidth;

		final byte[] tiles = tileMap.getTiles();
		if (touchedPortal == -1) {
			portalTimer = 2000;
		}
		touchedPortal = -1;
		for (int ty = tileTop; ty <= tileBottom; ty++) {
			int tIdx = ty * tileMap.getCols() + tileLeft;
			for (int tx = tileLeft; tx <= tileLeft1; tx++) {
				switch (tiles[tIdx]) {
				case 6:
				case 20:
					tileMap.setTile(tx, ty, (byte) 0);
					// Pickups are recorded in order so a load can clear the same tiles.
					collectedItems[collectedCount] = tx + ty * tileMap.getCols();
					collectedCount++;
					// Collecting every item sets the stored record flag and shows an Alert. Every
					// 15th item adds a life, up to 6.
					if (collectedCount==this.totalItems) {
						recordData[0]=1;
						alertTimer=2000;
						saveRecord();
						SoundPlayer.playBonus();
						alertBox = new Alert("");
				        alertBox.setString(Localizer.localize(3));
				        alertShown = true;
				        Display.getDisplay(midlet).setCurrent(alertBox, this);
					} else {
						SoundPlayer.playCoin();
					}
					if (collectedCount % 15 == 0 && lives < 6) {
						lives++;
					}
					break;
				case 7:
					// The key opens the 2 by 2 bonus door and restarts the phase clock that state
					// 5 uses for its reveal sequence.
					tileMap.setTile(tx, ty, (byte) 0);
					tileMap.setTile(bonusCellX, bonusCellY, (byte) 16);
					tileMap.setTile(bonusCellX + 1, bonusCellY, (byte) 17);
					tileMap.setTile(bonusCellX, bonusCellY + 1, (byte) 18);
					tileMap.setTile(bonusCellX + 1, bonusCellY + 1, (byte) 19);
					bonusTriggered = true;
					SoundPlayer.playKey();
					animCounter = frameCounter;
					phaseStartFrame = frameCounter;
					break;
				case 12:
					tileMap.setTile(tx, ty, (byte) 0);
					tileMap.setTile(tx, ty - 1, (byte) 0);
					markerX = tx * tileWidth;
					markerY = ((ty + 1) * tileHeight - itemCellHeight / 2 + 3);
					SoundPlayer.playCage();
					// In the final stage, each opened cage counts toward exitPositions. Opening
					// the last one plays the end scene through setState(-2).
					if (levelType == 2) {
						this.exitsReached++;
						if (this.exitsReached >= exitPositions.length) {
							SoundPlayer.playGameEnd();
							dialogDismissed = false;
							scenePlayer.load("end.bin");	
							setState(-2);
						}
					} else {
						collectedTiles[collectedTileCount] = tx + ty * tileMap.getCols();
						collectedTileCount++;
					}
					break;
				case 15:
				case 22:
					// tIdx is the flat tile index, matching the entries of portalPositions.
					touchedPortal = tIdx;
					break;
				case 16:
				case 17:
				case 18:
				case 19:
					touchedPortal = 0xFFFF;
					break;
				}
				tIdx++;
			}
		}

		animateMarker();
		updateEnemies();

		// Contact with an enemy requires less than 4 pixels horizontally from the player centre,
		// and the player's feet between 1 above and 4 below the enemy bottom. The enemy is
		// removed, a life is lost and a hit effect starts.
		int px = cx + playerWidth / 2;
		for (int i = 0; i < 3; i++) {
			if (enemyStates[i] != -1) {
				int dx1 = px - this.enemyPositions[i * 2];
				int dy1 = cy - enemyPositions[i * 2 + 1];
				if (dx1 < 0) {
					dx1 = -dx1;
				}
				if (dx1 < 4 && (dy1 < 5 && dy1 > -2)) {
					enemyStates[i] = -1;
					lives--;
					SoundPlayer.playDamage();
					hitEffectPositions[i * 2] = (short) (cx + playerDrawOffsetX);
					hitEffectPositions[i * 2 + 1] = (short) (cy + playerDrawOffsetY);
					hitEffectTimes[i] = frameCounter;
					// At zero lives the lose state 3 starts with its timer reset.
					if (lives <= 0) {
						lives = 0;
						elapsedTime = 0;
						gameRunning = false;
						screenState = 3;
					}
					try {
						// Starts a short vibration through the device control API. Any failure is
						// ignored.
						DeviceControl.startVibra(100, 50);
					} catch (Exception e) {
					}
				}
			}
			// A hit effect disappears 21 ticks after it started.
			if (hitEffectPositions[i * 2] != -1 && frameCounter - hitEffectTimes[i] > 21) {
				hitEffectPositions[i * 2] = -1;
			}
		}
	}

	/**
	 * Keeps the world animating while the lose banner shows. The sound plays on the first tick,
	 * because the code that entered state 3 set elapsedTime to 0, and the game ends after 3
	 * seconds.
	 */
	private void updateLoseState(final int deltaMs, int elapsedTotal) {
		frameCounter++;
		animateSegments();
		animateMarker();
		updateEnemies();
		if (elapsedTime == 0) {
			SoundPlayer.playGameOver();
		}
		elapsedTime += deltaMs;
		if (elapsedTime > 3000) {
			gameRunning = false;
			gameOver = true;
		}
	}

	/**
	 * The arguments are the player's centre and the camera's offsets before the move; the result
	 * is written to this.cameraX and this.cameraY. Scrolling starts when the player comes within
	 * the scroll margin of an edge. It snaps when the player is within a third of the
	 * camera margin, and otherwise steps by cameraStep each tick.
	 */
	private void updateCamera(int playerX, int playerY, int cameraX, int cameraY, int screenWidth, int screenHeight) {
		if (!scrollingX) {
			// With scrollMarginX 62 on a 128-pixel screen, scrolling starts within 62 pixels of
			// the left edge or 76 of the right.
			scrollingX = playerX - cameraX < this.scrollMarginX || cameraX + screenWidth - playerX < this.scrollMarginX + tileWidth;
		}
		if (!scrollingY) {
			scrollingY = playerY - cameraY < this.scrollMarginY || cameraY + screenHeight - playerY < this.scrollMarginY + tileHeight;
		}

		if (scrollingX) {
			if (playerX - cameraX < cameraMarginX || cameraX + screenWidth - playerX < cameraMarginX) {
				// Snapping uses a third of the margin. With cameraMarginX 62 that is 20, so a
				// player 15 pixels from the left sets the camera to playerX - 20.
				if (playerX - cameraX < cameraMarginX / 3) {
					this.cameraX = playerX - cameraMarginX / 3;
				}
				else if (cameraX + screenWidth - playerX < cameraMarginX / 3) {
					this.cameraX = playerX + cameraMarginX / 3 - screenWidth;
				} else if (playerX - cameraX < cameraMarginX) {

					this.cameraX -= cameraStepX;
				} else if (cameraX + screenWidth - playerX < cameraMarginX) {
					this.cameraX += cameraStepX;

				}
			} else {
				this.scrollingX = false;
			}
		}

		if (scrollingY) {
			if ((playerY - cameraY < cameraMarginY) || (cameraY + screenHeight - playerY < cameraMarginY)) {
				if (playerY - cameraY < cameraMarginY / 3) {
					this.cameraY = playerY - cameraMarginY / 3;
				} else if (cameraY + screenHeight - playerY < cameraMarginY / 3) {
					this.cameraY = playerY + cameraMarginY / 3 - screenHeight;
				} else if (playerY - cameraY < cameraMarginY) {
					this.cameraY -= cameraStepY;

				} else if (cameraY + screenHeight - playerY < cameraMarginY) {
					this.cameraY += cameraStepY;

				}
			} else {
				this.scrollingY = false;
			}
		}
		// Clamping to the area limits also stops the scroll, so it is tested again on the next
		// tick.
		if (this.cameraX < 0) {
			this.cameraX = 0;
			scrollingX = false;
		} else if (this.cameraX > maxCameraX) {
			this.cameraX = maxCameraX;
			scrollingX = false;
		}
		if (this.cameraY < minCameraY) {
			this.cameraY = minCameraY;
			scrollingY = false;
		} else if (this.cameraY > maxCameraY) {
			this.cameraY = maxCameraY;
			scrollingY = false;
		}
	}

	/**
	 * Turns frame time into logic ticks of at least 20 ms. The whole accumulated time is passed on
	 * as dt, so timers keep real time when frames are slow. The tick then dispatches on
	 * screenState.
	 */
	@Override
	public void update(final int deltaMs, final int elapsedTotal) {
		this.frameAccumulator += deltaMs;

		if (this.frameAccumulator >= 20) {
			this.repaintNeeded = true;
			int dt = this.frameAccumulator;
			this.frameAccumulator = 0;
			portalTimer -= dt;
			alertTimer -= dt;


			if (screenState >= 21 && screenState <= 25) {
				updateBoardGame(dt, elapsedTotal);
				return;
			}

			int updateCamera = 1;
			// Slide-out: 35 ticks, with the transport sound on the tick after entry. Then the
			// target area is set up and captured for the slide-in.
			if (screenState == 11) {
				if (frameCounter == 1) {
					SoundPlayer.playTransport();
				}
				frameCounter++;
				if (frameCounter == 35) {
					setState(this.transitionType);
					frameAccumulator = 30;
					frameCounter = 0;
					// frameAccumulator 30 lets this nested call pass the 20 ms gate, so it runs
					// one more tick under whatever state setState left.
					update(dt, elapsedTotal);
					portalTimer = 0;

					drawWorld(frameBuffer.getGraphics());
					screenState = 10;
				}
				return;
			} else if (screenState == 10) {
				frameCounter++;
				if (frameCounter == 35) {
					frameCounter = 0;
					screenState = previousState;
				}
				return;
			}
			// One tile of margin above and below the 160-pixel view.
			updateVisibleRange(cameraY - tileHeight, cameraY + 160 + tileHeight);

			final byte[] tiles = tileMap.getTiles();

			final int cameraBottom = cameraY + 160;

			// animate the visible items and portals
			for (int i = this.segmentScanIndex; i < markerCells.length && markerCells[i + 1] * tileHeight < cameraBottom; i += 3) {
				final short x = markerCells[i];
				final short y = markerCells[i + 1];
				int idx = x + tileMap.getCols() * y;
				int frame = ((frameCounter / 10) + x + y) % 3;
				if (frame > 1) {
					frame = 1;
				}
				if (this.markerCells[i + 2] != frame) {
					this.markerCells[i + 2] = (short) frame;
					switch (tiles[idx]) {
					case 6:
					case 20:
						if (frame == 0) {
							tileMap.setTile(x, y, (byte) 6);
						} else {
							tileMap.setTile(x, y, (byte) 20);
						}
						break;
					case 15:
					case 22:
						if (frame == 0) {
							tileMap.setTile(x, y, (byte) 15);
						} else {
							tileMap.setTile(x, y, (byte) 22);
						}
						break;
					}
				}
			}
			switch (screenState) {
			case 0:
				updatePlayer(dt, elapsedTotal);
				break;
			case 3:
				updateLoseState(dt, elapsedTotal);
				break;
			case 4:
				// Entry door phase, counted in ticks. The door blinks 4 ticks on and 4 off at 0 to
				// 29 and 61 to 89. At 30 it opens, and at 60 an enemy drops from it. At 90, 110
				// and 130 the packed entry segments are revealed, after which play resumes at
				// stage 2.
				int phaseTime = this.animCounter - phaseStartFrame;
				this.animCounter++;
				if ((phaseTime < 0 || phaseTime >= 30) && (phaseTime <= 60 || phaseTime >= 90)) {
					if (phaseTime == 30) {
						doorY = entryY;
						doorFrame = 1;
					} else if (phaseTime == 60) {
						doorFrame = 0;
						int diff = (lordImage.getHeight() - itemCellHeight - 2);
						spawnEnemy(entryX, entryY - diff);
					} else if (phaseTime == 90) {
						doorY = 0;
						// Clearing bit 0 makes the segment visible, solid and moving.
						int entryBlockIndex = entryCode & 1023;
						if (entryBlockIndex != 0) {
							segments[entryBlockIndex][3] &= ~1;
						}
					} else if (phaseTime == 110) {
						int segment = (entryCode >> 10) & 1023;
						if (segment != 0) {
							segments[segment][3] &= ~1;
						}
					} else if (phaseTime == 130) {
						int segment = (entryCode >> 20) & 1023;
						if (segment != 0) {
							segments[segment][3] &= ~1;
						}
						stage++;
						screenState = 0;
					}
				} else if ((phaseTime / 4) % 2 == 0) {
					doorY = entryY;
				} else {
					doorY = 0;
				}
				updatePlayer(dt, elapsedTotal);
				break;
			case 5:
				phaseTime = this.animCounter - phaseStartFrame;
				this.animCounter++;
				// Until the key is taken, the exit door drops an enemy each 35-tick cycle while
				// the current slot is free. The key pickup resets the phase clock for the reveal
				// below.
				if (!bonusTriggered) {
					if (enemyStates[enemySlot] == -1) {
						int cycle = phaseTime % 35;
						if (cycle < 23) {
							doorFrame = 1;
						} else if (cycle == 23) {
							doorFrame = 0;
							int diff = (lordImage.getHeight() - itemCellHeight - 2);
							spawnEnemy(exitX, exitY - diff);
						}
					}
				} else if (phaseTime > 0 && phaseTime < 30) {
					doorFrame = 0;
					if ((phaseTime / 4) % 2 == 0) {
						doorY = exitY;
					} else {
						doorY = 0;
					}
				} else if (phaseTime == 30) {
					// Ticks 30, 50 and 70 reveal the packed exit segments. The last one ends the
					// phase at stage 4.
					doorY = 0;
					int segment = exitCode & 1023;
					if (segment != 0) {
						segments[segment][3] &= ~1;
					}
				} else if (phaseTime == 50) {
					int segment = (exitCode >> 10) & 1023;
					if (segment != 0) {
						segments[segment][3] &= ~1;
					}
				} else if (phaseTime == 70) {
					int segment = (exitCode >> 20) & 1023;
					if (segment != 0) {
						segments[segment][3] &= ~1;
					}
					stage++;
					screenState = 0;
				}
				updatePlayer(dt, elapsedTotal);
				break;
			case 6:
				if (this.levelType == 2) {
					// The final stage timer runs down; running out leads to the lose state.
					countdownMs -= dt;
					if (countdownMs < 0) {
						countdownMs = 0;
						elapsedTime = 0;
						gameRunning = false;
						screenState = 3;
					}
				}
				// Intro pan during the first 5000 ms: the camera moves down from minCameraY at
				// 115/500000 of the range per ms. At 62500 ms left it is 2500*115/500000 = 57.5%
				// of the way, and it reaches the bottom after about 4350 ms. The player does not
				// move during the pan.
				if (countdownMs >= 60000) {
					cameraX = (playerX >> 4) + playerWidth / 2 - this.scrollMarginX;
					if (countdownMs >= 65000) {
						cameraY = minCameraY;
					} else {
						cameraY = minCameraY + ((65000 - countdownMs) * 115 * (maxCameraY - minCameraY) / 500000);
					}
					if (cameraY >= maxCameraY) {
						cameraY = maxCameraY;
					}
					updateCamera = 0;
					break;
				}
				// The final stage door drops an enemy at 23 of every 35 ticks when the current
				// slot is free.
				if (enemyStates[enemySlot] == -1) {
					int cycle = this.frameCounter % 35;
					if (cycle < 23) {
						doorFrame = 1;
					} else if (cycle == 23) {
						doorFrame = 0;

						int diff = (lordImage.getHeight() - itemCellHeight - 2);
						spawnEnemy(bossDoorX, bossDoorY - diff);
					}
				}
				updatePlayer(dt, elapsedTotal);
				break;
			case 7:
				updatePlayer(dt, elapsedTotal);
				break;
			// Closing screen after the end scene. It ends the game after 3 seconds unless a key
			// has already done so.
			case 12:
				this.elapsedTime += dt;
				if (this.elapsedTime > 3000) {
					gameRunning = false;
					gameOver = true;
				} else {
					updatePlayer(dt, elapsedTotal);
				}
				break;
			case 20:
				updatePlayer(dt, elapsedTotal);
				scenePlayer.advance(dt, elapsedTotal);
				// The scene continues until it finishes or is dismissed. The intro (levelType -1)
				// then starts play; the end scene moves to the closing screen.
				if (!scenePlayer.isFinished()) {
					if (!dialogDismissed) {
						break;
					}
				}
				dialogDismissed = false;
				screenState = 0;

				if (this.levelType == -1) {
					scenePlayer.reset();
					setState(0);
					SoundPlayer.playGameStart();
				} else {
					SoundPlayer.playIntro();
					elapsedTime = 0;
					screenState = 12;
				}
				break;

			}
			if (updateCamera == 1) {
				// The camera follows the player's horizontal centre and mid-height on the 128 by
				// 160 view.
				updateCamera((playerX >> 4) + playerWidth / 2, (playerY >> 4) - playerHeight / 2, cameraX, cameraY, 128,
						160);
			}
			// Scenes set the camera themselves, overriding any follow.
			if (screenState == 20 || screenState == 12) {
				cameraX = scenePlayer.offsetX;
				cameraY = scenePlayer.offsetY;
			}
		}
	}

	/**
	 * Detects whether a body spanning xStart1 to xEnd1, moving from y1 by dy1, reaches the surface
	 * at y2 that spans xStart2 to xEnd2. The spans must overlap, including containment. If y2 lies
	 * within the vertical sweep, the result is the distance to it; otherwise it is dy1 unchanged,
	 * so callers test result < dy1. For example, y1 160, dy1 59 and y2 192 give 32.
	 */
	public int overlapDistance(int xStart1, int xEnd1, int y1, int dy1, int xStart2, int xEnd2, int y2) {

		if (xStart1 >= xStart2 && xStart1 <= xEnd2 || xEnd1 >= xStart2 && xEnd1 <= xEnd2 || xStart1 <= xStart2 && xEnd1 >= xEnd2) {
			int y1min = y1;
			int y1max = y1 + dy1;
			if (y1max < y1min) {
				int t = y1min;
				y1min = y1max;
				y1max = t;
			}
			if (y2 >= y1min && y2 <= y1max) {
				if (dy1 > 0) {
					return y2 - y1min;
				}
				return y2 - y1max;
			}
		}
		return dy1;
	}

	/**
	 * Moves segments whose direction bits are exactly 2 or 4. A range of 0 wraps across the map;
	 * otherwise the segment moves back and forth. Speed is (speed bits + 1)*28>>4, giving 1, 3, 5
	 * or 7, and the travel is frameCounter * speed / 4 pixels.
	 */
	private void animateSegments() {
		for (int i = this.segmentStart; i < this.segmentStart + this.visibleSegmentCount; i++) {
			final short flags = segments[i][3];
			if ((flags & 0x06) == 0x02 || (flags & 0x06) == 0x04)
			{
				int scope = ((flags & 0x38) >> 3) * tileWidth;
				int speed = (((flags & 0xC0) >> 6) + 1) * this.scaleX >> 4;

				if (scope == 0) {
					// Wrap cycle: map width plus the segment length. With 10 columns and length 2
					// the cycle is 168, so x runs from -28 to 139 and the segment leaves fully
					// before re-entering.
					int screenScope = (tileMap.getCols() + segments[i][2]) * tileWidth;
					int step = 0;
					if ((flags & 0x06) == 0x02)
					{
						step = (frameCounter * speed / 4 + segments[i][0] + segments[i][2] * tileWidth) % screenScope;
					} else if ((flags & 0x06) == 0x04)
					{
						step = (segments[i][0] + screenScope - frameCounter * speed / 4 % screenScope) % screenScope;
					}
					step -= segments[i][2] * tileWidth;
					segmentX[i] = (short) step;
				} else {
					// Triangle wave from 0 to scope and back. With scope 42 and speed 1 at tick
					// 200, 50 % 84 = 50, which folds to 42 - 8 = 34.
					int step = (frameCounter * speed / 4 % (2 * scope));
					if (step > scope) {
						step = scope - (step - scope);
					}
					if ((flags & 0x06) == 0x02) {
						segmentX[i] = (short) (segments[i][0] + step);
					} else if ((flags & 0x06) == 0x04) {
						segmentX[i] = (short) (segments[i][0] - step);
					}

				}
			}
		}
	}

	private void animateMarker() {
		if (markerX != -1) {
			markerX++;

			if (markerX > tileMap.getCols() * tileWidth) {
				markerX = -1;
			}
		}
	}

	/**
	 * Moves each active enemy. An enemy more than 240 pixels below the camera top is removed. It
	 * is grounded if a visible segment lies within 2 pixels below it or the collider stops a
	 * 1-pixel drop. Falling enemies drop until grounded and then pick a random direction; walking
	 * enemies move 1 pixel per tick, turn back at the map edges and fall again when the ground
	 * ends.
	 */
	private void updateEnemies() {
		for (int i = 0, screenBottom = cameraY + 240; i < 3; i++) {
			if (enemyStates[i] != -1) {
				boolean hit = false;
				final int x1 = this.enemyPositions[i * 2];
				final int x2 = x1 + this.itemCellWidth;
				final int y = this.enemyPositions[i * 2 + 1];

				if (this.enemyPositions[i * 2 + 1] <= screenBottom) {
					int vy = 1;
					for (int s = this.segmentStart; s < this.segmentStart + this.visibleSegmentCount; s++) {
						if ((segments[s][3] & 1) == 0) {
							short segX = segmentX[s];
							short segY = segments[s][1];
							boolean segAtBottom = overlapDistance(x1, x2, y, 2, segX, segX + tileWidth * segments[s][2], segY) < 2;
							if (segAtBottom) {
								hit = true;
								break;
							}
						}
					}

					if (playerPhysics.moveWithCollision(x1 << 4, y - this.itemCellHeight << 4, this.itemCellWidth << 4, this.itemCellHeight << 4, 0, vy << 4)) {
						hit = true;
						vy = playerPhysics.getHitY();
					}

					switch (enemyStates[i]) {
					case 0:
						if (!hit) {
							enemyPositions[i * 2 + 1] = (short) (enemyPositions[i * 2 + 1] + vy);
						} else {
							this.enemyStates[i] = 1;
							// nextInt() % 2 can be -1, 0 or 1, so only 0 sends the enemy right.
							if (random.nextInt() % 2 == 0) {
								enemyDirections[i] = 1;
							} else {
								enemyDirections[i] = -1;
							}
						}
						break;
					case 1:
						if (hit) {
							int vx = this.enemyPositions[i * 2] + enemyDirections[i];
							if (vx <= 0) {
								vx = 1;
								enemyDirections[i] = (byte) (-enemyDirections[i]);
							} else if (vx + itemCellWidth >= tileMap.getCols() * tileWidth) {
								vx = tileMap.getCols() * tileWidth - itemCellWidth - 1;
								enemyDirections[i] = (byte) (-enemyDirections[i]);
							}
							this.enemyPositions[i * 2] = (short) vx;
						} else {
							enemyStates[i] = 0;
							this.enemyPositions[i * 2 + 1] += vy;
						}
						break;
					}
				} else {
					enemyStates[i] = -1;
				}
			}
		}
	}

	/**
	 * Fills the next slot in rotation only if it is free. enemySlot advances only on a spawn. An x
	 * of -1 picks a random x from 0 to 145 pixels (11*14 - 8 = 146 values) right of the camera.
	 */
	private void spawnEnemy(int x, int y) {
		if (enemyStates[enemySlot] == -1) {
			if (x == -1) {
				this.enemyPositions[enemySlot * 2] = (short) (random.nextInt() % (11 * tileWidth - 8));
				if (this.enemyPositions[enemySlot * 2] < 0) {
					this.enemyPositions[enemySlot * 2] = (short) -(this.enemyPositions[enemySlot * 2]);
				}
				this.enemyPositions[enemySlot * 2] += cameraX;
			} else {
				this.enemyPositions[enemySlot * 2] = (short) x;
			}

			this.enemyPositions[enemySlot * 2 + 1] = (short) y;
			enemyStates[enemySlot] = 0;
			enemySlot = ++enemySlot % 3;
		}
	}

	/**
	 * A stored game found at resume is rebuilt through startGame before the loop continues.
	 */
	public void resume() {
		repaintNeeded = true;

		if (hasSavedGame) {
			startGame();
		}

		super.resume();
	}

	/**
	 * Draws once per logic tick, centred on the canvas. Slide transitions draw the captured frame.
	 * State 10 moves it in from the left over 35 ticks, and state 11 pushes it out to the right
	 * with black behind it.
	 */
	public void renderGame(final Graphics g) {
		if (screenState == -1) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		if (!repaintNeeded) {
			return;
		}
		repaintNeeded = false;

		int maxX = 128;
		int maxY = 160;
		g.translate((getWidth() - (maxX)) / 2, (getHeight() - (maxY)) / 2);
		if (screenState >= 21 && screenState <= 25) {
			drawBoardScreen(g);
		} else if (screenState == 10) {
			g.setClip(0, 0, (maxX), (maxY));
			int dx = -(maxX) * (35 - frameCounter) / 35;
			g.setColor(0, 0, 0);
			// At frame 0 dx is -128, so the view is all black; at frame 35 dx is 0 and the image
			// fills the screen.
			g.fillRect(dx + (maxX), 0, -dx, (maxY));
			g.drawImage(frameBuffer, dx, 0, Graphics.TOP | Graphics.LEFT);
		} else if (screenState == 11) {
			g.setClip(0, 0, (maxX), (maxY));
			int dx = (maxX) * frameCounter / 35;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, dx, (maxY));
			g.drawImage(frameBuffer, dx, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			drawWorld(g);
		}
		if (screenState == 20 || screenState == 12) {
			// Scenes get 24-pixel black bars at top and bottom. The closing screen then covers
			// everything with a centred localized message.
			int minHeaderHeight = 24;
			g.setClip(0, 0, (maxX), (maxY) + 1);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, (maxX), minHeaderHeight);
			g.fillRect(0, (maxY) - minHeaderHeight, (maxX), minHeaderHeight + 1);

			if (screenState == 12) {
				Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(font);
				g.setClip(0, 0, (maxX), (maxY));
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, (maxX), (maxY));
				g.setColor(255, 255, 255);

				final int x = 64;
				final int y = ((maxY) - font.getHeight()) / 2;
				g.drawString(Localizer.localize(21), x, y, Graphics.HCENTER | Graphics.BOTTOM);
			}

			if (screenState == 20) {
				scenePlayer.drawMessage(g);
			}
		}
	}

	/**
	 * Draws three parallax layers: the sky scrolls one pixel per 32 ticks, the upper cloud row per
	 * 25 ticks plus a quarter of cameraX in 38-pixel tiles, and the lower band per 5 ticks plus
	 * half of cameraX in 45-pixel tiles. The lower band is taken from cloudsImage 27 pixels down.
	 */
	private void drawBackground(Graphics g) {
		final int maxX = 128;
		final int maxY = 160;
		int sx = 128 / skyImage.getWidth() + 2;
		int sy = -(frameCounter / 32) % skyImage.getWidth();
		for (int x = 0; x < sx; x++) {
			g.drawImage(skyImage, sy, 0, Graphics.TOP | Graphics.LEFT);
			sy += skyImage.getWidth();
		}

		int cx = 5;
		int cy = 112;
		int cd = -(frameCounter / 25 + cameraX / 4) % 38;
		for (int x = 0; x < cx; x++) {
			g.setClip(0, 0, maxX, maxY);
			g.clipRect(cd, cy, 38, 27);
			g.drawImage(cloudsImage, cd, cy, Graphics.TOP | Graphics.LEFT);
			cd += 38;
		}

		int mx = 4;
		int my = 130;
		int md = -(frameCounter / 5 + cameraX / 2) % 45;
		for (int x = 0; x < mx; x++) {
			g.setClip(0, 0, maxX, maxY);
			g.clipRect(md, my, 45, 30);
			g.drawImage(cloudsImage, md, my - 27, Graphics.TOP | Graphics.LEFT);
			md += 45;
		}
	}

	/**
	 * Draws, in order, the background, tiles, characters, segments, hit effects, the lose banner,
	 * the HUD and the portal banner. During scenes, the map part is shifted 24 pixels left.
	 */
	private void drawWorld(final Graphics g) {
		int maxX = 128;
		int maxY = 160;
		int sx;
		g.setClip(0, 0, maxX, maxY);
		drawBackground(g);
		g.setClip(0, 0, maxX, maxY);
		if (screenState == 20) {
			sx = 24;
			g.translate(-sx, 0);
		} else {
			sx = 0;
		}
		tileMap.draw(g, 0, 0, maxX, maxY, cameraX, cameraY);

		drawCharacters(g);

		for (int i = segmentStart; i < segmentStart + visibleSegmentCount; i++) {
			int cx = segmentX[i] - cameraX;
			int cy = segments[i][1] - cameraY;

			// Hidden segments are not drawn. Each visible tile bobs on a 4-step cycle with offsets
			// 0, 0, 1, 1, and the tile at the rider's centre dips 2 more pixels.
			if ((segments[i][3] & 1) == 0) {
				cy -= 4;
				int frame = (frameCounter + i * 3) / 32 % 4;
				int strw = tilesImage.getWidth();
				for (int j = 0; j < segments[i][2]; j++) {
					int yOff = 0;
					if (standingOn == i) {
						int sox = (playerX >> 4) - cameraX + playerWidth / 2 - cx;
						if (sox <= tileWidth && sox >= 0) {
							yOff = 2;
						}
					}
					g.setClip(sx, 0, maxX, maxY);
					g.clipRect(cx, cy + frame / 2 + yOff, tileWidth, tileHeight);
					// A negative offset selects sheet tile 13, the run tile erased from the grid,
					// by column and row within the sheet width.
					int tox = -13 * tileWidth;
					g.drawImage(tilesImage, cx + tox % strw, cy + frame / 2 + tox / strw * tileHeight + yOff, Graphics.TOP | Graphics.LEFT);
					frame++;
					frame %= 4;
					cx += tileWidth;
				}
			}
			g.setClip(0, 0, maxX, maxY);
		}
		if (damageImage != null) {
			final int w = damageImage.getWidth() / 2;
			final int h = damageImage.getHeight();
			for (int i = 0; i < hitEffectPositions.length; i += 2) {
				if (hitEffectPositions[i] != -1) {
					final int x = hitEffectPositions[i] - cameraX;
					final int y = hitEffectPositions[i + 1] - cameraY;
					g.setClip(0, 0, maxX, maxY);
					g.clipRect(x, y - h, w, h);
					// The hit effect alternates between two frames every 3 ticks.
					int o = (frameCounter - hitEffectTimes[i / 2]) / 3 % 2 * w;
					// The two frames sit side by side, each w pixels wide.
					g.drawImage(damageImage, x - o, y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
		if (screenState == 20) {
			g.translate(sx, 0);
		}
		if (screenState == 3) {
			g.setClip(0, 0, getWidth(), getHeight());
			if (lives != 0) {
				scenePlayer.drawBanner(g, Localizer.localize(22));
			} else {
				scenePlayer.drawBanner(g, Localizer.localize(8));
			}
		}
		// Lives are drawn as sheet tile 24 icons leftwards from x 111. The final stage shows the
		// cages left and a countdown; other areas show the items left in 4 digits.
		if (screenState != 7 && (levelType >= 0)) {
			g.setClip(0, 0, maxX, maxY);
			int cx = 111;
			int cy = 145;
			for (int i = 0; i < lives; i++) {
				g.setClip(cx, cy, tileWidth, tileHeight);
				g.drawImage(tilesImage, cx - 24 * tileWidth % tilesImage.getWidth(), cy - 24 * tileWidth / tilesImage.getWidth() * tileHeight,
						Graphics.TOP | Graphics.LEFT);
				cx -= tileWidth;
			}
			if (this.levelType == 2) {
				// The cage count blinks every 500 ms during the intro pan. The timer blinks in the
				// last 10 seconds and is capped at 60 while the pan uses the extra 5 seconds.
				if (countdownMs < 60000 || countdownMs / 500 % 2 == 0) {
					g.setClip(0, 0, maxX, maxY);
					cx = 2;
					cy = 144;
					g.setClip(cx, cy, tileWidth, tileHeight);
					g.drawImage(tilesImage, cx - 12 * tileWidth % tilesImage.getWidth(), cy - 12 * tileWidth / tilesImage.getWidth() * tileHeight,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(cx, cy - tileHeight, tileWidth, tileHeight);
					g.drawImage(tilesImage, cx - 21 * tileWidth % tilesImage.getWidth(), cy - 21 * tileWidth / tilesImage.getWidth() * tileHeight
							- tileHeight, Graphics.TOP | Graphics.LEFT);
					drawNumber(g, cx + tileWidth + 3, cy + (tileHeight - numbersImage.getHeight()) / 2, numbersImage, 8, 1, exitPositions.length
							- this.exitsReached, false);
				}
				if (countdownMs > 10000 || frameCounter / 15 % 2 == 0) {
					int time = countdownMs / 1000;
					if (time > 60) {
						time = 60;
					}
					g.setClip(0, 0, maxX, maxY);
					drawNumber(g, 98, 2, timeImage, 14, 2, time, false);
				}
			} else {
				g.setClip(0, 0, maxX, maxY);
				cx = 2;
				cy = 146;
				int itemsNeeded = totalItems - collectedCount;
				if (itemsNeeded < 0) {
					itemsNeeded = 0;
				}
				drawNumber(g, cx, cy, numbersImage, 8, 4, itemsNeeded, true);
			}
		}
		if (portalTimer > 0 && touchedPortal != -1) {
			scenePlayer.drawBanner(g, Localizer.localize(20));
		}
	}

	/**
	 * Draws the door character during phases 4 to 6 (columns of 31 pixels, starting 80 in), the
	 * drifting freed-cage sprite (item frames 1 and 2), the enemies (item frames 3 and 4), and the
	 * player, except in the lose state.
	 */
	private void drawCharacters(Graphics g) {
		final int maxX = 128;
		final int maxY = 160;

		if (screenState == 4 || screenState == 5 || screenState == 6) {
			int cx = doorX - cameraX;
			int cy = doorY - cameraY;
			int w = 40;
			int h = 31;
			int ih = lordImage.getHeight();
			g.setClip(0, 0, maxX, maxY);
			g.clipRect(cx, cy - ih, h, ih);
			int o = w * 2 + h * doorFrame;
			g.drawImage(lordImage, cx - o, cy, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (markerX != -1) {
			int cx = markerX - cameraX;
			int cy = markerY - cameraY;
			int w = itemCellWidth;
			int h = itemCellHeight;
			g.setClip(0, 0, maxX, maxY);
			g.clipRect(cx, cy - h, w, h);
			int o = w * (1 + frameCounter / 6 % 2);
			g.drawImage(itemsImage, cx - o, cy, Graphics.BOTTOM | Graphics.LEFT);
		}

		int w = itemCellWidth;
		int h = itemCellHeight;
		for (int i = 0; i < 3; i++) {
			if (enemyStates[i] != -1) {
				int cx = this.enemyPositions[i * 2] - cameraX;
				int cy = this.enemyPositions[i * 2 + 1] - cameraY;
				g.setClip(0, 0, maxX, maxY);
				g.clipRect(cx, cy - h, w, h);
				int o = w * (3 + frameCounter / 2 % 2);
				g.drawImage(itemsImage, cx - o, cy, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (screenState != 3) {
			int cx = (playerX >> 4) - cameraX;
			int cy = (playerY >> 4) - cameraY + 1;
			int ph = playerImage.getHeight();
			g.setClip(0, 0, maxX, maxY);
			g.clipRect(cx, cy - ph, playerWidth, ph);
			int o = playerWidth * facingFrame;
			g.drawImage(playerImage, cx - o, cy, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (screenState == 20) {
			scenePlayer.drawSprites(g);
		}
	}

	/**
	 * Draws digits right to left from slot num_digits - 1, taking digit i by dividing value by 10
	 * i times. Without leading zeros it stops after the most significant digit: 42 in 2 slots at x
	 * 98 puts 2 at 112 and 4 at 98. With leading_zeros the leftmost slot shows glyph 10 instead of
	 * a digit, so 7 in 4 slots draws 7, 0, 0 and glyph 10.
	 */
	private void drawNumber(Graphics g, int x, int y, Image font, int digit_width, int num_digits, int value, boolean leading_zeros) {
		int n, digit_x, xv;
		int m = 0;
		n = value;

		xv = x + (num_digits - 1) * digit_width;
		digit_x = xv;
		for (int i = 0; i < num_digits; i++) {
			n = value;
			for (int ii = 0; ii < i; ii++) {
				n /= 10;
			}

			m = n % 10;

			if (i == num_digits - 1 && leading_zeros) {
				m = 10;
			}

			g.setClip(0, 0, 128, 160);
			g.clipRect(digit_x, y, digit_width, font.getHeight());
			g.drawImage(font, digit_x - (m * digit_width), y, Graphics.TOP | Graphics.LEFT);

			if (!leading_zeros && n < 10) {
				return;
			}
			
			digit_x -= digit_width;
		}
	}

	public boolean isRunning() {
		return gameRunning;
	}

	public boolean isGameOver() {
		return gameOver;
	}
	
	/**
	 * Reads the tile layer from the same stream as loadLevel, right after its header fields. It
	 * then sets the collider and the camera limits. maxCameraX is the map width minus the screen:
	 * 20 columns give 280 - 128 = 152, and narrower maps give 0.
	 */
	private void loadLevelData(DataInputStream dis) throws Exception {
		tileMap.setSheet(tilesImage, tileWidth, tileHeight, 11, 13);
		tileMap.loadLayer(dis, 0);

		playerPhysics.setMap(tileMap.getTiles(), tileMap.getCols(), tileMap.getRows(), tileWidth, tileHeight, tileSolidity);

		scrollingX = false;
		scrollingY = false;
		scrollMarginX = 62;
		scrollMarginY = 62;
		cameraMarginX = 62;
		cameraMarginY = 78;

		maxCameraX = tileMap.getCols() * tileWidth - 128;
		if (maxCameraX < 0) {
			maxCameraX = 0;
		}

		playerPhysics.setShift(4);
	}

	/**
	 * Switches area. A negative id is a scene with the whole map in range. 0 is the main area down
	 * to mapStartRow, with the player at the spawn or the saved return point. 1 is the final stage
	 * between mapStartRow and mapEndRow. 2 and above are checkpoint areas, which save the
	 * main-area position. The camera is then clamped and all enemies and effects cleared.
	 */
	void setState(int levelId) {
		levelIndex = (byte) levelId;
		boolean first = true;

		if (levelId < 0) {
			first = false;
			minCameraY = 0;
			maxCameraY = tileMap.getRows() * tileHeight - 160 - 1;
			levelType = (byte) levelId;
			screenState = 20;
			if (levelId == -1) {
				SoundPlayer.playIntro();
			} else if (levelId == -2) {
				SoundPlayer.playGameEnd();
			}
		} else if (levelId == 0) {
			minCameraY = 0;
			// With mapStartRow 30 this is 420 - 161 = 259, so the view's bottom stays above the
			// area boundary.
			maxCameraY = mapStartRow * tileHeight - 160 - 1;

			playerX = spawnX;
			playerY = spawnY;

			if (savedX != -1) {
				playerX = savedX;
				playerY = savedY;
				savedX = -1;
				savedY = -1;
			}
			levelType = 0;
		} else if (levelId == 1) {
			minCameraY = mapStartRow * tileHeight;

			maxCameraY = mapEndRow * tileHeight - 160 - 1;
			playerX = bossStartX;
			playerY = bossStartY;
			countdownMs = 60000 + 5000;

			doorX = bossDoorX;
			doorY = bossDoorY;

			byte[] tiles = tileMap.getTiles();
			int cols = tileMap.getCols();
			// Each opened cage turns one secret spot and the cell to its right into tile 23.
			for (int i = 0; i < collectedTileCount && i < secretSpots.length; i++) {
				short s = secretSpots[i];
				tiles[s] = 23;
				tiles[s + 1] = 23;
			}
			exitsReached = 0;
			for (int i = 0; i < enemyStates.length; i++) {
				enemyStates[i] = -1;
			}
			screenState = 6;
			levelType = 2;
			SoundPlayer.playLord();
			alertBox = new Alert("");
	        alertBox.setString(Localizer.localize(6));
	        alertShown = true;
	        Display.getDisplay(midlet).setCurrent(alertBox, this);
		} else {
			if (levelId == 2) {
				minCameraY = mapEndRow * tileHeight;
			} else {
				minCameraY = checkpointBoundaries[levelId - 3] * tileHeight;
			}
			maxCameraY = checkpointBoundaries[levelId - 2] * tileHeight - 160 - 1;
			savedX = this.playerX;
			savedY = this.playerY;
			playerX = checkpointX[levelId - 2];
			playerY = checkpointY[levelId - 2];
			levelType = 1;

		}

		// Scenes keep their camera. Play areas start with the player at the left margin and
		// vertically centred on the real canvas height.
		if (first) {
			cameraX = (playerX >> 4) + playerWidth / 2 - this.scrollMarginX;
			cameraY = (playerY >> 4) - getHeight() / 2;
		}

		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX > maxCameraX) {
			cameraX = maxCameraX;
		}
		if (cameraY < minCameraY) {
			cameraY = minCameraY;
		}
		if (cameraY > maxCameraY) {
			cameraY = maxCameraY;
		}

		// enemyPositions and hitEffectPositions both hold 6 entries, so one loop clears both.
		for (int i = 0; i < enemyPositions.length; i++) {
			hitEffectPositions[i] = -1;
			enemyPositions[i] = -1;
		}

		for (int i = 0; i < enemyDirections.length; i++) {
			enemyDirections[i] = 0;
			enemyStates[i] = -1;
		}
	}

	/**
	 * Loads the board images and builds the two bar strips. The left strip repeats columns 18 to
	 * 22 of markImage every 8 pixels, the right one columns 23 to 27. It then empties the board
	 * and queue and fills safeSpots with all 14 border cells.
	 */
	private void initBoard() {
		currentPlayer = 0;

		try {
			gridImage = Image.createImage("/grid.png");
			markImage = Image.createImage("/bonus.png");
			cursorImage = Image.createImage("/cursor.png");
			lordImage = Image.createImage("/lord.png");
			playerImage = Image.createImage("/player.png");
			itemsImage = Image.createImage("/items.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		itemCellWidth = itemsImage.getWidth() / 5;
		itemCellHeight = itemsImage.getHeight();

		leftEdgeImage = Image.createImage(5, 160);
		rightEdgeImage = Image.createImage(5, 160);

		int ix = 18;
		Graphics ig = leftEdgeImage.getGraphics();
		for (int i = 0; i < leftEdgeImage.getHeight(); i += 8) {
			ig.setClip(0, i, 5, 8);
			ig.drawImage(markImage, -ix, i, Graphics.LEFT | Graphics.TOP);
		}
		ix += 5;
		ig = rightEdgeImage.getGraphics();
		for (int i = 0; i < rightEdgeImage.getHeight(); i += 8) {
			ig.setClip(0, i, 5, 8);
			ig.drawImage(markImage, -ix, i, Graphics.LEFT | Graphics.TOP);
		}

		boardReady = true;
		cursorCol = 0;
		cursorRow = 0;
		cursorMoveValid = true;
		pickedCol = -1;
		pickedRow = -1;
		doorY = 0;
		playerY = 0;
		elapsedTime = 0;
		facingFrame = 3;
		boardCells = new byte[boardSize];
		boardCopy = new byte[boardSize];

		pendingCells = new byte[2 * boardSize];
		queueTail = 0;
		queueHead = 0;
		leftPanelY = 80;
		leftPanelTarget = 80;
		rightPanelY = 80;
		rightPanelTarget = 80;
		roundOver = 0;
		safeSpots = new int[7 * 4];
		int m = 0;
		safeSpots[m++] = 0;
		safeSpots[m++] = 0;
		safeSpots[m++] = 4;
		safeSpots[m++] = 0;
		safeSpots[m++] = 0;
		safeSpots[m++] = 3;
		safeSpots[m++] = 4;
		safeSpots[m++] = 3;
		for (int i = 1, base = 4; i < 4; i++) {
			safeSpots[base + i * 4] = i;
			safeSpots[base + i * 4 + 1] = 0;
			safeSpots[base + i * 4 + 2] = i;
			safeSpots[base + i * 4 + 3] = 3;
			m = base + i * 4;
		}
		for (int i = 1, base = m; i < 3; i++) {
			safeSpots[base + i * 4] = 0;
			safeSpots[base + i * 4 + 1] = i;
			safeSpots[base + i * 4 + 2] = 4;
			safeSpots[base + i * 4 + 3] = i;
			m = base + i * 4;
		}
	}

	private void releaseBoardResources() {

		leftEdgeImage = null;
		rightEdgeImage = null;
		gridImage = null;
		markImage = null;
		cursorImage = null;
		safeSpots = null;
		lordImage = null;
		playerImage = null;
		itemsImage = null;
		boardCells = null;

	}

	/**
	 * Only acts in state 22 before the round ends. Keys 1, 3, 7 and 9 move the cursor diagonally.
	 * Movement is clamped to the 5 by 4 grid, and fire selects only a cell the current player may
	 * play.
	 */
	private void handleBoardInput(final int keyCode, final int gameAction) {
		switch (screenState) {
		case 22:
			if (roundOver != 0) {
				return;
			}
			if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
				if (cursorRow > 0) {
					cursorRow--;
				}
			}
			if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9) {
				if (cursorRow < 3) {
					cursorRow++;
				}
			}
			if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM7) {
				if (cursorCol > 0) {
					cursorCol--;
				}
			}
			if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM9) {
				if (cursorCol < 4) {
					cursorCol++;
				}
			}
			if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
				updateCursorValid();
				if (cursorMoveValid) {
					pickedCol = cursorCol;
					pickedRow = cursorRow;
				}
			}
			break;
		}
	}

	private void updateCursorValid() {
		int m = cursorCol + cursorRow * 5;
		// A cell is playable when it holds nothing or is owned by the player whose turn it is.
		cursorMoveValid = boardCells[m] == 0 || (currentPlayer == 0 && (boardCells[m] & 8) == 0)
				|| (currentPlayer == 1 && (boardCells[m] & 8) != 0);
	}

	/**
	 * Advances the board game one tick. The score bars move every second tick. A placement adds a
	 * mark; a cell that reaches capacity spills in state 23 over 10 ticks, which may set off a
	 * chain through the queue. The turn passes when nothing more spills, and 3 seconds after a
	 * side is wiped out the game ends.
	 */
	private void updateBoardGame(final int deltaMs, int elapsedTotal) {
		frameCounter++;
		if (frameCounter % 2 == 0) {
			animatePanels();
		}
		if (roundOver != 0) {
			elapsedTime += deltaMs;
			if (elapsedTime > 3000) {
				gameRunning = false;
				gameOver = true;
			}
		}
		switch (this.screenState) {
		case 22:
			updateCursorValid();
			if (pickedCol != -1) {
				setCellOwner(boardCells, pickedCol, pickedRow, currentPlayer);
				// A cell spills when its marks reach its capacity. For example, a corner holding 1
				// mark gets a second, is cleared, and queues (1,0) and (0,1).
				if (tryPlaceCell(boardCells, pickedCol, pickedRow, currentPlayer)) {
					pendingMove = pickedCol + pickedRow * 5;
					moveAnimFrame = 0;
					moveStartFrame = frameCounter;
					screenState = 23;
				} else {
					switchPlayer();
				}
				pickedCol = -1;
			}
			break;
		case 23:
			int elapsed = frameCounter - moveStartFrame;
			// moveStartFrame is set during a tick, so the next ticks see elapsed 1 to 9; at 10 the
			// spill is applied.
			boolean animating = elapsed > 0 && elapsed < moveLimit;
			if (!animating) {
				elapsed = moveLimit;
			}
			moveAnimFrame = elapsed;
			if (moveAnimFrame == moveLimit) {
				int col = pendingMove % 5;
				int row = pendingMove / 5;
				// Adds a mark to every neighbour and claims it. The queue then tells which of them
				// now spill in turn.
				markNeighbours(boardCells, col, row);
				int m = nextQueuedCell(boardCells);
				updateScores();
				if (roundOver == 0) {
					countScores(boardCells);
					// The scores are checked only once per round, so the round ends on the first
					// wipe-out. The winner's opponent bar drops 20 pixels.
					if (playerScore == 0 || opponentScore == 0) {
						if (playerScore == 0) {
							leftPanelTarget += 20;
							roundOver = 2;
							SoundPlayer.playLord();
						} else {
							rightPanelTarget += 20;
							roundOver = 1;
							SoundPlayer.playGameEnd();
						}
					}
				}
				if (m == -1) {
					switchPlayer();
					break;
				}
				pendingMove = m;
				moveAnimFrame = 0;
				moveStartFrame = frameCounter;
			}
			break;
		case 24:
			if (roundOver != 0) {
				break;
			}
			// The computer picks its cell once, then shows it for 20 ticks in state 25 before
			// playing it.
			chooseHintMove();
			moveStartFrame = 0;
			screenState = 25;
			break;
		case 25:
			doorFrame = 1;
			moveStartFrame++;
			if (moveStartFrame == 20) {
				doorFrame = 0;
				setCellOwner(boardCells, hintCol, hintRow, currentPlayer);
				if (tryPlaceCell(boardCells, hintCol, hintRow, currentPlayer)) {
					pendingMove = hintCol + hintRow * 5;
					moveAnimFrame = 0;
					moveStartFrame = frameCounter;
					screenState = 23;
				} else {
					switchPlayer();
				}
			}
			break;

		}
	}

	/**
	 * Adds one mark to each in-bounds orthogonal neighbour of (col,row) for currentPlayer. This
	 * captures the neighbours' existing marks.
	 */
	private void markNeighbours(final byte[] cells, final int col, final int row) {
		if (col > 0) {
			setCellOwner(cells, col - 1, row, currentPlayer);
		}
		if (col < 4) {
			setCellOwner(cells, col + 1, row, currentPlayer);
		}
		if (row > 0) {
			setCellOwner(cells, col, row - 1, currentPlayer);
		}
		if (row < 3) {
			setCellOwner(cells, col, row + 1, currentPlayer);
		}
	}

	/**
	 * Pops queued cells until one spills and returns its index, or -1 when the queue empties
	 * first. Cells popped without spilling are dropped.
	 */
	private int nextQueuedCell(final byte[] cells) {
		byte el = 0;
		boolean found = false;
		while (!found && queueTail != queueHead) {
			el = pendingCells[queueHead];
			found = tryPlaceCell(cells, el % 5, el / 5, currentPlayer);
			queueHead = ++queueHead % pendingCells.length;
		}
		if (found) {
			return el;
		} else {
			return -1;
		}
	}

	// tries every playable cell on a copy of the board and keeps the three best results
	private void chooseHintMove() {
		// For each cell player 1 may play, copies the board, adds a mark and runs the whole spill
		// chain on the copy. The three best results by player 1's mark count are kept in ascending
		// order, so index 2 is the best.
		int cellRow, cellCol, cellValue, choice = 0;
		int[] bestScores = new int[3];
		int[] bestCols = new int[3];
		int[] bestRows = new int[3];
		random.nextInt();
		countScores(boardCells);
		int baseDiff = opponentScore;
		cellCol = 0;
		int m;
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 5; c++) {
				System.arraycopy(boardCells, 0, boardCopy, 0, boardCells.length);
				m = c + r * 5;
				boolean canPlay = (boardCopy[m] == 0 || (boardCopy[m] & 8) != 0);
				if (canPlay) {
					// The simulated move adds a mark and claims the cell directly.
					boardCopy[m]++;
					boardCopy[m] |= 8;
					tryPlaceCell(boardCopy, c, r, currentPlayer);
					int steps = 0;
					while (queueTail != queueHead) {
						cellCol = m % 5;
						cellRow = m / 5;
						markNeighbours(boardCopy, cellCol, cellRow);
						m = nextQueuedCell(boardCopy);
						// Every 6 steps the simulation checks for a wiped-out side, to cut off
						// long chains; the cells still queued are dropped, as the real board shares
						// the queue.
						if (++steps > 5) {
							steps = 0;
							countScores(boardCopy);
							if (playerScore == 0 || opponentScore == 0) {
								queueHead = queueTail;
								break;
							}
						}
					}
					countScores(boardCopy);					
					// Inserts in ascending order. With [3,5,8] and a score of 6, shift is 1: [0]
					// takes [1], giving [5,5,8], then [1] becomes 6, giving [5,6,8].
					if (bestScores[0] < opponentScore) {
						int i = 0;
						while (i < bestScores.length && opponentScore > bestScores[i]) {
							i++;
						}
						i--;
						int shift=i;
						i = 0;
						while (i < shift) {
							bestScores[i] = bestScores[i + 1];
							bestCols[i] = bestCols[i + 1];
							bestRows[i] = bestRows[i + 1];
							i++;
						}
						bestScores[shift] = opponentScore;
						bestCols[shift] = c;
						bestRows[shift] = r;
					}
				}
			}
		}
		int choiceCount = bestScores.length;
		// If even the best move gains only its own mark over the current total, up to three empty
		// border cells from safeSpots become the candidates instead.
		if (bestScores[bestScores.length - 1] == baseDiff + 1) {
			int freeCount = 0;
			int spotCount=safeSpots.length;
			for (int i = 0; i < spotCount; i += 2) {
				cellCol = safeSpots[i];
				cellRow = safeSpots[i + 1];
				cellValue = cellCol + cellRow * 5;
				cellValue = boardCells[cellValue];
				if (cellValue == 0) {
					bestCols[freeCount] = cellCol;
					bestRows[freeCount] = cellRow;
					if (++freeCount == bestScores.length) {
						break;
					}
				}
		}
		if (freeCount != 0) {
			choiceCount = freeCount;
		}
	}
		// nextInt() % 100 lies between -99 and 99. Values strictly inside -40 to 40, 79 of the
		// 199, choose randomly among the candidates; the rest take index 2.
		m = random.nextInt() % 100;
		if (m < 40 && m > -40) {
			choice = random.nextInt() % choiceCount;
			if (choice < 0) {
			choice = -choice;
			}
		} else {
			choice = bestCols.length - 1;
		}
		hintCol = bestCols[choice];
		hintRow = bestRows[choice];

	}

	/**
	 * Moves each bar toward its target by 1 pixel per call, or by 2 while more than 10 pixels
	 * away.
	 */
	private void animatePanels() {
		int target = leftPanelTarget;
		if (leftPanelY < target) {
			leftPanelY++;
			if (target - leftPanelY > 10) {
				leftPanelY++;
			}
		} else if (leftPanelY > target) {
			leftPanelY--;
			if (leftPanelY - target > 10) {
				leftPanelY--;
			}
		}
		target = rightPanelTarget;
		if (rightPanelY < target) {
			rightPanelY++;
			if (target - rightPanelY > 10) {
				rightPanelY++;
			}
		} else if (rightPanelY > target) {
			rightPanelY--;
			if (rightPanelY - target > 10) {
				rightPanelY--;
			}
		}
	}

	/**
	 * Sets each bar's target height from its share of all marks, up to 112 pixels. Scores 3 to 1
	 * give targets 160 - 84 = 76 and 160 - 28 = 132. After a round ends, the loser's bar sits 30
	 * pixels lower.
	 */
	private void updateScores() {
		countScores(boardCells);
		final int totalScore = playerScore + opponentScore;
		if (totalScore != 0) {
			leftPanelTarget = 160 - 11200 * playerScore / totalScore / 100;
			rightPanelTarget = 160 - 11200 * opponentScore / totalScore / 100;
			if (roundOver == 2) {
				leftPanelTarget += 30;
			} else if (roundOver == 1) {
				rightPanelTarget += 30;
			}
		}
	}

	/**
	 * Player 1 is the computer, so its turn starts at state 24; player 0 returns to cursor input
	 * in state 22.
	 */
	private void switchPlayer() {
		currentPlayer = ++currentPlayer % 2;
		if (currentPlayer == 1) {
			this.screenState = 24;
		} else {
			screenState = 22;
		}
	}

	/**
	 * Capacity equals the number of neighbours: 2 in a corner, 3 on an edge, 4 inside. A full cell
	 * is emptied, which also drops its owner bit, and each in-bounds neighbour is queued. Returns
	 * false and leaves the cell unchanged otherwise.
	 */
	private boolean tryPlaceCell(byte[] cells, int col, int row, int owner) {
		int maxAllowed = 4;
		if (col == 0 || col + 1 == 5) {
			maxAllowed--;
		}
		if (row == 0 || row + 1 == 4) {
			maxAllowed--;
		}
		int idx = col + row * 5;
		if ((cells[idx] & 0x07) == maxAllowed) {
			cells[idx] = 0;
			if (col > 0) {
				pendingCells[queueTail] = (byte) (col - 1 + row * 5);
				queueTail = ++queueTail % pendingCells.length;
			}
			if (col < 4) {
				pendingCells[queueTail] = (byte) (col + 1 + row * 5);
				queueTail = ++queueTail % pendingCells.length;
			}
			if (row > 0) {
				pendingCells[queueTail] = (byte) (col + (row - 1) * 5);
				queueTail = ++queueTail % pendingCells.length;
			}
			if (row < 3) {
				pendingCells[queueTail] = (byte) (col + (row + 1) * 5);
				queueTail = ++queueTail % pendingCells.length;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a mark while below capacity, then sets ownership. For example, 0x0A (2 marks, player 1)
	 * played by player 0 on an inside cell becomes 0x0B and then 3 after the mask, so all marks
	 * change sides.
	 */
	private void setCellOwner(byte[] cells, int col, int row, int owner) {
		int idx = col + row * 5;
		int maxAllowed = 4;
		if (col == 0 || col == 4) {
			maxAllowed--;
		}
		if (row == 0 || row == 3) {
			maxAllowed--;
		}
		if ((cells[idx] & 0x07) < maxAllowed) {
			cells[idx]++;
		}
		if (owner == 0) {
			cells[idx] &= 0x07;
		} else if (owner == 1) {
			cells[idx] |= 0x08;
		}
	}

	/**
	 * Sums the marks on each side. A cell with bit 3 clear holds only count bits, so adding the
	 * whole byte adds its count.
	 */
	private void countScores(byte[] cells) {
		playerScore = 0;
		opponentScore = 0;
		int idx = 0;
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 5; c++) {
				if ((cells[idx] & 8) == 0) {
					playerScore += cells[idx];
				} else {
					opponentScore += (cells[idx] & 7);
				}
				idx++;
			}
		}
	}

	/**
	 * Draws up to four 9 by 9 marks in a 2 by 2 layout inside the cell. Player 1's marks come from
	 * the second 9-pixel column of markImage.
	 */
	private void drawCellMarks(Graphics g, int x, int y, int cell) {
		x += 2;
		y += 2;
		int width = 9;
		int height = 9;
		int rx = 0;
		int count = cell;
		if ((cell & 8) != 0) {
			rx = width;
			count &= 0x07;
		}
		if (count > 0) {
			g.setClip(x, y, width, height);
			g.drawImage(markImage, x - rx, y, Graphics.TOP | Graphics.LEFT);
		}
		if (count > 1) {
			g.setClip(x + width, y, width, height);
			g.drawImage(markImage, x + width - rx, y, Graphics.TOP | Graphics.LEFT);
		}
		if (count > 2) {
			g.setClip(x, y + height, width, height);
			g.drawImage(markImage, x - rx, y + height, Graphics.TOP | Graphics.LEFT);
		}
		if (count > 3) {
			g.setClip(x + width, y + height, width, height);
			g.drawImage(markImage, x + width - rx, y + height, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws four marks flying from cell (px,py) toward its in-bounds neighbours. Over frames 0 to
	 * 10 they travel one cell: at frame 5, 10 pixels across or 11 down.
	 */
	private void drawMoveAnimation(Graphics g, int x, int y, int px, int py, int color, int lastFrame) {
		x += px * 20;
		y += py * 23;
		x += 2;
		y += 2;
		int width = 9;
		int height = 9;
		int r = 0;
		if (color == 1) {
			r = width;
		}
		int ox = 20 * lastFrame / 10;
		int oy = 23 * lastFrame / 10;
		if (px > 0) {
			g.setClip(x - ox, y, width, height);
			g.drawImage(markImage, x - r - ox, y, Graphics.TOP | Graphics.LEFT);
		}
		if (px < 4) {
			g.setClip(x + ox + width, y, width, height);
			g.drawImage(markImage, x - r + ox + width, y, Graphics.TOP | Graphics.LEFT);
		}
		if (py > 0) {
			g.setClip(x + width, y - oy, width, height);
			g.drawImage(markImage, x - r + width, y - oy, Graphics.TOP | Graphics.LEFT);
		}
		if (py < 3) {
			g.setClip(x, y + oy + height, width, height);
			g.drawImage(markImage, x - r, y + oy + height, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * State 21 is a plain white screen. Otherwise it draws the background, grid, marks, any spill
	 * animation and the blinking cursor. Each bar carries a character on top. The computer's
	 * chosen cell is marked in state 25, and a banner appears 1.5 seconds after the round ends.
	 */
	private void drawBoardScreen(final Graphics g) {
		if (screenState != 21) {
			int sx = (128 - gridImage.getWidth()) / 2;
			int sy = (160 - gridImage.getHeight()) / 2 - 1;

			drawBackground(g);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(gridImage, sx, sy, Graphics.TOP | Graphics.LEFT);
			sx++;
			sy++;
			final int cellW = 20;
			final int cellH = cellW + 3;
			final int markW = 9;
			final int markH = 9;
			int idx = 0;
			for (int r = 0; r < 4; r++) {
				for (int c = 0; c < 5; c++) {
					drawCellMarks(g, sx + c * cellW, sy + r * cellH, boardCells[idx]);
					idx++;
				}
			}
			if (screenState == 23) {
				int c = pendingMove % 5;
				int r = pendingMove / 5;
				g.setClip(0, 0, getWidth(), getHeight());
				drawMoveAnimation(g, sx, sy, c, r, currentPlayer, moveAnimFrame);
			}
			if (screenState == 22 && roundOver == 0) {
				int width = cursorImage.getWidth() / 2;
				int height = cursorImage.getHeight();
				int cx = sx + cursorCol * cellW;
				int cy = sy + cursorRow * cellH;
				cx -= (width - cellW) / 2;
				cy -= (height - cellH) / 2;
				g.setClip(cx, cy, width, height);
				// A valid cursor alternates every 16 ticks between the two halves of cursorImage;
				// an invalid one stays on the first half.
				if ((cursorMoveValid && frameCounter / 16 % 2 == 0)) {
					cx -= cursorImage.getWidth() / 2;
				}
				g.drawImage(cursorImage, cx, cy, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 128, 160);
			int ly = leftPanelY;
			int ry = rightPanelY;
			g.drawImage(leftEdgeImage, 4, ly, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rightEdgeImage, 119, ry, Graphics.TOP | Graphics.LEFT);
			int baseY = ly + playerY;
			int cx = 4 - (playerWidth - leftEdgeImage.getWidth()) / 2;
			int h = playerImage.getHeight();
			g.clipRect(cx, baseY - h, playerWidth, h);
			int o = playerWidth * facingFrame;
			g.drawImage(playerImage, cx - o, baseY, Graphics.BOTTOM | Graphics.LEFT);
			int w = 31;
			baseY = ry + doorY;
			cx = 119 - (w - rightEdgeImage.getWidth()) / 2 - 1;
			h = lordImage.getHeight();
			g.setClip(0, 0, 128, 160);
			g.clipRect(cx, baseY - h, w, h);
			o = w * doorFrame + 80;
			g.drawImage(lordImage, cx - o, baseY, Graphics.BOTTOM | Graphics.LEFT);
			if (screenState == 25) {
				int cx1 = hintCol * 20;
				int cy1 = hintRow * 23;
				cx1 = cx1 + (128 - gridImage.getWidth()) / 2;
				cy1 = cy1 + ((160 - gridImage.getHeight()) / 2 - 1);
				cx1 = cx1 + (20 - itemCellWidth) / 2;
				cy1 = cy1 + (23 - itemCellHeight) / 2;
				int w1 = itemCellWidth;
				g.setClip(cx1, cy1, w1, itemCellHeight);
				int animStep = frameCounter / 2;
				cx1 = cx1 - w1 * (3 + animStep % 2);
				g.drawImage(itemsImage, cx1, cy1, Graphics.TOP | Graphics.LEFT);
			}
			if (elapsedTime > 1500) {
				g.setClip(0, 0, getWidth(), getHeight());
				scenePlayer.drawBanner(g, Localizer.localize(8));
			}
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Reads only the first boolean of record 1 to learn whether a platformer game was saved. Any
	 * store error is ignored.
	 */
	public void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("MIKI", true);
			if (rs.getNumRecords() != 0) {
				byte data[] = rs.getRecord(1);
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(new ByteArrayInputStream(data));
					gameRunning = dis.readBoolean();
					hasSavedGame = false;
					if (gameRunning) {
						hasSavedGame = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (dis != null) {
							dis.close();
						}
					} catch (Exception e) {
					}
					dis = null;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads record 1 in the exact order saveGame writes it, so both must change together.
	 * loadLevel must already have run, because arrays such as segments and collectedItems are
	 * filled in place. setState sets the area and camera limits before the saved fields overwrite
	 * the positions. Tile changes are then replayed from the recorded indices.
	 */
	public void loadSavedGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("MIKI", true);
			int recordNum = rs.getNumRecords();
			if (recordNum != 0) {
				byte data[] = rs.getRecord(1);
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(new ByteArrayInputStream(data));
					if (dis.readBoolean()) {
						startMode = 0;
						gameRunning = true;

						frameAccumulator = 40;

						savedX = -1;
						savedY = -1;
						setState(dis.readByte());
						transitionType = dis.readByte();
						exitsReached = dis.readInt();
						collectedTileCount = dis.readInt();
						for (int i = 0; i < collectedTiles.length; i++) {
							collectedTiles[i] = dis.readInt();
						}
						collectedCount = dis.readInt();
						for (int i = 0; i < collectedItems.length; i++) {
							collectedItems[i] = dis.readInt();
						}
						playerX = dis.readInt();
						playerY = dis.readInt();
						savedX = dis.readInt();
						savedY = dis.readInt();
						jumpStep = dis.readInt();
						facingFrame = dis.readInt();
						elapsedTime = dis.readInt();
						screenState = dis.readInt();
						previousState = dis.readInt();
						moveState = dis.readInt();
						countdownMs = dis.readInt();
						lives = dis.readInt();
						segmentStart = dis.readInt();
						for (int i = 0; i < segments.length; i++) {
							for (int j = 0; j < segments[i].length; j++) {
								segments[i][j] = dis.readShort();
							}
						}
						for (int i = 0; i < segmentX.length; i++) {
							segmentX[i] = dis.readShort();
						}
						visibleSegmentCount = dis.readInt();
						standingOn = dis.readInt();
						frameCounter = dis.readInt();
						for (int i = 0; i < enemyPositions.length; i++) {
							enemyPositions[i] = dis.readShort();
						}
						enemySlot = dis.readInt();
						for (int i = 0; i < enemyDirections.length; i++) {
							enemyDirections[i] = dis.readByte();
						}
						for (int i = 0; i < enemyStates.length; i++) {
							enemyStates[i] = dis.readByte();
						}
						for (int i = 0; i < hitEffectPositions.length; i++) {
							hitEffectPositions[i] = dis.readShort();
						}
						for (int i = 0; i < hitEffectTimes.length; i++) {
							hitEffectTimes[i] = dis.readInt();
						}
						markerX = dis.readInt();
						markerY = dis.readInt();
						stage = dis.readInt();
						phaseStartFrame = dis.readInt();
						doorX = dis.readShort();
						doorY = dis.readShort();
						doorFrame = dis.readByte();
						bonusTriggered = dis.readBoolean();
						portalEntryPending = dis.readBoolean();
						touchedPortal = dis.readInt();
						portalTimer = dis.readInt();
						animCounter = dis.readInt();
						segmentScanIndex = dis.readInt();
						cameraX = dis.readInt();
						cameraY = dis.readInt();
						alertTimer = dis.readInt();
						jumping = dis.readBoolean();
						byte[] tiles = tileMap.getTiles();
						int cols = tileMap.getCols();
						int idx = 0;
						for (int n = 0; n < exitsReached; n++) {
							// Each reached exit clears its cage and the tile above, as the pickup
							// did.
							idx = exitPositions[n];
							tiles[idx] = 0;
							tiles[idx - cols] = 0;

						}
						for (int n = 0; n < collectedTileCount; n++) {
							int c = collectedTiles[n] % cols;
							int r = collectedTiles[n] / cols;
							tileMap.setTile(c, r, (byte) 0);
							tileMap.setTile(c, r - 1, (byte) 0);
						}
						for (int n = 0; n < collectedCount; n++) {
							int c = collectedItems[n] % cols;
							int r = collectedItems[n] / cols;
							tileMap.setTile(c, r, (byte) 0);
						}
						// The opened bonus door is redrawn, because it exists only as tile edits.
						if (bonusTriggered) {
							tileMap.setTile(15, 7, (byte) 0);
							tileMap.setTile(bonusCellX, bonusCellY, (byte) 16);
							tileMap.setTile(bonusCellX + 1, bonusCellY, (byte) 17);
							tileMap.setTile(bonusCellX, bonusCellY + 1, (byte) 18);
							tileMap.setTile(bonusCellX + 1, bonusCellY + 1, (byte) 19);
						}
						scenePlayer.readState(dis);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (dis != null) {
							dis.close();
						}
					} catch (Exception e) {
					}
					dis = null;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes false alone unless the platformer is running. Otherwise it writes every field that
	 * loadSavedGame reads back, followed by the scene state. Record 1 is added on the first save
	 * and replaced afterwards.
	 */
	public void saveGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("MIKI", true);
			byte data[] = null;
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeBoolean(gameRunning && startMode == 0);
				if (gameRunning && startMode == 0) {
					dos.writeByte(levelIndex);
					dos.writeByte(transitionType);
					dos.writeInt(exitsReached);
					dos.writeInt(collectedTileCount);
					for (int i = 0; i < collectedTiles.length; i++)	 {
						dos.writeInt(collectedTiles[i]);
					}
					dos.writeInt(collectedCount);
					for (int i = 0; i < collectedItems.length; i++) {
						dos.writeInt(collectedItems[i]);
					}
					dos.writeInt(playerX);
					dos.writeInt(playerY);
					dos.writeInt(savedX);
					dos.writeInt(savedY);
					dos.writeInt(jumpStep);
					dos.writeInt(facingFrame);
					dos.writeInt(elapsedTime);
					dos.writeInt(screenState);
					dos.writeInt(previousState);            
					dos.writeInt(moveState);            
					dos.writeInt(countdownMs);
					dos.writeInt(lives);            
					dos.writeInt(segmentStart);
					for (int i = 0; i < segments.length; i++) {        
						for (int j = 0; j < segments[i].length; j++) {
							dos.writeShort(segments[i][j]);
						}
					}                    
					for (int i = 0; i < segmentX.length; i++) {        
						dos.writeShort(segmentX[i]);
					}                    
					dos.writeInt(visibleSegmentCount);              
					dos.writeInt(standingOn);                            
					dos.writeInt(frameCounter);                          
					for (int i = 0; i < enemyPositions.length; i++) {            
						dos.writeShort(enemyPositions[i]);
					}                    
					dos.writeInt(enemySlot);                          
					for (int i = 0; i < enemyDirections.length; i++) {            
						dos.writeByte(enemyDirections[i]);
					}                    
					for (int i = 0; i < enemyStates.length; i++) {            
						dos.writeByte(enemyStates[i]);
					}                    
					for (int i = 0; i < hitEffectPositions.length; i++) {            
						dos.writeShort(hitEffectPositions[i]);
					}                    
					for (int i = 0; i < hitEffectTimes.length; i++) {            
						dos.writeInt(hitEffectTimes[i]);
					}                    
					dos.writeInt(markerX);                            
					dos.writeInt(markerY);                            
					dos.writeInt(stage);
					dos.writeInt(phaseStartFrame);                            
					dos.writeShort(doorX);                            
					dos.writeShort(doorY);                            
					dos.writeByte(doorFrame);
					dos.writeBoolean(bonusTriggered);
					dos.writeBoolean(portalEntryPending);
					dos.writeInt(touchedPortal);
					dos.writeInt(portalTimer);
					dos.writeInt(animCounter);
					dos.writeInt(segmentScanIndex);
					dos.writeInt(cameraX);
					dos.writeInt(cameraY);
					dos.writeInt(alertTimer);
					dos.writeBoolean(jumping);                         		
					scenePlayer.writeState(dos);		    
				}
				data = baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (baos != null) {
						baos.close();
					}
				} catch (Exception e) {
				}
				baos = null;
			}
			// If writing failed, data is null, this throws, and the outer catch skips the record
			// update; the store is closed either way.
			try {
				// An empty store gets its first record here; later saves overwrite record 1.
				int recordNum = rs.getNumRecords();
				if (recordNum == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the menu when the canvas is hidden during active, unpaused play, but not when the
	 * cause is this class's own Alert. The flag is cleared, so the next hide counts again.
	 */
	@Override
	public void hideNotify() {
		boolean showMenu = active && !isPaused() && !alertShown;	
		alertShown= false;
		super.hideNotify();
		if (showMenu) {
			showMenu();
		}
	}	
}
