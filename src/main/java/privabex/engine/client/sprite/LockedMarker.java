/*
 * Shows a lock sprite that pulses in size, fades out and then flags itself finished. Each update
 * advances the sprite frame and steps a MarkerAnimation, which writes scale, position and opacity
 * back into the marker. Positions are stored relative to the viewport at reset time, and the
 * current viewport origin is added back when read, so the marker keeps its screen place while the
 * view scrolls.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.resource.Sprites;
import privabex.engine.client.util.timer.DelayedTask;

public class LockedMarker implements Drawable {

	private SpriteInstance sprite = new SpriteInstance(Sprites.getLockSprite());

	private double x;
	private double y;

	public int opacity;
	
	private boolean finished;

	/**
	 * Phase machine on a time counter that grows by 0.5 per call: scaling runs until time reaches
	 * 4, then time jumps to -7, so 13 calls change nothing before the fade starts at 0.
	 */
	private static class MarkerAnimation {
		
		private double originX;
		private double originY;
		private boolean scalingDone;
		private boolean fadeDone;

		public MarkerAnimation(LockedMarker marker) {
			this.originX = marker.x;
			this.originY = marker.y;
		}
		
		private double time = 0;
		public void nextPosition(final LockedMarker marker) {

			if (!scalingDone) {
				// A full sine cycle takes 22 time units; at time 0 the new scale is a quarter of
				// the previous one.
				double t = Math.sin(Math.toRadians(time * (360f / 22f))) * 15d / 10d;
				marker.sprite.setScale((float)(t + marker.sprite.getScale() * 0.25f));
				
				// Shifts left and up by half the growth so the enlarged frame stays centred; a 32
				// px frame at scale 2 moves 16 px.
				marker.x = originX - (marker.sprite.getSprite().getFrameWidth() * marker.sprite.getScale() - marker.sprite.getSprite().getFrameWidth()) / 2f;
				marker.y = originY - (marker.sprite.getSprite().getFrameHeight() * marker.sprite.getScale() - marker.sprite.getSprite().getFrameHeight()) / 2f;

				if (time >= 4) {
					scalingDone = true;
					time = -7;
				}
			} else if (time >= 0 && !fadeDone) {
				// Drops 25 points per time unit: 100 at time 0, 50 at 2, and 0 from time 4 on.
				marker.opacity = Math.max((int)Math.round(100 - time * 25d), 0);
				if (time > 10) {
					fadeDone = true;
				}
			}

			time += 0.5f;
			
			// Once time passes 22, every further call schedules another task that sets finished
			// after 1500 ms.
			if (time > 22 && scalingDone && fadeDone) {
				new DelayedTask() {
					@Override
					public void doRun() {
						marker.finished = true;						
					}
				}.schedule(1500);

			}
		}

	};
	
	private MarkerAnimation animation;

	public LockedMarker(int x, int y) {
		reset(x,y);
	}

	@Override
	public void draw(ICanvas ctx, int offsetX, int offsetY, Rectangle visRect, int currentGameTimeMs, int timeSinceLastDrawMs) {

		if (opacity < 100) {
			ctx.setGlobalAlpha(((double)opacity) / 100d);
		}
		sprite.draw(ctx, offsetX, offsetY, visRect);
		if (opacity < 100) {
			ctx.setGlobalAlpha(1d);
		}
	}

	public void update() {
		sprite.advance();
		animation.nextPosition(this);
	}

	@Override
	public void appendIdentity(StringBuilder sb) {
		sb.append(Math.random()); // we must change this signature every frame!
	}
	
	@Override
	public int getHeight() {
		return sprite.getSprite().getFrameHeight() * 2;
	}

	@Override
	public int getWidth() {
		return sprite.getSprite().getFrameWidth() * 2;
	}

	@Override
	public int getX() {
		return (int)Math.round(x) + PrivabexEngineCoreLoader.getInstance().getViewportX();
	}

	@Override
	public int getY() {
		return (int)Math.round(y) + PrivabexEngineCoreLoader.getInstance().getViewportY();
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}
	
	public void reset(int x, int y) {
		// Centres the frame on the given point and subtracts the current viewport origin; a new
		// animation restarts the pulse from time 0.
		this.x = x - sprite.getSprite().getFrameWidth() / 2 - PrivabexEngineCoreLoader.getInstance().getViewportX();
		this.y = y - sprite.getSprite().getFrameHeight() / 2 - PrivabexEngineCoreLoader.getInstance().getViewportY();

		this.opacity = 100;
		
		this.animation = new MarkerAnimation(this);
		
		this.finished = false;
	}
	
	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isLoading() {
		return sprite.getSprite().isLoading();
	}

}
