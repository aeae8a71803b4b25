package privabex.engine.client.domain.geometry;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.map.Position;

/**
 * Represents a rectangle. Its bounds are changed only
 * via updateBounds.
 *
 */
public class Rectangle extends Shape implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Object is used as synchronization lock within this
	 * class and subclasses.
	 */
	private transient Object lockPoints = new Object();
	private volatile Shape.Point[] points;
	private int _x, _y, width, height;
	String string;
	
	/**
	 * Some functions need temporary storage for values.
	 */
	private transient RectangleMutable _getIntersectionsTemp1,
									  _getIntersectionsTemp2;
	
	/**
	 * Edges are compared strictly, so rectangles that only touch do not overlap: x=0,width=10 and
	 * x2=10 give 10 < 10, which is false.
	 */
	public static boolean overlaps(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
		return x2+width2 > x && x2 < x+width && y2+height2 > y && y2 < y + height;
	}
	public static boolean intersects(Rectangle a, Rectangle b) {
		if (a == null || b == null)
			return false;
		// Uses the offset-adjusted minimums, so each rectangle's offset is included.
		return overlaps(a.getMinX2(), a.getMinY2(), a.getWidth(), a.getHeight(), b.getMinX2(), b.getMinY2(), b.getWidth(), b.getHeight());
	}
	/**
	 * Do these points form an axis-aligned rectangle?
	 */
	public static boolean isRectangle(Shape.Point[] coords) {
		int[][] _coords = new int[coords.length][2];
		for (int f=0; f<coords.length; f++) {
			_coords[f][0] = coords[f].getX();
			_coords[f][1] = coords[f].getY();
		}
		return isRectangleCoords(_coords);
	}
	
	/**
	 * Do these coordinates represent an axis-aligned rectangle?
	 * 
	 * @param _coords One co-ordinate per row: four co-ordinates,
	 *               or five where the 5th repeats the first.
	 */
	public static boolean isRectangleCoords(final int[][] _coords) {
		int[][] coords = _coords;
		// A closed ring of five points is trimmed to four. Five points whose last differs from the
		// first fall through and fail the length check.
		if (coords.length == 5)
		if (coords[0][0] == coords[4][0]
			&& coords[0][1] == coords[4][1]) {
			int[][] trimmed = new int[4][2];
			for (int f=0; f<4; f++) {
				trimmed[f][0] = coords[f][0];
				trimmed[f][1] = coords[f][1];
			}
			coords = trimmed;
		}
		
		if (coords.length != 4)
			return false;
		
		// x components
		int same;
		// Of the six corner pairs, exactly two share an x in an axis-aligned rectangle, whatever
		// the corner order. For (0,0),(5,0),(5,3),(0,3) the pairs 0-3 and 1-2 match. A zero-width
		// shape gives 6, and three equal x values give 3.
		same = 0;
		if (coords[0][0] == coords[1][0]) ++same;
		if (coords[0][0] == coords[2][0]) ++same;
		if (coords[0][0] == coords[3][0]) ++same;
		if (coords[1][0] == coords[2][0]) ++same;
		if (coords[1][0] == coords[3][0]) ++same;
		if (coords[2][0] == coords[3][0]) ++same;
		if (same != 2) return false;
		
		// y components
		same = 0;
		if (coords[0][1] == coords[1][1]) ++same;
		if (coords[0][1] == coords[2][1]) ++same;
		if (coords[0][1] == coords[3][1]) ++same;
		if (coords[1][1] == coords[2][1]) ++same;
		if (coords[1][1] == coords[3][1]) ++same;
		if (coords[2][1] == coords[3][1]) ++same;
		if (same != 2) return false;
		
		return true;
	}
	/**
	 * Sets the bounds of <tt>out</tt> from the specified co-ordinates (which are assumed to represent a rectangle.)
	 * @param _coords Four co-ordinates, or five where the 5th repeats the first.
	 * @return <tt>out</tt>
	 */
	private static RectangleMutable setBoundsFromCoords(final int[][] _coords, final RectangleMutable out) {
		int[][] coords = _coords;
		if (coords.length == 5)
		if (coords[0][0] == coords[4][0]
			&& coords[0][1] == coords[4][1]) {
			int[][] trimmed = new int[4][2];
			for (int f=0; f<4; f++) {
				trimmed[f][0] = coords[f][0];
				trimmed[f][1] = coords[f][1];
			}
			coords = trimmed;
		}
		
		// Unlike isRectangleCoords, a count other than four fails loudly instead of returning
		// false.
		if (coords.length != 4)
			throw new IllegalStateException();
		
		// bounding box
		int minX,minY,maxX,maxY;
		// Bounding box of the corners: (2,3),(7,3),(7,9),(2,9) give x=2, y=3, width=5, height=6.
		minX = minY = Integer.MAX_VALUE;
		maxX = maxY = Integer.MIN_VALUE;
		for (int f=0; f<coords.length; f++) {
			minX = Math.min(minX, coords[f][0]);
			minY = Math.min(minY, coords[f][1]);
			maxX = Math.max(maxX, coords[f][0]);
			maxY = Math.max(maxY, coords[f][1]);
		}
		out.setBounds(minX, minY, maxX-minX, maxY-minY);
		return out;
	}
	private static int[][] toCoords(final Shape.Point[] points) {
		int[][] coords = new int[points.length][2];
		for (int f=0; f<points.length; f++) {
			coords[f][0] = points[f].getX();
			coords[f][1] = points[f].getY();
		}
		return coords;
	}
	
	public static boolean contains(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
		// Inclusive bounds, so a rectangle sharing an edge with this one still counts as
		// contained.
		return x2 >= x && x2+width2 <= x+width
				&& y2 >= y && y2+height2 <= y+height;
	}
	/**
	 * Subtract b from a. B must be along a side, so that the remainder is a single rectangle.
	 * <tt>ra</tt> is modified and returned.
	 * @return <tt>ra</tt> set to the remainder (a copy of a if they do not intersect),
	 * or null if either is null or b contains a.
	 * @throws IllegalArgumentException if the remainder is not a single rectangle.
	 */
	public static RectangleMutable subtract(Rectangle a, Rectangle b, RectangleMutable ra) {
		if (a == null || b == null)
			return null;
		if (!a.intersects(b)) {
			ra.copyBounds(a);
			return ra;
		}
		if (b.containsRectangle(a)) {
			return null;
		}

		// On an axis that b fully spans, a's extent is kept unchanged.
		int x = a.getMinX2(), y = a.getMinY2();
		int width = a.getWidth(), height = a.getHeight();

		// whether b fails to span a horizontally / vertically
		boolean _partialX = !(b.getMinX2() <= a.getMinX2() && b.getMaxX2() >= a.getMaxX2());
		boolean _partialY = !(b.getMinY2() <= a.getMinY2() && b.getMaxY2() >= a.getMaxY2());

		// If b is partial on both axes, it cuts a corner and the remainder is an L shape.
		if (_partialX && _partialY)
			throw new IllegalArgumentException("There is no single extraneous section between the two rectangles");
		// If b lies strictly inside a on x, it splits a into two strips.
		if (_partialX && b.getMinX2() > a.getMinX2() && b.getMaxX2() < a.getMaxX2())
			throw new IllegalArgumentException("There is no single extraneous section between the two rectangles");
		if (_partialY && b.getMinY2() > a.getMinY2() && b.getMaxY2() < a.getMaxY2())
			throw new IllegalArgumentException("There is no single extraneous section between the two rectangles");

		// With a=(0,0,10,10) and b=(6,-2,10,20), b spans a vertically and starts at 6, so the left
		// piece x=0, width=6 is kept.
		if (b.getMinX2() > a.getMinX2()) {
			// the piece that we want to keep is on the left.
			x = a.getMinX2();
			width = Math.abs(a.getMinX2() - b.getMinX2());
		}
		else if (b.getMaxX2() < a.getMaxX2()) {
			// the piece that we want to keep is on the right.
			x = b.getMaxX2();
			width = Math.abs(a.getMaxX2() - b.getMaxX2());
		}

		if (b.getMinY2() > a.getMinY2()) {
			// the piece that we want to keep is on top.
			y = a.getMinY2();
			height = Math.abs(a.getMinY2() - b.getMinY2());
		}
		else if (b.getMaxY2() < a.getMaxY2()) {
			// the piece that we want to keep is on the bottom.
			y = b.getMaxY2();
			height = Math.abs(a.getMaxY2() - b.getMaxY2());
		}
		ra.setBounds(x, y, width, height);
		return ra;
	}
	/**
	 * Sets <tt>ra</tt> to the intersection of <tt>a</tt> and <tt>b</tt>.
	 * If intersection does not result in a shape, it will return null.
	 * <tt>ra</tt> is modified and returned if <tt>intersects</tt> returns true.
	 * @return null if either is null or <tt>intersects</tt> returns false. Otherwise, returns <tt>ra</tt>.
	 */
	public static RectangleMutable intersection(Rectangle a, Rectangle b, RectangleMutable ra) {
		if (a == null || b == null)
			return null;
		if (!a.intersects(b))
			return null;
		// Max of the minimums and min of the maximums. (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
		int newX = Math.max(a.getMinX2(), b.getMinX2());
		int newY = Math.max(a.getMinY2(), b.getMinY2());
		ra.setBounds(newX, newY, Math.min(a.getMinX2()+a.getWidth(), b.getMinX2()+b.getWidth()) - newX, Math.min(a.getMinY2()+a.getHeight(), b.getMinY2() + b.getHeight()) - newY);
		return ra;
	}
	/**
	 * Sets <tt>ra</tt> to the intersection of <tt>a</tt> and <tt>b</tt>, passing the values through Math.round.
	 * <tt>ra</tt> is modified and returned if they intersect.
	 * @return ra if they intersect. Otherwise it returns null.
	 */
	public static RectangleMutable intersectionRounded(Rectangle a, Rectangle b, RectangleMutable ra) {
		// The static intersects returns false for a null argument, so null input yields null here.
		if (!intersects(a, b))
			return null;
		final int newX = Math.round(Math.max(a.getMinX2(), b.getMinX2()));
		final int newY = Math.round(Math.max(a.getMinY2(), b.getMinY2()));
		ra.setBounds(newX, newY,
					  Math.round(Math.min(a.getMinX2()+a.getWidth(), b.getMinX2()+b.getWidth()) - newX),
					  Math.round(Math.min(a.getMinY2()+a.getHeight(), b.getMinY2() + b.getHeight()) - newY));
		return ra;
	}
	public Rectangle() {}
	public Rectangle(int x, int y, int width, int height) {
		this._x = x;
		this._y = y;
		this.width = width;
		this.height = height;
	}
	public Rectangle(Rectangle other) {
		this(other._x, other._y, other.width, other.height);
	}
	public Rectangle(Shape.Point[] points) {
		// Bounds come from the points' bounding box. An IllegalStateException is thrown unless
		// there are four points, or five with the fifth closing the ring.
		this(setBoundsFromCoords(toCoords(points), new RectangleMutable()));
	}
	public int getCenterX() {
		return getMinX2() + (getWidth()/2);
	}
	public int getCenterY() {
		return getMinY2() + (getHeight()/2);
	}
	public int getWidth() {
		return width;
	}
	public int getMinX2() {
		// _x is the position without offset, and the offset is added only when one is set.
		return _x + (getOffset() == null? 0 : getOffset().getOffsetX());
	}
	public int getMaxX2() {
		return getMinX2()+getWidth();
	}
	/**
	 * The left edge, offset included: the same as getMinX2.
	 */
	public int getX() {
		return getMinX2();
	}
	/**
	 * The top edge, offset included: the same as getMinY2.
	 */
	public int getY() {
		return getMinY2();
	}
	public int getMinY2() {
		return _y + (getOffset() == null ? 0 : getOffset().getOffsetY());
	}
	public int getMaxY2() {
		return getMinY2()+getHeight();
	}
	public boolean intersectsRectangle(Rectangle other) {
		return intersects(this, other);
	}
	/**
	 * Sets position and size, clears the cached string and rebuilds
	 * the points if they were cached.
	 */
	protected void updateBounds(int x, int y, int width, int height) {
		// Holding the lock means getPoints never builds corners from a half-updated size. Points
		// are rebuilt only if they had already been built, so lazy callers stay lazy.
		synchronized (lockPoints) {
			this._x = x;
			this._y = y;
			this.width = width;
			this.height = height;
			string = null;
			boolean callGetPoints = (this.points != null);
			this.points = null;
			if (callGetPoints)
				getPoints();
		}
	}
	@Override
	public boolean containsPoint(int x, int y) {
		// Excludes the left and top edges and includes the right and bottom. With x=0 and
		// width=10, x=0 is outside and x=10 is inside.
		return x > getMinX2() && x <= getMinX2()+width && y > getMinY2() && y <= getMinY2()+height;
	}

	@Override
	public boolean containsRectangle(int x, int y, int width, int height) {
		return RectangleUtil.rectanglesIntersect(getMinX2(), getMinY2(), getWidth(), getHeight(), x, y, width, height);
	}

	@Override
	public boolean containsShape(Shape shape) {
		if (shape instanceof Rectangle)
			return containsRectangle((Rectangle) shape);
		else if (shape instanceof Polygon)
			return containsPolygon((Polygon) shape);
		else
			throw new UnsupportedOperationException();
	}
	
	@Override
	public Shape translated(int dx, int dy) {
		// Shifts the position without offset and carries the same offset over to a new instance.
		Rectangle r = new Rectangle(this._x+dx, this._y+dy, this.width, this.height);
		r.withOffset(getOffset());
		return r;
	}
	@JsonIgnore
	@Override
	public Rectangle getBounds() {
		// Returns this instance itself, not a copy.
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Rectangle))
			return false;
		Rectangle other = (Rectangle) obj;
		// Compares positions with offset included, so different _x plus offset pairs can be equal.
		return other.getMinX2() == getMinX2() && other.getMinY2() == getMinY2() && other.width == this.width && other.height == this.height;
	}

	@Override
	public int[][] fillCoordinates(int[][] coords, RectangleMutable out) {
		
		// Rectangle-shaped input takes the direct route and writes its bounds into out.
		if (isRectangleCoords(coords)) {
			return intersectionPoints(setBoundsFromCoords(coords, out));
		}
		else {
			// The temporary rectangles are shared per instance, so use of them stays under the
			// lock.
			synchronized (lockPoints) {
				if (_getIntersectionsTemp1 == null) {
					_getIntersectionsTemp1 = new RectangleMutable();
					_getIntersectionsTemp2 = new RectangleMutable();
				}
				return Polygon.intersectCoordinates(getPoints(), coords, _getIntersectionsTemp1, _getIntersectionsTemp2);
			}
		}
	}
	
	@Override
	public Point[] getPoints() {
		// The field is read once into a local so the fast path returns one consistent array
		// without locking.
		Shape.Point[] a = this.points;
		if (a == null) {
			synchronized (lockPoints) {
				if (this.points == null) {
					Point[] built = new Point[4];
					built[0] = new Point(_x, _y, getOffset());
					built[1] = new Point(_x+width, _y, getOffset());
					built[2] = new Point(_x+width, _y + height, getOffset());
					built[3] = new Point(_x, _y + height, getOffset());
					this.points = built;
				}
				return this.points;
			}
		}
		else
			return a;
	}
	@Override
	public int hashCode() {
		return getMinX2()+getMinY2()+getWidth()+getHeight();
	}

	public boolean containsRectangle(Rectangle rect) {
		return contains(getMinX2(), getMinY2(), getWidth(), getHeight(), rect.getMinX2(), rect.getMinY2(), rect.getWidth(), rect.getHeight());
	}

	@Override
	public int getMinX() {
		return height;
	}

	@Override
	public int getMinY() {
		return width;
	}

	@Override
	public int getMaxX() {
		return getMinX2();
	}

	@Override
	public int getMaxY() {
		return getMinY2();
	}

	@Override
	public boolean intersectsRectangle(int x, int y, int width2, int height2) {
		return overlaps(getMinX2(), getMinY2(), width, height, x, y, width2, height2);
	}

	@Override
	public boolean intersects(Shape shape) {
		if (shape instanceof Rectangle) {
			Rectangle r = (Rectangle) shape;
			return intersectsRectangle(r.getMinX2(), r.getMaxY(), r.getMinY(), r.getMinX());
		}
		else if (shape instanceof Polygon) {
			return ((Polygon) shape).intersectsRectangle(getMinX2(), getMinY2(), getWidth(), getHeight());
		}
		else {
			if (shape instanceof OrthogonalPolygon)
				return ((OrthogonalPolygon) shape).intersectsRectangle(getMinX2(), getMinY2(), getWidth(), getHeight());
			else
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Moves the location by the given amounts.
	 */
	@Override
	public void moveTo(int x, int y) {
		// The arguments are deltas added to the current position: _x=5 with moveTo(3,0) gives 8.
		updateBounds(_x+x, _y+y, width, height);
	}
	
	public boolean containsPolygon(Polygon p) {
		// The bounds test rejects most polygons before each vertex is checked.
		if (!containsRectangle(p.getBounds()))
			return false;
		for (int n=0; n<p.getPoints().length; n++)
			if (!containsPoint(p.getPoints()[n].getX(), p.getPoints()[n].getY()))
				return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Cached until updateBounds clears it.
		if (string == null)
			string = "["+getMinX2()+", "+getMinY2()+", width/height="+width+"/"+height+"]";
		return string;
	}
	public int getHeight() {
		return height;
	}
	
	/**
	 * Each overlap is clamped at zero, so separated rectangles give 0. (0,0,10,10) and (5,5,10,10)
	 * give 5*5=25.
	 */
	public int intersectionArea(Rectangle other) {
			int x_overlap = Math.max(
			0, Math.min(this.getMinX2() + this.getWidth(),
				         other.getMinX2() + other.getWidth()) -                
			Math.max(this.getMinX2(),other.getMinX2()));                       
     int y_overlap = Math.max(
			0, Math.min(this.getMinY2() + this.getHeight(),
				         other.getMinY2() + other.getHeight()) -
			Math.max(this.getMinY2(),other.getMinY2()));
		return x_overlap * y_overlap;	
	}
	/**
	 * Corners of the intersection of this rectangle and <tt>other</tt>
	 * that are corners of neither rectangle.
	 * @param other The other rectangle to intersect.
	 * @return The coordinates of those corners, or null if there are none
	 * or the rectangles do not intersect.
	 */
	public int[][] intersectionPoints(Rectangle other) {
		// For (0,0,10,10) and (5,5,10,10), the intersection corners are (5,5), (10,5), (10,10) and
		// (5,10). (5,5) is a corner of the second rectangle and (10,10) is a corner of the first,
		// so (10,5) and (5,10) are returned.
		RectangleMutable intersection = new RectangleMutable();
		intersection = intersectionRounded(this, other, intersection);
		if (intersection == null)
			return null;
		else {
			List<Position> points = null;
			for (int n=0; n<intersection.getPoints().length; n++) {
				int x = intersection.getPoints()[n].getX();
				int y = intersection.getPoints()[n].getY();
				boolean in = false;
				// first check to see if we are on a corner:
				for (int f=0; !in
						&& f<this.getPoints().length;
						f++) {
					if (x == this.getPoints()[f].getX()
							&& y == this.getPoints()[f].getY())
						in = true;
				}
				for (int f=0; !in
						&& f<other.getPoints().length;
						f++) {
					if (x == other.getPoints()[f].getX()
							&& y == other.getPoints()[f].getY())
						in = true;
				}
				if (!in) {
					if (points == null)
						points = new ArrayList<>();
					points.add(new Position(x, y));
				}
			}
			// Returns null rather than an empty array when every corner is shared.
			if (points == null || points.isEmpty())
				return null;
			else {
				int[][] _points = new int[points.size()][2];
				for (int f=0; f<points.size(); f++) {
					_points[f][0] = points.get(f).getRoundedX();
					_points[f][1] = points.get(f).getRoundedY();
				}
				return _points;
			}
		}
	}
	/**
	 * Returns the lock used for synchronizing changes.
	 */
	public Object getLock() {
		// Callers can synchronize on this lock to exclude updateBounds and the first build of the
		// points.
		return lockPoints;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		lockPoints = new Object();
	}
	
}
