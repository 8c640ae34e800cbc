/**
 * Holds the 90x90 move-history scores and the 100-slot merge buffer.
 */
public interface SearchTable {
  int[][] history = new int[90][90];

  Move[] moveBuffer = new Move[100];
}
