/*
 * Set as a widget's hide callback, so that hiding the widget makes the shared SequentialRunner
 * show the next one.
 */
package privabex.engine.client.ui.dialog.registration;

import privabex.engine.client.util.Callback;

class NextStepCallback implements Callback {
    final SequentialRunner runner;

    NextStepCallback(SequentialRunner sequentialRunner) {
        runner = sequentialRunner;
    }

    @Override
    public void perform() {
        runner.runNext();
    }
}
