/*
 * Builds brush patterns: arrays of scaled, flipped and faded bitmap copies laid out along a line,
 * where offset1 is the position along the pattern and offset2 a second offset. Each factory moves
 * a running offset forward by random or transition-driven steps and appends brushes as it goes.
 * Most factories draw from one shared SeededRandom seeded with 0, so they repeat across runs only
 * if called in the same order with the same arguments. The two map factories use their own
 * generator, seeded by dominant.
 */
package privabex.engine.client.map.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.map.MapImageUtil;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.SeededRandom;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class BrushPatterns {

	/**
	 * Shared by the factories that do not create their own generator; each draw advances it, which
	 * changes what later calls produce.
	 */
	private static SeededRandom random;

	static class BrushPattern {

		static class Brush {

			float opacity;
			float scaleY;
			float scaleX;
			boolean flipY;
			boolean flipX;
			PlatformBitmap image;
			int offset2;
			int offset1;

			int getHeight() {
				return (int) (this.image.getHeight() * this.scaleX);
			}

			int getWidth() {
				return (int) (this.image.getWidth() * this.scaleX);
			}

			private Brush(final PlatformBitmap imageToUse, final int offset1, final int offset2, final float scaleX, final float scaleY, final float opacity, final boolean flipX, final boolean flipY) {
				this.image = imageToUse;
				this.offset1 = offset1;
				this.offset2 = offset2;
				this.scaleX = scaleX;
				this.scaleY = scaleY;
				this.opacity = opacity;
				this.flipX = flipX;
				this.flipY = flipY;
			}
		}

		Brush[] brushPositions;

		/**
		 * Treats the last brush as the end of the pattern, so the array must be non-empty. For
		 * example, a last offset1 of 1000, scaleX 0.5 and a 200-pixel-wide image give getWidth 100
		 * and a length of 1000 + 0.5 * 100 = 1050.
		 */
		int getPatternLength(final boolean yOffset) {
			return (int) (this.brushPositions[this.brushPositions.length - 1].offset1 + (yOffset ? this.brushPositions[this.brushPositions.length - 1].scaleY : this.brushPositions[this.brushPositions.length - 1].scaleX)
					* (yOffset ? this.brushPositions[this.brushPositions.length - 1].getHeight() : this.brushPositions[this.brushPositions.length - 1].getWidth()));
		}

		private BrushPattern(final Brush[] brushPositions) {
			this.brushPositions = brushPositions;
		}
	}

	public static BrushPattern createScatteredPattern(final PlatformBitmap image, final boolean vertical, final boolean flipHorizontally, final boolean flipVertically) {
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		for (int i = 0; i < 20; ++i) {
			// 20 brushes, 400 to 1199 apart when vertical, 500 to 1499 otherwise.
			currentOffset += (int) (vertical ? (400.0f + BrushPatterns.random.nextFloat() * 800.0f) : (500.0f + BrushPatterns.random.nextFloat() * 1000.0f));
			// When vertical, offset2 is 0 or -34; otherwise it is -33 or -1. The flip draws happen
			// only when the short-circuit reaches them, so the orientation and flip arguments
			// change how many values are taken from the shared generator.
			final BrushPattern.Brush p1 = new BrushPattern.Brush(image, currentOffset, vertical ? (flipHorizontally ? 0 : -34) : (flipVertically ? -33 : -1), 1.0f, 1.0f, 1.0f,
					(!vertical && BrushPatterns.random.nextFloat() < 0.5) || flipHorizontally, vertical && BrushPatterns.random.nextFloat() < 0.5);
			brushPositions.add(p1);
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createClusterPattern(final List<PlatformBitmap> imageList, final boolean vertical) {
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		for (int i = 0; i < 21; ++i) {
			currentOffset += (int) (vertical ? (50.0f + BrushPatterns.random.nextFloat() * 125.0f) : (60.0f + BrushPatterns.random.nextFloat() * 140.0f));
			// Each group holds round(r * 6) + 3 brushes (3 to 9), spaced 3 to 9 apart after the
			// first. Groups are 50 to 174 apart when vertical, 60 to 199 otherwise.
			for (int brushCount = Math.round(BrushPatterns.random.nextFloat() * 6.0f) + 3, j = 0; j < brushCount; ++j) {
				if (j > 0) {
					currentOffset += Math.round(3.0f + BrushPatterns.random.nextFloat() * 6.0f);
				}
				final float scale = 0.85f + BrushPatterns.random.nextFloat() * 0.3f;
				// Rounding r * (size - 1) gives the first and last images half the chance of the
				// others. With three images, r below 0.25 picks 0, 0.25 to 0.75 picks 1, and 0.75
				// or more picks 2. The list must be non-empty.
				final BrushPattern.Brush p1 = new BrushPattern.Brush(imageList.get(Math.round(BrushPatterns.random.nextFloat() * (imageList.size() - 1))), currentOffset, vertical ? 0 : -2, scale,
						scale, 1.0f, BrushPatterns.random.nextFloat() < 0.5, false);
				brushPositions.add(p1);
			}
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createDensePattern(final List<PlatformBitmap> imageList, final boolean vertical) {
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		for (int i = 0; i < 21; ++i) {
			currentOffset += (int) (vertical ? (40.0f + BrushPatterns.random.nextFloat() * 100.0f) : (50.0f + BrushPatterns.random.nextFloat() * 120.0f));
			// Denser than the cluster pattern: 3 to 11 brushes per group, steps of 3 to 11, groups
			// 40 to 139 or 50 to 169 apart, and scales 0.9 to 1.3.
			for (int brushCount = Math.round(BrushPatterns.random.nextFloat() * 8.0f) + 3, j = 0; j < brushCount; ++j) {
				if (j > 0) {
					currentOffset += Math.round(3.0f + BrushPatterns.random.nextFloat() * 8.0f);
				}
				final float scale = 0.9f + BrushPatterns.random.nextFloat() * 0.4f;
				final BrushPattern.Brush p1 = new BrushPattern.Brush(imageList.get(Math.round(BrushPatterns.random.nextFloat() * (imageList.size() - 1))), currentOffset, vertical ? 0 : -2, scale,
						scale, 1.0f, BrushPatterns.random.nextFloat() < 0.5, false);
				brushPositions.add(p1);
			}
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createFadingPattern(final PlatformBitmap image) {
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		for (int i = 0; i < 50; ++i) {
			final int offsetVariance = (int) (150.0f - BrushPatterns.random.nextFloat() * 300.0f);
			final float scale = (float) (0.1 + BrushPatterns.random.nextFloat() * 1.3);
			final int scatteringOffset = (int) (25.0f + BrushPatterns.random.nextFloat() * 250.0f);
			// Opacity is 1 - scale clamped to 0.1..1, so smaller brushes are more opaque: scale
			// 0.3 gives 0.7, and any scale of 0.9 or more gives 0.1.
			final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, offsetVariance, scale, scale, Math.max(0.1f, Math.min(1.0f, 1.0f - scale)), BrushPatterns.random.nextFloat() < 0.5,
					BrushPatterns.random.nextFloat() < 0.5);
			brushPositions.add(p);
			// The offset grows after the brush is added, so the first of the 50 brushes sits at 0
			// and the rest follow 25 to 274 apart.
			currentOffset += scatteringOffset;
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createProgressivePattern(final PlatformBitmap image, final boolean vertical, final boolean flipHorizontally, final boolean flipVertically) {
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		BrushPattern.Brush lastBrush = null;
		int currentOffset = 0;
		for (int i = 0; i < 20; ++i) {
			final float scale = 0.7f + BrushPatterns.random.nextFloat() * 0.6f;
			// Magnitude is round((3 + r) * scale), which is 2 to 5 for scales 0.7 to 1.3; the
			// value is negative unless flipVertically.
			final int offsetVariance = Math.round((3.0f + BrushPatterns.random.nextFloat()) * scale) * (flipVertically ? 1 : -1);
			// The step is at least 10, otherwise the previous brush's scale times the effective
			// width over 1.25; for example, scale 1.0 and width 100 give 80. The compound
			// assignment truncates the float sum to int.
			currentOffset += (lastBrush == null) ? 0.0f : Math.max(10.0f, lastBrush.scaleX * MapImageUtil.getEffectiveWidth(image) / 1.25f);
			final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, offsetVariance, scale, scale, 1.0f,
					vertical || (image.getWidth() > image.getHeight() && BrushPatterns.random.nextFloat() > 0.5), flipHorizontally || (image.getWidth() < image.getHeight() && BrushPatterns.random.nextFloat() > 0.5));
			brushPositions.add(p);
			lastBrush = p;
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createMapScatterPattern(final Map<String, PlatformBitmap>            images, final boolean dominant) {
		final List<PlatformBitmap> imageArray = new ArrayList<PlatformBitmap>(images.values());
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		// This local generator shadows the shared one. A call therefore gives the same brushes
		// each time for the same images in the same iteration order, and leaves the shared
		// sequence untouched.
		final SeededRandom random = new SeededRandom(dominant ? 0 : 1);
		// Five brushes per image, 5 to 404 apart, with offset2 of 10 to 29, negated when dominant.
		// An empty map gives an empty pattern.
		for (int i = 0; i < images.size() * 5; ++i) {
			final int offsetVariance = (int) (10.0f + random.nextFloat() * 20.0f) * (dominant ? -1 : 1);
			currentOffset += (int) (5.0f + random.nextFloat() * 400.0f);
			final PlatformBitmap image = imageArray.get(Math.round(random.nextFloat() * (imageArray.size() - 1)));
			final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, offsetVariance, 1.0f, 1.0f, 1.0f, random.nextFloat() < 0.5, false);
			brushPositions.add(p);
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createMapStripePattern(final Map<String, PlatformBitmap> images, final boolean dominant) {
		final List<PlatformBitmap> imageArray = new ArrayList<PlatformBitmap>(images.values());
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		final SeededRandom random = new SeededRandom(dominant ? 0 : 1);
		// Twenty brushes per image with steps of 0 to 69, so neighbours can share an offset. All
		// are flipped on Y, with opacity 0.5 to 0.65 and scale 0.35 to 0.55.
		for (int i = 0; i < images.size() * 20; ++i) {
			final int offsetVariance = (int) (5.0f + random.nextFloat() * 35.0f) * (dominant ? -1 : 1);
			currentOffset += (int) (0.0f + random.nextFloat() * 70.0f);
			final PlatformBitmap image = imageArray.get(Math.round(random.nextFloat() * (imageArray.size() - 1)));
			final float opacity = 0.5f + random.nextFloat() * 0.15f;
			final float scale = 0.35f + random.nextFloat() * 0.2f;
			final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, offsetVariance, scale, scale, opacity, random.nextFloat() < 0.5, true);
			brushPositions.add(p);
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createWidePattern(final PlatformBitmap image) {
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		for (int i = 0; i < 20; ++i) {
			final int offsetVariance = (int) (75.0f - BrushPatterns.random.nextFloat() * 150.0f);
			// 20 brushes at full scale and opacity, 600 to 1399 apart, with offset2 from -74 to
			// 75.
			currentOffset += (int) (600.0f + BrushPatterns.random.nextFloat() * 800.0f);
			final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, offsetVariance, 1.0f, 1.0f, 1.0f, BrushPatterns.random.nextFloat() < 0.5,
					BrushPatterns.random.nextFloat() < 0.5);
			brushPositions.add(p);
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createRandomScalePattern(final PlatformBitmap image) {
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		for (int i = 0; i < 50; ++i) {
			final int offsetVariance = (int) (100.0f - BrushPatterns.random.nextFloat() * 200.0f);
			final float scale = 0.2f + BrushPatterns.random.nextFloat() * 0.8f;
			// 50 brushes starting at 0, with steps of 5 to 804 applied after each brush, scale 0.2
			// to 1.0, opacity 0.5 to 1.0 and random flips.
			final int scatteringOffset = (int) (5.0f + BrushPatterns.random.nextFloat() * 800.0f);
			final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, offsetVariance, scale, scale, 0.5f + BrushPatterns.random.nextFloat() * 0.5f, BrushPatterns.random.nextFloat() < 0.5,
					BrushPatterns.random.nextFloat() < 0.5);
			brushPositions.add(p);
			currentOffset += scatteringOffset;
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createTransitionPattern() {
		// The brush count is the number of steps scaleTransition takes before isDone;
		// opacityTransition advances in step with it.
		final Transition opacityTransition = new Transition(0.25, 0.7, 6, -1, Easing.LINEAR);
		final Transition scaleTransition = new Transition(0.5, 1.3, 10, 1, Easing.BOUNCE_IN);
		final PlatformBitmap image = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/brush_dark.png");
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		BrushPattern.Brush lastBrush = null;
		// isDone is checked before each brush is made, so no brush takes the value at the state
		// where the transition reports done.
		while (!scaleTransition.isDone()) {
			// Each brush starts scaleX times the image width over 2.75 past the previous one, so a
			// larger brush pushes the next one further; the int conversion truncates.
			currentOffset += (lastBrush == null) ? 0.0f : (lastBrush.scaleX * image.getWidth() / 2.75f);
			final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, 0, (float) scaleTransition.getValue(), (float) scaleTransition.getValue(), (float) opacityTransition.getValue(), false, false);
			brushPositions.add(p);
			scaleTransition.next();
			opacityTransition.next();
			lastBrush = p;
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	public static BrushPattern createTransitionRowPattern() {
		final PlatformBitmap image = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/brush_dark.png");
		final List<BrushPattern.Brush> brushPositions = new ArrayList<BrushPattern.Brush>();
		int currentOffset = 0;
		for (int i = 0; i < 5; ++i) {
			// Five rows; each starts 75 to 274 past the last brush of the previous row, and one
			// offset2 (-49 to 50) is used for all of a row's brushes.
			currentOffset += (int) (75.0f + BrushPatterns.random.nextFloat() * 200.0f);
			final int offsetVariance = (int) (50.0f - BrushPatterns.random.nextFloat() * 100.0f);
			final double scaleBase = 0.5 + BrushPatterns.random.nextFloat() * 1.0f;
			final double fadeBase = 0.3 + BrushPatterns.random.nextFloat() * 0.4;
			// Fixed step between brushes within one row, 15 to 34.
			final int offsetIncrease = (int) (15.0f + BrushPatterns.random.nextFloat() * 20.0f);
			final Transition opacityTransition = new Transition(fadeBase * 0.1, fadeBase * 0.4, 5, -1, Easing.LINEAR);
			// Both transitions run over ranges scaled by this row's random bases, and the easing
			// is chosen at random per row.
			final Transition scaleTransition = new Transition(scaleBase * 0.5, scaleBase * 1.5, 10, 1, (BrushPatterns.random.nextFloat() > 0.5) ? Easing.BACK_OUT : Easing.BOUNCE_OUT);
			// one row of brushes per transition run, the last one placed at its end value
			while (true) {
				final BrushPattern.Brush p = new BrushPattern.Brush(image, currentOffset, offsetVariance, (float) scaleTransition.getValue(), (float) scaleTransition.getValue(), (float) opacityTransition.getValue(), false,
						false);
				brushPositions.add(p);
				if (scaleTransition.isDone()) {
					break;
				}
				scaleTransition.next();
				opacityTransition.next();
				currentOffset += offsetIncrease;
			}
		}
		return new BrushPattern((BrushPattern.Brush[]) brushPositions.toArray(new BrushPattern.Brush[brushPositions.size()]));
	}

	static {
		// A fixed seed, so the shared sequence starts the same on every run.
		BrushPatterns.random = new SeededRandom(0);
	}
}
