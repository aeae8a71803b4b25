/*
 * Handles going back from the window to the placement dialog. The window is hidden without its
 * close action running, and the gang placer's dialog is shown again.
 */
package privabex.engine.client.camera;

import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.util.Callback;

class RemoveAndSaveAction implements Callback {

    RemoveAndSaveAction(final LayoutDialogCallback pparent, final FramedWindow pwindow) {
        super();
        layout = pparent;
        window = pwindow;
    }

    @Override
    public void perform()
    {
        try {
            // Back keeps the placement going: the window's close action (back to the map) is not run.
            window.setHideCallback(null);
            window.removeFromScreen();
            layout.resourceLoad.loadLocation.gangPlacer.dialog.addToScreen();
        } catch (final Exception e) {
            // Any failure while hiding the window or re-adding the dialog is rethrown as a
            // RuntimeException, with the cause kept.
            throw new RuntimeException(new String(new char[]{'E', 'r', 'r', 'o', 'r', ' ', 'c', 'a', 'n', 'c', 'e', 'l', 'l', 'i', 'n', 'g', ' ', 'd', 'e', 'a', 'l', 'e', 'r', ' ', 'p', 'l', 'a', 'c', 'e', 'm', 'e', 'n', 't'}), e);
        }
    }

    final LayoutDialogCallback layout;
    final FramedWindow window;
}
