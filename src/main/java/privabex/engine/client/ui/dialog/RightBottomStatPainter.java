/*
 * Repaints the bottom-right stat value on the profile card. It fills a 60x25 box with the border
 * colour to cover the previous text, then writes the new string over it. ProfileCardPainter
 * installs it as the dialog's countCallback, so each fireCountChanged call redraws only this box.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CallbackParam;

class RightBottomStatPainter implements CallbackParam<String>
{
    final ProfileCardPainter cardPainter;
    final int baseX;
    final String font;

    RightBottomStatPainter(ProfileCardPainter cardPainter, int baseX, String font)
    {
        this.cardPainter = cardPainter;
        this.baseX = baseX;
        this.font = font;
    }

    @Override
    public void perform(String profileData) {
        // baseX is the teamIcon width, so the text starts 8px right of an icon of that width
        // placed at x 310; a 32px width gives x 350.
        int x = baseX + 310 + 8;
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.borderColor);
        ICanvas canvas = cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas;
        // With a middle baseline the text is centred on y 94, the line the bottom-row icons are
        // centred on.
        final int y = 84;
        canvas.fillRect(x, y, 60, 25);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.labelColor);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setFont(font);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas.fillText(profileData, x, y + 10);
    }
}
