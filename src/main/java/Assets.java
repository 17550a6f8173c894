import java.io.IOException;

import javax.microedition.lcdui.Image;

// The loading progress, the images and the tables Animation and Screen draw from.
public final class Assets {

	static int bytesRead;
	static int bytesTotal;

	// Frames: image, x, y, width, height. Image 0 holds the tiles, image 1 the sprites.
	private static final int[][] FRAMES = {
			{ 0, 0, 0, 16, 16 }, // 0 floor
			{ 0, 16, 0, 16, 16 }, // 1-4 diagonal walls
			{ 0, 32, 0, 16, 16 },
			{ 0, 48, 0, 16, 16 },
			{ 0, 64, 0, 16, 16 },
			{ 0, 80, 0, 16, 16 }, // 5 wall
			{ 0, 96, 0, 16, 16 }, // 6-7 water
			{ 0, 112, 0, 16, 16 },
			{ 1, 0, 0, 10, 10 }, // 8-10 player: still, stepping, firing
			{ 1, 16, 0, 10, 10 },
			{ 1, 32, 0, 10, 10 },
			{ 1, 48, 0, 12, 12 }, // 11 enemy
			{ 1, 64, 0, 12, 12 }, // 12 target
			{ 1, 80, 0, 14, 14 }, // 13 objective
			{ 1, 96, 0, 16, 16 }, // 14 crate
			{ 1, 112, 0, 8, 8 }, // 15-20 bubble: no weapon, weapons 0-4
			{ 1, 128, 0, 8, 8 },
			{ 1, 144, 0, 8, 8 },
			{ 1, 160, 0, 8, 8 },
			{ 1, 176, 0, 8, 8 },
			{ 1, 192, 0, 8, 8 },
			{ 1, 208, 0, 4, 4 }, // 21-22 lock-on
			{ 1, 224, 0, 4, 4 },
			{ 1, 240, 0, 6, 6 }, // 23 objective arrow
			{ 1, 256, 0, 6, 6 }, // 24 target arrow
			{ 1, 272, 0, 10, 10 }, // 25 player reloading
	};

	// Animations: id, frame duration ms, lift above the anchor, frames.
	private static final int[][] ANIMATIONS = {
			{ 0, 0, 0, 8 }, { 1, 0, 0, 8 }, { 2, 150, 0, 9, 8 }, { 3, 0, 0, 8 }, { 4, 0, 0, 8 }, { 5, 0, 0, 8 },
			{ 6, 100, 0, 10, 8 }, { 7, 100, 0, 10, 8 }, { 8, 100, 0, 10, 8 }, { 9, 100, 0, 10, 8 },
			{ 10, 60, 0, 10, 8, 10, 8, 10, 8 },
			{ 11, 0, 0, 11 }, { 12, 0, 0, 12 }, { 13, 0, 0, 13 }, { 14, 0, 0, 14 },
			{ 34, 0, 14, 15, 16, 17, 18, 19, 20 },
			{ 35, 100, 0, 22, 21 },
			{ 36, 0, 0, 23 },
			{ 37, 0, 0, 24 },
			{ 96, 300, 0, 25 },
	};

	/**
	 * Every table is indexed by animation id, so each must hold the highest id (96). A new id past
	 * 96 needs all four sized up.
	 */
	static void load() {
		Screen.imageSources = new int[][] { { 0, 0 }, { 0, 0 } };
		Screen.frames = FRAMES;
		// 97 is the highest id in ANIMATIONS plus one.
		Animation.offsetTable = new int[97][][];
		Animation.tileTable = new int[97][][];
		Animation.durations = new int[97];
		Animation.sizes = new int[97][];
		for (int i = 0; i < ANIMATIONS.length; i++) {
			int[] row = ANIMATIONS[i];
			int id = row[0];
			int[] frame = FRAMES[row[3]];
			Animation.durations[id] = row[1];
			// An animation's size and anchor come from its first frame only. Later frames of
			// another size are drawn with that same offset.
			Animation.sizes[id] = new int[] { frame[3], frame[4] };
			Animation.offsetTable[id] = new int[row.length - 3][];
			Animation.tileTable[id] = new int[row.length - 3][];
			for (int f = 3; f < row.length; f++) {
				// The frame is centred on x and its bottom is lifted row[2] above y. For id 11
				// (12x12, lift 0) this gives {-6, -12}; for id 34 (8x8, lift 14) it gives {-4,
				// -22}.
				Animation.offsetTable[id][f - 3] = new int[] { -frame[3] / 2, -frame[4] - row[2] };
				Animation.tileTable[id][f - 3] = new int[] { row[f] };
			}
		}
	}

	// Kind 1 is a font sheet, kind 2 an image of Screen.imageSources.
	static Image loadImage(int kind, int idx) {
		try {
			// When the file can't be read, callers get null instead of an exception.
			return Image.createImage("/img" + kind + "_" + idx + ".png");
		} catch (IOException ex) {
			return null;
		}
	}
}
