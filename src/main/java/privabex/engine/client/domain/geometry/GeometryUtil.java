package privabex.engine.client.domain.geometry;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.map.Position;

public class GeometryUtil {
	/**
	 * Shared sentinel returned by boolean-only intersection tests. Callers only compare it with
	 * null and must not modify it.
	 */
	private static Position origin = new Position(0, 0);

	/**
	 * Finds the degrees between two points.
	 */
	public static double angleDegrees(float x1, float y1, float x2, float y2) {
		// This is the angle of the vector from (x2,y2) to (x1,y1), in [0, 360). For example, atan2
		// gives -90 for a vector toward negative y, which becomes 270.
		double ang = Math.toDegrees(angleRadians(x1, y1, x2, y2));
		return ang < 0 ? ang + 360 : ang;
	}

	/**
	 * Finds the degrees between two points.
	 */
	public static double angleBetween(Position p1, Position p2) {
		return angleDegrees(p1.getRoundedX(), p1.getRoundedY(),
				p2.getRoundedX(), p2.getRoundedY());
	}

	/**
	 * Gives smallest possible difference between the two angles. Includes a
	 * 360-degree offset between the two values for proper angular calculations.
	 */
	public static double angularDistance(double ang1, double ang2) {
		// Both inputs are expected in [0, 360). For example, 350 and 10 give min(340, 700, 20) =
		// 20.
		return Math.min(Math.min(Math.abs(ang1 - ang2),
				Math.abs((ang1 + 360) - ang2)), Math
				.abs(ang1 - (ang2 + 360)));
	}

	public static double normalizeDegrees(double ang) {
		// The result is in [0, 360): -90 becomes 270, and 0 and 720 both become 0.
		while (ang <= 0) {
			ang += 360;
		}
		return ang % 360;
	}

	/**
	 * Finds the angle between two points.
	 */
	public static double angleRadians(float x1, float y1, float x2, float y2) {
		return Math.atan2(y1 - y2, x1 - x2);
	}

	/**
	 * Finds the angle between two points.
	 */
	public static double angleRadiansBetween(Position p1, Position p2) {
		return angleRadians(p1.getRoundedX(), p1.getRoundedY(),
				p2.getRoundedX(), p2.getRoundedY());
	}

	/**
	 * Finds the distance between two points.
	 */
	public static int distance(float x1, float y1, float x2, float y2) {
		// Axis-aligned pairs skip the square root. Every case rounds to the nearest integer, e.g.
		// (0,0) to (3,4) gives 5.
		if (x1 == x2) {
			return Math.round(Math.abs(y1 - y2));
		}
		if (y1 == y2) {
			return Math.round(Math.abs(x1 - x2));
		}
		return (int) Math.round(Math.sqrt((Math.pow(x2 - x1, 2))
				+ (Math.pow(y2 - y1, 2))));
	}

	/**
	 * Finds the distance from a point to a location.
	 */
	public static int distanceTo(Position from, float x, float y) {
		return distance(from.getX(), from.getY(), x, y);
	}

	/**
	 * Finds the distance between two positions.
	 */
	public static int distanceBetween(Position p1, Position p2) {
		return distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
	}

	private static Position intersectSegments(double x1, double y1, double x2,
			double y2, double x3, double y3, double x4, double y4,
			boolean booleanOnly, Position intoPos) {
		double xintercept;
		double yintercept;
		double den = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		// A zero denominator means parallel or collinear lines, so even overlapping collinear
		// segments report no intersection.
		if (den == 0) {
			return null;
		}
		double part1 = x1 * y2 - y1 * x2;
		double part2 = x3 * y4 - y3 * x4;
		xintercept = (part1 * (x3 - x4) - part2 * (x1 - x2)) / den;
		yintercept = (part1 * (y3 - y4) - part2 * (y1 - y2)) / den;
		// The bounds are inclusive, so segments meeting only at an endpoint count as intersecting.
		if (yintercept >= Math.min(y1, y2) && yintercept <= Math.max(y1, y2)
				&& yintercept >= Math.min(y3, y4)
				&& yintercept <= Math.max(y3, y4) && xintercept >= Math.min(x1, x2)
				&& xintercept <= Math.max(x1, x2) && xintercept >= Math.min(x3, x4)
				&& xintercept <= Math.max(x3, x4)) {
			// Boolean-only calls never write intoPos, so it may be null there.
			if (booleanOnly) {
				return origin;
			}
			intoPos.setDecimalCoordinates((float) xintercept, (float) yintercept);
			return intoPos;
		}
		return null;
	}

	/**
	 * If two line segments intersect within a bounding box, this method returns
	 * where they intersect (using doubles to include precision). Otherwise,
	 * returns null.
	 */
	public static Position segmentIntersection(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4) {
		return intersectSegments(x1, y1, x2, y2, x3, y3, x4, y4, false,
				new Position(0, 0));
	}

	/**
	 * If two line segments intersect within a bounding box, this method returns
	 * where they intersect (using doubles to include precision). Otherwise,
	 * returns null.
	 */
	public static Position segmentIntersectionInto(int x1, int y1, int x2,
			int y2, int x3, int y3, int x4, int y4, Position into) {
		return intersectSegments((float) x1, y1, x2, y2, x3, y3, x4, y4, false, into);
	}

	/**
	 * Clips a line segment to a rectangular area.
	 */
	public static void clipSegment(int x1, int y1, int x2, int y2, Rectangle r,
			Position start, Position end) {
		clipSegmentToRect(x1, y1, x2, y2, r, false, start, end);
	}

	/**
	 * Clips a line segment to a rectangular area.
	 */
	private static boolean clipSegmentToRect(int x1, int y1, int x2, int y2,
			Rectangle r, boolean booleanOnly, Position start, Position end) {
		// Integer.MIN_VALUE as the rounded x marks start or end as unset.
		if (!booleanOnly) {
			start.setIntegerCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
			end.setIntegerCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
		}
		// Edges are tested in the order top, left, bottom, right. Each hit goes into start if it
		// is still unset, otherwise into end.
		Position p = intersectSegments(x1, y1, x2, y2, r.getMinX2(), r
				.getMinY2(), r.getMinX2() + r.getWidth(), r.getMinY2(),
				booleanOnly, booleanOnly ? null : (start.getRoundedX() == Integer.MIN_VALUE ? start
						: end));
		if (p != null && booleanOnly) {
			return true;
		}
		p = intersectSegments(x1, y1, x2, y2, r.getMinX2(), r.getMinY2(), r
				.getMinX2(), r.getMinY2() + r.getHeight(), booleanOnly, booleanOnly ? null : (start
				.getRoundedX() == Integer.MIN_VALUE ? start : end));
		if (p != null) {
			if (booleanOnly) {
				return true;
			}
			// Two hits have been found. A crossing exactly at a corner hits two edges at the same
			// point, so the duplicate end is cleared.
			if (end.getRoundedX() != Integer.MIN_VALUE) {
				if (start.equals(end)) {
					end.setIntegerCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
				} else {
					return true;
				}
			}
		}
		p = intersectSegments(x1, y1, x2, y2, r.getMinX2(), r.getMinY2()
				+ r.getHeight(), r.getMinX2() + r.getWidth(), r.getMinY2()
				+ r.getHeight(), booleanOnly, booleanOnly ? null : (start.getRoundedX() == Integer.MIN_VALUE ? start
						: end));
		if (p != null) {
			if (booleanOnly) {
				return true;
			}
			if (end.getRoundedX() != Integer.MIN_VALUE) {
				if (start.equals(end)) {
					end.setIntegerCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
				} else {
					return true;
				}
			}
		}
		p = intersectSegments(x1, y1, x2, y2, r.getMinX2() + r.getWidth(), r
				.getMinY2(), r.getMinX2() + r.getWidth(), r.getMinY2()
				+ r.getHeight(), booleanOnly, booleanOnly ? null : (start
				.getRoundedX() == Integer.MIN_VALUE ? start : end));
		if (p != null) {
			if (booleanOnly) {
				return true;
			}
			if (end.getRoundedX() != Integer.MIN_VALUE) {
				if (start.equals(end)) {
					end.setIntegerCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
				}
				return true;
			}
		}
		// With exactly one crossing, start is set and end stays unset.
		if (!booleanOnly && start.getRoundedX() != Integer.MIN_VALUE) {
			return true;
		}
		return false;
	}

	/**
	 * Clips a line segment to a rectangular area.
	 */
	public static void clipSegmentVisible(int x1, int y1, int x2, int y2, Rectangle r,
			Position start, Position end) {
		clipSegment(x1, y1, x2, y2, r, start, end);
		// No crossing and both endpoints inside means the whole segment is visible.
		if (start.getRoundedX() == Integer.MIN_VALUE
				&& r.containsRectangle(x1, y1, 1, 1)
				&& r.containsRectangle(x2, y2, 1, 1)) {
			start.setIntegerCoordinates(x1, y1);
			end.setIntegerCoordinates(x2, y2);
		}
		else if (end.getRoundedX() == Integer.MIN_VALUE) {
			if (r.containsRectangle(x1, y1, 1, 1)) {
				end.setIntegerCoordinates(x1, y1);
			}
			else if (r.containsRectangle(x2, y2, 1, 1)) {
				end.setIntegerCoordinates(x2, y2);
			}
			else {
				start.setIntegerCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
			}
		}
	}

	/**
	 * Finds the point at the given angle (degrees) and radius from the
	 * specified position.
	 */
	public static Position offsetPosition(Position pos, double angle, double radius) {
		Position p = new Position(0, 0);
		setPointFrom(pos, angle, radius, p);
		return p;
	}

	/**
	 * Finds a point along a circle that corresponds with the specified angle,
	 * position and radius. Angle is in degrees; radius is in pixels.
	 */
	public static void setPointOnCircle(double x, double y, double angle, double radius,
			Position intoPt) {
		// The angle is brought into [0, 360). y comes from a square root, so its sign follows the
		// angle: above 180 it is negative. For example, radius 10 at 90 gives about (x, y+10), and
		// at 270 about (x, y-10).
		while (angle < 0) {
			angle += 360;
		}
		angle = angle % 360;
		double x1 = Math.cos(Math.toRadians(angle)) * radius;
		double y1 = Math.sqrt(Math.pow(radius, 2) - Math.pow(x1, 2));
		y1 *= (angle > 180 ? -1 : 1);
		intoPt.setDecimalCoordinates((float) (x + x1), (float) (y + y1));
	}

	/**
	 * Finds a point along a circle about the given position center and an angle
	 * in degrees.
	 */
	public static void setPointFrom(Position pos, double angle, double radius,
			Position intoPt) {
		setPointOnCircle(pos.getX(), pos.getY(), angle, radius, intoPt);
	}

	/**
	 * Finds the point in a circle of the specified radius, with the (x1, y1)
	 * point at the center, that maps to the angle of the line from (x2, y2) to
	 * (x1, y1) given.
	 */
	public static void setPointFromAngles(float x1, float y1, float x2, float y2,
			int radius, Position intoPt) {
		// The point lies radius away from (x1,y1) in the direction of (x2,y2). For example, center
		// (10,0), other point (0,0) and radius 5 give (5,0).
		setPointOnCircle(x1, y1, angleDegrees(x2, y2, x1, y1), radius, intoPt);
	}

	/**
	 * Determines if a line segment touches a rectangle.
	 */
	public static boolean segmentTouchesRect(int x1, int y1, int x2, int y2,
			Rectangle r) {
		// The endpoint checks run first. The edge test runs boolean-only, so the null positions
		// are never written.
		return r.containsRectangle(x1, y1, 1, 1)
				|| r.containsRectangle(x2, y2, 1, 1)
				|| clipSegmentToRect(x1, y1, x2, y2, r, true, null, null);
	}

	public static Shape.Point[] simplifyPolyline(Shape.Point[] points, int padding,
			boolean removeClosePoints) {
		return simplifyPolylineImpl(points, padding, removeClosePoints, false);
	}

	/**
	 * Simplifies a polyline while maintaining a buffered area around the
	 * original line. If the doSmoothing parameter is set to true, points at
	 * sharp angles are pulled in, giving a rounded result.
	 */
	private static Shape.Point[] simplifyPolylineImpl(Shape.Point[] points, int padding,
			boolean removeClosePoints, boolean doSmoothing) {
		// The result mixes the original Point objects, not copies, with new offset-free points.
		// Empty input gives an empty array.
		List<Shape.Point> newPoints = new ArrayList<Shape.Point>();

		// Reused position for computed points
		Position tmpPt = new Position(0, 0);

		// Last added location, and whether the previous point had a sharp angle
		int prevX = 0, prevY = 0;
		boolean prevRemoved = false;

		for (int i = 0; i < points.length; i++) {
			Shape.Point point = points[i];

			// Only calculate this if necessary
			boolean crossesLine = false;

			// Smoothing treats the points as a closed ring, wrapping around to the last and first
			// points. A turn of 90 degrees or more counts as sharp.
			if (doSmoothing) {
				// Calculate angle at point
				double angle1, angle2;
				Shape.Point prevPoint =
						i == 0 ? points[points.length - 1] : points[i - 1];
				Shape.Point nextPoint =
						i == points.length - 1 ? points[0] : points[i + 1];
				angle1 =
						GeometryUtil.angleDegrees(point.getX(), point.getY(),
								prevPoint.getX(), prevPoint.getY());
				angle2 =
						GeometryUtil.angleDegrees(nextPoint.getX(),
								nextPoint.getY(), point.getX(), point.getY());
				crossesLine =
						(GeometryUtil.angularDistance(angle1, angle2) >= 90.0);
			}

			// Insert points at padding intervals from the last added location
			// until this point is within the padding radius.
			while (i > 0
					&& GeometryUtil.distance(prevX, prevY, point.getX(),
							point.getY()) > padding) {
				// Steps padding pixels from the last added location toward this point. For
				// example, padding 10 from (0,0) toward (25,0) adds (10,0) and (20,0). The first
				// point gets no steps.
				GeometryUtil.setPointOnCircle(prevX, prevY, GeometryUtil
						.angleDegrees(point.getX(), point.getY(), prevX, prevY),
						padding, tmpPt);

				// Near a sharp corner the step is shortened. It becomes half the previous edge if
				// the previous point was sharp, otherwise the remaining distance minus padding.
				if (crossesLine && GeometryUtil.distanceTo(tmpPt, point.getX(),
						point.getY()) < padding) {
					// Clip line to padded radius
					Shape.Point prevPoint =
							i == 0 ? points[points.length - 1] : points[i - 1];
					GeometryUtil.setPointOnCircle(prevX, prevY, GeometryUtil
							.angleDegrees(point.getX(), point.getY(), prevX,
									prevY), prevRemoved
							? GeometryUtil.distance(prevPoint.getX(), prevPoint
									.getY(), point.getX(), point.getY()) / 2
							: GeometryUtil.distance(prevX, prevY, point
									.getX(), point.getY())
									- padding, tmpPt);
				}

				newPoints.add(new Shape.Point(tmpPt.getRoundedX(), tmpPt.getRoundedY()));

				prevX = tmpPt.getRoundedX();
				prevY = tmpPt.getRoundedY();
				prevRemoved = false;
			}

			// Stop when the polyline closes on its first point
			if (i == points.length - 1 && !newPoints.isEmpty() && point.equals(newPoints.get(0))) {
				// The last point is dropped when it equals the first kept point, so a closed input
				// is not closed twice.
				break;
			}

			// Optionally skip points too close to the last added location
			if (i == 0 || !removeClosePoints
					|| GeometryUtil.distance(prevX, prevY, point.getX(),
							point.getY()) >= padding) {
				// With removeClosePoints, a point closer than padding to the last added location
				// is skipped. In the example above, (25,0) is 5 away and is dropped.
				newPoints.add(point);

				prevX = point.getX();
				prevY = point.getY();
			}
			prevRemoved = crossesLine;
		}
		return newPoints.toArray(new Shape.Point[newPoints.size()]);
	}

	public static Shape.Point[] smoothPolyline(Shape.Point[] originalPoints, int padding) {
		return simplifyPolylineImpl(originalPoints, padding, false, true);
	}

	/**
	 * Inserts evenly spaced points into every segment of the polyline longer than maxLength, so
	 * that no segment of the result is longer than maxLength. The original points are kept.
	 */
	public static Shape.Point[] subdivide(Shape.Point[] points, int maxLength) {
		List<Shape.Point> result = new ArrayList<Shape.Point>();
		for (int i = 0; i < points.length; i++) {
			if (i > 0) {
				Shape.Point from = points[i - 1];
				Shape.Point to = points[i];
				int length = distance(from.getX(), from.getY(), to.getX(), to.getY());
				int parts = (length + maxLength - 1) / maxLength;
				for (int n = 1; n < parts; n++) {
					result.add(new Shape.Point(from.getX() + Math.round((to.getX() - from.getX()) * n / (float) parts),
							from.getY() + Math.round((to.getY() - from.getY()) * n / (float) parts)));
				}
			}
			result.add(points[i]);
		}
		return result.toArray(new Shape.Point[result.size()]);
	}

	/**
	 * Detects if going between angle 1 (ang1) and angle 2 (ang2) causes a
	 * 360-0 overlap (0 is North).
	 */
	public static boolean crossesNorth(double ang1, double ang2) {
		ang1 = GeometryUtil.normalizeDegrees(ang1);
		ang2 = GeometryUtil.normalizeDegrees(ang2);
		double distanceToNorth = (ang1 - ang2);
		// True when ang2 exceeds ang1 by less than 180, or ang1 exceeds ang2 by more than 180,
		// e.g. from 350 to 10.
		return ((distanceToNorth < 0) && (distanceToNorth > -180.0)
				|| ((distanceToNorth > 0) && (distanceToNorth > 180.0)));
	}

	public static boolean isBetween(int target, int num1, int num2,
			boolean includeEndings) {
		// Assumes num1 <= num2. For example, target 5 with range 5..10 is inside only when
		// includeEndings is true.
		return includeEndings ? (!(num1 > target || num2 < target)) : (!(num1 >= target || num2 <= target));
	}

}
