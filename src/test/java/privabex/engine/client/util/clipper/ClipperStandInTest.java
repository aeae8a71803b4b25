package privabex.engine.client.util.clipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ClipperStandInTest {

    private static Path rect(long x, long y, long w, long h) {
        Path path = new Path();
        path.add(new Point.LongPoint(x, y));
        path.add(new Point.LongPoint(x + w, y));
        path.add(new Point.LongPoint(x + w, y + h));
        path.add(new Point.LongPoint(x, y + h));
        return path;
    }

    private static Set<Point.LongPoint> points(long... xy) {
        Set<Point.LongPoint> set = new HashSet<>();
        for (int i = 0; i < xy.length; i += 2) {
            set.add(new Point.LongPoint(xy[i], xy[i + 1]));
        }
        return set;
    }

    private static double area(Path path) {
        double sum = 0;
        for (int i = 0; i < path.size(); i++) {
            Point.LongPoint a = path.get(i);
            Point.LongPoint b = path.get((i + 1) % path.size());
            sum += a.getX() * b.getY() - b.getX() * a.getY();
        }
        return sum / 2;
    }

    private static Paths clip(Clipper.ClipType type, Path subject, Path clip) {
        DefaultClipper clipper = new DefaultClipper();
        clipper.addPath(subject, Clipper.PolyType.SUBJECT, true);
        clipper.addPath(clip, Clipper.PolyType.CLIP, true);
        Paths solution = new Paths();
        assertTrue(clipper.execute(type, solution));
        return solution;
    }

    @Test
    public void intersectionOfOverlappingSquares() {
        Paths result = clip(Clipper.ClipType.INTERSECTION, rect(0, 0, 10, 10), rect(5, 5, 10, 10));
        assertEquals(1, result.size());
        assertEquals(points(5, 5, 10, 5, 10, 10, 5, 10), new HashSet<>(result.get(0)));
    }

    @Test
    public void differenceLeavesAnLShape() {
        Paths result = clip(Clipper.ClipType.DIFFERENCE, rect(0, 0, 10, 10), rect(5, 5, 10, 10));
        assertEquals(1, result.size());
        assertEquals(75.0, Math.abs(area(result.get(0))), 0.0);
        assertEquals(6, result.get(0).size());
    }

    @Test
    public void differenceInsideGivesOuterAndHole() {
        Paths result = clip(Clipper.ClipType.DIFFERENCE, rect(0, 0, 30, 30), rect(10, 10, 10, 10));
        assertEquals(2, result.size());
        assertEquals(900.0, area(result.get(0)), 0.0);
        assertEquals(-100.0, area(result.get(1)), 0.0);
    }

    @Test
    public void unionWithPositiveFill() {
        DefaultClipper clipper = new DefaultClipper();
        clipper.addPath(rect(0, 0, 10, 10), Clipper.PolyType.CLIP, true);
        clipper.addPath(rect(5, 5, 10, 10), Clipper.PolyType.CLIP, true);
        Paths solution = new Paths();
        assertTrue(clipper.execute(Clipper.ClipType.UNION, solution, Clipper.PolyFillType.POSITIVE, Clipper.PolyFillType.POSITIVE));
        assertEquals(1, solution.size());
        assertEquals(175.0, area(solution.get(0)), 0.0);
    }

    @Test
    public void simplifyMergesAdjacentSquares() {
        Paths cells = new Paths();
        cells.add(rect(0, 0, 10, 10));
        cells.add(rect(10, 0, 10, 10));
        cells.add(rect(100, 100, 5, 5));
        Paths result = DefaultClipper.simplifyPolygons(cells);
        assertEquals(2, result.size());
        Set<Set<Point.LongPoint>> outlines = new HashSet<>();
        for (Path path : result) {
            outlines.add(new HashSet<>(path));
        }
        assertEquals(new HashSet<>(Arrays.asList(points(0, 0, 20, 0, 20, 10, 0, 10), points(100, 100, 105, 100, 105, 105, 100, 105))),
                outlines);
    }

    @Test
    public void offsetCutsCornersSquare() {
        Paths square = new Paths();
        square.add(rect(0, 0, 10, 10));
        ClipperOffset offset = new ClipperOffset(2.0, 0.25);
        offset.addPaths(square, Clipper.JoinType.SQUARE, Clipper.EndType.CLOSED_POLYGON);
        Paths result = new Paths();
        offset.execute(result, 5);
        assertEquals(1, result.size());
        assertEquals(8, result.get(0).size());
        LongRect bounds = result.getBounds();
        assertEquals(-5, bounds.left);
        assertEquals(-5, bounds.top);
        assertEquals(15, bounds.right);
        assertEquals(15, bounds.bottom);
    }

    @Test
    public void offsetOfOpenLineHasSquareEnds() {
        Path line = new Path();
        line.add(new Point.LongPoint(0, 0));
        line.add(new Point.LongPoint(100, 0));
        Paths lines = new Paths();
        lines.add(line);
        ClipperOffset offset = new ClipperOffset(2.0, 0.25);
        offset.addPaths(lines, Clipper.JoinType.SQUARE, Clipper.EndType.OPEN_SQUARE);
        Paths result = new Paths();
        offset.execute(result, 10);
        assertEquals(1, result.size());
        assertEquals(points(-10, -10, 110, -10, 110, 10, -10, 10), new HashSet<>(result.get(0)));
    }

    @Test
    public void pointInPolygon() {
        Path square = rect(0, 0, 10, 10);
        assertEquals(1, square.isPointInPolygon(new Point.LongPoint(5, 5)));
        assertEquals(0, square.isPointInPolygon(new Point.LongPoint(50, 5)));
        assertEquals(-1, square.isPointInPolygon(new Point.LongPoint(10, 5)));
    }

    @Test
    public void boundsSpanAllPaths() {
        Paths paths = new Paths();
        paths.add(rect(3, 4, 10, 20));
        paths.add(rect(-1, 7, 2, 2));
        LongRect bounds = paths.getBounds();
        assertEquals(-1, bounds.left);
        assertEquals(4, bounds.top);
        assertEquals(13, bounds.right);
        assertEquals(24, bounds.bottom);
    }

    @Test
    public void cleanDropsNearCollinearVerticesAndSlivers() {
        Path square = rect(0, 0, 100, 100);
        square.add(1, new Point.LongPoint(50, 2));
        Paths paths = new Paths();
        paths.add(square);
        paths.add(rect(0, 0, 3, 3));
        paths.cleanPolygons(5);
        assertEquals(1, paths.size());
        assertEquals(points(0, 0, 100, 0, 100, 100, 0, 100), new HashSet<>(paths.get(0)));
    }
}
