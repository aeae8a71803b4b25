/*
 * Shows a property's map icon: a plain image when the property is for sale or fully collected, or
 * a clock image stacked above a coloured income bar while income is still building. The
 * constructor and update() both call updateIconState, which works out a state from the property's
 * ownership and collection progress and reloads the image only when the state or progress has
 * changed. The load callback builds the sprite, bounds and load time, which draw, the size getters
 * and appendIdentity all read. A fade transition controls alpha, and a pulse transition scales a
 * money bag drawn in state 30.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class PropertyIcon implements Drawable.Hittable {

    private SpriteInstance  sprite;

    /**
     * Set by fadeOut and cleared by fadeIn; isHidden reads it together with the fade's completion.
     */
    private boolean         fadingOut;

    private Rectangle       clickableArea;

    /**
     * Time in milliseconds of the last image load; update() uses it to pace state checks, and
     * appendIdentity uses it to mark a new image.
     */
    private long            loadedTime;

    // Transitions
    //
    private TransitionOld fade;
    private TransitionOld pulse;

    // Sprite position
    private int             positionX;
    private int             positionY;
    /**
     * State codes are 10 for sale, 20 for the income bar and 30 for full income; -1 never matches
     * any of them, so the first updateIconState call always loads an image.
     */
    private int             iconState = -1;     // -1 = initial;
    private int             barValue = -1;
    private ICanvas barCanvas;
    private ICanvas compositeCanvas;

    // Used for onClick
    private Callback    clickHandler;

    // Which property
    private PropertyInstance property;

    public PropertyIcon(int x, int y, PropertyInstance property, Callback onClick, CallbackParam<PropertyIcon> onReady) {
        positionX     = x;
        positionY     = y;
        this.property = property;
        clickHandler  = onClick;

        Easing defaultEasing = Easing.LINEAR;
        // The fade starts as a transition from 0 to 0, so until fadeIn runs, draw applies alpha
        // from that value.
        fade  = new TransitionOld(0, 0, 0, 0, defaultEasing);
        pulse = new TransitionOld(1.2, 0.8, 22, -1, defaultEasing);

        // The sprite is only assigned inside the image-load callback, so draw, update and the size
        // getters depend on onReady having fired first.
        updateIconState(onReady);
    }

    public static ICanvas renderBar(Property property) {
        ICanvas canvas = CanvasDrawer.createCanvas(62, 10);
        drawBar(canvas, property);
        return canvas;
    }

    private void updateIconState(CallbackParam<PropertyIcon> onReady) {
        int               lastBarValue = barValue;
        int               lastState    = iconState;

        // barValue is read before the state is chosen so that a progress change alone can also
        // trigger a reload.
        barValue = property.getProperty().getCollectionProgress();

        if (property.getProperty().getOwnership() == null) {    // For Sale
            iconState = 10;
        } else if (barValue < 100) {                        // Income bar
            iconState = 20;
        } else {                                            // Max bar / money bags
            iconState = 30;
        }

        // If something has changed, reload
        if (lastBarValue != barValue || lastState != iconState) {
            // onReady is passed only on this path; if nothing changed, no image is loaded and
            // onReady is not called.
            loadImage(onReady);
        }
    }

    /**
     * Draws onto a 62 by 10 canvas: an outlined dark frame, then an inner bar whose colour and
     * length follow collection progress; a null property counts as 0.
     */
    public static void drawBar(ICanvas canvas, Property property) {
        canvas.clear();
        canvas.beginPath();

        // Draw full money bar background
        canvas.setStrokeStyle("#fbf1cf");
        canvas.setLineWidth(2);
        canvas.rect(1, 1, 59, 7);
        canvas.closePath();
        canvas.stroke();
        canvas.setFillStyle("#262626");
        canvas.fillRect(1, 1, 59, 7);

        // Draw inner income bar
        int income = property != null ? property.getCollectionProgress() : 0;
        canvas.setFillStyle(income > 66 ? "#31b53f" : (income > 33 ? "#ffe141" : "#e3292b"));
        // For example, progress 50 is yellow, because it is above 33 but not above 66, and the bar
        // is 60 * 0.5 - 3 = 27 pixels wide; progress 100 gives 57 pixels.
        canvas.fillRect(2, 2, 60 * (Math.max(1, income) / 100.0f) - 3.0, 5);  // we want at least 1 income
    }

    private void loadImage(CallbackParam<PropertyIcon> onReady) {
        // States 10 and 30 both use the plain image; only state 20 uses the clock variant and the
        // composite.
        boolean moneyIcon = iconState != 20;

        PrivabexEngineCoreLoader.getPlatform().getImageManager().onReady("/gfx/commercialproperty_" + (moneyIcon ? "" : "clock_") + "64.png", new ImageManager.ImageLoadCallback() {
            @Override
            public void onImageLoaded(PlatformBitmap image) {
                // iconState is read again when the image arrives, so the branch follows the state
                // at load time, not the state at request time.
                if (iconState != 20) {
                    sprite = new SpriteInstance(new Sprite(image));
                } else {

                    if (barCanvas == null) {
                        barCanvas = renderBar(property.getProperty());
                    } else {
                        drawBar(barCanvas, property.getProperty());       // redraws canvas
                    }

                    if (compositeCanvas == null) {       // First run, create canvas
                        // The composite is created once, sized from the first image and bar, and
                        // is reused on later loads.
                        compositeCanvas = CanvasDrawer.createCanvas(Math.max(barCanvas.getWidth(), image.getWidth()), (image.getHeight() + 8) + barCanvas.getHeight());
                    }

                    CanvasDrawer.clearCanvas(compositeCanvas);
                    // Both layers are centred on max(60, image width) / 2; for a 64-pixel image
                    // and the 62-pixel bar, the image is drawn at x 0 and the bar at x 1, y 72.
                    compositeCanvas.drawImage(image, (Math.max(60, image.getWidth()) / 2) - (image.getWidth() / 2), 0);
                    compositeCanvas.drawCanvas(barCanvas, (Math.max(60, image.getWidth()) / 2) - (barCanvas.getWidth() / 2), image.getHeight() + 8);
                    sprite = new SpriteInstance(new Sprite(compositeCanvas));
                }

                // Bounds are rebuilt after the sprite changes because the width and height come
                // from the new sprite frame.
                clickableArea = new Rectangle(0, 0, getWidth(), getHeight());
                loadedTime = System.currentTimeMillis();

                if (onReady != null) {
                    onReady.perform(PropertyIcon.this);
                }
            }});
    }

    @Override
    public void draw(ICanvas target, int ox, int oy, Rectangle clip, int originX, int originY) {

        // Fading
        //
        if (fade.getValue() < 100) {
            // Alpha is changed only below 100 and is reset to 1.0 after drawing, so other
            // drawables are not dimmed.
            target.setGlobalAlpha(fade.getValue() / 100.0);
        }

        // The sprite (not pulsing bit yet)
        //
        sprite.draw(target, ox, oy, clip);

        // Pulsing moneybag
        //
        if (iconState == 30) {
            PlatformBitmap moneyIcon   = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/money.png");
            double      moneyScale  = pulse.getValue();
            // These offsets keep the scaled bag centred; for a 40-pixel bag at scale 1.2, (40 -
            // 48) / 2 = -4 moves it 4 pixels left.
            int         moneyOffsetX= (int) Math.round((moneyIcon.getWidth()  - (moneyIcon.getWidth() * moneyScale)) / 2.0);
            int         moneyOffsetY= (int) Math.round((moneyIcon.getHeight() - (moneyIcon.getHeight() * moneyScale)) / 2.0);

            target.drawImageRegion(moneyIcon, 0, 0, moneyIcon.getWidth(), moneyIcon.getHeight(), ox + 25 + moneyOffsetX,
                                                                                        oy + 25 + moneyOffsetY,
                                                                                        moneyIcon.getWidth()  * moneyScale,
                                                                                        moneyIcon.getHeight() * moneyScale);
        }

        if (fade.getValue() < 100) {
            target.setGlobalAlpha(1.0);
        }

    }

    @Override
    public Rectangle getBounds() {
        return clickableArea;
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        // The identity changes when a new image loads or the pulse moves, and while a fade is
        // running the random part makes it differ on every call.
        sb.append(loadedTime);      // new icon image
        sb.append("_");
        sb.append(pulse.getValue());           // pulsing bit
        sb.append("_");
        sb.append(fade.isComplete() ? "" : Math.random()); // fading out
    }

    @Override
    public int getHeight() {
        // In state 30 both dimensions grow by 50 pixels, and the clickable area built from them
        // grows too.
        return sprite.getSprite().getFrameHeight() + ((iconState == 30) ? 50 : 0);
    }

    @Override
    public int getWidth() {
        return sprite.getSprite().getFrameWidth() + ((iconState == 30) ? 50 : 0);
    }

    @Override
    public int getX() {
        return positionX;
    }

    @Override
    public int getY() {
        return positionY;
    }

    public void fadeIn() {
        fadingOut = false;
        // Starting from the current fade value means reversing a half-done fade-out continues
        // smoothly instead of jumping.
        fade = new TransitionOld(fade.getValue(), 100, 20, 0, Easing.LINEAR);
    }

    public void fadeOut(Callback onDisplay) {
        fadingOut = true;
        fade = new TransitionOld(fade.getValue(), 0, 20, 0, Easing.LINEAR);
        // The callback runs when the fade-out transition completes.
        fade.setOnComplete(onDisplay);
    }

    @Override
    public boolean isLoading() {
        return sprite.getSprite().isLoading();
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    public void update() {
        sprite.advance();
        fade.tick();

        if (iconState == 30) {               // pulsing moneybag
            pulse.tick();
        }

        // Once more than a second has passed since the last load, the state is re-checked on each
        // update; only a real change reloads the image and resets loadedTime.
        if (System.currentTimeMillis() - loadedTime > 1000) {  // check income every 1 seconds
            updateIconState(null);
        }
    }

    public boolean isHidden() {
        return  fadingOut && !fade.isComplete();
    }

    @Override
    public boolean onClick(int controlX, int controlY) {
        Log.debug("Property icon clicked");
        if (clickHandler != null) {
            try {
                clickHandler.perform();
            } catch (RuntimeException e) {
                // Wraps the handler's exception with context; the click is always reported as
                // handled by returning true.
                throw new RuntimeException("error in propertyicon click handler", e);
            }
        }
        return true;
    }

    public void release() {

        // Each canvas exists only if a clock-state load has happened, hence the null checks.
        if (barCanvas != null) {
            PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(barCanvas);
        }
        if (compositeCanvas != null) {
            PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(compositeCanvas);
        }
        // TODO: do we release the icon???
    }

}
