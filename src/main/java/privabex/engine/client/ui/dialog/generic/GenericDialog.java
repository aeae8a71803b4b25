/*
 * Frames an element layout in a dialog with a gradient background, stretched border images and an
 * optional centred title banner. resetSize() derives the dialog size from the layout size plus
 * borders, the top section and padding. render() calls it again whenever the layout's lastUpdated
 * value changes, paints the frame with the static render, and then paints the layout into the
 * content area. Input events are moved into content coordinates by subtracting the left border
 * width and the top section height plus paddingTop, then passed to the layout. The title width is
 * measured asynchronously, and swap() reports pending work until it arrives.
 */
package privabex.engine.client.ui.dialog.generic;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.TextInputHost;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;

public class GenericDialog extends Dialog implements TextInputHost {

    private Element.ElementContainer elementLayout;
    /**
     * The layout's lastUpdated value at the last render; comparing against it avoids resizing on
     * every frame.
     */
    private long elementLayoutLastUpdatedRendered;

    /**
     * Every border and title piece, fetched through the image manager's getReady.
     */
    private static class GenericDialogImages {
        private PlatformBitmap borderTitle1;
        private PlatformBitmap borderTitle2;
        private PlatformBitmap borderTitle3;
        private PlatformBitmap borderTitle4;
        private PlatformBitmap borderTitle5;
        private PlatformBitmap borderLeftTop;
        private PlatformBitmap borderRightTop;
        private PlatformBitmap borderLeftCenter;
        private PlatformBitmap borderRightCenter;
        private PlatformBitmap borderLeftBottom;
        private PlatformBitmap borderRightBottom;
        private PlatformBitmap borderCenterBottom;
        private PlatformBitmap borderCenterTop;
        private PlatformBitmap backgroundBottom;

        public GenericDialogImages() {
            this.borderTitle1 = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/top_title_1.png");
            this.borderTitle2 = PrivabexEngineCore.getPlatform().getImageManager()
                    .getReady("/gfx/dialog/top_title_2_12px_blending.png");
            this.borderTitle3 = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/top_title_3.png");
            this.borderTitle4 = PrivabexEngineCore.getPlatform().getImageManager()
                    .getReady("/gfx/dialog/top_title_4_12px_blending.png");
            this.borderTitle5 = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/top_title_5.png");
            this.borderLeftTop = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/top_left.png");
            this.borderRightTop = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/top_right.png");
            this.borderLeftCenter = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/left_center.png");
            this.borderRightCenter = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/right_center.png");
            this.borderLeftBottom = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/bottom_left.png");
            this.borderRightBottom = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/bottom_right.png");
            this.borderCenterBottom = PrivabexEngineCore.getPlatform().getImageManager()
                    .getReady("/gfx/dialog/bottom_center.png");
            this.borderCenterTop = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/top_center_1.png");
            this.backgroundBottom = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/bottom.png");
        }
    }

    /**
     * Loaded once when the class is initialised, and shared by all instances and by the static
     * render methods.
     */
    private static GenericDialogImages images = new GenericDialogImages();

    private String title;

    private boolean compactTitleSection;
    private boolean noBottomGraphic;

    /**
     * These defaults are overwritten with 0 by the constructor; the public static render picks its
     * own 10/5 values.
     */
    private int dropshadowSize = 10;
    private int dropshadowBlur = 5;

    private int titleWidth;
    /**
     * True from the start of title measurement until its callback runs; it is part of the frame
     * signature and of swap().
     */
    private boolean titleWidthNeedsCalculation;
    /**
     * Created once, lazily, and shared by all instances just for text measurement.
     */
    private static ICanvas textMeasuringCanvas;

    private int paddingTop;
    private int paddingBottom;

    public GenericDialog() {
        this(null, false);
    }

    /**
     * Without a title nothing is measured and titleWidth stays 0.
     */
    private void calculateTitleWidth() {
        if (title == null) {
            return;
        }

        // The flag is raised before measuring, so a callback that runs immediately leaves it
        // false, while a delayed one keeps swap() returning true until it arrives.
        titleWidthNeedsCalculation = true;

        if (textMeasuringCanvas == null) {
            textMeasuringCanvas = ICanvasUtil.createCanvas(8, 8);
        }

        ICanvasUtil.measureText(textMeasuringCanvas, title, "18px PrivabexImpact", new CallbackParam<Integer>() {
            @Override
            public void perform(Integer newTitleWidth) {
                titleWidth = newTitleWidth;
                titleWidthNeedsCalculation = false;
            }
        });
    }

    private int getTopSectionHeight() {
        // 20 px without a title, otherwise the height of the title banner image.
        return title == null ? 20 : images.borderTitle1.getHeight();
    }

    private int getMinimumWidth() {
        return title != null ? 225 : 75;
    }

    private int getMinimumHeight() {
        return 75;
    }

    private void resetSize(Element.ElementContainer elementLayout) {

        // Inner width is the largest of the minimum, the layout width and titleWidth + 170, e.g.
        // titleWidth 100 and layout width 200 give 270, plus both top corner widths.
        final int contentWidth = Math.max(Math.max(getMinimumWidth(), elementLayout.getWidth()),
                title == null ? 0 : titleWidth + 170) + images.borderLeftTop.getWidth() + images.borderRightTop.getWidth();
        final int contentHeight = Math.max(getMinimumHeight(), elementLayout.getHeight()) + getTopSectionHeight()
                + images.borderLeftBottom.getHeight() + paddingTop + paddingBottom;

        // Room for the drop shadow is added on top of the framed size; it is 0 for instances built
        // by the constructor.
        reset(new Size(contentWidth + dropshadowSize + dropshadowBlur, contentHeight + dropshadowSize + dropshadowBlur));
    }

    public int getContentXPosition() {
        return images.borderLeftTop.getWidth();
    }

    /**
     * The content starts below the top section plus paddingTop, the same origin that render and
     * the input handlers use.
     */
    public int getContentYPosition() {
        return getTopSectionHeight() + paddingTop;
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder sb) {
        // The layout's lastUpdated value and the measuring flag are appended, so changes to the
        // layout or a finished title measurement yield a new signature.
        super.getCurrentFrameSignature(sb);

        if (elementLayout != null) {
            sb.append("_");
            sb.append(elementLayout.getLastUpdated());
            sb.append("_");
            sb.append(titleWidthNeedsCalculation);
        }
    }

    @Override
    public Element.ElementContainer getElementContainer() {
        return elementLayout;
    }

    @Override
    public Rectangle getElementRelativePosition(Element el) {
        // Moves a layout-relative rectangle into dialog coordinates by adding the content origin.
        Rectangle relativeRect = getElementContainer().getElementRelativePosition(el);

        return new Rectangle(relativeRect.getX() + getContentXPosition(), relativeRect.getY() + getContentYPosition(),
                relativeRect.getWidth(), relativeRect.getHeight());
    }

    @Override
    public void handleDrag(Position start, Position end) {
        // Both ends of the drag are moved into content coordinates the same way as in
        // getContentXPosition/getContentYPosition.
        start = new Position(start.getX() - images.borderLeftTop.getWidth(), start.getY() - getTopSectionHeight() - paddingTop);
        end = new Position(end.getX() - images.borderLeftTop.getWidth(), end.getY() - getTopSectionHeight() - paddingTop);

        if (this.elementLayout != null) {
            this.elementLayout.delegateDragEvent(start, end);
        }
    }

    @Override
    public void handleMouseWheel(int amount) {
        if (this.elementLayout != null) {
            this.elementLayout.delegateMouseWheelEvent(amount);
        }
    }

    @Override
    public boolean onClick(int worldX, int worldY) {
        // The first pair is the click relative to the content origin. The second pair offsets the
        // click by the dialog position minus the viewport origin.
        int contentX = worldX - getContentXPosition();
        int contentY = worldY - getContentYPosition();

        if (elementLayout != null) {
            Element clickedEl = this.elementLayout.onClick(contentX, contentY,
                    getX() - PrivabexEngineCoreLoader.getInstance().getViewportX() + worldX,
                    getY() - PrivabexEngineCoreLoader.getInstance().getViewportY() + worldY);
            if (clickedEl != null) {
                return true;
            }
        }

        // Only a click that no layout element took reaches the base Dialog handling.
        return super.onClick(worldX, worldY);
    }

    @Override
    public void onClickOrTouchDown(int worldX, int worldY) {
        int contentX = worldX - getContentXPosition();
        int contentY = worldY - getContentYPosition();

        if (this.elementLayout != null) {
            // The second coordinate pair adds the dialog's getX()/getY() without subtracting the
            // viewport, unlike onClick.
            this.elementLayout.onClickStart(contentX, contentY, worldX + getX(), worldY + getY());
        }
    }

    @Override
    public void onClickOrTouchEnd(int worldX, int worldY) {
        int contentX = worldX - getContentXPosition();
        int contentY = worldY - getContentYPosition();

        if (this.elementLayout != null) {
            this.elementLayout.onClickEnd(contentX, contentY, worldX + getX(), worldY + getY());
        }
    }

    @Override
    public void release() {
        // The base dialog is released first, then the layout's resources.
        super.release();

        if (getElementContainer() != null) {
            getElementContainer().release();
        }
    }

    @Override
    protected void render() {
        // Resizing happens only when lastUpdated differs from the value stored at the previous
        // render, and before renderDialog reads the canvas size.
        final long elementLayoutLastUpdated = elementLayout != null ? elementLayout.getLastUpdated() : 0;
        if (elementLayout != null && elementLayoutLastUpdatedRendered != elementLayoutLastUpdated) {
            resetSize(elementLayout);
        }

        renderDialog();
        if (elementLayout != null) {

            ICanvas layoutCanvas = getCanvas();
            // The layout is painted at the content origin with its own width and height, over the
            // frame just drawn.
            elementLayout.render(layoutCanvas,
                    new Rectangle(images.borderLeftTop.getWidth(), getTopSectionHeight() + paddingTop,
                            elementLayout.getWidth(), elementLayout.getHeight()));

            elementLayoutLastUpdatedRendered = elementLayoutLastUpdated;
        }
    }

    protected void renderDialog() {
        ICanvas dest = getCanvas();
        // Cleared each time, because the static render paints the full frame from scratch.
        dest.clear();
        GenericDialog.render(dest, title, compactTitleSection, noBottomGraphic,
                dropshadowSize, dropshadowBlur, titleWidth);
    }

    /**
     * A null layout is ignored, so the current layout and size stay unchanged.
     */
    public void setElementLayout(Element.ElementContainer elementLayout) {
        if (elementLayout == null) {
            return;
        }

        this.elementLayout = elementLayout;
        resetSize(elementLayout);
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    @Override
    public boolean swap() {
        // && binds tighter than ||, so this is true if the layout has pending work or the title is
        // still being measured.
        return elementLayout != null && this.elementLayout.swap() || titleWidthNeedsCalculation;
    }

    public GenericDialog(String title) {
        this(title, false);
    }

    public GenericDialog(String title, boolean compactTitleSection) {
        this(title, compactTitleSection, false, false);
    }

    public GenericDialog(String title, boolean compactTitleSection, boolean noDropshadow, boolean noBottomGraphic) {
        super(null, (short) 50, (short) 50, 0, 0, true);

        // In this class the field is still null here, so the call only has an effect when a
        // subclass overrides getElementContainer().
        this.setElementLayout(getElementContainer());

        this.title = title;
        this.compactTitleSection = compactTitleSection;
        this.noBottomGraphic = noBottomGraphic;

        // Untitled dialogs get 20 px of top padding in place of a title banner; every dialog gets
        // 10 px at the bottom.
        this.paddingTop = title != null ? 0 : 20;
        this.paddingBottom = 10;

        this.dropshadowBlur = 0;
        this.dropshadowSize = 0;

        // Runs after title is assigned, because the measurement reads it.
        calculateTitleWidth();

    }

    public static void render(ICanvas dest, String title, boolean compactTitleSection, boolean noDropshadow,
                              boolean noBottomGraphic, int titleWidth) {
        // Maps the flag to shadow offset and blur: 10 and 5 px with a shadow, 0 and 0 without. The
        // parameter order differs from the private overload.
        render(dest, title, compactTitleSection, noBottomGraphic, noDropshadow ? 0 : 10, noDropshadow ? 0 : 5, titleWidth);
    }

    private static void render(ICanvas dest, String title, boolean compactTitleSection, boolean noBottomGraphic,
                               int dropshadowSize, int dropshadowBlur, int titleWidth) {
        int tx;
        int dWidthTitleSection = -1;

        // gsize and gsizeB are the frame's width and height, i.e. the canvas size minus the shadow
        // margin.
        int gsize = dest.getWidth() - dropshadowSize - dropshadowBlur;
        int gsizeB = dest.getHeight() - dropshadowSize - dropshadowBlur;

        if (title != null) {

            dest.setFont("18px PrivabexImpact");

            if (!compactTitleSection) {
                // Let B be both corner widths plus both blending piece widths minus 24. If B =
                // 100, titleWidth = 80 and gsize = 300, then tx = 80 + 120 = 200, so the banner
                // spans the whole frame; in a narrow frame tx falls back to titleWidth.
                tx = Math.round(titleWidth) + Math.max(0,
                        gsize - (images.borderLeftTop.getWidth() + images.borderRightTop.getWidth()
                                        + images.borderTitle2.getWidth() + images.borderTitle4.getWidth() + titleWidth - 24)
                );
            } else {
                // Compact banners follow the title width minus 40, never going under 15 px, and
                // leave the rest to the side pieces.
                tx = Math.max(15, titleWidth - 40);
            }

            dWidthTitleSection = images.borderLeftTop.getWidth() + images.borderRightTop.getWidth() + images.borderTitle2.getWidth()
                    + images.borderTitle4.getWidth() + tx - 24;
            // The frame is widened to the banner plus 2 px. In the non-compact case this makes
            // each side piece exactly 1 px (offsetX = 1).
            gsize = Math.max(gsize, dWidthTitleSection + 2);
        } else {
            gsize = Math.max(gsize, images.borderLeftTop.getWidth() + images.borderRightTop.getWidth() + 1);
            tx = -1;
        }

        // The height is at least both corner heights plus 1; untitled frames then lose 20 px.
        gsizeB = Math.max(gsizeB, images.borderLeftTop.getHeight() + images.borderLeftBottom.getHeight() + 1) - (title == null ? 20 : 0);

        dest.setFont("18px PrivabexImpact");
        dest.save();

        // The value 20 goes to ICanvasUtil.fillRect; the path it leaves is filled for the shadow
        // and then used as the clip.
        ICanvasUtil.fillRect(dest, 0, 0, gsize, gsizeB, 20);

        if (dropshadowSize > 0) {
            dest.setShadowColor("#000000");
            dest.setShadowOffsetX(dropshadowSize);
            dest.setShadowOffsetY(dropshadowSize);
            dest.setShadowBlur(dropshadowBlur);
            dest.setGlobalAlpha(0.5);

            /*
             * The mask rect - we fill it, but it's the blur that really
             * produces the shadow
             */
            dest.fill();


            dest.setShadowColor("rgba(0, 0, 0, 0)");
            dest.setGlobalAlpha(1.0);
        }

        // The clip keeps the gradient and bottom image inside the shape drawn above; the restore
        // further down removes it.
        dest.clip();
        ICanvas.CanvasGradientApi gradient = dest.createLinearGradient(0, 0, 0, gsizeB);
        gradient.addColorStop(0.0, "#5b5030");
        gradient.addColorStop(1.0, "#a4945e");
        dest.setFillPaint(gradient);
        dest.fillRect(0, 0, gsize, gsizeB);

        if (!noBottomGraphic) {
            // The bottom image is aligned to the frame's bottom edge.
            dest.drawImage(images.backgroundBottom, 0, gsizeB - images.backgroundBottom.getHeight());
        }
        dest.restore();

        if (title == null) {
            dest.drawImage(images.borderCenterTop, images.borderLeftTop.getWidth(), 0,
                    gsize - images.borderLeftTop.getWidth() - images.borderRightTop.getWidth(),
                    images.borderCenterTop.getHeight());
        } else {
            // Half of the width left over beside the banner; the left side piece (title1) and the
            // right side piece (title5) are each stretched to this width.
            int offsetX = (gsize - dWidthTitleSection) / 2;

            dest.drawImage(images.borderTitle1, images.borderLeftTop.getWidth(), 0, offsetX, images.borderTitle1.getHeight());
            // The stretched middle starts 12 px before title2's right edge and is tx wide. title2
            // and title4 are drawn after it, so they cover both 12-px overlaps.
            dest.drawImage(images.borderTitle3,
                    images.borderLeftTop.getWidth() + offsetX + (images.borderTitle2.getWidth() - 12), 0, tx,
                    images.borderTitle3.getHeight());
            dest.drawImage(images.borderTitle2, images.borderLeftTop.getWidth() + offsetX, 0);
            dest.drawImage(images.borderTitle4,
                    images.borderLeftTop.getWidth() + offsetX + (images.borderTitle2.getWidth() - 12) + (tx - 12), 0);
            dest.drawImage(images.borderTitle5,
                    images.borderLeftTop.getWidth() + offsetX + (images.borderTitle2.getWidth() - 12) + (tx - 12)
                            + images.borderTitle4.getWidth(),
                    0, offsetX, images.borderTitle5.getHeight());
        }

        // Corners go on after the top pieces, so they cover the ends of the banner or top strip.
        dest.drawImage(images.borderLeftTop, 0, 0);
        dest.drawImage(images.borderRightTop, gsize - images.borderRightTop.getWidth(), 0);
        // The side pieces stretch vertically between the top and bottom corners.
        dest.drawImage(images.borderLeftCenter, 0, images.borderLeftTop.getHeight(), images.borderLeftCenter.getWidth(),
                gsizeB - images.borderLeftBottom.getHeight() - images.borderLeftTop.getHeight());

        dest.drawImage(images.borderRightCenter, gsize - images.borderRightTop.getWidth(), images.borderRightTop.getHeight(),
                images.borderLeftCenter.getWidth(),
                gsizeB - images.borderLeftBottom.getHeight() - images.borderLeftTop.getHeight());
        dest.drawImage(images.borderLeftBottom, 0, gsizeB - images.borderLeftBottom.getHeight());
        dest.drawImage(images.borderRightBottom, gsize - images.borderRightBottom.getWidth(),
                gsizeB - images.borderRightBottom.getHeight());
        // The bottom strip stretches horizontally between the two bottom corners.
        dest.drawImage(images.borderCenterBottom, images.borderLeftBottom.getWidth(),
                gsizeB - images.borderCenterBottom.getHeight(),
                gsize - images.borderLeftBottom.getWidth() - images.borderRightBottom.getWidth(),
                images.borderCenterBottom.getHeight());

        if (title != null) {
            // The title is centred on the frame width with its bottom at y=24. Before measurement
            // completes titleWidth is 0, so the text starts at the centre.
            dest.setTextBaseline(ICanvas.TextBaseline.BOTTOM);

            dest.setFillStyle("#ffffff");
            dest.setGlobalAlpha(0.8);

            // Outline stroke
            dest.setShadowColor("#ffffff");
            dest.setShadowOffsetX(1);
            dest.setShadowOffsetY(0);
            // Each of the four fills casts a white shadow 1 px in a different direction, which
            // together form a halo around the glyphs.
            dest.fillText(title, gsize / 2 - titleWidth / 2, 24);
            dest.setShadowOffsetX(-1);
            dest.setShadowOffsetY(0);
            dest.fillText(title, gsize / 2 - titleWidth / 2, 24);
            dest.setShadowOffsetX(0);
            dest.setShadowOffsetY(1);
            dest.fillText(title, gsize / 2 - titleWidth / 2, 24);
            dest.setShadowOffsetX(0);
            dest.setShadowOffsetY(-1);
            dest.fillText(title, gsize / 2 - titleWidth / 2, 24);

            dest.setGlobalAlpha(1.0);
            dest.setFillStyle("#141414");
            // The dark fill at full opacity goes last, so it sits on top of the white halo.
            dest.fillText(title, gsize / 2 - titleWidth / 2, 24);
        }

        dest.setGlobalAlpha(1.0);
        // Alpha and shadow are reset so that later drawing on dest isn't affected.
        dest.resetShadow();
    }
}
