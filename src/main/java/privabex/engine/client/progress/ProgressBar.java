package privabex.engine.client.progress;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.event.worker.WorkerStopEvent;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Viewport-sized loading screen showing a tiled progress bar with a percentage label below it.
 * Unless built as instant, the shown value creeps towards the set progress on a timer.
 */
public class ProgressBar implements Drawable {
	/**
	 * The same font is set on the canvas and passed to the text measurement, so the centred label
	 * width stays correct.
	 */
	private static final String fontSpec = new String(new char[]{(char) (int) Math.abs(50L), (char) Math.abs(48), 'p',
			(char) (int) Math.abs(120.0F), (char) Math.abs(32), (char) (int) Math.abs(87.0),
			(char) (int) Math.abs(101.0), (char) Math.abs(98), (char) (int) Math.abs(119.0F),
			(char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(107.0), (char) (int) Math.abs(115.0F),
			(char) Math.abs(73), (char) (int) Math.abs(109.0F), 'p', (char) (int) Math.abs(97.0F),
			(char) (int) Math.abs(99L), (char) (int) Math.abs(116.0F)});
	
	private int progress;
	private String backgroundPath;
	private String fillPath;
	private String tipPath;
	private boolean ready;
	private int lastShown;
	private boolean updating;
	private ICanvas canvas;
	private int displayedProgress;
	private boolean labelDrawn;
	private GameLoop loader;
	private boolean instant;
	private String labelOverride;
	private Callback onComplete;
	
	/**
	 * @param backgroundPath Image of the bar, drawn over the fill tiles.
	 * @param fillPath       Tile repeated across the bar, up to 16 tiles at 100%.
	 * @param tipPath        Optional image drawn centred behind the bar; when set, the screen is shown at once.
	 */
	public ProgressBar(String backgroundPath, String fillPath, String tipPath) {
		this(backgroundPath, fillPath, tipPath, false);
	}
	
	/**
	 * @param instant when true, progress is shown as soon as it is set instead of being animated
	 */
	protected ProgressBar(String backgroundPath, String fillPath, String tipPath, boolean instant) {
		this.backgroundPath = backgroundPath;
		this.fillPath = fillPath;
		this.tipPath = tipPath;
		this.instant = instant;
		
		// The canvas is sized from the viewport once, at construction.
		canvas = CanvasDrawer.createCanvas(getWidth(), getHeight());
		canvas.setFont(fontSpec);
		canvas.setFillStyle(new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(100.0), (char) Math.abs(54),
				(char) (int) Math.abs(100L), '7', 'c', (char) Math.abs(57)}));
		// draw shows nothing until a worker stops or a tip path was given.
		WorkerStopEvent.subscribe(new WorkerStopEvent.WorkerStopListener() {
			@Override
			public void onWorkerStop(WorkerStopEvent event) {
				ready = true;
			}
		}, false);
		if(tipPath != null) {
			ready = true;
		}
		
		// Instant bars have no loop; setProgress sets the shown value directly.
		if(!instant) {
			scheduleUpdate();
		}
	}
	
	private void startLoad() {
		if(updating) {
			return;
		}
		updating = true;
		MapScreen.getGameEngine().getImageManager().loadImage(backgroundPath, new ImageLoadStep(this));
	}
	
	final void drawProgress(final PlatformBitmap background, final PlatformBitmap fill, final PlatformBitmap tip) {
		final int count = displayedProgress;
		// The override label shows only while the shown value is 0 or less; otherwise the label
		// ends in the count and a percent sign.
		final String text = labelOverride != null && count <= 0 ? labelOverride : new String(new char[]{(char) (int) Math.abs(76.0F), 'o', 'a', 'd', (char) Math.abs(105), 'n',
				(char) Math.abs(103), (char) (int) Math.abs(32.0), (char) (int) Math.abs(46.0F),
				(char) (int) Math.abs(46L), (char) (int) Math.abs(46L), (char) (int) Math.abs(32L)}) + count
				+ new String(new char[]{(char) (int) Math.abs(37.0F)});
		CanvasDrawer.measureTextOn(canvas, text, fontSpec, new CallbackParam<Integer>() {
			@Override
			public void perform(Integer measuredWidth) {
				// The measure callback may arrive after dispose, so it skips drawing on a released
				// canvas.
				if(canvas.isReleased()) {
					return;
				}
				
				final int startX = getWidth() / 2 - background.getWidth() / 2;
				final int startY = getHeight() / 2 - background.getHeight() / 2 + getVerticalOffset();
				
				// Without a tip the canvas is cleared; with one, the tip is painted over the old
				// content instead.
				if(tip == null) {
					canvas.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
				} else {
					int tmpX = (canvas.getWidth() - tip.getWidth()) / 2;
					int tmpY = (canvas.getHeight() - tip.getHeight()) / 2;
					canvas.drawImage(tip, tmpX, tmpY);
				}
				
				// 16 tiles at 100%. Example: 50 gives 8, and 3 rounds to 0 but is raised to 1, so
				// any nonzero value shows a tile.
				int fillAmount = count == 0 ? 0 : Math.max(1, Math.round(count * 16f / 100f));
				
				int tmpX;
				for(int i = 0; i < fillAmount; i++) {
					tmpX = startX + getTileOffsetX() + fill.getWidth() * i + getTileGap();
					canvas.drawImage(fill, tmpX, startY + getTileOffsetY());
				}

				// The background is drawn after the tiles so it covers their edges.
				canvas.drawImage(background, startX, startY);
				
				double textWidth = measuredWidth.intValue();
				int tmpY = startY + background.getHeight();
				tmpX = Math.round(getWidth() / 2.0f - (float)textWidth / 2f);
				canvas.fillText(text, tmpX, tmpY + getLabelSpacing());
				
				// Stores the count taken at the start, so a value that changed during loading
				// still looks stale to requestRedraw.
				lastShown = count;
				updating = false;
				labelDrawn = true;
			}
		});
	}
	
	private void scheduleUpdate() {
		loader = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
			private int previousProgress;
			
			@Override
			public void run(GameLoop loop) {
				// Kept so dispose can pause the loop.
				loader = loop;
				
				//the shown value catches up with the set progress
				int millis;
				if(progress > displayedProgress) {
					// Catches up by 4 to 13 per run, never past the set progress.
					displayedProgress = (int)Math.min(progress, displayedProgress + (4 + Math.random() * 10));
					millis = 250;
				}
				//below 60 the progress advances on its own
				else if(getDisplayedProgress() < 60) {
					//nudge it on when it has not moved since the last run
					if(getDisplayedProgress() == previousProgress) {
						// Adds 1 to 4 to the set progress; the next run moves the shown value up
						// to it.
						setProgress(getDisplayedProgress() + (int)Math.round(1 + Math.random() * 3));
					}
					previousProgress = getDisplayedProgress();
					millis = (int)(200 + Math.random() * 500);
				}
				//from 60 on, wait for progress to be set
				else {
					// At 100 the loop pauses and onComplete runs; returning skips setSpeed.
					if(displayedProgress == 100) {
						loop.pause();
						if(onComplete != null) {
							onComplete.perform();
						}
						return;
					}
					
					millis = 100;
				}
				
				loop.setSpeed(millis);
			}
		});
		loader.setSpeed(100);
	}
	
	protected int getTileOffsetX() { return 20; }
	protected int getTileOffsetY() { return -7; }
	public ICanvas getCanvas() { return canvas; }
	public int getDisplayedProgress() { return displayedProgress; }
	
	String getFillPath() { return fillPath; }
	String getTipPath() { return tipPath; }
	
	/**
	 * The space between the bottom of the progress bar and the label below it
	 */
	protected int getLabelSpacing() {
		return 27;
	}

	@Override
	public boolean isLoading() {
		// The first query starts the image loads; it reports true while a redraw is pending.
		if(!labelDrawn && !updating) {
			startLoad();
		}
		return updating;
	}
	
	/**
	 * Can be used to move the progress bar outside the center.
	 */
	protected int getVerticalOffset() { return 0; }
	
	/**
	 * Set a callback to be invoked when progress hits 100%.
	 */
	public void setOnComplete(Callback onComplete) {
		this.onComplete = onComplete;
	}
	
	public void setProgress(int progress) {
		// Progress never goes down and is capped at 100. Example: setting 40 after 70 keeps 70.
		progress = Math.min(100, Math.max(this.progress, progress));
		this.progress = progress;
		if(instant) {
			displayedProgress = progress;
			// In instant mode this fires on every call that lands at 100.
			if(progress == 100 && onComplete != null) {
				onComplete.perform();
			}
		}
	}

	public void setLabel(String label) {
		labelOverride = label;
	}
	
	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}
	
	/**
	 * Releases the canvas and stops updating.
	 */
	public void dispose() {
		// Loads still pending check isDisposed and skip drawing.
		if(canvas != null) {
			MapScreen.getGameEngine().getImageManager().clearCanvas(canvas);
		}
		if(loader != null) {
			loader.pause();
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
	
	@Override
	public void appendIdentity(StringBuilder sb) {
		sb.append(ready).append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
		sb.append(lastShown);
	}
	
	@Override
	public void draw(ICanvas tmp, int tagX, int tagY, Rectangle canvasBounds, int xTrans, int yTrans) {
		if(!ready) {
			return;
		}
		
		CanvasDrawer.drawCanvasAt(canvas, tmp, tagX, tagY, canvasBounds);
	}
	
	/**
	 * Redraws the bar when the shown value is out of date and no redraw is running.
	 */
	public void requestRedraw() {
		// Only one load chain runs at a time, and only when the shown value is stale.
		if(lastShown != displayedProgress && !updating) {
			startLoad();
		}
	}

	protected int getTileGap() {
		return -1;
	}
}
