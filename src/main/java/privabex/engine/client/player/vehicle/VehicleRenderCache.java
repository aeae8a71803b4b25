/*
 * Caches pre-drawn vehicle images in nine slots on one shared 768x768 canvas, each slot keyed by a
 * vehicle and an orientation. request returns early if the pair is already cached; otherwise it
 * takes an empty slot or evicts the one with the smallest lastUsed tick, then asks the vehicle to
 * draw into that slot's 256px cell. The draw callback marks the slot ready and stamps its tick.
 * isReady, contains and touchAndGetPosition look slots up by the same pair, and
 * touchAndGetPosition also refreshes the tick, so slots that keep being read are less likely to be
 * evicted.
 */
package privabex.engine.client.player.vehicle;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.event.model.CrowdEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

/**
 * Slots and the canvas are instance state shared by every method here and by the draw callbacks
 * that request hands out.
 */
class VehicleRenderCache {
    /**
     * A null entry marks a free slot, and the array index also fixes the slot's cell on the
     * canvas.
     */
    private Slot[] slots;
    private ICanvas canvas;

    VehicleRenderCache() {
        slots = new Slot[9];
        // 768 is three cells of 256px per side, which matches the 3x3 layout that request uses for
        // its nine slots.
        canvas = CanvasDrawer.createCanvasWithFlags(768, 768, true, false);
        // The subscribed handler releases the shared canvas when a crowd event fires, after
        // logging a debug message.
        CrowdEvent.subscribe(new CrowdEvent.Handler() {
            @Override
            public void onCrowd(CrowdEvent event) {
                Log.debug(new String(new char[]{'S', (char) (int) Math.abs(104.0), 'u', (char) Math.abs(116),
                        (char) (int) Math.abs(116L), (char) Math.abs(105), 'n', (char) (int) Math.abs(103L), ' ',
                        (char) (int) Math.abs(100L), 'o', 'w', (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(97.0F), 'p', 'p', (char) Math.abs(108), (char) (int) Math.abs(105.0F),
                        (char) Math.abs(99), 'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), 'o', 'n',
                        (char) Math.abs(44), ' ', (char) (int) Math.abs(114.0), 'e', (char) Math.abs(108), 'e', 'a',
                        (char) (int) Math.abs(115L), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(118), (char) Math.abs(101), 'h', 'i', 'c',
                        (char) Math.abs(108), (char) (int) Math.abs(101.0F), (char) Math.abs(115), ' ', 's', 'h',
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(100), ' ', 'c', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(115)}));
                canvas.release();
            }
        }, true);
    }

    public ICanvas getCanvas() {
        return canvas;
    }

    /**
     * Looks the vehicle up under its current orientation.
     */
    boolean isReady(VehicleInstance vehicle) {
        return isReady(vehicle, vehicle.getOrientation());
    }

    /**
     * Linear scan over all slots; it returns the ready flag of the first match, so the answer is
     * false both when no slot holds the pair and when its drawing has not finished.
     */
    boolean isReady(VehicleInstance vehicle, Orientation orientation) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && vehicle.equals(slots[i].vehicle) && orientation.equals(slots[i].orientation)) {
                return slots[i].ready;
            }
        }
        return false;
    }

    /**
     * Unlike isReady, this is true as soon as a slot is assigned, even if the vehicle has not
     * finished drawing into it.
     */
    boolean contains(VehicleInstance vehicle, Orientation orientation) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && vehicle.equals(slots[i].vehicle) && orientation.equals(slots[i].orientation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees every slot held by this vehicle, whatever its orientation; the canvas pixels in those
     * cells are left as they are.
     */
    void remove(VehicleInstance vehicle) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && vehicle.equals(slots[i].vehicle)) {
                slots[i] = null;
            }
        }
    }

    /**
     * @return true if the vehicle's current orientation is not rendered yet
     */
    boolean request(final VehicleInstance vehicle) {
        // Orientation is read once here, so the lookup, the new slot and the draw call all use the
        // same value.
        Orientation orientation = vehicle.getOrientation();
        // slot starts at 0 and oldestUse at the maximum int, so the first occupied slot scanned
        // always becomes the initial eviction candidate.
        int slot = 0;
        int oldestUse = Integer.MAX_VALUE;
        // picks an empty slot, otherwise the least recently used one
        for (int i = 0; i < slots.length; i++) {
            // A later empty slot overwrites an earlier one, so the last empty index wins; setting
            // oldestUse to 0 stops occupied slots with a non-negative tick from displacing it.
            if (slots[i] == null) {
                slot = i;
                oldestUse = 0;
            } else {
                // The match check runs inside the same scan, so a cached pair is found even if it
                // sits after an empty slot, and nothing is evicted or redrawn; true means its
                // drawing is still pending.
                if (vehicle.equals(slots[i].vehicle) && orientation.equals(slots[i].orientation)) {
                    return !slots[i].ready;
                }
                // The strict comparison keeps the earlier index on ties, e.g. ticks 500, 200, 200
                // in slots 0 to 2 select slot 1.
                if (slots[i].lastUsed < oldestUse) {
                    oldestUse = slots[i].lastUsed;
                    slot = i;
                }
            }
        }
        // Debug-logs the chosen slot index and whether it was occupied before it is overwritten.
        Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(100),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                (char) Math.abs(103), (char) (int) Math.abs(32L), (char) Math.abs(118), 'e', 'h',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0), 'e',
                (char) Math.abs(32), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), 'i',
                (char) Math.abs(101), (char) (int) Math.abs(110L), (char) Math.abs(116), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(110.0F), ' ', 't', 'o', (char) (int) Math.abs(32L), (char) (int) Math.abs(115L),
                (char) (int) Math.abs(104L), (char) (int) Math.abs(97L), (char) Math.abs(114),
                (char) (int) Math.abs(101.0F), (char) Math.abs(100), ' ', 'c', 'a', (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(118.0), (char) (int) Math.abs(97.0), (char) Math.abs(115), (char) Math.abs(32),
                (char) (int) Math.abs(115.0), (char) Math.abs(108), (char) Math.abs(111), 't', (char) Math.abs(32)})
                + slot + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(40L),
                (char) (int) Math.abs(119L), (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(32.0), 'o', 'c',
                (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(112L), 'i', 'e', 'd',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})
                + (slots[slot] != null) + new String(new char[]{(char) (int) Math.abs(41.0)}));
        // Warns when evicting a slot touched fewer than 3000 ticks ago, e.g. at tick 10000 a slot
        // last used at 8000 differs by 2000 and triggers it; the eviction still goes ahead.
        if (slots[slot] != null && PrivabexEngineCoreLoader.getPlatform().getCurrentTick() - slots[slot].lastUsed < 3000) {
            Log.warn(new String(new char[]{'R', 'e', (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
                    (char) Math.abs(97), (char) Math.abs(99), 'i', 'n', (char) (int) Math.abs(103.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(45.0), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(101.0), 'r',
                    (char) Math.abs(101), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(118L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(104L), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108L), 'e', (char) Math.abs(32),
                    (char) Math.abs(97), (char) Math.abs(108), 't', (char) (int) Math.abs(104.0), (char) Math.abs(111),
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(103.0F), (char) Math.abs(104),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(105), (char) (int) Math.abs(116.0F), ' ',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0), ' ', 'r', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), 'n', 't', (char) Math.abs(108),
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0F), 's', 'e',
                    (char) (int) Math.abs(100L), (char) Math.abs(44), ' ', (char) (int) Math.abs(112.0), 'e', 'r',
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L), 's',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(111.0F),
                    (char) Math.abs(111), ' ', 'm', 'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(121.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104.0), (char) Math.abs(105), (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(115.0F), (char) Math.abs(32), 'f',
                    (char) Math.abs(111), 'r', (char) Math.abs(32), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(97.0F), (char) Math.abs(105), 'l', 'a',
                    (char) Math.abs(98), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(32),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(108.0), 'o', 't', (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(40L), (char) (int) Math.abs(114.0), 'e',
                    (char) (int) Math.abs(112L), (char) Math.abs(108), (char) (int) Math.abs(97.0F), 'c',
                    (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(32.0), '['}) + String.valueOf(slots[slot].vehicle)
                    + new String(new char[]{(char) (int) Math.abs(47.0)}) + String.valueOf(slots[slot].orientation)
                    + new String(new char[]{(char) (int) Math.abs(93.0), ' ', (char) (int) Math.abs(119L),
                    (char) (int) Math.abs(105.0), 't', 'h', (char) Math.abs(32), (char) Math.abs(91)}) + vehicle
                    + new String(new char[]{(char) (int) Math.abs(47.0)}) + orientation
                    + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(41.0)}));
        }

        // slots form a 3x3 grid of 256px cells on the shared canvas
        slots[slot] = new Slot(vehicle, orientation, new Position((slot % 3) * 256, (slot / 3) * 256));
        // The slot entry is copied into a final local so the anonymous callback can capture it.
        final Slot entry = slots[slot];
        // The cell origin is (index % 3 * 256, index / 3 * 256), so slot 5 draws at (512, 256).
        // The callback may run later, and ready stays false until it does.
        vehicle.drawVehicleImage(orientation, canvas, slots[slot].position, new Callback() {
            @Override
            public void perform() {
                // Updates the captured entry rather than slots[slot], so if this slot is evicted
                // before drawing finishes, the late callback touches the old entry and not the new
                // occupant.
                entry.ready = true;
                entry.lastUsed = PrivabexEngineCoreLoader.getPlatform().getCurrentTick();
            }
        });
        // A new Slot starts not ready, so this is false only when drawVehicleImage ran the
        // callback before returning.
        return !slots[slot].ready;
    }

    /**
     * Uses the vehicle's current orientation and, despite the name, also refreshes the slot's
     * tick; it throws if the pair is not cached.
     */
    Position getPosition(VehicleInstance vehicle) {
        return touchAndGetPosition(vehicle, vehicle.getOrientation());
    }

    /**
     * Callers must make sure the pair was requested first; the ready flag is not checked, so a
     * position can be returned before drawing into that cell is done.
     */
    Position touchAndGetPosition(VehicleInstance vehicle, Orientation orientation) {
        int slot;
        for (slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null && vehicle.equals(slots[slot].vehicle) && orientation.equals(slots[slot].orientation)) {
                // Touching the tick on each read protects slots in active use from the
                // least-recently-used eviction in request.
                slots[slot].lastUsed = PrivabexEngineCoreLoader.getPlatform().getCurrentTick();
                return slots[slot].position;
            }
        }
        // An IllegalStateException naming the vehicle is thrown when no slot holds the vehicle and
        // orientation pair.
        throw new IllegalStateException(new String(new char[]{'V', 'e', (char) Math.abs(104),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), (char) Math.abs(108), 'e',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0), 'a', (char) Math.abs(115),
                (char) Math.abs(32), 'n', 'o', (char) (int) Math.abs(116.0), ' ', (char) Math.abs(98), 'e', 'e',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), 'r',
                (char) (int) Math.abs(101L), (char) Math.abs(45), (char) (int) Math.abs(114.0), 'e',
                (char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(101),
                (char) (int) Math.abs(100.0F), ' ', '['}) + vehicle
                + new String(new char[]{(char) (int) Math.abs(93.0F)}));
    }

    /**
     * A mutable record of one cached drawing; request creates it, and the draw callback and
     * position lookups update it.
     */
    private static class Slot {
        private VehicleInstance vehicle;
        private Orientation orientation;
        private Position position;
        /**
         * Platform tick of the last draw completion or position lookup, compared by request for
         * eviction and for the 3000-tick warning.
         */
        private int lastUsed;
        /**
         * Defaults to false and is set only by the draw callback.
         */
        private boolean ready;

        public Slot(VehicleInstance vehicle, Orientation orientation, Position position) {
            this.vehicle = vehicle;
            this.orientation = orientation;
            this.position = position;
            // Stamping the creation tick makes a freshly assigned slot count as recently used
            // while its drawing is still pending.
            lastUsed = PrivabexEngineCoreLoader.getPlatform().getCurrentTick();
        }
    }
}
