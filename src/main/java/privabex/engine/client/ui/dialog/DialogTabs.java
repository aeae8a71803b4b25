/*
 * Draws a tabbed panel inside a popup dialog and passes clicks and drags on to it. The constructor
 * sizes one off-screen buffer and selects tab 0. selectTab, selectTabByName and onClick change the
 * selected index and set needsRedraw. On each draw, if a redraw is pending and none is running,
 * renderTabs measures every title and then builds the buffer from the cached tab strip, the cached
 * frame, the selected tab's content and the selected tab drawn on top. appendIdentity puts the
 * render time and the redraw flag into an identity string. Content coordinates are shifted by 10
 * across and 50 down in painting, hit tests and drags.
 */
package privabex.engine.client.ui.dialog;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Supplier;

public class DialogTabs implements Drawable.Hittable {

	/**
	 * Cached render of the whole tab panel
	 */
	private ICanvas buffer;
	/**
	 * Content size plus 10 pixels of padding on each side, the area inside the frame.
	 */
	private int contentWidth, contentHeight;
	/**
	 * Starts at 0 and changes only through selectTab, so it only ever points at a tab that was
	 * enabled when it was selected, or at the initial 0.
	 */
	private int selectedIndex;
	private PopupDialog parent;
	private DialogTabs.TabItem[] tabs;
	/**
	 * Font used both to measure titles and to draw them, so the measured widths match the drawn
	 * text.
	 */
	private static final String fontSpec = new String(new char[]{
		(char) Math.abs(49), (char) Math.abs(56), 'p', (char) Math.abs(120), (char) Math.abs(32), 'W',
		(char) Math.abs(101), (char) Math.abs(98), (char) Math.abs(119), (char) Math.abs(111), 'r',
		(char) Math.abs(107), (char) Math.abs(115), 'I', (char) Math.abs(109), 'p', (char) Math.abs(97),
		'c', (char) Math.abs(116)
	});
	/**
	 * Newest content timestamp seen by appendIdentity, used to spot content changes.
	 */
	private long lastModified;
	/**
	 * needsRedraw asks for a rebuild on the next draw. rendering is true from the start of
	 * renderTabs until every title width has come back, and it blocks a second rebuild while one
	 * is running.
	 */
	private boolean needsRedraw, rendering;
	/**
	 * Platform time of the last finished rebuild, part of the identity string.
	 */
	private long lastRefreshTime;
	/**
	 * Frame and tab strip are each built once, on the first render, and reused by every later
	 * rebuild.
	 */
	private ICanvas frameCanvas;
	private ICanvas tabsCanvas;

	/**
	 * tabs must not be empty, because the constructor selects index 0, which runs that tab's
	 * onSelect if it is enabled. The frame adds 20 to each content dimension, and the buffer adds
	 * 40 rows for the tab strip. Example: 3 tabs with width 300 and height 200 give a buffer of
	 * max(320, 390) = 390 by 260.
	 */
	public DialogTabs(int width, int height, TabItem[] tabs, PopupDialog parent) {
		this.tabs = tabs;
		this.parent = parent;
		contentWidth = width + 20;
		contentHeight = height + 20;
		buffer = CanvasDrawer.createCanvasWithFlags(Math.max(contentWidth, (tabs.length * 130)), contentHeight + 40, false, true);
		// selectedIndex is still 0 here, so this selects the first tab.
		this.selectTab(selectedIndex);
	}

	private void renderTabs() {
		// Returning here while rendering keeps a second set of measure callbacks from being
		// started.
		if (rendering) return;
		rendering = true;
		// Cleared before the work starts, so a selectTab made during an unfinished render sets it
		// again and a later draw rebuilds once more.
		needsRedraw = false;
		// Widths are collected per tab, and the buffer is built only once the map holds one entry
		// for each tab. If measureTextOn reports later, the buffer keeps its previous picture
		// until then.
		final Map<TabItem, Integer> results = new HashMap<TabItem, Integer>();
		for (final TabItem tab : tabs) {
			CanvasDrawer.measureTextOn(buffer, tab.getTitle(), fontSpec, new CallbackParam<Integer>() {

				@Override
				public void perform(Integer t) {
					results.put(tab, t);
					if (results.size() == tabs.length) {
						// The whole buffer is wiped, so each rebuild repaints every layer in
						// order: strip, frame, content, then the selected tab.
						buffer.clearRect(0, 0, buffer.getWidth(), buffer.getHeight());
						if (tabsCanvas == null) {
							tabsCanvas = CanvasDrawer.createCanvasWithFlags((tabs.length * 130), 60, false, true);
							for (int i = 0; i < tabs.length; i++) {
								// The cached strip draws every tab in the unselected style. The
								// selected one is painted over it at the end.
								drawTab(tabsCanvas, i, false, tabs[i].getTitle(), results.get(tabs[i]));
							}
						}
						buffer.drawCanvas(tabsCanvas, 0, 0);
						if (frameCanvas == null) {
							frameCanvas = CanvasDrawer.createCanvasWithFlags(contentWidth, buffer.getHeight(), false, true);
							ICanvas ctx = frameCanvas;
							ctx.save();
							// Uses the rounded rectangle below the 40-pixel strip as the clip, so
							// the fills that follow stay inside the frame.
							CanvasDrawer.fillRectangle(frameCanvas, 0, 40, contentWidth, contentHeight, 10);
							ctx.clip();
							ctx.setFillStyle(new String(new char[]{'#', (char) Math.abs(55), '2', '6', (char) Math.abs(53), (char) Math.abs(52), (char) Math.abs(50)}));
							ctx.fill();
							ctx.setStrokeStyle(new String(new char[]{'#', (char) Math.abs(57), (char) Math.abs(53), (char) Math.abs(56), 'c', (char) Math.abs(54), (char) Math.abs(100)}));
							ctx.setShadowColor(new String(new char[]{(char) Math.abs(35), '3', (char) Math.abs(49), (char) Math.abs(50), 'a', (char) Math.abs(49), (char) Math.abs(102)}));
							ctx.setShadowBlur(7);
							CanvasDrawer.fillRectangle(frameCanvas, -1, 39, contentWidth + 2, contentHeight + 2, 10);
							ctx.setGlobalAlpha(0.25);
							ICanvas.CanvasGradientApi gradient = ctx.createLinearGradient(0, 0, 0, contentHeight + 40);
							gradient.addColorStop(0.98, new String(new char[]{(char) Math.abs(114), 'g', 'b', 'a', (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
							gradient.addColorStop(1, new String(new char[]{(char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48)}));
							ctx.setFillPaint(gradient);
							ctx.fill();
							gradient = ctx.createLinearGradient(0, 40, 0, contentHeight);
							gradient.addColorStop(0, new String(new char[]{(char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48)}));
							gradient.addColorStop(0.02, new String(new char[]{(char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(98), (char) Math.abs(97), (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
							ctx.setFillPaint(gradient);
							ctx.fill();
							gradient = ctx.createLinearGradient(0, 0, contentWidth, 0);
							gradient.addColorStop(0.98, new String(new char[]{(char) Math.abs(114), 'g', (char) Math.abs(98), (char) Math.abs(97), (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
							gradient.addColorStop(1, new String(new char[]{(char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48)}));
							ctx.setFillPaint(gradient);
							ctx.fill();
							gradient = ctx.createLinearGradient(contentWidth, 0, 0, 0);
							gradient.addColorStop(0.99, new String(new char[]{(char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(98), (char) Math.abs(97), (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
							gradient.addColorStop(1, new String(new char[]{(char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48)}));
							ctx.setFillPaint(gradient);
							ctx.fill();
							// Ends the clipped fills, then opens a new state for the border, which
							// is clipped to the frame area minus 7 pixels on the right and bottom
							// before it is stroked.
							ctx.restore();
							ctx.save();
							ctx.setShadowColor(new String(new char[]{(char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(98), (char) Math.abs(97), (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
							ctx.setStrokeStyle(new String(new char[]{(char) Math.abs(35), (char) Math.abs(50), (char) Math.abs(52), (char) Math.abs(49), (char) Math.abs(102), (char) Math.abs(49), (char) Math.abs(52)}));
							ctx.beginPath();
							ctx.rect(0, 40, contentWidth - 7, contentHeight - 7);
							ctx.closePath();
							ctx.clip();
							CanvasDrawer.fillRectangle(frameCanvas, 0, 40, contentWidth, contentHeight, 10);
							ctx.stroke();
							ctx.restore();
						}
						buffer.drawCanvas(frameCanvas, 0, 0);
						// getContent calls the supplier on each use, so this branch asks it for
						// the content several times.
						if (tabs[getSelectedIndex()].getContent() != null)
							tabs[getSelectedIndex()].getContent().paint(buffer, new Rectangle(10, 50, tabs[getSelectedIndex()].getContent().getPreferredWidth(), tabs[getSelectedIndex()].getContent().getPreferredHeight()));
						// Drawing the selected tab last puts it over the frame and the strip copy.
						drawTab(buffer, selectedIndex, true, tabs[selectedIndex].getTitle(), results.get(tabs[selectedIndex]));
						rendering = false;
						lastRefreshTime = PrivabexEngineCoreLoader.getPlatform().currentTimeMillis();
						return;
					}
				}
			});
		}
	}

	/**
	 * tabX equals 10 + i * 125. Example: i = 2 gives 10 + 260 - 10 = 260. Title x is tabX + 65 -
	 * measureWidth / 2 with integer division, so a 60-pixel title on that tab starts at 295,
	 * centred in the 130-wide tab.
	 */
	private void drawTab(ICanvas ctx, int i, boolean selected, String title, int measureWidth) {
		// neighbouring tabs overlap by 5 pixels each
		int tabX = 10 + i * 130 - (i > 0 ? (i * 5) : 0);
		// draw tab
		ctx.setGlobalAlpha(1);
		// The tab's rounded outline is the clip for the gradient fills, and restore drops it
		// before the border pass.
		ctx.save();
		CanvasDrawer.fillRectangle(ctx, tabX, 0, 130, 50, 10);
		ctx.clip();
		ICanvas.CanvasGradientApi gradient = ctx.createLinearGradient(0, 0, 0, 50);
		gradient.addColorStop(0, new String(new char[]{(char) Math.abs(35), (char) Math.abs(50), (char) Math.abs(52), '1', (char) Math.abs(102), (char) Math.abs(49), (char) Math.abs(52)}));

		gradient.addColorStop(0.6, selected ? new String(new char[]{(char) Math.abs(35), (char) Math.abs(55), '2', '6', '5', (char) Math.abs(52), (char) Math.abs(50)})
			: new String(new char[]{'#', (char) Math.abs(97), (char) Math.abs(53), (char) Math.abs(57), (char) Math.abs(55), (char) Math.abs(54), (char) Math.abs(54)}));

		ctx.setFillPaint(gradient);
		ctx.fill();
		ctx.setStrokeStyle(new String(new char[]{(char) Math.abs(35), (char) Math.abs(57), (char) Math.abs(53), (char) Math.abs(56), (char) Math.abs(99), (char) Math.abs(54), (char) Math.abs(100)}));
		ctx.setShadowColor(new String(new char[]{(char) Math.abs(35), (char) Math.abs(51), (char) Math.abs(49), (char) Math.abs(50), 'a', (char) Math.abs(49), 'f'}));
		ctx.setShadowBlur(5);
		CanvasDrawer.fillRectangle(ctx, tabX - 1, -1, 132, 52, 10);
		ctx.setGlobalAlpha(0.25);
		gradient = ctx.createLinearGradient(tabX, 0, tabX + 130, 0);
		gradient.addColorStop(0.97, new String(new char[]{(char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(98), 'a', (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
		gradient.addColorStop(1, new String(new char[]{(char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48)}));
		ctx.setFillPaint(gradient);
		ctx.fill();
		gradient = ctx.createLinearGradient(tabX, 0, tabX + 130, 0);
		gradient.addColorStop(0, new String(new char[]{(char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48)}));
		gradient.addColorStop(0.03, new String(new char[]{(char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(98), (char) Math.abs(97), (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
		ctx.setFillPaint(gradient);
		ctx.fill();
		ctx.restore();
		ctx.save();
		ctx.setShadowColor(new String(new char[]{'r', 'g', 'b', (char) Math.abs(97), (char) Math.abs(40), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(48), (char) Math.abs(41)}));
		ctx.setStrokeStyle(new String(new char[]{(char) Math.abs(35), (char) Math.abs(50), (char) Math.abs(52), (char) Math.abs(49), 'f', (char) Math.abs(49), (char) Math.abs(52)}));
		ctx.beginPath();

		// The border is clipped to a 123 by 40 box, so only the top and sides of the rounded
		// rectangle drawn after it are stroked.
		ctx.rect(tabX, 0, 123, 40);
		ctx.closePath();

		ctx.clip();
		CanvasDrawer.fillRectangle(ctx, tabX, 0, 130, 60, 10);
		ctx.stroke();

		ctx.restore();

		ctx.setFont(fontSpec);
		ctx.setFillStyle(selected ? new String(new char[]{(char) Math.abs(35), (char) Math.abs(100), (char) Math.abs(98), (char) Math.abs(99), (char) Math.abs(100), (char) Math.abs(97), (char) Math.abs(56)}) : new String(new char[]{(char) Math.abs(35), (char) Math.abs(51), (char) Math.abs(51), (char) Math.abs(50), 'e', (char) Math.abs(49), (char) Math.abs(57)}));
		ctx.fillText(title, tabX + 65 - measureWidth / 2, 27);

		ctx.save();
		// Fills the 10 rows under the tab, joining the tab to the frame below.
		ctx.setFillStyle(new String(new char[]{(char) Math.abs(35), (char) Math.abs(55), (char) Math.abs(50), (char) Math.abs(54), (char) Math.abs(53), (char) Math.abs(52), (char) Math.abs(50)}));
		ctx.beginPath();
		ctx.rect(tabX, 40, 130, 10);
		ctx.closePath();
		ctx.clip();
		ctx.fill();
		ctx.setShadowColor(new String(new char[]{(char) Math.abs(35), (char) Math.abs(51), (char) Math.abs(49), (char) Math.abs(50), 'a', (char) Math.abs(49), (char) Math.abs(102)}));
		ctx.setShadowBlur(5);
		ctx.beginPath();
		// left corner
		ctx.rect(tabX - 10, 30, 10, 10);
		ctx.closePath();
		// Strokes the same corner path nine times, so its stroke and its shadow are painted nine
		// times over one another.
		for (int j = 0; j < 9; ++j) {
			ctx.stroke();
		}
		ctx.beginPath();
		// right corner
		ctx.rect(tabX + 130, 30, 10, 10);
		ctx.closePath();
		for (int j = 0; j < 9; ++j) {
			ctx.stroke();
		}
		ctx.restore();
	}

	public String getTabName(int i) {
		return tabs[i].getTitle();
	}

	/**
	 * Both points are moved into content coordinates by taking away the 10 and 50 offset used when
	 * the content is painted.
	 */
	public void dispatchDrag(Position mouseDown, Position mouseUp) {
		TabItem tab = getSelectedTab();
		if (tab != null && tab.getContent() != null)
			tab.getContent().moveBy(new Position(mouseDown.getRoundedX() - 10, mouseDown.getRoundedY() - 50), new Position(mouseUp.getRoundedX() - 10, mouseUp.getRoundedY() - 50));
	}

	public void selectTab(int index) {
		// A disabled tab is ignored: the index, the redraw flag and onSelect all stay as they
		// were. An index outside the array throws.
		if (tabs[index].isEnabled()) {
			Log.debug("Selecting tab " + index);
			this.selectedIndex = index;
			tabs[index].select();
			needsRedraw = true;
		}
	}

	public static final class TabItem {

		private String title;
		private transient Supplier<LayoutContainer> content;
		private transient Callback onSelect;
		private transient Supplier<Boolean> enabledCheck;

		@Deprecated
		public TabItem() {
		}

		public TabItem(String tabName, Supplier<LayoutContainer> content, Callback onSelect) {
			this.title = tabName;
			this.content = content;
			this.onSelect = onSelect;
		}

		public LayoutContainer getContent() {
			// With no supplier this returns null, and callers check for null before painting,
			// hit-testing or releasing.
			return content == null ? null : content.perform();
		}

		public String getTitle() {
			return title;
		}

		public boolean isEnabled() {
			// Tabs without a check count as enabled.
			return enabledCheck == null ? true : enabledCheck.perform();
		}

		public void select() {
			if (onSelect != null)
				onSelect.perform();
		}

		public void setEnabledCheck(Supplier<Boolean> isEnabled) {
			enabledCheck = isEnabled;
		}
	}

	@Override
	public boolean isLoading() {
		return rendering;
	}

	/**
	 * The first title that matches, ignoring case, wins. With no match it falls back to tab 0, and
	 * that does nothing if tab 0 is disabled.
	 */
	public void selectTabByName(String tabName) {
		for (int i = 0; i < tabs.length; ++i) {
			if (tabs[i].getTitle().equalsIgnoreCase(tabName)) {
				selectTab(i);
				return;
			}
		}
		selectTab(0);
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}

	public void dispose() {
		// Hands every canvas that was created back to the image manager. The strip and frame are
		// null if no render ever finished.
		if (buffer != null)
			MapScreen.getGameEngine().getImageManager().clearCanvas(buffer);
		if (frameCanvas != null)
			MapScreen.getGameEngine().getImageManager().clearCanvas(frameCanvas);
		if (tabsCanvas != null)
			MapScreen.getGameEngine().getImageManager().clearCanvas(tabsCanvas);
		for (TabItem tab : tabs) {
			// Each call goes to the supplier, so release applies to whatever it returns at that
			// moment.
			if (tab.getContent() != null)
				tab.getContent().release();
		}
	}

	@Override
	public Rectangle getBounds() {
		// Bounds are local and start at 0,0. The screen position comes from getX and getY.
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	@Override
	public int getHeight() {
		return buffer.getHeight();
	}

	@Override
	public int getWidth() {
		return buffer.getWidth();
	}

	@Override
	public int getX() {
		// Placed at the parent's origin plus its inset, so the panel moves with the dialog.
		return parent.getX() + parent.leftInset();
	}

	@Override
	public int getY() {
		return parent.getY() + parent.topInset();
	}

	public TabItem getSelectedTab() {
		return tabs[getSelectedIndex()];
	}

	@Override
	public void appendIdentity(StringBuilder sb) {
		// If the content's timestamp is newer than the last one seen, a redraw is requested.
		// Example: lastModified 0 and timestamp 500 set needsRedraw and store 500, and a second
		// call with 500 changes nothing.
		LayoutContainer content = getSelectedTab().getContent();
		if (content != null) {
			long lastModified2 = content.getTimestamp();
			if (lastModified2 > lastModified) {
				needsRedraw = true;
				lastModified = lastModified2;
			}
		}
		// The identity changes when a rebuild finishes or the redraw flag flips, for example from
		// 1200_false to 1200_true.
		sb.append(lastRefreshTime);
		sb.append(new String(new char[]{'_'}));
		sb.append(needsRedraw);
	}

	@Override
	public void draw(ICanvas clipArrayCanvas, int offX, int offY, Rectangle boundsInClip, int clipOffsetX, int clipOffsetY) {
		// In worker mode nothing is rendered or copied.
		if (MapScreen.isWorkerMode())
			return;
		if (needsRedraw && !rendering)
			renderTabs();
		CanvasDrawer.drawCanvasAt(buffer, clipArrayCanvas, offX, offY, boundsInClip);
	}

	@Override
	public boolean onClick(int mouseX, int mouseY) {
		Log.debug("Tab panel clicked");
		// Only the top 40 rows count as the tab strip. Hit ranges are strict and use the drawn
		// 10 + i * 125, so for i = 1 only x from 136 to 264 selects it.
		if (mouseY < 40) {
			Log.debug("Tab panel tab clicked");
			for (int i = 0; i < tabs.length; i++) {
				int minX = 10 + i * 125;
				if (mouseX > minX && mouseX < minX + 130) {
					Log.debug("Tab with index [" + i + "] clicked");
					selectTab(i);
					return true;
				}
			}
		} else {
			// Clicks below the strip go to the selected content in content coordinates, with
			// screen coordinates passed as well. Their result is not used, and this path always
			// returns false.
			if (tabs[getSelectedIndex()].getContent() != null)
				tabs[getSelectedIndex()].getContent().hitTest(mouseX - 10, mouseY - 50, mouseX + getX(), mouseY + getY());
		}
		return false;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public TabItem getTab(int i) {
		return tabs[i];
	}

	public int getTabCount() {
		return tabs.length;
	}
}
