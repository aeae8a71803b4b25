/*
 * A scheduled task that, on its tick, shows a floating cash bonus over a player and then queues
 * follow-up score and respect actions. The shared ValueHolder works as a running delay cursor:
 * each queued step is scheduled at the cursor's value, and the cursor then moves on by 1000.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.ScheduledTask;

@SuppressWarnings("unchecked")
class BonusRewardTask extends ScheduledTask
{
	final AbstractPlayer player;
	final PlayerRouteState mission;
	final ValueHolder holder;
	final AbstractPlayer otherPlayer;
	final int respect;

	BonusRewardTask( MultiplayerManager parent, AbstractPlayer player, PlayerRouteState mission, ValueHolder holder, AbstractPlayer otherPlayer, int respect )
	{
		super();
		this.player = player;
		this.mission = mission;
		this.holder = holder;
		this.otherPlayer = otherPlayer;
		this.respect = respect;
	}

	@Override
	public void onTick()
	{
		// The floating amount is the state's type id times the mission index; for example, type id
		// 3 and index 2 show 6.
		MapScreen.getInstance().addDrawable( new FloatingBonusIcon( player, FloatingBonusType.CASH, mission.getState().getTypeId() * mission.getIndex() ) );
		// holder.value must already hold an Integer, because a null value fails on unboxing.
		// Starting from 0, the cursor goes to 1000, the score action runs at 1000 and the respect
		// action at 2000, and the cursor ends at 3000.
		holder.value = (Integer) holder.value + 1000;
		if( mission.getState().getBonusType() != null )
		{
			// The actions receive this task, whose final fields carry the reward context.
			new ScoreSubmitAction( this ).scheduleIn( (Integer) holder.value );
			holder.value = (Integer) holder.value + 1000;
		}
		if( respect > 0 )
		{
			new RespectBonusAction( this ).scheduleIn( (Integer) holder.value );
			holder.value = (Integer) holder.value + 1000;
		}
	}
}
