/*
 * Stores a 2D point as float x and y, with a per-axis flag telling whether the value counts as
 * decimal. Only the integer constructor leaves both flags false; every setter sets its flag to
 * true, even the int overloads. The flag decides how getRoundedX and getRoundedY round and whether
 * translate truncates before adding.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

public class Position implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * False only for coordinates set by the integer constructor, whose values are already whole.
	 */
	private boolean xIsDecimal, yIsDecimal;
	private float x, y;
	
	public Position() {
		super();
	}
	
	public Position(float x, float y) {
		super();
		this.x = x;
		this.y = y;
		xIsDecimal = true;
		yIsDecimal = true;
	}

	public Position(int x, int y) {
		super();
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Starts from the rounded copy and then overwrites each decimal axis with its exact value, so
	 * the copy matches the source's coordinates and flags.
	 */
	public Position(Position position) {
		this(position.getRoundedX(), position.getRoundedY());
		if (position.xIsDecimal) {
			setX(position.getX());
		}
		if (position.yIsDecimal) {
			setY(position.getY());
		}
	}
	
	/**
	 * Decimal values round half away from zero: 2.5 gives 3 and -2.5 gives -3; non-decimal values
	 * are whole, so the cast is exact.
	 */
	public int getRoundedX() {
		int roundedX;
		if (xIsDecimal) {
			roundedX = (int) ((x > 0) ? (x + 0.5) : (x - 0.5));
		} else {
			roundedX = (int) x;
		}
		return roundedX;
	}
	
	public float getX() {
		return x;
	}
	
	public int getRoundedY() {
		int roundedY;
		if (yIsDecimal) {
			roundedY = (int) ((y > 0) ? (y + 0.5) : (y - 0.5));
		} else {
			roundedY = (int) y;
		}
		return roundedY;
	}
	
	public float getY() {
		return y;
	}
	
	/**
	 * A non-decimal axis is truncated before adding, and setX or setY then marks the axis decimal,
	 * so a translated position always rounds as decimal afterwards.
	 */
	public Position translate(int dx, int dy) {
		if (xIsDecimal) {
			setX(x + dx);
		} else {
			setX(((int) x) + dx);
		}
		if (yIsDecimal) {
			setY(y + dy);
		} else {
			setY(((int) y) + dy);
		}
		return this;
	}
	
	/**
	 * Compares only the coordinates, not the decimal flags, so new Position(2, 3) equals new
	 * Position(2f, 3f).
	 */
	public boolean equals(Object object) {
		if (object instanceof Position && (((Position) object).x == x) && (((Position) object).y == y)) {
			return true;
		}
		return false;
	}

	/**
	 * The delta is rounded first, so a delta of (0.4, 0.6) moves this point by (0, 1).
	 */
	public Position translate(Position delta) {
		translate(delta.getRoundedX(), delta.getRoundedY());
		return this;
	}
	
	public Position setIntegerCoordinates(int x, int y) {
		setX(x);
		setY(y);
		return this;
	}
	
	public Position setDecimalCoordinates(float x, float y) {
		setX(x);
		setY(y);
		return this;
	}

	/**
	 * Same as setIntegerCoordinates.
	 */
	public Position set(int x, int y) {
		return setIntegerCoordinates(x, y);
	}

	/**
	 * Same as setDecimalCoordinates.
	 */
	public Position set(float x, float y) {
		return setDecimalCoordinates(x, y);
	}
	
	/**
	 * Truncates the coordinate sum, so equal positions share a hash code, while different points
	 * with the same sum collide.
	 */
	public int hashCode() {
		return (int) (x + y);
	}
	
	public void setX(int x) {
		this.x = x;
		this.xIsDecimal = true;
	}
	
	public void setX(float x) {
		this.x = x;
		this.xIsDecimal = true;
	}
	
	public void setY(int y) {
		this.y = y;
		this.yIsDecimal = true;
	}
	
	public void setY(float y) {
		this.y = y;
		this.yIsDecimal = true;
	}
	
	public String toString() {
		// Joins x and y with a single separator character.
		String string = x + new String(new char[]{(char) (int) Math.abs(47L)}) + y;
		return string;
	}
}
