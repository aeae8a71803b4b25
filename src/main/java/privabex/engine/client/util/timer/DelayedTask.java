package privabex.engine.client.util.timer;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.GameLoop;

/**
 * Work run once after a delay (schedule) or again every period (scheduleRepeating) on the
 * platform's loop, until cancel. Subclasses put the work in doRun; run() does it at once.
 */
public abstract class DelayedTask {

    private GameLoop loop;

    public abstract void doRun();

    public void run() {
        doRun();
    }

    /**
     * Runs doRun once, delayMillis from now. A pending run is cancelled first.
     */
    public void schedule(int delayMillis) {
        cancel();
        createLoop().setSpeed(delayMillis);
    }

    /**
     * Runs doRun every periodMillis, the first time periodMillis from now. A pending run is
     * cancelled first.
     */
    public void scheduleRepeating(int periodMillis) {
        cancel();
        createLoop().setFrameRate(periodMillis);
    }

    public void cancel() {
        if (loop != null) {
            loop.pause();
            loop = null;
        }
    }

    private GameLoop createLoop() {
        loop = PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(GameLoop gameLoop) {
                DelayedTask.this.run();
            }
        });
        return loop;
    }
}
