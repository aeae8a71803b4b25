/*
 * Holds the parameters of one menu dialog as final fields, queued by MenuDialogs. When run, it
 * starts loading the product's sprite and gives a MenuContentBuilder built on this task as the
 * receiver. The builder then reads product, item, cost, kiloCost, badgeValue and count from here,
 * and it ends by passing the MenuContent to callback.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.domain.ProductType;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

final class ShowMenuTask implements Callback {
    final ProductType product;
    final MenuItem item;
    final int cost;
    final int kiloCost;
    final int badgeValue;
    final int count;
    /**
     * The callback is declared as a raw CallbackParam. It receives a MenuDialogs.MenuContent when
     * the builder finishes.
     */
    final CallbackParam callback;

    ShowMenuTask(ProductType product, MenuItem item, int cost, int kiloCost, int badgeValue, int count, CallbackParam callback) {
        this.product = product;
        this.item = item;
        this.cost = cost;
        this.kiloCost = kiloCost;
        this.badgeValue = badgeValue;
        this.count = count;
        this.callback = callback;
    }

    @Override
    public void perform() {
        // The item is passed along to the image composer, while the builder reaches it through
        // this task.
        MenuDialogs.loadImageByPath(product.getSpritePath(), item, new MenuContentBuilder(this));
    }
}
