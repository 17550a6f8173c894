/*
 * Drives the whole game from JUnit: each test gets a fresh Game whose own loop thread is stopped,
 * then advances it by calling the controller's tick with 20 ms, presses keys through the canvas's
 * key handlers and reads pixels back from the canvas's off-screen image. The helpers build on each
 * other: hold ticks between press and release, press is a one-tick hold, and mission presses
 * through the loadout and then ticks until the loader thread is done. Static state such as
 * Player.slots and the headless device outlives a test, so startGame resets or guards it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

// Plays the game as the phone runs it: Game started in MicroEmulator's headless device,
// its loop stepped 20 ms at a time, keys pressed on its canvas, pixels read from its screen buffer.
public class GameTest {

	/**
	 * KEY_NUM5 gives index 4, as the FIRE action does; -6 gives 10, which leaves pause; KEY_NUM0
	 * gives 9.
	 */
	private static final int FIRE = Canvas.KEY_NUM5, PAUSE = -6, NEXT_WEAPON = Canvas.KEY_NUM0;
	private static boolean deviceReady;

	private Game game;
	private ByteUtil controller;
	private GameView view;

	@Before
	public void startGame() throws Exception {
		// The headless device starts once per run, and every later Game shares it.
		if (!deviceReady) {
			org.microemu.app.Headless.main(new String[0]);
			deviceReady = true;
		}
		// Static, so one test's slots would reach the next without this.
		Player.slots = new int[] { -1, -1, -1 };
		game = new Game();
		game.startApp();
		Thread loop = game.loop;
		// Clearing loop ends run's while, and the join waits for it, so from here only the test's
		// ticks move the game.
		game.loop = null;
		loop.join();
		controller = game.controller;
		view = game.screen.canvas;
	}

	private int key(int action) {
		return view.getKeyCode(action);
	}

	private void ticks(int count) {
		for (int i = 0; i < count; i++) {
			controller.tick(20);
		}
	}

	private void hold(int keyCode, int count) {
		// The release tick matters: tick reacts only when the key state changes, so two presses in
		// a row need the -1 between them.
		view.keyPressed(keyCode);
		ticks(count);
		view.keyReleased(keyCode);
		ticks(1);
	}

	private void press(int keyCode) {
		hold(keyCode, 1);
	}

	// Picks the loadout with the keys and waits for play to begin.
	private Level mission(int weapon, int perk1, int perk2) throws Exception {
		int[] picks = { weapon, perk1, perk2 };
		for (int line = 0; line < 3; line++) {
			for (int i = 0; i < picks[line]; i++) {
				press(key(Canvas.RIGHT));
			}
			press(key(Canvas.DOWN));
		}
		press(FIRE);
		// The map loads on its own thread, so real time must pass: up to 500 rounds of a 2 ms
		// sleep and a tick.
		for (int i = 0; i < 500 && controller.mode != 2; i++) {
			Thread.sleep(2);
			ticks(1);
		}
		assertEquals(2, controller.mode);
		return controller.scene;
	}

	private int pixel(int x, int y) throws Exception {
		// The canvas's off-screen image, reached by reflection; the mask drops alpha so colours
		// compare as RGB.
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int[] rgb = new int[1];
		((Image) buffer.get(view)).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private int count(int color, int x0, int y0, int x1, int y1) throws Exception {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += pixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	// An entity in the level that keeps the last token it is told of.
	private Entity listen(Level level, final int[] heard) {
		Entity listener = new Entity(level) {
			public void onEvent(int token) {
				heard[0] = token;
			}
		};
		// An empty record leaves readStat's defaults; adding straight to entities keeps it out of
		// enemies, so no shot finds it.
		listener.load(new byte[0]);
		level.entities[level.entityCount++] = listener;
		return listener;
	}

	private void placePlayer(Player player, int x, int y, int facing) {
		player.posX = x;
		player.posY = y;
		player.setFacing(facing);
	}

	@Test
	public void startShowsTheLoadout() throws Exception {
		ticks(1);
		assertSame(view, Display.getDisplay(game).getCurrent());
		assertEquals(0, controller.mode);
		assertEquals(0x707070, pixel(30, 72));
	}

	@Test
	public void loadoutSetsTheChoicesAndLoadsThePlayer() throws Exception {
		press(key(Canvas.RIGHT));
		press(key(Canvas.UP));
		press(key(Canvas.LEFT));
		press(key(Canvas.UP));
		press(key(Canvas.RIGHT));
		press(key(Canvas.RIGHT));
		press(FIRE);
		assertEquals(1, Loadout.weapon);
		assertEquals(2, Loadout.perk1);
		assertEquals(7, Loadout.perk2);
		assertEquals(1, controller.scene.mapId);
		Player player = controller.player;
		assertEquals(1, player.stats.values[player.stats.values[3]]);
		assertTrue(!Loadout.pending);
	}

	@Test
	public void loadingReadsTheMapInItsOwnThreadThenPlays() throws Exception {
		Level level = mission(0, 0, 0);
		assertTrue(Assets.bytesTotal > 0);
		assertEquals(Assets.bytesTotal, Assets.bytesRead);
		assertSame(controller.player, level.player);
		assertEquals(72, level.player.posX);
		assertEquals(424, level.player.posY);
		assertEquals(5, level.enemyCount);
		assertEquals(2, level.counters.values[1]);
		assertEquals(300, level.enemies[0].posY);
		controller.setMode(1);
		// Back in mode 1 the bar is 120 * read / total wide from x 28, so a full load reaches x
		// 147.
		game.screen.render();
		assertEquals(0xFFFFFF, pixel(147, 112));
	}

	@Test
	public void mapShowsTilesAndEntitiesInOrderAndTheCameraFollows() throws Exception {
		Level level = mission(0, 0, 0);
		ticks(1);
		Camera camera = game.screen.camera;
		assertEquals(0, camera.cameraX);
		assertEquals(480 - 220, camera.cameraY);
		assertEquals(0x9A9A9A, pixel(5, 100));
		assertEquals(0x3A5A40, pixel(40, 100));
		assertEquals(0x30C030, pixel(72, 164));
		assertEquals(0x8B5A2B, pixel(150, 170));
		int water = pixel(150, 20);
		// 13 ticks are 260 ms, past Layer's 250 ms tile frame, so the water shows its next frame.
		ticks(13);
		assertTrue(water != pixel(150, 20));

		Entity crate = level.entities[6];
		Entity enemy = level.enemies[0];
		enemy.posX = crate.posX;
		enemy.posY = crate.posY;
		ticks(1);
		assertEquals(0xD02020, pixel(150, 170));
		// Ordering 0 and a smaller posY sort the enemy before the crate, which then draws over it.
		enemy.ordering = 0;
		enemy.posY = crate.posY - 1;
		ticks(1);
		assertEquals(0x8B5A2B, pixel(150, 170));
		crate.hidden = true;
		ticks(1);
		assertEquals(0xD02020, pixel(150, 170));

		placePlayer(level.player, 200, 240, 0);
		ticks(1);
		assertEquals(200 - 88, camera.cameraX);
		assertEquals(240 - 110, camera.cameraY);
	}

	@Test
	public void directionKeysDashAndWallsBlock() throws Exception {
		Player player = mission(0, 0, 0).player;
		// Right into the crate (solid, from y 422): steered up over its top.
		hold(key(Canvas.RIGHT), 100);
		assertEquals(422 - 3, player.posY);
		assertTrue(player.posX > 160);
		hold(key(Canvas.UP), 25);
		assertTrue(player.posY < 419);
		int y = player.posY;
		ticks(10);
		assertEquals(y, player.posY);

		hold(key(Canvas.LEFT), 150);
		assertEquals(16 + 3, player.posX);

		// Up under the left end of the inner wall (row 20, from x 96): steered left round it.
		placePlayer(player, 97, 339, 2);
		hold(key(Canvas.UP), 80);
		assertTrue(player.posY < 320);
		assertEquals(96 - 3, player.posX);
	}

	@Test
	public void aBlockedMoveCallsTheHookOfItsSide() throws Exception {
		Level level = mission(0, 0, 0);
		final StringBuffer calls = new StringBuffer();
		Entity probe = new Entity(level) {
			public void checkCeiling() {
				calls.append("left:ceiling ");
			}

			public void checkFloor() {
				calls.append("right:floor ");
			}

			public void checkRightWall() {
				calls.append("down:rightWall ");
			}

			public void checkAbove() {
				calls.append("up:above ");
			}
		};
		probe.load(new byte[0]);
		// The probe is a 16-pixel box at (8, 8), pixels 0-15 on both axes.
		probe.width = probe.height = 16;
		probe.offsetX = probe.offsetY = -8;
		probe.posX = probe.posY = 8;
		probe.speed = 100;
		// Each dash sets speed 100 on one axis only, so each 20 ms update tries a single 2-pixel
		// step: 100 * 20 = 2000 thousandths.
		for (int facing = 0; facing < 4; facing++) {
			probe.setFacing(facing);
			probe.dash();
			probe.update(20);
		}
		assertEquals("down:rightWall left:ceiling up:above right:floor ", calls.toString());
	}

	@Test
	public void lockOnPicksATargetFirstThenTheNearestInFront() throws Exception {
		Level level = mission(0, 0, 0);
		Player player = level.player;
		Entity enemy = level.enemies[0];
		Entity target = level.targets[0];
		placePlayer(player, 72, 360, 2);
		ticks(1);
		// Facing up (2) with an enemy above, the player locks on it.
		assertSame(enemy, player.lockTarget);
		assertEquals(0x00FF00, pixel(enemy.posX - 12, enemy.posY - 17 - game.screen.camera.cameraY));

		target.posX = 72;
		target.posY = 290;
		ticks(1);
		// The target in front wins over the enemy though it is farther, 70 pixels against 60;
		// facing down leaves nothing to lock.
		assertSame(target, player.lockTarget);
		player.setFacing(0);
		ticks(1);
		assertNull(player.lockTarget);
	}

	@Test
	public void fireHitsTheLockTargetAndTheDeadLeave() throws Exception {
		Level level = mission(0, 0, 0);
		Player player = level.player;
		Entity enemy = level.enemies[0];
		// A walk ends idle, so the first press after it fires.
		hold(key(Canvas.UP), 1);
		placePlayer(player, 72, 360, 2);
		press(FIRE);
		assertEquals(2, player.state);
		// 31 ticks are 620 ms, past weapon 0's 600 ms delay; each shot takes 10, so three more
		// take 30 to 0.
		ticks(31);
		assertEquals(30, enemy.stats.values[4]);
		for (int i = 0; i < 3; i++) {
			press(FIRE);
			ticks(31);
		}
		assertEquals(4, level.enemyCount);
		assertTrue(player.lockTarget != enemy);

		Entity target = level.targets[0];
		target.posX = 72;
		target.posY = 300;
		for (int i = 0; i < 6; i++) {
			press(FIRE);
			ticks(31);
		}
		// Six shots remove one target: targetCount and the counter both drop from 2 to 1.
		assertEquals(1, level.targetCount);
		assertEquals(1, level.counters.values[0]);
	}

	@Test
	public void keyNineCyclesToTheNextFilledSlotAndTheBubbleShowsIt() throws Exception {
		// Set before mission so the loaded player holds slot 1; NEXT_WEAPON (index 9) moves it to
		// slot 0.
		Player.slots = new int[] { 1, -1, -1 };
		Player player = mission(3, 0, 0).player;
		assertEquals(1, player.stats.values[3]);
		ticks(1);
		assertEquals(0xFF4040, pixel(88, 96));
		press(NEXT_WEAPON);
		assertEquals(0, player.stats.values[3]);
		assertEquals(0xFF8000, pixel(88, 96));
	}

	@Test
	public void perksChangeReloadDamageSpreadHealthAndSpeed() throws Exception {
		Level level = mission(0, 1, 3);
		assertEquals(300, level.player.getFireDelay());
		placePlayer(level.player, 72, 360, 2);
		press(FIRE);
		ticks(16);
		assertEquals(20, level.enemies[0].stats.values[4]);

		// @Before runs once per test, so each further mission starts from a fresh Game by hand.
		startGame();
		level = mission(1, 5, 2);
		assertEquals(900, level.player.getFireDelay());
		Entity neighbour = level.enemies[1];
		neighbour.posX = 72 + 30;
		neighbour.posY = 300;
		placePlayer(level.player, 72, 350, 2);
		press(FIRE);
		ticks(46);
		assertEquals(15, level.enemies[0].stats.values[4]);
		assertEquals(15, neighbour.stats.values[4]);

		startGame();
		level = mission(0, 7, 4);
		Player player = level.player;
		assertEquals(100, player.stats.values[4]);
		hold(key(Canvas.RIGHT), 1);
		// Integer math: 55 * 3 / 2 = 82.
		assertEquals(55 * 3 / 2, player.speed);
		placePlayer(player, 72, 360, 2);
		ticks(1);
		assertEquals(93, player.stats.values[4]);

		startGame();
		assertEquals(400, mission(0, 0, 6).player.stats.values[4]);
	}

	@Test
	public void enemiesInRangeWearThePlayerDownToGameOver() throws Exception {
		Player player = mission(0, 6, 6).player;
		ticks(50);
		assertEquals(100, player.stats.values[4]);
		placePlayer(player, 72, 360, 0);
		// Enemy timers start at 0, so the first tick in range already hits: 100 to 90, then 10
		// more every 30 ticks (600 ms).
		ticks(1);
		assertEquals(90, player.stats.values[4]);
		ticks(30);
		assertEquals(80, player.stats.values[4]);
		ticks(250);
		assertEquals(0, player.stats.values[4]);
		assertEquals(4, player.state);
		ticks(250);
		assertEquals(10, controller.mode);
		// GAME OVER is 9 glyphs of 6 pixels, 54 wide from x 61, so x 64 is lit and x 41 is not;
		// MISSION COMPLETE, 96 wide from x 40, lights x 41.
		assertEquals(0xFFFFFF, pixel(64, 102));
		assertTrue(pixel(41, 102) != 0xFFFFFF);
	}

	@Test
	public void arrowsPointTheWayAndTheObjectiveEndsTheMission() throws Exception {
		Level level = mission(0, 0, 0);
		ticks(1);
		// Each arrow frame is 6 by 6, so a fully drawn arrow is 36 pixels of its colour.
		assertEquals(36, count(0xF0D000, 160, 0, 176, 220));
		assertEquals(36, count(0xD020D0, 0, 0, 176, 60));

		level.counters.values[0] = 0;
		placePlayer(level.player, 330, 436, 0);
		ticks(1);
		assertEquals(4, level.player.state);
		ticks(251);
		assertEquals(10, controller.mode);
		assertEquals(0xFFFFFF, pixel(41, 102));
	}

	@Test
	public void pauseFreezesTheWorldUntilPressedAgain() throws Exception {
		Level level = mission(0, 0, 0);
		// PAUSE is index 10; mode 3 skips Level.update, so level time stands still, and PAUSED, 36
		// wide from x 70, lights x 72.
		press(PAUSE);
		assertEquals(3, controller.mode);
		int time = level.time;
		ticks(20);
		assertEquals(time, level.time);
		assertEquals(0xFFFFFF, pixel(72, 102));
		press(PAUSE);
		assertEquals(2, controller.mode);
		ticks(1);
		assertTrue(level.time > time);
	}

	@Test
	public void fireAfterTheEndReturnsToTheLoadoutForANewMission() throws Exception {
		Level first = mission(0, 0, 0);
		first.player.setState(4);
		ticks(251);
		assertEquals(10, controller.mode);
		// FIRE (index 4) in mode 10 returns to the loadout; the next mission builds a new Level
		// with its counts reset.
		press(FIRE);
		assertEquals(0, controller.mode);
		Level second = mission(0, 0, 0);
		assertNotSame(first, second);
		assertEquals(5, second.enemyCount);
		assertEquals(2, second.counters.values[0]);
		assertEquals(0, second.player.state);
	}

	@Test
	public void panToHandsItsTokenToTheLevelOnArrivalAndShakeMovesTheView() throws Exception {
		Level level = mission(0, 0, 0);
		int[] heard = new int[1];
		listen(level, heard);
		Camera camera = game.screen.camera;
		camera.setPanSpeed(1000);
		// The token comes back through Level.notifyEvent to every entity, the listener included,
		// once the pan arrives.
		int token = camera.panTo(200, 240);
		ticks(2);
		assertEquals(0, heard[0]);
		ticks(20);
		assertEquals(token, heard[0]);
		assertEquals(200 - 88, camera.cameraX);
		assertEquals(240 - 110, camera.cameraY);

		camera.setFollowing(true);
		placePlayer(level.player, 200, 240, 0);
		camera.setShakeMode(1);
		boolean shaken = false;
		for (int i = 0; i < 20; i++) {
			ticks(1);
			shaken |= camera.cameraX != 112 || camera.cameraY != 130;
		}
		assertTrue(shaken);
	}

	@Test
	public void animationsLoopOrEndAndTellTheirOwner() throws Exception {
		Level level = mission(0, 0, 0);
		int[] heard = new int[1];
		Animation sprite = listen(level, heard).sprite;

		// Animation 35 has two 100 ms frames, so its token arrives with the second 100 ms update;
		// cutting a loud one-shot off reports it too.
		int token = sprite.play(35, false, true);
		sprite.update(100);
		assertEquals(0, heard[0]);
		sprite.update(100);
		assertEquals(token, heard[0]);

		token = sprite.play(35, false, true);
		sprite.playAnimation(2, true);
		assertEquals(token, heard[0]);

		heard[0] = 0;
		// Animation 2 loops two 150 ms frames, so ten updates report nothing and it stays current.
		for (int i = 0; i < 10; i++) {
			sprite.update(150);
		}
		assertEquals(0, heard[0]);
		assertEquals(2, sprite.animation);

		// A quiet one-shot tells no one when it ends or is cut off.
		sprite.play(35, false, false);
		sprite.update(200);
		sprite.play(35, false, false);
		sprite.play(96, false, true);
		assertEquals(0, heard[0]);
	}

	@Test
	public void textIsDrawnGlyphByGlyphAndCentered() throws Exception {
		Screen screen = game.screen;
		screen.clearScreen(0);
		// "AB C" is 4 * 6 = 24 wide, so it starts at 88 - 12 = 76: A at 76-80, B at 82-86, the
		// blank space at 88-92, C at 94-98.
		screen.drawTextCentered(0, "AB C".getBytes(), 88, 50);
		assertEquals(0, pixel(75, 52));
		assertEquals(0xFFFFFF, pixel(76, 52));
		assertEquals(0xFFFFFF, pixel(86, 52));
		assertEquals(0, pixel(90, 52));
		assertEquals(0xFFFFFF, pixel(98, 52));
		screen.drawNumberCentered(1, 305, 88, 80);
		assertEquals(0, pixel(78, 82));
		assertEquals(0xFFE000, pixel(79, 82));
		assertEquals(0xFFE000, pixel(95, 82));
		assertEquals(0, pixel(96, 82));
	}
}
