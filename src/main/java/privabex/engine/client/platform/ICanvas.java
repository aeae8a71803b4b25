/*
 * Drawing surface shared by the platform backends, shaped after the browser canvas 2D context.
 * Callers set drawing state (font, alignment, line and fill styles, shadows, alpha, compositing
 * and transform), build paths with beginPath, moveTo, lineTo, arc, quadraticCurveTo and rect, and
 * then finish them with fill, stroke or clip. Images, named images and other canvases are copied
 * in whole or by region, and pixels can be read and written through CanvasImageDataApi. save and
 * restore bracket state changes, and release ends the canvas's use. Nested enums give each option
 * a fixed string, and the paint interfaces let gradients and patterns stand in for colour strings.
 */
package privabex.engine.client.platform;

import privabex.engine.client.domain.geometry.Rectangle;

public interface ICanvas 
{
	public void setMiterLimit(double miterLimit);
	public void setFont( String font );
	/**
	 * Text alignment and baseline take enums, while the line cap is passed as a plain string.
	 */
	public void setTextBaseline(TextBaseline textBaseline);
	
	public void setTextAlign(TextAlign textAlign);
	
	public void setLineCap(String lineCap);
	
	public void setLineWidth(double lineWidth);

	public void setStrokeStyle(String strokeStyle);
	
	/**
	 * Fill and stroke each have two forms: a colour string, or a CanvasPaintApi, which covers
	 * gradients and patterns because both extend it.
	 */
	public void setFillStyle(String fillStyle);
	
	public void setFillPaint( final CanvasPaintApi fillStyle );
	
	public void setStrokeStyle( final CanvasPaintApi strokeStyle );
	
	/**
	 * Wraps a style string as a CanvasPaintApi so it can go through the same paint setters as
	 * gradients and patterns.
	 */
	public CanvasPaintApi createPaint(String style);
	
	/**
	 * The gradient runs from (x0, y0) to (x1, y1); its colours are added afterwards with
	 * addColorStop.
	 */
	public CanvasGradientApi createLinearGradient(double x0, double y0, double x1, double y1);
	
	/**
	 * There are three pattern sources: a bitmap with a Repetition constant, another canvas with a
	 * repeat string, or a bitmap with a repeat string.
	 */
	public CanvasPatternApi createPattern(PlatformBitmap image, Repetition repeat);

	public CanvasPatternApi createPattern(ICanvas image, String repeat);
	
	public CanvasPatternApi createPattern(PlatformBitmap image, String repeat);

	/**
	 * clearRect works on a given rectangle, while clear takes no bounds.
	 */
	public void clearRect(double x, double y, double width, double height);
	
	public void clear();

	public void fillRect(double x, double y, double w, double h);

	public void strokeRect(double x, double y, double w, double h);

	/**
	 * Width and height are whole pixels here and in getWidth and getHeight, unlike the double
	 * coordinates used for drawing.
	 */
	public void setSize(int width, int height);
	
	/**
	 * Path calls build up the current path, which fill, stroke or clip then use; beginPath starts
	 * a fresh one.
	 */
	public void beginPath();

	public void closePath();

	public void lineTo(double x, double y);

	/**
	 * Both text calls place the text at (x, y) using the current font, alignment and baseline.
	 */
	public void fillText(String text, double x, double y);
	
	public void strokeText(String text, double x, double y);
	
	public double measureText(String text);
	
	public float[] getTransformArray();
	
	public int getHeight();
	
	public int getWidth();

	/**
	 * Reads a rectangle of pixels into a CanvasImageDataApi; putImageData writes one back at (dx,
	 * dy).
	 */
	public CanvasImageDataApi getImageData( double x, double y, double width, double height );

	/**
	 * drawImage comes in scaled and unscaled forms, and drawImageRegion also picks a source
	 * rectangle.
	 */
	public void drawImage(PlatformBitmap image, double dx, double dy, double dWidth, double dHeight);

	public void drawImage(PlatformBitmap image, double dx, double dy);

	/**
	 * Draws the source rectangle (sx, sy, sWidth, sHeight) of image into the destination rectangle
	 * (dx, dy, dWidth, dHeight).
	 */
	public void drawImageRegion(PlatformBitmap image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight);

	/**
	 * Takes the image by name rather than as a PlatformBitmap, plus two rectangles of four values
	 * each.
	 */
	public void drawNamedImage(String imageName, double dx, double dy, double dWidth, double dHeight, double drawX, double drawY, double drawWidth, double drawHeight);

	public void putImageData(CanvasImageDataApi imageData, double dx, double dy);

	/**
	 * translate, scale and rotate change the current transform; setTransform replaces it with six
	 * values in the order scaleX, skewY, skewX, scaleY, translateX, translateY.
	 */
	public void translate(double tx, double ty);

	public void scale(double scaleX, double scaleY );
	
	public void setTransform( double scaleX, double skewY, double skewX, double scaleY, double translateX, double translateY );
	
	public void rotate(double angle);

	/**
	 * This arc ends with a boolean flag; the five-argument overload further down leaves the flag
	 * out.
	 */
	public void arc(double xm, double ym, double r, double s, double l, boolean t);

	public void quadraticCurveTo(double cpx, double cpy, double x, double y);

	public void moveTo(double x, double y);

	public void rect(double x, double y, double width, double height);

	public void fill();

	public void stroke();

	/**
	 * Makes the current path the clip region.
	 */
	public void clip();

	/**
	 * Canvas-to-canvas copies mirror the image calls: source rectangle then destination rectangle,
	 * scaled, unscaled, or at an int position limited by a Rectangle.
	 */
	public void drawCanvasRegion(ICanvas aux, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);
	
	public void drawCanvas(ICanvas aux, double dx, double dy, double dw, double dh);
	
	public void drawCanvas(ICanvas aux, double dx, double dy);
	
	public void drawCanvas(ICanvas aux, int dx, int dy, Rectangle clip);
	
	public void flush();
	
	/**
	 * save and restore come in pairs, and restore returns to the state stored by the matching
	 * save.
	 */
	public void save();
	
	public void restore();
	
	/**
	 * Shadow state is set part by part: x offset, y offset, colour string and blur amount.
	 */
	public void setShadowOffsetX(double x);
	
	public void setShadowOffsetY(double y);
	
	public void setShadowColor(String color);
	
	public void setShadowBlur(double value);
	
	/**
	 * resetClip clears the clip region that clip set.
	 */
	public void resetClip();
	
	public double getGlobalAlpha();

	public void setGlobalAlpha(double alpha);

	/**
	 * Compositing can be set with the Composite enum or a raw operation string;
	 * getCompositeOperation returns the string form.
	 */
	public void setCompositeOperation(Composite value);

	public void setGlobalCompositeOperation(String operation);

	public String getCompositeOperation();

	/**
	 * Traces a rectangle with corners of the given radius and strokes it.
	 */
	public void strokeRoundedRectangle(int x, int y, int width, int height, int radius);

	/**
	 * Starts a new path with a rectangle with corners of the given radius, for a following fill,
	 * stroke or clip.
	 */
	public void drawRoundedRect(int x, int y, int width, int height, int radius);

	/**
	 * Hands the canvas back: its resources are freed on the engine's task queue, and isReleased is
	 * true from this call on.
	 */
	public void release();

	public boolean isReleased();

	/** A counter the canvas bumps whenever its pixels change (draws, fills, strokes, clears). */
	public long getRevision();
	
	public String getFont();

	public void arc( double x, double y, double radius, double startAngle, double endAngle );

	/**
	 * A pattern is a paint, so createPattern results can go straight to setFillPaint or
	 * setStrokeStyle.
	 */
	public interface CanvasPatternApi extends CanvasPaintApi {}

	/**
	 * Each constant keeps the string handed to its constructor in value, and the other option
	 * enums follow the same pattern.
	 */
	public enum Repetition {
		NO_REPEAT(new String(new char[]{(char) (int) Math.abs(110L), 'o', '-', (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(101.0), 'p', (char) (int) Math.abs(101.0F), 'a', (char) Math.abs(116)})),
		REPEAT(new String(new char[]{'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(112L), 'e', 'a',
				(char) Math.abs(116)})),
		REPEAT_X(new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(112.0), 'e', 'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(45L),
				(char) Math.abs(120)})),
		REPEAT_Y(new String(new char[]{(char) (int) Math.abs(114L), 'e', 'p', 'e', (char) (int) Math.abs(97.0), 't',
				(char) (int) Math.abs(45.0), (char) (int) Math.abs(121.0)}));
		
		private final String value;
		
		private Repetition(String value) {
			this.value = value;
		}
	}
	
	/**
	 * Constants for setCompositeOperation.
	 */
	public enum Composite {
		COPY(new String(new char[]{'c', (char) (int) Math.abs(111.0), (char) (int) Math.abs(112.0F),
				(char) Math.abs(121)})),
		DESTINATION_ATOP(new String(new char[]{(char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(115L),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) Math.abs(97),
				(char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(45.0),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L),
				(char) (int) Math.abs(112.0F)})),
		DESTINATION_IN(new String(new char[]{(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(115.0F), 't', 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(97L),
				(char) Math.abs(116), (char) (int) Math.abs(105L), (char) Math.abs(111), (char) Math.abs(110), '-', 'i',
				(char) (int) Math.abs(110.0F)})),
		DESTINATION_OUT(new String(new char[]{(char) (int) Math.abs(100.0), 'e', 's', (char) Math.abs(116),
				(char) Math.abs(105), (char) (int) Math.abs(110.0), 'a', 't', 'i', (char) (int) Math.abs(111.0), 'n',
				(char) (int) Math.abs(45.0), (char) (int) Math.abs(111L), (char) Math.abs(117),
				(char) (int) Math.abs(116.0)})),
		DESTINATION_OVER(new String(new char[]{'d', (char) (int) Math.abs(101.0), 's', 't', 'i',
				(char) (int) Math.abs(110L), 'a', 't', 'i', (char) Math.abs(111), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(45.0F), (char) (int) Math.abs(111L), 'v', (char) (int) Math.abs(101L),
				(char) (int) Math.abs(114L)})),
		LIGHTER(new String(new char[]{(char) (int) Math.abs(108.0F), 'i', (char) Math.abs(103),
				(char) (int) Math.abs(104.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F), 'r'})),
		SOURCE_ATOP(new String(new char[]{(char) (int) Math.abs(115L), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(117.0), (char) Math.abs(114), 'c', (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(45L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(112.0F)})),
		SOURCE_IN(new String(new char[]{(char) (int) Math.abs(115.0F), 'o', 'u', 'r', (char) (int) Math.abs(99L),
				(char) Math.abs(101), (char) (int) Math.abs(45.0), 'i', (char) Math.abs(110)})),
		SOURCE_OUT(new String(new char[]{'s', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L),
				(char) (int) Math.abs(114L), (char) Math.abs(99), 'e', (char) (int) Math.abs(45L), 'o',
				(char) (int) Math.abs(117.0), 't'})),
		SOURCE_OVER(new String(new char[]{'s', (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(45.0), 'o',
				(char) (int) Math.abs(118.0F), 'e', 'r'})),
		XOR(new String(new char[]{(char) (int) Math.abs(120.0), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(114L)}));
		
		private final String value;
		
		private Composite(String value) {
			this.value = value;
		}
		
	}

	/**
	 * LineCap and LineJoin list stroke end and corner styles, while setLineCap in this interface
	 * takes a string instead.
	 */
	public enum LineCap {
		BUTT(new String(new char[]{(char) Math.abs(98), (char) (int) Math.abs(117L), (char) Math.abs(116),
				(char) (int) Math.abs(116L)})),
		ROUND(new String(new char[]{(char) Math.abs(114), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0F)})),
		SQUARE(new String(new char[]{(char) Math.abs(115), 'q', (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L)}));
		
		private final String value;
		
		private LineCap(String value) {
			this.value = value;
		}
	}

	public enum LineJoin {
		BEVEL(new String(new char[]{(char) (int) Math.abs(98.0), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(108.0F)})),
		MITER(new String(new char[]{(char) (int) Math.abs(109L), (char) (int) Math.abs(105.0F), 't',
				(char) (int) Math.abs(101L), 'r'})),
		ROUND(new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(117.0), 'n', 'd'}));
		
		private final String value;
		
		private LineJoin(String value) {
			this.value = value;
		}
	}

	/**
	 * Constants for setTextAlign.
	 */
	public enum TextAlign {
		CENTER(new String(new char[]{'c', 'e', 'n', (char) Math.abs(116), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(114L)})),
		END(new String(new char[]{(char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(100.0)})),
		LEFT(new String(new char[]{(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(102.0F), (char) (int) Math.abs(116.0)})),
		RIGHT(new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), 'g',
				(char) (int) Math.abs(104.0F), 't'})),
		START(new String(new char[]{'s', (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(116.0)}));
		
		private final String value;
		
		private TextAlign(String value) {
			this.value = value;
		}
	}

	/**
	 * Constants for setTextBaseline.
	 */
	public enum TextBaseline {
		BOTTOM(new String(new char[]{(char) Math.abs(98), (char) (int) Math.abs(111.0), 't', 't', 'o',
				(char) (int) Math.abs(109.0F)})),
		MIDDLE(new String(new char[]{(char) Math.abs(109), 'i', 'd', 'd', (char) (int) Math.abs(108.0F), 'e'})),
		TOP(new String(new char[]{(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(112.0)}));
		
		private final String value;
		
		private TextBaseline(String value) {
			this.value = value;
		}
	}

	/**
	 * Pixel access addressed by x and y coordinates, with a getter per colour channel and alpha, and
	 * a setter per colour channel taking the new value first.
	 */
	public interface CanvasImageDataApi 
	{
		/**
		 * Each channel getter reads one pixel at (x, y) and returns its value as an int.
		 */
		public int getRed( int x, int y );

		public int getGreen( int x, int y );

		public int getBlue( int x, int y );

		public int getAlpha( int x, int y );

		/**
		 * Each setter writes a single channel of the pixel at (x, y).
		 */
		public void setRed( int color, int x, int y );

		public void setGreen( int color, int x, int y );

		public void setBlue( int color, int x, int y );
	}
	
	/**
	 * Marker type with no methods, which lets one setter accept colours, gradients and patterns.
	 */
	public interface CanvasPaintApi {}
	
	public interface CanvasGradientApi extends CanvasPaintApi 
	{
		/**
		 * Adds a colour at position x along the gradient line given to createLinearGradient.
		 */
		public void addColorStop( double x, String color );
	}

}
