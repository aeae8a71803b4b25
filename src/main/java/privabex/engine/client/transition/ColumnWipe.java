/*
 * A viewport-sized drawable transition that covers the screen one row at a time with copies of one
 * image, each tilted by a random angle, and can later uncover it. Callers drive it through start:
 * every sixth counted call loads the image. The load callback either draws the next row through
 * advance or, once all rows are drawn and requestHide has been called, clears one row through
 * stepBack. Both phases paint into the private frontBuffer canvas, which draw copies onto the
 * target at full opacity.
 */
package privabex.engine.client.transition;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;

public class ColumnWipe implements Drawable {
	private Callback onShowComplete;
	private Callback onHideComplete;
	/**
	 * Row index shared by both phases: it counts up from 0 to rowCount while showing, then down
	 * from rowCount to -1 while hiding.
	 */
	private int frame;
	private int rowCount;
	private ICanvas frontBuffer;
	private boolean finished;
	private boolean fadedOut;
	private boolean hideRequested;
	/**
	 * Incremented before the modulo test, so with a delay of 6 the first step comes on the fifth
	 * counted call (counter 6), then on every sixth call.
	 */
	private int tickCounter = 1;
	
	/**
	 * Tilt in degrees per [column][row], fixed at construction so rows redrawn during hiding keep
	 * their angles.
	 */
	private double[][] offsets;

	public ColumnWipe(Callback onShowComplete) {
		this.onShowComplete = onShowComplete;
		frontBuffer = CanvasDrawer.createCanvasWithFlags(PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight(), true, false);
		// One row per 30 pixels, plus one. A 600-pixel viewport gives 600/30+1 = 21 rows, the last
		// at rowY(20) = 575; an 800-pixel width gives (800+250)/62 = 16 columns.
		rowCount = frontBuffer.getHeight() / 30 + 1;
		int colCount = (frontBuffer.getWidth() + 250) / 62;
		offsets = new double[colCount][rowCount];
		for(int x = 0; x < offsets.length; x++) {
			for(int y = 0; y < offsets[0].length; y++) {
				// Magnitude falls in [20, 70) and is negated about half the time.
				double offset = Math.random() * 50 + 20;
				if(Math.random() > 0.5) {
					offset *= -1;
				}
				offsets[x][y] = offset;
			}
		}
	}

	/**
	 * Draws one row per call, clearing the buffer first at frame 0. When frame reaches rowCount it
	 * draws nothing, sets finished and runs onShowComplete, leaving frame at rowCount for
	 * stepBack. The load callback stops calling this once finished is set, so onShowComplete runs
	 * once.
	 */
	private void advance(PlatformBitmap transitionImage) {
		if(frame >= rowCount) {
			finished = true;
			if(onShowComplete != null) {
				onShowComplete.perform();
			}
			return;
		} else if(frame == 0) {
			frontBuffer.clear();
		}

		drawColumns(transitionImage, frame);

		frame++;
	}

	private void drawColumns(
			final PlatformBitmap transitionImage, int rowNumber) {
		
		int y = rowY(rowNumber);
		
		// Columns sit half an image width apart, so neighbours overlap, and odd rows start 50
		// pixels further left. With a 100-pixel image, column 2 lands at 100-50 = 50 on even rows
		// and 0 on odd rows.
		int stagger = -100;
		if(rowNumber % 2 == 0) {
			stagger = -50;
		}
		
		for(int x = 0; x < offsets.length; x++) {
			int xLoc = transitionImage.getWidth() / 2 * x + stagger;
			
			// rotate each image about its centre by the column's angle in degrees
			frontBuffer.save();
			frontBuffer.translate(xLoc+transitionImage.getWidth() / 2, y+transitionImage.getHeight() / 2);
			double deg = offsets[x][rowNumber];
			frontBuffer.rotate(deg * Math.PI / 180);
			frontBuffer.drawImage(transitionImage, 0 - transitionImage.getWidth() / 2, 0 - transitionImage.getHeight() / 2);
			frontBuffer.restore();
		}
	}

	private int rowY(int rowNumber) {
		return rowNumber * 30 - 25;
	}

	/**
	 * Runs from frame rowCount down to 0, clearing a band two image heights tall around row
	 * rowCount-1-frame, which moves from index -1 (y = -55) down to the last row. The two rows
	 * just below, rowCount-frame+1 and rowCount-frame, are redrawn because the band can overlap
	 * them. The frame guards keep those indices below rowCount. At frame -1 the buffer is wiped,
	 * fadedOut is set and onHideComplete runs.
	 */
	private void stepBack(PlatformBitmap transitionImage) {
		if(frame < 0) {
			fadedOut = true;
			CanvasDrawer.clearCanvas(frontBuffer);
			if(onHideComplete != null) {
				onHideComplete.perform();
			}
			return;
		}

		int bottomY = rowY(rowCount - 1 - frame);
		frontBuffer.clearRect(0, bottomY - transitionImage.getHeight(), frontBuffer.getWidth(), transitionImage.getHeight() * 2);

		if(frame > 1) {
			drawColumns(transitionImage, rowCount - (frame - 1));
			if(frame > 2) {
				drawColumns(transitionImage, rowCount - frame);
			}
		}
		frame--;
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}

	@Override
	public void draw(ICanvas c, int x, int y, Rectangle croppingRegion,
						   int frameWidth, int frameHeight) {
		// Alpha is forced to 1 for the copy and then restored, so the caller's alpha neither fades
		// the wipe nor is changed by it.
		double alpha = c.getGlobalAlpha();
		c.setGlobalAlpha(1);
		CanvasDrawer.drawCanvasAt(frontBuffer, c, x, y, croppingRegion);
		c.setGlobalAlpha(alpha);
	}

	public void release() {
		if(frontBuffer != null) {
			PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(frontBuffer);
		}
	}

	@Override
	public int getHeight() {
		return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
	}

	@Override
	public int getWidth() {
		return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
	}

	@Override
	public int getX() {
		return PrivabexEngineCoreLoader.getInstance().getViewportX();
	}

	@Override
	public int getY() {
		return PrivabexEngineCoreLoader.getInstance().getViewportY();
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isComplete() {
		return finished && fadedOut;
	}

	/**
	 * frameDivisor rounds to a delay of 6. The actual step happens only when the image manager
	 * delivers the image to the callback.
	 */
	public void start() {
		float frameDivisor = 6;
		final int frameDelay = Math.round(frameDivisor);
		// While isLoading is true, ticks are not counted.
		if(isLoading()) {
			return;
		}
		tickCounter++;
		// only step the animation every frameDelay ticks
		if(tickCounter % frameDelay != 0) {
			return;
		}
		PrivabexEngineCoreLoader.getPlatform().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103), (char) (int) Math.abs(102L),
				(char) (int) Math.abs(120L), '/', (char) Math.abs(119), (char) (int) Math.abs(105L), 'p',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0), 'f',
				(char) (int) Math.abs(105.0F), 'v', (char) (int) Math.abs(101L), '_', 'd',
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(97.0), 'r',
				(char) (int) Math.abs(115.0F), '.', (char) Math.abs(112), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(103.0F)}), new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap image) {
				// Once both phases have ended, later loads do nothing.
				if(finished && fadedOut) {
					return;
				}

				if(!finished) {
					advance(image);
				}

				// finished is rechecked after advance, so the call that completes the show also
				// takes the first hide step if requestHide came earlier.
				if(finished && !fadedOut && hideRequested) {
					stepBack(image);
				}
			}
		});
	}
	
	public boolean isHideRequested() {
		return hideRequested;
	}
	
	/**
	 * A call during the show only takes effect after finished is set. A second call replaces the
	 * earlier callback.
	 */
	public void requestHide(Callback onComplete) {
		hideRequested = true;
		this.onHideComplete = onComplete;
	}

	@Override
	public String toString() {
		// Lists rowCount, frame, finished, fadedOut, both callbacks and hideRequested, each after
		// a text label.
		return new String(new char[]{(char) (int) Math.abs(87L), 'i', (char) (int) Math.abs(112.0), 'e', ',',
				(char) (int) Math.abs(32.0), 'l', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), '=', ' '}) + rowCount
				+ new String(new char[]{',', ' ', (char) (int) Math.abs(99L), 'u', 'r', (char) (int) Math.abs(114L),
				'e', (char) (int) Math.abs(110.0F), 't', 'L', (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110L), 'e', ' ', '=', (char) Math.abs(32)}) + frame
				+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(116.0), (char) Math.abs(101),
				'd', ' ', '=', (char) (int) Math.abs(32.0)}) + finished + new String(new char[]{',',
				(char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(111.0), 'm', (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(108.0F), 'e', 't', (char) Math.abs(101), (char) Math.abs(100),
				(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0F), 'm', (char) Math.abs(111), 'v', 'e',
				(char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0)}) + fadedOut + new String(new char[]{',',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0F),
				(char) Math.abs(108), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(98.0F), 'a',
				(char) Math.abs(99), 'k', ' ', (char) (int) Math.abs(61L), (char) Math.abs(32)}) + onShowComplete
				+ new String(new char[]{',', ' ', (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(108L), (char) (int) Math.abs(108L), (char) (int) Math.abs(98.0), 'a',
				(char) (int) Math.abs(99.0F), 'k', (char) (int) Math.abs(67.0), 'o', (char) (int) Math.abs(109.0F),
				(char) (int) Math.abs(112.0F), 'l', (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(101.0),
				'd', ' ', (char) Math.abs(61), ' '}) + onHideComplete + new String(new char[]{(char) (int) Math.abs(44.0),
				(char) Math.abs(32), 's', 'h', 'o', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0F),
				(char) Math.abs(100), (char) (int) Math.abs(67.0F), 'o', (char) (int) Math.abs(109.0), 'p',
				(char) Math.abs(108), (char) Math.abs(101), (char) (int) Math.abs(116L), 'e', (char) Math.abs(32),
				(char) (int) Math.abs(61.0F), (char) Math.abs(32)}) + hideRequested + new String(new char[0]);
	}

	@Override
	public void appendIdentity(StringBuilder sb) {
		// Appends a fresh random number on each call, so the identity text differs between calls
		// on the same wipe.
		sb.append(Math.random());
	}
	
	@Override
	public boolean isLoading() {
		// True while the image at this path is not loaded (swap queues its load), as for the other drawables.
		if(PrivabexEngineCoreLoader.getPlatform().getImageManager().swap(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(102.0), (char) Math.abs(120), '/', 'w', 'i', (char) Math.abs(112), 'e',
				(char) (int) Math.abs(115L), (char) (int) Math.abs(47L), (char) (int) Math.abs(102.0), 'i', 'v', 'e',
				(char) Math.abs(95), (char) (int) Math.abs(100.0), 'o', 'l', 'l', (char) Math.abs(97),
				(char) (int) Math.abs(114L), (char) Math.abs(115), (char) (int) Math.abs(46.0F),
				(char) (int) Math.abs(112L), (char) Math.abs(110), (char) (int) Math.abs(103.0F)}))) {
			return true;
		}
		return false;
	}
}
