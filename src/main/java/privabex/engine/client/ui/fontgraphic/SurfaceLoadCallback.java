/*
 * Second step of canvas-font loading: it keeps the scale range, opacity and listener collected by
 * load and carries the first measurement forward into TextSurfaceLoadCallback.
 */
package privabex.engine.client.ui.fontgraphic;

import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Receives the measured text width and starts a second measurement used for the surface height.
 */
class SurfaceLoadCallback implements CallbackParam<Integer> {
	final FontDrawable drawable;
	final float minScale;
	final float maxScale;
	final float opacity;
	final FontDrawable.LoadListener listener;

	SurfaceLoadCallback(FontDrawable drawable, float minScale, float maxScale, float opacity, FontDrawable.LoadListener listener) {
		super();
		this.drawable = drawable;
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.opacity = opacity;
		this.listener = listener;
	}

	@Override
	public void perform(Integer count) {
		// count is the text width from the first measurement; the one-character string is measured
		// with the same scratch canvas and font face.
		CanvasDrawer.measureTextOn(drawable.scratchCanvas, new String(new char[]{(char) (int) Math.abs(119.0F)}), drawable.fontFace, new TextSurfaceLoadCallback(this, count));
	}
}
