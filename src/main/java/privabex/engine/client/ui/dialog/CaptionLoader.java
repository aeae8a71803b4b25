/*
 * Second link of the measuring chain that lays out the profile card. It receives the measured
 * width of the player name and starts measuring the ownership caption. It also carries the texts,
 * fonts, image map and territory percentage that the later painters read back through their
 * caption field.
 */
package privabex.engine.client.ui.dialog;

import java.util.Map;

import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

class CaptionLoader implements CallbackParam<Integer>
{
    final ResourceLoadCallback resourceLoad;
    final String ownershipText;
    final String smallFont;
    final String carsText;
    final String percentText;
    final String bigFont;

    final Map<String, PlatformBitmap> images;

    final String nameFont;
    final int percent;

    CaptionLoader(ResourceLoadCallback resourceLoadCallback, String ownershipText, String smallFont, String carsText,
            String percentText, String bigFont, Map<String, PlatformBitmap> images, String nameFont, int percent)
    {
        this.resourceLoad = resourceLoadCallback;
        this.ownershipText = ownershipText;
        this.smallFont = smallFont;
        this.carsText = carsText;
        this.percentText = percentText;
        this.bigFont = bigFont;
        this.images = images;
        this.nameFont = nameFont;
        this.percent = percent;
    }

    @Override
    public void perform(Integer module)
    {
        CaptionLoader loader = this;
        // The name width is padded by 15 before being handed on. ProfileCardPainter centres the
        // name and places the pencil icon with this padded width, so a 120px name becomes 135.
        Integer labelWidth = module + 15;
        CanvasDrawer.measureTextOn(
            loader.resourceLoad.canvas,
            loader.ownershipText,
            loader.smallFont,
            new SecondLabelLoader(loader, labelWidth));
    }
}
