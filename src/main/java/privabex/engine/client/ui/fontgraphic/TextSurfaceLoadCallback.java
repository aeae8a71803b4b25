/*
 * Final step of canvas-font loading: it creates the TextSurface from both measurements, applies
 * the initial opacity and then notifies the listener held by the parent callback.
 */
package privabex.engine.client.ui.fontgraphic;

import privabex.engine.client.util.CallbackParam;

/**
 * Receives the second measurement and builds the text surface from both results.
 */
class TextSurfaceLoadCallback implements CallbackParam<Integer> {
	final SurfaceLoadCallback parent;
	final Integer count;

	TextSurfaceLoadCallback(SurfaceLoadCallback parent, Integer count) {
		this.parent = parent;
		this.count = count;
	}

	@Override
	public void perform(Integer width) {
		// Width is the text width plus one, and height is twice the one-character measurement;
		// fontFace is passed as the font given to setFont and text as the label, with the minimum
		// scale as starting base size and the maximum sizing the reserved area.
		parent.drawable.surface = new FontDrawable.TextSurface(parent.drawable.fontFace, parent.drawable.text, parent.minScale, parent.maxScale,
				count + 1, width * 2);
		parent.drawable.surface.setOpacity(parent.opacity);
		if (parent.listener != null) {
			parent.listener.onLoaded(parent.drawable);
		}
	}
}
