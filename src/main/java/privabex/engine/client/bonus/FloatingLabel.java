/*
 * Builds a label image for a target asset and floats it above a player using the rise-and-bob
 * motion of FloatingSprite. ensureLoaded drives everything: it looks up a canvas in a static cache
 * keyed by the target. On a miss it starts a chain of asynchronous image loads, each started from
 * the previous load's callback, then measures the text and composes the canvas. The finished
 * canvas is stored in the cache and the position is re-centred on its real width. While no canvas
 * exists, ensureLoaded returns false, so isLoading reports true and the base class's tick and draw
 * return early.
 */
package privabex.engine.client.bonus;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.AssetInfo;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Floating label drawn above a player; the rendered label canvas is cached per target.
 */
public class FloatingLabel extends FloatingSprite
{
    /**
     * Shared by every instance and keyed by the target, so labels for the same target reuse one
     * composed canvas; lookups depend on AssetInfo's equals and hashCode, and no shown code
     * removes an entry.
     */
    static Map<AssetInfo, ICanvas> canvasCache = new HashMap<AssetInfo, ICanvas>();

    /**
     * Null until ensureLoaded finds or builds a canvas; getWidth and getHeight fall back to 100 by
     * 35 while it is null.
     */
    ICanvas canvas;
    AssetInfo target;
    AbstractPlayer player;

    /**
     * Top-left drawing position returned by position(); set in the constructor and set again once
     * a real canvas width is known, so the label stays centred on the player.
     */
    int x2;
    int y2;

    /**
     * The player's elevation becomes the base class offset used for depth; a null player gives
     * offset 0 and position (0, 0).
     */
    public FloatingLabel(AbstractPlayer player, AssetInfo target)
    {
        super(player == null ? 0 : player.getElevation());
        this.target = target;
        this.player = player;
        // The canvas field is still null here, so centring uses the 100-pixel fallback width: a
        // player centre of 400 gives x2 = 400 - 100 / 2 = 350, and the label sits 15 pixels above
        // the player's Y.
        x2 = player == null ? 0 : (player.getCenterX2() - (this.canvas == null ? 100 : this.getWidth()) / 2);
        y2 = player == null ? 0 : (player.getY() - 15);
    }

    @Override
    public boolean isLoading()
    {
        // Only the inverse of ensureLoaded, so asking whether the label is loading can itself
        // start the image loads.
        return !ensureLoaded();
    }

    /**
     * Empty, so the base update, which clears the canvas, is not applied; the canvas is shared
     * through the cache, and clearing it would blank every label of the same target.
     */
    @Override
    public void update()
    {
    }

    @Override
    ICanvas canvas()
    {
        // May return null before loading finishes; callers in the base class check ensureLoaded
        // first.
        return this.canvas;
    }

    @Override
    Position position()
    {
        // A new Position on each call; the base class reads it once, on the first loaded tick or
        // draw, to fix the start point of the animation.
        return new Position(this.x2, this.y2);
    }

    @Override
    public int getHeight()
    {
        return this.canvas == null ? 35 : this.canvas.getHeight();
    }

    @Override
    public int getWidth()
    {
        // The same 100-pixel fallback the constructor and the final callback use for centring.
        return this.canvas == null ? 100 : this.canvas.getWidth();
    }

    @Override
    boolean ensureLoaded()
    {
        // Remembers whether a canvas was already held before this call, so the hit path below
        // re-centres only the first time a canvas appears.
        boolean hadCanvas = this.canvas != null;
        // The field is replaced from the cache on every call, so the cache, not the field, decides
        // whether loading is complete.
        this.canvas = canvasCache.get(this.target);
        // Every call that finds no cached canvas starts this load chain, and the method keeps
        // returning false until a chain's final callback has stored the canvas.
        if (this.canvas == null)
        {
            // Loads the target's image, then the left, center and right background parts,
            // then measures the title text before rendering the label canvas
            MapScreen.getGameEngine()
                    .getImageManager()
                    .loadImage(this.target.getPath(),
                            new ImageManager.ImageLoadCallback()
                            {
                                // Receives the target's own image, called label here, which
                                // becomes the icon drawn inside the frame; the next path is
                                // assembled from a character array.
                                @Override
                                public void onImageLoaded(final PlatformBitmap label)
                                {
                                    MapScreen.getGameEngine()
                                            .getImageManager()
                                            .loadImage(new String(
                                                    new char[]
                                                            { (char) Math.abs(47),
                                                                    (char) Math.abs(103), 102, (char) Math.abs(120), 47, (char) Math.abs(103), 102, (char) Math.abs(120), 95, (char) Math.abs(117),
                                                                    (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101),
                                                                    100, (char) Math.abs(47), (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97), 99, (char) Math.abs(107),
                                                                    (char) Math.abs(101), 100, (char) Math.abs(45), (char) Math.abs(117), (char) Math.abs(105), (char) Math.abs(47), (char) Math.abs(102),
                                                                    (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(115), (char) Math.abs(47),
                                                                    (char) Math.abs(102), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(95),
                                                                    (char) Math.abs(108), (char) Math.abs(97), (char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(101), (char) Math.abs(95),
                                                                    (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(102), (char) Math.abs(116), (char) Math.abs(46), (char) Math.abs(112),
                                                                    (char) Math.abs(110), (char) Math.abs(103) }),
                                                    new ImageManager.ImageLoadCallback()
                                                    {
                                                        // The left part's height becomes the height of the
                                                        // whole label canvas, and its width sets where the
                                                        // centre section begins.
                                                        @Override
                                                        public void onImageLoaded(final PlatformBitmap left)
                                                        {
                                                            MapScreen.getGameEngine()
                                                                    .getImageManager()
                                                                    .loadImage(new String(
                                                                            new char[]
                                                                                    { (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(47),
                                                                                            (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(95),
                                                                                            (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97),
                                                                                            (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100),
                                                                                            (char) Math.abs(47), (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(112),
                                                                                            (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101),
                                                                                            (char) Math.abs(100), (char) Math.abs(45), (char) Math.abs(117), (char) Math.abs(105), (char) Math.abs(47),
                                                                                            (char) Math.abs(102), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(97),
                                                                                            (char) Math.abs(116), (char) Math.abs(115), (char) Math.abs(47), (char) Math.abs(102),
                                                                                            (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(97), (char) Math.abs(116),
                                                                                            (char) Math.abs(95), (char) Math.abs(108), (char) Math.abs(97), (char) Math.abs(114), (char) Math.abs(103),
                                                                                            (char) Math.abs(101), (char) Math.abs(95), (char) Math.abs(99), (char) Math.abs(101),
                                                                                            (char) Math.abs(110), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(114),
                                                                                            (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }),
                                                                            new ImageManager.ImageLoadCallback()
                                                                            {
                                                                                // The centre part is later stretched horizontally to
                                                                                // span the icon plus the text, so its own width does
                                                                                // not affect the layout.
                                                                                @Override
                                                                                public void onImageLoaded(final PlatformBitmap center)
                                                                                {
                                                                                    MapScreen.getGameEngine()
                                                                                            .getImageManager()
                                                                                            .loadImage(new String(
                                                                                                    new char[]
                                                                                                            { (char) Math.abs(47),
                                                                                                                    (char) Math.abs(103), 102, (char) Math.abs(120), 47, (char) Math.abs(103),
                                                                                                                    (char) Math.abs(102), (char) Math.abs(120), 95, (char) Math.abs(117),
                                                                                                                    (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97),
                                                                                                                    (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101),
                                                                                                                    (char) Math.abs(100), (char) Math.abs(47), (char) Math.abs(117),
                                                                                                                    (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97),
                                                                                                                    (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101),
                                                                                                                    (char) Math.abs(100), (char) Math.abs(45), (char) Math.abs(117), (char) Math.abs(105),
                                                                                                                    (char) Math.abs(47), (char) Math.abs(102), (char) Math.abs(108), (char) Math.abs(111),
                                                                                                                    (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(115), (char) Math.abs(47),
                                                                                                                    (char) Math.abs(102), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(97),
                                                                                                                    (char) Math.abs(116), (char) Math.abs(95), (char) Math.abs(108), (char) Math.abs(97),
                                                                                                                    (char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(101), (char) Math.abs(95),
                                                                                                                    (char) Math.abs(114), (char) Math.abs(105), (char) Math.abs(103), (char) Math.abs(104),
                                                                                                                    (char) Math.abs(116), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110),
                                                                                                                    (char) Math.abs(103) }),
                                                                                            new ImageManager.ImageLoadCallback()
                                                                                            {
                                                                                                // Receives the last part and prepares the font and
                                                                                                // text; the other bitmaps stay reachable through the
                                                                                                // final parameters of the enclosing callbacks.
                                                                                                @Override
                                                                                                public void onImageLoaded(PlatformBitmap right)
                                                                                                {
                                                                                                    // One font string is passed both to measureText and
                                                                                                    // to setFont, so the measured width matches the
                                                                                                    // width of the text as drawn.
                                                                                                    final String font = new String(
                                                                                                            new char[]
                                                                                                                    { (char) Math.abs(50), (char) Math.abs(50), 112, (char) Math.abs(120), (char) Math.abs(32),
                                                                                                                            (char) Math.abs(87), (char) Math.abs(101), (char) Math.abs(98),
                                                                                                                            (char) Math.abs(119), (char) Math.abs(111), (char) Math.abs(114),
                                                                                                                            (char) Math.abs(107), (char) Math.abs(115), (char) Math.abs(73),
                                                                                                                            (char) Math.abs(109), (char) Math.abs(112), (char) Math.abs(97),
                                                                                                                            (char) Math.abs(99), (char) Math.abs(116) });
                                                                                                    // The displayed text is the target's title with one
                                                                                                    // extra character appended from a character array;
                                                                                                    // that character is included in the measurement.
                                                                                                    String labelText = FloatingLabel.this.target.getTitle() + new String(new char[]
                                                                                                            { (char) Math.abs(33) });
                                                                                                    // The width arrives through a callback, so the
                                                                                                    // canvas is composed in LabelRenderCallback.perform
                                                                                                    // and not here.
                                                                                                    CanvasDrawer.measureText(
                                                                                                            labelText,
                                                                                                            font,
                                                                                                            new LabelRenderCallback(
                                                                                                                    right,
                                                                                                                    font,
                                                                                                                    labelText));
                                                                                                }

                                                                                                // Carries the right bitmap, font and text into the
                                                                                                // measurement callback, while left, label and center
                                                                                                // are captured from the outer anonymous callbacks.
                                                                                                class LabelRenderCallback implements CallbackParam<Integer>
                                                                                                {
                                                                                                    final PlatformBitmap right;
                                                                                                    final String font;
                                                                                                    final String labelText;

                                                                                                    /**
                                                                                                     * Only stores its arguments; all work happens in
                                                                                                     * perform.
                                                                                                     */
                                                                                                    LabelRenderCallback(
                                                                                                            final PlatformBitmap right,
                                                                                                            final String font,
                                                                                                            final String labelText)
                                                                                                    {
                                                                                                        this.right = right;
                                                                                                        this.font = font;
                                                                                                        this.labelText = labelText;
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void perform(final Integer textWidth)
                                                                                                    {
                                                                                                        // Width is the sum of the left part, icon, text and
                                                                                                        // right part; for example 20 + 30 + 80 + 20 gives a
                                                                                                        // canvas 150 wide, as tall as the left part.
                                                                                                        FloatingLabel.this.canvas = CanvasDrawer.createCanvasWithFlags(
                                                                                                                left.getWidth() + label.getWidth() + textWidth + right.getWidth(),
                                                                                                                left.getHeight(),
                                                                                                                true,
                                                                                                                false);
                                                                                                        // Local alias for the canvas just stored in the
                                                                                                        // field, used for the drawing steps below.
                                                                                                        ICanvas labelCanvas = FloatingLabel.this.canvas;
                                                                                                        // The left part is placed at the origin, and the
                                                                                                        // other pieces are positioned relative to its width.
                                                                                                        labelCanvas.drawImage(left, 0, 0);
                                                                                                        // The whole centre image is scaled into a strip
                                                                                                        // starting at the left part's width and spanning
                                                                                                        // icon plus text; with the numbers above it runs
                                                                                                        // from x = 20 for 110 pixels.
                                                                                                        labelCanvas.drawImageRegion(
                                                                                                                center,
                                                                                                                0,
                                                                                                                0,
                                                                                                                center.getWidth(),
                                                                                                                center.getHeight(),
                                                                                                                left.getWidth(),
                                                                                                                0,
                                                                                                                label.getWidth() + textWidth,
                                                                                                                left.getHeight());
                                                                                                        // The right part starts where the stretched centre
                                                                                                        // ends, at 20 + 30 + 80 = 130 in the example, so it
                                                                                                        // fills the last 20 pixels exactly.
                                                                                                        labelCanvas.drawImage(right, left.getWidth() + label.getWidth() + textWidth, 0);
                                                                                                        // Shadow settings stay on the canvas until changed,
                                                                                                        // so the colour and blur set here apply to the icon
                                                                                                        // drawn next.
                                                                                                        labelCanvas.setShadowColor(new String(
                                                                                                                new char[]
                                                                                                                        { (char) Math.abs(35), (char) Math.abs(102), (char) Math.abs(102),
                                                                                                                                (char) Math.abs(102), (char) Math.abs(102), (char) Math.abs(102),
                                                                                                                                (char) Math.abs(102) }));
                                                                                                        labelCanvas.setShadowBlur(8);
                                                                                                        // The icon is shifted 10 pixels left so it overlaps
                                                                                                        // the left part, and centred vertically: a left part
                                                                                                        // 50 tall and an icon 30 tall give y = (50 - 30) / 2
                                                                                                        // = 10.
                                                                                                        labelCanvas.drawImage(label, left.getWidth() - 10, (left.getHeight() - label.getHeight()) / 2);
                                                                                                        // Must match the font measured earlier, or the
                                                                                                        // computed canvas width would not fit the text.
                                                                                                        labelCanvas.setFont(font);
                                                                                                        // Fill and shadow colours are switched after the
                                                                                                        // icon is drawn, so the text gets a different glow
                                                                                                        // from the icon.
                                                                                                        labelCanvas.setFillStyle(new String(
                                                                                                                new char[]
                                                                                                                        { (char) Math.abs(35), (char) Math.abs(102), (char) Math.abs(102),
                                                                                                                                (char) Math.abs(102), (char) Math.abs(102), (char) Math.abs(102),
                                                                                                                                (char) Math.abs(102) }));
                                                                                                        labelCanvas.setShadowColor(new String(
                                                                                                                new char[]
                                                                                                                        { (char) Math.abs(35), (char) Math.abs(48), (char) Math.abs(48),
                                                                                                                                (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48),
                                                                                                                                (char) Math.abs(48) }));
                                                                                                        labelCanvas.setShadowBlur(8);
                                                                                                        // Text starts 3 pixels past the icon area, at 20 +
                                                                                                        // 30 + 3 = 53 in the example, on a fixed baseline of
                                                                                                        // 38 whatever the canvas height.
                                                                                                        labelCanvas.fillText(
                                                                                                                labelText,
                                                                                                                left.getWidth() + label.getWidth() + 3,
                                                                                                                38);
                                                                                                        // Caching is the step that ends loading: later
                                                                                                        // ensureLoaded calls for any label of this target
                                                                                                        // take the cache-hit path.
                                                                                                        canvasCache.put(FloatingLabel.this.target, FloatingLabel.this.canvas);
                                                                                                        // Re-centres on the real width: a player centre of
                                                                                                        // 400 and a width of 150 give x2 = 400 - 75 = 325.
                                                                                                        FloatingLabel.this.x2 = FloatingLabel.this.player == null ? 0 : FloatingLabel.this.player.getCenterX2()
                                                                                                                - (FloatingLabel.this.canvas == null ? 100 : FloatingLabel.this.getWidth()) / 2;
                                                                                                        FloatingLabel.this.y2 = FloatingLabel.this.player == null ? 0 : FloatingLabel.this.player.getY() - 15;
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                }
                                                                            });
                                                        }
                                                    });
                                }
                            });
            // Reports not loaded on this call even if the callbacks have already run; the next
            // call then finds the canvas in the cache.
            return false;
        }
        // Reached when the cache supplied a canvas this instance did not hold before, for example
        // one built by another label of the same target, so the 100-pixel estimate from the
        // constructor is replaced by the real width.
        if (!hadCanvas)
        {
            x2 = player == null ? 0 : (player.getCenterX2() - this.getWidth() / 2);
            y2 = player == null ? 0 : (player.getY() - 15);
        }
        // True means a canvas is available, which lets the base class capture its start point and
        // animate.
        return true;
    }
}
