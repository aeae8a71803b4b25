/*
 * Holds per-use playback state for a shared Sprite: a frame pointer, a scale and an optional
 * velocity profile, and draws the current frame through the sprite's render method. The
 * FramePointer keeps a fractional position that each advance moves by the source's speed, wrapping
 * to the start when the next step would leave the frame range. FrameSource supplies that speed and
 * the frame count, which by default are read from the sprite. The velocity getters turn the
 * profile and the current frame into a movement amount, and the static subclass never advances, so
 * its frame stays where it was set.
 */
package privabex.engine.client.sprite;

import java.io.Serializable;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;

public class SpriteInstance {
	private Sprite.SpriteVelocityProfile velocityProfile;
	private Sprite sprite;
	private FramePointer framePointer;
	private float scale;

	public SpriteInstance(Sprite sprite) {
		this(sprite, new FramePointer(new SpriteFrameSource(sprite)));
	}

	public SpriteInstance(Sprite sprite, float speed) {
		// The anonymous source fixes playback speed to the given value while still taking the
		// frame count from the sprite.
		this(sprite, new FramePointer(new SpriteFrameSource(sprite) {
			@Override
			public float getSpeed() {
				return speed;
			}
		}));
	}

	SpriteInstance(Sprite sprite, FramePointer framePointer) {
		if (sprite == null) {
			throw new IllegalArgumentException("Sprite cannot be null");
		}

		this.sprite = sprite;
		this.framePointer = framePointer;
		this.scale = 1.0f;
	}

	public void draw(ICanvas renderer, int screenX, int screenY) {
		draw(renderer, screenX, screenY, (Rectangle) null);
	}

	public void draw(ICanvas renderer, int screenX, int screenY, Rectangle clipping) {
		sprite.render(renderer, screenX, screenY, clipping, framePointer, scale, -1, null, -1);
	}

	public void draw(ICanvas renderer, int screenX, int screenY, Rectangle clipping, double degreesCw) {
		sprite.render(renderer, screenX, screenY, clipping, framePointer, scale, degreesCw, null, -1);
	}

	public void draw(ICanvas renderer, int screenX, int screenY, Rectangle clipping, double degreesCw, String maskName,
			double maskDegreesCw) {
		sprite.render(renderer, screenX, screenY, clipping, framePointer, scale, degreesCw, maskName, maskDegreesCw);
	}

	public SpriteInstance copy() {
		// The copy is built with the default frame source, so a speed passed to the speed
		// constructor does not carry over. Frame, scale and velocity profile are copied.
		SpriteInstance instance = new SpriteInstance(sprite);
		instance.framePointer.setFrame(framePointer.getFrame());
		instance.scale = this.scale;
		instance.velocityProfile = this.velocityProfile;
		return instance;
	}

	/**
	 * Returns a new instance of the same sprite, at the same frame, that does not advance.
	 */
	public SpriteInstance copyWithoutAdvance() {
		// Only the frame is carried over; scale stays at 1.0 and the velocity profile falls back
		// to the sprite's own.
		SpriteInstance instance = new StaticSpriteInstance(sprite);
		instance.framePointer.setFrame(framePointer.getFrame());
		return instance;
	}

	public void advance() {
		framePointer.advance();
	}

	public int getFrameCount() {
		return sprite.getFrameCount();
	}

	public int getFrame() {
		return framePointer.getFrame();
	}

	public float getScale() {
		return scale;
	}

	/**
	 * How many advances one frame stays shown: the inverse of the playback speed, so a speed of 0.2
	 * gives 5.
	 */
	public float getFrameDuration() {
		return 1.0f / Math.abs(framePointer.frameInfo.getSpeed());
	}

	public Sprite getSprite() {
		return sprite;
	}

	Sprite.SpriteVelocityProfile getVelocityProfile() {
		// A profile set on this instance overrides the sprite's own. With neither, the velocity
		// getters return null.
		return velocityProfile == null ? sprite.getVelocityProfile() : velocityProfile;
	}

	public Float getVelocityX() {
		if (getVelocityProfile() == null) {
			return null;
		}

		if (getVelocityProfile().getXVelocityMax() == null) {
			return 0.0f;
		}

		// The current frame counts as played when the percentage is computed. For example, frame 2
		// of 10 gives 30, which must lie in [start, end) for any movement.
		float framePercent = (float) (framePointer.getFrame() + 1) / (float) sprite.getFrameCount() * 100.0f;
		if (framePercent < getVelocityProfile().getStartpointPercent().intValue()) {
			return 0.0f;
		}
		if (framePercent >= getVelocityProfile().getEndpointPercent().intValue()) {
			return 0.0f;
		}
		if (framePointer.isDone()) {
			return 0.0f;
		}

		if (!getVelocityProfile().isDecreasingVelocity()) {
			return getVelocityProfile().getXVelocityMax().floatValue();
		}
		// The maximum is divided by the frame number, floored at 1. A maximum of 8 gives 8 at
		// frames 0 and 1 and gives 2 at frame 4.
		return getVelocityProfile().getXVelocityMax().floatValue() / (float) Math.max(1, getFrame());
	}

	public Float getVelocityY() {
		// Mirrors getVelocityX on the vertical axis, reading the Y maximum instead.
		if (getVelocityProfile() == null) {
			return null;
		}

		if (getVelocityProfile().getYVelocityMax() == null) {
			return 0.0f;
		}

		float framePercent = (float) (framePointer.getFrame() + 1) / (float) sprite.getFrameCount() * 100.0f;
		if (framePercent < getVelocityProfile().getStartpointPercent().intValue()) {
			return 0.0f;
		}
		if (framePercent >= getVelocityProfile().getEndpointPercent().intValue()) {
			return 0.0f;
		}
		if (framePointer.isDone()) {
			return 0.0f;
		}

		if (!getVelocityProfile().isDecreasingVelocity()) {
			return getVelocityProfile().getYVelocityMax().floatValue();
		}
		return getVelocityProfile().getYVelocityMax().floatValue() / (float) Math.max(1, getFrame());
	}

	public boolean isFinished() {
		return framePointer.isDone();
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setVelocityProfile(Sprite.SpriteVelocityProfile velocityProfile) {
		this.velocityProfile = velocityProfile;
	}

	@Override
	public String toString() {
		return "sprite = [" + sprite + "], frame " + getFrame() + "/" + getFrameCount();
	}

	public static class FramePointer implements Serializable {
		private static final long serialVersionUID = 1L;
		private FrameSource frameInfo;
		/**
		 * Left null until first read, so the start is chosen from the speed sign in effect then:
		 * the last frame for a negative speed, otherwise 0.
		 */
		private Float frameCurrent_;

		@Deprecated
		public FramePointer() {
		}

		FramePointer(FrameSource frameInfo) {
			this.frameInfo = frameInfo;
		}

		private float getCurrent() {
			if (frameCurrent_ == null) {
				frameCurrent_ = (frameInfo.getSpeed() < 0 ? frameInfo.getFrameCount() - 1.0f : 0.0f);
			}
			return frameCurrent_;
		}

		public void advance() {

			// Take speed 0.5 and 4 frames: the position runs 0, 0.5, and so on up to 3.0. At 3.0
			// the next step would round to 4, which isDone treats as past the end, so the position
			// wraps to 0 instead of reaching 3.5.
			this.frameCurrent_ = (isDone() ? (frameInfo.getSpeed() > 0 ? 0.0f : frameInfo.getFrameCount() - 1.0f)
					: getCurrent() + frameInfo.getSpeed());
		}

		public int getFrame() {
			// Math.round rounds halves up, so a position of 2.5 already shows frame 3.
			return Math.round(getCurrent());
		}

		float getPosition() {
			return getCurrent();
		}

		public boolean isDone() {
			// Done means the next step would land outside the range: at or past the frame count
			// when moving forward, or below 0 when moving backward. With speed 0 and a
			// non-negative position, neither holds.
			int frame = Math.round(getPosition() + frameInfo.getSpeed());
			return (frameInfo.getSpeed() > 0 ? (frame >= frameInfo.getFrameCount()) : (frame < 0));
		}

		void setFrame(int frame) {
			frameCurrent_ = (float) frame;
		}
	}

	static class SpriteFrameSource implements FrameSource {
		private Sprite sprite;

		public SpriteFrameSource(Sprite sprite) {
			this.sprite = sprite;
		}

		@Override
		public float getSpeed() {
			return sprite.getScale();
		}

		@Override
		public int getFrameCount() {
			return sprite.getFrameCount();
		}
	}

	interface FrameSource {
		public float getSpeed();

		public int getFrameCount();
	}

	public static class StaticSpriteInstance extends SpriteInstance {
		public StaticSpriteInstance(Sprite sprite) {
			super(sprite);
		}

		@Override
		public void advance() {
		}
	}
}
