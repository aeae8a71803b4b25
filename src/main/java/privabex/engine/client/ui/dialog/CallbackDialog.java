/*
 * Framed window placed at 50/50 that shows its content full screen and, once the base class has
 * handled hiding, calls the supplied callback if one was given.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.util.Callback;

/**
 * Dialog that runs an optional callback once it is hidden.
 */
public class CallbackDialog extends FramedWindow {
    private transient Callback callback;

    public CallbackDialog(LayoutContainer content, Callback callback) {
        super(content, (short)50, (short)50);
        this.callback = callback;
        enableFullScreen();
    }
    
    @Override
    public void onHide() {
        // The base hide logic runs before the callback, and a null callback is simply skipped.
        super.onHide();
        if (callback != null) {
        	callback.perform();
        }
    }
}
