/*
 * A 5000 ms tutorial hint whose dismiss logs a step-complete stat at most once, guarded by its own
 * flag and by MapScreen.shouldShowTutorial() rather than by the base class's dismissal state.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

public class OnceKeysHintDialog extends TutorialDialog {

    /**
     * Set on every dismiss() call, whether or not the stat was logged, so a call made while the
     * tutorial is off also blocks logging on any later call.
     */
    private boolean triggered;

    public OnceKeysHintDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(explainerSprite, explainerText);
    }

    @Override
    public int getDisplayDuration() {
        return 5000;
    }

    @Override
    public void dismiss() {
        if (!triggered && MapScreen.shouldShowTutorial())
        {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{' ', (char) (int) Math.abs(40L), (char) Math.abs(109), 'o', (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(116L), (char) Math.abs(44), ' ', (char) (int) Math.abs(107.0F), 'e', (char) (int) Math.abs(121L), (char) (int) Math.abs(115.0F), ')'}));
        }
        triggered = true;
        super.dismiss();
    }
}
