/*
 * Renders a text string once onto an offscreen surface and animates it. When a bitmap font is
 * given, load fetches the glyph bitmaps and, after every one has reported loaded, builds a
 * GlyphSurface. Otherwise it measures the text with the canvas font in two asynchronous steps,
 * SurfaceLoadCallback and then TextSurfaceLoadCallback, and builds a TextSurface. On either path
 * the surface field stays null until that moment, and the LoadListener is told afterwards. Each
 * tick pushes the current value of every unfinished transformation into the pivots, the surface
 * opacity or the surface base size, and draw copies the offscreen canvas onto the target, centred
 * in the area reserved for the largest scale.
 */
package privabex.engine.client.ui.fontgraphic;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.TransformationOld;

/**
 * Draws a piece of text, either from a bitmap font's glyphs or from a canvas font, and animates it through a list of transformations.
 */
public class FontDrawable implements Drawable.Hittable, Drawable.DrawableAnimatedAndRemovable {
	/**
	 * Draws the label with the canvas's own text rendering; text holds the font specifier passed
	 * to setFont, and label is the string actually drawn.
	 */
	static class TextSurface extends RenderSurface {
		private String text;
		private String label;

		public TextSurface(String text, String label, float baseSize, float scale, int width, int height) {
			super(baseSize, scale, width, height);

			this.text = text;
			this.label = label;
		}

		@Override
		void drawContents(ICanvas canvas) {
			canvas.setFont(text);
			canvas.setTextBaseline(ICanvas.TextBaseline.TOP);
			canvas.setStrokeStyle(new String(new char[]{'#', (char) Math.abs(48), (char) (int) Math.abs(48.0F),
					(char) (int) Math.abs(48.0F), (char) Math.abs(48), '0', (char) (int) Math.abs(48L)}));
			canvas.setFillStyle(new String(new char[]{'#', (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0F),
					(char) Math.abs(102), (char) (int) Math.abs(102.0F), 'f', (char) Math.abs(102)}));
			// With a top baseline, a y of 5 puts the label just below the canvas top; stroking
			// first and filling second lays the fill over the outline.
			canvas.strokeText(label, 0, 1 + 4);
			canvas.fillText(label, 0, 1 + 4);
		}
	}

	/**
	 * Lays bitmap glyphs side by side; drawn turns true only once drawContents has painted them
	 * onto the offscreen canvas.
	 */
	private static class GlyphSurface extends RenderSurface {
		private List<PlatformBitmap> glyphs;
		private boolean drawn;

		public GlyphSurface(Fonts.Font font, String text, float baseSize, float scale, List<PlatformBitmap> glyphs) {
			// The size is read from the glyph bitmaps, so every glyph must already know its width
			// and height, which load ensures by building this only after all have loaded.
			super(baseSize, scale, measureWidth(font, text, glyphs), measureHeight(glyphs));

			this.glyphs = glyphs;
		}

		@Override
		void blit(ICanvas canvas, final double sourceX, final double sourceY, final double sourceWidth, final double sourceHeight, final double destX, final double destY,
				final double destWidth, final double destHeight) {
			// Until the contents have been painted once, the copy is deferred: a fresh counting
			// listener is registered on every glyph and the real blit runs when its count reaches
			// the glyph count, so several early calls each queue their own deferred blit.
			if (drawn) {
				super.blit(canvas, sourceX, sourceY, sourceWidth, sourceHeight, destX, destY, destWidth, destHeight);
			} else {
				// wait for the images to load
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {
					int count = 0;

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						count++;
						if (count >= glyphs.size()) {
							GlyphSurface.super.blit(canvas, sourceX, sourceY, sourceWidth, sourceHeight, destX, destY, destWidth, destHeight);
						}
					}
				};

				for (PlatformBitmap glyph : glyphs) {
					MapScreen.getGameEngine().getImageManager().onReady(glyph, listener);
				}
			}
		}

		@Override
		void drawContents(ICanvas canvas) {
			// `canvas` is this RenderSurface's offscreen canvas, and so here as part of this class we know we're only deal with this RenderSurface's business.
			// we're not trying to render this view on the screen yet
			int x = 0;
			for (PlatformBitmap glyph : glyphs) {
				canvas.drawImage(glyph, x, 0, glyph.getWidth(), glyph.getHeight());
				// Each glyph advances the pen by 80% of its width, so neighbours overlap; glyphs
				// of width 10 and 20 start at x 0 and 8.
				x += glyph.getWidth() * 0.8f;
			}

			// Later blits see this and copy the canvas straight away.
			drawn = true;
		}

		/**
		 * Sums the same 80% advances as drawContents and then adds the last glyph's advance once
		 * more; three glyphs of width 10 give 8 + 8 + 8 + 8 = 32.
		 */
		private static int measureWidth(Fonts.Font font, String text, List<PlatformBitmap> map) {
			int result = 0;
			List<PlatformBitmap> glyphs = font.loadGlyphs(text);
			for (PlatformBitmap glyph : glyphs) {
				result += glyph.getWidth() * 0.8f;
			}

			result += glyphs.get(glyphs.size() - 1).getWidth() * 0.8f;
			return result;
		}

		/**
		 * Uses the first glyph's height, rounded up, so the list must not be empty.
		 */
		private static int measureHeight(List<PlatformBitmap> map) {
			return (int) Math.ceil(map.get(0).getHeight() * (1));
		}
	}

	/**
	 * Holds one lazily painted offscreen canvas at base size, plus two derived sizes: the scaled
	 * size, fixed at construction from the maximum scale, and the pixel size, base dimensions
	 * times the current baseSize, which the scale transformation changes. FontDrawable.update
	 * reads and clears the canvas field directly.
	 */
	abstract static class RenderSurface {
		private ICanvas canvas;
		private int baseHeight;
		private int baseWidth;
		private int scaledHeight;
		private int scaledWidth;
		private float baseSize;
		private float opacity;
		private int cachedHeight;
		private int cachedWidth;

		public RenderSurface(float baseSize, float scale, int w, int h) {
			this.baseSize = baseSize;
			this.opacity = 1.0f;

			this.baseWidth = w;
			this.baseHeight = h;
			// The cast truncates: width 45 at scale 1.5 gives 67.
			this.scaledWidth = (int) (w * scale);
			this.scaledHeight = (int) (h * scale);
		}

		/**
		 * Creates and paints the canvas on first use; after update has nulled it, the next call
		 * repaints it.
		 */
		private ICanvas getCanvas() {
			if (canvas == null) {
				canvas = CanvasDrawer.createCanvas(baseWidth, baseHeight);
				drawContents(canvas);
			}
			return canvas;
		}

		/**
		 * Blit this object.
		 */
		void blit(final ICanvas canvas, final double sourceX, final double sourceY, final double sourceWidth, final double sourceHeight, final double destX, final double destY,
				final double destWidth, final double destHeight) {
			// The previous global alpha is restored so this surface's opacity does not carry over
			// to later drawing on the target canvas.
			final double oldAlpha = canvas.getGlobalAlpha();
			canvas.setGlobalAlpha(opacity);
			canvas.drawCanvasRegion(getCanvas(), sourceX, sourceY, sourceWidth, sourceHeight, destX, destY, destWidth, destHeight);
			canvas.setGlobalAlpha(oldAlpha);
		}

		/**
		 * Draws this surface's contents onto its offscreen canvas.
		 */
		abstract void drawContents(ICanvas canvas);

		/**
		 * Reading the surface size creates and paints the canvas if it does not exist yet.
		 */
		public int getSurfaceHeight() {
			return getCanvas().getHeight();
		}

		public int getSurfaceWidth() {
			return getCanvas().getWidth();
		}

		public int getScaledHeight() {
			return scaledHeight;
		}

		public int getScaledWidth() {
			return scaledWidth;
		}

		public float getOpacity() {
			return opacity;
		}

		public float getBaseSize() {
			return baseSize;
		}

		/**
		 * Zero means not yet computed, so a size that rounds to zero is recomputed on every call;
		 * base height 20 at baseSize 1.5 gives 30.
		 */
		int getPixelHeight() {
			if (cachedHeight == 0) {
				cachedHeight = Math.round(baseHeight * baseSize);
			}
			return cachedHeight;
		}

		int getPixelWidth() {
			if (cachedWidth == 0) {
				cachedWidth = Math.round(baseWidth * baseSize);
			}
			return cachedWidth;
		}

		public void setOpacity(float opacity) {
			this.opacity = opacity;
		}

		/**
		 * Zeroing the caches makes the next pixel-size call use the new size.
		 */
		public void setBaseSize(float size) {
			this.baseSize = size;
			// clear cached values
			cachedWidth = 0;
			cachedHeight = 0;
		}
	}

	/**
	 * Surface the text is rendered to; set once loading has completed.
	 */
	RenderSurface surface;

	/**
	 * Stored position; getX and getY add the viewport offset to it.
	 */
	private float x;
	private float y;

	/**
	 * Driven by the X and Y transformation properties and written out by appendIdentity; draw does
	 * not read them.
	 */
	private float pivotX;
	private float pivotY;

	/**
	 * Stays null on the canvas-font path, which isLoading relies on.
	 */
	private transient List<PlatformBitmap> glyphs;
	private transient Callback clickCallback;

	/**
	 * Set by finish so that isRemoved reports true whatever state the transformations are in.
	 */
	private boolean finished;

	private List<FontTransformation> transformations;
	private Fonts.Font font;
	private float scale;
	/**
	 * Package-visible because the measurement callbacks read text and fontFace.
	 */
	String text;
	String fontFace;

	/**
	 * Loading starts here and completes asynchronously, so surface may still be null when the
	 * constructor returns.
	 */
	private FontDrawable(String text, Fonts.Font font, String fontFace, List<FontTransformation> transformations, float scale, LoadListener listener) {
		String stomp = new String(new char[0]) + Math.random();
		this.transformations = transformations;
		this.font = font;
		this.scale = scale;
		this.text = text;
		this.fontFace = fontFace;

		load(listener);
	}

	/**
	 * Creates a drawable for the given text.
	 */
	public FontDrawable(String text, Fonts.Font font, List<FontTransformation> transformations, float scale, LoadListener listener) {
		this(text, font, null, transformations, scale, listener);
	}

	/**
	 * Set up the state of the item.
	 */
	private void load(final LoadListener listener) {
		// step through the transformation looking for [minimum] scale
		float minScale = this.scale;
		float maxScale = this.scale;
		float opacity = 1.0f;
		// Each SCALE transformation overwrites both bounds with its own range, so the last one
		// wins; a scale from 2 down to 0.5 gives min 0.5 and max 2. For OPACITY only the start
		// value of the last one is kept, as the initial opacity.
		if (transformations != null) {
			for (FontTransformation transformation : transformations) {
				if (transformation.property.equals(FontTransformation.TransformationProperty.SCALE)) {
					minScale = (float) Math.min(transformation.transformation.getStartValue(), transformation.transformation.getEndValue());
					maxScale = (float) Math.max(transformation.transformation.getStartValue(), transformation.transformation.getEndValue());
				} else if (transformation.property.equals(FontTransformation.TransformationProperty.OPACITY)) {
					opacity = (float) transformation.transformation.getStartValue();
				}
			}
		}

		if (font != null) {
			// we have a font to load from, so use that if it's provided
			glyphs = font.loadGlyphs(text);
			// Final copies let the anonymous listener use these values after load has returned.
			final float scaleMin = minScale;
			final float scaleMax = maxScale;
			final float opacityRef = opacity;

			// Notifications are counted across all glyphs, and the surface is built and the
			// listener told only when the count reaches the glyph count, so an empty glyph list
			// never produces a surface.
			ImageManager.ImageLoadCallback imageListener = new ImageManager.ImageLoadCallback() {
				int count = 0;

				@Override
				public void onImageLoaded(PlatformBitmap image) {
					count++;
					if (count >= glyphs.size()) {
						// The minimum scale becomes the starting base size and the maximum scale
						// sizes the reserved area.
						surface = new GlyphSurface(font, text, scaleMin, scaleMax, glyphs);
						surface.setOpacity(opacityRef);
						if (listener != null) {
							listener.onLoaded(FontDrawable.this);
						}
					}
				}
			};

			for (PlatformBitmap glyph : glyphs) {
				MapScreen.getGameEngine().getImageManager().onReady(glyph, imageListener);
			}
		} else {
			// no font is provided, generate the font based on the fallback font specifier
			final float scaleFinal = minScale;
			final float scaleMax = maxScale;
			final float opacityFinal = opacity;
			// set up the scratch canvas
			if (scratchCanvas == null) {
				// Measuring only needs a canvas to carry the font, so a small one is created once
				// and reused by SurfaceLoadCallback for its second measurement.
				scratchCanvas = CanvasDrawer.createCanvas(8, 8);
			}

			// The callback receives the measured text width and starts a second measurement before
			// any surface exists.
			CanvasDrawer.measureTextOn(scratchCanvas, text, fontFace, new SurfaceLoadCallback(this, scaleFinal, scaleMax, opacityFinal, listener));
		}
	}

	ICanvas scratchCanvas;

	@Override
	public boolean isLoading() {
		// Reports loading while any glyph bitmap is still unloaded; with no glyph list it reports
		// false.
		boolean needsFlip = false;
		if (glyphs == null) {
			return needsFlip;
		}
		for (PlatformBitmap glyph : glyphs) {
			if (!glyph.isLoaded()) {
				needsFlip = true;
			}
		}
		return needsFlip;
	}

	@Override
	public int getDepth() {
		// Depth follows the on-screen y, viewport offset included.
		return getY();
	}

	@Override
	public void update() {
		// Releases the offscreen canvas through the image manager and drops the reference, so each
		// draw after an update repaints the contents from scratch.
		if (surface != null && surface.canvas != null) {
			MapScreen.getGameEngine().getImageManager().clearCanvas(surface.canvas);
			surface.canvas = null;
		}
	}

	@Override
	public Rectangle getBounds() {
		// Bounds sit at the origin and use the scaled size reserved for the largest scale.
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	@Override
	public DrawableAnimatedType getType() {
		return DrawableAnimatedType.FONTDRAWABLE;
	}

	@Override
	public int getHeight() {
		// Both sizes read surface, so they need loading to have completed.
		return surface.getScaledHeight();
	}

	@Override
	public int getWidth() {
		return surface.getScaledWidth();
	}

	@Override
	public int getX() {
		// Adds the viewport's x to the stored position.
		return (int) x + PrivabexEngineCoreLoader.getInstance().getViewportX();
	}

	@Override
	public int getY() {
		return (int) y + PrivabexEngineCoreLoader.getInstance().getViewportY();
	}

	@Override
	public boolean isRemoved() {
		// Removal comes from finish, from a null transformation list, or from every transformation
		// having finished; an empty list counts as removed at once.
		if (finished) {
			return true;
		}

		if (transformations == null) {
			return true;
		}

		for (FontTransformation transformation : transformations) {
			if (!transformation.transformation.isFinished()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void tick() {
		// The current value is applied before step advances it, so each tick shows the value the
		// previous step reached, and the finished callback fires on the tick whose step completed
		// the transformation. Opacity and scale write into surface, so ticking needs the surface
		// to exist.
		if (transformations != null) {
			for (FontTransformation transformation : transformations) {
				if (!transformation.transformation.isFinished()) {
					// apply the transformation to whichever property is the right one on this object
					transformation.property.apply(this, transformation.transformation);

					// take a step now
					transformation.transformation.step();

					// fire the callback if it was just finished
					if (transformation.transformation.isFinished() && transformation.finishedCallback != null) {
						transformation.finishedCallback.perform();
					}
				}
			}
		}
	}

	protected boolean isFinishedFlag() {
		return finished;
	}

	public void setClickCallback(Callback clickCallback) {
		this.clickCallback = clickCallback;
	}

	public void finish() {
		finished = true;
	}

	@Override
	public String toString() {
		// Wraps text between a fixed prefix and suffix.
		return new String(new char[]{'t', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(120.0F),
				(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0),
				(char) Math.abs(39)}) + text + new String(new char[]{(char) Math.abs(39)});
	}

	@Override
	public void appendIdentity(StringBuilder builder) {
		// Appends the surface base size, opacity, both pivots and the base size again, with a
		// one-character separator between each, so this needs the surface to exist.
		builder.append(surface.getBaseSize());
		builder.append(new String(new char[]{(char) Math.abs(95)}));
		builder.append(surface.getOpacity());
		builder.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
		builder.append(pivotX);
		builder.append(new String(new char[]{(char) (int) Math.abs(95L)}));
		builder.append(pivotY);
		builder.append(new String(new char[]{(char) (int) Math.abs(95L)}));
		builder.append(surface.baseSize);
	}

	/**
	 * Pairs a transformation with the property of a {@link FontDrawable} it drives, and an optional callback fired when the transformation finishes.
	 */
	public static class FontTransformation implements Serializable {
		private static final long serialVersionUID = 1L;
		private TransformationOld transformation;
		private TransformationProperty property;
		/**
		 * Transient, so a deserialized pair has no callback and tick simply skips it.
		 */
		private transient Callback finishedCallback;

		@Deprecated
		public FontTransformation() {
		}

		public FontTransformation(TransformationOld transformation, TransformationProperty property) {
			this(transformation, property, null);
		}

		public FontTransformation(TransformationOld transformation, TransformationProperty property, Callback finishedCallback) {
			this.transformation = transformation;
			this.property = property;
			this.finishedCallback = finishedCallback;
		}

		/**
		 * The four constants name the animatable properties, and each subclass writes one value
		 * into its target.
		 */
		public abstract static class TransformationProperty implements Serializable {
			private static final long serialVersionUID = 1L;
			public static final TransformationProperty SCALE = new TransformationPropertyScale();
			public static final TransformationProperty OPACITY = new TransformationPropertyOpacity();
			public static final TransformationProperty X = new TransformationPropertyX();
			public static final TransformationProperty Y = new TransformationPropertyY();

			TransformationProperty() {
				// blank constructor
			}

			/**
			 * Apply the given transformation onto the given target.
			 */
			public abstract void apply(FontDrawable target, TransformationOld transformation);

			@Override
			public boolean equals(Object o) {
				// Equality is by class name, so instances created by deserialization still match
				// the SCALE and OPACITY constants that load compares against.
				return o.getClass().getName().equals(getClass().getName());
			}
		}

		static class TransformationPropertyY extends TransformationProperty {
			private static final long serialVersionUID = 1L;

			@Override
			public void apply(FontDrawable target, TransformationOld transformation) {
				// The X and Y properties drive the pivots, not the drawn position x and y.
				target.pivotY = (float) transformation.getCurrentValue();
			}
		}

		static class TransformationPropertyX extends TransformationProperty {
			private static final long serialVersionUID = 1L;

			@Override
			public void apply(FontDrawable target, TransformationOld transformation) {
				target.pivotX = (float) transformation.getCurrentValue();
			}
		}

		static class TransformationPropertyOpacity extends TransformationProperty {
			private static final long serialVersionUID = 1L;

			@Override
			public void apply(FontDrawable target, TransformationOld transformation) {
				// The new opacity takes effect at the next blit.
				target.surface.setOpacity((float) transformation.getCurrentValue());
			}
		}

		static class TransformationPropertyScale extends TransformationProperty {
			private static final long serialVersionUID = 1L;

			@Override
			public void apply(FontDrawable target, TransformationOld transformation) {
				// Changing the base size moves draw's pixel size and centring offsets, while the
				// reserved scaled size stays fixed.
				target.surface.setBaseSize((float) transformation.getCurrentValue());
			}
		}
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public void draw(ICanvas graphics, int clipX, int clipY, Rectangle areaToUpdate, int boundingWidth, int boundingHeight) {
		// The surface is drawn at pixel size and centred in the scaled area: scaled width 200 and
		// pixel width 150 give an offset of 25. The whole offscreen canvas is the source, so the
		// resizing happens in drawCanvasRegion.
		int lineOffsetX = (surface.getScaledWidth() - surface.getPixelWidth()) / 2;
		int lineOffsetY = (surface.getScaledHeight() - surface.getPixelHeight()) / 2;
		surface.blit(graphics, 0, 0, surface.getSurfaceWidth(), surface.getSurfaceHeight(), clipX + lineOffsetX, clipY + lineOffsetY, surface.getPixelWidth(), surface.getPixelHeight());
	}

	@Override
	public boolean onClick(int clickX, int clickY) {
		// Reports the click as handled even when no callback is set.
		if (clickCallback != null) {
			clickCallback.perform();
		}
		return true;
	}

	/**
	 * Notified once the drawable's surface is ready.
	 */
	public interface LoadListener {
		/**
		 * Called after the surface field has been set.
		 */
		public void onLoaded(FontDrawable drawable);
	}
}
