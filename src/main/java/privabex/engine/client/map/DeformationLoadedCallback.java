/*
 * Holds everything known about a map hit until its deformation graphic has loaded, then starts
 * loading the damage effect for the same area and the shooter's weapon type. The
 * DamageEffectLoadedCallback it creates keeps a reference to this object and reads its
 * package-visible final fields later. The order is fixed: deformation graphic first, damage effect
 * second, MapHitCallback last.
 */
package privabex.engine.client.map;

import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;

class DeformationLoadedCallback implements CallbackParam<MapInstanceAbstract.DeformationGraphic> {
	final MapInstanceAbstract map;
	final MapArea.DamagableArea areaConsolidatedFinal;
	final AbstractPlayer shooter;
	/**
	 * Receives the final result through DamageEffectLoadedCallback; nothing in this class calls it
	 * directly.
	 */
	final MapInstanceAbstract.MapHitCallback callback;
	final String effectAlignment;
	final String customDeformationAlignment;
	final MapArea.DamagableArea deformationAreaFinal;
	final int newCustomDeformationImageAreaX;
	final int newCustomDeformationImageAreaY;
	final int newCustomDeformationImageAreaWidth;
	final int newCustomDeformationImageAreaHeight;

	DeformationLoadedCallback(final MapInstanceAbstract map, final MapArea.DamagableArea areaConsolidatedFinal, final AbstractPlayer shooter, final MapInstanceAbstract.MapHitCallback callback, final String effectAlignment,
			final String customDeformationAlignment, final MapArea.DamagableArea deformationAreaFinal, final int newCustomDeformationImageAreaX, final int newCustomDeformationImageAreaY,
			final int newCustomDeformationImageAreaWidth, final int newCustomDeformationImageAreaHeight) {
		this.map = map;
		this.areaConsolidatedFinal = areaConsolidatedFinal;
		this.shooter = shooter;
		this.callback = callback;
		this.effectAlignment = effectAlignment;
		this.customDeformationAlignment = customDeformationAlignment;
		this.deformationAreaFinal = deformationAreaFinal;
		this.newCustomDeformationImageAreaX = newCustomDeformationImageAreaX;
		this.newCustomDeformationImageAreaY = newCustomDeformationImageAreaY;
		this.newCustomDeformationImageAreaWidth = newCustomDeformationImageAreaWidth;
		this.newCustomDeformationImageAreaHeight = newCustomDeformationImageAreaHeight;
	}

	@Override
	public void perform(final MapInstanceAbstract.DeformationGraphic deformationGraphic) {
		// shooter must be non-null here. The loaded deformation graphic is carried along in the
		// new callback rather than stored in this object.
		this.map.loadDamageEffect(this.areaConsolidatedFinal, this.shooter.getWeaponType(), new DamageEffectLoadedCallback(this, deformationGraphic));
	}
}
