/*
 * Draws a speech bubble for a speaker into its own offscreen canvas and places it next to the
 * speaker inside the viewport, for a lifetime counted in ticks. draw and isLoading call
 * prepareCanvas. It first creates a small placeholder canvas and asks for the text to be measured.
 * The measurement callback sets textWidth, replaces the placeholder with a full-size canvas,
 * computes the layout, sets ready and calls startDrawing. startDrawing runs drawTask, which paints
 * the bubble outline, an optional icon of the target and the text. tick recomputes the layout each
 * tick and repaints only when the tail geometry changes, while draw copies the finished canvas to
 * the screen.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

public class SpeechBubble implements Drawable.DrawableAnimatedAndRemovable {
	/**
	 * Used both to measure the text and on every canvas that draws it, so textWidth matches the
	 * rendered text.
	 */
	final static String font = new String(new char[] { 'b', 'o', 'l', 'd', ' ', '1', '2', 'p', 'x', ' ', 'W', 'e', 'b', 'w', 'o', 'r',
			'k', 's', 'L', 'a', 'f', 'a', 'y', 'e', 't', 't', 'e' });

	private static int nextId = 0;

	private AbstractPlayer speaker;
	private AbstractPlayer target;
	private String text;
	private ICanvas canvas;
	BubbleLayout layout;
	/**
	 * Measured text width plus 35 when there is a target. It stays 0 until measurement returns, so
	 * getWidth gives 82 before then.
	 */
	private int textWidth;
	private int ticks;
	private int id;
	private SpriteInstance sprite;
	/**
	 * Set only by the measurement callback, after the full-size canvas exists and the layout has
	 * been computed.
	 */
	private boolean ready;

	private Callback drawTask = new Callback() {
		@Override
		public void perform() {
			if (!canvas.isReleased()) {
				Log.debug(new String(new char[] { 'R', 'e', 'd', 'r', 'a', 'w', 'i', 'n', 'g', ' ', 's', 'p', 'e', 'e', 'c', 'h', ' ', 'b',
						'u', 'b', 'b', 'l', 'e', ' ', 'w', 'i', 't', 'h', ' ', 't', 'e', 'x', 't', ' ', '\'' }) + text
						+ new String(new char[] { '\'' }));
				// The canvas is translated by (20, 20), so starting at -20 clears from its real
				// top-left corner.
				canvas.clearRect(-20, -20, canvas.getWidth(), canvas.getHeight());
				canvas.save();
				drawBubble(canvas);
				int iconSize = 40;
				int xOffset = 0;
				// The icon is clipped to x 10..80, y 25..80 and underlined by a stroked line from
				// (10, 55) to (50, 55).
				if (sprite != null) {
					try {
						canvas.save();
						canvas.beginPath();
						canvas.rect(10, 25, 70, 55);
						canvas.closePath();
						canvas.clip();
						sprite.draw(canvas, -15, 0, new Rectangle(10, 25, 40, 30));
						canvas.setStrokeStyle(new String(new char[] { '#', 'f', 'f', 'f', 'f', 'f', 'f' }));
						canvas.setLineWidth(2);
						canvas.setShadowColor(new String(new char[] { '#', 'f', 'f', 'f', 'f', 'f', 'f' }));
						canvas.setShadowBlur(7);
						canvas.beginPath();
						canvas.moveTo(10, 55);
						canvas.lineTo(50, 55);
						canvas.closePath();
						canvas.stroke();
						canvas.stroke();
						canvas.restore();
					} catch (Exception e) {
						// Balances the save made before the failing step, so the final restore
						// still matches the outer save.
						canvas.restore();
						Log.warn("Exception adding image of character to speech bubble, "
								+ "image = [" + sprite.getSprite().getAsset().getPath() + "], "
								+ "character " + "= [" + String.valueOf(target) + "]" + ": " + e);
					}
					// Text starts at x 60 with an icon and at x 20 without one. Its middle sits at
					// y 40, the vertical centre of the bubble body, which runs from 20 to 60.
					xOffset = iconSize;
				}
				canvas.setFont(new String(
						new char[] { 'b', 'o', 'l', 'd', ' ', '1', '2', 'p', 'x', ' ', 'W', 'e', 'b', 'w', 'o', 'r', 'k', 's', 'L', 'a', 'f',
								'a', 'y', 'e', 't', 't', 'e' }));
				canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
				canvas.setFillStyle(new String(new char[] { '#', '0', '0', '0', '0', '0', '0' }));
				canvas.fillText(text, xOffset + 20, 40);
				canvas.restore();
			} else {

				Log.debug(new String(new char[] { 'S', 'p', 'e', 'e', 'c', 'h', ' ', 'b', 'u', 'b', 'b', 'l', 'e', ' ', 'w', 'a', 's', ' ',
						'r', 'e', 'l', 'e', 'a', 's', 'e', 'd', ' ', 'w', 'h', 'e', 'n', ' ', 'r', 'e', 'n', 'd', 'e', 'r', 'i', 'n', 'g', ',',
						' ', 'p', 'r', 'o', 'b', 'a', 'b', 'l', 'y', ' ', 'c', 'h', 'a', 'n', 'g', 'e', 'd', ' ', 'm', 'a', 'p', ' ', '(',
						'\'' })
						+ text + new String(new char[] { '\'', ')' }));
			}
		}
	};

	public SpeechBubble(String text, AbstractPlayer player) {
		this(text, player, null);
	}

	public SpeechBubble(String text, AbstractPlayer player, AbstractPlayer target) {
		this.text = text;

		this.speaker = player;
		this.target = target;
		ticks = 0;
		id = SpeechBubble.nextId++;
		// Ids cycle from 0 to 20. For example, when nextId is 20 this bubble gets 20 and nextId
		// becomes 21, which is over 20, so it resets to 0.
		SpeechBubble.nextId = SpeechBubble.nextId <= 20 ? SpeechBubble.nextId : 0;
		layout = new BubbleLayout();
	}

	/**
	 * Position of the bubble and geometry of its tail, relative to the bubble.
	 */
	static class BubbleLayout {
		int bubbleX;
		int bubbleY;
		int tailLeft;
		int tailHeight;
		int tailX;
		int tailOffset;
	}

	/**
	 * Places the bubble next to the speaker within the viewport; returns true if the tail geometry changed.
	 */
	private boolean updateLayout() {
		BubbleLayout newLayout = new BubbleLayout();

		int screenX = PrivabexEngineCoreLoader.getInstance().getViewportX();
		int screenY = PrivabexEngineCoreLoader.getInstance().getViewportY();
		int screenHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		int screenWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();

		// Shifted 20 px left, and raised by the elevation so the bubble follows a lifted speaker.
		int playerX = speaker.getPosition().getRoundedX() - 20;
		int playerY = speaker.getPosition().getRoundedY() - speaker.getElevation();

		int relX = playerX - screenX;
		int relY = playerY - screenY;

		int textBubbleHeight = getHeight();

		int safetyMargin = (PrivabexEngineCoreLoader.isMobile() ? 40 : 90);
		// Placed below the speaker when there is too little room above. With height 126 on
		// desktop, that happens when relY < 216.
		boolean bubbleOnBottom = relY < textBubbleHeight + safetyMargin;

		int bubbleWidth = textWidth + 40 + 2;
		// When true, the bubble's right end sits 10 px right of playerX, clamped to the viewport's
		// left edge. Otherwise it starts 10 px left of playerX. For example, textWidth 100 gives
		// bubbleWidth 142 and a threshold of relX > 233.
		boolean bubbleOnRight = relX > bubbleWidth + bubbleWidth / 2f + 20;

		// Against the right edge the whole canvas (getWidth) is kept inside, as draw requires.
		newLayout.bubbleX =
				bubbleOnRight ? Math.max(screenX, playerX + 30 - 20 - bubbleWidth) : Math.min(screenX
						+ screenWidth - getWidth(), playerX + 20 - 30);

		// Below: 40 px under playerY, clamped so all 126 px fit. Above: 126 px over playerY,
		// clamped to the viewport top.
		newLayout.bubbleY = bubbleOnBottom ? Math.min(screenY + screenHeight - getHeight(), playerY + 60 - 20)
				: Math.max(screenY, playerY - getHeight() - 20 + 20);

		// Tail values are relative to bubbleX. The base centre moves a third, and the tip half, of
		// the way from the middle toward the speaker. For example, bubbleX 100, width 142 and
		// playerX 231 give middleX 171, tailLeft 91 and tailX 101.
		int middleX = bubbleWidth / 2 + newLayout.bubbleX;
		int playerOffset = playerX - middleX;
		newLayout.tailLeft = playerOffset / 3 + middleX - newLayout.bubbleX;
		// tailHeight is 0 below the speaker and 40 above; tailOffset is -20 and 60 respectively.
		int tailBottom = bubbleOnBottom ? newLayout.bubbleY : newLayout.bubbleY + 40;
		newLayout.tailHeight = tailBottom - newLayout.bubbleY;
		newLayout.tailX = middleX + playerOffset / 2 - newLayout.bubbleX;
		newLayout.tailOffset = (bubbleOnBottom ? (newLayout.bubbleY - 20) : newLayout.bubbleY + 40 + 20)
				- newLayout.bubbleY;

		// Only tail fields are compared; a bubble that only moves is repositioned by draw without
		// repainting.
		boolean layoutChanged = layout == null || newLayout.tailLeft != layout.tailLeft || newLayout.tailHeight != layout.tailHeight
				|| newLayout.tailX != layout.tailX || newLayout.tailOffset != layout.tailOffset;

		layout = newLayout;
		return layoutChanged;
	}

	/**
	 * Returns true once ready and false while measurement is pending. On the first call it creates
	 * the placeholder and starts measuring.
	 */
	private boolean prepareCanvas() {
		if (ready)
			return true;
		if (canvas != null)
			return false;
		this.canvas = CanvasDrawer.createCanvasWithFlags(8, 8, false, true);
		canvas.setFont(font);
		CanvasDrawer.measureText(text, font, new CallbackParam<Integer>() {

			@Override
			public void perform(Integer param) {
				textWidth = param + (target != null ? 35 : 0);
				// If the placeholder was released, ready stays false and canvas stays non-null, so
				// prepareCanvas keeps returning false.
				if (canvas.isReleased()) {
					return;
				}

				MapScreen.getGameEngine().getImageManager().clearCanvas(canvas);
				canvas = CanvasDrawer.createCanvas(getWidth(), getHeight());
				canvas.setFont(font);
				// Gives a 20 px margin at the top and left. clearRect and the -20 in draw's y
				// offset both rely on it.
				canvas.translate(20, 20);
				updateLayout();
				ready = true;
				startDrawing();
			}
		});
		return false;
	}

	private void startDrawing() {
		if (!prepareCanvas())
			return;
		// The target's south-facing stand sprite is copied once, advanced six frames, and painted
		// only after its image has loaded.
		if (target != null) {
			if (sprite == null) {
				sprite =
						target.getOrLoadResource().getStandSprite().getSprite(Orientation.SOUTH).copy();
				for (int i = 0; i < 6; i++)
					sprite.advance();
			}
			sprite.getSprite().loadWithCallback(drawTask);
		} else {
			drawTask.perform();
		}
	}

	@Override
	public boolean isLoading() {
		return !prepareCanvas();
	}

	@Override
	public int getDepth() {
		return getY();
	}

	@Override
	public void update() {
		if (canvas != null && !canvas.isReleased())
			MapScreen.getGameEngine().getImageManager().clearCanvas(canvas);
	}

	@Override
	public int getHeight() {
		return 126;
	}

	@Override
	public int getWidth() {
		// Bubble body (textWidth + 40), plus 2, plus 40 of margin; updateLayout keeps this whole
		// width inside the viewport.
		return textWidth + 40 + 2 + 40;
	}

	@Override
	public int getX() {
		return layout.bubbleX - 1;
	}

	@Override
	public int getY() {
		// With tailOffset -20 (bubble below the speaker), 24 more px are subtracted; getDepth
		// sorts by this value.
		return layout.bubbleY - 1 - (layout.tailOffset < 20 ? 24 : 0) - 20;
	}

	@Override
	public boolean isRemoved() {
		// Removed once ticks reaches 241.
		return ticks > 40 + 200;
	}

	@Override
	public void tick() {
		ticks++;

		if (isRemoved()) {
			return;
		}
		if (updateLayout())
			startDrawing();
	}

	int getTextWidth() {
		return textWidth;
	}

	public int getId() {
		return id;
	}

	@Override
	public DrawableAnimatedType getType() {
		return DrawableAnimatedType.SPEECHBUBBLE;
	}

	public AbstractPlayer getSpeaker() {
		return speaker;
	}

	public String getText() {
		return text;
	}

	@Override
	public void appendIdentity(StringBuilder sb) {
		sb.append(ready);
	}

	@Override
	public void draw(ICanvas to, int relX, int relY, Rectangle clip, int scaleWidth, int scaleHeight) {
		if (!prepareCanvas())
			return;
		int screenX = PrivabexEngineCoreLoader.getInstance().getViewportX();
		int screenY = PrivabexEngineCoreLoader.getInstance().getViewportY();
		int screenWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		int screenHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();

		// Draws only when the whole bubble rectangle lies inside the viewport; otherwise nothing
		// is drawn this frame.
		if (getX() >= screenX && getDepth() >= screenY && getX() + getWidth() <= screenX + screenWidth
				&& getDepth() + getHeight() <= screenY + screenHeight) {
			if (clip != null) {
				to.save();
				to.beginPath();
				to.rect(clip.getMinX2(), clip.getMinY2(), clip.getWidth(), clip.getHeight());
				to.closePath();
				to.clip();
			}
			// The -20 undoes the canvas translation so the body lands at bubbleY.
			to.drawCanvas(canvas, layout.bubbleX - screenX, layout.bubbleY - screenY - 20);
			if (clip != null)
				to.restore();
		}
	}

	void drawBubble(ICanvas canvas) {
		canvas.beginPath();

		// Left cap: a half circle centred at (20, 40) with radius 20, joining the top edge at y 20
		// to the bottom edge at y 60.
		canvas.arc(20, 40, 20, Math.toRadians(90), Math.toRadians(270));
		// textWidth < 20 means the straight edge is shorter than the 20 px tail base, so a single
		// segment goes to the tip instead of a triangle. A tailHeight of 20 or less puts the tail
		// on the top edge.
		if (layout.tailHeight <= 20 && textWidth + 20 - 20 < 20) {
			canvas.lineTo(layout.tailX, 0);
		} else if (layout.tailHeight <= 20) {
			canvas.lineTo(layout.tailLeft - 10, 20);
			canvas.lineTo(layout.tailX, 0);
			canvas.lineTo(layout.tailLeft + 10, 20);
		}

		canvas.lineTo(textWidth + 20, 20);
		canvas.arc(textWidth + 20, 40, 20, Math.toRadians(270), Math.toRadians(90));
		if (layout.tailHeight > 20 && textWidth + 20 - 20 < 20) {
			// The bottom tail tip is at tailOffset + 20, which is 80 for a bubble above the
			// speaker.
			canvas.lineTo(layout.tailX, layout.tailOffset + 20);
		} else if (layout.tailHeight > 20) {
			canvas.lineTo(layout.tailLeft + 10, 60);
			canvas.lineTo(layout.tailX, layout.tailOffset + 20);
			canvas.lineTo(layout.tailLeft - 10, 60);
		}
		canvas.lineTo(20, 60);
		canvas.closePath();
		canvas.setFillStyle(new String(new char[] { '#', 'f', 'f', 'f', 'f', 'f', 'f' }));
		canvas.fill();
		canvas.setLineWidth(2);
		canvas.setStrokeStyle(new String(new char[] { '#', '0', '0', '0', '0', '0', '0' }));
		canvas.stroke();
	}
}
