/*
 * Handles the mission results once they arrive. When the outer start callback holds an encounter,
 * police charges are settled before the rewards are shown; otherwise control goes straight to
 * MissionRewardTask. Cash and respect from Crime.applySeizure feed Police.settleCharges, which
 * receives the reward task wrapped in a ForwardingTask. The loaded message ids of the outer
 * callback are then queued on the map screen.
 */
package privabex.engine.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

class MissionResultTask implements Callback {
	MissionResultTask(MissionInfoStartCallback outer,
			MissionInfoResults missionResults) {
		this.outer = outer;
		results = missionResults;
	}

	final MissionInfoStartCallback outer;
	final MissionInfoResults results;

	@Override
	public void perform() {
		// Null results do nothing, so neither charges nor rewards are processed.
		if (results != null) {
			// One reward task is shared by every path below; its started flag stops a second
			// showing if both settleCharges' callback and the catch block run it.
			Callback reward = new MissionRewardTask(this);
			if (outer.encounter != null) {
				// Debug line with a fixed message, written before the charges are applied.
				Log.debug(String.valueOf(new char[] { (char) Math.abs(65), (char) (int) Math.abs(112.0), 'p',
						(char) (int) Math.abs(108.0F), (char) Math.abs(121), 'i', (char) Math.abs(110), 'g',
						(char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(107.0F),
						(char) Math.abs(105), (char) (int) Math.abs(112.0), (char) (int) Math.abs(112L),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(97.0F),
						'r', 'r', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), 't', ' ',
						(char) (int) Math.abs(102.0F), (char) (int) Math.abs(114.0), (char) Math.abs(111),
						(char) (int) Math.abs(109L), (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(117.0),
						't', (char) (int) Math.abs(103L), 'o', 'i', (char) (int) Math.abs(110.0),
						(char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), 'i',
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0F), 'i', 'o', 'n' }));
				// The rewards are still shown if settling the charges fails
				try {
					// Both holders start at 0 and are passed to applySeizure, and their values are
					// read afterwards, so whatever it sets reaches settleCharges and 0 is passed
					// if it sets nothing.
					final ValueHolder<Integer> cashOut = new ValueHolder<Integer>(0);
					final ValueHolder<Integer> respectOut = new ValueHolder<Integer>(0);

					// Only the crimes keyed by the exiting player's entity id are used for the
					// seizure.
					Crime.applySeizure(
							outer.encounter.crimesByTime
									.get(outer.exitTask.player.getEntityId()),
							outer.encounter.player.getCharacter().getCash(),
							outer.encounter.player.getCharacter().getDrugs(), respectOut,
							cashOut);

					Map<AbstractPlayer, List<Crime>> crimesByPlayer = new HashMap<AbstractPlayer, List<Crime>>();
					// Each key is turned into a player through the manager; entries that resolve
					// to null are skipped, so their crimes are left out of the settlement.
					for (Map.Entry<Long, List<Crime>> entry : outer.encounter.crimesByTime
							.entrySet()) {
						AbstractPlayer player = outer.exitTask.manager
								.resolvePlayer(entry.getKey(),
										outer.exitTask.player,
										outer.exitTask.mapInstance);

						if (player != null)
							crimesByPlayer.put(player, entry.getValue());
					}

					Police.settleCharges(
							outer.encounter.player,
							outer.encounter.crew,
							crimesByPlayer,
							cashOut.value,
							respectOut.value,
							outer.encounter.strength,
							outer.encounter.respect,
							new ForwardingTask(this, reward));

					// These messages are queued once settleCharges returns, not from its callback.
					for (String id : outer.loadedKeys) {
						MapScreen.getInstance().queueMessage(id);
					}
				} catch (RuntimeException e) {
					// The exception is rethrown after the rewards run, so callers still see the
					// failure.
					reward.perform();
					throw e;
				}
			} else
				reward.perform();
		}
	}
}
