/*
 * Carries one key event of the loader's KeyEvent type. It needs no correlation id, so its
 * correlation id stays null.
 */
package privabex.engine.client.worker.message.frommain;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.worker.message.WorkerMessage;

public class KeyPressRequest extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private PrivabexEngineCoreLoader.KeyEvent type;

    @Deprecated
    public KeyPressRequest() {
    }

    public KeyPressRequest(final PrivabexEngineCoreLoader.KeyEvent type) {
        super(null);
        this.type = type;
    }

    public PrivabexEngineCoreLoader.KeyEvent getType() {
        return type;
    }

}
