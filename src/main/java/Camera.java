/**
 * The part of the level in view: x and y are the view's top-left in the level, viewX and viewY
 * where the view sits on the screen.
 */
public final class Camera {
	public int x;
	public int y;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
}
