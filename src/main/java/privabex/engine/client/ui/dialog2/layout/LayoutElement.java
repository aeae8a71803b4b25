package privabex.engine.client.ui.dialog2.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import privabex.engine.client.MapScreen;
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
 * Rectangular element that can be managed by the rectangular layout engine.
 */
public abstract class LayoutElement {

    /**
     * Offset added to the wall clock by every element's invalidate. It is shared by all elements
     * and only ever grows, so stamps stay increasing even when the clock has not advanced.
     */
    private static long stampCounter;

    /**
     * Layout stamp of this element. Each invalidate sets it strictly above its previous value, and
     * containers compare it against their children's stamps to detect stale layout.
     */
    private long timestamp;
    /** Hierarchical parent of the element. */
    private LayoutContainer parent;

    private String cacheKey = new String(new char[0]);
    /** Horizontal alignment style; 110 centers the element. */
    int hAlign = 100;

    /** Vertical alignment style; 20 centers the element, 30 aligns it to the bottom. */
    int vAlign = 20;
    StringBuilder keyBuilder = new StringBuilder();

    public LayoutElement() {
        invalidate();
    }

    private synchronized String buildKey(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // The builder is reused between calls. It is emptied first and only touched inside this
        // synchronized method.
        keyBuilder.delete(0, keyBuilder.length());

        // Key is width, a fixed character, height, the same character, then the drawable's own
        // identity text. Equal keys mean no relayout is needed.
        keyBuilder.append(drawable.getWidth()).append(new String(new char[]{(char) Math.abs(95)})).
                append(drawable.getHeight()).append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
        drawable.appendIdentity(keyBuilder);

        return keyBuilder.toString();
    }

    /**
     * Transmutes the boundaries of the given parent rectangle to the boundaries
     * of this layout element.
     * 
     * @param parentRect
     *            Rectangle that describes the boundaries of the parent element
     *            in which this layout is placed.
     * @return A new rectangle, with the boundaries of this element.
     */
    protected Rectangle computeBounds(Rectangle parentRect) {
        int width = getPreferredWidth();
        // A preferred size of -1 means fill the parent in that direction.
        if (width == -1) {
            width = parentRect.getWidth();
        }
        int height = getPreferredHeight();
        if (height == -1) {
            height = parentRect.getHeight();
        }
        int x = 0;
        // Only 110 centers horizontally. Every other value places the element at the parent's left
        // edge (x = 0).
        if (hAlign == 110) {
            // Offset is relative to the parent rectangle's origin; callers add the parent's min X
            // and Y. Example: parent width 200 and element width 50 give x = 75. An element wider
            // than its parent gets a negative offset.
            x = (parentRect.getWidth() - width) / 2;
        }
        int y = 0;
        // 20 centers and 30 bottom-aligns. Any other value, such as the 10 set by containers,
        // keeps y = 0.
        if (vAlign == 20) {
            y = (parentRect.getHeight() - height) / 2;
        } else if (vAlign == 30) {
            y = parentRect.getHeight() - height;
        }
        return new Rectangle(x, y, width, height);
    }

    protected abstract int getPreferredHeight();

    /**
     * Returns the layout timestamp of this element. Elements that provide a
     * drawable are invalidated first if the drawable's size or identity
     * changed.
     * 
     * @return Current layout timestamp.
     */
    protected long getTimestamp() {
        // Elements that provide a drawable are re-keyed on every call. A change in the drawable's
        // width, height or identity invalidates the element without any explicit call.
        if (this instanceof DrawableProvider) {
            final String key = buildKey(((DrawableProvider) this).getDrawable());
            if (cacheKey == null ? key != null : !cacheKey.equals(key)) {
                cacheKey = key;
                invalidate();
            }
        }
        return timestamp;
    }

    LayoutContainer getParent() {
        return parent;
    }

    protected abstract int getPreferredWidth();

    /**
     * Disposes any resources associated with this layout element.
     */
    protected void release() {
        // Does nothing by default.
    }

    public abstract void paint(ICanvas target, Rectangle visibleRect);

    /**
     * Changes the horizontal alignment style for this element.
     * 
     * @param hAlignArg
     *            New alignment style.
     */
    public LayoutElement setHAlign(int hAlignArg) {
        this.hAlign = hAlignArg;
        invalidate();
        return this;
    }

    /**
     * Centers this element horizontally within its bounds.
     */
    public LayoutElement centerHorizontally() {
        this.hAlign = 110;
        invalidate();
        return this;
    }

    /**
     * Changes the vertical alignment style for this element.
     * 
     * @param vAlignArg
     *            New alignment style.
     */
    public LayoutElement setVAlign(int vAlignArg) {
        this.vAlign = vAlignArg;
        invalidate();
        return this;
    }

    /**
     * Invalidates the current layout effectively causing a new timestamp to be
     * computed, which in turn causes the UI heuristics to relayout this
     * element.
     */
    protected void invalidate() {
        long stamp = System.currentTimeMillis();
        // Bumps the shared offset until the new stamp is strictly greater than this element's last
        // one, so two invalidations in the same millisecond still yield distinct, increasing
        // stamps. Example: old stamp 1000, clock 1000, offset 0 gives offset 1 and stamp 1001.
        while (timestamp >= stamp + stampCounter) {
            ++stampCounter;
        }
        this.timestamp = stamp + stampCounter;
        // Invalidation travels up through every ancestor, so a change in a leaf makes the whole
        // chain report a newer stamp.
        if (parent != null) {
            parent.invalidate();
        }
    }

    public void setParent(LayoutContainer parent) {
        this.parent = parent;
    }

    public static class HitResult {
        public LayoutElement element;

        public HitResult(LayoutElement element, Position position) {
            // Only the element is kept; the position argument is not stored.
            this.element = element;
        };

    }

    public static interface DrawableProvider {
        Drawable getDrawable();
    }

    /**
     * Layout element that reacts to being dragged across the viewport.
     */
    public static interface Draggable extends HitTestable {
        /**
         * Called by the layout system to move contained sub-element
         * coordinates.
         * 
         * @param start
         *            This is the initial mouse press position.
         * @param end
         *            This is the current position of the mouse.
         */
        void moveBy(Position start, Position end);
    }

    /**
     * Layout element that reacts to press and release events inside the layout.
     */
    public static interface PressListener extends HitTestable {

        void onPress(int screenX, int screenY, int maxWidth, int maxHeight);

        void onRelease(int screenX, int screenY, int maxWidth, int maxHeight);
    }

    /**
     * Layout element that reacts to hits anywhere inside its boundaries.
     */
    public static interface HitTestable {
        /**
         * Called by the layout system to translate contained sub-element
         * coordinates. Implementers must override this if they react to click
         * events.
         * 
         * @param screenX
         *            Horizontal position of the mouse on the screen.
         * @param screenY
         *            Vertical position of the mouse on the screen.
         * @return {@code true} if the action was consumed by the hit testing
         *         rectangle, {@code false} if not.
         */
        boolean hitTest(int screenX, int screenY, int maxWidth, int maxHeight);
    }

    static class Placement {
        LayoutElement element;
        Rectangle bounds;

        public Placement(LayoutElement element, Rectangle bounds) {
            this.element = element;
            this.bounds = bounds;
        }
    }

    /**
     * Layout element that contains other layout elements.
     */
    public static abstract class LayoutContainer extends LayoutElement implements Draggable {

        /** Set to 10 to let this container grow horizontally to fit its content. */
        int stretchWidth;

        /** Set to 10 to let this container grow vertically to fit its content. */
        int stretchHeight;

        private long lastMeasuredStamp;
        private String label;
        /** Preferred size of this container. */
        private Size preferredSize;
        /**
         * The original size that was assigned to this container, can be null.
         */
        private Size defaultSize;
        /** Components contained in this layout. */
        private List<LayoutElement> children;
        /**
         * Children that received press events, and will receive release events.
         */
        private transient List<PressListener> pressedChildren;

        /** Scale applied to this container and its nested containers. */
        private float scale;

        @Deprecated
        public LayoutContainer() {
        }

        /**
         * Constructs a new container with the given absolute size, fit to hold
         * the given elements.
         * 
         * @param preferredSize
         *            The preferred size for this container. Can be {@code null}
         *            to calculate automatically from the children.
         * @param children
         *            Contained children.
         */
        public LayoutContainer(final Size preferredSize, final LayoutElement... children) {
            this.preferredSize = preferredSize;
            this.defaultSize = preferredSize;
            // A null array or a single null element yields an empty list. The elements are copied
            // into a new ArrayList so children can be added and removed later.
            this.children = new ArrayList<LayoutElement>(Arrays.asList((children == null ||
                    children.length == 1 && children[0] == null) ? new LayoutElement[0] : children));
            for (final LayoutElement child : this.children) {
                child.setParent(this);
            }
            pressedChildren = new ArrayList<LayoutElement.PressListener>();
            scale = 1f;
            // 10 is neither centered nor bottom, so containers are top-aligned by default.
            setVAlign(10);
        }

        private void applyAlpha(LayoutElement element, int alpha) {
            // A scroll layout receives the value and is not descended into. Other containers pass
            // it on to every placed element, and plain elements ignore it.
            if (element instanceof ScrollLayout) {
                ((ScrollLayout) element).scrollBy(alpha);
            } else if (element instanceof LayoutContainer) {
                for (final Placement placement : ((LayoutContainer) element).getPlacements()) {
                    applyAlpha(placement.element, alpha);
                }
            }
        }

        private void onChildrenChanged() {
            updateSize();
            invalidate();
            if (getParent() != null) {
                getParent().refreshSize();
            }
        }

        private void refreshSize() {
            final long stamp = getTimestamp();
            // Remeasures only when a preferred size already exists and the stamp has moved past
            // the last measurement. This keeps repeated size queries from recomputing on every
            // call.
            if (preferredSize != null && lastMeasuredStamp < stamp) {
                updateSize();
                lastMeasuredStamp = stamp;
            }
        }

        private static Rectangle findAbsoluteBounds(LayoutElement c, LayoutContainer container, int absX, int absY) {
            // match in children.
            for (final Placement placement : container.getPlacements()) {
                final Rectangle elementBounds = placement.element.computeBounds(placement.bounds);
                if (placement.element.equals(c)) {
                    // The absolute position is the accumulated ancestor offsets plus this
                    // placement's origin plus the element's alignment offset.
                    return new Rectangle(placement.bounds.getMinX2() + elementBounds.getMinX2() + absX, placement.bounds.getMinY2()
                            + elementBounds.getMinY2() + absY, elementBounds.getWidth(), elementBounds.getHeight());
                } else if (placement.element instanceof LayoutContainer) {
                    // Depth-first search in placement order, passing down the offset of the nested
                    // container. Matching uses equals, so the first equal element found is
                    // reported.
                    final Rectangle b = findAbsoluteBounds(c, (LayoutContainer) placement.element, absX + placement.bounds.getMinX2()
                            + elementBounds.getMinX2(), absY + placement.bounds.getMinY2() + elementBounds.getMinY2());
                    if (b != null) {
                        return b;
                    }
                }
            }
            return null;
        }

        private void visitAt(int screenX, int screenY, ElementVisitor elementVisitor) {
            for (final Placement element : getPlacements()) {
                final Rectangle elementBounds = element.element.computeBounds(element.bounds);
                // Half-open test: the left and top edges belong to the element, the right and
                // bottom edges do not. Position is the placement origin plus the element's
                // alignment offset.
                if (screenX >= element.bounds.getMinX2() + elementBounds.getMinX2() && screenX < element.bounds.getMinX2() + elementBounds.getMinX2() + elementBounds.getWidth()
                        && screenY >= element.bounds.getMinY2() + elementBounds.getMinY2() && screenY < element.bounds.getMinY2() + elementBounds.getMinY2() + elementBounds.getHeight()) {
                    final int y = screenY - (element.bounds.getMinY2() + elementBounds.getMinY2());
                    final int x = screenX - (element.bounds.getMinX2() + elementBounds.getMinX2());
                    // Containers are descended into instead of being visited. The visitor
                    // therefore only ever sees leaf elements, with coordinates local to that leaf.
                    if (element.element instanceof LayoutContainer) {
                        ((LayoutContainer) element.element).visitAt(x, y, elementVisitor);
                    } else {
                        // Every overlapping leaf is visited in placement order, not just the first
                        // one found.
                        elementVisitor.visit(element.element, x, y);
                    }
                }
            }
        }

        /**
         * Passes the given value on to every scroll layout in this container's
         * tree.
         * 
         * @param alpha
         *            Value handed to each scroll layout.
         */
        public void setAlpha(int alpha) {
            applyAlpha(this, alpha);
        }

        public String getLabel() {
            return label;
        }

        /**
         * Locates the element at the given coordinates.
         * 
         * @param screenX
         *            Screen X coordinate.
         * @param screenY
         *            Screen Y coordinate.
         * @return Hit result.
         */
        public HitResult findElementAt(final int screenX, final int screenY) {
            final ValueHolder<HitResult> targetHitResult = new ValueHolder<LayoutElement.HitResult>();
            visitAt(screenX, screenY, new ElementVisitor() {
                @Override
                public void visit(LayoutElement e, int x, int y) {
                    // Later matches overwrite earlier ones, so the last overlapping leaf in
                    // placement order wins.
                    targetHitResult.value = new HitResult(e, new Position(x, y));
                }
            });
            return targetHitResult.value;
        }

        public int getChildCount() {
            // A container built with the no-argument constructor has no list; it reports 0.
            return children == null ? 0 : children.size();
        }

        public Rectangle getBoundsOf(LayoutElement c) {
            // A null result means the element is nowhere in this tree, which is reported as a
            // RuntimeException.
            final Rectangle bounds = findAbsoluteBounds(c, this, 0, 0);
            if (bounds == null) {
                throw new RuntimeException(new String(new char[]{(char) Math.abs(69), 'l',
                        (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(101.0), (char) Math.abs(110),
                        (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(91)}) + c
                        + new String(new char[]{(char) (int) Math.abs(93L), ' ', 'n', 'o', (char) (int) Math.abs(116.0),
                        ' ', 'f', 'o', (char) Math.abs(117), (char) (int) Math.abs(110L), (char) (int) Math.abs(100.0F),
                        ' ', 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(99.0F), (char) Math.abs(111), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(116.0), 'a', 'i', (char) (int) Math.abs(110L), (char) Math.abs(101),
                        (char) Math.abs(114), (char) (int) Math.abs(32L), '['}) + this
                        + new String(new char[]{(char) (int) Math.abs(93L)}));
            }
            return bounds;
        }

        /**
         * Returns the raw list of placements managed by this layout.
         */
        abstract List<Placement> getPlacements();

        List<LayoutElement> getChildren() {
            return children;
        }

        public float getScale() {
            return scale;
        }

        /**
         * Searches for a {@link HitTestable} inside this group. Containers are
         * traversed recursively.
         * 
         * @param screenX
         *            Mouse press/release X coordinate.
         * @param screenY
         *            Mouse press/release Y coordinate.
         * @return The last element that consumed the hit, or {@code null}.
         */
        public LayoutElement findHitElement(final int screenX, final int screenY, final int maxWidth, final int maxHeight) {
            final ValueHolder<LayoutElement> targetElement = new ValueHolder<LayoutElement>();

            visitAt(screenX, screenY, new ElementVisitor() {
                @Override
                public void visit(LayoutElement e, int x, int y) {
                    // hitTest runs on every leaf under the point, including its side effects. The
                    // last one that returns true is the result.
                    if (e instanceof HitTestable && ((HitTestable) e).hitTest(x, y, maxWidth, maxHeight)) {
                        targetElement.value = e;
                    }
                }
            });
            return targetElement.value;
        }

        /**
         * Removes a component at the given index.
         * 
         * @param index
         *            Index to remove, must be within bounds.
         */
        public void removeAt(int index) {
            synchronized (children) {
                // The index must be in range, otherwise the list throws. The lock is re-entrant,
                // so the nested lock in remove does not block.
                remove(children.get(index));
            }
        }

        public void remove(LayoutElement c) {
            synchronized (children) {
                // Removing an element that is not a direct child throws, and the child list is
                // left unchanged.
                if (!children.remove(c)) {
                    throw new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(108.0),
                            (char) Math.abs(101), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), ' ', (char) Math.abs(91)}) + c
                            + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(110.0F), (char) Math.abs(111), 't', (char) Math.abs(32),
                            (char) (int) Math.abs(102.0), (char) Math.abs(111), 'u', (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F), (char) Math.abs(105), 'n',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), (char) Math.abs(104), 'i', 's',
                            (char) (int) Math.abs(32.0), (char) Math.abs(99), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(110.0), 't', 'a', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                            'e', (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + this
                            + new String(new char[]{(char) Math.abs(93)}));
                }
            }
            // The removed element is unparented and its resources released. The preferred size is
            // not reduced, since updateSize only grows it.
            c.setParent(null);
            c.release();
            updateSize();
            invalidate();
        }

        /**
         * Sets the scale of this container and of all nested containers.
         * 
         * @param scale
         *            Uniform X/Y scale.
         */
        public void setScale(float scale) {
            this.scale = scale;
            synchronized (children) {
                // Only nested containers take the scale, recursively; leaf elements are left
                // unchanged.
                for (LayoutElement e : children) {
                    if (e instanceof LayoutContainer) {
                        ((LayoutContainer) e).setScale(scale);
                    }
                }
            }
            invalidate();
        }

        /**
         * Returns whether any checked element in this tree is still
         * loading.
         */
        public boolean isLoading() {
            // Returns true as soon as any checked element reports loading. A tree that is empty or
            // holds only other element types reports false.
            boolean loading = false;
            for (final Placement placement : getPlacements()) {
                if (placement.element instanceof LayoutContainer) {
                    if (((LayoutContainer) placement.element).isLoading() || loading) {
                        loading = true;
                    }
                } else if (placement.element instanceof ImageButton) {
                    // An image button counts while its image is not loaded yet.
                    if (!((ImageButton) placement.element).image.isLoaded() || loading) {
                        loading = true;
                    }
                } else if (placement.element instanceof TextElement) {
                    if (((TextElement) placement.element).isMeasuring() || loading) {
                        loading = true;
                    }
                } else if (placement.element instanceof DrawableElement) {
                    if (((DrawableElement) placement.element).isLoading() || loading) {
                        loading = true;
                    }
                }
            }
            return loading;
        }

        /**
         * Describes the content of this layout.
         */
        public String describe() {
            String description = new String(new char[0]);
            synchronized (children) {
                for (final LayoutElement element : children) {
                    if (element instanceof LayoutContainer) {
                        final String desc = ((LayoutContainer) element).describe();
                        // Nested containers with a blank description add nothing, so no empty
                        // entry appears.
                        if (TextUtils.isBlank(desc)) {
                            continue;
                        }
                        description += desc + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0)});
                    } else if (element instanceof TextElement) {
                        description += new String(new char[]{(char) (int) Math.abs(91.0F), (char) Math.abs(116), (char) Math.abs(101),
                                (char) (int) Math.abs(120.0F), (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(32L), '\''}) +
                                ((TextElement) element).getText() + new String(new char[]{(char) (int) Math.abs(39L), ']', (char) Math.abs(44), (char) (int) Math.abs(32.0)});
                    } else if (element instanceof DialogWrapper) {
                        description += new String(new char[]{'[', (char) (int) Math.abs(98.0), (char) (int) Math.abs(117L), 't',
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), 'n',
                                (char) Math.abs(32), (char) (int) Math.abs(39L)}) + ((DialogWrapper) element).dialog.getText() +
                        new String(new char[]{'\'', ']', (char) (int) Math.abs(44L), (char) (int) Math.abs(32L)});
                    }
                }
            }
            // Every entry ends with the same two-character suffix; the last one is trimmed.
            // Element types other than those listed are left out.
            if (description.endsWith(
                    new String(new char[]{(char) (int) Math.abs(44L), (char) Math.abs(32)}))) {
                description = description.substring(0, description.length() - 2);
            }
            return description;
        }

        public void pressAt(final int screenX, final int screenY, final int maxWidth, final int maxHeight) {
            // Starts a new press gesture; listeners from any earlier press are forgotten without a
            // release.
            pressedChildren.clear();
            visitAt(screenX, screenY, new ElementVisitor() {
                @Override
                public void visit(LayoutElement e, int absX, int absY) {
                    if (e instanceof PressListener) {
                        final PressListener pressedChild = (PressListener) e;
                        pressedChild.onPress(absX, absY, maxWidth, maxHeight);
                        // Every pressed listener is recorded, including those in nested
                        // containers, because the visitor reaches leaves directly.
                        pressedChildren.add(pressedChild);
                    }
                }
            });
        }

        @Override
        public void moveBy(final Position start, final Position end) {
            visitAt(start.getRoundedX(), start.getRoundedY(), new ElementVisitor() {
                @Override
                public void visit(LayoutElement e, int absX, int absY) {
                    if (e instanceof Draggable) {
                        Position from = new Position(absX, absY);
                        // Converts the drag into the leaf's local coordinates: to = from + (end -
                        // start). Example: start (50,40), end (60,35), local (10,5) gives to =
                        // (20,0). Only leaves under the start point are moved.
                        Position to = new Position(absX - (start.getRoundedX() - end.getRoundedX()), absY - (start.getRoundedY() - end.getRoundedY()));
                        ((Draggable) e).moveBy(from, to);
                    }
                }
            });
        }

        public void releaseAt(final int screenX, final int screenY, final int maxWidth, final int maxHeight) {
            visitAt(screenX, screenY, new ElementVisitor() {
                @Override
                public void visit(LayoutElement e, int absX, int absY) {
                    if (e instanceof PressListener) {
                        PressListener pressedChild = (PressListener) e;
                        pressedChild.onRelease(absX, absY, maxWidth, maxHeight);
                        // Listeners still under the pointer get their local release position and
                        // are struck from the pressed list.
                        pressedChildren.remove(pressedChild);
                    }
                }
            });
            // Listeners pressed but released outside their bounds still receive a release, with
            // -1, -1 as the position.
            for (final PressListener pressListener : pressedChildren) {
                pressListener.onRelease(-1, -1, maxWidth, maxHeight);
            }
            pressedChildren.clear();
        }

        @Override
        public boolean hitTest(int screenX, int screenY, int maxWidth, int maxHeight) {
            return findHitElement(screenX, screenY, maxWidth, maxHeight) != null;
        }

        @Override
        public int getPreferredHeight() {
            refreshSize();
            return preferredSize == null ? 0 : preferredSize.getHeight();
        }

        @Override
        public long getTimestamp() {
            // Stamp is read before the children are asked. A child newer than this container means
            // its size may have changed, so the content is remeasured and this container restamped
            // before the fresh stamp is returned.
            final long stamp = super.getTimestamp();
            boolean invalidated = false;
            synchronized (children) {
                for (LayoutElement element : children) {
                    if (element.getTimestamp() > stamp) {
                        invalidated = true;
                        break;
                    }
                }
            }
            if (invalidated) {
                updateSize();
                invalidate();
            }
            return super.getTimestamp();
        }

        @Override
        public int getPreferredWidth() {
            refreshSize();
            return preferredSize == null ? 0 : preferredSize.getWidth();
        }

        @Override
        public void release() {
            // Releases resources recursively but keeps the children in the list and keeps their
            // parent links.
            synchronized (children) {
                for (final LayoutElement child : children) {
                    child.release();
                }
            }
        }

        /**
         * Adds a child element to this container.
         * 
         * @param child
         *            Layout element to add.
         */
        public void add(LayoutElement child) {
            insert(child, -1);
        }

        /**
         * Adds a child element to this container at the given index.
         * 
         * @param child
         *            Layout element to add.
         * @param index
         *            Insertion index; out of range values append the element.
         */
        public void insert(LayoutElement child, int index) {
            if (child == null) {
                throw new IllegalArgumentException(new String(new char[]{'E', 'l', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(109L), 'e', 'n', 't', (char) Math.abs(32), (char) (int) Math.abs(109.0F),
                        (char) (int) Math.abs(117.0F), 's', 't', (char) Math.abs(32), (char) (int) Math.abs(110.0),
                        (char) Math.abs(111), (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(98.0F),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(117L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0)}));
            }
            synchronized (children) {
                // An index from 0 to size - 1 inserts before that position. Anything else,
                // including -1 and size, appends.
                if (index >= 0 && index <= children.size() - 1) {
                    children.add(index, child);
                } else {
                    children.add(child);
                }
            }
            // Size is updated and ancestors refreshed before the child's parent link is set.
            onChildrenChanged();
            child.setParent(this);
        }

        public void addAll(LayoutElement... children) {
            // No null check here, unlike insert; the elements are appended in the order given,
            // duplicates included.
            synchronized (this.children) {
                this.children.addAll(Arrays.asList(children));
            }
            onChildrenChanged();
            for (final LayoutElement child : children) {
                child.setParent(this);
            }
        }

        /**
         * Recomputes the preferred size from the content size. An existing
         * preferred size only grows in the directions where stretching is
         * enabled.
         */
        protected final void updateSize() {
            // The preferred size never shrinks here. It grows only along a direction whose stretch
            // flag is 10 and whose content exceeds it. Example: preferred 100x50, content 120x40,
            // width stretch on gives 120x50.
            final Size contentSize = new Size(getContentWidth(), getContentHeight());
            boolean invalidated = true;

            // keep the current preferred size unless the content exceeds it
            // in a direction that may stretch.
            if (preferredSize != null) {
                final int maxWidth = preferredSize.getWidth() < contentSize.getWidth() && stretchWidth == 10 ? contentSize.getWidth() : -1;
                final int maxHeight = preferredSize.getHeight() < contentSize.getHeight() && stretchHeight == 10 ? contentSize.getHeight() : -1;

                if (maxWidth > 0 || maxHeight > 0) {
                    preferredSize = new Size(maxWidth <= 0 ? preferredSize.getWidth() : maxWidth, maxHeight <= 0 ? preferredSize.getHeight() : maxHeight);
                } else {
                    // Nothing grew, so the stamp is left alone and no relayout is triggered.
                    invalidated = false;
                }
            } else {
                // With no preferred size yet, the content size becomes the preferred size, and
                // later calls only let it grow.
                preferredSize = contentSize;
            }

            if (invalidated) {
                invalidate();
            }
        }

        /**
         * Calculates the maximum height of this container's children.
         * 
         * @return Content height of this layout element.
         */
        protected abstract int getContentHeight();

        /**
         * Calculates the maximum width of this container's children.
         * 
         * @return Content width of this layout element.
         */
        protected abstract int getContentWidth();

        /**
         * Removes all child elements.
         */
        public void clearChildren() {
            synchronized (children) {
                for (final LayoutElement child : children) {
                    child.setParent(null);
                    child.release();
                }
                children.clear();
            }
            // Resetting to the size given at construction undoes earlier stretching. Without a
            // default size, the current preferred size is kept and may only grow again.
            if (defaultSize != null) {
                preferredSize = defaultSize;
            }
            updateSize();
            invalidate();
        }

        private interface ElementVisitor {
            void visit(LayoutElement e, int relX, int relY);
        }
    }

    /**
     * Layout element that has a clickable/hittable image.
     */
    public static class ImageButton extends LayoutElement implements PressListener {

        private int explicitWidth;
        private int explicitHeight;
        private Callback hitAction;
        private boolean consumeHit;
        private Callback pressAction;
        private Callback releaseAction;
        private int imageWidth;
        private int imageHeight;
        private Float alpha;
        private PlatformBitmap image;

        @Deprecated
        public ImageButton() {
        }

        public ImageButton(PlatformBitmap image) {
            this.image = image;
        }

        public void setAlpha(Float alpha) {
            this.alpha = alpha;
        }

        public ImageButton setExplicitWidth(int explicitWidth) {
            this.explicitWidth = explicitWidth;
            return this;
        }

        @Override
        public void onPress(int screenX, int screenY, int maxWidth, int maxHeight) {
            if (pressAction != null) {
                pressAction.perform();
            }
        }

        @Override
        public void onRelease(int screenX, int screenY, int maxWidth, int maxHeight) {
            if (releaseAction != null) {
                releaseAction.perform();
            }
        }

        @Override
        public boolean hitTest(int screenX, int screenY, int maxWidth, int maxHeight) {
            // The hit action always runs when set. The hit is consumed only when requested via
            // setHitAction, so withHitAction never consumes.
            if (hitAction != null) {
                hitAction.perform();
                if (consumeHit) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected int getPreferredHeight() {
            // Order of precedence: explicit size, then the scaled image size, then the bitmap's
            // own size.
            return explicitHeight > 0 ? explicitHeight : (imageHeight > 0 ? imageHeight : image.getHeight());
        }

        @Override
        protected int getPreferredWidth() {
            // Any non-zero explicit width is used, so -1 makes computeBounds fill the parent's
            // width. The height accepts only positive explicit values and otherwise falls back.
            return explicitWidth != 0 ? explicitWidth : (imageWidth > 0 ? imageWidth : image.getWidth());
        }

        @Override
        public void paint(ICanvas target, Rectangle visibleRect) {
            final Rectangle bounds = computeBounds(visibleRect);
            final double originalAlpha = target.getGlobalAlpha();
            // The alpha is set only when below 1, and the canvas's previous alpha is restored
            // after drawing.
            if (alpha != null && alpha < 1f) {
                target.setGlobalAlpha(alpha);
            }
            // Scaled drawing happens only when both image dimensions are positive; otherwise the
            // bitmap is drawn at its natural size.
            if (imageWidth > 0 && imageHeight > 0) {
                target.drawImage(image, visibleRect.getMinX2() + bounds.getMinX2(), visibleRect.getMinY2() + bounds.getMinY2(), imageWidth, imageHeight);
            } else {
                target.drawImage(image, visibleRect.getMinX2() + bounds.getMinX2(), visibleRect.getMinY2() + bounds.getMinY2());
            }
            if (alpha != null && alpha < 1f) {
                target.setGlobalAlpha(originalAlpha);
            }
        }

        public Callback getHitAction() {
            return hitAction;
        }

        public void setReleaseAction(Callback releaseAction) {
            this.releaseAction = releaseAction;
        }

        public ImageButton withHitAction(Callback hitAction) {
            return setHitAction(hitAction, false);
        }

        public ImageButton setHitAction(Callback hitAction, boolean consume) {
            this.hitAction = hitAction;
            this.consumeHit = consume;
            return this;
        }

        public void setPressAction(Callback pressAction) {
            this.pressAction = pressAction;
        }

        public ImageButton setExplicitHeight(int height) {
            this.explicitHeight = height;
            return this;
        }

        public void setImageSize(int explicitImageWidth, int explicitImageHeight) {
            this.imageWidth = explicitImageWidth;
            this.imageHeight = explicitImageHeight;
        }

    }

    /**
     * A layout element that doesn't paint anything.
     */
    public static class Spacer extends LayoutElement {

        private int width;
        private int height;

        public Spacer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getPreferredHeight() {
            return height;
        }

        @Override
        public int getPreferredWidth() {
            return width;
        }

        @Override
        public void paint(ICanvas target, Rectangle visibleRect) {
        }

        public void setWidth(int width) {
            // Restamps so the new width is picked up by the enclosing containers.
            this.width = width;
            invalidate();
        }
    }

    /**
     * Button adapter for the text buttons found in the GUI.
     */
    public static class DialogWrapper extends LayoutElement implements HitTestable, DrawableProvider {

        private TextButton dialog;

        @Deprecated
        public DialogWrapper() {
        }

        public DialogWrapper(TextButton dialog) {
            this.dialog = dialog;
        };

        @Override
        public Drawable getDrawable() {
            return dialog;
        }

        @Override
        public boolean hitTest(int screenX, int screenY, int maxWidth, int maxHeight) {
            // Every hit reaching this wrapper is forwarded to the button and reported as consumed.
            dialog.onClick(screenX, screenY);
            return true;
        }

        @Override
        protected int getPreferredHeight() {
            return dialog.getHeight();
        }

        @Override
        protected int getPreferredWidth() {
            return dialog.getWidth();
        }

        @Override
        protected void release() {
            // Disposes the wrapped button when this element is removed or its container is
            // cleared.
            dialog.dispose();
        }

        @Override
        public void paint(ICanvas target, Rectangle visibleRect) {
            // A loading button is not drawn but still keeps its layout size.
            if (!dialog.isLoading()) {
                Rectangle bounds = computeBounds(visibleRect);
                dialog.draw(target, visibleRect.getMinX2() + bounds.getMinX2(), visibleRect.getMinY2() + bounds.getMinY2(), null, -1, -1);
            }
        }

        public void setAction(Callback action) {
            // A null action is ignored; non-null actions are added as listeners rather than
            // replacing earlier ones.
            if (action != null) {
                dialog.addListener(action);
            }

        }

        /**
         * Toggles the enabled state of this button.
         * 
         * @param enabled
         *            Whether the button is enabled.
         */
        public void setEnabled(boolean enabled) {
            // Sets the button's enabled state and restamps the element so the change is laid
            // out again.
            dialog.setEnabled(enabled);
            invalidate();
        }
    }

    /**
     * Wraps a {@link ToggleButton} so it can be used as a layout element.
     */
    public static class ComponentWrapper extends LayoutElement implements HitTestable, DrawableProvider {

        private ToggleButton component;

        public ComponentWrapper(ToggleButton component) {
            this.component = component;
        }

        @Override
        public Drawable getDrawable() {
            return component;
        }

        @Override
        public boolean hitTest(int screenX, int screenY, int maxWidth, int maxHeight) {
            // Force re-layout of toggle button after a click if the toggle
            // state changed.
            final boolean previousToggleState = component.getChecked();
            component.onClick(screenX, screenY);
            if (previousToggleState != component.getChecked()) {
                invalidate();
            }
            // Always consumed, whether or not the toggle state changed.
            return true;
        }

        @Override
        protected int getPreferredHeight() {
            return component.getHeight();
        }

        @Override
        protected int getPreferredWidth() {
            return component.getWidth();
        }

        @Override
        public void paint(ICanvas target, Rectangle visibleRect) {
            final Rectangle bounds = computeBounds(visibleRect);
            component.draw(target, visibleRect.getMinX2() + bounds.getMinX2(), visibleRect.getMinY2() + bounds.getMinY2(), null, -1, -1);
        }

        public ToggleButton getComponent() {
            return component;
        }

    }

    /**
     * Carries the click position in the origin fields and the maximum size in the extent fields to
     * a canvas hit handler.
     */
    public static class IntRect {
        public int originX;
        public int originY;
        public int extentX;
        public int extentY;

        public IntRect(int originX, int originY, int extentX, int extentY) {
            super();
            this.originX = originX;
            this.originY = originY;
            this.extentX = extentX;
            this.extentY = extentY;
        }
    }

    public static class CanvasElement extends LayoutElement implements PressListener {
        private long lastRevision;
        private ICanvas canvas;
        private transient Mapper<IntRect, Boolean> hitHandler;

        @Deprecated
        public CanvasElement() {
        }

        public CanvasElement(ICanvas canvas) {
            this(canvas, null);
        }

        public CanvasElement(ICanvas canvas, Mapper<IntRect, Boolean> hitHandler) {
            this.canvas = canvas;
            this.hitHandler = hitHandler;
        }

        @Override
        public void onPress(int screenX, int screenY, int maxWidth, int maxHeight) {
            // Does nothing by default.
        }

        @Override
        public void onRelease(int screenX, int screenY, int maxWidth, int maxHeight) {
            // Does nothing by default.
        }

        @Override
        public boolean hitTest(int screenX, int screenY, int maxWidth, int maxHeight) {
            if (hitHandler != null) {
                // The click position goes in the origin fields and the maximum width and height in
                // the extent fields.
                return hitHandler.perform(new IntRect(screenX, screenY, maxWidth, maxHeight));
            }
            return false;
        }

        @Override
        protected int getPreferredHeight() {
            return canvas.getHeight();
        }

        @Override
        protected long getTimestamp() {
            // Canvas content changes are picked up by revision only in debug mode; otherwise the
            // canvas owner must invalidate this element.
            if (PrivabexEngineCoreLoader.isDebugMode() && lastRevision != canvas.getRevision()) {
                lastRevision = canvas.getRevision();
                invalidate();
            }
            return super.getTimestamp();
        }

        @Override
        protected int getPreferredWidth() {
            return canvas.getWidth();
        }

        @Override
        protected void release() {
            super.release();
            // Hands the canvas back to the image manager when this element is removed or cleared.
            if (canvas != null) {
                MapScreen.getGameEngine().getImageManager().clearCanvas(canvas);
            }
        }

        @Override
        public void paint(ICanvas target, Rectangle visibleRect) {
            final Rectangle bounds = computeBounds(visibleRect);
            target.drawCanvas(canvas, visibleRect.getMinX2() + bounds.getMinX2(), visibleRect.getMinY2() + bounds.getMinY2());
        }

        @Override
        public void invalidate() {
            super.invalidate();
        }

        public ICanvas getCanvas() {
            return canvas;
        }

        public void setHitHandler(Mapper<IntRect, Boolean> hitHandler) {
            this.hitHandler = hitHandler;
        }

    }

    public static class DrawableElement extends LayoutElement implements HitTestable, DrawableProvider {

        private Drawable drawable;

        @Deprecated
        public DrawableElement() {
        }

        public DrawableElement(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public boolean hitTest(int screenX, int screenY, int maxWidth, int maxHeight) {
            // Only hittable drawables can consume a hit; any other drawable never does.
            if (drawable instanceof Drawable.Hittable) {
                return ((Drawable.Hittable) drawable).onClick(screenX, screenY);
            }
            return false;
        }

        @Override
        protected int getPreferredHeight() {
            return drawable.getHeight();
        }

        @Override
        protected int getPreferredWidth() {
            return drawable.getWidth();
        }

        @Override
        public void paint(ICanvas target, Rectangle visibleRect) {
            final Rectangle bounds = computeBounds(visibleRect);
            drawable.draw(target, visibleRect.getMinX2() + bounds.getMinX2(), visibleRect.getMinY2() + bounds.getMinY2(), null, -1, -1);
        }

        public boolean isLoading() {
            // Reports the drawable's loading state. The container's isLoading counts an element as
            // loading when this is true.
            return drawable.isLoading();
        }

    }
}
