/*
 * A tutorial hint displayed for 5000 ms with a 2500 ms dismiss delay; on its first dismiss request
 * it logs a step-complete stat when MapScreen reports offline access.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

public class StepCompleteAltHintDialog extends TutorialDialog {

    public StepCompleteAltHintDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(explainerSprite, explainerText);
    }

    /**
     * Above 1, so TutorialDialog.dismiss() schedules the removal task 2500 ms later instead of
     * running it at once.
     */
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
        if (!isDismissRequested() && MapScreen.hasOfflineAccess()) {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{' ', (char) (int) Math.abs(40.0), (char) Math.abs(100), (char) (int) Math.abs(114L), 'a', (char) Math.abs(119), ',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0), 'o', (char) Math.abs(117), (char) (int) Math.abs(99.0F), (char) Math.abs(104), (char) (int) Math.abs(41.0)}));
        }
        super.dismiss();
    }
}
