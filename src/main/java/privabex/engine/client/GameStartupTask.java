/*
 * Finishes client startup once the config task's response is available, reaching all game state
 * through configTask.loadCallback.outer.loader. It records stats flags, copies settings cookies
 * into loader fields, refreshes off-screen AIs and the player, subscribes tick and signal
 * listeners, then replaces the loading menu with a HomeScreen built from the highscores. With
 * autoStart it enters the game directly. Otherwise it queues dialogs for forced missions and
 * arrests through a TaskQueue and, for a logged-in profile, hands the server messages to a
 * MessageFilterTask. Both paths end by setting webMode, logging INITIALIZED and firing a
 * WorkerStatusEvent.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.event.model.SignalEvent;
import privabex.engine.client.event.worker.WorkerStatusEvent;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.ui.dialog.CrimeListDialog;
import privabex.engine.client.ui.dialog.mission.MissionInfoDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ValueHolder;

class GameStartupTask implements Callback {
	/**
	 * Set before any other work and never reset, so a second perform call on the same instance
	 * returns at once and startup runs at most once.
	 */
	boolean started;
	/**
	 * Source of both the loader (through loadCallback.outer.loader) and the server response
	 * (highscores, forced results, messages) used below.
	 */
	final ConfigLoadTask configTask;

	GameStartupTask(ConfigLoadTask configTask) {
		this.configTask = configTask;
	}

	@Override
	public void perform() {
		if (started)
			return;
		started = true;
		Log.debug(new String(new char[] { 'A', 's', (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'l', (char) (int) Math.abs(111L),
				(char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(103L), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F), 'o', 'm',
				(char) (int) Math.abs(112.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(116.0), 'e' }));
		// Each Stats.logResource call records one flag; the stat chosen for each check is paired
		// with its condition exactly as written here.
		Stats.logResource(Stats.StatsResource.LOADED);
		if (configTask.loadCallback.outer.loader.isOfflineMode()) {
			Stats.logResource(Stats.StatsResource.SOUND_UNSUPPORTED);
		}
		if (!PrivabexEngineCoreLoader.getConfig().httpsEnabled) {
			Stats.logResource(Stats.StatsResource.HTTP);
		}
		// When the splash is not shown, websocket detection is started and a RetryLoadCallback is
		// scheduled on a platform game loop with speed 45000, instead of logging the WEBSOCKETS
		// stat.
		if (configTask.loadCallback.outer.loader.isSplashShown()) {
			Stats.logResource(Stats.StatsResource.WEBSOCKETS);
		} else {
			configTask.loadCallback.outer.loader.detectWebsockets(true);
			PrivabexEngineCoreLoader.getInstance().getPlatformBridge().createGameLoop(new RetryLoadCallback(this)).setSpeed(45000);
		}
		// Only the presence of each cookie matters; its value is never read. A present cookie sets
		// the matching loader flag to true, and an absent one leaves the flag as it was, since
		// none of these lines sets false.
		if (CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_SOUNDFX_DISABLED) != null) {
			configTask.loadCallback.outer.loader.offlineMode = true;
		}
		if (CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_SOUNDMUSIC_DISABLED) != null) {
			configTask.loadCallback.outer.loader.musicDisabled = true;
		}
		if (CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_LANGUAGEFILTER_ENABLED) != null) {
			configTask.loadCallback.outer.loader.languageFilterEnabled = true;
		}
		if (CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_AUTOSAVE_DISABLED) != null) {
			configTask.loadCallback.outer.loader.fastMode = true;
		}
		if (CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_INSTRUCTIONS_DONTSHOW) != null) {
			configTask.loadCallback.outer.loader.sessionStarted = true;
		}
		// The list is iterated raw and each element is cast to AI, so any other element type
		// throws ClassCastException. Only AIs whose bounding rectangle lies outside the viewport
		// are refreshed here.
		for (Iterator visibleObjects = configTask.loadCallback.outer.loader.currentMap
				.getMap().getAis().iterator(); visibleObjects.hasNext();) {
			AbstractPlayer player = (AI) visibleObjects.next();
			if (!configTask.loadCallback.outer.loader.currentMap
					.isRectInViewport(player.getX(), player.getY(), player.getWidth(), player.getHeight())) {
				player.onRefresh();
			}
		}

		// The player is refreshed unconditionally, whatever its position relative to the viewport.
		configTask.loadCallback.outer.loader.currentMap.getPlayer().onRefresh();
		// The start time is taken after the refreshes and before the tick and signal listeners are
		// subscribed.
		configTask.loadCallback.outer.loader.startTime = System.currentTimeMillis();
		DelayEvent.subscribe(new TickUpdateListener(this), true);
		ActionEventHandler actionEventHandler = new ActionEventHandler(this);
		SignalEvent.subscribe(actionEventHandler, true);
		// LoadProgressListener dereferences gameMenu, so any progress callback that arrives after
		// this point would hit null.
		configTask.loadCallback.outer.loader.gameMenu.dispose();
		configTask.loadCallback.outer.loader.gameMenu = null;
		Log.debug(new String(new char[] { 'C', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) Math.abs(97),
				't', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(103),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0F), 'i',
				(char) (int) Math.abs(110.0F), ' ', 'm', 'e', (char) (int) Math.abs(110L),
				(char) (int) Math.abs(117.0F) }));
		// The HomeScreen is built and shown before the autoStart branch, so it is visible on both
		// paths.
		configTask.loadCallback.outer.loader.homeScreen = new HomeScreen(configTask.response.getHighscoresAllTime(),
				configTask.response.getHighscoresRecent());
		configTask.loadCallback.outer.loader.homeScreen.setVisible(true);
		// The autoStart path enters the game with three nulls and skips the forced-result dialogs
		// and the message filtering entirely.
		if (configTask.loadCallback.outer.loader.getConfig().autoStart) {
			Log.warn(new String(new char[] { (char) (int) Math.abs(83.0F), 'k', (char) (int) Math.abs(105L),
					(char) (int) Math.abs(112L), (char) Math.abs(112), 'i', (char) (int) Math.abs(110.0), 'g', ' ', 'm',
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(32.0F), 'm',
					(char) (int) Math.abs(101L), 'n', (char) Math.abs(117) }));
			configTask.loadCallback.outer.loader.enterGame(null, null, null);
		} else {
			Log.debug(new String(new char[] { (char) (int) Math.abs(65.0), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(118.0),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) Math.abs(105),
					(char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0),
					(char) Math.abs(97), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32L),
					(char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(110.0F), (char) Math.abs(117) }));
			// Dialogs are collected in response order, all mission dialogs first and then all
			// arrest dialogs.
			ArrayList pendingDialogs = new ArrayList();
			MissionInfoResults missionInfoResults;
			// The loop's update clause runs after the body has assigned missionInfoResults, so
			// each result yields one MissionInfoDialog and one stat log. For example, two missions
			// and one arrest give three queued dialogs and two MISSION_FORCED logs.
			for (Iterator missionIterator = configTask.response.getForceAppliedResults()
					.getMissionInfoResults().iterator(); missionIterator.hasNext(); pendingDialogs
							.add(new MissionInfoDialog(missionInfoResults))) {
				missionInfoResults = (MissionInfoResults) missionIterator.next();
				Stats.logResource(Stats.StatsResource.MISSION_FORCED_RECEIVEDONSTARTUP);
			}

			ForceAppliedResults.ForceAppliedArrest forceAppliedArrest;
			// The same update-clause pattern applies here: each arrest becomes a CrimeListDialog
			// built from its cash, product and crimes, with null as the last argument.
			for (Iterator arrestIterator = configTask.response.getForceAppliedResults()
					.getArrests().iterator(); arrestIterator.hasNext(); pendingDialogs
							.add(new CrimeListDialog(forceAppliedArrest.getCashHeld(),
									forceAppliedArrest.getProductHeld(), forceAppliedArrest.getCrimes(), null))) {
				forceAppliedArrest = (ForceAppliedResults.ForceAppliedArrest) arrestIterator.next();
			}

			(new TaskQueue(this, pendingDialogs)).perform();
			// Entries are compared against String.valueOf(message id), so the list must hold id
			// strings for suppression to match.
			List suppressedIds = CookiesUtil.getCookieList(CookiesUtil.EngineCookie.COOKIE_MESSAGES_SUPPRESSED);
			// The holder starts empty and then receives the task itself, so the task's holder
			// refers back to the task before perform can run.
			ValueHolder holder = new ValueHolder();
			MessageFilterTask messageFilterTask = new MessageFilterTask(this, suppressedIds, holder);
			holder.value = messageFilterTask;
			// Filtering runs only for a non-null profile with an id above zero. With id 0, a
			// negative id or no profile, the messages stay unfiltered and no announcement is
			// shown.
			if (configTask.loadCallback.outer.loader.getProfile() != null
					&& configTask.loadCallback.outer.loader.getProfile().getId() > 0L) {
				messageFilterTask.perform();
			}
		}

		// Reached after either branch, so webMode is set whether or not autoStart was used.
		configTask.loadCallback.outer.loader.webMode = true;
		Stats.logResource(Stats.StatsResource.INITIALIZED);
		EventSource.fire(new WorkerStatusEvent());
	}
}
