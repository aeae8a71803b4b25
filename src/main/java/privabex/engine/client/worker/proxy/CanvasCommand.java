/*
 * Turns drawing operations into ';'-separated text commands and replays them onto canvases. Each
 * nested command class has one shared instance in a static field. Its serialize method writes a
 * numeric key, the target canvas id and its arguments into a reused StringBuilder, and its apply
 * method reads those fields back through the shared ArgReader and calls the matching ICanvas
 * operation. dispatch resolves field 1 to a canvas through ImageCache and passes the remaining
 * fields to apply, starting at index 2. Gradients and patterns made by one command are stored in
 * ImageCache maps by id, so the creating command must run before any batch or effect command that
 * names that id.
 */
package privabex.engine.client.worker.proxy;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.BaseCanvas;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CharBuilderUtils;
import privabex.engine.client.util.Log;

/**
 * Abstract base whose constructor is private, so only the nested command classes can extend it.
 * Apart from BatchCommand's instance builders and DrawBitmapCommand's static scratch state, the
 * subclasses hold no fields, and each shared instance below is reused for every command of its
 * kind.
 */
public abstract class CanvasCommand {

	/**
	 * The command singletons are created before keyCounter is first used below; their constructors
	 * read no key, so this order does not change the numbers assigned.
	 */
	public static final DrawRegionCommand drawRegion = new DrawRegionCommand();

	public static final DrawLineCommand drawLine = new DrawLineCommand();
	public static final DrawBitmapCommand drawBitmap = new DrawBitmapCommand();
	public static final DrawImageCommand drawImage = new DrawImageCommand();
	public static final DrawTextCommand drawText = new DrawTextCommand();
	public static final FinishCommand finish = new FinishCommand();
	public static final CommitCommand commit = new CommitCommand();
	public static final EndCommand end = new EndCommand();
	public static final LoadImageCommand loadImage = new LoadImageCommand();
	public static final RefreshCommand refresh = new RefreshCommand();
	public static final RestoreCommand restore = new RestoreCommand();
	public static final MoveCommand move = new MoveCommand();
	public static final ClipCommand clip = new ClipCommand();
	public static final SetOriginCommand setOrigin = new SetOriginCommand();
	public static final SaveCommand save = new SaveCommand();
	public static final DrawRectCommand drawRect = new DrawRectCommand();
	public static final EndFrameCommand endFrame = new EndFrameCommand();
	public static final InitCommand init = new InitCommand();
	public static final SetDimensionsCommand setDimensions = new SetDimensionsCommand();
	public static final ClearCommand clear = new ClearCommand();
	public static final ResizeCommand resize = new ResizeCommand();
	public static final SetMatrixCommand setMatrix = new SetMatrixCommand();
	public static final TranslateCommand translate = new TranslateCommand();
	public static final SetAlphaCommand setAlpha = new SetAlphaCommand();
	public static final SetFontCommand setFont = new SetFontCommand();
	public static final SetTransformCommand setTransform = new SetTransformCommand();
	public static final BatchCommand batch = new BatchCommand();
	public static final CreatePathCommand createPath = new CreatePathCommand();
	public static final EffectCommand applyEffect = new EffectCommand();
	public static final CreateImageCommand createImage = new CreateImageCommand();
	public static final PolygonCommand polygon = new PolygonCommand();
	public static final ResetCommand reset = new ResetCommand();
	public static final ClipPathCommand clipPath = new ClipPathCommand();
	public static final ResetClipCommand resetClip = new ResetClipCommand();

	// Each command key is the next number of this counter, starting at 0
	private static int keyCounter;
	/**
	 * Static initializers run top to bottom, so each key's number is its position in this list:
	 * drawBitmapKey is "0", drawRegionKey "1" and resetClipKey "33". Inserting, removing or moving
	 * a line renumbers every key after it, which changes what serialize writes into field 0.
	 */
	private static final String drawBitmapKey = "" + keyCounter++;
	private static final String drawRegionKey = "" + keyCounter++;
	private static final String drawLineKey = "" + keyCounter++;
	private static final String drawImageKey = "" + keyCounter++;
	private static final String drawTextKey = "" + keyCounter++;
	private static final String drawRectKey = "" + keyCounter++;
	private static final String finishKey = "" + keyCounter++;
	private static final String commitKey = "" + keyCounter++;
	private static final String endKey = "" + keyCounter++;
	private static final String loadImageKey = "" + keyCounter++;
	/**
	 * baseKey ("10") is exposed through getBaseKey and is the key that RefreshCommand writes.
	 */
	private static final String baseKey = "" + keyCounter++;
	private static final String restoreKey = "" + keyCounter++;
	private static final String moveKey = "" + keyCounter++;
	private static final String clipKey = "" + keyCounter++;
	private static final String setOriginKey = "" + keyCounter++;
	private static final String saveKey = "" + keyCounter++;
	private static final String initKey = "" + keyCounter++;
	private static final String dimensionsKey = "" + keyCounter++;
	private static final String clearKey = "" + keyCounter++;
	private static final String endFrameKey = "" + keyCounter++;
	private static final String resizeKey = "" + keyCounter++;
	private static final String matrixKey = "" + keyCounter++;
	private static final String translateKey = "" + keyCounter++;
	private static final String alphaKey = "" + keyCounter++;
	private static final String fontKey = "" + keyCounter++;
	private static final String transformKey = "" + keyCounter++;
	/**
	 * The only key visible outside this class; all the others are private.
	 */
	public static final String batchKey = "" + keyCounter++;
	private static final String pathKey = "" + keyCounter++;
	private static final String effectKey = "" + keyCounter++;
	private static final String imageKey = "" + keyCounter++;
	private static final String polygonKey = "" + keyCounter++;
	private static final String resetKey = "" + keyCounter++;
	private static final String clipPathKey = "" + keyCounter++;
	private static final String resetClipKey = "" + keyCounter++;

	private CanvasCommand() {

	}

	/**
	 * Package-private accessor through which RefreshCommand's getKey reads baseKey.
	 */
	static String getBaseKey() {
		return baseKey;
	}

	/**
	 * One PendingDraw serves every bitmap draw. set overwrites its fields just before each image
	 * load, so it only ever describes the most recent draw.
	 */
	private static PendingDraw pendingDraw = new PendingDraw();
	/**
	 * A single reader serves all commands. Its start and end fields are rewritten on every read,
	 * so the bounds of one read last only until the next call.
	 */
	static private ArgReader argReader = new ArgReader();

	/**
	 * Reads the ';'-separated fields of a serialized command.
	 */
	static class ArgReader {

		/**
		 * Inclusive start offset and exclusive end offset of the field that locate found most
		 * recently.
		 */
		private int start;
		private int end;

		/**
		 * Counts fields from 0 by scanning for semicolons. Example: for "26;c1;a=b" with strInd 1,
		 * the ';' at 2 raises the count to 1 and sets start to 3, then the ';' at 5 matches and
		 * sets end to 5, giving "c1". Field 0 ends at the first ';' and the last field runs to the
		 * end of the builder. An index past the last field leaves start at 0 and end at the
		 * length, so the whole command comes back. No field value can itself contain ';'.
		 */
		private void locate(StringBuilder command, int strInd) {
			start = 0;
			end = -1;
			int cInd = 0;
			for (int ind = 0; ind < command.length(); ind++) {
				char c = command.charAt(ind);
				if (c != ';') {
					continue;
				}
				if (cInd == strInd) {
					end = ind;
					break;
				}
				cInd++;
				if (cInd == strInd) {
					start = ind + 1;
				}
			}
			if (end == -1) {
				end = command.length();
			}
		}

		/**
		 * Parses the located span with parseDecimal, passing false as the last flag.
		 */
		double readDouble(StringBuilder command, int strInd) {
			locate(command, strInd);
			return CharBuilderUtils.parseDecimal(command, start, end - start,
					false);
		}

		/**
		 * Parses with the flag set to true, and the int cast then truncates toward zero, so a
		 * parsed 3.7 becomes 3 and -0.5 becomes 0.
		 */
		int readInt(StringBuilder command, int strInd) {
			locate(command, strInd);
			return (int) CharBuilderUtils.parseDecimal(command, start,
					end - start, true);
		}

		/**
		 * Returns the field as a new String; an empty field gives "".
		 */
		String readString(StringBuilder command, int strInd) {
			locate(command, strInd);
			return command.substring(start, end);
		}

		/**
		 * Appends to dest without clearing it, so callers empty dest first.
		 */
		void copyField(StringBuilder command, StringBuilder dest, int strInd) {
			locate(command, strInd);
			for (int ind = start; ind < end; ind++) {
				dest.append(command.charAt(ind));
			}
		}

	}

	/**
	 * Looks up the target canvas of the command (field 1) and applies the
	 * command to it. A canvas id of "-1" and the init command run without a
	 * canvas.
	 */
	final void dispatch(StringBuilder command, ImageCache cache, ImageManager imgManager) {
		// canvas stays null for InitCommand and for commands addressed to "-1". Any apply method
		// that uses canvas fails on such commands.
		ICanvas canvas = null;
		String canvasId = argReader.readString(command, 1);

		// Init is left out because the canvas it names is only created by its own apply, so no
		// holder exists yet.
		if (!canvasId.equals("-1")
				&& !(this instanceof InitCommand)) {
			ImageCache.CanvasHolder holder = cache.getHolder(canvasId);
			if (holder == null) {
				throw new IllegalStateException("Canvas operations enty ["
						+ canvasId + "] not found for operation [" + command
						+ "]");
			}
			// The holder receives the full command through write before its canvas is fetched. A
			// missing holder, or a holder with no canvas, raises IllegalStateException carrying
			// the id and the command text.
			holder.write(command);
			canvas = holder.getCanvas();
			if (canvas == null) {
				throw new IllegalStateException("Canvas [" + canvasId
						+ "] not found for operation [" + command + "]");
			}
		}

		// Arguments start at field 2, after the key in field 0 and the canvas id in field 1;
		// dispatch itself never reads field 0.
		apply(canvas, command, 2, cache, imgManager);
	}

	/**
	 * Reads the command's own fields from argInd onward and carries the command out; canvas is
	 * null when dispatch skipped the lookup.
	 */
	abstract void apply(ICanvas canvas, StringBuilder command, int argInd,
			ImageCache cache, ImageManager imageManager);

	/**
	 * The property keys below are built from char literals. Math.abs of a char returns that char's
	 * own code, so each element equals the literal shown. dispatchProperty compares incoming batch
	 * keys with these by content.
	 */
	static final String fillKey = new String(new char[] { 'f', 'i',
			(char) Math.abs('l'), (char) Math.abs('l'), (char) Math.abs('S'),
			(char) Math.abs('t'), (char) Math.abs('y'), (char) Math.abs('l'),
			(char) Math.abs('e') });
	/**
	 * A batch entry with this key goes to canvas.setFont as a string.
	 */
	static final String strokeKey = new String(new char[] { (char) Math.abs('f'),
			(char) Math.abs('o'), 'n', (char) Math.abs('t') });
	/**
	 * A batch entry with this key is parsed as a number and goes to canvas.setGlobalAlpha.
	 */
	static final String lineWidthKey = new String(new char[] { (char) Math.abs('g'),
			(char) Math.abs('l'), (char) Math.abs('o'), 'b',
			(char) Math.abs('a'), (char) Math.abs('l'), 'A',
			(char) Math.abs('l'), (char) Math.abs('p'), 'h',
			(char) Math.abs('a') });
	/**
	 * A batch entry with this key goes to canvas.setGlobalCompositeOperation as a string.
	 */
	static final String paintKey = new String(new char[] { 'g', (char) Math.abs('l'),
			(char) Math.abs('o'), (char) Math.abs('b'), (char) Math.abs('a'),
			(char) Math.abs('l'), (char) Math.abs('C'), (char) Math.abs('o'),
			(char) Math.abs('m'), (char) Math.abs('p'), (char) Math.abs('o'),
			(char) Math.abs('s'), (char) Math.abs('i'), (char) Math.abs('t'),
			(char) Math.abs('e'), (char) Math.abs('O'), (char) Math.abs('p'),
			(char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('a'),
			(char) Math.abs('t'), (char) Math.abs('i'), (char) Math.abs('o'),
			(char) Math.abs('n') });
	/**
	 * A batch entry with this key goes to canvas.setLineCap. The next key, lineJoinKey, is matched
	 * but rejected with an exception.
	 */
	static final String lineCapKey = new String(new char[] { (char) Math.abs('l'),
			(char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('e'),
			(char) Math.abs('C'), (char) Math.abs('a'), (char) Math.abs('p') });
	static final String lineJoinKey = new String(new char[] { (char) Math.abs('l'),
			(char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('e'),
			(char) Math.abs('J'), (char) Math.abs('o'), (char) Math.abs('i'),
			(char) Math.abs('n') });
	/**
	 * A batch entry with this key is parsed as a number and goes to canvas.setLineWidth;
	 * dashOffsetKey below goes to setMiterLimit the same way.
	 */
	static final String dashKey = new String(new char[] { (char) Math.abs('l'),
			(char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('e'),
			(char) Math.abs('W'), (char) Math.abs('i'), (char) Math.abs('d'),
			(char) Math.abs('t'), (char) Math.abs('h') });
	static final String dashOffsetKey = new String(new char[] { (char) Math.abs('m'),
			(char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('e'),
			(char) Math.abs('r'), (char) Math.abs('L'), (char) Math.abs('i'),
			(char) Math.abs('m'), (char) Math.abs('i'), (char) Math.abs('t') });
	/**
	 * The shadow keys map to setShadowBlur, setShadowColor, setShadowOffsetX and setShadowOffsetY;
	 * only the color stays a string.
	 */
	static final String shadowBlurKey = new String(new char[] { (char) Math.abs('s'),
			(char) Math.abs('h'), (char) Math.abs('a'), (char) Math.abs('d'),
			(char) Math.abs('o'), (char) Math.abs('w'), (char) Math.abs('B'),
			(char) Math.abs('l'), (char) Math.abs('u'), (char) Math.abs('r') });
	static final String shadowColorKey = new String(new char[] { (char) Math
			.abs('s'), (char) Math.abs('h'), (char) Math.abs('a'), (char) Math
			.abs('d'), (char) Math.abs('o'), (char) Math.abs('w'),
			(char) Math.abs('C'), (char) Math.abs('o'), (char) Math.abs('l'),
			(char) Math.abs('o'), (char) Math.abs('r') });
	static final String shadowOffsetXKey = new String(new char[] { (char) Math
			.abs('s'), (char) Math.abs('h'), (char) Math.abs('a'), (char) Math
			.abs('d'), (char) Math.abs('o'), (char) Math.abs('w'),
			(char) Math.abs('O'), (char) Math.abs('f'), (char) Math.abs('f'),
			(char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('t'),
			(char) Math.abs('X') });
	static final String shadowOffsetYKey = new String(new char[] { (char) Math
			.abs('s'), (char) Math.abs('h'), (char) Math.abs('a'), (char) Math
			.abs('d'), (char) Math.abs('o'), (char) Math.abs('w'),
			(char) Math.abs('O'), (char) Math.abs('f'), (char) Math.abs('f'),
			(char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('t'),
			(char) Math.abs('Y') });
	/**
	 * A batch entry with this key sets the stroke style, either from a string or from a stored
	 * gradient or pattern.
	 */
	static final String textAlignKey = new String(new char[] { (char) Math.abs('s'),
			(char) Math.abs('t'), (char) Math.abs('r'), (char) Math.abs('o'),
			(char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('S'),
			(char) Math.abs('t'), (char) Math.abs('y'), (char) Math.abs('l'),
			(char) Math.abs('e') });
	/**
	 * A batch entry with this key is converted to an ICanvas.TextAlign constant; textDirectionKey
	 * below is converted to an ICanvas.TextBaseline constant.
	 */
	static final String textBaselineKey = new String(new char[] { (char) Math
			.abs('t'), (char) Math.abs('e'), (char) Math.abs('x'), (char) Math
			.abs('t'), (char) Math.abs('A'), (char) Math.abs('l'),
			(char) Math.abs('i'), (char) Math.abs('g'), (char) Math.abs('n') });

	static final String textDirectionKey = new String(new char[] { (char) Math
			.abs('t'), (char) Math.abs('e'), (char) Math.abs('x'), (char) Math
			.abs('t'), (char) Math.abs('B'), (char) Math.abs('a'),
			(char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('l'),
			(char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('e') });

	/**
	 * Creates a canvas in the cache. Unlike most commands, both this class and its serialize
	 * method are public.
	 */
	public final static class InitCommand extends CanvasCommand {

		public InitCommand() {

		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			// Reads fields 1 to 5 directly, ignoring argInd, because field 1 here is the id of the
			// canvas being created. Boolean.parseBoolean returns true only for "true" in any
			// letter case; any other text gives false.
			cache.createCanvas(argReader.readString(command, 1),
					argReader.readInt(command, 2),
					argReader.readInt(command, 3),
					Boolean.parseBoolean(argReader.readString(command, 4)),
					Boolean.parseBoolean(argReader.readString(command, 5)));
		}

		/**
		 * Each command's getKey returns its own numeric key, which serialize writes as field 0.
		 */
		String getKey() {
			return initKey;
		}

		public StringBuilder serialize(StringBuilder b, final String id,
				int width, int height, boolean fullScreen, boolean autoRefresh) {
			// Layout is key;id;width;height;fullScreen;autoRefresh, for example
			// "16;c1;800;600;false;true". Every serialize method empties b first and returns b
			// itself, so one builder can be reused across commands.
			return b.delete(0, b.length()).append(getKey()).append(';')
					.append(id).append(';').append(width).append(';')
					.append(height).append(';').append(fullScreen).append(';')
					.append(autoRefresh);
		}

	}

	final static class SetDimensionsCommand extends CanvasCommand {

		SetDimensionsCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			int width = argReader.readInt(command, argInd);
			int height = argReader.readInt(command, argInd + 1);
			// If either size is zero or negative, the canvas keeps its current size; for example,
			// 800 by 0 is ignored.
			if (width > 0 && height > 0) {
				canvas.setSize(width, height);
			}
		}

		String getKey() {
			return dimensionsKey;
		}

		StringBuilder serialize(StringBuilder b, final String id,
				int width, int height) {
			return b.delete(0, b.length()).append(getKey()).append(';')
					.append(id).append(';').append(width).append(';')
					.append(height);
		}

	}

	/**
	 * Applies several canvas properties from one field. Its builders are instance state, so the
	 * single shared instance reuses them on every call.
	 */
	static final class BatchCommand extends CanvasCommand {

		BatchCommand() {

		}

		private StringBuilder readBuilder = new StringBuilder(1024);
		private StringBuilder keyBuilder = new StringBuilder(1024);
		private StringBuilder valueBuilder = new StringBuilder(1024);

		/**
		 * Maps one key/value pair to a canvas setter. The key and value are the shared builders,
		 * so anything kept from them must be copied with toString.
		 */
		private void dispatchProperty(StringBuilder key,
				StringBuilder value, ICanvas canvas, ImageCache imgCache) {

			String nullString = new String(new char[] { (char) Math.abs('n'),
					(char) Math.abs('u'), (char) Math.abs('l'),
					(char) Math.abs('l') });

			// A value equal to nullString becomes null. String setters then receive null, but the
			// numeric branches call value.length() and throw NullPointerException.
			if (CharBuilderUtils.equalsChars(value, nullString)) {
				value = null;
			}

			// A value with this prefix is the id of a gradient that CreatePathCommand stored in
			// cache.drawables. Only fillKey and textAlignKey accept it; any other key throws
			// UnsupportedOperationException.
			if (value != null
					&& CharBuilderUtils.startsWithString(value, new String(
							new char[] { (char) Math.abs('g'),
									(char) Math.abs('r'),
									(char) Math.abs('a'),
									(char) Math.abs('d'),
									(char) Math.abs('i'),
									(char) Math.abs('e'),
									(char) Math.abs('n'),
									(char) Math.abs('t'),
									(char) Math.abs('I'),
									(char) Math.abs('d'), '_' }))) {

				String drawableKey = value.toString();
				ICanvas.CanvasGradientApi gradient = imgCache.drawables
						.get(drawableKey);

				if (CharBuilderUtils.equalsChars(key, fillKey)) {
					canvas.setFillPaint(gradient);
				} else if (CharBuilderUtils.equalsChars(key, textAlignKey)) {
					canvas.setStrokeStyle(gradient);
				} else {
					throw new UnsupportedOperationException();
				}

				return;
			}

			// Handled like the gradient prefix above, but for ids of patterns that
			// CreateImageCommand stored in cache.surfaces.
			if (value != null
					&& CharBuilderUtils.startsWithString(value, new String(
							new char[] { (char) Math.abs('p'),
									(char) Math.abs('a'),
									(char) Math.abs('t'),
									(char) Math.abs('t'),
									(char) Math.abs('e'),
									(char) Math.abs('r'),
									(char) Math.abs('n'),
									(char) Math.abs('I'),
									(char) Math.abs('d'), '_' }))) {
				String drawableKey = value.toString();
				ICanvas.CanvasPatternApi pattern = imgCache.surfaces.get(drawableKey);

				if (CharBuilderUtils.equalsChars(key, fillKey)) {
					canvas.setFillPaint(pattern);
				} else if (CharBuilderUtils.equalsChars(key, textAlignKey)) {
					canvas.setStrokeStyle(pattern);
				} else {
					throw new UnsupportedOperationException();
				}

				return;
			}

			// The remaining keys are checked in order and the first one equal to key wins. Numeric
			// values are parsed over the whole value with parseDecimal.
			if (CharBuilderUtils.equalsChars(key, lineWidthKey)) {

				canvas.setGlobalAlpha(
						CharBuilderUtils.parseDecimal(
								value, 0, value
										.length(), true));

			} else if (CharBuilderUtils.equalsChars(key, fillKey)) {

				// fillKey with a plain value passes the text, or the null produced from
				// nullString, to setFillStyle.
				String stringVal = value == null ? null : value.toString();
				canvas.setFillStyle(stringVal);

			} else if (CharBuilderUtils.equalsChars(key, strokeKey)) {

				String strVal = value == null ? null : value.toString();
				canvas.setFont(strVal);

			} else if (CharBuilderUtils.equalsChars(key, paintKey)) {

				String strVal = value == null ? null : value.toString();
				canvas.setGlobalCompositeOperation(strVal);

			} else if (CharBuilderUtils.equalsChars(key, lineCapKey)) {

				String strVal = value == null ? null : value.toString();
				canvas.setLineCap(strVal);

			} else if (CharBuilderUtils.equalsChars(key, lineJoinKey)) {

				// This key is matched but rejected: the branch throws every time, with the value
				// as the message.
				String strVal = value == null ? null : value.toString();
				throw new UnsupportedOperationException(strVal);

			} else if (CharBuilderUtils.equalsChars(key, dashKey)) {

				canvas
						.setLineWidth(
								CharBuilderUtils.parseDecimal(
										value, 0, value
												.length(), true));

			} else if (CharBuilderUtils.equalsChars(key, dashOffsetKey)) {

				canvas
						.setMiterLimit(
								CharBuilderUtils.parseDecimal(
										value, 0, value
												.length(), true));

			} else if (CharBuilderUtils.equalsChars(key, shadowBlurKey)) {

				canvas
						.setShadowBlur(
								CharBuilderUtils.parseDecimal(
										value, 0, value
												.length(), true));

			} else if (CharBuilderUtils.equalsChars(key, shadowColorKey)) {

				String strVal = value == null ? null : value.toString();
				canvas.setShadowColor(strVal);

			} else if (CharBuilderUtils.equalsChars(key, shadowOffsetXKey)) {

				canvas
						.setShadowOffsetX(
								CharBuilderUtils.parseDecimal(
										value, 0, value
												.length(), true));

			} else if (CharBuilderUtils.equalsChars(key, shadowOffsetYKey)) {

				canvas
						.setShadowOffsetY(
								CharBuilderUtils.parseDecimal(
										value, 0, value
												.length(), true));

			} else if (CharBuilderUtils.equalsChars(key, textAlignKey)) {

				String strVal = value == null ? null : value.toString();
				canvas.setStrokeStyle(strVal);

			} else if (CharBuilderUtils.equalsChars(key, textBaselineKey)) {

				String strVal = value == null ? null : value.toString();
				// Enum valueOf needs the exact constant name. Any other text throws
				// IllegalArgumentException, and a null value throws NullPointerException.
				canvas.setTextAlign(ICanvas.TextAlign.valueOf(strVal));
			} else if (CharBuilderUtils.equalsChars(key,
					textDirectionKey)) {

				String strVal = value == null ? null : value.toString();
				canvas.setTextBaseline(
						ICanvas.TextBaseline.valueOf(strVal));
			} else {
				// Any key not matched above throws, with a message that quotes both the key and
				// the value.
				throw new UnsupportedOperationException(
						new String(
								new char[] {
										(char) Math.abs('U'),
										(char) Math.abs('n'),
										(char) Math.abs('k'),
										(char) Math.abs('n'),
										(char) Math.abs('o'),
										(char) Math.abs('w'),
										(char) Math.abs('n'),
										(char) Math
												.abs(' '),
										(char) Math.abs('c'),
										(char) Math.abs('a'),
										(char) Math.abs('n'),
										(char) Math.abs('v'),
										(char) Math.abs('a'),
										(char) Math.abs('s'),
										(char) Math.abs(' '),
										(char) Math.abs('p'),
										(char) Math.abs('r'),
										(char) Math.abs('o'),
										(char) Math.abs('p'),
										(char) Math.abs('e'),
										(char) Math.abs('r'),
										(char) Math.abs('t'),
										(char) Math.abs('y'),
										(char) Math.abs(' '),
										(char) Math.abs('\'') })
								+ key
								+ new String(
										new char[] {
												'\'',
												(char) Math
														.abs(' '),
												(char) Math
														.abs('w'),
												(char) Math
														.abs('i'),
												(char) Math
														.abs('t'),
												(char) Math
														.abs('h'),
												(char) Math
														.abs(' '),
												(char) Math
														.abs('v'),
												(char) Math
														.abs('a'),
												(char) Math
														.abs('l'),
												(char) Math
														.abs('u'),
												(char) Math
														.abs('e'),
												(char) Math
														.abs(' '),
												(char) Math
														.abs('\''),
												})
								+ value
								+ new String(
										new char[] {
												(char) Math
														.abs('\'') }));
			}

		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			// All three builders live on the shared instance between calls, so they are emptied
			// first to keep leftovers from an earlier batch out of this one.
			readBuilder.delete(0, readBuilder.length());
			keyBuilder.delete(0, keyBuilder.length());
			valueBuilder.delete(0, valueBuilder.length());
			// The whole batch is the single field at argInd (field 2), so batch text cannot
			// contain ';'.
			argReader.copyField(command, readBuilder, argInd);

			// key=value pairs separated by '&'
			int state = 0;
			// State 0 collects the key up to '='. State 1 collects the value up to '&' or the last
			// character, then dispatches the pair and resets. Example "a=1&b=2": 'a' goes to the
			// key, '=' switches state, '1' goes to the value and '&' dispatches a/1; b/2 is
			// dispatched when '2', the last character, is read. An '=' inside a value is kept as
			// text. A trailing "c=" with nothing after it is never dispatched, and neither is a
			// trailing key with no '='.
			for (int strPos = 0; strPos < readBuilder.length(); strPos++) {
				boolean process = false;
				char c = readBuilder.charAt(strPos);

				switch (state) {
				case 0:
					if (c == '=') {
						state = 1;
					} else {
						keyBuilder.append(c);
					}
					break;
				case 1:
					if (c == '&') {
						process = true;
					} else {
						valueBuilder.append(c);
					}
					// Reaching the final character also dispatches, so the last pair needs no
					// closing '&'; a final '&' still dispatches the pair only once.
					if (strPos == readBuilder.length() - 1) {
						process = true;
					}

					if (process) {
						dispatchProperty(keyBuilder,
								valueBuilder, canvas, cache);
						keyBuilder.delete(0, keyBuilder.length());
						valueBuilder.delete(0, valueBuilder.length());
						state = 0;
					}
					break;
				}

			}
		}

		String getKey() {
			return batchKey;
		}

		/**
		 * batchString is written unchanged as field 2, in the key=value&key=value form that apply
		 * parses.
		 */
		StringBuilder serialize(StringBuilder b, String canvasId,
				String batchString) {
			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(batchString);
		}

	}

	/**
	 * Creates a linear gradient on the target canvas and stores it in cache.drawables under the id
	 * in field 2; a later command with the same id replaces the stored gradient.
	 */
	final static class CreatePathCommand extends CanvasCommand {

		CreatePathCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			// Fields after the id are left, top, right and bottom as doubles, passed in that order
			// to createLinearGradient.
			String pathId = argReader.readString(command, argInd);
			argInd++;
			double left = argReader.readDouble(command, argInd);
			argInd++;
			double top = argReader.readDouble(command, argInd);
			argInd++;
			double right = argReader.readDouble(command, argInd);
			argInd++;
			double bottom = argReader.readDouble(command, argInd);

			ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(left,
					top, right, bottom);
			cache.drawables.put(pathId, gradient);
		}

		String getKey() {
			return pathKey;
		}

		/**
		 * The parameter pathKey hides the static pathKey field inside this method; getKey() still
		 * returns the static field.
		 */
		StringBuilder serialize(StringBuilder b, String canvasId,
				String pathKey, double left, double top, double right, double bottom) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(pathKey).append(';').append(left)
					.append(';').append(top).append(';').append(right).append(';')
					.append(bottom);
		}

	}

	/**
	 * Adds a stop to a gradient that CreatePathCommand must already have stored under the same id.
	 * The lookup result is used without a null check, so an unknown id throws
	 * NullPointerException.
	 */
	final static class EffectCommand extends CanvasCommand {

		EffectCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			// Field 2 is the gradient id; field 3, read as a double, and field 4, a string, go to
			// addColorStop in that order.
			String id = argReader.readString(command, argInd);
			argInd++;
			double radius = argReader.readDouble(command, argInd);
			argInd++;
			String type = argReader.readString(command, argInd);
			ICanvas.CanvasGradientApi g = cache.drawables.get(id);
			g.addColorStop(radius, type);
		}

		String getKey() {
			return effectKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId,
				String patternKey, double radius, String type) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(patternKey).append(';').append(
					radius).append(';').append(type);

		}

	}

	/**
	 * Builds a pattern from another canvas or from an image and stores it in cache.surfaces under
	 * the key in field 2, where batch values can refer to it.
	 */
	final static class CreateImageCommand extends CanvasCommand {

		CreateImageCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			String key = argReader.readString(command, argInd);
			String source = argReader.readString(command, argInd + 1);
			String repetition = argReader.readString(command, argInd + 2);
			// the source is either another canvas or an image path
			ICanvas.CanvasPatternApi pattern = source.startsWith(new String(
					new char[] { 'c', 'a', 'n', (char) Math.abs('v'),
							(char) Math.abs('a'), 's', (char) Math.abs('I'),
							'd', (char) Math.abs('_') }))
					? canvas.createPattern(cache.getHolder(source).getCanvas(), repetition)
					: canvas.createPattern(imageManager.getReady("/" + source), repetition);
			cache.surfaces.put(key, pattern);
		}

		String getKey() {
			return imageKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId, String key,
				String source, String repetition) {

			return b.delete(0, b.length()).append(getKey()).append(';')
					.append(canvasId).append(';').append(key).append(';')
					.append(source).append(';').append(repetition);
		}

	}

	/**
	 * Sends two point lists and three integers to BaseCanvas.recolorPixels. If the target is not a
	 * BaseCanvas, the cast throws ClassCastException.
	 */
	final static class PolygonCommand extends CanvasCommand {

		PolygonCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			// Fields are the x list, the y list and the point count, followed by three integers at
			// argInd, argInd + 1 and argInd + 2.
			int[] xPoints = parseIntArray(argReader.readString(command, argInd));
			argInd++;
			int[] yPoints = parseIntArray(argReader.readString(command, argInd));
			argInd++;
			int nPoints = argReader.readInt(command, argInd);
			argInd++;

			((BaseCanvas) canvas).recolorPixels(xPoints, yPoints, nPoints, argReader.readInt(
						command, argInd), argReader.readInt(command,
							argInd + 1), argReader.readInt(command,
								argInd + 2));
		}

		/**
		 * String.split drops trailing empty strings, so the trailing comma from formatIntArray
		 * does no harm: "3,4," gives [3, 4]. An empty array serializes as "", which splits into
		 * one empty string, and parseInt then throws NumberFormatException.
		 */
		private int[] parseIntArray(String string) {
			String[] array = string.split(new String(new char[]{(char) Math
					.abs(',')}));
			int[] values = new int[array.length];

			for (int strInd = 0; strInd < array.length; strInd++) {
				values[strInd] = Integer.parseInt(array[strInd]);
			}
			return values;
		}

		/**
		 * Writes each value followed by a comma, so {3, 4} becomes "3,4,".
		 */
		private String formatIntArray(int[] array) {
			StringBuffer sb = new StringBuffer();
			for (int c = 0; c < array.length; c++) {
				sb.append(array[c]);
				sb.append(new String(new char[]{(char) Math.abs(',')}));
			}
			return sb.toString();
		}

		String getKey() {
			return polygonKey;
		}

		/**
		 * nPoints is sent separately from the arrays and is not checked against their lengths
		 * here.
		 */
		StringBuilder serialize(StringBuilder b, String id,
				int[] xPoints, int[] yPoints, int nPoints,
				int x, int y, int textHeight) {
			return b.delete(0, b.length()).append(getKey()).append(';')
					.append(id).append(';').append(formatIntArray(xPoints))
					.append(';').append(formatIntArray(yPoints)).append(';')
					.append(nPoints).append(';').append(x).append(';').append(
							y).append(';').append(textHeight);
		}

	}

	/**
	 * Draws either another canvas or an image onto the target. The static scratch builder and the
	 * path cache are shared by getImagePath and apply.
	 */
	final	static class DrawBitmapCommand extends CanvasCommand {

		/**
		 * Holds field 2 of the command being handled; both getImagePath and apply overwrite it.
		 */
		private static StringBuilder pathBuilder = new StringBuilder(1024);
		/**
		 * Maps the hash of a raw image field to its resolved path. Nothing here removes entries,
		 * so the map grows with each distinct hash seen.
		 */
		private static Map<Integer, String> pathCache = new HashMap<>();

		DrawBitmapCommand() {
		}

		/**
		 * @return the image path of a serialized draw command, or null for
		 *         canvas sources and the placeholder image
		 */
		static String getImagePath(StringBuilder command, String basePath) {
			// basePath is not used when the field is read; it only affects cachedPath.
			readImageField(command, pathBuilder, basePath);
			// Canvas sources and any field ending in "dummy.png" return null instead of a path.
			if (!CharBuilderUtils.startsWithString(pathBuilder, new String(
					new char[] { 'c', 'a', 'n', (char) Math.abs('v'),
							(char) Math.abs('a'), 's', (char) Math.abs('I'),
							'd', (char) Math.abs('_') }))
					&& !CharBuilderUtils.endsWithString(pathBuilder, "dummy.png")) {
				return cachedPath(pathBuilder, basePath);
			}
			return null;
		}

		private static void readImageField(StringBuilder command,
				StringBuilder dest, String basePath) {
			dest.delete(0, dest.length());
			argReader.copyField(command, dest, 2);
		}

		/**
		 * On a miss, the path is "/" followed by the text after basePath, whose position
		 * indexOfString finds. Because the lookup uses only the hash, a later call with a
		 * different basePath gets the path stored on the first call.
		 */
		private static String cachedPath(StringBuilder image, String basePath) {
			int hash = CharBuilderUtils.computeHash(image);
			String path = pathCache.get(hash);
			if (path == null) {
				path = "/" + image.substring(CharBuilderUtils.indexOfString(image, basePath) + basePath.length());
				pathCache.put(hash, path);
			}
			return path;
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			// readImageField ignores its basePath argument, so null is passed here. After the
			// increment, argInd points at field 3, the first coordinate.
			readImageField(command, pathBuilder, null);
			argInd++;
			// Placeholder images return without drawing anything.
			if (CharBuilderUtils.endsWithString(pathBuilder, "dummy.png")) {
				return;
			}
			// Eight integer fields follow in serialize order: the source rectangle, the
			// destination position and the destination size. readInt truncates each one.
			double srcX = argReader.readInt(command, argInd++);
			double srcY = argReader.readInt(command, argInd++);
			double srcWidth = argReader.readInt(command, argInd++);
			double srcHeight = argReader.readInt(command, argInd++);
			double x = argReader.readInt(command, argInd++);
			double y = argReader.readInt(command, argInd++);
			double width = argReader.readInt(command, argInd);
			double height = argReader.readInt(command, argInd + 1);

			if (CharBuilderUtils.startsWithString(pathBuilder, new String(
					new char[] { 'c', 'a', 'n', (char) Math.abs('v'),
							(char) Math.abs('a'), 's', (char) Math.abs('I'),
							'd', (char) Math.abs('_') }))) {
				// The source canvas's holder must exist, because getHolder's result is used
				// directly.
				ICanvas source = cache.getHolder(pathBuilder.toString()).getCanvas();
				// Negative srcX and width draw the source at its natural size at x,y. Negative
				// srcX alone scales it to width by height. Otherwise the source region is copied.
				// For example, srcX -1 with width -1 gives drawCanvas(source, x, y).
				if (srcX < 0.0 && width < 0.0) {
					canvas.drawCanvas(source, x, y);
				} else if (srcX < 0.0) {
					canvas.drawCanvas(source, x, y, width, height);
				} else {
					canvas.drawCanvasRegion(source, srcX, srcY, srcWidth,
							srcHeight, x, y, width, height);
				}
			} else {
				// An image path is resolved against the image manager's images path before
				// loading.
				String path = cachedPath(pathBuilder, imageManager.getImagesPath());
				RuntimeException failure;
				try {
					// The arguments are staged in the shared PendingDraw and drawn through its
					// callback with the bitmap that getReady returns, all inside the try block.
					pendingDraw.set(canvas, srcX, srcY, srcWidth, srcHeight, x,
							y, width, height);
					pendingDraw.onImageLoaded(imageManager.getReady(path));
					return;
				} catch (RuntimeException e) {
					failure = e;
				}
				if (imageManager.isManagedImage(path)) {
					throw failure;
				}
				// External bitmaps come from the cache's proxies. If none is found, a warning is
				// logged and the draw is dropped.
				PlatformBitmap bitmap = cache.getProxy(path);
				if (bitmap == null) {
					Log.warn("Did not find image as external image [" + path
							+ "]");
					return;
				}
				// Uses the same three draw modes as canvas sources, chosen by the signs of srcX
				// and width.
				if (srcX < 0.0 && width < 0.0) {
					canvas.drawImage(bitmap, x, y);
				} else if (srcX < 0.0) {
					canvas.drawImage(bitmap, x, y, width, height);
				} else {
					canvas.drawImageRegion(bitmap, srcX, srcY, srcWidth,
							srcHeight, x, y, width, height);
				}
			}
		}

		String getKey() {
			return drawBitmapKey;
		}

		/**
		 * Layout is key;id;image;srcX;srcY;srcWidth;srcHeight;x;y;width;height. A negative srcX,
		 * with or without a negative width, selects one of the simpler draw modes.
		 */
		StringBuilder serialize(StringBuilder b, String id, String image,
				double srcX, double srcY, double srcWidth, double srcHeight,
				double x, double y, double width, double height) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(image).append(';').append(srcX)
					.append(';').append(srcY).append(';').append(srcWidth)
					.append(';').append(srcHeight).append(';').append(x)
					.append(';').append(y).append(';').append(width)
					.append(';').append(height);

		}

	}

	/**
	 * Passes its four integer fields, in serialize order, to canvas.strokeRect.
	 */
	final static class DrawLineCommand extends CanvasCommand {

		DrawLineCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			canvas.strokeRect(argReader.readInt(command, argInd), argReader
					.readInt(command, argInd + 1),
					argReader.readInt(command, argInd + 2), argReader.readInt(command,
							argInd + 3));
		}

		String getKey() {
			return drawLineKey;
		}

		StringBuilder serialize(StringBuilder b, String id,
				double startX, double startY, double endX, double endY) {
			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(startX).append(';').append(startY)
					.append(';').append(endX).append(';').append(endY);
		}

	}

	/**
	 * Clears a rectangle of the target canvas with clearRect.
	 */
	final static class DrawRegionCommand extends CanvasCommand {

		DrawRegionCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			double x = argReader.readInt(command, argInd);
			double y = argReader.readInt(command, argInd + 1);
			double width;
			double height;
			// If reading either size throws NumberFormatException, the whole canvas is cleared
			// using its current width and height; x and y still come from the command.
			try {
				width = argReader.readInt(command, argInd + 2);
				height = argReader.readInt(command, argInd + 3);
			} catch (NumberFormatException e) {
				Log.warn("Clearing width/height undefined, clearing full canvas");
				width = canvas.getWidth();
				height = canvas.getHeight();
			}
			canvas.clearRect(x, y, width, height);
		}

		String getKey() {
			return drawRegionKey;
		}

		StringBuilder serialize(StringBuilder b, String id, double x,
				double y, double width, double height) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(x).append(';').append(y)
					.append(';').append(width).append(';').append(height);

		}

	}

	/**
	 * Draws the text in field 2 with strokeText at the truncated integer x and y. The text must
	 * not contain ';', because ArgReader would split it.
	 */
	final static class DrawImageCommand extends CanvasCommand {

		DrawImageCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			String str = argReader.readString(command, argInd);
			int x = argReader.readInt(command, argInd + 1);
			int y = argReader.readInt(command, argInd + 2);

			canvas.strokeText(str, x, y);
		}

		String getKey() {
			return drawImageKey;
		}

		StringBuilder serialize(StringBuilder b, String id, String str,
				double x, double y) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(str).append(';').append(x).append(
							';').append(y);
		}

	}

	/**
	 * Uses the same layout as DrawImageCommand, but draws the text with fillText.
	 */
	final static class DrawTextCommand extends CanvasCommand {

		DrawTextCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			String str = argReader.readString(command, argInd);
			int x = argReader.readInt(command, argInd + 1);
			int y = argReader.readInt(command, argInd + 2);

			canvas.fillText(str, x, y);
		}

		String getKey() {
			return drawTextKey;
		}

		StringBuilder serialize(StringBuilder b, String id, String str,
				double x, double y) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(str).append(';').append(x).append(
							';').append(y);
		}

	}

	/**
	 * Fills a rectangle. The post-increments leave argInd on the width field, so width and height
	 * come from argInd and argInd + 1.
	 */
	final static class DrawRectCommand extends CanvasCommand {

		DrawRectCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			double x = argReader.readInt(command, argInd++);
			double y = argReader.readInt(command, argInd++);
			canvas.fillRect(x, y, argReader.readInt(command, argInd),
					argReader.readInt(command, argInd + 1));
		}

		String getKey() {
			return drawRectKey;
		}

		StringBuilder serialize(StringBuilder b, String id, double x,
				double y, double width, double height) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(x).append(';').append(y)
					.append(';').append(width).append(';').append(height);
		}

	}

	/**
	 * Calls beginPath on the target canvas; the command carries nothing but the canvas id.
	 */
	final static class EndFrameCommand extends CanvasCommand {

		EndFrameCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.beginPath();
		}

		String getKey() {
			return endFrameKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * Calls clear on the target canvas; the only argument is the canvas id.
	 */
	final static class ClearCommand extends CanvasCommand {

		ClearCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.clear();
		}

		String getKey() {
			return clearKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * Calls fill on the target canvas; only the canvas id is serialized.
	 */
	final static class FinishCommand extends CanvasCommand {

		FinishCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.fill();
		}

		String getKey() {
			return finishKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * Calls closePath on the target canvas; only the canvas id is serialized.
	 */
	final static class CommitCommand extends CanvasCommand {

		CommitCommand() {}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.closePath();
		}

		String getKey() {
			return commitKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * Calls stroke on the target canvas; only the canvas id is serialized.
	 */
	final static class EndCommand extends CanvasCommand {

		EndCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.stroke();
		}

		String getKey() {
			return endKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}
	}

	/**
	 * Managed and unmanaged images are both loaded by their name; ImageManager.loadImage maps the
	 * name to the image's path. dispatch still resolves the canvas id field unless it is "-1".
	 */
	public final static class LoadImageCommand extends CanvasCommand {

		public LoadImageCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			// Field 2 is the image name. Both branches pass it to loadImage with null as the
			// second argument.
			String imageName = argReader.readString(command, argInd);
			if (imageManager.isManagedImage(imageName)) {
				String name = imageName;
				imageManager.loadImage(name, null);
			} else {
				imageManager.loadImage(imageName, null);
			}
		}

		String getKey() {
			return loadImageKey;
		}

		/**
		 * Layout is key;canvasId;name. A canvasId of "-1" skips the holder lookup in dispatch.
		 */
		public StringBuilder serialize(StringBuilder b, String canvasId, String name) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(name);
		}

	}

	/**
	 * Calls flush on the target canvas. Its key is baseKey, obtained through getBaseKey.
	 */
	final static class RefreshCommand extends CanvasCommand {

		RefreshCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.flush();
		}

		String getKey() {
			return CanvasCommand.getBaseKey();
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}
	}

	/**
	 * Calls restore on the target canvas; SaveCommand performs the matching save call.
	 */
	final static class RestoreCommand extends CanvasCommand {

		RestoreCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.restore();
		}

		String getKey() {
			return restoreKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * Calls moveTo with the x and y fields truncated to integers.
	 */
	final static class MoveCommand extends CanvasCommand {

		MoveCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.moveTo(argReader.readInt(command, argInd),
					argReader.readInt(command, argInd + 1));
		}

		String getKey() {
			return moveKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId, double x,
				double y) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(x).append(';').append(y);
		}

	}

	/**
	 * Passes four truncated integer fields to rect; the clip call itself comes from
	 * ClipPathCommand.
	 */
	final static class ClipCommand extends CanvasCommand {

		ClipCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.rect(argReader.readInt(command, argInd),
					argReader.readInt(command, argInd + 1),
					argReader.readInt(command, argInd + 2),
					argReader.readInt(command, argInd + 3));
		}

		String getKey() {
			return clipKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId, double x,
				double y, double width, double height) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(x).append(';').append(y)
					.append(';').append(width).append(';').append(height);
		}

	}

	/**
	 * Calls lineTo with the x and y fields truncated to integers.
	 */
	final static class SetOriginCommand extends CanvasCommand {

		SetOriginCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			canvas.lineTo(argReader.readInt(command, argInd),
					argReader.readInt(command, argInd + 1));
		}

		String getKey() {
			return setOriginKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId, double x,
				double y) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(x).append(';').append(y);
		}

	}

	/**
	 * Calls save on the target canvas; only the canvas id is serialized.
	 */
	final static class SaveCommand extends CanvasCommand {

		SaveCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.save();
		}

		String getKey() {
			return saveKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * Calls scale with two doubles read without truncation, so fractional factors such as 0.5 are
	 * kept.
	 */
	final static class ResizeCommand extends CanvasCommand {

		ResizeCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			canvas.scale(argReader.readDouble(command, argInd),
					argReader.readDouble(command, argInd + 1));
		}

		String getKey() {
			return resizeKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId, double width,
				double height) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(width).append(';').append(
					height);
		}

	}

	/**
	 * Reads six doubles in the order serialize writes them and passes them to setTransform in that
	 * same order. Reordering the fields in only one of the two methods would swap matrix terms.
	 */
	final static class SetMatrixCommand extends CanvasCommand {

		SetMatrixCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			double m00 = argReader.readDouble(command, argInd++);
			double m10 = argReader.readDouble(command, argInd++);
			double m01 = argReader.readDouble(command, argInd++);
			double m11 = argReader.readDouble(command, argInd++);
			double m02 = argReader.readDouble(command, argInd++);
			double m12 = argReader.readDouble(command, argInd++);

			canvas.setTransform(m00, m10, m01, m11, m02, m12);

		}

		String getKey() {
			return matrixKey;
		}

		StringBuilder serialize(StringBuilder b, final String id,
				double m00, double m10, double m01, double m11, double m02,
				double m12) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(m00).append(';').append(m10).append(
					';').append(m01).append(';').append(m11).append(';').append(
					m02).append(';').append(m12);

		}

	}

	final static class TranslateCommand extends CanvasCommand {

		TranslateCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			// Java evaluates arguments from left to right, so the first read takes argInd and the
			// second takes argInd + 1.
			canvas.translate(argReader.readInt(command, argInd++),
					argReader.readInt(command, argInd++));

		}

		String getKey() {
			return translateKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId,
				double tx, double ty) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId).append(';').append(tx).append(';').append(ty);

		}

	}

	/**
	 * Passes its single double field to canvas.rotate.
	 */
	final static class SetAlphaCommand extends CanvasCommand {

		SetAlphaCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			double alpha = argReader.readDouble(command, argInd++);
			canvas.rotate(alpha);
		}

		String getKey() {
			return alphaKey;
		}

		StringBuilder serialize(StringBuilder b, String id, double alpha) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(alpha);

		}

	}

	/**
	 * Passes six values to canvas.arc. The first two are truncated to integers by readInt, the
	 * next three keep their fractions, and the last counts as true only for "true" in any letter
	 * case.
	 */
	final static class SetFontCommand extends CanvasCommand {

		SetFontCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {

			double height = argReader.readInt(command, argInd++);
			double width = argReader.readInt(command, argInd++);
			double size = argReader.readDouble(command, argInd++);
			double weight = argReader.readDouble(command, argInd++);
			double style = argReader.readDouble(command, argInd++);
			boolean underline = Boolean.parseBoolean(argReader.readString(
					command, argInd++));

			canvas.arc(height, width, size, weight, style, underline);

		}

		String getKey() {
			return fontKey;
		}

		StringBuilder serialize(StringBuilder b, String id, double height,
				double width, double size, double weight, double style,
				boolean underline) {

			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(height).append(';').append(width)
					.append(';').append(size).append(';').append(weight).append(
							';').append(style).append(';').append(underline);

		}

	}

	/**
	 * Passes two coordinate pairs, read as doubles, to quadraticCurveTo: first x1 and y1, then the
	 * next two fields.
	 */
	final static class SetTransformCommand extends CanvasCommand {

		SetTransformCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			double x1 = argReader.readDouble(command, argInd++);
			double y1 = argReader.readDouble(command, argInd++);
			canvas.quadraticCurveTo(x1, y1, argReader.readDouble(command, argInd),
					argReader.readDouble(command, argInd + 1));
		}

		String getKey() {
			return transformKey;
		}

		StringBuilder serialize(StringBuilder b, String id, double x1,
				double y1, double x2, double y2) {
			return b.delete(0, b.length()).append(getKey()).append(';').append(
					id).append(';').append(x1).append(';').append(y1)
					.append(';').append(x2).append(';').append(y2);
		}

	}

	/**
	 * Serializes the canvas id "-1", so dispatch skips the canvas lookup. apply ignores the null
	 * canvas and calls renderTextInputs(null) on the engine returned by MapScreen.getGameEngine.
	 */
	public final static class ResetCommand extends CanvasCommand {

		public ResetCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			MapScreen.getGameEngine().renderTextInputs(null);
		}

		String getKey() {
			return resetKey;
		}

		/**
		 * The command holds only the key and the "-1" id; b is emptied first, as in the other
		 * serializers.
		 */
		public StringBuilder serialize(StringBuilder b) {
			return b.delete(0, b.length()).append(getKey()).append(';').append(
					"-1");
		}

	}

	/**
	 * Keeps the arguments of an image draw and applies them once the bitmap
	 * is handed over.
	 */
	final static class ClipPathCommand extends CanvasCommand {

		ClipPathCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			// Calls clip on the target canvas; the command has no fields after the canvas id.
			canvas.clip();
		}

		String getKey() {
			return clipPathKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {
			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * Calls resetClip on the target canvas; only the canvas id is serialized.
	 */
	final static class ResetClipCommand extends CanvasCommand {

		ResetClipCommand() {
		}

		@Override
		void apply(ICanvas canvas, StringBuilder command, int argInd,
				ImageCache cache, ImageManager imageManager) {
			canvas.resetClip();
		}

		String getKey() {
			return resetClipKey;
		}

		StringBuilder serialize(StringBuilder b, String canvasId) {
			return b.delete(0, b.length()).append(getKey()).append(';').append(
					canvasId);
		}

	}

	/**
	 * An ImageLoadCallback that replays one staged bitmap draw. DrawBitmapCommand fills it with
	 * set and then calls onImageLoaded itself, passing the bitmap from getReady.
	 */
	private static class PendingDraw implements ImageManager.ImageLoadCallback {

		private ICanvas canvas;
		private double srcX;
		private double srcY;
		private double srcWidth;
		private double srcHeight;
		private double x;
		private double y;
		private double width;
		private double height;

		@Override
		public void onImageLoaded(PlatformBitmap bitmap) {
			// Uses the same three modes as the canvas draws: negative srcX and width draw at
			// natural size, negative srcX alone scales to width by height, and otherwise the
			// source region is copied.
			double sx = srcX;
			if (sx < 0.0 && width < 0.0) {
				canvas.drawImage(bitmap, x, y);
			} else if (sx < 0.0) {
				canvas.drawImage(bitmap, x, y, width, height);
			} else {
				canvas.drawImageRegion(bitmap, sx, srcY, srcWidth, srcHeight,
						x, y, width, height);
			}
		}

		/**
		 * Must be called before onImageLoaded. Until set has run, canvas is null and a draw would
		 * throw NullPointerException.
		 */
		void set(ICanvas canvas, double srcX, double srcY, double srcWidth,
				double srcHeight, double x, double y, double width,
				double height) {
			this.canvas = canvas;
			this.srcX = srcX;
			this.srcY = srcY;
			this.srcWidth = srcWidth;
			this.srcHeight = srcHeight;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

	}

}
