/*
 * Plays frame-based sprite animations from static tables indexed by animation id: offsetTable and
 * tileTable hold each frame's pieces, durations the time per frame and sizes the width and height.
 * playAnimation loads one id's rows, update counts the timer down, advanceFrame steps or wraps the
 * frame, and draw places each piece by the transform chosen in setOrientation. The tables must be
 * filled before any instance is built, because the constructor already plays id 0. When a
 * non-looping animation ends, or is replaced while still running, the owner is notified with its
 * token if notification was requested.
 */
import javax.microedition.lcdui.game.Sprite;

public final class Animation {

	private int[][] frameOffsets;
	private int[][] tileIndices;
	private int frame;
	private int timer;
	private int frameDuration;
	private boolean loop;
	private int orientation;
	private int speed;
	private int width;
	private int height;
	private int token;
	private Entity owner;
	private int transform;
	static int[][][] offsetTable;
	static int[][][] tileTable;
	static int[] durations;
	static int[][] sizes;
	private boolean pendingNotify;
	int loopStart;
	int animation = -1;
	boolean screenSpace;

	public Animation(Entity owner) {
		this.owner = owner;
		frameDuration = -1;
		animation = -1;
		frame = -1;
		// Speed is per mille, so 1000 leaves the table durations unchanged.
		speed = 1000;
		playAnimation(0, false);
	}

	public final void update(int dt) {
		// A timer at zero or below means stopped or finished, so update does nothing until an
		// animation is played again.
		if (timer > 0) {
			timer -= dt;
			if (timer <= 0) {
				timer = frameDuration;
				advanceFrame();
			}
		}
	}

	private void advanceFrame() {
		frame++;
		if (frame >= frameOffsets.length) {
			if (loop) {

				// Wrapping goes to loopStart, not 0, so a loop can skip lead-in frames.
				frame = loopStart;

			} else {

				timer = -1;
				frame = frameOffsets.length - 1;
				if (owner != null && pendingNotify) {
					owner.onEvent(token);
					pendingNotify = false;
				}

			}
		}

	}

	/**
	 * Draws a chosen frame of another animation without disturbing playback by swapping the tables
	 * in and restoring them afterwards. Width, height and transform are still the current
	 * animation's, so the half-height shift uses the current height.
	 */
	public final void drawWithFrame(Screen g, int x, int y, int anim, int frame) {
		int originalFrame = this.frame;
		int[][] originalOffsets = frameOffsets;
		int[][] originalTiles = tileIndices;
		frameOffsets = offsetTable[anim];
		tileIndices = tileTable[anim];
		this.frame = frame;
		draw(g, x, y);
		frameOffsets = originalOffsets;
		tileIndices = originalTiles;
		this.frame = originalFrame;
	}

	public final void draw(Screen g, int x, int y) {
		if (frame >= 0) {
			// Each frame row holds x,y offset pairs, one per piece, matched by index with the tile
			// row; 6 offsets draw 3 pieces.
			int count = frameOffsets[frame].length / 2;
			for (int i = 0; i < count; i++) {
				int off = i << 1;
				int img = tileIndices[frame][i];
				int cw = Screen.getFrameWidth(img);
				int ch = Screen.getFrameHeight(img);
				int dx = 0;
				int dy = 0;

				// Offsets turn along with the transform so the pieces keep their layout, and the
				// piece's own size is subtracted wherever its origin flips.
				switch (transform) {
					default:
						break;
					case Sprite.TRANS_NONE: {
						dx = x + frameOffsets[frame][off + 0];
						dy = y + frameOffsets[frame][off + 1] + height / 2;

						break;
					}
					case Sprite.TRANS_MIRROR: {
						dx = x - frameOffsets[frame][off + 0] - cw;
						dy = y + frameOffsets[frame][off + 1] + height / 2;

						break;
					}
					case Sprite.TRANS_ROT180: {
						dx = x - frameOffsets[frame][off + 0] - cw;
						dy = y - frameOffsets[frame][off + 1] - ch - height / 2;

						break;
					}
					case Sprite.TRANS_ROT90: {
						dx = x - frameOffsets[frame][off + 1] - ch - height / 2;
						dy = y + frameOffsets[frame][off + 0];

						break;
					}
					case Sprite.TRANS_ROT270: {
						dx = x + frameOffsets[frame][off + 1] + height / 2;
						dy = y - frameOffsets[frame][off + 0] - cw;

						break;
					}
				}

				if (screenSpace) {
					g.drawImageFrame(img, dx, dy, transform);
				} else {
					g.drawFrameWorld(img, dx, dy, transform);
				}
			}
		}
	}

	public final int play(int type, boolean loop, boolean notify) {
		int played = playAnimation(type, loop);
		pendingNotify = notify;
		return played;
	}

	public final int playAnimation(int anim, boolean looping) {
		if (anim < 0 || anim >= offsetTable.length) {
			anim = 0;
		}

		// A different id replacing a running non-looping animation reports the old token first;
		// the token is only replaced below.
		if (!loop && anim != animation && timer > 0) {
			if (owner != null && pendingNotify) {
				pendingNotify = false;
				owner.level.notifyEvent(token);

			}
		}

		loop = looping;

		frameOffsets = offsetTable[anim];
		tileIndices = tileTable[anim];
		frameDuration = durations[anim] * speed / 1000;
		width = sizes[anim][0];
		height = sizes[anim][1];

		// Replaying the same id keeps the current frame, so a running loop is not restarted.
		// Starting from -1 makes advanceFrame land on frame 0.
		if (anim != animation || timer < 0) {

			frame = -1;
			timer = frameDuration;
			animation = anim;
			advanceFrame();
		}
		// Reset on every call, so a caller wanting another loop start must set it afterwards.
		loopStart = 0;
		animation = anim;
		token = Entity.nextToken();
		return token;

	}

	public final void stop() {
		timer = -1;
	}

	public final void setOrientation(int myOrientation) {
		orientation = myOrientation;
		switch (orientation) {
			default:
				break;
			case 0:
				transform = Sprite.TRANS_NONE;
				break;
			case 1:
				transform = Sprite.TRANS_ROT90;
				break;
			case 2:
				transform = Sprite.TRANS_ROT180;
				break;
			case 3:
				transform = Sprite.TRANS_ROT270;
				break;
			case 4:
				transform = Sprite.TRANS_MIRROR;
				break;
		}
	}

	public final int getWidth() {
		switch (orientation) {
			default:
				return width;
			case 3:
			case 1:
				return height;
		}
	}

	public final int getHeight() {
		switch (orientation) {
			default:
				return height;
			case 3:
			case 1:
				return width;
		}
	}
}
