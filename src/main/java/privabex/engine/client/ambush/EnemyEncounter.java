/*
 * Drives random encounters with enemy gang members on the map. EnemyEncounter.run checks player
 * and session state and, when allowed, hands one shared EncounterSearch to a worker. Each search
 * call either delivers a pending encounter to a candidate gangster that is now fully inside the
 * viewport, or picks a new encounter from the enemy gangs and stores it as pending. A delivered
 * encounter puts a marker on a gangster, and clicking it leads through dialogs: an introduction
 * that marks a member known and raises hostility for gangs with no known member, or a product sale
 * offer for gangs that have one, while timed pending actions clear markers the player leaves
 * alone.
 */
package privabex.engine.client.ambush;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.PrivabexEngineCoreLoader.TrackedEntity;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.tasks.Widget;

/**
 * Holds a single EncounterSearch for its whole lifetime, so the pending-encounter state kept in
 * that search survives between runs; run is the only entry point and never performs the search
 * itself.
 */
public class EnemyEncounter extends NamedTask {
	/**
	 * Gates run: the search is only submitted when this throttle, built with 1000, reports
	 * elapsed, on top of the search's own throttle inside EncounterSearch.
	 */
	private Throttle cooldown = new Throttle(1000);
	MapScreen game;
	/**
	 * Created once with the encounter object and resubmitted on every run that passes its guards;
	 * EncounterSearch.perform is synchronized, so overlapping submissions run one after another
	 * instead of interleaving on its fields.
	 */
	private WorkerTask scheduledTask = PrivabexEngineCoreLoader.getPlatform().getWorkerHost()
			.createTask(new EncounterSearch(this));

	/**
	 * Describes one kind of encounter as a random roll plus a fixed message. With a private
	 * constructor only code inside EnemyEncounter can subclass it, and the two static variants
	 * below are used as keys for tracked entities.
	 */
	public abstract static class EncounterVariant {
		private EncounterVariant() {
		}

		public abstract float rollChance();

		public abstract String getMessage();
	}

	/**
	 * Marker subtype used for both the sale offer and the introduction offer; when an AI or remote
	 * player carries one, the search leaves that marker alone instead of expiring it.
	 */
	static class EnemyConfrontation extends PlayerMarker {

		public EnemyConfrontation(AbstractPlayer ai, Callback action) {
			super(ai, action);

		}

	}

	/**
	 * Worker-side search with two modes kept in its fields: while onFound is set an encounter is
	 * pending and candidates lists the gangsters it may appear on; while onFound is null a new
	 * encounter is looked for. onFound, searchTimer and candidates are always set together and
	 * cleared together.
	 */
	static class EncounterSearch implements Callback {

		final EnemyEncounter enemyEncounter;
		/**
		 * Limits new-encounter searches to one per elapsed interval of this throttle, built with
		 * 5000, unless forced is set.
		 */
		Throttle searchThrottle;

		private CallbackParam<Gangster> onFound;
		private Stopwatch searchTimer;
		private List<AbstractPlayer> candidates;
		/**
		 * Set when a pending encounter expires without being shown, so the next call skips the
		 * search throttle and the tracked-entity waiting windows; it is cleared only when a
		 * pending encounter is delivered.
		 */
		private boolean forced;
		/**
		 * Reused scratch list, cleared once per search. It is only non-empty at the moment a gang
		 * qualifies, and that path returns, so the second gang loop always starts with it empty.
		 */
		private List<AbstractPlayer> nearbyGangsters;

		EncounterSearch(EnemyEncounter enemyEncounter) {
			this.enemyEncounter = enemyEncounter;
			searchThrottle = new Throttle(5000);
			nearbyGangsters = new ArrayList<>();
		}

		@Override
		public synchronized void perform() {

			// Pending mode: no new search happens while an encounter waits for one of its
			// candidates to come on screen.
			if (onFound != null) {

				// A pending encounter that finds no fully visible candidate within 60000 ms of its
				// stopwatch is dropped, and forced is set so the next call searches again without
				// waiting on any throttle or window.
				if (searchTimer.elapsed() > 60000L) {
					Log.debug(new String(new char[]{'E', (char) Math.abs(120), (char) (int) Math.abs(112.0F), 'i', 'r',
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), ' ',
							(char) Math.abs(113), 'u', 'e', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(101.0F),
							(char) Math.abs(100), ' ', 'g', 'o', (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F),
							(char) Math.abs(105), (char) (int) Math.abs(112.0F)}));
					onFound = null;
					searchTimer = null;
					candidates = null;
					forced = true;
				} else {
					// Prefer candidates without an anchor position
					for (AbstractPlayer c : candidates) {
						// Gangsters with an anchor position are skipped in this pass only; the
						// fallback pass below takes them if no other candidate is visible.
						if (c instanceof Gangster && ((Gangster) c).getAnchorPosition() != null) {
							continue;
						}
						// A candidate counts as visible only when its bounds, grown through
						// inflate by its own width, fit entirely inside the viewport, so a
						// gangster just touching the screen edge does not qualify.
						Rectangle r = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
						RectangleMutable r2 = new RectangleMutable(c.getBounds());
						r2.inflate(c.getWidth());
						if (r.containsRectangle(r2)) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(65L), 'd', 'd', 'i',
									(char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0), 'g',
									(char) (int) Math.abs(111.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(115L),
									(char) (int) Math.abs(105L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F), 'r', (char) Math.abs(32),
									(char) Math.abs(99), (char) (int) Math.abs(104L), 'a', 'r', (char) (int) Math.abs(97.0),
									'c', 't', (char) (int) Math.abs(101.0F), (char) Math.abs(114), ' ', (char) Math.abs(91)})
									+ c + new String(new char[]{(char) Math.abs(93)}));

							// The cast holds because candidates is copied from nearbyGangsters,
							// which only ever receives Gangster instances. All pending state is
							// cleared and forced reset right after delivery, so the next call goes
							// back to searching under the normal throttle.
							onFound.perform((Gangster) c);
							onFound = null;
							searchTimer = null;
							candidates = null;
							forced = false;

							return;
						}
					}
					// Otherwise take any visible candidate
					for (AbstractPlayer c : candidates) {
						// Fallback pass with the same visibility test, now allowing anchored
						// gangsters; the first match in list order wins.
						Rectangle r = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
						RectangleMutable r2 = new RectangleMutable(c.getBounds());
						r2.inflate(c.getWidth());
						if (r.containsRectangle(r2)) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), 'd', 'd', 'i',
									(char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(103L),
									(char) Math.abs(111), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0),
									(char) (int) Math.abs(105.0), (char) Math.abs(112), ' ', (char) Math.abs(102),
									(char) (int) Math.abs(111L), 'r', (char) Math.abs(32), (char) (int) Math.abs(99L), 'h',
									'a', 'r', (char) (int) Math.abs(97.0), (char) Math.abs(99), (char) (int) Math.abs(116L),
									'e', 'r', ' ', (char) (int) Math.abs(91.0)}) + c
									+ new String(new char[]{(char) (int) Math.abs(93.0F)}));

							onFound.perform((Gangster) c);
							onFound = null;
							searchTimer = null;
							candidates = null;
							forced = false;

							return;
						}
					}
					// No candidate is visible yet, so the pending encounter is kept for the next
					// call instead of falling through to a new search.
					return;
				}
			}

			// Search mode runs at most once per throttle interval; a forced call bypasses this
			// check.
			if (!searchThrottle.isElapsed() && !forced) {
				return;
			}

			AbstractPlayer checkGang = null;
			// Minimum centre-to-centre distance between a marker candidate and the target; closer
			// members are rejected, except the target itself in the second gang loop.
			final int MAXDIST = 800;

			// AI player
			for (final AI ai : enemyEncounter.game.getMap().getAis()) {

				// Only one marked player is considered: the first AI with any marker, and remote
				// players are only scanned when no AI has one.
				if (ai.getMarker() != null) {
					checkGang = ai;
					break;
				}
			}
			if (checkGang == null) {
				// Network player

				for (RemotePlayerAbstract rp : enemyEncounter.game.getMap().getRemotePlayers().values()) {
					if (rp.getMarker() != null) {
						checkGang = rp;
						break;
					}
				}

			}

			// A marker on an AI or remote player blocks every new encounter until it is removed
			// here or elsewhere.
			if (checkGang != null) {
				if (!(checkGang.getMarker() instanceof EnemyConfrontation)) {
					// The marker is expired when its owner's bounds are not visible at all, or
					// when they are outside the view and the marker's stopwatch has passed 60000
					// ms; a marker still in view is kept however old it is.
					if (!enemyEncounter.game.isRectangleVisible(checkGang.getBounds())
							|| (!enemyEncounter.game.isRectInView(checkGang.getBounds())
									&& checkGang.getMarker().getStopwatch().elapsed() > 60000L)) {
						Log.debug(new String(new char[]{'E', 'x', (char) Math.abs(112), 'i', (char) (int) Math.abs(114L),
								(char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(103),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(111L),
								(char) (int) Math.abs(115L), (char) Math.abs(115), (char) (int) Math.abs(105.0), 'p',
								(char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(109L),
								(char) (int) Math.abs(32L), (char) Math.abs(99), 'h', (char) Math.abs(97), 'r',
								(char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(91L)})
								+ checkGang + new String(new char[]{(char) (int) Math.abs(93.0)}));
						// Read the sequencer before clearing the listener. The timeouts below
						// treat a null getMarker() as finished.
						PrivabexEngineCoreLoader.getInstance().removeDrawable(checkGang.getMarker());
						checkGang.setMarker(null);
						// Clearing checkGang lets this same call go on to search for a new
						// encounter.
						checkGang = null;
					}
				}
			}

			// Any marked player that survived the expiry check stops the search for this call.
			if (checkGang != null) {
				return;
			}

			nearbyGangsters.clear();
			// First gang loop: gangs with no known member, tracked under rareVariant. Like the
			// second loop it requires the player's respect to reach MIN_GOSSIP_LEVEL.
			if (enemyEncounter.game.getPlayer().getProfile().getRespect() >= GameConstants.MIN_GOSSIP_LEVEL) {
				for (EnemyGangInstance gi : enemyEncounter.game.getMap().getEnemyGangs()) {
					// Hostility ceiling for this loop: 50 when IAP exclusives are present,
					// otherwise 50 plus 20 times the effect percent of the single-product purchase
					// action; an effect percent of -0.5 would give 50 - 10 = 40, so a gang at 45%
					// hostility is skipped.
					float playerResist = !PrivabexEngineCoreLoader.getInstance().getIapExclusives().isEmpty() ? 50.0F
							: 50.0F - EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_BUY_PRODUCT_SINGLE
									.getEffectPercent() * -1.0F * 20.0F;
					if (gi.getGang().getHostilityPercent() > playerResist) {
						continue;
					}

					// Any known member leaves the gang to the second loop, so this loop only
					// introduces gangs the player has not met.
					boolean alreadyCurrent = false;
					for (final Gangster gm : gi.getGangsters(false)) {
						if (gm.getCharacter().isKnown()) {
							alreadyCurrent = true;
							break;
						}
					}

					if (alreadyCurrent) {
						continue;
					}

					// The tracked entity is looked up by variant, not by gang, and its stopwatch
					// and value decide how long every gang in this loop must wait.
					final TrackedEntity tc = PrivabexEngineCoreLoader.getInstance().getTrackedEntity(rareVariant);
					if (!forced) {
						// The waiting window grows linearly with hostility, from 300000 ms at 0%
						// to 7200000 ms at 50%; at 25% it is 300000 + 6900000 * 0.5 = 3750000 ms.
						long open = Math.round(300000L + 6900000L * (gi.getGang().getHostilityPercent() / 50.0F));
						// A positive tracked value scales the window, floored at 300000 ms;
						// 3750000 with a value of 0.5 becomes 1875000, while a value of 0.05 gives
						// 187500, which is raised to 300000.
						if (tc.getValue() > 0.0F) {
							open = Math.round(Math.max(300000.0F, open * tc.getValue()));
						}

						// The gang is passed over until the variant's stopwatch has run for the
						// whole window.
						if (tc.getStopwatch().elapsed() < open) {
							continue;
						}
					}

					// We select one squad member
					Gangster target = null;
					// The target is the first player in the state of gi.getGangster() other than
					// that gangster itself.
					for (AbstractPlayer c : gi.getGangster().getState().getPlayers()) {
						if (!c.equals(gi.getGangster())) {
							target = (Gangster) c;
							break;
						}
					}

					if (target == null) {
						continue;
					}
					// Marker candidates must be other gang members in a different state, at least
					// MAXDIST from the target, with visible bounds and a hitbox not in view; the
					// target itself is never a candidate in this loop.
					for (Gangster x : gi.getGangsters(true)) {

						if (!x.equals(target) && !TextUtils.equalsNullSafe(x.getState(), target.getState())
								&& GeometryUtil.distanceBetween(x.getCenterPosition(), target.getCenterPosition()) >= MAXDIST
								&& enemyEncounter.game.isRectangleVisible(x.getBounds()) && !enemyEncounter.game.isRectInView(x.getHitbox())) {
							nearbyGangsters.add(x);
						}
					}

					// A gang without such candidates is skipped, and a later gang can still
					// qualify in this same call.
					if (nearbyGangsters.isEmpty()) {
						continue;
					}
					Log.debug(new String(new char[]{'A', 'd', 'd', (char) (int) Math.abs(105.0F),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(103.0F), 'o', 's', (char) (int) Math.abs(115.0), 'i',
							(char) (int) Math.abs(112.0F), (char) Math.abs(32), (char) (int) Math.abs(102.0),
							(char) (int) Math.abs(111.0), 'r', ' ', (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0F), ' ', 'g',
							(char) (int) Math.abs(97.0F), (char) Math.abs(110), (char) Math.abs(103), ' ',
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0), 'a', 'l', 'e',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), 'f',
							(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
							(char) (int) Math.abs(103L), 'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + gi
							+ new String(new char[]{']', ',', (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(97.0F), (char) Math.abs(110), 'd', (char) Math.abs(105),
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L),
							(char) (int) Math.abs(101.0F), (char) Math.abs(115), (char) Math.abs(32),
							(char) (int) Math.abs(61.0), (char) (int) Math.abs(32L)}) + nearbyGangsters.size()
							+ new String(new char[0]));
					// Copying keeps candidates apart from nearbyGangsters, which the next search
					// clears. The encounter is only stored here; the pending branch delivers it on
					// a later call once a candidate is fully visible.
					candidates = new ArrayList<AbstractPlayer>(nearbyGangsters);
					searchTimer = new Stopwatch(false);
					onFound = new EncounterStart(this, tc, target);

					return;
				}
			}

			// Second gang loop: gangs at or below 50% hostility that already have a known member,
			// tracked under commonVariant.
			if (enemyEncounter.game.getPlayer().getProfile().getRespect() >= GameConstants.MIN_GOSSIP_LEVEL) {
				for (EnemyGangInstance gi : enemyEncounter.game.getMap().getEnemyGangs()) {
					if (gi.getGang().getHostilityPercent() > 50.0F) {
						continue;
					}

					Gangster target = null;
					// The first known member becomes the target of the sale offer.
					for (final Gangster gm : gi.getGangsters(false)) {
						if (gm.getCharacter().isKnown()) {
							target = gm;
							break;
						}
					}

					if (target == null) {
						continue;
					}

					final TrackedEntity tc = PrivabexEngineCoreLoader.getInstance().getTrackedEntity(commonVariant);
					if (!forced) {
						// Upper bound of the window: 7200000 ms, halved to 3600000 when IAP
						// exclusives are present.
						long open = Math.round(2 * 60 * 60 * 1000 * (!PrivabexEngineCoreLoader.getInstance().getIapExclusives().isEmpty() ? .5 : 1));
						// Lower bound of the window: 1200000 ms, or 600000 with IAP exclusives.
						long open2 = Math.round((!PrivabexEngineCoreLoader.getInstance().getIapExclusives().isEmpty() ? 1 : 2) * 10 * 60 * 1000);
						// Interpolates between the bounds by hostility / 50; without exclusives at
						// 25% hostility this is 1200000 + (7200000 - 1200000) * 0.5 = 4200000 ms.
						open2 = Math.round(open2 + (open - open2) * (gi.getGang().getHostilityPercent() / 50.f));
						if (tc.getValue() > 0) {
							// A positive tracked value scales the window, floored at 1200000 ms
							// without exclusives and at 0 with them; 4200000 with a value of 0.5
							// gives 2100000.
							open2 = Math.round(Math.max(!PrivabexEngineCoreLoader.getInstance().getIapExclusives().isEmpty() ? 0 : 20 * 60 * 1000f, open2 * tc.getValue()));
						}

						if (tc.getStopwatch().elapsed() < open2) {
							continue;
						}
					}

					// Candidates
					for (Gangster c : gi.getGangsters(true)) {
						// Unlike the first loop, the target itself qualifies when its bounds are
						// visible and its hitbox is not in view; other members still need a
						// different state and a distance of at least MAXDIST.
						if ((c.equals(target) || !TextUtils.equalsNullSafe(c.getState(), target.getState()))
								&& (c.equals(target) || !(GeometryUtil.distanceBetween(c.getCenterPosition(), target.getCenterPosition()) < MAXDIST))
								&& enemyEncounter.game.isRectangleVisible(c.getBounds()) && !enemyEncounter.game.isRectInView(c.getHitbox())) {
							nearbyGangsters.add(c);
						}
					}

					if (nearbyGangsters.isEmpty()) {
						continue;
					}
					// The sale offer is built now but only runs after delivery, either directly on
					// the target or after the assist dialog shown on another member.
					final GangFight gf2 = new GangFight(this, target, gi);

					candidates = new ArrayList<AbstractPlayer>(nearbyGangsters);
					searchTimer = new Stopwatch(false);
					onFound = new AssistEncounter(this, tc, target, gf2);
					return;

				}
			}
		}

		/**
		 * Starts the sale offer on one gangster: puts an offer marker on it and queues a timeout
		 * that removes the marker if the player leaves it alone.
		 */
		static class GangFight implements Callback {

			final EncounterSearch encounterSearch;
			final Gangster gangster;
			final EnemyGangInstance instance;

			GangFight(EncounterSearch encounterSearch, Gangster gangster, EnemyGangInstance instance) {
				this.encounterSearch = encounterSearch;
				this.gangster = gangster;
				this.instance = instance;
			}

			public void perform() {
				// Clicking this marker runs SellBatch.
				PlayerMarker pm = new EnemyConfrontation(gangster, new SellBatch(this));
				gangster.setMarker(pm);
				// Queued after the marker is set, so the timeout's isDone, which needs a null
				// marker, is false from the start.
				encounterSearch.enemyEncounter.game.addPendingAction(new SellTimeout(this));
			}

			/**
			 * Pending game task that clears the sale offer once 360000 ms have passed on its own
			 * stopwatch, which starts when the task is built.
			 */
			static class SellTimeout implements MapScreen.Task {
				final GangFight gangFight;
				private Stopwatch timer;

				SellTimeout(GangFight gangFight) {
					this.gangFight = gangFight;
					timer = new Stopwatch(false);
				}

				@Override
				public void execute() {
					// After 360000 ms the drawn marker, the set marker and completion callback are
					// dropped.
					if (timer.elapsed() > 360 * 1000) {
						Log.debug(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(110.0F), 'e', 'm',
								(char) (int) Math.abs(121L), ' ', 'g', (char) Math.abs(97), 'n', (char) Math.abs(103),
								(char) Math.abs(32), 'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
								(char) (int) Math.abs(108.0F), (char) Math.abs(101), 'r', ' ', (char) Math.abs(98),
								(char) (int) Math.abs(117.0), (char) Math.abs(121), ' ', (char) Math.abs(111),
								(char) (int) Math.abs(102.0), (char) Math.abs(102), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(109L),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0),
								(char) Math.abs(111), (char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0)}));
						Stats.logResource(Stats.StatsResource.PRODUCTSOLDTOENEMYDEALER_BATCH_TIMEDOUT);
						PrivabexEngineCoreLoader.getInstance().removeDrawable(
								gangFight.gangster.getMarker());
						gangFight.gangster.setMarker(null);
						// Clears the completion callback that SellBatch set, together with the
						// marker.
						gangFight.gangster.setCompletionCallback(null);

					}

				}

				@Override
				public boolean isDone() {
					// Done only when both the marker and the gangster behaviour are gone; a
					// cleared marker alone does not finish the task.
					return gangFight.gangster.getMarker() == null
							&& gangFight.gangster.getGangsterBehavior() == null;
				}
			}

			/**
			 * Sizes the batch and starts the offer when the marker is clicked.
			 */
			static class SellBatch implements Callback {
				final GangFight gangFight;

				SellBatch(GangFight gangFight) {
					this.gangFight = gangFight;
				}

				@Override
				public void perform() {
					Stats.logResourceDetail(
							Stats.StatsResource.GOSSIP_CLICKED,
							new String(new char[]{'G', (char) Math.abs(97), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(100.0), 'e', (char) Math.abs(97), 'l',
							(char) Math.abs(101), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), (char) Math.abs(112),
							'u', (char) (int) Math.abs(114.0), (char) Math.abs(99), (char) (int) Math.abs(104.0),
							(char) (int) Math.abs(97L), 's', 'e', ' ', (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0),
							(char) (int) Math.abs(102L), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F)}));
					// Capacity is 20% of the gang's members, rounded and never below 1; 12 members
					// give round(2.4) = 2, and 3 members give round(0.6) = 1, which stays 1.
					int capacity = Math
							.max(1,
									Math.round(gangFight.instance
											.getGangsters(false).length
											* 20.0F
											/ 100f));
					// Math.round(5 * random) yields 0 to 5 and 0 is lifted to 1, so iterations
					// ranges from 1 to 5, with 1 the most likely at about three chances in ten.
					int iterations = (int) Math.max(1,
							Math.round(5 * Math.random()));

					// Capacity 2 and iterations 3 give a batch of 6, priced at 6 times
					// BATCH_UNIT_PRICE and requiring 600 units of product.
					int batchSize = (capacity * iterations);
					final int pricePerUnit = GameConstants.BATCH_UNIT_PRICE;
					final int price = pricePerUnit * batchSize;
					Callback sellOffer = new SellOffer(this, price, batchSize,
							batchSize * 100);
					// Registered as the gangster's completion callback and also run immediately.
					gangFight.gangster.setCompletionCallback(sellOffer);
					sellOffer.perform();
				}

				/**
				 * Holds the batch terms: the cash price, the count shown in the dialog, and the
				 * product units taken from the player.
				 */
				static class SellOffer implements Callback {
					final SellBatch sellBatch;
					final int price;
					final int count;
					final int required;

					SellOffer(SellBatch sellBatch, int price, int count,
							int required) {
						this.sellBatch = sellBatch;
						this.price = price;
						this.count = count;
						this.required = required;
					}

					@Override
					public void perform() {
						// Has the player approach the gangster, handing over SellConfirm,
						// SellNegotiation and a callback that shows a short timed dialog;
						// approachAndTransact decides which of them runs.
						sellBatch.gangFight.encounterSearch.enemyEncounter.game
								.getPlayer()
								.approachAndTransact(
										sellBatch.gangFight.gangster,
										true,
										null,
										new SellConfirm(this),
										null, true, null,
										new SellNegotiation(this), new Callback() {

											@Override
											public void perform() {
												TimedDialog td2 = new TimedDialog(
														new String(new char[]{(char) (int) Math.abs(77.0), 'o', 'v', 'e', (char) (int) Math.abs(32.0),
														'c', (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(115L), 'e',
														(char) (int) Math.abs(114L), (char) (int) Math.abs(46.0)}));
												td2.addToScreen();
											}
										});
					}

					/**
					 * Finishes the sale on the screen side: a speech bubble picked from
					 * dealThanks, a floating cash bonus of the offer price, then a refresh and a
					 * reset of the map screen.
					 */
					static class SellConfirm implements Callback {
						final SellOffer sellOffer;

						SellConfirm(SellOffer sellOffer) {
							this.sellOffer = sellOffer;
						}

						@Override
						public void perform() {
							SettingsStore
									.readLong(SoundManager.ambientLoopTrack);
							sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
									.createSpeechBubble(
											Utterances
													.pickUtterance(Utterances.dealThanks),
											sellOffer.sellBatch.gangFight.gangster);

							sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
									.getPlayer().dropBonus(
											FloatingBonusType.CASH,
											sellOffer.price);

							sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
									.refresh();

							sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
									.reset();
						}
					}

					/**
					 * Turns the two characters to face each other and opens the sale dialog, which
					 * pauses the game; afterSale goes to the dialog and runs only after an
					 * accepted sale.
					 */
					static class SellNegotiation implements
							CallbackParam<Callback> {
						final SellOffer sellOffer;

						SellNegotiation(SellOffer sellOffer) {
							this.sellOffer = sellOffer;
						}

						@Override
						public void perform(final Callback afterSale) {

							final GangFight gf = sellOffer.sellBatch.gangFight;
							gf.gangster
									.faceTowards(gf.encounterSearch.enemyEncounter.game
											.getPlayer());
							sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
									.getPlayer().faceTowards(
											sellOffer.sellBatch.gangFight.gangster);
							// The dialog title is the gangster's worker name, and the amount is
							// the batch count at BATCH_UNIT_PRICE per unit of the first product
							// type.
							Widget d2 = new SellDialog(this, null,
									sellOffer.sellBatch.gangFight.gangster
											.getCharacter().getWorkerName(),
									ProductType.firstProduct, sellOffer.count,
									GameConstants.BATCH_UNIT_PRICE,
									ProductType.firstProduct.getName(), afterSale);
							d2.setPausesGame(true);
							d2.addToScreen();
						}

						static class SellDialog extends ConfirmDialog {

							final SellNegotiation sellNegotiation;
							final Callback afterSale;

							SellDialog(SellNegotiation sellNegotiation,
									TargetInfo fromNode, String title,
									ProductType res, int amount, int pricePerUOM,
									String uom, Callback afterSale) {
								super(fromNode, title, res, amount, pricePerUOM,
										uom);
								this.sellNegotiation = sellNegotiation;
								this.afterSale = afterSale;

							}

							@Override
							protected void onAccept() {

								// Holds the player's product count from getDrugs, which is
								// compared with the units the offer requires.
								int money = sellNegotiation.sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
										.getPlayer().getProfile().getDrugs();

								// Short of product, for example 500 units against a 600
								// requirement, only a timed notice is shown and the dialog stays
								// open.
								if (money < sellNegotiation.sellOffer.required) {
									TimedDialog td2 = new TimedDialog(
											new String(new char[]{'N', 'o', (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
											(char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(103.0F),
											(char) (int) Math.abs(104.0F), ' ', (char) Math.abs(112), (char) (int) Math.abs(114.0F),
											(char) (int) Math.abs(111L), (char) (int) Math.abs(100.0F), 'u', (char) (int) Math.abs(99L), 't',
											(char) Math.abs(33)}), true);
									td2.addToScreen();
									return;
								}

								final Gangster toAttack = sellNegotiation.sellOffer.sellBatch.gangFight.gangster;
								// Without a gangster behaviour the accept does nothing and the
								// dialog stays open.
								if (toAttack.getGangsterBehavior() == null) {
									return;
								}

								// Cleared before the trade, so the gangster's completion callback
								// no longer points at this offer.
								sellNegotiation.sellOffer.sellBatch.gangFight.gangster
										.setCompletionCallback(null);

								Stats.logResource(
										Stats.StatsResource.PRODUCTSOLDTOENEMYDEALER_BATCH);

								// Deducts exactly the required units; the check above keeps the
								// result at zero or more.
								sellNegotiation.sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
										.getPlayer()
										.getProfile()
										.setDrugs(sellNegotiation.sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
												.getPlayer()
												.getProfile()
												.getDrugs()
												- sellNegotiation.sellOffer.required);

								// Credits the offer price through adjustStat.
								sellNegotiation.sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
										.getPlayer()
										.adjustStat(sellNegotiation.sellOffer.price);

								// Applies the batch-sale relationship action once to this
								// gangster's gang.
								sellNegotiation.sellOffer.sellBatch.gangFight.encounterSearch.enemyEncounter.game
										.getMap()
										.changeGangHostility(sellNegotiation.sellOffer.sellBatch.gangFight.gangster
												.getEnemyGangInstance(),
												EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_SELL_PRODUCT_BATCH,
												1);

								removeFromScreen();
								afterSale.perform();

							}

							@Override
							protected void onDecline() {
								// Declining removes the dialog but leaves the marker and the
								// completion callback in place, and SellTimeout clears them later.
								Stats.logResource(Stats.StatsResource.PRODUCTSOLDTOENEMYDEALER_BATCH_DECLINE);
								removeFromScreen();

								// A task scheduled with scheduleIn(200) has the gangster speak a
								// follow-up line after the dialog is gone.
								new ChargeAfterDelay(this).scheduleIn(200);
							}

							static class ChargeAfterDelay extends ScheduledTask {

								final SellDialog sellDialog;

								ChargeAfterDelay(SellDialog sellDialog) {
									this.sellDialog = sellDialog;
								}

								@Override
								public void onTick() {
									// Sends the gangster's spoken line from followUpLines as a map
									// screen message.
									MapScreen.getInstance()
											.sendMessage(sellDialog.sellNegotiation.sellOffer.sellBatch.gangFight.gangster
													.speak(Utterances.followUpLines));
								}
							}
						}
					}
				}
			}

		}

		/**
		 * Delivers a second-loop encounter: it reports the encounter, restarts the variant's wait,
		 * then either starts the sale at once or routes through a dialog about the target.
		 */
		static class AssistEncounter implements CallbackParam<Gangster> {
			final EncounterSearch encounterSearch;
			final TrackedEntity trackedEntity;
			final Gangster target;
			final Callback fight;

			AssistEncounter(EncounterSearch encounterSearch,
					TrackedEntity trackedEntity, Gangster target, Callback fight) {
				this.encounterSearch = encounterSearch;
				this.trackedEntity = trackedEntity;
				this.target = target;
				this.fight = fight;
			}

			@Override
			public void perform(final Gangster gm) {

				PrivabexEngineCoreLoader
						.reportMessage(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(100.0F), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(32L), 'r', (char) Math.abs(97), (char) (int) Math.abs(110.0),
								(char) (int) Math.abs(100.0F), (char) Math.abs(111), (char) (int) Math.abs(109.0),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0),
								(char) (int) Math.abs(99L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), 'r',
								(char) Math.abs(101), (char) (int) Math.abs(110.0), 'c', (char) Math.abs(101),
								(char) (int) Math.abs(32.0), '\''})
								+ trackedEntity.getEncounter().getMessage()
								+ new String(new char[]{'\'',
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(102.0F),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
								(char) (int) Math.abs(32L)})
								+ TextUtils.formatDuration(trackedEntity.getStopwatch().elapsed())
								+ new String(new char[]{(char) (int) Math.abs(32.0),
								'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), (char) Math.abs(121),
								(char) (int) Math.abs(32L), 't', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0F),
								(char) Math.abs(101)}));
				// Resetting the tracked entity restarts the waiting window that the search checks
				// for this variant.
				trackedEntity.reset();

				// When the visible candidate is the target, the sale marker goes straight onto it;
				// otherwise a plain marker on the other member leads to the assist dialog first.
				if (gm.equals(target)) {
					fight.perform();
				} else {
					PlayerMarker pm = new PlayerMarker(gm, new AssistDialog(this));
					gm.setMarker(pm);
				}

			}

			/**
			 * Runs when the helper's marker is clicked: shows a dialog about the target that
			 * points at its live position, and starts the sale once that dialog is hidden.
			 */
			static class AssistDialog implements Callback {
				final AssistEncounter assistEncounter;

				AssistDialog(AssistEncounter assistEncounter) {
					this.assistEncounter = assistEncounter;
				}

				@Override
				public void perform() {
					Stats.logResourceDetail(Stats.StatsResource.GOSSIP_CLICKED,
							new String(new char[]{(char) Math.abs(65), 'I', ' ', (char) (int) Math.abs(103.0), 'a',
							(char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 'd',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), 'l', 'e', (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0F),
							(char) (int) Math.abs(121.0), (char) Math.abs(32), (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(102.0), (char) Math.abs(102), 'e', 'r', (char) (int) Math.abs(32.0F),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(112.0)}));
					// The position is read from the target on every call, so the pointer follows
					// it as it moves.
					DistanceMarker.Locatable l = new AssistPosition(this);
					String msg = Utterances
							.buildDealerIntro(assistEncounter.target.getCharacter().getWorkerName());
					new EntityDialog(
							assistEncounter.target.getCharacter().getSpritePath(),
							assistEncounter.target.getCharacter().getWorkerName(), l, null,
							EntityDialog.DEFAULT_OPTIONS, (short) 50,
							false, new AssistDialogClose(this),
							new HorizontalLayout(new TextElement[]{new TextElement(msg)}));

				}

				/**
				 * Reports the target's current centre.
				 */
				static class AssistPosition implements DistanceMarker.Locatable {
					final AssistDialog assistDialog;

					AssistPosition(AssistDialog assistDialog) {
						this.assistDialog = assistDialog;
					}

					@Override
					public double getX() {
						return assistDialog.assistEncounter.target.getCenterX2();
					}

					@Override
					public double getY() {
						return assistDialog.assistEncounter.target.getCenterY2();
					}
				}

				/**
				 * Receives the built dialog, makes it full screen and game-pausing, and hooks the
				 * sale to its hide event before showing it.
				 */
				static class AssistDialogClose implements
						CallbackParam<EntityDialog> {
					final AssistDialog assistDialog;

					AssistDialogClose(AssistDialog assistDialog) {
						this.assistDialog = assistDialog;
					}

					@Override
					public void perform(EntityDialog ed) {
						ed.enableFullScreen();
						ed.setPausesGame(true);
						// Set before showDialog, so the hook is already in place whenever the
						// dialog is hidden.
						ed.setHideCallback(new AssistDialogAction(
								this));
						assistDialog.assistEncounter.encounterSearch.enemyEncounter.game.showDialog(ed);
					}

					static class AssistDialogAction implements Callback {
						final AssistDialogClose assistDialogClose;

						AssistDialogAction(AssistDialogClose assistDialogClose) {
							this.assistDialogClose = assistDialogClose;
						}

						@Override
						public void perform() {
							// Runs the GangFight built during the search, which puts the sale
							// marker on the target.
							assistDialogClose.assistDialog.assistEncounter.fight
									.perform();
						}
					}
				}
			}
		}

		/**
		 * Delivers a first-loop encounter: it reports the encounter, restarts the variant's wait
		 * and puts a plain marker on the visible candidate, while member stays the gang member
		 * being introduced.
		 */
		static class EncounterStart implements CallbackParam<Gangster> {
			final EncounterSearch encounterSearch;
			final TrackedEntity trackedEntity;
			final Gangster member;

			EncounterStart(EncounterSearch encounterSearch,
					TrackedEntity trackedEntity, final Gangster member) {
				this.encounterSearch = encounterSearch;
				this.trackedEntity = trackedEntity;
				this.member = member;
			}

			@Override
			public void perform(final Gangster gm) {

				PrivabexEngineCoreLoader.reportMessage(new String(new char[]{'A', (char) (int) Math.abs(100.0), 'd',
						(char) (int) Math.abs(105.0), 'n', 'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0),
						(char) Math.abs(97), 'n', 'd', (char) (int) Math.abs(111L), (char) Math.abs(109), ' ',
						(char) (int) Math.abs(111.0), 'c', (char) Math.abs(99), (char) (int) Math.abs(117L), 'r', 'r',
						(char) (int) Math.abs(101L), 'n', 'c', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), '\''})
						+ trackedEntity.getEncounter().getMessage()
						+ new String(new char[]{(char) (int) Math.abs(39.0), ' ', (char) (int) Math.abs(97L),
						(char) (int) Math.abs(102.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F), 'r',
						(char) Math.abs(32)})
						+ TextUtils.formatDuration(trackedEntity.getStopwatch().elapsed())
						+ new String(new char[]{(char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(112L), 'l', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0), ' ', 't',
						(char) (int) Math.abs(105L), (char) (int) Math.abs(109L), 'e'}));
				trackedEntity.reset();

				// The candidate gm carries the marker; member is the one named in the dialog that
				// follows.
				PlayerMarker pm = new PlayerMarker(gm, new GossipOffer(this,
						gm));
				gm.setMarker(pm);
			}

			/**
			 * Runs when the candidate's marker is clicked and opens an offer dialog about member.
			 */
			static class GossipOffer implements Callback {
				final EncounterStart encounterStart;
				final Gangster gangster;

				GossipOffer(EncounterStart encounterStart, Gangster gangster) {
					this.encounterStart = encounterStart;
					this.gangster = gangster;
				}

				@Override
				public void perform() {
					Stats.logResourceDetail(
							Stats.StatsResource.GOSSIP_CLICKED,
							new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(101.0), 'w',
							(char) Math.abs(32), 'g', (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0),
							(char) Math.abs(103), (char) Math.abs(32), (char) (int) Math.abs(100L), (char) Math.abs(101),
							(char) Math.abs(97), 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(32L), 't', 'i', (char) (int) Math.abs(112.0F)}));
					// Follows member's current centre, for this dialog and later for the distance
					// marker.
					DistanceMarker.Locatable l = new GangsterPosition(this);
					String msg = Utterances
							.buildDealerIntro(encounterStart.member.getCharacter()
									.getWorkerName());
					// FightAction receives the same position and intro text, which it reuses for
					// its distance marker and speech bubble.
					Callback acknowledge = new FightAction(this, l, msg);

					// Options with two button labels but only one callback, FightAction; the other
					// is null.
					EntityDialog.Options o = new EntityDialog.Options(true,
							true,
							new String(new char[]{'A', (char) Math.abs(99), (char) (int) Math.abs(99L),
							(char) (int) Math.abs(101.0), 'p', (char) Math.abs(116)}),
							new String(new char[]{'D', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99L), 'l',
							(char) (int) Math.abs(105.0F), 'n', (char) Math.abs(101)}),
							acknowledge, null);

					new EntityDialog(
							encounterStart.member.getCharacter().getSpritePath(),
							encounterStart.member.getCharacter().getWorkerName(), l, null, o,
							(short) 50, false,
							new CloseDialog(this), new HorizontalLayout(
									new TextElement[]{new TextElement(msg)}));
				}

				/**
				 * Shows the dialog full screen and pausing the game; unlike the assist path it
				 * sets no hide callback, so only the option callback moves the encounter on.
				 */
				static class CloseDialog implements CallbackParam<EntityDialog> {
					final GossipOffer gossipOffer;

					CloseDialog(GossipOffer gossipOffer) {
						this.gossipOffer = gossipOffer;
					}

					@Override
					public void perform(EntityDialog ed) {
						ed.enableFullScreen();
						ed.setPausesGame(true);
						gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.showDialog(ed);
					}
				}

				/**
				 * Sets up the introduction: a named distance marker for member, an offer marker
				 * whose click runs NegotiationAction, a speech bubble, and a 90-second timeout.
				 */
				static class FightAction implements Callback {
					final GossipOffer gossipOffer;
					final DistanceMarker.Locatable locatable;
					/**
					 * Holds the intro message rather than a name; it becomes the speech bubble
					 * text.
					 */
					final String name;

					FightAction(GossipOffer gossipOffer, DistanceMarker.Locatable locatable, String name) {
						this.gossipOffer = gossipOffer;
						this.locatable = locatable;
						this.name = name;
					}

					@Override
					public void perform() {
						Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(100.0), 'd', 'i',
								(char) (int) Math.abs(110L), (char) Math.abs(103), ' ', (char) (int) Math.abs(112.0F),
								(char) (int) Math.abs(111L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F), 'o', (char) Math.abs(32), 'n',
								(char) (int) Math.abs(101.0), 'w', (char) (int) Math.abs(32.0F), 'e', 'n', (char) Math.abs(101),
								(char) (int) Math.abs(109L), 'y', (char) (int) Math.abs(32L), (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(97.0), (char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(100L), 'e', 'a', 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F)}));
						// Distance marker labelled with member's worker name and tracking its
						// position.
						DistanceMarker dm = new DistanceMarker(gossipOffer.encounterStart.member
								.getCharacter().getWorkerName(), locatable);

						Enemy member = gossipOffer.encounterStart.member;
						PlayerMarker pm = new EnemyConfrontation(member,
								new NegotiationAction(this, dm));
						// Uses the confrontation marker type, the same one the sale offer uses.
						member.setMarker(pm);
						gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.addPendingSprite(dm);
						// Shows member's worker name over its sprite until FightTimeout clears it.
						gossipOffer.encounterStart.member.getSpriteHolder().setName(
								gossipOffer.encounterStart.member.getCharacter().getWorkerName());
						gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.createSpeechBubble(
								name, gossipOffer.gangster,
								gossipOffer.encounterStart.member);
						// Queued last, after the marker it watches is in place, so its isDone
						// starts false.
						gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.addPendingAction(new FightTimeout(this, dm));
					}

					/**
					 * Runs when member's marker is clicked: marks member known, raises the gang's
					 * hostility by 20 points, retires the distance marker and opens a dialog.
					 */
					static class NegotiationAction implements Callback {
						final FightAction fightAction;
						final DistanceMarker marker;

						NegotiationAction(FightAction fightAction,
								DistanceMarker marker) {
							this.fightAction = fightAction;
							this.marker = marker;
						}

						@Override
						public void perform() {
							Stats.logResourceDetail(
									Stats.StatsResource.GOSSIP_CLICKED,
									new String(new char[]{(char) Math.abs(78), (char) Math.abs(101), (char) Math.abs(119), (char) (int) Math.abs(32.0),
									(char) Math.abs(103), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L), 'g',
									(char) Math.abs(32), (char) Math.abs(100), 'e', (char) Math.abs(97), (char) Math.abs(108),
									(char) (int) Math.abs(101L), 'r', ' ', (char) (int) Math.abs(114L), 'e', 'v', 'e', (char) Math.abs(97),
									(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) Math.abs(100)}));
							EntityDialog.Options options = EntityDialog.DEFAULT_OPTIONS;
							// Marking member known moves the whole gang from the first gang loop
							// to the second on later searches.
							fightAction.gossipOffer.encounterStart.member
									.getCharacter().setKnown(true);
							// Hostility rises by 20 with no cap here; 30 becomes 50, the most the
							// second loop accepts, while 35 becomes 55, which that loop skips.
							fightAction.gossipOffer.encounterStart.member
									.getEnemyGangInstance()
									.getGang()
									.setHostilityPercent(fightAction.gossipOffer.encounterStart.member
											.getEnemyGangInstance().getGang().getHostilityPercent() + 20.0F);

							// The distance marker is handed to the screen for removal instead of
							// being dropped at once.
							fightAction.gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.removeSpriteWhenDone(marker);
							StackLayout msg = new StackLayout();
							msg.add(new TextElement(new String(new char[]{(char) (int) Math.abs(66L), (char) (int) Math.abs(117.0), 'y', (char) Math.abs(32),
									(char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(115L), 'e', 'l', (char) (int) Math.abs(108.0), ' ', (char) (int) Math.abs(108L),
									'a', (char) (int) Math.abs(114L), (char) Math.abs(103), (char) Math.abs(101), 'r', (char) Math.abs(32),
									(char) Math.abs(113), (char) (int) Math.abs(117.0), (char) (int) Math.abs(97L),
									(char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
									(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), 'e', (char) (int) Math.abs(115L),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), (char) (int) Math.abs(114.0F),
									(char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F), (char) Math.abs(32), 't', 'h', 'i',
									(char) (int) Math.abs(115.0), ' ', 'd', 'e', (char) Math.abs(97), 'l', 'e', (char) Math.abs(114), '.'})));

							msg.setVAlign(20);
							new EntityDialog(
									fightAction.gossipOffer.encounterStart.member
											.getCharacter().getSpritePath(),
									fightAction.gossipOffer.encounterStart.member
									.getCharacter().getWorkerName(), null,
									null, options,
									(short) 50, true,
									new NegotiationDialog(this), msg);
						}

						/**
						 * Shows the dialog full screen and pausing the game, and opens member's
						 * character popup once it is hidden.
						 */
						static class NegotiationDialog implements
								CallbackParam<EntityDialog> {
							final NegotiationAction negotiationAction;

							NegotiationDialog(NegotiationAction negotiationAction) {
								this.negotiationAction = negotiationAction;

							}

							@Override
							public void perform(EntityDialog t2) {
								t2.enableFullScreen();
								t2.setPausesGame(true);
								t2.setHideCallback(new EndNegotiation(this));
								negotiationAction.fightAction.gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.showDialog(t2);
							}

							static class EndNegotiation implements Callback {
								final NegotiationDialog negotiationDialog;

								EndNegotiation(NegotiationDialog negotiationDialog) {
									this.negotiationDialog = negotiationDialog;
								}

								@Override
								public void perform() {
									negotiationDialog.negotiationAction.fightAction.gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.showCharacterPopup(negotiationDialog.negotiationAction.fightAction.gossipOffer.encounterStart.member);
								}
							}
						}

					}

					/**
					 * Pending task that removes member's marker, sprite name and distance marker
					 * once 90000 ms have passed on its own stopwatch.
					 */
					static class FightTimeout implements MapScreen.Task {

						private Stopwatch timer;
						final FightAction fightAction;
						final DistanceMarker marker;

						FightTimeout(FightAction fightAction, DistanceMarker marker) {

							this.fightAction = fightAction;
							this.marker = marker;
							timer = new Stopwatch(false);
						}

						@Override
						public void execute() {
							if (timer.elapsed() > 90 * 1000) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(110.0),
										(char) (int) Math.abs(101.0F), 'm', 'y', (char) (int) Math.abs(32L), (char) Math.abs(103),
										(char) (int) Math.abs(97.0), 'n', 'g', (char) (int) Math.abs(32.0F), (char) Math.abs(100),
										(char) (int) Math.abs(101.0), (char) Math.abs(97), 'l', (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F),
										(char) (int) Math.abs(111L), (char) Math.abs(110), 'n', 'e', (char) (int) Math.abs(99L),
										(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), 'i',
										(char) (int) Math.abs(109L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), ' ',
										(char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F), 't'}));

								PrivabexEngineCoreLoader.getInstance().removeDrawable(
										fightAction.gossipOffer.encounterStart.member
												.getMarker());
								fightAction.gossipOffer.encounterStart.member
										.setMarker(null);
								fightAction.gossipOffer.encounterStart.member
										.getSpriteHolder().setName(null);
								fightAction.gossipOffer.encounterStart.encounterSearch.enemyEncounter.game.removeSpriteWhenDone(marker);
							}

						}

						@Override
						public boolean isDone() {
							// Done once member has no marker, whether this task or other code
							// cleared it.
							return fightAction.gossipOffer.encounterStart.member
									.getMarker() == null;
						}
					}

				}

				/**
				 * Reports member's current centre each time it is read.
				 */
				static class GangsterPosition implements
						DistanceMarker.Locatable {
					final GossipOffer gossipOffer;

					GangsterPosition(GossipOffer gossipOffer) {
						this.gossipOffer = gossipOffer;
					}

					@Override
					public double getX() {
						return gossipOffer.encounterStart.member
								.getCenterX2();
					}

					@Override
					public double getY() {
						return gossipOffer.encounterStart.member
								.getCenterY2();
					}
				}
			}
		}
	}

	/**
	 * Keys for the tracked entities: rareVariant for gangs with no known member, commonVariant for
	 * gangs with one.
	 */
	public static EncounterVariant rareVariant, commonVariant;
	static {

		rareVariant = new EncounterVariant() {
			@Override
			public float rollChance() {
				// Returns 0 about nine times in ten; otherwise a value in [0, 0.5).
				return (float) (Math.random() >= 0.1 ? 0.0 : Math.random() * .5);
			}

			@Override
			public String getMessage() {
				return new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(73.0F), ' ',
						(char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F),
						(char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L),
						(char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
						(char) Math.abs(114), ' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), 'v',
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L)});
			}
		};

		commonVariant = new EncounterVariant() {
			@Override
			public float rollChance() {
				// Returns 0 half the time; otherwise a value in [0, 0.75).
				return (float) (Math.random() >= 0.5 ? 0.0 : Math.random() * .75);
			}

			@Override
			public String getMessage() {
				return new String(new char[]{'A', (char) Math.abs(73), ' ', 'g', (char) (int) Math.abs(97L), 'n', 'g',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0), 'e', (char) Math.abs(97), 'l',
						(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0),
						(char) (int) Math.abs(117.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F), 'o',
						(char) (int) Math.abs(102.0), 'f', 'e', 'r', (char) Math.abs(32), '(', '1', (char) Math.abs(48),
						(char) Math.abs(48), (char) (int) Math.abs(41.0)});
			}
		};
	}

	public EnemyEncounter(MapScreen game) {
		super(new String(new char[]{(char) (int) Math.abs(77L), (char) (int) Math.abs(97.0), 'n',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(103.0), 'e', (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(103.0F), (char) Math.abs(111), (char) Math.abs(115), (char) Math.abs(115),
				(char) (int) Math.abs(105.0F), 'p', (char) (int) Math.abs(47L), 'r', (char) (int) Math.abs(97L),
				(char) Math.abs(110), 'd', 'o', (char) (int) Math.abs(109.0F), ' ', (char) (int) Math.abs(111L), 'c',
				'c', 'u', (char) (int) Math.abs(114L), (char) (int) Math.abs(114.0), (char) Math.abs(101),
				(char) (int) Math.abs(110.0F), 'c', 'e', (char) (int) Math.abs(115L)}));
		// Every search reads the map, player and gangs through this screen.
		this.game = game;
	}

	/**
	 * Every guard must pass before the search goes to the worker: no tutorial, no companions, not
	 * driving, no active multiplayer game, cooldown elapsed, and the engine not throttled.
	 */
	@Override
	public void run() {
		if (MapScreen.shouldShowTutorial()) {
			return;
		}
		if (!game.getPlayer().getCompanions().isEmpty()) {
			return;
		}
		// Having a vehicle is not enough; the player must also be driving it for the search to be
		// skipped.
		if (game.getPlayer().getVehicle() != null && game.getPlayer().isDrivingVehicle()) {
			return;
		}
		if (MultiplayerManager.getInstance().getCurrentSession() != null) {
			return;
		}
		if (!cooldown.isElapsed()) {
			return;
		}

		if (PrivabexEngineCoreLoader.getInstance().isThrottled()) {
			return;
		}

		// Submits the same task object each time, so its pending encounter and throttle state
		// carry over between submissions.
		PrivabexEngineCoreLoader.getInstance().getPlatformBridge().getWorkerHost().submit(scheduledTask);

	}
}
