/*
 * Runs as a queued engine task after a damage bitmap has loaded, and paints that bitmap onto a
 * vehicle's damage area. It reads the area, hit position, hit orientation and weapon type from the
 * ImageLoadedHandler that created it. The base draw's boolean result decides everything else: on
 * true, one ShootingDamage is queued on the vehicle, and the same bitmap is repeated on the area's
 * ready, exposed transformations.
 */
package privabex.engine.client.player.vehicle;

import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class DamageAction implements Callback {

    final ImageLoadedHandler handler;

    final PlatformBitmap bitmap;

    DamageAction(ImageLoadedHandler handler, PlatformBitmap bitmap) {
        this.handler = handler;
        this.bitmap = bitmap;
    }

    @Override
    public void perform() {

        // Debug trace of the bitmap, the area's orientation and the hit position.
        Log.debug(new String(new char[]{(char) Math.abs(65), 'd', (char) (int) Math.abs(100L), (char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) Math.abs(100), (char) (int) Math.abs(101.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), 'r', (char) Math.abs(109), (char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), (char) Math.abs(111), (char) (int) Math.abs(110.0), ' '}) + bitmap + new String(new char[]{' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F), ' ', 'v', (char) Math.abs(101), 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101L), 'n', (char) Math.abs(116), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) (int) Math.abs(111.0), (char) Math.abs(110), ' '}) + handler.area.vehicleOrientation + new String(new char[]{(char) Math.abs(32), (char) Math.abs(97), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) (int) Math.abs(111L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), 't', (char) Math.abs(105), 'o', 'n', ' ', (char) (int) Math.abs(91L)}) + String.valueOf(handler.position) + new String(new char[]{(char) Math.abs(93)}));

        // The canvas and the position are each fetched only when the helper reports this vehicle
        // and orientation ready; otherwise both stay null and are still passed to drawDeformation,
        // whose result decides whether anything further happens.
        ICanvas canvas = VehicleInstance.vehicleHelper.isReady(handler.area.vehicle, handler.area.vehicleOrientation) ?
                VehicleInstance.vehicleHelper.getCanvas() : null;

        Position position = VehicleInstance.vehicleHelper.isReady(handler.area.vehicle, handler.area.vehicleOrientation) ?
                VehicleInstance.vehicleHelper.touchAndGetPosition(handler.area.vehicle, handler.area.vehicleOrientation) : null;

        if (handler.area.drawDeformation(canvas, position, bitmap, handler.position, handler.orientation)) {

            // Damage is recorded once, and only after a successful base draw. A failed draw leaves
            // pendingShootingDamage unchanged, and the transformation draws below add no further
            // entries.
            handler.area.vehicle.pendingShootingDamage.add(new VehicleInstance.ShootingDamage(handler.area, handler.position, handler.weaponType));

            // Repeat the deformation on every exposed transformed orientation that is ready
            for (VehicleInstance.DamagableAreaVehicleTransformed transformation : handler.area.transformations) {

                // Each transformation is checked on its own, so a hidden or not-ready one is
                // skipped without stopping the rest of the loop.
                if (transformation.notExposed || !VehicleInstance.vehicleHelper.isReady(handler.area.vehicle, transformation.vehicleOrientation)) {

                    continue;
                }

                Log.debug(new String(new char[]{(char) (int) Math.abs(84.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), (char) Math.abs(110), (char) Math.abs(115), (char) (int) Math.abs(102L), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), (char) (int) Math.abs(109L), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), (char) Math.abs(100), (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0F), 'o', 'r', (char) (int) Math.abs(109L), 'a', 't', (char) (int) Math.abs(105L), (char) Math.abs(111), 'n', (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(32)}) + transformation.vehicleOrientation + new String(new char[]{' ', (char) (int) Math.abs(111.0), (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(97L), (char) Math.abs(116), 'i', (char) (int) Math.abs(111.0), 'n'}));

                // Readiness was already confirmed for this orientation, so canvas and position are
                // fetched directly here; the draw's return value is not used.
                handler.area.drawTransformedDeformation(VehicleInstance.vehicleHelper.getCanvas(), VehicleInstance.vehicleHelper.touchAndGetPosition(handler.area.vehicle, transformation.vehicleOrientation), bitmap, handler.position, transformation, handler.orientation);
            }
        }
    }
}
