/*
 * Callback that unpauses the map and starts a trade between a remote player and the local player
 * from a route state. It derives cash and product from the route state and asks the remote player
 * to perform the transaction, with accept and reject callbacks carrying those amounts. It then
 * enters the local player into the transaction with no callbacks. A NotValidStateForTransaction is
 * printed, and the trade is dropped.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.util.Callback;

class TradeTask implements Callback
{
	public void perform()
	{
		MapScreen.getInstance().setPaused(false);

		// For example, type ID 4, index 3 and amount 10 give cash 12 and product 30.
		final int cash = (routeState.getState().getTypeId() *
				routeState.getIndex()),

				product = (routeState.getIndex() *
						routeState.getState().getAmount());

		try
		{
			remotePlayer.performTransaction(MapScreen.getInstance().getPlayer(), null,
					new TradeAcceptCallback(this, cash, product),
					new TradeRejectCallback(this), true, routeState);

			// This runs after the remote call, so if that call throws, the local player is never
			// entered into the transaction.
			MapScreen.getInstance().getPlayer().performTransaction(remotePlayer, null, null, null, false, null);
		}catch(AbstractPlayer.NotValidStateForTransaction e)
		{
			e.printStackTrace();
		}
	}

	TradeTask(MultiplayerManager multiplayerManager, PlayerRouteState routeState, MultiplayerRemotePlayer remotePlayer)
	{
		this.routeState = routeState;
		this.remotePlayer = remotePlayer;
	}

	final PlayerRouteState routeState;
	final MultiplayerRemotePlayer remotePlayer;
}
