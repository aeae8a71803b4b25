/*
 * Base for a screen panel that paints its content into its own off-screen canvas and copies that
 * canvas into a target canvas on each draw. setSize places the panel in the viewport, from
 * percentages or default offsets, and creates or clears the canvas. draw builds an identity text
 * through appendIdentity and calls the subclass's renderContent only when that text differs from
 * the last rendered one. A running transition scales the reported width and height and shifts x
 * and y so the shrunken box stays centred. onShow and onHide pause and resume the map when
 * pausesGame is set, and text inputs attached through attachDialogFull are re-placed on resize and
 * rendered after each draw.
 */
package privabex.engine.client.tasks;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CharBuilderUtils;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * Subclasses implement renderContent and must give a size before drawing: getWidth throws while
 * size is null, and getHeight dereferences it directly.
 */
public abstract class Widget implements Drawable.Pressable, LayoutHost {

	public interface ActionCallback {
		void execute();
	}

	public interface StateCallback {
		void apply();
	}

	/**
	 * Shorthand for attachDialogFull with both capturesInput and fullscreenMode false.
	 */
	public static TextInputBase attachDialog(Widget dialog,
			LayoutElement.LayoutContainer host, int depth) {
		return attachDialogFull(dialog, host, depth, false, false);
	}

	public static TextInputBase attachDialogFull(Widget dialog,
			LayoutElement.LayoutContainer host, int depth, boolean capturesInput,
			boolean fullscreenMode) {
		// Widget itself implements LayoutHost, so for a Widget argument this check fails only when
		// dialog is null.
		if (!(dialog instanceof LayoutHost)) {
			throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(84), (char) Math.abs(111),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), (char) Math.abs(100),
					(char) Math.abs(100), (char) (int) Math.abs(32.0), 'n', (char) Math.abs(97),
					(char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(118L), (char) (int) Math.abs(101L), ' ',
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(120L),
					(char) Math.abs(116), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(112L), (char) (int) Math.abs(117.0F), (char) Math.abs(116),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), (char) Math.abs(104),
					(char) (int) Math.abs(101L), (char) Math.abs(32), (char) Math.abs(100), 'i',
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F), 'g',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(117L), 's',
					(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(109L), 'p', (char) (int) Math.abs(108.0F), 'e', 'm',
					(char) (int) Math.abs(101.0), (char) Math.abs(110), (char) Math.abs(116),
					(char) (int) Math.abs(32.0)}) + LayoutHost.class.getName());
		}
		// The engine builds the text input for this dialog and host, passing the depth and both
		// flags through unchanged.
		TextInputBase tid = MapScreen.getGameEngine().createTextInput(dialog, host,
				depth, capturesInput, fullscreenMode);
		// The text input is attached first. The dialog is then marked not animated on open and not
		// updatable, and stays so until something sets these flags back.
		dialog.getAttachments().add(tid);
		dialog.setAnimatedOpen(false);
		dialog.setUpdatable(false);
		return tid;
	}

	/**
	 * Null means no animation. While it is set and not finished, its value, read as a percentage,
	 * scales size, alpha and position.
	 */
	private TransitionOld transition;
	private int layer;
	/**
	 * startTime and timestamp are both written into the identity text, so changing either one
	 * makes the next draw re-render.
	 */
	private long startTime;
	private long timestamp;
	private boolean hidden;
	private boolean modal;
	private transient Callback showCallback;
	private transient Callback hideCallback;
	private boolean transparent;
	private boolean disposed;
	private boolean interactive;
	private boolean pausesGame;
	/**
	 * Records whether the game was already suspended when onShow ran, so onHide does not unpause a
	 * game this widget did not pause.
	 */
	private boolean mapWasIdle;
	private boolean suspendable;
	private Size size;
	private ICanvas canvas;
	private int offsetX;
	private int offsetY;
	/**
	 * Once an offset is set explicitly, setSize stops recomputing that axis from the percentage or
	 * default.
	 */
	private boolean offsetYSet;
	private boolean offsetXSet;
	private boolean fullScreen;
	private boolean blocking;
	private boolean dismissOnTouch;
	private boolean dimmed;
	private transient List<Widget> children;
	/**
	 * currentState holds the identity built during this draw, and renderedState holds the identity
	 * of the last rendered content. Both are reused buffers, cleared in place rather than
	 * reallocated.
	 */
	private StringBuilder renderedState = new StringBuilder(128),
			currentState = new StringBuilder(128);
	/**
	 * Percent of viewport width or height at which the widget's centre is placed. Zero or less
	 * means the matching default offset is used instead.
	 */
	private short xPercent;
	private short yPercent;
	private int defaultX;
	private int defaultY;
	private boolean translucent;
	private boolean animatedOpen;
	private boolean updatable;
	private List<TextInputBase> attachments;
	/**
	 * Basis of equals. The constructors fill it from Math.random text.
	 */
	protected String id;

	/**
	 * Leaves every field at its Java default, so attachments and id stay null and no canvas
	 * exists.
	 */
	@Deprecated
	public Widget() {
	}

	/**
	 * Same as the full constructor with translucent set to false.
	 */
	protected Widget(Size size, short xPercent, short yPercent, int offX,
			int offY) {
		this(size, xPercent, yPercent, offX, offY, false);
	}

	protected Widget(Size size, short xPercent, short yPercent, int x1, int y1,
			boolean translucent) {
		this.xPercent = xPercent;
		this.yPercent = yPercent;
		defaultX = x1;
		defaultY = y1;
		this.translucent = translucent;
		animatedOpen = true;
		updatable = true;
		attachments = new ArrayList<TextInputBase>();
		id = (Math.random() + new String(new char[] {}) + 
				new String(new char[]{}));
		// With a null size, positioning and canvas creation wait until a subclass calls setSize.
		if (size != null) {
			setSize(size);
		}
	}

	TransitionOld getTransition() {
		return transition;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		offsetYSet = true;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	/**
	 * Opening and closing go through the WindowManager singleton, which isActive also asks.
	 */
	public void addToScreen() {
		WindowManager.getInstance().open(this);
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	@Override
	public void onRelease(int x, int y) {
	}

	public int getLayer() {
		return layer;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	public void removeFromScreen() {
		WindowManager.getInstance().close(this);
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public boolean isDimmed() {
		return dimmed;
	}

	public boolean isAnimatedOpen() {
		return animatedOpen;
	}

	/**
	 * True only while a transition exists and reports that it is not finished.
	 */
	public boolean isTransitioning() {
		return transition != null && !transition.isFinished();
	}

	public boolean isDismissOnTouch() {
		return dismissOnTouch;
	}

	public boolean isTransparent() {
		return transparent;
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}

	public boolean isBlocking() {
		return blocking;
	}

	public boolean isModal() {
		return modal;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Repeated calls do nothing. The canvas is released through the image manager only on the
	 * first call, but the reference itself is kept.
	 */
	public void dispose() {
		if (disposed) {
			return;
		}
		if (canvas != null) {
			MapScreen.getGameEngine().getImageManager().clearCanvas(canvas);
		}
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * True when the widget has no layout or its layout holds no elements.
	 */
	public boolean isEmpty() {
		return getLayout() == null || getLayout().getChildCount() == 0;
	}

	boolean isSuspendable() {
		return suspendable;
	}

	/**
	 * Local coordinates: the origin is always 0,0, and the size is already scaled by any running
	 * transition.
	 */
	@Override
	public Rectangle getBounds() {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	public boolean isActive() {
		return WindowManager.getInstance().isOpen(this);
	}

	/**
	 * Example: if the game was already suspended at onShow, mapWasIdle is true and the map stays
	 * paused here. The hide callback runs in either case.
	 */
	public void onHide() {
		if (pausesGame && !mapWasIdle) {
			MapScreen.getInstance().setPaused(false);
		}
		if (hideCallback != null) {
			hideCallback.perform();
		}
	}

	/**
	 * Two widgets are equal when their id texts match, whatever their other state.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Widget)
				&& ((Widget) obj).id.equals(id);
	}

	@Override
	public void onPress(int x, int y) {
	}

	public void onShow() {
		if (pausesGame) {
			// The assignment stores the suspension state before it is tested, so the pause is
			// applied only when the game was running.
			if (!(mapWasIdle = PrivabexEngineCoreLoader.getInstance().isGameSuspended())) {
				MapScreen.getInstance().applyPause(true, true);
			}
		}
		if (showCallback != null) {
			showCallback.perform();
		}
	}

	protected abstract void renderContent();

	@Override
	public int getHeight() {
		// Example: a size height of 200 with a transition value of 50 gives 100. With no
		// transition, or a finished one, the factor is 1.
		return (int) (size.getHeight() * ((transition == null || transition.isFinished()) ? 1 : (transition
				.getValue() / 100.0)));
	}

	@Override
	public int getWidth() {
		if (size == null) {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(83L),
					(char) (int) Math.abs(105L), (char) Math.abs(122), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F),
					(char) Math.abs(32), (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F),
					(char) Math.abs(116), (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(101L), 't',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(114.0F), ' ', (char) Math.abs(100), 'i', 'a', (char) Math.abs(108),
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(103.0F), (char) Math.abs(32), '['})
					+ this + new String(new char[]{(char) Math.abs(93)}));
		}
		// Uses the same scale factor as getHeight, applied to the size width.
		return (int) (size.getWidth() * ((transition == null || transition.isFinished()) ? 1 : (transition
				.getValue() / 100.0)));
	}

	@Override
	public int getX() {
		int centeringOffset = 0;
		if (transition != null && !transition.isFinished()) {
			// Half of the shrunk amount moves the box so it stays centred. Example: width 300 at
			// value 50 gives pshrink 0.25 and a 75 pixel shift, and at value 100 the shift is 0.
			double pshrink = (1 - transition.getValue() / 100.0) / 2.0;
			centeringOffset = (int) (size.getWidth() * pshrink);
		}
		return PrivabexEngineCoreLoader.getInstance().getViewportX() + offsetX
				+ centeringOffset;
	}

	@Override
	public int getY() {
		int centeringOffset = 0;
		if (transition != null && !transition.isFinished()) {
			double pshrink = (1 - transition.getValue() / 100.0) / 2.0;
			centeringOffset = (int) (size.getHeight() * pshrink);
		}
		// The position is relative to the viewport origin, so the widget follows viewport
		// scrolling.
		return PrivabexEngineCoreLoader.getInstance().getViewportY() + offsetY
				+ centeringOffset;
	}

	protected void setSize(Size size) {
		this.size = size;
		// Offsets are computed only once viewport bounds exist. Otherwise they keep their earlier
		// values.
		if (PrivabexEngineCoreLoader.getInstance()
				.getViewportBounds() != null) {
			if (!offsetYSet) {
				// Centres the widget on the percentage line. Example: viewport height 800,
				// yPercent 25 and height 100 give 200 - 50 = 150.
				offsetY = yPercent > 0 ? ((int) (PrivabexEngineCoreLoader.getInstance()
						.getViewportHeight() * (yPercent / 100.0f)) - size.getHeight() / 2)
						: defaultY;
			}
			if (!offsetXSet) {
				offsetX = xPercent > 0 ? ((int) (PrivabexEngineCoreLoader.getInstance()
						.getViewportWidth() * (xPercent / 100.0f)) - size
						.getWidth() / 2) : defaultX;
			}
		}
		// The canvas is created lazily on the first size and reused after that, cleared and
		// resized only when its dimensions differ.
		if (canvas == null) {
			canvas = CanvasDrawer.createCanvasWithFlags(size.getWidth(),
					size.getHeight(), false, translucent);
		} else {
			canvas.clear();
		}
		if (canvas.getWidth() != size.getWidth()
				|| canvas.getHeight() != size.getHeight()) {
			canvas.setSize(size.getWidth(), size.getHeight());
		}
		// Ensures that we re-render
		renderedState.delete(0, renderedState.length());
		// Attached text inputs are re-placed only while the widget is open, since a closed one has
		// no screen position to follow.
		if (isActive()) {
			for (TextInputBase tid: attachments) {
				tid.onPlaced();
			}
		}
	}

	/**
	 * Setters that return this can be chained, as attachDialogFull does with setAnimatedOpen and
	 * setUpdatable.
	 */
	public Widget setUpdatable(boolean updatable) {
		this.updatable = updatable;
		return this;
	}

	public void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
	}

	public Widget setAnimatedOpen(boolean animatedOpen) {
		this.animatedOpen = animatedOpen;
		return this;
	}

	/**
	 * The list is created on the first add, so getChildren returns null until then.
	 */
	public void addChild(Widget widget) {
		if (children == null) {
			children = new ArrayList<Widget>();
		}
		children.add(widget);
	}

	public Widget setDismissOnTouch(boolean dismissOnTouch) {
		this.dismissOnTouch = dismissOnTouch;
		return this;
	}

	protected void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public Widget setBlocking(boolean capturesInput) {
		this.blocking = capturesInput;
		return this;
	}

	public Widget setModal(boolean isModal) {
		this.modal = isModal;
		return this;
	}

	public void cancelTransition() {
		if (transition != null) {
			transition.cancel();
		}
	}

	public Widget setInteractive(boolean isInteractive) {
		this.interactive = isInteractive;
		return this;
	}

	public TextInputBase showDialog(LayoutElement.LayoutContainer host, int depth) {
		return attachDialog(this, host, depth);
	}

	/**
	 * Full screen also turns on blocking. Neither flag is turned off again here.
	 */
	public Widget enableFullScreen() {
		fullScreen = true;
		blocking = true;
		return this;
	}

	/**
	 * Like showDialog but lets the caller set capturesInput. fullscreenMode always stays false.
	 */
	public TextInputBase showDialogFull(LayoutElement.LayoutContainer host, int depth,
			boolean capturesInput) {
		return attachDialogFull(this, host, depth, capturesInput, false);
	}

	/**
	 * Changing startTime changes the identity text, so the next draw calls renderContent.
	 */
	public void resetStartTime() {
		startTime = System.currentTimeMillis();
	}

	public List<Widget> getChildren() {
		return children;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public ICanvas getCanvas() {
		return canvas;
	}

	public Widget setHideCallback(Callback hideCallback) {
		this.hideCallback = hideCallback;
		return this;
	}

	/**
	 * Appends a label followed by timestamp, then another label followed by startTime. Subclasses
	 * can override it to add their own state, and any appended value that changes triggers a
	 * re-render in draw.
	 */
	@Override
	public void appendIdentity(StringBuilder target) {
		target.append(new String(new char[]{(char) Math.abs(115), (char) Math.abs(104), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(119.0), (char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), 't', (char) Math.abs(97), 'm', 'p', '='}));
		target.append(timestamp);
		target.append(new String(new char[]{'_', (char) (int) Math.abs(102.0), 'o', (char) (int) Math.abs(114.0F), 'c',
				(char) Math.abs(101), 'd', 'r', (char) Math.abs(97), (char) (int) Math.abs(119L),
				(char) (int) Math.abs(61.0)}));
		target.append(startTime);
	}

	public Widget setShowCallback(Callback showCallback) {
		this.showCallback = showCallback;
		return this;
	}

	@Override
	public void draw(ICanvas target, int offX, int offY, Rectangle bounds,
			int rotateX, int rotateY) {
		boolean invalidState = false;
		// A disposed widget only logs a warning with its own text and draws nothing.
		if (disposed) {
			Log.warn(new String(new char[]{(char) (int) Math.abs(84.0), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(121.0), (char) Math.abs(105), (char) Math.abs(110), 'g', ' ',
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0), 'd', 'r',
					(char) (int) Math.abs(97.0), 'w', ' ', (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), (char) Math.abs(111),
					(char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 't', 'h', (char) (int) Math.abs(97L),
					(char) (int) Math.abs(116.0), ' ', 'h', (char) Math.abs(97), (char) Math.abs(115),
					(char) Math.abs(32), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(114.0F), 'e', 'a', (char) (int) Math.abs(100L), (char) (int) Math.abs(121L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(101.0F), 'n', (char) Math.abs(32), (char) (int) Math.abs(114L),
					(char) (int) Math.abs(101L), 'l', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F), 's',
					'e', 'd', (char) (int) Math.abs(32.0F), '['}) + this + new String(new char[]{(char) Math.abs(93)}));
			return;
		}
		try {
			// The buffer is cleared before appendIdentity appends to it, so the comparison sees
			// only this frame's identity.
			currentState.delete(0, currentState.length());
			appendIdentity(currentState);
			// Re-render the content only when its identity has changed
			Boolean foo = CharBuilderUtils.equalsChars(currentState, renderedState);
			if (!foo) {
				invalidState = true;
			}
			if (invalidState) {
				// A render that resizes the widget also moves it (its offsets follow its size), so
				// it is drawn at its new place: the renderer repaints the old and new bounds on the
				// next frame, not pixels drawn at the old place with the new size.
				int xBefore = getX();
				int yBefore = getY();
				renderContent();
				offX += getX() - xBefore;
				offY += getY() - yBefore;
				// renderedState is updated only after renderContent returns, so a render that
				// throws is retried on the next draw.
				renderedState.delete(0, renderedState.length());
				renderedState.append(currentState);
			}
			int valueAlpha;
			// Without a transition the canvas is drawn at the full 100 percent.
			valueAlpha = (int) (transition == null ? 100 : transition.getValue());
			CanvasDrawer.drawCanvasPercentAt(canvas, target, offX, offY,
					bounds, valueAlpha);
			// Each draw moves an opening or closing transition on by one frame, and asks for the
			// next frame's draw: the renderer redraws an unchanged widget only on request, and the
			// last steps may not change its size.
			if (transition != null) {
				transition.step();
				PrivabexEngineCoreLoader.getInstance().redraw(this);
			}
			// Text inputs are rendered after the canvas copy, so they appear above the widget's
			// content.
			if (!attachments.isEmpty()) {
				MapScreen.getGameEngine().renderTextInputs(attachments);
			}
		} catch (RuntimeException re) {
			// Wraps any runtime failure with this widget, its layout description, the target size
			// (or null) and the transition value, and keeps the original exception as the cause.
			throw new RuntimeException(new String(new char[]{(char) Math.abs(69), 'r', (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
					(char) Math.abs(114), 'a', (char) (int) Math.abs(119.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), ' ', 'd', 'i',
					(char) (int) Math.abs(97L), 'l', (char) Math.abs(111), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(32L), '['}) + this
					+ new String(new char[]{(char) (int) Math.abs(93L), ',', (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(99L), (char) Math.abs(111), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(116L), (char) Math.abs(32), 'd', (char) (int) Math.abs(117.0F), 'm', 'p',
					(char) Math.abs(32), '=', (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + describeParent()
					+ new String(new char[]{']', ',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(118.0),
					(char) (int) Math.abs(97L), (char) Math.abs(115), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(61.0F), ' '})
					+ (target == null ? new String(new char[]{(char) Math.abs(110), (char) (int) Math.abs(117L),
							(char) (int) Math.abs(108.0F), 'l'})
							: target.getWidth() + new String(new char[]{(char) (int) Math.abs(47.0F)})
							+ target.getHeight())
					+ new String(new char[]{',', ' ', (char) Math.abs(115), 'c', (char) Math.abs(97),
					(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
					(char) (int) Math.abs(116.0F), (char) Math.abs(114), (char) (int) Math.abs(97L),
					(char) Math.abs(110), (char) (int) Math.abs(115.0), 'i', 't', 'i', (char) (int) Math.abs(111L), 'n',
					' ', (char) (int) Math.abs(118L), (char) Math.abs(97), 'l', 'u', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0)})
					+ (transition == null ? (Object) new String(new char[]{'(', 'n', 'u', (char) Math.abs(108),
							(char) (int) Math.abs(108.0F), ')'})
							: (Object) Double.valueOf(transition.getValue())), re);
		}
	}

	/**
	 * Package-private: only code in this package starts or replaces a transition.
	 */
	void setTransition(TransitionOld transition) {
		this.transition = transition;
	}

	/**
	 * Falls back to a fixed placeholder text when there is no layout.
	 */
	String describeParent() {
		return getLayout() == null ? new String(new char[]{'(', (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(111L), ' ', 'c', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
				't', 'a', 'i', (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(41.0F)})
				: getLayout().describe();
	}

	public Widget setSuspendable(boolean suspendable) {
		this.suspendable = suspendable;
		return this;
	}

	public List<TextInputBase> getAttachments() {
		return attachments;
	}

	/**
	 * Like resetStartTime, a new timestamp changes the identity and forces a re-render.
	 */
	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	Callback getHideCallback() {
		return hideCallback;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
		offsetXSet = true;
	}

	@Override
	public boolean onClick(int x, int y) {
		// A dismissable widget closes itself and always consumes the click. Otherwise the click is
		// consumed when the widget is full screen or not hidden, so only a hidden, non-full-screen
		// widget lets it pass through.
		if (dismissOnTouch) {
			WindowManager.getInstance().close(this);
			return true;
		} else {
			return isFullScreen() || !hidden;
		}
	}

	/**
	 * Read only in onShow and onHide, so a change takes effect at the next show.
	 */
	public Widget setPausesGame(boolean pausesGame) {
		this.pausesGame = pausesGame;
		return this;
	}
}
