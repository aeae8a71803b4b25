/*
 * Load callback for a damage bitmap that holds the damage area, hit position, hit orientation and
 * weapon type. On load it draws nothing itself. Instead it enqueues a DamageAction with the bitmap
 * on the engine core loader, so the deformation work runs later as a queued task rather than
 * inside the callback.
 */
package privabex.engine.client.player.vehicle;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class ImageLoadedHandler implements ImageManager.ImageLoadCallback {

    final VehicleInstance.DamagableAreaVehicle area;

    final Position position;

    final Orientation orientation;

    final WeaponType weaponType;

    ImageLoadedHandler(VehicleInstance.DamagableAreaVehicle area, Position position, Orientation orientation, WeaponType weaponType) {
        this.area = area;
        this.position = position;
        this.orientation = orientation;
        this.weaponType = weaponType;
    }

    @Override
    public void onImageLoaded(PlatformBitmap bitmap) {
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new DamageAction(this, bitmap));
    }
}
