/*
 * Converts between the engine's Shape points and clipper Paths, then runs clipper operations on
 * them. Offsetting, union, intersection and difference each build a fresh clipper, so no state is
 * shared between calls. Paths stay in long coordinates while inside clipper and are cut back to
 * int Points by toPoints.
 */
package privabex.engine.client.util;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.geometry.OrthogonalPolygon;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.geometry.Shape.Point;
import privabex.engine.client.util.clipper.Clipper;
import privabex.engine.client.util.clipper.ClipperOffset;
import privabex.engine.client.util.clipper.DefaultClipper;
import privabex.engine.client.util.clipper.Clipper.ClipType;
import privabex.engine.client.util.clipper.Clipper.EndType;
import privabex.engine.client.util.clipper.Clipper.JoinType;
import privabex.engine.client.util.clipper.Clipper.PolyFillType;
import privabex.engine.client.util.clipper.Clipper.PolyType;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.util.clipper.Point.LongPoint;

/**
 * Helpers for converting shapes to clipper paths and combining them.
 */
public class PolygonOps {
	
	public static Paths offsetPaths(Paths srcpaths, int offset, boolean quadrate){
		
		ClipperOffset co = new ClipperOffset(2.0, 0.25);
		
		// With quadrate set, the paths are offset as closed polygons; otherwise they are offset as
		// open lines with squared ends.
		EndType squareType = quadrate? EndType.CLOSED_POLYGON : EndType.OPEN_SQUARE;
		co.addPaths(srcpaths,JoinType.SQUARE, squareType);
		
		
		
		Paths solution = new Paths();
		// After clear, only the paths added on the next line take part in execute.
		co.clear();
		co.addPaths(srcpaths, JoinType.SQUARE, squareType);
		co.execute(solution, offset);

		return solution;
	}
	
	/**
	 * Every shape is added as a closed CLIP path and unioned with POSITIVE fill, then simplified.
	 * If several polygons remain, the one with the largest bounding box is kept. Each other
	 * polygon's bounds must be contained in it, or the method throws. The result is returned as a
	 * closed point array.
	 */
	public static Point[] unionShapes(List<Shape> shapes){
		DefaultClipper clipper = new DefaultClipper();
		for (Shape i : shapes) {
			Path path = shapeToPath(i);
			clipper.addPath(path, PolyType.CLIP, true);
		}
		// final result goes into solution.
		Paths solution = new Paths();
		// Union all the source polygons added above
		if (!clipper.execute(ClipType.UNION, solution, PolyFillType.POSITIVE, PolyFillType.POSITIVE))
			throw new IllegalStateException();
		ArrayList<Path> polys = DefaultClipper.simplifyPolygons(solution);
		
		// several polygons: keep the largest, the others must lie inside it
		if (polys.size() > 1){
			Path largestPoly=null;OrthogonalPolygon largestBoundsRef=null;
			for (Path poly : polys){
				OrthogonalPolygon polyBounds = new OrthogonalPolygon(toPoints(poly,true));
				// Compares bounding-box width times height, not true area. For example, an L shape
				// inside a 10 by 10 box counts as 100.
				if (largestPoly==null || polyBounds.getBounds().getWidth()*polyBounds.getBounds().getHeight() > largestBoundsRef.getBounds().getWidth()*largestBoundsRef.getBounds().getHeight()){
					largestPoly = poly;
					largestBoundsRef = polyBounds;
				}
			}
			for (Path poly : polys){
				if (!poly.equals(largestPoly)){
					OrthogonalPolygon polyBounds = new OrthogonalPolygon(toPoints(poly,true));
					// Containment is checked with containsShape on the other polygon's bounds
					// rectangle.
					if (!largestBoundsRef.containsShape(polyBounds.getBounds())) throw new IllegalStateException("Combined shapes do not overlap");
				}
			}
			polys.clear();
			polys.add(largestPoly);
		}
		// A result with zero polygons fails here.
		if (polys.size() != 1) throw new IllegalStateException();
		
		return toPoints(polys.get(0),true);
	}
	
	/**
	 * Both operand sets are closed and use NON_ZERO fill. The boolean result of execute is not
	 * checked. cleanPolygons with distance 5 then removes vertices that lie too close together.
	 */
	private static Paths clipPaths(ClipType type, Paths p1, Paths p2){
		// create the clipper
		Clipper clipper = new DefaultClipper();
		
		clipper.addPaths(p1, PolyType.SUBJECT, true);
		clipper.addPaths(p2, PolyType.CLIP, true);
		
		PolyFillType polyStyle = PolyFillType.NON_ZERO;
		
		Paths result = new Paths();
		clipper.execute(type, result, polyStyle, polyStyle);
		result.cleanPolygons(5);
		
		return result;
	}

	/**
	 * Copies the coordinates in order, without adding or removing a closing point.
	 */
	public static Path toPath(Point[] main) {
		Path path = new Path();
		for (Shape.Point point : main){
			path.add(new LongPoint(point.getX(),point.getY()));
		}
		return path;
	}
	/**
	 * Builds four corners without repeating the first. For example, 0,0,10,5 gives (0,0), (10,0),
	 * (10,5), (0,5).
	 */
	public static Path rectanglePath(int x, int y, int width, int height) {
		Path path = new Path();
            path.add(new LongPoint(x, y));
            path.add(new LongPoint(x+width, y));
            path.add(new LongPoint(x+width, y+height));
            path.add(new LongPoint(x, y+height));
        return path;
	}
	public static Path shapeToPath(Shape i) {
		return toPath(i.getPoints());
	}
	/**
	 * When forcePolygonClose is set and the last point differs from the first, the first point is
	 * appended. For example, a four-point rectangle becomes five points that end at the start.
	 * Long coordinates are cast to int.
	 */
	public static Point[] toPoints(Path path, boolean forcePolygonClose){
		// An empty path fails on get(0) here when closure is forced.
		boolean xclosed = !forcePolygonClose || path.get(0).equals(path.get(path.size()-1));
		Point[] polygonPoints = new Point[path.size()+(xclosed?0:1)];
		for (int i=0; i<path.size(); i++){
			polygonPoints[i] = new Point((int)path.get(i).getX(),(int)path.get(i).getY());
		}
		if (!xclosed) polygonPoints[polygonPoints.length-1] = new Point(polygonPoints[0].getX(),polygonPoints[0].getY());
		return polygonPoints;
	}
	
	/**
	 * Keeps the parts of paths that paths2 also covers.
	 */
	public static Paths intersection(Paths paths, Paths paths2) {
		return clipPaths(ClipType.INTERSECTION, paths, paths2);
	}

	/**
	 * Keeps the parts of paths that paths2 does not cover.
	 */
	public static Paths subtractPaths(Paths paths, Paths paths2) {
		return clipPaths(ClipType.DIFFERENCE, paths, paths2);
	}
}
