/*
 * Serves as the game instance handed to the pause dialog, giving access to the player, profile,
 * shop data, weapon selector and online dealer data. Its main logic fetches dealer market-share
 * rankings from the server through an AJAX request and caches them with a timestamp, so calls
 * within thirty seconds are answered from memory. The caller's callback is invoked on every path:
 * cache hit, success, offline and failure. The success and failure handlers share a counter so
 * that consecutive transient errors are tolerated before being logged and reported.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareRequest;
import privabex.engine.client.domain.message.command.PlayersFindDealersMarketshareResponse;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Throttle;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {


	DashboardPanel dashboardPanel;
	private EngineAction[] engineActions;
	private Tutorial tutorial;

	private MiniMap miniMap;
	private WeaponSelector weaponSelector;

	private ICanvas canvas;

	private OnlineDealerRankings dealerRankings;
	/**
	 * Counts consecutive transient failures of the rankings request; reset to zero on success and
	 * again each time it reaches three.
	 */
	private int countB;
	private List<TargetInfo> onlineDealers = new ArrayList<TargetInfo>();
	private long lastUpdateTime;

	private Map<Orientation, Sprite2> orientationSprites=new HashMap<>();

	/**
	 * Time of the last successful rankings fetch, which drives the thirty-second cache check.
	 */
	private long lastRefreshTime;

	private Position lastPosition2=new Position(0, 0);


	private Throttle refreshThrottle=new Throttle(1000);

	private HumanPlayer player;

	@Override
	public void getOnlineDealerRankings(final CallbackParam<OnlineDealerRankings> callback, boolean requestLatestData) {
		// cached rankings are reused for 30 seconds unless fresh data is requested
		if (this.dealerRankings!=null && System.currentTimeMillis() - lastRefreshTime < 1000 * 30 && !requestLatestData) {
			callback.perform(this.dealerRankings);
		} else {
			Logger2.info("Fetching online dealer rankings");
			final PlayersFindDealersMarketshareRequest request = new PlayersFindDealersMarketshareRequest();
			PrivabexEngineCore.getAjaxClient().invoke(request, new AJAXCallback<PlayersFindDealersMarketshareResponse, PlayersFindDealersMarketshareRequest>(request) {

				@Override
				public String processResult(PlayersFindDealersMarketshareResponse response) {
					// A success ends the transient-failure streak, so later failures start
					// counting from zero again.
					countB = 0;
					dealerRankings = response.getRankings();

					// The timestamp is set before the callback runs, so a callback that asks for
					// rankings again right away is served from the cache.
					lastRefreshTime = System.currentTimeMillis();

					callback.perform(dealerRankings);

					return "Got online dealers market share";
				}

				@Override
				public boolean isSupportsOffline() {
					return true;
				}

				@Override
				public String processOffline() {
					Logger2.info("Offline while trying to get online dealers market share, returning null");
					// Offline callers receive null rather than any cached rankings, so callbacks
					// must handle null.
					callback.perform(null);
					return null;
				}

				@Override
				public void processFailure(Throwable t) {
					// The dialog appears on every failure, including the transient ones that are
					// not reported.
					new QuickMessageDialog("The server did not respond, check your connection.", true).show();
					// Hands back the previous rankings, which are null if no fetch has ever
					// succeeded.
					callback.perform(dealerRankings);
					// transient errors are only reported after 3 in a row
					if (PrivabexEngineCoreLoader.getNetworkStatus().isTransientError(t)) {
						// Example: the first and second transient failures raise the count to 1
						// and 2 and return here silently; the third reaches 3, resets it to 0 and
						// falls through to logging and reporting. Non-transient errors skip the
						// counter and are reported at once.
						countB++;
						if (countB < 3) {
							return;
						} 
						countB = 0;
					}

					Logger2.error("Error performing PlayersFindDealersMarketshareRequest request: " + t);
					PrivabexEngineCoreLoader.reportError(new RuntimeException("Error during PlayersFindDealersMarketshareRequest", t));

					// Error statistics are recorded only outside development mode.
					if (!PrivabexEngineCoreLoader.isDevelopmentMode()) {
						Stats.record(Stats.StatsResource.ERROR, " - error performing PlayersFindDealersMarketshareRequest");
					}
				}
			}, true);
		}		
	}

	@Override
	public List<TargetInfo> getOnlineDealers() {
		return onlineDealers;
	}

	@Override
	public long getOnlineDealersFetched() {
		return lastUpdateTime;
	}

	@Override
	public HumanPlayer getPlayer()
	{
		return player;
	}

	@Override
	public Profile getProfile() {
		return player.getProfile();
	}

	@Override
	public ShopItems getShopItems() {
		return PrivabexEngineCoreLoader.getAccount().getShopItems();
	}

	@Override
	public Set<IAPExclusive> getUserIAPs() {
		return PrivabexEngineCoreLoader.getAccount().getUserIAPs();
	}

	@Override
	public WeaponSelector getWeaponSelector() {
		return weaponSelector;
	}
}
