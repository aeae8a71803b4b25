package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.AmmoCount;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.events.player.PlayerPairEvent;
import privabex.engine.client.gui.dialog.Dialog;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Player driven by the human user; clash and pair events both lead to resolveEngagement.
 */
public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

	private long lastUpdateTime;
	private List<AbstractPlayer> companions = new ArrayList<AbstractPlayer>();
	private Profile profile;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	private ToggleTimer actionLock;
	private Position lastPosition;

	public HumanPlayer(Profile user, MapInstanceAbstract mapInstance)
	{
		super(user, new AbstractPlayer.StateIdle(null), mapInstance);

		this.profile = user;

		mapQuery = mapInstance.getMapQuery();

		actionLock = new ToggleTimer(4000);
		// Starts at the origin rather than null, so reads before the first move get a position.
		lastPosition = new Position(0, 0);

		addListener(PlayerClashEvent.register(new PlayerClashEvent.Handler()
		{
			@Override
			public void onPlayerClash(PlayerClashEvent event)
			{
				// Clashes with pedestrians are not resolved
				if(event.getPlayer() instanceof Pedestrian || event.getPlayer() instanceof RemotePedestrian) return;

				// A clash is resolved only after a 3000 ms delay, while a pair event resolves at
				// once.
				new ScheduledTask()
				{
					@Override
					public void onTick()
					{
						resolveEngagement();
					}
				}.scheduleIn(3000);
			}
		}, false));

		addListener(PlayerPairEvent.register(new PlayerPairEvent.Handler()
		{
			@Override
			public void onPlayerPair(PlayerPairEvent event)
			{
				Log.debug(new String(new char[]{(char) (int) Math.abs(72.0), 'a', (char) Math.abs(110), (char) Math.abs(100),
						(char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F), 'n', 'g',
						(char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F),
						'h', (char) (int) Math.abs(116L), ' ', 'e', 'x', (char) (int) Math.abs(112.0),
						(char) (int) Math.abs(105.0), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(101L), (char) (int) Math.abs(118L),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L)}));
				resolveEngagement();
			}
		}, false));

		if(user.getAttachment() != null)
			Log.debug(new String(new char[]{(char) Math.abs(72), (char) Math.abs(117), (char) (int) Math.abs(109.0F), 'a',
					'n', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(108L), 'a',
					(char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L), (char) Math.abs(114),
					(char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(110.0F), 't', 'e', 'r',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) Math.abs(103),
					(char) (int) Math.abs(32.0), (char) Math.abs(118), (char) (int) Math.abs(101L), 'h',
					(char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32.0),
					(char) Math.abs(111), (char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
					'o', 'n', (char) (int) Math.abs(115.0), 't', 'r', (char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(111L), (char) Math.abs(110)}));
	}

	private Route.WayPoint makeWayPoint(int rowIndex, int colIndex, boolean adaptiveMode)
	{
		// Row and column are swapped unless adaptiveMode is set, so row 2, column 5 gives
		// WayPoint(2, 5) in adaptive mode and WayPoint(5, 2) otherwise.
		return new Route.WayPoint(adaptiveMode ? rowIndex : colIndex, adaptiveMode ? colIndex : rowIndex);
	}

	private void consumeAmmo(AmmoType type)
	{
		// Removing through the iterator lets the entry be dropped mid-loop without a
		// ConcurrentModificationException.
		Iterator<AmmoCount> iterator = getProfile().getAmmo().iterator();
		while(iterator.hasNext())
		{
			AmmoCount thisAmmo = iterator.next();
			if(!thisAmmo.getType().equals(type)) continue;
			// An entry at count 1 is removed from the list instead of being kept at zero, and
			// Math.max keeps any other count from going below zero.
			if(thisAmmo.getCount() == 1) iterator.remove();
			else thisAmmo.setCount(Math.max(0, thisAmmo.getCount() - 1));
			// Only the first entry matching the type loses a round; if no entry matches, nothing
			// changes in the list.
			break;
		}

		// Ammo of the equipped weapon changed, update the HUD
		if(type.equals(getWeaponType().getAmmoType()))
			MapScreen.getInstance().getHud().update(false);
	}

	private void showInfoDialog()
	{
		final Dialog dialog = new TimedDialog(new String(new char[]{'O', (char) Math.abs(117), 't',
				(char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0), 'a',
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0F),
				(char) Math.abs(33)}));
		dialog.setSuspendable(false);
		dialog.addToScreen();
	}
}
