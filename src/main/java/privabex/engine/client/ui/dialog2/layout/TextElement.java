/*
 * Draws rows of text pieces, each piece with its own color, some of them clickable links that open
 * a dialog. Piece widths are measured through CanvasDrawer callbacks into fresh maps, which
 * replace the cached width maps only when every row of that pass is done; until then rowWidth and
 * componentWidth read 0 for unknown entries. layoutComponents turns the cached widths, the line
 * height and the alignment into one rectangle per piece, and both paint and hitTest use it.
 * Content comes from the constructors or setText, and the font setters start a new measuring pass.
 */
package privabex.engine.client.ui.dialog2.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.ui.dialog.HighscoreDialog2;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ValueHolder;

public class TextElement extends LayoutElement implements LayoutElement.HitTestable {

	/**
	 * Gets the screen position of the click and the click position shifted by the clicked piece's
	 * origin.
	 */
	public static interface ClickHandler {
		void onClick(Position topleft, Position prelative);
	}

	/**
	 * A link whose text is the target's name, capitalized when requested, and whose click opens a
	 * HighscoreDialog2 for that target.
	 */
	public static class TextProfileLink extends TextLink {

		private static final long serialVersionUID = 1L;

		@Deprecated
		public TextProfileLink() {
		}

		public TextProfileLink(final TargetInfo tinfo) {
			this(tinfo, false);
		}

		public TextProfileLink(final TargetInfo tinfo, boolean upperCase) {
			super(upperCase ? TextUtils.capitalize(tinfo.getName()) : tinfo.getName(), new TextElement.ClickHandler() {

				@Override

				public void onClick(final Position topleft, final Position prelative) {
					// The click is logged with both positions before the dialog is created.
					Log.debug(new String(new char[]{(char) Math.abs(80), 'r',
							(char) (int) Math.abs(111L), (char) Math.abs(102), 'i', (char) (int) Math.abs(108.0F), 'e',
							' ', (char) Math.abs(108), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(107.0F),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0),
							(char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(107L), 'e', (char) Math.abs(100),
							(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0), (char) Math.abs(97),
							(char) (int) Math.abs(98.0), 's', 'o', (char) (int) Math.abs(108.0),
							(char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
							' ', (char) (int) Math.abs(112.0F), (char) Math.abs(111), (char) Math.abs(115),
							(char) Math.abs(105), 't', 'i', (char) Math.abs(111), (char) (int) Math.abs(110.0),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(61L), ' '}) + topleft
							+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108L),
							(char) Math.abs(97), (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(118L),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F),
							' '}) + prelative);
					new HighscoreDialog2(tinfo, new CallbackParam<HighscoreDialog2>() {
						@Override
						public void perform(HighscoreDialog2 d) {
							// Keeps the dialog at the click x while x plus its width stays below
							// the viewport width; otherwise shifts it left so its right edge
							// meets the click. Likewise vertically with the viewport height.
							d.setOffsetX(topleft.getRoundedX() + d.getWidth() < PrivabexEngineCoreLoader.getInstance()
									.getViewportWidth() ? topleft.getRoundedX() : topleft.getRoundedX()
									- d.getWidth());
							d.setOffsetY(topleft.getRoundedY() + d.getHeight() < PrivabexEngineCoreLoader.getInstance()
									.getViewportHeight() ? topleft.getRoundedY() : topleft.getRoundedY()
									- d.getHeight());
							// The dialog is added only after both offsets are set, so it appears
							// at its final position.
							d.addToScreen();
						}
					});
				}
			});
		}
	}

	public static class TextElementComponentImpl implements TextElementComponent {

		private static final long serialVersionUID = 1L;

		private String text;
		private String fontColor;

		@Deprecated
		public TextElementComponentImpl() {

		}

		public TextElementComponentImpl(String text, String fontColor) {
			this.text = text;
			this.fontColor = fontColor;
		}

		public String getText() {
			return text;
		}

		public String getFontColor() {
			return fontColor;
		}

	}

	/**
	 * A piece that hitTest treats as clickable and paint underlines unless setNotUnderlined(true)
	 * was called.
	 */
	public static class TextLink implements TextElementComponent {

		private static final long serialVersionUID = 1L;

		private String text;
		private boolean notUnderlined;
		/**
		 * Transient, so a deserialized link has a null handler; hitTest checks for null and still
		 * reports the hit.
		 */
		private transient ClickHandler clickHandler;
		private String fontColor;

		@Deprecated
		public TextLink() {

		}

		public TextLink(String text, ClickHandler clickHandler) {
			this.text = text;
			this.clickHandler = clickHandler;
			// Links start in a fixed color of their own instead of the element's font color, and
			// setFontColor can replace it.
			this.fontColor = new String(new char[] { (char) Math.abs(35), (char) Math.abs(99.0D), (char) Math.abs(99), (char) Math.abs(99), (char) Math.abs(99), (char) Math.abs(99), (char) Math.abs(97.0F) });

		}

		public String getText() {
			return text;
		}

		public String getFontColor() {
			return fontColor;
		}

		public ClickHandler getClickHandler() {
			return clickHandler;
		}

		public boolean isNotUnderlined() {
			return notUnderlined;
		}

		public TextLink setFontColor(String fontColor) {
			this.fontColor = fontColor;
			return this;
		}

		public TextLink setNotUnderlined(boolean notUnderlined) {
			this.notUnderlined = notUnderlined;
			return this;
		}

	}

	public static interface TextElementComponent extends Serializable {
		public String getText();

		public String getFontColor();
	}

	/**
	 * Font family used by every constructor that does not take one.
	 */
	private static final String defaultFontFamily = new String(new char[] { (char) Math.abs(87.0D), (char) Math.abs(101), (char) Math.abs(98), (char) Math.abs(119), (char) Math.abs(111), (char) Math.abs(114.0F), (char) Math.abs(107.0D),
			(char) Math.abs(115.0F), (char) Math.abs(73), (char) Math.abs(109), (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(116) });
	/**
	 * Color used by the constructors that take no color and by component(String).
	 */
	public static final String defaultColor = new String(
			new char[] { (char) Math.abs(35.0F), (char) Math.abs(102), (char) Math.abs(102), (char) Math.abs(102), (char) Math.abs(97), (char) Math.abs(100.0D), (char) Math.abs(55) });

	private boolean unlimitedSize;
	private Size preferredSize;
	private String backgroundColor;
	private String borderColor;
	private boolean noShadow;
	private boolean masked;
	private boolean bold;
	/**
	 * Number of measuring passes started but not yet complete; isMeasuring reports whether it is
	 * above zero.
	 */
	private int pendingCallbacks;

	/**
	 * Cached measured widths, keyed by row list and by piece; measureText replaces both maps at
	 * once.
	 */
	private Map<List<TextElementComponent>, Integer> rowWidths = new HashMap<List<TextElementComponent>, Integer>();
	private Map<TextElementComponent, Integer> componentWidths = new HashMap<TextElementComponent, Integer>();

	/**
	 * Content, modifiable through setText()
	 */
	private List<List<TextElementComponent>> rows;
	private String fontColor;
	private int fontSize;
	private String fontFamily;

	private int alignment;

	@Deprecated()
	public TextElement() {

	}

	public TextElement(String text) {
		this((List<List<TextElementComponent>>) null, defaultColor, defaultFontFamily, 20);
		this.setText(text);
	}

	public TextElement(String text, String fontColor) {
		this((List<List<TextElementComponent>>) null, fontColor, defaultFontFamily, 20);
		this.setText(text);
	}

	public TextElement(String text, String fontColor, String fontFamily, int fontSize) {
		this((List<List<TextElementComponent>>) null, fontColor, fontFamily, fontSize);
		this.setText(text);
	}

	public TextElement(List<List<TextElementComponent>> rows) {
		this(rows, defaultColor, defaultFontFamily, 20);
	}

	/**
	 * Alignment 100 keeps pieces at the row start. measureText returns early while rows is null,
	 * so the String constructors measure only through their setText call.
	 */
	private TextElement(List<List<TextElementComponent>> rows, String fontColor, String fontFamily, int fontSize) {
		super();
		this.rows = rows;
		this.fontColor = fontColor;
		this.fontSize = fontSize;
		this.fontFamily = fontFamily;
		this.alignment = 100;
		invalidate();
		measureText();
	}

	/**
	 * All given pieces form one single row.
	 */
	public TextElement(TextElementComponent... c) {
		this((List<List<TextElementComponent>>) null, defaultColor, defaultFontFamily, 20);
		rows = new ArrayList<List<TextElementComponent>>();
		List<TextElementComponent> components = new ArrayList<TextElement.TextElementComponent>();
		for (TextElementComponent x : c)
			components.add(x);
		rows.add(components);
		invalidate();
		measureText();
	}

	private int componentWidth(TextElementComponent component) {
		Integer cw = componentWidths.get(component);
		// An unmeasured piece counts as width 0, so layout works before measuring finishes.
		if (cw == null)
			return 0;
		return cw;
	}

	private int rowWidth(List<TextElementComponent> row) {
		Integer rw = rowWidths.get(row);
		if (rw == null)
			return 0;
		return rw;
	}

	/**
	 * Line height is (int) (fontSize * 1.25), so font size 20 gives rows 25 pixels apart, and row
	 * y is placed at y times the line height below the bounds top.
	 */
	private Map<TextElementComponent, Rectangle> layoutComponents(Rectangle container) {
		final Map<TextElementComponent, Rectangle> rectangles = new HashMap<TextElement.TextElementComponent, Rectangle>();
		final Rectangle b = this.computeBounds(container);
		for (int y = 0; y < rows.size(); y++) {
			final List<TextElement.TextElementComponent> row = rows.get(y);
			int xOffset = 0;
			switch (hAlign) {
			case 110: // rows are centered
				// Example: bounds x 10, bounds width 200 and a row width of 120 give a row start
				// of 10 + 40 = 50.
				xOffset += b.getMinX2() + (b.getWidth() - rowWidth(row)) / 2;
				break;
			default:
				break;
			}
			for (final TextElement.TextElementComponent component : row) {
				int cw = componentWidth(component);
				// 100 keeps components at the row start, any other value pushes them to the right edge
				int xOffset2 = alignment == 100 ? 0 : b.getWidth() - cw - 5;
				rectangles.put(component, new Rectangle(container.getMinX2() + xOffset + xOffset2, container.getMinY2() + b.getMinY2() + (int) (fontSize * 1.25f) * y, cw,
						(int) (fontSize * 1.25f)));

				// Pieces in a row follow one another, each starting where the previous piece ends.
				xOffset += cw;
			}

		}
		return rectangles;
	}

	private void measureText() {

		if (rows == null)
			return;
		if (rows.isEmpty())
			return;
		// One pass is counted now and is uncounted only when its last row finishes.
		pendingCallbacks++;
		// The pass compares against the rows it started with, so a later change to this.rows does
		// not change when this pass completes.
		final List<List<TextElementComponent>> passRows = rows;
		// Results go into maps local to the pass, so a pass that is still running never leaves
		// partial widths in the cached maps.
		final Map<List<TextElementComponent>, Integer> rowWidths = new HashMap<List<TextElementComponent>, Integer>();
		final Map<TextElementComponent, Integer> componentWidths = new HashMap<TextElementComponent, Integer>();
		for (final List<TextElementComponent> row : rows) {
			final ValueHolder<Integer> sum = new ValueHolder<Integer>(0);
			final ValueHolder<Integer> count = new ValueHolder<Integer>(0);
			for (final TextElementComponent component : row) {
				CanvasDrawer.measureText(component.getText(), fontSpec(), new CallbackParam<Integer>() {

					@Override
					public void perform(Integer measuredWidth) {
						// Example: a row whose pieces measure 30 and 45 gets the row width 75 once
						// both callbacks have run.
						sum.value += measuredWidth;
						componentWidths.put(component, measuredWidth);
						count.value++;
						if (count.value == row.size()) {
							rowWidths.put(row, sum.value);
							// Only when every row of the pass has a width are the maps installed
							// and the element invalidated so its size is computed again.
							if (rowWidths.size() == passRows.size()) {
								TextElement.this.rowWidths = rowWidths;
								TextElement.this.componentWidths = componentWidths;
								invalidate();
								pendingCallbacks--;
							}
						}
					}
				});
			}
		}
	}

	public static TextElementComponent component(String text) {
		return createComponent(text, TextElement.defaultColor);
	}

	public static TextElementComponent createComponent(String text, String fontColor) {
		return new TextElementComponentImpl(text, fontColor);
	}

	private String fontSpec() {
		// Built from the optional bold prefix, the size, a fixed suffix string and the family, so
		// bold and the font size both change the measured widths.
		return (bold ? "bold " : "") + this.fontSize + new String(new char[] { (char) Math.abs(112.0D), (char) Math.abs(120), (char) Math.abs(32) }) + this.fontFamily;
	}

	public String getText() {
		String text = new String(new char[] {});
		// Pieces are joined with no separator, so the row breaks made by setText do not appear in
		// the result.
		for (List<TextElementComponent> row : rows)
			for (TextElementComponent co : row)
				text += co.getText();
		return text;
	}

	public TextElement setBackgroundColor(String color) {
		this.backgroundColor = color;
		return this;
	}

	public TextElement setPreferredSize(Size size) {
		this.preferredSize = size;
		// A positive width or height set here overrides the measured value in getPreferredWidth
		// and getPreferredHeight.
		invalidate();
		return this;
	}

	/**
	 * Draws and measures the text in the bold weight of its font.
	 */
	public TextElement setBold() {
		this.bold = true;
		measureText();
		return this;
	}

	public TextElement setFontSize(int fontSize) {
		this.fontSize = fontSize;
		// Measured again because fontSpec now uses the new size; the line height also follows
		// fontSize.
		measureText();
		return this;
	}

	public TextElement setNoShadow(boolean noShadow) {
		this.noShadow = noShadow;
		measureText();
		return this;
	}

	/**
	 * Replaces the content with rows made from the given text, all in this element's font color.
	 */
	public void setText(String text) {
		// text must not be null, because indexOf is called on it.
		String cleanText = text;
		this.rows = new ArrayList<List<TextElementComponent>>();
		// Only when the first marker is found are both marker variants replaced with the single
		// marker used for splitting.
		if (text.indexOf(new String(new char[] { (char) Math.abs(60.0F), (char) Math.abs(98), (char) Math.abs(114.0D), (char) Math.abs(47.0F), (char) Math.abs(62.0F) })) >= 0)
			cleanText = text.replace(new String(new char[] { (char) Math.abs(60.0F), (char) Math.abs(98.0F), (char) Math.abs(114.0F), (char) Math.abs(47), (char) Math.abs(62) }),
					new String(new char[] { (char) Math.abs(60), (char) Math.abs(98.0F), (char) Math.abs(114.0F), (char) Math.abs(62) }))
					.replace(new String(new char[] { (char) Math.abs(60L), (char) Math.abs(98.0F), (char) Math.abs(114L), (char) Math.abs(32), (char) Math.abs(47), (char) Math.abs(62.0D) }),
							new String(new char[] { (char) Math.abs(60), (char) Math.abs(98), (char) Math.abs(114), (char) Math.abs(62.0D) }));
		String rowTexts[] = new String[] { cleanText };
		// split treats its argument as a regular expression and drops trailing empty strings, so
		// text that ends with the marker does not produce an empty last row.
		if (cleanText.contains(new String(new char[] { (char) Math.abs(60), (char) Math.abs(98), (char) Math.abs(114.0D), (char) Math.abs(62) }))) {
			String ctx = new String(cleanText);
			rowTexts = ctx.split(new String(new char[] { (char) Math.abs(60), (char) Math.abs(98), (char) Math.abs(114), (char) Math.abs(62) }));
		}
		for (final String rowText : rowTexts) {
			final List<TextElementComponent> row = new ArrayList<TextElement.TextElementComponent>();
			// Each row holds one piece in this element's current font color.
			row.add(createComponent(rowText, fontColor));
			this.rows.add(row);
		}
		invalidate();
		measureText();
	}

	/**
	 * 100 keeps pieces at the row start, and any other value moves them toward the right edge in
	 * layoutComponents.
	 */
	public TextElement setAlignment(int EAST1) {
		this.alignment = EAST1;
		return this;
	}

	public boolean isMeasuring() {
		return pendingCallbacks > 0;
	}

	@Override
	public boolean hitTest(int mouseX, int mouseY, int screenX, int screenY) {
		// Layout is done against a rectangle at the origin with the preferred size, so the mouse
		// coordinates are taken relative to this element.
		Map<TextElementComponent, Rectangle> rectangles = layoutComponents(new Rectangle(0, 0, getPreferredWidth(), getPreferredHeight()));
		// HashMap order is unspecified, so if rectangles overlap, any one of the matching pieces
		// may decide the result.
		for (Map.Entry<TextElementComponent, Rectangle> entry : rectangles.entrySet())
			if (entry.getValue().containsRectangle(mouseX, mouseY, 1, 1))
				if (entry.getKey() instanceof TextLink) {
					ClickHandler ch = ((TextLink) entry.getKey()).getClickHandler();
					if (ch != null)
						ch.onClick(new Position(screenX, screenY), new Position(mouseX + entry.getValue().getMinX2(), mouseY + entry.getValue().getMinY2()));
					return true;
				} else
					return false;
		return false;
	}

	@Override
	protected Rectangle computeBounds(Rectangle container) {
		Rectangle bounds = super.computeBounds(container);
		// The result x is the smallest row start. Example: a centered container of width 200 with
		// rows of 120 and 160 gives starts 40 and 20, so x is 20.
		int x = Integer.MAX_VALUE;
		for (int y = 0; y < rows.size(); y++) {
			final List<TextElement.TextElementComponent> row = rows.get(y);
			int candidate = 0;
			switch (hAlign) {
			case 110: // rows are centered
				candidate += (container.getWidth() - rowWidth(row)) / 2;
				break;
			default:
				break;
			}
			x = Math.min(x, candidate);
		}
		return new Rectangle(x, bounds.getMinY2(), bounds.getWidth(), bounds.getHeight());
	}

	@Override
	protected int getPreferredHeight() {
		if (preferredSize != null && preferredSize.getHeight() > 0)
			return preferredSize.getHeight();
		if (unlimitedSize)
			return -1;
		// Example: 3 rows at font size 20 give 3 * 25 = 75.
		return rows.size() * (int) (fontSize * 1.25f);
	}

	@Override
	protected int getPreferredWidth() {
		if (preferredSize != null && preferredSize.getWidth() > 0)
			return preferredSize.getWidth();
		if (unlimitedSize)
			return -1;
		int w = 0;

		for (final List<TextElement.TextElementComponent> row : rows) {
			// The widest measured row sets the width, which is 0 until measuring completes.
			w = Math.max(w, 0 + rowWidth(row));

		}
		return w;
	}

	@Override
	public void paint(ICanvas g, Rectangle container) {
		// save and restore bracket the clip, the font, the shadow and the styles, so none of them
		// stay set on the canvas for later painting.
		g.save();
		g.setTextBaseline(ICanvas.TextBaseline.BOTTOM);
		Rectangle rect = computeBounds(container);
		g.rect(container.getMinX2() + rect.getMinX2(), container.getMinY2() + rect.getMinY2(), rect.getWidth(), rect.getHeight());
		// Text that goes outside the computed bounds is cut off.
		g.clip();
		if (backgroundColor != null) {
			g.setFillStyle(backgroundColor);
			g.fillRect(container.getMinX2() + rect.getMinX2(), container.getMinY2() + rect.getMinY2(), rect.getWidth(), rect.getHeight());
		}
		if (borderColor != null) {
			g.setStrokeStyle(borderColor);
			g.setLineWidth(2.0D);
			g.strokeRect(container.getMinX2() + rect.getMinX2(), container.getMinY2() + rect.getMinY2(), rect.getWidth(), rect.getHeight());
		}
		g.setFont(fontSpec());

		g.setTextBaseline(ICanvas.TextBaseline.TOP);
		if (!noShadow) {
			g.setShadowBlur(3.0D);
			g.setShadowColor(new String(new char[] { (char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48L), (char) Math.abs(48.0D), (char) Math.abs(48), (char) Math.abs(48L), (char) Math.abs(48) }));
			g.setShadowOffsetX(2.0D);
			g.setShadowOffsetY(2.0D);
		}

		Map<TextElementComponent, Rectangle> layout = layoutComponents(container);
		for (int y = 0; y < rows.size(); y++) {
			for (final TextElement.TextElementComponent component : rows.get(y)) {

				final Rectangle cr = layout.get(component);
				g.setFillStyle(component.getFontColor());
				g.setStrokeStyle(component.getFontColor());
				String text;
				if (masked) {
					// Every match of the pattern in the piece's text is replaced with the
					// replacement string before drawing.
					text = component.getText().replaceAll(new String(new char[] { (char) Math.abs(40), (char) Math.abs(46), (char) Math.abs(41) }),
							new String(new char[] { (char) Math.abs(42) }));
				} else {
					text = component.getText();
				}
				try {
					g.fillText(text, cr.getMinX2(), cr.getMinY2());
				} catch (Exception e) {
					// A drawing failure is rethrown with the text and the piece in the message,
					// unless the text equals a fixed one-character string, in which case the
					// failure is ignored.
					if (!new String(new char[] { (char) Math.abs(32) }).equals(text))
						throw new RuntimeException(
								new String(new char[] { (char) Math.abs(69), (char) Math.abs(114), (char) Math.abs(114.0D), (char) Math.abs(111), (char) Math.abs(114.0D),
										(char) Math.abs(32.0D), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(110.0F), (char) Math.abs(100.0F), (char) Math.abs(101), (char) Math.abs(114),
										(char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103.0F), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(101.0F), (char) Math.abs(120),
										(char) Math.abs(116.0F), (char) Math.abs(32), (char) Math.abs(39) })
										+ text
										+ new String(new char[] { (char) Math.abs(39.0F), (char) Math.abs(32.0F), (char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(116),
												(char) Math.abs(101.0F), (char) Math.abs(120), (char) Math.abs(116.0F), (char) Math.abs(32.0F), (char) Math.abs(99), (char) Math.abs(111), (char) Math.abs(109), (char) Math.abs(112),
												(char) Math.abs(111), (char) Math.abs(110.0F), (char) Math.abs(101.0F), (char) Math.abs(110), (char) Math.abs(116), (char) Math.abs(32), (char) Math.abs(91) }) + component
										+ new String(new char[] { (char) Math.abs(93.0D), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(39) }) + component.getText()
										+ new String(new char[] { (char) Math.abs(39.0D) }), e);
				}
				if (component instanceof TextLink)
					if (!((TextLink) component).isNotUnderlined()) {
						g.setLineWidth(1.0D);
						g.beginPath();
						// The underline sits 3.5 pixels above the bottom of the line and runs
						// across the piece's width; at font size 20 that is 21.5 below the piece
						// top.
						g.moveTo(cr.getMinX2(), cr.getMinY2() + (int) (fontSize * 1.25f) - 3.5D);
						g.lineTo(cr.getMinX2() + cr.getWidth(), cr.getMinY2() + (int) (fontSize * 1.25f) - 3.5D);
						g.closePath();
						g.stroke();
					}
			}

		}
		g.restore();
	}
}
