/*
 * Runs one job at a time for the human player. begin creates a JobTracker, records the job on the
 * player's profile and picks the first unachieved objective. It then runs either the job's own
 * onAssigned flow or a chain of dialogs, ending in a map marker, spinner, bounce image and hint
 * dialog. update drives checkArrival, which calls complete once the player is near a navigate
 * objective; complete marks the objective achieved, removes its map hints through removeState and
 * moves on to the next objective. When all objectives are done, promptCompletion leads to abandon,
 * which clears the profile's job, the overlay and the tracker. update and getObjective allow a
 * missing tracker, while the other steps read it directly, so begin must come first.
 */
package privabex.engine.client.domain2.jobs;

import java.util.List;

import privabex.engine.client.MapScreen;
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
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.effects.BounceImage;
import privabex.engine.client.effects.ObjectiveBadge;
import privabex.engine.client.effects.ObjectiveDialog;
import privabex.engine.client.effects.PulseSpinner;
import privabex.engine.client.tasks.Widget;

/**
 * QuestController provides a launcher for new quests and a state tracker for quests in progress.
 */
public class QuestController {

    /**
     * The tracker for the job in progress, or null when no job is running; begin sets it, abandon
     * clears it, and its objective, path and sprite fields are rewritten as the quest advances.
     */
    private JobTracker state;

    public QuestController() {
	new RectangleMutable();
    }

    /**
     * Point a mapscreen marker toward the current objective.
     */
    private void showMarker() {

	// The position comes from the path supplier installed in begin, so it is null whenever the
	// current objective has no position, and then no marker, spinner or bounce is created.
	final Position position = getPosition();

	if (position != null) {
	    // The marker is stored on the tracker so that removeState can later hand the same sprite
	    // back to the map screen for removal.
	    this.state.sprite = new DistanceMarker(null, new DistanceMarker.Locatable() {

		@Override
		public double getX() {
		    // The final local position is captured, so the marker keeps pointing at the
		    // coordinates read when showMarker ran, even after the objective changes.
		    return position.getRoundedX();
		}

		@Override
		public double getY() {
		    return position.getRoundedY();
		}
	    }) {

		@Override
		public boolean isClose() {
		    // The marker counts as close as soon as the target point lies inside the current
		    // viewport bounds, not at any fixed distance from the player.
		    return PrivabexEngineCoreLoader.getInstance().getViewportBounds()
			    .containsPoint(position.getRoundedX(), position.getRoundedY());
		}

	    };

	    this.state.sprite.setFont(
		    new String(new char[] {
			    (char) (int) Math.abs(35.0F),
			    (char) (int) Math.abs(55L),
			    (char) Math.abs(102),
			    (char) (int) Math.abs(99.0),
			    (char) (int) Math.abs(56L),
			    'f',
			    (char) Math.abs(56)
		    }));

	    // The sprite is queued as pending on the map screen rather than drawn here directly.
	    MapScreen.getInstance().addPendingSprite(this.state.sprite);

	    // The elevation defaults to 0, so a target outside every elevation area gets its spinner
	    // and bounce at ground level.
	    int z = 0;
	    List<MapArea.ElevationArea> els = MapScreen.getInstance().getMap().getMapQuery()
		    .getElevationAreas(position.getRoundedX(), position.getRoundedY());
	    if (!els.isEmpty()) {
		// The elevation is looked up only when the map query returns at least one area, so
		// getElevationAt is never given an empty list.
		z = MapMetadata.getElevationAt(els, position.getRoundedX(), position.getRoundedY());
	    }

	    // Setting the spinner replaces any spinner already held by the effects; removeState relies
	    // on comparing against this slot.
	    MapScreen.getInstance().getEffects()
		    .setSpinner(new PulseSpinner(position.getRoundedX(), position.getRoundedY(), z));

	    int bx = position.getRoundedX();
	    // The bounce image sits 75 units above the target in y, so a target at (200, 300) gets its
	    // bounce at (200, 225) with the same z.
	    int by = position.getRoundedY() - 75;

	    new BounceImage(bx, by, z, new CallbackParam<BounceImage>() {

		@Override
		public void perform(BounceImage drawable) {
		    // The bounce is stored on the effects only when BounceImage invokes this callback,
		    // which is why removeState checks for null before releasing it.
		    MapScreen.getInstance().getEffects().setBounce(drawable);
		}
	    });

	}
    }

    /**
     * Create a new dialog that explains the current objective.
     */
    private Widget buildHintDialog() {

	// The hint shows a layout image stretched to height 20, a 10 by 1 spacer, and a stack of a
	// title text over the current objective's description.
	HorizontalLayout horiz = new HorizontalLayout(
		MapScreen.getGameEngine().getImageManager().loadLayoutImage(
			new String(new char[] { (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(103L), 'f', (char) (int) Math.abs(120L),
				(char) Math.abs(95), (char) Math.abs(117), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0F), 'e', 'd',
				(char) Math.abs(47), 'u', 'n', 'p', (char) (int) Math.abs(97.0F), 'c', 'k', 'e', (char) Math.abs(100),
				(char) Math.abs(45), (char) (int) Math.abs(117.0F), (char) Math.abs(105), '/', 'i', 'n',
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) Math.abs(114),
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(97L), 'c', 'e', (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(100L), (char) Math.abs(97), (char) (int) Math.abs(115.0F), 'h',
				(char) Math.abs(98), (char) (int) Math.abs(111L), 'a', (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(47L), 'j', (char) Math.abs(111),
				(char) (int) Math.abs(98.0), (char) (int) Math.abs(45.0F), (char) Math.abs(105), 'c', 'o',
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(45.0F), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(111.0), 'g', (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(119L), '.',
				(char) Math.abs(112), 'n', (char) (int) Math.abs(103.0F) }))
			.setStretchHeight(20)
		, new LayoutElement.Spacer(10, 1)
		, new StackLayout(
			new TextElement(
				new String(new char[] { (char) Math.abs(79), (char) Math.abs(98), (char) Math.abs(106), 'e', 'c',
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0F), 'e' }),
				new String(new char[] { (char) Math.abs(35), (char) (int) Math.abs(55.0F), (char) (int) Math.abs(102.0F), 'c',
					(char) (int) Math.abs(56.0), 'f', (char) (int) Math.abs(56.0) })
			)
			, new TextElement(
				getObjective().getDescription())
				.setVAlign(20)

		)
	);

	// The dialog is a TimedDialog built with true as its second argument, the same form used for
	// every dialog in this class.
	return new TimedDialog(horiz, true);
    }

    /**
     * Find the first objective that hasn't been completed yet.
     */
    private Objective findActiveObjective() {
	// Objectives are scanned in the order the job lists them, so completion order follows that
	// list.
	for (Objective o : this.state.getJob().getObjectives()) {
	    if (!o.isAchieved()) {
		return o;
	    }
	}

	// Null is returned both for a job with no objectives and once every objective is achieved;
	// update then stops checking for arrival.
	return null;
    }

    /**
     * Called when a player has completed all objectives in their current job.
     */
    private void promptCompletion() {
	// A job-supplied success handler takes over the whole ending and is given a callback that
	// calls abandon when it finishes.
	if (this.state.getJob().getOnSuccess() != null) {
	    this.state.getJob().getOnSuccess().perform(new Callback() {

		@Override
		public void perform() {
		    abandon();
		}
	    });
	} else {
	    // Without a handler, a timed dialog with an image and a text is shown, and closing it
	    // drives the rest of the ending.
	    Widget dialog = new TimedDialog(
		    new HorizontalLayout(
			    MapScreen.getGameEngine().getImageManager().loadLayoutImage(
				    new String(new char[] { (char) Math.abs(47), 'g', (char) (int) Math.abs(102.0F),
					    (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), (char) (int) Math.abs(103L), 'f', 'x',
					    (char) (int) Math.abs(95.0), 'u', (char) (int) Math.abs(110L), (char) (int) Math.abs(112.0F),
					    (char) (int) Math.abs(97L), (char) (int) Math.abs(99L), 'k', (char) Math.abs(101), 'd',
					    (char) Math.abs(47), (char) (int) Math.abs(117L), (char) Math.abs(110), 'p',
					    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0F),
					    (char) Math.abs(101), 'd', (char) Math.abs(45), (char) Math.abs(117), (char) (int) Math.abs(105.0F),
					    '/', (char) Math.abs(105), 'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
					    (char) (int) Math.abs(114.0), 'f', (char) Math.abs(97), (char) (int) Math.abs(99.0),
					    (char) (int) Math.abs(101.0), '/', (char) (int) Math.abs(100L), (char) (int) Math.abs(97.0F),
					    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(98.0),
					    (char) (int) Math.abs(111L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F),
					    (char) (int) Math.abs(100.0F), '/', (char) (int) Math.abs(106L), 'o', 'b',
					    (char) (int) Math.abs(45.0), (char) Math.abs(105), 'c', 'o', (char) (int) Math.abs(110.0F),
					    (char) (int) Math.abs(45L), (char) Math.abs(110), (char) Math.abs(111),
					    (char) (int) Math.abs(103.0), (char) (int) Math.abs(108L), 'o', 'w', (char) (int) Math.abs(46L),
					    'p', (char) Math.abs(110), (char) (int) Math.abs(103L) }))
			    , new LayoutElement.Spacer(10, 1)

			    , new TextElement(new String(new char[] { (char) (int) Math.abs(74.0F), (char) (int) Math.abs(111.0),
				    (char) (int) Math.abs(98L), ' ', 'c', (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F),
				    (char) Math.abs(112), (char) Math.abs(108), (char) (int) Math.abs(101L), 't',
				    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(46L) })
			    )
		    ), true
	    );

	    dialog.setHideCallback(new Callback() {

		@Override
		public void perform() {

		    // On hide, an ObjectiveDialog is shown for the tracker's current objective before the
		    // job is abandoned; abandon clears the tracker, so the dialog is built first.
		    new ObjectiveDialog(QuestController.this.state, QuestController.this.state.objective, true).addToScreen();
		    abandon();

		}
	    });
	    dialog.addToScreen();
	}
    }

    /**
     * Tears down the map hints for the current objective, but only when that objective has a
     * position; it reads state.objective, so callers must run it before the objective is replaced.
     */
    private void removeState() {
	if (this.state.objective instanceof Objective.HasPosition) {

	    MapScreen.getInstance().removeSpriteWhenDone(this.state.sprite);
	    // The sprite field is cleared after handing it to the map screen, so the tracker no longer
	    // refers to a sprite that is being removed.
	    this.state.sprite = null;

	    final PulseSpinner spinner = MapScreen.getInstance().getEffects().getSpinner();
	    if (spinner != null) {
		// The spinner is not removed at once; when it finishes it is added as a drawable to the
		// core loader.
		spinner.setOnFinished(new Callback() {

		    @Override
		    public void perform() {
			PrivabexEngineCoreLoader.getInstance().addDrawable(spinner);
			// The effects slot is cleared only if it still holds this spinner, so a new spinner
			// set by showMarker for the next objective in the meantime is left in place.
			if (MapScreen.getInstance().getEffects().getSpinner() == spinner) {
			    MapScreen.getInstance().getEffects().setSpinner(null);
			}
		    }
		});
	    }

	    if (MapScreen.getInstance().getEffects().getBounce() != null) {
		// The bounce is added as a drawable, released, and its slot on the effects is then emptied
		// so that a later removeState skips it.
		PrivabexEngineCoreLoader.getInstance().addDrawable(MapScreen.getInstance().getEffects().getBounce());
		MapScreen.getInstance().getEffects().getBounce().release();
		MapScreen.getInstance().getEffects().setBounce(null);
	    }

	}
    }

    /**
     * Only NavigateToPosition objectives finish by arrival; any other objective type is ignored
     * here and must be completed by another caller of complete.
     */
    private void checkArrival() {
	AbstractPlayer player = MapScreen.getInstance().getPlayer();

	Objective objective = this.state.objective;

	if (objective instanceof Objective.NavigateToPosition) {

	    Objective.NavigateToPosition navigate = (Objective.NavigateToPosition) objective;

	    // The distance is measured from the player's centre to the rounded objective coordinates.
	    int d = GeometryUtil.distance(
		    player.getCenterX2(),
		    player.getCenterY2(),
		    navigate.getPosition().getRoundedX(),
		    navigate.getPosition().getRoundedY()
	    );

	    // The threshold is strict: a distance of 49 completes the objective and 50 does not.
	    if (d < 50) {
		complete();
	    }
	}
    }

    /**
     * Provides all of the logic for launching a new quest.
     */
    public void begin(JobType jobType) {

	HumanPlayer player = MapScreen.getInstance().getPlayer();

	// Starting a job fails if this controller already tracks one or if the profile already has a
	// current job, so the two stay in step.
	if (this.state != null || player.getProfile().getCurrentJob() != null) {
	    throw new IllegalStateException(new String(new char[] { 'A', (char) (int) Math.abs(32L), (char) Math.abs(106),
		    'o', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(115L),
		    ' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), (char) (int) Math.abs(114.0), 'e',
		    'a', 'd', (char) (int) Math.abs(121.0), (char) Math.abs(32), (char) (int) Math.abs(97L),
		    (char) (int) Math.abs(115L), 's', (char) Math.abs(105), 'g', (char) (int) Math.abs(110L),
		    (char) Math.abs(101), (char) (int) Math.abs(100L) }));
	}

	this.state = new JobFactory().createTracker(jobType);

	// The profile and the controller now refer to the same job, and abandon clears both.
	player.getProfile().setCurrentJob(this.state.getJob());

	this.state.objective = findActiveObjective();

	// The path supplier is evaluated lazily, so each call to getPosition reflects whichever
	// objective is current at that moment.
	this.state.path = new Supplier<Position>() {
	    @Override
	    public Position perform() {
		Objective o = QuestController.this.state.objective;
		if (o != null && o instanceof Objective.HasPosition) {
		    Objective.HasPosition hasPosition = (Objective.HasPosition) o;
		    // A new Position is built from the rounded coordinates on each call, so callers get
		    // integer-aligned positions.
		    return new Position(hasPosition.getPosition().getRoundedX(), hasPosition.getPosition().getRoundedY());
		}
		// Objectives without a position, and a null objective, yield null, which showMarker treats
		// as nothing to mark.
		return null;
	    }

	};

	// This callback is the final step of the launch in both branches below: it installs and
	// expands the objective badge overlay, shows the marker and opens the hint dialog.
	final Callback callback = new Callback() {

	    @Override
	    public void perform() {
		MapScreen.getInstance().getEffects().setOverlay(new ObjectiveBadge());
		// The overlay is read back from the effects right after it is set, so expand acts on the
		// new badge.
		MapScreen.getInstance().getEffects().getOverlay().expand();

		showMarker();

		buildHintDialog().addToScreen();
	    }
	};

	if (this.state.getJob().getOnAssigned() != null) {
	    // A job-supplied onAssigned handler replaces the built-in dialogs and must itself call the
	    // callback for the markers and hint to appear.
	    this.state.getJob().getOnAssigned().perform(callback);
	} else {
	    // The built-in flow is a chain: this timed dialog, then an ObjectiveDialog for the active
	    // objective, then the shared callback once that dialog is hidden.
	    Widget dialog = new TimedDialog(
		    new HorizontalLayout(
			    MapScreen.getGameEngine().getImageManager().loadLayoutImage(
				    new String(new char[] { (char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F),
					    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0),
					    (char) (int) Math.abs(103.0F), 'f', 'x', (char) (int) Math.abs(95.0F), 'u', 'n',
					    (char) (int) Math.abs(112L), (char) Math.abs(97), (char) (int) Math.abs(99.0F),
					    (char) (int) Math.abs(107.0), (char) Math.abs(101), 'd', (char) Math.abs(47), 'u', 'n',
					    (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'k',
					    (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(45.0F), (char) Math.abs(117), 'i',
					    (char) (int) Math.abs(47.0F), 'i', (char) Math.abs(110), (char) (int) Math.abs(116.0F),
					    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(102.0),
					    (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(101L), '/', (char) (int) Math.abs(100.0),
					    (char) Math.abs(97), (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(98.0F),
					    (char) (int) Math.abs(111L), (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(100L), '/',
					    (char) (int) Math.abs(106L), (char) (int) Math.abs(111.0F), 'b', '-', (char) (int) Math.abs(105.0),
					    (char) Math.abs(99), (char) Math.abs(111), (char) (int) Math.abs(110.0F),
					    (char) (int) Math.abs(45L), (char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(103L),
					    (char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(119.0), (char) Math.abs(46), 'p',
					    (char) (int) Math.abs(110.0), 'g' }))
			    , new LayoutElement.Spacer(10, 1)

			    , new TextElement(new String(new char[] { 'J', (char) (int) Math.abs(111.0F),
				    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(32.0), (char) Math.abs(97), 'c',
				    (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), (char) Math.abs(112),
				    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(100),
				    (char) (int) Math.abs(46L) })
			    )
		    ), true
	    );

	    dialog.setHideCallback(new Callback() {

		@Override
		public void perform() {

		    JobTracker tracker = QuestController.this.state;
		    // The objective is read when the first dialog hides, not when begin ran.
		    Objective obj = tracker.objective;

		    Widget objectiveDialog = new ObjectiveDialog(QuestController.this.state, obj, true);
		    objectiveDialog.setHideCallback(new Callback() {

			@Override
			public void perform() {
			    callback.perform();
			}
		    });

		    objectiveDialog.addToScreen();

		}
	    });
	    dialog.addToScreen();
	}
    }

    /**
     * Called when a player successfully completes the current objective.
     * Does work to remove visual hints and update state.
     */
    public void complete() {
        // Marking comes before removeState, and the objective is not reassigned until later, so
        // removeState still sees the objective that was just finished.
        this.state.objective.markAchieved();
        this.removeState();
        // The overlay is shown again here; begin created it, so complete assumes a job launched
        // through begin.
        MapScreen.getInstance().getEffects().getOverlay().show();

        if (this.state.objective.getOnSuccess() != null) {
            // A per-objective success handler controls the pace: the next objective, its marker
            // and any job completion wait until it invokes this callback.
            this.state.objective.getOnSuccess().perform(new Callback() {
                @Override
                public void perform() {
                    // The next objective is chosen again inside the callback, because the handler
                    // may run after other state changes.
                    state.objective = findActiveObjective();
                    showMarker();
                    if (state.allObjectivesDone()) {
                        promptCompletion();
                    }
                }
            });
        } else {
            String imageName;
            // Without a handler, a timed dialog with an image and a text is shown, and its hide
            // callback continues the quest.
            Widget dialog = new TimedDialog(
                    new HorizontalLayout(
                            MapScreen.getGameEngine().getImageManager().loadLayoutImage(
                                    imageName = new String(new char[] { (char) (int) Math.abs(47.0), 'g', 'f', 'x',
                                            (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0F),
                                            (char) (int) Math.abs(120.0), '_', (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0),
                                            (char) Math.abs(112), (char) (int) Math.abs(97L), 'c', 'k', (char) Math.abs(101),
                                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(47.0), 'u', 'n', 'p',
                                            (char) (int) Math.abs(97L), 'c', 'k', (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0),
                                            (char) Math.abs(45), (char) (int) Math.abs(117.0F), 'i', (char) (int) Math.abs(47L),
                                            (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) Math.abs(116), (char) Math.abs(101), 'r',
                                            (char) Math.abs(102), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L), 'e', '/',
                                            (char) (int) Math.abs(100L), (char) Math.abs(97), (char) (int) Math.abs(115.0F), 'h', 'b',
                                            (char) (int) Math.abs(111.0), (char) Math.abs(97), (char) (int) Math.abs(114L), 'd',
                                            (char) (int) Math.abs(47.0), 'j', (char) (int) Math.abs(111.0), (char) (int) Math.abs(98.0F),
                                            (char) Math.abs(45), (char) (int) Math.abs(105L), 'c', 'o', (char) Math.abs(110),
                                            (char) (int) Math.abs(45.0), 'n', 'o', (char) Math.abs(103), 'l', (char) Math.abs(111), 'w',
                                            (char) Math.abs(46), (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0), 'g' }))
                            , new LayoutElement.Spacer(10, 1)

                            , new TextElement(new String(new char[] { 'O', (char) Math.abs(98), 'j', (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(118L), 'e',
                                    (char) (int) Math.abs(32.0), (char) Math.abs(97), (char) (int) Math.abs(99L), (char) Math.abs(104),
                                    (char) Math.abs(105), 'e', (char) (int) Math.abs(118.0), 'e', (char) Math.abs(100), '.' })
                            )
                    ), true
            );

            dialog.setHideCallback(new Callback() {

                @Override
                public void perform() {
                    // previous objective hints gone by now
                    
                    showMarker();
                    // When no objectives remain, the job-ending flow runs instead of a new hint.
                    if(state.allObjectivesDone()) {
                        promptCompletion();
                    } else {
                        // The hint dialog describes the objective chosen by the assignment at the
                        // end of complete, which has run by the time this dialog is hidden.
                        buildHintDialog().addToScreen();
                    }
                    
                }
            });
            
            dialog.addToScreen();
        }

        JobTracker tracker = state;
        if (tracker != null) {
            // The assignment runs synchronously, right after the dialog or handler is set up, so
            // update starts checking the next objective immediately; it becomes null once all are
            // achieved.
            state.objective = findActiveObjective();
        }
    }

    /**
     * Called when a player abandons a quest or completes all objectives.
     */
    public void abandon() {
	HumanPlayer player = MapScreen.getInstance().getPlayer();

	// Abandoning without a job in both the controller and the profile throws, mirroring the check
	// in begin.
	if (this.state == null || player.getProfile().getCurrentJob() == null) {
	    throw new IllegalStateException();
	}

	player.getProfile().setCurrentJob(null);

	// The overlay field is cleared only after its hide animation reports completion, not right
	// away.
	MapScreen.getInstance().getEffects().getOverlay().hide(new Callback() {
	    @Override
	    public void perform() {
		MapScreen.getInstance().getEffects().setOverlay(null);
	    }
	});

	// removeState runs before state is cleared because it reads the tracker's objective and
	// sprite.
	this.removeState();
	this.state = null;
    }

    public JobTracker getState() {
	return this.state;
    }

    public Objective getObjective() {
	// Unlike getPosition, this is safe to call with no job running and returns null then.
	return this.state == null ? null : this.state.objective;
    }

    public Position getPosition() {
	// Requires a running job: the path supplier belongs to the tracker created in begin.
	return this.state.path.perform();
    }

    /**
     * Checks whether the player has reached the active objective.
     */
    public void update() {
	if (this.state != null) { // quest mode is enabled
	    if (this.state.objective != null) { // there is an active objective in the active job
		// Arrival is checked only when both a job and an active objective exist, so after the last
		// objective is achieved nothing more is checked.
		this.checkArrival();
	    }
	}

    }
}
