/*
 * Shows a menu of options beside an on-map anchor, links the two with a translucent triangular
 * pointer, and opens nested submenus as further popups. The constructor measures every label
 * asynchronously. When the last measurement arrives, layoutOptions sizes the window and
 * computePosition places it in viewport coordinates, beside either the anchor or the parent popup.
 * renderContent draws one fixed-height row per option and records hit areas; onClick tests those
 * areas to open a submenu through WindowManager, or to close the popup and run the option's
 * callback. Hiding a submenu also asks WindowManager to close its parent, and hiding a popup that
 * has a pointer removes that pointer from the engine's drawables.
 */
package privabex.engine.client.ui.dialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.ValueHolder;

public class CharacterPopup extends FramedWindow implements Drawable.Hittable, Widget.ActionCallback {
	/**
	 * Anything a popup can attach to; Pointer translates its shape by the anchor's position and
	 * tests it against the viewport before showing the pointer.
	 */
	public static interface Anchor extends Drawable {
		public Shape getShape();
	}
	
	/**
	 * An option is either a leaf with a callback or a branch with suboptions; clickHandler is
	 * transient, so a deserialized option has no handler.
	 */
	public static class Option implements Serializable {
		private static final long serialVersionUID = 1L;

		private String text;
		
		private transient Callback clickHandler;

		@Deprecated
		public Option(){}

		public Option(String text, Callback clickHandler){
			this.text = text;
			this.clickHandler = clickHandler;
			
			// A leaf built with a null handler is drawn at 0.4 alpha and gets no hit area.
			enabled = clickHandler != null;
		}

		/**
		 * Branch options leave enabled false and clickHandler null, so rendering and clicking
		 * check suboptions instead.
		 */
		public Option(String text, Option[] suboptions){
			this.text = text;
			this.suboptions = suboptions;
		}

		public Callback getClickHandler(){
			return clickHandler;
		}
		
		public String getText(){
			return text;
		}
		
		public boolean isEnabled(){
			return enabled;
		}
		
		private boolean enabled;
		
		private Option[] suboptions;
	}
	
	public static class Pointer implements Drawable {
		@Override
		public boolean isLoading(){
			return false;
		}

		@Override
		public int getDepth(){
			// Measured from the anchor's base line (its y minus its depth), the same amount that
			// draw subtracts from every y.
			return getY() - (popup.anchor.getY() - popup.anchor.getDepth());
		}

		public void refresh(){
			computeGeometry();
		}

		/**
		 * The pointer is hidden when the popup and anchor centres are closer than half the popup
		 * size plus 15 on both axes, when the anchor shape is off the viewport, when the popup is
		 * hidden, or when no side can be chosen.
		 */
		private void computeGeometry(){
			CharacterPopup.Anchor anchor = popup.anchor;

			Shape scratch = anchor.getShape();
			scratch = scratch.translated(anchor.getX(), anchor.getY());

			// Example: a popup at x 100 and 185 wide has its centre at 192, and an anchor at x 300
			// and 40 wide has its centre at 320, so diffX is 128, which is not below 92 + 15 =
			// 107, so the popup is not pinpointed.
			int diffX = Math.abs((popup.getX() + popup.getWidth() / 2) - (anchor.getX() + anchor.getWidth() / 2));
			int diffYSafety = 15;
			boolean pinpointed = diffX < ((popup.getWidth() / 2) + diffYSafety)
					&& Math.abs((popup.getY() + popup.getHeight() / 2) - (anchor.getY() + anchor.getHeight() / 2)) < ((popup.getHeight() / 2) + diffYSafety);

			// Reset on every call so that a stale true cannot survive when one of the conditions
			// below fails.
			this.visible = false;
			if(!pinpointed){
				if(PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(scratch) && !popup.isHidden())
				{
					visible = true;

					Boolean top;
					// top is true when the anchor shape ends above the popup's top edge, false
					// when it ends below the bottom edge, and null when it overlaps vertically.
					if(scratch.getMaxY() < popup.getY()){
						top = true;
					}
					else if(scratch.getMaxY() > popup.getY() + popup.getHeight()){
						top = false;
					}
					else{
						top = null;
					}

					Boolean left;
					int anchorSafetyZone = 20;
					int anchorCenterX = anchor.getX() + (anchor.getWidth() / 2);
					int anchorCenterY = anchor.getY() + (anchor.getHeight() / 2);
					// The 20-pixel zone keeps an anchor whose centre lies near a vertical edge
					// from being treated as beside the popup.
					if(anchorCenterX + anchorSafetyZone < popup.getX()){
						left = true;
					}
					else if(anchorCenterX - anchorSafetyZone > popup.getX() + popup.getWidth()){
						left = false;
					}
					else{
						left = null;
					}

					int startX = 0;
					int startY = 0;

					// A side placement wins over a top or bottom placement when both apply.
					if(left != null){
						int px = left ? popup.getX() : popup.getX() + popup.getWidth();
						// Keeps the pointer away from the popup's top and bottom 15 pixels.
						int hackPopupHeight = popup.getHeight() - 30;
						// Example: with popup y 100 and height 100 the centre is 150, and an
						// anchor centre at 50 gives a ratio of 1.0 capped at 1, so py = 150 - 35 =
						// 115; an anchor centre at 250 gives -1, so py = 185.
						int py = (popup.getY() + popup.getHeight() / 2) - (int)(Math.min(1.0f, ((float)((popup.getY() + popup.getHeight() / 2) - anchorCenterY)) / popup.getHeight()) * (hackPopupHeight / 2));
						
						startX = px;
						startY = py;

						edgeX1 = px;
						edgeX2 = px;
						// The base of the triangle is 24 pixels long, centred on the start point
						// along the popup edge.
						edgeY1 = py - 12;
						edgeY2 = py + 12;
					}
					else if(top != null){
						// This mirrors the side case along x, with no margin: an anchor centre a
						// full popup width left of centre moves px to the popup's left edge.
						int px = (popup.getX() + popup.getWidth() / 2) - (int)(Math.min(1.0f, ((float)((popup.getX() + popup.getWidth() / 2) - anchorCenterX)) / popup.getWidth()) * (popup.getWidth() / 2));
						int py = top ? popup.getY() : popup.getY() + popup.getHeight();
						
						startX = px;
						startY = py;

						edgeX1 = px - 12;
						edgeX2 = px + 12;
						
						edgeY1 = py;
						edgeY2 = py;
					}
					else{
						// The anchor overlaps the popup, so no pointer is drawn.
						visible = false;
					}

					if(left != null || top != null){
						// The tip sits at 80% of the start-to-anchor distance (a distance of 100
						// gives 80) from the start, along the angle GeometryUtil gives for the
						// anchor centre and the start.
						double angle = GeometryUtil.angleBetween(new Position(anchorCenterX, anchorCenterY), new Position(startX, startY));
						double totalLength = GeometryUtil.distance(startX, startY, anchorCenterX, anchorCenterY);
						int legLength = (int)(totalLength * .8);
						Position pinnacle = GeometryUtil.offsetPosition(new Position(startX, startY), (int)angle, legLength);
						this.tipX = pinnacle.getRoundedX();
						this.tipY = pinnacle.getRoundedY();
					}
				}
			}
		}

		@Override
		public int getHeight(){
			// getX, getY, getWidth and getHeight together form the bounding box of the triangle's
			// three corners.
			return Math.max(Math.max(edgeY1, edgeY2), tipY) - Math.min(Math.min(edgeY1, edgeY2), tipY);
		}

		@Override
		public int getWidth(){
			return Math.max(Math.max(edgeX1, edgeX2), tipX) - Math.min(Math.min(edgeX1, edgeX2), tipX);
		}

		@Override
		public int getX(){
			return Math.min(Math.min(edgeX1, edgeX2), tipX);
		}

		@Override
		public int getY(){
			return Math.min(Math.min(edgeY1, edgeY2), tipY);
		}

		private CharacterPopup popup;

		// Coordinate details for drawing the pointer.  In the notation "edgeXN" and "edgeYN", X and Y refer to 
		// the X and Y coordinates resectively and N refers to number 1 or 2 (where values of 1 and 2 can be 
		// treated interchangeably).
		private int edgeX1, edgeY1, edgeX2, edgeY2;
		
		private int tipX, tipY;

		private boolean visible;

		/**
		 * Geometry is computed once here; after the popup or anchor moves, refresh() must be
		 * called to update it.
		 */
		Pointer(CharacterPopup popup){
			this.popup = popup;

			computeGeometry();
		}

		@Override
		public void appendIdentity(StringBuilder builder) {
			popup.appendIdentity(builder);
			builder.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
			builder.append(popup.anchor.getX());
			builder.append(new String(new char[]{(char) Math.abs(95)}));
			builder.append(popup.anchor.getY());
			builder.append(Math.random());
		}

		@Override
		public void draw(ICanvas canvas, int offsetX, int offsetY, Rectangle clipRect, int drawOffsetX, int drawOffsetY) {
			// Corners are in world coordinates, so each is shifted by the viewport's minimum
			// corner and raised by the anchor's base-line offset.
			if(visible){
				Rectangle viewportRect = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
				final int player = popup.anchor.getY() - popup.anchor.getDepth();

				canvas.setLineWidth(2);

				canvas.setFillStyle(new String(new char[]{'#', 'a', '9', (char) (int) Math.abs(97.0F),
						(char) (int) Math.abs(49.0F), (char) (int) Math.abs(56L), (char) (int) Math.abs(99.0F)}));
				canvas.setGlobalAlpha(.6);

				canvas.beginPath();
				canvas.moveTo(this.edgeX1 - viewportRect.getMinX2(), this.edgeY1 - viewportRect.getMinY2() - player);
				canvas.lineTo(this.tipX - viewportRect.getMinX2(), this.tipY - viewportRect.getMinY2() - player);
				canvas.lineTo(this.edgeX2 - viewportRect.getMinX2(), this.edgeY2 - viewportRect.getMinY2() - player);
				// Returning to the first edge point closes the triangle before it is filled at 0.6
				// alpha, and alpha is reset to 1 afterwards.
				canvas.lineTo(this.edgeX1 - viewportRect.getMinX2(), this.edgeY1 - viewportRect.getMinY2() - player);
				canvas.closePath();
				canvas.fill();

				canvas.setGlobalAlpha(1);
			}
		}
	};

	public CharacterPopup(CharacterPopup.Anchor anchor, Option[] options){
		// Parent is null on this path, so only popups built with this constructor get a pointer;
		// submenus never have one.
		this(anchor, options, null, 0);

		if(this.parent == null){
			this.pointer = new Pointer(this);
		}
	}

	/**
	 * A non-null parent makes this popup a submenu of it, placed parentOffsetY below the parent's top.
	 */
	public CharacterPopup(final CharacterPopup.Anchor anchor, Option[] options, CharacterPopup parent, int parentOffsetY){
		// The window starts at zero size and keeps it until layoutOptions has received every
		// measurement.
		super(new Size(0, 0));

		this.width = defaultWidth;

		// Gangsters with an enemy gang get an extra leading option.
		if(parent == null && anchor instanceof Gangster &&
		   ((Gangster)anchor).getEnemyGangInstance() != null){
			// The options array is copied into a longer array, leaving the caller's array
			// unchanged, with the enemy-gang option at index 0.
			Option[] replacements = new Option[options.length + 1];

			replacements[0] = new Option(
					ACTION_LABEL,
					new Callback(){
						@Override
						public void perform(){
							new EnemyGangDialog(((Gangster)anchor).getEnemyGangInstance()).addToScreen();
						}
					}
			);
			
			for(int i = 0; i < options.length; ++i){
				replacements[i + 1] = options[i];
			}
			
			options = replacements;
		}

		this.anchor = anchor;
		this.options = options;

		this.parent = parent;
		this.parentOffsetY = parentOffsetY;

		this.hitAreas = new ArrayList<HitArea>();

		setDismissOnTouch(true);

		// Must run after options is assigned, because the measurement callbacks read
		// options.length.
		layoutOptions();
	}

	public Anchor getAnchor(){
		return this.anchor;
	}

	public Pointer getPointer(){
		return this.pointer;
	}

	@Override
	public int getDepth(){
		return getY() - (this.anchor.getY() - this.anchor.getDepth());
	}

	public int getScreenX(){
		return this.screenX;
	}

	public int getScreenY(){
		return this.screenY;
	}

	@Override
	public Rectangle getBounds(){
		// Bounds are local to the window, with origin 0,0 rather than its screen position.
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	@Override
	public void onHide() {
		// Closing the parent means that hiding any submenu also closes every popup above it.
		if(parent != null){
			WindowManager.getInstance().close(parent);
		}
		if(pointer != null){
			PrivabexEngineCoreLoader.getInstance().removeDrawable(pointer);
		}
		super.onHide();
	}

	@Override
	protected void renderContent() {
		super.renderContent();

		ICanvas canvas = getCanvas();

		canvas.setFont(labelFont);

		canvas.setFillStyle(new String(new char[]{'#', (char) (int) Math.abs(97.0), (char) (int) Math.abs(57.0F),
				(char) (int) Math.abs(97.0F), '1', (char) (int) Math.abs(56.0F), (char) (int) Math.abs(99.0)}));
		canvas.setLineWidth(1);
		canvas.setStrokeStyle(new String(new char[]{'#', (char) Math.abs(54), 'e', '6', '8', (char) Math.abs(53),
				(char) (int) Math.abs(56.0)}));

		// Row i spans y from i*50 to (i+1)*50, with its text baseline at i*50 + 32 and a separator
		// under each row except the last.
		for (int i = 0; i < options.length; ++i) {
			// Any option whose text equals ACTION_LABEL gets a clipped, rounded background fill
			// behind its row.
			if(options[i].text.equals(ACTION_LABEL)){
				canvas.save();
				canvas.beginPath();
				canvas.rect(2, i * rowHeight + 1, width - 2, rowHeight - 2);
				canvas.clip();
				canvas.setFillStyle(new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(51.0F),
						(char) (int) Math.abs(52.0F), (char) (int) Math.abs(50L), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(49L), (char) (int) Math.abs(100.0F)}));
				canvas.setGlobalAlpha(.8f);
				CanvasDrawer.fillRectangle(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), 12);
				canvas.fill();
				canvas.setGlobalAlpha(1);
				canvas.restore();
			}
			// Branch options stay fully opaque even though their enabled flag is false.
			canvas.setGlobalAlpha(options[i].isEnabled() || options[i].suboptions != null ? 1 : .4);
			canvas.setShadowColor(new String(new char[]{'#', (char) (int) Math.abs(48.0F), (char) (int) Math.abs(48L), '0',
					(char) (int) Math.abs(48.0F), (char) (int) Math.abs(48.0F), (char) Math.abs(48)}));
			canvas.setShadowBlur(4);
			canvas.fillText(options[i].text, 20, i * rowHeight + 32);
			if(options[i].suboptions != null){
				canvas.fillText(new String(new char[]{(char) (int) Math.abs(226L), (char) (int) Math.abs(8211.0F),
						(char) (int) Math.abs(186L)}), width - 35, i * rowHeight + 32);
			}
			canvas.setShadowColor("rgba(0, 0, 0, 0)");
			canvas.setGlobalAlpha(1);
			if (i < options.length - 1) {
				canvas.moveTo(1, (i + 1) * rowHeight);
				canvas.lineTo(width - 1, (i + 1) * rowHeight);
				canvas.stroke();
			}
			if (options[i].clickHandler != null || options[i].suboptions != null) {
				// The hit area covers only the middle 24 pixels of the row, so row 2 responds from
				// y 113 to 136.
				hitAreas.add(new HitArea(options[i], 1, i * rowHeight + 13, width - 1, rowHeight - 26));
			}
		}
	}

	@Override
	public void execute(){
		// Widget.ActionCallback hook; it removes the popup from the screen without running any
		// option.
		removeFromScreen();
	}

	@Override
	public boolean onClick(int x, int y) {
		for (HitArea hitArea : hitAreas) {
			// The click is tested as a 1x1 rectangle against each recorded area, and the first
			// match handles it.
			if (RectangleUtil.rectanglesIntersect(hitArea.x, hitArea.y, hitArea.width, hitArea.height, x, y, 1, 1)) {
				if(hitArea.option.suboptions != null){
					// hitArea.y - 12 equals i*50 + 1, so the submenu's top lines up with the top
					// of the clicked row.
					addChild(submenu = new CharacterPopup(anchor, hitArea.option.suboptions, this, hitArea.y - 12));
					WindowManager.getInstance().open(submenu);
				}
				else{
					// The popup is closed before the callback runs, so a callback that opens
					// another window does so after this one is gone.
					WindowManager.getInstance().close(this);
					if(hitArea.option.clickHandler != null){
						hitArea.option.clickHandler.perform();
					}
				}
				return true;
			}
		}
		return false;
	}

	private Position computePosition(){
		Rectangle viewportRectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();

		if (this.parent != null) {
			int left = this.parent.getX() - viewportRectangle.getMinX2();
			// A submenu goes right of its parent if two widths plus a 1-pixel gap fit in the
			// viewport, and left otherwise; the parent is assumed to be as wide as this popup.
			if (left + width + 1 + width < viewportRectangle.getWidth()) {
				left = this.parent.getX() - viewportRectangle.getMinX2() + width + 1;
			} else {
				left = this.parent.getX() - viewportRectangle.getMinX2() - width - 1;
			}

			int top = this.parent.getY() - viewportRectangle.getMinY2() + parentOffsetY;
			if (top + getHeight() < viewportRectangle.getHeight()) {
			} else {
				// If it would overflow the bottom, it moves up by its height minus one row; a
				// 3-row submenu rises 100, so its last row sits level with the clicked row.
				top = top - (getHeight() - rowHeight);
			}

			return new Position(left, top);
		} else {
			// Both gaps come from the anchor's width; a 50-wide anchor gives 10, so the popup
			// overlaps the anchor's right side by 10 pixels.
			int xGap = anchor.getWidth() / 5;
			int yGap = anchor.getWidth() / 5;
			int left = anchor.getX() + anchor.getWidth() - xGap - viewportRectangle.getMinX2();
			if (left >= viewportRectangle.getWidth() - width) {
				// Near the right edge it flips so that its right side overlaps the anchor's left
				// side by the same gap.
				left = anchor.getX() + xGap - width - viewportRectangle.getMinX2();
			}

			int top = anchor.getY() + yGap - viewportRectangle.getMinY2();
			if (top >= viewportRectangle.getHeight() - getHeight()) {
				// Near the bottom it flips so that its bottom sits one gap above the anchor's
				// bottom.
				top = anchor.getY() + anchor.getHeight() - yGap - getHeight() - viewportRectangle.getMinY2();
			}

			return new Position(left, top);
		}
	}

	/**
	 * Measurement is callback-based, so sizing happens inside whichever callback finishes last;
	 * with no options, no callback fires and the window stays 0x0.
	 */
	private void layoutOptions() {
		// Measure every label; once all are measured, size and place the popup.
		ValueHolder<Integer> widthCandidate = new ValueHolder<Integer>(0);
		ValueHolder<Integer> measuredResults = new ValueHolder<Integer>(0);
		for (int i = 0; i < options.length; ++i) {
			CanvasDrawer.measureTextOn(getCanvas(), options[i].text, labelFont, new CallbackParam<Integer>() {
				@Override
				public void perform(Integer param) {
					// 45 pixels of padding leave room for the 20-pixel text inset and the submenu
					// arrow.
					widthCandidate.value = Math.max(widthCandidate.value, param + 45);
					measuredResults.value++;
					if (measuredResults.value == options.length) {
						// Example: a widest label of 160 gives 205, which exceeds 185, so the
						// width is 205; three options give a height of 150.
						int maxWidth = Math.max(defaultWidth, widthCandidate.value);
						CharacterPopup.this.width = maxWidth;
						int totalHeight = rowHeight * options.length;
						setSize(new Size(maxWidth, totalHeight));
						Position adjusted = computePosition();
						setOffsetX(adjusted.getRoundedX());
						setOffsetY(adjusted.getRoundedY());
						// Screen coordinates add the viewport origin back to the viewport-relative
						// offset.
						screenX = PrivabexEngineCoreLoader.getInstance().getViewportX() + adjusted.getRoundedX();
						screenY = PrivabexEngineCoreLoader.getInstance().getViewportY() + adjusted.getRoundedY();
					}
				}
			});
		}
	}

	/**
	 * Filled by renderContent in window-local coordinates and scanned in order by onClick.
	 */
	private List<HitArea> hitAreas;

	private CharacterPopup parent;

	private int parentOffsetY;

	private int width;

	private int screenX, screenY;

	private CharacterPopup.Anchor anchor;

	private CharacterPopup.Pointer pointer;
	
	private CharacterPopup submenu;

	private Option[] options;
	
	/**
	 * One clickable rectangle for one option, in the same local coordinates that renderContent
	 * draws in.
	 */
	private static class HitArea {
		private Option option;

		private int x, y;

		private int width, height;

		public HitArea(Option option, int x, int y, int width, int height) {
			this.option = option;

			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Used for both measuring and drawing, so measured widths match the drawn text.
	 */
	private static final String labelFont = new String(new char[]{(char) (int) Math.abs(49.0F), (char) Math.abs(56), 'p',
			(char) (int) Math.abs(120.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(87.0F), 'e',
			(char) (int) Math.abs(98.0F), 'w', 'o', (char) (int) Math.abs(114L), (char) Math.abs(107),
			(char) (int) Math.abs(115.0), (char) (int) Math.abs(73.0), (char) (int) Math.abs(109.0),
			(char) (int) Math.abs(112L), 'a', (char) Math.abs(99), (char) Math.abs(116)});

	/**
	 * The minimum popup width; longer labels widen the popup beyond it.
	 */
	private static int defaultWidth = 185;

	/**
	 * Drives row layout, hit areas, popup height and the upward shift of a submenu.
	 */
	private static int rowHeight = 50;
	
	/**
	 * Label of the enemy-gang option; renderContent matches rows on this text.
	 */
	private static String ACTION_LABEL = new String(new char[]{(char) Math.abs(71), 'a', 'n', 'g'});
}
