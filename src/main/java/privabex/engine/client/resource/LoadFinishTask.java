/*
 * Runs once when LoadProgressTask sees progress reach 100. It pauses the progress loop and drops
 * its handle, and reports an image error if one was recorded. It then deals with sounds whose
 * support is unknown or false by starting them loading again and scheduling a RetryCompletion
 * check every 60000. Finally it starts a LoadCompletionCallback loop at speed 100, which delivers
 * onDone.
 */
package privabex.engine.client.resource;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

class LoadFinishTask implements Callback {
    final LoadProgressTask progressTask;

    LoadFinishTask(LoadProgressTask progressTask) {
        this.progressTask=progressTask;
    }

    @Override
    public void perform() {
        // The handle is set by LoadProgressTask.run before it calls perform. Pausing stops further
        // progress ticks, and clearing the handle makes that run skip its final setSpeed.
        progressTask.loadHandle.pause();
        progressTask.loadHandle=null;
        if(progressTask.loader.errorOccurred) {
            Stats.logResource(Stats.StatsResource.ERROR_NONLOADINGIMAGES);
        }

        if(!progressTask.soundAssets.isEmpty() && !MapScreen.isWorkerMode()) {
            // Outside worker mode, sounds that are still untested once loading ends count as
            // unsupported.
            if(progressTask.loader.soundsSupported == null) {
                progressTask.loader.setSoundsSupported(false);
            }

            // The value is not null here, because of the step above, so it can be unboxed.
            if(!progressTask.loader.soundsSupported) {
                Stats.logResource(Stats.StatsResource.UNSUPPORTED_SOUND);

                AssetLoader.loadAssets(progressTask.soundAssets);

                // Check again later whether the sounds started loading
                MapScreen.getGameEngine().createGameLoop(new RetryCompletion(this)).setSpeed(60000);
            }
        }

        // Completion is delivered from its own loop rather than called directly.
        MapScreen.getGameEngine().createGameLoop(new LoadCompletionCallback(this)).setSpeed(100);
    }
}
