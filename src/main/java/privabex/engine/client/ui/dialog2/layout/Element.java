/*
 * Defines the pieces of a dialog layout tree: an abstract element base, an abstract container, and
 * leaf kinds that wrap a canvas, a text button, a toggle button, a drawable, a bitmap, or empty
 * space. Each element reports a width and height and draws itself into a slot rectangle that its
 * container assigns, shifted inside that slot by its alignment through getContentPosition. Changes
 * are recorded as per-element timestamps that are pushed up through the parent links. A container
 * compares its children's timestamps with its own to decide when to recompute its size. Containers
 * route clicks and drags down the tree by converting the coordinates into each child's own frame,
 * using the slot list that concrete subclasses supply.
 */
package privabex.engine.client.ui.dialog2.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.tasks.prompt.ToggleButton;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ValueHolder;

/**
 * Subclasses supply getWidth and getHeight; a value of -1 from either makes getContentPosition
 * fill the slot on that axis.
 */
public abstract class Element {

	/**
	 * Receives coordinates relative to the element's top-left corner, plus the coordinates in the
	 * viewport. The return value tells whether the element handled the click.
	 */
	public interface ElementClickable {
		
		boolean onClick(int x, int y, int xInViewport, int yInViewport);
	}
	
	/**
	 * Containers call onClickStart on press and onClickEnd on release, and they remember which
	 * elements saw the start.
	 */
	public interface ElementReceivesClickEvents extends ElementClickable {
		
		public void onClickEnd(int x, int y, int xInViewport, int yInViewport);
		public void onClickStart(int x, int y, int xInViewport, int yInViewport);
	}
	
	/**
	 * Elements that expose a drawable get change detection for free: getLastUpdated compares the
	 * drawable's size and identity on every call.
	 */
	public interface ElementHasDrawable {
		
		Drawable getDrawable();
	}
	
	/**
	 * Static, so the offset is shared by every element. It only grows, which lets setLastUpdated
	 * return values that keep rising even when several updates fall within the same millisecond.
	 */
	private static long timestampOffset;
	
	private long lastUpdated;
	private ElementContainer parent;
	
	/**
	 * Holds the last key built by getDrawableLastState; a different key means the drawable
	 * changed.
	 */
	private String drawableLastState = "";
	
	/**
	 * Reused for every key; getDrawableLastState is synchronized because it clears and fills this
	 * shared builder.
	 */
	StringBuilder drawableStateBuilder = new StringBuilder();
	
	// 100: default horizontal alignment, 110: horizontally centered
	int alignmentHorizontal = 100;
	// 20: vertically centered, 30: bottom
	int alignmentVertical = 20;
	
	public Element() {
		
		setLastUpdated();
	}

	/**
	 * Builds a key of the form width_height_ followed by whatever identity the drawable appends.
	 * For example, a 40x20 drawable gives a key starting with "40_20_". Returns null when there is
	 * no drawable.
	 */
	private synchronized String getDrawableLastState(Drawable drawable) {
		
		if (drawable == null) {
			return null;
		}
		
		drawableStateBuilder.delete(0, drawableStateBuilder.length());
		
		drawableStateBuilder.append(drawable.getWidth()).append("_").
			append(drawable.getHeight()).
			append("_");
		
		drawable.appendIdentity(drawableStateBuilder);
		
		return drawableStateBuilder.toString();
	}
	
	/**
	 * Returns the element's box relative to the slot's origin, not in absolute coordinates.
	 * Callers add slot.getMinX2()/getMinY2() themselves.
	 */
	protected Rectangle getContentPosition(Rectangle slot) {
		
		int myWidth = getWidth();
		// -1 means the element takes the full slot width.
		if (myWidth == -1) {
			myWidth = slot.getWidth();
		}

		int myHeight = getHeight();
		if (myHeight == -1) {
			myHeight = slot.getHeight();
		}
		
		int childRenderX = 0;
		int childRenderY = 0;
		
		// horizontally centered
		if (alignmentHorizontal == 110) {
			// For example, a 200x100 slot holding a 50x20 element that is horizontally centered
			// gives x = (200-50)/2 = 75. Vertically centered gives y = (100-20)/2 = 40, and bottom
			// alignment gives y = 80. Any other alignment value leaves the offset at 0, which
			// places the element at the top or left.
			childRenderX = (slot.getWidth() - myWidth) / 2;
		}
		
		// vertically centered
		if (alignmentVertical == 20) {
			childRenderY = (slot.getHeight() - myHeight) / 2;
		}
		// bottom
		else if (alignmentVertical == 30) { 
			childRenderY = slot.getHeight() - myHeight;
		}

		return new Rectangle(childRenderX, childRenderY, myWidth, myHeight);
	}
	
	/**
	 * Only elements with a drawable check for changes here; all others rely on explicit
	 * setLastUpdated calls.
	 */
	protected long getLastUpdated() {
		
		if (this instanceof ElementHasDrawable) {
				
			String lastState = getDrawableLastState(((ElementHasDrawable)this).getDrawable()); 
			if (!drawableLastState.equals(lastState)) {
				drawableLastState = lastState;
				setLastUpdated();
			}
		}
		
		return lastUpdated;
	}
	
	ElementContainer getParent() {
		return parent;
	}
	
	public Element setAlignmentHorizontal(int alignment) {
		alignmentHorizontal = alignment;
		setLastUpdated();
		return this;
	}
	
	public Element setAlignmentHorizontalCenter() {
		this.alignmentHorizontal = 110;
		setLastUpdated();
		return this;
	}

	public Element setAlignmentVertical(int alignment) {
		alignmentVertical = alignment;
		setLastUpdated();
		return this;
	}
	
	/**
	 * Makes each new value larger than the element's previous one by raising the shared offset as
	 * far as needed. For example, lastUpdated 1000, clock 1000 and offset 0 give offset 1 and a
	 * new value of 1001.
	 */
	protected void setLastUpdated() {
		
		long timestamp = System.currentTimeMillis();
		while (lastUpdated >= timestamp + timestampOffset) {
			timestampOffset++;
		}
		
		lastUpdated = timestamp + timestampOffset;
		
		// The parent is stamped afterwards, using a clock reading and offset no smaller than the
		// child's, so its timestamp is never below the child's.
		if (parent != null) {
			parent.setLastUpdated();
		}
	}
	
	public void setParent(ElementContainer parent) {
		this.parent = parent;
	}

	protected abstract int getHeight();
	
	protected abstract int getWidth();
	
	protected void release() {		
	}

	
	public abstract void render(ICanvas g, Rectangle slot);

	/**
	 * Wraps a platform canvas whose size is the element's size; clicks go to an optional mapper
	 * that receives an OnClickParams.
	 */
	public static class CanvasElement extends Element implements ElementReceivesClickEvents {

		private ICanvas canvas;
		private transient Mapper<OnClickParams, Boolean> clickhandler;
		
		/**
		 * The canvas revision seen last time; it is compared only when the platform runs in worker
		 * mode.
		 */
		private long workerCanvasUpdatedCount;
		
		@Deprecated
		public CanvasElement() {
			super();
		}

		public CanvasElement(ICanvas canvas) {
			this(canvas, null);
		}
		
		public CanvasElement(ICanvas canvas, Mapper<OnClickParams, Boolean> clickhandler) {
			
			super();
			this.canvas = canvas;
			this.clickhandler = clickhandler;
		}
		
		public ICanvas getCanvas() {
			return canvas;
		}

		@Override
		protected int getHeight() {
			return canvas.getHeight();
		}

		@Override
		protected long getLastUpdated() {

			// In worker mode, a change in the canvas revision counter counts as an update, since
			// no drawable key exists for a canvas.
			if (PrivabexEngineCoreLoader.getPlatform().isWorkerMode()) {
				if (workerCanvasUpdatedCount != canvas.getRevision()) {
					
					workerCanvasUpdatedCount = canvas.getRevision();
					
					setLastUpdated();
				}
			}
			
			return super.getLastUpdated();
		}
		
		@Override
		protected int getWidth() {
			return canvas.getWidth();
		}
		
		@Override
		public boolean onClick(int x, int y, int xInViewport, int yInViewport) {
			
			if (clickhandler != null) {
				return clickhandler.perform(new OnClickParams(x, y, xInViewport, yInViewport));
			}
			
			return false;
		}

		@Override
		public void onClickEnd(int x, int y, int xInViewport, int yInViewport) {
		}
		
		@Override
		public void onClickStart(int x, int y, int xInViewport, int yInViewport) {
		}
		
		@Override
		protected void release() {
			
			super.release();
			
			if (canvas != null) {
				PrivabexEngineCoreLoader.getImageManager().clearCanvas(canvas);
			}
		}
		
		/**
		 * Draws the canvas at the slot origin plus the alignment offset, without scaling.
		 */
		@Override
		public void render(ICanvas g, Rectangle slot) {

			Rectangle contentSlot = getContentPosition(slot);

			g.drawCanvas(canvas, slot.getMinX2() + contentSlot.getMinX2(), slot.getMinY2() + contentSlot.getMinY2());
		}

		public void setClickhandler(Mapper<OnClickParams, Boolean> clickhandler) {
			this.clickhandler = clickhandler;
		}
		
		@Override
		public void setLastUpdated() {
			// make public
			super.setLastUpdated();
		}
	}

	/**
	 * Concrete subclasses must create the elements list and return the child rectangles from
	 * getElementRenderSlots. Size is computed from calculateTotalWidth and calculateTotalHeight,
	 * and it grows only along axes whose overflow mode is 10.
	 */
	public abstract static class ElementContainer extends Element {

		private interface VisitElementCallback {
			void visit(Element element, int xi, int yi);
		}
		
		@Deprecated
		public ElementContainer() {
			super();
		}
		
		/**
		 * The current size; it may be null until calculateSize first runs.
		 */
		private Size size;
		/**
		 * The size given at construction; clear goes back to it before recomputing.
		 */
		private Size sizeOriginal;
		
		private float opacity;

		/**
		 * The timestamp at which ensureSize last recomputed; ensureSize skips the work while this
		 * is not older than getLastUpdated.
		 */
		private long sizeCalculatedTimestamp;

		private String backgroundColor;
		

		/**
		 * Compared with 10 in calculateSize to allow growth along that axis.
		 */
		int overflowX;
		int overflowY;

		List<Element> elements;
		
		/**
		 * Filled by onClickStart and drained by onClickEnd, so that elements released outside
		 * their area still get an end event.
		 */
		private transient List<ElementReceivesClickEvents> shouldReceiveClickEnd;
		
		public ElementContainer(Size size) {
			
			super();

			this.size = size;
			sizeOriginal = size;
			
			shouldReceiveClickEnd = new ArrayList<ElementReceivesClickEvents>();
			opacity = 1f;
			
			// 10 matches neither centered (20) nor bottom (30), so getContentPosition puts the
			// container at the top of its slot.
			setAlignmentVertical(10);
		}

		/**
		 * The size is recalculated before the child's parent link is set. The child's later
		 * timestamp changes still reach this container through that link.
		 */
		public void add(Element element) {
			if (element == null) {
				throw new IllegalArgumentException("Element must not be null");
				
			}
			elements.add(element);
			
			elementAdded();
			
			// From here on, calls to the child's setLastUpdated also stamp this container and its
			// ancestors.
			element.setParent(this);
		}

		public void add(Element... elements) {
			this.elements.addAll(Arrays.asList(elements));
			
			elementAdded();
			
			for (Element element : elements) {
				element.setParent(this);
			}
	
		}

		protected abstract int calculateTotalHeight();
		
		protected abstract int calculateTotalWidth();
		
		/**
		 * calculates the size of the container based on the elements
		 */
		protected final void calculateSize() {

			// Inside the labeled block, a break means "take this size and stamp"; an early return
			// means nothing grew and the timestamp is left alone.
			Size newSize = new Size(calculateTotalWidth(), calculateTotalHeight());
			metJaLoadata: {

				// The first calculation adopts the computed size as it is, with no overflow rule
				// applied.
				if (size == null) {
					size = newSize;
					break metJaLoadata;
				}

				// the size can only grow along an axis whose overflow mode is 10
				newSize = new Size(
					(size.getWidth() < newSize.getWidth() && overflowX == 10 
					  ? newSize.getWidth() 
					  : -1),
					(size.getHeight() < newSize.getHeight() && overflowY == 10 
					  ? newSize.getHeight() 
					  : -1)
				);

				// -1 on both axes means no axis grew, so there is nothing to stamp.
				if (!(newSize.getWidth() > 0 || newSize.getHeight() > 0)) {
					// size unchanged
					return;
				}

				// The grown axis takes its new value and the other keeps the old one. For example,
				// size 100x50, computed 120x40 and overflowX 10 give (120,-1), which is merged to
				// 120x50.
				newSize = new Size(
					(newSize.getWidth() > 0 
					  ? newSize.getWidth() 
					  : size.getWidth()),
					(newSize.getHeight() > 0 
					  ? newSize.getHeight() 
					  : size.getHeight()) 
				);
				
				size = newSize;
			}
			
			setLastUpdated();
		}

		/**
		 * Detaches and releases each child before emptying the list, so released children no
		 * longer push timestamps here.
		 */
		public void clear() {
			for (Element element : elements) {
				
				element.setParent(null);
				element.release();

			}
			elements.clear();

			// Because calculateSize never shrinks a non-null size, going back to the original size
			// first is what lets a cleared container become smaller.
			if (sizeOriginal != null) {
				size = sizeOriginal;
			}

			calculateSize();
			
			setLastUpdated();
		}

		
		/**
		 * Passes a drag to direct children that are containers, converting both the current and
		 * previous positions into the child's frame.
		 */
		public void delegateDragEvent(Position pos, Position prevPos) {
			
			visitChildAtCoordinate(pos.getRoundedX(), pos.getRoundedY(), new VisitElementCallback() {
				
				@Override
				public void visit(Element element, int xi, int yi) {
					
					// For example, pos (50,30), prevPos (45,30) and a child whose box starts at
					// (10,10) give a current position of (40,20). The previous position is then
					// (40-5, 20-0) = (35,20).
					Position positionForScrollArea = new Position(xi, yi);
					Position oldPositionForScrollArea = new Position(
						xi - (pos.getX() - prevPos.getX()), 
						yi - (pos.getY() - prevPos.getY())
					);
					
					if (element instanceof ElementContainer) {
						((ElementContainer)element).delegateDragEvent(positionForScrollArea, oldPositionForScrollArea);
					}
				}
			});
		}
		
		
		/**
		 * Unlike visitElementAtCoordinate, this visits only direct children and does not descend.
		 * Every child whose box contains the point is visited, not only the first.
		 */
		private void visitChildAtCoordinate(int x, int y, VisitElementCallback callback) {

			for (ElementSlot slot : getElementRenderSlots()) {

				Rectangle childSlot = slot.element.getContentPosition(slot.slot);
				int rx = x - (slot.slot.getMinX2() + childSlot.getMinX2());
				int ry = y - (slot.slot.getMinY2() + childSlot.getMinY2());

				// The bounds are half-open: x equal to the box width falls outside.
				if (rx >= 0 && rx < childSlot.getWidth() && ry >= 0 && ry < childSlot.getHeight()) {
					callback.visit(slot.element, rx, ry);
				}
			}
		}

		public void delegateMouseWheelEvent(int delta) {
			
			delegateMouseWheelEvent(this, delta);
		}

		public String getBackgroundColor() {
			return backgroundColor;
		}

		public int getElementCount() {
			
			return elements == null 
					? 0 
					: elements.size();
		}

		/**
		 * Searches the whole subtree depth first and throws if the element is not under this
		 * container.
		 */
		public Rectangle getElementRelativePosition(Element element) {
			
			Rectangle relativePosition = getElementRelativePosition(element, this, 0, 0);
			if (relativePosition == null) {
				throw new RuntimeException("Element [" + element + "] not found in container [" + this + "]");

			}
			
			return relativePosition;
		}
		
		@Override
		public int getHeight() {
			
			ensureSize();
			
			return size == null 
					? 0 
					: size.getHeight();
		}

		/**
		 * Returns a timestamp that also reflects any child changed after this container was last
		 * stamped.
		 */
		@Override
		public long getLastUpdated() {

			long lastRenderedAt = super.getLastUpdated();
			boolean foundElementNewerThanSelf = false;

			// Calling getLastUpdated on each child may itself stamp that child, for instance when
			// its drawable key changed.
			for (Element element : elements) {
				if (element.getLastUpdated() > lastRenderedAt) {
					foundElementNewerThanSelf = true;
					break;
				}
			}
			
			// Resizes before stamping, so ensureSize sees a size that matches the new timestamp.
			if (foundElementNewerThanSelf) {
				calculateSize();
				setLastUpdated();
			}

			return super.getLastUpdated();
		}
		
		public float getOpacity() {
			return opacity;
		}
		
		@Override
		public int getWidth() {
			
			ensureSize();
			return size == null 
					? 0 
					: size.getWidth();
		}


		/**
		 * Returns the last leaf under the point whose onClick returned true, or null. Every leaf
		 * that overlaps the point is tried, even after an earlier one has handled the click.
		 */
		public Element onClick(int x, int y, int xInViewport, int yInViewport) {
			
			final ValueHolder<Element> wrapper = new ValueHolder<Element>();
			
			visitElementAtCoordinate(x, y, new VisitElementCallback() {
				
				@Override
				public void visit(Element element, int xi, int yi) {
					
					// Containers never reach the callback, because visitElementAtCoordinate
					// descends into them; only leaves can take the click.
					if (element instanceof ElementClickable 
						  && ((ElementClickable)element).onClick(xi, yi, xInViewport, yInViewport)
					) {
						wrapper.value = element;
					}
				}
			});
			
			return wrapper.value;
		}

		/**
		 * Elements under the release point get the real local coordinates. Those that got the
		 * start but are no longer under the pointer get -1,-1 instead.
		 */
		public void onClickEnd(int x, int y, int xInViewport, int yInViewport) {

			visitElementAtCoordinate(x, y, new VisitElementCallback() {
				
				@Override
				public void visit(Element element, int xi, int yi) {
					
					if (element instanceof ElementReceivesClickEvents) {
						
						((ElementReceivesClickEvents) element).onClickEnd(xi, yi, xInViewport, yInViewport);
						
						// remove 
						shouldReceiveClickEnd.remove(element);
					}				
				}
			});
			
			// What remains here are elements pressed earlier whose area the release point has
			// left.
			for (ElementReceivesClickEvents element : shouldReceiveClickEnd) {
				
				element.onClickEnd(-1, -1, xInViewport, yInViewport);
			}
			
			shouldReceiveClickEnd.clear();
		}
		
		/**
		 * Clearing first drops any start that never got its end, so one press cannot end twice.
		 */
		public void onClickStart(int x, int y, int xInViewport, int yInViewport) {
			
			shouldReceiveClickEnd.clear();
			
			visitElementAtCoordinate(x, y, new VisitElementCallback() {
				
				@Override
				public void visit(Element element, int xi, int yi) {
					
					if (element instanceof ElementReceivesClickEvents) {
					
						((ElementReceivesClickEvents) element).onClickStart(xi, yi, xInViewport, yInViewport);
						
						// remember 
						shouldReceiveClickEnd.add((ElementReceivesClickEvents)element);
					}				
				}
			});
		}
		
		@Override
		public void release() {
			
			for (Element element : elements) {
				
				element.release();
			}
		}

		public void remove(Element element) {
			if (!elements.remove(element)) {
				throw new RuntimeException("Element [" + element + "] not found in this container [" + this + "]");

			}
			
			element.setParent(null);
			element.release();
			
			calculateSize();
			setLastUpdated();
		}
		
		/**
		 * Only child containers inherit the opacity; leaf elements such as ImageElement keep their
		 * own setting.
		 */
		public void setOpacity(float opacity) {
			
			this.opacity = opacity;
			
			// and for all subcontainers
			
			for (Element subContainer : elements) {
				if (subContainer instanceof ElementContainer) {
					((ElementContainer)subContainer).setOpacity(opacity);
				}
			}
			
			setLastUpdated();
		}
		
		/**
		 * Reports true when a child container reports loading, when the image manager's swap
		 * returns true for a child image's path, or when a child drawable is loading.
		 */
		public boolean isLoading() {
			
			boolean changed = false;
			
			// Each child's load check is on the left of &&, so every child is checked even after
			// changed is true.
			for (ElementSlot slot : getElementRenderSlots()) {
				
				if (slot.element instanceof ElementContainer) {
					if (((ElementContainer)slot.element).isLoading() && !changed) {
						changed = true;
					}
				}
				else if (slot.element instanceof ImageElement) {
					if (PrivabexEngineCoreLoader.getImageManager().swap(((ImageElement)slot.element).image.getPath()) && !changed) {
						changed = true;
					}
				}
				else if (slot.element instanceof DrawableClickableElement) {
					if (((DrawableClickableElement)slot.element).isLoading() && !changed) {
						changed = true;
					}
				}				
			}
			
			
			return changed;
		}

		/**
		 * Lists button labels from the whole subtree in order. For example, two buttons labelled
		 * OK and Cancel give "[button 'OK'], [button 'Cancel']".
		 */
		public String toStringDebugging() {

			String debug = "";

			for (Element element : elements) {

				if (element instanceof ElementContainer) {

					String subContainerString = ((ElementContainer) element).toStringDebugging();

					if (!TextUtils.isBlank(subContainerString)) {
						debug += subContainerString + ", ";

					}
				}
				else if (element instanceof ButtonElement) {

					debug += "[button '" + ((ButtonElement) element).button.getText() + "'], ";

				}
			}

			// Removes the separator left after the last entry.
			if (debug.endsWith(", ")) {
				debug = debug.substring(0, debug.length() - 2);

			}

			return debug;
		}

		private void delegateMouseWheelEvent(Element child, int delta) {

			if (child instanceof ElementContainer) {
				
				for (ElementSlot slot : ((ElementContainer)child).getElementRenderSlots()) {
				
					delegateMouseWheelEvent(slot.element, delta);
				}
				

			}
		}
		
		/**
		 * The call to getLastUpdated may already recompute the size when a child changed. The
		 * remaining check covers a stamp that was set directly on this container.
		 */
		private void ensureSize() {
			
			long lastUpdated = getLastUpdated();
			// A null size is left for calculateSize to set up elsewhere, so width and height read
			// 0 until then.
			if (size == null || sizeCalculatedTimestamp >= lastUpdated) {
				return;
			}
			
			calculateSize();

			sizeCalculatedTimestamp = lastUpdated;

		}

		/**
		 * After this container resizes, the parent also gets ensureSize called so that its size
		 * can follow.
		 */
		private void elementAdded() {
			
			calculateSize();
			setLastUpdated();
			
			if (getParent() != null) {
				getParent().ensureSize();
			}
		}
		
		/**
		 * Descends through nested containers and calls back only for leaves. The coordinates
		 * passed on are always local to the element being visited.
		 */
		private void visitElementAtCoordinate(int x, int y, VisitElementCallback callback) {

			for (ElementSlot slot : getElementRenderSlots()) {

				Rectangle childSlot = slot.element.getContentPosition(slot.slot);

				// The box is the slot origin plus the child's alignment offset, with half-open
				// bounds on both axes.
				if (x < slot.slot.getMinX2() + childSlot.getMinX2() 
						|| x >= slot.slot.getMinX2() + childSlot.getMinX2() + childSlot.getWidth() 
						|| y < slot.slot.getMinY2() + childSlot.getMinY2() 
						|| y >= slot.slot.getMinY2() + childSlot.getMinY2() + childSlot.getHeight()
						) {
					continue;
				}

				// it contains 
				// translate x and y
				int rx = x - (slot.slot.getMinX2() + childSlot.getMinX2());
				int ry = y - (slot.slot.getMinY2() + childSlot.getMinY2());

				if (slot.element instanceof ElementContainer) {

					((ElementContainer) slot.element).visitElementAtCoordinate(rx, ry, callback);
				}
				else {
					callback.visit(slot.element, rx, ry);
				}
			}	
		}

		
		abstract List<ElementSlot> getElementRenderSlots();

		/**
		 * relX and relY hold the offset of the container being searched, relative to the container
		 * where the search began. This offset builds up as the search goes deeper.
		 */
		private static Rectangle getElementRelativePosition(Element element, ElementContainer container, int relX, int relY) {

			for (ElementSlot slot : container.getElementRenderSlots()) {

				Rectangle relHere = slot.element.getContentPosition(slot.slot);

				// Matching uses equals, so the first element in slot order that is equal to the
				// target wins.
				if (slot.element.equals(element)) {
					return new Rectangle(slot.slot.getMinX2() + relHere.getMinX2() + relX, slot.slot.getMinY2() + relHere.getMinY2() + relY,
							relHere.getWidth(), relHere.getHeight());

				}
				else if (slot.element instanceof ElementContainer) {

					// Adds this slot's origin and the alignment offset before descending, so that
					// the nested result is already in the top container's frame.
					Rectangle result = getElementRelativePosition(element, (ElementContainer) slot.element,
							slot.slot.getMinX2() + relX + relHere.getMinX2(), slot.slot.getMinY2() + relY + relHere.getMinY2());

					if (result != null) {
						return result;

					}
				}
			}
			return null;
		}

	}
	
	/**
	 * Any click that reaches this element is passed on to the button and always reported as
	 * handled. Release disposes of the button.
	 */
	public static class ButtonElement extends Element implements ElementClickable, ElementHasDrawable {
		
		private TextButton button;
		
		public ButtonElement(TextButton button) {
			super();
			this.button = button;
		}
		
		@Deprecated
		public ButtonElement() {
			super();
		}

		public void addClickHandler(Callback callback) {
			
			if (callback != null) {

				button.addListener(callback);
			}
		}

		@Override
		public Drawable getDrawable() {
			return button;
		}
		
		@Override
		protected int getHeight() {
			return button.getHeight();
		}
		
		@Override
		protected int getWidth() {
			return button.getWidth();
		}

		/**
		 * Always returns true, so the container reports this element as the one that took the
		 * click.
		 */
		@Override
		public boolean onClick(int x, int y, int xInViewport, int yInViewport) {
			
			button.onClick(x, y);
			
			return true;
		}
		@Override
		protected void release() {
			
			button.dispose();
		}
		@Override
		public void render(ICanvas g, Rectangle slot) {
			
			// Nothing is drawn on a frame where button.isLoading() returns true.
			if (!button.isLoading()) {

				Rectangle contentSlot = getContentPosition(slot);

				button.draw(g, slot.getMinX2() + contentSlot.getMinX2(), 
					slot.getMinY2() + contentSlot.getMinY2(), 
					null, // renderState 
					-1, // mouseX 
					-1 // mouseY 
				);
			}
		}
		
		public void setEnabled(boolean enabled) {
			
			button.setEnabled(enabled);
			
			setLastUpdated();
		}
	}
	
	
	/**
	 * Wraps a toggle button; its drawable key covers size and identity, and a click stamps the
	 * element only when the checked state flips.
	 */
	public static class CheckboxElement extends Element implements ElementClickable, ElementHasDrawable {
		
		private ToggleButton checkbox;
		
		public CheckboxElement(ToggleButton checkbox) {
			super();
			this.checkbox = checkbox;
		}

		public ToggleButton getCheckbox() {
			return checkbox;
		}
		
		@Override
		public Drawable getDrawable() {
			return checkbox;
		}
		
		@Override
		protected int getHeight() {
			return checkbox.getHeight();
		}
		
		@Override
		protected int getWidth() {
			return checkbox.getWidth();
		}
		
		@Override
		public boolean onClick(int x, int y, int xInViewport, int yInViewport) {
			
			// Holds the checked state from before the click, not whether it changed; it is
			// compared after the toggle.
			boolean stateChanged = checkbox.getChecked();
			
			checkbox.onClick(x, y);
			
			if (stateChanged != checkbox.getChecked()) {
				setLastUpdated();
			}
			
			return true;
		}
		
		@Override
		public void render(ICanvas g, Rectangle slot) {
			
			Rectangle contentSlot = getContentPosition(slot);

			checkbox.draw(g, slot.getMinX2() + contentSlot.getMinX2(), 
				slot.getMinY2() + contentSlot.getMinY2(), 
				null, // renderState 
				-1, // mouseX 
				-1 // mouseY 
			);
		}
	}
	
		
	/**
	 * Clicks go to the drawable only when it implements Drawable.Hittable; otherwise they are
	 * reported as not handled.
	 */
	public static class DrawableClickableElement extends Element implements ElementClickable, ElementHasDrawable {
		
		private Drawable drawable;
		
		@Deprecated
		public DrawableClickableElement() {
			super();
		}

		public DrawableClickableElement(Drawable imageManagerDrawableClickable) {
			super();
			this.drawable = imageManagerDrawableClickable;
		}

		@Override
		public Drawable getDrawable() {
			return drawable;
		}

		@Override
		protected int getHeight() {
			return drawable.getHeight();
		}
		
		@Override
		protected int getWidth() {
			return drawable.getWidth();
		}
		
		@Override
		public boolean onClick(int x, int y, int xInViewport, int yInViewport) {

			return (drawable instanceof Drawable.Hittable)
					? ((Drawable.Hittable)drawable).onClick(x, y) 
					: false;
		}

		@Override
		public void render(ICanvas g, Rectangle slot) {
			
			Rectangle contentSlot = getContentPosition(slot);

			drawable.draw(g, slot.getMinX2() + contentSlot.getMinX2(), 
				slot.getMinY2() + contentSlot.getMinY2(), 
				null, // renderState 
				-1, // mouseX 
				-1 // mouseY 
			);
		}

		public boolean isLoading() {

			return drawable.isLoading();
		}
	}
	
	/**
	 * Draws a bitmap, optionally scaled and faded. Separate callbacks run for click, press and
	 * release.
	 */
	public static class ImageElement extends Element implements ElementReceivesClickEvents {

		private PlatformBitmap image;
		
		private int width;
		private int height;
		
		private Callback clickHandler;
		private Callback clickStartHandler;
		private Callback clickEndHandler;
		
		private int imageWidth;
		private int imageHeight;

		private boolean clickHandlerConsumesClick;
		
		private Float opacity;
		
		@Deprecated
		public ImageElement() {
			super();
		}

		public ImageElement(PlatformBitmap image) {
			super();
			this.image = image;
		}

		public Callback getClickHandler() {
			return clickHandler;
		}
		
		/**
		 * The explicit height comes first, then the scaled image height, then the bitmap's own
		 * height. For example, height 0, imageHeight 48 and a 64-pixel bitmap give 48.
		 */
		@Override
		protected int getHeight() {
			return height > 0 
					? height 
					: (imageHeight > 0 
						? imageHeight 
						: image.getHeight());
		}
		
		@Override
		protected int getWidth() {
			return width != 0 
					? width 
					: (imageWidth > 0 
						? imageWidth 
						: image.getWidth());
		}
		
		/**
		 * The handler always runs, but the click is reported as handled only when
		 * clickHandlerConsumesClick is set.
		 */
		@Override
		public boolean onClick(int x, int y, int xInViewport, int yInViewport) {
			
			if (clickHandler != null) {
				clickHandler.perform();
				
				if (clickHandlerConsumesClick) {
					return true;
				}
			}
			
			return false;
		}

		@Override
		public void onClickEnd(int x, int y, int xInViewport, int yInViewport) {
			
			if (clickEndHandler != null) {
				clickEndHandler.perform();
				
			}
		}
		
		@Override
		public void onClickStart(int x, int y, int xInViewport, int yInViewport) {
			
			if (clickStartHandler != null) {
				clickStartHandler.perform();
				
			}
		}
		
		@Override
		public void render(ICanvas g, Rectangle slot) {

			Rectangle contentSlot = getContentPosition(slot);

			// The canvas alpha is saved so it can be restored after a faded draw.
			double alpha = g.getGlobalAlpha();
			if (opacity != null && opacity < 1f) {
				g.setGlobalAlpha(opacity);
			}

			// Scaling happens only when both image dimensions are positive; otherwise the bitmap
			// is drawn at its natural size.
			if (imageWidth > 0 && imageHeight > 0) {

				g.drawImage(image, 
					slot.getMinX2() + contentSlot.getMinX2(), 
					slot.getMinY2() + contentSlot.getMinY2(), 
					imageWidth, 
					imageHeight
				);
			}
			else {
				
				g.drawImage(image,
					slot.getMinX2() + contentSlot.getMinX2(), 
					slot.getMinY2() + contentSlot.getMinY2()
				);
			}
			
			// Restores the alpha only under the same condition that changed it, leaving the canvas
			// as it was found.
			if (opacity != null && opacity < 1f) {
				g.setGlobalAlpha(alpha);
			}


		}
		
		public void setClickEndHandler(Callback clickEndHandler) {
			this.clickEndHandler = clickEndHandler;
		}
		
		public ImageElement setClickHandler(Callback clickHandler) {
			
			return setClickHandler(clickHandler, false);
		}

		public void setClickStartHandler(Callback clickStartHandler) {
			this.clickStartHandler = clickStartHandler;
		}

		public ImageElement setHeight(int height) {
			this.height = height;
			return this;
		}

		public void setImageSize(int width, int height) {

			imageWidth = width;
			imageHeight = height;
		}

		public void setOpacity(Float opacity) {
			this.opacity = opacity;
		}

		public ImageElement setWidth(int width) {
			this.width = width;
			return this;
		}

		/**
		 * With the consume flag false, onClick returns false and a click is not reported as
		 * handled.
		 */
		public ImageElement setClickHandler(Callback clickHandler, boolean clickHandlerConsumesClick) {
			this.clickHandler = clickHandler;
			
			this.clickHandlerConsumesClick = clickHandlerConsumesClick;

			return this;
		}
	}

	
	/**
	 * Takes up a fixed box in the layout and draws nothing.
	 */
	public static class SpacerElement extends Element {

		private int width;
		private int height;
		
		
		public SpacerElement(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getWidth() {
			return width;
		}
		
		/**
		 * Stamping makes the parent container notice the change and recompute its size.
		 */
		public void setWidth(int width) {
			this.width = width;
			setLastUpdated();
		}
		
		@Override
		public void render(ICanvas g, Rectangle slot) {
			// do nothing
		}
		
	}
	
	/**
	 * The relative fields hold coordinates local to the clicked element; the viewport fields pass
	 * through unchanged from the top-level event.
	 */
	public static class OnClickParams {
		public int xRelative;
		public int yRelative;

		public int xInViewport;
		public int yInViewport;

		public OnClickParams(int xRelative, int yRelative, int xInViewport, int yInViewport) {
			this.xRelative = xRelative;
			this.yRelative = yRelative;

			this.xInViewport = xInViewport;
			this.yInViewport = yInViewport;
		}
	}
	
	/**
	 * Pairs a child with the rectangle its container assigns to it; getContentPosition then places
	 * the child inside that rectangle.
	 */
	static class ElementSlot {
		Element element;
		Rectangle slot;
		
		public ElementSlot(Element element, Rectangle slot) {
			super();
			this.element = element;
			this.slot = slot;
		}
	}
}
