package privabex.engine.client.map;

import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;

/**
 * Second stage of a hit. It receives the damage effect sprite and passes it, with the deformation
 * graphic and the values held by the outer callback, to the hit callback.
 */
class DamageEffectLoadedCallback implements CallbackParam<Sprite> {
	/* synthetic */ final DeformationLoadedCallback this$1;
	final /* synthetic */ MapInstanceAbstract.DeformationGraphic val$deformation;

	DamageEffectLoadedCallback(final DeformationLoadedCallback this$1, final MapInstanceAbstract.DeformationGraphic val$deformation) {
		this.this$1 = this$1;
		this.val$deformation = val$deformation;
	}

	@Override
	public void perform(final Sprite sprite) {
		// Shape bounds and sound are read from the consolidated area only now, when the sprite
		// arrives.
		this.this$1.val$callback.perform(this.val$deformation, sprite, this.this$1.val$areaConsolidatedFinal.getX3(),
				this.this$1.val$areaConsolidatedFinal.getY3(), this.this$1.val$areaConsolidatedFinal.getWidth2(), this.this$1.val$areaConsolidatedFinal.getHeight2(),
				this.this$1.val$effectAlignment, this.this$1.val$customDeformationAlignment, this.this$1.val$deformationAreaFinal, this.this$1.val$areaConsolidatedFinal.getSoundFilename(),
				this.this$1.val$newCustomDeformationImageAreaX, this.this$1.val$newCustomDeformationImageAreaY, this.this$1.val$newCustomDeformationImageAreaWidth, this.this$1.val$newCustomDeformationImageAreaHeight);
	}
}
