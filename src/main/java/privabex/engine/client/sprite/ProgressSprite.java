/*
 * Draws a progress marker that shrinks, brightens and spins as its level rises. setLevel snaps a
 * 0–100 level to tens and swaps in new scale, alpha, rotation and size-offset transitions that
 * start from the current values. update advances all four by one step, and draw renders that state
 * into a private offscreen canvas before copying it onto the root canvas. The current scale also
 * picks which of three bitmaps is drawn, and the scale plus offset sets the reported width and
 * height.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class ProgressSprite implements Drawable {

    /**
     * Last snapped level, starting at 0, so setLevel with 0 to 4 snaps to 0 and changes nothing.
     */
    private int level;
    private double originX;
    private double originY;

    /**
     * Three bitmaps loaded from the engine's image manager when the sprite is built; render picks
     * one from the current scale.
     */
    private PlatformBitmap lowImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/','g'   ,'f' ,'x'  ,'/'   ,'g'   ,'f' ,'x'   ,'_'   ,'u' ,'n' ,'p' ,'a' ,'c' ,'k'   ,'e' ,'d'    ,'/'   ,'u'   ,'n' ,'p' ,'a'  ,'c'  , 'k' ,'e' ,'d'   , '-'  ,'u' ,'i'    ,'/'  ,'a'  ,'i' ,'m' ,'l'  ,'o'   ,'c' , 'k' ,'-'  ,'g' ,'r' ,'e' ,'e'  ,'n' ,'.' ,'p' ,'n' ,'g'})),
               midImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/'   ,'g'   ,'f' ,'x'  ,'/'   ,'g'   ,'f' ,'x'  , '_'  ,'u' ,'n' ,'p' ,'a' ,'c' ,'k',  'e'  , 'd'   , '/'   ,'u'  , 'n' , 'p', 'a' ,'c'   ,'k' ,'e'  ,'d'    ,'-'  , 'u' ,'i'     ,'/'   ,'a' ,'i'  ,'m'   ,'l'   ,'o' ,'c'  ,'k'  ,'-' , 'y'  ,'e' ,'l'    ,'l'    ,'o' ,'w'  ,'.' ,'p' ,'n' ,'g'})), 
               highImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/' ,'g'    ,'f' ,'x'   ,'/' ,'g'    ,'f' ,'x'   , '_'  ,'u' ,'n' , 'p' ,'a' ,'c' ,'k',  'e'  ,'d'   , '/'   ,'u'  ,'n' ,'p'  ,'a'  ,'c'   ,'k' ,'e'  ,'d'    ,'-'  ,'u'  ,'i'     ,'/'  ,'a'  ,'i'   ,'m'   ,'l'   ,'o'  ,'c'   ,'k' ,'-'  ,'r'   ,'e' ,'d'   ,'.' ,'p' ,'n' ,'g'}));
    
    /**
     * Offscreen canvas sized to twice the low image, the starting scale, and reused by every
     * render call.
     */
    private ICanvas canvas = CanvasDrawer.createCanvas(Math.round(lowImage.getWidth() * 2.0F),
            Math.round(lowImage.getHeight() * 2.0F));

    /**
     * These starting values match what setLevel computes for level 0: scale 2.0, alpha 0.35 and
     * the 45-step rotation.
     */
    private Transition scaleTransition = new Transition(2.0, 2.0, 0, 0);
    private Transition alphaTransition = new Transition(0.35f, 0.35f, 0, 0);
    private Transition rotationTransition = new Transition(0.0, 90.0, 45, -1, true, Easing.LINEAR);
    private Transition offsetTransition = new Transition(0.0, 0.0, 0, 0);

    private void render() {
        PlatformBitmap image;
        // the image colour follows how far the scale has moved away from 1.0
        float percent = (float) ((scaleTransition.getValue() - 1.0) / 1.0 * 100);
        if (percent <= 10) {
            image = lowImage;
        } else if (percent < 50) {
            image = midImage;
        } else {
            image = highImage;
        }

        canvas.clear();

        // Scale as a percentage, so 2.0 gives 200; it is divided by 100 again below for pixel
        // sizes.
        double scale = (scaleTransition.getValue() + offsetTransition.getValue()) * 100;
        if (rotationTransition.getValue() != 0.0) {
            // rotate around the centre of the scaled image
            canvas.save();
            canvas.translate(image.getWidth() * (scale / 100) / 2,
                    image.getHeight() * (scale / 100) / 2);
            // The rotation value is in degrees and is converted to radians here.
            canvas.rotate(Math.PI * rotationTransition.getValue() / 180.0);
            // After the translate, drawing at minus half the scaled size puts the image's centre
            // on the rotation point.
            CanvasDrawer.drawBitmapScaledWithOpacity(image, canvas,
                    (int) (0 - ((image.getWidth() * (scale / 100)) / 2)),
                    (int) (0 - ((image.getHeight() * (scale / 100)) / 2)),
                    null, scale, alphaTransition.getValue());
            canvas.restore();
        } else {
            CanvasDrawer.drawBitmapScaledWithOpacity(image, canvas, 0, 0, null, scale, alphaTransition.getValue());
        }
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    public void flush() {
        canvas.release();
    }

    public void setCenter(int x, int y) {
        // Uses the size at the time of the call; later scale or offset changes do not move the
        // stored origin.
        originX = x - (getWidth() / 2);
        originY = y - (getHeight() / 2);
    }

    @Override
    public int getHeight() {
        // The 0.88 factor matches the 100 and 88 passed to drawCanvasSized in draw.
        return (int) (highImage.getHeight() * (scaleTransition.getValue() + offsetTransition.getValue()) * 0.88f);
    }

    @Override
    public int getWidth() {
        return (int) (highImage.getWidth() * (scaleTransition.getValue() + offsetTransition.getValue()));
    }

    @Override
    public int getX() {
        return (int) originX;
    }

    @Override
    public int getY() {
        return (int) originY;
    }

    public void setLevel(int newLevel, boolean outsideOnly) {
        // The range is checked before snapping, so 100 is accepted and 101 throws.
        if (newLevel < 0 || newLevel > 100) {
            throw new IllegalArgumentException();
        }
        // snap to steps of ten
        newLevel = Math.round(newLevel / 10.0f) * 10;

        int oldLevel = level;
        if (oldLevel == newLevel) {
            return;
        }
        // Only affects durations: the level is measured from 0, as if rising from empty, after an
        // unchanged level has already returned early.
        if (outsideOnly) {
            oldLevel = 0;
        }

        level = newLevel;
        // Integer division, exact after snapping, so p runs from 0 to 10.
        float p = level / 10;

        // Equals 45 + 13.5 × p, so the rotation slows as the level rises: p 0 gives 45 and p 4
        // gives 99.
        int offsetFrames = Math.round(45 - (p * -13.5f));
        // Four steps per ten-point change: 30 to 70 gives 16, or 28 with outsideOnly.
        int scaleFrames = Math.round(Math
                .abs(oldLevel - (float) level) / 10) * 4;

        // Target scale 2 − 0.1p, from 2.0 at level 0 down to 1.0 at 100; alpha rises from 0.35 to
        // 0.85.
        scaleTransition = new Transition(scaleTransition.getValue(), 2 - ((0.1f) * p),
                scaleFrames, 0);
        alphaTransition = new Transition(alphaTransition.getValue(), 0.35f + (0.05f * p),
                scaleFrames, 0);

        double r = rotationTransition.getValue();
        // At 90 and above the spin ends at 90 degrees or the current angle, if larger, and the
        // offset eases up to 0.10, adding to the drawn size.
        if (newLevel >= 90) {
            rotationTransition = new Transition(r, Math.max(r, 90),
                    4, 0);
            offsetTransition = new Transition(0, .10, 15, -1, false,
                    Easing.SINE_IN);
        } else {
            rotationTransition = new Transition(0, 90, offsetFrames, -1, true,
                    Easing.LINEAR);
            // advance the new rotation until it catches up with the previous angle
            for (int i = 0; i < offsetFrames && !(rotationTransition.getValue() > r); i++) {
                rotationTransition.step();
            }
            // Below 90 any extra size from the offset eases back to 0 over 10 steps.
            offsetTransition = new Transition(offsetTransition.getValue(), 0,
                    10, 0);
        }

    }

    public void update() {
        // Each transition moves one step per call; setLevel only sets targets, so nothing animates
        // until this runs.
        scaleTransition.step();
        alphaTransition.step();
        rotationTransition.step();
        offsetTransition.step();
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        // Alpha and rotation joined by an underscore, the two values that change between frames.
        sb.append(alphaTransition.getValue());
        sb.append(new String(new char[]{'_'}));
        sb.append(rotationTransition.getValue());
    }

    @Override
    public void draw(ICanvas root, int x, int y, Rectangle clipRect,
            int screenWidth, int screenHeight) {

        // Redraws the offscreen canvas on every call, then copies it to the root canvas at x, y.
        render();
        CanvasDrawer.drawCanvasSized(canvas, root, x, y, clipRect,
                100, 88, 1.0);

    }

}
