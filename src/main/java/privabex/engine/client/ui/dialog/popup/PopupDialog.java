/*
 * Draws a framed popup around one layout container and passes pointer input into it. drawFrame
 * paints the frame from the shared FrameImages bitmaps, placing corners and stretched edges, plus
 * an optional title plate sized from the title's pixel width. That width arrives asynchronously
 * through measureTitle and is stored in textWidth. updateSize derives the widget size from the
 * content's preferred size plus the frame pieces, and renderContent runs it again whenever the
 * content reports a new timestamp. Pointer coordinates are shifted by leftInset and topInset
 * before reaching the content, so content coordinates start inside the frame's top-left corner.
 */
package privabex.engine.client.ui.dialog.popup;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.tasks.LayoutHost;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Acts as the layout host for a single container; getLayout returns the content field, so each
 * LayoutHost lookup here reads that container and is null until setContent receives one.
 */
public class PopupDialog extends Widget implements LayoutHost {
    /**
     * Created on the first title measurement and then reused by every dialog; it exists only so
     * text can be measured, and nothing is drawn on it.
     */
    private static ICanvas textCanvas;

    /**
     * The same font string is passed to the measuring call and to every setFont call in drawFrame,
     * so the width stored in textWidth matches the width of the drawn title.
     */
    public static final String fontSpec = new String(new char[]{'1', '8', (char) (int) Math.abs(112L), (char) (int) Math.abs(120.0), (char) Math.abs(32), (char) (int) Math.abs(87.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(98L), 'w', (char) (int) Math.abs(111.0F), (char) Math.abs(114), 'k', 's', (char) (int) Math.abs(73L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L), (char) Math.abs(116)});
    /**
     * Loaded once when the class initialises and shared by all dialogs; the widths and heights of
     * these bitmaps feed every size, inset and position computed below.
     */
    private static PopupDialog.FrameImages images = new PopupDialog.FrameImages();
    /**
     * The four-argument constructor sets this and padding to 0, so each constructor leaves both at
     * 0; they are added to the widget size in updateSize and passed to drawFrame as shadow offset
     * and blur.
     */
    private int margin = 10;
    private int padding = 5;
    private String title;
    private boolean titleWrapped;
    private boolean showBottomBar;
    /**
     * Pixel width of the title, stored by the measuring callback; it stays 0 until that callback
     * runs.
     */
    private int textWidth;
    /**
     * Extra vertical space below the header, counted in topInset and in the height from
     * updateSize.
     */
    private int titleBarHeight;
    private int bottomPadding;
    /**
     * Content timestamp recorded at the last paint; renderContent compares it to decide whether to
     * resize.
     */
    private long lastStamp;
    private LayoutElement.LayoutContainer content;
    private boolean pending;

    public PopupDialog() {
        this(null, false, false, false);
    }

    public PopupDialog(String title) {
        this(title, false, false, false);
    }

    public PopupDialog(String title, boolean titleWrapped) {
        this(title, titleWrapped, false, false);
    }

    /**
     * During this call content is still null, so getLayout returns null and setContent ignores it;
     * the dialog gets its content size only when a caller later passes a container to setContent.
     */
    public PopupDialog(String title, boolean titleWrapped, boolean compact, boolean showBottomBar) {
        super(null, (short) 50, (short) 50, 0, 0, true);
        this.setContent(this.getLayout());
        this.title = title;
        this.titleWrapped = titleWrapped;
        this.showBottomBar = showBottomBar;
        // With a title the extra bar is 0 and the header bitmap supplies the height; without one
        // it is 20, so topInset becomes 20 + 20 = 40.
        this.titleBarHeight = title != null ? 0 : 20;
        this.bottomPadding = 10;
        this.padding = 0;
        this.margin = 0;
        // Runs last because it reads this.title, which is assigned just above.
        this.measureTitle();
    }

    /**
     * Stores the title's pixel width in textWidth. pending is true from the request until the
     * callback stores the width, and isLoading reports true meanwhile.
     */
    private void measureTitle() {
        if (this.title != null) {
            // Set before the request, so isLoading reports true even if the callback is delivered
            // later; a synchronous callback clears it again before this method returns.
            this.pending = true;
            if (textCanvas == null) {
                textCanvas = CanvasDrawer.createCanvas(8, 8);
            }

            CanvasDrawer.measureTextOn(textCanvas, this.title, fontSpec, new CallbackParam<Integer>() {
                @Override
                public void perform(Integer width) {
                    // Only the field is updated here; the size is not recomputed, so the new width
                    // takes effect at the next updateSize call (setContent or a changed content
                    // timestamp) and at the next frame redraw.
                    PopupDialog.this.textWidth = width.intValue();
                    PopupDialog.this.pending = false;
                }
            });
        }

    }

    /**
     * Lower bound for the content area height used by updateSize, whatever the content prefers.
     */
    private int minContentHeight() {
        return 75;
    }

    private int minWidth() {
        // With a title the content area is at least 225 pixels wide, leaving room for the title
        // plate; without one it is at least 75.
        return this.title != null ? 225 : 75;
    }

    private int headerHeight() {
        // Without a title a fixed 20 pixels is reserved; with one the header bitmap's own height
        // is used.
        return this.title == null ? 20 : images.headerBar.getHeight();
    }

    /**
     * Paints the whole frame onto the given canvas, taking every size from the canvas dimensions
     * and the bitmap dimensions; titleWidth is the measured title width in pixels.
     */
    private static void drawFrame(ICanvas canvas, String title, boolean titleWrapped, boolean showBottomBar, int margin, int padding, int titleWidth) {
        int w = canvas.getWidth();
        // Margin and padding are taken off the canvas size, leaving that strip on the right and
        // bottom for the shadow, which is offset by margin.
        int marginAndPadding = margin + padding;
        int innerW = w - marginAndPadding;
        int innerH = canvas.getHeight() - marginAndPadding;
        int linesH;
        int m;
        int padW;
        if (title != null) {
            canvas.setFont(fontSpec);
            if (!titleWrapped) {
                // Unwrapped, the middle plate width grows until the plate fills the inner width;
                // for example innerW 400, piece widths summing to 100 and titleWidth 80 give 400 -
                // (100 + 80 - 24) = 244, so m = 80 + 244 = 324.
                m = Math.round(titleWidth) + Math.max(0, innerW - (images.cornerTopLeft.getWidth() + images.cornerTopRight.getWidth() + images.titleLeft.getWidth() + images.titleRight.getWidth() + titleWidth - 24));
            } else {
                // Wrapped, the middle piece follows the text less 40 with a floor of 15;
                // titleWidth 100 gives 60 and titleWidth 30 gives 15.
                m = Math.max(15, titleWidth - 40);
            }

            // Full plate width: the four fixed pieces plus the middle, less 24 for the two
            // 12-pixel overlaps used when the pieces are placed below; with the numbers above padW
            // is 100 + 324 - 24 = 400 and w becomes 402.
            padW = images.cornerTopLeft.getWidth() + images.cornerTopRight.getWidth() + images.titleLeft.getWidth() + images.titleRight.getWidth() + m - 24;
            w = Math.max(innerW, padW + 2);
        } else {
            // Without a title the width only has to exceed the two top corners; the -1 values mark
            // the title measurements as unused in this branch.
            w = Math.max(innerW, images.cornerTopLeft.getWidth() + images.cornerTopRight.getWidth() + 1);
            padW = -1;
            titleWidth = -1;
            m = -1;
        }

        // Frame height is at least both left corners plus one, then 20 shorter when untitled;
        // innerH 200 with 30-pixel corners gives max(200, 61) = 200, or 180 without a title.
        linesH = Math.max(innerH, images.cornerTopLeft.getHeight() + images.cornerBottomLeft.getHeight() + 1) - (title == null ? 20 : 0);
        canvas.setFont(fontSpec);
        // The save here pairs with the restore below, so the clip and shadow settings made in
        // between do not apply when the border pieces are drawn.
        canvas.save();
        // fill and clip below take no shape argument, so they work on whatever current path this
        // call leaves on the canvas.
        CanvasDrawer.fillRectangle(canvas, 0, 0, w, linesH, 20);
        // The shadow pass runs only with a positive margin: a half-alpha fill offset by margin and
        // blurred by padding, after which the shadow colour is replaced and alpha set back to 1 so
        // later drawing does not inherit them.
        if (margin > 0) {
            canvas.setShadowColor(new String(new char[]{'#', '0', (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) (int) Math.abs(48.0), (char) (int) Math.abs(48.0)}));
            canvas.setShadowOffsetX(margin);
            canvas.setShadowOffsetY(margin);
            canvas.setShadowBlur(padding);
            canvas.setGlobalAlpha(0.5D);
            canvas.fill();
            canvas.setShadowColor(new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(98.0F), 'a', (char) (int) Math.abs(40.0F), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(44L), ' ', '0', (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(48.0), (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(48.0), (char) (int) Math.abs(41L)}));
            canvas.setGlobalAlpha(1.0D);
        }

        // Clipping keeps the gradient fill and the bottom bar inside the frame shape traced above.
        canvas.clip();
        double gh = linesH;
        // Vertical gradient running from the top of the frame down to its computed height.
        ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(0.0D, 0.0D, 0.0D, gh);
        gradient.addColorStop(0.0D, new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(53.0), 'b', (char) (int) Math.abs(53.0), (char) Math.abs(48), '3', '0'}));
        gradient.addColorStop(1.0D, new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(52.0), '9', (char) (int) Math.abs(52.0F), (char) Math.abs(53), 'e'}));
        canvas.setFillPaint(gradient);
        canvas.fillRect(0.0D, 0.0D, w, gh);
        if (!showBottomBar) {
            // Placed so the bar's lower edge sits on the frame's bottom edge.
            canvas.drawImage(images.bottomBar, 0.0D, linesH - images.bottomBar.getHeight());
        }

        canvas.restore();
        if (title == null) {
            // Untitled frames stretch a single bar between the two top corners.
            canvas.drawImage(images.titleBar, images.cornerTopLeft.getWidth(), 0.0D, w - images.cornerTopLeft.getWidth() - images.cornerTopRight.getWidth(), images.titleBar.getHeight());
        } else {
            // the title plate is centred between two stretched header pieces of equal width
            int left = (w - padW) / 2;
            // With w 402 and padW 400, left is 1, so each outer header piece is one pixel wide and
            // the plate fills the rest.
            canvas.drawImage(images.headerBar, images.cornerTopLeft.getWidth(), 0.0D, left, images.headerBar.getHeight());
            // The middle piece starts 12 pixels before the right edge of titleLeft and is drawn
            // before it, so titleLeft covers the overlap.
            canvas.drawImage(images.titleMiddle, images.cornerTopLeft.getWidth() + left + (images.titleLeft.getWidth() - 12), 0.0D, m, images.titleMiddle.getHeight());
            canvas.drawImage(images.titleLeft, images.cornerTopLeft.getWidth() + left, 0.0D);
            // titleRight starts 12 pixels before the middle piece ends, which is the second
            // overlap taken off padW.
            canvas.drawImage(images.titleRight, images.cornerTopLeft.getWidth() + left + (images.titleLeft.getWidth() - 12) + (m - 12), 0.0D);
            canvas.drawImage(images.titleEnd, images.cornerTopLeft.getWidth() + left + (images.titleLeft.getWidth() - 12) + (m - 12) + images.titleRight.getWidth(), 0.0D, left, images.titleEnd.getHeight());
        }

        // Corners are drawn at natural size and the side edges are stretched to fill the height
        // between the top and bottom corners.
        canvas.drawImage(images.cornerTopLeft, 0.0D, 0.0D);
        canvas.drawImage(images.cornerTopRight, w - images.cornerTopRight.getWidth(), 0.0D);
        canvas.drawImage(images.edgeLeft, 0.0D, images.cornerTopLeft.getHeight(), images.edgeLeft.getWidth(), linesH - images.cornerBottomLeft.getHeight() - images.cornerTopLeft.getHeight());
        canvas.drawImage(images.edgeRight, w - images.cornerTopRight.getWidth(), images.cornerTopRight.getHeight(), images.edgeLeft.getWidth(), linesH - images.cornerBottomLeft.getHeight() - images.cornerTopLeft.getHeight());
        canvas.drawImage(images.cornerBottomLeft, 0.0D, linesH - images.cornerBottomLeft.getHeight());
        canvas.drawImage(images.cornerBottomRight, w - images.cornerBottomRight.getWidth(), linesH - images.cornerBottomRight.getHeight());
        // The bottom edge is stretched across the gap between the two bottom corners and aligned
        // with the frame's lower edge.
        canvas.drawImage(images.edgeBottom, images.cornerBottomLeft.getWidth(), linesH - images.edgeBottom.getHeight(), w - images.cornerBottomLeft.getWidth() - images.cornerBottomRight.getWidth(), images.edgeBottom.getHeight());
        if (title != null) {
            // All title text shares the bottom baseline at y 24: four outline passes at 0.8 alpha,
            // then a final fill at full alpha on top.
            canvas.setTextBaseline(ICanvas.TextBaseline.BOTTOM);
            canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), 'f', (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0F), 'f', 'f', (char) Math.abs(102)}));
            canvas.setGlobalAlpha(0.8D);
            canvas.setShadowColor(new String(new char[]{(char) (int) Math.abs(35.0), 'f', (char) (int) Math.abs(102.0), 'f', (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0F), (char) Math.abs(102)}));
            // outline: the title is drawn once per direction with a one pixel shadow offset
            canvas.setShadowOffsetX(1.0D);
            canvas.setShadowOffsetY(0.0D);
            // Integer division centres the text; w 402 and titleWidth 81 give 201 - 40 = 161.
            double tx = w / 2 - titleWidth / 2;
            canvas.fillText(title, tx, 24.0D);
            canvas.setShadowOffsetX(-1.0D);
            canvas.setShadowOffsetY(0.0D);
            canvas.fillText(title, tx, 24.0D);
            canvas.setShadowOffsetX(0.0D);
            canvas.setShadowOffsetY(1.0D);
            canvas.fillText(title, tx, 24.0D);
            canvas.setShadowOffsetX(0.0D);
            canvas.setShadowOffsetY(-1.0D);
            canvas.fillText(title, tx, 24.0D);
            canvas.setGlobalAlpha(1.0D);
            canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), (char) Math.abs(49), (char) (int) Math.abs(52.0), '1', (char) (int) Math.abs(52.0F), (char) (int) Math.abs(49L), '4'}));
            canvas.fillText(title, tx, 24.0D);
        }

        // Alpha is reset in both branches so the caller's canvas is left at full opacity before
        // the flush.
        canvas.setGlobalAlpha(1.0D);
        canvas.flush();
    }

    /**
     * Static entry point for drawing a frame without an instance; compact selects margin and
     * padding of 0, otherwise 10 and 5.
     */
    public static void drawDialog(ICanvas graphics, String title, boolean titleWrapped, boolean compact, boolean showBottomBar, int titleWidth) {
        drawFrame(graphics, title, titleWrapped, showBottomBar, compact ? 0 : 10, compact ? 0 : 5, titleWidth);
    }

    /**
     * Width is the largest of the minimum width, the content width and, when titled, the title
     * width plus 170, then the two top corners; height is at least 75 plus header, bottom-left
     * corner, title bar and bottom padding. Example: titled, textWidth 80, content 200x50,
     * 20-pixel corners, 40-pixel header: width max(225, 200, 250) + 40 = 290, height 75 + 40 + 20
     * + 0 + 10 = 145.
     */
    private void updateSize(LayoutElement.LayoutContainer layout) {
        int marginTitleWidth = this.title != null ? this.textWidth + 160 + 10 : 0;
        int w = Math.max(Math.max(this.minWidth(), layout.getPreferredWidth()), marginTitleWidth) + images.cornerTopLeft.getWidth() + images.cornerTopRight.getWidth();
        int h = Math.max(this.minContentHeight(), layout.getPreferredHeight()) + this.headerHeight() + images.cornerBottomLeft.getHeight() + this.titleBarHeight + this.bottomPadding;
        // Margin and padding are added once to each dimension, matching what drawFrame subtracts
        // from the canvas size.
        this.setSize(new Size(w + this.margin + this.padding, h + this.margin + this.padding));
    }

    @Override
    public void onRelease(int x, int y) {
        // Converts to content coordinates; the content also receives the point offset by the
        // widget's own getX and getY.
        int x0 = x - this.leftInset();
        int y0 = y - this.topInset();
        if (this.content != null) {
            this.content.releaseAt(x0, y0, x + this.getX(), y + this.getY());
        }

    }

    /**
     * Content starts just right of the top-left corner bitmap; setBounds, getChildBounds and
     * renderContent use the same offset.
     */
    public int leftInset() {
        return images.cornerTopLeft.getWidth();
    }

    public int topInset() {
        // Untitled dialogs give 20 + 20 = 40; titled ones give the header height plus whatever
        // setTitleBarHeight stored.
        return this.headerHeight() + this.titleBarHeight;
    }

    /**
     * True while the content is loading or while the title width is still being measured.
     */
    @Override
    public boolean isLoading() {
        return this.content != null && this.content.isLoading() || this.pending;
    }

    public LayoutElement.HitResult findElementAt(int x, int y) {
        // Returns null when no content has been set; otherwise the content does the hit test in
        // its own coordinates.
        if (this.getLayout() != null) {
            int x0 = x - this.leftInset();
            int y0 = y - this.topInset();
            return this.getLayout().findElementAt(x0, y0);
        } else {
            return null;
        }
    }

    protected void redrawFrame() {
        ICanvas g = this.getCanvas();
        // drawFrame does not clear, so the canvas is wiped first; the frame uses the current
        // textWidth, which is still 0 while measuring is pending.
        g.clear();
        drawFrame(g, this.title, this.titleWrapped, this.showBottomBar, this.margin, this.padding, this.textWidth);
    }

    public void setContent(LayoutElement.LayoutContainer content) {
        // A null argument is ignored and the previous content kept, so content never goes back to
        // null once set; a new container resizes the dialog at once.
        if (content != null) {
            this.content = content;
            this.updateSize(content);
        }

    }

    public void setBottomPadding(int padding) {
        // Does not resize; the new value is used the next time updateSize runs.
        this.bottomPadding = padding;
    }

    public void setTitleBarHeight(int height) {
        // topInset uses the new height at once, but the widget size changes only at the next
        // updateSize call.
        this.titleBarHeight = height;
    }

    @Override
    public void dispose() {
        // After the widget's own disposal the content container is released too; nothing happens
        // to content when none was set.
        super.dispose();
        if (this.getLayout() != null) {
            this.getLayout().release();
        }

    }

    /**
     * Both corners are moved into content coordinates using the same insets as leftInset and
     * topInset. Does nothing without content.
     */
    @Override
    public void setBounds(Position lo, Position hi) {
        // Example: lo at (50, 60), a 20-pixel corner and a 40-pixel header with no title bar give
        // (30, 20) for the content.
        int loX = lo.getRoundedX() - images.cornerTopLeft.getWidth();
        int loY = lo.getRoundedY() - (this.headerHeight() + this.titleBarHeight);
        int hiX = hi.getRoundedX() - images.cornerTopLeft.getWidth();
        int hiY = hi.getRoundedY() - (this.headerHeight() + this.titleBarHeight);
        if (this.content != null) {
            this.content.moveBy(new Position(loX, loY), new Position(hiX, hiY));
        }
    }

    @Override
    public Rectangle getChildBounds(LayoutElement element) {
        // Requires content to be set, since the layout returned here is dereferenced directly; the
        // bounds are moved back out by the same insets the input handlers subtract.
        Rectangle bc = this.getLayout().getBoundsOf(element);
        return new Rectangle(bc.getMinX2() + this.leftInset(), bc.getMinY2() + this.topInset(), bc.getWidth(), bc.getHeight());
    }

    @Override
    public void onPress(int x, int y) {
        // Same translation as onRelease, passed to pressAt.
        int x0 = x - this.leftInset();
        int y0 = y - this.topInset();
        if (this.content != null) {
            this.content.pressAt(x0, y0, x + this.getX(), y + this.getY());
        }

    }

    @Override
    protected void renderContent() {
        // the size is recalculated only when the content reports a new timestamp
        long stamp = this.content != null ? this.content.getTimestamp() : this.lastStamp;
        if (this.lastStamp != stamp) {
            this.updateSize(this.content);
        }

        this.redrawFrame();
        if (this.content != null) {
            ICanvas graphics = this.getCanvas();
            // Content is painted at the inner corner of the frame at its preferred size, the same
            // size updateSize used.
            this.content.paint(graphics, new Rectangle(images.cornerTopLeft.getWidth(), this.headerHeight() + this.titleBarHeight, this.content.getPreferredWidth(), this.content.getPreferredHeight()));
            // Recorded only after painting, so a stamp change that happens while no content exists
            // is never recorded.
            this.lastStamp = stamp;
        }

    }

    @Override
    public LayoutElement.LayoutContainer getLayout() {
        return this.content;
    }

    @Override
    public void setOffset(int top) {
        if (this.content != null) {
            this.content.setAlpha(top);
        }
    }

    @Override
    public void appendIdentity(StringBuilder buf) {
        // When content exists, appends a separator, the content timestamp, a second separator and
        // the pending flag, so the identity string changes when the content changes or measurement
        // finishes.
        super.appendIdentity(buf);
        if (this.content != null) {
            buf.append(new String(new char[]{(char) Math.abs(95)}));
            buf.append(this.content.getTimestamp());
            buf.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
            buf.append(this.pending);
        }

    }

    @Override
    public boolean onClick(int x, int y) {
        int x0 = x - this.leftInset();
        int y0 = y - this.topInset();
        // The click is consumed when the content finds an element under it; the second pair of
        // coordinates is the point relative to the viewport, from the widget position minus the
        // engine's viewport origin plus the local point.
        if (this.content != null && this.content.findHitElement(x0, y0, this.getX() - PrivabexEngineCoreLoader.getInstance().getViewportX() + x, this.getY() - PrivabexEngineCoreLoader.getInstance().getViewportY() + y) != null) {
            return true;
        } else {
            // Clicks that miss every content element fall through to the widget's default
            // handling.
            return super.onClick(x, y);
        }
    }

    /**
     * Holds the fourteen frame pieces; each is a bitmap fetched by path from the map screen's
     * image manager.
     */
    private static class FrameImages {
        private PlatformBitmap headerBar;
        private PlatformBitmap titleLeft;
        private PlatformBitmap titleMiddle;
        private PlatformBitmap titleRight;
        private PlatformBitmap titleEnd;
        private PlatformBitmap cornerTopLeft;
        private PlatformBitmap cornerTopRight;
        private PlatformBitmap edgeLeft;
        private PlatformBitmap edgeRight;
        private PlatformBitmap cornerBottomLeft;
        private PlatformBitmap cornerBottomRight;
        private PlatformBitmap edgeBottom;
        private PlatformBitmap titleBar;
        private PlatformBitmap bottomBar;

        /**
         * Runs during the static initialisation of PopupDialog, so the image manager must be
         * available before the class is first used; an exception here would fail that
         * initialisation.
         */
        public FrameImages() {
            this.headerBar = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0),
                    (char) Math.abs(102), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(108L), 'o', 'g', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(116.0), 'o',
                    'p', (char) Math.abs(95), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0), '_',
                    (char) (int) Math.abs(49.0), (char) (int) Math.abs(46L), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(110.0F), 'g'}));
            this.titleLeft = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102L),
                    (char) (int) Math.abs(120L), '/', (char) Math.abs(100), (char) Math.abs(105),
                    (char) (int) Math.abs(97.0F), (char) Math.abs(108), 'o', (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(47L), (char) (int) Math.abs(116L), (char) Math.abs(111), 'p', '_',
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), '_', (char) (int) Math.abs(50.0),
                    (char) (int) Math.abs(95.0F), '1', (char) Math.abs(50), (char) Math.abs(112), 'x', '_',
                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), 'n',
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                    (char) Math.abs(103), '.', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103.0)}));
            this.titleMiddle = MapScreen.getImageManager().getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(120L), (char) (int) Math.abs(47L), (char) (int) Math.abs(100.0F),
                    (char) Math.abs(105), (char) Math.abs(97), (char) (int) Math.abs(108.0F), (char) Math.abs(111),
                    (char) (int) Math.abs(103.0), (char) Math.abs(47), (char) Math.abs(116), 'o', 'p', '_',
                    (char) (int) Math.abs(116L), (char) Math.abs(105), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(108.0), (char) Math.abs(101), '_', '3', '.', (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(110L), (char) Math.abs(103)}));
            this.titleRight = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0), 'g', 'f', 'x', (char) (int) Math.abs(47L),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105L), 'a', 'l', 'o', (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(47L), 't', 'o', 'p', (char) (int) Math.abs(95L), 't',
                    (char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(95.0F), (char) Math.abs(52), (char) (int) Math.abs(95.0),
                    (char) (int) Math.abs(49.0), (char) Math.abs(50), 'p', 'x', '_', (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 'd', 'i',
                    (char) Math.abs(110), 'g', (char) (int) Math.abs(46.0), (char) Math.abs(112),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}));
            this.titleEnd = MapScreen.getImageManager().getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(97L),
                    (char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(47.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(95.0), (char) (int) Math.abs(116.0),
                    (char) Math.abs(105), (char) (int) Math.abs(116L), (char) Math.abs(108), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(95.0), (char) (int) Math.abs(53L), (char) Math.abs(46),
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)}));
            this.cornerTopLeft = MapScreen.getImageManager().getReady(new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120.0F), '/', (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(116.0), (char) Math.abs(111), 'p', (char) (int) Math.abs(95.0F),
                    (char) (int) Math.abs(108.0F), 'e', (char) Math.abs(102), 't', (char) (int) Math.abs(46.0),
                    (char) Math.abs(112), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L)}));
            this.cornerTopRight = MapScreen.getImageManager().getReady(new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0), (char) Math.abs(100), (char) Math.abs(105),
                    (char) Math.abs(97), (char) Math.abs(108), 'o', 'g', (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(116.0F), (char) Math.abs(111), (char) Math.abs(112), (char) Math.abs(95),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(105), (char) Math.abs(103),
                    (char) (int) Math.abs(104.0F), (char) Math.abs(116), (char) (int) Math.abs(46L),
                    (char) (int) Math.abs(112.0F), (char) Math.abs(110), (char) (int) Math.abs(103L)}));
            this.edgeLeft = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0), 'd', 'i', (char) Math.abs(97),
                    (char) Math.abs(108), (char) Math.abs(111), 'g', (char) (int) Math.abs(47.0F), (char) Math.abs(108),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(102.0F), 't', (char) (int) Math.abs(95L),
                    (char) Math.abs(99), 'e', (char) (int) Math.abs(110L), 't', (char) Math.abs(101),
                    (char) (int) Math.abs(114.0F), '.', 'p', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F)}));
            this.edgeRight = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F), 'f',
                    (char) (int) Math.abs(120.0), (char) (int) Math.abs(47L), 'd', (char) Math.abs(105), 'a',
                    (char) (int) Math.abs(108.0), (char) Math.abs(111), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(47L), (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116.0F), '_', (char) Math.abs(99), 'e',
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), 'r', '.',
                    (char) (int) Math.abs(112.0), 'n', 'g'}));
            this.cornerBottomLeft = MapScreen.getImageManager().getReady(new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), 'x',
                    (char) (int) Math.abs(47L), 'd', (char) (int) Math.abs(105L), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(111L), 'g', (char) (int) Math.abs(47.0F), 'b',
                    (char) (int) Math.abs(111L), 't', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(109.0F), (char) Math.abs(95), (char) (int) Math.abs(108.0), 'e',
                    (char) (int) Math.abs(102L), 't', '.', 'p', (char) (int) Math.abs(110L), 'g'}));
            this.cornerBottomRight = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47L), 'g', 'f', 'x', (char) Math.abs(47),
                    (char) Math.abs(100), 'i', (char) Math.abs(97), (char) Math.abs(108), 'o',
                    (char) (int) Math.abs(103.0F), (char) Math.abs(47), 'b', (char) (int) Math.abs(111L), 't',
                    (char) (int) Math.abs(116.0), 'o', 'm', (char) (int) Math.abs(95.0F), 'r', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(103L), (char) Math.abs(104), 't', (char) (int) Math.abs(46.0),
                    (char) Math.abs(112), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L)}));
            this.edgeBottom = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) Math.abs(102), (char) Math.abs(120),
                    (char) (int) Math.abs(47L), 'd', 'i', (char) (int) Math.abs(97.0F), 'l', 'o',
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(47L), 'b', (char) (int) Math.abs(111.0), 't',
                    (char) (int) Math.abs(116.0F), 'o', 'm', '_', (char) (int) Math.abs(99L), (char) Math.abs(101),
                    (char) (int) Math.abs(110L), 't', 'e', 'r', (char) Math.abs(46), (char) Math.abs(112),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0)}));
            this.titleBar = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(102.0), (char) Math.abs(120), (char) Math.abs(47), 'd',
                    (char) (int) Math.abs(105.0F), (char) Math.abs(97), (char) Math.abs(108), 'o', (char) Math.abs(103),
                    (char) Math.abs(47), 't', (char) Math.abs(111), 'p', '_', 'c', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(110.0), 't', 'e', (char) Math.abs(114), '_', (char) Math.abs(49),
                    (char) (int) Math.abs(46.0), 'p', (char) (int) Math.abs(110.0), (char) Math.abs(103)}));
            this.bottomBar = MapScreen.getImageManager().getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0), (char) Math.abs(102),
                    (char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(100L), (char) (int) Math.abs(105L),
                    (char) Math.abs(97), 'l', 'o', (char) (int) Math.abs(103L), (char) Math.abs(47),
                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0), (char) Math.abs(116),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), (char) Math.abs(109), '.',
                    (char) (int) Math.abs(112L), (char) Math.abs(110), 'g'}));
        }
    }
}
