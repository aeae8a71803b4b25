/*
 * Draws a nameplate above a player: a name label with an optional icon to its left and, when
 * visible, a bar filled to barLevel out of the player's view range. In a multiplayer session, a
 * player that isDead but not isDyingOrDead gets a marker image instead of the bar. Size and
 * position come from the player's center and Y, the measured name width, the icon and whether the
 * bar shows. animateLevel either changes barLevel at once or queues a BarAnimation task on
 * MapScreen, which drains the level over frameDelay ticks while pulsing the bar size. The static
 * bar bitmaps are shared by all nameplates and fetched on the first drawBar.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

public class PlayerNameplate implements Drawable {

    /**
     * MapScreen task that runs one step per execute call until isDone reports true; it writes the
     * owner's barLevel, barWidth and barHeight directly.
     */
    private static class BarAnimation implements MapScreen.Task {

        private PlayerNameplate owner;
        private int ticks;
        private int steps;
        private boolean finished;
        private int targetLevel;

        public BarAnimation(PlayerNameplate owner, int steps, int targetLevel) {
            this.owner = owner;
            this.steps = steps;
            this.targetLevel = targetLevel;
        }

        @Override
        public void execute() {
            if (finished) {
                return;
            }
            ticks++;
            float frames = PlayerNameplate.frameDelay;
            // Lowers the level by steps / frameDelay each tick, clamped to 0..targetLevel, so
            // steps 6 drains 0.5 per tick and 6 over the 12 ticks.
            owner.barLevel = Math.min(targetLevel, Math.max(0F, owner.barLevel - (float)steps / frames));
            float baseWidth = owner.barWidthBase * owner.scaleFactor;
            float baseHeight = owner.barHeightBase * owner.scaleFactor;
            // grow the bar during the first half of the animation, shrink it back during the second
            if ((float)ticks < frames / 2.0F) {
                // The growth step is 0.8 of the base size over 12 ticks. At full scale the width
                // goes 83, 89, 95, 101, 107, 113 over ticks 1 to 5, because of the rounding on
                // each tick. On ticks 6 to 12 it shrinks back by the same step to 83.
                owner.barWidth = Math.round(Math.min(baseWidth * 1.8F, (float)owner.barWidth + (baseWidth * 1.8F - baseWidth) / frames));
                owner.barHeight = Math.round(Math.min(baseHeight * 1.8F, (float)owner.barHeight + (baseHeight * 1.8F - baseHeight) / frames));
            } else {
                owner.barWidth = Math.round(Math.max(baseWidth, (float)owner.barWidth - (baseWidth * 1.8F - baseWidth) / frames));
                owner.barHeight = Math.round(Math.max(baseHeight, (float)owner.barHeight - (baseHeight * 1.8F - baseHeight) / frames));
            }
            // Checked after the resize, so the twelfth tick still resizes and then marks the task
            // done; later execute calls return at once.
            if ((float)ticks >= frames) {
                finished = true;
            }
        }

        @Override
        public boolean isDone() {
            return finished;
        }
    }

    /**
     * Font string passed to canvas.setFont for every label.
     */
    public static final String labelFont = new String(new char[]{(char) (int) Math.abs(49.0), (char) (int) Math.abs(48.0), 'p',
            't', ' ', (char) (int) Math.abs(86L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
            (char) Math.abs(100), 'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(97.0F)});
    /**
     * Fill style for labels of players the local player cannot interact with.
     */
    public static final String labelStyle = new String(new char[]{'#', (char) (int) Math.abs(102.0), (char) Math.abs(102),
            (char) (int) Math.abs(102.0), (char) (int) Math.abs(102L), (char) (int) Math.abs(102L), 'f'});
    /**
     * Fill style for labels of players the local player can interact with.
     */
    public static final String highlightStyle = new String(new char[]{(char) (int) Math.abs(35.0), 'f',
            (char) (int) Math.abs(102.0F), '6', '7', '6', (char) (int) Math.abs(55L)});
    private boolean visible;
    private AbstractPlayer player;
    private String name;
    /**
     * Measured pixel width of name as reported by CanvasDrawer.measureText, or 0 with no name.
     */
    private double progressValue;
    private Drawable icon;
    private BarAnimation activeAnimation;
    /**
     * Null until the first draw, which caches the interaction check for all later draws.
     */
    private Boolean highlighted;
    private static PlatformBitmap fillImage;
    private static PlatformBitmap trackImage;
    private static PlatformBitmap trackImageAlt;
    private static PlatformBitmap markerImage;
    private double scale;
    /**
     * 1.0 for human players and remote players with a profile, 0.54 otherwise; it scales the bar's
     * base size.
     */
    private float scaleFactor;
    private int barWidth;
    private int barHeight;
    /**
     * Current fill of the bar, compared against the player's view range when drawn.
     */
    private float barLevel;
    private int iconHeight;
    private int iconWidth;
    private static final float barWidthBase = 83F;
    private static final float barHeightBase = 15F;
    private static final float frameDelay = 12F;
    private static final int labelOffset = 2;
    private int barRowHeight = 32;
    /**
     * Scratch rectangle handed to drawBar as its fill clip; it is overwritten on each draw.
     */
    RectangleMutable clipBounds = new RectangleMutable();

    public PlayerNameplate(AbstractPlayer player) {
        this(player, null);
    }

    public PlayerNameplate(AbstractPlayer player, String name) {
        this.player = player;
        setName(name);
        // The bar starts at the player's character height, floored at 0.
        barLevel = Math.max(0, player.getCharacterHeight());
        scale = 1.0D;
        scaleFactor = !(player instanceof HumanPlayer) && (!(player instanceof MultiplayerRemotePlayer) || ((MultiplayerRemotePlayer) player).getProfile() == null) ? 0.54F : 1.0F;
        // At 0.54 the bar is 44 by 8 pixels, since 83 * 0.54 = 44.82 and 15 * 0.54 = 8.1 are
        // truncated.
        barWidth = (int) (barWidthBase * scaleFactor);
        barHeight = (int) (barHeightBase * scaleFactor);
    }

    /**
     * Strokes the text with a 4-pixel outline before filling it, so the fill covers the inner half
     * of the outline.
     */
    public static void drawLabel(ICanvas canvas, String text, int x, int y, String fillStyle) {
        canvas.setFont(labelFont);
        canvas.setStrokeStyle(new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(48.0), (char) Math.abs(48),
                (char) (int) Math.abs(48L), (char) Math.abs(48), (char) (int) Math.abs(48.0),
                (char) (int) Math.abs(48.0F)}));
        canvas.setLineWidth(4D);
        canvas.strokeText(text, x, y);
        canvas.setFillStyle(fillStyle);
        canvas.fillText(text, x, y);
    }

    public static void drawBar(ICanvas canvas, int x, int y, Rectangle clip, RectangleMutable fillClip, float barScale, float level, int maxLevel, boolean highlight) {
        // The fill image serves as the load marker: when it is null, all four shared bitmaps are
        // fetched together.
        if (fillImage == null) {
            fillImage = MapScreen.getGameEngine().getImageManager()
                    .getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103), 'f',
                    (char) (int) Math.abs(120.0), (char) (int) Math.abs(47L), (char) Math.abs(103),
                    (char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) (int) Math.abs(95L),
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L), (char) Math.abs(112),
                    (char) Math.abs(97), (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101.0F), 'd',
                    (char) (int) Math.abs(47L), 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(112L), 'a',
                    (char) (int) Math.abs(99L), (char) Math.abs(107), 'e', (char) Math.abs(100),
                    (char) (int) Math.abs(45.0F), (char) Math.abs(117), 'i', (char) (int) Math.abs(47L),
                    (char) (int) Math.abs(111.0), (char) Math.abs(118), 'e', 'r', (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(101.0F), 'a', (char) Math.abs(100), (char) (int) Math.abs(45L),
                    (char) (int) Math.abs(104L), 'e', (char) Math.abs(97), (char) (int) Math.abs(108.0),
                    (char) (int) Math.abs(116.0), (char) Math.abs(104), '-', 'b', (char) (int) Math.abs(97.0), 'r',
                    (char) Math.abs(46), (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(103.0F)}));
            trackImage = MapScreen.getGameEngine().getImageManager()
                    .getReady(new String(new char[]{'/', (char) Math.abs(103), (char) (int) Math.abs(102L),
                    (char) (int) Math.abs(120.0), '/', 'g', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0),
                    '_', (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L),
                    (char) Math.abs(97), 'c', (char) (int) Math.abs(107.0), 'e', (char) Math.abs(100), '/',
                    (char) (int) Math.abs(117L), 'n', 'p', 'a', (char) Math.abs(99), 'k', (char) Math.abs(101),
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(45.0), (char) Math.abs(117),
                    (char) Math.abs(105), (char) (int) Math.abs(47.0F), 'o', (char) Math.abs(118),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) Math.abs(104),
                    (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100L), '-', (char) (int) Math.abs(104.0),
                    'e', (char) (int) Math.abs(97L), (char) Math.abs(108), (char) (int) Math.abs(116.0),
                    (char) Math.abs(104), (char) (int) Math.abs(45.0), (char) (int) Math.abs(111L), 'u',
                    (char) (int) Math.abs(116.0F), 'l', 'i', 'n', (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(49.0), (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0), 'n',
                    (char) (int) Math.abs(103L)}));
            trackImageAlt = MapScreen.getGameEngine().getImageManager()
                    .getReady(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) Math.abs(102), 'x',
                    (char) (int) Math.abs(47.0), (char) Math.abs(103), (char) (int) Math.abs(102L),
                    (char) Math.abs(120), (char) Math.abs(95), (char) Math.abs(117), (char) (int) Math.abs(110.0F), 'p',
                    'a', 'c', (char) (int) Math.abs(107L), (char) Math.abs(101), (char) (int) Math.abs(100.0), '/', 'u',
                    'n', (char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(99.0F), 'k',
                    (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(45L), 'u', 'i', (char) Math.abs(47), 'o',
                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100.0),
                    (char) Math.abs(45), (char) (int) Math.abs(104.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), (char) Math.abs(116), 'h',
                    (char) (int) Math.abs(45L), (char) (int) Math.abs(111L), 'u', (char) Math.abs(116), 'l',
                    (char) (int) Math.abs(105.0), (char) Math.abs(110), 'e', '2', '.', (char) (int) Math.abs(112L), 'n',
                    (char) (int) Math.abs(103L)}));
            markerImage = MapScreen.getGameEngine().getImageManager()
                    .getReady(new String(new char[]{'/', 'g', (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F),
                    (char) Math.abs(47), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0), 'x', '_',
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0), (char) Math.abs(112),
                    (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107.0F), 'e', 'd',
                    (char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112.0), 'a',
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F), 'd', '-',
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(105L), (char) Math.abs(47), 'o',
                    (char) Math.abs(118), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0F), (char) Math.abs(97),
                    (char) (int) Math.abs(100L), (char) Math.abs(45), (char) (int) Math.abs(115L), 'k', 'u',
                    (char) (int) Math.abs(108L), 'l', (char) (int) Math.abs(46.0F), 'p', (char) Math.abs(110),
                    (char) (int) Math.abs(103.0)}));
        }
        PlatformBitmap track = highlight ? trackImageAlt : trackImage;
        float percent = 100F * barScale;
        CanvasDrawer.drawBitmapScaledWithOpacity(track, canvas, x, y, clip, percent, 1.0D);
        // The level is divided by maxLevel in float, so a maxLevel of 0 gives infinity or NaN
        // instead of throwing.
        float ratio = level / (float) maxLevel;
        // At scale 1, level 30 of 60 gives round(83 * 0.5) = 42 filled pixels.
        int filledWidth = Math.round(barWidthBase * barScale * ratio);
        // The fill clip starts as the caller's clip or the whole canvas, then its width is cut so
        // its right edge lands at x + filledWidth.
        if (clip != null) {
            fillClip.copyBounds(clip);
        } else {
            fillClip.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        // limit the fill image to the filled part of the bar
        fillClip.setWidth((x + filledWidth) - (clip == null ? 0 : clip.getMinX2()));
        // An empty level or a clip starting right of the filled part leaves no positive width, so
        // only the track is drawn.
        if (fillClip.getWidth() > 0) {
            CanvasDrawer.drawBitmapScaledWithOpacity(fillImage, canvas, x, y, fillClip, percent, 1.0D);
        }
    }

    private int nameWidth() {
        // A name measured at 60 with a 21-pixel icon gives 60 + 21 + 5 gap + 4 padding = 90.
        int width = (int) (progressValue + (double) iconWidth + (double) (iconWidth <= 0 || name == null ? 0 : 5));
        if (name != null) {
            width += 4;
        }
        return width;
    }

    private int indicatorWidth() {
        // Zero while the bar is hidden, so a hidden bar never widens the nameplate.
        return !visible ? 0 : barWidth + iconWidth + (iconWidth <= 0 ? 0 : 5);
    }

    public boolean isVisible() {
        return visible;
    }

    public void refreshMaxLevel() {
        barLevel = Math.max(0, player.getCharacterHeight());
    }

    public void setName(String name) {
        this.name = name;
        if (name != null) {
            // The measured width arrives through the callback and is stored in progressValue,
            // which nameWidth and draw read.
            CanvasDrawer.measureText(name, labelFont, new CallbackParam<Integer>() {

                @Override
                public void perform(Integer integer) {
                    progressValue = integer.intValue();
                }
            });
        } else {
            progressValue = 0D;
        }
    }

    public void setImage(PlatformBitmap bitmap) {
        if (bitmap == null) {
            icon = null;
            iconWidth = 0;
            iconHeight = 21;
        } else {
            icon = new ScalableSprite(bitmap);
            // Scales the bitmap to 21 pixels tall: a 42 by 28 bitmap gets factor 0.75, icon width
            // 31 after truncation and a scale of 75 percent.
            float factor = 21F / (float) bitmap.getHeight();
            iconWidth = (int) ((float) bitmap.getWidth() * factor);
            iconHeight = 21;
            ((ScalableSprite) icon).setScalePercent(100F * factor);
        }
    }

    @Override
    public boolean isLoading() {
        return icon != null ? icon.isLoading() : false;
    }

    public void setDrawable(Drawable drawable) {
        // Clearing an icon that was set passes this nameplate to the core loader's addDrawable
        // before the icon is dropped.
        if (drawable == null && icon != null) {
            PrivabexEngineCoreLoader.getInstance().addDrawable(this);
        }
        icon = drawable;
        iconWidth = drawable == null ? 0 : drawable.getWidth();
        iconHeight = drawable == null ? 21 : icon.getHeight();
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int getDepth() {
        return getY() - player.getElevation();
    }

    @Override
    public int getHeight() {
        // Visible bar height, the 32-pixel label row, 4 pixels of padding and any icon height
        // beyond 21; at full scale with a small icon, that is 15 + 32 + 4 = 51.
        return (visible ? barHeight : 0) + barRowHeight + 4 + (iconHeight > 21 ? iconHeight - 21 : 0);
    }

    @Override
    public int getWidth() {
        return Math.max(nameWidth(), indicatorWidth()) + 1;
    }

    @Override
    public int getX() {
        return player.getCenterX2() - getWidth() / 2;
    }

    @Override
    public int getY() {
        // A visible full-scale plate with a name sits at player Y - 15 - 16 - 32 + 18 = Y - 45.
        // Hiding the bar or dropping the name uses 53 instead, for Y - 10. The bar pulse changes
        // barHeight, so the plate moves up while the bar grows.
        return (player.getY() - 15 - (barHeight + 1) - barRowHeight + (!visible || name == null ? 53 : 18)) - (iconHeight > 21 ? iconHeight - 21 : 0);
    }

    public void animateLevel(int delta, int maxLevel) {
        // A positive delta starts a draining animation capped at maxLevel. Zero or a negative
        // delta raises the level at once: level 10 with delta -5 and max 12 becomes min(12, 15) =
        // 12.
        if (delta > 0) {
            // Only the newest animation is kept here, so isAnimating reflects only the last one
            // started.
            activeAnimation = new BarAnimation(this, delta, maxLevel);
            MapScreen.getInstance().addPendingAction(activeAnimation);
        } else {
            barLevel = Math.max(0F, Math.min(maxLevel, barLevel + (float) (delta * -1)));
        }
    }

    public void finishAnimation() {
        if (icon != null && (icon instanceof Animatable)) {
            ((Animatable) icon).run();
        }
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public void appendIdentity(StringBuilder builder) {
        // Joins the state that changes the drawn bar, with a one-character separator between
        // values and the icon's own identity, or a fixed suffix, at the end.
        builder.append(visible);
        builder.append(new String(new char[]{(char) (int) Math.abs(95L)}));
        builder.append(barLevel);
        builder.append(new String(new char[]{(char) Math.abs(95)}));
        builder.append(barWidth);
        builder.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
        builder.append(barHeight);
        builder.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
        builder.append(scale);
        if (icon != null) {
            builder.append(new String(new char[]{(char) (int) Math.abs(95L)}));
            icon.appendIdentity(builder);
        } else {
            builder.append(new String(new char[]{(char) (int) Math.abs(95.0), 'n', (char) (int) Math.abs(111.0F), 'i',
                    (char) (int) Math.abs(99.0F), (char) Math.abs(111), (char) Math.abs(110)}));
        }
    }

    @Override
    public void draw(ICanvas canvas, int x, int y, Rectangle clip, int offsetX, int offsetY) {
        if (highlighted == null) {
            highlighted = MapScreen.getInstance().getPlayer().canInteractWith(player);
        }
        // Everything up to the reset at the end is drawn under this uniform scale, so all
        // coordinates below are in scaled units.
        canvas.setTransform(scale, 0, 0, scale, 0, 0);
        if (scaleFactor >= 1.0F) {
            y += labelOffset;
        }
        int textWidth = nameWidth();
        int barsWidth = indicatorWidth();
        if (name != null || icon != null) {
            // Centers the icon and name block within the plate's full width.
            int left = x + (getWidth() / 2 - textWidth / 2);
            if (icon != null) {
                icon.draw(canvas, left, y, clip, 0, 0);
            }
            if (name != null) {
                drawLabel(canvas, name, (left + iconWidth + (iconWidth <= 0 ? 0 : 5)) - 0 + labelOffset, y + 4 + 8, highlighted.booleanValue() ? highlightStyle : labelStyle);
                // A name wider than the bar shifts x right by half the excess: a 120-pixel name
                // over an 83-pixel bar adds 18. Advancing y by the row height puts the bar under
                // the label.
                x += name == null || progressValue <= (double) barWidth ? 0 : (int) ((progressValue - (double) barWidth) / 2D);
                y += barRowHeight;
            }
        }
        if (visible) {
            if (MultiplayerManager.getInstance().getCurrentSession() != null && player.isDead() && !player.isDyingOrDead()) {
                if (markerImage == null) {
                    markerImage = MapScreen.getGameEngine().getImageManager()
                            .getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), 'f',
                            (char) Math.abs(120), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), 'f',
                            (char) (int) Math.abs(120.0), (char) (int) Math.abs(95.0), 'u', 'n', 'p',
                            (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) Math.abs(47),
                            (char) (int) Math.abs(117L), 'n', (char) Math.abs(112), 'a', 'c',
                            (char) (int) Math.abs(107.0F), (char) Math.abs(101), 'd', (char) (int) Math.abs(45.0),
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(47.0F),
                            'o', 'v', (char) (int) Math.abs(101.0), (char) Math.abs(114), (char) Math.abs(104),
                            (char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(45.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(107.0F),
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108L), (char) Math.abs(108), '.',
                            (char) (int) Math.abs(112L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L)}));
                }
                int markerX = x + (getWidth() / 2 - markerImage.getWidth() / 2);
                CanvasDrawer.drawBitmap(markerImage, canvas, markerX, y, clip);
            } else {
                // The current bar width over its 83-pixel base, e.g. 44 / 83 for small plates, or
                // up to 1.8 times the scale during a pulse; dividing barsWidth by it centers the
                // bar in unscaled units.
                float barScale = (float) barWidth / barWidthBase;
                drawBar(canvas, Math.round(x + (getWidth() / 2 - barsWidth / barScale / 2.0F)), y, clip, clipBounds, barScale, barLevel, player.getViewRange(), highlighted.booleanValue());
            }
        }
        // Restores the identity transform so later drawables on the same canvas are not scaled.
        canvas.setTransform(1, 0, 0, 1, 0, 0);
    }

    public AbstractPlayer getPlayer() {
        return player;
    }

    public boolean isAnimating() {
        return activeAnimation != null && !activeAnimation.isDone();
    }
}
