// A grid of tiles. Each cell holds a tile number; a tile has a frame, animation frames and a property.
// The object layer (depth 1) holds no tiles and draws nothing itself.
public final class Layer {

	private final Level level;
	final int width, height;
	private final int pixelSize;
	private final byte[] cells;
	int color;
	int depth;
	int[] tileIndices;
	private int[][] tileFrames;
	private int[] tileProperties;

	public Layer(Level level, int width, int height, int pixelSize) {
		this.level = level;
		this.width = width;
		this.height = height;
		this.pixelSize = pixelSize;
		cells = new byte[width * height];
	}

	public final void setTileFrames(int[][] frames) {
		tileFrames = frames;
	}

	public final void setTileProperties(int[] properties) {
		tileProperties = properties;
	}

	public final void setTile(int x, int y, byte tile) {
		cells[y * width + x] = tile;
	}

	public final int getProperty(int x, int y) {
		// Cells are signed bytes: unsigned reading lets tiles 128-255 index the table.
		return tileProperties[ByteUtil.toUnsigned(cells[y * width + x])];
	}

	// Draws the cells in view; an animated tile shows a frame of its cycle, 250 ms each.
	public final void paint(Screen g) {
		if (tileIndices == null) {
			return;
		}
		// The range runs to one cell past the view's edge so that a partly shown cell is drawn.
		// Right and bottom stop at the last cell.
		int left = g.camera.cameraX / pixelSize;
		int top = g.camera.cameraY / pixelSize;
		int right = Math.min(width - 1, (g.camera.cameraX + level.viewWidth) / pixelSize);
		int bottom = Math.min(height - 1, (g.camera.cameraY + level.viewHeight) / pixelSize);
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				int tile = ByteUtil.toUnsigned(cells[y * width + x]);
				int[] frames = tileFrames[tile];
				// Example: at time 600 ms, a two-frame tile shows 600 / 250 % 2 = frame 0. A tile
				// with no frames uses its fixed index.
				int frame = frames.length > 0 ? frames[level.time / 250 % frames.length] : tileIndices[tile];
				g.drawFrameWorld(frame, x * pixelSize, y * pixelSize, 0);
			}
		}
	}
}
