/*
 * Implements a canvas that draws nothing itself. Each drawing, path, transform and property call
 * is serialized as a text operation tagged with this canvas's random id and handed to the
 * platform's canvas operation batcher, to be carried out elsewhere. All calls write into one
 * shared StringBuilder while holding the canvas's monitor, and every submission passes through
 * submitOperation, which also counts the non-property operations. Property setters copy their
 * values into a local CanvasProperties so a few getters can answer at once, while calls that need
 * a synchronous answer or pixel data throw. Gradients, patterns and other canvases are named in
 * operations by string ids, so a gradient or pattern must be created through this class before it
 * is used as a style.
 */
package privabex.engine.client.worker.proxy;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ICanvasAbstract;
import privabex.engine.client.platform.PlatformBitmap;

public class CanvasProxy extends ICanvasAbstract {

	/**
	 * Identity of this canvas in every serialized operation and the only basis of equals and
	 * hashCode; other proxies name it when they draw from it or build a pattern from it.
	 */
	private String canvasId = "canvasId_" + Math.random();
	
	/**
	 * Local mirror of property values, read by the getters instead of asking the side that draws.
	 */
	private CanvasProperties properties = new CanvasProperties();
	
	/**
	 * Scratch buffer passed to every serialize call of this canvas and of its gradients; each use
	 * happens while holding this canvas's monitor, which keeps operations from different threads
	 * from mixing in it.
	 */
	StringBuilder operationBuffer = new StringBuilder(1024);
	
	/**
	 * Locally tracked size, set by the constructor and setSize; getWidth, getHeight and the
	 * full-canvas check in clearRectangle read it.
	 */
	private int width, height;
	
	public CanvasProxy(int width, int height){
		super();
		this.width = width;
		this.height = height;
	}

	/**
	 * Hands the serialized operation to the batcher, then classifies it: UPDATEPROPERTIES
	 * operations leave the inherited handle counter alone, and every other type increments it. For
	 * example, setFont followed by fillRect raises handle by exactly one. The parameter shadows
	 * the field of the same name.
	 */
	private void submitOperation(StringBuilder operationBuffer){
		PrivabexEngineCore.getPlatform().getCanvasOperationBatcher().addCanvasOperationToBatch(operationBuffer);
		// property updates are not counted as operations
		boolean operationIsModifyProperties = CanvasProxyManager.matchesOperation(operationBuffer, CanvasProxyOperation.TYPE_UPDATEPROPERTIES);
		if(!operationIsModifyProperties){
			System.currentTimeMillis();
			handle++;
		}
	}
	
	@Override
	public synchronized void setSize(int width, int height) {
		// The size is updated before the operation is queued, so a later clearRect over the new
		// full size is recognized as a full clear.
		this.width = width;
		this.height = height;
		submitOperation(CanvasProxyOperation.CANVASSETSIZE.serialize(operationBuffer, canvasId, width, height));
	}
	
	/**
	 * Both clear and clearRect end here. When clearRect covers the whole canvas, the call is
	 * routed through clear(), which comes back with fromClear set and so reaches the else branch;
	 * without the flag the two methods would call each other until the stack overflows. Example:
	 * on an 800x600 canvas clearRect(0, 0, 800, 600) goes to clear(), which submits CLEARRECT
	 * 0,0,800,600, while 0,0,800,599 is submitted directly.
	 */
	private void clearRectangle(double x, double y, double width, double height, boolean fromClear){
		// a full-canvas clear is delegated to clear()
		if(!fromClear && x == 0 && y == 0 && width == this.width && height == this.height){
			clear();
		}else{
			submitOperation(CanvasProxyOperation.CLEARRECT.serialize(operationBuffer, canvasId, x, y, width, height));
		}
	}
	
	@Override
	public synchronized void clear() {
		clearRectangle(0.0, 0.0, getWidth(), getHeight(), true);
	}
	
	@Override
	public synchronized void setGlobalAlpha(double alpha) {
		properties.alpha = alpha;
		// The text uses Java's double formatting, so an alpha of 1 is sent as globalAlpha=1.0.
		String assignment = "globalAlpha=" + alpha;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setGlobalCompositeOperationValue(String globalCompositeOperation) {
		// Composite.valueOf accepts only an exact enum constant name and throws
		// IllegalArgumentException otherwise; for example source-over fails while SOURCE_OVER
		// passes.
		setGlobalCompositeOperation(Composite.valueOf(globalCompositeOperation));
	}

	@Override
	public synchronized void setGlobalCompositeOperation(Composite composite) {
		properties.composite = composite.name();
		// The enum constant name is sent, e.g. globalCompositeOperation=SOURCE_OVER.
		String assignment = "globalCompositeOperation=" + composite.name();
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized double getGlobalAlpha() {
		// Answered from the local copy, with no round trip to the drawing side.
		return properties.alpha;
	}

	@Override
	public synchronized String getGlobalCompositeOperation() {
		return properties.composite;
	}

	@Override
	public synchronized void setTextAlign(TextAlign textAlign) {
		// Forwards the enum constant's name to the string setter, so both setters store and send
		// the same form.
		setTextAlignValue(textAlign.name());
	}

	@Override
	public synchronized void setTextAlignValue(String textAlignment) {
		properties.align = textAlignment;
		String assignment = "textAlign=" + textAlignment;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setTextBaseline(TextBaseline textBaseline) {
		setTextBaselineValue(textBaseline.name());
	}

	@Override
	public synchronized void setTextBaselineValue(String textBaseline) {
		properties.baseline = textBaseline;
		String assignment = "textBaseline=" + textBaseline;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setFont(String font) {
		properties.font = font;
		String assignment = "font=" + font;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized String getFont() {
		return properties.font;
	}

	@Override
	public synchronized double measureText(String text) {
		// A text width is only known where the operations are carried out, so the exception points
		// callers to a callback-based path.
		throw new UnsupportedOperationException("Not supported by proxy canvas, use the ICanvasUtil utility class with callback");
	}

	@Override
	public synchronized void setLineWidth(double lineWidth) {
		properties.lineWidth = lineWidth;
		String assignment = "lineWidth=" + lineWidth;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setMiterLimit(double miterLimit) {
		properties.miterLimit = miterLimit;
		String assignment = "miterLimit=" + miterLimit;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setLineCap(String lineCap) {
		// Only queued; no local copy is kept.
		String assignment = "lineCap=" + lineCap;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setFillStyle(IFillStrokeStyle fillStyle) {
		properties.fillStyle = fillStyle;
		// The cast requires a style produced by this class, through createColorStyle,
		// createLinearGradient or a pattern factory; any other IFillStrokeStyle fails with
		// ClassCastException. The value sent is a pattern or gradient id, or the raw color text of
		// a CSSColorProxy.
		String assignment = "fillStyle=" + ((FillStrokeStyleProxy)fillStyle).getSerializedString();
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setStrokeStyle(IFillStrokeStyle strokeStyle) {
		properties.strokeStyle = strokeStyle;
		String assignment = "strokeStyle=" + ((FillStrokeStyleProxy)strokeStyle).getSerializedString();
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setStrokeStyleColor(String color) {
		String assignment = "strokeStyle=" + color;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}
	
	/**
	 * Common base for the styles this proxy hands out; getSerializedString gives the right-hand
	 * side of a fillStyle= or strokeStyle= assignment.
	 */
	private static abstract class FillStrokeStyleProxy implements IFillStrokeStyle{
		abstract String getSerializedString();
	}

	public static class CanvasPatternProxy extends FillStrokeStyleProxy implements ICanvasPattern{

		/**
		 * Random id that the PATTERNCREATE operation registers and that later style assignments
		 * refer to.
		 */
		private String id = "patternId_" + Math.random();
		
		@Override
		String getSerializedString() {
			return id;
		}
		
	}
	
	public static class CanvasLinearGradientProxy extends FillStrokeStyleProxy implements ICanvasGradient{

		/**
		 * Random id registered by GRADIENTCREATELINEAR in createLinearGradient and named again by
		 * each color stop.
		 */
		private String id = "gradientId_" + Math.random();
		
		@Override
		String getSerializedString() {
			return id;
		}

		/**
		 * Owning canvas, whose buffer, id and submit path the color stops use.
		 */
		private CanvasProxy proxy;
		
		public CanvasLinearGradientProxy(CanvasProxy proxy){
			super();
			this.proxy = proxy;
		}
		
		@Override
		public void addColorStop(double offset, String color) {
			// Locks the owning canvas, the same monitor its synchronized methods hold, because the
			// shared operationBuffer and submitOperation belong to it.
			synchronized(proxy){
				StringBuilder sb = CanvasProxyOperation.GRADIENTADDCOLORSTOP.serialize(
						proxy.operationBuffer, 
						proxy.canvasId,
						id, offset, color);
				proxy.submitOperation(sb);
			}
		}

	}

	@Override
	public synchronized ICanvasGradient createLinearGradient(double x0, double y0, double x1, double y1) {
		// The creation operation is queued before the gradient is returned, so in the batch it
		// precedes every color stop or style assignment that names the gradient's id.
		CanvasLinearGradientProxy gradient = new CanvasLinearGradientProxy(this);
		submitOperation(CanvasProxyOperation.GRADIENTCREATELINEAR.serialize(
				operationBuffer,
				canvasId,
				gradient.id,
				x0, y0, x1, y1));
		return gradient;
	}

	@Override
	public synchronized void setFillStyleColor(String color) {
		String assignment = "fillStyle=" + color;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setFillColor(String color) {
		String assignment = "fillStyle=" + color;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setShadowColor(String color) {
		properties.shadowColor = color;
		String assignment = "shadowColor=" + color;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setShadowOffsetX(double offsetX) {
		properties.shadowOffsetX = offsetX;
		String assignment = "shadowOffsetX=" + offsetX;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setShadowOffsetY(double offsetY) {
		properties.shadowOffsetY = offsetY;
		String assignment = "shadowOffsetY=" + offsetY;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized void setShadowBlur(double blur) {
		properties.shadowBlur = blur;
		String assignment = "shadowBlur=" + blur;
		submitOperation(CanvasProxyOperation.UPDATEPROPERTIES.serialize(operationBuffer, canvasId, assignment));
	}

	@Override
	public synchronized IFillStrokeStyle createColorStyle(String string) {
		// No operation is queued: the color text itself is what a later fillStyle or strokeStyle
		// assignment sends.
		return new CSSColorProxy(string);
	}

	public static class CSSColorProxy extends FillStrokeStyleProxy implements ICanvasPattern{
		String color;
		
		public CSSColorProxy(String color){
			super();
			this.color = color;
		}
		
		@Override
		String getSerializedString() {
			return color;
		}

	}

	@Override
	public synchronized void beginPath() {
		submitOperation(CanvasProxyOperation.BEGINPATH.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void clip() {
		submitOperation(CanvasProxyOperation.CLIP.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void restore() {
		// Only forwarded; the local CanvasProperties mirror is not rolled back, so the getters
		// keep returning the last values set.
		submitOperation(CanvasProxyOperation.RESTORE.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void save() {
		submitOperation(CanvasProxyOperation.SAVE.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void stroke() {
		submitOperation(CanvasProxyOperation.STROKE.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void fill() {
		submitOperation(CanvasProxyOperation.FILL.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void fillText(String text, double x, double y) {
		submitOperation(CanvasProxyOperation.FILLTEXT.serialize(operationBuffer, canvasId, text, x, y));
	}

	@Override
	public synchronized void strokeText(String text, double x, double y) {
		submitOperation(CanvasProxyOperation.STROKETEXT.serialize(operationBuffer, canvasId, text, x, y));
	}

	@Override
	public synchronized void moveTo(double x, double y) {
		submitOperation(CanvasProxyOperation.MOVETO.serialize(operationBuffer, canvasId, x, y));
	}

	@Override
	public synchronized void lineTo(double x, double y) {
		submitOperation(CanvasProxyOperation.LINETO.serialize(operationBuffer, canvasId, x, y));
	}

	@Override
	public synchronized void closePath() {
		submitOperation(CanvasProxyOperation.CLOSEPATH.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void fillRect(double x, double y, double width, double height) {
		submitOperation(CanvasProxyOperation.FILLRECT.serialize(operationBuffer, canvasId, x, y, width, height));
	}

	@Override
	public synchronized void strokeRect(double x, double y, double width, double height) {
		submitOperation(CanvasProxyOperation.STROKERECT.serialize(operationBuffer, canvasId, x, y, width, height));
	}

	@Override
	public synchronized void clearRect(double x, double y, double width, double height) {
		clearRectangle(x, y, width, height, false);
	}

	@Override
	public synchronized void rect(double x, double y, double width, double height) {
		submitOperation(CanvasProxyOperation.RECT.serialize(operationBuffer, canvasId, x, y, width, height));
	}

	@Override
	public synchronized void arc(double x, double y, double radius, double startAngle, double endAngle) {
		// The plain form draws clockwise by passing counterclockwise as false.
		arcWithDirection(x, y, radius, startAngle, endAngle, false);
	}

	@Override
	public synchronized void arcWithDirection(double x, double y, double radius, double startAngle, double endAngle, boolean counterclockwise) {
		submitOperation(CanvasProxyOperation.ARC.serialize(operationBuffer,
				canvasId,
				x, y, radius, startAngle, endAngle, counterclockwise));
	}

	@Override
	public synchronized void quadraticCurveTo(double cpx, double cpy, double x, double y) {
		submitOperation(CanvasProxyOperation.QUADRATICCURVETO.serialize(
				operationBuffer, canvasId,
				cpx, cpy, x, y));
	}

	@Override
	public synchronized void setTransform(double a, double b, double c, double d, double e, double f) {
		submitOperation(CanvasProxyOperation.SETTRANSFORM.serialize(operationBuffer, canvasId, a, b, c, d, e, f));
	}

	@Override
	public synchronized void scale(double x, double y) {
		submitOperation(CanvasProxyOperation.SCALE.serialize(operationBuffer, canvasId, x, y));
	}

	@Override
	public synchronized void rotate(double radians) {
		submitOperation(CanvasProxyOperation.ROTATE.serialize(operationBuffer, canvasId, radians));
	}

	@Override
	public synchronized void translate(double x, double y) {
		submitOperation(CanvasProxyOperation.TRANSLATE.serialize(operationBuffer, canvasId, x, y));
	}

	@Override
	public synchronized ICanvasPattern createCanvasPattern(ICanvas canvas, String repetition) {
		// A pattern source can only be another proxy canvas, named by its canvasId; any other
		// ICanvas is rejected.
		if(canvas instanceof CanvasProxy){
			CanvasPatternProxy pattern = new CanvasPatternProxy();
			submitOperation(CanvasProxyOperation.PATTERNCREATE.serialize(
					operationBuffer,
					canvasId,
					pattern.id,
					((CanvasProxy)canvas).canvasId,
					repetition));
			return pattern;
		}else{
			throw new IllegalArgumentException("Proxy canvas can only do drawImage on other proxy canvas (was: ["+canvas.getClass().getName()+"])");
		}
	}

	@Override
	public synchronized ICanvasPattern createImagePattern(PlatformBitmap loadedImage, Repetition repetition) {
		// The bitmap's path serves as its image id, and the Repetition enum is sent by constant
		// name.
		return createRepeatPattern(loadedImage.getPath(),
				repetition);
	}

	@Override
	public synchronized ICanvasPattern createImagePatternFromString(PlatformBitmap loadedImage, String repetition) {
		return createPatternProxy(loadedImage.getPath(), repetition);
	}
	
	/**
	 * Both image pattern factories end here; imageId and repetition are sent as given.
	 */
	public synchronized ICanvasPattern createPatternProxy(String imageId, String repetition){
		CanvasPatternProxy pattern = new CanvasPatternProxy();
		submitOperation(CanvasProxyOperation.PATTERNCREATE.serialize(
				operationBuffer,
				canvasId,
				pattern.id,
				imageId,
				repetition));
		return pattern;
	}

	@Override
	public synchronized void drawLoadedImageScaled(PlatformBitmap loadedImage, double dstX, double dstY, double dstWidth,
			double dstHeight) {
		// The bitmap's path is used as the image id, as in the other loaded-image methods.
		drawImageRect(loadedImage.getPath(), dstX, dstY, dstWidth, dstHeight);
	}

	@Override
	public synchronized void drawLoadedImageRegion(PlatformBitmap loadedImage, double srcX, double srcY, double srcWidth,
			double srcHeight, double dstX, double dstY, double dstWidth,
			double dstHeight) {
		drawImageById(loadedImage.getPath(), srcX, srcY, srcWidth, srcHeight,
				dstX, dstY, dstWidth, dstHeight);
	}

	@Override
	public synchronized void drawLoadedImage(PlatformBitmap loadedImage, double dstX, double dstY) {
		drawImageAt(loadedImage.getPath(), dstX, dstY);
	}

	@Override
	public synchronized void drawCanvas(ICanvas canvas, double dstX, double dstY) {
		// -1 fills the source rectangle and destination size this form does not take;
		// drawCanvasScaled below fills only the source rectangle.
		drawCanvasRegion(canvas, -1, -1, -1, -1, dstX, dstY, -1, -1);
	}

	@Override
	public synchronized void drawCanvasScaled(ICanvas canvas, double dstX, double dstY, double dstWidth,
			double dstHeight) {
		drawCanvasRegion(canvas, -1, -1, -1, -1, dstX, dstY, dstWidth, dstHeight);
	}

	@Override
	public synchronized void drawCanvasRegion(ICanvas canvas, double srcX, double srcY, double srcWidth,
			double srcHeight, double dstX, double dstY, double dstWidth,
			double dstHeight) {
		// As with patterns, only proxy canvases can be drawn, and they are named by canvasId.
		if(canvas instanceof CanvasProxy){
			drawImageById(((CanvasProxy)canvas).canvasId,
					srcX, srcY, srcWidth, srcHeight,
					dstX, dstY, dstWidth, dstHeight);
		}else{
			throw new IllegalArgumentException("Proxy canvas can only do drawImage on other proxy canvas (was: ["+canvas.getClass().getName()+"])");
		}
	}
	
	@Override
	public synchronized void drawImageById(String canvasId, 
			double srcX,
			double srcY, double srcWidth, double srcHeight, double dstX, double dstY,
			double dstWidth, double dstHeight) {
		// The parameter canvasId is the source, another canvas's id or an image path, and shadows
		// the field; this.canvasId names the canvas being drawn on, so swapping them would change
		// which canvas receives the drawing.
		submitOperation(CanvasProxyOperation.DRAWIMAGE.serialize(operationBuffer, 
				this.canvasId, canvasId,
				srcX,
				srcY, srcWidth, srcHeight,
				dstX, dstY, dstWidth, dstHeight));
	}
	
	public synchronized void drawImageRect(String imageId, double dstX, double dstY, double dstWidth, double dstHeight){
		// A region call with literal -1 arguments serializes the same as this shorter form.
		drawImageById(imageId, -1, -1, -1, -1, dstX, dstY, dstWidth, dstHeight);
	}
	
	public synchronized void drawImageAt(String imageId, double dstX, double dstY){
		// Both source rectangle and destination size are -1, the same shape drawCanvas produces.
		drawImageById(imageId, -1, -1, -1, -1, dstX, dstY, -1, -1);
	}
	
	public synchronized ICanvasPattern createRepeatPattern(String imageId, Repetition repetition){
		return createPatternProxy(imageId, repetition.name());
	}
	
	@Override
	public synchronized void clearShadowColor() {
		// Transparent black, so shadows drawn with it are invisible; it is stored in properties
		// like any other shadow color.
		setShadowColor("rgba(0, 0, 0, 0)");
	}

	/**
	 * Pixel data stays with the drawing side, so this and the two image-data methods below throw.
	 */
	@Override
	public float[] toFloatArray() {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void putImageData(IImageData imgdata, double dx, double dy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized IImageData getImageData(double i, double j, double ii, double jj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void doRelease() {
		// Queues the release of this canvas on the drawing side; it is counted like any
		// non-property operation.
		submitOperation(CanvasProxyOperation.RELEASECANVAS.serialize(operationBuffer, canvasId));
	}

	@Override
	public synchronized void recolor(int[] fgbg, int[] palette, int fgoff, int bgoff, int npixels, int outOffset) {
		// The arrays and offsets go to the COLORIZE serializer; the recoloring itself happens
		// where the operation is carried out.
		submitOperation(CanvasProxyOperation.COLORIZE.serialize(operationBuffer,
				canvasId, fgbg, palette, fgoff, bgoff, npixels, outOffset));
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
	
	public String getCanvasId(){
		return canvasId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CanvasProxy && ((CanvasProxy)o).canvasId.equals(canvasId);
	}

	@Override
	public int hashCode() {
		return canvasId.hashCode();
	}

	/**
	 * Holds the last values set through the property setters; alpha starts at 1 and composite at
	 * SOURCE_OVER, and the rest stay zero or null until set. setLineCap and the color-string
	 * setters for fill and stroke do not update it.
	 */
	private static class CanvasProperties{

		
		private ICanvas.CanvasPaintApi strokeStyle;
		private ICanvas.CanvasPaintApi fillStyle;
		private double miterLimit;
		private double shadowBlur, shadowOffsetX, shadowOffsetY;
		private String composite = Composite.SOURCE_OVER.toString();
		private double alpha = 1;
		private double lineWidth;
		private String shadowColor;
		private String baseline;
		private String align;
		private String font;
		
	}
	
	
	/**
	 * Leaves width and height at 0 until setSize, so clearRect(0, 0, 0, 0) on such a canvas counts
	 * as a full clear.
	 */
	@Deprecated
	public CanvasProxy(){
		super();
	}
}
