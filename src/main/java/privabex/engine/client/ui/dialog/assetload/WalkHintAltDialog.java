package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

/**
 * The step is logged only with offline access; WalkHintDialog logs the other case. After dismissal
 * the window stays up 3 s before removal.
 */
public class WalkHintAltDialog extends TutorialDialog {

    public WalkHintAltDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(explainerSprite, explainerText);
    }

    @Override
    public int getDismissDelay() {
        return 3000;
    }

    @Override
    public int getDisplayDuration() {
        return 5000;
    }

    @Override
    public void dismiss() {
        if (!isDismissRequested() && MapScreen.hasOfflineAccess()) {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(40L), (char) (int) Math.abs(104L), (char) (int) Math.abs(111.0), 'l', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), 'r', (char) Math.abs(44), ' ', 't', 'o', (char) Math.abs(117), (char) (int) Math.abs(99.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(41.0F)}));
        }
        super.dismiss();
    }
}
