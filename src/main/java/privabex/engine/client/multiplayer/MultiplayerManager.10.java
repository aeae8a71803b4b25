package privabex.engine.client.multiplayer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog.mission.choice.ChoiceDialog;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.domain2.MissionDefinition;

public class MultiplayerManager {

	private volatile String sessionId;
	private volatile MultiplayerMission activeGame;
	private volatile boolean ready;
	private volatile MissionCountdown dialog;
	private volatile FramedWindow connection;
	private long lastUpdateTime;
	private ChoiceDialog statusDialog;
	private ConfirmDialog confirmDialog;
	private volatile MultiplayerMission pendingSession;
	private Set<MultiplayerMission> sessions;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;

	Set<Long> killedIds = new HashSet<>();

	/**
	 * Handles the server's reply to a join or create request: on success it charges the mission
	 * price, then promotes the outgoing mission or matches an incoming one; on failure it discards
	 * whichever mission was waiting.
	 */
	private void handleJoinResponse(CometMessageServer.JoinResponse response)
	{
		// A successful non-creator reply counts only when it matches the outgoing mission's game
		// ID; otherwise it is logged and dropped.
		if (!response.isCreated() && response.getFailureReason() == null && 
						(pendingSession == null || !pendingSession.getGameId().equals(response.getGameId())))
		{
			MapScreen.logMessage("Got JoinResponse for outgoing mission with game ID " + response.getGameId() + ", but mission set as starting is " + (pendingSession == null ? "null" : "for another game ID (" + pendingSession.getGameId() + ") [" + response + "]"));
			return;
		}
		
		// An unexpected created reply is only logged, and processing continues.
		if (response.isCreated() && response.getFailureReason() == null && (getSessionId() != null || sessions.isEmpty()))
		{
			MapScreen.logMessage("Got unexpected JoinResponse for incoming mission: [" + response + "]");
		}
		
		if (response.getFailureReason() == null)
		{
			Stats.logResource(response.isCreated() ? Stats.StatsResource.MULTIPLAYER_CREATEGAME_SUCCESS : Stats.StatsResource.MULTIPLAYER_JOINGAME_SUCCESS);
			
			if (!response.isCreated() && pendingSession == null)
			{
				MapScreen.logMessage("Joined mission as non-creator but outgoing mission is null, mission start probably timed out");
				MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
				return;
			}
			
			setSessionKey(response.getGameId());
			Log.info("Joined " + (response.isCreated() ? "(and created) " : "") + "multiplayer game " + getSessionId());
			PrivabexEngineCoreLoader.getInstance().getSelectedProfile().setLastMissionStart(System.currentTimeMillis());
			
			// This may run later, so it reads pendingSession when it runs rather than when it is
			// built.
			Callback continuation = new Callback()
			{
				@Override
				public void perform()
				{
					if (pendingSession != null && pendingSession.getGameId().equals(response.getGameId()))
					{
						// The outgoing mission is promoted and then cleared, so a repeated reply
						// for the same game won't promote it twice.
						setPendingMission(pendingSession);
						pendingSession = null;
					}
					else if (pendingSession != null)
					{
						MapScreen.logMessage("Got join confirmation for mission with different game id (" + response.getGameId() + ") than mission registered as starting (" + pendingSession.getGameId() + ")");
					}
					
					if (response.isCreated())
					{
						for (Map.Entry<Profile, MissionInfo> entry : response.getPlayers().entrySet())
							addPlayer(entry.getKey(), new MultiplayerMission(entry.getValue()));
					}
					else
					{
						Log.debug("Closing missionJoinInProgressDialog");
						
						connection.close();
						// The game stays paused through the map transition and is unpaused only
						// after remote players and chalk outlines are added.
						MapScreen.getInstance().applyPause(true, true);
						
						PrivabexEngineCoreLoader.getInstance().startMapTransition(new Supplier<MapInstanceAbstract>()
						{
							@Override
							public MapInstanceAbstract perform()
							{
								MapMetadata metadata = getCurrentSession().getTargetMapMetadata();
								return MapScreen.getGameEngine().getMapFactory().createMap(metadata, 
												PrivabexEngineCoreLoader.getInstance().getSelectedProfile(),
												getCurrentSession());
							}
						}, null,
						new Callback()
						{
							@Override
							public void perform()
							{
								for (Map.Entry<Profile, MissionInfo> entry : response.getPlayers().entrySet())
								{
									Log.debug("Completed multiplayer map initialization, adding remote players");
									// A player whose MissionInfo is null is added with a null
									// mission.
									addPlayer(entry.getKey(), entry.getValue() == null ? null : new MultiplayerMission(entry.getValue()));
								}
								
								if (response.getChalkOutlines() != null)
								{
									Log.debug("Adding chalk outlines from target's map state");
									MapScreen.getInstance().loadChalkOutlines(response.getChalkOutlines());
								}
								
								MapScreen.getInstance().setPaused(false);
							}
						}, null);
					}

					if (response.isCreated())
					{
						MultiplayerMission match = null;
						for (MultiplayerMission mission : sessions)
							if (response.getGameId().equals(mission.getGameId()))
							{
								match = mission;
								break;
							}

						if (match != null)
							startMission(match, response.getGameId());
						else
							MapScreen.logMessage("Received join confirmation for created game (" + response.getGameId() + ") but have no incoming mission to match it to");
					}
					
					// The creator passes no map state; a joiner takes the map state of its current
					// session.
					MapScreen.getInstance().applyMapState(response.getPlayers().keySet(), response.isCreated() ? null : getCurrentSession().getMapState(), null);
				}
			};
			
			// mission price, charged before the mission starts
			int delayTicks = pendingSession == null ? 0 : MissionDefinition.forType(pendingSession.getMissionType()).getAmount(pendingSession.getEndTarget().getCount() > 0);
			
			// A positive price is deducted first, and the continuation is deferred until the
			// screen is ready; a zero price runs it at once.
			if (delayTicks > 0)
			{
				Log.debug("Deducting mission price");
				MapScreen.getInstance().getPlayer().addMoney(-delayTicks);
				MapScreen.getInstance().runWhenReady(continuation, false, true);
			}
			else
				continuation.perform();
		}
		else
		{
			Stats.logResourceDetail(Stats.StatsResource.MULTIPLAYER_JOINGAME_FAILED, " - " + response.getFailureReason());
			
			Log.info("Join" + (response.isCreated() ? "/create" : "") + " game "
							+ response.getGameId()
							+ " rejected: " + response.getFailureReason());
		if (response.isCreated())
		{
			MultiplayerMission match = null;
			// The explicit iterator lets the aborted mission be removed while looping.
			for (Iterator<MultiplayerMission> it = sessions.iterator(); it.hasNext(); )
			{
				MultiplayerMission mission = it.next();
				if (response.getGameId().equals(mission.getGameId()))
				{
					match = mission;
					it.remove();
					Log.debug("Removed aborted incoming mission = " + mission + ", remaining = " + sessions.size());
					break;
				}
			}
			
			if (match == null)
				MapScreen.logMessage("Failed to remove aborted incoming mission [" + response.getGameId() + "] from incoming missions list (" + sessions.size() + " entries)");
		}
		else
		{
			// Clearing the outgoing mission makes any later reply for it fail the game ID check
			// above.
			pendingSession = null;
					MapScreen.getGameEngine().showError("Join game failed: " + response.getFailureReason());
		}
		}
	}
}
