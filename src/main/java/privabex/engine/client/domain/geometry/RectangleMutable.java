package privabex.engine.client.domain.geometry;

/**
 * Mutable rectangle. Every setter goes through updateBounds, so the cached points and string stay
 * consistent with the bounds.
 */
public class RectangleMutable extends Rectangle {

	public RectangleMutable() {}

	public RectangleMutable(Rectangle shape) {
		super(shape);
	}

	/**
	 * Grows the rectangle by amount on every side.
	 * Note: This is a synchronized method.
	 * @param amount
	 */
	public RectangleMutable inflate(int amount) {
		// Example: (10,10,4,4) inflated by 2 becomes (8,8,8,8).
		updateBounds(getMinX2()-amount, getMinY2()-amount, getWidth() + (amount*2), getHeight() + (amount*2));
		return this;
	}
		
	/**
	 * True if position and size are all zero.
	 */
	public boolean isEmpty() {
		// A zero-sized rectangle away from the origin does not count as empty.
		return getMinX2() == 0
				&& getMinY2() == 0
				&& getWidth() == 0
				&& getHeight() == 0;
	}
	/**
	 * Sets position and size.
	 * Note: This is a synchronized method.
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public RectangleMutable setBounds(int x, int y, int width, int height) {
		updateBounds(x, y, width, height);
		return this;
	}

	/**
	 * Same as setBounds.
	 */
	public RectangleMutable set(int x, int y, int width, int height) {
		return setBounds(x, y, width, height);
	}

	public RectangleMutable copyBounds(Rectangle rect) {
		Rectangle r = rect;
		// Copies rect's offset-adjusted position, so the copy lands where rect appears.
		updateBounds(r.getMinX2(), r.getMinY2(), r.getWidth(), r.getHeight());
		return this;
	}

	/**
	 * Only updates height.
	 * Note: This is a synchronized method.
	 * @param height
	 */
	public RectangleMutable setHeight(int height) {
		updateBounds(getMinX2(), getMinY2(), getWidth(), height);
		return this;
	}

	/**
	 * Only updates width.
	 * Note: This is a synchronized method.
	 * @param width
	 */
	public RectangleMutable setWidth(int width) {
		updateBounds(getMinX2(), getMinY2(), width, getHeight());
		return this;
	}

	/**
	 * Only updates x.
	 * Note: This is a synchronized method.
	 * @param x
	 */
	public RectangleMutable setX(int x) {
		updateBounds(x, getMinY2(), getWidth(), getHeight());
		return this;
	}

	/**
	 * Only updates y.
	 * Note: This is a synchronized method.
	 * @param y
	 */
	public RectangleMutable setY(int y) {
		updateBounds(getMinX2(), y, getWidth(), getHeight());
		return this;
	}
	/**
	 * Shrinks the rectangle by amount on every side.
	 * Note it modifies the position.
	 * Note: This is a synchronized method.
	 * @param amount How much to reduce the size (from both sides)
	 */
	public RectangleMutable shrink(int amount) {
		// Rejects an amount that would make width or height negative.
		if (amount * 2 > getWidth() || amount * 2 > getHeight())
			throw new IllegalArgumentException();
		// Example: (0,0,10,10) shrunk by 2 becomes (2,2,6,6).
		updateBounds(getMinX2()+amount, getMinY2()+amount, getWidth() - (amount*2), getHeight() - (amount*2));
		return this;
	}
}
