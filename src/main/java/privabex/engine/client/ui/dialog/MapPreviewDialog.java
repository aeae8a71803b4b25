/*
 * Shows a scaled snapshot of a map in a fully shaded window and closes on any click. Showing the
 * dialog pauses the map screen unless the game is already suspended, and mapInputLocked records
 * whether that happened. Hiding therefore undoes only a pause that this dialog applied itself. The
 * map is drawn into the canvas on every show, not in the constructor. In debug mode, a click
 * inside the canvas is converted to map coordinates and offered as a teleport through a confirm
 * dialog, which moves the player's character and the camera.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget.ActionCallback;

public class MapPreviewDialog extends FramedWindow implements ActionCallback {
    private MapInstanceAbstract mapInstance;
    private ICanvas previewCanvas;
    private CanvasElement canvasElement;
    /**
     * This is true only between an onShow that applied the pause and the next onHide. It stops
     * onHide from unpausing a game that something else suspended.
     */
    private boolean mapInputLocked;

    public MapPreviewDialog(MapInstanceAbstract mapInstance, int width, int height) {
        // Starts with no size; the content is supplied right after by setLayout.
        super((Size) null);
        this.mapInstance = mapInstance;
        // The canvas is 90% of the given size, with each side truncated to an int. For example,
        // 800 by 600 gives a canvas of 720 by 540.
        this.previewCanvas = CanvasDrawer.createCanvas((int) (((float) width) * 0.9f), (int) (((float) height) * 0.9f));
        this.canvasElement = new CanvasElement(this.previewCanvas);
        setLayout(new HorizontalLayout(this.canvasElement));
        setShadeOpacity(1.0d);
    }

    @Override
    public void onHide() {
        // If the flag is false, the pause state is left exactly as onShow found it.
        if (this.mapInputLocked) {
            MapScreen.getInstance().setPaused(false);
            this.mapInputLocked = false;
        }
        super.onHide();
    }

    @Override
    public void onShow() {
        // When the game is already suspended, the dialog applies no pause and leaves the flag
        // false.
        if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
            MapScreen.getInstance().applyPause(true, true);
            this.mapInputLocked = true;
        }
        // Draws the map into the preview canvas. The element is invalidated so it repaints
        // with the new content.
        this.mapInstance.draw(this.previewCanvas);
        this.canvasElement.invalidate();
    }

    @Override
    public void execute() {
        removeFromScreen();
    }

    @Override
    public boolean onClick(int mouseX, int mouseY) {
        // Outside debug mode, a click skips straight to removing the window.
        if (PrivabexEngineCoreLoader.getConfig().debugEnabled) {
            Rectangle previewBounds = getChildBounds(this.canvasElement);
            // Offsets are measured from the canvas's top-left corner, found through
            // getChildBounds, so clicks on the window frame fall outside the range checked below.
            final int offsetX = mouseX - previewBounds.getMinX2();
            final int offsetY = mouseY - previewBounds.getMinY2();
            Log.debug(new String(new char[]{(char) (int) Math.abs(77.0F), 'a', 'p',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'v', (char) (int) Math.abs(101.0F),
                    'r', (char) Math.abs(118), (char) (int) Math.abs(105.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(119.0), (char) Math.abs(32), 'c', 'l', (char) (int) Math.abs(105.0F), 'c',
                    (char) Math.abs(107), (char) (int) Math.abs(101.0F), (char) Math.abs(100),
                    (char) (int) Math.abs(44.0), (char) Math.abs(32), 'r', 'e', (char) (int) Math.abs(108.0F), 'a',
                    (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), 'o', 'o',
                    (char) Math.abs(114), 'd', (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)}) + mouseX
                    + new String(new char[]{(char) (int) Math.abs(47.0F)}) + mouseY
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), 'o',
                    (char) (int) Math.abs(118.0F), (char) Math.abs(101), (char) Math.abs(114), 'v',
                    (char) (int) Math.abs(105.0F), (char) Math.abs(101), (char) (int) Math.abs(119L),
                    (char) Math.abs(32), 'c', (char) Math.abs(97), (char) (int) Math.abs(110.0F), 'v',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(111L), 'o', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(115.0F), ' ', '=', (char) (int) Math.abs(32.0F)})
                    + offsetX + new String(new char[]{(char) (int) Math.abs(47L)}) + offsetY + new String(new char[0]));
            // Only clicks strictly inside the canvas, 0 to width-1 and 0 to height-1, are
            // converted. Any other click just closes the window.
            if (offsetX >= 0 && offsetY >= 0 && offsetX < this.previewCanvas.getWidth() && offsetY < this.previewCanvas.getHeight()) {
                // Scales canvas pixels to map units on each axis separately. For example, a map
                // max X of 3600 on a 720-wide canvas gives a scale of 5, so an offset of 100 maps
                // to X 500.
                float scaleX = ((float) this.mapInstance.getMapMaxX()) / ((float) this.previewCanvas.getWidth());
                float scaleY = ((float) this.mapInstance.getMapMaxY()) / ((float) this.previewCanvas.getHeight());
                final Position position = new Position(((float) offsetX) * scaleX, ((float) offsetY) * scaleY);
                Log.debug(new String(new char[]{'T', 'r', (char) (int) Math.abs(97L), 'n',
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L), 't',
                        'e', 'd', (char) Math.abs(32), (char) Math.abs(109), (char) (int) Math.abs(97L), 'p',
                        (char) (int) Math.abs(32L), (char) Math.abs(112), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F), 'i',
                        (char) (int) Math.abs(111.0F), 'n', ' ', '=', (char) (int) Math.abs(32.0)}) + position);
                // The prompt shows the rounded coordinates, the same values the confirm callback
                // will write.
                String message = new String(new char[]{'T', 'e', (char) (int) Math.abs(108.0F), (char) Math.abs(101), 'p',
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0), ' ',
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(111L), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0), (char) Math.abs(115),
                        (char) (int) Math.abs(105L), 't', 'i', (char) Math.abs(111), (char) (int) Math.abs(110.0),
                        (char) Math.abs(32)}) + position.getRoundedX() + new String(new char[]{(char) (int) Math.abs(47L)}) + position.getRoundedY()
                        + new String(new char[]{(char) (int) Math.abs(63.0)});
                // The character is not moved here; the move is deferred to the callback passed to
                // ConfirmDialog2. The confirm dialog is added to the screen before this preview
                // removes itself, so it remains open afterwards.
                new ConfirmDialog2(message, new Callback() {
                    @Override
                    public void perform() {
                        AbstractPlayer player = MapScreen.getInstance().getPlayer();
                        // X and Y are set separately on the character's own position object. The
                        // camera then scrolls to the rounded values just written.
                        player.getCharacter().getPosition().setX(position.getRoundedX());
                        player.getCharacter().getPosition().setY(position.getRoundedY());
                        MapScreen.getInstance().scrollCameraTo(player.getCharacter().getPosition().getRoundedX(), player.getCharacter().getPosition().getRoundedY());
                    }
                }, null).addToScreen();
            }
        }
        // Runs for every click, in debug mode or not, and the method always returns true.
        removeFromScreen();
        return true;
    }
}
