/*
 * Draws a pie-style countdown onto a private canvas the size of the stopwatch face image, and
 * copies that canvas into the world when drawn. The constructor hands its setup to a loader
 * entrance point. That setup waits for the face image, sizes the canvas from it, paints the first
 * frame and only then passes the instance to onReady. After startTimer, each advance turns elapsed
 * game ticks into a sweep angle from 0 to 360. It repaints through one static UpdateCallback
 * shared by every instance; refreshImage points that callback at the instance to paint just before
 * requesting the image.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.mobile.CocoonJS;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GametimeTracker;

/**
 * The StopWatch class displays the remaining time of a running timer.
 *
 */
public class StopWatch implements Drawable, AnimatedDrawable {

    /**
     * Shared by all StopWatch instances; its stopwatch field decides whose canvas the next
     * callback paints.
     */
    private static UpdateCallback updateCallback = new UpdateCallback();

    private PlatformBitmap sourceImage;
    private int width;
    private int height;
    private ICanvas canvas;
    /**
     * Filled part of the dial in degrees. It stays 0 until the timer runs, is capped at 360, and
     * is also the frame signature.
     */
    private int sweepAngle;
    private GametimeTracker timer;
    private VoidCallback finishedCallback;
    private long durationTicks;

    /**
     * @param durationTicks the time to count in game ticks
     * @param onReady a callback method which gets called when the StopWatch instance is initialized
     */
    public StopWatch(long durationTicks, final CallbackParam<StopWatch> onReady) {
        super();
        this.durationTicks = durationTicks;

        PrivabexEngineCoreLoader.getInstance().addPropertyEntrancePoints(new VoidCallback() {

            @Override
            public void perform() {
                PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/stopwatch_blank_48.png", new ImageManager.ImageCallback() {

                    @Override
                    public void perform(final PlatformBitmap image) {
                        sourceImage = image;

                        width = image.getWidth();
                        height = image.getHeight();

                        canvas = ICanvasUtil.createCanvas(width, height);

                        // Paints the empty dial before onReady runs, so the first frame callers
                        // see is already drawn.
                        refreshImage();
                        if (onReady != null) {
                            onReady.perform(StopWatch.this);
                        }
                    }
                });
            }

        });
    }

    /**
     * Refresh the image based on the updateCallback mechanism
     */
    private void refreshImage() {
        updateCallback.stopwatch = this;
        PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/stopwatch_blank_48.png", updateCallback);
    }

    @Override
    public void advance() {
        // Does nothing before startTimer or once the dial is full, so the finished callback can
        // fire only once.
        if (timer != null && sweepAngle < 360) {
            int oldSweepAngle = sweepAngle;
            // This overwrites sweepAngle, which is why the old value was saved first. Example:
            // durationTicks 200 and 50 elapsed ticks give 0.25 * 360 = 90 degrees. Past the
            // duration the ratio exceeds 1 and is capped at 360. With durationTicks 0 the double
            // division yields NaN, which the cast turns into 0, or infinity, which the min turns
            // into 360.
            int newSweepAngle = sweepAngle = (int) Math.min(360, (timer.getElapsedTime() / (double) durationTicks) * 360);
            // Repaints only when the whole-degree angle actually changes.
            if (newSweepAngle != oldSweepAngle) {
                sweepAngle = newSweepAngle;
                // refresh image
                refreshImage();

                if (sweepAngle == 360) {
                    // finished
                    if (finishedCallback != null) {
                        finishedCallback.perform();
                    }
                }
            }
        }
    }

    @Override
    public void draw(ICanvas ctxWorld, int cx, int cy, Rectangle irvWorld, int iWorldScale, int iDPIScale) {
        ICanvasUtil.drawCanvasClipped(canvas, ctxWorld, cx, cy, irvWorld);
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder sigBuilder) {
        // The angle is the only state that changes the picture, so it alone tells frames apart.
        sigBuilder.append(sweepAngle);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Placement comes from the cx and cy passed to draw, not from the stopwatch.
     */
    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.getElevation(this);
    }

    /**
     * @return true if the durationTicks were expired
     */
    public boolean isFinished() {
        // Strict comparison: at exactly durationTicks advance already shows 360, but this still
        // returns false.
        return timer != null && timer.getElapsedTime() > durationTicks;
    }

    /**
     * Set a callback which should get called when the time has finished
     */
    public void setFinishedCallback(VoidCallback finishedCallback) {
        this.finishedCallback = finishedCallback;
    }

    /**
     * Start the internal timer and count to durationTicks given in the constructor
     */
    public void startTimer() {
        // Until this is called, advance leaves the dial untouched.
        this.timer = new GametimeTracker(false);
    }

    @Override
    public boolean swap() {
        return PrivabexEngineCore.getPlatform().getImageManager().swap(sourceImage);
    }

    /**
     * UpdateCallback builds the drawing of the StopWatch
     *
     */
    private static class UpdateCallback implements ImageManager.ImageCallback {

        private StopWatch stopwatch;

        /**
         * Repaints the canvas of the instance last assigned in refreshImage. It clears the canvas,
         * fills the light remaining disc, lays the dark elapsed wedge over it and finally draws
         * the face image on top.
         */
        @Override
        public void perform(PlatformBitmap watchface) {

            // Under CocoonJS, developer mode is on only around the path drawing and is switched
            // off before the face image is drawn.
            if (PrivabexEngineCore.isCocoonJs()) {
                CocoonJS.setDeveloperMode(true);
            }

            // The dial is a circle of radius 18 (36 halved below), centred at (23, 28) on the face
            // image.
            double radius = 36, x = 23, y = 28;
            radius = Math.min(radius, radius);

            radius = radius / 2.0d;

            ICanvas ctx = stopwatch.canvas;
            stopwatch.canvas.clear();

            if (stopwatch.sweepAngle < 360) {
                ctx.setFillStyle("#d8edff");
                ctx.beginPath();
                ctx.moveTo(x, y);
                // In this branch sweepAngle is below 360, so the integer division sweepAngle / 360
                // is 0. The end angle is then 720π − π/2: whole turns past the start at −π/2
                // (twelve o'clock), giving a full light disc.
                ctx.arc(x, y, radius, -Math.PI / 2, 720 * Math.PI + stopwatch.sweepAngle / 360 * 2 * Math.PI - Math.PI / 2);
                ctx.fill();
            }

            if (stopwatch.sweepAngle > 0) {
                // Cast to double so the ratio keeps its fraction. For example, 90 degrees gives an
                // arc from −π/2 to 0, a quarter wedge starting at twelve o'clock.
                double side = (double) stopwatch.sweepAngle;
                ctx.setFillStyle("#3377ab");
                ctx.beginPath();
                ctx.moveTo(x, y);
                ctx.arc(x, y, radius, -Math.PI / 2, (side / 360) * 2 * Math.PI - Math.PI / 2);
                ctx.fill();
            }

            if (PrivabexEngineCore.isCocoonJs()) {
                CocoonJS.setDeveloperMode(false);
            }

            // Drawn last so the face artwork sits over both fills.
            stopwatch.canvas.drawImage(watchface, 0, 0);
        }
    }
}
