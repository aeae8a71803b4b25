package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ImageButton;
import privabex.engine.client.util.Callback;

/**
 * Pairs a click action with the layout element that shows the item. The constructor makes the
 * action the element's hit action only when an action is given and the element has no hit action
 * yet, so an existing one is kept. If an action is given and stack is null, the call throws a
 * NullPointerException.
 */
public class MenuItem {

    public Callback action;
    public LayoutElement element;


    public MenuItem(Callback action, ImageButton stack) {
        this.action = action;
        this.element = stack;
        if (action != null && stack.getHitAction() == null) {
            stack.withHitAction(action);
        }
    }
}
