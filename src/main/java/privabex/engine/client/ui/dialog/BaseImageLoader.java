/*
 * Chains two image loads for an EntityDialog's portrait. It carries the dialog's construction
 * values across the asynchronous steps: ImageManager calls onImageLoaded with the portrait bitmap,
 * which starts a second load from a fixed path and hands both bitmaps on to a PortraitLoader. From
 * there the chain reaches PortraitRenderer, which reads every field here through the loader's base
 * reference. The fields are final and package-visible for that reason.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.WideDistanceMarker;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.CallbackParam;

class BaseImageLoader implements ImageManager.ImageLoadCallback {
    final EntityDialog dialog;
    /**
     * Optional text drawn under the portrait; when null the renderer uses a canvas 20 pixels
     * shorter and draws no nameplate.
     */
    final String label;
    final boolean compact;
    final StackLayout portrait;
    final CallbackParam callback;
    /**
     * Null exactly when the dialog had no locatable, and markerHolder is null in the same case;
     * the renderer checks only marker before using markerHolder.
     */
    final WideDistanceMarker marker;
    final StackLayout markerHolder;

    BaseImageLoader(EntityDialog dialog, String label, boolean compact, StackLayout portrait, CallbackParam callback, WideDistanceMarker marker, StackLayout markerHolder) {
        this.dialog = dialog;
        this.label = label;
        this.compact = compact;
        this.portrait = portrait;
        this.callback = callback;
        this.marker = marker;
        this.markerHolder = markerHolder;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap baseImage) {
        // The bitmap just loaded is kept in the PortraitLoader, so both images are in hand when
        // rendering starts; the renderer draws this second image as the top-right overlay, and
        // only for non-compact dialogs.
        MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) Math.abs(103), 'f', (char) (int) Math.abs(120.0),
                (char) Math.abs(47), 'g', 'f', (char) (int) Math.abs(120L), (char) (int) Math.abs(95L), 'u',
                (char) (int) Math.abs(110.0), (char) Math.abs(112), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99.0), 'k', 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(47.0),
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), 'p', 'a', (char) (int) Math.abs(99.0F),
                (char) (int) Math.abs(107L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0),
                (char) Math.abs(45), (char) (int) Math.abs(117.0), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(47L), 'i', 'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'r',
                (char) (int) Math.abs(102.0), (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(101.0F),
                (char) Math.abs(47), 'm', 'e', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L),
                (char) (int) Math.abs(97.0F), 'g', 'e', (char) Math.abs(115), '/', (char) Math.abs(109), 'e', 's',
                (char) (int) Math.abs(115.0), (char) Math.abs(97), 'g', (char) Math.abs(101),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112L), 'n',
                (char) (int) Math.abs(103.0)}),
                new PortraitLoader(this, baseImage));
    }
}
