/*
 * Asks for the width of a text in a given font; the answer is a MeasureTextResponse. It requires a
 * correlation id, generated when the super constructor is called with null, and it reports itself
 * as async.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class MeasureTextRequest extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String text;
    private String font;

    @Deprecated
    public MeasureTextRequest() {
    }

    public MeasureTextRequest(final String text, final String font) {
        super(null);
        this.text = text;
        this.font = font;
    }

    @Override
    public boolean isCorrelationIdRequired() {
        return true;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    public String getFont() {
        return font;
    }

    public String getText() {
        return text;
    }

}
