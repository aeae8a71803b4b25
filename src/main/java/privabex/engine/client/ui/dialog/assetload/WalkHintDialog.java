package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

/**
 * The step is logged only without offline access; WalkHintAltDialog logs the offline case. After
 * dismissal the window stays up 3 s before removal.
 */
public class WalkHintDialog extends TutorialDialog {

    public WalkHintDialog(PlatformBitmap explainerSprite, String explainerText) {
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
        if (!isDismissRequested() && !MapScreen.hasOfflineAccess()) {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(108), 's', (char) (int) Math.abs(116L), 'e', 'r', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), 'o', (char) Math.abs(117), (char) Math.abs(115), (char) (int) Math.abs(101.0F), (char) Math.abs(41)}));
        }
        super.dismiss();
    }
}
