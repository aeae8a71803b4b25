/*
 * Declares what the client asks of anything it renders: a loading flag, a depth, a position and
 * size, an identity appended to a StringBuilder, and a draw call that receives a canvas,
 * coordinates, a clip rectangle and two more ints. Nested sub-interfaces layer on click
 * hit-testing with bounds, dragging by position or delta, press and release, offset setting with a
 * clip, and per-tick animation with a removal flag and a type tag.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;

public interface Drawable {

    public interface Hittable extends Drawable {
        Rectangle getBounds();

        boolean onClick(int clientX, int clientY);
    }

    public interface Sizable extends Drawable {

        void setOffsetX(int value);

        void setOffsetY(int value);

        Rectangle getClip();

    }

    public interface Draggable extends Hittable {

        void setPosition(int x, int y);

        void shift(int dx, int dy);

    }

    /**
     * Hittables that also hear the pointer going down and coming up on them, at coordinates
     * relative to the drawable.
     */
    public interface Pressable extends Hittable {

        void onPress(int x, int y);

        void onRelease(int x, int y);

    }

    public interface DrawableAnimatedAndRemovable extends Drawable {

        enum DrawableAnimatedType {

            /**
             * Values getType returns so callers can tell animated drawables apart; Loot reports
             * LOOT.
             */
            EFFECT, LOOT, FONTDRAWABLE, MOVEMARKER, STREAK, SPEECHBUBBLE, FLOATING, CARTRIDGE
        }

        void update();

        DrawableAnimatedType getType();

        boolean isRemoved();

        void tick();

    }

    boolean isLoading();

    /**
     * Loot returns its Y minus its elevation, while Powerline delegates to
     * DrawableUtil.getDrawableY.
     */
    int getDepth();

    int getHeight();

    int getWidth();

    int getX();

    int getY();

    /**
     * Loot appends a random number while it is blinking, so its identity changes on every call in
     * that state.
     */
    void appendIdentity(StringBuilder stringBuilder);

    void draw(ICanvas canvas, int x, int y, Rectangle clip, int windowWidth, int windowHeight);
}
