/*
 * Draws an item sprite centred on a map point, nudges it vertically on each tick, and schedules
 * its own expiry. The constructor starts a ScheduledTask with a delay of 30000 in scheduleIn's
 * units. When that task fires, it schedules twenty blink toggles and then a final task that sets
 * removed. While blinking is true, draw skips the sprite and appendIdentity writes a random
 * number. A click runs the callback if one is set.
 */
package privabex.engine.client.sprite;

import java.io.Serializable;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * An item lying on the map that a player can pick up.
 */
public abstract class Loot implements Drawable.DrawableAnimatedAndRemovable, Drawable.Hittable {

    private Rectangle bounds;
    private Callback clickAction;
    private int elevation;
    private transient boolean removed;
    private transient boolean blinking;

    private transient ScheduledTask blinkTimer;

    public abstract void onPickUp(HumanPlayer humanPlayer);

    private LootBobbing bobbing = new LootBobbing();

    private transient boolean pickable;
    private RectangleMutable scratchBounds = new RectangleMutable();

    private SpriteInstance spriteInstance;

    private double x;
    private double y;

    @Deprecated
    Loot() {
        String id = Math.random() + "";
    }

    Loot(final SpriteInstance spriteInstance, final int x, final int y,
        final int elevation, final boolean pickable) {
        // Runs the no-argument constructor first, which also gives the bobbing field its initial
        // value.
        this();
        this.spriteInstance = spriteInstance;
        // Centres the frame on the given point and then raises it by 30. For example, a 32 by 32
        // frame at (100, 200) is stored at (84, 154).
        this.x = x - spriteInstance.getSprite().getFrameWidth() / 2;
        this.y = y - spriteInstance.getSprite().getFrameHeight() / 2 - 30;
        this.elevation = elevation;
        this.pickable = pickable;
        // The expiry schedule starts with every loot built through this constructor. stopBlinking
        // only cancels the outer task, so calling it after that task has fired leaves the toggles
        // and removal already queued.
        startBlinking();
    }

    private void startBlinking() {
        blinkTimer = new ScheduledTask() {
            @Override
            public void onTick() {
                // Toggles at i*100 for i from 1 to 20, the last at 2000. Twenty is an even count,
                // so blinking is back to false before removed is set at 2100.
                for (int i = 1; i <= 20; i++) {
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            blinking = !blinking;
                        }
                    }.scheduleIn(i * 100);
                }
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        removed = true;
                    }
                }.scheduleIn(2100);
            }
        };
        blinkTimer.scheduleIn(30000);
    }

    @Override
    public boolean isLoading() {
        return spriteInstance.getSprite().isLoading();
    }

    @Override
    public int getDepth() {
        // Subtracts elevation from the rounded Y. For example, y 154 with elevation 10 gives depth
        // 144.
        return getY() - elevation;
    }

    @Override
    public void update() {
    }

    @Override
    public Rectangle getBounds() {
        // Built lazily once, at origin (0, 0) with the frame size. Later changes to the frame size
        // are not reflected.
        if (bounds == null) {
            bounds = new Rectangle(0, 0, getWidth(), getHeight());
        }
        return bounds;
    }

    @Override
    public DrawableAnimatedType getType() {
        return DrawableAnimatedType.LOOT;
    }

    @Override
    public int getHeight() {
        return getSprite().getFrameHeight();
    }

    @Override
    public int getWidth() {
        return getSprite().getFrameWidth();
    }

    @Override
    public int getX() {
        // Rounds the stored double, which the bobbing step changes by fractions on each tick.
        return (int) Math.round(x);
    }

    @Override
    public int getY() {
        return (int) Math.round(y);
    }

    public void stopBlinking() {
        blinkTimer.cancel();
    }

    public Rectangle getScreenBounds() {
        // Reuses one mutable rectangle, so the returned object is overwritten by the next call and
        // callers must copy it if they keep it.
        RectangleMutable scratch = scratchBounds;
        scratch.setBounds(getX(), getY(), getWidth(), getHeight());
        return scratch;
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public void tick() {
        spriteInstance.advance();
        bobbing.apply(this);
    }

    public Sprite getSprite() {
        return spriteInstance.getSprite();
    }

    public boolean isPickable() {
        return pickable;
    }

    public void markRemoved() {
        removed = true;
    }

    public void setClickAction(Callback clickAction) {
        this.clickAction = clickAction;
    }

    @Override
    public void appendIdentity(StringBuilder stringBuilder) {
        // While blinking, a random number makes the identity differ on every call; otherwise the
        // identity combines the instance's hash with its current frame.
        if (blinking) {
            stringBuilder.append(Math.random());
        } else {
            stringBuilder.append(spriteInstance.hashCode());
            stringBuilder.append('_');
            stringBuilder.append(spriteInstance.getFrame());
        }
    }

    @Override
    public void draw(final ICanvas canvas, int windowX, int windowY, Rectangle clipRectangle,
        int dx, int dy) {
        // Skipping the draw while blinking is true makes the toggles show as flashing.
        if (!blinking) {
            spriteInstance.draw(canvas, windowX, windowY, clipRectangle);
        }
    }

    @Override
    public boolean onClick(int clientX, int clientY) {
        // runs the click action, if one is set
        if (clickAction != null) {
            clickAction.perform();
            return true;
        }
        return false;
    }

    static class LootBobbing implements Serializable {
        private static final long serialVersionUID = 1L;

        private static final int RANGE = 5;

        private static final int STEPS = 22;
        private static final float SPEED = 0.42f;

        /**
         * A random start in [0, 22) keeps separate items from bobbing in step.
         */
        private double phase = Math.random() * STEPS;

        @Deprecated
        LootBobbing() {
        }

        public void apply(final Loot loot) {
            // Takes the sine of 360/22 * phase degrees, times 2.1, and adds it to y. Because y
            // accumulates these steps, its position swings rather than jumps. For example, phase
            // 5.5 gives 90 degrees, which adds 2.1.
            double distance = Math.sin(Math.toRadians(360f / STEPS * phase)) * 2.1f;
            loot.y += distance;

            // Phase grows by 0.42 per tick and resets to 0 once it passes 22, which takes about 53
            // ticks from 0.
            phase += SPEED;
            if (phase > STEPS)
                phase = 0;
        }
    }

}
