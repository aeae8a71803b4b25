/*
 * A tutorial hint displayed for 5000 ms with a 2500 ms dismiss delay; on its first dismiss request
 * it logs a step-complete stat when MapScreen reports no offline access.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

public class StepCompleteHintDialog extends TutorialDialog {

    public StepCompleteHintDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(explainerSprite, explainerText);
    }

    @Override
    public int getDismissDelay() {
        return 2500;
    }

    @Override
    public int getDisplayDuration() {
        return 5000;
    }

    @Override
    public void dismiss() {
        // Logged at most once: the base dismiss() marks the request pending, and
        // isDismissRequested() reads that flag on any later call.
        if (!isDismissRequested() && !MapScreen.hasOfflineAccess()) {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{(char) Math.abs(32), (char) Math.abs(40), (char) Math.abs(100), (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(119.0F), ',', ' ', (char) (int) Math.abs(109L), 'o', (char) Math.abs(117), (char) (int) Math.abs(115L), (char) Math.abs(101), (char) (int) Math.abs(41L)}));
        }
        super.dismiss();
    }
}
