/*
 * Shows widgets one after another from a list. Each widget gets a continuation as its hide
 * callback, so hiding it triggers the next one until the list is empty.
 */
package privabex.engine.client;

import java.util.List;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.util.Callback;

class TaskQueue implements Callback
{
    /**
     * Consumed from the front by runNext, so the list passed to the constructor shrinks as widgets
     * are shown.
     */
    final List items;

    TaskQueue(GameStartupTask task, List items)
    {
        this.items = items;
    }

    // Shows the next widget; the following one is shown once it finishes
    final void runNext()
    {
        // With an empty list nothing happens and the chain simply stops.
        if (!this.items.isEmpty())
        {
            Widget widget = (Widget)this.items.remove(0);
            widget.setHideCallback(new TaskQueueContinuation(this));
            widget.addToScreen();
        }
    }

    @Override
    public void perform()
    {
        this.runNext();
    }
}
