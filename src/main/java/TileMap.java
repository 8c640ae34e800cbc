/*
 * Loads one map level from binary resources and holds it as plain short arrays. loadMap reads a
 * header of four shorts (left margin, width, top margin, height), then one section of four-field
 * records per layer, shifting each position by the margins. loadEntities shifts its positions by
 * those same margins, so it depends on loadMap having run first; before that the margins are zero.
 * loadFrames fills the tile images, and the two release methods drop the arrays so they can be
 * collected.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Set by the constructor. With 2, loadMap reads the ground and top layers but no sky layer, so
	 * the map file must hold exactly those sections.
	 */
	public byte layerCount = 2;
	public int width;
	public int height;
	private short leftMargin,topMargin;
	public int screenX,screenY;
	public Image[] frames;
	public short[][] groundLayer;
	public short[][] topLayer;
	private int topCount;
	private short[][] skyLayer;
	public int entryCount;
	public short[][] entities;
	
	public TileMap(byte layerCount,int x,int y) {
		this.layerCount = layerCount;
		this.screenX = x;
		this.screenY = y;
	}

	public final void loadEntities(String resource) {
		try {
			InputStream inputStream = resource.getClass().getResourceAsStream(
					resource);
			DataInputStream dis = new DataInputStream(inputStream);
			// The count read here sets the number of rows; a count of zero leaves an empty table
			// and reads nothing further.
			entryCount = dis.readInt();
			
			entities = new short[entryCount][7];
			for (int i = 0; i < entities.length; i++) {
				// type, x, y (relative to the map margins), then four byte attributes
				entities[i][0] = dis.readByte();
				// Entity positions are stored as four-byte ints but kept as shorts after the
				// shift, so they must fit in a short. For example, raw x 500 with leftMargin 100
				// is stored as 400.
				entities[i][1] = (short) (dis.readInt() - leftMargin);
				entities[i][2] = (short) (dis.readInt() - topMargin);
				entities[i][3] = dis.readByte();
				entities[i][4] = dis.readByte();
				entities[i][5] = dis.readByte();
				entities[i][6] = dis.readByte();
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void loadMap(String resource) {
		try {
			InputStream inputStream = resource.getClass().getResourceAsStream(
					resource);
			DataInputStream dis = new DataInputStream(inputStream);
			short[] map_data_head = new short[4];
			for (int i = 0; i < map_data_head.length; i++) {
				map_data_head[i] = dis.readShort();
			}
			leftMargin = map_data_head[0];

			width = map_data_head[1];

			topMargin = map_data_head[2];

			height = map_data_head[3];

			// Unlike entity records, layer records store positions as shorts before the margin
			// shift.
			int groundCount = dis.readInt();
			groundLayer = new short[groundCount][4];
			for (int i = 0; i < groundLayer.length; i++) {
				// id, x, y (relative to the map margins), extra byte
				groundLayer[i][0] = dis.readByte();
				groundLayer[i][1] = (short) (dis.readShort() - leftMargin);
				groundLayer[i][2] = (short) (dis.readShort() - topMargin);
				groundLayer[i][3] = dis.readByte();
				// Id 0 also sets global state. For example, x 30 gives boardX 480. If several
				// entries have id 0, the last one wins.
				if (groundLayer[i][0] == 0) {
					GameCanvas.boardY = groundLayer[i][2];
					GameCanvas.boardX = groundLayer[i][1] + 450;
				}
			}
			// Sections follow in file order: ground, then top, then sky. A section is read only
			// when layerCount asks for it.
			if (layerCount > 1) {
				topCount = dis.readInt();
				topLayer = new short[topCount][4];
				for (int i = 0; i < topLayer.length; i++) {
					topLayer[i][0] = dis.readByte();
					topLayer[i][1] = (short) (dis.readShort() - leftMargin);
					topLayer[i][2] = (short) (dis.readShort() - topMargin);
					topLayer[i][3] = dis.readByte();
				}
			}
			if (layerCount > 2) {
				int skyCount = dis.readInt();
				skyLayer = new short[skyCount][4];
				for (int i = 0; i < skyLayer.length; i++) {
					skyLayer[i][0] = dis.readByte();
					skyLayer[i][1] = (short) (dis.readShort() - leftMargin);
					skyLayer[i][2] = (short) (dis.readShort() - topMargin);
					skyLayer[i][3] = dis.readByte();
				}
			}

			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Loads the numbered frame images from the given folder
	public final void loadFrames(String filename, int size) {
		frames = new Image[size];
		try {
			for (int i = 0; i < frames.length; i++) {
				// The padding keeps names at three digits. For example, index 7 gives
				// filename/007.png and index 12 gives filename/012.png.
				if (i < 10) {
					frames[i] = Image.createImage(new StringBuffer().append(
							filename).append("/00").append(i).append(".png")
							.toString());
				} else if (i >= 10) {
					frames[i] = Image.createImage(new StringBuffer().append(
							filename).append("/0").append(i).append(".png")
							.toString());
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	// Releases the frame images
	public final void releaseFrames() {
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null) {
					frames[i] = null;
				}
			}
			frames = null;
		}
	}

	/**
	 * Frame images are not touched here; releaseFrames clears them separately.
	 */
	public final void releaseLayers() {
		if (groundLayer != null)
			groundLayer = null;
		if (topLayer != null)
			topLayer = null;
		if (skyLayer != null)
			skyLayer = null;
		if (entities != null)
			entities = null;
	}
}
