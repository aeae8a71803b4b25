/*
 * Callback run when a trade is accepted: it assigns the trade to the local player and sets seating
 * on the remote player. Both calls get the same parties, the remote player first and the local
 * player second, plus the cash and product fixed at construction.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class TradeAcceptCallback implements Callback
{
	public void perform()
	{
		Log.debug("Setting flag for performing drug sale on player = "+MapScreen.getInstance().getPlayer()+", remote = "+task.remotePlayer);

		MapScreen.getInstance().getPlayer().assign(true,
				task.remotePlayer, MapScreen.getInstance().getPlayer(), cash, product);

		// The remote player is updated after the local player, with the same values.
		task.remotePlayer.setSeating(true, task.remotePlayer, MapScreen.getInstance().getPlayer(), cash, product);
	}

	TradeAcceptCallback(final TradeTask task, int cash, int product)
	{
		this.task = task;
		this.cash = cash;
		this.product = product;
	}

	private final TradeTask task;
	private final int cash, product;
}
