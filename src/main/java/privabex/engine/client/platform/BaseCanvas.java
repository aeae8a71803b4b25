/*
 * Implements shared canvas drawing on top of primitives that a subclass or ICanvas supplies. Each
 * bitmap draw funnels into drawImageRegion, which either clips an atlas region to its packed
 * bounds or hands the bitmap to drawImageRaw, then recolours the destination if a colour key is
 * set. Canvas and named draws go through drawImageScaled, which intersects the target with an
 * optional clip and maps offsets back to source pixels. Recolouring reads a pixel block, matches
 * hues in HSV space and writes the block back. release() flags the canvas at once and leaves the
 * real release to a queued doRelease.
 */
package privabex.engine.client.platform;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.util.Callback;

public abstract class BaseCanvas implements ICanvas {

	/**
	 * Set by release() before doRelease runs, so isReleased() is already true while the release task is
	 * still queued.
	 */
	private boolean released;
	
	protected int handle;
	/**
	 * Scratch rectangles shared by drawImageScaled and drawCanvas: scratchRect holds the target
	 * area and intersectionRect receives its overlap with the clip. drawCanvas sets them again
	 * after drawImageScaled returns, so no value is relied on across calls.
	 */
	private RectangleMutable intersectionRect = new RectangleMutable();
	private RectangleMutable scratchRect = new RectangleMutable();
	
	// Clips the requested source area to the region's bounds inside its bitmap
	private void drawClipped(ImageManager.ImageSheetImage region, double srcX, double srcY,
			double srcW, double srcH, double dstX, double dstY, double dstW,
			double dstH) {
		// offX and offY place the requested source origin in sheet coordinates: the region origin
		// minus its trim offset plus srcX. thisX and thisY then move it right or down to the
		// packed area's edge. With bounds.x 100, offsetX 10 and srcX 0, offX is 90 and thisX is
		// 100, a left clip of 10.
		ImageManager.ImageAtlasPosition bounds = region.getPosition();
		double offX = bounds.x - bounds.offsetX + srcX;
		double offY = bounds.y - bounds.offsetY + srcY;
		double thisX = Math.max((double) bounds.x, offX);
		double thisY = Math.max((double) bounds.y, offY);
		// Takes the smaller of what remains of the region and what remains of the requested span.
		// With bounds.widthPacked 50, thisX - bounds.x of 10 and srcW 60 with no left clip, that gives
		// 40.
		double thisW = Math.min(
				(double) bounds.widthPacked - (thisX - (double) bounds.x),
				(srcW - (thisX - offX)));
		double thisH = Math
				.min((	(double) bounds.heightPacked - (thisY - (double) bounds.y)),
						(srcH - (thisY - offY)));
		// A source area lying wholly past the packed area, or a zero or negative srcW or srcH,
		// gives a non-positive span. Returning here also keeps the divisions below away from zero.
		if (thisW <= 0D || thisH <= 0D) {// nothing to draw!
			return;
		}
		// The destination shrinks in proportion to what was cut off. Continuing the left-clip
		// example with srcW 60, widthPacked 50 and dstW 120: relScaleX is 2, thisW is min(50, 50)
		// = 50, newX is dstX + 20 and newW is 120 - 10 * 2 = 100.
		double relScaleX = dstW / srcW;
		double relScaleY = dstH / srcH;
		double newX = dstX + (thisX - offX) * relScaleX;
		double newY = dstY + (thisY - offY) * relScaleY;
		double newW = dstW - (srcW - thisW) * relScaleX;
		double newH = dstH - (srcH - thisH) * relScaleY;
		// Re-enters drawImageRegion with the region's sheet bitmap, so the clipped part is drawn
		// by whichever path that bitmap's type selects.
		drawImageRegion(region.getSheet(), thisX, thisY, thisW, thisH, newX, newY, newW,
				newH);
	}
	
    /**
     * Converts a HSV vector to its RGB equivalent.
     *
     * @param vec The HSV vector.
     * @return The RGB vector.
     */
    private static double[] hsvToRgb(final float[] vec) {
        // Computes ((hue colour - 1) * s + 1) * v per channel: saturation pulls the pure hue
        // towards white, then value scales it towards black. For hue colour [1, 0, 0], s 0.5 and v
        // 1 the result is [1, 0.5, 0.5].
        final double[] rgb = hueToRgb(vec[0]);
        rgb[0] -= 1.0f;
        rgb[1] -= 1.0f;
        rgb[2] -= 1.0f;
        rgb[0] *= vec[1];
        rgb[1] *= vec[1];
        rgb[2] *= vec[1];
        rgb[0] += 1.0f;
        rgb[1] += 1.0f;
        rgb[2] += 1.0f;
        rgb[0] *= vec[2];
        rgb[1] *= vec[2];
        rgb[2] *= vec[2];
        return rgb;
    }

    /**
     * Converts a hue to its RGB equivalent.
     *
     * @param h The input hue.
     * @return The RGB vector.
     */
    private static double[] hueToRgb(double h) {
        // The hue in 0..1 is stretched to 0..6, and each channel is a clamped triangle: red |h -
        // 3| - 1, green 2 - |h - 2|, blue 2 - |h - 4|. An input of 0 gives [1, 0, 0]; an input of
        // 1/3 (scaled 2) gives [0, 1, 0].
        h *= 6.0f;
        return clamp(new float[]{(float) (Math.abs(h - 3.0f) - 1.0f), (float) (2.0f - Math.abs(h - 2.0f)),
                (float) (2.0f - Math.abs(h - 4.0f))}, 0.0D, 1.0D);
    }

    /**
     * Converts a RGB to its HSV equivalent.
     *
     * @param r   The red channel.
     * @param g   The green channel.
     * @param b   The blue channel.
     * @param dest A place to store the HSV vector data.
     * @return the dest vector
     */
    public static float[] rgbToHsv(int r, int g, int b, final float[] dest) {
        float hue, saturation, brightness;
        float[] hsv = dest;
        if (hsv == null) {
            hsv = new float[3];
        }
        int cmax = (r > g) ? r : g;
        if (b > cmax) {
            cmax = b;
        }
        int cmin = (r < g) ? r : g;
        if (b < cmin) {
            cmin = b;
        }
        brightness = ((float) cmax) / 255.0f;
        if (cmax != 0) {
            saturation = ((float) (cmax - cmin)) / ((float) (cmax));
        } else {
            saturation = 0;
        }
        // Greys, where cmax equals cmin, get hue 0, which also keeps the cmax - cmin divisions
        // below from reaching zero.
        if (saturation != 0) {
            final float redc = (cmax - r) / ((float) (cmax - cmin));
            final float greenc = (cmax - g) / ((float) (cmax - cmin));
            final float bluec = (cmax - b) / ((float) (cmax - cmin));
            // The largest channel picks the sector, and the other two channels' distances from the
            // maximum place the hue inside it. On a tie, red is checked first, then green.
            if (r == cmax) {
                hue = bluec - greenc;
            } else if (g == cmax) {
                hue = 2.0f + redc - bluec;
            } else {
                hue = 4.0f + greenc - redc;
            }
            hue = hue / 6.0f;
            // Hues just below red come out negative and are wrapped. For r 255, g 0, b 128: bluec
            // is about 0.498, the hue is 0.498 - 1 = -0.502, divided by 6 gives -0.084, and
            // wrapping gives about 0.916.
            if (hue < 0) {
                hue = hue + 1.0f;
            }
        } else {
            hue = 0;
        }
        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = brightness;
        return hsv;
    }

    /**
     * Clamps each channel to the given boundaries.
     *
     * @param color The input color vector.
     * @param min   The lowest available number [inclusive].
     * @param max   The highest available number [inclusive].
     * @return The clamped vector.
     */
    private static double[] clamp(final float[] color, final double min, final double max) {

        final double[] result = new double[3];
        result[0] = Math.max(min, Math.min(max, (double) color[0]));
        result[1] = Math.max(min, Math.min(max, (double) color[1]));
        result[2] = Math.max(min, Math.min(max, (double) color[2]));
        return result;
    }
	
	private void drawImageScaled(Object platformObject, int width2,
			int height2, int destX, int destY, Rectangle srcRect, double percent,
			double scaleFactor) {
		// percent is a percentage: width2 200 at percent 50 gives a target width of 100, while
		// exactly 100 skips the scaling.
		int offsetX = 0;
		int offsetY = 0;
		int scaledOffsetX = 0;
		int scaledOffsetY = 0;
		int newX = Math.round(destX);
		int newY = Math.round(destY);
		int width = (int) (width2 * (percent != 100D ? (float) percent / 100F : 1F));
		int height = (int) (height2 * (percent != 100D ? (float) percent / 100F : 1F));
		// With a clip, rectangleSubtract fills intersectionRect with the area to draw; a null
		// result ends the call without drawing.
		if (srcRect != null) {
			RectangleMutable thisRect = scratchRect;
			thisRect.setBounds(newX, newY, width, height);
			RectangleMutable result = RectangleUtil
					.rectangleSubtract(srcRect, thisRect, intersectionRect);
			if (result != null) {
				width = intersectionRect.getWidth();
				height = intersectionRect.getHeight();
				// offsetX is how far the clip moved the left edge, in destination pixels, and
				// scaledOffsetX maps it back to source pixels. At percent 50, an offset of 10
				// becomes 20 source pixels.
				offsetX = (intersectionRect.getMinX2() - newX) + 0;
				offsetY = (intersectionRect.getMinY2() - newY) + 0;
				scaledOffsetX = (int) (offsetX * (percent != 100D ? 100F / (float) percent
						: 1F));
				scaledOffsetY = (int) (offsetY * (percent != 100D ? 100F / (float) percent
						: 1F));
				newX = intersectionRect.getMinX2();
				newY = intersectionRect.getMinY2();

			} else {
				return;
			}
		}

		// save and scale run only for a non-unit scaleFactor, and the finally block restores under
		// the same test. The two therefore stay paired even when drawing throws.
		if (scaleFactor != 1D) {
			save();
			scale(scaleFactor, scaleFactor);
		}
		try {
			// The source size passed on is the clipped size times 100 / percent, so percent 50 and
			// a width of 100 read 200 source pixels.
			if (width > 0 && height > 0 && offsetX + width > 0 && offsetY + height > 0) {
				if (platformObject instanceof ICanvas) {
					drawCanvasAt((ICanvas) platformObject, scaledOffsetX, scaledOffsetY,
							width * (percent != 100D ? 100F / (float) percent
									: 1F),
							height * (percent != 100D ? 100F / (float) percent
									: 1F), newX, newY, width, height);
				} else {
					drawTextAt((String) platformObject, scaledOffsetX, scaledOffsetY,
							width * (percent != 100D ? 100F / (float) percent
									: 1F),
							height * (percent != 100D ? 100F / (float) percent
									: 1F), newX, newY, width, height);
				}
			}
		} catch (Throwable e) {
			// Any failure is rethrown as a RuntimeException that keeps the cause and appends
			// offsetX, offsetY, width, height, scaledOffsetX, scaledOffsetY, newX and newY to its
			// message.
			throw new RuntimeException(new String(new char[]{(char) Math.abs(69), (char) Math.abs(114),
					(char) (int) Math.abs(114L), 'o', 'r', (char) Math.abs(32), 'd',
					(char) (int) Math.abs(117L), (char) (int) Math.abs(114.0F), 'i', 'n',
					(char) (int) Math.abs(103.0F), ' ', 'd', (char) (int) Math.abs(114.0F), 'a',
					(char) (int) Math.abs(119.0F), ' ', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
					(char) Math.abs(111), (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(40.0), 's',
					(char) (int) Math.abs(120.0F), (char) (int) Math.abs(61.0F)}) + offsetX
					+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(121L), '='}) + offsetY
					+ new String(new char[]{(char) Math.abs(44), (char) Math.abs(32),
					(char) (int) Math.abs(119L), (char) (int) Math.abs(105.0), (char) Math.abs(100),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(104L), (char) Math.abs(61)}) + width
					+ new String(new char[]{(char) (int) Math.abs(44L), (char) Math.abs(32),
					(char) (int) Math.abs(104L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(103.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(61L)}) + height + new String(new char[]{',', ' ', (char) Math.abs(115),
					(char) (int) Math.abs(120.0), (char) (int) Math.abs(32.0), 'u', (char) Math.abs(110), 's',
					(char) (int) Math.abs(99L), (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(61L)}) + scaledOffsetX
					+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
					(char) Math.abs(115), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(115L), 'c', 'a', 'l',
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F)}) + scaledOffsetY
					+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(100.0F), (char) Math.abs(120), (char) (int) Math.abs(61.0)}) + newX
					+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(100.0F), (char) (int) Math.abs(121L), '='}) + newY, e);
		} finally {
			if (scaleFactor != 1D) {
				restore();
			}
		}
	}
	
	private final void drawTextAt(String text, double offsetX,
			double offsetY, double imageWidth, double imageHeight,
			double newX, double newY, double width, double height) {
		drawNamedImage(text, offsetX, offsetY, imageWidth, imageHeight, newX, newY,
				width, height);
	}
	
	private final void drawCanvasAt(ICanvas canvas, double offsetX,
			double offsetY, double imageWidth, double imageHeight,
			double newX, double newY, double width, double height) {
		drawCanvasRegion(canvas, offsetX, offsetY, Math.round(imageWidth),
				Math.round(imageHeight), newX, newY, width, height);
	}
	
	/**
	 * Draws without region clipping. drawImageRegion calls it for bitmaps that are not
	 * ImageSheetImage.
	 */
	public abstract void drawImageRaw(PlatformBitmap image, double srcX,
			double srcY, double srcW, double srcH, double dstX, double dstY,
			double dstW, double dstH);
	
	/**
	 * Runs later from the core loader's task queue, never inside release() itself.
	 */
	public abstract void doRelease();
	
	@Override
	public final void drawImage(PlatformBitmap src, double x, double y,
			double width, double height) {
		drawImageRegion(src, 0,0, src.getWidth(), src.getHeight(), x, y, width, height);
	}

	public void drawRoundedRect(int x, int y, int width, int height,
			int arcWidth) {
		// Builds the path only, going round from the top edge. Each corner is a quadratic curve
		// with the corner point as control point, cut arcWidth in from both sides;
		// strokeRoundedRectangle strokes it afterwards.
		beginPath();
		moveTo(x + arcWidth, y);
		lineTo(x + width - arcWidth, y);
		quadraticCurveTo(x + width, y, x + width, y + arcWidth);
		lineTo(x + width, y + height - arcWidth);
		quadraticCurveTo(x + width, y + height, x + width - arcWidth, y + height);
		lineTo(x + arcWidth, y + height);
		quadraticCurveTo(x, y + height, x, y + height - arcWidth);
		lineTo(x, y + arcWidth);
		quadraticCurveTo(x, y, x + arcWidth, y);
		closePath();
	}

	@Override
	public final void release() {
		released = true;
		// Each call queues a new task, so releasing twice runs doRelease twice.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			
			@Override
			public void perform() {
				doRelease();
			}
		});
	}

	@Override
	public final void drawCanvas(ICanvas srcCanvas, int destX, int destY, Rectangle clip) {
		this.drawImageScaled(srcCanvas, srcCanvas.getWidth(), srcCanvas.getHeight(), destX, destY, clip, 100, 1);
		if (clip == null) {
			// Without a clip, the colour key covers the whole source area. With one, the same
			// intersection is recomputed, so only the copied part is recoloured, and nothing is
			// recoloured when the result is null.
			applyColorKey(destX, destY, srcCanvas.getWidth(), srcCanvas.getHeight());
		} else {
			scratchRect.setBounds(destX, destY, srcCanvas.getWidth(), srcCanvas.getHeight());
			if (RectangleUtil.rectangleSubtract(clip, scratchRect, intersectionRect) != null) {
				applyColorKey(intersectionRect.getMinX2(), intersectionRect.getMinY2(),
						intersectionRect.getWidth(), intersectionRect.getHeight());
			}
		}
	}	

	@Override
	public boolean isReleased() {
		return released;
	}	

	public final int getHandle() {
		return handle;
	}

	@Override
	public final void drawImage(PlatformBitmap src, double x,
			double y) {
		drawImageRegion(src, 0,0, src.getWidth(), src.getHeight(), x, y, src.getWidth(), src.getHeight());
	}
	
	@Override
	public final void drawImageRegion(PlatformBitmap image, double srcX,
			double srcY, double srcW, double srcH, double dstX, double dstY,
			double dstW, double dstH) {
		// ImageSheetImage images go through drawClipped, so no draw reads outside the region's bounds
		// in its bitmap.
		if (image instanceof ImageManager.ImageSheetImage) {
			drawClipped((ImageManager.ImageSheetImage) image, srcX, srcY, srcW, srcH, dstX, dstY, dstW, dstH);
		} else {
			drawImageRaw(image, srcX, srcY, srcW, srcH, dstX, dstY, dstW, dstH);
		}
		// Runs after either draw path and covers the full destination rectangle, whatever clipping
		// drawClipped did.
		applyColorKey(dstX, dstY, dstW, dstH);
	}

	/**
	 * Sets the colour key used by the image draws: while set, each drawImage/drawImageRegion (and
	 * drawCanvas with a clip) recolours the drawn rectangle with recolorPixels(rgbFrom, rgbTo).
	 * setColorKey(null, null) clears it. Vehicles use it for their alternate paint.
	 */
	public void setColorKey(int[] rgbFrom, int[] rgbTo) {
		// Both arrays are kept by reference, so later changes to them affect the draws that
		// follow. The key applies only while both are non-null.
		this.colorKeyFrom = rgbFrom;
		this.colorKeyTo = rgbTo;
	}

	/**
	 * Counter bumped by every operation that changes the canvas pixels (draws, fills, strokes,
	 * clears); CanvasElement compares it in debug mode to notice a changed canvas.
	 */
	private long revision;

	@Override
	public long getRevision() {
		return revision;
	}

	/** Marks the canvas pixels as changed (see getRevision). */
	protected final void markChanged() {
		revision++;
	}

	private int[] colorKeyFrom;
	private int[] colorKeyTo;

	/**
	 * Applies the colour key, if set, to the part of the given rectangle that lies on the canvas.
	 */
	private void applyColorKey(double x, double y, double w, double h) {
		if (colorKeyFrom == null || colorKeyTo == null) {
			return;
		}
		// Floor and ceil grow the rectangle to whole pixels, then it is cut to the canvas. For
		// example, x -3.5 with w 10 gives left 0 and right 7, a block 7 pixels wide.
		int left = Math.max(0, (int) Math.floor(x));
		int top = Math.max(0, (int) Math.floor(y));
		int right = Math.min(getWidth(), (int) Math.ceil(x + w));
		int bottom = Math.min(getHeight(), (int) Math.ceil(y + h));
		if (right > left && bottom > top) {
			recolorPixels(colorKeyFrom, colorKeyTo, left, top, right - left, bottom - top);
		}
	}

	@Override
	public final void strokeRoundedRectangle(int left, int top, int width,
			int height, int roundSize) {
		drawRoundedRect(left, top, width, height, roundSize);
		stroke();
	}

	// Shifts the pixels whose hue is close to rgbA towards the colour rgbB
	public void recolorPixels(int[] rgbA, int[] rgbB, int left, int top, int width,
			int height) {
		float hsvA[] = new float[3];
		
		// One array serves both key colours and then every pixel, so each component is copied out
		// before the next rgbToHsv call overwrites it.
		rgbToHsv(rgbA[0], rgbA[1], rgbA[2], hsvA);
		float hueA = hsvA[0];
		float satA = hsvA[1];
		float valA = hsvA[2];
		rgbToHsv(rgbB[0], rgbB[1], rgbB[2], hsvA);
		float hueB = hsvA[0];
		float satB = hsvA[1];
		float valB = hsvA[2];
		// A pixel matches when its hue lies within this fraction of the hue circle from the key
		// hue, measured the short way round. Hue 0.98 against 0.02 differs by 0.96 directly but by
		// 0.04 around, so it matches.
		final float hueDelta = 0.06944445F;
		// A grey target gives every matched pixel zero saturation. Otherwise the target
		// saturation, scaled by 1.3, multiplies the shifted pixel saturation.
		final float satMultiplier = satB <= 0f ? 0f : satB * 1.3F;
		// A black source key gives 0, so matched pixels take the target value exactly.
		final float valMultiplier = valA > 0 ? valB / valA : 0;
		final int x = left;
		final int y = top;
		final int width2 = width;
		final int height2 = height;
		CanvasImageDataApi imageData = null;
		imageData = getImageData(x, y, width2, height2);
		for (int x2 = 0; x2 < width2; x2++) {
			for (int y2 = 0; y2 < height2; y2++) {
				if (imageData.getAlpha(x2, y2) == 0) {
					continue;
				}
				rgbToHsv(imageData.getRed(x2, y2), imageData.getGreen(x2, y2), imageData.getBlue(x2, y2), hsvA);
				float hue = hsvA[0];
				float sat = hsvA[1];
				float val = hsvA[2];
				// The pixel and the key must both be grey or both be coloured, so greys are never
				// matched by a coloured key and the reverse.
				if ((sat > 0) == (satA > 0) && Math.min(Math.abs(hue - hueA), 1f - Math.abs(hue - hueA)) < hueDelta) {
					// Keeps the pixel's shading relative to the key: with valA 0.8, valB 0.4 and a
					// pixel value of 0.6, the multiplier is 0.5 and the new value is 0.4 - 0.2 *
					// 0.5 = 0.3. Saturation and value are clamped to 0..1, and alpha is left
					// unchanged.
					double hsvNew[] = new double[] { hueB, Math.min(1f, Math.max(0f, (sat - (satA - satB)) * satMultiplier)), Math.min(1f, Math.max(0f, valB - (valA - val) * valMultiplier)) };
					double rgbNew[] = hsvToRgb(new float[] { (float) hsvNew[0], (float) hsvNew[1], (float) hsvNew[2] });
					final int r = (int) Math.round(rgbNew[0] * 255);
					final int g = (int) Math.round(rgbNew[1] * 255);
					final int b = (int) Math.round(rgbNew[2] * 255);
					imageData.setRed(r, x2, y2);
					imageData.setGreen(g, x2, y2);
					imageData.setBlue(b, x2, y2);
				}
			}
		}
		
		putImageData(imageData, x, y);
	}
	
}
