/**
 * Runs an alpha-beta negamax search over a 10-row, 9-column board whose cells hold a piece code at
 * index 0 and an owner at index 1, leaving the chosen root move in the static bestMove.
 * findBestMove resets the shared history table and calls negamax, which gets moves from generator,
 * orders them by history score with mergePass, and plays and undoes each one in place. Leaves are
 * scored by LevelRenderer.evaluate. Moves that raise alpha or cause a cutoff earn history credit,
 * so they are tried earlier at later nodes.
 */
public final class MoveSearch extends SearchBase implements SearchTable {
  private GameCanvas game;
  /**
   * Time of the last forced repaint; negamax repaints at most once every 80 ms.
   */
  private long lastRepaintTime = 0L;
  private long currentTime = 0L;
  /**
   * Written only when a root move raises alpha, so otherwise it keeps its last value.
   */
  public static Move bestMove;
  /**
   * Counts negamax calls in one search and is set back to zero after it.
   */
  private int nodeCount = 0;

  public MoveSearch(GameCanvas gameCanvas) {
    bestMove = new Move();
    game = gameCanvas;
  }

  public final byte[][][] findBestMove(byte[][][] board) {
    this.board = board;
    searchDepth = maxDepth;

    // Every search starts all 90x90 from-to pairs at 43690; a square's index is row * 9 + col.
    for(int from = 0; from < 90; ++from) {
      for(int to = 0; to < 90; ++to) {
        history[from][to] = 43690;
      }
    }

    lastRepaintTime = System.currentTimeMillis();
    negamax(searchDepth, -20000, 20000);
    nodeCount = 0;
    // Returns the same array it was given, back in its input position because every move is
    // undone.
    return this.board;
  }

  private int negamax(int remainingDepth, int alpha, int beta) {
    ++nodeCount;
    currentTime = System.currentTimeMillis();
    // keep the screen responsive during a long search
    if(currentTime - lastRepaintTime >= 80L) {
      game.repaint();
      game.serviceRepaints();
      lastRepaintTime = System.currentTimeMillis();
    }

    int blackKingFound = 0;
    int redKingFound = 0;

    // Scan both 3x3 palaces, rows 7-9 and 0-2 in columns 3-5, for the two kings, 1 and 8.
    for(int row = 7; row < 10; ++row) {
      for(int col = 3; col < 6; ++col) {
        if(board[row][col][0] == 1) {
          redKingFound = 1;
        }

        if(board[row][col][0] == 8) {
          blackKingFound = 1;
        }
      }
    }

    for(int row = 0; row < 3; ++row) {
      for(int col = 3; col < 6; ++col) {
        if(board[row][col][0] == 1) {
          redKingFound = 1;
        }

        if(board[row][col][0] == 8) {
          blackKingFound = 1;
        }
      }
    }

    // At the root searchDepth - remainingDepth is 0, so parity is 1; one ply down it is 0.
    int parity = (searchDepth - remainingDepth + 1) % 2;
    // a missing piece in either palace ends the game
    int terminalScore = 0;
    if(blackKingFound == 0) {
      // Adding remainingDepth makes a game end found with more depth left score further from zero:
      // 19994 with 4 plies left against 19991 with 1.
      terminalScore = parity != 0 ? remainingDepth + 19990 : -19990 - remainingDepth;
    } else if(redKingFound == 0) {
      terminalScore = parity != 0 ? -19990 - remainingDepth : remainingDepth + 19990;
    }

    if(terminalScore != 0) {
      return terminalScore;
    } else if(remainingDepth <= 0) {
      // The flag is true on odd plies, for example one ply below the root.
      return LevelRenderer.evaluate(board, (searchDepth - remainingDepth) % 2 == 1);
    } else {
      // Moves land in generator.moves[remainingDepth], so each depth has its own row and a child's
      // list never overwrites its caller's.
      int moveCount = generator.generateMoves(board, remainingDepth, (searchDepth - remainingDepth) % 2);

      for(int index = 0; index < moveCount; ++index) {
        Move move = generator.moves[remainingDepth][index];
        move.score = history[move.from.y * 9 + move.from.x][move.to.y * 9 + move.to.x];
      }

      // order the moves by history score, highest first
      int nextWidth;
      // Each iteration runs two passes, out to moveBuffer and back, so the sorted list always ends
      // up in generator.moves; for 5 moves the widths are 1, 2, then 4, 8.
      for(int width = 1; width < moveCount; width = nextWidth + nextWidth) {
        mergePass(generator.moves[remainingDepth], moveBuffer, width, moveCount, false);
        nextWidth = width + width;
        mergePass(moveBuffer, generator.moves[remainingDepth], nextWidth, moveCount, false);
      }

      int bestIndex = -1;

      for(int index = 0; index < moveCount; ++index) {
        Move currentMove = generator.moves[remainingDepth][index];

        byte capturedPiece = board[currentMove.to.y][currentMove.to.x][0];
        // The destination takes the mover's piece and owner, and the origin becomes empty with
        // piece 0 and owner -1; the captured values are kept for the undo.
        board[currentMove.to.y][currentMove.to.x][0] = board[currentMove.from.y][currentMove.from.x][0];
        board[currentMove.from.y][currentMove.from.x][0] = 0;
        byte capturedOwner = board[currentMove.to.y][currentMove.to.x][1];
        board[currentMove.to.y][currentMove.to.x][1] = board[currentMove.from.y][currentMove.from.x][1];
        board[currentMove.from.y][currentMove.from.x][1] = -1;
        // Negating the child's score and its swapped, negated window is the negamax step.
        int score = -negamax(remainingDepth - 1, -beta, -alpha);
        // The undo must finish before the next move, which reads the board.
        board[currentMove.from.y][currentMove.from.x][0] = board[currentMove.to.y][currentMove.to.x][0];
        board[currentMove.from.y][currentMove.from.x][1] = board[currentMove.to.y][currentMove.to.x][1];
        board[currentMove.to.y][currentMove.to.x][0] = capturedPiece;
        board[currentMove.to.y][currentMove.to.x][1] = capturedOwner;
        if(score > alpha) {
          alpha = score;
          if(remainingDepth == searchDepth) {
            bestMove = generator.moves[remainingDepth][index];
          }

          bestIndex = index;
        }

        // Beta cutoff: the remaining moves are skipped and this move gets the history credit.
        if(alpha >= beta) {
          bestIndex = index;
          break;
        }
      }

      if(bestIndex != -1) {
        Move best = generator.moves[remainingDepth][bestIndex];
        int fromIndex = best.from.y * 9 + best.from.x;
        int toIndex = best.to.y * 9 + best.to.x;
        // The bonus doubles with each extra remaining ply: 2 << 3 adds 16, 2 << 1 adds 4.
        history[fromIndex][toIndex] += 2 << remainingDepth;
      }

      // Stays at the alpha passed in when no move beats it.
      return alpha;
    }
  }

  /**
   * Merges the sorted runs start..middle and middle+1..end, lowest score first, taking the left
   * run first on ties.
   */
  private static void mergeAscending(Move[] moveArray, Move[] resultArray, int startIndex, int middleIndex, int endIndex) {
    int leftIndex = startIndex;
    int rightIndex = middleIndex + 1;
    int resultIndex = startIndex;

    while(leftIndex <= middleIndex && rightIndex <= endIndex) {
      if(moveArray[leftIndex].score <= moveArray[rightIndex].score) {
        resultArray[resultIndex++] = moveArray[leftIndex++];
      } else {
        resultArray[resultIndex++] = moveArray[rightIndex++];
      }
    }

    if(leftIndex > middleIndex) {
      for(int index = rightIndex; index <= endIndex; ++index) {
        resultArray[resultIndex++] = moveArray[index];
      }
    } else {
      for(int index = leftIndex; index <= middleIndex; ++index) {
        resultArray[resultIndex++] = moveArray[index];
      }
    }

  }

  /**
   * Merges the same two runs highest score first; ties take the left run first, so equal scores
   * keep their order.
   */
  private static void mergeDescending(Move[] moveArray, Move[] resultArray, int startIndex, int middleIndex, int endIndex) {
    int leftIndex = startIndex;
    int rightIndex = middleIndex + 1;
    int resultIndex = startIndex;

    while(leftIndex <= middleIndex && rightIndex <= endIndex) {
      if(moveArray[leftIndex].score >= moveArray[rightIndex].score) {
        resultArray[resultIndex++] = moveArray[leftIndex++];
      } else {
        resultArray[resultIndex++] = moveArray[rightIndex++];
      }
    }

    if(leftIndex > middleIndex) {
      for(int index = rightIndex; index <= endIndex; ++index) {
        resultArray[resultIndex++] = moveArray[index];
      }
    } else {
      for(int index = leftIndex; index <= middleIndex; ++index) {
        resultArray[resultIndex++] = moveArray[index];
      }
    }

  }

  /**
   * Merges neighbouring runs of chunkSize from source into target. A short trailing pair is merged
   * up to totalLength - 1, and a lone last run is copied unchanged: for 5 moves with chunkSize 2,
   * runs 0-1 and 2-3 merge and move 4 is copied.
   */
  private void mergePass(Move[] sourceArray, Move[] targetArray, int chunkSize, int totalLength, boolean ascending) {
    int start;
    for(start = 0; start <= totalLength - chunkSize * 2; start += chunkSize * 2) {
      int middle = start + chunkSize - 1;
      int end = start + chunkSize * 2 - 1;
      if(ascending) {
        mergeAscending(sourceArray, targetArray, start, middle, end);
      } else {
        mergeDescending(sourceArray, targetArray, start, middle, end);
      }
    }

    if(start + chunkSize < totalLength) {
      if(ascending) {
        mergeAscending(sourceArray, targetArray, start, start + chunkSize - 1, totalLength - 1);
      } else {
        mergeDescending(sourceArray, targetArray, start, start + chunkSize - 1, totalLength - 1);
      }
    } else {
      for(int index = start; index <= totalLength - 1; ++index) {
        targetArray[index] = sourceArray[index];
      }
    }

  }
}
