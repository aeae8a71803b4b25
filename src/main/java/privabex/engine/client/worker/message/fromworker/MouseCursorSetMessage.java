/*
 * Carries one value of the loader's MouseCursor type for setting the mouse cursor. It needs no
 * correlation id, so its correlation id stays null.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.worker.message.WorkerMessage;

public class MouseCursorSetMessage extends WorkerMessage {

    /**
     * These int codes sit beside the field. The field, the constructor and the getter all use the
     * MouseCursor type, not these ints.
     */
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_CROSSHAIRS = 2;
    public static final int TYPE_PROGRESS = 3;

    private static final long serialVersionUID = 1L;

    private PrivabexEngineCoreLoader.MouseCursor type;

    @Deprecated
    public MouseCursorSetMessage() {
    }

    public MouseCursorSetMessage(final PrivabexEngineCoreLoader.MouseCursor type) {
        super(null);
        this.type = type;
    }

    public PrivabexEngineCoreLoader.MouseCursor getType() {
        return type;
    }

}
