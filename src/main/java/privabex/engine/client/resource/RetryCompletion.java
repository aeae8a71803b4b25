/*
 * Checks a finished load's sound assets again after a long delay. On each run, a loaded sound
 * marks sounds as supported, and the SOUNDS_LOADED_ON_RETRY statistic is logged whenever support
 * is true. The task does not pause its loop, so it runs on every tick and logs the statistic again
 * on each run while support stays true.
 */
package privabex.engine.client.resource;

import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.PlatformAsset;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

class RetryCompletion implements GameLoop.LoopTask {
    final LoadFinishTask finishTask;

    RetryCompletion(LoadFinishTask finishTask) {
        this.finishTask=finishTask;
    }

    @Override
    public void run(GameLoop loop) {
        // The first loaded sound is enough to mark support, and the search ends there.
        for(PlatformAsset asset : finishTask.progressTask.soundAssets) {
            if(asset.isLoaded()) {
                Log.debug(new String(new char[]{(char) Math.abs(83), 'o', (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(110.0), 'd', 's', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(104.0), 'a', 'v', 'e', (char) Math.abs(32), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(114.0), 't',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), (char) Math.abs(32), 'l',
                        (char) (int) Math.abs(111L), (char) Math.abs(97), (char) (int) Math.abs(100.0F),
                        (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103L), ' ',
                        (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e',
                        (char) (int) Math.abs(116.0), 'r', 'y'}));
                finishTask.progressTask.loader.setSoundsSupported(true);
                break;
            }
        }
        // LoadFinishTask sets support to a non-null value before scheduling this task, so the
        // Boolean can be unboxed here.
        if(finishTask.progressTask.loader.soundsSupported)
            Stats.logResource(Stats.StatsResource.SOUNDS_LOADED_ON_RETRY);
    }
}
