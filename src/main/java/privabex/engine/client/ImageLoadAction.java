/*
 * Starts loading an image from its path, with ImageLoadListener adding the result to the given
 * stack layout. When the loader reports the tutorial as not done, it also records and reports a
 * NETWORK_DOWN_FALSELY_REPORTED stat.
 */
package privabex.engine.client;

import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

class ImageLoadAction implements Callback {

    final ConfigurationLoadCallback configurationLoadCallback;
    final String path;
    final StackLayout stack;

    ImageLoadAction(ConfigurationLoadCallback configurationLoadCallback, String path, StackLayout stack) {
        this.configurationLoadCallback = configurationLoadCallback;
        this.path = path;
        this.stack = stack;
    }

    @Override
    public void perform() {
        PrivabexEngineCoreLoader.getInstance().getPlatformBridge().getImageManager().loadImage(this.path, new ImageLoadListener(this));
        // This check runs right after the image request is made, whether or not the image has
        // arrived. The report joins the stat name, a dashed separator line and the configured base
        // URL.
        if(!configurationLoadCallback.outer.loader.tutorialDone) {
            Stats.StatsResource networkDownResource = Stats.StatsResource.NETWORK_DOWN_FALSELY_REPORTED;
            Stats.logResource(networkDownResource);
            PrivabexEngineCoreLoader.reportMessage(networkDownResource.toString() + "\n--------\n" +
                    PrivabexEngineCoreLoader.getConfig().baseUrl);
        }
    }
}
