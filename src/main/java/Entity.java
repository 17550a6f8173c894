// A thing on the map: the player, an enemy, a target, the objective or scenery.
public class Entity {

	static int gridSize = 16;
	static int tileSize = 16;
	/**
	 * Pre-incremented by nextToken, so tokens start at 1 and 0 can mean none heard.
	 */
	private static int lastToken;

	Level level;
	int type;
	int alpha;
	int layer;
	int state;
	int substate;
	int posX, posY;
	int width, height;
	int offsetX, offsetY;
	int boundsLeft, boundsTop, boundsRight, boundsBottom;
	int facing;
	int ordering;
	int speed;
	int velocityX, velocityY;
	int distance;
	int priority;
	int fireDelay;
	boolean solid, blocking, interactive, hidden, persistent;
	boolean enabled = true;
	boolean moving;
	boolean locked;
	boolean loaded;
	/**
	 * Read by index: [3] the slot in hand, that slot's weapon id, [4] health, [9] the shooter's
	 * damage multiplier, [10] the target's damage cut in percent.
	 */
	Chunk stats;
	Entity lockTarget;
	Animation sprite;
	int[] animIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	/**
	 * Sub-pixel movement in thousandths: 55 px/s over 20 ms adds 1100, steps 1 pixel and keeps
	 * 100.
	 */
	private int remainderX, remainderY;
	private int fireTimer;
	private int shotState;

	public Entity(Level level) {
		this.level = level;
		sprite = new Animation(this);
	}

	public static int nextToken() {
		return ++lastToken;
	}

	public static int readStat(int[] values, int i, int d) {
		return i < values.length ? values[i] : d;
	}

	public final boolean isInDirection(int f, int x, int y) {
		return Camera.directionOf(posX, posY, x, y) == f;
	}

	public void setFacing(int facing) {
		this.facing = facing;
		sprite.setOrientation(facing);
	}

	public void load(byte[] data) {
		stats = new Chunk(data, level, data.length);
		locked = false;
		moving = false;
		lockTarget = null;
		velocityX = 0;
		velocityY = 0;
		fireTimer = 0;
	}

	public void dash() {
		moving = true;
		velocityX = facing == 1 ? -speed : facing == 3 ? speed : 0;
		velocityY = facing == 2 ? -speed : facing == 0 ? speed : 0;
	}

	public void update(int dt) {
		sprite.update(dt);
		// x steps before y, each alone, so a move blocked on one axis still slides on the other; %
		// keeps the sign, so -1100 steps -1 and keeps -100.
		remainderX += velocityX * dt;
		step(remainderX / 1000, 0);
		remainderX %= 1000;
		remainderY += velocityY * dt;
		step(0, remainderY / 1000);
		remainderY %= 1000;

		if (type == 2) {
			// The player's shot goes off each time it enters state 7.
			if (state != shotState && (shotState = state) == 7) {
				fire(Level.weaponInfo[stats.values[stats.values[3]]]);
			}
			return;
		}
		// The slot at [3] (default 0), then that slot's weapon, or -1 when the record is too
		// short; -1 never locks on.
		int weapon = readStat(stats.values, readStat(stats.values, 3, 0), -1);
		Entity player = level.player;
		lockTarget = weapon >= 0 && Camera.approxDistance(posX, posY, player.posX, player.posY) < 1000
				* Level.weaponInfo[weapon].values[4] ? player : null;
		// A lost lock zeroes the timer, so the first tick back in range fires at once: 0 - 20 <=
		// 0.
		if (lockTarget == null) {
			fireTimer = 0;
		} else if ((fireTimer -= dt) <= 0) {
			fireTimer = getFireDelay();
			fire(Level.weaponInfo[weapon]);
		}
	}

	// Moves by (dx, dy) unless that is blocked; a blocked move asks the hook of its side.
	private void step(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		if (!isBlocked(posX + dx, posY + dy)) {
			posX += dx;
			posY += dy;
		} else if (dx < 0) {
			// One axis per step: left calls checkCeiling, right checkFloor, down checkRightWall,
			// up checkAbove.
			checkCeiling();
		} else if (dx > 0) {
			checkFloor();
		} else if (dy > 0) {
			checkRightWall();
		} else {
			checkAbove();
		}
	}

	private boolean isBlocked(int x, int y) {
		// Width 16, offset -8: at x 8 the box covers pixels 0-15, cell 0; at x 9, pixels 1-16,
		// cells 0 and 1.
		for (int ty = (y + offsetY) / gridSize; ty <= (y + offsetY + height - 1) / gridSize; ty++) {
			for (int tx = (x + offsetX) / gridSize; tx <= (x + offsetX + width - 1) / gridSize; tx++) {
				int t = level.getTile(tx, ty);
				if (t >= 1 && t <= 5 || t == 25) {
					return true;
				}
			}
		}
		for (int i = 0; i < level.collidingCount; i++) {
			Entity e = level.collidingEntities[i];
			if (e != this && overlaps(e, x, y)) {
				return true;
			}
		}
		return false;
	}

	// Whether this entity's box, placed at (x, y), meets the box of e.
	final boolean overlaps(Entity e, int x, int y) {
		return x + offsetX < e.posX + e.offsetX + e.width && e.posX + e.offsetX < x + offsetX + width
				&& y + offsetY < e.posY + e.offsetY + e.height && e.posY + e.offsetY < y + offsetY + height;
	}

	// An enemy's shot hits the player; the player's hits its lock target and every enemy within spread of it.
	private void fire(Chunk info) {
		Entity target = lockTarget;
		if (target == null) {
			return;
		}
		if (target.type == 2) {
			hit(target, info);
			return;
		}
		// Backwards, because hit may remove an enemy and shift the later entries down over ones
		// already visited.
		for (int i = level.enemyCount - 1; i >= 0; i--) {
			Entity e = level.enemies[i];
			if (Camera.approxDistance(target.posX, target.posY, e.posX, e.posY) <= 1000 * info.values[6]) {
				hit(e, info);
			}
		}
	}

	private void hit(Entity e, Chunk info) {
		int[] v = e.stats.values;
		// Weapon damage 10, multiplier 1 and a 30 percent cut: 10 * 1 * 70 / 100 = 7.
		int damage = info.values[0] * readStat(stats.values, 9, 1) * (100 - readStat(v, 10, 0)) / 100;
		v[4] = Math.max(0, v[4] - damage);
		if (v[4] == 0) {
			if (e.type == 2) {
				level.player.setState(4);
			} else {
				level.remove(e);
			}
		}
	}

	public int getFireDelay() {
		Chunk info = Level.weaponInfo[stats.values[stats.values[3]]];
		// Weapon 2 gives 1200 + 400 = 1600, or 600 + 400 = 1000 with fast reload set.
		return (info.values[5] != 0 ? info.values[1] / 2 : info.values[1]) + info.values[7];
	}

	public void drawSprite(Screen g) {
		sprite.draw(g, posX, posY);
	}

	/**
	 * Level.notifyEvent passes tokens to onEvent; step calls the four check hooks.
	 */
	public void onEvent(int token) {
	}

	public void checkCeiling() {
	}

	public void checkFloor() {
	}

	public void checkRightWall() {
	}

	public void checkAbove() {
	}
}
