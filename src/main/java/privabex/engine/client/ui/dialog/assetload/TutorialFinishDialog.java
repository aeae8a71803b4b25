/*
 * The last tutorial popup: it shows the given image beside the given text and a button, and
 * dismissing it ends the tutorial by setting the completion cookie, restarting with a new profile
 * and logging the completion stat. The base onHide() calls onShow2(), which this class maps to
 * dismiss(), and the dismiss delay is 1, so the finish steps run as soon as onHide() runs or the
 * button is pressed.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

public class TutorialFinishDialog extends TutorialDialog {

    public TutorialFinishDialog(PlatformBitmap frameSprite, String frameText) {
        // The base constructor gets no content, so the layout is built and set right after; the
        // base still marks the dialog dismissed when the tutorial is off.
        super((LayoutElement.LayoutContainer) null);

        LayoutElement.LayoutContainer content = buildLayout(frameSprite, frameText);

        setLayout(content);
    }

    private LayoutElement.LayoutContainer buildLayout(PlatformBitmap frameSprite, String frameText) {
        LayoutElement text = new StackLayout(new TextElement(frameText), new LayoutElement.Spacer(1, 15), new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(116), (char) (int) Math.abs(97.0), 'r', 't', '!'}),100,new Callback() {

            boolean fired;

            @Override
            public void perform() {
                // ignore repeated clicks
                if (fired) return;
                fired = true;

                TutorialFinishDialog.this.dismiss();
            }
        },-1,-1)));
        text.setHAlign(110);
        // A row made of a 10 px margin, the image, a 15 px gap, the text column and another 10 px
        // margin.
        return new HorizontalLayout(new LayoutElement.Spacer(10,-1), new LayoutElement.ImageButton(frameSprite), new LayoutElement.Spacer(15, -1), text, new LayoutElement.Spacer(10, -1));
    }

    @Override
    public void onShow2()
    {
        dismiss();
    }

    @Override
    public int getDismissDelay() {
        // A delay of 1 fails the base's greater-than-1 test, so super.dismiss() removes the dialog
        // at once and isDismissed() is true when it returns.
        return 1;
    }

    @Override
    public int getDisplayDuration() {
        return 1;
    }

    @Override
    public void dismiss() {
        // Checks only isDismissed(); because super.dismiss() completes within this call, a second
        // call still stops here. A dialog built with the tutorial off returns here without running
        // any finish steps.
        if (isDismissed()) return;
        Log.debug(new String(new char[]{'M', 'a', 'r', (char) (int) Math.abs(107L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L), 'a', (char) Math.abs(108), (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(112.0), (char) Math.abs(108), 'e', (char) Math.abs(116), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L)}));

        MapScreen.getInstance().applyPause(true, true);
        super.dismiss();
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, new String(new char[]{(char) (int) Math.abs(116.0F), 'r', (char) Math.abs(117), (char) (int) Math.abs(101.0)}));
        // Runs after super.dismiss(), so the dialog is already marked dismissed when the restart
        // is requested.
        PrivabexEngineCoreLoader.getInstance().restartWithNewProfile(false);

        Stats.logResource(Stats.StatsResource.TUTORIAL_COMPLETE);
    }

    @Override
    boolean pausesEngine() {
        return false;
    }

}
