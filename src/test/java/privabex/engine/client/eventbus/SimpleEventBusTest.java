/*
 * Checks SimpleEventBus's dispatch rules with one event type, TYPE, whose TextEvent hands its text
 * to Listener.on. The first test checks three rules. A handler added while an event is being fired
 * misses that event but gets later ones. Handlers run in the order they were registered. Executing
 * the Command that addHandler returns removes that handler. The second test checks that a throwing
 * handler does not keep later handlers from running, and that fireEvent then throws an
 * UmbrellaException whose cause is the handler's exception.
 */
package privabex.engine.client.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SimpleEventBusTest {
    interface Listener {
        void on(String text);
    }

    /**
     * A single shared type token; every TextEvent reports it, so each handler registered under
     * TYPE receives every event fired here.
     */
    static final Event2.Type<Listener> TYPE = new Event2.Type<Listener>();

    static class TextEvent extends Event2<Listener> {
        final String text;

        TextEvent(String text) {
            this.text = text;
        }

        @Override
        public Event2.Type<Listener> getAssociatedType() {
            return TYPE;
        }

        @Override
        protected void dispatch(Listener handler) {
            handler.on(text);
        }
    }

    @Test
    public void handlerAddedWhileFiringMissesThatEventAndRemovalStopsDelivery() {
        final SimpleEventBus bus = new SimpleEventBus();
        final List<String> seen = new ArrayList<String>();
        final Listener late = text -> seen.add("late " + text);
        bus.addHandler(TYPE, text -> {
            seen.add("first " + text);
            if (text.equals("a")) {
                // Registered only while "a" is being delivered; the expected list has no "late a",
                // so the bus delivers an event only to handlers present when firing began.
                bus.addHandler(TYPE, late);
            }
        });
        bus.fireEvent(new TextEvent("a"));
        // Executing the returned Command later removes this handler, which is why "c" reaches only
        // the first and late handlers.
        Command registration = bus.addHandler(TYPE, text -> seen.add("third " + text));
        bus.fireEvent(new TextEvent("b"));
        registration.execute();
        bus.fireEvent(new TextEvent("c"));
        // Trace: "a" reaches first only; "b" reaches first, late and third in registration order;
        // "c" reaches first and late after third's removal.
        assertEquals(List.of("first a", "first b", "late b", "third b", "first c", "late c"), seen);
    }

    @Test
    public void throwingHandlerDoesNotStopTheOthers() {
        SimpleEventBus bus = new SimpleEventBus();
        List<String> seen = new ArrayList<String>();
        bus.addHandler(TYPE, text -> {
            throw new IllegalStateException(text);
        });
        // Registered after the throwing handler, yet it still records "x": all handlers run before
        // the failure is reported.
        bus.addHandler(TYPE, seen::add);
        try {
            bus.fireEvent(new TextEvent("x"));
            fail("the failure must be reported");
        } catch (UmbrellaException expected) {
            // The cause is the handler's own IllegalStateException, whose message is the event
            // text.
            assertEquals("x", expected.getCause().getMessage());
        }
        assertEquals(List.of("x"), seen);
    }
}
