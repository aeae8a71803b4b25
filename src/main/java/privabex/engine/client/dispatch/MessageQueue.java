/*
 * A base class for an engine-side message queue that buffers outgoing text entries and holds
 * incoming worker messages. writeEntry and writeTerminator append pipe-separated records to a
 * shared buffer under its lock, and flush moves them into a second buffer and hands it to the
 * subclass's sendBatch. enqueue collects incoming messages, and processPending later drains them
 * through a MessageDispatcher as received messages. dispatch sends outgoing messages through the
 * same dispatcher. Subclasses supply process, isReady, sendBatch and deliver.
 */
package privabex.engine.client.dispatch;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.worker.message.WorkerMessage;

public abstract class MessageQueue {
    /**
     * Set whenever the buffer gains data and cleared on flush, so flush can return early when
     * nothing was written.
     */
    private boolean dirty;
    private MessageDispatcher dispatcher = new MessageDispatcher();
    private List<WorkerMessage> pendingMessages = new ArrayList<WorkerMessage>();
    /**
     * Reused for every batch; each flush overwrites its contents before calling sendBatch.
     */
    private StringBuilder flushBuffer = new StringBuilder(4096);
    private StringBuilder buffer = new StringBuilder(4096);
    public void writeEntry(StringBuilder entry) {
        synchronized (buffer) {
            // Each record ends with '|'. For example, entries "a" and "b" followed by a terminator
            // give "a|b|^|".
            buffer.append(entry).append('|');
            dirty = true;
        }
    }
    public void writeTerminator() {
        synchronized (buffer) {
            buffer.append('^').append('|');
            dirty = true;
        }
    }
    protected abstract WorkerMessage process(WorkerMessage msg);
    public abstract boolean isReady();
    protected abstract void sendBatch(StringBuilder data);
    public void flush() {
        if (!dirty)
            return;
        synchronized(this.buffer) {
            // The buffer is copied and cleared under the lock, so writers can keep appending while
            // sendBatch runs outside it.
            this.flushBuffer.delete(0, this.flushBuffer.length());
            this.flushBuffer.append(this.buffer);
            this.buffer.delete(0, this.buffer.length());
            this.dirty = false;
        }
        sendBatch(this.flushBuffer);
    }
    public <T extends WorkerMessage> void send(T msg) {
        dispatch(msg, null);
    }
    /**
     * In normal mode the message is routed out to the host. In debug or test mode submit still
     * validates it, registers its callback and stamps it, but the subclass's deliver receives it
     * instead.
     */
    public <T extends WorkerMessage> void dispatch(T msg, CallbackParam<? extends WorkerMessage> onComplete) {
        if(!PrivabexEngineCoreLoader.isDebugOrTestMode()){
            dispatcher.submit(msg, onComplete, new MessageDispatcher.MessageCallback() {
                @Override
                public void handle(WorkerMessage message) {
                    dispatcher.routeMessage(message, false);
                }
            });
        }else{
            dispatcher.submit(msg, onComplete, new MessageDispatcher.MessageCallback() {
                @Override
                public void handle(WorkerMessage message) {
                    deliver(message);
                }
            });
        }
    }
    public void processPending() {
        WorkerMessage[] pending = null;
        // The list is copied and cleared under the lock, so messages enqueued while routing runs
        // wait for the next call.
        synchronized (pendingMessages) {
            if (!pendingMessages.isEmpty()) {
                pending = pendingMessages.toArray(new WorkerMessage[pendingMessages.size()]);
                pendingMessages.clear();
            }
        }
        if (pending != null) {
            for (int i = 0; i < pending.length; i++) {
                WorkerMessage msg = pending[i];
                try {
                    dispatcher.routeMessage(msg, true);
                } catch (RuntimeException e) {
                    Log.error(new StringBuilder()
                        .append(new String(new char[] {'E', 'r', 'r', (char) Math.abs(111), (char) Math.abs(114), ' ', (char) Math.abs(112), (char) Math.abs(114), (char) Math.abs(111), (char) Math.abs(99.0F), (char) Math.abs(101L), 's', 's', (char) Math.abs(115.0), (char) Math.abs(105L), (char) Math.abs(110L), (char) Math.abs(103), ' ', (char) Math.abs(109), (char) Math.abs(101L), 's', 's', (char) Math.abs(97.0), (char) Math.abs(103.0), (char) Math.abs(101L), ' ', '['}))
                        .append(msg)
                        .append(new String(new char[] {(char) Math.abs(93L), (char) Math.abs(58L) }))
                        .append(e)
                        .toString());
                    PrivabexEngineCoreLoader.getInstance().handleException(e);
                }
            }
        }
    }
    public void enqueue(WorkerMessage msg) {
        synchronized (pendingMessages) {
            pendingMessages.add(msg);
        }
    }
    protected abstract <T extends WorkerMessage> void deliver(T msg);
}
