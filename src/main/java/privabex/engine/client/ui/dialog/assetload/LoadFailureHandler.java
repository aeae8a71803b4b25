/*
 * Game-loop task that checks whether the tutorial images were applied, by reading the
 * BooleanHolder shared with AssetLoadDialog's onReady callback. If the holder is still false, it
 * records an error statistic, logs a message unless AssetLoader already reports an error, and logs
 * the readiness state of every requested path. It then schedules a RetryHandler on a new game loop
 * with speed 1500. When the holder is true it does nothing.
 */
package privabex.engine.client.ui.dialog.assetload;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.BooleanHolder;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

class LoadFailureHandler implements GameLoop.LoopTask {
	/**
	 * Shared with the dialog; it becomes true when images are applied or when RetryHandler stops
	 * waiting.
	 */
	final BooleanHolder	holder;
	/**
	 * Raw list of the path strings the dialog requested; run reads it as a list of String.
	 */
	final List					assets;
	/**
	 * The dialog's callback, possibly null; RetryHandler reads and calls it through this field.
	 */
	final Callback			callback;

	LoadFailureHandler(final AssetLoadDialog dialog, final BooleanHolder holder, final List assets, final Callback callback) {
		this.holder = holder;
		this.assets = assets;
		this.callback = callback;
	}

	@Override
	public void run(final GameLoop loop) {
		// False means neither the onReady callback nor a RetryHandler has set the shared flag yet.
		if (!holder.getValue()) {
			Stats.logResourceDetail(Stats.StatsResource.ERROR,
					new String(new char[]{'C', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L),
					(char) Math.abs(108), (char) (int) Math.abs(98.0), 'a', (char) Math.abs(99),
					(char) (int) Math.abs(107L), ' ', 'n', (char) (int) Math.abs(111.0F), 't',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(118L), 'o', (char) (int) Math.abs(107.0), (char) Math.abs(101),
					(char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(32L), 't', (char) Math.abs(117), (char) Math.abs(116), 'o',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) Math.abs(97),
					(char) Math.abs(108), (char) Math.abs(32), (char) (int) Math.abs(99L), (char) Math.abs(111), 'n',
					(char) Math.abs(115), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(117.0), (char) Math.abs(99), 't', (char) (int) Math.abs(111L),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(32L), (char) (int) Math.abs(40.0), 'n',
					(char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(45.0), 'C', (char) Math.abs(111),
					(char) (int) Math.abs(99.0F), (char) Math.abs(111), 'o', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(74L), (char) (int) Math.abs(83.0), (char) (int) Math.abs(41.0F),
					(char) Math.abs(33)}));
			// This extra message is skipped when AssetLoader.instance reports that an error
			// occurred.
			if (!AssetLoader.instance.getErrorOccurred()) {
				MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(84.0), 'u', 't', 'o',
						(char) (int) Math.abs(114L), (char) Math.abs(105), (char) Math.abs(97),
						(char) (int) Math.abs(108L), (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(109L),
						(char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111.0),
						't', ' ', (char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(97.0F),
						'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(44.0),
						(char) (int) Math.abs(32.0), (char) Math.abs(101), 'v', 'e', (char) (int) Math.abs(110.0F),
						(char) Math.abs(32), 't', 'h', 'o', (char) Math.abs(117), (char) (int) Math.abs(103.0),
						(char) Math.abs(104), ' ', 'i', 'm', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), (char) Math.abs(32),
						(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(116), ' ',
						(char) (int) Math.abs(102L), (char) Math.abs(111), (char) Math.abs(114),
						(char) (int) Math.abs(99L), (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'l',
						(char) (int) Math.abs(111.0), (char) Math.abs(97), (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) Math.abs(32),
						(char) (int) Math.abs(40.0), (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(110.0F),
						(char) (int) Math.abs(45L), (char) (int) Math.abs(67.0), (char) (int) Math.abs(111L),
						(char) Math.abs(99), 'o', 'o', (char) Math.abs(110), 'J', 'S', (char) (int) Math.abs(41L)}));
			}
			// Logs the state ImageManager.getReady reports for each path, so every requested path
			// appears in the log.
			for (String path : (List<String>) assets) {
				MapScreen.getGameEngine().getImageManager().getReady(path).logState();
			}
			// Passes itself so RetryHandler can read the same holder and callback; the final
			// decision happens on this second loop.
			MapScreen.getGameEngine().createGameLoop(new RetryHandler(this)).setSpeed(1500);
		}
	}
}
