/*
 * Keeps a segment as two Position endpoints, gives its axis-aligned bounding box from their
 * rounded coordinates and prints it as text. A static helper, which needs no instance, outlines
 * the area a w×h box covers while its corner slides from one point to another. That outline has
 * two, four or six vertices, depending on the box size and the direction of travel.
 */
package privabex.engine.client.domain.geometry;

import privabex.engine.client.domain.map.Position;

public class Segment {
	private Position start, end;

	@Deprecated
	public Segment() {}

	/**
	 * Stores the given Position objects themselves, so later changes to them also move this
	 * segment.
	 */
	public Segment(Position start, Position end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * For a line segment (x1,y1) to (x2,y2), with a bounding rectangle of
	 * (w,h), creates a list of vertices for it. A maximum of 6 vertices is
	 * used.
	 */
	public static int[][] sweptRectangleVertices(int x1, int y1, int x2, int y2,
			int w, int h) {
		int[][] vertices;
		// A box no larger than one unit in either direction reduces to the two endpoints.
		if (w > 1 || h > 1) {
			if ((x1 == x2) && (y1 == y2)) {
				vertices = new int[4][];
				vertices[0] = new int[] {x1, y1};
				vertices[1] = new int[] {x1 + w, y1};
				vertices[2] = new int[] {x1 + w, y1 + h};
				vertices[3] = new int[] {x1, y1 + h};
			}
			else {
				// Orders the ends so that x1 <= x2, with y breaking ties, so only vertical,
				// horizontal, rising-y and falling-y layouts remain below.
				if ((x1 > x2) || ((x1 == x2) && (y1 > y2))) {
					// swap them to simplify things.
					int temp = x1;
					x1 = x2;
					x2 = temp;
					temp = y1;
					y1 = y2;
					y2 = temp;
				}
				if (x1 == x2) {
					vertices = new int[4][];
					vertices[0] = new int[] {x1, y1};
					vertices[1] = new int[] {x1 + w, y1};
					vertices[2] = new int[] {x2 + w, y2 + h};
					vertices[3] = new int[] {x2, y2 + h};
				}
				else if (y1 == y2) {
					vertices = new int[4][];
					vertices[0] = new int[] {x1, y1};
					vertices[1] = new int[] {x2 + w, y2};
					vertices[2] = new int[] {x2 + w, y2 + h};
					vertices[3] = new int[] {x1, y1 + h};
				}
				else if ((x1 < x2) && (y1 < y2)) {
					// Example: (0,0) to (10,5) with a 2x2 box gives
					// (0,0),(2,0),(12,5),(12,7),(10,7),(0,2), a hexagon traced around the swept
					// area.
					vertices = new int[6][];
					vertices[0] = new int[] {x1, y1};
					vertices[1] = new int[] {x1 + w, y1};
					vertices[2] = new int[] {x2 + w, y2};
					vertices[3] = new int[] {x2 + w, y2 + h};
					vertices[4] = new int[] {x2, y2 + h};
					vertices[5] = new int[] {x1, y1 + h};
				}
				else if ((x1 < x2) && (y1 > y2)) {
					// aka y2<y1
					vertices = new int[6][];
					// Here y falls as x grows, so the outline starts at the first box's lower-left
					// corner and joins the upper-left corners of both boxes.
					vertices[0] = new int[] {x1, y1 + h};
					vertices[1] = new int[] {x1, y1};
					vertices[2] = new int[] {x2, y2};
					vertices[3] = new int[] {x2 + w, y2};
					vertices[4] = new int[] {x2 + w, y2 + h};
					vertices[5] = new int[] {x1 + w, y1 + h};
				}
				else {
					throw new IllegalStateException("Unrecognizable shape for trajectory from "
							+ x1
							+ "/"
							+ y1
							+ " -> "
							+ x2
							+ "/"
							+ y2
							+ ", "
							+ w
							+ "x"
							+ h);
				}
			}
		}
		else {
			vertices = new int[2][];
			vertices[0] = new int[] {x1, y1};
			vertices[1] = new int[] {x2, y2};
		}
		return vertices;
	}

	/**
	 * Fill a bounding box for this segment.
	 */
	public void fillBounds(RectangleMutable box) {
		// Width and height are absolute differences, so either endpoint order gives the same box.
		// (5,9) to (2,3) gives origin 2,3 and size 3x6, and a level segment gets height 0.
		box.setBounds(
				Math.min(start.getRoundedX(), end.getRoundedX()),
				Math.min(start.getRoundedY(), end.getRoundedY()),
				Math.abs(start.getRoundedX() - end.getRoundedX()),
				Math.abs(start.getRoundedY() - end.getRoundedY()));
	}

	/**
	 * @return the start
	 */
	public Position getStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public Position getEnd() {
		return end;
	}

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		strb.append("Line ");
		strb.append(start.getRoundedX());
		strb.append("/");
		strb.append(start.getRoundedY());
		strb.append(" -> ");
		strb.append(end.getRoundedX());
		strb.append("/");
		strb.append(end.getRoundedY());
		return strb.toString();
	}
}
