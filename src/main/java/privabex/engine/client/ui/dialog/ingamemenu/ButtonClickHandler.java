/*
 * Serves as the click mapper for the menu's canvas element. A click runs the action of the task's
 * menu item and returns true, or returns false when the task has no item.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.ui.dialog2.layout.LayoutElement.IntRect;
import privabex.engine.client.util.Mapper;

class ButtonClickHandler implements Mapper<IntRect, Boolean> {
    final MenuContentBuilder builder;

    ButtonClickHandler(MenuContentBuilder builder) {
        this.builder = builder;
    }

    @Override
    public Boolean perform(IntRect rect) {
        if(builder.task.item != null){
            builder.task.item.action.perform();
            return true;
        }
        return false;
    }
}
