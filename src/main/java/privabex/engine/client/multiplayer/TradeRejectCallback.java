/*
 * Callback run when a trade is rejected: it clears the local player's assignment and the remote
 * player's seating with false, no parties and zero amounts, the reverse of what
 * TradeAcceptCallback sets.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class TradeRejectCallback implements Callback
{
	public void perform()
	{
		Log.debug("Unsetting flag for performing drug sale on player = "+MapScreen.getInstance().getPlayer()+", remote = "+task.remotePlayer);

		MapScreen.getInstance().getPlayer().assign(false, null, null, 0, 0);
		task.remotePlayer.setSeating(false, null, null, 0, 0);
	}

	TradeRejectCallback(TradeTask task)
	{
		this.task = task;
	}

	private final TradeTask task;
}
