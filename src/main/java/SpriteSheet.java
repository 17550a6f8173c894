/*
 * Measures text in a two-glyph font read from font image idx: bytes 33 to 255 use block glyph 1,
 * the rest blank glyph 0, and each glyph advances its 5-pixel width plus its x offset plus a
 * spacing of 1. So "AB C" measures 4 * 6 = 24 pixels.
 */
import javax.microedition.lcdui.Image;

// A font sheet: glyph 0 is blank (space and control bytes), glyph 1 the block every other byte shows.
public final class SpriteSheet {

	Image image;
	int[] glyphIndex = new int[256];
	int[] srcX = { 0, 5 };
	int[] srcY = { 0, 0 };
	int[] glyphOffsetX = { 0, 0 };
	int[] glyphOffsetY = { 0, 0 };
	int spacing = 1;

	public SpriteSheet(int idx) {
		image = Assets.loadImage(1, idx);
		for (int c = 33; c < 256; c++) {
			glyphIndex[c] = 1;
		}
	}

	public final int frameWidth(int idx) {
		return 5;
	}

	public final int frameHeight(int idx) {
		return image.getHeight();
	}

	public final int textWidth(byte[] text) {
		return textWidthRange(text, 0, text.length);
	}

	public final int textWidthRange(byte[] text, int start, int end) {
		int width = 0;
		for (int i = start; i < end; i++) {
			int idx = glyphIndex[ByteUtil.toUnsigned(text[i])];
			width += frameWidth(idx) + glyphOffsetX[idx] + spacing;
		}
		return width;
	}
}
