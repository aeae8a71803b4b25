/*
 * Last step of the loading chain. When the tip image arrives, it draws the bar with the
 * background, fill and tip gathered by the earlier steps, unless the bar's canvas has been
 * released meanwhile.
 */
package privabex.engine.client.progress;

import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class TipLoadStep implements ImageManager.ImageLoadCallback {
	final FillLoadStep fillStep;
	final PlatformBitmap fill;
	
	TipLoadStep(FillLoadStep fillStep, PlatformBitmap fill) {
		this.fillStep = fillStep;
		this.fill = fill;
	}

	@Override
	public void onImageLoaded(PlatformBitmap tip) {
		if(fillStep.step.bar.getCanvas().isReleased()) {
			return;
		}
		
		fillStep.step.bar.drawProgress(fillStep.background, fill, tip);
	}
}
