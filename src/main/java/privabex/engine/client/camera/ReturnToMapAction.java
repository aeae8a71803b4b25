/*
 * Closes the map screen with closeMap(false) each time this callback is performed.
 */
package privabex.engine.client.camera;

import privabex.engine.client.MapScreen;

import privabex.engine.client.util.Callback;

class ReturnToMapAction implements Callback {

    ReturnToMapAction(final LayoutDialogCallback pparent) {
        super();
        layout = pparent;
    }

    @Override
    public void perform() {
        MapScreen.getInstance().closeMap(false);
    }

    final LayoutDialogCallback layout;
}
