/*
 * Drives the game end to end in a headless MicroEmulator whose record stores are kept in memory.
 * Each test runs a static check method through inGame, which loads this class again in the
 * MIDlet's class loader, so that the check sees the running game's own classes and statics.
 * Helpers read private fields by reflection, wait for the player's turn and call keyPressed
 * directly. All checks share one running game and its board, so several first start a new game,
 * and the exit test starts the emulator again afterwards. The storage tests run in the test's own
 * loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as it runs in headless MicroEmulator. The checks named check* run inside the MIDlet's
 * class loader, where GameCanvas, TileMap and the rest are the running game's own classes.
 */
public class GameTest {
	/**
	 * The running MIDlet, typed as Object because its class comes from the emulator's loader and
	 * not from this one.
	 */
	private static Object midlet;

	@BeforeClass
	public static void startGame() {
		// Starts the emulator headless with in-memory record stores and the GameMIDlet class; the
		// exit test calls this again.
		Headless.main(new String[] { "--rms", "memory", "GameMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	private static void inGame(String check) throws Throwable {
		try {
			// Loading and initializing this class through the MIDlet's loader makes GameCanvas,
			// TileMap and the rest inside the check resolve to the game's own classes; the check
			// takes the MIDlet as Object because the two loaders have different GameMIDlet
			// classes.
			Class.forName(GameTest.class.getName(), true, midlet.getClass().getClassLoader())
					.getDeclaredMethod(check, Object.class).invoke(null, midlet);
		} catch (InvocationTargetException e) {
			// The check's own exception, such as an AssertionError, is rethrown in place of the
			// reflection wrapper, so JUnit reports it directly.
			throw e.getCause();
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// When the owner is a Class, a static field of that class is read; for any other object,
		// an instance field of its runtime class is read. Only fields declared on that class are
		// found, not inherited ones.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		// For a static field, get ignores the object passed, so passing the Class works.
		return f.get(owner);
	}

	private static byte state(GameCanvas canvas) throws Exception {
		// 0 is the player's turn, 1 the computer's turn and 2 game over.
		return ((Byte) field(canvas, "state")).byteValue();
	}

	private static GameCanvas waitForPlayer() throws Exception {
		GameCanvas canvas = (GameCanvas) field(GameMIDlet.class, "gameScreen");
		// Polls every 50 ms for up to 600 rounds, so a search that never ends fails the assertion
		// after about 30 seconds instead of hanging the test.
		for (int i = 0; i < 600 && state(canvas) != 0; i++)
			Thread.sleep(50);
		assertEquals("the player's turn", 0, state(canvas));
		return canvas;
	}

	private static void press(GameCanvas canvas, int gameAction, int times) {
		// Each press runs keyPressed directly with the device's key code for the action, so its
		// effect is complete when the call returns.
		for (int i = 0; i < times; i++)
			canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	/** Moves the cursor to the black king's square, whatever square it was on. */
	private static void toBlackKing(GameCanvas canvas) {
		// Because the cursor stops at the edges, 9 presses of LEFT reach row 9 from any row and 8
		// presses of UP reach column 0 from any column; 4 presses of DOWN then give column 4.
		press(canvas, Canvas.LEFT, 9);
		press(canvas, Canvas.UP, 8);
		press(canvas, Canvas.DOWN, 4);
	}

	/** From the black king's square: three rows on to the pawn, select it, one row on, play. */
	private static void playPawnForward(GameCanvas canvas) {
		toBlackKing(canvas);
		// 3 presses of RIGHT from row 9 give row 6, where the opening has the black pawn (code 14)
		// on column 4; 1 more press gives row 5.
		press(canvas, Canvas.RIGHT, 3);
		press(canvas, Canvas.FIRE, 1);
		press(canvas, Canvas.RIGHT, 1);
		press(canvas, Canvas.FIRE, 1);
	}

	/** Starts a new game through its Command and waits for the computer's first move. */
	private static GameCanvas newGame() throws Exception {
		// The newGame command is ignored on the computer's turn, so the test waits for the
		// player's turn first.
		GameCanvas canvas = waitForPlayer();
		canvas.commandAction((Command) field(canvas, "newGame"), canvas);
		// startGame gives the computer the first move, so this waits for the computer's answer.
		return waitForPlayer();
	}

	@Test
	public void startsAndAnswersTheMove() throws Throwable {
		inGame("checkStartAndMove");
	}

	public static void checkStartAndMove(Object midlet) throws Exception {
		GameCanvas canvas = waitForPlayer();
		assertSame(canvas, Display.getDisplay((GameMIDlet) midlet).getCurrent());
		// boardX must lie 450 to the right of the ground tile with id 0, and boardY level with
		// that tile.
		TileMap map = (TileMap) field(GameCanvas.class, "map");
		for (int i = 0; i < map.groundLayer.length; i++)
			if (map.groundLayer[i][0] == 0) {
				assertEquals(map.groundLayer[i][1] + 450, GameCanvas.boardX);
				assertEquals(map.groundLayer[i][2], GameCanvas.boardY);
			}
		// 32 map entities, one figure for each piece.
		assertEquals(32, map.entryCount);

		byte[][][] board = (byte[][][]) field(canvas, "board");
		assertEquals(14, board[6][4][0]);
		playPawnForward(canvas);
		assertEquals(14, board[5][4][0]);
		assertEquals(0, board[6][4][0]);

		waitForPlayer();
		Move answer = MoveSearch.bestMove;
		// The computer's answer has been played: its target holds a red piece and its source
		// square is empty.
		assertTrue(XiangqiRules.isRedPiece(board[answer.to.y][answer.to.x][0]));
		assertEquals(0, board[answer.from.y][answer.from.x][0]);
	}

	@Test
	public void refusesAnIllegalMove() throws Throwable {
		inGame("checkIllegalMove");
	}

	public static void checkIllegalMove(Object midlet) throws Exception {
		GameCanvas canvas = waitForPlayer();
		byte[][][] board = (byte[][][]) field(canvas, "board");
		String before = Arrays.deepToString(board);
		// The black king selected, then FIRE on the square two rows ahead: a king steps one.
		toBlackKing(canvas);
		press(canvas, Canvas.FIRE, 1);
		press(canvas, Canvas.RIGHT, 2);
		press(canvas, Canvas.FIRE, 1);
		assertEquals("Illegal move", field(canvas, "message"));
		// The refused move leaves both board layers as they were and keeps the player's turn.
		assertEquals(before, Arrays.deepToString(board));
		assertEquals(0, state(canvas));
	}

	@Test
	public void takingTheKingEndsTheGameAndAKeyStartsANewOne() throws Throwable {
		inGame("checkWinAndNewGame");
	}

	public static void checkWinAndNewGame(Object midlet) throws Exception {
		GameCanvas canvas = newGame();
		byte[][][] board = (byte[][][]) field(canvas, "board");
		Figure[] figures = (Figure[]) field(canvas, "figures");
		// The kings' file cleared: the black king may take the red one.
		for (int row = 1; row < 9; row++) {
			// Figures on the cleared squares are marked dead, as play would do, so board and
			// figures stay in step.
			if (board[row][4][1] >= 0)
				figures[board[row][4][1]].alive = false;
			board[row][4][0] = 0;
			board[row][4][1] = -1;
		}
		toBlackKing(canvas);
		press(canvas, Canvas.FIRE, 1);
		// 9 presses of RIGHT from row 9 reach row 0, the red king's square on column 4.
		press(canvas, Canvas.RIGHT, 9);
		press(canvas, Canvas.FIRE, 1);
		assertEquals(2, state(canvas));
		assertTrue(((String[]) field(canvas, "resultLines"))[0].startsWith("You win"));
		// Painting into an offscreen image runs the game-over drawing without a display.
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());

		// Any key in game over starts a new game: both kings and the black pawn are back on their
		// opening squares, in the same board array.
		press(canvas, Canvas.FIRE, 1);
		assertEquals(8, board[9][4][0]);
		assertEquals(1, board[0][4][0]);
		assertEquals(14, board[6][4][0]);
		// Leaves the game on the player's turn for the tests that follow.
		waitForPlayer();
	}

	@Test
	public void difficultyCommandSetsTheLevelOfTheNextAnswer() throws Throwable {
		inGame("checkDifficulty");
	}

	public static void checkDifficulty(Object midlet) throws Exception {
		GameCanvas canvas = newGame();
		Command level = (Command) field(canvas, "level");
		int start = GameCanvas.difficulty;
		// Six presses go through all five levels and wrap: from a start of 2 the level goes 3, 4,
		// 5, 1, 2, 3, matching (start + i - 1) % 5 + 1.
		for (int i = 1; i <= 6; i++) {
			canvas.commandAction(level, canvas);
			assertEquals((start + i - 1) % 5 + 1, GameCanvas.difficulty);
		}
		MoveSearch search = (MoveSearch) field(canvas, "search");
		// Set to zero so the assertion shows that computerMove set it from the level.
		search.maxDepth = 0;
		playPawnForward(canvas);
		waitForPlayer();
		assertEquals(GameCanvas.difficulty + 1, search.maxDepth);
	}

	@Test
	public void pausedGameAnswersOnlyWhenShownAgain() throws Throwable {
		inGame("checkPause");
	}

	public static void checkPause(Object midlet) throws Exception {
		GameCanvas canvas = newGame();
		((GameMIDlet) midlet).pauseApp(); // as the platform pauses it
		Thread.sleep(100); // the tick that was under way ends
		playPawnForward(canvas);
		Thread.sleep(2000); // longer than an answer takes at any level
		// State 1: the computer's turn has been reached, but no search has run.
		assertEquals("no answer while paused", 1, state(canvas));
		((GameMIDlet) midlet).startApp(); // as the platform resumes it
		waitForPlayer();
	}

	/** Exit ends the MIDlet, so the other tests get the game started anew. */
	@Test
	public void exitEndsTheGameThreadAndReleasesTheMap() throws Throwable {
		try {
			inGame("checkExit");
		} finally {
			// Exit ended the MIDlet, so a fresh emulator and game are started for the remaining
			// tests, whatever the check's outcome.
			startGame();
		}
	}

	public static void checkExit(Object midlet) throws Exception {
		GameCanvas canvas = waitForPlayer();
		assertEquals(1, gameThreads());
		canvas.commandAction((Command) field(canvas, "exit"), canvas);
		// Waits up to 20 rounds of 50 ms for the thread to leave run, which checks running once
		// per 50 ms tick.
		for (int i = 0; i < 20 && gameThreads() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, gameThreads());
		TileMap map = (TileMap) field(GameCanvas.class, "map");
		assertNull(map.frames);
		assertNull(map.groundLayer);
	}

	private static int gameThreads() {
		int count = 0;
		// Counts frames of GameCanvas.run over the stacks of all live threads, so each thread in
		// the game loop counts once.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run"))
					count++;
		return count;
	}

	@Test
	public void searchTakesAHangingPieceAndLeavesTheBoard() throws Throwable {
		inGame("checkSearch");
	}

	public static void checkSearch(Object midlet) throws Exception {
		// Waits for the player's turn so that the game's own search, which writes the same static
		// bestMove, is idle.
		GameCanvas canvas = waitForPlayer();
		// A bare board with layer 1 at -1 everywhere: kings on columns 4 and 5, so they don't face
		// each other, a red piece (2) on 0,5 and a black piece (9) on 6,5, with nothing between
		// them.
		byte[][][] board = new byte[10][9][2];
		for (int row = 0; row < 10; row++)
			for (int col = 0; col < 9; col++)
				board[row][col][1] = -1;
		board[0][4][0] = 1;
		board[9][5][0] = 8;
		board[5][0][0] = 2;
		board[5][6][0] = 9;
		String before = Arrays.deepToString(board);
		MoveSearch search = new MoveSearch(canvas);
		search.maxDepth = 3;
		// findBestMove must return the board it was given and leave it as it was after searching.
		assertSame(board, search.findBestMove(board));
		assertEquals(before, Arrays.deepToString(board));
		Move best = MoveSearch.bestMove;
		// The red piece on column 0 takes the undefended black piece on column 6 along row 5.
		assertEquals("0,5 to 6,5", best.from.x + "," + best.from.y + " to " + best.to.x + "," + best.to.y);
	}

	@Test
	public void paintsPiecesInDepthOrder() throws Throwable {
		inGame("checkPaint");
	}

	public static void checkPaint(Object midlet) throws Exception {
		Figure piece = new Figure("/piece.png", "/piece.bin");
		Figure other = new Figure("/cursor.png", "/cursor.bin");
		Piece marker = new Piece("/marker.png", "/marker.bin");
		// The piece and the other figure stand on the same square, so only their draw order
		// decides which one shows at the sample point.
		LevelRenderer renderer = renderer(new Figure[] { piece, other }, new Piece[] { marker });
		piece.setPosition(2, 5);
		other.setPosition(2, 5);
		marker.setPosition(4, 5);
		Camera camera = (Camera) field(renderer, "camera");
		// The camera places the piece's position 40 pixels in from the view's top-left; samples
		// are taken at 48,48 in the view.
		camera.x = piece.getPosX() - 40;
		camera.y = piece.getPosY() - 40;
		int pieceColour = 0xF4E4C0, otherColour = 0x30C030, markerColour = 0x2040FF;
		int x = 48, y = 48, markerX = marker.getPosX() - camera.x + 8, markerY = marker.getPosY() - camera.y + 18;

		other.jump(4, -2); // 4 pixels lower on the screen: drawn over the piece
		assertEquals(otherColour, pixel(renderer, x, y));
		other.jump(-8, 4); // 4 pixels higher: the piece covers it
		assertEquals(pieceColour, pixel(renderer, x, y));

		// A dead figure isn't drawn, so the other figure shows again; the marker is drawn only
		// while visible is set.
		piece.alive = false;
		assertEquals(otherColour, pixel(renderer, x, y));
		marker.visible = true;
		assertEquals(markerColour, pixel(renderer, markerX, markerY));
		marker.visible = false;
		assertNotEquals(markerColour, pixel(renderer, markerX, markerY));
	}

	/** A renderer of the game's loaded map, with a 176x160 view and the given figures and markers. */
	private static LevelRenderer renderer(Figure[] enemies, Piece[] traps) throws Exception {
		// A separate renderer and camera over the game's loaded map, so the running game's view is
		// left alone.
		LevelRenderer renderer = new LevelRenderer();
		Camera camera = new Camera();
		camera.viewWidth = 176;
		camera.viewHeight = 160;
		renderer.setLevel((TileMap) field(GameCanvas.class, "map"));
		renderer.setCamera(camera);
		renderer.setEnemies(enemies);
		renderer.setTraps(traps);
		Figure player = new Figure("/cursor.png", "/cursor.bin");
		// The player figure is marked dead so it isn't drawn over the figures being checked.
		player.alive = false;
		renderer.setPlayer(player);
		renderer.allocateDrawOrder();
		return renderer;
	}

	private static int pixel(LevelRenderer renderer, int x, int y) {
		// Each call paints a fresh 176x160 image and returns the one pixel's RGB without its
		// alpha.
		Image image = Image.createImage(176, 160);
		renderer.paintAll(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void cameraFollowsItsTargetsInsideTheLevel() throws Throwable {
		inGame("checkCamera");
	}

	public static void checkCamera(Object midlet) throws Exception {
		Figure target = new Figure("/piece.png", "/piece.bin");
		Piece trap = new Piece("/marker.png", "/marker.bin");
		Sprite projectile = new Sprite("/boss.png", "/boss.bin");
		LevelRenderer renderer = renderer(new Figure[] { target }, new Piece[] { trap });
		renderer.setPlayer(target);
		renderer.setProjectiles(new Sprite[] { projectile });
		Camera camera = (Camera) field(renderer, "camera");

		target.setPosition(4, 0);
		// 88 is half of the 176-pixel view width, so this is the target's horizontal distance from
		// the centre of the view.
		int before = Math.abs(target.screenX((byte) 0) - camera.x - 88);
		renderer.scrollToPlayer((byte) 0, (byte) 0, (byte) 0);
		assertTrue(Math.abs(target.screenX((byte) 0) - camera.x - 88) < before);
		// The camera is put back at 0 before each scroll, so each call must close the same
		// distance again.
		camera.x = 0;
		renderer.scrollToEnemy((byte) 0, 0, (byte) 0, (byte) 0);
		assertTrue(Math.abs(target.screenX((byte) 0) - camera.x - 88) < before);
		trap.setPosition(4, 0);
		camera.x = 0;
		// With 1 as its first argument, scrollToEnemy follows the trap instead of the figure.
		renderer.scrollToEnemy((byte) 1, 0, (byte) 0, (byte) 0);
		assertTrue(Math.abs(trap.screenX((byte) 0) - camera.x - 88) < before);

		projectile.setPos(10000, 10000);
		// A target far beyond the level is followed only to the far edge: after 50 steps the
		// camera stops at the level size less the 176x160 view.
		for (int i = 0; i < 50; i++)
			renderer.scrollToProjectile(0, (byte) 0, (byte) 0);
		TileMap map = (TileMap) field(renderer, "level");
		assertEquals(map.width - 176, camera.x);
		assertEquals(map.height - 160, camera.y);
		projectile.setPos(-10000, -10000);
		// A single step toward a target far before the level's origin puts the camera back at 0,0.
		renderer.scrollToProjectile(0, (byte) 0, (byte) 0);
		assertEquals(0, camera.x);
		assertEquals(0, camera.y);
	}

	/** GameStorage runs here with this loader's GameCanvas statics, as the canvas calls it. */
	@Test
	public void savedGameComesBack() throws Exception {
		// Slot 1 is saved with level 4 and code 8 on 9,4 as figure 27, then every value is
		// changed, so loading must bring each one back.
		byte slot = 1;
		GameCanvas.difficulty = 4;
		GameCanvas.boardCells[9][4] = 8;
		GameCanvas.boardFigures[9][4] = 27;
		GameStorage.saveGameData(slot);
		GameCanvas.slotUsed[slot] = true;
		GameCanvas.textTable[slot][0] = "Level 4";
		GameStorage.saveDataNum(slot, "Opening");

		GameCanvas.difficulty = 1;
		GameCanvas.boardCells[9][4] = 0;
		GameCanvas.boardFigures[9][4] = -1;
		GameCanvas.slotUsed[slot] = false;
		GameCanvas.textTable[slot][0] = "";
		// loadDataNum restores the slot flags, names and texts; loadGameData restores the level
		// and both staging boards.
		GameStorage.loadDataNum();
		GameStorage.loadGameData(slot);
		assertEquals(4, GameCanvas.difficulty);
		assertEquals(8, GameCanvas.boardCells[9][4]);
		assertEquals(27, GameCanvas.boardFigures[9][4]);
		assertTrue(GameCanvas.slotUsed[slot]);
		assertEquals("Opening", GameCanvas.saveNames[slot]);
		assertEquals("Level 4", GameCanvas.textTable[slot][0]);
		// Slot 0 was never saved in this loader and stays unused.
		assertFalse(GameCanvas.slotUsed[0]);
	}

	@Test
	public void saveToAStoreNeverCreatedWritesNothing() throws Exception {
		// Slot 7 is outside the three slots; saving to it creates no store, while slot 0's store
		// exists.
		GameStorage.saveGameData((byte) 7);
		String[] stores = RecordStore.listRecordStores();
		assertFalse(Arrays.asList(stores).contains("HPGameDate7"));
		assertTrue(Arrays.asList(stores).contains("HPGameDate0"));
	}
}
