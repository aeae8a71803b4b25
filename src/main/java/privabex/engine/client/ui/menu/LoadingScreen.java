/*
 * Draws a loading screen onto an offscreen canvas the size of the viewport: a centred clip image,
 * a row of bullet images that grows with progress, and a "Loading ... N%" line, optionally over a
 * centred background image. Progress given to setProgressPercent is kept as a real value. Unless
 * throttling is off, a self-rescheduling timer moves the displayed value toward it in random
 * steps, invents slow progress below 60%, and fires the completion callback once the display
 * reaches 100. frameCycle and swap start a render, which first waits for the images and a text
 * measurement, and the rendering flag lets only one render run at a time. draw copies the canvas
 * out only after the static loading images are flagged as removed.
 */
package privabex.engine.client.ui.menu;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.event.worker.InitialAssetsStartLoadingEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;

public class LoadingScreen implements Drawable {

    private Timer timer;

    private VoidCallback onComplete;
    private String textWhenZeroPercent;
    private ICanvas canvas;
    /**
     * Highest value ever passed to setProgressPercent, capped at 100; it never goes down.
     */
    private int progressPercentReal;
    /**
     * Value that is painted and returned by getProgressPercent; the timer moves it toward the real
     * value, or it is copied straight across when noThrottle is set.
     */
    private int progressPercentDisplayed;
    private boolean noThrottle;
    private boolean initialized;
    private String imageClipSource;
    private String imageBulletSource;
    private String loadingImageBackgroundForCocoonJS;
    /**
     * Displayed percent used by the last finished paint; frameCycle compares against it and the
     * frame signature includes it.
     */
    private int lastUpdatedProgress;
    /**
     * Set by InitialAssetsStartLoadingEvent or when a background image is given; draw outputs
     * nothing until it is true.
     */
    private boolean staticLoadingImagesRemoved;
    /**
     * True from the start of render until the paint callback finishes; it blocks overlapping
     * renders and is what swap returns.
     */
    private boolean rendering;

    public LoadingScreen(String imageClipSource, String imageBulletSource, String loadingImageBackgroundForCocoonJS) {
        this(imageClipSource, imageBulletSource, loadingImageBackgroundForCocoonJS, false);
    }

    protected LoadingScreen(String imageClipSource, String imageBulletSource, String loadingImageBackgroundForCocoonJS, boolean noThrottle) {
        this.imageClipSource = imageClipSource;
        this.imageBulletSource = imageBulletSource;
        this.loadingImageBackgroundForCocoonJS = loadingImageBackgroundForCocoonJS;
        this.noThrottle = noThrottle;
        // The canvas keeps the viewport size from construction, while the paint step reads
        // getWidth and getHeight again for its positions.
        this.canvas = ICanvasUtil.createCanvas(getWidth(), getHeight());
        this.canvas.setFont("20px PrivabexImpact");
        this.canvas.setFillStyle("#d6d7c9");

        InitialAssetsStartLoadingEvent.bindHandler(new InitialAssetsStartLoadingEvent.InitialAssetsStartLoadingEventHandler() {
            @Override
            public void handle(InitialAssetsStartLoadingEvent event) {
                staticLoadingImagesRemoved = true;
            }
        }, false);

        // With a background image the screen shows from the start instead of waiting for the
        // event.
        if (loadingImageBackgroundForCocoonJS != null) {
            this.staticLoadingImagesRemoved = true;
        }

        if (!noThrottle) {
            this.addTimer();
        }
    }

    private void addTimer() {
        timer = PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

            private int lastValue;

            @Override
            public void run(Timer timer) {
                // The timer is kept so that release can cancel it.
                LoadingScreen.this.timer = timer;

                // Catch-up step, for example real 50 and displayed 10 give min(50, 10 + 4..14)
                // truncated, so 14 to 23, with the next tick 250 ms later.
                if (progressPercentReal > progressPercentDisplayed) {
                    progressPercentDisplayed = (int) Math.min(progressPercentReal, progressPercentDisplayed + (4 + Math.random() * 10));

                    timer.schedule(250);
                } else {
                    // Once caught up below 60, a tick that finds the value unchanged since the
                    // last tick raises the real value by 1 to 4 through setProgressPercent. The
                    // next tick then shows it, for example 20 to 22. The tick after that sees
                    // lastValue 20 differ from 22 and adds nothing.
                    if (getProgressPercent() < 60) {
                        if (getProgressPercent() == lastValue) {
                            setProgressPercent(getProgressPercent() + (int) Math.round(1 + Math.random() * 3));
                        }

                        lastValue = getProgressPercent();

                        timer.schedule((int) (200 + Math.random() * 500));
                    } else {
                        // At 60 or more the timer only waits for real progress; at 100 it stops
                        // rescheduling and fires the completion callback once.
                        if (progressPercentDisplayed == 100) {
                            timer.cancel();

                            if (onComplete != null) {
                                onComplete.perform();
                            }
                        } else {
                            timer.schedule(100);
                        }
                    }
                }
            }
        });
        // First tick runs 100 ms after construction.
        timer.schedule(100);
    }

    /**
     * Waits for the clip, then the bullet, then the optional background image before painting. If
     * the canvas was released meanwhile it returns without clearing rendering, so no further
     * render starts.
     */
    private void render() {
        if (rendering) {
            return;
        }

        rendering = true;

        PrivabexEngineCore.getPlatform().getImageManager().onReady(imageClipSource, new ImageManager.ImageCallback() {
            @Override
            public void perform(final PlatformBitmap imageClip) {
                PrivabexEngineCore.getPlatform().getImageManager().onReady(imageBulletSource, new ImageManager.ImageCallback() {
                    @Override
                    public void perform(final PlatformBitmap imageBullet) {
                        if (loadingImageBackgroundForCocoonJS != null) {
                            PrivabexEngineCore.getPlatform().getImageManager().onReady(loadingImageBackgroundForCocoonJS, new ImageManager.ImageCallback() {
                                @Override
                                public void perform(PlatformBitmap loadingImageBackgroundForCocoonJSLoaded) {
                                    if (canvas.isReleased()) {
                                        return;
                                    }

                                    render(imageClip, imageBullet, loadingImageBackgroundForCocoonJSLoaded);
                                }
                            });
                        } else {
                            if (canvas.isReleased()) {
                                return;
                            }

                            render(imageClip, imageBullet, null);
                        }

                    }
                });
            }
        });
    }

    /**
     * Layout hooks in pixels that subclasses can override; the paint step reads them on every
     * paint.
     */
    protected int getBulletsOffsetX() {
        return 20;
    }

    protected int getBulletsOffsetY() {
        return -7;
    }

    protected int getBulletSpacing() {
        return -1;
    }

    protected int getTextTopMargin() {
        return 27;
    }

    protected int getTopMargin() {
        return 0;
    }

    @Override
    public void draw(final ICanvas ctx, final int xPlayandoffset, final int yGlobalPlayableOffset, final Rectangle renderBounds, int debugCanvasWidthUnused, int debugCanvasHeightUnused) {
        if (!staticLoadingImagesRemoved) {
            return;
        }

        ICanvasUtil.drawCanvasClipped(canvas, ctx, xPlayandoffset, yGlobalPlayableOffset, renderBounds);
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder sb) {
        // The signature changes when the images flag flips or a newly painted percent is recorded.
        sb.append(staticLoadingImagesRemoved);
        sb.append("_");
        sb.append(lastUpdatedProgress);
    }

    public void frameCycle() {
        // Starts a render only when the displayed percent has moved since the last paint and none
        // is pending.
        if (lastUpdatedProgress != progressPercentDisplayed && (!rendering)) {
            render();
        }
    }

    public ICanvas getCanvas() {
        return canvas;
    }

    @Override
    public int getHeight() {
        return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
    }

    public int getProgressPercent() {
        return progressPercentDisplayed;
    }

    @Override
    public int getWidth() {
        return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
    }

    @Override
    public int getY() {
        return PrivabexEngineCoreLoader.getInstance().getViewportY();
    }

    @Override
    public int getX() {
        return PrivabexEngineCoreLoader.getInstance().getViewportX();
    }

    /**
     * Pending image and measure callbacks check canvas.isReleased and stop, so nothing paints onto
     * the released canvas.
     */
    public void release() {
        if (canvas != null) {
            PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    public void setOnComplete(VoidCallback onComplete) {
        this.onComplete = onComplete;
    }

    public void setProgressPercent(int progress) {
        // The real value only rises and is capped at 100; with real at 40, a call with 30 leaves
        // it at 40 and a call with 150 gives 100.
        this.progressPercentReal = Math.min(100, Math.max(this.progressPercentReal, progress));

        // Without throttling the display jumps to the real value, and the callback fires on every
        // call that leaves it at 100.
        if (noThrottle) {
            progressPercentDisplayed = progressPercentReal;

            if (progressPercentDisplayed == 100) {
                if (onComplete != null) {
                    onComplete.perform();
                }
            }
        }
    }

    public void setTextWhenZeroPercent(String textWhenZeroPercent) {
        this.textWhenZeroPercent = textWhenZeroPercent;
    }

    @Override
    public boolean swap() {
        // Only the first render is started here; later ones come from frameCycle. Returns true
        // while a render is pending.
        if (!initialized && (!rendering)) {
            render();
        }

        return rendering;
    }

    private void render(final PlatformBitmap imageClip, final PlatformBitmap imageBullet, PlatformBitmap loadingImageBackgroundForCocoonJS) {
        // Progress is captured before the asynchronous measurement so the text, bullet count and
        // lastUpdatedProgress all use one value.
        final int progress = progressPercentDisplayed;
        String textWhenZeroPercent = this.textWhenZeroPercent;

        // The custom text is shown only at 0% and only if one was set; otherwise the percent text
        // is used.
        String text = textWhenZeroPercent==null || progress> 0  ? "Loading ... " + progress + "%" : textWhenZeroPercent;

        ICanvasUtil.measureText(canvas, text, "20px PrivabexImpact", new CallbackParam<Integer>() {
            @Override
            public void perform(Integer textWidth) {
                if (canvas.isReleased()) {
                    return;
                }

                // Centres the clip, for example a 1000-wide viewport and a 200-wide clip give
                // startX 400.
                int startX = (int) (getWidth() / 2 - imageClip.getWidth() / 2);
                int startY = (int) (getHeight() / 2 - imageClip.getHeight() / 2) + getTopMargin();

                // With no background image, the whole canvas is cleared; the fill style set in the
                // constructor is kept for the text.
                if (loadingImageBackgroundForCocoonJS == null) {
                    canvas.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
                } else {
                    // draw background image
                    int bgX = (canvas.getWidth() - loadingImageBackgroundForCocoonJS.getWidth()) / 2;
                    int bgY = (canvas.getHeight() - loadingImageBackgroundForCocoonJS.getHeight()) / 2;
                    canvas.drawImage(loadingImageBackgroundForCocoonJS, bgX, bgY);
                }

                // Up to 16 bullets, with at least one for any nonzero progress; 3% gives
                // round(0.48) = 0 raised to 1, and 50% gives 8.
                int bulletsToDraw = progress==0?  0 : Math.max(1, Math.round(progress * 16f / 100f));

                for (int i = 0; i < bulletsToDraw; i++) {
                    // With the default hooks, bullet i sits at startX + 20 - 1 + bulletWidth * i,
                    // which is 7 pixels above startY.
                    canvas.drawImage(imageBullet, startX + getBulletsOffsetX() + (getBulletSpacing() + (imageBullet.getWidth() * i)), startY + getBulletsOffsetY());
                }

                // The clip is drawn after the bullets so that it sits on top of them.
                canvas.drawImage(imageClip, startX, startY);

                // draw text of progress
                int x = Math.round(getWidth() / 2f - textWidth / 2f);
                // The text is centred horizontally using the measured width and placed below the
                // clip plus the text margin.
                int y = startY + imageClip.getHeight() + getTextTopMargin();
                canvas.fillText(text, x, y);

                // Recording the painted value and clearing rendering lets frameCycle start the
                // next render when the display moves again.
                lastUpdatedProgress = progress;
                rendering = false;
                initialized = true;
            }
        });
    }

    @Override
    public int getYWithElevation() {
        // Elevation comes from SpriteElevation rather than from this class.
        return SpriteElevation.elevationOf(this);
    }



}
