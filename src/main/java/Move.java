/**
 * One move of the search, from square to square. Squares hold x (column) and y (row) as bytes.
 */
public final class Move {
  public final Square from = new Square();
  public final Square to = new Square();
  public int score;

  public static final class Square {
    public byte x;
    public byte y;
  }
}
