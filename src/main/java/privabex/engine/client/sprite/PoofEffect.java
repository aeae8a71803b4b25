/*
 * Plays a smoke-puff effect around a screen point. The sprite first pulses in scale, then waits,
 * then fades its alpha to zero, and then marks itself finished after a scheduled delay. The
 * position is stored as an offset from the viewport, and getX and getY add the current viewport
 * back, so the puff keeps its screen spot while the view scrolls. setPosition resets alpha, the
 * finished flag and the animator, so it can restart a used effect. update advances the frame and
 * then drives PoofAnimator.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.util.w.ScheduledTask;

public class PoofEffect implements Drawable {

    private SpriteInstance sprite;
    /**
     * Opacity in percent, where 100 is opaque. draw only changes the canvas alpha when this is
     * below 100.
     */
    public int alpha;
    private PoofAnimator animator;
    private double offsetX;
    private double offsetY;
    private boolean finished;

    public PoofEffect(int centerx, int centery) {
        this.sprite = new SpriteInstance(SpriteFactory.getSmokePuff64());
        setPosition(centerx, centery);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        // Each call appends a fresh random number, so two identity strings of this effect do not
        // match.
        sb.append(Math.random());
    }

    @Override
    public void draw(ICanvas canvas, int x, int y, Rectangle clip, int width, int height) {
        if (alpha < 100) {
            canvas.setGlobalAlpha(alpha / 100.0);
        }
        sprite.draw(canvas, x, y, clip);
        if (alpha < 100) {
            // Restores full alpha so that whatever is drawn afterwards on the canvas is not faded
            // too.
            canvas.setGlobalAlpha(1);
        }
    }

    @Override
    public int getHeight() {
        return sprite.getSprite().getFrameHeight() * 2;
    }

    @Override
    public int getWidth() {
        return sprite.getSprite().getFrameWidth() * 2;
    }

    @Override
    public int getX() {
        return (int) Math.round(offsetX) + PrivabexEngineCoreLoader.getInstance().getViewportX();
    }

    @Override
    public int getY() {
        return (int) Math.round(offsetY) + PrivabexEngineCoreLoader.getInstance().getViewportY();
    }

    public void update() {
        sprite.advance();
        animator.animate(this);
    }

    // Position is kept relative to the viewport so the effect stays in place on screen
    public void setPosition(int x, int y) {
        // Example: with a centre at 300, a 64-wide frame and a viewport X of 50, offsetX is 218,
        // and getX returns 218 plus whatever the viewport X is at that moment.
        offsetX = x - sprite.getSprite().getFrameWidth() / 2 - PrivabexEngineCoreLoader.getInstance().getViewportX();
        offsetY = y - sprite.getSprite().getFrameHeight() / 2 - PrivabexEngineCoreLoader.getInstance().getViewportY();
        alpha = 100;
        // The animator must be created after the offsets are set, because it copies them as its
        // base position.
        animator = new PoofAnimator(this);
        finished = false;
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    private static class PoofAnimator {

        private double time = 0;
        private double baseX;
        private double baseY;
        private boolean pulsed;
        private boolean faded;

        public PoofAnimator(PoofEffect effect) {
            this.baseX = effect.offsetX;
            this.baseY = effect.offsetY;
        }

        public void animate(final PoofEffect e) {

            if (!pulsed) {
                // The new scale is 1.5×sin(time×16.36°) plus a quarter of the previous step's
                // scale. Each step therefore builds on the last, for the nine calls from time 0 to
                // 4.
                double scale = (Math.sin(Math.toRadians(time * 16.363636f)) * 15) / 10 + e.sprite.getScale() * 0.25;
                e.sprite.setScale((float) scale);

                // keep the sprite centred while it scales
                e.offsetX = baseX - (e.sprite.getSprite().getFrameWidth() * e.sprite.getScale() - e.sprite.getSprite().getFrameWidth()) / 2;
                e.offsetY = baseY - (e.sprite.getSprite().getFrameHeight() * e.sprite.getScale() - e.sprite.getSprite().getFrameHeight()) / 2;

                if (time >= 4) {
                    pulsed = true;
                    // After this call's +0.5, time is -6.5. Neither branch runs until time climbs
                    // back to 0, so thirteen calls pass with no change as a pause.
                    time = -7;
                }
            }
            else if (time >= 0 && !faded) {
                // Alpha falls 25 per unit of time: 100 at time 0, 75 at time 1, and 0 at time 4.
                e.alpha = (int) Math.round(100 - time * 25);
                // Without this clamp, times past 4 would give a negative alpha.
                e.alpha = Math.max(e.alpha, 0);
                if (time > 10) {
                    faded = true;
                }
            }

            time += 0.5;

            // Once time passes 22 after both phases, each call schedules a task that sets finished
            // after the 1500 delay given to scheduleIn.
            if (time > 22 && pulsed && faded) {
                new ScheduledTask() {

                    @Override
                    public void onTick() {
                        e.finished = true;
                    }
                }.scheduleIn(1500);
            }
        }
    }
}
