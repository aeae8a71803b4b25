/*
 * Base for short-lived sprites that rise about 120 pixels while swaying sideways, then report
 * themselves removed. Subclasses supply the canvas, the position and the loading check. tick and
 * draw do nothing until ensureLoaded succeeds, and the first of them to succeed fixes the start
 * point from position(). tick moves the sprite by stepping the sway and rise transformations, and
 * draw copies the subclass canvas to the screen, under a fade alpha when one is set.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.util.TransformationOld;

public abstract class FloatingSprite implements Drawable.DrawableAnimatedAndRemovable
{
    private float startX;
    private float startY;
    private float x;
    private float y;
    private int offsetY;
    private TransformationOld bobTransform;
    private TransformationOld riseTransform;
    private TransformationOld fadeTransform;

    /**
     * offsetY is subtracted from the current Y to give the drawing depth.
     */
    FloatingSprite(int offsetY)
    {
        this.offsetY = offsetY;

        int baseSteps = (int) Math.round(90d);
        double bobAmplitude = 4d;
        // The sway runs between -4 and 4 over round(90 * 0.4) = 36 steps, and the rise goes from 0
        // to -120 over 90 steps, so the sprite moves upward.
        bobTransform = new TransformationOld(-1 * bobAmplitude, bobAmplitude, (int) Math.round(baseSteps * 0.4d), -1, 1.0d, 0d);
        riseTransform = new TransformationOld(0d, -120d, baseSteps, 0);
        fadeTransform = null;

        // Start the bobbing at a random phase
        int bobTicks = (int) (Math.random() * bobTransform.getSteps());
        for (int i = 0; i < bobTicks; i++)
        {
            bobTransform.step();
        }
    }

    private void captureStart()
    {
        x = position().getX();
        y = position().getY();
        startX = x;
        startY = y;
    }

    @Override
    public int getDepth()
    {
        // A higher elevation lowers the depth value for the same Y.
        return getY() - offsetY;
    }

    @Override
    public void update()
    {
        if (canvas() != null)
        {
            MapScreen.getGameEngine().getImageManager().clearCanvas(canvas());
        }
    }

    abstract ICanvas canvas();

    @Override
    public DrawableAnimatedType getType()
    {
        return DrawableAnimatedType.FLOATING;
    }

    abstract Position position();

    @Override
    public int getX()
    {
        return Math.round(x);
    }

    @Override
    public int getY()
    {
        return Math.round(y);
    }

    abstract boolean ensureLoaded();

    @Override
    public boolean isRemoved()
    {
        // A null fade counts as finished, so removal follows the end of the rise alone.
        if (riseTransform.isFinished() && (fadeTransform == null || fadeTransform.isFinished()))
        {
            return true;
        }
        return false;
    }

    @Override
    public void tick()
    {
        if (!ensureLoaded())
        {
            return;
        }

        // The start position is captured lazily, since a subclass sets its
        // position only after this class's constructor has run
        if (x == 0 && y == 0)
        {
            captureStart();
        }

        // Both the sway and the rise advance only while the rise runs, so the position stays fixed
        // after 90 steps.
        if (!riseTransform.isFinished())
        {
            x = (float) (startX + bobTransform.getCurrentValue());
            bobTransform.step();
            y = (float) (startY + riseTransform.getCurrentValue());
            riseTransform.step();
        }

        if (fadeTransform != null && !fadeTransform.isFinished())
        {
            fadeTransform.step();
        }
    }

    @Override
    public void appendIdentity(StringBuilder sb)
    {
        if (fadeTransform != null)
        {
            sb.append(fadeTransform.getCurrentValue());
        }
    }

    @Override
    public void draw(ICanvas screenCanvas, int offsetX, int offsetY, Rectangle viewportRect, int screenWidth, int screenHeight)
    {
        if (!ensureLoaded())
        {
            return;
        }

        // The start position is captured lazily, since a subclass sets its
        // position only after this class's constructor has run
        if (x == 0 && y == 0)
        {
            captureStart();
        }

        // The previous alpha is saved so that the fade applies only to this sprite's canvas.
        double globalAlpha = screenCanvas.getGlobalAlpha();

        if (fadeTransform != null)
        {
            screenCanvas.setGlobalAlpha(fadeTransform.getCurrentValue());
        }

        if (!MapScreen.isWorkerMode())
        {
            // The canvas is drawn at the offsets passed in and not at getX and getY; worker mode
            // skips the copy but still updates the alpha.
            screenCanvas.drawCanvas(canvas(), offsetX, offsetY);
        }

        if (fadeTransform != null)
        {
            screenCanvas.setGlobalAlpha(globalAlpha);
        }
    }
}
