/*
 * Draws a scrollable viewport over an ElementContainer, with a 32-pixel column on the right
 * holding up and down arrow images, a track and a draggable thumb. scrollOffset and thumbPercent
 * are both percentages, and scrollOffset is held between 0 and 100 minus thumbPercent so the thumb
 * stops at the track end. Clicks, wheel events, drags, scrollToBottom and the animated scroll only
 * change scrollOffset and call invalidate. The drawing happens later, when render finds
 * needsRedraw set and calls redraw. redraw re-renders the content into contentCanvas only when the
 * content's update stamp has advanced, then copies the visible slice into viewCanvas. The arrow
 * bounds, trackLength and thumbPercent are set by redraw, so clicks, drags and scrollToBottom use
 * the geometry of the last draw.
 */
package privabex.engine.client.ui.dialog2.layout;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * Scroll Area Element <br/>
 * <p/>
 * Creates a scrollable area with the specified {@link ElementContainer} as the
 * 'content' of the area to scroll through.
 * <p/>
 * Pass the width and height of the desired scroll area size, but note that you
 * will get the specified width + an additional 32 pixels of width - this is for
 * the custom created scroll and up/down arrows.
 */
public class ScrollAreaElement extends Element implements Element.ElementClickable {

	/**
	 * The container being scrolled; release frees it along with both canvases.
	 */
	private ElementContainer content;

	/**
	 * scrollOffset is the viewport top as a percent of content height, so 25 on 800-pixel content
	 * is 200 pixels. thumbPercent is the thumb's share of the track, and trackLength is the pixel
	 * travel of the thumb.
	 */
	private int scrollOffset, thumbPercent, trackLength;

	/* bounds of the arrows to check clicks against */
	private Rectangle upArrowBounds, downArrowBounds;

	/* for dragging the thumb */
	private Position lastDragPosition;
	/**
	 * scrollOffset at the moment the current drag was accepted; each drag event adds its full
	 * distance to this value instead of accumulating steps.
	 */
	private int dragStartOffset;

	// we need to re-draw whenever the source content has been updated
	private long lastContentUpdate, lastRenderedUpdate;

	/**
	 * needsRedraw is set by invalidate and cleared by redraw; rendering stops redraw from
	 * re-entering itself.
	 */
	private boolean needsRedraw, rendering;

	/**
	 * Output canvas, sized to the requested area plus the 32-pixel control column.
	 */
	private ICanvas viewCanvas;
	/**
	 * Cached image of the whole content, scrolled through by copying a region of it.
	 */
	private ICanvas contentCanvas;

	/**
	 * Starts at -1 so the first redraw can never match the current offset and skip drawing.
	 */
	private int lastDrawnOffset = -1;

	@Deprecated
	public ScrollAreaElement() {
		super();
	}

	public ScrollAreaElement(ElementContainer content, Size size) {
		super();
		this.content = content;
		this.content.setAlignmentVertical(10);

		this.viewCanvas = ICanvasUtil.createCanvas(size.getWidth() + 32, size.getHeight());
		this.contentCanvas = ICanvasUtil.createCanvas(content.getWidth(), content.getHeight());

		// Flags the element so the first render draws it.
		invalidate();
	}

	/**
	 * A hit on either arrow scrolls one step. Otherwise, unless justTest is set, the click goes to
	 * the content with y shifted by the scroll in pixels. For example, with 800-pixel content and
	 * scrollOffset 25, sy is 200, so a click at y 10 reaches the content at 210. Before the first
	 * redraw both bounds are null, and arrow hits are not detected.
	 */
	private boolean handleClick(int x, int y, int vw, int vh, boolean justTest) {
		if (upArrowBounds != null && upArrowBounds.contains(x, y, 1, 1)) {
			scroll(true);
			return true;
		}

		if (downArrowBounds != null && downArrowBounds.contains(x, y, 1, 1)) {
			scroll(false);
			return true;
		}

		if (!justTest) {
			int sy = Math.round(content.getHeight() / 100f * scrollOffset);
			content.onClick(x, y + sy, vw, vh);
			return true;
		}

		return false;
	}

	private void redraw() {
		if (rendering) {
			return;
		}

		// Cleared before the early return, so an invalidation that changed nothing does not
		// retrigger on every render.
		needsRedraw = false;

		if (scrollOffset == lastDrawnOffset && lastRenderedUpdate == content.getLastUpdated()) {
			return;
		}

		lastDrawnOffset = scrollOffset;
		lastRenderedUpdate = content.getLastUpdated();
		rendering = true;

		viewCanvas.clear();

		/* scroll controls */
		ICanvas ctx = viewCanvas;

		PlatformBitmap upArrow = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buy_arrowup.png");
		PlatformBitmap downArrow = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buy_arrowdown.png");

		int px = viewCanvas.getWidth() - 32 - 2, py = 2;

		// Track height is the view height minus both arrow images and 4 pixels of padding, two
		// above and two below.
		int trackHeight = viewCanvas.getHeight() - (upArrow.getHeight() + downArrow.getHeight() + 4);
		trackLength = trackHeight - 10;
		// The thumb is sized to the visible share of the content. A 200-pixel view on 800-pixel
		// content with trackLength 100 gives thumbHeight 25 and thumbPercent 25. Content no taller
		// than the view caps the thumb at trackLength, which makes thumbPercent 100.
		int thumbHeight = Math.round(viewCanvas.getHeight() / (float) content.getHeight() * trackLength);
		thumbHeight = Math.min(trackLength, thumbHeight);
		thumbPercent = Math.round((thumbHeight / (float) trackLength) * 100f);

		final double restoreOpacity = ctx.getGlobalAlpha();
		// When all the content fits, the controls are drawn at half opacity; the earlier alpha is
		// put back after the thumb is drawn.
		if (thumbPercent == 100) {
			ctx.setGlobalAlpha(0.5);
		}

		ctx.drawImage(upArrow, px, 0);
		ctx.drawImage(downArrow, px, upArrow.getHeight() + (py * 2) + trackHeight);

		// These rectangles are what handleClick tests clicks against.
		upArrowBounds = new Rectangle(px, 0, upArrow.getWidth(), upArrow.getHeight());
		downArrowBounds = new Rectangle(px, upArrow.getHeight() + (py * 2) + trackHeight, downArrow.getWidth(), downArrow.getHeight());

		ctx.save();
		this.viewCanvas.beginPath();
		ctx.setFillStyle("#000000");
		ctx.setStrokeStyle("#000000");
		ICanvasUtil.fillRect(viewCanvas, px, py + upArrow.getHeight(), 32, trackHeight, 3);
		ctx.fill();
		ctx.restore();

		// Converts the percentage offset to track pixels: trackLength 100 and offset 40 give 40.
		int scrollPixels = Math.round(trackLength / 100f * scrollOffset);

		ctx.save();
		ctx.setStrokeStyle("#3c3728");
		ctx.setShadowColor("#3c3728");
		ctx.setShadowBlur(12);
		// Thumb is inset 5 pixels and is 22 wide. dragThumb repeats this geometry for its hit
		// test, so the two must change together.
		ICanvasUtil.fillRect(viewCanvas, px + 5, py + upArrow.getHeight() + 5 + scrollPixels, 22, thumbHeight, 3);
		ctx.closePath();
		ctx.setFillStyle("#afa684");
		ctx.fill();
		// Strokes the same path five times, so the shadowed outline is drawn over itself.
		for (int i = 0; i < 5; i++) {
			ctx.stroke();
		}
		ctx.restore();
		ctx.setGlobalAlpha(restoreOpacity);

		// cache an image of our content to draw
		if (lastContentUpdate < content.getLastUpdated()) {
			this.contentCanvas.clear();
			this.contentCanvas.setSize(content.getWidth(), content.getHeight());
			content.render(contentCanvas, new Rectangle(0, 0, contentCanvas.getWidth(), contentCanvas.getHeight()));

			this.lastContentUpdate = content.getLastUpdated();
		}

		// Offset in content pixels. When the thumb sits at the end of the track, it snaps to
		// content height minus view height so rounding cannot shift the bottom. With 810-pixel
		// content and a 200-pixel view, thumbPercent is 25, and offset 75 gives 608 by percentage
		// but 610 after the snap.
		int cy = Math.round(content.getHeight() / 100f * scrollOffset);
		if (this.scrollOffset + this.thumbPercent == 100 &&
				this.thumbPercent < 100) {
			cy = (content.getHeight() - this.viewCanvas.getHeight());
		}

		// Copies the content starting at row cy into the view's top-left corner.
		ctx.drawCanvasRegion(contentCanvas, 0, cy, contentCanvas.getWidth(), contentCanvas.getHeight(),
				0, 0, contentCanvas.getWidth(), contentCanvas.getHeight());

		// Bumps this element's stamp so its parent sees the new image.
		setLastUpdated();

		rendering = false;
	}


	/**
	 * Moves at most 8 percentage points per call, limited to the room left in that direction. For
	 * example, offset 3 going up gives -3, and offset 70 with thumbPercent 25 going down gives 5.
	 * The move is animated by an ad hoc engine action that eases a transition from 0 to the
	 * distance.
	 */
	private void scroll(boolean up) {
		final int speed = 8;
		int distance = 0;

		if (up && scrollOffset > 0) {
			distance = Math.min(speed, scrollOffset) * -1;
		} else if (scrollOffset + thumbPercent < 100 && !up) {
			distance = Math.min(speed, 100 - thumbPercent - scrollOffset);
		}

		if (distance != 0) {
			final int final_distance = distance;
			PrivabexEngineCoreLoader.getInstance().addAdhocAction(new PrivabexEngineCore.AdhocEngineAction() {
				TransitionOld transition = new TransitionOld(0, final_distance, Math.abs(final_distance * 2),
						0, Easing.QUAD_IN_OUT);
				double lastValue;

				@Override
				public boolean isComplete() {
					return transition.isComplete();
				}

				@Override
				public void cycle() {
					// Applies only the whole-number change since the last cycle and adds it to
					// lastValue, so rounding does not pile up across cycles. The offset is clamped
					// again because other input may move it during the animation.
					int step = (int) Math.round(this.transition.next() - this.lastValue);
					scrollOffset = Math.min(100 - thumbPercent, Math.max(0, scrollOffset + step));
					this.lastValue += step;
					invalidate();
				}
			});
		}
	}

	/**
	 * Marks the view for redraw and updates this element's own stamp.
	 */
	private void invalidate() {
		this.needsRedraw = true;
		setLastUpdated();
	}

	/**
	 * The hit test against the thumb runs again only when the drag start differs from the last
	 * accepted one. The offset is always computed relative to where the drag began.
	 */
	public void dragThumb(Position dragStart, Position position) {

		// a new drag only starts when it begins on the thumb
		if (!dragStart.equals(lastDragPosition)) {
			// The thumb's x range, from the column start plus 5 over 22 pixels, matches what
			// redraw draws.
			int px = viewCanvas.getWidth() - 32 - 2, py = 2;
			px += 5;

			PlatformBitmap upArrow = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buy_arrowup.png");

			// Recomputes the thumb's position and height the way redraw does, using trackLength
			// from the last redraw.
			int scrollPixels = Math.round(trackLength / 100f * scrollOffset);
			int thumbHeight = Math.round(viewCanvas.getHeight() / (float) content.getHeight() * trackLength);
			thumbHeight = Math.min(trackLength, thumbHeight);

			if (position.getX() < px) {
				return;
			}
			if (position.getX() > px + 22) {
				return;
			}

			if (position.getY() < py + upArrow.getHeight() + 5 + scrollPixels || position.getY() > py + upArrow.getHeight() + 5 + scrollPixels + thumbHeight) {
				return;
			}

			// Recording the accepted start lets later events from the same drag skip the hit test.
			lastDragPosition = dragStart;
			dragStartOffset = scrollOffset;
		}

		// Uses the straight-line distance from the drag start, signed by vertical direction, and
		// divides it by pixels per percent. With trackLength 100, a move 30 down and 40 across
		// counts as +50.
		int distance = Math.round(GeometryUtil.distance(dragStart.getX(), dragStart.getY(), position.getX(), position.getY()) *
				(dragStart.getY() > position.getY() ? -1 : 1) /
				(trackLength / 100f));

		// Clamped to the same range as the arrow and wheel scrolling.
		scrollOffset = Math.min(100 - thumbPercent, Math.max(0, dragStartOffset + distance));

		invalidate();
	}

	/**
	 * A negative wheel delta scrolls up, and any other value scrolls down.
	 */
	public void onWheel(int delta) {
		scroll(delta < 0);
	}

	@Override
	protected int getHeight() {
		return this.viewCanvas.getHeight();
	}

	@Override
	protected long getLastUpdated() {
		// If the content changed after this element's own stamp, the view is flagged for redraw
		// and the refreshed stamp is returned.
		long lastUpdated = super.getLastUpdated();
		if (this.content.getLastUpdated() > lastUpdated) {
			invalidate();
			lastUpdated = super.getLastUpdated();
		}
		return lastUpdated;
	}

	@Override
	protected int getWidth() {
		return this.viewCanvas.getWidth();
	}

	/**
	 * Uses the thumbPercent from the last redraw; before any redraw it is 0, so the offset becomes
	 * 100.
	 */
	public void scrollToBottom() {
		this.scrollOffset = 100 - thumbPercent;
		invalidate();
	}

	@Override
	public boolean onClick(int x, int y, int vw, int vh) {
		// return true if we have consumed the click
		return handleClick(x, y, vw, vh, false);
	}

	@Override
	protected void release() {
		// Returns both canvases to the image manager and releases the content.
		super.release();
		if (this.viewCanvas != null) {
			PrivabexEngineCore.getPlatform().getImageManager().release(this.viewCanvas);
		}
		if (this.contentCanvas != null) {
			PrivabexEngineCore.getPlatform().getImageManager().release(this.contentCanvas);
		}
		if (this.content != null) {
			this.content.release();
		}
	}

	@Override
	public void render(ICanvas ctx, Rectangle constraint) {
		// redraw if needs redraw
		if (needsRedraw && !rendering) {
			redraw();
		}
		Rectangle pos = getContentPosition(constraint);
		ctx.drawCanvas(viewCanvas, constraint.getX() + pos.getX(), constraint.getY() + pos.getY());
	}
}
