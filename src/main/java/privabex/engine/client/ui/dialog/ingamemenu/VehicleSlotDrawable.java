/*
 * Draws a vehicle's health bar as a fixed 83 by 15 drawable at offset 0,0 inside its slot. Health
 * is read from the callback's vehicle on every draw, so each redraw shows the current value
 * together with the preset's lifetime.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.PlayerNameplate;

class VehicleSlotDrawable implements Drawable
{
	final VehicleSlotCallback callback;
	final RectangleMutable bounds;
	final MotionPreset preset;
	@Override
	public void appendIdentity(StringBuilder sb)
	{
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	@Override
	public int getDepth()
	{
		// Depth comes from the shared drawable-Y helper and not from a fixed value.
		return DrawableUtil.getDrawableY(this);
	}

	@Override
	public int getHeight()
	{
		return 15;
	}

	@Override
	public int getWidth()
	{
		return 83;
	}

	@Override
	public int getX()
	{
		return 0;
	}

	@Override
	public int getY()
	{
		return 0;
	}

	@Override
	public void draw(ICanvas canvas, int screenX, int screenY,
			Rectangle screenBuds, int canvasWidth, int canvasHeight)
	{
		// screenBuds is forwarded unchanged, and bounds is the rectangle that VehicleSlotCallback
		// created empty.
		PlayerNameplate.drawBar(canvas, screenX, screenY, screenBuds, bounds, 1.0F, callback.vehicle.getHealth(), preset.lifetime, false);
	}
	VehicleSlotDrawable(VehicleSlotCallback callback, RectangleMutable bounds, MotionPreset preset)
	{
		super();
		this.callback = callback;
		this.bounds = bounds;
		this.preset = preset;
	}
}
