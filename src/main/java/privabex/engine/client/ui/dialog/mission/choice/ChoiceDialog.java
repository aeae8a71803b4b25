/*
 * A popup that lets the player pick one of two bonus products, productBonus and productKiloBonus.
 * Each is shown through MenuDialogs.openItemDialogSimple in its own column of a single row.
 * Eligibility is computed once in the constructor from the profile's drug count against
 * GameConstants.limit, plus the available flag. An ineligible item is drawn at 0.6 scale, and its
 * button shows a message instead of buying. A valid pick removes the dialog and then passes the
 * chosen product to the caller's callback.
 */
package privabex.engine.client.ui.dialog.mission.choice;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.ProductType.BonusProduct;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog.ingamemenu.MenuItem;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

public class ChoiceDialog extends PopupDialog {

    /**
     * Returned from getLayout, so the popup's layout is this stack.
     */
    private StackLayout content2;

    public ChoiceDialog(HumanPlayer player, final boolean available, final CallbackParam<BonusProduct> callback) {
        super(new String ( new char[] {'D', 'e', 'a', 'l', ' ', '-', ' ', 'C', 'h', 'o', 'o'
, 's', 'e', ' ', 'I', 't', 'e', 'm'}), false, true, true);
        enableFullScreen();
        setBlocking(false);
        content2 = new StackLayout();
        content2.add(new LayoutElement.Spacer(1, 15));
        LayoutContainer row = new HorizontalLayout();
        content2.add(row);
        // whether this purchase would go over the limit
        final int trashRemoved = player.getProfile().getDrugs() + 100;
        final int trashLimit = GameConstants.limit;
        final boolean exceeds = trashRemoved > trashLimit;
        final StackLayout column = new StackLayout();
        row.add(column);
        Callback action = new Callback() {
            @Override
            public void perform() {
                // Uses the value captured at construction, so a profile change while the dialog is
                // open is not reflected.
                if (exceeds) {
                    ItemPurchaseDialog.showCarryLimitMessage();
                    return;
                }

                // The dialog is removed before the callback, so the callback runs with this popup
                // already off screen.
                removeFromScreen();
                callback.perform(ProductType.productBonus);
            }
        };
        MenuDialogs.openItemDialogSimple(ProductType.productBonus, new MenuItem(action, new LayoutElement.ImageButton(MapScreen.getGameEngine().getImageManager().getReady(new String ( new char[] {'/', 'g', 'f', 'x', '/', 
'd', 'i', 'a', 'l', 'o', 'g', '/', 's', 'h', 'o', 'p', '/', 
'b', 'u', 'y', 'b', 'u', 't', 't', 'o', 'n', '_', 's', 
'm', 'a', 'l', 'l', '.', 'p', 'n', 'g'})))), -1, new CallbackParam<MenuDialogs.MenuContent>() {
            @Override
            public void perform(MenuDialogs.MenuContent content) {
                // content.top is added when openItemDialogSimple calls back, and the shrink marks
                // the item as blocked.
                column.add(content.top);
                if (exceeds) {
                    column.setScale(0.6f);
                }
            }
        });
        // The kilo option adds 1000. With the same limit of 1000, any count above zero blocks it.
        final boolean nearLimit = player.getProfile().getDrugs() + 1000 > trashLimit;
        final StackLayout column2 = new StackLayout();
        row.add(column2);
        Callback action2 = new Callback() {
            @Override
            public void perform() {
                // Availability is checked first. When it is false, the timed message shows
                // whatever the limit check would say.
                if (!available) {
                    new TimedDialog(new String ( new char[] {'D', 'e', 'a', 'l', 'e', 'r', ' ', 'd', 'o', 'e', 's'
, ' ', 'n', 'o', 't', ' ', 'h', 'a', 'v', 'e', ' ', 'a', 'n', 'y', ' ', 'k', 'i', 'l', 'o'
, 's', '.'}), true).addToScreen();
                } else if (nearLimit) {
                    ItemPurchaseDialog.showCarryLimitMessage();
                } else {
                    removeFromScreen();
                    callback.perform(ProductType.productKiloBonus);
                }
            }
        };
        // Uses the same buy button image as the first item.
        MenuDialogs.openItemDialogSimple(ProductType.productKiloBonus, new MenuItem(action2, new LayoutElement.ImageButton(MapScreen.getGameEngine().getImageManager().getReady(new String ( new char[] {'/', 'g', 'f', 'x', '/', 
'd', 'i', 'a', 'l', 'o', 'g', '/', 's', 'h', 'o', 'p', '/', 
'b', 'u', 'y', 'b', 'u', 't', 't', 'o', 'n', '_', 's', 
'm', 'a', 'l', 'l', '.', 'p', 'n', 'g'})))), -1, new CallbackParam<MenuDialogs.MenuContent>() {
            @Override
            public void perform(MenuDialogs.MenuContent content) {
                column2.add(content.top);
                // Shrunk when either check would block the purchase.
                if (!available || nearLimit) {
                    column2.setScale(0.6f);
                }
            }
        });
        // Set after both openItemDialogSimple calls; the columns are filled whenever their
        // callbacks run.
        setContent(content2);
    }

    @Override
    public LayoutContainer getLayout() {
        return content2;
    }

}
