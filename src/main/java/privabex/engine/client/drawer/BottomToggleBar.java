/*
 * Draws a bottom-anchored toolbar and turns clicks on it into map-screen actions. The constructor
 * loads four bitmaps from the game engine's image manager and takes its size from the viewport
 * width and the background image's height. draw paints two icons, then the bar strip across the
 * full width, then the background image last so it covers the others. onClick splits the bar at x
 * = 117: the left side pauses the map screen, the right side flips MapScreen's enabled flag when
 * login info exists and otherwise opens messages. refreshVisibility uses the same login check to
 * force the enabled flag on.
 */
package privabex.engine.client.drawer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

public class BottomToggleBar implements Drawable.Hittable {

    /**
     * Scratch rectangles shared by every instance, so draw allocates none; their contents only
     * mean something during a single draw call.
     */
    private static RectangleMutable tmpBounds = new RectangleMutable();
    private static RectangleMutable tmpRect = new RectangleMutable();
    private PlatformBitmap backgroundImage;
    private PlatformBitmap barImage;
    private PlatformBitmap rightIcon;
    private PlatformBitmap leftIcon;
    /**
     * The viewport width read once in the constructor; it does not follow later viewport resizes.
     */
    private int width;
    private int height;
    /**
     * The hit rectangle is fixed at construction and is derived from the component height, not
     * recomputed in draw.
     */
    private Rectangle bounds;

    /**
     * Empty by default; a subclass or anonymous instance can override it to react to toggles.
     */
    public void onToggled(boolean value) {
    };

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    /**
     * All four images come from getReady, so the bitmaps must already be loaded; width and height
     * below depend on backgroundImage being non-null.
     */
    public BottomToggleBar() {
        this.backgroundImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0), 'x',
                (char) (int) Math.abs(47L), (char) (int) Math.abs(103.0), 'f', (char) Math.abs(120), '_', 'u', 'n',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107.0F),
                (char) Math.abs(101), 'd', (char) (int) Math.abs(47L), 'u', 'n', 'p', (char) (int) Math.abs(97L), 'c',
                (char) Math.abs(107), (char) (int) Math.abs(101L), 'd', '-', 'u', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(47L), (char) Math.abs(105), (char) (int) Math.abs(110L), 't', (char) Math.abs(101),
                (char) Math.abs(114), (char) (int) Math.abs(102.0F), 'a', (char) Math.abs(99), 'e',
                (char) (int) Math.abs(47.0), (char) (int) Math.abs(100L), 'a', (char) (int) Math.abs(115L),
                (char) (int) Math.abs(104L), (char) Math.abs(98), 'o', (char) (int) Math.abs(97L), (char) Math.abs(114),
                'd', '/', (char) Math.abs(100), 'a', (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(95.0F), 'm',
                'e', 'n', (char) Math.abs(117), (char) (int) Math.abs(98.0F), (char) Math.abs(117), 't', 't',
                (char) (int) Math.abs(111.0F), 'n', '.', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103L)}));
        this.barImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), 'x',
                (char) (int) Math.abs(47.0), 'g', 'f', (char) Math.abs(120), (char) Math.abs(95), 'u', 'n',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
                (char) (int) Math.abs(107.0F), (char) Math.abs(101), 'd', (char) Math.abs(47), (char) Math.abs(117),
                (char) (int) Math.abs(110.0F), 'p', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L),
                (char) Math.abs(107), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), '-',
                (char) (int) Math.abs(117.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(47.0),
                (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(114.0), 'f', (char) (int) Math.abs(97L), 'c', 'e', '/', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), 'h', (char) (int) Math.abs(98L),
                (char) Math.abs(111), (char) (int) Math.abs(97L), (char) (int) Math.abs(114L), (char) (int) Math.abs(100L),
                '/', (char) (int) Math.abs(100L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(104.0), (char) (int) Math.abs(95.0), (char) (int) Math.abs(109L), 'e',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(117.0), (char) Math.abs(108), 'i', (char) Math.abs(110),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112L), 'n',
                (char) (int) Math.abs(103.0)}));
        this.leftIcon = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/', (char) (int) Math.abs(103L), 'f', 'x', (char) (int) Math.abs(47.0F),
                (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(95L),
                (char) Math.abs(117), 'n', (char) Math.abs(112), (char) Math.abs(97), (char) (int) Math.abs(99.0), 'k',
                (char) Math.abs(101), 'd', '/', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L), 'p',
                (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107L), 'e', 'd', '-', (char) (int) Math.abs(117L),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(47.0), (char) (int) Math.abs(105.0), 'n',
                (char) (int) Math.abs(116.0), 'e', 'r', (char) Math.abs(102), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0), (char) Math.abs(47), (char) Math.abs(109),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), 's', 'a', (char) (int) Math.abs(103.0F),
                (char) Math.abs(101), (char) Math.abs(115), (char) Math.abs(47), (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L),
                (char) (int) Math.abs(97.0F), 'g', (char) Math.abs(101), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(95.0F), (char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(98.0F), '.',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0), (char) Math.abs(103)}));
        this.rightIcon = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0),
                (char) (int) Math.abs(47L), (char) (int) Math.abs(103L), (char) (int) Math.abs(102L),
                (char) (int) Math.abs(120.0F), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(117.0), 'n', 'p',
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(112.0), (char) Math.abs(97), (char) (int) Math.abs(99L),
                (char) Math.abs(107), (char) (int) Math.abs(101.0), 'd', '-', (char) Math.abs(117),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(105.0), 'n',
                (char) Math.abs(116), 'e', (char) (int) Math.abs(114.0F), (char) Math.abs(102), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(47.0F), 'm',
                (char) Math.abs(101), 's', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F), 'g',
                (char) Math.abs(101), (char) (int) Math.abs(115.0F), '/', (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(101.0), 's', (char) Math.abs(115), (char) (int) Math.abs(97L), (char) Math.abs(103),
                'e', 's', (char) (int) Math.abs(46.0), (char) Math.abs(112), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(103L)}));

        this.width = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
        // The component height is the background image's height, and every vertical offset in draw
        // is measured from it.
        this.height = backgroundImage.getHeight();
        // Built from height - 35, so a 100-pixel background gives 65; the values 245 and 35 are
        // fixed whatever the viewport width is.
        this.bounds = new Rectangle(0, height - 35, 245, 35);
    }

    /**
     * Reads the current enabled flag and writes its negation, so two calls restore the original
     * state.
     */
    private void toggleSetting() {
        boolean toggleValue = !MapScreen.getInstance().isEnabled();
        MapScreen.getInstance().setEnabled(toggleValue);
    }

    /**
     * This only ever switches the flag on: if login info exists and the screen is disabled it
     * toggles once, and in every other case it leaves the flag alone.
     */
    public void refreshVisibility() {
        if ((PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null)) {
            if (!MapScreen.getInstance().isEnabled()) {
                toggleSetting();
            }
        }
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getX() {
        return PrivabexEngineCoreLoader.getInstance().getViewportX();
    }

    @Override
    public int getY() {
        // Bottom-aligns the bar in the viewport; with viewport y 0, viewport height 600 and a
        // 100-pixel background, y is 500.
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + (PrivabexEngineCoreLoader.getInstance().getViewportHeight() - height);
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
    }

    @Override
    public void draw(ICanvas canvas, int offX, int offY, Rectangle clip, int width, int height) {
        PlatformBitmap expander = this.leftIcon;
        // Puts the left icon's bottom 1 pixel below the bar's top edge. With height 100, icon 20
        // and bar 30, y = 100 - 50 + 1 = 51, so the icon spans 51 to 70 and the bar starts at 70.
        CanvasDrawer.drawBitmap(expander, canvas, 94, this.height - (expander.getHeight() + barImage.getHeight()) + 1 + offY, clip);
        // Uses the left icon's height and adds 9 instead of 1, so the right icon sits 8 pixels
        // lower than the left one whatever its own height is.
        CanvasDrawer.drawBitmap(this.rightIcon, canvas, 138, this.height - (this.leftIcon.getHeight() + barImage.getHeight()) + 9 + offY, clip);
        int minx = offX;
        // The bar strip is bottom-aligned inside the component: its top is the component height
        // minus the bar image's height, shifted by offY.
        int miny = this.height - barImage.getHeight() + offY;
        int imgWidth = this.width;
        int imgHeight = barImage.getHeight();

        // Without a clip these full bar bounds are drawn as they stand; with a clip, the subtract
        // call below overwrites them.
        tmpBounds.setBounds(minx, miny, imgWidth, imgHeight);
        if (clip != null) {
            // only the part of the bar inside the clip is drawn
            tmpRect.setBounds(minx, miny, imgWidth, imgHeight);
            // A null result skips drawing the bar for this frame.
            if (RectangleUtil.rectangleSubtract(clip, tmpRect, tmpBounds) != null) {
                canvas.drawImage(this.barImage,
                        tmpBounds.getMinX2(), tmpBounds.getMinY2(),
                        tmpBounds.getWidth(), tmpBounds.getHeight());
            }
        } else {
            canvas.drawImage(this.barImage,
                    tmpBounds.getMinX2(), tmpBounds.getMinY2(),
                    tmpBounds.getWidth(), tmpBounds.getHeight());
        }

        // Drawn after the icons and the bar at x = 0 and the top of the component, so it paints
        // over them wherever they overlap.
        CanvasDrawer.drawBitmap(this.backgroundImage, canvas, 0,
                offY + (0), clip);
    }

    @Override
    public boolean onClick(int x, int y) {
        // The split point 117 lies between the left icon at x 94 and the right icon at x 138; a
        // click at x 140 takes the else branch.
        if (x < 117) {
            // Pausing is skipped while the game is suspended, so the click then has no effect.
            if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                MapScreen.getInstance().setPaused(true);
            }
        } else {
            // The same login-info check as refreshVisibility decides between toggling and showing
            // messages.
            boolean flbcookval = (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null);
            Log.debug(new String(new char[]{'M', (char) (int) Math.abs(101.0F), 's', (char) Math.abs(115),
                    (char) Math.abs(97), 'g', 'e', (char) Math.abs(32), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(98.0F), (char) Math.abs(32), (char) Math.abs(99),
                    (char) Math.abs(108), 'i', (char) (int) Math.abs(99L), (char) Math.abs(107),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), ',', (char) Math.abs(32),
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(98.0), (char) Math.abs(111),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(107L), (char) (int) Math.abs(32L), 'd',
                    (char) (int) Math.abs(105L), (char) Math.abs(115), 'c', (char) Math.abs(117), 's', 's',
                    (char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), 'a', (char) (int) Math.abs(98.0F), 'l',
                    'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F), (char) Math.abs(61), ' '}) + flbcookval);
            if (flbcookval) {
                toggleSetting();
            } else {
                MapScreen.getInstance().showMessages();
            }
        }
        // Every click is reported as handled, whichever branch ran and even when nothing changed.
        return true;
    }
}
