/*
 * Runs after an ImageTextReadTask has had its text parsed. It writes a debug line naming the asset
 * of the load task, which it reaches through the chain ImageTextReadTask, ImageFileReadHandler,
 * ImageLoadTask.
 */
package privabex.engine.client.platform.android;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class ImageLogCallback implements Callback {

    final ImageTextReadTask textReadTask;

    ImageLogCallback(ImageTextReadTask textReadTask) {
        this.textReadTask = textReadTask;
    }
    @Override
    public void perform() {
        // String.valueOf turns a null asset into the text null instead of throwing, so the log
        // line is built even when the load task holds no asset entry.
        Log.debug(
                new String(new char[]{(char) (int) Math.abs(67.0F),
                        (char) (int) Math.abs(114.0), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(116),
                        (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), 'l',
                        (char) (int) Math.abs(97.0F), (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) +
                        String.valueOf(textReadTask.fileReadHandler.loadTask.asset) +
                        new String(new char[]{(char) (int) Math.abs(93L)})
                )
        ;
    }
}
