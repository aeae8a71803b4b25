/*
 * Base for shapes described by an array of integer points, with subclasses supplying containment,
 * intersection, bounds and movement. Equality and hashing use only the point loop: the same
 * vertices in the same cyclic order match even when they start at another vertex or when one array
 * repeats its first point at the end. withOffset attaches an Offset to the shape and to each of
 * its points, which shifts the coordinates they report while the stored raw values stay unchanged.
 */
package privabex.engine.client.domain.geometry;

import java.io.Serializable;
import java.util.Arrays;

public abstract class Shape {

	private transient Offset offset;

	public interface Offset {
		int getOffsetX();

		int getOffsetY();
	}

	public abstract boolean containsPoint(int x, int y);

	public abstract boolean containsRectangle(int x, int y, int w, int h);

	public abstract boolean containsShape(Shape s);

	public abstract Shape translated(int w, int h);

	public abstract Rectangle getBounds();

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Shape)) {
			return false;
		}
		Shape s2 = (Shape) o;
		Point[] p = getPoints();
		Point[] p2 = s2.getPoints();
		// Makes both arrays agree on whether the loop is closed, by adding or dropping the
		// repeated first point on a copy of the other shape's array.
		if (p[0].equals(p[p.length - 1]) && !p2[0].equals(p2[p2.length - 1])) {
			p2 = Arrays.copyOf(p2, p2.length + 1);
			p2[p2.length - 1] = p2[0];
		}
		else if (!p[0].equals(p[p.length - 1])
				&& p2[0].equals(p2[p2.length - 1])) {
			p2 = Arrays.copyOf(p2, p2.length - 1);
		}

		if (p2.length != p.length) {
			return false;
		}
		// Finds where this shape's first point occurs in the other array, so the comparison can
		// start there.
		int starti = -1;
		for (int i = 0; i < p.length; i++) {
			if (p[0].equals(p2[i])) {
				starti = i;
				break;
			}
		}
		if (starti == -1) {
			return false;
		}
		for (int i = 0; i < p.length; i++) {
			// Wraps past the closing duplicate when the loop is closed. Example: A,B,C,A against
			// B,C,A (padded to B,C,A,B) gives start 2 and j = 2,0,1,2, which matches A,B,C,A; a
			// reversed loop does not match.
			int j = (starti + i) % (p.length > 1 && p[0].equals(p[p.length - 1]) ? p2.length - 1 : p2.length);
			if (!p[i].equals(p2[j])) {
				return false;
			}
		}
		return true;
	}

	public abstract int[][] fillCoordinates(int[][] vertices,
			RectangleMutable r);

	public Offset getOffset() {
		return offset;
	}

	public abstract Point[] getPoints();

	@Override
	public int hashCode() {
		Point[] p = getPoints();
		// Leaves out the closing duplicate and sums the rest, so rotated, open and closed forms of
		// one loop all hash alike, as equals requires.
		int n = p.length > 1 && p[0].equals(p[p.length - 1]) ? p.length - 1 : p.length;
		int h = 0;
		for (int i = 0; i < n; i++) {
			h += p[i].hashCode();
		}
		return h;
	}

	public abstract int getMinX();

	public abstract int getMinY();

	public abstract int getMaxX();

	public abstract int getMaxY();

	public abstract boolean intersectsRectangle(int x, int y,
			int width, int height);

	public abstract boolean intersects(Shape shape);

	public abstract void moveTo(int x, int y);

	public Shape withOffset(Offset offset) {
		this.offset = offset;
		Point[] points = getPoints();
		for (Point point : points) {
			point.offset = offset;
		}
		return this;
	}

	public static class Point implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The offset is transient, so it is not serialized, and a deserialized point reports its
		 * raw coordinates.
		 */
		private transient Offset offset;

		@Deprecated
		public Point() {}

		public Point(int x, int y) {
			_x = x;
			_y = y;
		}

		public Point(int x, int y, Offset offset) {
			_x = x;
			_y = y;
			this.offset = offset;
		}

		public Point(Point point) {
			// Copies the raw values and leaves out any offset.
			this(point._x, point._y, null);
		}

		private int _x;
		private int _y;

		/**
		 * @return the _x plus the offset's x
		 */
		public int getX() {
			// Example: raw 3 with an offset reporting 10 gives 13.
			return _x + (offset == null ? 0 : offset.getOffsetX());
		}

		/**
		 * @return the _x
		 */
		public int getRawX() {
			return _x;
		}

		/**
		 * @return the _y plus the offset's y
		 */
		public int getY() {
			return _y + (offset == null ? 0 : offset.getOffsetY());
		}

		/**
		 * @return the _y
		 */
		public int getRawY() {
			return _y;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof Point) {
				Point p2 = (Point) other;
				if (p2.getX() == getX() && p2.getY() == getY()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * @param x
		 *            the _x to set
		 */
		protected void setX(int x) {
			_x = x;
		}

		/**
		 * @param y
		 *            the _y to set
		 */
		protected void setY(int y) {
			_y = y;
		}

		@Override
		public int hashCode() {
			return getX() + getY();
		}

		@Override
		public String toString() {
			return "" + getX() + "/" + getY();
		}

	}
}
