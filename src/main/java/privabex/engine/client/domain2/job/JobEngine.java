/*
 * Drives the single active job on the client. assignJob builds the job through JobFactory, records
 * it in the player state and walks the player through its objectives in list order, showing icons,
 * map markers and dialogs. checkObjectiveProgress calls achieveObjective once the player is close
 * enough to a navigation target. achieveObjective moves on to the next incomplete objective and,
 * when none is left, finishes the job through completeJob and releaseJob. Wherever a job or
 * objective hook is set, it replaces the built-in dialogs and must invoke the continuation it
 * receives for the flow to go on.
 */
package privabex.engine.client.domain2.job;

import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.JobType;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.ui.job.CurrentJobDialog;
import privabex.engine.client.ui.job.JobIcon;
import privabex.engine.client.ui.job.JobMarker;
import privabex.engine.client.ui.job.JobMarkerArrow;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ResultCallback;
import privabex.engine.client.util.VoidCallback;

public class JobEngine {
    /**
     * Null while no job is active; only assignJob and releaseJob set it, and most private helpers
     * assume it is non-null.
     */
    private ActiveJob currentJob;

    public JobEngine() {
        new RectangleMutable();
    }

    /**
     * Does nothing when the current objective has no position. Otherwise it registers a navigation
     * pointer fixed on that point, which counts as in fade-out distance while the point is inside
     * the viewport, then a ground marker and an arrow at y minus 75.
     */
    private void showObjectiveMarker() {
        final Position p = getObjectivePosition();
        if (p != null) {
            currentJob.navigationPointer = new NavigationPointer(null, new NavigationPointer.PositionProvider() {
                @Override
                public double getX() {
                    return p.getX();
                }
                @Override
                public double getY() {
                    return p.getY();
                }
            }) {
                @Override
                public boolean isInFadeOutDistance() {
                    return PrivabexEngineCoreLoader.getInstance().getViewportBounds().contains(p.getX(), p.getY());
                }
            };
            currentJob.navigationPointer.setTextColor("#7fc8f8");
            PrivabexEngineCore.getInstance().addNavigationPointer(currentJob.navigationPointer);

            // Elevation defaults to 0 when the point lies in no elevation area, so an objective
            // outside every area gets marker height 0.
            int i1 = 0;
            final List<MapArea.ElevationArea> elevationAreas = PrivabexEngineCore.getInstance().getMap().getMetadata().getElevationAreas(p.getX(), p.getY());
            if (!elevationAreas.isEmpty()) {
                i1 = MapMetadata.getElevationAbsoluteForPoint(elevationAreas, p.getX(), p.getY());
            }
            PrivabexEngineCore.getInstance().getJobTracker().setJobMarker(new JobMarker(p.getX(), p.getY(), i1));
            // The arrow is stored in the job tracker from this callback, not from this method
            // itself.
            new JobMarkerArrow(p.getX(), p.getY()-75, i1, new CallbackParam<JobMarkerArrow>() {
                @Override
                public void perform(JobMarkerArrow param) {
                    PrivabexEngineCore.getInstance().getJobTracker().setJobMarkerArrow(param);
                }
            });
        }
    }

    /**
     * Requires a current objective, because its description is read without a null check.
     */
    private Dialog buildObjectiveDialog() {
        final Element icon = PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/interface/dashboard/job-icon-noglow.png");
        icon.setAlignmentVertical(20);
        final Element description = new TextElement(getCurrentObjective().getDescription());
        description.setAlignmentVertical(20);
        final Element objectiveDialogContent = new HorizontalContainer(
                icon,
                new Element.SpacerElement(10, 1),
                new VerticalContainer(new Element[] {
                        new TextElement("Objective", "#7fc8f8"),
                        description
                })
        );
        return new QuickMessageDialog(objectiveDialogContent, true);
    }

    /**
     * Scans the job's objectives in list order and returns the first one not yet achieved, or null
     * once all are achieved; this is how the engine steps from one objective to the next.
     */
    private Objective findNextIncompleteObjective() {
        for (Objective o : currentJob.getJob().getObjectives()) {
            if (!o.isAchieved()) {
                return o;
            }
        }
        return null;
    }

    /**
     * With an onSuccess hook, releasing the job is left to that hook's continuation. Without one,
     * a "Job completed." dialog is shown; hiding it opens the job summary dialog and releases the
     * job.
     */
    private void completeJob() {
        if (currentJob.getJob().getOnSuccess() != null) {
            currentJob.getJob().getOnSuccess().perform(new VoidCallback() {
                @Override
                public void perform() {
                    releaseJob();
                }
            });
        } else {
            final Dialog objectiveAchievedDialog = new QuickMessageDialog(
                    new HorizontalContainer(
                            PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/interface/dashboard/job-icon-noglow.png"),
                            new Element.SpacerElement(10, 1),
                            new TextElement("Job completed.")
                    ),
                    true
            );
            objectiveAchievedDialog.setOnHide(new VoidCallback() {
                @Override
                public void perform() {
                    // The summary dialog is built before releaseJob clears currentJob, so it still
                    // receives the finished job.
                    final Dialog dialog = new CurrentJobDialog(currentJob, currentJob.currentObjective, true);
                    dialog.show();
                    releaseJob();
                }
            });
            objectiveAchievedDialog.show();
        }
    }

    /**
     * Acts only when the current objective has a position, so it must run before currentObjective
     * moves on. The pointer fades, the arrow is removed at once, and the marker is removed only
     * after its own fade-out.
     */
    private void removeObjectiveMarker() {
        if (currentJob.currentObjective instanceof Objective.ObjectiveWithPosition) {
            PrivabexEngineCore.getInstance().fadeOutNavigationPointer(currentJob.navigationPointer);
            currentJob.navigationPointer = null;
            final JobMarker fadingMarker = PrivabexEngineCore.getInstance().getJobTracker().getJobMarker();
            fadingMarker.fadeOut(new VoidCallback() {
                @Override
                public void perform() {
                    PrivabexEngineCoreLoader.getInstance().removeSprite(fadingMarker);
                    // showObjectiveMarker may have set a new marker while this one faded, so the
                    // tracker is cleared only if it still holds this marker.
                    if (PrivabexEngineCore.getInstance().getJobTracker().getJobMarker() == fadingMarker) {
                        PrivabexEngineCore.getInstance().getJobTracker().setJobMarker(null);
                    }
                }
            });
            PrivabexEngineCoreLoader.getInstance().removeSprite(PrivabexEngineCore.getInstance().getJobTracker().getJobMarkerArrow());
            PrivabexEngineCore.getInstance().getJobTracker().getJobMarkerArrow().release();
            PrivabexEngineCore.getInstance().getJobTracker().setJobMarkerArrow(null);
        }
    }

    /**
     * A NavigateToPosition objective is achieved only when GeometryUtil.distance from the player's
     * anchor to the target is strictly below 50; a distance of exactly 50 does not count.
     */
    private void checkNavigationArrival() {
        final AbstractPlayer player = PrivabexEngineCore.getInstance().getPlayer();
        final Objective objective = currentJob.currentObjective;
        if (objective instanceof Objective.NavigateToPosition) {
            final Objective.NavigateToPosition objectiveCast = (Objective.NavigateToPosition) objective;
            if (GeometryUtil.distance(player.getAnchorX(), player.getAnchorY(),
                    objectiveCast.getPosition().getX(), objectiveCast.getPosition().getY()) < 50) {
                achieveObjective();
            }
        }
    }

    /**
     * Throws IllegalStateException if either the engine or the player state already holds a job,
     * so the two must be cleared together through releaseJob.
     */
    public void assignJob(JobType type) {
        final HumanPlayer player = PrivabexEngineCore.getInstance().getPlayer();
        if (currentJob != null || player.getPlayerState().getJob() != null) {
            throw new IllegalStateException("A job is already assigned");
        }
        JobFactory jobFactory = new JobFactory();
        currentJob = jobFactory.wrapJob(type);
        player.getPlayerState().setJob(currentJob.getJob());
        // Chooses the first unachieved objective before anything is shown, so the dialogs and
        // marker below refer to it.
        currentJob.currentObjective = findNextIncompleteObjective();

        // objective position
        currentJob.positionProvider = new ResultCallback<Position>() {
            @Override
            public Position perform() {
                final Objective objective = currentJob.currentObjective;
                if (objective != null && objective instanceof Objective.ObjectiveWithPosition) {
                    final Objective.ObjectiveWithPosition objectiveCast = (Objective.ObjectiveWithPosition) objective;
                    return new Position(objectiveCast.getPosition().getX(), objectiveCast.getPosition().getY());
                } else {
                    return null;
                }
            }
        };

        // continuation
        final VoidCallback continuation = new VoidCallback() {
            @Override
            public void perform() {
                PrivabexEngineCore.getInstance().getJobTracker().setJobIcon(new JobIcon());
                PrivabexEngineCore.getInstance().getJobTracker().getJobIcon().show();
                showObjectiveMarker();
                final Dialog objectiveDialog = buildObjectiveDialog();
                objectiveDialog.show();
            }
        };

        // job assignment announcement
        if (currentJob.getJob().getOnAssigned() != null) {
            currentJob.getJob().getOnAssigned().perform(continuation);
        } else {
            final Dialog jobReceivedDialog = new QuickMessageDialog(
                    new HorizontalContainer(
                            PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/interface/dashboard/job-icon-noglow.png"),
                            new Element.SpacerElement(10, 1),
                            new TextElement("Job accepted.")
                    ),
                    true
            );
            jobReceivedDialog.setOnHide(new VoidCallback() {
                @Override
                public void perform() {
                    final Dialog dialog = new CurrentJobDialog(currentJob, currentJob.currentObjective, true);
                    dialog.setOnHide(new VoidCallback() {
                        @Override
                        public void perform() {
                            continuation.perform();
                        }
                    });
                    dialog.show();
                }
            });
            jobReceivedDialog.show();
        }
    }

    /**
     * Requires a current objective. It marks the objective achieved and removes its marker while
     * it is still current, flashes the job icon, then runs the objective's onSuccess hook or a
     * default dialog.
     */
    public void achieveObjective() {
        currentJob.currentObjective.setAchieved();
        removeObjectiveMarker();
        PrivabexEngineCore.getInstance().getJobTracker().getJobIcon().flash();
        if (currentJob.currentObjective.getOnSuccess() != null) {
            // The hook's continuation advances the objective itself and may complete and release
            // the job, which sets currentJob to null before the check at the end of this method.
            currentJob.currentObjective.getOnSuccess().perform(new VoidCallback() {
                @Override
                public void perform() {
                    currentJob.currentObjective = findNextIncompleteObjective();
                    showObjectiveMarker();
                    if (currentJob.isCompleted()) {
                        completeJob();
                    }
                }
            });
        } else {
            final Dialog objectiveAchievedDialog = new QuickMessageDialog(
                    new HorizontalContainer(
                            PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/interface/dashboard/job-icon-noglow.png"),
                            new Element.SpacerElement(10, 1),
                            new TextElement("Objective achieved.")
                    ),
                    true
            );
            // This runs only when the dialog is hidden, which comes after currentObjective was
            // advanced at the end of this method, so the marker and dialog here show the next
            // objective.
            objectiveAchievedDialog.setOnHide(new VoidCallback() {
                @Override
                public void perform() {
                    showObjectiveMarker();
                    if (currentJob.isCompleted()) {
                        completeJob();
                    } else {
                        final Dialog objectiveDialog = buildObjectiveDialog();
                        objectiveDialog.show();
                    }
                }
            });
            objectiveAchievedDialog.show();
        }
        // Guards against a hook continuation that ran at once and released the job. In the dialog
        // path, this advance is what the onHide handler above relies on.
        if (currentJob != null) {
            currentJob.currentObjective = findNextIncompleteObjective();
        }
    }

    /**
     * Throws IllegalStateException unless both the engine and the player state hold a job. It
     * clears the player state, hides the icon and drops it from the tracker once hidden, and
     * removes any objective marker before currentJob is nulled, since removeObjectiveMarker reads
     * it.
     */
    public void releaseJob() {
        final HumanPlayer player = PrivabexEngineCore.getInstance().getPlayer();
        if (currentJob == null || player.getPlayerState().getJob() == null) {
            throw new IllegalStateException();
        }
        player.getPlayerState().setJob(null);
        PrivabexEngineCore.getInstance().getJobTracker().getJobIcon().hide(new VoidCallback() {
            @Override
            public void perform() {
                PrivabexEngineCore.getInstance().getJobTracker().setJobIcon(null);
            }
        });
        removeObjectiveMarker();
        currentJob = null;
    }

    public ActiveJob getCurrentJob() {
        return currentJob;
    }

    /**
     * Returns null when no job is active, unlike getObjectivePosition.
     */
    public Objective getCurrentObjective() {
        return currentJob == null ? null : currentJob.currentObjective;
    }

    /**
     * Requires an active job; returns null when the current objective is null or has no position.
     */
    public Position getObjectivePosition() {
        return currentJob.positionProvider.perform();
    }

    /**
     * Does nothing without a job or once every objective is achieved; only navigation arrival is
     * checked here.
     */
    public void checkObjectiveProgress() {
        if (currentJob != null && currentJob.currentObjective != null) {
            checkNavigationArrival();
        }
    }
}
