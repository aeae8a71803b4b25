/*
 * Third link of the measuring chain. It keeps the padded name width and receives the ownership
 * caption's measured width. It then measures the cars caption in the small font and passes that
 * width on to NestedLabelPainter.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

class SecondLabelLoader implements CallbackParam<Integer>
{
    final CaptionLoader caption;
    final Integer width;

    SecondLabelLoader(CaptionLoader captionLoader, Integer width)
    {
        this.caption = captionLoader;
        this.width = width;
    }

    @Override
    public void perform(Integer width2)
    {
        CaptionLoader captionLoader = caption;
        CanvasDrawer.measureTextOn(
            captionLoader.resourceLoad.canvas,
            captionLoader.carsText,
            captionLoader.smallFont,
            new NestedLabelPainter(this, width2));
    }
}
