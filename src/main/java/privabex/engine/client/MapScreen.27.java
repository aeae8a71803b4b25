package privabex.engine.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareRequest;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareResponse;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.MapCurtainSprite;
import privabex.engine.client.sprite.RotatingSprite;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.w.Stopwatch;

/**
 * Map screen host for the in-game menu. It switches the player between the armed and unarmed turn
 * states and serves dealer rankings from a 30-second cache. Several menu updates are queued on the
 * engine loader instead of being run directly.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {

	/**
	 * A single boxed constant passed to every overlay.setActive call, so the same Integer instance
	 * is used each time.
	 */
	private static final Integer ONE = 1;

	private RotatingSprite coinCounter;
	private OffscreenArrow overlay;
	private boolean paused4;
	private Position lastPosition;
	MapInstanceAbstract.MapQueryAbstract mapQuery2;
	BottomToggleBar mapRenderer;
	private NamedTask[] entities;
	private AssetLoadDialog menuDialog;
	private TapArrowDialog.TapArrowDrawable dialogContent;
	private BannerPanel playerState;
	private WeaponSelectPanel activeRenderState;
	private ICanvas canvas;
	private FontDrawable drawableText;
	private PrivabexEngineCoreLoader.CachedClick positionCache;
	private OnlineDealerRankings dealerRankings;
	private boolean paused5;
	private int colCount;
	private long lastSpawnTime;
	private TimedNotice activeMenu;
	private InGameMenuDialog ingameMenu;
	private boolean modified;
	private List<Task> listeners = new ArrayList<>();
	private Stopwatch flag = new Stopwatch(false);
	private Position lastScroll = new Position(0, 0);
	MapInstanceAbstract map;
	private Camera camera;
	HumanPlayer player;
	private MapCurtainSprite areaHighlight;
	long lastUpdateTime2;

	/**
	 * Work item with a completion flag. The listeners list holds these.
	 */
	public interface Task {
		void run();

		boolean isDone();
	}

	private static class MoveState {
		private int x;
		private int y;
		private Orientation orientation;
		private long time;
		private int steps;
		private int targetX = -1;
		private int targetY = -1;
	}

	/**
	 * Inside this method, player means the parameter, which hides the field of the same name. A
	 * null parameter makes the method search for targets itself. When neither branch condition
	 * holds, the method does nothing.
	 */
	public void runPlayerTurn(AbstractPlayer player) {
		// The query is fetched from map on first use, so map must be set before the first turn.
		if (mapQuery2 == null) {
			mapQuery2 = map.getQuery();
		}
		// The armed-and-can-sell case is checked first, so a player who could both sell and buy
		// always takes this branch.
		if (getPlayer().isArmed() && getPlayer().canSell()) {
			Log.debug(new String(new char[] { (char) Math.abs(80), (char) (int) Math.abs(108.0), 'a', 'y', (char) Math.abs(101),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) Math.abs(104), 'o', 'l',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114L),
					(char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(32.0), (char) Math.abs(119), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0), 'o', 'n' }));
			getPlayer().holsterWeapon(null);
			setPaused(false, null);
			activeRenderState.setHighlighted(false);
			// The overlay is only touched when paused4 is set, both here and when entering
			// targeting below.
			if (paused4) {
				overlay.setActive(false, ONE);
			}
		} else if (!getPlayer().isArmed() && getPlayer().canBuy()) {
			Log.debug(new String(new char[] { 'P', (char) Math.abs(108), (char) (int) Math.abs(97.0), 'y',
					(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0F),
					(char) Math.abs(110), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L), (char) Math.abs(112),
					(char) (int) Math.abs(111.0), (char) Math.abs(110) }));
			// Any pending multiplayer invite is cancelled before targets are chosen.
			if (MultiplayerManager.getInstance().getPendingInvite() != null) {
				MultiplayerManager.getInstance().cancelPendingInvite();
			}
			// Stays null when a target player is passed in. In that case setTargets receives null
			// allies, and the filter below treats every interactable non-human as new.
			List<AbstractPlayer> allies = null;
			if (player == null) {
				allies = getPlayer().findTargetPlayers(true);
			}
			Log.debug(new String(new char[] { (char) (int) Math.abs(67.0), (char) (int) Math.abs(104.0F), 'a', 'r',
					'a', (char) Math.abs(99), (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(114),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110L),
					(char) Math.abs(32), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), 'g', 'h',
					(char) Math.abs(116), (char) (int) Math.abs(32L), (char) Math.abs(61), ' ' })
					+ (allies == null ? 0 : allies.size()));
			if (allies != null) {
				// Removal goes through the iterator so that entries can be dropped during the loop
				// without a ConcurrentModificationException.
				for (Iterator<AbstractPlayer> y = allies.iterator(); y.hasNext();) {
					AbstractPlayer child = y.next();
					// A candidate survives only if it is alive, can be interacted with or
					// carjacked, and is near the player. Every other path falls through to the
					// remove.
					if (!child.isDead() && (getPlayer().canInteractWith(child) || getPlayer().isCarjackable(child))) {
						if (child.isNear(getPlayer())) {
							continue;
						}
					}
					y.remove();
				}
			}
			// keep only the non-human players of the map that may be targeted and are not
			// already in the list; AIs belonging to an enemy of that list are dropped too
			Iterator<AbstractPlayer> others = mapQuery2.getPlayers().iterator();
			while (others.hasNext()) {
				AbstractPlayer other = others.next();
				boolean keep = false;
				if (getPlayer().canInteractWith(other) && !(other instanceof HumanPlayer)
						&& (allies == null || !allies.contains(other))) {
					keep = true;
					if (allies != null && other instanceof AI) {
						for (AbstractPlayer ally : allies) {
							if (ally instanceof Enemy) {
								Enemy enemy = (Enemy) ally;
								if (enemy.getGroup() != null && enemy.getGroup().contains((AI) other)) {
									keep = false;
									break;
								}
							}
						}
					}
				}
				if (!keep) {
					others.remove();
				}
			}
			// setTargets gets the filtered allies, or null when a player was given, together with
			// the player parameter.
			getPlayer().setTargets(allies, player);
			setPaused(true, null);
			if (paused4) {
				overlay.setActive(true, ONE);
				// The overlay position is computed once and then reused, so a later change in view
				// height does not move it. For example, with overlay width 60, height 40 and view
				// height 600, the position is (60, 530).
				if (lastPosition == null) {
					lastPosition = new Position(overlay.getWidth() / 2 + 30,
							camera.getViewHeight() - 50 - overlay.getHeight() / 2);
				}
				overlay.setPosition(lastPosition.getX(), lastPosition.getY());
			}
		}
	}

	/**
	 * True only while the area highlight holds an area.
	 */
	public boolean hasSelection() {
		return areaHighlight.getArea() != null;
	}

	/**
	 * Returns rankings through the callback, either from the cache or from the server. A true
	 * value for now always bypasses the cache.
	 */
	@Override
	public void fetchRankings(final CallbackParam<OnlineDealerRankings> callback, boolean now) {
		// rankings fetched less than 30 seconds ago are reused unless a refresh is forced
		if (dealerRankings != null && System.currentTimeMillis() - lastSpawnTime < 30000L && !now) {
			callback.perform(dealerRankings);
		} else {
			Log.debug(new String(new char[] { (char) (int) Math.abs(70L), 'e', 't', (char) Math.abs(99), 'h',
					(char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 'o',
					(char) (int) Math.abs(110L), (char) Math.abs(108), (char) Math.abs(105),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
					(char) Math.abs(100), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
					(char) Math.abs(32), 'r', 'a', 'n', (char) (int) Math.abs(107L), 'i', (char) Math.abs(110), 'g',
					's' }));
			PlayersFindDealersMarketshareRequest request = new PlayersFindDealersMarketshareRequest();

			getConnection().dispatch(request,
					new RequestHandler<PlayersFindDealersMarketshareResponse, PlayersFindDealersMarketshareRequest>(request) {
				// Failed requests are always marked for retry.
				@Override
				public boolean retry() {
					return true;
				}

				// Shows the error dialog and hands back the last cached rankings. Network errors
				// are counted in colCount; any other error is reported at once and leaves the
				// counter unchanged.
				@Override
				public void raiseError(Throwable e) {
					new TimedDialog(new String(new char[] { (char) Math.abs(84), (char) (int) Math.abs(104.0F), 'e', ' ', 's',
							(char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(118.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(100.0), (char) Math.abs(105), 'd', ' ', 'n',
							(char) (int) Math.abs(111L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), 'r',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), 'p', (char) Math.abs(111),
							(char) Math.abs(110), (char) (int) Math.abs(100L), (char) (int) Math.abs(44L), ' ',
							(char) Math.abs(99), (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0F),
							(char) Math.abs(99), (char) (int) Math.abs(107.0), (char) (int) Math.abs(32L), 'y',
							(char) Math.abs(111), (char) Math.abs(117), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'o',
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0),
							(char) Math.abs(99), (char) Math.abs(116), (char) (int) Math.abs(105.0), 'o',
							(char) (int) Math.abs(110L), (char) Math.abs(46) }), true).addToScreen();
					// This is null if no fetch has ever succeeded, so callers must accept a null
					// result.
					callback.perform(dealerRankings);
					// connection errors are only reported on every third failure in a row
					if (PrivabexEngineCoreLoader.getEngineRoot().isNetworkError(e)) {
						colCount++;
						if (colCount < 3) {
							return;
						}
						// Resetting the counter means the next report again needs three network
						// failures in a row.
						colCount = 0;
					}
					Log.warn(new String(new char[] { 'E', (char) Math.abs(114), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(111L), (char) Math.abs(114), ' ', 'p', (char) (int) Math.abs(101L),
							'r', 'f', (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) Math.abs(109),
							(char) (int) Math.abs(105L), (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(80.0F),
							(char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(121.0F),
							(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(70.0F), 'i', 'n', (char) (int) Math.abs(100L),
							(char) (int) Math.abs(68.0), (char) (int) Math.abs(101.0F), 'a', 'l', (char) Math.abs(101),
							(char) Math.abs(114), 's', 'M', (char) (int) Math.abs(97.0F), 'r',
							(char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0),
							's', (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(82.0F), 'e',
							(char) (int) Math.abs(113L), (char) Math.abs(117), (char) (int) Math.abs(101.0F), 's', 't',
							(char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e', 'q', (char) (int) Math.abs(117L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), 't', ':',
							(char) (int) Math.abs(32L) }) + e);
					PrivabexEngineCoreLoader.reportError(new RuntimeException(new String(new char[] { (char) (int) Math.abs(69L),
							'r', 'r', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), 'u',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 'n', 'g',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97.0),
							(char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(115L), 'F', (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(100),
							(char) (int) Math.abs(68L), (char) (int) Math.abs(101.0), (char) Math.abs(97), 'l',
							(char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(77L), (char) (int) Math.abs(97.0), 'r', (char) Math.abs(107),
							(char) (int) Math.abs(101.0), 't', (char) Math.abs(115), (char) (int) Math.abs(104.0F), 'a',
							(char) Math.abs(114), (char) (int) Math.abs(101.0), (char) (int) Math.abs(82.0F),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(113L), (char) (int) Math.abs(117L),
							'e', 's', 't' }), e));
					// Resource stats for this error are logged only when not running on the app
					// platform.
					if (!PrivabexEngineCoreLoader.isAppPlatform()) {
						Stats.logResourceDetail(Stats.StatsResource.ERROR,
								new String(new char[] { ' ', '-', (char) (int) Math.abs(32L), 'e',
								(char) (int) Math.abs(114L), 'r', (char) (int) Math.abs(111.0), (char) Math.abs(114),
								(char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(101),
								(char) (int) Math.abs(114.0), 'f', (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(109L), (char) Math.abs(105), 'n',
								'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(80.0),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(121.0F), 'e', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(115L), (char) (int) Math.abs(70.0), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0),
								(char) (int) Math.abs(68.0F), 'e', (char) (int) Math.abs(97.0), 'l', 'e',
								(char) Math.abs(114), (char) (int) Math.abs(115.0), 'M', 'a', 'r', (char) Math.abs(107),
								(char) (int) Math.abs(101.0), (char) Math.abs(116), 's', 'h',
								(char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), 'e',
								(char) (int) Math.abs(82.0F), 'e', 'q', (char) Math.abs(117), 'e',
								(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F) }));
					}
				}

				// Completes the callback with null and returns no note, so callers see no rankings
				// in this case.
				@Override
				public String getNote() {
					Log.debug(new String(new char[] { (char) Math.abs(79), (char) Math.abs(102), 'f', (char) Math.abs(108),
							(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(119L), 'h', (char) (int) Math.abs(105.0F), 'l', 'e', ' ',
							(char) (int) Math.abs(116L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(121L),
							(char) (int) Math.abs(105.0), 'n', (char) Math.abs(103), ' ', (char) (int) Math.abs(116L),
							(char) Math.abs(111), ' ', (char) (int) Math.abs(103L), 'e', 't',
							(char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(110.0F), 'l', 'i', 'n',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100L),
							(char) (int) Math.abs(101L), (char) Math.abs(97), (char) Math.abs(108),
							(char) Math.abs(101), (char) (int) Math.abs(114L), (char) Math.abs(115),
							(char) Math.abs(32), (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
							(char) Math.abs(114), (char) Math.abs(107), (char) (int) Math.abs(101.0), 't', ' ',
							(char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L), (char) (int) Math.abs(97L),
							(char) Math.abs(114), 'e', ',', ' ', (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0), 'u',
							(char) (int) Math.abs(114L), 'n', (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g',
							(char) (int) Math.abs(32L), (char) (int) Math.abs(110L), 'u', (char) (int) Math.abs(108.0),
							'l' }));
					callback.perform(null);
					return null;
				}

				@Override
				public String describeResponse(PlayersFindDealersMarketshareResponse response) {
					// A success clears the failure streak, so earlier network errors do not count
					// toward the next report.
					colCount = 0;
					dealerRankings = response.getRankings();
					// Marks the start of the 30-second cache window checked in fetchRankings.
					lastSpawnTime = System.currentTimeMillis();
					callback.perform(dealerRankings);
					return new String(new char[] { (char) (int) Math.abs(71.0F), 'o', (char) Math.abs(116), ' ',
							(char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(108.0), 'i', (char) Math.abs(110),
							'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
							(char) Math.abs(97), 'l', (char) Math.abs(101), (char) (int) Math.abs(114L),
							(char) Math.abs(115), ' ', (char) (int) Math.abs(109L), (char) Math.abs(97),
							(char) (int) Math.abs(114.0), 'k', (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), 's', 'h',
							(char) (int) Math.abs(97.0F), 'r', (char) Math.abs(101) });
				}
			}, true);
		}
	}

	public void setBusy(boolean busy) {
		getGame().setBusy(busy);
	}

	/**
	 * Looks the name up in the loader's knownUsers set.
	 */
	public boolean hasFeature(String name) {
		return PrivabexEngineCoreLoader.getInstance().knownUsers.contains(name);
	}

	void leaveMapIfSolo() {
		// The player is removed only when there is no multiplayer game id and no tutorial should
		// be shown.
		if (MultiplayerManager.getInstance().getGameId() == null && !shouldShowTutorial()) {
			map.removePlayer(player);
		}
	}

	@Override
	public void clearSelection() {
		// The recruiting-hint cookie is set only once the profile level reaches
		// HINT_RECRUITING_LEVEL.
		if (player.getProfile().getLevel() >= GameConstants.HINT_RECRUITING_LEVEL) {
			PrivabexEngineCoreLoader.getInstance().getDialogPage().setCookie(
					CookiesUtil.EngineCookie.COOKIE_HINT_RECRUITING);
		}
		// The label update goes through the loader's task queue, so playerState may already be
		// null when the task runs. The ingameMenu field is used without a null check.
		PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
			@Override
			public void perform() {
				if (playerState == null) {
					return;
				}
				// Draws the current level as a label, then removes the panel from the loader's
				// drawables once drawing calls back.
				playerState.drawLabel(String.valueOf(player.getProfile().getLevel()),
						new Callback() {
							@Override
							public void perform() {
								PrivabexEngineCoreLoader.getInstance().removeDrawable(playerState);
							}
						});
				ingameMenu.setStatusValueC(player.getProfile().getLevel());
			}
		});
	}

	public void showPlayerMenu() {
		// Deferred through the loader queue, like the other menu updates.
		PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
			@Override
			public void perform() {
				ingameMenu.loadPlayerLayout(getPlayer(), null);
			}
		});
	}

	@Override
	public boolean isMultiplayer() {
		// This screen always reports single-player.
		return false;
	}

	public void clearFontDrawable() {
		// The log runs before the null check, so it is written even when there is nothing to
		// remove.
		Log.debug(new String(new char[] { 'H', (char) (int) Math.abs(105L), 'd', (char) (int) Math.abs(105.0), 'n', 'g', ' ',
				(char) Math.abs(99), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), (char) Math.abs(116),
				(char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(117), (char) (int) Math.abs(101L),
				' ', (char) Math.abs(98), (char) Math.abs(117), (char) (int) Math.abs(116L),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0), 'n', ' ', (char) (int) Math.abs(40.0F),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(91L) }) + drawableText
				+ new String(new char[] { (char) (int) Math.abs(93.0), (char) (int) Math.abs(41.0F) }));
		if (drawableText != null) {
			PrivabexEngineCoreLoader.getInstance().removeDrawable(drawableText);
			// Clearing the field makes a second call a no-op and avoids removing the same drawable
			// twice.
			drawableText = null;
		}
	}

	public void refreshMenuForPlayer() {
		PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
			@Override
			public void perform() {
				ingameMenu.loadHomeLayout(player.getProfile(), null);
			}
		});
	}

	@Override
	public Set<IAPExclusive> getExclusives() {
		return PrivabexEngineCoreLoader.getInstance().getIapExclusives();
	}
}
