/*
 * Draws a vertical two-position gear lever whose knob the player drags between a top (fast) rest
 * position and a bottom (slow) one. A press inside the knob's current hit area starts a drag, and
 * each drag moves knobOffset by the pointer's change. On release the offset is clamped, and if the
 * knob moved far enough the player's vehicle is asked for a high or low gear. setFast animates the
 * knob to a rest position, and the fast flag changes only when that transition completes. While
 * the transition exists the hit area is null, so presses are ignored.
 */
package privabex.engine.client.ui.dashboard;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class GearSelector implements Drawable.Pressable {

    private boolean fast;
    private TransitionOld transition;
    /**
     * The knob's y within the lever: 0 is the fast (top) end, and getHeight() - 99 = 102 is the
     * slow (bottom) end.
     */
    private float knobOffset;
    /**
     * Non-null only while a drag is active. Each drag moves it to the pointer, so it always holds
     * the last position seen.
     */
    private Position dragStart;
    private Rectangle fastArea = new Rectangle(0, 0, 99, 99);
    /**
     * Each hit area is the 99x99 knob at its rest end; for the 201-tall lever, the slow area
     * starts at y 102.
     */
    private Rectangle slowArea = new Rectangle(0, getHeight() - 99, 99, 99);
    private Position dragPosition = new Position(0, 0);

    private PlatformBitmap baseImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/gearselect_base.png");
    private PlatformBitmap slowKnobImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/gearselect_knob_slow.png");
    private PlatformBitmap fastKnobImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/gearselect_knob_fast.png");

    public void animate() {
        if (transition != null) {
            // Copies the transition's stepped value into knobOffset, so the knob moves only while
            // animate is being called.
            knobOffset = (float) transition.step();
        }
    }

    public boolean isDragging() {
        return dragStart != null;
    }

    public void drag(int x, int y) {
        if (dragStart != null) {
            dragPosition.setIntegerCoordinates(x, y);

            int dy = (dragStart == null) ? 0 : (dragPosition.getRoundedY() - dragStart.getRoundedY());
            // The offset changes incrementally: each call adds the movement since the previous
            // point and clamps the result to 0..102. Moving dragStart to the pointer afterwards
            // keeps the next call from counting the same movement twice.
            knobOffset = Math.round(Math.max(0, Math.min(knobOffset + dy, getHeight() - 99)));
            dragStart.setIntegerCoordinates(x, y);
        }
    }

    @Override
    public void draw(ICanvas dest, int offsetX, int offsetY, Rectangle clip, int dx, int dy) {
        CanvasDrawer.drawBitmap(baseImage, dest, getWidth() / 2 + offsetX - (baseImage.getWidth() / 2), offsetY + 25, clip);

        // During a transition the knob shows the image of the target gear, the opposite of the
        // current flag, because the flag changes only on completion.
        PlatformBitmap knob = fast && transition == null || !fast && transition != null ? fastKnobImage : slowKnobImage;
        int dy2 = (dragStart == null) ? 0 : (dragPosition.getRoundedY() - dragStart.getRoundedY());

        // Uses the same 0..102 clamp as drag, so the knob is never drawn outside the lever.
        CanvasDrawer.drawBitmap(knob, dest, offsetX, offsetY + Math.round(Math.max(0, Math.min(knobOffset + dy2, getHeight() - 99))), clip);
    }

    public void cancelDrag() {
        dragStart = null;
    }

    public void setFast(final boolean fast) {
        // The knob is already resting at the requested end, so there is nothing to animate.
        if (!fast && !this.fast && knobOffset == getHeight() - 99) return;
        if (fast && this.fast && knobOffset == 0) return;
        // A running transition is never interrupted or retargeted.
        if (transition != null) return;

        Log.debug("Setting gear selector to " + (fast ? "fast" : "slow") + " (dragging = " + isDragging() + ")");

        int targetOffset = !fast ? getHeight() - 99 : 0;

        // One frame per 20 units of travel, with a minimum of one. A full move of 102 gives
        // round(5.1) = 5 frames.
        int frames = Math.max(1, Math.round(Math.abs(knobOffset - targetOffset) / 20));
        transition = new TransitionOld(knobOffset, targetOffset, frames, 0, Easing.QUINT_OUT);
        transition.setOnComplete(new Callback() {
            @Override
            public void perform() {
                // The flag flips only at completion, after the knob has arrived.
                GearSelector.this.fast = fast;
                transition = null;
            }
        });
    }

    @Override
    public Rectangle getBounds() {
        if (transition != null) {
            return null;
        }

        if (fast) {
            return fastArea;
        } else {
            return slowArea;
        }
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        // The identity combines the gear flag and the knob offset, so any knob movement changes
        // it.
        sb.append(fast);
        sb.append("_");
        sb.append(knobOffset);
    }

    @Override
    public int getHeight() {
        return 201;
    }

    @Override
    public int getWidth() {
        return 99;
    }

    @Override
    public int getX() {
        // Centred horizontally on the weapon panel.
        return MapScreen.getInstance().getWeaponPanel().getX() + (MapScreen.getInstance().getWeaponPanel().getWidth() - getWidth()) / 2;
    }

    @Override
    public int getY() {
        // The lever's bottom edge sits 110 above the bottom of the viewport.
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() - (getHeight() + 110);
    }

    @Override
    public boolean onClick(int x, int y) {
        // A click ends any drag without applying it, unlike onRelease.
        cancelDrag();
        return true;
    }

    @Override
    public void onPress(int x, int y) {
        if (getBounds() != null && getBounds().containsPoint(x, y)) {
            dragStart = new Position(x, y);
            dragPosition.setIntegerCoordinates(x, y);
        }
    }

    @Override
    public void onRelease(int x, int y) {
        if (dragStart == null) return;
        int dragY = (dragStart == null) ? 0 : (dragPosition.getRoundedY() - dragStart.getRoundedY());

        // Uses the same clamp as drag.
        knobOffset = Math.round(Math.max(0, Math.min(knobOffset + dragY, getHeight() - 99)));

        dragStart = null;

        // knob dragged far enough from its resting place: switch the vehicle's gear
        if (knobOffset < getHeight() - 99 - 20 && !fast) {
            MapScreen.getInstance().getPlayer().getVehicle().setHighGear();
        } else if (fast && knobOffset > 20) {
            MapScreen.getInstance().getPlayer().getVehicle().setLowGear();
        }
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    @Override
    public boolean isLoading() {
        // Each path is swapped even when an earlier one already was, because the call comes before
        // the ||. The result is true if any of the swaps returned true.
        boolean swapped = PrivabexEngineCoreLoader.getPlatform().getImageManager().swap(baseImage.getPath());
        swapped = PrivabexEngineCoreLoader.getPlatform().getImageManager().swap(fastKnobImage.getPath()) || swapped;
        swapped = PrivabexEngineCoreLoader.getPlatform().getImageManager().swap(slowKnobImage.getPath()) || swapped;
        return swapped;
    }
}
