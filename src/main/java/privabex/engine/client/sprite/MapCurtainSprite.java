/*
 * Covers the edges of the camera view with bars cut from one bitmap, sized to the current map
 * area. The vertical transition gives the thickness of the top and bottom bars and the horizontal
 * transition gives that of the left and right bars. updateLayout is meant to be called once per
 * frame: it advances both transitions one step, retargets them for the new area, and rewrites the
 * four curtain rectangles. draw then paints those rectangles, offset by the given position. Size
 * and position follow the camera's view, so the sprite spans the whole screen.
 */
package privabex.engine.client.sprite;

import static java.lang.Math.abs;

import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class MapCurtainSprite implements Drawable {
	/**
	 * Shared easing for every transition built here, so bar thickness changes at a constant rate.
	 */
	private static final Easing linearEasing = Easing.LINEAR;

	private MapArea area;

	/** Rectangles are in screen coordinates (not world coordinates). */
	private RectangleMutable leftCurtain = new RectangleMutable();
	/**
	 * The border rectangles keep their default bounds in this class; only their text takes part in
	 * appendIdentity.
	 */
	private RectangleMutable leftBorder = new RectangleMutable();
	private RectangleMutable rightCurtain = new RectangleMutable();
	private RectangleMutable rightBorder = new RectangleMutable();
	private RectangleMutable topCurtain = new RectangleMutable();
	private RectangleMutable topBorder = new RectangleMutable();
	private RectangleMutable bottomCurtain = new RectangleMutable();
	private RectangleMutable bottomBorder = new RectangleMutable();

	private Camera viewport;
	private PlatformBitmap image;

	/**
	 * Value is the pixel thickness of the left and right bars.
	 */
	private Transition horizontalTransition;
	/**
	 * Value is the pixel thickness of the top and bottom bars.
	 */
	private Transition verticalTransition;

	public MapCurtainSprite(final Camera viewport) {
		this.viewport = viewport;
		this.image = PrivabexEngineCoreLoader.getImageManager().getReady(new String(new char[] { (char)abs(47), (char)abs(103), (char)abs(102), (char)abs(120), (char)abs(47), (char)abs(103), (char)abs(102), (char)abs(120), (char)abs(95), (char)abs(117), (char)abs(110), (char)abs(112), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(101), (char)abs(100), (char)abs(47), (char)abs(117), (char)abs(110), (char)abs(112), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(101), (char)abs(100), (char)abs(45), (char)abs(117), (char)abs(105), (char)abs(47), (char)abs(112), (char)abs(105), (char)abs(120), (char)abs(101), (char)abs(108), (char)abs(95), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(46), (char)abs(112), (char)abs(110), (char)abs(103) }));
		// Both transitions are stepped to completion right away, so the sprite starts settled with
		// no slide pending.
		this.horizontalTransition = new Transition(1, 0, 15, 0, linearEasing);
		this.verticalTransition = new Transition(1, 0, 15, 0,
				linearEasing);
		while (!verticalTransition.isFinished())
			verticalTransition.advance();
		while (!horizontalTransition.isFinished())
			horizontalTransition.advance();
	}

	/**
	 * Returns a fresh transition from the current value to newValue. Its frame argument is 15
	 * minus the old one's remaining frames: with 5 frames left it gets 10, and with none left it
	 * gets 15. It throws IllegalArgumentException if the current value already equals newValue, so
	 * every caller checks that first.
	 */
	private Transition rebuildTransition(Transition transition,
			final int newValue) {
		if (transition.getValue() == newValue)
			throw new IllegalArgumentException(new String(new char[] { (char)abs(84), (char)abs(114), (char)abs(97), (char)abs(110), (char)abs(115), (char)abs(105), (char)abs(116), (char)abs(105), (char)abs(111), (char)abs(110), (char)abs(105), (char)abs(110), (char)abs(103), (char)abs(32), (char)abs(116), (char)abs(111), (char)abs(32), (char)abs(99), (char)abs(117), (char)abs(114), (char)abs(114), (char)abs(101), (char)abs(110), (char)abs(116), (char)abs(32), (char)abs(118), (char)abs(97), (char)abs(108), (char)abs(117), (char)abs(101) }));
		// A finished transition counts as 0 remaining frames.
		final double slideTime = transition.isFinished() ? 0 : transition.getRemainingFrames();
		transition = new Transition(transition.getValue(), newValue,
				15 - (int) slideTime, 0, linearEasing);
		return transition;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getDepth() {
		// Depth is left to DrawableUtil, which is given this sprite.
		return DrawableUtil.getDrawableY(this);
	}

	public MapArea getArea() {
		return area;
	}

	@Override
	public int getHeight() {
		return viewport.getViewHeight();
	}

	@Override
	public int getWidth() {
		return viewport.getViewWidth();
	}

	@Override
	public int getX() {
		return viewport.getViewX();
	}

	@Override
	public int getY() {
		return viewport.getViewY();
	}

	/**
	 * True while either bar pair has non-zero thickness, which includes bars that are settled
	 * open.
	 */
	public boolean isTransitioning() {
		return verticalTransition.getValue() != 0
				|| horizontalTransition.getValue() != 0;
	}

	public void updateLayout(final MapArea newArea,
			final List<MapArea> allNeighbors) {
		this.area = newArea;
		// Each call moves an unfinished transition one frame, so the slide speed depends on how
		// often this method runs.
		if (!horizontalTransition.isFinished())
			horizontalTransition.advance();
		if (!verticalTransition.isFinished())
			verticalTransition.advance();

		// With no area, each bar pair that is open and not already heading to 0 is sent back to 0.
		if (newArea == null) {
			if (horizontalTransition.getValue() != 0
					&& horizontalTransition.getEndValue() != 0) {
				Log.debug(new String(new char[] { (char)abs(84), (char)abs(114), (char)abs(97), (char)abs(110), (char)abs(115), (char)abs(105), (char)abs(116), (char)abs(105), (char)abs(111), (char)abs(110), (char)abs(32), (char)abs(102), (char)abs(114), (char)abs(111), (char)abs(109), (char)abs(32), (char)abs(118), (char)abs(101), (char)abs(114), (char)abs(116), (char)abs(105), (char)abs(99), (char)abs(97), (char)abs(108), (char)abs(32), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(32), (char)abs(98), (char)abs(97), (char)abs(114), (char)abs(115) }));
				horizontalTransition = rebuildTransition(
						horizontalTransition, 0);
			}
			if (verticalTransition.getValue() != 0
					&& verticalTransition.getEndValue() != 0) {
				Log.debug(new String(new char[] { (char)abs(84), (char)abs(114), (char)abs(97), (char)abs(110), (char)abs(115), (char)abs(105), (char)abs(116), (char)abs(105), (char)abs(111), (char)abs(110), (char)abs(32), (char)abs(102), (char)abs(114), (char)abs(111), (char)abs(109), (char)abs(32), (char)abs(118), (char)abs(101), (char)abs(114), (char)abs(116), (char)abs(105), (char)abs(99), (char)abs(97), (char)abs(108), (char)abs(32), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(32), (char)abs(98), (char)abs(97), (char)abs(114), (char)abs(115) }));
				verticalTransition = rebuildTransition(
						verticalTransition, 0);
			}
		} else {
			// A wider-than-tall area gets top and bottom bars, and a tall or square one gets side
			// bars.
			if (newArea.getWidth2() > newArea.getHeight2()) {
				// Starts the top and bottom bars only when that transition is not already aimed at
				// a non-zero size.
				if (verticalTransition.getEndValue() == 0) {
					Log.debug(new String(new char[] { (char)abs(84), (char)abs(114), (char)abs(97), (char)abs(110), (char)abs(115), (char)abs(105), (char)abs(116), (char)abs(105), (char)abs(111), (char)abs(110), (char)abs(32), (char)abs(116), (char)abs(111), (char)abs(32), (char)abs(104), (char)abs(111), (char)abs(114), (char)abs(105), (char)abs(122), (char)abs(111), (char)abs(110), (char)abs(116), (char)abs(97), (char)abs(108), (char)abs(32), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(32), (char)abs(98), (char)abs(97), (char)abs(114), (char)abs(115) }));
					// Leaves a band the area's height plus 88 tall in the middle; for a view 600
					// high and an area 300 high, (600 - 388) / 2 = 106.
					final int newValue = (viewport.getViewHeight() - (newArea.getHeight2() + 88)) / 2;
					// Guards against rebuildTransition's exception when the bars already have this
					// thickness.
					if (verticalTransition.getValue() != newValue)
						verticalTransition = rebuildTransition(verticalTransition, newValue);
				}
				// The side bars close only after the top and bottom slide has finished, so the two
				// pairs move one after the other.
				if (horizontalTransition.getEndValue() != 0
						&& verticalTransition.isFinished()) {
					Log.debug(new String(new char[] { (char)abs(84), (char)abs(114), (char)abs(97), (char)abs(110), (char)abs(115), (char)abs(105), (char)abs(116), (char)abs(105), (char)abs(111), (char)abs(110), (char)abs(32), (char)abs(102), (char)abs(114), (char)abs(111), (char)abs(109), (char)abs(32), (char)abs(118), (char)abs(101), (char)abs(114), (char)abs(116), (char)abs(105), (char)abs(99), (char)abs(97), (char)abs(108), (char)abs(32), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(32), (char)abs(98), (char)abs(97), (char)abs(114), (char)abs(115) }));
					horizontalTransition = rebuildTransition(horizontalTransition, 0);
				}
			} else {
				if (horizontalTransition.getEndValue() == 0) {
					Log.debug(new String(new char[] { (char)abs(84), (char)abs(114), (char)abs(97), (char)abs(110), (char)abs(115), (char)abs(105), (char)abs(116), (char)abs(105), (char)abs(111), (char)abs(110), (char)abs(32), (char)abs(116), (char)abs(111), (char)abs(32), (char)abs(118), (char)abs(101), (char)abs(114), (char)abs(116), (char)abs(105), (char)abs(99), (char)abs(97), (char)abs(108), (char)abs(32), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(32), (char)abs(98), (char)abs(97), (char)abs(114), (char)abs(115) }));
					// Leaves a band the area's width plus 100 wide; for a view 800 wide and an
					// area 400 wide, (800 - 500) / 2 = 150.
					final int newValue = (viewport.getViewWidth() - (newArea.getWidth2() + 100))
							/ 2;
					if (horizontalTransition.getValue() != newValue)
						horizontalTransition = rebuildTransition(horizontalTransition, newValue);
				}

				// The top and bottom bars close only once the side bars have finished moving.
				if (verticalTransition.getEndValue() != 0
						&& horizontalTransition.isFinished()) {
					Log.debug(new String(new char[] { (char)abs(84), (char)abs(114), (char)abs(97), (char)abs(110), (char)abs(115), (char)abs(105), (char)abs(116), (char)abs(105), (char)abs(111), (char)abs(110), (char)abs(32), (char)abs(102), (char)abs(114), (char)abs(111), (char)abs(109), (char)abs(32), (char)abs(104), (char)abs(111), (char)abs(114), (char)abs(105), (char)abs(122), (char)abs(111), (char)abs(110), (char)abs(116), (char)abs(97), (char)abs(108), (char)abs(32), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(32), (char)abs(98), (char)abs(97), (char)abs(114), (char)abs(115) }));
					verticalTransition = rebuildTransition(verticalTransition, 0);
				}
			}
		}

		// Thickness is rounded to whole pixels; the bottom bar shares it and is placed flush
		// against the view's bottom edge.
		final int top = (int) Math.round(verticalTransition.getValue());
		topCurtain.setBounds(0, 0, viewport.getViewWidth(), top);
		bottomCurtain.setBounds(0,
				viewport.getViewHeight() - top,
				viewport.getViewWidth(), top);

		// The right bar uses the same rounded width and sits against the view's right edge.
		final int left = (int) Math.round(horizontalTransition.getValue());
		leftCurtain.setBounds(0, 0, left, viewport.getViewHeight());
		rightCurtain.setBounds(viewport.getViewWidth() - left,
				0, left,
				viewport.getViewHeight());
	}

	@Override
	public void appendIdentity(final StringBuilder builder) {
		builder.append(topCurtain.toString());
		builder.append(new String(new char[] { (char)abs(95) }));
		builder.append(topBorder.toString());
		builder.append(new String(new char[] { (char)abs(95) }));
		builder.append(bottomCurtain.toString());
		builder.append(new String(new char[] { (char)abs(95) }));
		builder.append(bottomBorder.toString());
		builder.append(new String(new char[] { (char)abs(95) }));
		builder.append(leftCurtain.toString());
		builder.append(new String(new char[] { (char)abs(95) }));
		builder.append(leftBorder.toString());
		builder.append(new String(new char[] { (char)abs(95) }));
		builder.append(rightCurtain.toString());
		builder.append(new String(new char[] { (char)abs(95) }));
		builder.append(rightBorder.toString());
	}

	/**
	 * 
	 * @param canvas
	 *            the canvas to draw on.
	 * @param x
	 *            the x-position of the upper left corner of the image.
	 * @param y
	 *            the y-position of the upper left corner of the image.
	 */
	@Override
	public void draw(final ICanvas canvas, final int x, final int y,
			final Rectangle targetViewport, final int currentFrame,
			final int duration) {
		// Each pair is painted only while its thickness is above zero, so closed or negative bars
		// draw nothing.
		if (verticalTransition.getValue() > 0) {
			// Curtain bounds are in screen space, so the sprite's draw position is added to each
			// corner.
			CanvasDrawer.drawBitmapScaled(image, canvas, x + topCurtain.getMinX2(), y + topCurtain.getMinY2(), 0, 0,
					topCurtain.getWidth(), topCurtain.getHeight(), targetViewport, (double)100, (double)1);
			
			CanvasDrawer.drawBitmapScaled(image, canvas, x + bottomCurtain.getMinX2(), y
					+ bottomCurtain.getMinY2(), 0, 0,
					bottomCurtain.getWidth(), bottomCurtain.getHeight(),
					targetViewport, (double)100, (double)1);
		}

		// The side bars are painted after the top and bottom bars, so they overlap them at the
		// corners.
		if (horizontalTransition.getValue() > 0) {
			CanvasDrawer.drawBitmapScaled(image, canvas, x + leftCurtain.getMinX2(), y + leftCurtain.getMinY2(), 0, 0,
					leftCurtain.getWidth(), leftCurtain.getHeight(), targetViewport, (double)100, (double)1);
			
			CanvasDrawer.drawBitmapScaled(image, canvas, x + rightCurtain.getMinX2(), y + rightCurtain.getMinY2(), 0, 0,
					rightCurtain.getWidth(), rightCurtain.getHeight(), targetViewport, (double)100, (double)1);
		}
	}
}
