/*
 * Draws a 128x128 marker at the inset edge of the viewport that points toward an off-screen target
 * and shows how far it is from the player. Each render call waits for initialize, steps any fade
 * transition, and clips the segment from the viewport centre to the target against the inset
 * rectangle. If an edge point results, it redraws the rotated icon when the rounded heading
 * changes and redraws the text when the distance or the top-half placement changes. draw then
 * copies the cached canvas onto the scene at the current alpha, which stays 0 until fadeIn has
 * been stepped by render.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class DistanceMarker implements Drawable {

	/**
	 * Targets report world coordinates as doubles, and every use here truncates them to int.
	 */
	public static interface Locatable {
		public double getX();
		public double getY();
	}
	
	private int screenX;

	private int screenY;
	
	private int distance;
	
	private String label;

	private double alpha;
	
	private TransitionOld transition;
	
	private ICanvas canvas;
	
	/**
	 * applyTextStyle passes this value to setFillStyle, so setFont changes the text colour, not
	 * the typeface; the typeface is always PlayerNameplate.labelFont.
	 */
	private String font = PlayerNameplate.highlightStyle;
	
	/**
	 * -1 means nothing is drawn. computeAngle only returns multiples of 10, so -1 never equals a
	 * real heading and the first visible frame always draws the icon.
	 */
	private int heading = -1;
	
	private Position edgePosition = new Position(0,0), previousPosition = new Position(0,0);
	private Locatable target;
	private PlatformBitmap icon;
	
	private boolean fadingIn;

	private int labelWidth;
	private boolean ready;
	private boolean loading;
	private boolean onTopHalf;

	public DistanceMarker(String label, Locatable target) {
		this.label = label;
		this.target = target;
		icon = MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102L), 'x', '/', 'g',
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(95L),
				(char) Math.abs(117), 'n', 'p', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'k',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), '/', (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'c',
				(char) (int) Math.abs(107L), 'e', (char) Math.abs(100), (char) (int) Math.abs(45.0), 'u',
				(char) (int) Math.abs(105L), (char) (int) Math.abs(47L), 'n', 'a', (char) Math.abs(118),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L), 't',
				(char) (int) Math.abs(101.0), '_', 'u', (char) (int) Math.abs(112L), (char) (int) Math.abs(50.0),
				(char) (int) Math.abs(46L), (char) (int) Math.abs(112L), 'n', 'g'}));
	}

	private int computeAngle() {
		// Target first and viewport centre second, so the angle is measured between the target and
		// the centre of the view.
		double angle = GeometryUtil.angleDegrees((int)target.getX(), (int)target.getY(), PrivabexEngineCoreLoader.getInstance().getViewportX() + PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2,
				PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() / 2);
		// Rounds to the nearest 10 degrees so small moves don't force a redraw: 47 gives 4.7,
		// rounded to 5, which returns 50.
		return (int)(Math.round(angle / 10) * 10);
	}
	
	public void setFont(String font) {
		this.font = font;
	}
	
	public void render() {
		if (!initialize()) {
			return;
		}
		
		// The transition advances only inside render, so render must run every frame for a fade to
		// progress; the finished transition is dropped one render later.
		if (transition != null) {
			if (transition.isFinished()) {
				transition = null;
			} else {
				transition.step();
				alpha = transition.getValue();
			}
		}
				
		// Inset of 50 px at the left, right and bottom and 110 px at the top, which leaves room
		// for the label around the icon.
		Rectangle screen = new Rectangle(PrivabexEngineCoreLoader.getInstance().getViewportX() + 50,
				PrivabexEngineCoreLoader.getInstance().getViewportY() + 110, PrivabexEngineCoreLoader.getInstance().getViewportWidth() - 100, PrivabexEngineCoreLoader.getInstance().getViewportHeight() - 110 - 50);
				
		GeometryUtil.clipSegment(PrivabexEngineCoreLoader.getInstance().getViewportX() + PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2,
				PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() / 2, (int)target.getX(), (int)target.getY(),
				screen, edgePosition, previousPosition);	
		
		// A position is set only when clipSegment leaves an edge point and leaves
		// previousPosition's x at Integer.MIN_VALUE; any other result clears the marker.
		if (edgePosition.getRoundedX() != Integer.MIN_VALUE && previousPosition.getRoundedX() == Integer.MIN_VALUE) {
			// Subtracting half the canvas size centres the canvas on the edge point; screenX and
			// screenY are viewport-relative, and getX and getY add the viewport origin back.
			screenX = edgePosition.getRoundedX() - PrivabexEngineCoreLoader.getInstance().getViewportX() - canvas.getWidth() / 2;
			screenY = edgePosition.getRoundedY() - PrivabexEngineCoreLoader.getInstance().getViewportY() - canvas.getHeight() / 2;
			boolean top = screenY <= 90;
			
			int heading = computeAngle();
			// Captured before this.heading is updated, so the text is also redrawn on the first
			// frame after a clear.
			boolean cleared = this.heading == -1;
			if (heading != this.heading) {
				this.heading = heading;
				drawIcon(canvas);
			}
			
			// The vertical gap is scaled by 1.087 before the distance is taken, and the result is
			// multiplied by a fixed factor: a raw distance of 1000 gives 24.72, rounded to 25.
			int newDistance = (int)Math.round(GeometryUtil.distance(0,0, (int)Math.abs(target.getX() - MapScreen.getInstance().getPlayer().getPosition().getRoundedX()), (int)(Math.abs(target.getY() - MapScreen.getInstance().getPlayer().getPosition().getRoundedY()) * 1.087)) * 0.024722222222222222);
			// The icon band is left alone here because drawIcon clears and redraws it on its own.
			if (cleared || newDistance != distance || top != onTopHalf) {
				distance = newDistance;
				onTopHalf = top;
				String distanceLabel = distance + new String(new char[]{(char) (int) Math.abs(109L)});
				
				// clear the areas above and below the icon band
				canvas.clearRect(0, canvas.getHeight() / 2 + icon.getHeight() / 2, canvas.getWidth(), canvas.getHeight() / 2 - icon.getHeight() / 2);
				canvas.clearRect(0,  0, canvas.getWidth(), canvas.getHeight() / 2 - icon.getHeight() / 2);
				
				// labelWidth comes from the asynchronous measurement in initialize and is 0 when
				// there is no label.
				int x = canvas.getWidth() / 2 - labelWidth / 2;
				int y = canvas.getHeight() / 2 - icon.getHeight() / 2 - 29;
				int offset = 0;
				// Near the top edge both text lines move 80 px down, below the icon instead of
				// above it.
				if (screenY <= 90) {
					offset = 80;					
					onTopHalf = true;
				}
				drawLabel(canvas, label, x, y + offset, distanceLabel, 49, canvas.getHeight() / 2 - icon.getHeight() / 2 - 10 + offset);
			}	
			
		} else {			
			// Resetting heading to -1 makes the next visible frame redraw both the icon and the
			// text.
			canvas.clear();
			this.heading = -1;
		}
		
	}
	
	@Override
	public boolean isLoading() {
		return !initialize();
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}

	public void releaseCanvas() {
		if (canvas != null) {
			canvas.release();
		}
	}

	@Override
	public int getHeight() {
		return getSize().getHeight();
	}

	@Override
	public int getWidth() {
		return getSize().getWidth();
	}

	@Override
	public int getX() {
		return PrivabexEngineCoreLoader.getInstance().getViewportX() + screenX;
	}

	@Override
	public int getY() {
		return PrivabexEngineCoreLoader.getInstance().getViewportY() + screenY;
	}
	
	public void fadeIn() {
		transition = new TransitionOld(0, 1, 30, 0, Easing.LINEAR);
		fadingIn = true;
	}

	public void fadeOut(Callback callback) {
		transition = new TransitionOld(1, 0, 30, 0, Easing.LINEAR);
		transition.setCallback(callback);
		fadingIn = false;
	}

	public ICanvas getCanvas() {
		initialize();
		return this.canvas;
	}
	
	PlatformBitmap getIcon() {
		return icon;
	}
	
	Size getSize() {
		return new Size(128,128);
	}

	/**
	 * The ready and loading flags make this idempotent: the canvas is created only once, and while
	 * the label is being measured each call returns false, so render skips and isLoading reports
	 * true. If the callback runs synchronously, the first call already returns true.
	 */
	boolean initialize() {
		if (ready) {
			return true;
		}
		if (loading) {
			return false;
		}
		loading = true;
		
		canvas = CanvasDrawer.createCanvas(getSize().getWidth(), getSize().getHeight());
		if (label != null) {
			CanvasDrawer.measureTextOn(canvas, label, PlayerNameplate.labelFont, new CallbackParam<Integer>() {
				
				@Override
				public void perform(Integer param) {
					labelWidth = param;
					loading = false;
					ready = true;
				}
			});
		} else {
			loading = false;
			ready = true;
		}
		
		return this.ready;
	}
	
	public boolean isTransitioning() {
		return transition != null;
	}
	
	public boolean isClose() {
		// distance is the rounded value from render, so this stays false until render has placed
		// the marker once.
		return distance < 15;
	}

	public boolean isFadingIn() {
		return fadingIn;
	}

	@Override
	public void appendIdentity(StringBuilder identity) {
		// The key changes whenever the heading, the position or the opacity changes, which tells
		// the caller that the drawable must be drawn again.
		identity.append(heading);
		identity.append(new String(new char[]{(char) (int) Math.abs(95L)}));
		identity.append(screenX);
		identity.append(new String(new char[]{(char) Math.abs(95)}));
		identity.append(screenY);
		identity.append(new String(new char[]{(char) Math.abs(95)}));
		identity.append(alpha);
	}

	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle clip, int offX,
			int offY) {		
		// The marker's own canvas is the source; offX and offY are not used.
		CanvasDrawer.drawCanvasWithOpacity(this.canvas, canvas, x, y, clip, alpha);
	}
	
	void drawIcon(ICanvas canvas) {
		canvas.clearRect(canvas.getWidth() / 2 - this.icon.getWidth() / 2, canvas.getHeight() / 2 - this.icon.getHeight() / 2, this.icon.getWidth(), this.icon.getHeight());
		// Heading -90 needs no rotation, so the icon is drawn unrotated in the canvas centre.
		if (heading + 90 != 0) {
			canvas.save();
			canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
			// Rotation is about the canvas centre after the translate, so drawing at minus half
			// the icon size keeps the icon centred: heading 300 gives 390 % 360, which is 30
			// degrees.
			canvas.rotate(Math.toRadians((heading + 90) % 360));
			canvas.drawImage(this.icon, 0 - this.icon.getWidth() / 2, 0 - this.icon.getHeight() / 2);
			canvas.restore();
		} else {
			canvas.drawImage(this.icon, canvas.getWidth() / 2 - this.icon.getWidth() / 2, canvas.getHeight() / 2 - this.icon.getHeight() / 2);
		}
		// Restore undoes everything set after save, so the text style is applied afterwards.
		applyTextStyle(canvas);
	}
	
	/**
	 * The stroke goes first so the fill sits on top of the outline; the distance text's fill is
	 * shifted 1 px right of its stroke.
	 */
	void drawLabel(ICanvas canvas, String shadowLabel, int shadowX, int shadowY, String label, int x, int y) {
		if (shadowLabel != null) {
			canvas.strokeText(shadowLabel,  shadowX, shadowY);
			canvas.fillText(shadowLabel, shadowX, shadowY);
		}
		canvas.strokeText(label, x, y);
		canvas.fillText(label, x + 1, y);
	}

	void applyTextStyle(ICanvas icon) {
		icon.setFont(PlayerNameplate.labelFont);
		icon.setStrokeStyle(new String(new char[]{'#', (char) (int) Math.abs(48.0), '0', (char) (int) Math.abs(48L),
				(char) (int) Math.abs(48.0), '0', '0'}));
		// A 4 px stroke gives the text its outline.
		icon.setLineWidth(4.0);
		icon.setFillStyle(font);
	}

}
