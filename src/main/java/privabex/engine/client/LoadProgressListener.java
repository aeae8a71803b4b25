/*
 * Forwards asset-loading progress to the loader's loading menu, reached through configTask.
 * Progress reports are clamped so the bar reads between 1 and 99, and onDone logs a debug message
 * before setting the bar to 100.
 */
package privabex.engine.client;

import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Log;

class LoadProgressListener implements AssetLoader.ProgressCallback {
	final ConfigLoadTask configTask;

	LoadProgressListener(ConfigLoadTask configTask) {
		this.configTask = configTask;
	}

	@Override
	public void onProgress(float percent) {
		// 100 is only shown once loading is done
		int progressValue = Math.max(1, Math.min((int) percent, 99));
		// gameMenu must still be non-null; GameStartupTask disposes it and sets it to null, so
		// progress reports must stop before that happens.
		configTask.loadCallback.outer.loader.gameMenu.setProgress(progressValue);
	}

	@Override
	public void onDone() {
		Log.debug(new String(new char[] { 'A', (char) (int) Math.abs(115L), 's', (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), 'l', (char) Math.abs(111),
				(char) Math.abs(97), (char) Math.abs(100), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), 'o',
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0F),
				(char) Math.abs(101), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), (char) Math.abs(44),
				(char) Math.abs(32), (char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'f',
				(char) (int) Math.abs(111.0F), (char) Math.abs(114), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(108.0), 'o', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0), 'i', 'n',
				'g', (char) (int) Math.abs(32L), 's', 'c', 'r', (char) (int) Math.abs(101.0F), 'e',
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F), (char) Math.abs(116),
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), 'c', 'e', 'e',
				(char) (int) Math.abs(100.0F) }));
		// Set directly rather than through onProgress, because the clamp there would cap the value
		// at 99.
		configTask.loadCallback.outer.loader.gameMenu.setProgress(100);
	}
}
