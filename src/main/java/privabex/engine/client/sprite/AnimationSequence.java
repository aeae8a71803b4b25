/*
 * Pairs a set of directional sprites with a list of timed actions and fires each action once the
 * animation reaches that action's trigger frame. Callers advance the sprites, then call
 * performForCurrentFrame, or performAll to flush everything, which runs due actions and removes
 * them from the list. The list is locked on itself while it is walked or read, so these calls can
 * come from different threads. A sequence counts as complete once the sprites report their frame
 * done and the list is either empty or ends with a performed entry.
 */
package privabex.engine.client.sprite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.util.Callback;

public class AnimationSequence {
	private DirectionalSprites sprites;
	private List<SpriteSequenceFrame> frames;

	public AnimationSequence(DirectionalSprites sprites) {
		this(sprites, null);
	}

	public AnimationSequence(DirectionalSprites sprites, SpriteSequenceFrame[] frames) {
		this.sprites = sprites;
		// The array is copied into a fresh ArrayList because entries are removed through the
		// iterator as they fire, which the fixed-size list from Arrays.asList would reject. A null
		// array yields an empty list.
		this.frames = frames != null ? new ArrayList<SpriteSequenceFrame>(Arrays.asList(frames))
				: new ArrayList<SpriteSequenceFrame>();

		String key = Math.random() + "";

		// Start at the first frame, or at the last frame when playing in reverse.
		sprites.advanceFrame(sprites.getSpeed() > 0 ? 0 : sprites.getFrameIndex() - 1);
	}

	/**
	 * Perform ALL callbacks, and clear the list
	 */
	public void performAll() {
		synchronized (frames) {
			for (Iterator<SpriteSequenceFrame> frameEntry = frames.iterator(); frameEntry.hasNext();) {
				SpriteSequenceFrame frame = frameEntry.next();

				// The current frame is ignored here. An entry already marked performed is reported
				// to the loader rather than run again, and every entry is removed either way.
				if (!frame.isPerformed()) {
					frame.getCallback().perform();
					frame.setPerformed(true);
				} else {
					PrivabexEngineCoreLoader.reportException(new IllegalStateException(
							"Previously completed action processed again"));
				}

				frameEntry.remove();
			}
		}
	}

	/**
	 * Back to the first frame (the last one when the sprites play backwards), as a new sequence
	 * starts.
	 */
	public void reset() {
		sprites.advanceFrame(sprites.getSpeed() > 0 ? 0 : sprites.getFrameIndex() - 1);
	}

	public SpriteInstance getSprite(Orientation o) {
		return sprites.getSprite(o);
	}

	public DirectionalSprites getSprites() {
		return sprites;
	}

	public boolean isComplete() {
		synchronized (frames) {
			return sprites.isFrameDone() && (frames.isEmpty() || frames.get(frames.size() - 1).isPerformed());
		}
	}

	public boolean isAnyLoading() {
		return sprites.isAnyLoading();
	}

	/**
	 * The pending action that fires next: the first one left in the list, or null when all have
	 * been performed.
	 */
	public SpriteSequenceFrame getCurrentFrame() {
		synchronized (frames) {
			return frames.isEmpty() ? null : frames.get(0);
		}
	}

	public void performForCurrentFrame() {
		// The north-facing sprite's frame stands in for every orientation when trigger frames are
		// compared.
		int frame = sprites.getSprite(Orientation.NORTH).getFrame();

		synchronized (frames) {
			for (Iterator<SpriteSequenceFrame> frameEntry = frames.iterator(); frameEntry.hasNext();) {
				SpriteSequenceFrame frame1 = frameEntry.next();

				// With a delay of 3, the entry stays in the list at frame 2 and fires and is
				// removed at frame 3. A delay of 0 or less fires at frame 0, and also at any later
				// frame through the next branch, since frame >= delay holds there too.
				if (frame == 0 && frame1.getDelay() <= 0) {
					if (!frame1.isPerformed()) {
						frame1.getCallback().perform();
						frame1.setPerformed(true);
					} else {
						PrivabexEngineCoreLoader.reportException(new IllegalStateException(
								"Previously completed action processed again"));
					}

					// Removing through the iterator lets the loop keep walking the same list
					// without a ConcurrentModificationException.
					frameEntry.remove();
				} else if (frame >= frame1.getDelay()) {
					if (!frame1.isPerformed()) {
						frame1.getCallback().perform();
						frame1.setPerformed(true);
					} else {
						PrivabexEngineCoreLoader.reportException(new IllegalStateException(
								"Previously completed action processed again"));
					}

					frameEntry.remove();
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Sequence, sprite = " + sprites + ", actions = " + frames.size();
	}

	static public class SpriteSequenceFrame {
		private Callback callback;
		/**
		 * Trigger frame for the action, compared against the north-facing sprite's current frame.
		 */
		private int delay;

		/**
		 * Set by the sequence after the action runs; an entry seen again with this flag set is
		 * reported instead of run.
		 */
		private boolean performed;

		public SpriteSequenceFrame(int delay, Callback callback) {
			if (callback == null) {
				throw new IllegalArgumentException("Sequence action cannot be null");
			}

			this.delay = delay;
			if (callback == null) {
				this.callback = null;
			} else {
				// The action is wrapped so it runs at most once. A second perform reports an
				// IllegalStateException to the loader and returns without calling the wrapped
				// action.
				this.callback = new Callback() {
					boolean called;

					@Override
					public void perform() {
						if (called) {
							PrivabexEngineCoreLoader.reportException(new IllegalStateException(
									"Completed sequence action processed again"));
							return;
						}

						called = true;

						callback.perform();
					}
				};
			}
		}

		public Callback getCallback() {
			return callback;
		}

		/**
		 * Replaces the action. A null action clears it: the entry still reaches its trigger frame
		 * and is removed, but does nothing.
		 */
		public void setCallback(Callback callback) {
			// The replacement is stored as given and is not wrapped in the run-once guard that the
			// constructor adds.
			this.callback = callback != null ? callback : new Callback() {
				@Override
				public void perform() {
				}
			};
		}

		public int getDelay() {
			return delay;
		}

		public boolean isPerformed() {
			return performed;
		}

		public void setPerformed(boolean performed) {
			this.performed = performed;
		}

		@Override
		public String toString() {
			return "Sequence acion, trigger frame = " + delay;
		}
	}
}
