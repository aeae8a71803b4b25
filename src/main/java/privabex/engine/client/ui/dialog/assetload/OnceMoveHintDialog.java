/*
 * A 5000 ms tutorial hint that logs a step-complete stat on the first dismiss() call made while
 * MapScreen.shouldShowTutorial() is true, using its own flag instead of the base dismissal state.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

public class OnceMoveHintDialog extends TutorialDialog {

    /**
     * Becomes true on the first dismiss() call and is never cleared.
     */
    private boolean triggered;

    public OnceMoveHintDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(explainerSprite, explainerText);
    }

    @Override
    public int getDisplayDuration() {
        return 5000;
    }

    @Override
    public void dismiss() {
        // The flag is set before super.dismiss(), so repeat calls skip the stat even while the
        // base dismissal is still pending during its delay.
        if (!triggered && MapScreen.shouldShowTutorial())
        {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{' ', (char) (int) Math.abs(40.0), 'm', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), 'm', (char) Math.abs(101), 'n', (char) (int) Math.abs(116.0), (char) (int) Math.abs(44.0F), (char) Math.abs(32), 'j', 'o', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(41.0)}));
        }
        triggered = true;
        super.dismiss();
    }
}
