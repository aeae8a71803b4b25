/*
 * Draws a row of count copies of one bitmap side by side, with one slot shown with a second bitmap
 * instead. The swapped slot moves left to right by wall-clock time, holds each slot for
 * frameDuration milliseconds and wraps after the last. currentFrame feeds both draw and
 * appendIdentity, so the identity string changes when the highlighted slot moves. Both bitmaps are
 * fetched once, in the constructor, through the engine image manager's getReady.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;

public class AnimatedSpriteRow implements Drawable {

    /**
     * Number of slots; it sets the cycle length in currentFrame and the row width in getWidth.
     */
    private int count;

    private int spacing;

    private int x;

    private int y;

    /**
     * Milliseconds each slot stays highlighted; it is also the divisor in currentFrame, so it must
     * be positive.
     */
    private int frameDuration;

    /**
     * Bitmap drawn in every slot but the current one; its size alone sets the row's width, height
     * and slot positions.
     */
    private PlatformBitmap frameImage;

    /**
     * Bitmap drawn only in the slot returned by currentFrame.
     */
    private PlatformBitmap highlightImage;

    public AnimatedSpriteRow(int count, int spacing, int frameDuration) {
        this.count = count;
        this.spacing = spacing;
        this.frameDuration = frameDuration;

        this.frameImage = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102L), 'x', '/',
                (char) (int) Math.abs(100L), 'i', 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0F), 'g',
                (char) (int) Math.abs(47.0), 's', (char) (int) Math.abs(104L), 'o', 'p', (char) (int) Math.abs(47.0),
                (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(100.0), '-', (char) (int) Math.abs(119L),
                (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(45L), 'o', (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0), '-', '1',
                (char) Math.abs(54), (char) (int) Math.abs(46.0), 'p', (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0)}));
        this.highlightImage = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0F), (char) Math.abs(120),
                (char) (int) Math.abs(47.0), 'd', (char) Math.abs(105), 'a', (char) (int) Math.abs(108.0),
                (char) Math.abs(111), 'g', (char) Math.abs(47), 's', (char) (int) Math.abs(104L),
                (char) (int) Math.abs(111L), 'p', (char) (int) Math.abs(47L), (char) Math.abs(108),
                (char) (int) Math.abs(101.0), 'd', (char) Math.abs(45), 'y', 'e', 'l', (char) (int) Math.abs(108L),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(119.0F), '-', 'o', (char) (int) Math.abs(110L),
                (char) Math.abs(45), (char) (int) Math.abs(49.0F), (char) (int) Math.abs(54.0),
                (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0), (char) Math.abs(110),
                (char) (int) Math.abs(103.0)}));
    }

    /**
     * Maps the clock onto a slot 0..count-1: the time within one full cycle, divided by the slot
     * duration. For count 4 and frameDuration 250 the cycle is 1000 ms, so a clock ending in 630
     * gives 630 / 250 = 2. A zero count or duration makes the long remainder throw
     * ArithmeticException.
     */
    private int currentFrame() {
        long now = System.currentTimeMillis();
        long period = count * frameDuration;
        return (int) Math.floor((now % period) / frameDuration);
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
    public int getHeight() {
        return frameImage.getHeight();
    }

    @Override
    public int getWidth() {
        // Slots plus the gaps between them: three 16-pixel frames with spacing 4 give 48 + 8 = 56.
        return frameImage.getWidth() * count + spacing * (count - 1);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void appendIdentity(StringBuilder builder) {
        builder.append(currentFrame());
    }

    @Override
    public void draw(ICanvas canvas, int left, int top, Rectangle clip, int offsetX, int offsetY) {
        int current = currentFrame();
        // Slot i starts i frame widths plus i gaps right of left. The highlight bitmap is placed
        // using the base frame's width, and clip and offsets are not used.
        for (int i = 0; i < count; i++) {
            PlatformBitmap frame = i == current ? highlightImage : frameImage;
            canvas.drawImage(frame, left + spacing * i + frameImage.getWidth() * i, top);
        }

    }
}
