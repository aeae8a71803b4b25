/*
 * Base type of the messages passed between the main side and the worker; it holds a correlation id
 * that pairs a request with its reply. A subclass that expects an answer overrides
 * isCorrelationIdRequired to return true and calls this constructor with null, which generates a
 * fresh id. A reply passes the request it answers, and the request's id is copied. Each subclass
 * keeps its own serialVersionUID because the class is Serializable.
 */
package privabex.engine.client.worker.message;

import java.io.Serializable;

public abstract class WorkerMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only in the constructor. It is generated when the type requires an id and copied from
     * originMessage otherwise. It stays null when the type needs no id and no origin is given.
     */
    private String correlationId;
    private boolean async;
    private long sentTimestamp;

    /**
     * Leaves every field at its default, so correlationId is null and no id is generated.
     */
    @Deprecated
    public WorkerMessage() {
    }

    public WorkerMessage(final WorkerMessage originMessage) {
        // This overridable call runs during super construction, before the subclass's own fields
        // are assigned. The overrides shown return constants and read no fields.
        if (isCorrelationIdRequired()) {
            if (originMessage == null) {
                // The id is the current time in milliseconds, then one fixed separator character,
                // then a random double. For example, a time of 1000 and a random value of 0.25
                // give 1000, the separator, then 0.25.
                correlationId = System.currentTimeMillis() + String.valueOf((char) Math.abs(95)) + Math.random();
            } else {
                // A type that needs its own fresh id must not be built as a reply to another
                // message. The exception text is assembled from char codes around this message's
                // toString.
                throw new IllegalArgumentException(("M"
                        + (char) Math.abs(101) + (char)Math.abs(115) + (char)Math.abs(115) + (char)Math.abs(97) + (char)Math.abs(103) + (char)Math.abs(101) + (char)Math.abs(32) + (char)Math.abs(91)) + (String.valueOf(this) + (char)Math.abs(93) + (char)Math.abs(32) + (char)Math.abs(119) + (char)Math.abs(97) + (char)Math.abs(115) + (char)Math.abs(32) + (char)Math.abs(99) + (char)Math.abs(114) + (char)Math.abs(101) + (char)Math.abs(97) + (char)Math.abs(116) + (char)Math.abs(101) + (char)Math.abs(100) + (char)Math.abs(32) + (char)Math.abs(97) + (char)Math.abs(115) + (char)Math.abs(32) + (char)Math.abs(97) + (char)Math.abs(32) + (char)Math.abs(114) + (char)Math.abs(101) + (char)Math.abs(115) + (char)Math.abs(112) + (char)Math.abs(111) + (char)Math.abs(110) + (char)Math.abs(115) + (char)Math.abs(101) + (char)Math.abs(32) + (char)Math.abs(116) + (char)Math.abs(111) + (char)Math.abs(32) + (char)Math.abs(97) + (char)Math.abs(110) + (char)Math.abs(111) + (char)Math.abs(116) + (char)Math.abs(104) + (char)Math.abs(101) + (char)Math.abs(114) + (char)Math.abs(32) + (char)Math.abs(109) + (char)Math.abs(101) + (char)Math.abs(115) + (char)Math.abs(115) + (char)Math.abs(97) + (char)Math.abs(103) + (char)Math.abs(101) + (char)Math.abs(44) + (char)Math.abs(32) + (char)Math.abs(98) + (char)Math.abs(117) + (char)Math.abs(116) + (char)Math.abs(32) + (char)Math.abs(105) + (char)Math.abs(115) + (char)Math.abs(32) + (char)Math.abs(105) + (char)Math.abs(116) + (char)Math.abs(115) + (char)Math.abs(101) + (char)Math.abs(108) + (char)Math.abs(102) + (char)Math.abs(32) + (char)Math.abs(101) + (char)Math.abs(120) + (char)Math.abs(112) + (char)Math.abs(101) + (char)Math.abs(99) + (char)Math.abs(116) + (char)Math.abs(105) + (char)Math.abs(110) + (char)Math.abs(103) + (char)Math.abs(32) + (char)Math.abs(97) + (char)Math.abs(32) + (char)Math.abs(114) + (char)Math.abs(101) + (char)Math.abs(115) + (char)Math.abs(112) + (char)Math.abs(111) + (char)Math.abs(110) + (char)Math.abs(115) + (char)Math.abs(101) + (char)Math.abs(44) + (char)Math.abs(32) + (char)Math.abs(116) + (char)Math.abs(104) + (char)Math.abs(105) + (char)Math.abs(115) + (char)Math.abs(32) + (char)Math.abs(105) + (char)Math.abs(115) + (char)Math.abs(32) + (char)Math.abs(117) + (char)Math.abs(110) + (char)Math.abs(101) + (char)Math.abs(120) + (char)Math.abs(112) + (char)Math.abs(101) + (char)Math.abs(99) + (char)Math.abs(116) + (char)Math.abs(101) + (char)Math.abs(100)));
            }
        } else if (originMessage != null) {
            // A reply inherits the request's id so the receiver can match the two. With a null
            // origin, correlationId stays null.
            correlationId = originMessage.getCorrelationId();
        }
    }

    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * Returning true makes the constructor generate an id and forbids a non-null origin. Because
     * the constructor reads it, the answer must not depend on instance fields.
     */
    public boolean isCorrelationIdRequired() {
        return false;
    }

    public boolean isAsync() {
        return async;
    }

    public void setSentTimestamp(long sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

}
