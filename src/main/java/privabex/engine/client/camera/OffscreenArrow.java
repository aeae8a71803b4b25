/*
 * Shows one shared 244-pixel square overlay with a center sprite and a marker that follows a
 * target point, kept within 50 pixels of the square's center. setOffset centers the square on a
 * screen point. setTarget turns screen coordinates into local ones, clamps them onto that circle
 * and can report how far the raw point lay past a 35-pixel inset of the bounds. computeAngle feeds
 * cardinal snapping, the choice of edge arrow and the angular weights that callers read. State
 * changes only set the dirty flag, and draw rebuilds the off-screen buffer lazily before copying
 * it out.
 */
package privabex.engine.client.camera;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

/**
 * Acts as a Drawable whose position comes from getX and getY, which add the core loader's viewport
 * origin to the stored offset, and whose depth is derived from that position.
 */
public class OffscreenArrow implements Drawable {

	/**
	 * Created eagerly when the class loads, so the constructor's MapScreen check runs only once;
	 * if the screen is not finished then, the sprites and buffer stay null for this instance's
	 * whole life.
	 */
	private static final OffscreenArrow instance = new OffscreenArrow();

	/**
	 * Recomputed only by updateAlignment and read by redraw to decide whether the ring and an edge
	 * arrow are drawn.
	 */
	private boolean showEdgeArrows;
	/**
	 * When true, computeAngle rounds angles within 15 degrees of a cardinal direction onto it,
	 * which lets the exact-equality arrow checks in redraw match.
	 */
	private boolean snapAngles;
	/**
	 * Stored and reported by setActive and isActive; nothing else in this class reads it.
	 */
	private boolean active;
	private Integer targetId;

	/**
	 * Top-left corner of the square in screen coordinates, set by setOffset; setTarget and
	 * getBoundsRect build on it.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Target in coordinates local to the square; after setTarget it lies at most about 50 pixels
	 * from the center (122, 122).
	 */
	private int targetX;
	private int targetY;

	/**
	 * Reused output point for setPointOnCircle, so setTarget allocates nothing per call.
	 */
	private Position outPosition = new Position(0, 0);
	/**
	 * Shared instance returned by getBoundsRect, so every caller gets the same object and each
	 * call overwrites it.
	 */
	private RectangleMutable boundsRect = new RectangleMutable();
	/**
	 * Scratch rectangle for the inset bounds used in setTarget's overflow check.
	 */
	private RectangleMutable clampRect = new RectangleMutable();

	private PlatformBitmap markerSprite;
	private PlatformBitmap centerSprite;
	private PlatformBitmap centerRing;
	private PlatformBitmap topArrow;
	private PlatformBitmap bottomArrow;
	private PlatformBitmap rightArrow;
	private PlatformBitmap leftArrow;

	/**
	 * Off-screen canvas holding the composed image; it stays null when the constructor skipped
	 * loading, and draw then does nothing.
	 */
	private ICanvas buffer;
	/**
	 * Set by any change that affects the image and cleared only at the end of redraw.
	 */
	private boolean dirty;

	private OffscreenArrow() {
		new RectangleMutable();
		// Resources are loaded only if the map screen reports it is finished; otherwise every
		// sprite field and the buffer remain null.
		if (MapScreen.getInstance().isFinished()) {
			// Marker sprite, drawn centered on the target point in redraw.
			markerSprite = MapScreen.getGameEngine().getImageManager()
					.getReady(new String(new char[]{(char) (int) Math.abs(47L), 'g', 'f', (char) (int) Math.abs(120.0),
					(char) (int) Math.abs(47.0), (char) (int) Math.abs(103L), (char) Math.abs(102),
					(char) Math.abs(120), '_', (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(107.0), (char) Math.abs(101),
					(char) (int) Math.abs(100L), (char) (int) Math.abs(47L), 'u', (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107.0),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(45L),
					(char) Math.abs(117), 'i', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(105.0),
					(char) Math.abs(110), (char) Math.abs(116), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114.0), (char) Math.abs(102), 'a', (char) Math.abs(99),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(47.0F), 'd', 'a', (char) (int) Math.abs(115.0),
					'h', 'b', 'o', (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), 'd', '/', 'j',
					(char) Math.abs(111), (char) (int) Math.abs(121L), (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(97L), 'd', (char) (int) Math.abs(45L), 'c', 'e', 'n', (char) Math.abs(116),
					'e', (char) (int) Math.abs(114L), (char) Math.abs(46), 'p', (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(103.0)}));

			// Center sprite, always drawn at the middle of the buffer.
			centerSprite = MapScreen.getGameEngine().getImageManager()
					.getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), 'f',
					(char) Math.abs(120), (char) (int) Math.abs(47L), (char) (int) Math.abs(103.0),
					(char) Math.abs(102), (char) Math.abs(120), (char) (int) Math.abs(95.0F),
					(char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100.0), '/',
					'u', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F), 'c',
					(char) (int) Math.abs(107.0), (char) Math.abs(101), (char) (int) Math.abs(100L), '-', 'u',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(47.0F), 'i', 'n', 't', (char) Math.abs(101), 'r',
					'f', 'a', (char) (int) Math.abs(99.0), (char) Math.abs(101), '/', 'd', 'a',
					(char) (int) Math.abs(115L), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(98L),
					(char) (int) Math.abs(111.0), (char) Math.abs(97), (char) (int) Math.abs(114.0F), 'd',
					(char) (int) Math.abs(47L), (char) (int) Math.abs(106.0), (char) Math.abs(111),
					(char) (int) Math.abs(121.0F), (char) (int) Math.abs(112.0), 'a', 'd', (char) (int) Math.abs(45L),
					(char) (int) Math.abs(111.0F), 'u', (char) Math.abs(116), (char) (int) Math.abs(101L), 'r',
					(char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110L), 'g'}));

			// Ring sprite, drawn at the center only while edge arrows are shown.
			centerRing = MapScreen.getGameEngine().getImageManager()
					.getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F), (char) Math.abs(102),
					(char) (int) Math.abs(120.0), '/', 'g', 'f', (char) Math.abs(120), (char) (int) Math.abs(95L),
					(char) (int) Math.abs(117.0), (char) Math.abs(110), (char) (int) Math.abs(112L),
					(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(107.0), 'e',
					(char) (int) Math.abs(100.0), (char) (int) Math.abs(47L), (char) (int) Math.abs(117L), 'n', 'p',
					(char) Math.abs(97), (char) Math.abs(99), 'k', 'e', (char) (int) Math.abs(100L),
					(char) (int) Math.abs(45.0), (char) (int) Math.abs(117.0), (char) Math.abs(105),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(105.0F), 'n', 't',
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), 'f', 'a', (char) Math.abs(99), 'e',
					(char) (int) Math.abs(47.0), 'd', (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F), 'h',
					'b', (char) Math.abs(111), (char) Math.abs(97), (char) (int) Math.abs(114.0), 'd', '/',
					(char) (int) Math.abs(106.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(121.0), 'p',
					(char) Math.abs(97), 'd', (char) Math.abs(45), (char) (int) Math.abs(108.0),
					(char) (int) Math.abs(111L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L),
					(char) Math.abs(114), (char) (int) Math.abs(105.0F), 'n', 'g', (char) (int) Math.abs(46.0F),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0), (char) Math.abs(103)}));

			// Arrow drawn flush with the top edge when the computed angle is exactly 270.
			topArrow = MapScreen.getGameEngine().getImageManager()
					.getReady(new String(new char[]{'/', 'g', (char) Math.abs(102), (char) (int) Math.abs(120.0F),
					(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(120.0F), (char) Math.abs(95), 'u', 'n', (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(97L), 'c', (char) (int) Math.abs(107.0F), 'e', 'd', (char) Math.abs(47), 'u',
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), (char) Math.abs(101),
					(char) (int) Math.abs(100.0), (char) Math.abs(45), 'u', (char) Math.abs(105),
					(char) (int) Math.abs(47L), 'i', (char) Math.abs(110), (char) (int) Math.abs(116.0),
					(char) Math.abs(101), 'r', (char) Math.abs(102), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(99.0), 'e', '/', (char) (int) Math.abs(100.0F), 'a',
					(char) (int) Math.abs(115L), (char) Math.abs(104), 'b', (char) Math.abs(111),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), 'd', (char) (int) Math.abs(47.0F),
					(char) (int) Math.abs(106.0), (char) (int) Math.abs(111.0), 'y', (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(45.0F), 'l',
					(char) (int) Math.abs(111.0F), (char) Math.abs(99), 'k', (char) Math.abs(114),
					(char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103),
					(char) (int) Math.abs(45L), 'a', 'r', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(119.0), '-', (char) (int) Math.abs(117L), 'p', (char) (int) Math.abs(46.0),
					(char) Math.abs(112), 'n', (char) Math.abs(103)}));

			// Arrow drawn flush with the left edge when the computed angle is exactly 180.
			leftArrow = MapScreen.getGameEngine().getImageManager()
					.getReady(new String(new char[]{(char) Math.abs(47), 'g', 'f', (char) (int) Math.abs(120.0F),
					(char) (int) Math.abs(47.0), (char) Math.abs(103), (char) Math.abs(102), 'x', (char) Math.abs(95),
					(char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(107L), (char) Math.abs(101), (char) (int) Math.abs(100.0),
					(char) (int) Math.abs(47.0), (char) (int) Math.abs(117L), 'n', 'p', (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(99L), (char) Math.abs(107), (char) (int) Math.abs(101.0), 'd',
					(char) (int) Math.abs(45.0), 'u', (char) Math.abs(105), (char) (int) Math.abs(47.0F),
					(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
					(char) Math.abs(114), (char) (int) Math.abs(102.0), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(99L), (char) Math.abs(101), '/', (char) Math.abs(100), 'a',
					(char) Math.abs(115), 'h', 'b', 'o', (char) Math.abs(97), (char) (int) Math.abs(114.0F),
					(char) Math.abs(100), '/', (char) (int) Math.abs(106.0), (char) Math.abs(111),
					(char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0F), (char) Math.abs(97),
					(char) Math.abs(100), (char) (int) Math.abs(45.0), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(111L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L),
					(char) (int) Math.abs(114.0F), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(45.0), (char) Math.abs(97), 'r', 'r', (char) (int) Math.abs(111L),
					(char) Math.abs(119), (char) Math.abs(45), 'l', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(102.0F), (char) Math.abs(116), (char) (int) Math.abs(46.0F),
					(char) (int) Math.abs(112L), 'n', 'g'}));

			// Arrow drawn flush with the right edge when the computed angle is exactly 0.
			rightArrow = MapScreen.getGameEngine().getImageManager()
					.getReady(new String(new char[]{(char) Math.abs(47), (char) Math.abs(103), (char) (int) Math.abs(102L),
					(char) Math.abs(120), '/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(120.0F), (char) (int) Math.abs(95L), (char) Math.abs(117),
					(char) (int) Math.abs(110.0F), 'p', (char) Math.abs(97), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(112.0), 'a', (char) Math.abs(99), 'k', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(100L), (char) (int) Math.abs(45.0F), (char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(47.0), 'i', (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(101L), (char) Math.abs(114),
					(char) (int) Math.abs(102L), 'a', 'c', (char) (int) Math.abs(101.0F), '/',
					(char) (int) Math.abs(100.0), 'a', (char) Math.abs(115), 'h', 'b', (char) (int) Math.abs(111.0),
					'a', (char) Math.abs(114), (char) (int) Math.abs(100.0F), '/', 'j', (char) (int) Math.abs(111L),
					'y', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), (char) Math.abs(100),
					(char) (int) Math.abs(45.0F), (char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(107L), (char) (int) Math.abs(114L), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) Math.abs(45),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), 'r', 'o', 'w', (char) (int) Math.abs(45L),
					(char) (int) Math.abs(114L), (char) Math.abs(105), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(104L), 't', '.', (char) (int) Math.abs(112.0), 'n',
					(char) (int) Math.abs(103L)}));

			// Arrow drawn flush with the bottom edge when the computed angle is exactly 90.
			bottomArrow = MapScreen.getGameEngine().getImageManager()
					.getReady(new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47L),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), 'x', '_', 'u', (char) Math.abs(110),
					(char) (int) Math.abs(112L), 'a', 'c', (char) (int) Math.abs(107.0), (char) Math.abs(101),
					(char) Math.abs(100), (char) Math.abs(47), (char) (int) Math.abs(117.0F), 'n',
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107L),
					(char) (int) Math.abs(101L), 'd', '-', 'u', (char) (int) Math.abs(105L), (char) (int) Math.abs(47L),
					(char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(102L),
					(char) Math.abs(97), 'c', 'e', (char) (int) Math.abs(47L), (char) (int) Math.abs(100.0), 'a',
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F), 'b', (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(100L),
					(char) (int) Math.abs(47L), (char) (int) Math.abs(106L), (char) Math.abs(111),
					(char) (int) Math.abs(121L), (char) (int) Math.abs(112.0), 'a', 'd', (char) Math.abs(45), 'l', 'o',
					(char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), (char) (int) Math.abs(114.0), 'i', 'n',
					'g', (char) Math.abs(45), 'a', 'r', 'r', (char) (int) Math.abs(111.0F), (char) Math.abs(119), '-',
					(char) (int) Math.abs(100.0F), (char) (int) Math.abs(111L), (char) Math.abs(119),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0)}));

			// The buffer matches the drawable's fixed 244 by 244 size, and dirty is set so the
			// first draw composes it.
			buffer = CanvasDrawer.createCanvasWithFlags(getWidth(), getHeight(), true, true);
			dirty = true;
		}
	}

	/**
	 * Computes the angle from the buffer center to the target.
	 * 
	 * @param tolerance distance from the center within which no angle is given
	 * @return angle in degrees, or -1 when the target lies within tolerance of the center
	 */
	private double computeAngle(int tolerance) {
		// no angle when the target is (nearly) centered
		if (Math.abs(targetX - (getWidth() / 2)) < tolerance && Math.abs(targetY - (getHeight() / 2)) < tolerance) {
			// The test is strict, so a tolerance of 0 never returns -1; with getAngle's 10, a
			// target at (130, 115) is 8 and 7 pixels off center on each axis and yields -1.
			return -1;
		}
		// redraw reads the result with 0 as right, 90 as bottom, 180 as left and 270 as top,
		// matching screen coordinates where y grows downward.
		double angle = GeometryUtil.angleDegrees(targetX, targetY, getWidth() / 2, getHeight() / 2);

		// snap to nearest cardinal direction, if true
		if (snapAngles) {
			// Each snap window is 30 degrees wide with open bounds, so 80 becomes 90 while 60, 15
			// and 345 stay unchanged.
			if (angle > 345 || angle < 15) {
				angle = 0;
			} else if (angle > 75 && angle < 105) {
				angle = 90;
			} else if (angle > 165 && angle < 195) {
				angle = 180;
			} else if (angle > 255 && angle < 285) {
				angle = 270;
			}
		}

		return angle;
	}

	public static OffscreenArrow getInstance() {
		return instance;
	}

	/**
	 * Called to compute the intensity of this arrow.
	 * 
	 * @param orientation to measure against
	 * @param linear whether to use the distance from the center rather than the angle
	 * @param maxDistance angular distance at or beyond which the intensity is 0
	 * @return intensity value of this arrow
	 */
	private float computeIntensity(Orientation orientation, boolean linear, int maxDistance) {
		// The orientation's degree value is compared against getAngle, which uses tolerance 10, so
		// a nearly centered target gives intensity 0.
		int degrees = orientation.getDegrees();
		double angle = getAngle();

		// angle is invalid (centered)
		if (angle < 0) {
			return 0;
		}

		// angular distance between the orientation and the target angle
		double angleDistance = GeometryUtil.angularDistance(degrees, angle);
		// Example: with maxDistance 90, a target 90 or more degrees away from the orientation
		// scores 0 in both modes.
		if (angleDistance >= maxDistance) {
			return 0;
		}
		// Integer distance from the center; after setTarget it is at most about 50, so the linear
		// mode stays near the range 0 to 1.
		int proximityDistance = Math.abs(GeometryUtil.distance(targetX, targetY, getWidth() / 2, getHeight() / 2));

		// allow control of distance distribution function
		float intensity;
		// Linear mode ignores angular closeness past the cutoff above; a target 25 pixels out
		// gives 0.5.
		if (linear) {
			// linear in the distance from the center
			intensity = proximityDistance / 50.0f;
		} else {
			// sinusoidal distribution
			intensity = (float) Math.sin(Math.toRadians(maxDistance - angleDistance));
		}

		// Sinusoidal example with maxDistance 90: 0 degrees apart gives sin(90) = 1, and 30 apart
		// gives sin(60), about 0.87.
		return intensity;
	}

	/**
	 * Rebuilds the display buffer.
	 */
	private void redraw() {
		// clear display buffer
		CanvasDrawer.clearCanvas(buffer);

		// draw center
		buffer.drawImage(centerSprite, (buffer.getWidth() / 2) - centerSprite.getWidth() / 2,
				(buffer.getHeight() / 2) - centerSprite.getHeight() / 2);

		// draw the ring and edge arrows when enabled
		if (showEdgeArrows) {
			// The ring is drawn under the marker because the marker is drawn last.
			buffer.drawImage(centerRing, getWidth() / 2 - (centerRing.getWidth() / 2), getHeight()
					/ 2 - (centerRing.getHeight() / 2));

			// Tolerance 0 always yields a real angle, and the equality tests below match only
			// exact cardinal values, so at most one arrow is drawn.
			double angle = computeAngle(0);

			// draw direction arrow(s)
			if (angle == 270) {
				// Centered horizontally and touching the top edge.
				buffer.drawImage(topArrow, (getWidth() / 2) - (topArrow.getWidth() / 2), 0);
			} else if (angle == 90) {
				// Centered horizontally with its bottom resting on the bottom edge.
				buffer.drawImage(bottomArrow, (getWidth() / 2) - (bottomArrow.getWidth() / 2), getHeight()
						- bottomArrow.getHeight());
			} else if (angle == 0) {
				// Centered vertically with its right side on the right edge.
				buffer.drawImage(rightArrow, getWidth() - rightArrow.getWidth(), (getHeight() / 2)
						- (rightArrow.getHeight() / 2));
			} else if (angle == 180) {
				// Centered vertically and touching the left edge.
				buffer.drawImage(leftArrow, 0, (getHeight() / 2) - (leftArrow.getHeight() / 2));
			}

		}

		// draw the marker at the target
		buffer.drawImage(markerSprite, targetX - (markerSprite.getWidth() / 2), targetY
				- (markerSprite.getHeight() / 2));

		// Cleared only after the composition is complete, so draw skips the rebuild until the next
		// state change.
		dirty = false;
	}

	/**
	 * Passes the square's screen-space center; setTarget subtracts the offset, giving local (122,
	 * 122) and distance 0, and null skips the overflow report.
	 */
	public void resetToCenter() {
		setTarget(offsetX + getWidth() / 2, offsetY + getHeight() / 2, null);
	}

	/**
	 * Returns the intensity of this arrow.
	 * 
	 * @param orientation to measure against
	 * @return intensity value of this arrow
	 */
	public float getAngularWeight(Orientation orientation) {
		// Sinusoidal weight with a 90-degree cutoff: 1 when the orientation points straight at the
		// target, falling to 0 at 90 degrees away.
		return computeIntensity(orientation, false, 90);
	}

	/**
	 * The buffer is copied to the given x and y, not to getX and getY, so the caller chooses the
	 * placement.
	 */
	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle viewport, int renderFlags, int renderPass) {
		// ensure buffer is initialized
		if (buffer == null) {
			// No resources were loaded, so there is nothing to draw.
			return;
		}

		// check if buffer needs rebuilt
		if (dirty) {
			// Rebuilding happens here, at most once per frame, no matter how many setters ran
			// since the last draw.
			redraw();
		}

		// draw buffer onto canvas
		CanvasDrawer.drawCanvasAt(buffer, canvas, x, y, viewport);
	}

	/**
	 * Screen-space box of the square; the returned object is reused, so copy it before the next
	 * call if it must be kept.
	 */
	public Rectangle getBoundsRect() {
		boundsRect.setBounds(offsetX, offsetY, getWidth(), getHeight());
		return boundsRect;
	}

	@Override
	public boolean isLoading() {
		// Everything is loaded in the constructor, so the drawable never reports a pending load.
		return false;
	}

	@Override
	public int getX() {
		// Screen position plus the viewport origin gives a world-space x; getY does the same for
		// y.
		return PrivabexEngineCoreLoader.getInstance().getViewportX() + offsetX;
	}

	@Override
	public int getY() {
		return PrivabexEngineCoreLoader.getInstance().getViewportY() + offsetY;
	}

	@Override
	public int getWidth() {
		// Fixed size; every center calculation in this class uses half of it, 122.
		return 244;
	}

	@Override
	public int getHeight() {
		// The square shape makes width and height interchangeable throughout.
		return getWidth();
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/**
	 * Returns the angle from the center to the target.
	 * 
	 * @return angle
	 */
	public double getAngle() {
		// A tolerance of 10 makes a nearly centered target report -1 rather than an unstable
		// angle.
		return computeAngle(10);
	}

	/**
	 * Returns the distance of the target from the center divided by 50, or 0
	 * when the orientation is maxDistance degrees or more away from the angle.
	 * 
	 * @param orientation to measure against
	 * @param maxDistance angular distance at or beyond which the value is 0
	 * @return proximity for linear interpolation
	 */
	public float getProximity(Orientation orientation, int maxDistance) {
		// Linear mode: distance divided by 50 inside the angular cutoff, and 0 outside it.
		return computeIntensity(orientation, true, maxDistance);
	}

	/**
	 * Returns early when the state is unchanged, so a repeated call with a new targetId keeps the
	 * old id.
	 */
	public void setActive(boolean active, Integer targetId) {
		// check if changed
		if (this.active == active) {
			return;
		}

		// set active state
		this.active = active;
		this.targetId = targetId;
		// A state change also recenters the target locally without going through setTarget's
		// clamping.
		targetX = getWidth() / 2;
		targetY = getHeight() / 2;

		// queue buffer redraw
		if (active) {
			// Only activation queues a rebuild; deactivation leaves the buffer as it was.
			dirty = true;
		}

		// Writes a debug line with the new active state appended.
		Log.debug(new String(new char[]{(char) (int) Math.abs(74.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(121),
				(char) Math.abs(112), 'a', 'd', (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(99.0F),
				(char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(118), 'e', (char) Math.abs(32),
				(char) (int) Math.abs(61L), (char) Math.abs(32)}) + active);
	}

	/**
	 * The id given at the last actual state change, possibly null.
	 */
	public Integer getTargetId() {
		return targetId;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Meant to be called whenever vehicle state or the target may have changed, and queues a
	 * rebuild only when the arrow visibility flips.
	 */
	public void updateAlignment() {
		// check condition that constitutes showing edge arrows for this ring
		boolean lastShow = showEdgeArrows;
		// Reset first, so any case that fails the vehicle checks hides the arrows.
		showEdgeArrows = false;
		VehicleInstance vehicle = MapScreen.getInstance().getPlayer().getVehicle();
		// Arrows are considered only when the player has a vehicle that is in reverse and whose
		// body is not awake.
		if (vehicle != null && vehicle.isInReverse() && !vehicle.isBodyAwake()) {
			// Requires the target to sit at least 50 pixels out, which the clamping allows only at
			// the full radius, and on an exact multiple of 90 degrees, which in practice needs
			// snapping or an axis-aligned target.
			showEdgeArrows = GeometryUtil.distance(targetX, targetY, getWidth() / 2, getHeight() / 2) >= 50
					&& (computeAngle(0) % 90) == 0;
		}

		// queue a redraw if state has changed
		if (lastShow != showEdgeArrows) {
			// An unchanged flag costs nothing; only a flip marks the buffer dirty.
			dirty = true;
		}
	}

	@Override
	public int getDepth() {
		// Depth comes from the drawable's y position, so lower items on screen sort in front in
		// the usual way.
		return DrawableUtil.getDrawableY(this);
	}

	@Override
	public void appendIdentity(StringBuilder str) {
		// Identity is the offset and target coordinates joined with a separator, so any move or
		// retarget changes it.
		str.append(offsetX);
		str.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
		str.append(offsetY);
		str.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
		str.append(targetX);
		str.append(new String(new char[]{(char) (int) Math.abs(95L)}));
		str.append(targetY);
	}

	/**
	 * screenX and screenY are in screen coordinates; available, if given, receives how far the raw
	 * point lay outside the inset bounds, or (0, 0).
	 */
	public void setTarget(int screenX, int screenY, Position available) {
		// clear available position
		if (available != null) {
			// Zeroed first so a point within the 50-pixel radius reports no overflow.
			available.setIntegerCoordinates(0, 0);
		}

		// store position relative to the offset
		this.targetX = screenX - offsetX;
		// Stored raw at first because the distance and computeAngle below read these fields before
		// clamping.
		this.targetY = screenY - offsetY;

		// compute extent of travel
		int distance = GeometryUtil.distance(targetX, targetY, getWidth() / 2, getHeight() / 2);

		// check if point is outside interaction radius
		if (distance > 50) {
			// shrink the bounds to the clamping area
			clampRect.copyBounds(getBoundsRect());
			clampRect.shrink(35);

			// amount by which the point lies outside the clamped bounds
			int absoluteX = (targetX + offsetX);
			int absoluteY = (targetY + offsetY);
			// Signed overflow per axis, 0 when inside; with an inset range of 100 to 300, x = 90
			// gives -10 and x = 320 gives 20.
			int clampX = 0;
			int clampY = 0;
			if (!GeometryUtil.isBetween(absoluteX, clampRect.getMinX2(), clampRect.getMaxX2(), true)) {
				clampX = absoluteX - (absoluteX < clampRect.getMinX2() ? clampRect.getMinX2() : clampRect.getMaxX2()); 
			}
			if (!GeometryUtil.isBetween(absoluteY, clampRect.getMinY2(), clampRect.getMaxY2(), true)) {
				clampY = absoluteY - (absoluteY < clampRect.getMinY2() ? clampRect.getMinY2() : clampRect.getMaxY2()); 
			}

			// report the overflow
			if (available != null) {
				// The caller receives the signed overflow only for points beyond the 50-pixel
				// radius.
				available.setIntegerCoordinates(clampX, clampY);
			}
		}

		// place the target on a circle of radius at most 50 around the center
		GeometryUtil.setPointOnCircle(getWidth() / 2, getHeight() / 2, (int) computeAngle(0), distance > 50 ? 50.0
				: distance, outPosition);

		// store the placed target
		this.targetX = outPosition.getRoundedX();
		this.targetY = outPosition.getRoundedY();

		// queue a redraw of this buffer
		dirty = true;
	}

	/**
	 * Centers the square on the given screen point; with screenX 400, offsetX becomes 400 - 122 =
	 * 278.
	 */
	public void setOffset(int screenX, int screenY) {
		offsetX = screenX - getWidth() / 2;
		offsetY = screenY - getWidth() / 2;
	}

	/**
	 * Takes effect the next time an angle is computed, such as in the next setTarget, getAngle or
	 * redraw call.
	 */
	public void setSnapAngles(boolean snap) {
		snapAngles = snap;	
	}


}
