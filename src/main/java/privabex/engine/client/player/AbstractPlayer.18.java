package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.physics.Collision;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, Collision.CollisionListener {

	/**
	 * Snapshot of the binding time and counter. Only the task scheduled in bindPlayer reads it.
	 */
	public static class ActionData {
		private long time;
		private int count;

		public ActionData(long time, int count) {
			this.time = time;
			this.count = count;
		}

		public long getTime() {
			return time;
		}
	}

	private Velocity sprite;
	private boolean blinking;
	private int lastIdleTime;
	private double opacity = 1.0;
	private MapInstanceAbstract map;
	private Assignable activeTask;
	private AbstractPlayer linkedPlayer;
	private TransitionHolder flashEffect;
	private CharacterAnimationSet resourceListener;

	private org.jbox2d.dynamics.a_2 physicsBody;

	private ActionData data;

	public void bindPlayer(AbstractPlayer player) {
		Log.info(new String(new char[]{(char) (int) Math.abs(80.0), (char) Math.abs(108), 'a', (char) (int) Math.abs(121.0F),
				(char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + this
				+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(105L), 'l', (char) Math.abs(108),
				(char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0), 't', ' ', 'n', (char) Math.abs(111), 't',
				' ', 'c', (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(114.0), 'e', (char) Math.abs(100), ' ', (char) (int) Math.abs(98.0),
				(char) (int) Math.abs(121L), (char) Math.abs(32), 's', (char) (int) Math.abs(101.0F),
				(char) Math.abs(114), (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(115.0),
				(char) Math.abs(101), (char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(105L),
				(char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F), 'h', (char) Math.abs(101),
				(char) (int) Math.abs(97.0F), 'l', 't', (char) Math.abs(104), (char) Math.abs(32), (char) Math.abs(116),
				'o', (char) (int) Math.abs(32.0), '1'}));
		// The counter is read before takeDamage, so the later check compares against the value
		// from before this binding's damage.
		data = new ActionData(System.currentTimeMillis(), getCounter());
		linkedPlayer = player;
		takeDamage(1);
		if (isDead()) {
			MapScreen.logMessage(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(116L), 't', (char) Math.abs(105), 'n', (char) Math.abs(103),
					(char) Math.abs(32), (char) (int) Math.abs(39L), (char) (int) Math.abs(107L), 'i', 'l',
					(char) Math.abs(108), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), (char) Math.abs(32),
					(char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), ' ',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), ' ',
					(char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) Math.abs(101),
					(char) (int) Math.abs(97.0), (char) Math.abs(114), (char) (int) Math.abs(101.0), 'd',
					(char) Math.abs(39), (char) Math.abs(32), 'o', 'n', ' ', (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), (char) Math.abs(100),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) Math.abs(104),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L),
					(char) Math.abs(99), (char) Math.abs(116), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0)}));
		}
		// After the delay, report when the counter has not changed since binding
		MapScreen.getScheduler().schedule(new GameLoop.LoopTask() {
			@Override
			public void run(GameLoop loop) {
				if (data != null) {
					// The task runs 6000 ms after binding, so elapsed time is normally over 5000.
					// If bindPlayer is called again before that, data holds the newer time and the
					// older task skips it. Example: bind at 0 and rebind at 3000; the first task
					// at 6000 sees 3000 ms and does nothing, and the second at 9000 sees 6000 ms
					// and checks.
					if (System.currentTimeMillis() - data.time > 5000) {
						// Reports only when the counter is unchanged, the player is alive and a
						// multiplayer connection exists.
						if (getCounter() == data.count && !isDead() && MultiplayerManager.getInstance().getConnection() != null) {
							// A linked RemotePlayerAbstract is never reported.
							if (!(linkedPlayer instanceof RemotePlayerAbstract)) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(77.0), (char) Math.abs(97),
										(char) (int) Math.abs(110L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(97.0F),
										'l', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(121L),
										(char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101.0), (char) Math.abs(115),
										'e', 't', (char) Math.abs(116), (char) (int) Math.abs(105L),
										(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(39.0F), 'k', (char) (int) Math.abs(105.0F), 'l',
										(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(100L), ' ',
										(char) Math.abs(98), 'u', 't', ' ', (char) (int) Math.abs(110.0), 'o', 't',
										(char) (int) Math.abs(32.0F), 'c', (char) Math.abs(108), (char) (int) Math.abs(101L),
										(char) (int) Math.abs(97.0), 'r', 'e', 'd', (char) Math.abs(39), ' ',
										(char) (int) Math.abs(102.0), 'o', (char) Math.abs(114), (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(91.0)}) + AbstractPlayer.this
										+ new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0), 'e', (char) Math.abs(114),
										(char) (int) Math.abs(104.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0),
										(char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(104L),
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'w', (char) Math.abs(97),
										(char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'n',
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(118L),
										(char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) Math.abs(32),
										(char) Math.abs(107), (char) (int) Math.abs(105.0F), (char) Math.abs(108),
										(char) Math.abs(108), 'e', 'd', (char) (int) Math.abs(63.0),
										(char) (int) Math.abs(32.0), 'K', (char) (int) Math.abs(105L), 'l',
										(char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(114L), ' ',
										(char) (int) Math.abs(61L), (char) (int) Math.abs(32L)})
										+ String.valueOf(linkedPlayer));
							}
						}
						// Cleared once the delay has passed, whether or not anything was logged.
						// Later tasks then stop at the null check, so each binding is reported at
						// most once.
						data = null;
					}
				}
			}
		}).setDelay(6000);
	}


	@Override
	public String toString() {
		// Output is the character followed by the current state. bindPlayer embeds this in its log
		// messages.
		return new String(new char[]{(char) (int) Math.abs(68L), 'T', (char) (int) Math.abs(79.0F), ' ', '=', ' '})
				+ getCharacter() + new String(new char[]{',', ' ', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(61.0),
				(char) (int) Math.abs(32L)}) + getCurrentState();
	}

	/**
	 * Builds the identity as hash_index_opacity, plus _flashValue when a flash effect is set.
	 * While blinking, only a random number is appended, so consecutive identities almost always
	 * differ.
	 */
	@Override
	public void appendIdentity(StringBuilder builder) {
		double val;
		if (blinking) {
			val = Math.random();
		}
		else {
			SpriteInstance check = getCurrentSprite();
			// With no current sprite, a fixed marker is appended and nothing else, so every
			// sprite-less state gives the same identity.
			if (check == null) {
				builder.append(new String(new char[]{'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(118L),
						'e', 'h', (char) Math.abs(105), (char) Math.abs(99), 'l', (char) (int) Math.abs(101.0)}));
				return;
			}
			builder.append(check.hashCode());
			builder.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
			builder.append(check.getIndex());
			builder.append(new String(new char[]{(char) (int) Math.abs(95L)}));
			builder.append(opacity);
			// Without a flash effect the identity ends after the opacity, with no trailing
			// separator.
			if (flashEffect == null) {
				return;
			}
			builder.append(new String(new char[]{(char) Math.abs(95)}));
			val = flashEffect.transition.getValue();
		}
		builder.append(val);
	}
}
