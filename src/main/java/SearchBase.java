/**
 * State shared by the move search: the board being searched, the depth of the running search and
 * the depth asked for, and the one move generator.
 */
public abstract class SearchBase {
  protected byte[][][] board;
  protected int searchDepth;
  public int maxDepth;
  protected final MoveGenerator generator = new MoveGenerator();
}
