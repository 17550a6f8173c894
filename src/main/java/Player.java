/**
 * Controls the player entity. Each update picks a lock-on target among the level's enemies, runs a
 * timed state machine in which setState sets a timer and the state to return to (firing state 2
 * leads to 7, then 3, then idle 0), and hands movement to Entity with one-update nudges set by the
 * tile probe methods. Input maps keys to facing and dash, firing, weapon cycling and a controller
 * mode switch. Weapons live in the static slots array across loads and are copied into stats on
 * load, where a pending loadout's perks and weapon are applied. draw paints screen-edge arrows,
 * the weapon bubble and two gauges.
 */
public final class Player extends Entity {

	private boolean hurt;

	private int cooldown;
	private int stateTimer;
	private int returnState;

	static int gaugeMax = 50;
	/**
	 * Gauge maximum from before perk 0 raised it, used to undo that raise on the next applyPerks.
	 */
	int savedGauge;

	private Animation bubbleAnim;

	private Animation enemyAnim;

	private Animation objectiveAnim;

	private Animation targetAnim;
	private int flashTimer;

	private int nudgeX, nudgeY;

	private static int[] colors = { 0xFFAD76, 0xFF0000, 0xB30000, 0x780000, 0xFFFFFF, 0xFFE900, 0xE3C800, 0xC6A400 };

	public Player(Level map) {
		super(map);
		this.type = 2;
		this.alpha = 255;
		this.width = 6;
		this.height = 6;
		this.offsetX = -3;
		this.offsetY = -3;
		this.layer = 0;
		setState(0);
		this.returnState = 0;

		this.bubbleAnim = new Animation(null);
		this.bubbleAnim.screenSpace = true;

		this.bubbleAnim.playAnimation(34, true);
		this.enemyAnim = new Animation(null);
		this.enemyAnim.screenSpace = true;

		this.enemyAnim.playAnimation(37, true);
		this.objectiveAnim = new Animation(null);
		this.objectiveAnim.screenSpace = true;
		this.objectiveAnim.playAnimation(36, true);
		this.targetAnim = new Animation(null);

		this.solid = true;
		this.persistent = true;
	}

	/**
	 * Static, so weapons survive reloading the player; -1 marks an empty slot.
	 */
	static int[] slots = { -1, -1, -1 };

	private int spread;
	private boolean fastReload;
	private boolean noPenalty;
	/**
	 * Both static: perk 4 raises speedStep, and defaultSpeed keeps the unraised value for the
	 * resets in load and applyPerks.
	 */
	private static int speedStep = 55;
	private static int defaultSpeed = speedStep;

	/**
	 * Resets every perk effect, then applies perk1 and, only when it differs, perk2, so picking
	 * one perk twice applies it once.
	 */
	private void applyPerks(int perk1, int perk2) {
		spread = 0;
		fastReload = false;
		noPenalty = false;
		speedStep = defaultSpeed;
		stats.values[9] = 1;
		stats.values[10] = 0;
		// Undoes an earlier perk 0 so repeated loads do not stack its +300.
		if (savedGauge != 0)
			stats.values[5] = savedGauge;
		gaugeMax = 50;
		for (int i = 0; i < 2; i++) {
			int perk = i == 0 ? perk1 : i == 1 && perk1 != perk2 ? perk2 : -1;
			switch (perk) {
				case 0: {
					savedGauge = stats.values[5];
					stats.values[5] += 300;
					stats.values[4] = stats.values[5];
					break;
				}
				case 1: {
					fastReload = true;
					break;
				}
				case 2: {
					spread = 40;
					break;
				}
				case 3: {
					stats.values[9] = 2;
					break;
				}
				case 4: {
					defaultSpeed = speedStep;
					// Example: 55 becomes 82.
					speedStep = speedStep * 3 / 2;
					break;
				}
				case 5: {
					noPenalty = true;
					break;
				}
				case 6: {
					gaugeMax = 100;
					break;
				}
				case 7: {
					stats.values[10] = 30;
					break;
				}
				default: {
				}
			}
		}
	}

	public final void update(int dt) {
		{

			// bubbleAnim is not advanced because it is only drawn with explicit frames.
			this.targetAnim.update(dt);
			this.objectiveAnim.update(dt);
			this.enemyAnim.update(dt);
			Entity target = this.lockTarget;

			Entity[] enemies = this.level.enemies;

			this.lockTarget = null;
			Entity enemy = null;
			// Targeting runs only while the stat read from index 4 is positive; otherwise
			// lockTarget stays null.
			if (Entity.readStat(this.stats.values, 4, 1) > 0) {
				// Range is on approxDistance's 1000 scale, so 60000 means 60 units; a selected
				// weapon uses its table value times 1000, and a range of 0 leaves no target.
				int range = 60000;
				if (this.stats.values[this.stats.values[3]] != -1) {
					range = 1000 * Level.weaponInfo[this.stats.values[this.stats.values[3]]].values[4];
				}
				if (range > 0) {
					for (int i = 0; i < this.level.enemyCount; i++) {
						Entity other = enemies[i];
						other.distance = Camera.approxDistance(this.posX, this.posY, other.posX, other.posY);
						// An enemy replaces the current pick when it has higher priority or is
						// closer, so a closer enemy can displace a higher-priority one.
						if (other.distance < range && this.isInDirection(this.facing, other.posX, other.posY)
								&& (enemy == null || enemy.priority < other.priority || enemy.distance > other.distance)) {
							enemy = other;
						}
					}
				}
				this.lockTarget = enemy;
				if (target != this.lockTarget) {
					// stop makes the timer negative so playAnimation restarts the marker even
					// though the id is unchanged.
					this.targetAnim.stop();
					this.targetAnim.playAnimation(35, false);
				}

			}
		}

		if (stateTimer > 0) {
			stateTimer -= dt;
			if (stateTimer <= 0) {
				setState(returnState);
			}
		}

		if (cooldown > 0) {
			cooldown -= dt;
			if (cooldown <= 0) {
				cooldown = 0;
			}
		}

		if (flashTimer > 0) {
			flashTimer -= dt;
		}

		if (!moving) {
			velocityX = 0;
			velocityY = 0;
		}

		// Nudges are added only for Entity's update and then removed, so a push lasts one update;
		// clearing them first lets the tile checks set fresh ones.
		int nx = nudgeX;
		int ny = nudgeY;
		nudgeX = 0;
		nudgeY = 0;
		velocityX += nx;
		velocityY += ny;
		super.update(dt);
		velocityX -= nx;
		velocityY -= ny;
	}

	private boolean skipInput;

	public final void handleInput(int key) {
		// load sets this flag, so the first input after loading is swallowed.
		if (skipInput) {
			skipInput = false;

			return;
		}
		if (cooldown != 0 || state == 6)
		{
			return;
		}
		// While locked only keys 10 and 11 pass; 11 reaches the release at the end.
		if (locked && key != 10 && key != 11) {
			return;
		}
		switch (key) {
			// Keys 0, 2 and 6 are ignored; any unlisted key falls through to release.
			case 0:
			case 2:
			case 6:
				return;
			case 7: {
				setFacing(0);
				dash();
				return;
			}
			case 1: {
				setFacing(2);
				dash();
				return;
			}
			case 3: {
				setFacing(1);
				dash();
				return;
			}
			case 5: {
				setFacing(3);
				dash();
				return;
			}

			case 4: {
				if (stats.values[stats.values[3]] != -1) {
					// Fire pressed in any state but 0, 3 or 7 stops movement instead of firing.
					if (state != 0 && state != 3 && state != 7) {
						release();
						return;
					}
					// The delay must be set first because setState(2) uses it as that state's
					// timer.
					fireDelay = getFireDelay();
					setState(2);
				}
				return;
			}
			case 9: { // next weapon

				// Steps forward up to three slots with wraparound and stops at the first filled
				// one. Example: slots {5,-1,-1} with slot 0 selected checks 1, 2, then 0. With all
				// empty the selection resets to 0.
				boolean empty = true;
				for (int i = 0; i < 3; i++) {
					stats.values[3]++;
					if (stats.values[3] >= 3) {
						stats.values[3] = 0;
					}
					if (stats.values[stats.values[3]] != -1) {
						empty = false;
						break;
					}
				}
				if (empty) {
					stats.values[3] = 0;
				}
				return;
			}
			case 10:
				level.owner.controller.setMode(3);
				return;

		}

		release();
	}

	public final void load(byte[] data) {
		skipInput = true;
		super.load(data);
		speed = speedStep;
		// Assigned directly, bypassing setState, so no timer or animation for that state starts.
		state = returnState;
		if (returnState != 0) {
			returnState = 0;
		}
		substate = 0;
		hurt = false;
		cooldown = 0;
		loaded = true;
		sprite.playAnimation(animIds[5], true);

		int newSlot = -1;
		speedStep = defaultSpeed;
		// Clearing the flag makes a loadout apply once; a weapon already held is just selected in
		// its slot.
		if (Loadout.pending && stats != null) {
			Loadout.pending = false;
			applyPerks(Loadout.perk1, Loadout.perk2);
			boolean known = false;
			for (int i = 0; i < 3; i++) {
				if (slots[i] == Loadout.weapon) {
					newSlot = i;
					known = true;
					break;
				}
			}
			if (!known) {
				boolean placed = false;
				for (int i = 0; i < 3; i++) {
					if (slots[i] == -1) {
						slots[i] = Loadout.weapon;
						newSlot = i;
						placed = true;
						break;
					}
				}
				if (!placed) {
					// all slots taken: drop the oldest weapon
					for (int i = 0; i < 2; i++) {
						// Example: {A,B,C} with new weapon D becomes {B,C,D} and slot 2 is
						// selected.
						slots[i] = slots[i + 1];
					}
					slots[2] = Loadout.weapon;
					newSlot = 2;
				}
			}
		}

		if (stats != null) {
			// stats slots 0 to 2 are rebuilt from the static array on every load.
			for (int i = 0; i < 3; i++) {
				stats.values[i] = slots[i];
			}
			if (newSlot != -1) {
				stats.values[3] = newSlot;
			}
		}
	}

	public final void release() {
		moving = false;
		if (state == 1) {
			setState(0);
		}
	}

	public final void dash() {
		// In state 6 Entity's dash runs instead and state 1 is not entered.
		if (state == 6) {
			super.dash();
			return;
		}
		moving = true;
		sprite.playAnimation(animIds[2], false);
		// setState(1) comes first because it sets speed from speedStep, which the velocities below
		// use. Facing 3 moves to positive x, 1 negative x, 2 negative y, 0 positive y; a velocity
		// already heading that way is kept and the other axis is zeroed.
		setState(1);
		if (facing == 3) {
			if (velocityX <= 0) {
				velocityX = 1 * speed;
			}
			velocityY = 0;
			return;
		}
		if (facing == 1) {
			if (velocityX >= 0) {
				velocityX = -1 * speed;
			}
			velocityY = 0;
			return;
		}
		if (facing == 2) {
			if (velocityY >= 0) {
				velocityY = -1 * speed;
			}
			velocityX = 0;
			return;
		}
		if (facing == 0) {
			if (velocityY <= 0) {
				velocityY = 1 * speed;
			}
			velocityX = 0;
		}
	}

	public final void draw(Screen g) {
		if (this.level.objective != null) {
			drawIndicator(g, this.objectiveAnim, this.level.objective.posX, this.level.objective.posY);
		}
		// A positive first level counter turns on the arrow to the nearest level target by
		// approxDistance.
		int times = this.level.counters.values[0];
		if (times > 0) {
			Entity closestE = null;
			Level level = this.level;
			int len = level.targetCount;
			int dst = Integer.MAX_VALUE;
			for (int i = 0; i < len; i++) {
				int d = Camera.approxDistance(posX, posY, level.targets[i].posX, level.targets[i].posY);
				if (d < dst) {
					dst = d;
					closestE = level.targets[i];
				}
			}
			if (closestE != null) {
				drawIndicator(g, this.enemyAnim, closestE.posX, closestE.posY);
			}
		}

		// The bubble shows the selected slot's weapon as frame weapon id + 1 of animation 34; odd
		// screen sizes round the center up.
		if (stats.values[3] != -1) {
			this.bubbleAnim.drawWithFrame(g, Screen.screenWidth / 2 + Screen.screenWidth % 2,
					Screen.screenHeight / 2 + Screen.screenHeight % 2, 34, stats.values[stats.values[3]] + 1);
		}

		// Level counters draw leftward from x 54 in colors 4 to 7; the player's values at indices
		// 4 and 5 draw rightward from x 89 in colors 0 to 3.
		drawGauge(g, 54, 7, times, this.level.counters.values[1], 41, false);
		drawGauge(g, 89, 7, stats.values[4], stats.values[5], 73, true);

	}

	// Draws an arrow at the screen edge pointing towards an off-screen position.
	private void drawIndicator(Screen g, Animation anim, int ex, int ey) {
		int px = g.camera.cameraX + Screen.screenWidth / 2;
		int py = g.camera.cameraY + Screen.screenHeight / 2;
		int t = Camera.directionOf(px, py, ex, ey);
		int gx = 82;
		int gy = 86;
		int y2 = 0;
		// An arrow appears only when the point is outside the view and not at its center.
		if (t != -1 && !(ex >= g.camera.cameraX && ex <= g.camera.cameraX + this.level.viewWidth
				&& ey >= g.camera.cameraY && ey <= g.camera.cameraY + this.level.viewHeight)) {

			anim.setOrientation(t);

			int dx = ex - px;
			int dy = ey - py;

			// Slopes are scaled by 1000; a zero divisor leaves a large value that the clamp turns
			// into the full edge offset. Example: dx 200, dy 100 gives direction 3, zy 500, y2 43
			// and x2 82, so the arrow sits 82 right and 58 below center.
			int zx = 10000000;
			int zy = 10000000;
			if (dy != 0) {
				zx = dx * 1000 / dy;
			}
			if (dx != 0) {
				zy = dy * 1000 / dx;
			}
			int x2 = zx * gx / 1000;
			y2 = zy * gy / 1000;
			if (x2 > gx) {
				x2 = gx;
			} else if (x2 < -gx) {
				x2 = -gx;
			}
			if (y2 > gy) {
				y2 = gy;
			} else if (y2 < -gy) {
				y2 = -gy;
			}

			// The facing side snaps one axis to the edge; for left and top the other offset is
			// negated because dividing by a negative dx or dy flipped its sign.
			switch (t) {
				default:
					break;
				case 0:
					y2 = gy;
					break;
				case 1:
					x2 = -gx;
					y2 = -y2;
					break;
				case 2:
					y2 = -gy;
					x2 = -x2;
					break;
				case 3:
					x2 = gx;
					break;
			}

			anim.draw(g, Screen.screenWidth / 2 + x2, Screen.screenHeight / 2 + y2 + 15);
		}
	}

	private static void drawGauge(Screen g, int x, int y, int value, int max, int size, boolean invert) {
		// A zero maximum becomes 1 to avoid dividing by zero.
		if (max == 0)
			max = 1;
		// Example: size 73, value 50, max 100 fills 36 pixels.
		int filled = size * value / max;
		int dir = invert ? 1 : -1;
		int color = invert ? 0 : 4;
		if (filled > 0) {
			int len = (filled - 1) * dir;
			g.setColor(colors[color + 1]);
			g.drawLine(x, 8, x + len, 8);
			g.drawLine(x, 10, x + len, 10);
			g.setColor(colors[color]);
			g.drawLine(x, 9, x + len, 9);
			g.setColor(colors[color + 2]);
			g.drawLine(x, 11, x + len, 11);
		}
		// The taller inner strip starts one pixel in and ends with the outer strip, or one pixel
		// short once the gauge is full.
		if (filled > 1) {
			int len = (filled < size) ? (filled - 2) * dir : (filled - 3) * dir;

			x += dir;

			g.setColor(colors[color + 1]);
			g.drawLine(x, 7, x + len, 7);
			g.drawLine(x, 9, x + len, 9);
			g.setColor(colors[color]);
			g.drawLine(x, 8, x + len, 8);
			g.setColor(colors[color + 2]);
			g.drawLine(x, 10, x + len, 10);
			g.drawLine(x, 12, x + len, 12);
			g.setColor(colors[color + 3]);
			g.drawLine(x, 11, x + len, 11);
		}
	}

	public final void drawSprite(Screen g) {
		super.drawSprite(g);
	}

	/**
	 * Probes tiles near the player's corners; any tile other than 5 or 25 pushes half a speedStep
	 * vertically for one update, 27 at speedStep 55. Later probes override earlier ones, so the
	 * center probe decides when it matches.
	 */
	public final void checkCeiling() {
		int t;

		t = this.level.getTile((posX - width / 2) / Entity.gridSize - 1, (posY - height / 2) / Entity.gridSize + 1);

		if (t != 5 && t != 25)
			nudgeY = 1 * speedStep / 2;

		t = this.level.getTile((posX - width / 2) / Entity.gridSize - 1, (posY + height / 2) / Entity.gridSize - 1);

		if (t != 5 && t != 25)
			nudgeY = -1 * speedStep / 2;

		t = this.level.getTile((posX - Entity.tileSize / 2) / Entity.tileSize, posY / Entity.gridSize);
		if (t == 4)
			nudgeY = 1 * speedStep / 2;
		else if (t == 3)
			nudgeY = 1 * speedStep / 2;
		else if (t == 2)
			nudgeY = -1 * speedStep / 2;

	}

	/**
	 * Same scheme as checkCeiling, probing one cell past the player's positive-x side.
	 */
	public final void checkFloor() {
		int t;
		t = this.level.getTile((posX + width / 2) / Entity.gridSize + 1, (posY - height / 2) / Entity.gridSize + 1);

		if (t != 5 && t != 25)
			nudgeY = 1 * speedStep / 2;

		t = this.level.getTile((posX + width / 2) / Entity.gridSize + 1, (posY + height / 2) / Entity.gridSize - 1);
		if (t != 5 && t != 25)
			nudgeY = -1 * speedStep / 2;

		t = this.level.getTile((posX + Entity.tileSize / 2) / Entity.tileSize, posY / Entity.gridSize);
		if (t == 3 || t == 4)
			nudgeY = 1 * speedStep / 2;
		else if (t == 1)
			nudgeY = -1 * speedStep / 2;

	}

	/**
	 * Horizontal counterpart: probes at the upper edge push in x, and the probe at the lower edge
	 * has the final say.
	 */
	public final void checkRightWall() {

		int t;

		t = this.level.getTile((posX - width / 2) / Entity.tileSize + 1, (posY - height / 2) / Entity.gridSize + 1);

		if (t != 5 && t != 25)
			nudgeX = 1 * speedStep / 2;

		t = this.level.getTile((posX + width / 2) / Entity.tileSize - 1, (posY - height / 2) / Entity.gridSize + 1);

		if (t != 5 && t != 25)
			nudgeX = -1 * speedStep / 2;

		t = this.level.getTile(posX / Entity.tileSize, (posY + height / 2) / Entity.gridSize);
		if (t == 1)
			nudgeX = -1 * speedStep / 2;
		else if (t == 2)
			nudgeX = 1 * speedStep / 2;
	}

	/**
	 * Like checkRightWall but one grid row further up, with the upper-edge probe deciding last.
	 */
	public final void checkAbove() {

		int t;

		t = this.level.getTile((posX + width / 2) / Entity.tileSize - 1, (posY - height / 2) / Entity.gridSize - 1);

		if (t != 5 && t != 25)
			nudgeX = -1 * speedStep / 2;

		t = this.level.getTile((posX - width / 2) / Entity.tileSize + 1, (posY - height / 2) / Entity.gridSize - 1);

		if (t != 5 && t != 25)
			nudgeX = 1 * speedStep / 2;

		t = this.level.getTile(posX / Entity.tileSize, (posY - height / 2) / Entity.gridSize);
		if (t == 3)
			nudgeX = -1 * speedStep / 2;
		else if (t == 4)
			nudgeX = 1 * speedStep / 2;
	}

	/**
	 * A change of facing clears pendingReset before Entity records it.
	 */
	public final void setFacing(int facing) {
		if (facing != this.facing) {
			pendingReset = false;
		}
		super.setFacing(facing);
	}

	private boolean pendingReset;

	public final void onEvent(int token) {
	}

	public final void setState(int state) {
		if (state != 0) {
			pendingReset = false;
		}
		// Re-entering the current state is ignored, so its timer is not restarted.
		if (this.state == state)
			return;

		switch (state) {
			case 0:
				sprite.playAnimation(animIds[5], true);
				// While moving, only the idle animation starts; returning here skips recording
				// state 0, so the previous state remains.
				if (moving)
					return;
				velocityY = 0;
				returnState = 0;
				stateTimer = 5000;
				break;
			case 5: {
				level.owner.controller.setMode(10);
				break;
			}
			case 6:
				release();
				stateTimer = 0;
				nudgeX = 0;
				nudgeY = 0;
				velocityX = 0;
				velocityY = 0;
				break;
			case 3:
				if (stats.values[stats.values[3]] == 4) {
					sprite.playAnimation(96, false);
				}
				stateTimer = 2000;
				returnState = 0;
				break;
			case 1:
				speed = speedStep;
				returnState = 1;
				stateTimer = 5000;
				break;
			case 2: {
				int m = stats.values[stats.values[3]];
				// Weapon 4 loops back to frame 4 and is not restarted if already playing;
				// loopStart is set after playAnimation because that call resets it to 0.
				if (m == 4) {
					if (sprite.animation != animIds[m + 6]) {
						sprite.playAnimation(animIds[m + 6], true);
					}
					sprite.loopStart = 4;
				} else {
					sprite.loopStart = 0;
					sprite.playAnimation(animIds[m + 6], false);
				}

				stateTimer = fireDelay;
				returnState = 7;
				break;
			}
			case 7:
				// After firing, state 7 lasts 200 and then hands over to state 3, which returns to
				// idle after 2000.
				stateTimer = 200;
				returnState = 3;
				break;
			case 4:
				// Freezes and locks the player; after 5000 it moves to state 5, which switches the
				// controller mode.
				stateTimer = 5000;
				returnState = 5;

				locked = true;

				moving = false;
				velocityX = 0;
				velocityY = 0;

		}
		this.state = state;
	}

	public final void drawLockOn(Screen g) {

		Entity et = this.lockTarget;

		if (et == null || stats == null || stats.values[3] == -1 || stats.values[stats.values[3]] == -1)
			return;

		int x = et.posX - 12;
		int y = et.posY - 17;
		int w = 23;
		int h = 2;
		g.setColor(0x00FF00);
		g.drawRectWorld(x, y, w, h);
		int value = Entity.readStat(et.stats.values, 4, 1);
		int max = Entity.readStat(et.stats.values, 5, 1);
		// A missing maximum draws a full bar and an out-of-range value an empty one. Example: 5 of
		// 10 fills 11 of 23 pixels.
		if (max <= 0) {
			value = 1;
			max = 1;
		}
		if (value < 0 || value > max)
			value = 0;
		g.drawLineWorld(x, y + 1, x + value * w / max, y + 1);
		this.targetAnim.draw(g, et.posX, et.posY);
	}

	/**
	 * Writes perk settings into the shared weapon table entry before Entity computes the delay;
	 * index 7 is zeroed only for the call and restored, while indices 5 and 6 keep the written
	 * values.
	 */
	public final int getFireDelay() {
		int weapon = stats.values[stats.values[3]];
		final Chunk info = Level.weaponInfo[weapon];
		info.values[5] = fastReload ? 1 : 0;
		info.values[6] = spread;
		int savedPenalty = info.values[7];
		if (noPenalty) {
			info.values[7] = 0;
		}
		int delay = super.getFireDelay();
		info.values[7] = savedPenalty;
		return delay;
	}
}
