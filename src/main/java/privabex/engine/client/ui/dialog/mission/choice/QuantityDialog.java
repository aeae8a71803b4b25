/*
 * Reuses ItemPurchaseDialog for one product, passing 1 and the given quantity along with the
 * callback. It replaces the header with a message naming that quantity as the maximum available.
 */
package privabex.engine.client.ui.dialog.mission.choice;

import privabex.engine.client.domain.ProductType;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.util.CallbackParam;

public class QuantityDialog extends ItemPurchaseDialog {

    /**
     * Kept only to build the header text.
     */
    private int quantity;

    public QuantityDialog(ProductType definition, int quantity, CallbackParam<Integer> callback) {
        super(definition, null, null, -1, 1, quantity, callback);
        this.quantity = quantity;
    }

    @Override
    protected String getHeaderText() {
        return new String ( new char[] {'M', 'a', 'x', '.', ' '}) + quantity + new String ( new char[] {' ', 'a', 'v', 'a', 'i', 'l', 'a', 'b'
, 'l', 'e', '!'});
    }

}
