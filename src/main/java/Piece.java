/**
 * Keeps a board piece's pixel position, set from a grid cell by setPosition or shifted by advance.
 * screenX and screenY add half a frame's size to Entity's frameX and frameY.
 */
public final class Piece extends Entity {
  private int posX;
  private int posY;
  public int rangeX;
  public int rangeY;
  public int speed;
  public int angle;
  public boolean visible;
  public int originX;
  public int originY;
  public int index;
  public boolean active;

  public Piece(String name, String suffix) {
    super(name, suffix);
    // originY takes frame 0's width, while originX stays 0 unless it is set later.
    originY = super.frameWidth(0);
  }

  /**
   * Copies only originX, originY and visible; position, ranges, index and active start at
   * defaults.
   */
  public Piece(Piece other) {
    super(other);
    originX = other.originX;
    originY = other.originY;
    visible = other.visible;
  }

  public final void advance(int ticks, int dx, int dy) {
    // With ticks 2, dx 1 and dy 3, posX moves by -2 - 2 = -4 and posY by 5.
    posX += (-dx << 1) - ticks;
    posY += ticks + dy;
  }

  public final int getPosX() {
    return this.posX;
  }

  public final int getPosY() {
    return this.posY;
  }

  public final int screenX(byte frame) {
    return super.frameX(posX, frame) + (super.frameWidth(frame) >> 1);
  }

  public final int screenY(byte frame) {
    return super.frameY(posY, frame) + (super.frameHeight(frame) >> 1);
  }

  /**
   * posX = boardX - row * rowStep - col * columnStep and posY = col * columnStep + boardY,
   * so col feeds both axes.
   */
  public final void setPosition(int col, int row) {
    posX = -row * GameCanvas.rowStep + GameCanvas.boardX - col * GameCanvas.columnStep;
    posY = col * GameCanvas.columnStep + GameCanvas.boardY;
  }
}
