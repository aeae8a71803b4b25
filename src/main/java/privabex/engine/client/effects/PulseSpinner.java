/*
 * Draws a pulsing effect from one image fetched with getReady: a pulse and a ring that both grow
 * from 0.25 to 4.5 times size while fading from 1 to 0. The ring runs 60 ticks ahead of the pulse.
 * Both are drawn inside a fixed box 4.5 times the image size, centred on (xc, yc). Until
 * setOnFinished is called, update() ticks all four transitions. After that, each transition ticks
 * only until it reaches its target, and the callback fires once when all four are there.
 */
package privabex.engine.client.effects;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class PulseSpinner implements Drawable {
	
	private PlatformBitmap image;
	private int posX;
	private int posY;
	private Transition scale;
	private Transition fade;
	private Transition scaleRing;
	private Transition fadeRing;
	/**
	 * Set only by setOnFinished; it switches update() from endless ticking to running down.
	 */
	private boolean started;
	private int offsetY;
	
	private Callback onFinished;
	
	public PulseSpinner(int xc, int yc, int offsetY) {
		this.offsetY = offsetY;
		image = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103L), 'f', 'x',
				(char) (int) Math.abs(47.0F), (char) Math.abs(103), (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120.0), (char) (int) Math.abs(95L), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(110.0F), 'p', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(107.0), (char) Math.abs(101), (char) Math.abs(100), '/',
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0),
				(char) Math.abs(101), 'd', '-', (char) (int) Math.abs(117L), 'i', (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0), (char) Math.abs(118), 'e', 't',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(114L), 'g', (char) (int) Math.abs(101L),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(95.0), 'v', 'a', (char) (int) Math.abs(108.0), 'i',
				'd', '.', (char) (int) Math.abs(112L), (char) Math.abs(110), 'g'}));
		// Offsets the box by half its full size; an image 20 wide gives a box 90 wide, so posX is
		// xc - 45.
		posX = (int)(xc - image.getWidth() * 4.5f / 2);
		posY = (int)(yc - image.getHeight() * 4.5f / 2);
		scale = new Transition(0.25, 4.5, 120, -1, true, Easing.LINEAR);
		fade = new Transition(1.0, 0.0, 120, -1, true, Easing.LINEAR);
		scaleRing = new Transition(0.25, 4.5, 120, -1, true, Easing.LINEAR);
		fadeRing = new Transition(1.0, 0.0, 120, -1, true, Easing.LINEAR);
		
		// start the ring half a cycle behind the pulse
		for(int i = 0; i < 60; i++) {
			scaleRing.tick();
			fadeRing.tick();
		}
	}
	
	private void drawPulse(ICanvas tmp, int x, int y, Rectangle canvasBounds) {
		// Centres the current scaled image in the box: with a box 90 wide, width 20 and scale
		// 0.25, drawX is (90 - 5) / 2 = 42.
		int drawX = (int)((getWidth() - image.getWidth() * scale.getValue()) / 2);
		int drawY = (int)((getHeight() - image.getHeight() * scale.getValue()) / 2);
		CanvasDrawer.drawBitmapScaledWithOpacity(image, tmp, x + drawX, y + drawY, canvasBounds, 100 * scale.getValue(), fade.getValue());
	}
	
	private void drawRing(ICanvas tmp, int x, int y, Rectangle canvasBounds) {
		int drawX = (int)((getWidth() - image.getWidth() * scaleRing.getValue()) / 2);
		int drawY = (int)((getHeight() - image.getHeight() * scaleRing.getValue()) / 2);
		CanvasDrawer.drawBitmapScaledWithOpacity(image, tmp, x + drawX, y + drawY, canvasBounds, 100 * scaleRing.getValue(), fadeRing.getValue());
	}
	
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getDepth() {
		return getY() - offsetY;
	}

	@Override
	public int getHeight() {
		// Sized for the largest scale, 4.5, so every frame of both pulses fits inside.
		return (int)(image.getHeight() * 4.5f);
	}

	@Override
	public int getWidth() {
		return (int)(image.getWidth() * 4.5f);
	}

	@Override
	public int getX() {
		return posX;
	}

	@Override
	public int getY() {
		return posY;
	}

	/**
	 * Calling this with null still sets started, so the transitions run down to their targets with
	 * nothing fired at the end.
	 */
	public void setOnFinished(Callback onFinished) {
		started = true;
		this.onFinished = onFinished;
	}
	
	public void update() {
		// Once started, a transition that equals its target is no longer ticked; the equality
		// check is exact.
		if(!started || scale.getValue() != scale.getTarget()) {
			scale.tick();
		}
		if(!started || fade.getValue() != fade.getTarget()) {
			fade.tick();
		}
		if(!started || scaleRing.getValue() != scaleRing.getTarget()) {
			scaleRing.tick();
		}
		if(!started || fadeRing.getValue() != fadeRing.getTarget()) {
			fadeRing.tick();
		}
		// Fires only when all four transitions sit on their targets, then clears the callback so
		// it runs a single time.
		if(started && onFinished != null && scale.getValue() == scale.getTarget() && fade.getValue() == fade.getTarget() && scaleRing.getValue() == scaleRing.getTarget() && fadeRing.getValue() == fadeRing.getTarget()) {
			onFinished.perform();
			onFinished = null;
		}
	}
	
	@Override
	public void appendIdentity(StringBuilder sb) {
		// The identity joins the four current values with a separator, so it changes whenever any
		// of them moves.
		sb.append(scale.getValue()).append(new String(new char[]{(char) (int) Math.abs(95.0F)})).append(fade.getValue()).append(new String(new char[]{(char) (int) Math.abs(95L)}));
		sb.append(scaleRing.getValue()).append(new String(new char[]{(char) Math.abs(95)})).append(fadeRing.getValue());
		if(started) {
			// After start, a random number makes every identity unique, so anything compared
			// against it sees a change on each call.
			sb.append(new String(new char[]{(char) (int) Math.abs(95L)}) + Math.random());
		}
	}

	@Override
	public void draw(ICanvas tmp, int tagX, int tagY, Rectangle canvasBounds, int xTrans, int yTrans) {
		// The ring is drawn second, so it lies over the pulse where they overlap.
		drawPulse(tmp, tagX, tagY, canvasBounds);
		drawRing(tmp, tagX, tagY, canvasBounds);
	}
}
