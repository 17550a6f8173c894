/**
 * Keeps the view's top-left corner inside the map in one of two modes: following, where each
 * update centers on the target entity, or panning, where panTo sets start and end points and
 * update interpolates linearly over a tick count, then notifies the level once with the token
 * panTo returned. A shake mode adds a small random offset before clamping. setMap must run before
 * any positioning call, since clamping reads the level's view size and the cached map size.
 */
public final class Camera {


	private Entity target;

	private boolean isFollow = true;
	int cameraX, cameraY;
	private int startCX, startCY;
	private int targetCX, targetCY;
	private int panTicks;
	private int elapsedTicks;
	private int eventId;

	private Level map;

	private int panSpeed = 120;

	private int mapWidth, mapHeight;

	private int shakeX, shakeY;
	private int shakeMode;
	private int shakeTimer = 30;

	public final void update(int dt) {
	
		if (shakeMode == 1) {
			// In mode 1 a new jitter is drawn every 30 time units and kept until the next draw or
			// until setShakeMode clears it.
			if (shakeTimer > 0) {
				shakeTimer -= dt;
				if (shakeTimer <= 0) {
					shakeTimer = 30;
					shakeX = 2 - ByteUtil.randomInt(4);
					shakeY = 2 - ByteUtil.randomInt(4);
				}
			}
		}
		if (target != null && isFollow) {
			centerOn(target.posX, target.posY);

		} else if (!isFollow) {
			// Example: start 0, target 100, panTicks 10, 5 elapsed gives 0 + 100*5/10 = 50. With
			// panTicks 0 this branch is never taken, so no division by zero occurs.
			elapsedTicks += dt;
			if (elapsedTicks < panTicks) {
				clampCamera(startCX + (targetCX - startCX) * elapsedTicks / panTicks,
						startCY + (targetCY - startCY) * elapsedTicks / panTicks);
				return;
			} else if (eventId > 0) {
				map.notifyEvent(eventId);
				eventId = -1;
			}
			clampCamera(targetCX, targetCY);
		}

	}

	private void clampCamera(int tx, int ty) {

		cameraX = Math.min(mapWidth - map.viewWidth, Math.max(0, tx + shakeX));
		cameraY = Math.min(mapHeight - map.viewHeight, Math.max(0, ty + shakeY));

	}


	/**
	 * The axis with the larger difference wins and ties go to the vertical one. Returns 3 when the
	 * second point has larger x, 1 smaller x, 0 larger y, 2 smaller y, and -1 for equal points.
	 */
	public static int directionOf(int x1, int y1, int x2, int y2) {

		int direction = -1;

		int dx = x1 - x2;
		int dy = y1 - y2;

		if (dx * dx > dy * dy) {
			if (dx < 0) {
				direction = 3;
			} else if (dx > 0) {
				direction = 1;
			}
		} else if (dy < 0) {
			direction = 0;
		} else if (dy > 0) {
			direction = 2;
		}

		return direction;
	}


	public final void centerOn(int x, int y) {
		clampCamera(x - map.viewWidth / 2, y - map.viewHeight / 2);
		// Storing the result as the pan target keeps the camera still if following is later turned
		// off.
		targetCX = cameraX;
		targetCY = cameraY;
	}

	public final void follow(Entity e) {
		this.target = e;
		centerOn(e.posX, e.posY);
	}

	public final void setMap(Level m) {
		this.map = m;
		mapWidth = m.getMapWidth();
		mapHeight = m.getMapHeight();

		cameraY = cameraX = 0;
		target = null;
	}


	public final int panTo(int x, int y) {
		int halfW = map.viewWidth / 2;
		int halfH = map.viewHeight / 2;
		int w = map.getMapWidth();
		int h = map.getMapHeight();
		// The requested center is clamped so the whole view stays on the map.
		if (x < halfW)
			x = halfW;
		if (x > w - halfW)
			x = w - halfW;
		if (y < halfH)
			y = halfH;
		if (y > h - halfH)
			y = h - halfH;

		int distance = approxDistance(cameraX, cameraY, x - halfW, y - halfH);
		// Distance is scaled by 1000, so a straight 100-unit pan at the default speed 120 takes
		// 100000/120 = 833 ticks. Following stays off until setFollowing(true).
		panTicks = distance / panSpeed;
		targetCY = y - halfH;
		targetCX = x - halfW;
		elapsedTicks = 0;
		startCY = cameraY;
		startCX = cameraX;
		isFollow = false;

		eventId = Entity.nextToken();
		return eventId;
	}

	// Approximate distance scaled by 1000, with a piecewise correction for diagonals.
	public static int approxDistance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		// Swapping makes dx the shorter side, keeping the ratio between 0 and 1000.
		if (dx > dy) {
			int t = dx;
			dx = dy;
			dy = t;
		}
		int dist = 0;
		if (dx == 0) {
			dist = dy * 1000;
		} else if (dy == 0) {
			dist = dx * 1000;
		} else {
			// Example: dx 3, dy 4 gives ratio 750 and correction 418, so (1000 + 313) * 4 = 5252.
			int ratio = dx * 1000 / dy;
			int correction = 300;
			if (ratio < 250) {
				correction = 0;
			} else if (ratio > 650) {
				correction = 418;
			}
			dist = (1000 + correction * ratio / 1000) * dy;
		}
		return dist;
	}

	public final void setPanSpeed(int speed) {
		panSpeed = speed;
	}

	public final void setFollowing(boolean f) {
		isFollow = f;
	}

	public final void setShakeMode(int mode) {
		shakeMode = mode;
		if (mode == 1)
			shakeTimer = 30;
		else
			shakeX = shakeY = 0;
	}
}
