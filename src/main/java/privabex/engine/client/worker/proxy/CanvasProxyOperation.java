/*
 * Decodes canvas drawing commands sent as semicolon-separated text and runs them on platform
 * canvases, and builds that text for each command. Each command is a nested subclass with a shared
 * static instance. Its serialize method writes "type;canvasId;params" into a reused StringBuilder.
 * The final execute method looks up the target canvas by id, records the text with that canvas
 * entry unless the id is "-1" or the command is CanvasCreate, and then hands the parameters from
 * index 2 onward to executeInternal. One static ParameterParser finds parameters by counting ';',
 * and every operation shares it, so each parse overwrites the bounds the previous one left.
 * Gradients and patterns created by one command are stored in maps on the CanvasProxyManager and
 * found by id in later commands.
 */
package privabex.engine.client.worker.proxy;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringBuilderUtil;
import privabex.engine.client.worker.WorkerManager;

/**
 * Holds the operation instances, their wire type codes and the shared parser; the private
 * constructor limits subclasses to the nested classes in this class.
 */
public abstract class CanvasProxyOperation {

	/**
	 * Parses the parameters of an operation.
	 */
	static class ParameterParser {

		/**
		 * Bounds of the most recently located parameter as a half-open range [start, end) in the
		 * text; every getter calls setIndexes first, which overwrites both, so they carry no
		 * meaning between calls.
		 */
		private int start;
		private int end;

		/**
		 * Locates parameter p_parameterIndex by counting ';' separators: parameter 0 begins at
		 * offset 0, and parameter n begins just after the n-th ';' and ends at the next ';' or at
		 * the end of the text. Trace for "3;canvasId_1;10;20" with index 2: the ';' at 1 makes the
		 * counter 1, the ';' at 12 makes it 2 and sets start to 13, and the ';' at 15 matches the
		 * index and sets end to 15, selecting "10".
		 */
		private void setIndexes(final StringBuilder p_text, final int p_parameterIndex) {
			int parameterCounter = 0;
			// Reset before scanning; start stays 0 unless the counter reaches the index, so an
			// index past the last parameter selects the whole text from 0 to its length.
			start = 0;
			end = -1;

			for (int i = 0; i < p_text.length(); i++) {
				if (p_text.charAt(i) == ';') {
					// Parameter ends
					if (parameterCounter == p_parameterIndex) {
						end = i;
						break;
					}

					parameterCounter++;

					// After the increment the counter is the index of the parameter that begins
					// right after this ';'.
					if (parameterCounter == p_parameterIndex) {
						start = i + 1;
					}
				}
			}

			// No closing ';' means the wanted parameter is the last one and runs to the end of the
			// text; two adjacent separators give start equal to end and an empty parameter.
			if (end == -1) {
				end = p_text.length();
			}
		}

		/**
		 * Parses the located range in place with StringBuilderUtil.parseNumber, without building a
		 * String; the flag is false here and true in the int variant.
		 */
		double getParameterAsDouble(final StringBuilder p_text, final int p_parameterIndex) {
			setIndexes(p_text, p_parameterIndex);
			return StringBuilderUtil.parseNumber(p_text, start, end - start, false);
		}

		/**
		 * Same range as the double variant, but parseNumber gets true as its flag and the result
		 * is cast to int, which drops any fractional part the parser returns.
		 */
		int getParameterAsInt(final StringBuilder p_text, final int p_parameterIndex) {
			setIndexes(p_text, p_parameterIndex);
			return (int) StringBuilderUtil.parseNumber(p_text, start, end - start, true);
		}

		/**
		 * Appends the parameter's characters to p_result without clearing it first, so callers
		 * empty the builder beforehand, as getImagePath and UpdateProperties do.
		 */
		void getParameterAsString(final StringBuilder p_text, final StringBuilder p_result, final int p_parameterIndex) {
			setIndexes(p_text, p_parameterIndex);

			for (int i = start; i < end; i++) {
				p_result.append(p_text.charAt(i));
			}
		}

		/**
		 * Returns a new String via substring, for places that need a String, such as map keys,
		 * canvas ids and text arguments.
		 */
		String getParameterAsString(final StringBuilder p_text, final int p_parameterIndex) {
			setIndexes(p_text, p_parameterIndex);
			return p_text.substring(start, end);
		}

	}

	/**
	 * Counter behind the TYPE_ codes; static initializers run in textual order, so the first code
	 * declared below receives "0" and each following one the next number.
	 */
	private static int typeIndex = 0;

	/* Available operations. */

	public static final DrawImage DRAWIMAGE = new DrawImage();

	/**
	 * These instances are created before the TYPE_ codes and the parser below are assigned; that
	 * works because the constructors are empty and getType reads its code only when it is called.
	 */
	public static final ClearRect CLEARRECT = new ClearRect();

	public static final FillRect FILLRECT = new FillRect();

	public static final FillText FILLTEXT = new FillText();

	public static final StrokeText STROKETEXT = new StrokeText();

	public static final Save SAVE = new Save();

	public static final Restore RESTORE = new Restore();

	public static final Clip CLIP = new Clip();

	public static final ReleaseImage RELEASEIMAGE = new ReleaseImage();

	// Path
	public static final BeginPath BEGINPATH = new BeginPath();

	public static final ClosePath CLOSEPATH = new ClosePath();

	public static final LineTo LINETO = new LineTo();

	public static final QuadraticCurveTo QUADRATICCURVETO = new QuadraticCurveTo();

	public static final MoveTo MOVETO = new MoveTo();

	public static final Stroke STROKE = new Stroke();

	public static final StrokeRect STROKERECT = new StrokeRect();

	public static final Fill FILL = new Fill();

	// Canvas
	public static final CanvasCreate CANVASCREATE = new CanvasCreate();

	public static final CanvasSetSize CANVASSETSIZE = new CanvasSetSize();

	public static final ReleaseCanvas RELEASECANVAS = new ReleaseCanvas();

	// Matrix
	public static final Translate TRANSLATE = new Translate();

	public static final SetTransform SETTRANSFORM = new SetTransform();

	public static final Scale SCALE = new Scale();

	public static final Rotate ROTATE = new Rotate();

	public static final Arc ARC = new Arc();

	public static final Rect RECT = new Rect();

	// Properties
	public static final UpdateProperties UPDATEPROPERTIES = new UpdateProperties();

	// Gradients and Patterns
	public static final GradientCreateLinear GRADIENTCREATELINEAR = new GradientCreateLinear();

	public static final GradientAddColorStop GRADIENTADDCOLORSTOP = new GradientAddColorStop();

	public static final PatternCreate PATTERNCREATE = new PatternCreate();

	// Colorize
	public static final Colorize COLORIZE = new Colorize();

	public static final DrawTextInputs TEXTINPUTDRAW = new DrawTextInputs();

	/**
	 * Wire codes run from TYPE_DRAWIMAGE = "0", TYPE_CLEARRECT = "1" and so on to
	 * TYPE_TEXTINPUTDRAW = "31". Their order differs from the instance list above; for example
	 * TYPE_STROKERECT is "5" and TYPE_FILL is "19". Inserting or reordering a declaration
	 * renumbers every later code, so both the side that serializes and the side that executes must
	 * use the same ordering.
	 */
	private static final String TYPE_DRAWIMAGE = String.valueOf(typeIndex++);

	private static final String TYPE_CLEARRECT = String.valueOf(typeIndex++);

	private static final String TYPE_FILLRECT = String.valueOf(typeIndex++);

	private static final String TYPE_FILLTEXT = String.valueOf(typeIndex++);

	private static final String TYPE_STROKETEXT = String.valueOf(typeIndex++);

	private static final String TYPE_STROKERECT = String.valueOf(typeIndex++);

	private static final String TYPE_SAVE = String.valueOf(typeIndex++);

	private static final String TYPE_RESTORE = String.valueOf(typeIndex++);

	private static final String TYPE_CLIP = String.valueOf(typeIndex++);

	private static final String TYPE_RELEASEIMAGE = String.valueOf(typeIndex++);

	private static final String TYPE_BEGINPATH = String.valueOf(typeIndex++);

	private static final String TYPE_CLOSEPATH = String.valueOf(typeIndex++);

	private static final String TYPE_LINETO = String.valueOf(typeIndex++);

	private static final String TYPE_QUADRATICCURVETO = String.valueOf(typeIndex++);

	private static final String TYPE_MOVETO = String.valueOf(typeIndex++);

	private static final String TYPE_STROKE = String.valueOf(typeIndex++);

	private static final String TYPE_CANVASCREATE = String.valueOf(typeIndex++);

	private static final String TYPE_CANVASSETSIZE = String.valueOf(typeIndex++);

	private static final String TYPE_RELEASECANVAS = String.valueOf(typeIndex++);

	private static final String TYPE_FILL = String.valueOf(typeIndex++);

	private static final String TYPE_TRANSLATE = String.valueOf(typeIndex++);

	private static final String TYPE_SETTRANSFORM = String.valueOf(typeIndex++);

	private static final String TYPE_SCALE = String.valueOf(typeIndex++);

	private static final String TYPE_ROTATE = String.valueOf(typeIndex++);

	private static final String TYPE_ARC = String.valueOf(typeIndex++);

	private static final String TYPE_RECT = String.valueOf(typeIndex++);

	/**
	 * Public, unlike the other codes, so it can be read outside this class; its value is "26".
	 */
	public static final String TYPE_UPDATEPROPERTIES = String.valueOf(typeIndex++);

	private static final String TYPE_GRADIENTCREATELINEAR = String.valueOf(typeIndex++);

	private static final String TYPE_GRADIENTADDCOLORSTOP = String.valueOf(typeIndex++);

	private static final String TYPE_PATTERNCREATE = String.valueOf(typeIndex++);

	private static final String TYPE_COLORIZE = String.valueOf(typeIndex++);

	private static final String TYPE_TEXTINPUTDRAW = String.valueOf(typeIndex++);

	/** Reusable callback. */
	private static DrawImageCallback drawImagecallback = new DrawImageCallback();

	/** Used to parse the operation parameters. */
	private static ParameterParser parameterParser = new ParameterParser();

	/**
	 * Create instance of CanvasProxyOperation.
	 */
	private CanvasProxyOperation() {

	}

	/**
	 * Execute this drawing operation.
	 */
	final void execute(final StringBuilder p_text, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
		// Stays null when no lookup happens, that is, for the "-1" id and for CanvasCreate;
		// operations reached that way must not use p_canvas, and neither CanvasCreate nor
		// DrawTextInputs does.
		ICanvas canvas = null;

		// Parameter 1 is always the canvas id
		String canvasId = parameterParser.getParameterAsString(p_text, 1);

		// CanvasCreate is excluded because its canvas does not exist yet and it registers the
		// canvas with the manager itself; "-1" marks commands tied to no canvas, as written by
		// DrawTextInputs.serialize.
		if (!canvasId.equals("-1") && !(this instanceof CanvasCreate)) {
			CanvasProxyManager.CanvasOperations ces = p_canvasManager.getCanvasOperations(canvasId);

			// An unknown canvas id is an error; no default canvas is substituted.
			if (ces == null) {
				throw new IllegalStateException("Canvas operations enty [" + canvasId + "] not found for operation [" + p_text + "]");
			}

			// The text is recorded with the canvas entry before the canvas is checked, so it is
			// added even when the null check below throws.
			ces.addOperation(p_text);

			canvas = ces.getCanvas();

			if (canvas == null) {
				throw new IllegalStateException("Canvas [" + canvasId + "] not found for operation [" + p_text + "]");
			}
		}

		// Parameter 0 is the type code and parameter 1 the canvas id, so operation-specific
		// parameters begin at index 2.
		executeInternal(canvas, p_text, 2, p_canvasManager, p_imageManager);
	}

	/**
	 * Each operation implements this to read its own parameters from p_text, starting at
	 * p_nextParamIndex, and to apply them to p_canvas or to the managers.
	 */
	abstract void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex,
			final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager);

	static final class ClearRect extends CanvasProxyOperation {

		ClearRect() {

		}

		/**
		 * Reads x and y, then width and height as ints widened to double. If parsing width or
		 * height throws NumberFormatException, the canvas's current width and height are used
		 * instead, so the cleared area starts at (x, y) and spans a full canvas size.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double x = parameterParser.getParameterAsInt(p_text, index++);
			double y = parameterParser.getParameterAsInt(p_text, index++);

			double width;
			double height;

			try {
				width = parameterParser.getParameterAsInt(p_text, index++);
				height = parameterParser.getParameterAsInt(p_text, index);
			} catch (final NumberFormatException e) {
				Logger2.warn("Clearing width/height undefined, clearing full canvas");
				width = p_canvas.getWidth();
				height = p_canvas.getHeight();
			}

			p_canvas.clearRect(x, y, width, height);
		}

		/**
		 * Returns the wire code "1", which serialize writes as parameter 0.
		 */
		String getType() {
			return CanvasProxyOperation.TYPE_CLEARRECT;
		}

		/**
		 * Empties p_packer and writes "type;canvasId;x;y;width;height".
		 * StringBuilder.append(double) writes a value of 10 as "10.0". The same builder is
		 * returned and afterwards holds only this command.
		 */
		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y, final double p_width, final double p_height) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y).append(";").append(p_width).append(";").append(p_height);
		}
	}

	static final class FillRect extends CanvasProxyOperation {

		FillRect() {

		}

		/**
		 * All four values pass through getParameterAsInt and are widened to double before
		 * fillRect.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double x = parameterParser.getParameterAsInt(p_text, index++);
			double y = parameterParser.getParameterAsInt(p_text, index++);
			double width = parameterParser.getParameterAsInt(p_text, index++);
			double height = parameterParser.getParameterAsInt(p_text, index);

			p_canvas.fillRect(x, y, width, height);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_FILLRECT;
		}

		/**
		 * Same layout as ClearRect: "type;canvasId;x;y;width;height".
		 */
		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y, final double p_width, final double p_height) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y).append(";").append(p_width).append(";").append(p_height);
		}
	}

	static final class StrokeRect extends CanvasProxyOperation {

		StrokeRect() {

		}

		/**
		 * Parses like FillRect, in the same order serialize writes, and outlines the rectangle
		 * instead of filling it.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double x = parameterParser.getParameterAsInt(p_text, index++);
			double y = parameterParser.getParameterAsInt(p_text, index++);
			double width = parameterParser.getParameterAsInt(p_text, index++);
			double height = parameterParser.getParameterAsInt(p_text, index);

			p_canvas.strokeRect(x, y, width, height);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_STROKERECT;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y, final double p_width, final double p_height) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y).append(";").append(p_width).append(";").append(p_height);
		}
	}

	static final class FillText extends CanvasProxyOperation {

		FillText() {

		}

		/**
		 * The text is parameter 2, followed by x and y as ints. The text must contain no ';',
		 * because the parser splits on each one and the remainder would be read as x.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			String paramText = parameterParser.getParameterAsString(p_text, index++);
			int x = parameterParser.getParameterAsInt(p_text, index++);
			int y = parameterParser.getParameterAsInt(p_text, index);

			p_canvas.fillText(paramText, x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_FILLTEXT;
		}

		/**
		 * Appends p_text unchanged, so any ';' inside it becomes a separator when parsed.
		 */
		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_text, final double p_x, final double p_y) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_text).append(";").append(p_x).append(";").append(p_y);
		}
	}

	static final class StrokeText extends CanvasProxyOperation {

		StrokeText() {

		}

		/**
		 * Same parameter layout and ';' rule as FillText, drawn as an outline.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			String paramText = parameterParser.getParameterAsString(p_text, index++);
			int x = parameterParser.getParameterAsInt(p_text, index++);
			int y = parameterParser.getParameterAsInt(p_text, index);

			p_canvas.strokeText(paramText, x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_STROKETEXT;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_text, final double p_x, final double p_y) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_text).append(";").append(p_x).append(";").append(p_y);
		}
	}

	static final class Save extends CanvasProxyOperation {

		Save() {

		}

		/**
		 * Takes nothing beyond the canvas id; its serialized form is just "type;canvasId", as for
		 * Restore, Clip, BeginPath, ClosePath, Fill, Stroke and ReleaseCanvas.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.save();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_SAVE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	static final class Restore extends CanvasProxyOperation {

		Restore() {

		}

		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.restore();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_RESTORE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	static final class Clip extends CanvasProxyOperation {

		Clip() {

		}

		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.clip();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_CLIP;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	public static final class ReleaseImage extends CanvasProxyOperation {

		public ReleaseImage() {

		}

		/**
		 * Parameter 2 is the image path. A path the ImageManager treats as managed is converted
		 * with createPlaceholderPathReverted and prefixed with '/' before release. Any other path
		 * is released as the external image registered with the CanvasProxyManager that
		 * WorkerManager's instance returns, not with p_canvasManager.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {

			String imagePath = parameterParser.getParameterAsString(p_text, p_nextParamIndex);

			if (p_imageManager.isManagedImage(imagePath)) {
				// Managed image, release from imagemanager
				p_imageManager.release("/" + ImageManager.createPlaceholderPathReverted(imagePath));
			}
			else {
				// External image
				p_imageManager.release(WorkerManager.getInstance().getCanvasProxyManager().getExternalImage(imagePath));
			}
		}

		String getType() {
			return CanvasProxyOperation.TYPE_RELEASEIMAGE;
		}

		/**
		 * Writes "type;canvasId;imagePath"; public like its class and constructor.
		 */
		public StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_imagePath) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_imagePath);
		}
	}

	static final class BeginPath extends CanvasProxyOperation {

		BeginPath() {

		}

		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.beginPath();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_BEGINPATH;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	static final class ClosePath extends CanvasProxyOperation {

		ClosePath() {

		}

		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.closePath();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_CLOSEPATH;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	static final class LineTo extends CanvasProxyOperation {

		LineTo() {

		}

		/**
		 * End point read through the int path and passed to lineTo.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			int x = parameterParser.getParameterAsInt(p_text, index++);
			int y = parameterParser.getParameterAsInt(p_text, index);
			p_canvas.lineTo(x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_LINETO;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y);
		}
	}

	static final class QuadraticCurveTo extends CanvasProxyOperation {

		QuadraticCurveTo() {

		}

		/**
		 * Control point cpx, cpy, then end point x, y, read through the int path in the order
		 * serialize writes them.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double cpx = parameterParser.getParameterAsInt(p_text, index++);
			double cpy = parameterParser.getParameterAsInt(p_text, index++);
			double x = parameterParser.getParameterAsInt(p_text, index++);
			double y = parameterParser.getParameterAsInt(p_text, index);
			p_canvas.quadraticCurveTo(cpx, cpy, x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_QUADRATICCURVETO;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_cpx, final double p_cpy, final double p_x, final double p_y) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_cpx).append(";").append(p_cpy).append(";").append(p_x).append(";").append(p_y);
		}
	}

	static final class MoveTo extends CanvasProxyOperation {

		MoveTo() {

		}

		/**
		 * Starts a new subpath at a point read through the int path.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			int x = parameterParser.getParameterAsInt(p_text, index++);
			int y = parameterParser.getParameterAsInt(p_text, index);
			p_canvas.moveTo(x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_MOVETO;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y);
		}
	}

	static final class Fill extends CanvasProxyOperation {

		Fill() {

		}

		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.fill();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_FILL;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	static final class Stroke extends CanvasProxyOperation {

		Stroke() {

		}

		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.stroke();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_STROKE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	/**
	 * Create new canvas.
	 */
	public static final class CanvasCreate extends CanvasProxyOperation {

		public CanvasCreate() {

		}

		/**
		 * Uses fixed indexes 1 to 5 instead of p_nextParamIndex, because the new canvas id is
		 * itself parameter 1: id, width, height, then the two flags. Boolean.parseBoolean yields
		 * true only for "true" in any letter case, so "1" or an empty flag means false. p_canvas
		 * is null here because execute skips the lookup.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvasManager.createCanvas(parameterParser.getParameterAsString(p_text, 1), parameterParser.getParameterAsInt(p_text, 2), parameterParser.getParameterAsInt(p_text, 3), Boolean.parseBoolean(parameterParser.getParameterAsString(p_text, 4)), Boolean.parseBoolean(parameterParser.getParameterAsString(p_text, 5)));
		}

		String getType() {
			return CanvasProxyOperation.TYPE_CANVASCREATE;
		}

		/**
		 * Writes "type;canvasId;width;height;disableLowRes;disableShadow"; the ints and booleans
		 * appear as, for example, "640" and "true", matching the reads above.
		 */
		public StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final int p_width, final int p_height, final boolean p_disableLowRes, final boolean p_disableShadow) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_width).append(";").append(p_height).append(";").append(p_disableLowRes).append(";").append(p_disableShadow);
		}
	}

	static final class ReleaseCanvas extends CanvasProxyOperation {

		ReleaseCanvas() {

		}

		/**
		 * Releases the canvas that execute looked up; this command's own text has already been
		 * recorded with that canvas entry before this runs.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			p_canvas.release();
		}

		String getType() {
			return CanvasProxyOperation.TYPE_RELEASECANVAS;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId);
		}
	}

	static final class CanvasSetSize extends CanvasProxyOperation {

		CanvasSetSize() {

		}

		/**
		 * Width and height are read as ints and applied through ICanvasUtil.setOffset only when
		 * both are above zero; for example, 800 by 0 leaves the canvas unchanged.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			int width = parameterParser.getParameterAsInt(p_text, index++);
			int height = parameterParser.getParameterAsInt(p_text, index);

			// Sizes that are not positive are ignored
			if (width > 0 && height > 0) {
				ICanvasUtil.setOffset(p_canvas, width, height);
			}
		}

		String getType() {
			return CanvasProxyOperation.TYPE_CANVASSETSIZE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final int p_width, final int p_height) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_width).append(";").append(p_height);
		}
	}

	static final class Translate extends CanvasProxyOperation {

		Translate() {

		}

		/**
		 * Offsets go through getParameterAsInt, unlike Scale and Rotate, which read theirs with
		 * getParameterAsDouble.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			int x = parameterParser.getParameterAsInt(p_text, index++);
			int y = parameterParser.getParameterAsInt(p_text, index);
			p_canvas.translate(x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_TRANSLATE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y);
		}
	}

	static final class Scale extends CanvasProxyOperation {

		Scale() {

		}

		/**
		 * Factors are read as doubles, so values such as 0.5 reach scale intact.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double x = parameterParser.getParameterAsDouble(p_text, index++);
			double y = parameterParser.getParameterAsDouble(p_text, index);
			p_canvas.scale(x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_SCALE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y);
		}
	}

	static final class Rotate extends CanvasProxyOperation {

		Rotate() {

		}

		/**
		 * A single angle read as a double; serialize writes "type;canvasId;angle".
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double angle = parameterParser.getParameterAsDouble(p_text, index);
			p_canvas.rotate(angle);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_ROTATE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_angle) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_angle);
		}
	}

	static final class Arc extends CanvasProxyOperation {

		Arc() {

		}

		/**
		 * The centre x and y go through the int path, while the radius and both angles stay
		 * doubles. The direction flag is true only for the text "true" in any case, and any other
		 * text yields false.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double x = parameterParser.getParameterAsInt(p_text, index++);
			double y = parameterParser.getParameterAsInt(p_text, index++);
			double radius = parameterParser.getParameterAsDouble(p_text, index++);
			double startAngle = parameterParser.getParameterAsDouble(p_text, index++);
			double endAngle = parameterParser.getParameterAsDouble(p_text, index++);
			boolean counterClockwise = Boolean.parseBoolean(parameterParser.getParameterAsString(p_text, index));

			p_canvas.arc(x, y, radius, startAngle, endAngle, counterClockwise);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_ARC;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y, final double p_radius, final double p_startAngle, final double p_endAngle, final boolean p_counterClockwise) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y).append(";").append(p_radius).append(";").append(p_startAngle).append(";").append(p_endAngle).append(";").append(p_counterClockwise);
		}
	}

	static final class Rect extends CanvasProxyOperation {

		Rect() {

		}

		/**
		 * Adds a rectangle to the current path; all four values pass through the int path and are
		 * widened to double.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double x = parameterParser.getParameterAsInt(p_text, index++);
			double y = parameterParser.getParameterAsInt(p_text, index++);
			double w = parameterParser.getParameterAsInt(p_text, index++);
			double h = parameterParser.getParameterAsInt(p_text, index);

			p_canvas.rect(x, y, w, h);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_RECT;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_x, final double p_y, final double p_width, final double p_height) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_x).append(";").append(p_y).append(";").append(p_width).append(";").append(p_height);
		}
	}

		/**
	 * Callback for loading image.
	 */
	private static class DrawImageCallback implements ImageManager.ImageCallback {

		/** Canvas used for drawing. */
		private ICanvas canvas;

		/** Source x. */
		private double sx;

		/** Source y. */
		private double sy;

		/** Source width. */
		private double sw;

		/** Source height. */
		private double sh;

		/** Destination x. */
		private double dx;

		/** Destination y. */
		private double dy;

		/** Destination width. */
		private double dw;

		/** Destination height. */
		private double dh;

		/**
		 * Set the parameters used for the callback.
		 */
		void setParameters(final ICanvas p_canvas, final double p_sx, final double p_sy, final double p_sw, final double p_sh, final double p_dx, final double p_dy, final double p_dw, final double p_dh) {
			// Stores every value perform reads. The single shared instance is refilled before each
			// perform call, so its fields describe only the latest draw request.
			canvas = p_canvas;
			sx = p_sx;
			sy = p_sy;
			sw = p_sw;
			sh = p_sh;
			dx = p_dx;
			dy = p_dy;
			dw = p_dw;
			dh = p_dh;
		}

		/**
		 * Chooses the draw form from sign checks. A negative sx together with a negative dw draws
		 * at (dx, dy) in natural size; a negative sx alone scales into dw by dh; an sx of zero or
		 * more copies the source rectangle into the destination. Example: sx = -1 with dw = 120
		 * selects the scaled form, while sx = 0 selects the region form even when dw is negative.
		 */
		@Override
		public void perform(final PlatformBitmap p_loadedImage) {
			if (sx < 0 && dw < 0) {
				canvas.drawImage(p_loadedImage, dx, dy);
			} else if (sx < 0) {
				canvas.drawImage(p_loadedImage, dx, dy, dw, dh);
			} else {
				canvas.drawImageRegion(p_loadedImage, sx, sy, sw, sh, dx, dy, dw, dh);
			}
		}
	}

	static final class SetTransform extends CanvasProxyOperation {

		SetTransform() {

		}

		/**
		 * Six matrix values a to f, read as doubles in the order serialize writes them and passed
		 * unchanged to setTransform.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			double a = parameterParser.getParameterAsDouble(p_text, index++);
			double b = parameterParser.getParameterAsDouble(p_text, index++);
			double c = parameterParser.getParameterAsDouble(p_text, index++);
			double d = parameterParser.getParameterAsDouble(p_text, index++);
			double e = parameterParser.getParameterAsDouble(p_text, index++);
			double f = parameterParser.getParameterAsDouble(p_text, index);

			p_canvas.setTransform(a, b, c, d, e, f);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_SETTRANSFORM;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final double p_a, final double p_b, final double p_c, final double p_d, final double p_e, final double p_f) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_a).append(";").append(p_b).append(";").append(p_c).append(";").append(p_d).append(";").append(p_e).append(";").append(p_f);
		}
	}

	/**
	 * Creates a linear gradient.
	 *
	 */
	static final class GradientCreateLinear extends CanvasProxyOperation {

		GradientCreateLinear() {

		}

		/**
		 * Parameter 2 is the gradient id, followed by the start and end points as doubles. The
		 * gradient is created on this canvas and stored in p_canvasManager.gradients under that
		 * id, where GradientAddColorStop and UpdateProperties look it up later.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			String gradientId = parameterParser.getParameterAsString(p_text, index++);
			double x0 = parameterParser.getParameterAsDouble(p_text, index++);
			double y0 = parameterParser.getParameterAsDouble(p_text, index++);
			double x1 = parameterParser.getParameterAsDouble(p_text, index++);
			double y1 = parameterParser.getParameterAsDouble(p_text, index);

			ICanvas.CanvasGradientApi canvasGradient = p_canvas.createLinearGradient(x0, y0, x1, y1);
			p_canvasManager.gradients.put(gradientId, canvasGradient);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_GRADIENTCREATELINEAR;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_gradientId, final double p_x0, final double p_y0, final double p_x1, final double p_y1) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_gradientId).append(";").append(p_x0).append(";").append(p_y0).append(";").append(p_x1).append(";").append(p_y1);
		}
	}

	/**
	 * Adds a color stop to a gradient.
	 *
	 */
	static final class GradientAddColorStop extends CanvasProxyOperation {

		GradientAddColorStop() {

		}

		/**
		 * Looks the gradient up by id, so the GradientCreateLinear for the same id has to run
		 * first. The offset is read as a double and the color string is passed exactly as written.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			String gradientId = parameterParser.getParameterAsString(p_text, index++);
			double offset = parameterParser.getParameterAsDouble(p_text, index++);
			String color = parameterParser.getParameterAsString(p_text, index);

			p_canvasManager.gradients.get(gradientId).addColorStop(offset, color);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_GRADIENTADDCOLORSTOP;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_gradientId, final double p_offset, final String p_color) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_gradientId).append(";").append(p_offset).append(";").append(p_color);
		}
	}

		/**
	 * Creates a pattern from an image or another canvas.
	 *
	 */
	static final class PatternCreate extends CanvasProxyOperation {

		PatternCreate() {

		}

		/**
		 * Parameter 2 is the pattern id, then the source id and the repetition text. A source id
		 * starting with "canvasId_" names another canvas, whose entry is fetched from
		 * p_canvasManager and used as the pattern source. Any other id is loaded with
		 * ImageManager.getReady after a '/' prefix.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			String patternId = parameterParser.getParameterAsString(p_text, index++);
			String imageId = parameterParser.getParameterAsString(p_text, index++);
			String repetition = parameterParser.getParameterAsString(p_text, index);

			ICanvas.CanvasPatternApi canvasPattern;

			if (imageId.startsWith("canvasId_")) {
				CanvasProxyManager.CanvasOperations ces = p_canvasManager.getCanvasOperations(imageId);
				canvasPattern = p_canvas.createPattern(ces.getCanvas(), repetition);
			} else {
				PlatformBitmap loadedImage = p_imageManager.getReady("/" + imageId);
				canvasPattern = p_canvas.createPattern(loadedImage, repetition);
			}

			// Stored under the pattern id so UpdateProperties can resolve a "patternId_" value for
			// fillStyle or strokeStyle.
			p_canvasManager.patterns.put(patternId, canvasPattern);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_PATTERNCREATE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_patternId, final String p_imagePath, final String p_repetition) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_patternId).append(";").append(p_imagePath).append(";").append(p_repetition);
		}
	}

	/**
	 * Draws an image or another canvas.
	 *
	 */
	static final class DrawImage extends CanvasProxyOperation {

		/** Internal stringbuilder. */
		private static StringBuilder imageKey = new StringBuilder(1024);

		/** Trimmed image paths, cached by the hash of the untrimmed path. */
		private static Map<Integer, String> imageKeysTrimmed = new HashMap<>();

		/**
		 * imageKey and imageKeysTrimmed are static, so executeInternal and getImagePath share one
		 * buffer and one cache, and each call overwrites the buffer's content.
		 */
		DrawImage() {

		}

		/**
		 * Copies parameter 2, the source name, into the shared imageKey buffer first, so a name
		 * ending in "dummy.png" returns before any number is parsed.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			getImagePath(p_text, imageKey, null);
			int index = p_nextParamIndex;

			if (StringBuilderUtil.endsWith(imageKey, "dummy.png")) {
				// Fake images don't have to be drawn
				return;
			}

			// The source rectangle sx, sy, sw, sh and the destination dx, dy, dw, dh are read in
			// this order through the int path; negative sx and dw select the shorter draw forms
			// below.
			double sx = parameterParser.getParameterAsInt(p_text, index++);
			double sy = parameterParser.getParameterAsInt(p_text, index++);
			double sw = parameterParser.getParameterAsInt(p_text, index++);
			double sh = parameterParser.getParameterAsInt(p_text, index++);
			double dx = parameterParser.getParameterAsInt(p_text, index++);
			double dy = parameterParser.getParameterAsInt(p_text, index++);
			double dw = parameterParser.getParameterAsInt(p_text, index++);
			double dh = parameterParser.getParameterAsInt(p_text, index);

			// A name starting with "canvasId_" refers to another canvas, which is drawn with the
			// same sign rules as DrawImageCallback.perform.
			if (StringBuilderUtil.startsWith(imageKey, "canvasId_")) {
				// Another canvas
				CanvasProxyManager.CanvasOperations ces = p_canvasManager.getCanvasOperations(imageKey.toString());
				ICanvas otherProxyCanvas = ces.getCanvas();

				if (sx < 0 && dw < 0) {
					p_canvas.drawCanvas(otherProxyCanvas, dx, dy);
				} else if (sx < 0) {
					p_canvas.drawCanvas(otherProxyCanvas, dx, dy, dw, dh);
				} else {
					p_canvas.drawCanvasRegion(otherProxyCanvas, sx, sy, sw, sh, dx, dy, dw, dh);
				}
			} else {
				// The ImageManager's images path is the prefix cut from the name before the image
				// is fetched.
				String imagePath = getTrimmedImagePath(imageKey, p_imageManager.getImagesPath());

				try {
					// The shared callback is filled and invoked directly with getReady's result,
					// so drawing happens here, within this call.
					drawImagecallback.setParameters(p_canvas, sx, sy, sw, sh, dx, dy, dw, dh);
					drawImagecallback.perform(p_imageManager.getReady(imagePath));
				} catch (final RuntimeException e) {
					if (p_imageManager.isManagedImage(imagePath)) {
						// Managed image not found, propagate
						throw e;
					}

					// Try getting external image
					final PlatformBitmap externalImage = p_canvasManager.getExternalImage(imagePath);

					// Found neither as a ready image nor as an external one: a warning is logged
					// and nothing is drawn.
					if (externalImage == null) {
						// Neither is found
						Logger2.warn("Did not find image as external image [" + imagePath + "]");
						return;
					}

					// Same three-way choice as DrawImageCallback.perform, applied directly to the
					// external image.
					if (sx < 0 && dw < 0) {
						p_canvas.drawImage(externalImage, dx, dy);
					} else if (sx < 0) {
						p_canvas.drawImage(externalImage, dx, dy, dw, dh);
					} else {
						p_canvas.drawImageRegion(externalImage, sx, sy, sw, sh, dx, dy, dw, dh);
					}
				}
			}
		}

		String getType() {
			return CanvasProxyOperation.TYPE_DRAWIMAGE;
		}

		/**
		 * Writes "type;canvasId;imagePath" followed by the eight rectangle values; callers pass a
		 * negative sx, and a negative dw, to request the shorter draw forms.
		 */
		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_imagePath, final double p_sx, final double p_sy, final double p_sw, final double p_sh, final double p_dx, final double p_dy, final double p_dw, final double p_dh) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_imagePath).append(";").append(p_sx).append(";").append(p_sy).append(";").append(p_sw).append(";").append(p_sh).append(";").append(p_dx).append(";").append(p_dy).append(";").append(p_dw).append(";").append(p_dh);
		}

		/**
		 * Get the path of the image, checks for canvasId and dummy.
		 *
		 * @param p_imagePath
		 *            Operation text the image path is read from.
		 * @param p_canvasKey
		 *            Prefix trimmed from the returned image path.
		 * @return String Image path String containing the value, or null when canvas or dummy is detected.
		 */
		static String getImagePath(final StringBuilder p_imagePath, final String p_canvasKey) {
			// Fills imageKey from parameter 2 of the operation text, replacing whatever an earlier
			// executeInternal or getImagePath left there.
			getImagePath(p_imagePath, imageKey, p_canvasKey);

			// Canvas sources and dummy images have no file path, so null is returned for both.
			if (StringBuilderUtil.startsWith(imageKey, "canvasId_") || StringBuilderUtil.endsWith(imageKey, "dummy.png")) {
				// No image path
				return null;
			} else {
				// Build the image path, trim canvasKey from the path
				return getTrimmedImagePath(imageKey, p_canvasKey);
			}
		}

		/**
		 * Clears the target first, because getParameterAsString appends instead of replacing.
		 */
		private static void getImagePath(final StringBuilder p_imagePath, final StringBuilder p_internalProxy, final String p_canvasKey) {
			p_internalProxy.delete(0, p_internalProxy.length());

			parameterParser.getParameterAsString(p_imagePath, p_internalProxy, 2);
		}

		/**
		 * Get trimmed image path, the part up to the given prefix is removed.
		 */
		private static String getTrimmedImagePath(final StringBuilder p_imagePath, final String p_canvasKey) {
			// The cache is keyed by StringBuilderUtil.hash of the untrimmed content, so a name
			// seen before returns the stored String without a new substring. On a miss, the result
			// is "/" followed by the text from the index StringBuilderUtil.indexAfter returns for
			// the prefix, and it is stored for later calls.
			int hash = StringBuilderUtil.hash(p_imagePath);
			String trimmed_trimmed = imageKeysTrimmed.get(hash);
			if (trimmed_trimmed == null) {
				trimmed_trimmed = "/" + p_imagePath.substring(StringBuilderUtil.indexAfter(p_imagePath, p_canvasKey));
				imageKeysTrimmed.put(hash, trimmed_trimmed);
			}
			return trimmed_trimmed;
		}
	}

	static final class Colorize extends CanvasProxyOperation {

		Colorize() {

		}

		/**
		 * The two color lists are comma-separated ints inside single parameters, followed by
		 * width, height, x and y as ints. The lists use ',' and so never clash with the ';'
		 * separator.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			int index = p_nextParamIndex;
			int[] replaceColors = parseArray(parameterParser.getParameterAsString(p_text, index++));
			int[] newColors = parseArray(parameterParser.getParameterAsString(p_text, index++));
			int width = parameterParser.getParameterAsInt(p_text, index++);
			int height = parameterParser.getParameterAsInt(p_text, index++);
			int x = parameterParser.getParameterAsInt(p_text, index++);
			int y = parameterParser.getParameterAsInt(p_text, index);

			p_canvas.colorize(replaceColors, newColors, width, height, x, y);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_COLORIZE;
		}

		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final int[] p_replaceColors, final int[] p_newColors, final int p_width, final int p_height, final int p_x, final int p_y) {
			// Writes "type;canvasId;replaceColors;newColors;width;height;x;y", with each list
			// produced by serializeArray.
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(serializeArray(p_replaceColors)).append(";").append(serializeArray(p_newColors)).append(";").append(p_width).append(";").append(p_height).append(";").append(p_x).append(";").append(p_y);
		}

		/**
		 * Writes each value followed by a comma; for example {16711680, 255} becomes
		 * "16711680,255," with a trailing comma.
		 */
		private String serializeArray(final int[] p_array) {
			// Converting array to string
			final StringBuffer sb = new StringBuffer();

			for (int i = 0; i < p_array.length; i++) {
				sb.append(p_array[i]).append(",");
			}

			return sb.toString();
		}

		/**
		 * String.split drops trailing empty strings, so "16711680,255," gives two items and the
		 * trailing comma from serializeArray adds no element. An empty list serializes to "",
		 * which split returns as one empty item, and Integer.parseInt then throws
		 * NumberFormatException.
		 */
		private int[] parseArray(final String p_values) {
			// Converting string to int array
			final String[] items = p_values.split(",");
			final int[] result = new int[items.length];

			for (int i = 0; i < items.length; i++) {
				result[i] = Integer.parseInt(items[i]);
			}

			return result;
		}
	}

	public static final class DrawTextInputs extends CanvasProxyOperation {

		public DrawTextInputs() {

		}

		/**
		 * Ignores its canvas and parameters and asks the platform to draw text inputs, passing
		 * null; p_canvas is null here because the serialized canvas id is "-1".
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			PrivabexEngineCore.getPlatform().drawTextInputs(null);
		}

		String getType() {
			return CanvasProxyOperation.TYPE_TEXTINPUTDRAW;
		}

		/**
		 * Writes only "type;-1"; the "-1" id makes execute skip both the canvas lookup and the
		 * recording.
		 */
		public StringBuilder serialize(final StringBuilder p_packer) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append("-1");
		}
	}

	static final class UpdateProperties extends CanvasProxyOperation {

		/**
		 * Scratch buffers owned by the one shared instance; all three are cleared at the start of
		 * each executeInternal call, so nothing carries over from the previous command.
		 */
		private StringBuilder properties = new StringBuilder(1024);

		private StringBuilder property = new StringBuilder(1024);

		private StringBuilder propertyValue = new StringBuilder(1024);

		UpdateProperties() {

		}

		/**
		 * Parameter 2 holds all changes as "key=value&key=value". The whole list is one ';'
		 * parameter, so no key or value may contain ';'. A two-state loop collects key characters
		 * until '=' and value characters until '&', then calls handleProperty for each pair. Trace
		 * "fillStyle=red&lineWidth=2": "fillStyle" and "red" are handled at '&', then "lineWidth"
		 * and "2" at the final character.
		 */
		@Override
		void executeInternal(final ICanvas p_canvas, final StringBuilder p_text, final int p_nextParamIndex, final CanvasProxyManager p_canvasManager, final ImageManager p_imageManager) {
			properties.delete(0, properties.length());
			property.delete(0, property.length());
			propertyValue.delete(0, propertyValue.length());

			parameterParser.getParameterAsString(p_text, properties, p_nextParamIndex);

			boolean readingProperty = true;

			for (int i = 0; i < properties.length(); i++) {
				char token = properties.charAt(i);

				// In key mode '=' switches to value mode, and any other character, '&' included,
				// becomes part of the key.
				if (readingProperty) {
					if (token == '=') {
						// Property end
						readingProperty = false;
					} else {
						property.append(token);
					}
				} else {
					// A pair is handled at '&' or when the list's last character is read in value
					// mode; a list ending right after '=' therefore leaves its last key unhandled.
					boolean handleProperty = false;

					if (token == '&') {
						// Value end
						handleProperty = true;
						readingProperty = true;
					} else {
						propertyValue.append(token);
					}

					if (handleProperty || i == properties.length() - 1) {
						handleProperty(property, propertyValue, p_canvas, p_canvasManager);

						// Both buffers are emptied after each pair so the next key and value start
						// fresh; an '=' inside a value is kept as a value character.
						property.delete(0, property.length());
						propertyValue.delete(0, propertyValue.length());
					}
				}
			}
		}

		/**
		 * The literal value "null" becomes a Java null, which the string setters receive as null.
		 * Values starting with "gradientId_" or "patternId_" are tested before the key and
		 * resolved from p_canvasManager's maps.
		 */
		private void handleProperty(final StringBuilder p_key, final StringBuilder p_value, final ICanvas p_canvas, final CanvasProxyManager p_canvasManager) {
			StringBuilder value = p_value;

			if (StringBuilderUtil.contentEquals(p_value, "null")) {
				value = null;
			}

			// Gradient and pattern values are accepted only for fillStyle and strokeStyle:
			// "fillStyle=gradientId_3" sets the gradient stored under "gradientId_3" as fill
			// paint, while "globalAlpha=gradientId_3" throws UnsupportedOperationException because
			// the prefix is tested before the key.
			if (value != null && StringBuilderUtil.startsWith(value, "gradientId_")) {
				// Gradient
				String gradientId = value.toString();
				ICanvas.CanvasGradientApi gradient = p_canvasManager.gradients.get(gradientId);

				if (StringBuilderUtil.contentEquals(p_key, "fillStyle")) {
					p_canvas.setFillPaint(gradient);
				}
				else if (StringBuilderUtil.contentEquals(p_key, "strokeStyle")) {
					p_canvas.setStrokeStyle(gradient);
				} else {
					throw new UnsupportedOperationException();
				}
			} else if (value != null && StringBuilderUtil.startsWith(value, "patternId_")) {
				// Pattern
				String patternId = value.toString();
				ICanvas.CanvasPatternApi pattern = p_canvasManager.patterns.get(patternId);

				if (StringBuilderUtil.contentEquals(p_key, "fillStyle")) {
					p_canvas.setFillPaint(pattern);
				}
				else if (StringBuilderUtil.contentEquals(p_key, "strokeStyle")) {
					p_canvas.setStrokeStyle(pattern);
				} else {
					throw new UnsupportedOperationException();
				}
			} else if (StringBuilderUtil.contentEquals(p_key, "globalAlpha")) {
				p_canvas.setGlobalAlpha(StringBuilderUtil.parseNumber(value, 0, value.length(), true));
			} else if (StringBuilderUtil.contentEquals(p_key, "fillStyle")) {
				// String keys pass the value through toString, or pass null for the "null"
				// literal.
				p_canvas.setFillStyle(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "font")) {
				p_canvas.setFont(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "globalCompositeOperation")) {
				p_canvas.setGlobalCompositeOperation(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "lineCap")) {
				p_canvas.setLineCap(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "lineJoin")) {
				p_canvas.setLineJoin(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "lineWidth")) {
				p_canvas.setLineWidth(StringBuilderUtil.parseNumber(value, 0, value.length(), true));
			} else if (StringBuilderUtil.contentEquals(p_key, "miterLimit")) {
				p_canvas.setMiterLimit(StringBuilderUtil.parseNumber(value, 0, value.length(), true));
			} else if (StringBuilderUtil.contentEquals(p_key, "shadowBlur")) {
				p_canvas.setShadowBlur(StringBuilderUtil.parseNumber(value, 0, value.length(), true));
			} else if (StringBuilderUtil.contentEquals(p_key, "shadowColor")) {
				p_canvas.setShadowColor(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "shadowOffsetX")) {
				p_canvas.setShadowOffsetX(StringBuilderUtil.parseNumber(value, 0, value.length(), true));
			} else if (StringBuilderUtil.contentEquals(p_key, "shadowOffsetY")) {
				p_canvas.setShadowOffsetY(StringBuilderUtil.parseNumber(value, 0, value.length(), true));
			} else if (StringBuilderUtil.contentEquals(p_key, "strokeStyle")) {
				p_canvas.setStrokeStyle(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "textAlign")) {
				p_canvas.setTextAlign(value != null ? value.toString() : null);
			} else if (StringBuilderUtil.contentEquals(p_key, "textBaseline")) {
				p_canvas.setTextBaseline(value != null ? value.toString() : null);
			} else {
				// Unknown keys throw instead of being skipped, so every key a sender writes must
				// be one of those handled above.
				throw new UnsupportedOperationException("Unknown canvas property '" + p_key + "' with value '" + value + "'");
			}
		}

		String getType() {
			return CanvasProxyOperation.TYPE_UPDATEPROPERTIES;
		}

		/**
		 * Writes "type;canvasId;properties"; p_properties must already be in the
		 * "key=value&key=value" form that executeInternal parses.
		 */
		StringBuilder serialize(final StringBuilder p_packer, final String p_canvasId, final String p_properties) {
			return p_packer.delete(0, p_packer.length()).append(getType()).append(";").append(p_canvasId).append(";").append(p_properties);
		}
	}
}
