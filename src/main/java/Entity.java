import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with numbered frames. The frame table is a byte count, then six shorts a frame: x, y,
 * width and height of its region in the image, and its offset x, y from the entity's position.
 */
public class Entity {
	private Image image;
	private short[][] table;

	public Entity(String image, String frames) {
		try {
			this.image = Image.createImage(image);
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(frames));
			table = new short[dis.readByte()][6];
			for (int i = 0; i < table.length; i++)
				for (int j = 0; j < 6; j++)
					table[i][j] = dis.readShort();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Entity(Entity other) {
		image = other.image;
		table = other.table;
	}

	public final int frameWidth(int frame) {
		return table[frame][2];
	}

	public final int frameHeight(int frame) {
		return table[frame][3];
	}

	public final int frameX(int x, byte frame) {
		return x + table[frame][4];
	}

	public final int frameY(int y, byte frame) {
		return y + table[frame][5];
	}

	/** Draws frame 0, the one frame that the game shows. */
	public final void draw(Graphics g, int x, int y) {
		short[] f = table[0];
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}
}
