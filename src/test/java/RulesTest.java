/*
 * Checks the movement rules on small hand-built boards. Each board holds the red king (code 1) on
 * 3,0 and the black king (code 8) on 5,9, plus pieces given as code, column, row triples. targets
 * collects the squares that generateMoves lists for one piece and asserts that canMove accepts
 * each one, so the two are checked against each other; further canMove calls check squares that
 * must be refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The rules that the search and the player's moves rest on. Squares are written column,row. */
public class RulesTest {

	/** A board holding the two kings in their palaces and the given pieces: code, column, row. */
	private static byte[][][] board(int... pieces) {
		byte[][][] board = new byte[10][9][2];
		board[0][3][0] = 1;
		board[9][5][0] = 8;
		for (int i = 0; i < pieces.length; i += 3)
			board[pieces[i + 2]][pieces[i + 1]][0] = (byte) pieces[i];
		return board;
	}

	/** The squares that generateMoves offers the piece on col,row. */
	private static Set<String> targets(byte[][][] board, int col, int row) {
		MoveGenerator generator = new MoveGenerator();
		// Generates at ply 0 for the side of the piece on the square, 0 for red and 1 for black;
		// the returned count bounds moves[0].
		int count = generator.generateMoves(board, 0, XiangqiRules.isRedPiece(board[row][col][0]) ? 0 : 1);
		Set<String> targets = new TreeSet<String>();
		for (int i = 0; i < count; i++) {
			Move move = generator.moves[0][i];
			if (move.from.x == col && move.from.y == row) {
				targets.add(move.to.x + "," + move.to.y);
				assertTrue(MoveGenerator.canMove(board, col, row, move.to.x, move.to.y));
			}
		}
		return targets;
	}

	private static Set<String> squares(String... squares) {
		Set<String> set = new TreeSet<String>();
		for (String square : squares)
			set.add(square);
		return set;
	}

	@Test
	public void horseIsBlockedByItsLeg() {
		// A piece on 1,1 blocks both forward jumps, leaving only 3,1, whose leg 2,0 is clear.
		assertEquals(squares("0,2", "2,2", "3,1"), targets(board(3, 1, 0), 1, 0));
		assertEquals(squares("3,1"), targets(board(3, 1, 0, 7, 1, 1), 1, 0));
		assertFalse(MoveGenerator.canMove(board(3, 1, 0, 7, 1, 1), 1, 0, 2, 2));
		assertFalse(MoveGenerator.canMove(board(3, 1, 0), 1, 0, 2, 1));
	}

	@Test
	public void elephantNeedsAClearEyeAndStaysOnItsSide() {
		// A piece on 1,1 blocks the eye toward 0,2; from 2,4 the red elephant can't cross to row
		// 6, and the black one on 2,5 can't reach row 3.
		assertEquals(squares("0,2", "4,2"), targets(board(6, 2, 0), 2, 0));
		assertEquals(squares("4,2"), targets(board(6, 2, 0, 7, 1, 1), 2, 0));
		assertEquals(squares("0,2", "4,2"), targets(board(6, 2, 4), 2, 4));
		assertFalse(MoveGenerator.canMove(board(6, 2, 4), 2, 4, 4, 6));
		assertFalse(MoveGenerator.canMove(board(13, 2, 5), 2, 5, 4, 3));
		assertTrue(MoveGenerator.canMove(board(13, 2, 5), 2, 5, 4, 7));
	}

	@Test
	public void cannonMovesOnAClearPathAndCapturesOverOneScreen() {
		byte[][][] board = board(4, 0, 5, 7, 0, 7, 9, 0, 9, 14, 3, 5, 9, 6, 5);
		// The cannon on 0,5 takes the pieces on 0,9 and 6,5 over the single screens on 0,7 and
		// 3,5, but never stops on an empty square past a screen, and can't take over two screens
		// once 5,5 is filled.
		assertEquals(squares("0,0", "0,1", "0,2", "0,3", "0,4", "0,6", "0,9", "1,5", "2,5", "6,5"), targets(board, 0, 5));
		assertFalse(MoveGenerator.canMove(board, 0, 5, 0, 8));
		assertFalse(MoveGenerator.canMove(board, 0, 5, 4, 5));
		board[5][5][0] = 14;
		assertFalse(MoveGenerator.canMove(board, 0, 5, 6, 5));
	}

	@Test
	public void rookStopsAtTheFirstPiece() {
		byte[][][] board = board(2, 0, 0, 7, 0, 3, 10, 2, 0);
		assertEquals(squares("0,1", "0,2", "1,0", "2,0"), targets(board, 0, 0));
		assertFalse(MoveGenerator.canMove(board, 0, 0, 0, 4));
		assertFalse(MoveGenerator.canMove(board, 0, 0, 3, 0));
		assertFalse(MoveGenerator.canMove(board, 0, 0, 1, 1));
	}

	@Test
	public void kingAndAdvisorsStayInThePalace() {
		assertEquals(squares("3,1", "4,0"), targets(board(), 3, 0));
		assertFalse(MoveGenerator.canMove(board(), 3, 0, 2, 0));
		assertEquals(squares("4,1"), targets(board(5, 3, 0, 1, 4, 0), 3, 0));
		assertFalse(MoveGenerator.canMove(board(5, 3, 2), 3, 2, 2, 3));
		assertEquals(squares("4,8"), targets(board(12, 5, 7), 5, 7));
		assertFalse(MoveGenerator.canMove(board(12, 5, 7), 5, 7, 5, 8));
	}

	@Test
	public void facingKingsOnAnOpenFileCanTakeEachOther() {
		byte[][][] board = board();
		// With the black king on 3,9, the kings face each other on column 3; a piece on 3,4 blocks
		// the capture both ways.
		board[9][5][0] = 0;
		board[9][3][0] = 8;
		assertTrue(MoveGenerator.canMove(board, 3, 0, 3, 9));
		assertTrue(MoveGenerator.canMove(board, 3, 9, 3, 0));
		assertTrue(targets(board, 3, 0).contains("3,9"));
		board[4][3][0] = 7;
		assertFalse(MoveGenerator.canMove(board, 3, 0, 3, 9));
		assertFalse(MoveGenerator.canMove(board, 3, 9, 3, 0));
	}

	@Test
	public void pawnsStepSidewaysOnlyAfterTheRiver() {
		// Red pawns advance as rows rise and may step sideways from row 5 on; black pawns advance
		// as rows fall, sideways from row 4 down; neither ever moves back.
		assertEquals(squares("4,4"), targets(board(7, 4, 3), 4, 3));
		assertEquals(squares("3,5", "4,6", "5,5"), targets(board(7, 4, 5), 4, 5));
		assertFalse(MoveGenerator.canMove(board(7, 4, 5), 4, 5, 4, 4));
		assertEquals(squares("4,5"), targets(board(14, 4, 6), 4, 6));
		assertEquals(squares("3,4", "4,3", "5,4"), targets(board(14, 4, 4), 4, 4));
		assertFalse(MoveGenerator.canMove(board(14, 4, 4), 4, 4, 4, 5));
	}

	@Test
	public void kingStatusTellsWhoseKingIsGone() {
		assertEquals(0, XiangqiRules.getKingStatus(board()));
		byte[][][] board = board();
		board[0][3][0] = 0;
		assertEquals(1, XiangqiRules.getKingStatus(board));
		board = board();
		board[9][5][0] = 0;
		assertEquals(2, XiangqiRules.getKingStatus(board));
	}
}
