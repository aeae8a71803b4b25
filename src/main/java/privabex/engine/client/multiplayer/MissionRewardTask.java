/*
 * Shows the rewards of a finished mission: floating bonus icons scheduled one after another, then
 * either a result dialog or a log message. A respect bonus equal to the threshold of the mission
 * definition is added to the profile on a timer. Cash, respect and product amounts come from the
 * results, or, for assist and deal missions, from the profile's change since the mission status
 * was saved.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.ui.dialog.mission.MissionResultDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.ScheduledTask;

class MissionRewardTask implements Callback {
	MissionRewardTask(MissionResultTask outer) {
		this.outer = outer;
	}

	// Guards against showing the rewards more than once
	boolean started;

	final MissionResultTask outer;

	@Override
	public void perform() {
		if (started) {
			return;
		}
		started = true;

		// delay is when the next icon starts, in scheduleIn's units; each icon that is shown
		// pushes it on by 1500.
		int delay = 500;

		final int respect = MissionDefinition.forType(outer.results.getType())
				.getThreshold();

		// A null result counts as a failure, so the threshold bonus needs a true result and a
		// positive threshold.
		if (outer.results.getResult() != null && outer.results.getResult() && respect > 0) {
			new ScheduledTask() {

				@Override
				public void onTick() {
					MapScreen.getInstance().addDrawable(
							new FloatingBonusIcon(MapScreen.getInstance()
									.getPlayer(), FloatingBonusType.RESPECT,
									respect));

					// The profile respect is raised inside the tick, so it changes only when the
					// icon appears, 500 after perform.
					MapScreen.getInstance().getPlayer().getProfile().setRespect(MapScreen.getInstance().getPlayer().getProfile().getRespect() + respect);
				}
			}.scheduleIn(500);

			// Later icons start at 2250 so they follow the threshold icon; without a threshold
			// bonus they start at 500.
			delay = 2250;
		}

		// Cash, respect and product all default to 0 unless the result is true.
		final ValueHolder<Integer> cashValue = new ValueHolder<Integer>(
				outer.results.getResult() != null && outer.results.getResult() ? outer.results
						.getJackedCash() : 0);
		final ValueHolder<Integer> respectValue = new ValueHolder<Integer>(
				outer.results.getResult() != null && outer.results.getResult() ? outer.results
						.getRespectEarned() : 0);

		// Assist and deal missions report the change since the mission started
		if (outer.outer.exitTask.mission.getMissionType()
				.equals(MissionType.ASSIST)
				|| outer.outer.exitTask.mission.getMissionType().equals(
						MissionType.DEAL)) {
			// Example: profile cash 1200 against status cash 1000 gives 200; a drop gives a
			// negative value, and no cash icon is shown.
			cashValue.value = MapScreen.getInstance().getPlayer().getProfile().getCash()
					- outer.outer.exitTask.mission.getStatus().cash;

			respectValue.value = MapScreen.getInstance().getPlayer()
					.getProfile().getRespect()
					- outer.outer.exitTask.mission.getStatus().respect;
		}

		final ValueHolder<Integer> productValue = new ValueHolder<Integer>(
				outer.results.getResult() != null && outer.results.getResult() ? outer.results
						.getJackedProduct() : 0);

		// Worked timing: with a threshold bonus, cash, respect and product, the icons appear at
		// 500, 2250, 3750 and 5250.
		if (cashValue.value > 0) {
			new ScheduledTask() {

				@Override
				public void onTick() {
					MapScreen.getInstance().addDrawable(
							new FloatingBonusIcon(MapScreen.getInstance()
									.getPlayer(), FloatingBonusType.CASH,
									cashValue.value));
				}
			}.scheduleIn(delay);

			delay += 1500;
		}

		if (respectValue.value > 0) {
			new ScheduledTask() {

				@Override
				public void onTick() {
					MapScreen.getInstance().addDrawable(
							new FloatingBonusIcon(MapScreen.getInstance()
									.getPlayer(), FloatingBonusType.RESPECT,
									respectValue.value));
				}
			}.scheduleIn(delay);

			delay += 1500;
		}

		if (productValue.value > 0) {
			new ScheduledTask() {

				@Override
				public void onTick() {
					MapScreen.getInstance().addDrawable(
							new FloatingBonusIcon(MapScreen.getInstance()
									.getPlayer(), FloatingBonusType.PRODUCT,
									productValue.value));
				}
			}.scheduleIn(delay);
		}

		// Repeatable missions take the dialog branch whatever the result, and MissionNotifier runs
		// when the dialog hides. Otherwise assist missions need completion or a reward count above
		// 0. Deal missions need the same plus an action count of 0. Other non-repeatable types
		// show nothing.
		if (MissionDefinition.forType(outer.results.getType()).isRepeatable()) {
			Widget dialog = new MissionResultDialog(
					outer.results);
			dialog.setHideCallback(new MissionNotifier(this));
			dialog.addToScreen();
		} else if ((outer.results.getType()
				.equals(MissionType.ASSIST)
				&& (outer.results.isCompleted() || outer.results
						.getRewardCount() > 0))
				|| (outer.results.getType()
						.equals(MissionType.DEAL)
						&& (outer.results.isCompleted() || outer.results
								.getRewardCount() > 0) &&
								(outer.outer.exitTask.mission.getActionCount() == 0))) {

			// An armed mission state gets a log message instead of the dialog.
			if (!outer.outer.exitTask.mission.isArmed())
				new MissionResultDialog(outer.results).addToScreen();
			else {
				// The fixed message replaces the dialog, so MissionNotifier never runs on this
				// path.
				MapScreen.logMessage(String.valueOf(new char[] { 'O', 'u', (char) (int) Math.abs(116.0F),
						(char) (int) Math.abs(103L), (char) Math.abs(111), (char) (int) Math.abs(105.0F), 'n', 'g',
						(char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), (char) Math.abs(111),
						(char) Math.abs(110), (char) Math.abs(45), 'h', (char) Math.abs(111),
						(char) (int) Math.abs(115.0F), 't', (char) Math.abs(105), (char) (int) Math.abs(108.0F), 'e',
						(char) (int) Math.abs(32L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(105L), 's',
						(char) Math.abs(115), (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F), 'n', ' ',
						(char) (int) Math.abs(115.0), (char) Math.abs(117), (char) (int) Math.abs(112.0F),
						(char) Math.abs(112), (char) (int) Math.abs(111.0), (char) Math.abs(115),
						(char) (int) Math.abs(101.0), 'd', (char) Math.abs(32), 't', (char) Math.abs(111),
						(char) Math.abs(32), (char) (int) Math.abs(98.0), (char) (int) Math.abs(101.0), ' ',
						(char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F), 'r', (char) Math.abs(107),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), ' ', (char) Math.abs(97), 's',
						(char) (int) Math.abs(32L), (char) (int) Math.abs(117L), 'n', 's', (char) (int) Math.abs(117.0),
						'c', 'c', (char) Math.abs(101), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0),
						(char) (int) Math.abs(102.0F), (char) (int) Math.abs(117L), 'l', (char) (int) Math.abs(32.0),
						'b', 'u', (char) (int) Math.abs(116L), ' ', 'm', 'a', (char) (int) Math.abs(114L),
						(char) Math.abs(107), 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0),
						(char) Math.abs(97), (char) Math.abs(115), ' ', (char) (int) Math.abs(115L),
						(char) (int) Math.abs(117.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(99.0),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F), 's', (char) Math.abs(102), 'u',
						(char) (int) Math.abs(108L) }));
			}
		}
	}
}
