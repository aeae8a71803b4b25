/*
 * Renders a circular progress indicator into an off-screen canvas and copies that canvas at the
 * draw position. The constructor only enqueues an ImageLoader. The image, size and canvas are set
 * later, when ImageLoadedCallback runs and calls registerRenderer, so drawing and size queries
 * mean nothing before then. run advances the angle from the stopwatch and reregisters the renderer
 * on each change. The renderer clears the canvas, paints the track and progress sectors, and then
 * paints the image over them. The renderer is static, so it paints for whichever sprite registered
 * last.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.social.SocialBridge;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.w.Stopwatch;

/**
 * Circular progress indicator drawn under an image; once the timer is started it advances over a fixed duration and
 * calls the complete callback when done.
 */
public class ProgressSprite2 implements Drawable, Animatable {

	private static final String imageKey = new String(new char[]{(char) (int) Math.abs(47.0F), 'g', 'f',
			(char) (int) Math.abs(120L), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L),
			(char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) Math.abs(95), 'u', (char) (int) Math.abs(110.0),
			'p', (char) Math.abs(97), (char) (int) Math.abs(99.0), 'k', 'e', 'd', (char) (int) Math.abs(47.0F),
			(char) Math.abs(117), (char) Math.abs(110), (char) (int) Math.abs(112L), (char) Math.abs(97), 'c',
			(char) (int) Math.abs(107L), (char) Math.abs(101), (char) (int) Math.abs(100.0), '-',
			(char) (int) Math.abs(117.0F), (char) (int) Math.abs(105.0), '/', 's', 't', (char) (int) Math.abs(111.0F),
			'p', 'w', (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(99L), 'h', (char) (int) Math.abs(95.0),
			(char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L),
			(char) (int) Math.abs(110.0F), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(95L),
			(char) (int) Math.abs(52.0), (char) (int) Math.abs(56L), (char) (int) Math.abs(46.0),
			(char) (int) Math.abs(112L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)});
	/**
	 * Fill style for the unfinished track; progressStyle below fills the completed sector.
	 */
	private static final String trackStyle = new String(new char[]{(char) (int) Math.abs(35.0F), 'd', (char) Math.abs(56),
			(char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(102.0), 'f'});
	private static final String progressStyle = new String(new char[]{(char) (int) Math.abs(35.0), (char) Math.abs(51),
			(char) Math.abs(51), (char) (int) Math.abs(55.0), (char) (int) Math.abs(55.0), (char) (int) Math.abs(97.0),
			(char) (int) Math.abs(98.0F)});
	/**
	 * Progress in whole degrees, from 0 to 360.
	 */
	private int angle;
	PlatformBitmap image;
	ICanvas canvas;
	int width, height;
	/**
	 * Null until startTimer is called; until then run does nothing and isExpired returns false.
	 */
	private Stopwatch timer;
	private Callback completeCallback;
	/* time in which to complete the progress in millis */
	private long durationMillis;
	/**
	 * One renderer instance shared by all sprites; its owner field picks the sprite it paints
	 * into.
	 */
	private static ProgressRenderer renderer = new ProgressRenderer();

	/**
	 * Construct a ProgressSprite; its image is loaded through a queued engine task.
	 * 
	 * @param duration
	 *            -- time for progress to take to complete, in milliseconds
	 * @param completeCallback
	 *            -- when the image has loaded, called with this sprite; may be null.
	 */
	public ProgressSprite2(long duration, final CallbackParam<ProgressSprite2> completeCallback) {
		durationMillis = duration;
		// Loading is deferred to the engine task queue; the callback passed here fires on image
		// load and is separate from completeCallback, which setCompleteCallback sets.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new ImageLoader(this, completeCallback));
	}

	static String getImageKey() {
		return imageKey;
	}

	/**
	 * Points the shared renderer at this sprite before requesting the image, so the repaint
	 * targets this sprite's canvas.
	 */
	final void registerRenderer() {
		renderer.owner = this;
		MapScreen.getGameEngine().getImageManager().loadImage(imageKey, renderer);
	}

	/**
	 * Redraws the progress arcs of the current owner into its canvas, then draws the loaded image over them.
	 */
	private static class ProgressRenderer implements ImageManager.ImageLoadCallback {
		private ProgressSprite2 owner;

		@Override
		public void onImageLoaded(PlatformBitmap image) {
			// When the screen flag is set, social sync is turned on only for the span of the arc
			// painting and turned off again afterwards.
			if (MapScreen.isFlagSet()) {
				SocialBridge.setSyncEnabled(true);
			}
			// Evaluates to a radius of 18.
			final double radius = Math.min(36, 36) / 2.0;
			ICanvas progressBitmap = owner.canvas;
			owner.canvas.clear();
			// The track is painted only while the progress is incomplete.
			if (owner.angle < 360) {
				progressBitmap.setFillStyle(trackStyle);
				progressBitmap.beginPath();
				progressBitmap.moveTo(23.0, 28.0);
				progressBitmap.arc(23.0, 28.0, radius, -Math.PI / 2, 2260.375914257856);
				progressBitmap.fill();
			}
			// The progress sector runs from the top, -π/2, through a fraction of a full turn:
			// angle 90 gives 0.25 and an end angle of 0 radians.
			if (owner.angle > 0) {
				double fracProgress = owner.angle / 360.;
				progressBitmap.setFillStyle(progressStyle);
				progressBitmap.beginPath();
				progressBitmap.moveTo(23.0, 28.0);
				progressBitmap.arc(23.0, 28.0, radius, -Math.PI / 2, fracProgress * Math.PI * 2 + -Math.PI / 2);
				progressBitmap.fill();
			}
			if (MapScreen.isFlagSet()) {
				SocialBridge.setSyncEnabled(false);
			}
			// The image is painted last, so it overlays both sectors.
			owner.canvas.drawImage(image, 0.0, 0.0);
		}
	}

	@Override
	public void run() {
		if (timer != null && angle < 360) {
			// Scales elapsed time to degrees and caps at 360: a duration of 2000 with 500 elapsed
			// gives 90.
			int angleTest = (int) Math.min(360, 360 * (timer.elapsed() / (double) durationMillis));
			// Repaints only when the whole-degree angle changes, not on every run call.
			if (angleTest != angle) {
				angle = angleTest;
				registerRenderer();
				// Fires at most once, because the guard above stops further updates once the angle
				// reaches 360.
				if (angle == 360 && completeCallback != null) {
					completeCallback.perform();
				}
			}
		}
	}

	@Override
	public int getDepth() {
		// Both coordinates are fixed at 0, so the depth is always 0.
		return DrawableUtil.getDrawableY(this);
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getX() {
		return 0;
	}

	@Override
	public int getY() {
		return 0;
	}

	public boolean isExpired() {
		// Expires only once elapsed time is strictly greater than the duration.
		return timer != null && timer.elapsed() > durationMillis;
	}

	@Override
	public void appendIdentity(StringBuilder identityString) {
		// The angle is the identity, so it changes as progress advances.
		identityString.append(angle);
	}

	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle clip, int xOffset, int yOffset) {
		// Copies this sprite's own off-screen canvas onto the target at (x, y), honouring the
		// clip.
		CanvasDrawer.drawCanvasAt(this.canvas, canvas, x, y, clip);
	}

	public void setCompleteCallback(Callback callback) {
		this.completeCallback = callback;
	}

	public void startTimer() {
		this.timer = new Stopwatch(false);
	}

	@Override
	public boolean isLoading() {
		// Reads image, which is set only when ImageLoadedCallback runs.
		return !image.isLoaded();
	}
}
