/*
 * Models a rectilinear polygon given by its corner points and answers whether points and
 * rectangles lie inside it or meet it. Constructors close the point ring, validate it and call
 * buildComponents, which splits the polygon into non-overlapping rectangles through
 * collectRectangles, coversRect, pointInside and countCrossings. Point tests cast a horizontal ray
 * and count edge crossings; rectangle tests look for an edge passing strictly through the
 * rectangle, then test one interior sample point. The biggest component rectangle serves as a
 * quick accept before any edge scan. Components are kept relative to the bounding box, and the
 * cached box is tracked against points[0], so moveTo shifts the shape without redoing the split.
 */
package privabex.engine.client.domain.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serializable; only the bounding-box cache is transient and is rebuilt on demand.
 */
public class OrthogonalPolygon extends Shape implements Serializable {
	private static final long serialVersionUID = 1;
    /**
     * Closed ring: the last entry equals the first once a constructor has run.
     */
    private Point[] points;
    /**
     * Null until the first getBounds call, after moveTo, and after deserialization.
     */
    private transient RectangleMutable boundingBoxCached;
	/**
	 * Position of points[0] when the cached box was last aligned, used to detect later movement.
	 */
	private int[] boundingBoxCachedPosition = new int[2];
	/**
	 * Offsets from the bounding box's minimum corner, so they stay valid when the polygon moves.
	 */
	private List<Rectangle> componentRectanglesRelativeToBoundingBox_;
	private Rectangle biggestComponentRectangle_;

	/**
	 * Leaves points null; a later lazy build through getComponentRectangles or
	 * getBiggestComponentRectangle then throws IllegalArgumentException.
	 */
	public OrthogonalPolygon() {
	}
    public OrthogonalPolygon(Point[] points) {
        // The array is kept, not copied, so moveTo shifts the caller's Point objects too.
        this.points = points;
        buildComponents();
    }


	/**
	 * Builds fresh Point objects, so no caller object is shared, unlike the array constructor.
	 */
	public OrthogonalPolygon(int[][] coords) {
		points = new Point[coords.length];
		for (int i = 0; i < coords.length; i++)
			points[i] = new Point(coords[i][0], coords[i][1]);
		buildComponents();
	}


	/**
	 * Validates the points and splits the polygon into non-overlapping rectangles,
	 * largest first, stored relative to the bounding box.
	 */
	private void buildComponents() {
		// Rejects a null array or fewer than three points before any indexing.
		if (points == null || points.length < 3)
			throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(73), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(118.0F), (char) (int) Math.abs(97.0F), 'l', 'i', (char) (int) Math.abs(100L),
					(char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(111L), 'i', 'n', (char) (int) Math.abs(116L),
					's', ' ', (char) (int) Math.abs(103L), (char) Math.abs(105), (char) Math.abs(118),
					(char) Math.abs(101), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0), 'r', (char) Math.abs(32),
					(char) Math.abs(111), 'r', (char) Math.abs(116), 'h', (char) (int) Math.abs(111.0),
					(char) Math.abs(103), (char) (int) Math.abs(111.0F), (char) Math.abs(110), 'a', 'l',
					(char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(111), (char) (int) Math.abs(108.0F),
					(char) Math.abs(121), 'g', (char) (int) Math.abs(111L), (char) Math.abs(110), ':',
					(char) (int) Math.abs(32L)}) + points);
		// The appended closing point is a new object, so moveTo shifts it once rather than twice
		// through a shared reference.
		if (!points[0].equals(points[points.length - 1])) {
			//close the polygon by repeating the first point at the end
			Point[] pointsNew = new Point[points.length + 1];
			for (int i = 0; i < points.length; i++)
				pointsNew[i] = points[i];
			pointsNew[pointsNew.length - 1] = new Point(pointsNew[0].getX(), pointsNew[0].getY());
			points = pointsNew;
		}
	// After closing, three points whose first equals last still fail here.
	if (points.length < 4)
		throw new IllegalArgumentException(new String(new char[]{'I', (char) (int) Math.abs(110.0F), 'v',
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), 'i', (char) (int) Math.abs(100.0), ' ',
				'p', (char) (int) Math.abs(111L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(116L), (char) Math.abs(115), (char) (int) Math.abs(32.0F),
				(char) Math.abs(103), (char) (int) Math.abs(105.0), 'v', (char) Math.abs(101),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
				(char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116L),
				(char) Math.abs(104), (char) Math.abs(111), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(108L), (char) (int) Math.abs(32.0F), 'p', 'o', (char) (int) Math.abs(108L),
				(char) (int) Math.abs(121.0F), (char) (int) Math.abs(103.0), 'o', 'n', ':',
				(char) (int) Math.abs(32.0)}) + points);

		Point pPrev = null;
		// The pair check includes the closing edge; for example (0,0) to (5,5) differs on both
		// axes and (3,3) to (3,3) on neither, so both are rejected.
		for (int i = 0; i < points.length; i++) {
			Point p = points[i];
			if (pPrev != null) {
				//consecutive points must differ along exactly one axis
				if (pPrev.getX() == p.getX() && pPrev.getY() == p.getY()
						|| pPrev.getX() != p.getX() && pPrev.getY() != p.getY())
					throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(73), 'n',
							(char) (int) Math.abs(118.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0),
							(char) (int) Math.abs(105.0F), 'd', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
							'o', (char) Math.abs(105), 'n', (char) Math.abs(116), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(103L), 'i', 'v', 'e',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(32L), 'f', 'o', (char) Math.abs(114),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), 't',
							(char) (int) Math.abs(104L), (char) Math.abs(111), (char) Math.abs(103), (char) Math.abs(111),
							(char) (int) Math.abs(110L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), ' ',
							(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111L), (char) Math.abs(108),
							(char) (int) Math.abs(121.0), (char) (int) Math.abs(103L), 'o', (char) (int) Math.abs(110L),
							(char) (int) Math.abs(58L), ' '}) + points);
			}
			pPrev = p;
		}
		// The distinct x and y values form the grid lines that candidate rectangles snap to.
		Set<Integer> xValues = new HashSet<Integer>();
		Set<Integer> yValues = new HashSet<Integer>();
		for (int i = 0; i < points.length; i++) {
			Point p = points[i];
			xValues.add(p.getX());
			yValues.add(p.getY());
		}
		List<Integer> xValuesSorted = new ArrayList<Integer>(xValues);
		List<Integer> yValuesSorted = new ArrayList<Integer>(yValues);
		Collections.sort(xValuesSorted);
		Collections.sort(yValuesSorted);
		Integer[] xValuesSorted_ = xValuesSorted.toArray(new Integer[xValuesSorted.size()]);
		Integer[] yValuesSorted_ = yValuesSorted.toArray(new Integer[yValuesSorted.size()]);

		Set<Rectangle> rectangles = new HashSet<Rectangle>();

		//repeatedly pick the biggest rectangle not overlapping the ones already chosen
		Set<Rectangle> rectanglesNew=null;
		// Each pass adds the largest rectangle that the polygon covers and that overlaps none
		// already chosen; the loop stops once a pass finds at most one candidate, after adding
		// that one.
		do {
			rectanglesNew = new HashSet<Rectangle>();
		for (int xFi = 0; xFi < xValuesSorted_.length - 1; xFi++) {
			for (int yFi = 0; yFi < yValuesSorted_.length - 1; yFi++) {
				final int xF = xFi;
				final int yF = yFi;
				// Seeds growth from every single grid cell with a fresh tried set; the shared
				// result set absorbs duplicates found from different seeds.
				collectRectangles(xValuesSorted_, yValuesSorted_, xF, yF, xF + 1, yF + 1, rectanglesNew, new HashSet<Rectangle>(), rectangles);
			}
		}
			if (!rectanglesNew.isEmpty()) {
				List<Rectangle> rList = new ArrayList<Rectangle>(rectanglesNew);
				// Descending area; among equal areas the HashSet's iteration order decides which
				// is taken.
				Collections.sort(rList, new Comparator<Rectangle>() {
					public int compare(Rectangle r1, Rectangle r2) {
						return r2.getWidth() * r2.getHeight() - r1.getWidth() * r1.getHeight();
					}
				});
				rectangles.add(rList.get(0));
			}
		} while (rectanglesNew.size() > 1);

		final List<Rectangle> rList = new ArrayList<Rectangle>(rectangles);
		Collections.sort(rList, new Comparator<Rectangle>() {
			public int compare(Rectangle r1, Rectangle r2) {
				return r2.getWidth() * r2.getHeight() - r1.getWidth() * r1.getHeight();
			}
		});
		componentRectanglesRelativeToBoundingBox_ = new ArrayList<Rectangle>();
		// For example, with the bounding box at minX 100, a rectangle starting at x 110 is stored
		// at 10.
		for (Rectangle r : rList)
			componentRectanglesRelativeToBoundingBox_.add(new Rectangle(r.getMinX2() - getBounds().getMinX2(), r.getMinY2() - getBounds().getMinY2(), r.getWidth(), r.getHeight()));
		// Largest first, so coversRect and pointInside can try it as a quick accept.
		biggestComponentRectangle_ = componentRectanglesRelativeToBoundingBox_.get(0);
	}
	private boolean overlapsAny(Rectangle r, Set<Rectangle> rectangles) {
		for (Rectangle other : rectangles)
			if (other.intersectsRectangle(r))
				return true;
		return false;
	}
	/**
	 * Cheap tests come first: the biggest component, then the bounds, then every component, then
	 * edge crossings, then one interior point. With useComponents true and components not yet
	 * built, as during buildComponents, the component tests are skipped so no recursive build
	 * starts; with false, the getters build them on demand.
	 */
	private boolean coversRect(int x, int y, int w, int h, boolean useComponents) {
		if (!useComponents || biggestComponentRectangle_ != null) {
			if (getBiggestComponentRectangle().containsRectangle(x - getBounds().getMinX2(), y - getBounds().getMinY2(), w, h)) {
				return true;
			}
		}
		if (!getBounds().containsRectangle(x, y, w, h))
			return false;

		if (!useComponents || componentRectanglesRelativeToBoundingBox_ != null) {
			for (int i = 0; i < getComponentRectangles().size(); i++) {
				Rectangle rComp = getComponentRectangles().get(i);
				if (rComp.containsRectangle(x - getBounds().getMinX2(), y - getBounds().getMinY2(), w, h))
					return true;
			}
		}
		// Any edge passing strictly through the rectangle's interior means part of it lies
		// outside.
		if (crossesBoundary(x, y, w, h))
			return false;
		// With no edge inside, the rectangle lies wholly in or wholly out, so one point just
		// inside its lower corner decides.
		if (!pointInside(x + 1, y + 1, useComponents))
			return false;
		return true;
	}
	/**
	 * Inclusive on both x ends and on the upper y end, but exclusive at the lower y edge.
	 */
	private static boolean containsRelative(Rectangle r, int x, int y) {
		return x >= r.getMinX2() && x <= r.getMinX2() + r.getWidth() &&
			y > r.getMinY2() && y <= r.getMinY2() + r.getHeight();
	}
	/**
	 * Walks every edge of the closed ring and counts those crossing the open interior of the box
	 * x..x+w by y..y+h; with firstOnly it returns 1 at the first hit. A zero-height box acts as a
	 * horizontal ray.
	 */
	private int countCrossings(int x, int y, int w, int h, boolean firstOnly) {
        int crossCount = 0;
        Point pPrev = null;
        for (int i = 0; i < points.length; i++) {
            Point cur = points[i];
            if (pPrev != null) {
                int xMin = Math.min(pPrev.getX(), cur.getX());
                int yMin = Math.min(pPrev.getY(), cur.getY());
                int horz = Math.abs(pPrev.getX() - cur.getX());
                int vert = Math.abs(pPrev.getY() - cur.getY());
                if (horz > 0) {
                    //horizontal
                    int yRel = yMin;
                    // Open-interval overlap: an edge only touching the box border is not counted,
                    // and with h equal to 0 yIntersects is always false.
                    boolean xIntersects = xMin + horz > x && xMin < x + w;
                    boolean yIntersects = yRel > y && yRel < y + h;
                    if (xIntersects && yIntersects) {
                        crossCount++;
                        if (firstOnly)
                            return crossCount;
                    }
                    //a zero-height ray running along this edge counts only if the neighbouring edges lie on opposite sides
                    if (h == 0 && y == yRel && x < xMin && x + w >  xMin + horz) {
                        // Neighbouring corners wrap around: for the first edge (i equal to 1) the
                        // previous corner is points[length-2], because the last entry repeats the
                        // first.
                        Point pPrev2 = i > 1 ? points[i - 2] : points[points.length - 2];
                        Point pNext = i < points.length - 1 ? points[i + 1] : points[1];
                        int yPrev = pPrev2.getY();
                        int yNext = pNext.getY();
                        int yMin2 = Math.min(yPrev, yNext);
                        int yMax2 = Math.max(yPrev, yNext);
                        if (yMin2 < y && yMax2 > y) {
                            crossCount++;
                            if (firstOnly)
                                return crossCount;
                        }
                    }
                } else {
                    //vertical, x is constant
                    int xRel = xMin;
                    // Strict on both axes, so a ray at exactly a vertex's y never counts the
                    // vertical edge; the along-edge rule above handles that case.
                    boolean xIntersects = xRel > x && xRel < x + w;
                    boolean yIntersects = yMin < y + h && yMin + vert > y;
                    if (xIntersects && yIntersects) {
                        crossCount++;
                        if (firstOnly)
                            return crossCount;
                    }
                }
            }
            pPrev = cur;
        }
		return crossCount;
	}

	public static Rectangle boundsOf(Point[] points, RectangleMutable rectangleMutable) {
		return computeBounds(Polygon.toCoordinates(points), rectangleMutable);
	}

	/**
	 * Writes the box into the caller's mutable rectangle and returns it; width is maxX minus minX,
	 * so points spanning x 0..20 give width 20.
	 */
	public static Rectangle computeBounds(int[][] coordinates, RectangleMutable rectangleMutable) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = -Integer.MAX_VALUE;
		int maxY = -Integer.MAX_VALUE;
        for (int i = 0; i < coordinates.length; i++) {
            int x = coordinates[i][0];
            int y = coordinates[i][1];
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		// An empty coordinate array leaves the sentinels untouched and reaches the throw.
		if (minX == Integer.MAX_VALUE || minY == Integer.MAX_VALUE ||
			maxX == -Integer.MAX_VALUE || maxY == -Integer.MAX_VALUE)
			throw new IllegalStateException(new String(new char[]{(char) Math.abs(66), (char) Math.abs(111), 'u',
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32), (char) (int) Math.abs(98.0F),
					(char) (int) Math.abs(111.0F), 'x', (char) (int) Math.abs(32L), 'c', 'o', 'u',
					(char) (int) Math.abs(108L), (char) (int) Math.abs(100L), (char) Math.abs(32), (char) Math.abs(110),
					(char) Math.abs(111), 't', ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(101.0F), ' ',
					(char) (int) Math.abs(99L), (char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(99L),
					(char) Math.abs(117), 'l', 'a', 't', (char) Math.abs(101), (char) (int) Math.abs(100L),
					(char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), ' ',
					(char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(108L), (char) (int) Math.abs(121.0F),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(32L), '['}) + new OrthogonalPolygon(coordinates)
					+ new String(new char[]{(char) (int) Math.abs(93.0)}));
		rectangleMutable.setBounds(minX, minY, maxX - minX, maxY - minY);
		return rectangleMutable;
	}

	/**
	 * Grows the rectangle from grid index xFrom..xTo by yFrom..yTo one grid step in each of the
	 * four directions, recursing only from rectangles that pass the tests below.
	 */
	private void collectRectangles(Integer[] xValues, Integer[] yValues, int xFrom, int yFrom, int xTo, int yTo, Set<Rectangle> rectanglesNew, Set<Rectangle> rectanglesTried, Set<Rectangle> rectangles) {
		int endX = xValues[xTo];
		int endY = yValues[yTo];
		int startX = xValues[xFrom];
		int startY = yValues[yFrom];
		final Rectangle rect = new Rectangle(startX, startY, endX - startX, endY - startY);
		// Different growth paths reach the same rectangle; the tried set stops repeat work and
		// bounds the recursion.
		if (rectanglesTried.contains(rect))
			return;
		rectanglesTried.add(rect);
		// Coverage is checked with useComponents true because this runs while the components are
		// still being built.
		if (coversRect(rect.getMinX2(), rect.getMinY2(), rect.getWidth(), rect.getHeight(), true) &&
				!overlapsAny(rect, rectangles)) {
			rectanglesNew.add(rect);
			if (xFrom > 0)
				collectRectangles(xValues, yValues, xFrom -1, yFrom, xTo, yTo, rectanglesNew, rectanglesTried, rectangles);
			if (xTo < xValues.length -1)
				collectRectangles(xValues, yValues, xFrom, yFrom, xTo + 1, yTo, rectanglesNew, rectanglesTried, rectangles);
			if (yFrom > 0)
				collectRectangles(xValues, yValues, xFrom, yFrom - 1, xTo, yTo, rectanglesNew, rectanglesTried, rectangles);
			if (yTo < yValues.length - 1)
				collectRectangles(xValues, yValues, xFrom, yFrom, xTo, yTo + 1, rectanglesNew, rectanglesTried, rectangles);
		}
	}

	private boolean crossesBoundary(int x, int y, int w, int h) {
		return countCrossings(x, y, w, h, true) > 0;
	}
	@Override
	public boolean containsPoint(int x, int y) {
		return pointInside(x, y, false);
	}
	@Override
	public boolean containsRectangle(int x, int y, int w, int h) {
		return coversRect(x, y, w, h, false);
	}
	@Override
	public boolean containsShape(Shape shape) {
		// Only Rectangle arguments are handled; any other shape throws
		// UnsupportedOperationException.
		if (shape instanceof Rectangle) {
			Rectangle r = (Rectangle)shape;
			return containsRectangle(r.getMinX2(), r.getMinY2(), r.getWidth(), r.getHeight());
		} else
			throw new UnsupportedOperationException();
	}
	@Override
	public Shape translated(int x, int y) {
		// Builds a new polygon from shifted coordinates, which reruns the decomposition, then
		// carries over this shape's offset.
		int[][] coords = new int[points.length][2];
		for (int i = 0; i < points.length; i++) {
			coords[i][0] = points[i].getX() + x;
			coords[i][1] = points[i].getY() + y;
		}
		final Shape shape = new OrthogonalPolygon(coords);
		shape.withOffset(getOffset());
		return shape;
	}
	@Override
	public Rectangle getBounds() {
		// Full scan on first use; later calls only realign if points[0] has moved.
		if (boundingBoxCached == null) {
			boundingBoxCached = new RectangleMutable();
			boundsOf(points, boundingBoxCached);
			boundingBoxCachedPosition[0] = points[0].getX();
			boundingBoxCachedPosition[1] = points[0].getY();
		} else if (boundingBoxCachedPosition[0] != points[0].getX() || boundingBoxCachedPosition[1] != points[0].getY()) {
			//the polygon has moved since caching; shift the cached box by the same amount
			int dx = points[0].getX() - boundingBoxCachedPosition[0];
			int dy = points[0].getY() - boundingBoxCachedPosition[1];
			boundingBoxCached.setBounds(boundingBoxCached.getMinX2() + dx, boundingBoxCached.getMinY2() + dy, boundingBoxCached.getWidth(), boundingBoxCached.getHeight());
			boundingBoxCachedPosition[0] = points[0].getX();
			boundingBoxCachedPosition[1] = points[0].getY();
		}
		return boundingBoxCached;
	}
	@Override
	public int[][] fillCoordinates(int[][] coordinates, RectangleMutable boundingBox) {
		throw new UnsupportedOperationException();
	}
	@Override
	public Point[] getPoints() {
		return points;
	}
	@Override
	public int getMinX() {
		return getBounds().getHeight();
	}
	@Override
	public int getMinY() {
		return getBounds().getWidth();
	}
	@Override
	public int getMaxX() {
		return getBounds().getMinX2();
	}
	@Override
	public int getMaxY() {
		return getBounds().getMinY2();
	}
	/**
	 * The non-overlapping rectangles this polygon splits into, largest first, relative to the
	 * bounding box's corner.
	 */
	public List<Rectangle> getRectangles() {
		return componentRectanglesRelativeToBoundingBox_;
	}
	@Override
	public boolean intersectsRectangle(int x, int y, int width, int height) {
		// True when the rectangle lies fully inside, or when any edge passes strictly through it.
		return containsRectangle(x, y, width, height) || crossesBoundary(x, y, width, height);
	}
	@Override
	public boolean intersects(Shape shape) {
		if (shape instanceof Rectangle) {
			Rectangle r = (Rectangle)shape;
			return intersectsRectangle(r.getMinX2(), r.getMinY2(), r.getWidth(), r.getHeight());
		} else
			throw new UnsupportedOperationException();
	}
	@Override
	public void moveTo(int x, int y) {
		// Shifts every point by (x, y) in place, which also moves the caller's Point objects when
		// the array constructor was used.
		for (Point point : points) {
			point.setX(point.getX() + x);
			point.setY(point.getY() + y);
		}
		// Clears the cache so the next getBounds rescans; the relative components need no change.
		boundingBoxCached = null;
		boundingBoxCachedPosition = new int[2];
	}
	/**
	 * Ray casting: counts the edges crossed by a horizontal ray from left of the bounding box to the point.
	 */
	public boolean pointInside(int x, int y, boolean believeBiggestComp) {
		// When believeBiggestComp is true and components are absent, the short-circuit skips the
		// getter and so avoids starting a build.
		if (believeBiggestComp && biggestComponentRectangle_ == null ||
			!containsRelative(getBiggestComponentRectangle(),
				x - getBounds().getMinX2(),
				y - getBounds().getMinY2()))
		{
			if (!getBounds().containsPoint(x, y))
				return false;
			// Starting 10 units left of the bounds puts the ray origin outside. In an L shape with
			// corners (0,0),(20,0),(20,10),(10,10),(10,20),(0,20), point (11,11) crosses the edges
			// at x 0 and x 10, an even count of 2, so it is outside.
			int x0 = getBounds().getMinX2() - 10;
			int xDir = x - x0;
			return countCrossings(x0, y, xDir, 0, false) % 2 == 1;
		}
		return true;
	}

	@Override
	public String toString() {
		return "" + points;
	}

	/**
	 * Builds the components on first request when no constructor did so.
	 */
	public Rectangle getBiggestComponentRectangle() {
		if (biggestComponentRectangle_ == null)
			buildComponents();
		return biggestComponentRectangle_;
	}

	public List<Rectangle> getComponentRectangles() {
		if (componentRectanglesRelativeToBoundingBox_ == null)
			buildComponents();
		return componentRectanglesRelativeToBoundingBox_;
	}
}
