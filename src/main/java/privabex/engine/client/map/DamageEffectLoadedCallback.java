/*
 * Finishes a two-stage hit load. Once the damage effect sprite is ready, it passes that sprite to
 * the first stage's MapHitCallback, together with the deformation graphic loaded in the first
 * stage and the values held by the DeformationLoadedCallback.
 */
package privabex.engine.client.map;

import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;

class DamageEffectLoadedCallback implements CallbackParam<Sprite> {
	final DeformationLoadedCallback deformationLoaded;
	final MapInstanceAbstract.DeformationGraphic deformation;

	DamageEffectLoadedCallback(final DeformationLoadedCallback deformationLoaded, final MapInstanceAbstract.DeformationGraphic deformation) {
		this.deformationLoaded = deformationLoaded;
		this.deformation = deformation;
	}

	@Override
	public void perform(final Sprite sprite) {
		// Position and size come from getX3, getY3, getWidth2 and getHeight2 of the consolidated
		// area, and the sound file name comes from that same area.
		this.deformationLoaded.callback.perform(this.deformation, sprite, this.deformationLoaded.areaConsolidatedFinal.getX3(),
				this.deformationLoaded.areaConsolidatedFinal.getY3(), this.deformationLoaded.areaConsolidatedFinal.getWidth2(), this.deformationLoaded.areaConsolidatedFinal.getHeight2(),
				this.deformationLoaded.effectAlignment, this.deformationLoaded.customDeformationAlignment, this.deformationLoaded.deformationAreaFinal, this.deformationLoaded.areaConsolidatedFinal.getSoundFilename(),
				this.deformationLoaded.newCustomDeformationImageAreaX, this.deformationLoaded.newCustomDeformationImageAreaY, this.deformationLoaded.newCustomDeformationImageAreaWidth, this.deformationLoaded.newCustomDeformationImageAreaHeight);
	}
}
