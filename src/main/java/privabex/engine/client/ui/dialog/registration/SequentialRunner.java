/*
 * Shows widgets from a list one at a time. runNext removes the first widget, gives it a hide
 * callback that calls runNext again, and adds it to the screen. An empty list stops the chain.
 */
package privabex.engine.client.ui.dialog.registration;

import java.util.List;

import privabex.engine.client.tasks.Widget;
import privabex.engine.client.util.Callback;

class SequentialRunner implements Callback {
    /**
     * This is the caller's own list, emptied as the widgets are shown.
     */
    final List remaining;

    SequentialRunner(MissionLoad missionLoad, List widgets) {
        remaining = widgets;
    }

    final void runNext() {
        if (!remaining.isEmpty()) {
            Widget next = (Widget) remaining.remove(0);

            // Show the following one once this one is hidden:
            next.setHideCallback(new NextStepCallback(this));

            next.addToScreen();
        }
    }

    @Override
    public void perform() {
        runNext();
    }
}
