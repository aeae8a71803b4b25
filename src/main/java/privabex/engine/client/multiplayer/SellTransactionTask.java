/*
 * Callback that applies a sell transaction only when the seller is a multiplayer remote player.
 * For a buyer given as RemotePlayerInfo it shows a product bonus capped by the seller's stock. For
 * a remote-player buyer with both product and cash in the deal, it shows the cash at once and
 * schedules DelayedProductBonus 750 later for the product. It then sets seating, with the deal's
 * cash and product, on the buyer when it is a remote player and on the seller in every case that
 * passes the first check.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemotePlayerInfo;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class SellTransactionTask implements Callback
{
	public void perform()
	{
		//Only handled when the seller is a remote player
		if(!(remotePlayer instanceof MultiplayerRemotePlayer))return;

		if(otherPlayer instanceof RemotePlayerInfo)
		{
			// The bonus is capped by what the seller holds; for example, 5 kills against 3 drugs
			// held shows a bonus of 3.
			final int killedTarget = Math.min(((RemotePlayerInfo)otherPlayer).getKills(),
					remotePlayer.getCharacter().getDrugs());

			remotePlayer.dropBonus(FloatingBonusType.PRODUCT, killedTarget);
		}
		//Sold directly to a remote player
		else if(otherPlayer instanceof MultiplayerRemotePlayer)
		{

			// A deal missing either product or cash shows no bonus, but seating is still set
			// below.
			if(transaction.getDealProduct() > 0 &&
					transaction.getDealCash() > 0)
			{
				//Show the cash bonus now
				remotePlayer.dropBonus(FloatingBonusType.CASH, transaction.getDealCash());

				//and the product bonus after a delay
				new DelayedProductBonus(this).scheduleIn(750);
			}



		}

		Log.debug("Setting flag for performing drug sale on buyer = "+otherPlayer+", seller = "+remotePlayer);


		// Only a remote-player buyer gets seating, while the seller cast below cannot fail because
		// of the early return at the top.
		if(otherPlayer instanceof MultiplayerRemotePlayer)
		{
			((MultiplayerRemotePlayer)otherPlayer).setSeating(true, remotePlayer, otherPlayer, transaction.getDealCash(), transaction.getDealProduct());
		}

		((MultiplayerRemotePlayer)remotePlayer).setSeating(true, remotePlayer, otherPlayer, transaction.getDealCash(), transaction.getDealProduct());
	}

	SellTransactionTask(MultiplayerManager.MessageCallback connectCallback, AbstractPlayer localPlayer, AbstractPlayer remoteId, CometMessagePlayer.TransactSell transaction)
	{
		// The localPlayer argument becomes the seller and is stored as remotePlayer.
		this.remotePlayer = localPlayer;
		this.otherPlayer = remoteId;
		this.transaction = transaction;
	}

	final AbstractPlayer remotePlayer;
	final AbstractPlayer otherPlayer;
	final CometMessagePlayer.TransactSell transaction;
}
