// A map being played: its layers, its entities and the mission's counters.
public final class Level {

	// Five weapons: [0] damage, [1] fire delay ms, [4] range px, [5] fast reload, [6] spread px, [7] penalty ms.
	private static final int[][] WEAPONS = {
			{ 10, 600, 0, 0, 80, 0, 0, 0 },
			{ 25, 900, 0, 0, 60, 0, 0, 200 },
			{ 40, 1200, 0, 0, 120, 0, 0, 400 },
			{ 60, 1500, 0, 0, 100, 0, 0, 800 },
			{ 5, 150, 0, 0, 50, 0, 0, 0 },
	};
	/**
	 * Indexed by weapon id; each Chunk's values is the WEAPONS row itself, not a copy, so a write
	 * to it changes the table for every entity.
	 */
	static Chunk[] weaponInfo = new Chunk[WEAPONS.length];

	static {
		for (int i = 0; i < WEAPONS.length; i++) {
			weaponInfo[i] = new Chunk(null, null, 0);
			weaponInfo[i].values = WEAPONS[i];
		}
	}

	Game owner;
	ByteUtil controller;
	int mapId;
	int viewWidth = Screen.screenWidth;
	int viewHeight = Screen.screenHeight;
	int time;
	Layer[] layers;
	Layer baseLayer;
	Layer objectLayer;
	// [0] targets left, [1] targets of the mission.
	Chunk counters;
	Player player;
	Entity objective;
	/**
	 * No array grows, so each must fit every entity at once; activeEntities and collidingEntities
	 * are rebuilt on each update, and pendingEntities holds entities made during one.
	 */
	Entity[] entities, visibleEntities, sortedEntities, activeEntities, collidingEntities, pendingEntities;
	int entityCount, collidingCount, pendingCount;
	Entity[] enemies = new Entity[30];
	Entity[] targets = new Entity[30];
	int enemyCount, targetCount;
	/**
	 * In tiles; getMapWidth and getMapHeight multiply by Entity.tileSize, so 30 tiles give 480
	 * pixels.
	 */
	private int mapWidth, mapHeight;
	private boolean hasSavedPosition;
	private int savedX, savedY, savedDirection;

	public Level(ByteUtil controller, int mapId) {
		this.controller = controller;
		this.owner = controller.app;
		this.mapId = mapId;
	}

	final void setMapWidth(int tiles) {
		mapWidth = tiles;
	}

	final void setMapHeight(int tiles) {
		mapHeight = tiles;
	}

	final boolean hasSavedPosition() {
		return hasSavedPosition;
	}

	final void setHasSavedPosition(boolean saved) {
		hasSavedPosition = saved;
	}

	final int getSavedX() {
		return savedX;
	}

	final int getSavedY() {
		return savedY;
	}

	final int getSavedDirection() {
		return savedDirection;
	}

	public final int getMapWidth() {
		return mapWidth * Entity.tileSize;
	}

	public final int getMapHeight() {
		return mapHeight * Entity.tileSize;
	}

	// The property of the base layer's tile; outside the map, a wall.
	public final int getTile(int tx, int ty) {
		// Outside the map reads as property 5, which isBlocked treats as solid.
		if (tx < 0 || ty < 0 || tx >= baseLayer.width || ty >= baseLayer.height) {
			return 5;
		}
		return baseLayer.getProperty(tx, ty);
	}

	// Type 1 is an enemy, 3 a target (an enemy that counts and ranks higher), 4 the objective.
	public final Entity createEntity(int id, int type, int size, int x, int y, byte[] data, boolean pending) {
		Entity e = new Entity(this);
		e.type = type;
		e.width = size;
		e.height = size;
		e.offsetX = -size / 2;
		e.offsetY = -size / 2;
		e.posX = x;
		e.posY = y;
		e.priority = type == 3 ? 1 : 0;
		e.sprite.playAnimation(id, true);
		// A pending entity joins only at the end of update, after every active one has moved.
		if (pending) {
			pendingEntities[pendingCount++] = e;
		} else {
			add(e);
		}
		return e;
	}

	private void add(Entity e) {
		entities[entityCount++] = e;
		if (e.type == 1 || e.type == 3) {
			enemies[enemyCount++] = e;
		}
		if (e.type == 3) {
			targets[targetCount++] = e;
		}
		if (e.type == 4) {
			objective = e;
		}
	}

	// Takes a dead enemy out of the level; a target counts down.
	final void remove(Entity e) {
		// Disabled first, so if it sits later in this update's snapshot, update skips it.
		e.enabled = false;
		entityCount = remove(entities, entityCount, e);
		enemyCount = remove(enemies, enemyCount, e);
		int left = targetCount;
		targetCount = remove(targets, targetCount, e);
		// Only a removal from targets counts down, so a plain enemy or a second removal leaves the
		// counter alone.
		if (targetCount < left) {
			counters.values[0]--;
		}
	}

	/**
	 * Shifts the later entries down one, keeping their order; an absent entity leaves the count as
	 * it was.
	 */
	private static int remove(Entity[] list, int count, Entity e) {
		for (int i = 0; i < count; i++) {
			if (list[i] == e) {
				System.arraycopy(list, i + 1, list, i, count - i - 1);
				return count - 1;
			}
		}
		return count;
	}

	public final void placePlayer(Player p, int x, int y, Entity from) {
		player = p;
		p.level = this;
		p.posX = x;
		p.posY = y;
		add(p);
	}

	public final void start() {
		// Counts the targets added so far, so it must run after the map's entities are in.
		counters.values[0] = targetCount;
		counters.values[1] = targetCount;
	}

	public final void notifyEvent(int token) {
		for (int i = 0; i < entityCount; i++) {
			entities[i].onEvent(token);
		}
	}

	public final void update(int dt) {
		time += dt;
		int active = 0;
		collidingCount = 0;
		// Enabled and solid entities are gathered before anyone moves, so collisions this tick
		// test the set from the tick's start.
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[i];
			if (e.enabled) {
				activeEntities[active++] = e;
			}
			if (e.solid) {
				collidingEntities[collidingCount++] = e;
			}
		}
		for (int i = 0; i < active; i++) {
			// Checked again because an earlier entity's shot can remove this one during the pass.
			if (activeEntities[i].enabled) {
				activeEntities[i].update(dt);
			}
		}
		for (int i = 0; i < pendingCount; i++) {
			add(pendingEntities[i]);
		}
		pendingCount = 0;
		// The mission ends when no targets are left and the player's box meets the objective's;
		// state 4 is the same one a dead player gets.
		if (objective != null && counters.values[0] == 0 && player.overlaps(objective, player.posX, player.posY)) {
			player.setState(4);
		}
	}

	// Until the loader has placed the player, only the controller's screen shows.
	public final void paint(Screen g) {
		g.clearScreen(player == null ? 0 : baseLayer.color);
		if (player != null) {
			for (int i = 0; i < layers.length; i++) {
				layers[i].paint(g);
				if (layers[i] == objectLayer) {
					paintEntities(g);
				}
			}
			player.drawLockOn(g);
			player.draw(g);
		}
		controller.paint(g);
	}

	// Entities in view, not hidden, by ordering and then from the top down.
	private void paintEntities(Screen g) {
		int x = g.camera.cameraX;
		int y = g.camera.cameraY;
		int count = 0;
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[i];
			if (!e.hidden && e.posX + e.boundsRight >= x && e.posX + e.boundsLeft < x + viewWidth
					&& e.posY + e.boundsBottom >= y && e.posY + e.boundsTop < y + viewHeight) {
				visibleEntities[count++] = e;
			}
		}
		// Insertion sort by ordering, then posY: higher on the map draws first, so lower entities
		// cover it; equal keys keep their listed order.
		for (int i = 0; i < count; i++) {
			Entity e = visibleEntities[i];
			int j = i;
			while (j > 0 && (sortedEntities[j - 1].ordering > e.ordering
					|| sortedEntities[j - 1].ordering == e.ordering && sortedEntities[j - 1].posY > e.posY)) {
				sortedEntities[j] = sortedEntities[j - 1];
				j--;
			}
			sortedEntities[j] = e;
		}
		for (int i = 0; i < count; i++) {
			sortedEntities[i].drawSprite(g);
		}
	}
}
