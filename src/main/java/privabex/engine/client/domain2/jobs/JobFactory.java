/*
 * Builds the Job for a given JobType and wraps it in a JobTracker, with createTracker as the entry
 * point. createJob picks the title, objectives and callbacks per type and throws for any type it
 * does not handle. The player gangster and the player position are read from the MapScreen
 * singleton when the job is created, so a map and a player must already exist. Job callbacks
 * receive a continuation Callback: performCallback and the story success handler run it, while
 * showMessageCallback only shows a notice.
 */
package privabex.engine.client.domain2.jobs;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Job;
import privabex.engine.client.domain.entity.JobType;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.StoryTriggerEvent;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

public class JobFactory {
	/**
	 * Looks up the player gangster on every call instead of caching it, so it follows whatever map
	 * MapScreen currently holds.
	 */
	private GangsterSupplier gangsterSource = new GangsterSupplier() {
		@Override
		public Gangster getPlayer() {
			return MapScreen.getInstance().getMap().getPlayerGangster();
		}
	};

	private interface GangsterSupplier{
		Gangster getPlayer();
	}
	
	private Job createJob( JobType jobType ) {
		Job job;
		if ( jobType.equals( JobType.STORY_GO_TO_HQ ) ) {
			String title = "Talk to Rodney.";
			List<Objective> objectives = new ArrayList<Objective>();
			
			// The objective's target is the player gangster's own character, and both success and
			// failure just run the continuation.
			Objective objective0 = new Objective.MeetCharacter( "Go see Rodney at the house.", this.gangsterSource.getPlayer().getCharacter() );
			objective0.setOnSuccess( performCallback );
			objective0.setOnFailure( performCallback );
			objectives.add(objective0);
			
			
			job = new Job( 0, jobType, title, objectives );
			job.setOnAssigned( performCallback );
			// Shows a notice and fires FIRST_JOB_RECEIVED before running the continuation, so
			// listeners see the story event first.
			job.setOnSuccess( new CallbackParam<Callback>() {
				@Override
				public void perform(Callback param) {
					new NoticeDialog( "TODO: Cinematic", false ).addToScreen();
					EventSource.fire( new StoryTriggerEvent( StoryEvent.FIRST_JOB_RECEIVED ) );
					param.perform();
				}
			} );
			job.setOnFailure( showMessageCallback );
		}
		else if (JobType.ADHOC_DEAL.equals( jobType ) ) {
			String title = "Test job.";
			List<Objective> objectives = new ArrayList<Objective>();

			
			// Both targets share the player's x and are offset in y when the job is created: a
			// player at (100, 500) gives (100, 200) and (100, 700).
			Position objectivePos1 = new Position( MapScreen.getInstance().getPlayer().getX(), MapScreen.getInstance().getPlayer().getY() - 300 );
			Position objectivePos2 = new Position( MapScreen.getInstance().getPlayer().getX(), MapScreen.getInstance().getPlayer().getY() + 200 );
			
			
			String objectitve1Msg = "Get to position 1.";
			Objective objective1 = new Objective.NavigateToPosition( objectitve1Msg, objectivePos1 );
			objectives.add( objective1 );
			
			String objectitve2Msg = "Get to position 2.";
			Objective objective2 = new Objective.NavigateToPosition( objectitve2Msg, objectivePos2 );
			objectives.add( objective2 );
			
			job = new Job( 0, jobType, title, objectives );
		}
		else{
			throw new UnsupportedOperationException( "Unimplemented job type " + jobType ); //$NON-NLS-1$
		}
		return job;
	}

	
	JobTracker createTracker( JobType jobType ){
		Job job = createJob( jobType );
		return new JobTracker( job );
	}
	
	
	
	/**
	 * Only runs the continuation it is handed, so the job or objective proceeds with no extra
	 * behaviour.
	 */
	private static final CallbackParam<Callback> performCallback = new CallbackParam<Callback>() {
		@Override
		public void perform(Callback param) {
			param.perform();
		}	
	};
	
	/**
	 * Shows the failure notice but, unlike performCallback, never runs the continuation it is
	 * given.
	 */
	private final CallbackParam<Callback> showMessageCallback = new CallbackParam<Callback>() {
		@Override
		public void perform(Callback param) {
			new NoticeDialog( "An ignonimous end to a short career. <br/>TODO: Cinematic", false ).addToScreen();
		}	
	};
}
