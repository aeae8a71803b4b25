/*
 * A Callback set as a widget's hide callback that asks the queue to show its next widget.
 */
package privabex.engine.client;

import privabex.engine.client.util.Callback;

class TaskQueueContinuation implements Callback
{
    final TaskQueue queue;

    TaskQueueContinuation(TaskQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public void perform()
    {
        this.queue.runNext();
    }
}
