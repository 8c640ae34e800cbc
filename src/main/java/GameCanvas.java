/*
 * Runs a game of xiangqi against the computer on a MIDP canvas. The constructor loads the board
 * map, piece images and saved-slot data, sets up the opening position and starts a thread that
 * ticks every 50 ms. On the computer's turn that thread runs MoveSearch and plays its move;
 * otherwise it scrolls the camera and repaints. Key presses move a cursor and play the player's
 * moves once MoveGenerator.canMove accepts them. Both sides' moves go through play, which keeps
 * the two-layer board and the figures in step and asks XiangqiRules.getKingStatus whether the game
 * has ended; key handling, painting and applying a move hold the canvas lock, while the search
 * itself runs outside it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The game's screen and its thread. It builds the board scene from the map, lets the player (black)
 * move with the cursor, answers with the computer's (red) move from MoveSearch, shows the result,
 * and saves and loads games through GameStorage.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/** The board's origin, set by TileMap from the ground tile with id 0. */
	public static int boardX;
	public static int boardY;
	/** The row step, so that nine rows make TileMap's 450. */
	public static final int rowStep = 50;
	/** The column step, on both axes. */
	public static final int columnStep = 18;

	private static final byte SLOTS = 3;
	/**
	 * Per save slot, indexed 0 to 2: whether it holds a game, and on the next line its name;
	 * GameStorage.saveDataNum and loadDataNum write and read these.
	 */
	public static boolean[] slotUsed = new boolean[SLOTS];
	public static String[] saveNames = { "", "", "" };
	/** One row a slot: the level the game was saved at. */
	public static String[][] textTable = { { "" }, { "" }, { "" } };
	/**
	 * The search level, cycled 1 to 5 by the Difficulty command; computerMove sets
	 * MoveSearch.maxDepth to difficulty + 1, so the starting level 2 searches to depth 3.
	 */
	public static int difficulty = 2;
	public static boolean bonusClaimed;
	public static byte difficulty2;
	public static byte difficulty3;
	/**
	 * Staging boards, row by column, that GameStorage saves from and loads into; setUp copies them
	 * into board, saveSlot copies board back into them, and startGame fills them with the opening
	 * position.
	 */
	public static byte[][] boardCells = new byte[10][9];
	public static byte[][] boardFigures = new byte[10][9];
	public static byte[][] enemyBoard = new byte[10][9];

	private static final int LEVELS = 5;
	/**
	 * state holds one of these; the game thread searches only in COMPUTER_TURN, and keys move the
	 * cursor only in PLAYER_TURN.
	 */
	private static final byte PLAYER_TURN = 0, COMPUTER_TURN = 1, GAME_OVER = 2;
	private static TileMap map;
	/**
	 * Static so that disableAndCollect can stop the thread; while it is false, keyPressed and
	 * paint do nothing, as on an unsupported device where the constructor never sets it.
	 */
	private static boolean running;

	private final GameMIDlet midlet;
	private final Command exit = new Command("Exit", Command.EXIT, 1);
	private final Command newGame = new Command("New game", Command.SCREEN, 2);
	private final Command level = new Command("Difficulty", Command.SCREEN, 3);
	private final Command save = new Command("Save", Command.SCREEN, 4);
	private final Command load = new Command("Load", Command.SCREEN, 5);
	private final Command ok = new Command("OK", Command.OK, 1);
	private final Command back = new Command("Back", Command.BACK, 2);
	private LevelRenderer renderer;
	private Camera camera;
	private MoveSearch search;
	private Figure[] figures;
	private Figure cursor;
	private Piece marker;
	private Sprite boss;
	/**
	 * The position in play, [row][col]: layer 0 is the piece code, 0 for empty, and layer 1 is the
	 * index into figures, -1 for none; the two layers must agree square by square.
	 */
	private final byte[][][] board = new byte[10][9][2];
	private byte state;
	private boolean paused;
	private boolean followCursor;
	private int cursorCol, cursorRow, selectedCol, selectedRow;
	/**
	 * movedFigure is the figure the computer last moved, shiftFrames the number of ticks the
	 * camera still scrolls toward it, and resultStep the scroll step of the game-over text.
	 */
	private int movedFigure, shiftFrames, resultStep;
	private String message;
	private String[] resultLines;
	private Command slotAction;
	private byte slot;
	private List slotList;
	private TextBox nameBox;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		addCommand(exit);
		setCommandListener(this);
		// On an unsupported device only Exit is added and nothing is loaded; running stays false,
		// so paint shows the notice and no thread is started.
		if (!GameMIDlet.supported)
			return;
		addCommand(newGame);
		addCommand(level);
		addCommand(save);
		addCommand(load);

		map = new TileMap((byte) 2, 16, 16);
		map.loadMap("/board/map.bin");
		map.loadFrames("/board", 2);
		map.loadEntities("/board/entities.bin");
		Figure piece = new Figure("/piece.png", "/piece.bin");
		// One figure per map entity, each built from the one loaded piece; entity row i gives
		// figure i its piece code in column 0, and startGame reads the figure's column and row
		// from columns 1 and 2.
		figures = new Figure[map.entryCount];
		for (int i = 0; i < figures.length; i++) {
			figures[i] = new Figure(piece);
			figures[i].type = (byte) map.entities[i][0];
		}
		cursor = new Figure("/cursor.png", "/cursor.bin");
		marker = new Piece("/marker.png", "/marker.bin");
		boss = new Sprite("/boss.png", "/boss.bin");
		camera = new Camera();
		camera.viewWidth = getWidth();
		// The view stops above a status strip one font line plus 2 pixels high, which paint fills
		// and writes its status into.
		camera.viewHeight = getHeight() - FontUtil.font.getHeight() - 2;
		renderer = new LevelRenderer();
		renderer.setLevel(map);
		renderer.setEnemies(figures);
		renderer.setPlayer(cursor);
		renderer.setTraps(new Piece[] { marker });
		renderer.setBoss(boss);
		renderer.setProjectiles(new Sprite[0]);
		renderer.setCamera(camera);
		search = new MoveSearch(this);

		GameStorage.loadDataNum();
		for (byte i = 0; i < SLOTS; i++)
			GameStorage.loadGameData(i);
		// startGame runs before running is set and the thread starts, so the thread's first tick
		// already finds the opening position and the computer's turn.
		startGame();
		running = true;
		new Thread(this).start();
	}

	/** Sets up the starting position from the map's entities; the computer moves first. */
	private void startGame() {
		// Every square is cleared first, so no piece from an earlier game or a loaded slot
		// survives; each entity then puts its code and figure index on its own square.
		for (int row = 0; row < 10; row++)
			for (int col = 0; col < 9; col++) {
				boardCells[row][col] = 0;
				boardFigures[row][col] = -1;
			}
		for (int i = 0; i < figures.length; i++) {
			boardCells[map.entities[i][2]][map.entities[i][1]] = figures[i].type;
			boardFigures[map.entities[i][2]][map.entities[i][1]] = (byte) i;
		}
		setUp(COMPUTER_TURN);
		// The cursor starts on column 4, row 9, the black king's square in the opening position.
		cursorCol = 4;
		cursorRow = 9;
		cursor.setPosition(cursorCol, cursorRow);
	}

	/** Builds the board and places the figures from boardCells and boardFigures. */
	private void setUp(byte turn) {
		// All figures are marked dead first, so a figure whose index no longer appears on the
		// board, such as one captured in a loaded game, is left undrawn.
		for (int i = 0; i < figures.length; i++)
			figures[i].alive = false;
		for (int row = 0; row < 10; row++)
			for (int col = 0; col < 9; col++) {
				board[row][col][0] = boardCells[row][col];
				board[row][col][1] = boardFigures[row][col];
				if (boardFigures[row][col] >= 0) {
					figures[boardFigures[row][col]].alive = true;
					figures[boardFigures[row][col]].setPosition(col, row);
				}
			}
		// A selectedCol of -1 means that no piece is selected, which select tests.
		selectedCol = -1;
		marker.visible = false;
		message = null;
		renderer.allocateDrawOrder();
		// state is set last, once the board and figures are ready, because the game thread acts on
		// COMPUTER_TURN as soon as it reads it.
		state = turn;
	}

	/** Plays a move on both layers of the board and its figure, then ends the game or passes the turn. */
	private void play(int fromCol, int fromRow, int toCol, int toRow, byte nextTurn) {
		// A figure on the target square is captured: it stops being drawn, and its index is
		// overwritten below.
		if (board[toRow][toCol][1] >= 0)
			figures[board[toRow][toCol][1]].alive = false;
		board[toRow][toCol][0] = board[fromRow][fromCol][0];
		board[toRow][toCol][1] = board[fromRow][fromCol][1];
		board[fromRow][fromCol][0] = 0;
		board[fromRow][fromCol][1] = -1;
		// The moved figure is found through the target's layer 1, so the source square must hold a
		// figure index and not -1.
		figures[board[toRow][toCol][1]].setPosition(toCol, toRow);
		message = null;
		// getKingStatus returns 0 while both kings stand, 1 once the red king is gone (the player
		// wins) and 2 once the black king is gone.
		int status = XiangqiRules.getKingStatus(board);
		if (status == 0) {
			state = nextTurn;
			return;
		}
		resultLines = FontUtil.wrapText(status == 1 ? "You win at level $!@Press a key for a new game."
				: "You lose at level $.@Press a key for a new game.", String.valueOf(difficulty), FontUtil.font, 16,
				camera.viewWidth - 8);
		resultStep = 0;
		renderer.allocateDrawOrderItems();
		state = GAME_OVER;
	}

	private void computerMove() {
		// Levels 1 to 5 give a maxDepth of 2 to 6.
		search.maxDepth = difficulty + 1;
		// The search runs without the canvas lock, so painting goes on meanwhile; keys can't
		// change the board, because state stays COMPUTER_TURN until play below.
		search.findBestMove(board);
		Move move = MoveSearch.bestMove;
		synchronized (this) {
			// The figure index is read before play, because play leaves -1 on the source square.
			movedFigure = board[move.from.y][move.from.x][1];
			play(move.from.x, move.from.y, move.to.x, move.to.y, PLAYER_TURN);
			// run then scrolls the camera toward the moved figure for this many ticks, and
			// followCursor off keeps the camera from returning to the cursor until the player
			// moves the cursor.
			shiftFrames = renderer.countShiftSteps((byte) 0, movedFigure, (byte) 0, (byte) 0);
			followCursor = false;
		}
	}

	public void run() {
		// On each 50 ms tick, unless the canvas is hidden, the thread plays the computer's move if
		// one is due, takes one camera step, and advances the result text; the result step wraps
		// after 75 + 5 per line, so with three lines it runs 0 to 90.
		while (running) {
			if (!paused) {
				// The search blocks this tick, so there is no scrolling or repainting until the
				// move is played.
				if (state == COMPUTER_TURN)
					computerMove();
				if (shiftFrames > 0) {
					renderer.scrollToEnemy((byte) 0, movedFigure, (byte) 0, (byte) 0);
					shiftFrames--;
				} else if (followCursor) {
					renderer.scrollToPlayer((byte) 0, (byte) 0, (byte) 0);
				}
				// The result text scrolls up past the top, then starts again from below.
				if (state == GAME_OVER && ++resultStep > 75 + resultLines.length * 5)
					resultStep = 0;
				repaint();
			}
			// The sleep also runs while paused, so the thread checks every 50 ms and resumes
			// within one tick of showNotify.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		if (!running)
			return;
		// After a game ends any key starts the next one; during the computer's turn keys only
		// repaint.
		if (state == GAME_OVER) {
			startGame();
		} else if (state == PLAYER_TURN) {
			// The board lies sideways: LEFT and RIGHT step the row up and down, with LEFT toward
			// row 9 on black's side, while UP and DOWN step the column down and up.
			switch (getGameAction(keyCode)) {
			case LEFT:
				moveCursor(0, 1);
				break;
			case RIGHT:
				moveCursor(0, -1);
				break;
			case UP:
				moveCursor(-1, 0);
				break;
			case DOWN:
				moveCursor(1, 0);
				break;
			case FIRE:
				select();
			}
		}
		repaint();
	}

	private void moveCursor(int dCol, int dRow) {
		// The cursor is clamped to columns 0 to 8 and rows 0 to 9, so a press past an edge leaves
		// it where it is; moving the cursor also turns camera following back on.
		cursorCol = Math.max(0, Math.min(8, cursorCol + dCol));
		cursorRow = Math.max(0, Math.min(9, cursorRow + dRow));
		cursor.setPosition(cursorCol, cursorRow);
		followCursor = true;
	}

	/** FIRE: selects a black piece, or moves the selected one to the cursor if the rules allow it. */
	private void select() {
		// A black piece under the cursor is always selected, even when another one is already
		// selected, so a piece can't move onto its own side; any other square is the target for
		// the selected piece.
		if (XiangqiRules.isBlackPiece(board[cursorRow][cursorCol][0])) {
			selectedCol = cursorCol;
			selectedRow = cursorRow;
			marker.setPosition(selectedCol, selectedRow);
			marker.visible = true;
			message = null;
		} else if (selectedCol < 0) {
			message = "Select a black piece";
		} else if (MoveGenerator.canMove(board, selectedCol, selectedRow, cursorCol, cursorRow)) {
			marker.visible = false;
			// play passes the turn to the computer, or ends the game if the move takes the red
			// king.
			play(selectedCol, selectedRow, cursorCol, cursorRow, COMPUTER_TURN);
			selectedCol = -1;
		} else {
			message = "Illegal move";
		}
	}

	/**
	 * Holds the lock, so it never draws a move that computerMove or a key has only half applied.
	 */
	protected synchronized void paint(Graphics g) {
		g.setFont(FontUtil.font);
		if (!GameMIDlet.supported) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			g.drawString("Not supported", 2, 2, Graphics.TOP | Graphics.LEFT);
			g.drawString("on this device.", 2, 2 + FontUtil.font.getHeight(), Graphics.TOP | Graphics.LEFT);
			return;
		}
		// While running is false, before setup finishes or after exit, nothing is drawn.
		if (!running)
			return;
		String status;
		if (state == GAME_OVER) {
			// The backdrop covers the view, wherever the camera has gone.
			boss.setPos(camera.x, camera.y);
			renderer.paintWithBoss(g);
			FontUtil.drawFadingLines(g, resultLines, 4, 0, 0, resultStep);
			status = "Game over";
		} else {
			renderer.paintAll(g);
			// Each living figure gets its name from chessNames[type - 1], since codes start at 1.
			// The name is centred on the figure's screen point by half a CJK character width and
			// half a font height, less 1 pixel; red pieces are drawn in 0xCC0000.
			for (int i = 0; i < figures.length; i++)
				if (figures[i].alive)
					FontUtil.drawOutlinedText(g, 0xFFFFFF, XiangqiRules.isRedPiece(figures[i].type) ? 0xCC0000 : 0,
							XiangqiRules.chessNames[figures[i].type - 1],
							figures[i].screenX((byte) 0) - camera.x - (FontUtil.cjkCharWidth >> 1) - 1,
							figures[i].screenY((byte) 0) - camera.y - (FontUtil.font.getHeight() >> 1) - 1,
							Graphics.TOP | Graphics.LEFT);
			// A message from select replaces the turn text until a move, a new selection or setUp
			// clears it.
			status = message != null ? message : state == PLAYER_TURN ? "Your move" : "Thinking...";
		}
		g.setColor(0);
		// The status strip below the view is refilled in black on every paint, then the status and
		// level are written over it.
		g.fillRect(0, camera.viewHeight, getWidth(), getHeight() - camera.viewHeight);
		g.setColor(0xFFFFFF);
		g.drawString(status + "  Level " + difficulty, 2, camera.viewHeight + 1, Graphics.TOP | Graphics.LEFT);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			midlet.quit();
		} else if (c == level) {
			// Cycles 1 to 5: 2 becomes 3 and 5 becomes 1; the new level takes effect from the next
			// computer move.
			difficulty = difficulty % LEVELS + 1;
			repaint();
		} else if (c == newGame) {
			synchronized (this) {
				// A new game is refused while the computer searches, because the search reads
				// board outside the lock and computerMove then plays its result into board.
				if (state != COMPUTER_TURN)
					startGame();
			}
		} else if (c == save || c == load) {
			// Saving and loading are offered only on the player's turn, so a saved position always
			// has black to move, as loadSlot assumes with PLAYER_TURN.
			if (state == PLAYER_TURN)
				showSlots(c);
		} else if (c == List.SELECT_COMMAND) {
			// The implicit slot list sends SELECT_COMMAND, and the selected row is the slot index.
			slot = (byte) slotList.getSelectedIndex();
			if (slotAction == save) {
				// Saving first asks for a name of up to 16 characters, filled in with the slot's
				// saved name or Game 1 to 3; the slot is written only on OK.
				nameBox = new TextBox("Name", slotUsed[slot] ? saveNames[slot] : "Game " + (slot + 1), 16,
						TextField.ANY);
				nameBox.addCommand(ok);
				nameBox.addCommand(back);
				nameBox.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(nameBox);
				return;
			}
			// Choosing an empty slot to load just returns to the game.
			if (slotUsed[slot])
				loadSlot();
			Display.getDisplay(midlet).setCurrent(this);
		} else if (c == ok) {
			saveSlot(nameBox.getString());
			Display.getDisplay(midlet).setCurrent(this);
		} else if (c == back) {
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	private void showSlots(Command action) {
		// slotAction records whether the list was opened to save or to load, since SELECT_COMMAND
		// arrives in both cases.
		slotAction = action;
		slotList = new List(action.getLabel(), List.IMPLICIT);
		for (int i = 0; i < SLOTS; i++)
			slotList.append(slotUsed[i] ? saveNames[i] + " (" + textTable[i][0] + ")" : "(empty)", null);
		slotList.addCommand(back);
		slotList.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(slotList);
	}

	private synchronized void saveSlot(String name) {
		// GameStorage saves from the static staging boards and difficulty, so board is copied
		// there first.
		for (int row = 0; row < 10; row++)
			for (int col = 0; col < 9; col++) {
				boardCells[row][col] = board[row][col][0];
				boardFigures[row][col] = board[row][col][1];
			}
		GameStorage.saveGameData(slot);
		// slotUsed and textTable are set before saveDataNum, which stores them together with the
		// name.
		slotUsed[slot] = true;
		textTable[slot][0] = "Level " + difficulty;
		GameStorage.saveDataNum(slot, name);
		saveNames[slot] = name;
	}

	private synchronized void loadSlot() {
		GameStorage.loadGameData(slot);
		// loadGameData fills the staging boards and difficulty, and setUp rebuilds board and
		// figures from them with black to move.
		setUp(PLAYER_TURN);
	}

	protected void showNotify() {
		// Clearing paused lets the game thread search, scroll and repaint again.
		paused = false;
	}

	public void hideNotify() {
		// While hidden, the game thread skips its work, so no search, scrolling or repaint
		// happens.
		paused = true;
	}

	/** Ends the game thread and releases the map. */
	public static void disableAndCollect() {
		// The thread leaves its loop at its next check of running; map is null when the device was
		// unsupported.
		running = false;
		if (map != null) {
			map.releaseFrames();
			map.releaseLayers();
		}
		System.gc();
	}
}
