/*
 * Receives the file handle once an image asset is available and moves the reading onto the
 * platform's worker host. It does this by wrapping the handle in an ImageTextReadTask that links
 * back to this handler, and through it to the ImageLoadTask.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.files.FileHandle;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.CallbackParam;

class ImageFileReadHandler implements CallbackParam<FileHandle> {
    final ImageLoadTask loadTask;

    ImageFileReadHandler(ImageLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void perform(FileHandle param) {
        // createTask wraps the callback and submit queues it, so perform returns without reading
        // the file.
        PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(
                PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new ImageTextReadTask(this, param))
        );
    }
}
