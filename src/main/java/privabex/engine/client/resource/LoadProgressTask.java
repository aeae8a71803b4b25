/*
 * Tracks a load on each tick of a game loop. Each run reports progress through the callback. Once
 * progress reaches 100 and sound support is settled, it calls LoadFinishTask. It also watches
 * sound support: one loaded sound marks sounds as supported and adds them back to the progress
 * list, while a stall with unloaded sounds marks them unsupported and removes them. After 15
 * seconds without progress above 25%, it forces stalled bitmaps to prepare, and it may start a
 * separate loop that waits for them to load and logs the result.
 */
package privabex.engine.client.resource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.PlatformAsset;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

class LoadProgressTask implements GameLoop.LoopTask {
    /**
     * May be null, and every call to it is guarded.
     */
    AssetLoader.ProgressCallback progressCallback;
    final AssetLoader loader;
    /**
     * Used to report the elapsed milliseconds in the stall message.
     */
    final long startTime;
    /**
     * Starts at 0, so the first sound check runs at once. After that, checks run about once a
     * second, and the value -1 turns them off after a sound has loaded.
     */
    private long retryTime;
    /**
     * Set once the sound failure dialog has been shown.
     */
    private boolean soundFailureShown;
    /**
     * Time of the last change in progress. A stall is measured from here.
     */
    long lastProgressTime;
    float lastProgress;
    /**
     * Shared with AssetLoader.startLoading, which passes in its own lists. This task adds sounds
     * to assets and removes them as their support changes.
     */
    final List<PlatformAsset> soundAssets, assets;
    /**
     * The loop running this task, captured on each tick. LoadFinishTask pauses it and sets it to
     * null.
     */
    GameLoop loadHandle;
    /**
     * Created once, here, and run from run when progress reaches 100.
     */
    final Callback finishTask;

    LoadProgressTask(AssetLoader loader, List<PlatformAsset> soundAssets, List<PlatformAsset> assets, AssetLoader.ProgressCallback progressCallback) {
        this.loader=loader;
        this.soundAssets=soundAssets;
        this.assets=assets;
        this.progressCallback=progressCallback;

        startTime=System.currentTimeMillis();
        lastProgressTime=System.currentTimeMillis();

        finishTask=new LoadFinishTask(this);
    }

    @Override
    public void run(GameLoop loop) {
        // Captured before anything else, so that finishTask.perform can pause this loop on the
        // same tick.
        loadHandle=loop;

        // In worker mode, once sounds are known unsupported, they stop counting toward
        // progress, so loading can still reach 100.
        if(MapScreen.isWorkerMode() && Boolean.FALSE.equals(loader.soundsSupported))
            if(!soundAssets.isEmpty()){
                Log.info(new String(new char[]{(char) (int) Math.abs(83.0), (char) (int) Math.abs(111.0), (char) Math.abs(117),
                        'n', (char) (int) Math.abs(100.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(115.0), (char) Math.abs(101), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F), (char) Math.abs(105),
                        (char) Math.abs(115), 'a', (char) (int) Math.abs(98.0), 'l', 'e', (char) Math.abs(100),
                        (char) Math.abs(44), (char) (int) Math.abs(32.0), (char) Math.abs(114), 'e',
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0), 'v', (char) (int) Math.abs(105.0),
                        (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 's', (char) Math.abs(111), 'u',
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(115L), 's', (char) Math.abs(101),
                        (char) (int) Math.abs(116.0F), 's', ' ', (char) (int) Math.abs(102L), 'r',
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0), ' ', 'c', 'u',
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0F), 'e', 'n',
                        (char) (int) Math.abs(116.0F), 'l', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F),
                        'l', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0),
                        (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), ' ', 'a',
                        (char) (int) Math.abs(115.0), 's', 'e', (char) Math.abs(116), (char) Math.abs(115)}));
                // remove drops one occurrence per sound, so progress is measured over the
                // non-sound assets only.
                for(PlatformAsset soundAsset : soundAssets) {
                    assets.remove(soundAsset);
                }
            }

        // At most once a second, check whether the sounds have started loading
        if(!soundAssets.isEmpty() && retryTime != -1 && System.currentTimeMillis() - retryTime++ > 1000) {
            // The one-second window is measured from this moment on.
            retryTime=System.currentTimeMillis();
            for(PlatformAsset soundAsset : soundAssets) {
                if(soundAsset.isLoaded()) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(111), 'u',
                            (char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(115.0), (char) Math.abs(32),
                            (char) Math.abs(104), 'a', (char) (int) Math.abs(118.0), (char) Math.abs(101),
                            (char) Math.abs(32), 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L), 'r', 't',
                            (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(32.0F), 'l',
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L),
                            (char) Math.abs(105), (char) (int) Math.abs(110L), 'g'}));
                    // One loaded sound is enough to show support. The sounds are appended if they
                    // are not all in the list already, and retryTime is set to -1 so the check
                    // stops.
                    loader.setSoundsSupported(true);
                    if(!assets.containsAll(soundAssets))
                        assets.addAll(soundAssets);
                    retryTime=-1;
                    break;
                }
            }
        }

        // Measured over the shared list, which includes the sounds only after they have been added
        // back.
        final float progress=AssetLoader.computeProgress(assets);

        if(progressCallback != null)
            progressCallback.onProgress(progress);

        // At 100, the load finishes if there are no sounds, support is known, the flag is set, or
        // the task runs in worker mode. Otherwise the sounds are appended and the load waits for
        // them. For example, with 4 images loaded and 2 sounds pending, the next tick reports 4 /
        // 6 * 100 ≈ 66.7.
        if(progress == 100) {
            // The load for this component is complete
            // ... unless sounds haven't been tested for support

            if(soundAssets.isEmpty() || loader.soundsSupported != null || MapScreen.isFlagSet()|| MapScreen.isWorkerMode())
                finishTask.perform();
            else
                assets.addAll(soundAssets);
        } else {
            // Only a change in value restarts the stall timer. An unchanged percentage lets the
            // stall time grow.
            if(lastProgress != progress) {
                lastProgress=progress;
                lastProgressTime=System.currentTimeMillis();
            }

            // Past 25% with no progress for 15 seconds: look for stalled assets.
            if(progress > 25 && System.currentTimeMillis()-lastProgressTime > 15000) {
                // Log every image that hasn't loaded
                final Set<PlatformBitmap> stalledImages=new HashSet<>();
                // Every unloaded bitmap is logged and prepared. One whose width is still 1 or less
                // afterwards counts as stalled and sets the loader's errorOccurred.
                for(PlatformAsset a : assets) {
                    if(!a.isLoaded() && a instanceof PlatformBitmap) {
                        PlatformBitmap b=(PlatformBitmap)a;
                        Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), (char) Math.abs(109),
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), (char) Math.abs(101), ' ',
                                (char) Math.abs(39)}) + b + new String(new char[]{'\'', (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L),
                                (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111.0F), 't', ' ',
                                (char) (int) Math.abs(102L), (char) Math.abs(105), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) Math.abs(108), 'o',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(101.0F), 'v', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), (char) (int) Math.abs(44L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0F),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), 'c', 'e',
                                (char) (int) Math.abs(32.0F), 's', 'e', (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g',
                                ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), (char) Math.abs(32),
                                (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 'd'}));
                        b.prepare();
                        if(b.getWidth() <= 1) {
                            loader.errorOccurred=true;
                            stalledImages.add(b);
                        }
                    }
                }

                // A single unloaded sound at stall time disables sound for the whole loader and
                // drops all sounds from progress. The dialog is shown only once.
                for(PlatformAsset a : soundAssets) {
                    if(!a.isLoaded()) {
                        Log.warn(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L), 'd', (char) Math.abs(32),
                                (char) (int) Math.abs(39L)}) + a.toString()
                                + new String(new char[]{(char) (int) Math.abs(39.0), (char) Math.abs(32),
                                (char) Math.abs(100), (char) (int) Math.abs(105L), (char) (int) Math.abs(100L), ' ',
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L),
                                ' ', (char) (int) Math.abs(108.0), (char) Math.abs(111), (char) Math.abs(97),
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                                (char) Math.abs(110), (char) (int) Math.abs(32.0F), 't', 'i',
                                (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(44.0),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L),
                                (char) Math.abs(115), (char) (int) Math.abs(97.0F), 'b', 'l',
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g',
                                (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(100.0F)}));
                        // Runs for each unloaded sound, and removeAll is harmless when repeated.
                        // Sounds stay out of progress from here on. The soundFailureShown flag
                        // limits the dialog to one.
                        loader.setSoundsSupported(false);
                        assets.removeAll(soundAssets);
                        if(!soundFailureShown)
                        new TimedDialog(new String(new char[]{(char) (int) Math.abs(83L), 'o', (char) (int) Math.abs(117L), 'n',
                                'd', (char) Math.abs(115), (char) Math.abs(32), 'f', (char) (int) Math.abs(97.0F), 'i',
                                (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) (int) Math.abs(100L),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), 'o', (char) Math.abs(32),
                                'l', 'o', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0F),
                                (char) (int) Math.abs(46L)}), true).addToScreen();
                        soundFailureShown=true;
                    }
                }

                // A retry loop is started only while the loader has none. It is reported first
                // when more than 15 images stalled or when the flag is not set.
                if(!stalledImages.isEmpty()) {
                    if(loader.loadHandle == null) {
                        if(stalledImages.size() > 15 || !MapScreen.isFlagSet()) {
                            // Report the stalled images, listing at most 21 of them
                            String msg=new String(new char[0]);
                            // i counts listed paths. With 30 stalled images, paths 0 to 20 are
                            // listed, then at i = 21 the text adds 30 - 21 = 9 more and stops.
                            int i=0;
                            for(PlatformBitmap b : stalledImages) {
                                if(i > 20) {
                                    msg+=new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(124.0), ' ',
                                            (char) Math.abs(40)}) + (stalledImages.size()-i)
                                            + new String(new char[]{(char) Math.abs(32), 'm', (char) (int) Math.abs(111.0F),
                                            'r', (char) (int) Math.abs(101.0F), (char) Math.abs(41)});
                                    break;
                                } else
                                    msg+=new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(124.0),
                                            (char) (int) Math.abs(32.0F)}) + b.getPath();
                                i++;
                            }
                            MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(70.0F), 'o', 'r', 'c',
                                    (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(99L),
                                    (char) (int) Math.abs(111L), 'm', (char) Math.abs(112), (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g', ' ',
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(109L), 'a',
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0), ' ', 'l', 'o',
                                    (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(105.0F), 'n', 'g',
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) Math.abs(102),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L)})
                                    + (System.currentTimeMillis()-startTime) + new String(new char[]{(char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(109.0), (char) Math.abs(115), (char) (int) Math.abs(44L),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(112), (char) Math.abs(114),
                                    (char) (int) Math.abs(111.0), 'g', (char) Math.abs(114), (char) (int) Math.abs(101L),
                                    (char) Math.abs(115), (char) Math.abs(115), (char) Math.abs(32), 's',
                                    (char) Math.abs(116), (char) Math.abs(97), 'l', (char) Math.abs(108),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
                                    (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(116L), ' ', (char) Math.abs(91)})
                                    + progress + new String(new char[]{(char) (int) Math.abs(93L), ' ',
                                    (char) (int) Math.abs(112L), 'e', (char) (int) Math.abs(114.0F), 'c',
                                    (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L)}) + stalledImages.size()
                                    + new String(new char[]{(char) (int) Math.abs(32L), 'i', 'm', 'a',
                                    (char) (int) Math.abs(103.0), 'e', (char) (int) Math.abs(40.0), 's',
                                    (char) (int) Math.abs(41.0F), (char) Math.abs(32), (char) Math.abs(102), 'o',
                                    (char) (int) Math.abs(114L), 'c', (char) (int) Math.abs(101.0), ' ',
                                    (char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(97L), 'd', 'e',
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(58L), ' '}) + msg);
                        }
                        // Each tick of this loop drops images whose width has grown above 1. When
                        // none are left, it logs the statistics and pauses itself. Any Throwable
                        // is recorded as an error statistic and also pauses it.
                        loader.loadHandle=MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                            // The stalled count when the loop was created, kept for the final
                            // debug line because the set shrinks.
                            final int initialCount=stalledImages.size();
                            int attempts;

                            @Override
                            public void run(GameLoop loop) {
                                try {
                                    attempts++;

                                    // see if all the remaining images were loaded during this pass
                                    for(Iterator<PlatformBitmap> i=stalledImages.iterator(); i.hasNext();)
                                        if(i.next().getWidth() > 1)
                                            i.remove();
                                    if(!stalledImages.isEmpty())
                                        return;

                                    Stats.logResourceDetail(Stats.StatsResource.NONLOADINGIMAGES_LOADED, new String(new char[]{' ', '(', (char) Math.abs(110),
                                            (char) (int) Math.abs(111L), 'n', (char) Math.abs(45),
                                            (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0F), 'i',
                                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                            (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(109L), 'a',
                                            (char) (int) Math.abs(103L), 'e', (char) (int) Math.abs(115L), ' ',
                                            (char) Math.abs(108), 'o', (char) (int) Math.abs(97.0),
                                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), 'i',
                                            (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(98L),
                                            (char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(107L),
                                            (char) (int) Math.abs(103L), (char) Math.abs(114),
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0),
                                            (char) (int) Math.abs(110.0), (char) Math.abs(100),
                                            (char) (int) Math.abs(41.0F)}));
                                    if(!MapScreen.isFlagSet())
                                        MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(70.0F),
                                                (char) (int) Math.abs(111L), 'r', 'c', (char) Math.abs(101),
                                                (char) Math.abs(32), (char) (int) Math.abs(99.0F),
                                                (char) (int) Math.abs(111.0F), 'm', 'p', (char) Math.abs(108),
                                                (char) (int) Math.abs(101L), (char) (int) Math.abs(116L),
                                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), ' ', 'i',
                                                (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0),
                                                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L),
                                                (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'c',
                                                (char) (int) Math.abs(111.0F), (char) Math.abs(109),
                                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L), 'e', 't',
                                                'e', (char) Math.abs(100), ' ', 'l', 'o', (char) (int) Math.abs(97L),
                                                (char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(110.0F),
                                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                                                (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(32.0F),
                                                (char) (int) Math.abs(116.0), (char) Math.abs(104),
                                                (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'b', 'a', 'c',
                                                (char) (int) Math.abs(107L), (char) Math.abs(103),
                                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
                                                (char) Math.abs(117), 'n', (char) Math.abs(100), ' ',
                                                (char) (int) Math.abs(40.0), 'a', (char) (int) Math.abs(102.0F), 't',
                                                'e', (char) Math.abs(114), (char) (int) Math.abs(32.0)}) + attempts
                                                + new String(new char[]{(char) (int) Math.abs(32.0F), 'p',
                                                (char) Math.abs(97), (char) (int) Math.abs(115.0F),
                                                (char) (int) Math.abs(115L), (char) Math.abs(40), (char) Math.abs(101),
                                                (char) Math.abs(115), (char) (int) Math.abs(41L), ')'}));

                                    Log.debug(new String(new char[]{(char) (int) Math.abs(78L), (char) Math.abs(111),
                                            (char) (int) Math.abs(110.0F), (char) Math.abs(45), 'l', 'o',
                                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(103.0), ' ', (char) Math.abs(105),
                                            (char) (int) Math.abs(109.0), 'a', 'g', (char) Math.abs(101),
                                            (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'l',
                                            (char) Math.abs(111), (char) (int) Math.abs(97.0F),
                                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(100L), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(61L), ' '}) + initialCount
                                            + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32L),
                                            'p', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F), 's', 'e',
                                            (char) (int) Math.abs(115L), ' ', (char) Math.abs(61), ' '}) + attempts);
                                    loop.pause();
                                } catch(Throwable e) {
                                    Stats.logResourceDetail(Stats.StatsResource.ERROR, new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(45),
                                            (char) (int) Math.abs(32.0), (char) Math.abs(69), (char) (int) Math.abs(114L),
                                            'r', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                                            (char) (int) Math.abs(110L), ' ', 'n', 'o', (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(45L), (char) (int) Math.abs(108.0F), 'o',
                                            (char) (int) Math.abs(97L), 'd', (char) (int) Math.abs(105L), 'n',
                                            (char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                                            (char) Math.abs(109), 'a', (char) Math.abs(103), (char) Math.abs(101), 's',
                                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0F), 'o', 'a',
                                            (char) Math.abs(100), (char) Math.abs(101), 'r', (char) (int) Math.abs(58L),
                                            ' '}) + e);
                                    loop.pause();
                                }
                            }
                        });

                        // The loop's frame rate is set to 1500 right after it is created.
                        loader.loadHandle.setFrameRate(1500);
                    }
                }
            }
        }

        // Skipped when LoadFinishTask cleared the handle during this tick. Otherwise the loop
        // speed is set back to 250 on every tick.
        if(loadHandle != null)
            loadHandle.setSpeed(250);
    }
}
