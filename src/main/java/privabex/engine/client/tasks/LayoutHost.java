package privabex.engine.client.tasks;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;

/**
 * This interface is implemented by widgets that host a layout.
 */
public interface LayoutHost {


	/**
	 * Receives a drag from start to end, already converted by WindowManager.dragWithin relative to
	 * the widget's position.
	 */
	public void setBounds(Position start, Position end);


	/**
	 * Returns the bounds of the specified element in widget coordinates.
	 */
	public Rectangle getChildBounds(LayoutElement element);


	/**
	 * Returns the layout managed by the widget.
	 */
	public LayoutContainer getLayout();


	/**
	 * Sets the drawing offset.
	 */
	public void setOffset(int offset);
}
