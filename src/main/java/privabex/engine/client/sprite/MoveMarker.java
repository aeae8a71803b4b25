/*
 * Shows a short bouncing marker at a chosen move point, using the invalid-target sprite when
 * highlighted and the valid-target sprite otherwise. The constructor centres the frame on the
 * given point and then creates a BounceAnimator, which records that centred position and the
 * starting scale as its base. Each tick advances the sprite frame and then lets the animator
 * rescale and recentre the sprite. On the twenty-first tick the animator sets finished, which
 * isRemoved then reports.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.resource.SpriteFactory;

public class MoveMarker implements Drawable.DrawableAnimatedAndRemovable {

    private SpriteInstance sprite;
    private BounceAnimator animator;
    private double posX;
    private double posY;
    private boolean finished;
    private boolean highlighted;
    private int depthOffset;

    public MoveMarker(int posX, int posY, int depthOffset, boolean highlighted) {
        this.depthOffset = depthOffset;
        this.highlighted = highlighted;
        this.sprite = new SpriteInstance((highlighted) ? SpriteFactory.createMoveTargetInvalid() : SpriteFactory.createMoveTargetValid());
        // Stores the top-left corner, which is the point minus half a frame. Integer division
        // drops an odd pixel: with a point at 100 and a frame width of 33, posX is 84.
        this.posX = posX - sprite.getSprite().getFrameWidth() / 2;
        this.posY = posY - sprite.getSprite().getFrameHeight() / 2;
        this.animator = new BounceAnimator(this);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        // Depth is the rounded top edge minus depthOffset, so a larger offset gives a smaller
        // depth value.
        return getY() - depthOffset;
    }

    @Override
    public void update() {

    }

    @Override
    public DrawableAnimatedType getType() {
        return DrawableAnimatedType.MOVEMARKER;
    }

    @Override
    public int getHeight() {
        // Reports twice the frame size, whatever the current scale.
        return sprite.getSprite().getFrameHeight() * 2;
    }

    @Override
    public int getWidth() {
        return sprite.getSprite().getFrameWidth() * 2;
    }

    @Override
    public int getX() {
        return (int) Math.round(posX);
    }

    @Override
    public int getY() {
        return (int) Math.round(posY);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    public boolean isRemoved() {
        return finished;
    }

    @Override
    public void tick() {
        sprite.advance();
        animator.animate(this);
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        sb.append(sprite.getFrame());
        sb.append(new String(new char[] { (char) Math.abs(95) }));
        sb.append(sprite.getScale());
    }

    @Override
    public void draw(ICanvas canvas, int x, int y, Rectangle clip, int width, int height) {
        sprite.draw(canvas, x, y, clip);
    }

    private static class BounceAnimator {

        private double time = 0;
        private double baseX;
        private double baseY;
        private double baseScale;

        /**
         * The position and scale are captured once, and every frame is computed from these bases,
         * so scale changes never compound.
         */
        public BounceAnimator(MoveMarker m) {
            this.baseX = m.posX;
            this.baseY = m.posY;
            this.baseScale = m.sprite.getScale();
        }

        public void animate(final MoveMarker m) {

            // The `*10)/10` cancels, leaving base*(1 + 0.25*sin(time*36°)). At time 2.5 this is
            // 1.25×base, at 5 it is base, at 7.5 it is 0.75×base, and at 10 it is base again, so
            // the marker completes one full swing over its lifetime.
            double scale = baseScale * (1 + (Math.sin(Math.toRadians(time * 36)) * 10) / 10 * 0.25);
            m.sprite.setScale((float) scale);

            // keep the sprite centred while it scales
            m.posX = baseX - (m.sprite.getSprite().getFrameWidth() * m.sprite.getScale() - m.sprite.getSprite().getFrameWidth()) / 2;
            m.posY = baseY - (m.sprite.getSprite().getFrameHeight() * m.sprite.getScale() - m.sprite.getSprite().getFrameHeight()) / 2;

            // Each call adds 0.5, so time passes 10 on the twenty-first call, and the marker ends
            // after that many ticks.
            time += 0.5;

            if (time > 10)
                m.finished = true;
        }
    }
}
