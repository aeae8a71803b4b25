/*
 * Finishes a share: it records success statistics and a log line naming the login display name,
 * the player's profile name and id and the prompt, closes the share dialog, refreshes the map,
 * grants a one-time bonus, and then shows a timed confirmation. It reads the dialog, prompt and
 * player from the ShareAcceptedAction that built it, and requires login info to be present when it
 * runs.
 */
package privabex.engine.client.integration.facebook.share;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

class ShareSuccessAction implements Callback {
    final ShareAcceptedAction parent;
    /**
     * Guards the reward per instance: on the first perform the player gains 10 points and a
     * floating RESPECT icon of 10 is drawn; any later perform of the same object skips both.
     */
    boolean bonusGranted;

    ShareSuccessAction(ShareAcceptedAction parent) {
        this.parent = parent;
    }

    @Override
    public void perform() {
        Stats.StatsResource resource = Stats.StatsResource.FACEBOOK_SHARE_SUCCESS;
        Stats.logResource(resource);
        // The same resource is logged twice, once as a plain count and once with the prompt
        // message appended as detail.
        Stats.logResourceDetail(resource, new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(45.0), (char) Math.abs(32)})+parent.prompt.getMessage());
        // getFacebookLoginInfo() is dereferenced without a null check, so this must only run after
        // login info exists, as it does in the direct-URL branch that hands this object out.
        MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(70.0), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99.0F), (char) Math.abs(101), 'b', (char) (int) Math.abs(111L), 'o',
                (char) (int) Math.abs(107L), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(104L), (char) Math.abs(97), (char) (int) Math.abs(114.0F), 'i', 'n',
                (char) Math.abs(103), ' ', 's', (char) (int) Math.abs(117L), (char) (int) Math.abs(99.0),
                (char) Math.abs(99), (char) Math.abs(101), 'e', (char) (int) Math.abs(100.0), 'e',
                (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), 'o',
                (char) (int) Math.abs(114.0F), ' ', 'u', (char) (int) Math.abs(115L), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(114.0), ' ', '['})+PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo().getDisplayName()
                +new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(44L), ' ', 'p',
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), ' ', '=', ' ', (char) (int) Math.abs(91.0F)})
                +parent.player.getProfile().getName()+new String(new char[]{(char) Math.abs(47)})+parent.player.getProfile().getId()
                +new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(61.0F), ' ', (char) Math.abs(91)})+String.valueOf(parent.prompt)
                +new String(new char[]{(char) (int) Math.abs(93.0)}));
        // Closing comes first, so the share window is already gone when the map is refreshed and
        // the bonus icon is added.
        parent.dialog.removeFromScreen();
        MapScreen.getInstance().refresh2();
        if(!bonusGranted){
            bonusGranted = true;
            parent.player.addPoints(10);
            MapScreen.getInstance().addDrawable(new FloatingBonusIcon(parent.player, FloatingBonusType.RESPECT, 10));
        }

        // The confirmation is shown on every call, including calls where the bonus was already
        // granted.
        TimedDialog dialog = new TimedDialog(new String(new char[]{(char) Math.abs(80), (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F),
                (char) Math.abs(103), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) Math.abs(115),
                'h', (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(33.0F)}), true);
        dialog.addToScreen();
    }
}
