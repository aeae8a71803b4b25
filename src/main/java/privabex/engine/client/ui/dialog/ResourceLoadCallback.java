/*
 * Runs once the image manager has the requested bitmaps, and starts the chain that measures texts
 * and then paints the profile card. It decides the placeholder captions for a missing home and for
 * missing cars, and builds the fonts and the territory percentage text. It then measures the
 * player name and hands everything to CaptionLoader. Its fields are the shared context the later
 * painters reach through caption.resourceLoad: the dialog, canvas, profile, image paths and the
 * dialog's completion callback.
 */
package privabex.engine.client.ui.dialog;

import java.util.Map;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;

class ResourceLoadCallback implements ImageManager.ImageMultiCallback
{
    final ProfileDialog dialog;
    final String propertyPath;
    final Profile profile;
    final MapInstanceAbstract mapInstance;
    final ICanvas canvas;
    final String carPath;
    final Callback callback;

    ResourceLoadCallback(ProfileDialog profileDialog, String propertyPath, Profile profile,
                         MapInstanceAbstract mapInstance, ICanvas canvas, String carPath, Callback callback)
    {
        this.dialog = profileDialog;
        this.propertyPath = propertyPath;
        this.profile = profile;
        this.mapInstance = mapInstance;
        this.canvas = canvas;
        this.carPath = carPath;
        this.callback = callback;
    }

    @Override
    public void perform(Map<String, PlatformBitmap> images)
    {
        final String ownershipText;
        // The fragment matches the default path loadImages uses when it finds no player-home
        // property. A null caption makes ProfileCardPainter skip the text.
        if(propertyPath.contains(new String(new char[]{'n', 'o', 'h', 'o',
                'u', 's', 'e', '.', 'p', 'n', 'g'})))
        {
            ownershipText = new String(new char[]{'N', 'o', 'n', 'e'});
        }
        else
        {
            ownershipText = null;
        }

        final String carsText;
        // Cars follow the same rule: a caption is set only when the profile owns none, matching
        // the placeholder image loadImages chose.
        if(profile.getCars().isEmpty()) {
            carsText = new String(new char[]{'N', 'o', 'n', 'e'});
        }
        else
        {
            carsText = null;
        }

        final String font = new String(new char[]{
                '1', '4', 'p', 't',
                ' ', 'W', 'e', 'b',
                'w', 'o', 'r', 'k',
                's', 'I', 'm', 'p',
                'a', 'c', 't'
        });
        final String smallFont = new String(new char[]{
                '1', '6', 'p', 'x',
                ' ', 'W', 'e', 'b',
                'w', 'o', 'r', 'k',
                's', 'I', 'm', 'p',
                'a', 'c', 't'
        });

        // The territory percent comes from the player's territory. For example, 40 gives "40%" and a
        // 38px bar.
        int percent = mapInstance.getTerritory().getCoveragePercent();
        final String percentText = String.valueOf(percent) + new String(new char[]{'%'});
        final String bigFont = new String(new char[]{'4', '0', 'p', 'x',
                ' ', 'W', 'e', 'b',
                'w', 'o', 'r', 'k',
                's', 'I', 'm', 'p',
                'a', 'c', 't'});

        // The measuring font is also passed as nameFont, so the measured width matches the font
        // the name is later drawn in.
        CanvasDrawer.measureTextOn(canvas, profile.getName(), font, new CaptionLoader(this, ownershipText,
                smallFont, carsText, percentText, bigFont,
                images, font, percent));
    }
}
