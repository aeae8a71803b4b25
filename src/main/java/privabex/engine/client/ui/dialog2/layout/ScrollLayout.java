/*
 * Shows a fixed-height window onto a taller LayoutContainer, with a 32 pixel scrollbar column on
 * its right. The content is painted into an off-screen canvas, which is repainted only when the
 * content's timestamp advances. redraw copies the slice at the current scroll offset, plus the
 * arrows and thumb, into a second view canvas, and paint blits that canvas. Scrolling is held as a
 * percentage: arrow presses animate it through a task added to the engine loader, and thumb drags
 * set it from pointer distance. Every change goes through invalidate2, so the next paint
 * re-renders, and clicks outside the arrows reach the content shifted by the scroll.
 */
package privabex.engine.client.ui.dialog2.layout;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class ScrollLayout extends LayoutElement  implements LayoutElement.Draggable{

    // scroll position and visible share of the content, both in percent
    private int scrollOffset;
    /**
     * Pixels the thumb can move along the track, set by redraw and used to convert between pixels
     * and percent.
     */
    private int thumbTravel;
    /**
     * Arrow hit areas stay null until the first redraw, so presses before then all go to the
     * content.
     */
    private Rectangle upButtonRect;
    private Rectangle downButtonRect;
    /**
     * Start point of the current thumb drag; a moveBy whose lastPosition differs from it is
     * treated as a new drag.
     */
    private Position lastDragPosition;
    private int offsetAtDragStart;
    private LayoutContainer content;
    private ICanvas viewCanvas;
    private ICanvas contentCanvas;
    /**
     * Content timestamp at which contentCanvas was last painted.
     */
    private long contentRevision;
    /**
     * dirty means a change is waiting for redraw, and rendering blocks a nested redraw while one
     * is running.
     */
    private boolean dirty;
    /**
     * Starts at -1 so the first redraw never matches and always renders.
     */
    private int renderedOffset=-1;
    private boolean rendering;
    private long renderedRevision;
    /**
     * Share of the content that fits in the view, as of the last redraw, and 100 when it all fits;
     * offsets are kept between 0 and 100 - visiblePercent.
     */
    private int visiblePercent;

    @Deprecated
    public ScrollLayout(){}

    public ScrollLayout(LayoutContainer content, Size size) {
        this.content = content;

        content.setScale(10);

        // The extra 32 pixels widen the view for the scrollbar column beside the content.
        this.viewCanvas=CanvasDrawer.createCanvas(size.getWidth()+32,size.getHeight());
        this.contentCanvas = CanvasDrawer.createCanvas(content.getPreferredWidth(),content.getPreferredHeight());
        invalidate2();


    }


    private void invalidate2() {
        dirty=true;
        invalidate();
    }

    /**
     * Arrow hits start an animated step and report true; any other press is passed to the content
     * unless testOnly is set.
     */
    private boolean handlePress(int x, int y, int width, int height, boolean testOnly) {
        if (upButtonRect != null && upButtonRect.containsRectangle(x,y,1,1)){
            animateScroll(true);
            return true;
        }else if (downButtonRect != null && downButtonRect.containsRectangle(x,y,1,1)){
            animateScroll(false);
            return true;
        }else if (!testOnly){
            // Converts the percentage into content pixels, so the hit lands on whatever is drawn
            // at that point.
            int scrollPixels = Math.round(content.getPreferredHeight() / 100f * scrollOffset);

            content.hitTest(x, y+ scrollPixels,width,height);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the view canvas from the scrollbar geometry and the cached content image, and skips
     * all work when nothing has changed since the last pass.
     */
    private void redraw() {
        if (rendering){
            return;
        }
        dirty=false;
        int offset = this.scrollOffset;
        if (offset==renderedOffset && renderedRevision==content.getTimestamp()){
            return;
        }
        renderedOffset=offset;
        renderedRevision=content.getTimestamp();
        rendering=true;
        viewCanvas.clear();

        ICanvas canvas = viewCanvas;

        PlatformBitmap upArrow = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("" +
                "/gfx/dialog/shop/buy_arrowup.png");
        PlatformBitmap downArrow = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("" +
                "/gfx/dialog/shop/buy_arrowdown.png");

        // The column starts 34 pixels from the right edge and the track sits between the arrows
        // with 2 pixel gaps. The thumb keeps a 5 pixel inset at each end, hence travel is 10 less
        // than the track; a 200 pixel view with 20 pixel arrows gives a 156 pixel track and 146 of
        // travel.
        int scrollbarPosX = viewCanvas.getWidth() - 32 - 2;
        int scrollbarPosY = 0+upArrow.getHeight()+2;
        int trackLength = viewCanvas.getHeight() - (upArrow.getHeight() + downArrow.getHeight()+4);
        thumbTravel = trackLength - 10;

        // Thumb length is the view's share of the content height scaled to the travel, capped at
        // the full travel; view 200 over content 400 gives 73 of 146 pixels, so visiblePercent is
        // 50.
        int thumbSizeY = Math.min(thumbTravel, Math.round(viewCanvas.getHeight() / (float) content.getPreferredHeight() * thumbTravel));

       visiblePercent = Math.round(thumbSizeY / (float) thumbTravel * 100);
        double globalAlpha = canvas.getGlobalAlpha();

        // Content that fits entirely gets a half-transparent scrollbar, and the earlier alpha is
        // restored after the thumb is drawn.
        if (visiblePercent == 100){
            canvas.setGlobalAlpha(0.5);
        }
        canvas.drawImage(upArrow,scrollbarPosX,0);
        canvas.drawImage(downArrow,scrollbarPosX,scrollbarPosY+trackLength+2);

        upButtonRect = new Rectangle(scrollbarPosX,0,upArrow.getWidth(),upArrow.getHeight());
        downButtonRect = new Rectangle(scrollbarPosX,scrollbarPosY+trackLength+2,downArrow.getWidth(),downArrow.getHeight());

        canvas.save();
        viewCanvas.beginPath();
        canvas.setFillStyle("#000000");
        canvas.setStrokeStyle("#000000");

        CanvasDrawer.fillRectangle(viewCanvas,scrollbarPosX,scrollbarPosY,32,trackLength,3);
        canvas.fill();
        canvas.restore();

        int thumbPosOffset = scrollbarPosY + Math.round(thumbTravel/100f*scrollOffset);

        canvas.save();

        canvas.setStrokeStyle("#3c3728");
        canvas.setShadowColor("#3c3728");
        canvas.setShadowBlur(12);
        CanvasDrawer.fillRectangle(viewCanvas,scrollbarPosX+5,5+thumbPosOffset,22,thumbSizeY,3);
        canvas.closePath();

        canvas.setFillStyle("#afa684");
        canvas.fill();
        // Stroking the same path five times draws the outline and its blurred shadow over
        // themselves five times.
        for (int i=0;i<5;i++){
            canvas.stroke();
        }
        canvas.restore();

        canvas.setGlobalAlpha(globalAlpha);


        // The content image is repainted only when the content's timestamp is newer, after
        // resizing it to the current preferred size.
        if (contentRevision < content.getTimestamp()){
            contentCanvas.clear();
            contentCanvas.setSize(content.getPreferredWidth(),content.getPreferredHeight());
            content.paint(contentCanvas,new Rectangle(0,0,contentCanvas.getWidth(),contentCanvas.getHeight()));
            contentRevision=content.getTimestamp();
        }

        int offsetPixels = Math.round(content.getPreferredHeight()/100f*offset);
        // scrolled to the end: align the bottom of the content with the view
        if (offset+visiblePercent == 100){
            if (visiblePercent < 100){
                offsetPixels = content.getPreferredHeight() - viewCanvas.getHeight();

            }
        }

        viewCanvas.drawCanvasRegion(contentCanvas, 0,offsetPixels,contentCanvas.getWidth(),contentCanvas.getHeight(),0,0,contentCanvas.getWidth(),contentCanvas.getHeight());


        // Uses invalidate rather than invalidate2, so finishing a redraw does not mark the view
        // dirty again.
        invalidate();
        rendering=false;

    }

    /**
     * Moves at most 8 percent toward the chosen end and stops at 0 or at 100 - visiblePercent;
     * nothing is queued when already there.
     */
    private void animateScroll(final boolean up) {

        int distance = 0;
        if (up){
            if (scrollOffset > 0){
                distance = Math.min(8,scrollOffset);
                distance *= -1;
            }


        }else{

            if (scrollOffset+visiblePercent < 100){
                distance = Math.min(8,100-visiblePercent-scrollOffset);
            }
        }

        if (distance!=0){
            final int d = distance;
            PrivabexEngineCoreLoader.getInstance().addTask(new MapScreen.Task() {
                TransitionOld transition = new TransitionOld(0,d, Math.abs(d*2),0,Easing.QUAD_IN_OUT);
                private double lastValue;
                @Override
                public void execute() {
                    // Only the rounded part of the eased value is applied, and lastValue advances
                    // by that same whole step, so leftover fractions carry into the next tick.
                    int step=(int)Math.round(transition.nextValue()-lastValue);
                    scrollOffset=Math.min(100-visiblePercent,Math.max(0,scrollOffset +step));
                    lastValue+=step;
                    invalidate2();
                }

                @Override
                public boolean isDone() {
                    return transition.isFinished();
                }
            });
        }
    }

    /**
     * Relies on visiblePercent from the last redraw.
     */
    public void scrollToEnd() {
        scrollOffset=100-visiblePercent;
        invalidate2();
    }

    /**
     * Scrolls by thumb drag, measuring from the drag origin and converting pixels to percent
     * through thumbTravel.
     */
    @Override
    public void moveBy(Position lastPosition, Position position) {

        // A new drag start only starts a drag when the pointer lies on the thumb; the offset at that
        // moment becomes the base.
        if (!lastPosition.equals(lastDragPosition)){

            // Thumb geometry is recomputed with redraw's formulas, including the 5 pixel inset, so
            // the hit test matches what was drawn.
            int thumbPosX = viewCanvas.getWidth() - 32 - 2 + 5;
            int scrollbarPosY = 0+ PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("" +
                    "/gfx/dialog/shop/buy_arrowup.png").getHeight()+2;
            int thumbPosOffset = scrollbarPosY + 5 + Math.round(thumbTravel/100f*scrollOffset );

            int thumbSizeY = Math.min(
                    thumbTravel,
                    Math.round(
                            viewCanvas.getHeight() / (float) content.getPreferredHeight() * thumbTravel));

            // The current pointer position must lie within the 22 pixel thumb width and the thumb
            // height, or the move is ignored.
            if (position.getRoundedX() < thumbPosX || position.getRoundedX() > thumbPosX+22){
                return;
            }
            if (position.getRoundedY() < thumbPosOffset || position.getRoundedY() > thumbPosOffset+thumbSizeY){
                return;
            }
            lastDragPosition=lastPosition;
            offsetAtDragStart=scrollOffset;
        }

        // The sign comes from the vertical direction only, while the straight-line distance also
        // counts horizontal motion; 73 pixels down on 146 of travel moves the offset by 50.
        int factor = lastPosition.getRoundedY() > position.getRoundedY() ? -1:1;
        int offset = Math.round(GeometryUtil.distance(lastPosition.getRoundedX(), lastPosition.getRoundedY(), position.getRoundedX(), position.getRoundedY())*factor/(thumbTravel/100f));
        // Adds to offsetAtDragStart rather than the current offset, because the distance is
        // measured from lastPosition, which stays fixed while it equals lastDragPosition.
        scrollOffset=Math.min(100-visiblePercent,Math.max(0, offsetAtDragStart +offset));
        invalidate2();

    }

    @Override
    public boolean hitTest(int x, int y, int width, int height) {
        // Always reports the press as handled.
        return handlePress(x,y,width,height,false);
    }

    @Override
    protected int getPreferredHeight() {
        return this.viewCanvas.getHeight();
    }

    @Override
    protected long getTimestamp() {
        // Newer content marks this view dirty, and the timestamp is read again so the caller sees
        // any change made by invalidate.
        long rev = super.getTimestamp();
        if (content.getTimestamp() > rev){
            invalidate2();
            rev= super.getTimestamp();
        }
        return rev;
    }

    @Override
    protected int getPreferredWidth() {
        return viewCanvas.getWidth();
    }

    @Override
    protected void release() {
        // Returns both off-screen canvases to the image manager and releases the content with
        // them.
        super.release();
        if (viewCanvas != null){
            PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(viewCanvas);

        }
        if (contentCanvas != null){
            PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(contentCanvas);
        }

        if (content != null){
            content.release();
        }
    }

    @Override
    public void paint(ICanvas canvas, Rectangle bounds) {

        // Re-renders lazily at paint time, only when a change is pending.
        if (dirty && !rendering ){
            redraw();
        }

        Rectangle r = computeBounds(bounds);

        canvas.drawCanvas(viewCanvas,bounds.getMinX2()+r.getMinX2(),bounds.getMinY2()+r.getMinY2());
    }

    /**
     * Only the sign of y counts: negative scrolls up one step, and zero or positive scrolls down.
     */
    public void scrollBy(int y) {
        animateScroll(y<0);
    }
}
