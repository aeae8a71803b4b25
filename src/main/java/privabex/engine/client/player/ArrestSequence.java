/*
 * Opens an arrest. When it ticks, it may play the pause track and then builds a fading quip text;
 * that text's load listener, ArrestOverlay, drives the rest of the arrest. Its fields carry the
 * suspect, the local human, the witnesses, the officer, the charges and the fine amounts. Every
 * later stage reads them through the chain ArrestOverlay, ArrestStart and ArrestCompleteCallback.
 */
package privabex.engine.client.player;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.w.ScheduledTask;

final class ArrestSequence extends ScheduledTask {
	final AbstractPlayer suspect;
	final HumanPlayer human;
	final List witnesses;
	final AbstractPlayer officer;
	/**
	 * Optional; run by ArrestCompleteCallback once the charges are settled.
	 */
	final Callback onComplete;
	/**
	 * Asked by ArrestCompleteDelay for a Callback to run after the arrest; it may be null.
	 */
	final Supplier nextStep;
	final Map charges;
	final int cashFine;
	final int productFine;
	final int severity;
	final int level;

	ArrestSequence(AbstractPlayer suspect, HumanPlayer human, List witnesses,
			AbstractPlayer officer, Callback onComplete, Supplier nextStep,
			Map charges, int cashFine, int productFine, int severity, int level) {
		this.suspect = suspect;
		this.human = human;
		this.witnesses = witnesses;
		this.officer = officer;
		this.onComplete = onComplete;
		this.nextStep = nextStep;
		this.charges = charges;
		this.cashFine = cashFine;
		this.productFine = productFine;
		this.severity = severity;
		this.level = level;
	}

	@Override
	public void onTick() {
		// The pause track plays only when the arrest concerns the local human or the officer's
		// hitbox is on screen.
		if (suspect.equals(human) || witnesses.contains(human) ||
		        MapScreen.getInstance().isRectInView(officer.getHitbox())) {
			MapScreen.getGameEngine().getSoundManager().playSound(SoundManager.pauseTrack);
		}
		
		// The instance is not kept here; ArrestOverlay receives it in onLoaded. Its single
		// transformation animates opacity from 0.0 to 1.0 with parameters 12 and 0.
		new FontDrawable(
			Utterances.pickUtterance(Utterances.arrestQuips),
			Fonts.defaultFont,
			Arrays.asList(new FontDrawable.FontTransformation[] {
				new FontDrawable.FontTransformation(
					new TransformationOld(0.0, 1.0, 12, 0),
					FontDrawable.FontTransformation.TransformationProperty.OPACITY
				)
			}),
			0.6F,
			new ArrestOverlay(this)
		) {
			// Removal is reported from isFinishedFlag() instead of the default test.
			@Override
			public boolean isRemoved() {
				return isFinishedFlag();
			}
		};
	}
}
