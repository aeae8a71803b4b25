package privabex.engine.client;
import java.util.ArrayList;
import java.util.List;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.EntityCache;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.hud.widget.Overlay;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.rpc.RequestDispatcher;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.sprite.effect.DismissableSprite;
import privabex.engine.client.ui.dialog.GameDialog;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

	private static Boolean cachedDebugFlag;
	private boolean paused;
	private boolean dirty;
	BannerPanel banner;
	private NamedTask[] entities;
	private ChatInputDialog chatInputDialog;
	private Overlay overlay;
	private ICanvas canvas;
	private boolean started;
	private long lastSpawnTime;
	private GameDialog currentDialog;
	private boolean visible;
	private List<Task> listeners = new ArrayList<>();
	private int selectedIndex = -1;
	private int focusIndex = -1;
	MapInstanceAbstract map;
	private PlatformBridge clock;

	/**
	 * Sends a game state update through the engine's dispatcher and passes silent on to dispatch.
	 * On success the callback, which may be null, receives the response. The debug log reads the
	 * request profile's id and amount before dispatch, so the profile must be non-null.
	 */
	static void requestGamestateUpdate(final GamestateUpdateRequest request, final CallbackParam<GamestateUpdateResponse> callback, final boolean silent) {
		Log.debug(new String(new char[]{'S', 'a', (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', (char) Math.abs(112),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(40.0F), 'i', (char) (int) Math.abs(100.0), (char) (int) Math.abs(61.0F)})
				+ request.getProfile().getId() + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'c',
				'a', 's', (char) (int) Math.abs(104L), '='}) + request.getProfile().getAmount() + new String(new char[]{(char) Math.abs(41)}));
		getConnection().dispatch(request, new RequestHandler<GamestateUpdateResponse, GamestateUpdateRequest>(request) {
			@Override
			public void raiseError(Throwable throwable) {
				// The status probe runs only outside web mode, for a user id above zero that has a
				// saved state. In all other cases the error goes straight to the base handler.
				if (!PrivabexEngineCoreLoader.getInstance().isWebMode() && request.getUserId() > 0L && MapScreen.getGameEngine().findSavedState(request.getUserId()) != null) {
					// The saved state is cleared only if this probe succeeds. If the probe also
					// fails, it is only logged and the local state is kept.
					MapScreen.getConnection().requestRaw(GameConstants.STATUS_URL, MapScreen.getAudioPath(), new RequestHandler<String, Void>(null) {
						@Override
						public void raiseError(Throwable throwable) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101L),
									(char) Math.abs(114), 'v', (char) Math.abs(101), (char) (int) Math.abs(114.0), ' ',
									(char) (int) Math.abs(100.0), (char) (int) Math.abs(111.0F),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(111L), 't', ' ', (char) (int) Math.abs(115.0), 'e',
									(char) (int) Math.abs(101L), 'm', (char) (int) Math.abs(32L), 't', 'o',
									(char) Math.abs(32), (char) Math.abs(98), 'e', ' ', 'r', (char) Math.abs(101),
									(char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(104.0),
									(char) (int) Math.abs(97.0F), (char) (int) Math.abs(98.0F),
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), ',',
									(char) (int) Math.abs(32.0), (char) Math.abs(110), 'o', 't',
									(char) (int) Math.abs(32L), 'd', 'e', (char) (int) Math.abs(108L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L), 'i',
									(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
									(char) (int) Math.abs(32L), 'l', 'o', 'c', (char) (int) Math.abs(97.0), 'l', ' ',
									's', (char) (int) Math.abs(116.0), (char) Math.abs(97), 't', (char) Math.abs(101)}));
						}

						@Override
						public String describeResponse(String s) {
							Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(104), 'e', 'c',
									(char) (int) Math.abs(107.0F), 'e', 'd', (char) (int) Math.abs(32.0),
									(char) Math.abs(111), 'n', (char) Math.abs(108), 'i', (char) (int) Math.abs(110L),
									(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'O',
									(char) (int) Math.abs(75.0F)}));
							MapScreen.logMessage(new String(new char[]{'D', 'e', 'l', (char) Math.abs(101), (char) Math.abs(116),
									(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), 'g',
									(char) (int) Math.abs(32L), (char) (int) Math.abs(108.0),
									(char) (int) Math.abs(111.0F), (char) (int) Math.abs(99L), 'a',
									(char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), 's', 't', 'a',
									(char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), 'o', 'r',
									(char) (int) Math.abs(32.0F), (char) Math.abs(117), (char) Math.abs(115),
									(char) (int) Math.abs(101.0), (char) Math.abs(114), (char) (int) Math.abs(47.0),
									(char) (int) Math.abs(112.0), 'r', 'o', (char) (int) Math.abs(102.0F), 'i',
									(char) Math.abs(108), 'e', ' '}) + request.getUserId()
									+ new String(new char[]{(char) Math.abs(47)}) + request.getProfileId() + new String(new char[]{' ',
									'd', 'u', (char) (int) Math.abs(101.0), ' ', (char) Math.abs(116), 'o',
									(char) (int) Math.abs(32L), (char) Math.abs(101), (char) (int) Math.abs(114.0), 'r',
									'o', (char) (int) Math.abs(114L), ' ', 'o', (char) Math.abs(110), ' ',
									(char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0), 'm',
									(char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
									'a', (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(118.0), (char) Math.abs(111),
									(char) (int) Math.abs(99.0), 'a', 't', 'i', (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(110.0F), (char) (int) Math.abs(58L), ' '})
									+ String.valueOf(throwable));
							// Runs only inside the probe's success path. A single failed update
							// therefore never drops the saved state by itself.
							MapScreen.getGameEngine().clearSavedState(request.getUserId());
							return new String(new char[]{(char) (int) Math.abs(79.0), (char) (int) Math.abs(110L),
									(char) Math.abs(108), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'c',
									(char) Math.abs(104), (char) (int) Math.abs(101L), (char) (int) Math.abs(99L),
									(char) (int) Math.abs(107.0), (char) (int) Math.abs(32L),
									(char) (int) Math.abs(99.0F), (char) Math.abs(111), 'm', (char) Math.abs(112), 'l',
									(char) Math.abs(101), (char) Math.abs(116), (char) (int) Math.abs(101L)});
						}
					});
				}
				// Reached on every error, whether or not the probe was started. Nothing here waits
				// for the probe result first.
				super.raiseError(throwable);
			}

			@Override
			public String describeResponse(GamestateUpdateResponse response) {
				// With no positive user id on the loader, this branch only logs. Saved state is
				// not cleared and pending ids are not resolved, but the callback below still runs.
				if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L) {
					Log.debug(new String(new char[]{'G', (char) Math.abs(97), (char) (int) Math.abs(109.0F), 'e',
							(char) (int) Math.abs(32L), 's', (char) Math.abs(116), (char) Math.abs(97),
							(char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(32), 'u', (char) Math.abs(112),
							'd', (char) Math.abs(97), 't', (char) (int) Math.abs(101.0), (char) Math.abs(32),
							(char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(113.0F),
							(char) (int) Math.abs(117L), (char) Math.abs(101), 's', (char) (int) Math.abs(116.0F),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), (char) Math.abs(101), 't', 'u',
							(char) Math.abs(114), (char) Math.abs(110), (char) (int) Math.abs(101.0), 'd',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), (char) Math.abs(117), 'c',
							(char) Math.abs(99), (char) Math.abs(101), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(102.0), 'u',
							(char) (int) Math.abs(108L), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F),
							(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
							(char) Math.abs(117), (char) (int) Math.abs(110.0), 'r', 'e', 'g',
							(char) (int) Math.abs(105.0), (char) Math.abs(115), 't', (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(114L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), ' ',
							'p', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), 'f',
							(char) (int) Math.abs(105L), 'l', 'e'}));
				} else {
					// An id of 0 together with a database id for the profile's local id marks a
					// profile the server has just stored for the first time. Both checks must
					// hold, or the ownership and purchase steps are skipped.
					if (request.getProfile().getId() == 0L && response.getDatabaseIds().get(request.getProfile().getLocalId()) != null) {
						// Local purchases are cleared only when the request carried a non-empty
						// local purchase list. A null or empty list leaves them untouched.
						if (request.getLocalStateIAPs() != null && !request.getLocalStateIAPs().isEmpty()) {
							PrivabexEngineCoreLoader.getInstance().getPurchases().clear();
						}
						// An existing owner is never overwritten. Only a profile without one is
						// assigned the request's user.
						if (request.getProfile().getOwnerId() == null) {
							// An ownerless new profile cannot be given to user id 0 or below. The
							// exception is thrown from inside the response handler, so clearing,
							// id resolution and the callback are all skipped.
							if (request.getUserId() <= 0L) {
								throw new IllegalStateException();
							}
							MapScreen.logMessage(new String(new char[]{'=', (char) (int) Math.abs(61.0), (char) (int) Math.abs(61.0),
									(char) Math.abs(83), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0),
									(char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110),
									(char) (int) Math.abs(103.0), (char) Math.abs(32), (char) (int) Math.abs(117.0F),
									(char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F), 'r',
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(73.0),
									(char) (int) Math.abs(68L), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 'n',
									(char) Math.abs(101), (char) Math.abs(119), 'l', (char) (int) Math.abs(121.0),
									(char) (int) Math.abs(32.0F), (char) Math.abs(112), 'e',
									(char) (int) Math.abs(114.0), (char) (int) Math.abs(115.0F),
									(char) (int) Math.abs(105.0), 's', (char) (int) Math.abs(116L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
									(char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(110L), (char) Math.abs(116), (char) (int) Math.abs(45.0F),
									(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), (char) Math.abs(100),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'p', 'r', 'o',
									(char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32.0), 'o',
									(char) (int) Math.abs(98L), (char) Math.abs(106), 'e', 'c', (char) Math.abs(116),
									(char) Math.abs(32), (char) (int) Math.abs(40.0F)}) + request.getUserId()
									+ new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(47L),
									(char) (int) Math.abs(32L)})
									+ String.valueOf(response.getDatabaseIds().get(Long.valueOf(request.getProfile().getLocalId())))
									+ new String(new char[]{',', ' ', (char) (int) Math.abs(114L), 'e',
									(char) (int) Math.abs(115.0), (char) Math.abs(112), 'e', (char) Math.abs(99),
									(char) (int) Math.abs(116.0), (char) Math.abs(105), (char) (int) Math.abs(118.0),
									'e', (char) (int) Math.abs(108.0), (char) (int) Math.abs(121L),
									(char) (int) Math.abs(41L)}));
							// Runs after the log above, so the log shows the user id and the new
							// database id before ownership changes.
							request.getProfile().setOwnerId(request.getUserId());
						}
					}
					Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'l', (char) Math.abs(101), 'a', 'n', 'i',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) Math.abs(32),
							(char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0F), ' ',
							(char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(99L), 'a', 'l', ' ',
							(char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(97.0), 't',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(102.0), (char) (int) Math.abs(116.0F), 'e',
							(char) (int) Math.abs(114.0F), ' ', (char) Math.abs(115), 'a', 'v',
							(char) (int) Math.abs(101.0F)}));
					// The user's own saved state is cleared on every successful update with a
					// positive loader user id, not only for new profiles.
					MapScreen.getGameEngine().clearSavedState(request.getUserId());
					Log.debug(new String(new char[]{'C', (char) (int) Math.abs(108L), (char) Math.abs(101),
							(char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103),
							' ', 'u', 'p', (char) (int) Math.abs(32.0), (char) Math.abs(108),
							(char) (int) Math.abs(111.0F), 'c', (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), 's', (char) Math.abs(116),
							(char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
							(char) Math.abs(32), 'a', (char) (int) Math.abs(102.0), (char) Math.abs(116), 'e',
							(char) (int) Math.abs(114.0), ' ', (char) Math.abs(115), 'a', (char) (int) Math.abs(118L),
							'e', (char) (int) Math.abs(32.0), 'f', 'o', 'r', (char) Math.abs(32), (char) Math.abs(117),
							'n', 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(103.0), 'i',
							(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(101.0), 'r', 'e', 'd',
							(char) (int) Math.abs(32L), (char) Math.abs(117), (char) Math.abs(115),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(44L),
							(char) (int) Math.abs(32.0), 'i', 'f', (char) Math.abs(32), (char) (int) Math.abs(112.0F),
							(char) (int) Math.abs(114.0F), 'e', 's', (char) (int) Math.abs(101L),
							(char) (int) Math.abs(110.0), 't'}));
					// Also clears the state kept under user id 0. This is done after the user's
					// own state, so neither copy outlives a successful update.
					MapScreen.getGameEngine().clearSavedState(0L);
					// Swaps pending local ids for the database ids in the response. It runs after
					// ownership is set and saved state is cleared, and before the callback sees
					// the response.
					EntityCache.PendingRegistry.resolvePendingIds(response.getDatabaseIds());
				}
				// The callback is optional. It runs after all bookkeeping above, in both the
				// logged-in and the unregistered branch.
				if (callback != null)
					callback.perform(response);
				return new String(new char[]{(char) Math.abs(71), (char) Math.abs(97), (char) (int) Math.abs(109.0F),
						(char) Math.abs(101), ' ', (char) (int) Math.abs(115.0), 't', 'a', (char) Math.abs(116),
						(char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(116L), (char) Math.abs(114),
						(char) Math.abs(97), 'n', (char) (int) Math.abs(115L), 'f', (char) (int) Math.abs(101.0), 'r',
						(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), ' ',
						(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) Math.abs(32), 's',
						(char) (int) Math.abs(101.0), (char) Math.abs(114), (char) (int) Math.abs(118.0),
						(char) (int) Math.abs(101L), (char) Math.abs(114)});
			}
		}, silent);
	}

	public static RequestDispatcher getConnection() {
		// Resolved through the game engine on every call rather than stored, so a dispatcher the
		// engine replaces is picked up at once.
		return getGameEngine().getDispatcher();
	}

	/**
	 * Both bounds are strict half-extents around the center. With center (1000, 1000), x = 1799
	 * counts as near but x = 1800 does not, and y must lie strictly between 440 and 1560.
	 */
	public static boolean isNearViewport(int x, int y, int centerX, int centerY) {
		return Math.abs(x - centerX) < 800 && Math.abs(y - centerY) < 560;
	}

	public static boolean isCoreLoaded() {
		return PrivabexEngineCoreLoader.isAppPlatform();
	}

	public static boolean hasOfflineAccess() {
		// Null means not yet computed. The result is worked out once and kept, so later changes to
		// the config or the flag have no effect after the first call.
		if (MapScreen.cachedDebugFlag == null)
			MapScreen.cachedDebugFlag = getConfig().offlineAccess != null || MapScreen.isFlagSet();
		return MapScreen.cachedDebugFlag;
	}

	private void dismissSprite(final DismissableSprite sprite, final boolean immediate) {
		// An immediate dismissal passes false and no callback. Otherwise removeSprite gets true
		// plus a callback, and when that callback runs the sprite is handed to the loader's
		// drawables.
		map.removeSprite(sprite, !immediate, immediate ? null : new Callback() {
			@Override
			public void perform() {
				PrivabexEngineCoreLoader.getInstance().addDrawable(sprite);
			}

		});
	}

	public static boolean isFeatureEnabled() {
		return getConfig().featureEnabled;
	}

	public static boolean shouldShowTutorial() {
		// The tutorial is shown only when the config does not skip it and the completion cookie is
		// absent. Any stored cookie value counts as completed, since only null is tested.
		return !getConfig().skipTutorial && CookiesUtil.get(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE) == null;
	}
}
