/**
 * Holds a board sprite's pixel position, sets it from a grid cell with setPosition and shifts it
 * afterwards with moveHorizontal, jump and fall. screenX and screenY add half a frame's size to
 * Entity's frameX and frameY for the current position.
 */
public final class Figure extends Entity {
  public byte type;
  private byte kind;
  private byte mode;
  private byte variant;
  private int posX;
  private int posY;
  public int speed;
  public int rangeX;
  public int rangeY;
  public int angle;
  private int baseX;
  private int baseY;
  public boolean alive = true;
  public int index;
  public int phase;
  public int height;

  public Figure(String name, String suffix) {
    super(name, suffix);
    // baseX and baseY take frame 0's width and height, not a position.
    baseX = super.frameWidth(0);
    baseY = super.frameHeight(0);
  }

  /**
   * Copies type, kind, variant, mode, speed and alive; posX, posY, angle, the ranges, index, phase
   * and height start at their defaults.
   */
  public Figure(Figure other) {
    super(other);
    type = other.type;
    kind = other.kind;
    variant = other.variant;
    mode = other.mode;
    speed = other.speed;
    alive = other.alive;
    baseX = super.frameWidth(0);
    baseY = super.frameHeight(0);
  }

  public final int getPosX() {
    return this.posX;
  }

  public final int getPosY() {
    return this.posY;
  }

  public final int getBaseX() {
    return this.baseX;
  }

  public final int getBaseY() {
    return this.baseY;
  }

  public final int screenX(byte frame) {
    // Half the frame width is added to frameX, so a frame 40 wide adds 20.
    return super.frameX(posX, frame) + (super.frameWidth(frame) >> 1);
  }

  public final int screenY(byte frame) {
    return super.frameY(posY, frame) + (super.frameHeight(frame) >> 1);
  }

  /**
   * Both arguments are not read; the position always becomes (0, 200).
   */
  public final void reset(int baseX, int baseY) {
    this.posX = 0;
    this.posY = 200;
  }

  public final void moveHorizontal(int delta, int speed) {
    posX += delta;
  }

  public final void jump(int ticks, int dx) {
    // With ticks 3 and dx 2, posX moves by -4 - 3 = -7 and posY by +3.
    posX += (-dx << 1) - ticks;
    posY += ticks;
  }

  public final void fall(int ticks, int dx) {
    // posY drops by 20 on every call whatever ticks is, and dx is not read.
    posX += ticks;
    posY += -20;
  }

  /**
   * Same mapping as Piece.setPosition: each col step changes posX by -columnStep and posY by
   * +columnStep.
   */
  public final void setPosition(int col, int row) {
    posX = -row * GameCanvas.rowStep + GameCanvas.boardX - col * GameCanvas.columnStep;
    posY = col * GameCanvas.columnStep + GameCanvas.boardY;
  }
}
