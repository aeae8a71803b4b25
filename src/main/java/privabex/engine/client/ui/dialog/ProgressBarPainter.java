/*
 * Paints the translucent green fill that shows territory coverage inside the Territory bar.
 * ProfileCardPainter passes it as the clickAction of drawLabeledBarSimple, so it runs between that
 * method's save and restore and its style changes do not persist.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.util.Callback;

class ProgressBarPainter implements Callback {
    final ProfileCardPainter cardPainter;

    ProgressBarPainter(ProfileCardPainter cardPainter) {
        this.cardPainter = cardPainter;
    }

    @Override
    public void perform() {
        // Bar height scales with the territory percentage
        int height = Math.round(cardPainter.nestedLabel.secondLabel.caption.percent * 95f / 100f);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas
                .setFillStyle("#80ff80");
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas
                .setGlobalAlpha(0.15);
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas
                .setShadowColor("#80ff80");
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas
                .setLineWidth(20);
        // The fill has its bottom edge fixed at y 260 (95 + 165) and grows upward, so height 38
        // puts its top at 222. It spans the bar's 140px width at x 310.
        cardPainter.nestedLabel.secondLabel.caption.resourceLoad.canvas
                .fillRect(
                        310,
                        95 - height + 165,
                        140, height);
    }
}
