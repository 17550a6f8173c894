import java.util.Random;

// The game controller: the loop, its modes and their screens, and the byte helpers the loader reads with.
// Modes: 0 loadout, 1 loading, 2 play, 3 pause, 10 end.
public final class ByteUtil implements Runnable {

	// The player's start record: weapon slots (empty), the slot in hand, health, max health, [9] damage x1, [10] no cut.
	static final byte[] START = { -1, -1, -1, 0, 100, 100, 0, 0, 0, 1, 0 };
	// How many weapons and perks the loadout's lines offer.
	private static final int[] CHOICES = { 5, 8, 8 };
	private static final byte[][] LINES = { "WEAPON".getBytes(), "PERK".getBytes(), "PERK".getBytes() };
	private static final byte[] LOADOUT = "LOADOUT".getBytes();
	private static final byte[] LOADING = "LOADING".getBytes();
	private static final byte[] PAUSED = "PAUSED".getBytes();
	private static final byte[] COMPLETE = "MISSION COMPLETE".getBytes();
	private static final byte[] GAME_OVER = "GAME OVER".getBytes();
	private static final Random random = new Random();

	Game app;
	Player player;
	Level scene;
	int mode;
	private int key = -1;
	private int line;
	private final int[] choice = new int[3];
	private Thread loader;

	public ByteUtil(Game app) {
		this.app = app;
	}

	static int toWord(byte hi, byte lo) {
		// Example: hi 0x01 and lo 0xFF give 511, where signed bytes would not.
		return toUnsigned(hi) << 8 | toUnsigned(lo);
	}

	static int toUnsigned(byte b) {
		// Undoes sign extension: byte -1 gives 255.
		return b & 0xFF;
	}

	static int randomInt(int n) {
		return random.nextInt(n);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void run() {
		scene = new Level(this, 0);
		long last = System.currentTimeMillis();
		// Runs until Game.destroyApp sets app.loop to null. dt is the real time elapsed, so a slow
		// frame moves the world further in one tick.
		while (app.loop != null) {
			long now = System.currentTimeMillis();
			tick((int) (now - last));
			last = now;
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
			}
		}
	}

	final void tick(int dt) {
		// Play begins only once the loader thread has finished.
		if (mode == 1 && !loader.isAlive()) {
			setMode(2);
			// The player is handed the keys' state once on entering play: Player.load skips that one.
			key = -2;
		}
		int state = app.screen.getState();
		// Only a change reaches press, so a held key acts once. A release (-1) is a change too,
		// and that lets the same key act again.
		if (state != key) {
			key = state;
			press(state);
		}
		if (mode == 2) {
			scene.update(dt);
		}
		app.screen.updateCamera(dt);
		app.screen.render();
	}

	private void press(int key) {
		switch (mode) {
			case 0:
				if (key == 1 || key == 7) {
					line = (line + (key == 1 ? 2 : 1)) % 3;
				} else if (key == 3 || key == 5) {
					// Adding CHOICES - 1 steps back and wraps, so LEFT on weapon 0 gives 4.
					choice[line] = (choice[line] + (key == 3 ? CHOICES[line] - 1 : 1)) % CHOICES[line];
				} else if (key == 4) {
					startMission();
				}
				break;
			case 2:
				player.handleInput(key);
				break;
			case 3:
				if (key == 10) {
					setMode(2);
				}
				break;
			case 10:
				if (key == 4) {
					setMode(0);
				}
				break;
		}
	}

	private void startMission() {
		Loadout.weapon = choice[0];
		Loadout.perk1 = choice[1];
		Loadout.perk2 = choice[2];
		// Set before player.load, which takes the loadout while this is true.
		Loadout.pending = true;
		player = new Player(null);
		player.load(START);
		scene = new Level(this, 1);
		// Reset before the loader thread starts, so the bar never shows the previous mission's
		// count.
		Assets.bytesRead = 0;
		loader = new Thread(new MapLoader(scene, scene));
		loader.start();
		setMode(1);
	}

	// The screen of the mode, over the scene.
	final void paint(Screen g) {
		switch (mode) {
			case 0:
				g.drawTextCentered(0, LOADOUT, 88, 40);
				for (int i = 0; i < 3; i++) {
					g.fillRect(28, 70 + 30 * i, 120, 20, i == line ? 0x707070 : 0x303030);
					g.drawText(0, LINES[i], 36, 77 + 30 * i);
					g.drawNumberCentered(1, choice[i], 132, 77 + 30 * i);
				}
				break;
			case 1:
				g.drawTextCentered(0, LOADING, 88, 90);
				// bytesTotal must already be above zero here. Example: half the bytes read gives a
				// 60 px bar.
				g.fillRect(28, 110, 120 * Assets.bytesRead / Assets.bytesTotal, 8, 0xFFFFFF);
				g.drawNumberCentered(1, 100 * Assets.bytesRead / Assets.bytesTotal, 88, 125);
				break;
			case 3:
				g.drawTextCentered(0, PAUSED, 88, 100);
				break;
			case 10:
				// Values[4] is health: the mission ends complete only while the player is still
				// alive.
				g.drawTextCentered(0, player.stats.values[4] > 0 ? COMPLETE : GAME_OVER, 88, 100);
				break;
		}
	}
}
