package privabex.engine.client.map;

import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;

/**
 * First stage of a hit. Once the deformation graphic is ready, it loads the damage effect for the
 * consolidated area and hands both results on through the inner callback. It holds every value the
 * hit callback needs until then.
 */
class DeformationLoadedCallback implements CallbackParam<MapInstanceAbstract.DeformationGraphic> {
	/* synthetic */ final MapInstanceAbstract this$0;
	final /* synthetic */ MapArea.DamagableArea val$areaConsolidatedFinal;
	final /* synthetic */ AbstractPlayer val$shooter;
	final /* synthetic */ MapInstanceAbstract.MapHitCallback val$callback;
	final /* synthetic */ String val$effectAlignment;
	final /* synthetic */ String val$customDeformationAlignment;
	final /* synthetic */ MapArea.DamagableArea val$deformationAreaFinal;
	final /* synthetic */ int val$newCustomDeformationImageAreaX;
	final /* synthetic */ int val$newCustomDeformationImageAreaY;
	final /* synthetic */ int val$newCustomDeformationImageAreaWidth;
	final /* synthetic */ int val$newCustomDeformationImageAreaHeight;

	DeformationLoadedCallback(final MapInstanceAbstract this$0, final MapArea.DamagableArea val$areaConsolidatedFinal, final AbstractPlayer val$shooter, final MapInstanceAbstract.MapHitCallback val$callback, final String val$effectAlignment,
			final String val$customDeformationAlignment, final MapArea.DamagableArea val$deformationAreaFinal, final int val$newCustomDeformationImageAreaX, final int val$newCustomDeformationImageAreaY,
			final int val$newCustomDeformationImageAreaWidth, final int val$newCustomDeformationImageAreaHeight) {
		this.this$0 = this$0;
		this.val$areaConsolidatedFinal = val$areaConsolidatedFinal;
		this.val$shooter = val$shooter;
		this.val$callback = val$callback;
		this.val$effectAlignment = val$effectAlignment;
		this.val$customDeformationAlignment = val$customDeformationAlignment;
		this.val$deformationAreaFinal = val$deformationAreaFinal;
		this.val$newCustomDeformationImageAreaX = val$newCustomDeformationImageAreaX;
		this.val$newCustomDeformationImageAreaY = val$newCustomDeformationImageAreaY;
		this.val$newCustomDeformationImageAreaWidth = val$newCustomDeformationImageAreaWidth;
		this.val$newCustomDeformationImageAreaHeight = val$newCustomDeformationImageAreaHeight;
	}

	@Override
	public void perform(final MapInstanceAbstract.DeformationGraphic deformationGraphic) {
		// The shooter's weapon is read when the graphic arrives, not when this callback was built,
		// and the shooter must not be null.
		this.this$0.loadDamageEffect(this.val$areaConsolidatedFinal, this.val$shooter.getWeaponType(), new DamageEffectLoadedCallback(this, deformationGraphic));
	}
}
