/*
 * Mutable two-axis velocity that starts at zero on both axes.
 */
package privabex.engine.client.sprite;

public class Velocity {
	private float x;
	private float y;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public boolean isMoving() {
		// Either axis being non-zero counts as moving; for example, (0, -1.5) does.
		return x != 0 || y != 0;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}
}
