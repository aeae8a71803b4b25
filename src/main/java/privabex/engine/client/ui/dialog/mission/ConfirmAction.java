/*
 * Confirms the deal selected in a MissionDialog at most once per instance. It logs the selected
 * deal, then compares the profile's money with the deal's price. If the player can pay, it closes
 * all dialogs and hands off to a SendMissionCreateAction built from this object. The performed
 * flag is the only mutable state, and it is set before any check, so a second call does nothing
 * even when the first stopped for lack of money.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog.DialogManager;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

/**
* Runs once when the player confirms: logs the choice, checks the player's money and then runs the mission creation callback.
*/
class ConfirmAction implements Callback {
    /**
     * Set on the first perform call and never cleared, so a purchase refused for low money still
     * uses up the confirmation.
     */
    boolean performed = false;
    final MissionDialog dialog;
    final HumanPlayer player;
    /**
     *Passed to the selected deal when looking up its price.
     */
    final boolean useBonus;
    final TargetInfo info;

    ConfirmAction(MissionDialog dialog, HumanPlayer player, boolean useBonus, TargetInfo info) {
        this.dialog = dialog;
        this.player = player;
        this.useBonus = useBonus;
        this.info = info;
    }

    @Override
    public void perform() {
        if (performed) {
            return;
        }
        performed = true;
        // Runtime failures in logging or the price lookup are rethrown wrapped, with the selected
        // deal appended to the message. The early return for low money only shows the hint and
        // leaves the dialogs open.
        try {
            Stats.logResourceDetail(Stats.StatsResource.MISSION_DIALOG_CONFIRM, new String ( new char[] {' ', '-', ' ', 'M', 'i', 's'
, 's', 'i', 'o', 'n', ' ', '\''}) + dialog.selectedDeal.getLabel() + new String(new char[] {'\''}));
            int playerMoney = player.getProfile().getMoney();
            int price = dialog.selectedDeal.getAmount(useBonus);
            // Equal amounts pass: 500 money against a price of 500 continues to mission creation.
            if (playerMoney < price) {
                ItemPurchaseDialog.showKillForMoneyHint();
                return;
            }
        } catch (RuntimeException e) {
            throw new RuntimeException(new String ( new char[] {'E', 'r', 'r', 'o', 'r', ' ', 'i', 'n', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n'
, ' ', 'c', 'o', 'n', 'f', 'i', 'r', 'm', ' ', 'h', 'a', 'n', 'd', 'l', 'e', 'r', ',',
 ' ', 'b', 'e', 'f', 'o', 'r', 'e', ' ', 'b', 'a', 'c', 'k', 'e', 'n', 'd', ' ', 'c', 'a', 
'l', 'l', ',', ' ', 's', 'e', 'l', 'e', 'c', 't', 'e', 'd', ' ', 'm', 'i', 's', 's', 'i', 'o', 
'n', ' ', '=', ' '}) + dialog.selectedDeal, e);
        }
        // All dialogs are closed before the create action is built or run.
        DialogManager.getInstance().closeAll();
        final Callback sendMissionCreateAction = new SendMissionCreateAction(this);
        // A positive profile id routes the action through MapScreen.runCallback with both flags
        // true. An id of zero or below runs it directly within this call.
        if (player.getProfile().getId() > 0) {
            MapScreen.getInstance().runCallback(sendMissionCreateAction, true, true);
        } else {
            sendMissionCreateAction.perform();
        }
    }
}
