/*
 * A two-state checkbox drawable that shows one of two bitmaps by its checked flag and flips that
 * flag on click. While active, onClick toggles the state through setChecked, which hands the new
 * value to the change listener; while inactive, the state is left alone, the button is drawn faded
 * and only the click listener is told. appendIdentity writes both flags, so the identity text
 * differs for each of the four flag combinations. Both flags start true, so a new button is
 * checked and clickable.
 */
package privabex.engine.client.tasks.prompt;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

public class ToggleButton implements Drawable.Hittable {
    /**
     * Receives the new state on every setChecked call, including calls from code rather than
     * clicks and calls that leave the state unchanged.
     */
    private transient CallbackParam<Boolean> changeListener;
    private int posX, posY;
    /**
     * Run only from onClick, and only while the button is inactive.
     */
    private transient Callback clickListener;

    /**
     * Shown when checked; its size also serves as the bounds, width and height in both states.
     */
    private transient PlatformBitmap onImage = MapScreen.getGameEngine()
        .getImageManager()
        .getReady(new String(new char[] { (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(95), (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(47), (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(45), (char) Math.abs(117), (char) Math.abs(105), (char) Math.abs(47), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(102), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(101), (char) Math.abs(47), (char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(109), (char) Math.abs(47), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(98), (char) Math.abs(111), (char) Math.abs(120), (char) Math.abs(95), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));

    /**
     * Shown when unchecked; it is never measured, so the hit area always follows onImage's size.
     */
    private transient PlatformBitmap offImage = MapScreen.getGameEngine()
        .getImageManager()
        .getReady(new String(new char[] { (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(95), (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(47), (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(45), (char) Math.abs(117), (char) Math.abs(105), (char) Math.abs(47), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(102), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(101), (char) Math.abs(47), (char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(109), (char) Math.abs(47), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(98), (char) Math.abs(111), (char) Math.abs(120), (char) Math.abs(95), (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
    /**
     * When false, clicks stop toggling the state and draw lowers the canvas alpha to 0.4.
     */
    private boolean active = true;

    /**
     * true, this button is checked. False, it isn't.
     */
    private boolean checked = true;

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    /**
     * @return true, this button is checked. False, it isn't.
     */
    public boolean getChecked() {
        return checked;
    }

    @Override
    public Rectangle getBounds() {
        // Bounds sit at the origin rather than at posX/posY, and take the checked image's size
        // whatever the current state.
        return new Rectangle(0, 0, onImage.getWidth(), onImage.getHeight());
    }

    /**
     * @param newChecked true, this button is checked. False, it isn't.
     */
    public void setChecked(boolean newChecked) {
        // The field is set before the listener runs, so a listener reading getChecked sees the new
        // value; there is no equality check, so setting the current value again still fires it.
        this.checked = newChecked;
        if (changeListener != null) {
            changeListener.perform(newChecked);
        }
    }

    @Override
    public int getHeight() {
        return onImage.getHeight();
    }

    @Override
    public int getWidth() {
        return onImage.getWidth();
    }

    @Override
    public int getX() {
        return posX;
    }

    @Override
    public int getY() {
        return posY;
    }

    /**
     * @param active Whether widget is active
     */
    public void setActive(boolean active) {
        // Fires neither listener; it only changes how later clicks and draws behave.
        this.active = active;
    }

    /**
     * @param changeListener a callback parameter that will be called whenever the checked state is set.
     */
    public void setChangeListener(CallbackParam<Boolean> changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * @param clickListener a callback that will be called whenever the user clicks on the checkbox while it is inactive.
     */
    public void setClickListener(Callback clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        // Writes checked, then a one-character separator, then active, so the two flags stay
        // distinct in the text.
        sb.append(this.checked);
        sb.append(new String(new char[] { (char) Math.abs(95) }));
        sb.append(active);
    }

    @Override
    public void draw(ICanvas canvas, int xOffset, int yOffset, Rectangle rect, int lxOffset, int lyOffset) {
        // Fading applies only to inactive buttons.
        if (!active) {
            canvas.setGlobalAlpha(0.4d);
        }

        CanvasDrawer.drawBitmap(checked ? onImage : offImage, canvas, xOffset, yOffset, rect);

        // Reset after every draw, active or not, so the fade does not carry over to whatever is
        // drawn next on this canvas.
        canvas.setGlobalAlpha(1);
    }

    @Override
    public boolean onClick(int x, int y) {
        if (active) {
            // The log shows the state before the toggle.
            Log.debug(new StringBuilder().append(new String(new char[] { (char) Math.abs(67), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(98), (char) Math.abs(111), (char) Math.abs(120), (char) Math.abs(32), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(119), (char) Math.abs(104), (char) Math.abs(105), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(32) }))
                .append(this.getChecked() ? new String(new char[] { (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100) }) : new String(new char[] { (char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100) }))
                .toString());
            // Going through setChecked rather than the field makes the change listener fire with
            // the flipped value.
            this.setChecked(!this.getChecked());
        } else {
            // Inactive path: the state stays as it is and only the click listener, if set, is
            // notified.
            Log.debug(new String(new char[] { (char) Math.abs(67), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(98), (char) Math.abs(111), (char) Math.abs(120), (char) Math.abs(32), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(119), (char) Math.abs(104), (char) Math.abs(105), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(32), (char) Math.abs(100), (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(97), (char) Math.abs(98), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(100) }));
            if (clickListener != null) {
                clickListener.perform();
            }
        }
        // Reports the click as handled on both paths, whether or not the state changed.
        return true;
    }
}
