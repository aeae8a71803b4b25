/*
 * Stores a vehicle's inventory slot in the shared element map under the Vehicle key, and adds a
 * health bar beneath it when the vehicle's position is neither null nor the origin (0,0).
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.Map;

import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CallbackParam;

class VehicleSlotCallback implements CallbackParam<MenuDialogs.MenuContent>
{
	final Vehicle vehicle;
	/**
	 * A raw map shared with InventoryPanel, whose polling task counts its entries to know when all
	 * slots exist.
	 */
	final Map elements;
	VehicleSlotCallback(InventoryPanel panel, Vehicle vehicle, Map map)
	{
		super();
		this.vehicle = vehicle;
		this.elements = map;
	}
	@Override
	public void perform(MenuDialogs.MenuContent content)
	{
		// vehicles placed on the map get a health bar under their slot
		if (vehicle.getPosition() != null && !vehicle.getPosition().equals(new Position(0, 0)))
		{
			final MotionPreset preset = vehicle.getType().getMotionPreset();
			// Created empty and handed to the drawable, which passes it to the bar drawing on
			// every draw.
			final RectangleMutable bounds = new RectangleMutable();
			content.bottom.add(new LayoutElement.DrawableElement(new VehicleSlotDrawable(this, bounds, preset)));
		}
		elements.put(vehicle, content.top);
	}
}
