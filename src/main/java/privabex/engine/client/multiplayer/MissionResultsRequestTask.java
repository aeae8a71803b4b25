/*
 * Game loop task that asks the server for one multiplayer mission's results. It sends a request
 * naming only that mission over the map's connection, and a MissionResultsCallback applies the
 * reply.
 */
package privabex.engine.client.multiplayer;

import java.util.Arrays;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.message.command.MissionResultsGetRequest;
import privabex.engine.client.platform.GameLoop;

class MissionResultsRequestTask implements GameLoop.LoopTask
{
	public void run(GameLoop engine)
	{
		// The request carries a one-element list holding only this mission's ID.
		final MissionResultsGetRequest message = new MissionResultsGetRequest(Arrays.asList(mission.getMissionId()));
		MapScreen.getConnection().send(message, new MissionResultsCallback(this, message));
	}

	MissionResultsRequestTask(MultiplayerManager multiplayerManager, MultiplayerMission mission)
	{
		this.mission = mission;
	}

	final MultiplayerMission mission;
}
