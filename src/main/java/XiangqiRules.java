/**
 * Piece-code helpers: codes 1–7 count as red and 8–14 as black, and 0 or any other value belongs
 * to neither side; getKingStatus reports which kings remain in the palaces.
 */
public final class XiangqiRules {

	/**
	 * Piece names, indexed by piece code - 1.
	 */
	public static final String[] chessNames;

	static {
		chessNames = new String[] { "帅", "车", "马", "炮", "士",
				"象", "卒", "将", "车", "马", "炮", "士", "象", "兵" };
	}

	public static boolean isRedPiece(int chess) {
		if (chess >= 1 && chess <= 7)
			return true;
		return false;
	}

	public static boolean isBlackPiece(int chess) {
		if (chess >= 8 && chess <= 14)
			return true;
		return false;
	}

	/**
	 * False whenever either value is 0, so an empty square is never same-side.
	 */
	static boolean isSameSide(int a, int b) {
		if (isRedPiece(a) && isRedPiece(b))
			return true;
		else if (isBlackPiece(a) && isBlackPiece(b))
			return true;
		else
			return false;
	}

	static int abs(int a) {
		if (a >= 0)
			return a;
		else
			return -a;
	}

	public static int count = 0;

	/**
	 * Returns 1 when code 1 is absent from both palaces (even if code 8 is gone too), 0 when both
	 * kings are found, and 2 when only code 8 is missing.
	 */
	public static int getKingStatus(byte[][][] board) {
		boolean redKing = false, blackKing = false;

		for (int i = 7; i < 10; i++) {
			for (int j = 3; j < 6; j++) {
				if (board[i][j][0] == 1)
					redKing = true;
				if (board[i][j][0] == 8)
					blackKing = true;
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 3; j < 6; j++) {
				if (board[i][j][0] == 1)
					redKing = true;
				if (board[i][j][0] == 8)
					blackKing = true;
			}
		}
		if (redKing == false) {
			return 1;
		} else if (blackKing) {
			return 0;
		} else {
			return 2;
		}
	}
}
