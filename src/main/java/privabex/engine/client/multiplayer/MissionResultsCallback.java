/*
 * Handles the server's reply to a request for one completed mission's results and applies them to
 * the local map. It looks up the results by the task's mission ID and counts a missing or non-true
 * result as failure. It then revives or kills a murder target, adds the mission's per-player cash
 * and product to each player when a hostile mission failed, and may show a summary dialog. Product
 * bonuses are drawn from one-off game loops, so a player who also got cash gets a differently
 * timed loop.
 */
package privabex.engine.client.multiplayer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.message.command.MissionResultsGetRequest;
import privabex.engine.client.domain.message.command.MissionResultsGetResponse;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.integration.facebook.share.FacebookShareDialog;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.ui.dialog.mission.MissionInfoDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class MissionResultsCallback extends RequestHandler<MissionResultsGetResponse, MissionResultsGetRequest>
{
	MissionResultsCallback(MissionResultsRequestTask task, MissionResultsGetRequest request)
	{
		super(request);
		this.task = task;
	}

	public String describeResponse(MissionResultsGetResponse message)
	{
		// The response maps mission IDs to results and only this task's mission is read, so a
		// missing entry leaves results null; that is reported, not thrown.
		final MissionInfoResults results = message.getResults().get(task.mission.getMissionId());

		if(results == null)
		{
			PrivabexEngineCoreLoader.reportMessage("No results returned to host for completed mission ID "+task.mission.getMissionId()+" ["+task.mission+"]");
		}

		// A null results object, a null result flag or false all count as failure; for example,
		// results present with getResult() null gives failed = true.
		final boolean failed = (results == null || results.getResult() == null || !results.getResult());

		//Update gangster that was killed
		if(task.mission.getMissionType().equals(MissionType.MURDER) && results != null && results.getMurderTarget() != null)
		{
			// A worker that cannot be found on the current map is fatal here, since the murder
			// must be finalized against it.
			final AI gangster = MapScreen.getInstance().getMap().findAIById(results.getMurderTarget().getWorker().getId(), true);
			if(gangster == null)throw new RuntimeException("Murdered worker not found for finalization with ID "+results.getMurderTarget().getWorker().getId()+
					", worker = "+results.getMurderTarget());

			// The cast assumes every murder target found is a Gangster; any other AI type throws
			// ClassCastException.
			final Gangster agent = (Gangster)gangster;

			// On failure the worker's alert is cleared before it is revived; on success it is
			// marked killed instead.
			if(failed)
			{
				Log.debug("Reviving worker after incoming murder mission failed");
				agent.clearAlert();
				agent.revive();
			}
			else agent.markWorkerKilled();
		}


		if(task.mission.getMissionType().isHostile() && failed)
		{
			// Records which players got a cash entry, so the product loop below can time their
			// product bonus differently.
			final Set<AbstractPlayer> gainers = new HashSet<AbstractPlayer>();

			//Add each player's cash amount
			for(Map.Entry<AbstractPlayer, Integer> cashValue : task.mission.getCashByPlayer().entrySet())
			{
				// Cash is added to the character's current total and then shown as a floating cash
				// bonus.
				cashValue.getKey().getCharacter().setCash(cashValue.getKey().getCharacter().getCash() + cashValue.getValue());
				cashValue.getKey().dropBonus(FloatingBonusType.CASH, cashValue.getValue());
				gainers.add(cashValue.getKey());
			}

			//Add each player's product amount; the bonus is shown later for players that also got cash
			for(final Map.Entry<AbstractPlayer, Integer> scoreValue : task.mission.getScoreByPlayer().entrySet())
			{
				scoreValue.getKey().getCharacter().setDrugs(scoreValue.getKey().getCharacter().getDrugs() + scoreValue.getValue());

				// Players already shown a cash bonus get loop speed 1500 instead of 1. For
				// example, a player in both maps sees the cash bonus from the loop above and the
				// product bonus from a slower loop.
				final int splashTime = gainers.contains(scoreValue.getKey())? 1500 : 1;
				// Each product bonus runs in its own game loop, and the entry is final so the
				// anonymous task can read it when it runs.
				PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask()
				{
					public void run(GameLoop engine)
					{
						scoreValue.getKey().dropBonus(FloatingBonusType.PRODUCT, scoreValue.getValue());
					}
				}).setSpeed(splashTime);
			}
		}


		// Only results with a definite result flag can lead to a save or a dialog; a missing
		// result or a null flag stops here.
		if(results != null && results.getResult() != null)
		{
			if(results.getResult() == true)
			{
				Log.debug("Saving game after attacker succeeded for mission ["+task.mission+"]");
				MapScreen.getInstance().refresh2();
			}


			//No summary for a failed hostile mission in which neither the player nor any worker was defeated
			if(MissionDefinition.forType(task.mission.getMissionType()).isCancellable() &&
					!(task.mission.getMissionType().isHostile() && !results.getResult() &&
							!results.isPlayerDefeated() && results.getWorkersDefeated() == 0))
			{
				final Widget dialog = new MissionInfoDialog(results);

				// After the dialog is hidden, a multiplayer game whose results created beef opens
				// a share dialog naming the results' owner.
				dialog.setHideCallback(new Callback()
				{
					public void perform()
					{
						if(MapScreen.getInstance().isMultiplayer() && results.isBeefCreated())
						{
							final FacebookPromptMessage.ConfirmationMessage beefMessage = new FacebookPromptMessage.ConfirmationMessage(results.getOwner().getName());
							new FacebookShareDialog(beefMessage, MapScreen.getInstance().getPlayer()).addToScreen();
						}
					}
				});

				dialog.addToScreen();
			}
		}

		// No description is produced; the response is handled entirely through the side effects
		// above.
		return null;
	}

	final MissionResultsRequestTask task;
}
