/*
 * Renders up to five highscore entries onto a 236-pixel-wide off-screen canvas and exposes that
 * canvas as a clickable drawable placed relative to the viewport. The constructor runs a chain of
 * callbacks. It measures the title width and draws the dialog frame, then waits for the respect
 * icon and the avatar silhouette before painting the rows, and only after that sets ready. Flags
 * and respect numbers arrive in later callbacks, and each one bumps drawnCount so the frame
 * signature changes. Each filled row registers a click listener that, on a hit, builds a
 * HighscoreProfile and shows it beside the row, hiding the profile this panel opened before.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.FontStyle;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Stats;

public class HighscorePanel implements Drawable.DrawableClickable {

    /**
     * Set true only after all five rows have been painted inside the nested image callbacks; swap
     * and the frame signature both read it.
     */
    boolean      ready;

    /**
     * Profile dialog most recently shown from this panel; it is hidden before the next one opens.
     */
    HighscoreProfile openProfile;

    /**
     * Counts finished drawing steps, one per filled row and one per arriving flag, so
     * getCurrentFrameSignature changes whenever the canvas content does.
     */
    int          drawnCount;

    /**
     * Offset from the viewport origin; getX and getY add it, and it is used to place the profile
     * dialog.
     */
    int          offsetX;

    int          offsetY;

    int          panelHeight;

    List<CallbackParam<Position>> clickListeners;

    ICanvas canvas;

    public HighscorePanel(final String name, final HighscoreList highscoreList, int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Integer division halves what is left after 8 pixels: a 600-pixel viewport gives (600 -
        // 8) / 2 = 296.
        this.panelHeight = (PrivabexEngineCoreLoader.getInstance().getViewportHeight() - 8) / 2;

        clickListeners = new ArrayList<>();
        canvas = ICanvasUtil.createCanvasWithOptions(236, panelHeight, false, true);
        // Rendering starts only once the title width in the 18px font is known, because that width
        // is passed to GenericDialog.render.
        ICanvasUtil.measureText(canvas, name, "18px PrivabexImpact", new CallbackParam<Integer>() {

            @Override
            public void perform(Integer firstWidth) {
                GenericDialog.render(canvas, name, true, true, false, firstWidth);

                PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/highscore_respecticon.png", new ImageManager.ImageCallback() {

                    @Override
                    public void perform(final PlatformBitmap respectIcon) {
                        PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/highscore_avatar_silhouette.png", new ImageManager.ImageCallback() {

                            @Override
                            public void perform(final PlatformBitmap silhouette) {
                                Logger2.log("Rendering highscore panel");

                                final ICanvas loopCanvas = canvas;
                                // The row area leaves out 70 pixels of frame. With panelHeight 296
                                // that leaves 226, split into five rows of 45 starting at y 40, so
                                // row 2 spans 130 to 175.
                                int contentHeight = panelHeight - 70;
                                int localHeight = contentHeight / 5;
                                for (int row = 0; row < 5; row++) {
                                    final int loop = row;
                                    // Row backgrounds are drawn at 30% opacity with no shadow; odd
                                    // rows get a dark brown gradient and even rows a light gold
                                    // one.
                                    loopCanvas.setGlobalAlpha(0.3);
                                    loopCanvas.setShadowColor("rgba(0, 0, 0, 0)");
                                    final int rowY = 40 + localHeight * row;
                                    ICanvas.CanvasGradientApi g = loopCanvas.createLinearGradient(0, rowY, 0, rowY + localHeight);
                                    if (row % 2 == 1) {
                                        g.addColorStop(0, "#563a00");
                                        g.addColorStop(1, "#1f0600");
                                    } else {
                                        g.addColorStop(0, "#b0974a");
                                        g.addColorStop(1, "#ffffa0");
                                    }
                                    loopCanvas.setFillPaint(g);
                                    loopCanvas.fillRect(2, rowY, canvas.getWidth() - 4, localHeight);

                                    // Rows beyond the list size stay empty: with three highscores,
                                    // rows 3 and 4 get only the background, with no listener and
                                    // no drawnCount increment.
                                    final HighscoreList.Highscore highscore = highscoreList.getHighscores().size() >= row + 1 ? highscoreList.getHighscores().get(row) : null;
                                    if (highscore != null) {
                                        clickListeners.add(new CallbackParam<Position>() {

                                            @Override
                                            public void perform(Position position) {
                                                // The bounds are exclusive and in panel-local
                                                // coordinates, and they match the 2-pixel inset of
                                                // the row background.
                                                if (position.getX() > 2 && position.getX() < canvas.getWidth() - 4 && position.getY() > rowY && position.getY() < rowY + localHeight) {
                                                    Stats.track(Stats.StatsResource.HIGHSCORE_PROFILEVIEW);
                                                    new HighscoreProfile(highscore, new CallbackParam<HighscoreProfile>() {

                                                        @Override
                                                        public void perform(HighscoreProfile profile) {
                                                            if (openProfile != null) {
                                                                openProfile.hideDialog();
                                                            }

                                                            int useFrameY;
                                                            int frameHeight = profile.getHeight();
                                                            // The profile is top-aligned with the row when it
                                                            // fits above the viewport bottom; otherwise its
                                                            // bottom sits 40 below the row's end. For example,
                                                            // offsetY 300, rowY 130, height 200 and viewport 600
                                                            // give 630, which does not fit, so y = 300 + 130 +
                                                            // 45 - 200 + 40 = 315.
                                                            if (offsetY + rowY + frameHeight < PrivabexEngineCoreLoader.getInstance().getViewportHeight()) {
                                                                useFrameY = offsetY + rowY;
                                                            } else {
                                                                useFrameY = offsetY + rowY + localHeight - frameHeight + 40;
                                                            }

                                                            // Places the profile to the left of the panel,
                                                            // overlapping its left edge by 20 pixels.
                                                            profile.setxInViewport(offsetX + 20 - profile.getWidth());
                                                            profile.setyInViewport(useFrameY);
                                                            DialogManager.getInstance().showDialog(profile);

                                                            openProfile = profile;
                                                        }
                                                    });
                                                }
                                            }

                                        });

                                        loopCanvas.setGlobalAlpha(1);
                                        // Centres the silhouette vertically in the row; the flag
                                        // below is positioned from this same value.
                                        final int respectY = rowY + (localHeight - silhouette.getHeight()) / 2;
                                        loopCanvas.drawImage(silhouette, 8, respectY);

                                        if (!StringUtil.isEmpty(highscore.getCountryCode())) {
                                            PrivabexEngineCore.getPlatform().getImageManager().loadUnmanagedImage(PrivabexEngineCore.getPlatform().getImageManager().getImagesPath() + "/menus/flags/" + highscore.getCountryCode().toLowerCase(Locale.ENGLISH) + ".png", new ImageManager.ImageCallback() {

                                                @Override
                                                public void perform(final PlatformBitmap flag) {
                                                    // The canvas may already be released when the flag
                                                    // arrives. Drawing is then skipped, but the count
                                                    // and the bitmap release still happen.
                                                    if (!loopCanvas.isReleased()) {
                                                        loopCanvas.setGlobalAlpha(1);
                                                        // flag overlaps the lower right corner of the avatar
                                                        loopCanvas.drawImage(flag, 8 + silhouette.getWidth() - flag.getWidth() * 0.85, respectY + silhouette.getHeight() - flag.getHeight() * 0.85);
                                                    }

                                                    drawnCount++;
                                                    // Once drawn onto the canvas the flag bitmap is no
                                                    // longer needed, so it is released after 5000 ms.
                                                    PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

                                                        @Override
                                                        public void run(Timer timer) {
                                                            PrivabexEngineCore.getImageManager().release(flag);
                                                        }
                                                    }).schedule(5000);
                                                }
                                            });
                                        }

                                        FontStyle profileNameStyle = FontStyle.LABEL;
                                        loopCanvas.setFillStyle("#fffad7");
                                        loopCanvas.setFont(profileNameStyle.getSize() + "px " + profileNameStyle.getFamily());
                                        loopCanvas.setTextBaseline(ICanvas.TextBaseline.BOTTOM);

                                        loopCanvas.setShadowColor("#000000");
                                        loopCanvas.setShadowOffsetX(1);
                                        loopCanvas.setShadowOffsetY(1);
                                        loopCanvas.setShadowBlur(2);
                                        String nameString = highscore.getName();
                                        // Names over 12 characters are passed to
                                        // StringUtil.truncate with a length of 13.
                                        if (nameString.length() > 12) {
                                            nameString = StringUtil.truncate(nameString, 13);
                                        }

                                        // With a BOTTOM baseline, the name's bottom sits a quarter
                                        // row above the row's end. For a 45-pixel row that is 45 -
                                        // 11 = 34 below rowY, at x 47 to the right of the avatar.
                                        final int lineHeight = localHeight / 4;
                                        loopCanvas.fillText(nameString, 47, localHeight - lineHeight + rowY);

                                        final String font = "16px " + profileNameStyle.getFamily();
                                        // The respect total is measured in the 16px font so it can
                                        // be right-aligned against the icon.
                                        ICanvasUtil.measureText(canvas, highscore.getRespectTotal() + "", font, new CallbackParam<Integer>() {

                                            @Override
                                            public void perform(final Integer width) {
                                                if (!loopCanvas.isReleased()) {
                                                    int localPaddingRight = 30;
                                                    loopCanvas.setShadowColor("rgba(0, 0, 0, 0)");
                                                    // The icon starts 29 pixels from the right edge.
                                                    // Since 40 + localHeight * loop equals rowY, the
                                                    // icon sits localHeight / 3.5 below the row's top.
                                                    loopCanvas.drawImage(respectIcon, canvas.getWidth() - localPaddingRight + 1, localHeight / 3.5 + 40 + localHeight * loop);
                                                    loopCanvas.setFont(font);

                                                    loopCanvas.setStrokeStyle("#3a0d08");
                                                    loopCanvas.setLineWidth(2);
                                                    // x is the width minus the padding minus the
                                                    // measured width, so the number ends 30 pixels from
                                                    // the right edge, where the icon begins. It is
                                                    // stroked first and then filled over the stroke to
                                                    // give an outline.
                                                    loopCanvas.strokeText(highscore.getRespectTotal() + "", canvas.getWidth() - localPaddingRight - width, localHeight - localHeight / 4.1 + 40 + localHeight * loop);

                                                    loopCanvas.setShadowColor("#000000");
                                                    loopCanvas.setFillStyle("#fffdc6");
                                                    loopCanvas.fillText(highscore.getRespectTotal() + "", canvas.getWidth() - localPaddingRight - width, localHeight - localHeight / 4.1 + 40 + localHeight * loop);
                                                }
                                            }
                                        });

                                        // Counted for each filled row even while the respect
                                        // number and the flag are still pending.
                                        drawnCount++;
                                    }
                                }

                                // Set after the loop, so a row's flag or respect number can still
                                // land later and only raise drawnCount.
                                ready = true;
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void draw(ICanvas ctx, int x, int y, Rectangle window, int tick, int frameTick) {
        // Copies the prerendered canvas into the target context, clipped to the window; no row
        // drawing happens per frame.
        ICanvasUtil.drawCanvasClipped(canvas, ctx, x, y, window);
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder builder) {
        // Yields a value such as "true_7", which changes when rendering finishes or another row or
        // flag is drawn.
        builder.append(ready);
        builder.append("_");
        builder.append(drawnCount);
    }

    @Override
    public int getX() {
        // Follows the viewport, so the panel keeps a fixed screen offset.
        return PrivabexEngineCoreLoader.getInstance().getViewportX() + offsetX;
    }

    @Override
    public int getY() {
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + offsetY;
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.calculateYWithElevation(this);
    }

    @Override
    public int getWidth() {
        return 236;
    }

    @Override
    public int getHeight() {
        return panelHeight;
    }

    @Override
    public boolean onClick(int x, int y) {
        // Every listener receives the same panel-local position. A hit opens a profile, misses do
        // nothing, and the click is always reported as handled.
        for (CallbackParam<Position> listener : clickListeners) {
            listener.perform(new Position(x, y));
        }
        return true;
    }

    public void release() {
        // Frees the canvas through the image manager; pending callbacks check isReleased before
        // drawing on it.
        if (canvas != null) {
            PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
        }
    }

    @Override
    public boolean swap() {
        // True while rendering is unfinished, false once ready is set.
        return !ready;
    }

    @Override
    public Rectangle getClickableArea() {
        // The whole 236 by panelHeight area is clickable, in local coordinates starting at 0,0.
        return new Rectangle(0, 0, getWidth(), getHeight());
    }
}
