/*
 * Draws onto the buffer graphics of a fixed 176×220 full-screen canvas, either in screen
 * coordinates or in world coordinates converted through a static view origin and a per-instance
 * offset. updateCamera copies that origin from the camera, so it must run before world-space
 * drawing in a frame. render resets the clip, lets the current scene paint through this object and
 * flushes the buffer. Sprite sheets are created on demand, and images are cached in a static
 * array, each either loaded from resources or built as a transformed copy of another cached image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen {
    static int screenWidth;
    static int screenHeight;
    /**
     * Shared by all instances: world x = 100 with viewX = 40 and offsetX = 8 lands at screen x 68.
     */
    private static int viewX;
    private static int viewY;
    int offsetX;
    int offsetY;
    private Graphics graphics;
    private ByteUtil game;
    Camera camera;
    private SpriteSheet[] sprites = new SpriteSheet[4];
    /**
     * Each row is read as {image source index, srcX, srcY, width, height}.
     */
    static int[][] frames;
    /**
     * Each row is read as [0] the transform and [1] the source image index.
     */
    static int[][] imageSources;
    GameView canvas;

    /**
     * Shared output of formatDigits, reused on every call.
     */
    private static byte[] digitBuffer = new byte[20];
    private static final Image[] imageCache = new Image[200];

    public Screen(ByteUtil game) {
        this.game = game;
        Screen.screenWidth = 176;
        Screen.screenHeight = 220;
        this.canvas = new GameView();
        this.camera = new Camera();
        this.graphics = this.canvas.getBufferGraphics();
        this.canvas.setFullScreenMode(true);
    }

    public final void updateCamera(int ticks) {
        this.camera.update(ticks);
        Screen.viewX = this.camera.cameraX;
        Screen.viewY = this.camera.cameraY;
        // Every camera update also resets the clip to the full screen.
        this.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void render() {
        this.graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        this.game.scene.paint(this);
        this.canvas.flushGraphics();
    }

    public final int getState() {
        return this.canvas.getState();
    }

    public final void drawFrame(int sheetIdx, byte frame, int x, int y) {
        SpriteSheet sheet = this.getSpriteSheet(sheetIdx);
        int idx = sheet.glyphIndex[ByteUtil.toUnsigned(frame)];
        // Codes 1 and 5 look up a glyph but are not drawn; drawTextAt still advances past them.
        if (frame != 1 && frame != 5) {
            this.graphics.drawRegion(sheet.image, sheet.srcX[idx],
                    sheet.srcY[idx],
                    sheet.frameWidth(idx),
                    sheet.frameHeight(idx), 0,
                    x + sheet.glyphOffsetX[idx],
                    y + sheet.glyphOffsetY[idx], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawText(int sheetIdx, byte[] text, int x, int y) {
        this.drawTextAt(sheetIdx, text, 0, text.length, x, y);
    }

    public final void drawTextAt(int sheetIdx, byte[] text, int start, int end,
                                 int x, int y) {
        SpriteSheet sheet = this.getSpriteSheet(sheetIdx);
        for (int i = start; i < end; i++) {
            this.drawFrame(sheetIdx, text[i], x, y);
            int idx = sheet.glyphIndex[ByteUtil.toUnsigned(text[i])];
            // The advance is the glyph width plus its x offset plus the sheet spacing.
            x += sheet.frameWidth(idx) + sheet.glyphOffsetX[idx] + sheet.spacing;
        }
    }

    public final void drawNumberCentered(int sheetIdx, int number, int x, int y) {
        int digits = countDigits(number);
        byte[] formatted = formatDigits(number, digits);
        SpriteSheet sheet = this.getSpriteSheet(sheetIdx);
        // The digits' measured width is halved, so a width of 18 starts drawing at x − 9.
        x = x - sheet.textWidthRange(formatted, 0, digits) / 2;
        this.drawTextAt(sheetIdx, formatted, 0, digits, x, y);
    }

    public final void drawTextCentered(int sheetIdx, byte[] text, int x, int y) {
        SpriteSheet sheet = this.getSpriteSheet(sheetIdx);
        x = x - sheet.textWidth(text) / 2;
        this.drawText(sheetIdx, text, x, y);
    }

    /**
     * Fills the shared buffer from the right, so 407 with 3 digits gives '4','0','7' and 7 with 3
     * gives '0','0','7'; only the first digits entries matter, and the next call overwrites them.
     */
    public static byte[] formatDigits(int number, int digits) {
        for (int i = digits - 1; i >= 0; i--) {
            digitBuffer[i] = (byte) (number % 10 + '0');
            number /= 10;
        }
        return digitBuffer;
    }

    /**
     * Zero and negative numbers give 1 because the loop never runs for them; 407 takes three
     * divisions to reach 0.
     */
    public static int countDigits(int number) {
        int count = 0;
        while (number > 0) {
            number /= 10;
            count++;
        }
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    public final void drawImageFrame(int idx, int x, int y, int transform) {
        // An out-of-range index draws nothing instead of throwing.
        if (idx >= frames.length || idx < 0) {
            return;
        }
        Image img = this.loadImage(frames[idx][0]);
        this.graphics.drawRegion(img, frames[idx][1], frames[idx][2],
                frames[idx][3], frames[idx][4], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFrameWorld(int idx, int x, int y, int transform) {
        this.drawImageFrame(idx, x - Screen.viewX + this.offsetX,
                y - Screen.viewY + this.offsetY, transform);
    }

    public final void drawLineWorld(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1 - Screen.viewX + this.offsetX,
                y1 - Screen.viewY + this.offsetY, x2 - Screen.viewX + this.offsetX,
                y2 - Screen.viewY + this.offsetY);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRectWorld(int x, int y, int width, int height) {
        this.graphics.drawRect(x - Screen.viewX + this.offsetX,
                y - Screen.viewY + this.offsetY, width, height);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final Canvas getCanvas() {
        return this.canvas;
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    public final SpriteSheet getSpriteSheet(int idx) {
        // Each sheet is built on first request and then reused; idx must be 0 to 3.
        if (this.sprites[idx] == null) {
            this.sprites[idx] = new SpriteSheet(idx);
        }
        return this.sprites[idx];
    }

    public final void fillRect(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    public final void clearScreen(int color) {
        this.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight, color);
    }

    /**
     * Sets the color and then draws in world coordinates, whereas fillRect uses screen
     * coordinates.
     */
    public final void drawRectColor(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.drawRectWorld(x, y, width, height);
    }

    /**
     * Loads every imageSources entry into the cache up front, so later draws find the images
     * already there.
     */
    public final void preloadImages() {
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        int count = imageSources.length;
        for (int i = 0; i < count; i++) {
            this.loadImage(i);
        }
    }

    // A source entry with transform 0 is loaded from resources; otherwise it is
    // a transformed copy of another cached image.
    private Image loadImage(int idx) {
        if (imageCache[idx] == null) {
            if (imageSources[idx][0] == 0) {
                imageCache[idx] = Assets.loadImage(2, idx);
            } else {
                // The source goes through this same method, so it is cached too and chains of
                // copies resolve recursively.
                Image src = this.loadImage(imageSources[idx][1]);
                imageCache[idx] = Image.createImage(src, 0, 0,
                        src.getWidth(), src.getHeight(), imageSources[idx][0]);
            }
        }
        return imageCache[idx];
    }

    public static int getFrameWidth(int idx) {
        // Indices at or past frames.length give 0.
        if (idx < frames.length) {
            return frames[idx][3];
        }
        return 0;
    }

    public static int getFrameHeight(int idx) {
        if (idx < frames.length) {
            return frames[idx][4];
        }
        return 0;
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }
}
