/*
 * Builds one marker image, centred on a given point: the job icon scaled to the arrow's width,
 * stacked above a downward arrow. A looping Transition applied to its y bobs it up and down. The
 * composite canvas is built only when the job icon bitmap is ready, and then onReady receives the
 * marker. Until that point canvas is null, so size and draw calls depend on onReady having run.
 * release frees the composite canvas.
 */
package privabex.engine.client.ui.job;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class JobMarkerArrow implements Drawable {
    private ICanvas canvas;
    private Transition transition;
    /**
     * Subtracted from y in getYWithElevation.
     */
    private int elevation;
    /**
     * Top-left of the composite, fixed once it is built; only the transition's y offset moves the
     * marker.
     */
    private float left;
    private float top;

    public JobMarkerArrow(final int xCenter, final int yCenter, int elevation, final CallbackParam<JobMarkerArrow> onReady) {
        this.elevation = elevation;
        PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/interface/dashboard/job-icon-noglow.png", new ImageManager.ImageCallback() {
            @Override
            public void perform(PlatformBitmap job) {
                PlatformBitmap arrow = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/navigate_up_48.png");
                ICanvas rotatedArrow = ICanvasUtil.createCanvas(arrow.getWidth(), arrow.getHeight());
                rotatedArrow.translate(arrow.getWidth() / 2, arrow.getHeight() / 2);
                // A half turn about the centre flips the up arrow so it points down, below the
                // icon.
                rotatedArrow.rotate(Math.PI);
                rotatedArrow.drawImage(arrow, -arrow.getWidth() / 2, -arrow.getHeight() / 2);

                // Scales the icon to the arrow's width. For example, an arrow 48 wide and an icon
                // 96 by 96 give 0.5 and a canvas 48 by 96, with the icon drawn at 50 percent at
                // the top and the arrow starting at y 48.
                float scale = (float) arrow.getWidth() / job.getWidth();
                canvas = ICanvasUtil.createCanvas(
                    arrow.getWidth(),
                    (int) (arrow.getHeight() + (job.getHeight() * scale))
                );

                ICanvasUtil.drawSourceScaled(job, canvas, 0, 0, null, scale * 100, 1);
                ICanvasUtil.drawCanvasClipped(rotatedArrow, canvas, 0, (int)(job.getHeight() * scale), null);
                // The rotated arrow has already been drawn into the composite, so its temporary
                // canvas is released.
                PrivabexEngineCore.getPlatform().getImageManager().release(rotatedArrow);
                left = xCenter - (canvas.getWidth() / 2);
                top = yCenter - (canvas.getHeight() / 2);
                onReady.perform(JobMarkerArrow.this);
            }
        });
        // Created outside the image callback, so the transition exists even before the image is
        // ready.
        transition = new Transition(0, -50, 20, 0, Easing.CUBIC_OUT);
        transition.setOnFinished(new VoidCallback() {
            @Override
            public void perform() {
                // A finished value of 0 means the marker just came back down, so it rises to -50
                // again; otherwise it falls from -50 to 0. Passing this same handler to each new
                // transition keeps the loop going.
                if (transition.getValue() == 0) {
                    transition = new Transition(0, -50, 20, 0, Easing.CUBIC_OUT);
                } else {
                    transition = new Transition(-50, 0, 20, 0, Easing.CUBIC_IN);
                }
                transition.setOnFinished(this);
            }
        });
    }

    public void animate() {
        transition.start();
    }

    @Override
    public void draw(ICanvas context, int x, int y, Rectangle clip, int alpha, int stackHeight) {
        ICanvasUtil.drawCanvasClipped(canvas, context, x, y, clip);

    }

    @Override
    public void getCurrentFrameSignature(StringBuilder out) {
        // don't do anything...we don't really ever change beyond the transition.
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public int getX() {
        return (int)(left);
    }

    @Override
    public int getY() {
        // The offset runs between 0 and -50, so the marker only moves upward from its resting
        // position.
        return (int)(top + transition.getValue());
    }

    @Override
    public int getYWithElevation() {
        return getY() - elevation;
    }

    @Override
    public boolean swap() {
        return false;
    }

    public void release() {
        PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
    }
}
