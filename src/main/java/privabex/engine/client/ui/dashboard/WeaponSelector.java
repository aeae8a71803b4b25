/*
 * A dashboard widget shows the current weapon and its ammo above an arrow, and can expand a list
 * of weapons that slides up above it. Two canvases hold the drawing: `listCanvas` stacks one frame
 * per weapon from the bottom up, and `selectorCanvas` holds the list region on top with the header
 * below. Redraws go through `scheduleRedraw`, which queues a task that rebuilds both canvases and
 * may start a slide transition. `animate` then advances that transition and re-blits the list at
 * the new offset. Clicks toggle expansion, draw or holster the weapon, or select (and, when
 * allowed, buy) a weapon.
 */
package privabex.engine.client.ui.dashboard;

import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawingIndicator;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class WeaponSelector implements Drawable.DrawableClickable {

    /**
     * Static, so one setting applies to every selector. When set, clicking a weapon the player
     * does not own adds it before selecting.
     */
    public static boolean allowPurchase;

    /**
     * `yCanvas` is the item's top edge inside `listCanvas`, filled in by `drawItems`. Click
     * hit-testing reuses it.
     */
    private static class ListItem {
        private WeaponType weapon;
        private int yCanvas;

        public ListItem(WeaponType weapon) {
            this.weapon = weapon;
        }
    }

    private Rectangle headerArea;
    private Rectangle collapsedArea;
    private Rectangle expandedArea;
    private ListItem[] items;

    private HumanPlayer humanPlayer;
    private int listHeight;
    private int arrowWidth;
    private int totalHeight;
    private int itemHeight;
    private ICanvas selectorCanvas;
    private TransitionOld slideTransition;
    private long lastUpdateTime;
    private boolean expanded;
    private boolean dimmed;
    private boolean highlighted;
    private int frameWidth;
    private ICanvas listCanvas;
    private boolean blocked;
    private DrawingIndicator drawingIndicator;

    public WeaponSelector(HumanPlayer humanPlayer) {
        this.humanPlayer = humanPlayer;

        final PlatformBitmap arrow = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/interface/dashboard/weaponselector_arrowright.png");
        PlatformBitmap frame = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/interface/dashboard/weaponselector_frame.png");

        itemHeight = frame.getHeight();
        // The list region always has room for three frames whatever the weapon count. With 80-high
        // frames it is 240 high, and the header area starts below it.
        this.listHeight = 3 * (frame.getHeight());
        this.frameWidth = frame.getWidth();
        this.arrowWidth = arrow.getWidth();
        this.totalHeight = arrow.getHeight() + this.listHeight;

        headerArea = new Rectangle(0, 0, frameWidth, listHeight);
        // Collapsed, only the arrow strip below the list is clickable. Expanded, the whole widget,
        // list included, is clickable.
        collapsedArea = new Rectangle(0, this.listHeight, arrow.getWidth(), arrow.getHeight());
        expandedArea = new Rectangle(0, 0, arrowWidth, totalHeight);
        drawingIndicator = new DrawingIndicator(3, 15, 250);

        // Laid out as the list region on top (`listHeight`) followed by the arrow-sized header, so
        // header drawing offsets every y by `listHeight`.
        selectorCanvas = ICanvasUtil.createCanvas(arrow.getWidth(), arrow.getHeight() + this.listHeight);
        listCanvas = ICanvasUtil.createCanvas(frameWidth, this.listHeight);
    }

    /**
     * Needs a non-null `slideTransition`; both callers check for it first.
     */
    private void drawListOffset() {

        selectorCanvas.clearRect(0, 0, frameWidth, listHeight);
        selectorCanvas.save();
        selectorCanvas.beginPath();

        selectorCanvas.rect(0, 0, frameWidth, listHeight);
        selectorCanvas.closePath();

        selectorCanvas.clip();
        int ammoWeaponCount = humanPlayer.getWeaponCounts(false).size();
        // Example with 80-high items and two weapons: y = 240 - 80 - value. At value 0 the items
        // sit at 320 and 240, both below the clip, so the list is hidden. At the full slide of
        // 160, y is 0 and the items show at 160 and 80. At full expansion this offset is 0 for any
        // count, so list and selector coordinates match.
        selectorCanvas.drawCanvas(listCanvas, 0, listHeight - (3 - ammoWeaponCount) * itemHeight - slideTransition.getValue());

        selectorCanvas.restore();// restore
        // Updating the timestamp changes the frame signature, so the renderer notices the moved
        // list.
        lastUpdateTime = System.currentTimeMillis();
    }

    private void drawHeader() {
        PlatformBitmap weaponImg = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/interface/dashboard/" + humanPlayer.getWeapon().getDashboardImage());
        final PlatformBitmap arrow = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/interface/dashboard/weaponselector_arrowright.png");
        final PlatformBitmap arrowUp = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/interface/dashboard/weaponselector_arrowup.png");
        final PlatformBitmap arrowHover = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/interface/dashboard/weaponselector_arrowright_lit.png");
        final PlatformBitmap arrowUpHover = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/interface/dashboard/weaponselector_arrowup_lit.png");

        // Wipes the whole selector, list region included, so the list must be blitted again
        // afterwards.
        ICanvasUtil.clearCanvas(selectorCanvas);
        ICanvas selectorCanvas = this.selectorCanvas;

        selectorCanvas.setGlobalAlpha(1);

        final PlatformBitmap arrowImg;
        // Four arrow images: up when expanded, right when collapsed, each with a lit version while
        // highlighted.
        if (expanded) {
            if (highlighted) {
                arrowImg = arrowUpHover;
            } else {
                arrowImg = arrowUp;
            }
        } else {
            if (highlighted) {
                arrowImg = arrowHover;
            } else {
                arrowImg = arrow;
            }
        }

        this.selectorCanvas.drawImage(arrowImg, 0, listHeight);
        // When expanded, the weapon icon is faded behind the arrow to show the list is open.
        if (expanded) {
            selectorCanvas.setGlobalAlpha(0.35);
        }
        this.selectorCanvas.drawImage(weaponImg, 0, listHeight);
        selectorCanvas.setGlobalAlpha(1);

        AmmoType ammoType = humanPlayer.getWeapon().getAmmoType();
        if (ammoType != null) {
            PlatformBitmap ammoIcon = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                    "/gfx/interface/dashboard/" + ammoType.getDashboardImage());

            selectorCanvas.drawImage(ammoIcon, 12, arrowImg.getHeight() - ammoIcon.getHeight() - 8
                    + listHeight);
            selectorCanvas.setTextBaseline(ICanvas.TextBaseline.TOP);
            selectorCanvas.setFont("18px PrivabexMicro");
            selectorCanvas.setFillStyle("#ddd0a4");
            selectorCanvas.setStrokeStyle("#000000");
            selectorCanvas.setLineWidth(5);
            String ammo = String.valueOf(humanPlayer.getAmmoCount(ammoType));
            // Single digits get a leading zero (7 becomes "07"), and counts above 99 show as
            // "99+".
            if (ammo.length() < 2) {
                ammo = "0" + ammo;
            } else if (humanPlayer.getAmmoCount(ammoType) > 99) {
                ammo = "99+";
            }
            selectorCanvas.fillText(ammo, 24, listHeight + 60);
        }
    }

    private void drawItems() {
        ICanvasUtil.clearCanvas(listCanvas);
        listCanvas.setGlobalAlpha(1);

        if (dimmed) {
            listCanvas.setGlobalAlpha(0.45);
        }

        // Rebuilds `items` from the player's current weapons on every redraw, so purchases and
        // changes show up on the next redraw. `items` stays null until the first one.
        List<WeaponCount> res = humanPlayer.getWeaponCounts(false);
        items = new ListItem[res.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ListItem(res.get(i).getWeaponType());
        }

        for (int i = 0; i < items.length; i++) {
            PlatformBitmap frame = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                    "/gfx/interface/dashboard/weaponselector_frame.png");
            // Items fill upward from the bottom of the list canvas. With `listHeight` 240 and
            // frame height 80, item 0 sits at 160, item 1 at 80 and item 2 at 0.
            int yCanvas = listHeight - frame.getHeight() * (i + 1);
            listCanvas.drawImage(frame, 0, yCanvas);
            PlatformBitmap weaponImg = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                    "/gfx/interface/dashboard/" + items[i].weapon.getDashboardImage());
            listCanvas.drawImage(weaponImg, 0, yCanvas);
            items[i].yCanvas = yCanvas;
        }
        listCanvas.setGlobalAlpha(1);
    }

    private boolean isWeaponBusy() {
        return humanPlayer.isWeaponDrawing() || humanPlayer.isWeaponHolstering();
    }

    public void animate() {
        // Does nothing without an unfinished slide, so the list is re-blitted only while it moves.
        if (slideTransition == null || slideTransition.isFinished()) {
            return;
        }

        slideTransition.advance();
        drawListOffset();
    }

    @Override
    public void draw(ICanvas dest, int offsetX, int offsetY, Rectangle viewport, int levelWidth, int levelHeight) {
        // During the tutorial, the widget stays hidden until both the selector step and its intro
        // step are done (the alternate pair in the alternate tutorial). `blocked` records this for
        // the frame signature.
        if (PrivabexEngineCore.isTutorialActive()) {
        	if(PrivabexEngineCore.usesAlternateTutorial()){
        		if(PrivabexEngineCore.getInstance().getTutorial().getAlternateSelectorStep().isCompleted() && PrivabexEngineCore.getInstance().getTutorial().getAlternateSelectorIntroStep().isCompleted()){
                	// all good
                } else {
                	blocked = true;
                	return;
                }
        	} else {
        		if(PrivabexEngineCore.getInstance().getTutorial().getSelectorStep().isCompleted() && PrivabexEngineCore.getInstance().getTutorial().getSelectorIntroStep().isCompleted()){
                	// all good
                } else {
                	blocked = true;
                	return;
                }
        	}
        }


        blocked = false;

        boolean busy = isWeaponBusy();
        // While the weapon is being drawn or holstered, the widget is dimmed to 40% and a busy
        // indicator is drawn 20 px right and 295 px down from the widget origin.
        ICanvasUtil.drawCanvasWithOpacity(selectorCanvas, dest, offsetX, offsetY, viewport, (busy) ? 0.4 : 1.0);

        if (busy) {
            drawingIndicator.draw(dest, +offsetX + 20, offsetY + 275 + 20, viewport, levelWidth, levelHeight);
        }
    }

    @Override
    public Rectangle getClickableArea() {
        return expanded ? expandedArea : collapsedArea;
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder sb) {
        boolean busy = isWeaponBusy();
        // Any redraw timestamp, tutorial block, busy change or indicator frame changes the
        // signature.
        sb.append(lastUpdateTime).append("_").append(blocked).append("_").append(busy).append("_");
        if (busy) {
            drawingIndicator.getCurrentFrameSignature(sb);
        }
    }

    @Override
    public int getHeight() {
        return totalHeight;
    }

    @Override
    public int getWidth() {
        return arrowWidth;
    }

    @Override
    public int getX() {
        // Right-aligns the arrow strip 6 px in from the viewport edge, and bottom-aligns the
        // widget 12 px above the viewport bottom.
        return PrivabexEngineCoreLoader.getInstance().getViewportX() + (PrivabexEngineCoreLoader.getInstance().getViewportWidth() - (arrowWidth + 6));
    }

    @Override
    public int getY() {
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + (PrivabexEngineCoreLoader.getInstance().getViewportHeight() - (totalHeight + 12));
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.getYWithElevation(this);
    }

    @Override
    public boolean onClick(int x, int y) {
        // Clicks above `listHeight` hit the list or, left of the frames while expanded, just
        // collapse. Clicks from just below `listHeight` up to `totalHeight` hit the header: left
        // of x 95 draws or holsters the weapon (or collapses), right of 95 toggles expansion.
        // Exactly y `listHeight` or x 95 matches nothing, and every click reports as handled.
        if (y < listHeight) {
            if (expanded) {
                if (x < frameWidth) {
                    if (!dimmed) {
                        for (int i = 0; i < items.length; i++) {
                            // Strict bounds, so a click exactly on a frame edge selects nothing.
                            // The ranges are disjoint, so at most one item matches.
                            if (y > items[i].yCanvas && y < items[i].yCanvas + itemHeight) {

                                final WeaponType selected = items[i].weapon;

                                if (humanPlayer.hasWeapon(selected)) {
                                    humanPlayer.setWeapon(selected);
                                } else if (allowPurchase) {
                                    humanPlayer.addWeapon(selected);
                                    PrivabexEngineCore.getInstance().loadAssetsForNewGameState(new VoidCallback() {

                                        @Override
                                        public void perform() {
                                            humanPlayer.setWeapon(selected);
                                        }
                                    });
                                }
                                expanded = false;
                                scheduleRedraw(true);
                            }
                        }
                    }
                } else {
                    expanded = false;
                    scheduleRedraw(true);
                }
            } else {
                // do nothing
            }
        } else if (y > listHeight && y <= headerArea.getHeight() + collapsedArea.getHeight()) {
            // in weapon and arrow area
            if (x < 95) {
                // in weapon area
                if (!expanded) {
                    PrivabexEngineCore.getInstance().toggleWeaponDrawn();
                } else {
                    expanded = false;
                    scheduleRedraw(true);
                }
            } else if (x > 95) {
                if (!PrivabexEngineCore.isTutorialActive() && !humanPlayer.isDead() && !humanPlayer.isDying()) {
                    expanded = !expanded;
                    scheduleRedraw(true);
                }
            }
        }

        return true;
    }

    /**
     * `changeListState` asks the queued task to also start a slide when expansion has changed.
     * Highlight changes pass false to only repaint.
     */
    public void scheduleRedraw(final boolean changeListState) {
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {

            @Override
            public void perform() {
                ICanvasUtil.clearCanvas(selectorCanvas);
                // Order matters: `drawHeader` clears the selector, so the list offset is blitted
                // last and lands on top of the fresh header.
                drawItems();
                drawHeader();
                if (slideTransition != null) {
                    drawListOffset();
                }
                lastUpdateTime = System.currentTimeMillis();

                if (changeListState) {
                    int ammoWeaponCount = humanPlayer.getWeaponCounts(false).size();

                    // Slides up from 0 when expanded and no slide exists or the list sits at 0. It
                    // slides down only once the previous slide has finished away from 0. Duration
                    // shrinks with more weapons: two weapons give `(int)(2.232 * 7)` = 15.
                    if (expanded && (slideTransition == null || slideTransition.getValue() == 0)) {
                        // slide up
                        slideTransition = new TransitionOld(0, itemHeight * ammoWeaponCount, (int) (2.232f * (9 - ammoWeaponCount)), 0,
                                Easing.QUART_OUT);
                    } else if (!expanded && slideTransition != null && slideTransition.isFinished() && slideTransition.getValue() != 0) {
                        // slide down
                        slideTransition = new TransitionOld(itemHeight * ammoWeaponCount, 0, (int) (2.232f * (9 - ammoWeaponCount)), 0,
                                Easing.QUART_OUT);
                    }
                }
            }

        });
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the flag only, with no redraw or slide; the visuals change at the next
     * `scheduleRedraw`.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void setHighlighted(boolean selectorHighlighted) {
        // Redraws only on an actual change, so repeated hover updates queue no extra tasks.
        if (highlighted == selectorHighlighted) {
            return;
        } else {
            highlighted = selectorHighlighted;
            scheduleRedraw(false);
        }
    }

    public void release() {
        // Frees both owned canvases through the image manager.
        PrivabexEngineCoreLoader.getPlatform().getImageManager().release(selectorCanvas);
        PrivabexEngineCoreLoader.getPlatform().getImageManager().release(listCanvas);
    }

    @Override
    public boolean swap() {
        return false;
    }
}
