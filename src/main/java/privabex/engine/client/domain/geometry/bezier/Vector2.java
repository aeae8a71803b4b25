package privabex.engine.client.domain.geometry.bezier;

/**
 * A mutable two-dimensional point for the Bezier curves. The operations change this vector and
 * return it, so they chain.
 */
public class Vector2 implements Vector<Vector2> {

	public float x;
	public float y;

	public Vector2() {
	}

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public Vector2 add(Vector2 vector) {
		x += vector.x;
		y += vector.y;
		return this;
	}

	@Override
	public Vector2 sub(Vector2 other) {
		x -= other.x;
		y -= other.y;
		return this;
	}

	@Override
	public Vector2 set(Vector2 other) {
		x = other.x;
		y = other.y;
		return this;
	}

	@Override
	public Vector2 scl(float scalar) {
		x *= scalar;
		y *= scalar;
		return this;
	}

	@Override
	public Vector2 cpy() {
		return new Vector2(x, y);
	}
}
