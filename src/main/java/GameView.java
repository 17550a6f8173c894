import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The phone's screen and keys. Keys 1-9 are indices 0-8, key 0 is 9, the soft keys 10 and 11;
// the game actions UP, LEFT, FIRE, RIGHT, DOWN of other keys are 1, 3, 4, 5, 7.
public final class GameView extends GameCanvas {

	private int held = -1;

	// Full screen from the start: a later change of size gives the canvas a new buffer,
	// and Screen keeps the Graphics of the first one.
	public GameView() {
		// The canvas gets key events as well as the game-action handling.
		super(false);
		setFullScreenMode(true);
	}

	public final Graphics getBufferGraphics() {
		return getGraphics();
	}

	// The index of the key held now, or -1 when none is.
	public final int getState() {
		return held;
	}

	protected final void keyPressed(int keyCode) {
		held = indexOf(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		// Releasing some other key keeps the newer one held. Press A, press B, release A: B stays
		// held.
		if (indexOf(keyCode) == held) {
			held = -1;
		}
	}

	private int indexOf(int keyCode) {
		// KEY_NUM1 to KEY_NUM9 are consecutive codes, so subtracting gives 0-8.
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM1;
		}
		switch (keyCode) {
			case KEY_NUM0:
				return 9;
			case -6:
				return 10;
			case -7:
				return 11;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case LEFT:
				return 3;
			case FIRE:
				return 4;
			case RIGHT:
				return 5;
			case DOWN:
				return 7;
		}
		return -1;
	}
}
