public final class Sprite extends Entity {

	public byte kind;
	public byte state;
	public byte direction;
	private int posX;
	private int posY;
	public boolean active;
	private int width,height;
	public byte[][] mask;

	public Sprite(String filename, String meta) {
		super(filename, meta);
		active = true;
		width = frameWidth(0);
		height = frameHeight(0);
	}

	public Sprite(Sprite sprite) {
		super(sprite);
		// Position, state and mask are not copied, so the copy starts at 0,0.
		kind = sprite.kind;
		direction = sprite.direction;
		active = sprite.active;
		width = frameWidth(0);
		height = frameHeight(0);
	}
	
	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	/**
	 * Width of the first box, taken at construction.
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Height of the first box, taken at construction.
	 */
	public final int getHeight() {
		return height;
	}
	
	/**
	 * X coordinate of the centre of box m at the current position.
	 */
	public final int getCenterX(byte m) {
		// The shift halves and rounds down, so a width of 7 adds 3.
		return frameX(posX, m) + (frameWidth(m) >> 1);
	}

	/**
	 * Y coordinate of the centre of box m at the current position.
	 */
	public final int getCenterY(byte m) {
		return frameY(posY, m) + (frameHeight(m) >> 1);
	}

	public final void setPos(int x, int y) {
		posX = x;
		posY = y;
	}
	
}
