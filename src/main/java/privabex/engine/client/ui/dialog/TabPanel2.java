/*
 * Draws a row of tabs above a framed content area onto the panel's own offscreen canvas, then
 * copies that canvas into the caller's canvas on each draw. Selecting a tab sets the dirty flag,
 * and so does a newer last-updated time from the selected tab's content. The next draw then runs
 * renderTabs, which measures every title and layers the cached tab strip, the cached frame, the
 * selected content and the highlighted selected tab. Clicks in the top 40 px switch tabs, while
 * clicks and drags below are shifted by (10, 50) into content coordinates, the same offset used
 * when rendering content.
 */
package privabex.engine.client.ui.dialog;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.ResultCallback;
import privabex.engine.client.util.VoidCallback;

public class TabPanel2 implements Drawable.DrawableClickable {

  /**
   * Full panel image sized once in the constructor; draw copies it, getWidth and getHeight report
   * its size, and release frees it.
   */
  private ICanvas canvas;
  /**
   * Built on the first completed render and reused on every later render, since it does not depend
   * on the selected tab.
   */
  private ICanvas frameCanvas;
  private ICanvas tabStripCanvas; // rendered tab strip image
  private long lastUpdated; // last seen update time of the selected tab's content
  private boolean dirty; // whether the panel has to be rendered again
  private boolean busy; // locks drawing
  private long renderTime; // time the last rendering was completed
  /**
   * Starts at 0 and changes only through selectTab, which accepts only selectable tabs.
   */
  private int selectedIndex;

  /**
   * Stored as passed in; its length fixes the canvas and strip width at 130 px per tab.
   */
  private Tab[] tabs;
  /**
   * Supplies the screen origin that getX and getY add to the dialog's content offset.
   */
  private GenericDialog dialog;
  private int contentWidth;
  private int contentHeight;

  public TabPanel2(int contentWidth, int contentHeight, Tab[] tabs, GenericDialog dialog) {
    this.tabs = tabs;
    this.dialog = dialog;

    // Adds a 10 px margin on each side, so content of 300 x 200 is stored as 320 x 220. The canvas
    // below takes the larger of the padded width and 130 px per tab, plus 40 px for the strip: 3 tabs
    // give 390 x 260.
    final int margin = 10;
    this.contentWidth = contentWidth + margin * 2;
    this.contentHeight = contentHeight + margin * 2;

    // create canvas to draw on (size must be big enough so that tab strip fits in)
    this.canvas =
        ICanvasUtil.createCanvasWithOptions(
            Math.max(this.contentWidth, tabs.length * 130), this.contentHeight + 40, false, true);

    // Marks tab 0 as selected and dirty when it is selectable, so the first draw renders the
    // panel.
    selectTab(selectedIndex);
  }

  // creates a tab panel rendering
  private void renderTabs() {
    // return if we are busy drawing
    if (this.busy) return;

    // Cleared before rendering, so a selection or content update that arrives while measurement is
    // pending sets dirty again and triggers another render once busy is released.
    this.busy = true;
    this.dirty = false;

    // measure tab text width to center texts
    final Map<Tab, Integer> tabTitleWidths = new HashMap<>();
    // iterate tabs and measure each tab's title text
    for (int i = 0; i < this.tabs.length; i++) {
      final Tab tab = this.tabs[i];
      // Each measurement reports back through the callback. Only the callback that completes the
      // map for every tab does the rendering, so each width it reads is present.
      ICanvasUtil.measureText(
          canvas,
          tab.getTitle(),
          "18px PrivabexImpact",
          new CallbackParam<Integer>() {
            @Override
            public void perform(Integer t) {
              // save text width in map
              tabTitleWidths.put(tab, t);
              // check if all tabs' titles are measured
              if (tabTitleWidths.size() == tabs.length) {
                // time to render, use fresh canvas
                canvas.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

                // render the tab strip once, without current selected tab highlight
                if (tabStripCanvas == null) {
                  // The strip is 60 px tall, holds every tab unhighlighted, and is built only
                  // once.
                  tabStripCanvas =
                      ICanvasUtil.createCanvasWithOptions(tabs.length * 130, 60, false, true);
                  for (int i = 0; i < tabs.length; i++) {
                    drawTab(tabStripCanvas, i, false, tabs[i].getTitle(), tabTitleWidths.get(tabs[i]));
                  }
                }

                canvas.drawImage(tabStripCanvas, 0, 0);

                // render the frame
                if (TabPanel2.this.frameCanvas == null) {
                  frameCanvas =
                      ICanvasUtil.createCanvasWithOptions(
                          contentWidth, canvas.getHeight(), false, true);
                  ICanvas gc = frameCanvas;
                  gc.save();
                  // The rounded frame area below the 40 px strip becomes the clip, so the fills
                  // and gradients that follow stay inside it.
                  ICanvasUtil.fillRect(frameCanvas, 0, 40, contentWidth, contentHeight, 10);
                  gc.clip();

                  // frame fill
                  gc.setFillStyle("#726542");
                  gc.fill();
                  gc.setShadowColor("#958c6d");
                  gc.setStrokeStyle("#312a1f");
                  gc.setLineWidth(7);
                  ICanvasUtil.fillRect(frameCanvas, -1, 39, contentWidth + 2, contentHeight + 2, 10);

                  // The edge gradients below are painted at quarter opacity; the restore further
                  // down resets both the alpha and the clip.
                  gc.setGlobalAlpha(0.25);

                  // darkened edges
                  ICanvas.CanvasGradientApi g = gc.createLinearGradient(0, 0, 0, contentHeight + 40);
                  g.addColorStop(0.98, "rgba(0, 0, 0, 0)");
                  g.addColorStop(1, "#000000");
                  gc.setFillPaint(g);
                  gc.fill();

                  // Mirrors the bottom shading at the top of the frame, darkening the first 2
                  // percent below the strip.
                  ICanvas.CanvasGradientApi g2 = gc.createLinearGradient(0, 40, 0, contentHeight);
                  g2.addColorStop(0, "#000000");
                  g2.addColorStop(0.02, "rgba(0, 0, 0, 0)");
                  gc.setFillPaint(g2);
                  gc.fill();

                  // Shades the right edge; the next gradient runs from contentWidth back to 0 to
                  // shade the left edge.
                  ICanvas.CanvasGradientApi g3 = gc.createLinearGradient(0, 0, contentWidth, 0);
                  g3.addColorStop(0.98, "rgba(0, 0, 0, 0)");
                  g3.addColorStop(1, "#000000");
                  gc.setFillPaint(g3);
                  gc.fill();

                  ICanvas.CanvasGradientApi g4 = gc.createLinearGradient(contentWidth, 0, 0, 0);
                  g4.addColorStop(0.99, "rgba(0, 0, 0, 0)");
                  g4.addColorStop(1, "#000000");
                  gc.setFillPaint(g4);
                  gc.fill();

                  gc.restore();
                  gc.save();

                  // shadow along the inside of the content frame
                  gc.setStrokeStyle("rgba(0, 0, 0, 0)");
                  gc.setShadowColor("#241f14");
                  gc.beginPath();
                  // The clip is 7 px narrower and shorter than the frame, so the stroke and shadow
                  // show only along the top and left inner edges.
                  gc.rect(0, 40, contentWidth - 7, contentHeight - 7);
                  gc.closePath();
                  gc.clip();

                  ICanvasUtil.fillRect(frameCanvas, 0, 40, contentWidth, contentHeight, 10);

                  gc.stroke();

                  gc.restore();
                }

                // Copied over the strip at the origin; the frame starts at y 40, so it covers the
                // lower part of the 60 px strip images.
                canvas.drawImage(frameCanvas, 0, 0);

                // render content
                if (tabs[getSelectedIndex()].getContent() != null) {
                  // Content starts 10 px right and 50 px down, the same offset that onClick and
                  // delegateDrag subtract. Each getContent call invokes the tab's provider again.
                  tabs[getSelectedIndex()]
                      .getContent()
                      .render(
                          canvas,
                          new Rectangle(
                              10,
                              50,
                              tabs[getSelectedIndex()].getContent().getWidth(),
                              tabs[getSelectedIndex()].getContent().getHeight()));
                }

                // draw tab (again) on top of everything, using highlight
                drawTab(
                    canvas,
                    selectedIndex,
                    true,
                    tabs[selectedIndex].getTitle(),
                    tabTitleWidths.get(tabs[selectedIndex]));

                // From here draw may start another render, and swap stops reporting the lock.
                busy = false;

                // A new render time changes the frame signature.
                TabPanel2.this.renderTime = PrivabexEngineCoreLoader.getTimeProvider().currentTime();
              }
            }
          });
    }
  }

  // draws single tab on given canvas
  private void drawTab(ICanvas gc, int index, boolean highlighted, String title, int titleTextWidth) {
    final int tabWidth = 130;
    // Tabs step by 125 px and overlap by 5 px. For index 2, x = 10 + 260 - 10 = 260, which matches
    // the 10 + i * 125 hit test in onClick.
    int x = 10 + index * tabWidth;
    if (index > 0) {
      x -= index * 5;
    }
    int y = 0;

    // Full opacity for the tab body; the 0.25 alpha set below is undone by the restore that
    // follows it.
    gc.setGlobalAlpha(1);

    // background
    gc.save();
    ICanvasUtil.fillRect(gc, x, y, tabWidth, 50, 10);
    gc.clip();

    ICanvas.CanvasGradientApi g = gc.createLinearGradient(0, 0, 0, 50);
    g.addColorStop(0, "#241f14");
    // The highlighted tab uses the frame colour at its lower part, so it blends into the content
    // frame beneath.
    g.addColorStop(0.6, highlighted ? "#726542" : "#a59766");
    gc.setFillPaint(g);
    gc.fill();

    gc.setShadowColor("#958c6d");
    gc.setStrokeStyle("#312a1f");
    gc.setLineWidth(5);
    // Strokes the border just outside the clipped tab shape, so only its inner half shows.
    ICanvasUtil.fillRect(gc, x - 1, y - 1, tabWidth + 2, 50 + 2, 10);

    gc.setGlobalAlpha(0.25);

    // gradients
    ICanvas.CanvasGradientApi g3 = gc.createLinearGradient(x, 0, x + tabWidth, 0);
    g3.addColorStop(0.97, "rgba(0, 0, 0, 0)");
    g3.addColorStop(1, "#000000");
    gc.setFillPaint(g3);
    gc.fill();

    ICanvas.CanvasGradientApi g4 = gc.createLinearGradient(x, 0, x + tabWidth, 0);
    g4.addColorStop(0, "#000000");
    g4.addColorStop(0.03, "rgba(0, 0, 0, 0)");
    gc.setFillPaint(g4);
    gc.fill();

    gc.restore();
    gc.save();

    // shadow along the inside of the tab
    gc.setStrokeStyle("rgba(0, 0, 0, 0)");
    gc.setShadowColor("#241f14");
    gc.beginPath();
    gc.rect(x, 0, tabWidth - 7, 40);
    gc.closePath();
    gc.clip();

    ICanvasUtil.fillRect(gc, x, y, tabWidth, 50 + 10, 10);

    gc.stroke();

    gc.restore();

    // draw title text
    gc.setFont("18px PrivabexImpact");
    gc.setFillStyle(highlighted ? "#dbcda8" : "#332e19");
    // Centres the title on the tab's midpoint, 65 px into the 130 px tab. For example, a 60 px
    // title on the tab at x = 260 starts at x = 295.
    gc.fillText(title, x + 65 - titleTextWidth / 2, y + 27);
    gc.save();

    // lower frame
    gc.setFillStyle("#726542");
    gc.beginPath();
    gc.rect(x, y + 40, tabWidth, 10);
    gc.closePath();
    gc.clip();
    gc.fill();

    // corners beside the tab
    gc.setStrokeStyle("#312a1f");
    gc.setLineWidth(5);

    gc.beginPath();

    gc.rect(x - 10, y + 30, 10, 10);
    gc.closePath();
    for (int i = 0; i < 9; i++) {
      gc.stroke();
    }

    gc.beginPath();

    gc.rect(x + tabWidth, y + 30, 10, 10);
    gc.closePath();
    for (int i = 0; i < 9; i++) {
      gc.stroke();
    }

    // Drops the band clip so later tabs and drawing are unrestricted.
    gc.restore();
  }

  @Override
  public void draw(ICanvas canvas, int x, int y, Rectangle clip, int translationX, int translationY) {
    // While rendering is suspended, nothing is drawn, including the last finished image.
    if (PrivabexEngineCore.isRenderingSuspended()) return;
    // render only if dirty (and not busy)
    if (this.dirty && !this.busy) {
      renderTabs();
    }
    ICanvasUtil.drawCanvasClipped(this.canvas, canvas, x, y, clip);
  }

  @Override
  public Rectangle getClickableArea() {
    return new Rectangle(0, 0, getWidth(), getHeight());
  }

  @Override
  public void getCurrentFrameSignature(StringBuilder sb) {
    // A newer content update time marks the panel for re-rendering on the next draw.
    Element.ElementContainer content = getSelectedTab().getContent();
    if (content != null) {
      long updated = content.getLastUpdated();
      if (updated > this.lastUpdated) {
        this.dirty = true;
        this.lastUpdated = updated;
      }
    }
    // signature is updated if drawing changed
    sb.append(this.renderTime);
    // The signature text is the render time and the dirty flag, for example "5000_true", so it
    // changes when a render completes or a redraw becomes due.
    sb.append("_").append(this.dirty);
  }

  @Override
  public int getHeight() {
    return this.canvas.getHeight();
  }

  @Override
  public int getWidth() {
    return this.canvas.getWidth();
  }

  @Override
  public int getX() {
    return this.dialog.getX() + this.dialog.getContentXPosition();
  }

  @Override
  public int getY() {
    return this.dialog.getY() + this.dialog.getContentYPosition();
  }

  public Tab getSelectedTab() {
    return this.tabs[getSelectedIndex()];
  }

  public int getSelectedIndex() {
    return this.selectedIndex;
  }
  
  public Tab getTab(int index) {
    return this.tabs[index];
  }

  @Override
  public boolean onClick(int x, int y) {
    // check if user clicked on tabs
    Logger2.log("Tab panel clicked");
    // The top 40 px is the tab strip. The hit test uses the drawn 125 px pitch and 130 px tab width
    // with strict bounds, so a click exactly on a boundary selects nothing.
    if (y < 40) {
      Logger2.log("Tab panel tab clicked");
      boolean clickedOnTab = false;
      for (int i = 0; i < tabs.length; i++) {
        if (x > 10 + i * 125 && x < 10 + i * 125 + 130) {
          Logger2.log("Tab with index [" + i + "] clicked");
          selectTab(i);
          clickedOnTab = true;
          break;
        }
      }

      // True is returned only when a tab was hit, even if that tab is not selectable; clicks in
      // the content area return false.
      if (clickedOnTab) {
        return true;
      }
    } else {
      if (this.tabs[getSelectedIndex()].getContent() != null) {
        // Passes content-local coordinates, offset by the (10, 50) render position, along with the
        // click position shifted by the panel's screen origin.
        this.tabs[getSelectedIndex()].getContent().onClick(x - 10, y - 50, x + getX(), y + getY());
      }
    }
    return false;
  }

  // returns swap locking state
  @Override
  public boolean swap() {
    // Reports true while a render is in progress.
    return this.busy;
  }

  public void selectTab(int i) {
    // Unselectable tabs leave the selection, the dirty flag and onSelect untouched.
    if (this.tabs[i].isSelectable()) {
      Logger2.log("Selecting tab " + i);
      this.selectedIndex = i;
      this.tabs[i].onSelect();
      this.dirty = true;
    }
  }

  public void selectTabByTitle(String title) {
    // The first title that matches ignoring case wins. With no match, the call falls back to tab
    // 0.
    for (int i = 0; i < this.tabs.length; i++) {
      if (this.tabs[i].getTitle().equalsIgnoreCase(title)) {
        selectTab(i);
        return;
      }
    }
    selectTab(0);
  }
  
  /** Returns the number of tabs in this tab panel. */
  public int getTabCount() {
    return tabs.length;
  }
  
  public String getTabTitle(int index) {
    return this.tabs[index].getTitle();
  }

  public void delegateDrag(Position start, Position end) {
    Tab selectedTab = getSelectedTab();
    // Shifts both drag points by the same (10, 50) content offset used for rendering and clicks.
    if (selectedTab != null && selectedTab.getContent() != null) {
      selectedTab.getContent().delegateDragEvent(
          new Position(start.getX() - 10, start.getY() - 50),
          new Position(end.getX() - 10, end.getY() - 50));
    }
  }

  public void release() {
    // The strip and frame canvases exist only after a completed render, hence the null checks.
    if (this.canvas != null) {
      PrivabexEngineCore.getPlatform().getImageManager().release(this.canvas);
    }
    if (this.frameCanvas != null) {
      PrivabexEngineCore.getPlatform().getImageManager().release(this.frameCanvas);
    }
    if (this.tabStripCanvas != null) {
      PrivabexEngineCore.getPlatform().getImageManager().release(tabStripCanvas);
    }
    for (Tab tab : this.tabs) {
      if (tab.getContent() != null) {
        // Each getContent call asks the provider again, so this releases whatever the provider
        // returns now.
        tab.getContent().release();
      }
    }
  }

  /**
   * Describes one tab: a fixed title plus callbacks that supply its content, decide whether it may
   * be selected and react to selection.
   */
  public static final class Tab {

    private String title;

    /**
     * Queried on every getContent call; a null provider means the tab has no content.
     */
    private transient ResultCallback<Element.ElementContainer> contentProvider;

    /**
     * When unset, isSelectable reports true.
     */
    private transient ResultCallback<Boolean> isSelectable;

    private transient VoidCallback onSelect;

    public Tab(String title, ResultCallback<Element.ElementContainer> contentProvider, VoidCallback onSelect) {
      this.title = title;
      this.contentProvider = contentProvider;
      this.onSelect = onSelect;
    }

    public Element.ElementContainer getContent() {
      return this.contentProvider == null ? null : this.contentProvider.perform();
    }

    public String getTitle() {
      return this.title;
    }

    public boolean isSelectable() {
      return this.isSelectable == null ? true : this.isSelectable.perform();
    }

    public void onSelect() {
      if (this.onSelect != null) {
        this.onSelect.perform();
      }
    }

    public void setIsSelectable(ResultCallback<Boolean> isSelectable) {
      this.isSelectable = isSelectable;
    }

    @Deprecated
    public Tab() {}
  }

  @Override
  public int getYWithElevation() {
    // Delegates to SpriteElevation with this panel as the drawable.
    return SpriteElevation.computeYWithElevation(this);
  }
}
