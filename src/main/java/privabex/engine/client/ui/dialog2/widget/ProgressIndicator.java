/*
 * Shows four LED images in a row, one lit, as a busy indicator; the lit position moves every 400
 * ms. getInstance creates one shared instance on first use. Its constructor starts a repeating
 * platform timer that advances frame and calls setLastUpdated, so containers repaint it. Width and
 * height are worked out from the off image.
 */
package privabex.engine.client.ui.dialog2.widget;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.ui.dialog2.layout.Element;

public class ProgressIndicator extends Element {

	/**
	 * Created by the first getInstance call and shared after that.
	 */
	private static ProgressIndicator instance;

	private int frame;
	private transient PlatformBitmap onImage;
	private transient PlatformBitmap offImage;

	ProgressIndicator() {
		super();

		setAlignmentHorizontal(110);
		offImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/led-white-off-16.png");
		onImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/led-yellow-on-16.png");

		PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
			@Override
			public void run(Timer timer) {
				// Cycles frame through 0 to 3, the index of the lit LED.
				frame++;
				if (frame >= 4) {
					frame = 0;
				}

				// Updates the stamp so the indicator is repainted with the new frame.
				setLastUpdated();
			}
		}).scheduleRepeating(400);
	}

	public static ProgressIndicator getInstance() {
		if (instance == null) {
			instance = new ProgressIndicator();
		}
		return instance;
	}

	@Override
	protected int getHeight() {
		// Adds 50 pixels; render draws the images 25 pixels down, leaving equal space above and
		// below.
		return offImage.getHeight() + 50;
	}

	@Override
	protected int getWidth() {
		int gap = 15;
		// Four images and three 15-pixel gaps; an image 16 wide gives 64 + 45 = 109.
		return offImage.getWidth() * 4 + (gap * 3);
	}

	@Override
	public void render(ICanvas ctx, Rectangle constraint) {
		Rectangle myPos = getContentPosition(constraint);

		int gap = 15;

		for (int i = 0; i < 4; i++) {
			// The LED at index i starts at i times the image width plus the gap, and the one
			// matching frame uses the lit image.
			ctx.drawImage((i ==
							frame ? onImage : offImage),
					constraint.getX() + myPos.getX() + (i * gap) + (offImage.getWidth() * i),
					constraint.getY() + myPos.getY() + 25);
		}
	}
}
