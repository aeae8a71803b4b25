/*
 * Draws a horizontal banner once into its own offscreen canvas and blits that canvas into the
 * scene, instead of redrawing its images every frame. The constructor sets the shared text style,
 * then drawLayout paints the panel and the three side-by-side pieces from a lazily loaded Images
 * set. drawText, drawHighlightedText, drawCount, drawLabel and setProgress each repaint one patch
 * of that canvas with shadows off, then draw their content. Text is placed only after an
 * asynchronous width measurement, which is why those methods take a completion callback. slideUp
 * and slideDown replace a TransitionOld whose value shifts getY above the viewport, and
 * finishTransition steps it.
 */
package privabex.engine.client.drawer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class BannerPanel implements Drawable {
	/**
	 * Font used both for drawing and for measureTextOn, so measured widths match what is drawn.
	 */
	private static final String font = new String(new char[]{(char) (int) Math.abs(49L), (char) (int) Math.abs(57.0),
			(char) Math.abs(112), (char) (int) Math.abs(120.0), (char) Math.abs(32), (char) (int) Math.abs(87.0), 'e',
			'b', 'w', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(107.0F),
			(char) (int) Math.abs(115L), (char) Math.abs(73), (char) (int) Math.abs(109L), (char) (int) Math.abs(112.0),
			(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(116.0)});
	/**
	 * Null until the first slideUp or slideDown; while null, getY adds no offset and isHidden is
	 * false.
	 */
	private TransitionOld transition;
	/**
	 * Loaded lazily through getImages; read it only through that method.
	 */
	private Images images;
	/**
	 * Viewport width read once at construction; the canvas takes this width and the panel is
	 * centred on it.
	 */
	private int screenWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
	/**
	 * Single offscreen surface that holds every drawn element and keeps font, stroke, fill and
	 * shadow settings between calls; it is 130 px tall.
	 */
	private ICanvas canvas = CanvasDrawer.createCanvasWithFlags(screenWidth, 130, true, false);
	/**
	 * Added to every text baseline; it stays 0 except on LIBGDX, where the constructor sets it to
	 * -2.
	 */
	private int textOffset;
	
	/**
	 * Style calls must come before drawLayout and any text drawing, because the canvas keeps them
	 * as state for every later stroke and fill.
	 */
	public BannerPanel(final MapInstanceAbstract mapInstance, HumanPlayer player) {
		canvas.setFont(font);
		// Outline colour used by strokeText in each text routine; fillText is drawn on top of it.
		canvas.setStrokeStyle(new String(new char[]{'#', (char) (int) Math.abs(48L), (char) (int) Math.abs(48.0F),
				(char) (int) Math.abs(48L), (char) (int) Math.abs(48.0), (char) Math.abs(48), (char) Math.abs(48)}));
		canvas.setLineWidth(1d);
		// A gradient fill is used only on a platform other than LIBGDX.
		// Otherwise a flat fill is used, and the text is raised 2 px through textOffset.
		if (!MapScreen.getGameEngine().getPlatformName().equals(PlatformName.LIBGDX)) {
			// Vertical gradient from y 15 to y 50, which spans the text baselines at 48 and 83
			// only partly; the colour changes from top to bottom of the lower text row.
			ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(0, 15, 0, 50);
			gradient.addColorStop(0, new String(new char[]{'#', (char) (int) Math.abs(102.0), '5', (char) (int) Math.abs(102L), '5', 'f',
					'3'}));
			gradient.addColorStop(1, new String(new char[]{(char) (int) Math.abs(35L), '9', (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(57.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(55L),
					(char) (int) Math.abs(56.0F)}));
			canvas.setFillPaint(gradient);
		} else {
			canvas.setFillStyle(new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(99L), (char) (int) Math.abs(51.0F),
					'c', '4', 'a', (char) (int) Math.abs(101.0F)}));
			textOffset = -2;
		}
		// A 1 px right-and-down offset with 1 px blur for every later draw; only the shadow colour
		// changes afterwards, through applyBackground.
		canvas.setShadowOffsetX(1d);
		canvas.setShadowOffsetY(1d);
		canvas.setShadowBlur(1d);
		drawLayout();
	}
	
	/**
	 * Paints the fixed background in order, so later pieces cover earlier ones where they overlap.
	 */
	private void drawLayout() {
		Images images = getImages();
		 // Centres the panel with integer division; for a width of 800 and a panel 600 wide, x is
		 // (800 - 600) / 2 = 100.
		 canvas.drawImage(images.panel, (screenWidth - images.panel.getWidth()) / 2, 0);
		// Fixed position (79, 53); drawHighlightedText later repaints a patch of this same image.
		canvas.drawImage(images.hoverFrame, 95 - 16, 53);
		canvas.drawImage(images.pointer, 105 - 17, 68);
		
		// The three pieces run left to right from x 0 at y 5, each starting where the previous one
		// ends, so their total width equals getContentWidth.
		int componentStartX = 0;
		canvas.drawImage(images.leftCap, componentStartX, 5);
		componentStartX += images.leftCap.getWidth();
		canvas.drawImage(images.centerPiece, componentStartX, 5);
		componentStartX += images.centerPiece.getWidth();
		canvas.drawImage(images.rightCap, componentStartX, 5);
		componentStartX += images.rightCap.getWidth();
	}

	/**
	 * Creates Images on first use; every image request runs inside the Images field initializers
	 * at that moment.
	 */
	private Images getImages() {
		if (images == null) {
			images = new Images();
		}
		return images;
	}

	/* Black shadow for text, transparent shadow for images. */
	private void applyBackground(boolean foreground) { 
		// A true flag selects the text shadow and false selects the image shadow; each drawing
		// routine calls it with false before repainting a background patch and with true before
		// drawing text.
		canvas.setShadowColor(foreground ? new String(new char[]{'#', (char) (int) Math.abs(48.0), (char) (int) Math.abs(48L),
				(char) (int) Math.abs(48L), (char) (int) Math.abs(48L), (char) Math.abs(48),
				(char) (int) Math.abs(48.0)}) :
    		new String(new char[]{'r', (char) (int) Math.abs(103L), (char) (int) Math.abs(98.0),
				(char) (int) Math.abs(97L), '(', (char) Math.abs(48), (char) (int) Math.abs(44.0), ' ',
				(char) Math.abs(48), ',', (char) (int) Math.abs(32L), (char) Math.abs(48), (char) Math.abs(44), ' ',
				(char) Math.abs(48), ')'}));
	}

	/**
	 * Always false: the banner never asks to be treated as still loading.
	 */
	@Override
	public boolean isLoading() {
		return false;
	}

	/**
	 * Depth comes from the shared DrawableUtil rule applied to this banner.
	 */
	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}

	/**
	 * Hands the offscreen canvas to the platform image manager to be cleared; the banner draws
	 * nothing useful afterwards until repainted.
	 */
	public void detach() {
		PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(canvas);
	}

	/**
	 * Size comes from the offscreen canvas rather than the images, so it covers the full screen
	 * width and 130 px.
	 */
	@Override
	public int getHeight() {
		return canvas.getHeight();
	}

	@Override
	public int getWidth() {
		return canvas.getWidth();
	}

	/**
	 * Follows the viewport horizontally; only the vertical position changes during a slide.
	 */
	@Override
	public int getX() {
		return PrivabexEngineCoreLoader.getInstance().getViewportX();
	}

	/**
	 * Adds the slide value to the viewport y; after a full slideUp on a 130 px canvas this is
	 * viewportY - 130, one banner height above the top.
	 */
	@Override
	public int getY() {
		return (int) (PrivabexEngineCoreLoader.getInstance().getViewportY() + (this.transition == null ? 0 : this.transition.getValue()));
	}

	/**
	 * Repaints the left-piece text area and draws text right-aligned inside it; callback runs only
	 * after the asynchronous measurement has finished and the text is drawn.
	 */
	public void drawText(final String text, final Callback callback) { 
		final Images images = getImages();
		applyBackground(false);
		// Copies the 85 by 30 patch at (85, 20) of the left piece back to (85, 25), 5 px lower to
		// match the y of 5 that drawLayout used, erasing the previous text.
		canvas.drawImageRegion(images.leftCap, 85, 20, 85, 30, 85, 25, 85, 30);
		applyBackground(true);
		// Width is measured with the same font the canvas uses, so the right alignment below
		// holds.
		CanvasDrawer.measureTextOn(canvas, text, font, new CallbackParam<Integer>() {
			@Override
			public void perform(Integer textWidth) {
				// One extra pixel of width, leaving room for the 1 px shadow offset.
				textWidth = 1 + textWidth;
				// Right edge lands 29 px before the end of the left piece; for a piece 200 wide
				// and text 50 wide, x = 200 - 16 - 13 - 51 = 120.
				int textAnchoredX = images.leftCap.getWidth() - 16 - 13 - textWidth;
				// Stroke first and fill second, so the fill sits over the outline; the baseline is
				// 48, or 46 on LIBGDX.
				canvas.strokeText(text, textAnchoredX, textOffset + 12 * 4);
				canvas.fillText(text, textAnchoredX, textOffset + 12 * 4);
				// A null callback is allowed and skipped.
				if (callback != null)
					callback.perform();
			}
		});
	}

	/**
	 * Same steps as drawText, but it repaints a patch of the hover frame and draws the text on a
	 * lower baseline.
	 */
	public void drawHighlightedText(final String text, final Callback callback) {
		final Images images = getImages();
		applyBackground(false);
		// Copies the hover frame from (18, 13), 50 px narrower and 13 px shorter than the image,
		// to (117, 66).
		canvas.drawImageRegion(images.hoverFrame, 18, 13, images.hoverFrame.getWidth() - 50, images.hoverFrame.getHeight() - 13,
				117, 66, images.hoverFrame.getWidth() - 50, images.hoverFrame.getHeight() - 13);
		applyBackground(true);
		CanvasDrawer.measureTextOn(canvas, text, font, new CallbackParam<Integer>() {
			@Override
			public void perform(Integer textWidth) {
				textWidth = 1 + textWidth;
				// Uses the same right edge as drawText, so both rows line up on the right.
				int textAnchoredX = images.leftCap.getWidth() - 16 - 13 - textWidth;
				// Baseline 20 * 4 + 3 = 83, or 81 on LIBGDX.
				canvas.strokeText(text, textAnchoredX, textOffset + 20 * 4 + 3);
				canvas.fillText(text, textAnchoredX, textOffset + 20 * 4 + 3);
				if (callback != null)
					callback.perform();
			}
		});
	}

	/**
	 * Repaints a patch of the centre piece and then draws the bar; percentage must not be null
	 * because it is unboxed, and no callback is needed since nothing waits on a measurement.
	 */
	public void setProgress(Integer percentage) {
		Images images = getImages();
		applyBackground(false);
		// Copies the 110 by 30 patch at (50, 20) of the centre piece to the same spot shifted by
		// the left piece width and 5 px down.
		canvas.drawImageRegion(images.centerPiece, 0 + 50, 20, 110 * 1, 30, images.leftCap.getWidth() + 50, 20 + 5, 110 * 1, 30);
		
		// Float division keeps fractions; the first 71 px always show, so for a track 271 wide and
		// 50 percent the result is 71 + 0.5 * 200 = 171, and 0 and 100 give 71 and the full width.
		// The cast truncates toward zero.
		int fillingPointX = (int) (71 + (percentage / 100F) * (images.barTrack.getWidth() - 71));
		// Draws only the leftmost fillingPointX columns of the track, unscaled, starting where the
		// centre piece begins.
		canvas.drawImageRegion(images.barTrack, 0, 0, fillingPointX, images.barTrack.getHeight(), images.leftCap.getWidth(), 5, fillingPointX, images.barTrack.getHeight());
		/* bar fill start position. */ 
		canvas.drawImage(images.barFill, 0 + images.leftCap.getWidth() + fillingPointX, 0 + 5);
		/* bar end. */ 
		canvas.drawImage(images.barEnd, 0 + images.leftCap.getWidth(), 0 + 5);
	}

	/**
	 * Draws count right-aligned in the centre piece; count must not be null because its toString
	 * is called.
	 */
	public void drawCount(final Integer count, final Callback callback) {
		final Images images = getImages();
		applyBackground(false);
		// Repaints a 25 by 30 patch at (165, 20) of the centre piece, shifted like the other
		// patches, behind the number.
		canvas.drawImageRegion(images.centerPiece, 55 * 3, 20, 50 / 2, 30, images.leftCap.getWidth() + 55 * 3, 20 + 5, 50 / 2, 30);
		applyBackground(true);
		CanvasDrawer.measureTextOn(canvas, count.toString(), font, new CallbackParam<Integer>() {
			@Override
			public void perform(Integer width) {
				width = 1 + width;
				// Right edge lands 29 px before the end of the centre piece, matching the offset
				// that drawText uses inside the left piece.
				int textAnchoredX = images.leftCap.getWidth() + images.centerPiece.getWidth() - 16 - 13 - width;
				canvas.strokeText(count.toString(), textAnchoredX, textOffset + 12 * 4);
				canvas.fillText(count.toString(), textAnchoredX, textOffset + 12 * 4);
				if (callback != null)
					callback.perform();
			}
		});
	}

	/**
	 * Draws text right-aligned in the right piece, after repainting an 85 by 30 patch of it.
	 */
	public void drawLabel(final String text, final Callback callback) {
		final Images images = getImages();
		applyBackground(false);
		// Source (85, 20) of the right piece, moved by the widths of the two pieces before it and
		// 5 px down.
		canvas.drawImageRegion(images.rightCap, 85 * 1, 20, 85, 30, images.leftCap.getWidth() + images.centerPiece.getWidth() + 85 * 1, 20 + 5, 85, 30);
		applyBackground(true);
		CanvasDrawer.measureTextOn(canvas, text, font, new CallbackParam<Integer>() {
			@Override
			public void perform(Integer width) {
				width = 1 + width;
				// Right edge is 33 px before the end of all three pieces, 4 px further in than the
				// other text rows.
				int textAnchoredX = images.leftCap.getWidth() + images.centerPiece.getWidth()
						+ images.rightCap.getWidth() - 16 - 17 - width;
				canvas.strokeText(text, textAnchoredX, textOffset + 12 * 4);
				canvas.fillText(text, textAnchoredX, textOffset + 12 * 4);
				if (callback != null)
					callback.perform();
			}
		});
	}

	/**
	 * Moves the slide one step (the map screen calls it every frame); does nothing if no slide was ever started.
	 */
	public void finishTransition() {
		if (transition != null) {
			transition.advance();
		}
	}

	/**
	 * Total width of the three pieces, the same x that drawLayout reaches after placing the right
	 * piece.
	 */
	int getContentWidth() {
		return getImages().leftCap.getWidth() + getImages().centerPiece.getWidth()
		         + getImages().rightCap.getWidth();
	}

	/**
	 * True only when a slide exists and its value exactly equals minus the canvas height, as after
	 * a completed slideUp; during a slide or before any slide it is false.
	 */
	public boolean isHidden() {
		return this.transition != null && this.transition.getValue() == -getHeight();
	}

	/**
	 * Targets minus the canvas height, moving the banner fully above the viewport top.
	 */
	public void slideUp(Callback callback) {
		// Starting from the current value lets a slide that interrupts another continue from where
		// the banner is rather than jumping.
		double currentValue = transition == null ? 0 : transition.getValue();
		// The old transition is replaced, so only the new callback is handed to start.
		transition = new TransitionOld(currentValue, -getHeight(), 55, 0, Easing.QUINT_OUT);
		transition.start(callback);
	}

	/**
	 * Appends a random number while a slide runs, so two calls during the slide produce different
	 * strings; once the slide ends or before any slide, nothing is appended and the identity stays
	 * the same.
	 */
	@Override
	public final void appendIdentity(StringBuilder builder) {
		if (transition != null && !transition.isFinished()) {
			builder.append(Math.random());
		}
	}

	/**
	 * Copies the prebuilt offscreen canvas onto the target at the given anchor within
	 * canvasBounds, without redrawing the images.
	 */
	@Override
	public void draw(ICanvas canvas, int parentAnchoredZeroX, int parentAnchoredZeroY,
			Rectangle canvasBounds, int contextTreeScale, int contextTreeOpacity) {
		CanvasDrawer.drawCanvasAt(this.canvas, canvas, parentAnchoredZeroX, parentAnchoredZeroY, canvasBounds);
	}

	/**
	 * Targets 0, bringing the banner back to the viewport top from wherever the current slide has
	 * it.
	 */
	public void slideDown(Callback callback) {
		double currentValue = transition == null ? 0 : transition.getValue();
		transition = new TransitionOld(currentValue, 0, 55, 0, Easing.QUINT_OUT);
		transition.start(callback);
	}

	/**
	 * Each field requests its bitmap from the game engine's image manager with getReady when
	 * Images is constructed, so all of them load together on the first getImages call.
	 */
	private static class Images {
		/**
		 * Left piece: drawn at x 0 and used as the x origin for the centre piece, the progress bar
		 * and all text anchors.
		 */
		PlatformBitmap leftCap = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{'/', (char) Math.abs(103), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(120L), (char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102L), 'x', '_',
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L), 'p', (char) (int) Math.abs(97.0F), 'c',
				(char) (int) Math.abs(107.0F), 'e', (char) (int) Math.abs(100.0F), '/', (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(112L), 'a', (char) Math.abs(99),
				(char) Math.abs(107), 'e', (char) Math.abs(100), '-', (char) (int) Math.abs(117L),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(47.0), 'i', (char) (int) Math.abs(110.0), 't',
				(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), 'f', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(47.0F), 'd', (char) (int) Math.abs(97L), 's',
				(char) (int) Math.abs(104.0), 'b', (char) (int) Math.abs(111.0F), (char) Math.abs(97),
				(char) (int) Math.abs(114.0F), 'd', (char) (int) Math.abs(47.0), (char) (int) Math.abs(100.0F), 'a',
				(char) (int) Math.abs(115L), 'h', (char) Math.abs(95), 'c', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(115.0F), (char) Math.abs(104), (char) (int) Math.abs(46.0F), 'p',
				(char) Math.abs(110), (char) Math.abs(103)}));
		/**
		 * Centre piece: the background for the progress bar and the count.
		 */
		PlatformBitmap centerPiece = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0), 'x', (char) Math.abs(47), 'g',
				(char) Math.abs(102), (char) Math.abs(120), (char) (int) Math.abs(95L), (char) (int) Math.abs(117L),
				'n', 'p', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0),
				'd', (char) (int) Math.abs(47.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0F), 'p',
				(char) (int) Math.abs(97L), 'c', 'k', (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(45.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(105L), '/',
				(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(102L), (char) (int) Math.abs(97.0F),
				(char) Math.abs(99), (char) Math.abs(101), (char) (int) Math.abs(47L), (char) (int) Math.abs(100.0F),
				(char) Math.abs(97), (char) (int) Math.abs(115L), (char) Math.abs(104), 'b',
				(char) (int) Math.abs(111.0), 'a', 'r', 'd', (char) Math.abs(47), (char) (int) Math.abs(100.0), 'a',
				(char) (int) Math.abs(115.0F), 'h', (char) (int) Math.abs(95.0), 'h', (char) (int) Math.abs(101L),
				(char) Math.abs(97), (char) (int) Math.abs(108.0), (char) (int) Math.abs(116L), 'h',
				(char) Math.abs(46), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(103.0F)}));
		/**
		 * Track whose left part, up to fillingPointX, setProgress shows.
		 */
		PlatformBitmap barTrack = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0), (char) Math.abs(120),
				(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102L), (char) Math.abs(120),
				(char) (int) Math.abs(95L), (char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112.0), 'a',
				(char) (int) Math.abs(99.0F), (char) Math.abs(107), 'e', (char) (int) Math.abs(100L),
				(char) (int) Math.abs(47L), 'u', 'n', 'p', (char) (int) Math.abs(97L), 'c', (char) Math.abs(107), 'e',
				(char) (int) Math.abs(100.0F), (char) Math.abs(45), (char) Math.abs(117), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
				(char) Math.abs(116), (char) Math.abs(101), 'r', 'f', 'a', (char) (int) Math.abs(99L),
				(char) Math.abs(101), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0), 'a',
				(char) Math.abs(115), (char) (int) Math.abs(104.0), 'b', (char) Math.abs(111),
				(char) (int) Math.abs(97.0), (char) Math.abs(114), 'd', (char) (int) Math.abs(47L), 'd', 'a', 's',
				(char) (int) Math.abs(104L), '_', (char) (int) Math.abs(104.0), (char) (int) Math.abs(101L), 'a',
				(char) (int) Math.abs(108.0), (char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(95.0), 'b',
				(char) Math.abs(97), (char) (int) Math.abs(114L), (char) (int) Math.abs(46.0), 'p', 'n',
				(char) (int) Math.abs(103.0)}));
		/**
		 * Drawn at the moving end of the visible track.
		 */
		PlatformBitmap barFill = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) Math.abs(102), 'x', '/', 'g',
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(120L), (char) (int) Math.abs(95.0F),
				(char) Math.abs(117), 'n', 'p', (char) Math.abs(97), (char) (int) Math.abs(99.0), 'k',
				(char) (int) Math.abs(101.0F), 'd', '/', 'u', (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L), 'c', (char) Math.abs(107),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), (char) Math.abs(45),
				(char) (int) Math.abs(117L), (char) Math.abs(105), (char) (int) Math.abs(47.0),
				(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(101.0F), 'r',
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0),
				(char) Math.abs(101), (char) (int) Math.abs(47L), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(97.0), (char) Math.abs(115), 'h', (char) (int) Math.abs(98.0),
				(char) (int) Math.abs(111.0F), (char) Math.abs(97), 'r', (char) Math.abs(100), '/', 'd',
				(char) (int) Math.abs(97L), 's', (char) (int) Math.abs(104.0), (char) (int) Math.abs(95.0),
				(char) (int) Math.abs(104L), (char) Math.abs(101), (char) Math.abs(97), 'l', (char) Math.abs(116),
				(char) Math.abs(104), (char) (int) Math.abs(95.0F), 'b', 'a', 'r', (char) (int) Math.abs(95L),
				(char) (int) Math.abs(98.0), (char) (int) Math.abs(117L), (char) Math.abs(116), 't',
				(char) (int) Math.abs(46L), 'p', (char) Math.abs(110), 'g'}));
		/**
		 * Drawn at the start of the track, over its first columns.
		 */
		PlatformBitmap barEnd = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), (char) (int) Math.abs(120.0F),
				(char) (int) Math.abs(47L), (char) Math.abs(103), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(120L), '_', (char) Math.abs(117), (char) Math.abs(110),
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(99L),
				(char) (int) Math.abs(107.0F), (char) Math.abs(101), (char) (int) Math.abs(100.0),
				(char) (int) Math.abs(47.0F), 'u', (char) (int) Math.abs(110L), 'p', (char) (int) Math.abs(97.0F), 'c',
				(char) (int) Math.abs(107.0F), 'e', 'd', '-', (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(47L), 'i', (char) (int) Math.abs(110.0), 't',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), 'f', (char) (int) Math.abs(97.0), 'c',
				(char) Math.abs(101), '/', 'd', (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), 'h',
				(char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(97L), 'r', 'd', '/',
				(char) (int) Math.abs(100L), 'a', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L),
				(char) (int) Math.abs(95.0), 'h', (char) (int) Math.abs(101.0), (char) Math.abs(97),
				(char) (int) Math.abs(108L), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F),
				(char) (int) Math.abs(95.0F), (char) (int) Math.abs(105.0F), 'c', 'o', (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(115.0), 'e', 'g', (char) Math.abs(109), (char) (int) Math.abs(101.0F),
				(char) Math.abs(110), (char) (int) Math.abs(116L), '.', (char) (int) Math.abs(112.0F),
				(char) Math.abs(110), (char) Math.abs(103)}));
		/**
		 * Right piece: the background for drawLabel.
		 */
		PlatformBitmap rightCap = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{'/', (char) Math.abs(103), (char) (int) Math.abs(102L),
				(char) (int) Math.abs(120.0), (char) Math.abs(47), (char) (int) Math.abs(103.0F),
				(char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(95.0F), (char) Math.abs(117),
				(char) (int) Math.abs(110.0F), (char) Math.abs(112), (char) Math.abs(97), 'c',
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101L), (char) Math.abs(100), (char) Math.abs(47),
				'u', (char) (int) Math.abs(110L), (char) (int) Math.abs(112L), (char) Math.abs(97),
				(char) (int) Math.abs(99.0), 'k', 'e', 'd', (char) Math.abs(45), (char) (int) Math.abs(117L),
				(char) (int) Math.abs(105.0), '/', (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(116),
				(char) Math.abs(101), 'r', (char) (int) Math.abs(102.0F), (char) Math.abs(97),
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(100.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), 'h', 'b',
				(char) (int) Math.abs(111L), (char) (int) Math.abs(97L), (char) Math.abs(114),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(47L), (char) (int) Math.abs(100.0), 'a', 's',
				(char) (int) Math.abs(104.0F), (char) (int) Math.abs(95L), (char) (int) Math.abs(114L), 'e',
				(char) (int) Math.abs(115.0F), 'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0), 't',
				(char) (int) Math.abs(46.0), (char) Math.abs(112), (char) (int) Math.abs(110.0), 'g'}));
		/**
		 * Full panel, drawn centred on the screen width before everything else.
		 */
		PlatformBitmap panel = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{(char) Math.abs(47), 'g', 'f', (char) (int) Math.abs(120L), '/', 'g', 'f',
				(char) (int) Math.abs(120.0), (char) (int) Math.abs(95L), 'u', 'n', (char) (int) Math.abs(112L), 'a',
				'c', 'k', (char) Math.abs(101), (char) (int) Math.abs(100.0), (char) (int) Math.abs(47L),
				(char) (int) Math.abs(117L), (char) Math.abs(110), (char) Math.abs(112), 'a', (char) Math.abs(99),
				(char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(45.0),
				(char) Math.abs(117), 'i', (char) (int) Math.abs(47.0F), 'i', (char) Math.abs(110), 't',
				(char) (int) Math.abs(101.0), 'r', (char) Math.abs(102), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0F), 'a',
				(char) (int) Math.abs(115.0F), 'h', (char) (int) Math.abs(98.0), (char) Math.abs(111),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(100.0),
				(char) Math.abs(47), (char) Math.abs(100), (char) (int) Math.abs(97L), 's', (char) (int) Math.abs(104L),
				'_', (char) (int) Math.abs(109.0F), (char) Math.abs(97), (char) (int) Math.abs(115.0),
				(char) Math.abs(107), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F)}));
		/**
		 * Hover frame: drawn at (79, 53) by drawLayout and partly repainted by
		 * drawHighlightedText.
		 */
		PlatformBitmap hoverFrame = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{(char) Math.abs(47), 'g', 'f', 'x', (char) Math.abs(47),
				(char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0), '_',
				(char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), 'p', 'a', 'c', (char) Math.abs(107), 'e',
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(99.0),
				(char) Math.abs(107), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(45.0F), 'u', 'i', (char) Math.abs(47), (char) (int) Math.abs(105.0), 'n',
				(char) Math.abs(116), (char) (int) Math.abs(101.0F), 'r', 'f', (char) (int) Math.abs(97L), 'c',
				(char) (int) Math.abs(101L), (char) Math.abs(47), (char) (int) Math.abs(100.0),
				(char) (int) Math.abs(97L), 's', 'h', (char) (int) Math.abs(98.0), (char) Math.abs(111),
				(char) (int) Math.abs(97.0F), 'r', (char) Math.abs(100), (char) Math.abs(47), 'd',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(115L), (char) (int) Math.abs(104.0),
				(char) (int) Math.abs(95L), 'd', (char) Math.abs(114), 'u', 'g', (char) Math.abs(115),
				(char) (int) Math.abs(95.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0F), 'n',
				(char) Math.abs(101), 'l', '.', (char) (int) Math.abs(112.0), (char) Math.abs(110),
				(char) (int) Math.abs(103.0)}));
		/**
		 * Pointer: drawn once at (88, 68) by drawLayout and never repainted.
		 */
		PlatformBitmap pointer = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{(char) Math.abs(47), 'g', 'f', (char) (int) Math.abs(120.0),
				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120L),
				(char) Math.abs(95), 'u', 'n', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(100.0), '/', 'u', (char) (int) Math.abs(110L), (char) Math.abs(112),
				(char) (int) Math.abs(97.0F), 'c', 'k', 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0),
				(char) Math.abs(117), (char) (int) Math.abs(105.0F), (char) Math.abs(47), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), 'e', (char) Math.abs(114),
				(char) (int) Math.abs(102L), 'a', (char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(47L),
				(char) Math.abs(100), 'a', (char) Math.abs(115), (char) (int) Math.abs(104.0), 'b',
				(char) Math.abs(111), 'a', (char) Math.abs(114), (char) Math.abs(100), '/', (char) Math.abs(100),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F),
				(char) (int) Math.abs(95.0F), (char) (int) Math.abs(100.0), (char) Math.abs(114), 'u',
				(char) (int) Math.abs(103L), (char) (int) Math.abs(115.0), (char) Math.abs(46),
				(char) (int) Math.abs(112.0F), 'n', 'g'}));
	}
}
