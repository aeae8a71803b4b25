package privabex.engine.client.domain.geometry;

/**
 * Lines in the coordinate form the shapes' intersection tests take ({@link Shape#fillCoordinates}).
 */
public class LineUtil {

	/**
	 * The segment from (x0, y0) at elevation z0 to (x1, y1) at elevation z1, as two points where
	 * it is drawn: each y raised by its elevation, as everything on the map is.
	 */
	public static int[][] createLine(int x0, int y0, int z0, int x1, int y1, int z1) {
		return new int[][] { { x0, y0 - z0 }, { x1, y1 - z1 } };
	}
}
