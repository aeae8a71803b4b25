/*
 * Finishes a load from inside a game loop. On its first run it marks itself done, logs the
 * completion statistic unless the first remaining asset is a corrupt bitmap, clears the loader's
 * loadingActive, and calls onDone. Later runs return at once, so a loop that keeps ticking cannot
 * repeat these steps.
 */
package privabex.engine.client.resource;

import java.util.List;

import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Stats;

class LoadCompletionCallback implements GameLoop.LoopTask {
        final LoadFinishTask finishTask;
        /**
         * Guards against repeated ticks, because this task does not pause its own loop.
         */
        private boolean completed;

        LoadCompletionCallback(LoadFinishTask finishTask) {
            this.finishTask=finishTask;
        }

        @Override
        public void run(GameLoop loop) {
            if(completed) {
                return;
            }
            completed = true;
            // Reads the progress task's shared asset list. Only its first element is checked for
            // corruption.
            List<?> list = (List<?>) finishTask.progressTask.assets;
            boolean bitmapCorrupt = false;
            if(list != null && !list.isEmpty()) {
                Object itemFirst = list.get(0);
                                bitmapCorrupt = itemFirst instanceof PlatformBitmap && ((PlatformBitmap)itemFirst).isCorrupt();
            }

            if(!bitmapCorrupt) {
                Stats.logResource(Stats.StatsResource.ASSETLOADING_COMPLETE);
            }
            // loadingActive is cleared only when a callback exists, and that happens just before
            // onDone.
            if(finishTask.progressTask.progressCallback != null) {
                finishTask.progressTask.loader.loadingActive = false;
                finishTask.progressTask.progressCallback.onDone();
            }
        }
    }
