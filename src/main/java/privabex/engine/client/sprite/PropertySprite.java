/*
 * Draws a property's status icon on the map, chosen by whether the property has an ownership and
 * how far its collection progress has gone. refreshState maps those into state 10 for no
 * ownership, 20 for owned and in progress, and 30 for owned and complete, and asks for a new image
 * only when the state or progress changes. The image arrives asynchronously. In state 20 it is
 * composed with a progress bar onto a canvas. Only then are sprite, bounds and last set and onLoad
 * called, so the size getters, update and draw need that callback to have run first. update drives
 * the fade and pulse transitions and rechecks the state. draw applies the fade alpha and, in state
 * 30, overlays a pulsing image.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class PropertySprite implements Drawable.Hittable {
    private SpriteInstance sprite;
    private Rectangle bounds;
    private int posX;
    private int posY;
    /**
     * Starts at -1, which no computed state equals, so the constructor's refreshState always
     * triggers the first image load.
     */
    private int state = -1;
    private int lastValue = -1;
    /**
     * Created on the first state-20 load and redrawn in place on later ones. It is handed to the
     * image manager's clearCanvas by releaseCanvases.
     */
    private ICanvas labelCanvas;
    /**
     * Its size is fixed from the label and the first bitmap when it is created, and it is reused
     * without resizing for every later state-20 load.
     */
    private ICanvas combinedCanvas;

    private TransitionOld fadeTransition;
    private PropertyInstance propertyInstance;
    private Callback callback;
    private boolean fadingOut;
    /**
     * Time of the last completed image load. update measures its one-second recheck from it.
     */
    private long last;
    private TransitionOld pulseTransition;

    public PropertySprite(
            int x,
            int y,
            PropertyInstance propertyInstance,
            Callback callback,
            CallbackParam<PropertySprite> onLoad
    ) {
        this.posX = x;
        this.posY = y;
        this.propertyInstance = propertyInstance;
        this.callback = callback;
        Easing easing = Easing.LINEAR;
        // With these values the fade is not running, and draw reads its value as the sprite's
        // opacity.
        this.fadeTransition = new TransitionOld(0, 0, 0, 0, easing);
        // draw uses its value, built from 1.2 and .8, as the scale of the state-30 overlay image,
        // and update advances it only in that state.
        this.pulseTransition = new TransitionOld(1.2, .8, 22, -1, easing);
        refreshState(onLoad);
    }

    private void refreshState(
            CallbackParam<PropertySprite> onLoad
    ) {
        // The old values are kept so that a state or progress change can be detected after
        // recomputing.
        int oldValue = this.lastValue;
        int oldState = this.state;
        this.lastValue = propertyInstance.getProperty().getCollectionProgress();
        if(propertyInstance.getProperty().getOwnership() != null) {
            // The state-20 label shows progress below 100. Anything from 100 up counts as complete
            // and goes to state 30.
            if(lastValue < 100) {
                this.state = 20;
            } else {
                this.state = 30;
            }
        } else {
            this.state = 10;
        }
        // the image is only reloaded when the state or the progress changed
        if(oldValue != lastValue || oldState != state) {
            loadSprite(onLoad);
        }
    }

    /**
     * Draws a 62x10 progress bar: an outline and background over (1,1,59,7), then a fill whose
     * colour depends on progress above 66, above 33, or neither. A null property counts as
     * progress 0. The canvas is cleared first, so the label can be redrawn on the same canvas.
     */
    public static void drawLabel(ICanvas canvas, Property r) {
        canvas.clear();
        canvas.beginPath();
        canvas.setStrokeStyle(new String(new char[]{(char) Math.abs(35), 'f', 'b', 'f', (char) (int) Math.abs(49.0F),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(102L)}));
        canvas.setLineWidth(2);
        canvas.rect(1, 1, 59, 7);
        canvas.stroke();
        canvas.closePath();
        canvas.setFillStyle(new String(new char[]{(char) Math.abs(35), '2', (char) Math.abs(54), (char) (int) Math.abs(50.0),
                (char) (int) Math.abs(54.0), (char) (int) Math.abs(50.0), '6'}));
        canvas.fillRect(1, 1, 59, 7);
        int p = 0;
        if(r != null) {
            p = r.getCollectionProgress();
        }
        canvas.setFillStyle(p > 66 ? new String(new char[]{'#', '3', (char) (int) Math.abs(49L), 'b', (char) (int) Math.abs(53L),
                (char) (int) Math.abs(51L), (char) Math.abs(102)})
                : p > 33 ? new String(new char[]{'#', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(102.0F),
                (char) (int) Math.abs(101.0), '1', '4', (char) (int) Math.abs(49.0F)})
                : new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(101.0F), (char) Math.abs(51),
                (char) Math.abs(50), (char) (int) Math.abs(57.0), '2', (char) (int) Math.abs(98.0)})
        );
        // Fill width is progress as a share of 60, minus 3. For example, 50 gives 30 - 3 = 27
        // pixels. Progress 0 is raised to 1 before scaling.
        canvas.fillRect(2, 2, (Math.max(1, p) / 100f * 60) - 3.0, 5);
    }

    private void loadSprite(
            final CallbackParam<PropertySprite> onLoad
    ) {
        // State 20 loads one image path and every other state loads the other, so states 10 and 30
        // share a bitmap and differ only in the padding and overlay added in getWidth, getHeight
        // and draw.
        String path = state == 20
                ? new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0),
                (char) (int) Math.abs(102L), (char) Math.abs(120), '/', (char) (int) Math.abs(103L),
                (char) (int) Math.abs(102.0F), 'x', (char) Math.abs(95), (char) (int) Math.abs(117.0),
                (char) Math.abs(110), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F), (char) Math.abs(101),
                (char) (int) Math.abs(100.0), '/', 'u', 'n', (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(100.0), (char) (int) Math.abs(45.0), (char) (int) Math.abs(117L),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(47L), 'c', 'o', (char) (int) Math.abs(109L),
                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0), 'r', 'c', 'i',
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(112.0F),
                (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(112), (char) Math.abs(101),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0F), 'y', (char) Math.abs(95),
                (char) Math.abs(99), 'l', (char) (int) Math.abs(111L), 'c', (char) (int) Math.abs(107.0), '_',
                (char) Math.abs(54), (char) Math.abs(52), (char) (int) Math.abs(46L), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(110.0), 'g'})
                : new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
                (char) Math.abs(102), (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0F), (char) Math.abs(103),
                (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), (char) Math.abs(95), 'u', 'n', 'p',
                (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107.0), (char) Math.abs(101),
                (char) Math.abs(100), '/', 'u', (char) Math.abs(110), 'p', (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) Math.abs(101),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0), 'u', (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(47L), 'c', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F), 'm',
                (char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(99.0F), (char) Math.abs(105),
                (char) (int) Math.abs(97.0F), 'l', (char) Math.abs(112), (char) Math.abs(114),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(112L), (char) (int) Math.abs(101.0F),
                (char) Math.abs(114), (char) (int) Math.abs(116L), (char) Math.abs(121), '_', '6', (char) Math.abs(52),
                (char) (int) Math.abs(46.0F), 'p', 'n', 'g'});
        MapScreen.getGameEngine().getImageManager().loadImage(path, new ImageManager.ImageLoadCallback() {
            @Override
            public void onImageLoaded(PlatformBitmap bitmap) {
                // Reads the state when the image arrives, not when it was requested, so a state
                // change in between decides how the bitmap is used.
                if(state == 20) {
                    if (labelCanvas == null) {
                        labelCanvas = createLabel(propertyInstance
                                .getProperty());
                    } else {
                        drawLabel(labelCanvas, propertyInstance.getProperty());
                    }
                    if (combinedCanvas == null) {
                        // Sized to the wider of label and bitmap and tall enough for both plus an
                        // 8-pixel gap.
                        combinedCanvas =
                                CanvasDrawer.createCanvas(
                                        Math.max(labelCanvas.getWidth(), bitmap.getWidth()),
                                        8 +
                                                labelCanvas.getHeight() +
                                                bitmap.getHeight()
                                );
                    }
                    CanvasDrawer.clearCanvas(combinedCanvas);
                    // image centered on top, progress label below it
                    combinedCanvas.drawImage(
                            bitmap,
                            (Math.max(60, bitmap.getWidth()) / 2) - (
                                    bitmap.getWidth() / 2
                            ), 0
                    );
                    combinedCanvas.drawCanvas(
                            labelCanvas,
                            (Math.max(60, bitmap.getWidth()) / 2) - (
                                    labelCanvas.getWidth() / 2
                            ),
                            8 + bitmap.getHeight()
                    );
                    sprite = new SpriteInstance(
                            new Sprite(
                                    combinedCanvas
                            )
                    );
                } else {
                    sprite = new SpriteInstance(new Sprite(bitmap));
                }
                // The bounds sit at the origin with the current size, so they are relative to the
                // sprite rather than to posX and posY.
                bounds = new Rectangle(0, 0, getWidth(), getHeight());
                last = System.currentTimeMillis();
                if(onLoad != null) {
                    // onLoad is called only after sprite and bounds are set, so the listener can
                    // read the size safely. Rechecks from update pass null and notify nobody.
                    onLoad.perform(PropertySprite.this);
                }
            }
        });
    }

    public static ICanvas createLabel(Property property) {
        ICanvas canvas = CanvasDrawer.createCanvas(62, 10);
        drawLabel(canvas, property);
        return canvas;
    }

    @Override
    public boolean isLoading() {
        // Always false; readiness is signalled through the onLoad callback instead.
        return false;
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(PropertySprite.this);
    }

    public void releaseCanvases() {
        if(labelCanvas != null) {
            MapScreen.getGameEngine().getImageManager().clearCanvas(labelCanvas);
        }
        if(combinedCanvas != null) {
            MapScreen.getGameEngine().getImageManager().clearCanvas(combinedCanvas);
        }
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    @Override
    public int getHeight() {
        // State 30 adds 50 pixels of room, and draw places the overlay 25 pixels in from the
        // top-left corner.
        return sprite.getSprite().getFrameHeight() +
                (state == 30 ? 50 : 0);
    }

    @Override
    public int getWidth() {
        return sprite.getSprite().getFrameWidth() +
                (state == 30 ? 50 : 0);
    }

    @Override
    public int getX() {
        return posX;
    }

    @Override
    public int getY() {
        return posY;
    }

    public void fadeIn() {
        fadingOut = false;
        // Starts from the current fade value, so reversing a fade partway carries on from where it
        // was instead of jumping.
        fadeTransition = new TransitionOld(fadeTransition.getValue(), 100, 20, 0, Easing.LINEAR);
    }

    public void fadeOut(Callback c) {
        fadingOut = true;
        fadeTransition = new TransitionOld(fadeTransition.getValue(), 0, 20, 0, Easing.LINEAR);
        // The callback is tied to this fade only, and a later fadeIn or fadeOut replaces the
        // transition along with it.
        fadeTransition.setOnComplete(c);
    }


    public void update() {
        // Dereferences sprite, so it needs the first image load to have finished.
        sprite.advance();
        fadeTransition.update();
        if(state == 30) {
            pulseTransition.update();
        }
        // last changes only when an image finishes loading, so after one second the state is
        // rechecked on every update until a change causes a reload.
        if(System.currentTimeMillis() - last > 1000) {
            refreshState(null);
        }
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        sb.append(last);
        sb.append(new String(new char[]{(char) Math.abs(95)}));
        sb.append(pulseTransition.getValue());
        sb.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
        // While a fade is running a random number is appended, so consecutive identities differ.
        // Once the fade has finished, nothing is added.
        sb.append((fadeTransition.isFinished() ? new String(new char[0]) : Math.random()));
    }

    @Override
    public void draw(
            ICanvas display,
            int screenX,
            int screenY,
            Rectangle viewportBounds,
            int gwx,
            int gwy
    ) {
        // Alpha is changed only while not fully opaque and is set back to 1 afterwards, so later
        // drawing on the same canvas is not faded.
        if(fadeTransition.getValue() < 100) {
            display.setGlobalAlpha(fadeTransition.getValue() / 100);
        }
        sprite.draw(display, screenX, screenY, viewportBounds);
        if(state == 30) {
            PlatformBitmap uiSprite = MapScreen.getGameEngine().getImageManager()
                    .getReady(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) Math.abs(102),
                    (char) Math.abs(120), (char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), 'f',
                    (char) (int) Math.abs(120L), '_', (char) Math.abs(117), 'n', 'p', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(47.0), 'u', (char) Math.abs(110), (char) Math.abs(112),
                    (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45L), 'u', 'i', '/',
                    (char) (int) Math.abs(109.0), (char) Math.abs(111), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(121L), (char) Math.abs(46),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L)}));
            double scale = pulseTransition.getValue();
            // Offsets keep the scaled image centred on its unscaled box. A 40-wide image at scale
            // 1.2 becomes 48 wide with x offset (40 - 48) / 2 = -4.
            int scaledX = (int) Math.round((uiSprite.getWidth() - uiSprite.getWidth() * scale)
                    / 2.0);
            int scaledY = (int) Math.round((uiSprite.getHeight() - uiSprite.getHeight() * scale)
                    / 2.0);
            display.drawImageRegion(
                    uiSprite, 0, 0, uiSprite.getWidth(), uiSprite.getHeight(),
                    screenX + 25 + scaledX, screenY + 25 + scaledY,
                    uiSprite.getWidth() * scale, uiSprite.getHeight() * scale
            );
        }
        if(fadeTransition.getValue() < 100) {
            display.setGlobalAlpha(1);
        }
    }

    @Override
    public boolean onClick(int px, int py) {
        Log.debug(new String(new char[]{'P', (char) Math.abs(114), 'o',
                (char) (int) Math.abs(112L), (char) Math.abs(101), 'r', 't', (char) (int) Math.abs(121L),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(99.0),
                (char) Math.abs(111), (char) Math.abs(110), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F), 'k',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F)}));
        if (callback != null) {
            // A RuntimeException from the handler is rethrown wrapped in a new RuntimeException
            // with a message built here, and the original is kept as its cause.
            try {
                callback.perform();
            } catch (RuntimeException e) {
                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 'i', 'n', ' ', (char) Math.abs(112),
                        'r', 'o', 'p', (char) (int) Math.abs(101.0F), 'r', 't', (char) (int) Math.abs(121.0F), 'i',
                        (char) (int) Math.abs(99L), 'o', (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0F), 'i', 'c', (char) Math.abs(107),
                        ' ', (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(114)}), e);
            }
        }
        // Returns true on every path that does not throw, even when there is no callback.
        return true;
    }

    public boolean isFadingOut() {
        // True only from a fadeOut until that fade finishes. After fadeIn, or when the fade has
        // finished, it is false.
        return fadingOut && !fadeTransition.isFinished();
    }
}
