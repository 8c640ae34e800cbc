/**
 * Generates candidate Xiangqi moves for one side of a 10-row by 9-column board, where
 * board[row][col][0] holds a piece code: 0 is empty, codes 1–7 count as red and 8–14 as black in
 * XiangqiRules. generateMoves walks every square and proposes targets by piece shape. For kings,
 * advisors, horses and elephants it passes each target to canMove, which applies the movement
 * rule; rooks, cannons and pawns are expanded directly along their lines. Accepted moves are
 * written into the preallocated moves table at the slot given by current, and the shared moveCount
 * cursor says how many entries of that slot are valid.
 */
public final class MoveGenerator {
    /**
     * Write cursor into the current slot. generateMoves resets it and addMove advances it, so it
     * is shared state and only one generation can fill a slot at a time.
     */
    private int moveCount;

    /**
     * Ten slots of 80 reusable Move objects. The first index is the current argument of
     * generateMoves, so callers keep separate move lists by using separate slot numbers; current
     * must be 0–9, and one slot has room for 80 moves.
     */
    public Move[][] moves;

    public MoveGenerator() {
            // All 800 Move objects are created once here, so generation only overwrites their
            // from/to fields and never allocates.
            moves = new Move[10][80];

            for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 80; j++)
                            moves[i][j] = new Move();
            }

    }

    /**
     * Stores the move with x as column and y as row, which is why callers pass (j, i); the byte
     * casts keep the value because coordinates stay within 0–9. Entries at or past moveCount keep
     * values from earlier calls, so only the first moveCount entries are meaningful.
     */
    private int addMove(int fromX, int fromY, int toX, int toY, int current) {
            moves[current][moveCount].from.x = (byte) fromX;
            moves[current][moveCount].from.y = (byte) fromY;
            moves[current][moveCount].to.x = (byte) toX;
            moves[current][moveCount].to.y = (byte) toY;
            moveCount++;
            return moveCount;
    }

    /**
     * Returns the number of moves written to moves[current][0..n-1]. Player 0 generates for codes
     * 1–7 and any other value generates for codes 8–14. Moves follow piece movement only; nothing
     * here tests whether the mover's own king ends up attacked.
     */
    final int generateMoves(byte[][][] board, int current, int player) {

	// Resetting here makes a new call for the same slot overwrite the previous list from index 0;
	// other slots are untouched.
	moveCount = 0;

	// i is the row (0–9) and j the column (0–8), matching the board's [row][col] indexing.
	for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 9; j++) {
                    if (board[i][j][0] == 0)
                            continue;

                    byte chess = board[i][j][0];

                    // Skips the other side's pieces. Empty squares were already skipped, so with
                    // player 0 only codes 1–7 remain.
                    if (player == 0 && XiangqiRules.isBlackPiece(chess)
                                    || player != 0 && XiangqiRules.isRedPiece(chess))
                            continue;

                    switch (chess) {
                    // Code 7 advances toward higher rows and may step sideways only once past row
                    // 4. Example: at row 5, column 0 it gets (0,6) forward and (1,5) sideways,
                    // while the left step fails j-1>=0. A target needs only to be on the board and
                    // not hold a same-side piece, since isSameSide is false for an empty square.
                    case 7: // 卒
                            if (i + 1 < 10 && !XiangqiRules.isSameSide(chess, board[i + 1][j][0]))
                                    addMove(j, i, j, i + 1, current);
                            if (i > 4) {
                                    if (j + 1 < 9 && !XiangqiRules.isSameSide(chess, board[i][j+1][0]))
                                            addMove(j, i, j + 1, i, current);
                                    if (j - 1 >= 0 && !XiangqiRules.isSameSide(chess, board[i][j-1][0]))
                                            addMove(j, i, j - 1, i, current);
                            }

                            break;
                    // Code 14 mirrors code 7: it advances toward lower rows and gains sideways
                    // steps once it is below row 5.
                    case 14: // 兵
                            if (i - 1 >= 0 && !XiangqiRules.isSameSide(chess, board[i - 1][j][0]))
                                    addMove(j, i, j, i - 1, current);

                            if (i < 5) {
                                    if (j + 1 < 9 && !XiangqiRules.isSameSide(chess, board[i][j+1][0]))
                                            addMove(j, i, j + 1, i, current);
                                    if (j - 1 >=0 && !XiangqiRules.isSameSide(chess, board[i][j-1][0]))
                                            addMove(j, i, j - 1, i, current);
                            }
                            break;
                    case 1:
                    case 8: // 帅，将
                            // Both palaces (rows 0–2 and 7–9, columns 3–5) are scanned for either
                            // king, so canMove can accept a capture of the opposing king straight
                            // along an open file. canMove limits ordinary steps to the king's own
                            // palace, and it rejects the king's own square because from equals to.
                            for (int a = 0; a < 3; a++)
                                    for (int b = 3; b < 6; b++)
                                            if (canMove(board, j, i, b, a))
                                                    addMove(j, i, b, a, current);

                            for (int a = 7; a < 10; a++)
                                    for (int b = 3; b < 6; b++)
                                            if (canMove(board, j, i, b, a))
                                                    addMove(j, i, b, a, current);

                            break;
                    case 3:
                    case 10: // 马
                            // Eight L-shaped targets, each bounds-checked here first because
                            // canMove reads the board at the target; canMove then rejects targets
                            // whose leg square is occupied.
                            if (j + 2 < 9 && i + 1 < 10
                                            && canMove(board, j, i, j + 2, i + 1))
                                    addMove(j, i, j + 2, i + 1, current);
                            if (j + 2 < 9 && i - 1 >= 0
                                            && canMove(board, j, i, j + 2, i - 1))
                                    addMove(j, i, j + 2, i - 1, current);
                            if (j - 2 >= 0 && i + 1 < 10
                                            && canMove(board, j, i, j - 2, i + 1))
                                    addMove(j, i, j - 2, i + 1, current);
                            if (j - 2 >= 0 && i - 1 >= 0
                                            && canMove(board, j, i, j - 2, i - 1))
                                    addMove(j, i, j - 2, i - 1, current);
                            if (j + 1 < 9 && i + 2 < 10
                                            && canMove(board, j, i, j + 1, i + 2))
                                    addMove(j, i, j + 1, i + 2, current);
                            if (j - 1 >= 0 && i + 2 < 10
                                            && canMove(board, j, i, j - 1, i + 2))
                                    addMove(j, i, j - 1, i + 2, current);
                            if (j + 1 < 9 && i - 2 >= 0
                                            && canMove(board, j, i, j + 1, i - 2))
                                    addMove(j, i, j + 1, i - 2, current);
                            if (j - 1 >= 0 && i - 2 >= 0
                                            && canMove(board, j, i, j - 1, i - 2))
                                    addMove(j, i, j - 1, i - 2, current);
                            break;
                    case 5: // 士
                            // Code 5 is offered only the squares of the rows 0–2 palace; canMove
                            // keeps those one diagonal step away.
                            for (int a = 0; a < 3; a++)
                                    for (int b = 3; b < 6; b++)
                                            if (canMove(board, j, i, b, a))
                                                    addMove(j, i, b, a, current);
                            break;
                    case 12: // 士
                            // Code 12 is offered only the rows 7–9 palace, filtered the same way.
                            for (int a = 7; a < 10; a++)
                                    for (int b = 3; b < 6; b++)
                                            if (canMove(board, j, i, b, a))
                                                    addMove(j, i, b, a, current);
                            break;
                    case 2:
                    case 9: // 车
                            // Each ray adds empty squares and continues. At the first occupied
                            // square it adds a capture if the piece is not same-side and then
                            // stops, so a rook never passes through a piece. a is the column and b
                            // the row, matching addMove's (x, y) order.
                            for (int a = j + 1, b = i; a < 9; a++) {
                                    if (board[b][a][0] == 0) {
                                            addMove(j, i, a, b, current);
                                            continue;
                                    }
                                    if (!XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            addMove(j, i, a, b, current);
                                    break;
                            }
                            for (int a = j - 1, b = i; a >= 0; a--) {
                                    if (board[b][a][0] == 0) {
                                            addMove(j, i, a, b, current);
                                            continue;
                                    }

                                    if (!XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            addMove(j, i, a, b, current);
                                    break;
                            }

                            for (int a = j, b = i + 1; b < 10; b++) {
                                    if (board[b][a][0] == 0) {
                                            addMove(j, i, a, b, current);
                                            continue;
                                    }
                                    if (!XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            addMove(j, i, a, b, current);
                                    break;
                            }

                            for (int a = j, b = i - 1; b >= 0; b--) {
                                    if (board[b][a][0] == 0) {
                                            addMove(j, i, a, b, current);
                                            continue;
                                    }
                                    if (!XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            addMove(j, i, a, b, current);
                                    break;
                            }
                            break;
                    case 11:
                    case 4: // 炮
                            // On each ray, empty squares before the first piece are quiet moves.
                            // That first piece becomes the screen, and empty squares after it are
                            // skipped. The next piece ends the ray and is captured if it is not
                            // same-side. Example: a cannon at column 0 with pieces at columns 3
                            // and 5 of its row gets columns 1 and 2, plus column 5 if that piece
                            // is the opponent's.
                            boolean screenFound = false;
                            for (int a = j + 1, b = i; a < 9; a++) {
                                    if (board[b][a][0] == 0) {
                                            if (!screenFound)
                                                    addMove(j, i, a, b, current);
                                            continue;
                                    }
                                    // The first piece met is the screen, so it is not added as a
                                    // target even when it belongs to the opponent.
                                    if (!screenFound) {
                                            screenFound = true;
                                            continue;
                                    }
                                    if (XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            break;
                                    addMove(j, i, a, b, current);
                                    break;
                            }
                            // screenFound must be reset before every ray. Otherwise a screen found
                            // in one direction would suppress quiet moves in the next.
                            screenFound = false;
                            for (int a = j - 1, b = i; a >= 0; a--) {
                                    if (board[b][a][0] == 0) {
                                            if (!screenFound)
                                                    addMove(j, i, a, b, current);
                                            continue;
                                    }
                                    if (!screenFound) {
                                            screenFound = true;
                                            continue;
                                    }
                                    if (XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            break;
                                    addMove(j, i, a, b, current);
                                    break;
                            }

                            screenFound = false;
                            for (int a = j, b = i + 1; b < 10; b++) {
                                    if (board[b][a][0] == 0) {
                                            if (!screenFound)
                                                    addMove(j, i, a, b, current);
                                            continue;
                                    }
                                    if (!screenFound) {
                                            screenFound = true;
                                            continue;
                                    }
                                    if (XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            break;
                                    addMove(j, i, a, b, current);
                                    break;
                            }
                            screenFound = false;
                            for (int a = j, b = i - 1; b >= 0; b--) {
                                    if (board[b][a][0] == 0) {
                                            if (!screenFound)
                                                    addMove(j, i, a, b, current);
                                            continue;
                                    }
                                    if (!screenFound) {
                                            screenFound = true;
                                            continue;
                                    }
                                    if (XiangqiRules.isSameSide(chess, board[b][a][0]))
                                            break;
                                    addMove(j, i, a, b, current);
                                    break;
                            }

                            break;
                    case 13:
                    case 6: // 象
                            // Four two-step diagonal targets; canMove checks that the midpoint is
                            // empty and that the target stays on the piece's own half.
                            if (j + 2 < 9 && i + 2 < 10
                                            && canMove(board, j, i, j + 2, i + 2))
                                    addMove(j, i, j + 2, i + 2, current);
                            if (j + 2 < 9 && i - 2 >= 0
                                            && canMove(board, j, i, j + 2, i - 2))
                                    addMove(j, i, j + 2, i - 2, current);
                            if (j - 2 >= 0 && i + 2 < 10
                                            && canMove(board, j, i, j - 2, i + 2))
                                    addMove(j, i, j - 2, i + 2, current);
                            if (j - 2 >= 0 && i - 2 >= 0
                                            && canMove(board, j, i, j - 2, i - 2))
                                    addMove(j, i, j - 2, i - 2, current);
                            break;
                    }
            }
	}

	return moveCount;
}

    /**
     * Checks one move against the moving piece's rule. It returns false for a null move, a
     * same-side target or an unknown code. Coordinates are x = column and y = row and must lie on
     * the board, because both squares are read without bounds checks. It is public and static, so
     * it can judge a single move without a MoveGenerator.
     */
    public static boolean canMove(byte[][][] board, int fromX, int fromY,
                    int toX, int toY) {
            // Refusing a move onto the start square is what drops the king's and advisor's own
            // square when generateMoves scans a whole palace.
            if (fromY == toY && fromX == toX)
                    return false;

            byte chess = board[fromY][fromX][0];

            // Handles the own-piece case for every code at once. An empty target is never
            // same-side, so empty squares fall through to the piece rules.
            if (XiangqiRules.isSameSide(chess, board[toY][toX][0]))
                    return false;

            switch (chess) {
            case 7: // 卒
                    // Code 7 never retreats and may not move sideways before row 5. Forward
                    // distance plus sideways distance must total at most 1, so a diagonal step
                    // (1+1=2) fails.
                    if (toY < fromY)
                            return false;
                    if (fromY<5&&fromY == toY)
                            return false;
                    if (toY - fromY + XiangqiRules.abs(toX - fromX) > 1)
                            return false;
                    break;
            case 14: // 兵
                    // Code 14 mirrors code 7: it never moves toward higher rows and may move
                    // sideways only once fromY is at most 4.
                    if (toY > fromY)
                            return false;
                    if (fromY>4&&fromY == toY)
                            return false;
                    if (fromY - toY + XiangqiRules.abs(toX - fromX) > 1)
                            return false;
                    break;
            case 1: // 帅
                    // facing the other king on an open file counts as a capture
                    if (board[toY][toX][0] == 8) {
                            if (fromX != toX)
                                    return false;
                            for (int i = fromY + 1; i < toY; i++) {
                                    if (board[i][fromX][0] != 0)
                                            return false;
                            }
                    } else {
                            // Otherwise the target must lie in the rows 0–2, columns 3–5 palace,
                            // exactly one orthogonal step away.
                            if (toY > 2 || toX > 5 || toX < 3)
                                    return false;
                            if (XiangqiRules.abs(fromY - toY) + XiangqiRules.abs(fromX - toX) > 1)
                                    return false;
                    }
                    break;
            case 8: // 将
                    // Code 8 mirrors code 1: it scans downward from fromY-1 for a clear file to
                    // code 1, and otherwise stays in the rows 7–9 palace.
                    if (board[toY][toX][0] == 1) {
                            if (fromX != toX)
                                    return false;
                            for (int i = fromY - 1; i > toY; i--) {
                                    if (board[i][fromX][0] != 0)
                                            return false;
                            }
                    } else {
                            if (toY < 7 || toX > 5 || toX < 3)
                                    return false;
                            if (XiangqiRules.abs(fromY - toY) + XiangqiRules.abs(fromX - toX) > 1)
                                    return false;
                    }
                    break;
            case 3:
            case 10: // 马
                    int legX, legY;
                    // Only the two L shapes pass: |dx|=1 with |dy|=2, or |dx|=2 with |dy|=1.
                    if (!(XiangqiRules.abs(toX - fromX) == 1 && XiangqiRules.abs(toY - fromY) == 2 || XiangqiRules.abs(toX
                                    - fromX) == 2 && XiangqiRules.abs(toY - fromY) == 1)) {
                            return false;
                    }
                    // The leg is the square one step from the start along the long axis. Example:
                    // from (4,0) to (6,1) dx is 2, so the leg is (5,0), and a piece there blocks
                    // the move.
                    if (toX - fromX == 2) {
                            legX = fromX + 1;
                            legY = fromY;
                    } else if (fromX - toX == 2) {
                            legX = fromX - 1;
                            legY = fromY;
                    } else if (toY - fromY == 2) {
                            legX = fromX;
                            legY = fromY + 1;
                    } else if (fromY - toY == 2) {
                            legX = fromX;
                            legY = fromY - 1;
                    } else {
                            return false;
                    }
                    if (board[legY][legX][0] != 0)
                            return false;
                    break;
            case 5: // 士
                    if (toY > 2 || toX > 5 || toX < 3)
                            return false;
                    // An advisor moves exactly one diagonal step, so both differences must be 1.
                    if (XiangqiRules.abs(fromY - toY) != 1 || XiangqiRules.abs(toX - fromX) != 1)
                            return false;
                    break;
            case 12: // 士
                    if (toY < 7 || toX > 5 || toX < 3)
                            return false;
                    if (XiangqiRules.abs(fromY - toY) != 1 || XiangqiRules.abs(toX - fromX) != 1)
                            return false;
                    break;
            case 11:
            case 4: // 炮
                    // A quiet move needs every square between the two squares to be empty, and a
                    // capture needs exactly one piece between them. Example: from column 1 to an
                    // opponent's piece at column 6, with pieces at columns 3 and 4, count reaches
                    // 2, so the move is refused.
                    if (fromX != toX && fromY != toY)
                            return false;
                    int count = 0;
                    // Each loop runs from the lower to the higher coordinate, exclusive at both
                    // ends, so direction does not matter.
                    if (board[toY][toX][0] == 0) {
                            if (fromY == toY) {
                                    if(fromX < toX) {
                                            for (int i = fromX + 1; i < toX; i++) {
                                                    if (board[fromY][i][0] != 0)
                                                            return false;
                                            }
                                    } else {
                                            for (int i = toX + 1; i < fromX; i++) {
                                                    if (board[fromY][i][0] != 0)
                                                            return false;
                                            }
                                    }
                            } else {
                                    if(fromY < toY) {
                                            for (int i = fromY + 1; i < toY; i++) {
                                                    if (board[i][fromX][0] != 0)
                                                            return false;
                                            }
                                    } else {
                                            for (int i = toY + 1; i < fromY; i++) {
                                                    if (board[i][fromX][0] != 0)
                                                            return false;
                                            }
                                    }
                            }
                    } else {
                            if (fromY == toY) {
                                    if(fromX < toX) {
                                            for (int i = fromX + 1; i < toX; i++) {
                                                    if (board[fromY][i][0] != 0)
                                                            ++count;
                                            }
                                    } else {
                                            for (int i = toX + 1; i < fromX; i++) {
                                                    if (board[fromY][i][0] != 0)
                                                            ++count;
                                            }
                                    }
                            } else {
                                    if(fromY < toY) {
                                            for (int i = fromY + 1; i < toY; i++) {
                                                    if (board[i][fromX][0] != 0)
                                                            ++count;
                                            }
                                    } else {
                                            for (int i = toY + 1; i < fromY; i++) {
                                                    if (board[i][fromX][0] != 0)
                                                            ++count;
                                            }
                                    }
                            }
                            if (count != 1)
                                    return false;
                    }
                    break;
            case 2:
            case 9: // 车
                    // A rook moves along one row or column with every square strictly between
                    // empty; the target's side was already checked above.
                    if (fromX != toX && fromY != toY)
                            return false;
                    if (fromY == toY) {
                            if(fromX < toX) {
                                    for (int i = fromX + 1; i < toX; i++) {
                                            if (board[fromY][i][0] != 0)
                                                    return false;
                                    }
                            } else {
                                    for (int i = toX + 1; i < fromX; i++) {
                                            if (board[fromY][i][0] != 0)
                                                    return false;
                                    }
                            }
                    } else {
                            if(fromY < toY) {
                                    for (int i = fromY + 1; i < toY; i++) {
                                            if (board[i][fromX][0] != 0)
                                                    return false;
                                    }
                            } else {
                                    for (int i = toY + 1; i < fromY; i++) {
                                            if (board[i][fromX][0] != 0)
                                                    return false;
                                    }
                            }
                    }
                    break;
            case 6: // 象
                    // Code 6 may not enter rows 5–9, and code 13 below is the mirror for rows 0–4.
                    // The integer average of the coordinates gives the eye square: (2,0) to (4,2)
                    // checks (3,1).
                    if (toY > 4)
                            return false;
                    if (XiangqiRules.abs(fromX - toX) != 2 || XiangqiRules.abs(fromY - toY) != 2)
                            return false;
                    if (board[(fromY + toY) / 2][(fromX + toX) / 2][0] != 0)
                            return false;
                    return true;
            case 13: // 象
                    if (toY < 5)
                            return false;
                    if (XiangqiRules.abs(fromX - toX) != 2 || XiangqiRules.abs(fromY - toY) != 2)
                            return false;
                    if (board[(fromY + toY) / 2][(fromX + toX) / 2][0] != 0)
                            return false;
                    return true;
            default:
                    // Empty squares and codes outside 1–14 have no moves.
                    return false;
            }

            // A case reaches this line only after passing every one of its tests.
            return true;
    }

}
