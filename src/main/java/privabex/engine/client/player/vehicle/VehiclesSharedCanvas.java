/*
 * Keeps a 768x768 offscreen canvas split into a 3x3 grid of 256-pixel slots, and records which
 * vehicle and orientation is drawn in each slot. prerender claims a slot for a vehicle's current
 * orientation, preferring a free slot and otherwise the one with the smallest last-use time, then
 * starts rendering into it; a callback marks the slot complete when rendering finishes. Callers
 * check isPrerendered or isRenderingComplete and then fetch the slot's top-left corner with
 * getPositionOnCanvas, which refreshes the slot's last-use time so it is less likely to be
 * evicted. The canvas is released when the application shutdown event fires.
 */
package privabex.engine.client.player.vehicle;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.event.general.ApplicationShutdownEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.Logger2;

/**
 * An offscreen canvas shared among all vehicle instances. Vehicle orientations are pre-rendered into
 * slots on the canvas. Drawing a vehicle instance on the main canvas requires copying relevant
 * portions of the shared canvas to the main one.
 */
class VehiclesSharedCanvas
{
    /**
     * A null entry is a free slot. Index i covers the square whose top-left corner is ((i % 3) *
     * 256, (i / 3) * 256), so slot 4 starts at (256, 256) and slot 8 at (512, 512).
     */
    private SharedCanvasPointer[] slots = new SharedCanvasPointer[9]; // 3x3
    /**
     * 768 is 3 * 256, so the nine slots exactly tile the canvas.
     */
    private ICanvas canvas = ICanvasUtil.createCanvasWithOptions(768, 768, true, false);

    VehiclesSharedCanvas()
    {
        // Each instance registers its own handler, and that handler releases this canvas at
        // shutdown.
        ApplicationShutdownEvent.register(new ApplicationShutdownEvent.ApplicationShutdownEventHandler()
        {
            public void handle(ApplicationShutdownEvent event)
            {
                Logger2.info("Shutting down application, releasing vehicles shared canvas");
                canvas.release();
            }
        }, true);
    }

    public ICanvas getCanvas()
    {
        return canvas;
    }

    boolean isRenderingComplete(VehicleInstance instance)
    {
        return isRenderingComplete(instance, instance.getOrientation());
    }

    /**
     * Returns false both when no slot holds the pair and when a slot holds it but its render
     * callback has not run yet; isPrerendered tells these two cases apart.
     */
    boolean isRenderingComplete(VehicleInstance instance, Orientation orientation)
    {
        for(int i = 0; i < slots.length; ++i)
        {
            if(slots[i] == null)
                continue;

            if(instance.equals(slots[i].vehicle) && orientation.equals(slots[i].renderedOrientation))
                return slots[i].renderingComplete;
        }

        return false;
    }

    /**
     * True as soon as a slot is assigned, even while rendering into it is still pending.
     */
    boolean isPrerendered(VehicleInstance instance, Orientation orientation)
    {
        for(int i = 0; i < slots.length; ++i)
        {
            if(slots[i] == null)
                continue;

            if(instance.equals(slots[i].vehicle) && orientation.equals(slots[i].renderedOrientation))
                return true;
        }

        return false;
    }

    /**
     * Frees every slot the vehicle holds, whatever the orientation. A render callback still
     * pending for a freed slot then does nothing, because its pointer no longer matches the slot.
     */
    void removeVehicle(VehicleInstance vehicle)
    {
        for(int i = 0; i < slots.length; ++i)
            if(slots[i] != null && vehicle.equals(slots[i].vehicle))
                slots[i] = null;
    }
    
    /**
     * Ensures that vehicle's current orientation is prerendered to the canvas.
     * @param instance the vehicle to prerender
     * @return {@code true} if rendering of this vehicle's orientation is not yet complete; {@code false}
     * if it has finished.
     */
    boolean prerender(VehicleInstance instance)
    {
        // The anonymous callback can only capture final locals, so the chosen index is copied here
        // after the search.
        final int slotFinal;
        
        Orientation orientation = instance.getOrientation();
        // MAX_VALUE lets the first occupied slot win the comparison. A free slot sets this to 0,
        // so occupied slots with non-negative times cannot displace it. For example, with occupied
        // slots last used at 500, 200 and 900 and no match, slot 1 (200) is chosen.
        int mostStale = Integer.MAX_VALUE;
        int slot = 0;

        for(int i = 0; i < slots.length; ++i)
        {
            if(slots[i] == null)
            {
                mostStale = 0;
                slot = i;
            }
            else
            {
                // The pair already has a slot, so nothing is re-rendered and the method reports
                // whether that render is still pending.
                if(instance.equals(slots[i].vehicle) && orientation.equals(slots[i].renderedOrientation))
                    return !slots[i].renderingComplete;
                else
                if(slots[i].lastUsed < mostStale)
                {
                    mostStale = slots[i].lastUsed;
                    slot = i;
                }
            }
        }

        Logger2.info("Adding vehicle orientation to shared canvas slot " + slot + " (was occupied = " +
            (slots[slot] != null) + ")");

        // When evicting, warns if the old entry was used within 3000 elapsed-time units, which
        // means more orientations are in active use than the nine slots hold.
        if(slots[slot] != null)
        {
            int msSinceLastUse = PrivabexEngineCoreLoader.getInstance().getElapsedTime() - slots[slot].lastUsed;
            if(msSinceLastUse < 3000)
                Logger2.warn("Replacing pre-rendered vehicle although it is recently used, perhaps too many "
                    + "vehicles for available slots (replacing [" + slots[slot].vehicle + "/" + slots[slot].renderedOrientation
                    + "] with [" + instance + "/" + orientation + "])");
        }

        // Top left corners of each vehicle's slot are multiples of 256
        Position positionOnCanvas = new Position((slot % 3) * 256,
            (slot / 3) * 256);
        // The new pointer starts with renderingComplete false and lastUsed set to now.
        final SharedCanvasPointer pointer = new SharedCanvasPointer(instance, orientation, positionOnCanvas);
        slots[slot] = pointer;
        slotFinal = slot;
        // The callback may run after this slot has been reused. It compares by identity, so a late
        // callback never marks a newer occupant as complete. It also refreshes lastUsed.
        instance.renderOnCanvas(orientation, canvas, positionOnCanvas, new VoidCallback()
        {
            public void perform()
            {
                if(slots[slotFinal] != pointer)
                    return;
                slots[slotFinal].renderingComplete = true;
                slots[slotFinal].lastUsed = PrivabexEngineCoreLoader.getInstance().getElapsedTime();
            }
        });

        // Returns false if renderOnCanvas ran the callback before returning; otherwise returns
        // true until the callback runs.
        return !slots[slot].renderingComplete;
    }

    Position getPositionOnCanvas(VehicleInstance instance)
    {
        return getPositionOnCanvas(instance, instance.getOrientation());
    }

    /**
     * Does not check renderingComplete, so it can return the corner of a slot that is still being
     * drawn. Throws IllegalStateException when no slot holds the pair.
     */
    Position getPositionOnCanvas(VehicleInstance instance, Orientation orientation)
    {
        for(int i = 0; i < slots.length; ++i)
        {
            if(slots[i] == null)
                continue;

            if(instance.equals(slots[i].vehicle) && orientation.equals(slots[i].renderedOrientation))
            {
                slots[i].lastUsed = PrivabexEngineCoreLoader.getInstance().getElapsedTime();
                return slots[i].positionOnCanvas;
            }
        }

        throw new IllegalStateException("Vehicle has not been pre-rendered [" + instance + "]");
    }

    /**
     * The occupant of one slot. Slots are compared by identity against this object to ignore stale
     * callbacks.
     */
    private static class SharedCanvasPointer
    {
        private VehicleInstance vehicle;
        private Orientation renderedOrientation;
        private Position positionOnCanvas;
        private boolean renderingComplete;
        /**
         * Uses the same clock as getElapsedTime. It is set on creation, on render completion and
         * on every position lookup.
         */
        private int lastUsed;

        public SharedCanvasPointer(VehicleInstance vehicle, Orientation orientation, Position
            positionOnCanvas)
        {
            this.vehicle = vehicle;
            this.renderedOrientation = orientation;
            this.positionOnCanvas = positionOnCanvas;
            this.lastUsed = PrivabexEngineCoreLoader.getInstance().getElapsedTime();
        }
    }
}
