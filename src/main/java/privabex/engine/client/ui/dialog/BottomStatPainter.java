/*
 * Repaints the bottom-left stat value on the profile card. It fills a 110x25 box with the border
 * colour to cover the previous text, then writes the new string over it. ProfileCardPainter
 * installs it as the dialog's nameCallback, so each fireNameChanged call redraws only this box on
 * the shared canvas.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CallbackParam;

class BottomStatPainter implements CallbackParam<String>
{
    final ProfileCardPainter cardPainter;
    final int baseX;
    final String font;

    BottomStatPainter(ProfileCardPainter cardPainter, int baseX, String font)
    {
        this.cardPainter = cardPainter;
        this.baseX = baseX;
        this.font = font;
    }

    @Override
    public void perform(String profileData)
    {
        // baseX is the workersIcon width passed by ProfileCardPainter, so the text starts 8px
        // right of an icon of that width placed at x 155. A 32px width gives x 195.
        int x = baseX + 155 + 8;
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.borderColor);
        ICanvas canvas = cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas;
        // With a middle baseline the text is centred on y 94, the same line ProfileCardPainter
        // centres the bottom-row icons on.
        final int y = 84;
        canvas.fillRect(x, y, 110, 25);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.labelColor);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setFont(font);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.fillText(profileData, x, y + 10);
    }
}
