/*
 * Draws an arrow with a label and a distance on a 128 by 128 offscreen canvas, pointing from the
 * viewport centre toward a target and placed where that line crosses an inset rectangle of the
 * view. initialize must finish before update does anything; it creates the canvas and measures the
 * label width, possibly asynchronously. update then moves the canvas, redraws the arrow only when
 * the rounded angle changes, and redraws the text only when the arrow, distance or label side
 * changes, while draw just copies the canvas at the current opacity.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class NavigationPointer implements Drawable {

	public static interface PositionProvider {
		double getX();
		double getY();
	}

	private ICanvas currentImage;
	private boolean initialized;
	private boolean initializing;
	/**
	 * -1 means no arrow has been drawn, which forces the next update to render it.
	 */
	private int currentOrientation = -1;

	/**
	 * Output slots for GeometryUtil.computeEdgePoints, reused on every update.
	 */
	private Position result1 = new Position(0, 0);
	private Position result2 = new Position(0, 0);
	private PositionProvider targetPosition;
	private String textLabel;
	private String textColor = "#ff6767";

	/**
	 * Top-left of the canvas relative to the viewport origin; getX and getY add the current origin
	 * back.
	 */
	private int xInViewport;
	private int yInViewport;
	
	private PlatformBitmap pointerImage;
	
	private int textLabelWidth;

	private double opacity;
	private TransitionOld opacityTransform;
	private boolean textLabelIsUnder;

	private int distanceMeters;

	private boolean visible;
	
	public NavigationPointer(String textLabel, PositionProvider targetPosition) {
		this.textLabel = textLabel;
		this.targetPosition = targetPosition;
		this.pointerImage = PrivabexEngineCore.getImageManager().getReady("/gfx/navigate_up2.png");
	}

	private int calculateOrientation() {
		double d = GeometryUtil.getAngle((int)targetPosition.getX(), (int)targetPosition.getY(), PrivabexEngineCoreLoader.getInstance().getViewportX() + PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2, PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() / 2);
		// Rounds to the nearest 10 degrees, so 47 becomes 50 and the arrow is redrawn only in
		// 10-degree steps.
		return (int)(double)(Math.round(d/10d)*10);
	}

	@Override
	public void draw(ICanvas ctx, int offsetX, int offsetY, Rectangle visRect, int currentGameTimeMs, int timeDiff) {
		ICanvasUtil.drawCanvasWithOpacity(currentImage, ctx, offsetX, offsetY, visRect, opacity);
	}

	/**
	 * Visibility flips at once, before the 30-step transition runs; update nulls the transition
	 * once it completes, which ends isFading.
	 */
	public void fadeIn() {
		this.opacityTransform = new TransitionOld(0d, 1d, 30, 0, Easing.LINEAR);
		this.visible = true;
	}
	
	public void fadeOut(VoidCallback voidCallback) {
		this.opacityTransform = new TransitionOld(1d, 0d, 30, 0, Easing.LINEAR);
		this.opacityTransform.setCompletion(voidCallback);
		this.visible = false;
	}
	
	public ICanvas getCanvas() {
		initialize();
		return this.currentImage;
	}

	@Override
	public void getCurrentFrameSignature(StringBuilder sb) {
		sb.append(currentOrientation).append("_").append(xInViewport).append("_").append(yInViewport).append("_").append(opacity);
	}
	
	@Override
	public int getHeight() {
		return getSize().getHeight();
	}

	PlatformBitmap getPointerImage() {
		return pointerImage;
	}
	
	Size getSize() {
		return new Size(128, 128);
	}

	@Override
	public int getWidth() {
		return getSize().getWidth();
	}

	@Override
	public int getX() {
		return PrivabexEngineCoreLoader.getInstance().getViewportX() + xInViewport;
	}

	@Override
	public int getY() {
		return PrivabexEngineCoreLoader.getInstance().getViewportY() + yInViewport;
	}

	/**
	 * While the text measurement is pending, calls return false without creating another canvas.
	 * If the measurement callback runs before measureText returns, the first call already returns
	 * true.
	 */
	boolean initialize() {
		if (initialized) {
			return true;
		}
		if (initializing) {
			return false;
		}
		initializing = true;

		this.currentImage = ICanvasUtil.createCanvas(getSize().getWidth(), getSize().getHeight());

		if (textLabel != null) {
			ICanvasUtil.measureText(currentImage, textLabel, "10pt Verdana", new CallbackParam<Integer>() {
				
				@Override
				public void perform(Integer param) {
					textLabelWidth = param;
					initializing = false;
					initialized = true;
				}
			});
		} else {
			initializing = false;
			initialized = true;
		}
		return initialized;
	}

	public boolean isFading() {
		return opacityTransform != null;
	}

	public boolean isInFadeOutDistance() {
		return distanceMeters < 15;
	}
	public boolean isVisible() {
		return visible;
	}

	void renderPointer(ICanvas ctx) {
		// Clears only the arrow's square in the middle, leaving the text strips above and below.
		ctx.clearRect(ctx.getWidth() / 2 - this.pointerImage.getWidth() / 2, ctx.getHeight() / 2 - this.pointerImage.getHeight() / 2, this.pointerImage.getWidth(), this.pointerImage.getHeight());
		// An orientation of -90 needs no rotation, so the image is drawn straight at the centre;
		// otherwise it is rotated about the canvas centre.
		if (currentOrientation + 90 != 0) {
			ctx.save();
			ctx.translate(ctx.getWidth() / 2, ctx.getHeight() / 2);
			ctx.rotate(Math.toRadians((currentOrientation + 90) % 360));
			ctx.drawImage(this.pointerImage, 0 - this.pointerImage.getWidth() /2 , 0 - this.pointerImage.getHeight() /2 );
			ctx.restore();
		} else {
			ctx.drawImage(this.pointerImage, ctx.getWidth() / 2 - this.pointerImage.getWidth() / 2, ctx.getHeight() / 2 - this.pointerImage.getHeight() / 2);
		}
		setFont(ctx);
	}

	void renderText(ICanvas ctx, String textBottom, int xBottom, int yBottom, String textBottomomBottom, int xBottomBottom, int yBottomBottom) {
		if (textBottom != null) {
			ctx.fillText(textBottom, xBottom, yBottom);
			ctx.strokeText(textBottom, xBottom, yBottom);
		}
		// The second text is always drawn, and its stroke is shifted 1 px right.
		ctx.fillText(textBottomomBottom, xBottomBottom, yBottomBottom);
		ctx.strokeText(textBottomomBottom, xBottomBottom + 1, yBottomBottom);
	}

	void setFont(ICanvas ctx) {
		ctx.setFont("10pt Verdana");
		ctx.setFillStyle("#000000");
		ctx.setShadowBlur(4d);
		ctx.setStrokeStyle(textColor);
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}
	
	@Override
	public boolean swap() {
		// True while initialization is still pending.
		return !initialize();
	}

	public void update() {
		if (!initialize()) {
			return;
		}
		if (opacityTransform != null) {
			if (opacityTransform.isComplete()) {
				opacityTransform = null;
			} else {
				opacityTransform.advance();
				this.opacity = opacityTransform.getValue();
			}
		}
		// Insets 50 px left, right and bottom and 110 px at the top: an 800 by 600 view gives a
		// 700 by 440 rectangle.
		Rectangle viewportRect = new Rectangle(PrivabexEngineCoreLoader.getInstance().getViewportX() + 50, PrivabexEngineCoreLoader.getInstance().getViewportY() + 110, PrivabexEngineCoreLoader.getInstance().getViewportWidth() - 100, PrivabexEngineCoreLoader.getInstance().getViewportHeight() - 110 - 50);
		GeometryUtil.computeEdgePoints(PrivabexEngineCoreLoader.getInstance().getViewportX() + PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2, PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() / 2, (int)targetPosition.getX(), (int)targetPosition.getY(), viewportRect, result1, result2);
		// The pointer shows only when result1 holds a point and result2 does not; otherwise the
		// canvas is cleared and the orientation reset, so the arrow is redrawn when it comes back.
		if (result1.getX() != Integer.MIN_VALUE && result2.getX() == Integer.MIN_VALUE) {

			// Centres the canvas on the crossing point.
			xInViewport = result1.getX() - PrivabexEngineCoreLoader.getInstance().getViewportX() - currentImage.getWidth() / 2;
			yInViewport = result1.getY() - PrivabexEngineCoreLoader.getInstance().getViewportY() - currentImage.getHeight() / 2;
			// Near the top edge the text would leave the view, so it moves below the arrow.
			boolean textLabelIsUnder = yInViewport <= 90;

			int orientation = calculateOrientation();
			boolean pointerRedrawn = orientation != currentOrientation;
			if (pointerRedrawn) {
				currentOrientation = orientation;
				renderPointer(currentImage);
			}

			float xDist = (int)Math.abs(targetPosition.getX() - PrivabexEngineCore.getInstance().getPlayer().getAnchorX());
			// Example: offsets of 400 and 300 (after the 1.087 factor) give a length of 500, and
			// 500 times 0.0247222 is 12.36, rounded to 12 m.
			float yDist = (int)(Math.abs(targetPosition.getY() - PrivabexEngineCore.getInstance().getPlayer().getAnchorY()) * 1.087);

			int distMeters = (int)Math.round(GeometryUtil.getDistance(
				0,
				0, 
				xDist,
				yDist) * 0.024722222222222222d
			);

			if (pointerRedrawn || distMeters != distanceMeters || textLabelIsUnder != this.textLabelIsUnder) {
				this.distanceMeters = distMeters;
				this.textLabelIsUnder = textLabelIsUnder;

				String distLabel = distanceMeters + "m";

				ICanvas ctx = currentImage;
				// Clears the strips below and above the arrow square, keeping the arrow drawn by
				// renderPointer.
				ctx.clearRect(0, ctx.getHeight() / 2 + this.pointerImage.getHeight() / 2, ctx.getWidth(), ctx.getHeight() / 2 - this.pointerImage.getHeight() / 2);
				ctx.clearRect(0, 0, ctx.getWidth(), ctx.getHeight() / 2 - this.pointerImage.getHeight() / 2);

				int textVerticalOffset = 0;
				if (yInViewport <= 90) {
					textVerticalOffset = 100 - 20;
					this.textLabelIsUnder = true;
				}
				// The label is centred by its measured width, with its baseline 29 px above the
				// arrow's top; the distance sits at x 49, 19 px lower; both move down 80 px when
				// the text goes under the arrow.
				renderText(
					currentImage,
					textLabel,
					this.currentImage.getWidth() / 2 - this.textLabelWidth / 2,
					this.currentImage.getHeight() / 2 - this.pointerImage.getHeight() /2 - 29 + textVerticalOffset,
					distLabel,
					49,
					this.currentImage.getHeight() / 2 - this.pointerImage.getHeight() /2 - 29 + 19 + textVerticalOffset
				);
			}

		} else {
			this.currentImage.clear();
			currentOrientation = -1;
		}
	}

	@Override
	public int getYWithElevation() {
		return SpriteElevation.elevate(this);
	}

}
