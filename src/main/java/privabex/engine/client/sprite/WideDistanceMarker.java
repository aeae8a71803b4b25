/*
 * Shows a distance marker with no name text: the rotated icon on the left and the distance text
 * beside it, on a canvas that is 70 px wider than the icon. The icon is rendered into a separate
 * icon-sized buffer, and each render clears both canvases, runs the base render, and then copies
 * the buffer onto the main canvas.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CanvasDrawer;

public class WideDistanceMarker extends DistanceMarker {

	public WideDistanceMarker(Locatable target) {
		super(null, target);
	}

	private ICanvas bufferCanvas; 
	private boolean bufferReady;
	
	@Override
	public void render() {
		// getCanvas runs initialize, so bufferCanvas exists before the next line clears it.
		getCanvas().clear();
		bufferCanvas.clear();
		super.render();
		// the icon is drawn into the buffer, which is then copied onto the main canvas
		getCanvas().drawCanvas(bufferCanvas, 0, 0);
	}

	@Override
	Size getSize() {
		return new Size(70 + getIcon().getWidth(), getIcon().getHeight());
	}
	
	@Override
	boolean initialize() {
		boolean result = super.initialize();

		if (!bufferReady) {
			bufferCanvas = CanvasDrawer.createCanvas(getIcon().getWidth(), getIcon().getHeight());
			// The flag is set before getCanvas because getCanvas calls initialize again, and
			// setting it first keeps that nested call from re-entering this branch.
			this.bufferReady = true;
			// The base drawIcon styles only the buffer, so the main canvas, where the distance
			// text goes, needs the style applied here.
			applyTextStyle(getCanvas());
		}

		return result && this.bufferReady;
	}

	@Override
	void drawIcon(ICanvas icon) {
		super.drawIcon(bufferCanvas);
	}
	
	@Override
	void drawLabel(ICanvas canvas, String shadowLabel, int shadowX,
			int shadowY, String label, int x, int y) {
		// The caller's position for the distance text is replaced by a spot 5 px right of the
		// icon; shadowLabel is always null here, so no name is drawn.
		super.drawLabel(canvas, shadowLabel, shadowX, shadowY, label, getIcon().getWidth() + 5,  19);
	}
	
}
