/*
 * An 8000 ms tutorial hint that logs a step-complete stat on its first dismiss request only when
 * MapScreen reports no offline access, the reverse of the Alt variant's condition.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

public class MovementHintDialog extends TutorialDialog {


    public MovementHintDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(explainerSprite, explainerText);
    }

    @Override
    public int getDisplayDuration() {
        return 8000;
    }

    @Override
    public void dismiss() {
        // The check runs before super.dismiss() marks the request pending, so the stat goes out at
        // most once per instance; the default 1000 ms dismiss delay from TutorialDialog applies.
        if (!isDismissRequested() && !MapScreen.hasOfflineAccess()) {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{(char) (int) Math.abs(32.0F), '(', (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0F), 'v', 'e', (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) Math.abs(110), 't', (char) Math.abs(44), (char) (int) Math.abs(32.0), 'm', 'o', 'u', (char) Math.abs(115), (char) (int) Math.abs(101.0F), (char) Math.abs(41)}));
        }
        super.dismiss();
    }
}
