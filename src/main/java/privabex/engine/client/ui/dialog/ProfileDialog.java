/*
 * A 450x265 canvas element that shows a player's profile card and holds the bar-drawing helpers
 * the card painters use. The constructor calls loadImages, which requests the card's images and
 * continues in ResourceLoadCallback. That starts a chain of text measurements ending in
 * ProfileCardPainter, which draws the card and then runs the caller's callback with this dialog
 * through a game loop. The four CallbackParam fields are set by ProfileCardPainter and used by the
 * fire methods to repaint single stat values. Clicking the avatar area opens a name dialog and,
 * after the profile is updated, repeats the whole load and paint.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

public class ProfileDialog extends LayoutElement.CanvasElement
{
    public static final String labelColor = "#e1d1ad";
    public static final String labelFont = "14px PrivabexImpact";
    /**
     * borderColor is also the fill the stat painters use to cover their old value, and the flat
     * body fill of a bar drawn without a gradient.
     */
    static final String borderColor = "#726542";
    /**
     * Dark end of the body gradient in drawBarFull.
     */
    private static final String shadeColor = "#292419";

    /**
     * Stat painters installed by ProfileCardPainter. Each stays null until the card has been
     * painted, and the fire methods skip a null one.
     */
    CallbackParam<String> itemCallback;
    CallbackParam<String> valueCallback;
    CallbackParam<String> nameCallback;
    CallbackParam<String> countCallback;

    private Profile profile;

    public ProfileDialog(final Profile profile, final MapInstanceAbstract mapInstance, final CallbackParam<ProfileDialog> callback)
    {
        // The card layout in ProfileCardPainter uses fixed coordinates within this 450x265 canvas.
        super(CanvasDrawer.createCanvasWithFlags(450, 265, false, true));
        this.profile = profile;

        // The caller's callback receives this dialog at the end of the loadImages path. It runs at
        // once when a multiplayer session is active; otherwise it runs through CallbackRunner
        // after the card is painted.
        loadImages(getCanvas(), profile, mapInstance, new Callback()
        {
            @Override
            public void perform()
            {
                callback.perform(ProfileDialog.this);
            }
        });
    }

    /**
     * Calls drawBarFull with disabled false. drawOutline is passed as useGradient, so it chooses
     * between a gradient and a flat fill when no bitmap covers the body.
     */
    public static void drawBar(ICanvas canvas, int x, int y, int width, int height, PlatformBitmap bitmap, int percent,
                               boolean drawOutline, int dY) {
        drawBarFull(canvas, x, y, width, height, bitmap, percent, false, drawOutline, dY);
    }

    /**
     * Draws a bar in three layers: the body (fill and/or bitmap), then the outer edge shading,
     * then an inner border. percent shrinks the bitmap about its centre, dY moves the bitmap down,
     * and disabled forces the gradient fill even when a bitmap is given.
     */
    public static void drawBarFull(ICanvas canvas, int x, int y, int width, int height, PlatformBitmap bitmap, int percent,
                                   boolean disabled, boolean useGradient, int dY) {
        canvas.save();
        CanvasDrawer.fillRectangle(canvas, x, y, width, height, 10);

        // The body is filled when no bitmap covers it or when the bar is disabled; disabled also
        // forces the gradient.
        if(bitmap == null || disabled)
        {
            if(useGradient || disabled)
            {
                // The gradient starts 25px down, below the height of the title strip drawTitledBar
                // draws, and goes from the border colour at 10% to the shade at 70%.
                ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(x, y + 25, x, y + height);
                gradient.addColorStop(0.1, borderColor);
                gradient.addColorStop(0.7, shadeColor);

                canvas.setFillPaint(gradient);
            }
            else
            {
                canvas.setFillStyle(borderColor);
            }

            canvas.fill();
        }

        if(bitmap != null)
        {
            int dWidth = width;
            // The bitmap is scaled to the bar width with its aspect ratio kept, so a 100x50 image
            // in a 140px bar gets height 70.
            int dHeight = (int)((float)bitmap.getHeight() * ((float)width / bitmap.getWidth()));
            int dX = 0;
            int dY2 = 0;
            if(percent != 100)
            {
                // Shrink the image by the given percentage and center it
                int widthCut = (int)((float)width - ((float)width * (float)percent) / 100f);
                int heightCut = (int)((float)dHeight - ((float)percent * (float)dHeight) / 100f);
                // Continuing that example with percent 80, widthCut 28 and heightCut 14 give a
                // 112x56 image offset by (14, 7).
                dHeight = dHeight - heightCut;
                dX = widthCut / 2;
                dY2 = heightCut / 2;
                dWidth = width - widthCut;
            }
            canvas.beginPath();
            // The image is drawn slightly translucent; the restore below resets alpha before the
            // border layers.
            canvas.setGlobalAlpha(0.9);
            // The whole source image is scaled to dWidth x dHeight. dY moves it down within the
            // bar without moving the bar itself.
            canvas.drawImageRegion(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), x + dX, y + dY + dY2, dWidth, dHeight);
        }

        canvas.restore();

        // Draw outer border
        canvas.save();
        canvas.setStrokeStyle("#958c6d");
        canvas.setShadowColor("#312a1f");
        canvas.setLineWidth(5);
        CanvasDrawer.fillRectangle(canvas, x, y, width, height, 10);
        canvas.beginPath();
        // At 25% alpha, four gradient fills darken the bottom edge, the top edge, the right edge
        // and then the left edge. Each gradient stays transparent until the last 10% or 2.5% of
        // its run.
        canvas.setGlobalAlpha( 0.25f);
        ICanvas.CanvasGradientApi gradient =  canvas.createLinearGradient(x, y + 25, x, y + height);
        gradient.addColorStop(0.9, "rgba(0, 0, 0, 0)");
        gradient.addColorStop(1.0, "#000000");
        canvas.setFillPaint(gradient);

        canvas.fill();
        gradient = canvas.createLinearGradient(x, y, x, y + height);
        gradient.addColorStop(0.0, "#000000");
        gradient.addColorStop(0.1, "rgba(0, 0, 0, 0)");
        canvas.setFillPaint(gradient);

        canvas.fill();
        gradient =  canvas.createLinearGradient(x, y + 25, x + width, y + 25);
        gradient.addColorStop(0.975, "rgba(0, 0, 0, 0)");
        gradient.addColorStop(1.0, "#000000");
        canvas.setFillPaint(gradient);

        canvas.fill();
        gradient =  canvas.createLinearGradient(x + width, y + 25, x, y + 25);
        gradient.addColorStop(0.975, "rgba(0, 0, 0, 0)");
        gradient.addColorStop(1.0, "#000000");
        canvas.setFillPaint(gradient);

        canvas.fill();
        canvas.restore();

        // Draw inner border
        canvas.save();
        canvas.setShadowColor("rgba(0, 0, 0, 0)");
        canvas.setStrokeStyle("#433b27");
        canvas.beginPath();
        // Clipping to a rectangle 7px short on the right and bottom lets the stroke show only
        // along the shape's top and left sides.
        canvas.rect(x, y, width - 7, height - 7);
        canvas.clip();
        canvas.beginPath();
        CanvasDrawer.fillRectangle(canvas, x, y, width, height, 10);
        canvas.stroke();
        canvas.restore();
    }

    static void drawBarSimple(ICanvas canvas, int x, int y, int width, int height, PlatformBitmap bitmap, boolean disabled)
    {
        drawBarWithOffset(canvas, x, y, width, height, bitmap, disabled, 0);
    }

    public static void drawBarWithOffset(ICanvas canvas, int x, int y, int width, int height, PlatformBitmap bitmap,
                                         final boolean disabled, int yOffset)
    {

        drawBar(canvas, x, y, width, height, bitmap, 100, disabled, yOffset);
    }

    public static void drawLabeledBar(ICanvas canvas, int x, int y, int width, int height, String label, PlatformBitmap bitmap,
                                      int percent, int yOffset, Callback clickAction, Callback afterAction) {
        drawTitledBar(canvas, x, y, width, height, label, bitmap, percent, false, yOffset, clickAction, afterAction);
    }

    public static void drawLabeledBarSimple(ICanvas canvas, int x, int y, int width, int height, String label,
                                            PlatformBitmap bitmap, int yOffset, Callback clickAction, Callback afterAction) {

        drawLabeledBar(canvas, x, y, width, height, label, bitmap, 100, yOffset, clickAction, afterAction);
    }

    /**
     * Draws a full bar with a gradient body, then a dark 25px title strip and a highlight along
     * its bottom line. An optional clickAction runs next, then the title is drawn centred and
     * afterAction runs last.
     */
    public static void drawTitledBar(ICanvas canvas, int x, int y, int width, int height, String title,
                                     PlatformBitmap bitmap, int percent, boolean disabled, int yOffset,
                                     Callback clickAction, Callback afterAction) {

        drawBarFull(canvas, x, y, width, height, bitmap, percent, disabled, true, yOffset);

        // Draw inner top border
        canvas.save();
        canvas.beginPath();
        // The title strip is the top 25px of the bar. It is filled black, then overlaid at 30%
        // alpha with a black-to-white gradient over y to y+26.
        canvas.rect(x, y, width, 25);
        canvas.clip();
        canvas.beginPath();
        CanvasDrawer.fillRectangle(canvas, x, y, width, height, 10);
        canvas.setFillStyle("#000000");
        canvas.fill();
        canvas.setGlobalAlpha(0.3);
        ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(0, y, 0, y + 26);
        gradient.addColorStop(0.2, "#000000");
        gradient.addColorStop(0.9, "#ffffff");
        canvas.setFillPaint(gradient);

        canvas.fill();
        canvas.restore();

        // Draw border highlight
        canvas.save();
        canvas.setGlobalAlpha( 1f);
        canvas.setStrokeStyle("rgba(0,0,0,1)");
        canvas.setShadowColor("#000000");
        canvas.setLineWidth(5);
        CanvasDrawer.fillRectangle(canvas, x + 1, y + 1, width - 2, height - 2, 10);
        canvas.beginPath();
        canvas.beginPath();
        canvas.moveTo(x + 1, y + 25);
        canvas.lineTo(x + width - 2, y + 25);
        canvas.clip();
        canvas.setLineWidth(5);

        for(int i = 0; i < 6; ++i)
        {
            canvas.stroke();
        }

        canvas.setShadowColor("rgba(0, 0, 0, 0)");
        final String fontSpec = labelFont;

        canvas.restore();

        // Run clickAction before drawing the label
        if(clickAction != null)
        {
            // The save and restore around the action discard any fill, alpha or shadow settings it
            // makes; ProfileCardPainter uses this for the territory fill.
            canvas.save();
            CanvasDrawer.fillRectangle(canvas, x, y, width, height, 10);
            canvas.beginPath();
            clickAction.perform();
            canvas.restore();
        }

        // The title is drawn inside the measuring callback so it can be centred at x + width/2 -
        // textWidth/2. A 140px bar at x 310 with a 60px title starts the title at 350. The
        // baseline lies 18px below the top, inside the 25px strip, and afterAction runs only after
        // the title is drawn.
        CanvasDrawer.measureTextOn(canvas, title, fontSpec, new CallbackParam<Integer>(){

            @Override
            public void perform(Integer textMetrics)
            {
                canvas.setFont(fontSpec);

                canvas.setFillStyle(labelColor);
                canvas.fillText(title, x + ((double)((width / 2)) - ((double)textMetrics / 2)), y + 18);

                if(afterAction != null)
                {
                    afterAction.perform();
                }

            }});
    }

    /**
     * Collects the card's image paths and asks the image manager to load them, continuing in
     * ResourceLoadCallback. During a multiplayer session nothing is loaded or painted, and the
     * callback, if given, runs at once.
     */
    private void loadImages(final ICanvas canvas, final Profile profile, final MapInstanceAbstract mapInstance, final Callback callback)
    {
        Log.debug(new String(new char[] { 'R', 'e', 'n', 'd', 'e', 'r', 'i', 'n', 'g', ' ', 'p', 'r', 'o', 'f', 'i',
                'l', 'e', ' ', 'o', 'v', 'e', 'r', 'v', 'i', 'e', 'w', ' ', 'p', 'a', 'n', 'e', 'l' }));
        if(MultiplayerManager.getInstance().getCurrentSession() != null)
        {
            Log.debug(new String(new char[]{
                    'S', 'k', 'i', 'p',
                    ' ', 'r', 'e', 'n',
                    'd', 'e', 'r', ' ',
                    'p', 'r', 'o', 'f',
                    'i', 'l', 'e', ' ',
                    'o', 'v', 'e', 'r',
                    'v', 'i', 'e', 'w',
                    ' ', 'p', 'a', 'n',
                    'e', 'l', ' ', 'o',
                    'n', ' ', 'o', 'u',
                    't', 'g', 'o', 'i',
                    'n', 'g', ' ', 'm',
                    'i', 's', 's', 'i',
                    'o', 'n'
            }));
            if (callback != null) callback.perform();
            return;
        }
        // The seven fixed images come first. ProfileCardPainter looks them up by the same strings,
        // so both lists must change together.
        List<String> imagePaths = new ArrayList<>();
        imagePaths.add(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'p', 'r', 'o', 'f',
                'i', 'l', 'e', '/',
                'a', 'v', 'a', 't',
                'a', 'r', '.', 'p',
                'n', 'g'
        }));

        imagePaths.add(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'p', 'r', 'o', 'f',
                'i', 'l', 'e', '/',
                'c', 'a', 's', 'h',
                '.', 'p', 'n', 'g'
        }));

        imagePaths.add(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'i', 't', 'e', 'm',
                's', '/', 'i', 't',
                'e', 'm', '_', 's',
                'm', 'a', 'l', 'l',
                '_', 'd', 'r', 'u',
                'g', 's', '.', 'p',
                'n', 'g'
        }));

        imagePaths.add(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'p', 'r', 'o', 'f',
                'i', 'l', 'e', '/',
                'r', 'e', 's', 'p',
                'e', 'c', 't', '.',
                'p', 'n', 'g'
        }));

        imagePaths.add(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'p', 'r', 'o', 'f',
                'i', 'l', 'e', '/',
                't', 'e', 'a', 'm',
                '.', 'p', 'n', 'g'
        }));

        imagePaths.add(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'p', 'e', 'n',
                'c', 'i', 'l', '_',
                '3', '2', '.', 'p',
                'n', 'g'
        }));

        imagePaths.add(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'p', 'r', 'o', 'f',
                'i', 'l', 'e', '/',
                'a', 'r', 'e', 'a',
                'u', 'n', 'l', 'o',
                'c', 'k', 'e', 'd',
                'b', 'a', 'c', 'k',
                'g', 'r', 'o', 'u',
                'n', 'd', '.', 'p',
                'n', 'g'
        }));

        // Default home image, replaced by the icon path of the first property marked as the
        // player's home.
        String propertyPath = new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'p', 'r', 'o', 'f',
                'i', 'l', 'e', '/',
                'n', 'o', 'h', 'o',
                'u', 's', 'e', '.',
                'p', 'n', 'g'
        });
        for(Property property : profile.getMapState().getProperties())
        {
            if(property.isPlayerHome())
            {
                propertyPath = property.getIconPath();
                break;
            }
        }

        imagePaths.add(propertyPath);

        String carsPath;
        // Only the first car is shown: its type's icon path is appended to the items directory.
        // With no cars a placeholder path is used.
        if(!profile.getCars().isEmpty())
        {
            ProductType carType = profile.getCars().get(0).getType();
            carsPath = new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'i', 't', 'e', 'm', 's', '/'}) + carType.getIconPath();
        }
        else
        {
            carsPath = new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'p', 'r', 'o', 'f',
                    'i', 'l', 'e', '/', 'n', 'o', 'c', 'a', 'r', '.', 'p', 'n', 'g'});
        }

        imagePaths.add(carsPath);

        // The map is handed to onReady together with the paths; ResourceLoadCallback receives the
        // loaded bitmaps as its map argument.
        HashMap<String, PlatformBitmap> images = new HashMap<String, PlatformBitmap>();
        MapScreen.getGameEngine().getImageManager().onReady(imagePaths,
                new ResourceLoadCallback(this, propertyPath, profile, mapInstance, canvas, carsPath, callback), images);
    }

    /**
     * The shown text is profileValue formatted with thousands separators.
     */
    public void fireNameChanged(int profileValue)
    {
        String valueText = TextUtils.formatThousands(profileValue);

        // nameCallback is BottomStatPainter once the card is painted; before that only invalidate
        // runs.
        if (nameCallback != null) nameCallback.perform(valueText);
        invalidate();
    }

    /**
     * Passes the count as text to itemCallback, which draws the top-right value box once
     * installed, then invalidates the element so it is redrawn.
     */
    public void fireItemChanged(int productCount)
    {
        if (itemCallback != null)
        {
            itemCallback.perform(String.valueOf(productCount));
        }
        invalidate();
    }

    /**
     * Repaints the top-left value box through valueCallback, showing the value as plain digits.
     */
    public void fireValueChanged(int totalPropertyValue)
    {
        if (valueCallback != null) valueCallback.perform(String.valueOf(totalPropertyValue));
        invalidate();
    }

    /**
     * Repaints the bottom-right value box through countCallback.
     */
    public void fireCountChanged(int workerCount)
    {
        if (countCallback != null) countCallback.perform(String.valueOf(workerCount));
        invalidate();
    }

    @Override
    public boolean hitTest(int x, int y, int width, int height)
    {
        // The avatar area, 10 < x < 150 and 10 < y < 130, opens the name dialog and consumes the
        // hit; width and height are not used.
        if(x > 10 && x < 150 && y > 10 && y < 130)
        {
            ProfileNameDialog dialog = new ProfileNameDialog(this.profile)
                    {
                        @Override
                        public void onProfileUpdated()
                        {
                            // Reloads the images with the map from MapScreen, which repaints the
                            // card through the same chain. The completion callback then starts a
                            // loop whose task invalidates this element.
                            ProfileDialog.this.loadImages(ProfileDialog.this.getCanvas(), ProfileDialog.this.profile,
                                    MapScreen.getInstance().getMap(), new Callback()
                            {

                                @Override
                                public void perform()
                                {
                                    MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask()
                                        {

                                            @Override
                                            public void run(GameLoop loop)
                                            {
                                                ProfileDialog.this.invalidate();
                                            }
                                        }).setSpeed(100);
                                }});
                        }
            };
            // The name dialog starts with the current name before it is added to the screen.
            dialog.setNameText(profile.getName());
            dialog.addToScreen();

            return true;
        }

        return false;
    }

    @Override
    protected void release()
    {
        super.release();
    }
}
