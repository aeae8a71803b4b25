/*
 * Fourth link of the measuring chain. It keeps the ownership caption's measured width and receives
 * the cars caption's measured width. It then measures the percentage text in the big font and
 * hands the result on to ProfileCardPainter.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

class NestedLabelPainter implements CallbackParam<Integer>
{
    final SecondLabelLoader secondLabel;
    final Integer width;

    NestedLabelPainter(SecondLabelLoader secondLabel, Integer width)
    {
        this.secondLabel = secondLabel;
        this.width = width;
    }

    @Override
    public void perform(Integer percentWidth)
    {
        CaptionLoader captionLoader = secondLabel.caption;
        CanvasDrawer.measureTextOn(
            captionLoader.resourceLoad.canvas,
            captionLoader.percentText,
            captionLoader.bigFont,
            new ProfileCardPainter(this, percentWidth));
    }
}
