/*
 * Builds the Job for a requested JobType, together with its objectives and the hooks JobEngine
 * runs on assignment, success and failure, then wraps it in an ActiveJob for JobEngine. Two types
 * are handled; any other type throws UnsupportedOperationException.
 */
package privabex.engine.client.domain2.job;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.entity.Job;
import privabex.engine.client.domain.entity.JobType;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.event.general.StoryProgressionEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.ui.dialog.MessageWithOKButton;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.VoidCallback;

public class JobFactory {
    private interface JobParameters {
        Gangster getBoss();
    }

    /**
     * Runs the continuation at once, so JobEngine goes on synchronously without showing its
     * default dialog for that step.
     */
    private static final CallbackParam<VoidCallback> invokeContinuation = new CallbackParam<VoidCallback>() {
        @Override
        public void perform(VoidCallback continuation) {
            continuation.perform();
        }
    };

    /**
     * Looks the boss up from the current map on each call rather than once.
     */
    private JobParameters jobParameters = new JobParameters() {
        @Override
        public Gangster getBoss() {
            return PrivabexEngineCore.getInstance().getMap().getBoss();
        }
    };

    /**
     * Shows a message and never calls the continuation, so the job flow does not go on after a
     * failure.
     */
    private final CallbackParam<VoidCallback> failureHandler = new CallbackParam<VoidCallback>() {
        @Override
        public void perform(VoidCallback continuation) {
            new MessageWithOKButton("An ignonimous end to a short career. <br/>" +
                    "TODO: Cinematic", false).show();
        }
    };

    private Job createJob(JobType jobType) {
        final Job job;

        if (jobType.equals(JobType.STORY_GO_TO_HQ)) {
            final List<Objective> objectives = new ArrayList<Objective>();

            // The single objective is to meet the map's boss; using invokeContinuation for both
            // success and failure skips the per-objective dialogs.
            final Objective tutorialObjective = new Objective.MeetCharacter("Go see Rodney at the house.",
                    jobParameters.getBoss().getDTO());
            tutorialObjective.setOnSuccess(invokeContinuation);
            tutorialObjective.setOnFailure(invokeContinuation);
            objectives.add(tutorialObjective);

            job = new Job(0L, jobType, "Talk to Rodney.", objectives);
            job.setOnAssigned(invokeContinuation);
            // Shows a message, fires the FIRST_JOB_RECEIVED story event, then continues so that
            // JobEngine releases the job.
            job.setOnSuccess(new CallbackParam<VoidCallback>() {
                @Override
                public void perform(VoidCallback continuation) {
                    new MessageWithOKButton("TODO: Cinematic", false).show();
                    EventBus.fire(new StoryProgressionEvent(StoryEvent.FIRST_JOB_RECEIVED));
                    continuation.perform();
                }
            });
            job.setOnFailure(failureHandler);
        } else if (jobType.equals(JobType.ADHOC_DEAL)) {
            final List<Objective> objectives = new ArrayList<Objective>();
            // Both targets are fixed at creation from the player's current position and do not
            // follow later movement; a player at (500, 1000) gets (500, 700), then (500, 1200).
            final Position p1 = new Position(
                    PrivabexEngineCore.getInstance().getPlayer().getX(),
                    PrivabexEngineCore.getInstance().getPlayer().getY() - 300
            );
            final Position p2 = new Position(
                    PrivabexEngineCore.getInstance().getPlayer().getX(),
                    PrivabexEngineCore.getInstance().getPlayer().getY() + 200
            );
            objectives.add(new Objective.NavigateToPosition("Get to position 1.", p1));
            objectives.add(new Objective.NavigateToPosition("Get to position 2.", p2));
            // No hooks are set, so JobEngine's default dialogs announce each step of this job.
            job = new Job(0L, jobType, "Test job.", objectives);
        } else {
            throw new UnsupportedOperationException("Unimplemented job type " + jobType);
        }

        return job;
    }

    /**
     * Called by JobEngine.assignJob; createJob reads the player's position at this moment.
     */
    ActiveJob wrapJob(JobType type) {
        Job job = createJob(type);
        return new ActiveJob(job);
    }
}
