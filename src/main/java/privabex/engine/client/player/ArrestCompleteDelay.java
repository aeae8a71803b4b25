/*
 * Final stage of an arrest, scheduled by ArrestCompleteCallback. It logs the sequence's nextStep
 * supplier. When the supplier yields a value, it treats that value as a Callback and runs it.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.ScheduledTask;

class ArrestCompleteDelay extends ScheduledTask {
	final ArrestCompleteCallback callback;
	
	ArrestCompleteDelay(ArrestCompleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onTick() {
		// The logged text appends the supplier itself and, when the supplier is non-null, a slash
		// followed by what perform() returns, so logging already calls the supplier once.
		Log.debug(
			new String(new char[]{(char) (int) Math.abs(70L), 'i', (char) (int) Math.abs(110L),
				(char) Math.abs(97), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(122.0F), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(99L), 'o', 'm', 'p', (char) (int) Math.abs(108L), 'e',
				't', 'e', (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(97), 'r', (char) Math.abs(114),
				(char) (int) Math.abs(101L), 's', (char) Math.abs(116), (char) (int) Math.abs(44L),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
				(char) (int) Math.abs(97.0F), (char) Math.abs(121), (char) Math.abs(101), (char) Math.abs(114), ' ',
				'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(118.0F), 'i', (char) Math.abs(118), 'e',
				(char) (int) Math.abs(32L), (char) Math.abs(99), 'a', (char) (int) Math.abs(108.0F), 'l',
				(char) (int) Math.abs(98L), (char) Math.abs(97), (char) Math.abs(99), 'k', (char) (int) Math.abs(32L),
				(char) Math.abs(112), 'r', 'o', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105L),
				(char) Math.abs(100), 'e', (char) (int) Math.abs(114.0), ' ', (char) Math.abs(61),
				(char) (int) Math.abs(32L)}) +
			callback.start.overlay.sequence.nextStep +
			(
				(callback.start.overlay.sequence.nextStep != null) ?
				(new String(new char[]{(char) Math.abs(47)}) + callback.start.overlay.sequence.nextStep.perform()):
				new String(new char[0])
			)
		);
		
		// nextStep.perform() is called again for the null test and a third time for the value that
		// is run, so the supplier must return a Callback or null on every call; any other type
		// fails the cast with ClassCastException. A null supplier or a null result ends the arrest
		// with no further step.
		if (callback.start.overlay.sequence.nextStep != null &&
			callback.start.overlay.sequence.nextStep.perform() != null) {
			((Callback)callback.start.overlay.sequence.nextStep.perform()).perform();
		}
	}
}
