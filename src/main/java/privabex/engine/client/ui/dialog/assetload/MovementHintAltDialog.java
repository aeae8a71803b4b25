/*
 * A tutorial hint shown for 5000 ms that, on its first dismiss request, logs a
 * tutorial-step-complete stat only when MapScreen reports offline access, then hands off to the
 * shared TutorialDialog dismissal.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

public class MovementHintAltDialog extends TutorialDialog {

    public MovementHintAltDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(explainerSprite, explainerText);
    }

    @Override
    public int getDisplayDuration() {
        return 5000;
    }

    @Override
    public void dismiss() {
        // isDismissRequested() turns true inside super.dismiss(), so this check limits the stat to
        // the first call; later calls reach super.dismiss(), which returns at once.
        if (!isDismissRequested() && MapScreen.hasOfflineAccess()) {
            Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0), 'm', (char) (int) Math.abs(111.0F), 'v', 'e', 'm', (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(116L), (char) (int) Math.abs(44.0), ' ', 't', 'o', (char) (int) Math.abs(117.0), (char) (int) Math.abs(99L), 'h', (char) (int) Math.abs(41.0F)}));
        }
        super.dismiss();
    }
}
