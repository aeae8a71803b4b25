/*
 * Routes worker messages in both directions and pairs requests with their responses by correlation
 * id. routeMessage fires an event, then hands a message to the game engine's message queue when
 * receiving or to the worker host when sending. It checks that a reply exists exactly when the
 * message demands one, and forwards any reply back the opposite way. submit registers a completion
 * callback under the correlation id, stamps the send time and passes the message to a
 * caller-supplied MessageCallback. A later non-async message with a matching id and no reply of
 * its own removes that entry and runs its callback, so pendingCallbacks is the state the two
 * methods share.
 */
package privabex.engine.client.dispatch;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.worker.message.WorkerMessage;

class MessageDispatcher {
    /**
     * Keyed by correlation id: submit adds entries and routeMessage removes one on the first
     * matching response. A second submit with the same id before the response replaces the earlier
     * callback. The map is a plain HashMap with no locking of its own.
     */
    private Map<String, PendingCallback> pendingCallbacks = new HashMap<>();
    /**
     * With receiver true the message came in and is processed locally by the engine's queue; with
     * false it goes out to the worker host through request.
     */
    void routeMessage(WorkerMessage msg, boolean receiver) {
        // The event is fired before any processing, so listeners see every message, including ones
        // whose handling fails below.
        EventSource.fire(new WorkerMessageEvent(msg));
        WorkerMessage replyTo = null;
        try {
            if (receiver) {
                replyTo = MapScreen.getGameEngine().getMessageQueue().process(msg);
            } else {
                replyTo = WorkerManager.getInstance().getHost().request(msg);
            }
        } catch (RuntimeException e) {
            throw new RuntimeException(new String(new char[] {'E', 'r', (char) Math.abs(114L), (char)Math.abs(111.0), (char)Math.abs(114.0), (char)Math.abs(32.0), (char)Math.abs(112.0), (char) Math.abs(114L), (char)Math.abs(111L), (char)Math.abs(99), (char)Math.abs(101.0), 's', 's', (char) Math.abs(105.0F), (char) Math.abs(110.0), 'g', (char) Math.abs(32.0), 'm', 'e', (char) Math.abs(115L), 's', 'a', (char) Math.abs(103), (char) Math.abs(101.0), (char) Math.abs(32.0), (char) Math.abs(91.0) }) + msg + new String(new char[] {(char) Math.abs(93L) }), e);
        }
        // A message that requires a correlation id and is not async must produce a reply; a null
        // reply is rejected here. Async messages may return null.
        if (msg.isCorrelationIdRequired() && (replyTo == null && !msg.isAsync())) {
            throw new IllegalStateException(new String(new char[] {(char) Math.abs(82.0), (char) Math.abs(101L), (char) Math.abs(116.0F), (char) Math.abs(117), 'r', (char) Math.abs(110), 'i', (char) Math.abs(110), (char) Math.abs(103.0), (char) Math.abs(32.0), (char) Math.abs(110), (char) Math.abs(117.0), (char) Math.abs(108), (char) Math.abs(108.0F), (char) Math.abs(32L), (char) Math.abs(102.0F), (char) Math.abs(111L), (char) Math.abs(114L), ' ', 'r', (char) Math.abs(101), 'q', (char) Math.abs(117L), (char) Math.abs(101), (char) Math.abs(115.0F), (char) Math.abs(116.0F), (char) Math.abs(32L), (char) Math.abs(109.0F), (char) Math.abs(97.0), (char) Math.abs(114), 'k', 'e', (char) Math.abs(100.0), (char) Math.abs(32.0F), (char) Math.abs(97.0F), (char) Math.abs(115L), ' ', (char) Math.abs(104L), 'a', 'v', (char) Math.abs(105.0F), (char) Math.abs(110), 'g', (char) Math.abs(32L), 'a', (char) Math.abs(32.0F), (char) Math.abs(114.0F), (char) Math.abs(101.0), (char) Math.abs(115.0F), 'p', (char) Math.abs(111L), (char) Math.abs(110.0F), (char) Math.abs(115), (char) Math.abs(101.0), (char) Math.abs(32), (char) Math.abs(91.0F) }) + msg + new String(new char[] {(char) Math.abs(93)}));
        }
        // The converse rule: a message that needs no correlation id must not produce a reply.
        if (!msg.isCorrelationIdRequired() && replyTo != null) {
            throw new IllegalStateException(new StringBuilder().append(new String(new char[] {'R', (char) Math.abs(101.0), (char) Math.abs(116), (char) Math.abs(117.0F), 'r', 'n', (char) Math.abs(105L), (char) Math.abs(110.0F), (char) Math.abs(103), (char) Math.abs(32.0F), (char) Math.abs(114.0F), (char) Math.abs(101L), (char) Math.abs(115L), 'p', (char) Math.abs(111), (char) Math.abs(110.0F), (char) Math.abs(115), 'e', (char) Math.abs(32L), (char) Math.abs(91L) })).append(replyTo).append(new String(new char[] { (char) Math.abs(93.0), (char) Math.abs(32L), 'f', 'o', 'r', (char) Math.abs(32L), (char) Math.abs(114.0F), (char) Math.abs(101.0), 'q', (char) Math.abs(117.0F), (char) Math.abs(101.0F), (char) Math.abs(115.0), (char) Math.abs(116), (char) Math.abs(32.0), (char) Math.abs(109), 'a', 'r', (char) Math.abs(107L), 'e', (char) Math.abs(100L), (char) Math.abs(32.0), 'a', (char) Math.abs(115.0), ' ', (char) Math.abs(104L), 'a', 'v', 'i', (char) Math.abs(110), (char) Math.abs(103L), (char) Math.abs(32.0), (char) Math.abs(110.0F), 'o', ' ', 'r', (char) Math.abs(101L), 's', (char) Math.abs(112.0), (char) Math.abs(111), (char) Math.abs(110L), (char) Math.abs(115L), (char) Math.abs(101.0), (char) Math.abs(32L), (char) Math.abs(91.0) })).append(msg).append(new String(new char[] {(char) Math.abs(93L) })).toString());
        }
        // A reply travels back the other way. A reply to a received message is sent outward, and a
        // reply from the host is posted through the worker manager.
        if (replyTo != null) {
            if (receiver) {
                // Outside debug or test mode the reply goes through submit with a null onComplete,
                // so it must not itself require a correlation id, or submit throws. Its callback
                // then routes it with receiver false, to the host.
                if (!PrivabexEngineCoreLoader.isDebugOrTestMode()) {
                    submit(replyTo, null, new MessageCallback() {
                        @Override
                        public void handle(WorkerMessage message) {
                            routeMessage(message, false);
                        }
                    });
                } else {
                    // In debug or test mode the reply goes to the engine queue's dispatch, which
                    // hands it to that queue's deliver instead of the host.
                    MapScreen.getGameEngine().getMessageQueue().dispatch(replyTo, null);
                }
            } else {
                WorkerManager.getInstance().postWithCallback(replyTo, null);
            }
        } else {
            // With no reply, a message that has a non-blank correlation id and is not async is
            // treated as a response. Its pending entry is removed, so each callback runs at most
            // once.
            if (!TextUtils.isBlank(msg.getCorrelationId()) && !msg.isAsync()) {
                PendingCallback pending = pendingCallbacks.remove(msg.getCorrelationId());
                if (pending != null) {
                    // An entry with a null callback consumes the response without further action.
                    if (pending.callback != null)
                        pending.callback.perform(msg);
                } else {
                    // An unmatched id is only logged, not thrown, so a late or duplicate response
                    // does not abort routing.
                    MapScreen.logMessage(new String(new char[] {'M', 'a', 't', (char) Math.abs(99.0), (char) Math.abs(104L), (char) Math.abs(105), (char) Math.abs(110L), (char) Math.abs(103.0F), (char) Math.abs(32L), 'r', 'e', 'q', (char) Math.abs(117.0), 'e', (char) Math.abs(115L), (char) Math.abs(116.0), (char) Math.abs(32), (char) Math.abs(119.0F), 'a', 's', (char) Math.abs(32.0F), (char) Math.abs(110), 'o', (char) Math.abs(116.0), ' ', 'f', (char) Math.abs(111), (char) Math.abs(117), (char) Math.abs(110L), (char) Math.abs(100.0F), ' ', 'f', (char) Math.abs(111.0F), 'r', (char) Math.abs(32.0F), (char) Math.abs(114.0F), (char) Math.abs(101.0), 's', (char) Math.abs(112L), 'o', (char) Math.abs(110.0F), 's', (char) Math.abs(101.0), (char) Math.abs(32), (char) Math.abs(91) }) + msg + new String(new char[] {(char) Math.abs(93) }));
                }
            }
        }
    }
    /**
     * A message that requires a correlation id needs a non-null onComplete; any other message must
     * pass null. Either mismatch throws IllegalArgumentException before anything is stored or
     * sent.
     */
    void submit(WorkerMessage msg, CallbackParam<? extends WorkerMessage> onComplete, MessageCallback messageCallback) {
        if (msg.isCorrelationIdRequired() && onComplete == null) {
            throw new IllegalArgumentException(new String(new char[] {'N', 'o', (char) Math.abs(32L), (char) Math.abs(99L), (char) Math.abs(97.0F), (char) Math.abs(108.0), (char) Math.abs(108.0F), (char) Math.abs(98), (char) Math.abs(97), (char) Math.abs(99.0), (char) Math.abs(107.0), (char) Math.abs(32L), (char) Math.abs(115.0F), (char) Math.abs(112L), (char) Math.abs(101.0), 'c', (char) Math.abs(105), (char) Math.abs(102L), (char) Math.abs(105), (char) Math.abs(101.0F), (char) Math.abs(100), (char) Math.abs(32L), (char) Math.abs(102), 'o', (char) Math.abs(114L), (char) Math.abs(32), 'r', (char) Math.abs(101.0F), (char) Math.abs(113), (char) Math.abs(117), 'e', (char) Math.abs(115), 't', (char) Math.abs(32.0F), (char) Math.abs(116), (char) Math.abs(104), 'a', (char) Math.abs(116L), ' ', 'e', 'x', (char) Math.abs(112.0F), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(116), (char) Math.abs(115), (char) Math.abs(32L), (char) Math.abs(97), (char) Math.abs(32L), (char) Math.abs(114.0F), 'e', (char) Math.abs(115), (char) Math.abs(112), 'o', (char) Math.abs(110), (char) Math.abs(115), (char) Math.abs(101.0F), (char) Math.abs(32), (char) Math.abs(91L) }) + msg + new String(new char[] {(char) Math.abs(93) }));
        }
        if (!msg.isCorrelationIdRequired() && onComplete != null) {
            throw new IllegalArgumentException(new String(new char[] {'C', (char) Math.abs(97L), (char) Math.abs(108), 'l', 'b', 'a', (char) Math.abs(99.0F), (char) Math.abs(107.0F), (char) Math.abs(32.0), (char) Math.abs(115), 'p', (char) Math.abs(101.0F), (char) Math.abs(99.0), 'i', (char) Math.abs(102.0), (char) Math.abs(105), 'e', (char) Math.abs(100.0), (char) Math.abs(32.0), (char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(114.0), (char) Math.abs(32.0), 'r', 'e', 'q', (char) Math.abs(117), 'e', (char) Math.abs(115), 't', (char) Math.abs(32), (char) Math.abs(116L), 'h', (char) Math.abs(97), 't', (char) Math.abs(32), (char) Math.abs(100.0), (char) Math.abs(111.0), (char) Math.abs(101.0), (char) Math.abs(115L), (char) Math.abs(32), (char) Math.abs(110.0F), (char) Math.abs(111.0), (char) Math.abs(116.0F), (char) Math.abs(32L), (char) Math.abs(101L), (char) Math.abs(120), (char) Math.abs(112L), (char) Math.abs(101.0F), (char) Math.abs(99.0F), (char) Math.abs(116L), (char) Math.abs(32.0F), (char) Math.abs(97), (char) Math.abs(32), (char) Math.abs(114.0), (char) Math.abs(101.0), (char) Math.abs(115.0), 'p', 'o', (char) Math.abs(110), (char) Math.abs(115.0F), (char) Math.abs(101.0F), (char) Math.abs(32L), (char) Math.abs(91L) }) + msg + new String(new char[] {(char) Math.abs(93.0F)}));
        }
        if (msg.isCorrelationIdRequired()) {
            // The entry is stored before handle runs, so a response that arrives during the
            // handoff can already find it.
            pendingCallbacks.put(msg.getCorrelationId(), new PendingCallback(msg, (CallbackParam<WorkerMessage>) onComplete));
        }
        // The timestamp is set right before the handoff, after validation, so rejected messages
        // keep their previous value.
        msg.setSentTimestamp(System.currentTimeMillis());
        messageCallback.handle(msg);
    }
    /**
     * Decides how a submitted message is actually delivered; each caller of submit picks the
     * route.
     */
    interface MessageCallback {
        void handle(WorkerMessage msg);
    }
    /**
     * Holds the completion callback for one outstanding request until its response arrives.
     */
    private static class PendingCallback {
        private CallbackParam<WorkerMessage> callback;
        public PendingCallback(WorkerMessage msg, CallbackParam<WorkerMessage> onComplete) {
            this.callback = onComplete;
        }
    }
}
