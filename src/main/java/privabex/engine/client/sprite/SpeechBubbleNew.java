/*
 * Renders a player's speech bubble into its own offscreen canvas and copies that canvas onto the
 * viewport each frame. The constructor only stores the text and the anchor. The first
 * prepareCanvas call, from draw, swap or a repaint, starts an asynchronous text measurement. Its
 * callback sizes the real canvas, computes the layout, sets ready and paints. Until then draw does
 * nothing and swap reports true. animate ages the bubble and, while it is not finished, repaints
 * the canvas only when the tail geometry moves. release frees the canvas, and a pending
 * measurement or redraw then stops.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

public class SpeechBubbleNew implements Drawable.DrawableAnimatedAndRemovable {
	
	private String text;
	
	private AbstractPlayer anchorPlayer;
	
	private boolean ready;
	
	private int serial;
	
	private static int nextId = 0;
	
	/**
	 * Measured text width in pixels, plus 35 when a character portrait is shown. It stays 0 until
	 * the measurement callback runs, so getWidth and the layout depend on ready being set.
	 */
	private int textWidth;
	
	private ICanvas canvas;
	
	private AbstractPlayer character;
	
	private SpriteInstance characterSprite;
	
	private int age;
	
	/**
	 * Latest placement. Bubble position is in world coordinates and tail points are relative to
	 * the bubble's left edge. It starts as all zeros, so the first updateLayout compares against
	 * zero.
	 */
	Coords layout;
	
	public SpeechBubbleNew(String text, AbstractPlayer anchorPlayer) {
		this(text, anchorPlayer, null);
	}
	
	public SpeechBubbleNew(String text, AbstractPlayer anchorPlayer, AbstractPlayer character) {
		this.text = text;
		this.anchorPlayer = anchorPlayer;
		this.character = character;
		this.age = 0;
		// nextId wraps once it passes 20, so serials run from 0 to 20 and then repeat; the bubble
		// that receives 20 resets nextId to 0 for the next one.
		this.serial = nextId++;
		if (nextId > 20) {
			nextId = 0;
		}
		this.layout = new Coords();
	}
	
	/**
	 * Returns true only once the measured canvas exists. A non-null canvas without ready means a
	 * measurement is in flight, so it returns false without starting another. release can free the
	 * 8x8 placeholder, and the callback then sees it as released and abandons.
	 */
	private boolean prepareCanvas() {
		if (this.ready) {
			return true;
		}
		if (this.canvas != null) {
			return false;
		}
		this.canvas = ICanvasUtil.createCanvasWithOptions(8, 8, false, true);
		this.canvas.setFont("bold 12px PrivabexLafayette");
		ICanvasUtil.measureTextLocked(this.text, "bold 12px PrivabexLafayette", new CallbackParam<Integer>() {
			@Override
			public void perform(Integer param) {
				// Worked size: a 100-pixel text with a character gives textWidth 135 and a final
				// canvas of 135 + 82 = 217 by 126.
				textWidth = param + (character != null ? 35 : 0);
				if (canvas.isReleased()) {
					return;
				}

				// Replaces the placeholder with a canvas of the final size. The 20,20 translation
				// is why the redrawer clears from -20,-20.
				PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
				canvas = ICanvasUtil.createCanvas(getWidth(), getHeight());
				canvas.setFont("bold 12px PrivabexLafayette");
				canvas.translate(20, 20);
				
				// The layout must exist before ready is set and renderBubble runs, because drawing
				// the shape reads the tail coordinates.
				updateLayout();
				
				ready = true;
				
				renderBubble();
			}
		});
		return false;
	}

	/**
	 * Nothing is painted until prepareCanvas succeeds; the measurement callback calls back in here
	 * once ready is set.
	 */
	private void renderBubble() {
		if (!this.prepareCanvas()) {
			return;
		}
		if (	this.character != null) {
			if (this.characterSprite == null) {
				// The portrait is a duplicate of the character's south-facing walking sprite,
				// stepped six frames to a fixed pose.
				this.characterSprite = character.getSpritesTemplate().getWalking().getOrientationInstance(Orientation.SOUTH).duplicate();
				// Step the animation to a fixed frame of the character
				for (int i = 0; i < 6; i++) {
					this.characterSprite.frameCycle();
				}
			}
			// Painting waits until the portrait image has loaded; without a character it happens
			// at once.
			this.characterSprite.getSprite().runWhenLoaded(
				this.redrawer
			);
		}
		else {
			this.redrawer.perform();
		}
	}
	
	/**
	 * Recomputes placement from the anchor player's position and the viewport, and stores it in
	 * layout. It returns true only when a tail coordinate changed. A shift of the bubble alone
	 * needs no repaint, because draw reads the position directly.
	 */
	private boolean updateLayout() {
		Coords coords = new Coords();
		int viewportX = PrivabexEngineCoreLoader.getInstance().getViewportX();
		int viewportY = PrivabexEngineCoreLoader.getInstance().getViewportY();
		int viewportWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		int viewportHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		
		int anchorX = this.anchorPlayer.getAnchorX() - 20;
		int anchorY = this.anchorPlayer.getAnchorY() - this.anchorPlayer.getElevation();
		
		int anchorXRelativeToViewport = anchorX-viewportX;
		int anchorYRelativeToViewport = anchorY-viewportY;
		
		int height = this.getHeight();
		
		int minHeightFromTop = PrivabexEngineCore.getInstance().isMapReady() ? 40 : 90;
		
		// The bubble goes left of the anchor when 1.5 bubble widths plus 20 fit to its left. For
		// textWidth 100 the bubble width is 142, so the anchor must be more than 233 pixels from
		// the viewport's left edge.
		boolean moveToLeftSide = anchorXRelativeToViewport > (this.textWidth + 40 + 2 + ((this.textWidth + 40 + 2)/2.0F) + 20);
		// The bubble goes below the anchor when fewer than 126 + 40 pixels (90 while the map is
		// not ready) lie above it.
		boolean moveToBottomSide = anchorYRelativeToViewport < height + minHeightFromTop;
		
		
		if (moveToLeftSide) {
			// Each side is clamped to the viewport: a left placement never starts before
			// viewportX, and a right placement never runs past the right edge.
			coords.speechBubbleX = Math.max(viewportX, anchorX + 30 - 20 - (this.textWidth + 40 + 2));
		}
		else {
			coords.speechBubbleX = Math.min(viewportX + viewportWidth - (this.textWidth + 40 + 2), anchorX + 20 - 30);
		}
		
		if (moveToBottomSide) {
			// Below: the top sits at anchorY + 40, capped so the 126-pixel height fits. Above: the
			// bottom sits at the anchor, but the top is never above viewportY.
			coords.speechBubbleY = Math.min(viewportY + viewportHeight - getHeight(), anchorY + 45 + 15 - 20);
		}
		else {
			coords.speechBubbleY = Math.max(viewportY, anchorY - getHeight() - 20 + 20);
		}
		
		// Tail coordinates are relative to the bubble's top left corner
		coords.tailAnchorX = coords.speechBubbleX + (anchorX - (coords.speechBubbleX + (this.textWidth + 40 + 2)/2)) / 3 + (this.textWidth + 40 + 2)/2 - coords.speechBubbleX;
		// The tail base moves from the bubble centre toward the anchor by a third of the offset,
		// and the tip by half. Example with width 142, bubble x 100 and anchor 250: centre 171,
		// offset 79, base 71 + 26 = 97, tip 71 + 39 = 110. The base y is 0 (bubble below) or 40,
		// and the tip y is -20 or 60.
		coords.tailAnchorY = (moveToBottomSide ? 0 : 40) + coords.speechBubbleY - coords.speechBubbleY;
		coords.tailDestinationX = (coords.speechBubbleX + (this.textWidth + 40 + 2)/2) + (anchorX - (coords.speechBubbleX + (this.textWidth + 40 + 2)/2))/2 -coords.speechBubbleX;
		coords.tailDestinationY = ((moveToBottomSide ? -20 : 40 + 20)) + coords.speechBubbleY - coords.speechBubbleY;
		
		boolean hasChanged = false;
		
		// Only tail fields are compared, never the bubble position.
		if (
			this.layout == null ||
			coords.tailAnchorX != this.layout.tailAnchorX ||
			coords.tailAnchorY != this.layout.tailAnchorY ||
			coords.tailDestinationX != this.layout.tailDestinationX ||
			coords.tailDestinationY != this.layout.tailDestinationY
		) {
			hasChanged = true;
		}
		
		this.layout = coords;
		return hasChanged;
	}
	
	@Override
	public void animate() {
		this.age++;
		
		if (!this.isFinished()) {
			if (this.updateLayout()) {
				this.renderBubble();
			}
		}
	}

	/**
	 * Paints the whole bubble into the offscreen canvas. The outer save and restore keep font,
	 * fill and clip changes from carrying into the next redraw. A released canvas, as after
	 * release, is left untouched.
	 */
	private VoidCallback redrawer = new VoidCallback() {
		@Override
		public void perform() {
			if (canvas.isReleased()) {
				Logger2.debug("Speech bubble was released when rendering, probably changed map ('" + SpeechBubbleNew.this.text + "')");
				return;
			}
			Logger2.debug("Redrawing speech bubble with text '" + SpeechBubbleNew.this.text + "'");
			
			SpeechBubbleNew.this.canvas.clearRect(-20,  -20, SpeechBubbleNew.this.canvas.getWidth(), SpeechBubbleNew.this.canvas.getHeight());
			SpeechBubbleNew.this.canvas.save();
			
			drawBubbleShape(SpeechBubbleNew.this.canvas);
		
			int textMargin = 0;
			
			// With a portrait the text moves 40 pixels right, and the portrait is clipped to a box
			// at the bubble's left end.
			if (SpeechBubbleNew.this.characterSprite != null) {
				textMargin = 40;
			
				try {
					
					SpeechBubbleNew.this.canvas.save();
					
					SpeechBubbleNew.this.canvas.beginPath();
					SpeechBubbleNew.this.canvas.rect(10,  25, 70, 55);
					SpeechBubbleNew.this.canvas.closePath();
					SpeechBubbleNew.this.canvas.clip();
					
					SpeechBubbleNew.this.characterSprite.draw(SpeechBubbleNew.this.canvas, -15, 0, new Rectangle(10, 25, 40, 30));
					
					// White line below the character image
					SpeechBubbleNew.this.canvas.setStrokeStyle("#ffffff");
					SpeechBubbleNew.this.canvas.setLineWidth(2);
					SpeechBubbleNew.this.canvas.setShadowColor("#ffffff");
					SpeechBubbleNew.this.canvas.setShadowBlur(7);
					SpeechBubbleNew.this.canvas.beginPath();
					SpeechBubbleNew.this.canvas.moveTo(10, 55);
					SpeechBubbleNew.this.canvas.lineTo(50, 55);
					SpeechBubbleNew.this.canvas.closePath();
					SpeechBubbleNew.this.canvas.stroke();
					SpeechBubbleNew.this.canvas.stroke();
					
					SpeechBubbleNew.this.canvas.restore();
				}
				catch (Exception e) {
					// Restoring here keeps saves and restores paired when drawing the portrait
					// throws, so the final restore still matches the outer save.
					SpeechBubbleNew.this.canvas.restore();
					Logger2.warn("Exception adding image of character to speech bubble, image = [" +
						SpeechBubbleNew.this.characterSprite.getSprite().getImageName() + "], character = [" +
						SpeechBubbleNew.this.character + "]: " + e
					);
				}
			}
			
			SpeechBubbleNew.this.canvas.setFont("bold 12px PrivabexLafayette");
			SpeechBubbleNew.this.canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
			SpeechBubbleNew.this.canvas.setFillStyle("#000000");
			// The text starts at x 20, or 60 with a portrait. It is vertically centred on y 40,
			// the middle of the body between y 20 and 60.
			SpeechBubbleNew.this.canvas.fillText(SpeechBubbleNew.this.text, textMargin + 20, 40);
			SpeechBubbleNew.this.canvas.restore();
		}
	};

	
	@Override
	public void draw(ICanvas canvas, int srcX, int srcY, Rectangle clipRect, int cellHeight, int cellWidth) {
		if (!this.prepareCanvas()) {
			return;
		}
		int viewportX = PrivabexEngineCoreLoader.getInstance().getViewportX();
		int viewportY = PrivabexEngineCoreLoader.getInstance().getViewportY();
		int viewportWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		int viewportHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		
		if (this.getX() < viewportX || this.getYWithElevation() < viewportY ||
			this.getX() + this.getWidth() > viewportWidth + viewportX ||
			this.getYWithElevation() + this.getHeight() > viewportHeight + viewportY
			) {
			return;
		}
		
		if (clipRect != null) {
			canvas.save();
			canvas.beginPath();
			canvas.rect(clipRect.getX(), clipRect.getY(), clipRect.getWidth(), clipRect.getHeight());
			canvas.closePath();
			canvas.clip();
		}
		
		canvas.drawImage(this.canvas,
			this.layout.speechBubbleX - viewportX,
			this.layout.speechBubbleY - viewportY - 20
		);
		if (clipRect != null) {
			canvas.restore();
		}
		
	}
	
	@Override
	public Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType getAnimatedDrawableType() {
		return Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE;
	}
	
	@Override
	public void getCurrentFrameSignature(StringBuilder builder) {
		builder.append(this.ready);
	}
	
	/**
	 * Traces a pill from y 20 to 60 with radius-20 caps centred at x 20 and x textWidth + 20. A
	 * tail is added on the top edge when tailAnchorY is 0, or on the bottom edge when it is 40.
	 * The base is 20 wide around tailAnchorX when textWidth is at least 20, otherwise a single
	 * point. The top tip sits at y 0 and the bottom tip at 60 + 20 = 80.
	 */
	void drawBubbleShape(ICanvas canvas) {
		canvas.beginPath();
		canvas.arc(20, 40, 20, Math.toRadians(90), Math.toRadians(270));
		if (this.layout.tailAnchorY <= 20) {
			if ((this.textWidth + 20 -20) >= 20) {
				canvas.lineTo(this.layout.tailAnchorX - 10, 20);
				canvas.lineTo(this.layout.tailDestinationX, 0);
				canvas.lineTo(this.layout.tailAnchorX + 10, 20);
			}
			else {
				canvas.lineTo(this.layout.tailDestinationX, 0);
			}
		}
		canvas.lineTo(this.textWidth + 20, 20);
		canvas.arc(this.textWidth + 20, 40, 20, Math.toRadians(270), Math.toRadians(90));

		if (this.layout.tailAnchorY > 20) {
			if ((this.textWidth + 20 - 20) >= 20) {
				canvas.lineTo(this.layout.tailAnchorX + 10, 60);
				canvas.lineTo(this.layout.tailDestinationX, this.layout.tailDestinationY + 20);
				canvas.lineTo(this.layout.tailAnchorX - 10, 60);
			}
			else {
				canvas.lineTo(this.layout.tailDestinationX, this.layout.tailDestinationY + 20);
			}
		}
		canvas.lineTo(20, 60);
		canvas.closePath();
		canvas.setFillStyle("#ffffff");
		canvas.fill();

		canvas.setLineWidth(2);
		canvas.setStrokeStyle("#000000");
		canvas.stroke();
	}

	
	@Override
	public int getHeight() {
		// Fixed height, independent of the text; updateLayout uses it to clamp the bubble
		// vertically.
		return 126;
	}
	
	@Override
	public int getWidth() {
		// The layout width textWidth + 42 plus 40 more; for example, textWidth 100 gives 182.
		return this.textWidth + 40 + 2 + 40;
	}
	
	@Override
	public int getX() {
		return this.layout.speechBubbleX - 1;
	}
	
	@Override
	public int getY() {
		// Always raised by 21, and by 24 more when the tail points up (tailDestinationY -20). For
		// example, speechBubbleY 300 gives 255 when below the anchor and 279 when above.
		return this.layout.speechBubbleY - 1 - (this.layout.tailDestinationY < 20 ? 24 : 0) - 20;
	}

	@Override
	public int getYWithElevation() {
		return this.getY();
	}
	
	@Override
	public boolean isFinished() {
		// Finished after 241 animate calls, once age exceeds 240.
		return this.age > (float)60 * 4;
	}
	
	@Override
	public void release() {
		// Frees the canvas at most once; a pending measurement callback or redraw then sees it as
		// released and returns.
		if (this.canvas != null && !this.canvas.isReleased()) {
			PrivabexEngineCore.getPlatform().getImageManager().release(this.canvas);
		}
	}
	@Override
	public boolean swap() {
		// True while the canvas is still being prepared; calling this can itself start the
		// preparation.
		return !this.prepareCanvas();
	}
	
	int getTextWidth() {
		return this.textWidth;
	}

	public int getSerial() {
		return this.serial;
	}
	
	public AbstractPlayer getAnchorPlayer() {
		return this.anchorPlayer;
	}
	
	public String getText() {
		return this.text;
	}
	
	/**
	 * Holder for one layout result. updateLayout builds a new one each call and never modifies a
	 * stored one.
	 */
	static class Coords {
		int speechBubbleX;
		
		int speechBubbleY;
		
		int tailAnchorX;
		
		int tailAnchorY;
		
		int tailDestinationX;
		
		int tailDestinationY;
	}
}
