/*
 * Base class for canvas implementations that builds larger operations on primitives the concrete
 * class supplies: clipped and scaled blits, rounded-rectangle paths, deferred release and a
 * hue-based recolor. drawScaled turns a destination clip into a source crop and hands it to
 * drawCanvasSource or drawImageSource. recolor reads pixels with getImageData, remaps them through
 * the HSV helpers and writes them back with putImageData. Two rectangles are reused across draw
 * calls as scratch state.
 */
package privabex.engine.client.platform;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;

public abstract class ICanvasAbstract implements ICanvas {

	/**
	 * Identifier returned by getHandle; assigned by subclasses.
	 */
	protected int handle;
	
	private boolean released;
	
	/**
	 * Reused by every drawScaled call instead of allocating; each call reads the intersection
	 * before the next call overwrites it.
	 */
	private RectangleMutable scratchRect = new RectangleMutable();
	private RectangleMutable resultRect = new RectangleMutable();
	
	/**
	 * Takes the pure hue colour, blends it toward white by 1 - s, then scales by v. Example: h=0,
	 * s=0.5, v=0.8 gives (1,0,0), then (1,0.5,0.5), then (0.8,0.4,0.4).
	 */
	private static double[] hsvToRgb(float[] hsv){
		// h in [0,1), s,v in [0,1]; r,g,b in [0,1]
        double[] clr = hueToRgb(hsv[0]);
		clr[0] = clr[0] - 1;
		clr[1] = clr[1] - 1;
		clr[2] = clr[2] - 1;
		clr[0] *= hsv[1];
		clr[1] *= hsv[1];
		clr[2] *= hsv[1];
		clr[0] = clr[0] + 1;
		clr[1] = clr[1] + 1;
		clr[2] = clr[2] + 1;
		clr[0] *= hsv[2];
		clr[1] *= hsv[2];
		clr[2] *= hsv[2];
        
		return clr;
    }
	
	/**
	 * Each channel is a clamped triangle wave of hue: at h=0 red is abs(0-3)-1=2 clamped to 1,
	 * green 2-2=0, blue 2-4 clamped to 0, so pure red.
	 */
	private static double[] hueToRgb(double hue){
        return clampAll(new float[]{
         (float)(Math.abs(6d * hue - 3d) - 1),
         (float)(2 - Math.abs(6d * hue - 2)),
         (float)(2 - Math.abs(6d * hue - 4))}, 0f, 1f);
	}
	
	// h in [0,1), s,v in [0,1]
	public static float[] rgbToHsv(int r, int g, int b, float[] hsv) {
		// Writes into the caller's array when one is given, so a loop can reuse one buffer; null
		// allocates a new one.
		hsv = hsv == null ? new float[3] : hsv;
		
		int M = Math.max(r, g);
		M = Math.max(M,b);
		
		int m = Math.min(r, g);
		m = Math.min(m,b);
		
		float v = M / 255f;
		
		float C;
		
		// Black and every grey (M equal to m) get s=0, which leaves hue at 0.
		float s = M!=0 ? (M-m)/(float)M : 0;
		
		float h = 0;
		if(s!=0){
			C = M-m;
			
			float rc = (M-r)/C;
			float gc = (M-g)/C;
			float bc = (M-b)/C;
			
			boolean rmax = r==M;
			boolean gmax = g==M;
			
			// Sector chosen by the largest channel, red first on ties. Example: (255,128,0) has
			// C=255, gc=127/255, bc=1, so h=(1-0.498)/6, about 0.084 or 30 degrees.
			h = (rmax ? bc - gc : ((gmax) ? 2+rc-bc : 4+gc-rc))/6f;
			// The red sector goes negative when blue exceeds green; adding 1 wraps it into [0,1).
			if (h < 0) h += 1f;
		}
		
		hsv[0] = h;
		hsv[1] = s;
		hsv[2] = v;
		
		return hsv;
	}
	
	private static double[] clampAll(float[] palette, double a, double b) {
		return new double[]{
				Math.max(a,Math.min(b,palette[0])),
				Math.max(a,Math.min(b,palette[1])),
				Math.max(a,Math.min(b,palette[2]))
				};
	}
	
	/**
	 * Frees the underlying resource; release runs it later from the loader task queue.
	 */
	public abstract void doRelease();
	
	@Override
	public boolean isReleased() {
		return released;
	}
	
	@Override
	public final int getHandle() {
		return handle;
	}
	
	/**
	 * scale is a percentage, 100 meaning unscaled; w and h are the source size, and the
	 * destination size is w*scale/100, truncated.
	 */
	private void drawScaled(Object other, int w, int h, int dx, int dy, Rectangle rect, double scale, double alpha) {
		int drawWidth = w;
		int drawHeight = h;
		int sx = 0;
		int sy = 0;
		int nx = Math.round(dx);
		int ny = Math.round(dy);
		int xCropUnscaled = 0;
		int yCropUnscaled = 0;
		
		drawWidth = (int)(w * (scale != 100d ? (float)scale/100f : 1f));
		drawHeight = (int)(h * (scale != 100d ? (float)scale/100f : 1f));

		// With a clip, the destination shrinks to the intersection and the crop offset is turned
		// back into source pixels. Example: w=200 at scale 50 draws 100 wide; a clip starting 20
		// px right of dx leaves 80 wide and a source crop from 20*100/50=40.
		if (rect != null) {
			scratchRect.setBounds(nx, ny, drawWidth, drawHeight);
			Rectangle intersection = RectangleUtil.intersect(rect, scratchRect, resultRect);
			if (intersection == null) {
				return;
			}
			drawWidth = resultRect.getWidth();
			drawHeight = resultRect.getHeight();
			xCropUnscaled = resultRect.getX() - nx;
			yCropUnscaled = resultRect.getY() - ny;
			sx = sx + xCropUnscaled;
			sy = sy + yCropUnscaled;
			xCropUnscaled = (int)(xCropUnscaled * (scale != 100d ? 100f/(float)scale : 1f));
			yCropUnscaled = (int)(yCropUnscaled * (scale != 100d ? 100f/(float)scale : 1f));
			nx = resultRect.getX();
			ny = resultRect.getY();
		}
		
		// Alpha is changed only when it is not 1, and every exit from here on restores the
		// previous value.
		double currentAlpha = getGlobalAlpha();
		
		if(alpha!=1d){
			setGlobalAlpha(alpha);
		}
		
		// Skip drawing completely if scaled width or height is not positive
		if (drawWidth <= 0 || drawHeight <= 0) {
			if(alpha!=1d){
				setGlobalAlpha(currentAlpha);
			}
			return;
		}
		// Skip drawing completely if the image is intersected left or above the canvas
		if (sx+drawWidth <= 0 || sy+drawHeight <= 0) {
			if(alpha!=1d){
				setGlobalAlpha(currentAlpha);
			}
			return;
		}
		
		try {
			// A source that is not an ICanvas is cast to String as an image source key; the source
			// extent is the destination size scaled back by 100/scale.
			if (other instanceof ICanvas) {
				drawCanvasRegion((ICanvas)other, xCropUnscaled, yCropUnscaled, drawWidth * (scale != 100d ? 100f/(float)scale : 1f), drawHeight * (scale != 100d ? 100f/(float)scale : 1f), nx, ny, drawWidth, drawHeight);
			} else {
				drawImageSourceRegion((String)other, xCropUnscaled, yCropUnscaled, drawWidth * (scale != 100d ? 100f/(float)scale : 1f), drawHeight * (scale != 100d ? 100f/(float)scale : 1f), nx, ny, drawWidth, drawHeight);
			}
		} catch (Throwable t) {
			// Rethrown with the computed geometry attached, so a bad crop can be traced.
			throw new RuntimeException("Error during draw operation (sx=" + sx + ", sy=" + sy + ", width=" + drawWidth + ", height=" + drawHeight + ", sx unscaled =" + xCropUnscaled + ", sy unscaled = " + yCropUnscaled + ", dx=" + nx + ", dy=" + ny, t);
		} finally {
			if(alpha!=1d){
				setGlobalAlpha(currentAlpha);
			}
		}
	}
	
	private final void drawImageSourceRegion(String other, double sx, double sy, double sWidth, double sHeight, double nx, double ny, double drawWidth, double drawHeight) {
		drawImageSource(other, sx, sy, sWidth, sHeight, nx, ny, drawWidth, drawHeight);
	}
	
	private final void drawCanvasRegion(ICanvas other, double sx, double sy, double sWidth, double sHeight, double nx, double ny, double drawWidth, double drawHeight) {
		// Canvas sources take whole-pixel source sizes, so width and height are rounded; image
		// sources keep the fractional values.
		drawCanvasSource(other, sx, sy, Math.round(sWidth), Math.round(sHeight), nx, ny, drawWidth, drawHeight);
	}
	
	@Override
	public final void draw(ICanvas source, int dx, int dy, Rectangle rect) {
		// Full-size blit at scale 100 and the current alpha.
		drawScaled(source, source.getWidth(), source.getHeight(), dx, dy, rect, 100d, 1d);
	}

	/**
	 * Traces a rounded rectangle with one quadratic curve per corner, using the corner point as
	 * control, so corners approximate circular arcs. Only builds and closes the path; callers fill
	 * or stroke it.
	 */
	@Override
	public void roundRect(int left, int top, int width, int height, int radius) {//bezier arc
		
		beginPath();

		int r = left + radius; // inset
		
		moveTo(r, top);
		lineTo(left + width - radius, top);
		quadraticCurveTo(left + width, top, left + width, top + radius);
		lineTo(left + width, top + height - radius);
		quadraticCurveTo(left + width, top + height, left + width - radius, top + height);
		lineTo(left + radius, top + height);
		quadraticCurveTo(left, top + height, left, top + height - radius);
		lineTo(left, top + radius);
		quadraticCurveTo(left, top, left + radius, top);
		
		closePath();
		
	}

	@Override
	public final void fillRoundRect(int left, int top, int width, int height, int radius) {
		// Fills with whatever fill style the canvas currently has.
		roundRect(left, top, width, height, radius);
		fill();
	}	
	
	@Override
	public final void release() {
		// released is true as soon as this returns, while doRelease runs later on the task queue,
		// so isReleased can report true before the resource is freed.
		released = true;
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new privabex.engine.client.util.VoidCallback() {
			@Override
			public void perform() {
				doRelease();
			}
		});
	}

	/**
	 * Recolors pixels in the region whose hue is close to rgb so they take the hue of to, carrying
	 * over each pixel's saturation and brightness offset from the source colour; alpha is left
	 * untouched.
	 */
	@Override 
	public void recolor(int[] rgb, int[] to, int sx, int sy, int width, int height) {

		float[] fromVals = new float[3];
		rgbToHsv(rgb[0], rgb[1], rgb[2], fromVals);
		
		// Copied out because fromVals is reused as the per-pixel buffer in the loop.
		float fh = fromVals[0];
		float fs = fromVals[1];
		float fv = fromVals[2];

		float[] toVals = new float[3];
		rgbToHsv(to[0], to[1], to[2], toVals);
		
		float th = toVals[0];
		float ts = toVals[1];
		float tv = toVals[2];
		
		// Hue distance limit as a fraction of a full turn.
		float colorCutoff = 0.06944445f; // hue tolerance of 25 degrees
		// Saturation scale is 1.3 times the target saturation; a grey target (ts 0) turns every
		// matched pixel grey.
		float satInflation = ts <= 0 ? 0 : ts*1.3f;
		// Brightness offsets from the source colour are scaled by tv/fv. Example: fv=0.8, tv=0.4,
		// pixel pv=0.6 gives 0.4-0.2*0.5=0.3. A black source colour gives 0, so matched pixels
		// take value tv.
		float brightInflation = fv > 0 ? tv / fv : 0;
		
		double nx = sx;
		double ny = sy;
		
		float deltaS = fs - ts;
		
		IImageData imageData = getImageData(nx, ny, width, height);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Skip transparent pixels
				if (imageData.getAlphaAt(x, y) == 0) {
					continue;
				}
				rgbToHsv(imageData.getRedAt(x, y), imageData.getGreenAt(x, y), imageData.getBlueAt(x, y), fromVals);
				float ph = fromVals[0];
				float ps = fromVals[1];
				float pv = fromVals[2];
				// Hue distance wraps around the circle: ph=0.98 and fh=0.02 give dh=0.96 but a
				// distance of 0.04, which matches.
				float dh = Math.abs(ph - fh);
				// A grey source colour matches only grey pixels and a coloured one only coloured
				// pixels, since every grey has hue 0.
				if ((ps > 0) == (fs > 0) && Math.min(dh, 1f - dh) < colorCutoff) {
					double[] targetRgb = hsvToRgb(new float[] {
											th,
											Math.min(1f, Math.max(0f, (ps-deltaS)*satInflation)),
											Math.min(1f, Math.max(0f, tv-(fv-pv)*brightInflation)),
										});
					int redAt = (int)Math.round(targetRgb[0]*255d);
					int greenAt = (int)Math.round(targetRgb[1]*255d);
					int blueAt = (int)Math.round(targetRgb[2]*255d);
					imageData.setRedAt(redAt, x, y);
					imageData.setGreenAt(greenAt, x, y);
					imageData.setBlueAt(blueAt, x, y);
				}
			}
		}
		// The changed pixels are written back at the origin they were read from.
		putImageData(imageData, nx, ny);
	}
	
}
