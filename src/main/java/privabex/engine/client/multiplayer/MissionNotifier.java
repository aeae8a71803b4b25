/*
 * Runs as the hide callback of the mission result dialog that MissionRewardTask shows, reading the
 * results through the reward task's outer result task. It sets a hint cookie for the local
 * player's own murder missions that have a result. It logs a stat and a message when a murder
 * succeeds on a marked target. In multiplayer it offers a Facebook share dialog after any success.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.integration.facebook.share.FacebookShareDialog;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

class MissionNotifier implements Callback {
	MissionNotifier(MissionRewardTask outer) {
		this.outer = outer;
	}

	final MissionRewardTask outer;

	@Override
	public void perform() {
		// The cookie is set for a true or a false result alike, as long as the result is not null
		// and the mission owner's profile id matches the local player's.
		if (outer.outer.results.getType().equals(MissionType.MURDER)
				&& outer.outer.results.getResult() != null && outer.outer.results.getOwner().getProfileId() == MapScreen.getInstance().getPlayer().getProfile().getId())
			CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_BEEF, "true");

		// alpha is true only for a murder whose result is exactly TRUE and whose target is marked;
		// Boolean.TRUE.equals treats a null result as false without unboxing.
		boolean alpha = outer.outer.results.getType().equals(MissionType.MURDER)
				&& Boolean.TRUE.equals(outer.outer.results.getResult())
				&& outer.outer.results.getTarget().isMarked();

		if (alpha) {
			Stats.logResource(Stats.StatsResource.MISSION_SUCCESS_OUTOFCOMMISSION);
			// The logged line is the target name placed between two fixed character-array strings.
			MapScreen.logMessage(String.valueOf(new char[] { 'S', (char) (int) Math.abs(117.0F), (char) Math.abs(99),
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0), (char) Math.abs(115), 's',
					(char) (int) Math.abs(102L), 'u', 'l', (char) (int) Math.abs(108L), 'y', (char) Math.abs(32), 'p',
					(char) Math.abs(117), (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(116L),
					(char) (int) Math.abs(97.0F), (char) Math.abs(114), 'g', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(40.0) })
					+ outer.outer.results.getTarget().getName()
					+ String.valueOf(new char[] { (char) (int) Math.abs(41.0), ' ',
							(char) (int) Math.abs(111.0), (char) Math.abs(117), (char) Math.abs(116),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) Math.abs(102), ' ',
							(char) (int) Math.abs(99L), (char) (int) Math.abs(111L), (char) (int) Math.abs(109L),
							(char) (int) Math.abs(109L), (char) Math.abs(105), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111L), 'n', '!' }));
		}

		// The null check comes before the true check because getResult returns a Boolean, and
		// unboxing null would throw.
		if (MapScreen.getInstance().isMultiplayer()
				&& outer.outer.results.getResult() != null
				&& outer.outer.results.getResult()) {
			// The owner gets a prompt for any mission type: a named message carrying alpha for
			// murders, and a targeted message otherwise. Other players see a moderator message
			// only for murders and get nothing for other types.
			if (outer.outer.results.getOwner().getProfileId() == MapScreen.getInstance().getPlayer().getProfile().getId()) {
				FacebookPromptMessage message;
				if (outer.outer.results.getType().equals(MissionType.MURDER)) {
					message = new FacebookPromptMessage.NamedConditionalMessage(
							outer.outer.results.getTarget().getName(), alpha);
				} else {
					message = new FacebookPromptMessage.TargetedMessage(outer.outer.results.getTarget()
							.getName());
				}

				new FacebookShareDialog(message, MapScreen.getInstance()
						.getPlayer()).addToScreen();
			} else if (outer.outer.results.getType().equals(MissionType.MURDER))
				new FacebookShareDialog(new FacebookPromptMessage.ModeratorMessage(
						outer.outer.results.getTarget().getName(), alpha),
						MapScreen.getInstance().getPlayer()).addToScreen();
		}
	}
}
