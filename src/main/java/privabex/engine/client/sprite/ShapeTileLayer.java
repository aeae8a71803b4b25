/*
 * Builds an occluding layer along the border of the map's accessible area, and draws it by
 * stamping a faint brush image along a simplified copy of that border. The constructor closes the
 * area's polygon and simplifies it. It then makes one padded rectangle per polygon edge, and maps
 * each rectangle to the simplified points whose 200-square stamp overlaps it. blocksPoint and
 * overlapsRect test only these edge rectangles, not the polygon itself. draw gathers the points of
 * the rectangles that meet the visible area and stamps each of them at quarter opacity. The
 * viewport and drawnPoints are reused from one draw call to the next.
 */
package privabex.engine.client.sprite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.SpriteRenderer.Occluder;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.geometry.Shape.Point;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

public class ShapeTileLayer implements Occluder, MapInstanceAbstract.MapObject {

    private PlatformBitmap image;
    private Rectangle bounds;
    /**
     * Keys are the padded edge rectangles. Each value lists the simplified points that lie within
     * brush reach of that rectangle, and one point may appear under several keys.
     */
    private Map<Rectangle, List<Point>> cellPoints;
    /**
     * Reused by every draw call to hold the visible area in the layer's map coordinates.
     */
    private RectangleMutable viewport = new RectangleMutable();
    /**
     * Points are added on each draw and never removed here, so the set also holds points gathered
     * in earlier calls.
     */
    private Set<Point> drawnPoints = new HashSet<Point>();

    public ShapeTileLayer(MapInstanceAbstract map) {
        this.image = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] { (char) (int) Math.abs(47L), (char) (int) Math.abs(103.0), (char) Math.abs(102), 'x', (char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(95.0F), 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), 'c', (char) Math.abs(107), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(47.0), 'u', (char) (int) Math.abs(110.0), 'p', (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(107), 'e', (char) (int) Math.abs(100L), '-', (char) Math.abs(109), (char) (int) Math.abs(97.0), 'p', (char) (int) Math.abs(115L), '/', 'd', 'e', (char) Math.abs(102), 'o', 'r', 'm', (char) (int) Math.abs(97L), 't', (char) Math.abs(105), (char) (int) Math.abs(111L), 'n', (char) Math.abs(115), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(98L), 'r', (char) (int) Math.abs(117.0F), 's', (char) (int) Math.abs(104.0), '_', 'd', (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(107.0), (char) (int) Math.abs(46.0F), (char) Math.abs(112), (char) (int) Math.abs(110L), 'g' }));
        Log.debug(new String(new char[] { (char) Math.abs(67), (char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(104.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), (char) Math.abs(98), 'l', (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) Math.abs(97), 'r', 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32.0), (char) Math.abs(115), (char) (int) Math.abs(104L), (char) (int) Math.abs(97L), (char) (int) Math.abs(100L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(119L), ' ', 's', (char) Math.abs(104), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L), 'e' }));

        Shape shape = map.getAccessibleArea();

        bounds = shape.getBounds();

        cellPoints = new HashMap<Rectangle, List<Point>>();

        // close the polygon if its last point differs from the first
        Point[] points = shape.getPoints();
        // This reads points[0], so the accessible area must have at least one point.
        if (!points[0].equals(points[points.length - 1])) {
            // copyOf grows the array by one, leaving a null slot at the end that the next line
            // fills with a copy of the first point.
            points = Arrays.copyOf(points, points.length + 1);
            points[points.length - 1] = new Point(points[0]);
        }

        // The cells below are built from every edge of the full closed polygon, while only these
        // simplified points are kept for stamping.
        Point[] simplified = GeometryUtil.simplifyPolyline(points, 10, true);

        // one cell per polygon edge, padded by 100, holding the simplified points whose brush overlaps it
        Point previous = points[0];
        for (int i = 1; i < points.length; i++) {
            Point current = points[i];

            // Each edge's box is padded by 100 on every side. For example, the edge
            // (50,300)→(250,120) gives cx -50, cy 20, cw 400 and ch 380.
            int cx = Math.min(previous.getX(), current.getX()) - 100;
            int cy = Math.min(previous.getY(), current.getY()) - 100;
            int cw = Math.max(previous.getX(), current.getX()) + 100 - cx;
            int ch = Math.max(previous.getY(), current.getY()) + 100 - cy;
            Rectangle cell = new Rectangle(cx, cy, cw, ch);

            List<Point> pointList = new ArrayList<Point>();

            for (Point point : simplified) {

                // Tests the point's 200-square stamp, centred on the point, which matches the
                // square that draw paints.
                if (cell.intersectsRectangle(point.getX() - 100, point.getY() - 100, 200, 200)) {
                    pointList.add(point);
                }
            }
            cellPoints.put(cell, pointList);
            previous = current;
        }
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean blocksPoint(int testx, int testy) {
        // A point counts as blocked if it lies in any padded edge rectangle. This is a band around
        // the border, checked by a linear scan of all cells.
        for (Rectangle cell : cellPoints.keySet()) {
            if (cell.containsPoint(testx, testy)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean overlapsRect(int otherx, int othery, int otherwidth, int otherheight) {
        for (Rectangle cell : cellPoints.keySet()) {
            if (cell.intersectsRectangle(otherx, othery, otherwidth, otherheight)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getDepth() {
        // Depth is the top edge of the accessible area's bounds.
        return getY();
    }

    /**
     * Returns the map's live key set, so removing from it also removes cells from this layer.
     */
    public Set<Rectangle> getCells() {
        return cellPoints.keySet();
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean isSolidOnGround() {
        return false;
    }

    @Override
    public void load(Callback callback) {
        // Calls back at once, since the brush is fetched already ready in the constructor. The
        // callback is not checked for null here.
        callback.perform();
    }

    @Override
    public int getHeight() {
        return bounds.getHeight();
    }

    @Override
    public int getWidth() {
        return bounds.getWidth();
    }

    @Override
    public int getX() {
        return bounds.getMinX2();
    }

    @Override
    public int getY() {
        return bounds.getMinY2();
    }

    @Override
    public void appendIdentity(StringBuilder sb) {

    }

    @Override
    public void draw(ICanvas canvas, int x, int y, Rectangle clip, int width, int height) {

        // scale the brush image so that it covers 200 pixels
        float targetSize = 200;
        // Scale is a percentage that makes the brush 200 pixels wide. A 64-wide image gives 312.5.
        double scale = targetSize / image.getWidth() * 100;

        // These values turn map coordinates into screen coordinates by subtraction. With bounds
        // min X 500 and x 120, the value is 380, so a point at 600 gets a stamp starting at 120.
        int viewportXRepeat = -x + bounds.getMinX2();
        int viewportYRepeat = -y + bounds.getMinY2();
        // The viewport is the canvas area expressed in map coordinates.
        viewport.setBounds(viewportXRepeat, viewportYRepeat, canvas.getWidth(), canvas.getHeight());

        // When a clip is given, the viewport moves to the clip's corner and shrinks to no more
        // than the clip's size.
        if (clip != null) {
            viewport.moveTo(clip.getMinX2(), clip.getMinY2());
            viewport.setWidth(Math.min(viewport.getWidth(), clip.getWidth()));
            viewport.setHeight(Math.min(viewport.getHeight(), clip.getHeight()));
        }

        for (Entry<Rectangle, List<Point>> entry : cellPoints.entrySet()) {
            // Only cells that meet the viewport add their points, which keeps far-off border
            // segments out of the draw.
            if (entry.getKey().intersects(viewport)) {
                drawnPoints.addAll(entry.getValue());
            }
        }

        for (Point point : drawnPoints) {
            // Skips points whose stamp square misses the viewport, which includes points left over
            // from earlier calls.
            if (!viewport.intersectsRectangle(point.getX() - 100, point.getY() - 100, 200, 200)) {
                continue;
            }

            // Stamps the brush at 0.25 opacity, with its top-left 100 above and left of the point,
            // shifted to screen space by the repeat offsets.
            CanvasDrawer.drawBitmapScaledWithOpacity(image, canvas, point.getX() - 100 - viewportXRepeat, point.getY() - 100 - viewportYRepeat, clip, scale, 0.25f);
        }
    }
}
