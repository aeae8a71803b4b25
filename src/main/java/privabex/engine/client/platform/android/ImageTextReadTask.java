/*
 * The worker-side step of the image load chain. It reads the whole file as one string and passes
 * it to the originating ImageLoadTask's parseText, with an ImageLogCallback to run afterwards.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.files.FileHandle;

import privabex.engine.client.util.Callback;

class ImageTextReadTask implements Callback {
    final ImageFileReadHandler fileReadHandler;
    final FileHandle handle;

    ImageTextReadTask(ImageFileReadHandler fileReadHandler, FileHandle handle) {
        this.fileReadHandler = fileReadHandler;
        this.handle = handle;
    }

    @Override
    public void perform() {
        String text = handle.readString();
        fileReadHandler.loadTask.parseText(text, new ImageLogCallback(this));
    }
}
