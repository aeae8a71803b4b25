package privabex.engine.client.domain.geometry;

/**
 * Lines in the coordinate form the shapes' intersection tests take ({@link Shape#fillCoordinates}).
 */
public class LineUtil {

	/**
	 * The path from (x0, y0) to (x1, y1) of an object of the given width and height, as the map's
	 * intersection test passes them: the segment its point (x, y) travels.
	 */
	public static int[][] createLine(int x0, int y0, int x1, int y1, int width, int height) {
		return new int[][] { { x0, y0 }, { x1, y1 } };
	}
}
