/*
 * Lets a human player choose between a product deal and a kilo deal, reporting the pick through
 * onChoose. Each offer is an item panel from ItemPanel.showItemWithBonus that its callback appends
 * to a column already placed in the row. Capacity is checked once at construction by adding 100 or
 * 1000 to the current product count and comparing with MAX_PRODUCT. A blocked offer is drawn at
 * 0.6 opacity and its button shows a message instead of choosing; an allowed choice hides the
 * dialog and then calls onChoose.
 */
package privabex.engine.client.ui.dialog.mission.deal;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.ingamemenu.BuyDialog;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanel;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanelButton;
import privabex.engine.client.ui.dialog2.layout.Element.ElementContainer;
import privabex.engine.client.ui.dialog2.layout.Element.ImageElement;
import privabex.engine.client.ui.dialog2.layout.Element.SpacerElement;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.VoidCallback;

public class DealDialogBuyerChoose extends GenericDialog {

    public DealDialogBuyerChoose(final HumanPlayer player, final boolean kilos , final CallbackParam<Buyable.BuyableOnDealMission> onChoose) {
        super("Deal - Choose Item", false, true, true);
        setModalWithDarkness();
        setDarkness(false);
        // The field declared below is assigned here, before any use, and getElementContainer
        // returns it.
        rootContainer = new VerticalContainer();
        rootContainer.add(new SpacerElement(1, 15));

        final ElementContainer contentRow = new HorizontalContainer();
        rootContainer.add(contentRow);

        //<editor-fold desc="Product">
        final boolean overCapacity = player.getInventory().getProductCount() + 100 > GameConstants.MAX_PRODUCT;

        final VerticalContainer drugsHolder = new VerticalContainer();
        // Both columns are added to the row before their panels load, so left-to-right order stays
        // fixed whatever order the panel callbacks run in.
        contentRow.add(drugsHolder);
        final VoidCallback onBuyItem = new VoidCallback() {
            public void perform() {
                // Uses the flag computed when the dialog was built; e.g. with MAX_PRODUCT at 1000
                // and 950 product held, 950 + 100 = 1050 exceeds it and the message is shown.
                if (overCapacity) {
                    BuyDialog.showMaxProductReachedMessage();
                } else {
                    // The dialog is hidden before the choice is reported, so onChoose runs with
                    // this dialog already hidden.
                    hideDialog();
                    onChoose.perform(Buyable.PRODUCT_DEAL);
                }
            }
        };
        ItemPanelButton button = new ItemPanelButton(onBuyItem, new ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buybutton_small.png")));
        ItemPanel.showItemWithBonus(Buyable.PRODUCT_DEAL, button, -1, new CallbackParam<ItemPanel.ItemPanelLayout>() {
            public void perform(ItemPanel.ItemPanelLayout itemPanelLayout) {
                drugsHolder.add(itemPanelLayout.itemPanelLayout);
                if (overCapacity) {
                    drugsHolder.setOpacity(0.6f);
                }
            }
        });
        //</editor-fold>

        //<editor-fold desc="Buy Kilos">
        final boolean kiloOverCapacity = player.getInventory().getProductCount() + 1000 > GameConstants.MAX_PRODUCT;

        final VerticalContainer kiloHolder = new VerticalContainer();
        contentRow.add(kiloHolder);
        final VoidCallback onBuyKilos = new VoidCallback() {
            public void perform() {
                // A dealer without kilos is reported before capacity is checked, so that message
                // wins even when the player is also over capacity.
                if (!kilos) {
                    new QuickMessageDialog("Dealer does not have any kilos.", true).show();
                } else if (kiloOverCapacity) {
                    BuyDialog.showMaxProductReachedMessage();
                } else {
                    hideDialog();
                    onChoose.perform(Buyable.PRODUCT_KILO_DEAL);
                }
            }
        };



        ItemPanel.showItemWithBonus(Buyable.PRODUCT_KILO_DEAL,
                new ItemPanelButton(onBuyKilos, new ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buybutton_small.png"))), -1,
                new CallbackParam<ItemPanel.ItemPanelLayout>() {
                    public void perform(ItemPanel.ItemPanelLayout itemPanelLayout) {
                        kiloHolder.add(itemPanelLayout.itemPanelLayout);
                        // Dimmed when either blocking condition holds, matching the two refusals
                        // in onBuyKilos.
                        if (!kilos || kiloOverCapacity) {
                            kiloHolder.setOpacity(0.6f);
                        }
                    }
                });

        //</editor-fold>

        setElementLayout(rootContainer);
    }

    private VerticalContainer rootContainer;

    /**
     * Returns the same vertical container passed to setElementLayout in the constructor.
     */
    @Override
    public ElementContainer getElementContainer() {
        return rootContainer;
    }


}
