package privabex.engine.client;

import privabex.engine.client.platform.GameLoop;

/**
 * Loop task that retries the connect while websockets are not found supported, then pauses the loop.
 */
class RetryLoadCallback implements GameLoop.LoopTask {

    final GameStartupTask gameStartupTask;

    int attempts;

    RetryLoadCallback(GameStartupTask gameStartupTask) {
        this.gameStartupTask = gameStartupTask;
        this.attempts = 0;
    }

    @Override
    public void run(GameLoop loop) {
        // attempts++ compares the old value, so connect(true) runs for counts 0 to 5, up to six
        // times. Once websockets are supported, the count does not rise and the loop pauses at once
        // (a retry's test connection closes the comet connection of a game in progress).
        if (!gameStartupTask.configTask.loadCallback.outer.loader.isWebsocketsSupported() && attempts++ <= 5) {
            gameStartupTask.configTask.loadCallback.outer.loader.detectWebsockets(true);
        } else {
            loop.pause();
        }
    }
}
