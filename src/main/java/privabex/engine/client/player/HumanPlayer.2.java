package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Controls a player.
 */
public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {
    /**
     * Milliseconds.
     */
    private static final int POINTING_REFRACTORY_PERIOD_SCALED = 1000;

    /**
     * Milliseconds.
     */
    private static final int DRAW_REQUEST_TIME_TOLERANCE = 100;

    /**
     * Milliseconds. The check on the worker is scheduled this long after a burst ends, so 3000
     * means 3 s.
     */
    private static final int SKILL_EXECUTION_TIME = 3000;
    /**
     * Volatile, and cleared to null whenever the driver's route is gone.
     */
    private volatile     Orientation    driveOrientation;
    private long lastUpdateTime4;
    private long lastSyncTime;
    private       int armyCount;

    /**
     * Adds one overload per execution stage, so dispatch picks the human handler by the static
     * type of the state object.
     */
    private abstract static class StateManagerHuman extends AbstractPlayer.StateManager {
        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionDrawWeapon drawing);

        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionPointing pointing);

        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionRunToSpot spot);

        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionShooting shooting);
    }

    /**
     * Carries the worker from shooting to the post-burst step, which checks that worker after the
     * delay.
     */
    private static class HumanStateExecutionShooting extends AbstractPlayer.StateShootingNoVehicle {
        private Gangster worker;

        public HumanStateExecutionShooting(AbstractPlayer player, WeaponType type, Gangster worker) {
            super(player, type);
            this.worker = worker;
        }
    }

    /**
     * Point-and-wait stage, with two modes. If executionCompleted is false, it waits out the
     * pointing period and then fires or gives up. If it is true, the shot is done and it waits for
     * the player to move away.
     */
    private static class HumanStateExecutionPointing extends AbstractPlayer.StateIdleWithWeaponNoVehicle {
        private Gangster worker;
        private Position workerOriginalPosition_;
        private volatile boolean executionCompleted;
        private Position playerPosition;
        private volatile long startTime;

        /**
         * workerOriginalPosition_ may be null only when executionCompleted is true. It is read
         * only on the not-yet-completed path.
         */
        public HumanStateExecutionPointing(AbstractPlayer player, Gangster worker, Position workerOriginalPosition_,
                boolean executionCompleted) {
            super(player);
            this.worker = worker;
            this.workerOriginalPosition_ = workerOriginalPosition_;
            this.executionCompleted = executionCompleted;
            // Snapshot of the screen player's center when this stage starts. Later ticks compare
            // it with the current center to detect movement.
            playerPosition = new Position(MapScreen.getInstance().getPlayer().getCenterPosition());
            // Start of the pointing period, measured with the same clock as the checks in the
            // pointing handler.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Keeps the worker and its original center, so the draw handler can confirm the worker has not
     * moved.
     */
    private static class HumanStateExecutionDrawWeapon extends AbstractPlayer.StateDrawingNoVehicle {
        private Gangster worker;
        private Position workerOriginalPosition_;

        public HumanStateExecutionDrawWeapon(AbstractPlayer player, Gangster worker, Position workerOriginalPosition_) {
            super(player);
            this.worker = worker;
            this.workerOriginalPosition_ = workerOriginalPosition_;
        }
    }

    /**
     * First stage. The worker's center is recorded on entry, and every later stage compares
     * against that value.
     */
    private static class HumanStateExecutionRunToSpot extends AbstractPlayer.StateIdle {
        private boolean routeComplete;
        private Gangster worker;
        private Position workerOriginalPosition_;

        public HumanStateExecutionRunToSpot(AbstractPlayer player, Gangster worker) {
            super(player);
            this.worker = worker;
            // This is the reference point that the draw and pointing stages compare against.
            workerOriginalPosition_ = new Position(worker.getCenterPosition());
        }
    }

    private StateManagerHuman humanStateManager = new StateManagerHuman() {
        @Override
        CharacterState manageState(CharacterState currentState, StateShootingInVehicle sv) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateOffscreen so) {
            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, StateShootingNoVehicle sm) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDrawingInVehicle drawingInVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDrawingNoVehicle drawingNoVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateHolsteringInVehicle holsteringInVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateHolsteringNoVehicle holsteringNoVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateTransacting transacting) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateInjuryFlynching injuryFlynching) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateHitByVehicle hitByVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDeadFalling deadFalling) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDeadDyingComplete deadDyingComplete) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateWaitingForTransaction waitingForTransaction) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateIdle idle) {
            // An incoming state takes priority, so a pending draw request is not consumed on that
            // tick.
            if (currentState != null) return getTransition(currentState, HumanStateExecutionRunToSpot.class);
            if (idle.drawWeaponRequested) {
                // The flag is cleared before the drawing state is built, so one request yields
                // exactly one draw.
                idle.drawWeaponRequested = false;
                return (CharacterState) createDrawingState(null, null, null, true, true);
            }

            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateIdleInVehicle stateIdleInVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateIdleWithWeaponInVehicle siwv) {
            // Pauses the renderer on every tick spent in this state, and the state itself is kept.
            MapScreen.getInstance().getRenderer().setPaused(true);
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateIdleWithWeaponNoVehicle siwm) {
            MapScreen.getInstance().getRenderer().setPaused(true);
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateDriving driving) {
            // Only the driver resets the route and orientation. A passenger's driving state is
            // left alone.
            if (driving.driver) {
                // A stopped vehicle drops its route, so the null check below clears
                // driveOrientation on the same tick.
                if (getVehicle2().isStopped())
                    driving.setRoute(null);

                if (driving.getRoute() == null) {
                    /* Reset orientation */
                    driveOrientation = null;
                }
            }
            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, HumanStateExecutionShooting shooting) {
            // An incoming state is taken at once unless the current state is exactly
            // HumanStateExecutionShooting (a subclass does not match). An exact match has to wait
            // until its minimal animation is complete. Otherwise nextState is discarded and the
            // shooting checks below run.
            if (currentState != null) {
                CharacterState nextState = getTransition(currentState,
                        HumanStateExecutionShooting.class);

                if (!currentState.getClass().equals(HumanStateExecutionShooting.class)
                        || shooting.isMinimalAnimationComplete()) {

                    return nextState;
                }
            }

            // && binds tighter than ||. The burst stays active if the sequence is still running
            // and either the player stands still (no route, zero sprite offset) or the minimal
            // animation is not done. It also stays active if fewer shots than the burst size have
            // fired. Only when neither holds does the execution finish below.
            if (!shooting.isNoSequenceOrComplete() && (getRoute4() == null && getSpriteSet().getOffsetX() == 0.0f
                    && getSpriteSet().getOffsetY() == 0.0f || !shooting.isMinimalAnimationComplete())
                    || shooting.getCurrentShotSequence().activeCount < getWeaponType().getBurstSize()) {

                // Starts the next shot of the same sequence only when the previous one is
                // complete, the burst is not full, and more than DRAW_REQUEST_TIME_TOLERANCE ms
                // have passed since the sequence started. Example: burst size 3, activeCount 1,
                // started 150 ms ago, so a new shot is created. At 80 ms, null is returned and the
                // check repeats next tick.
                if (shooting.isNoSequenceOrComplete()
                        && shooting.getCurrentShotSequence().activeCount < getWeaponType().getBurstSize()
                        && System.currentTimeMillis() - shooting.getCurrentShotSequence().startTime > DRAW_REQUEST_TIME_TOLERANCE) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(84L), 'r', (char) (int) Math.abs(105.0), 'g',
                            (char) (int) Math.abs(103.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                            'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(110.0), (char) Math.abs(101), (char) (int) Math.abs(120L),
                            (char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0),
                            ' ', (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32.0F), (char) Math.abs(98),
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(44.0F), ' ', 's',
                            (char) (int) Math.abs(101.0F), 'q', (char) Math.abs(117), 'e', (char) (int) Math.abs(110.0),
                            (char) Math.abs(99), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(61.0F), ' '}) + shooting.getCurrentShotSequence());
                    // The new shooting state reuses the sequence's targets and the same worker, so
                    // the post-burst step still knows whom to check.
                    return (CharacterState) createShootingState(shooting.getCurrentShotSequence().players,
                            shooting.getCurrentShotSequence(),
                            new HumanStateExecutionShooting(shooting.character, getWeaponType(), shooting.worker));
                }
                // Burst still running: keep the current shooting state.
                return null;
            }

            Log.debug(new String(new char[]{(char) (int) Math.abs(87.0), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0), 'e', (char) Math.abs(120), (char) (int) Math.abs(101.0F), 'c',
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L), (char) Math.abs(105), 'o',
                    (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(104), 'o',
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 's', 'e', (char) (int) Math.abs(113L),
                    'u', (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), 'c', (char) (int) Math.abs(101L),
                    ' ', 'c', (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(108L), 'e', 't', 'e', (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) Math.abs(114), (char) (int) Math.abs(101L), 't', (char) Math.abs(117),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(110.0F), 'i', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'o',
                    (char) (int) Math.abs(32.0), 'i', 'd', (char) Math.abs(108), (char) (int) Math.abs(101L),
                    (char) Math.abs(32), 's', (char) Math.abs(116), 'a', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(99.0F), 'e'}));
            // Runs SKILL_EXECUTION_TIME ms after the burst. If the worker is still alive, it
            // throws IllegalStateException. killWorkerExecution is reached only when the worker is
            // dead.
            new ScheduledTask() {
                @Override
                public void onTick() {
                    if (!shooting.worker.isDead())
                        throw new IllegalStateException(new String(new char[]{(char) Math.abs(69), 'x',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0), 'u',
                                (char) (int) Math.abs(116.0F), 'e', 'd', (char) Math.abs(32),
                                (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0), 'r', 'k', 'e',
                                (char) (int) Math.abs(114L), ' ', (char) Math.abs(119), (char) (int) Math.abs(97.0F),
                                (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) (int) Math.abs(110L), 'o',
                                't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0), (char) Math.abs(101),
                                (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(32.0F), 'w',
                                (char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(114L), (char) Math.abs(121),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(32L), 'f', 'i', (char) Math.abs(110), (char) Math.abs(97), 'l',
                                (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(44), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(119.0F), (char) Math.abs(111), 'r', 'k',
                                (char) (int) Math.abs(101.0F), 'r', ' ', '=', (char) (int) Math.abs(32.0)})
                                + String.valueOf(shooting.worker) + new String(new char[0]));
                    shooting.worker.killWorkerExecution();
                }
            }.scheduleIn(SKILL_EXECUTION_TIME);
            // The platform is paused after the check is scheduled, in the same tick that leaves
            // the shooting state.
            MapScreen.getPlatform().pause();
            MapScreen.getPlatform().setPaused(MapScreen.getPlatform().isPaused());

            // Completed mode with no original position. The pointing handler now only waits for
            // the player to move.
            return new HumanStateExecutionPointing(shooting.character, shooting.worker, null, true);
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, HumanStateExecutionPointing pointing) {
            // Incoming states are routed through getTransition with the shooting stage as the
            // target class.
            if (currentState != null) return getTransition(currentState, HumanStateExecutionShooting.class);

            // Fire or give up once the pointing period is over.
            if (!pointing.executionCompleted
                    && System.currentTimeMillis() - pointing.startTime > POINTING_REFRACTORY_PERIOD_SCALED) {
                // Reached only after more than POINTING_REFRACTORY_PERIOD_SCALED ms. Example:
                // pointing starts at t=5000, so the earliest fire is on a tick after t=6000.
                // Firing also requires the worker to be idle at its original center and the player
                // to be at the snapshot position. Any difference gives up instead.
                if (pointing.worker.getCurrentState() instanceof StateIdle
                        && pointing.worker.getCenterPosition().equals(pointing.workerOriginalPosition_)
                        && pointing.playerPosition.equals(getCenterPosition())) {
                    Log.debug(new String(new char[]{(char) Math.abs(87), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(110.0), 'g', ' ', 'c', (char) Math.abs(111), 'm',
                            (char) Math.abs(112), 'l', 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'f', 'i',
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                            'g', (char) (int) Math.abs(32.0), (char) Math.abs(115), 'h', (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o',
                            'r', ' ', (char) (int) Math.abs(101L), (char) Math.abs(120), (char) Math.abs(101),
                            (char) Math.abs(99), (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(111.0F), (char) Math.abs(110)}));

                    // The worker is the only target, and no existing shot sequence is passed in.
                    final List<AbstractPlayer> workers = new ArrayList<AbstractPlayer>();
                    workers.add(pointing.worker);

                    // The worker is carried into the shooting stage for the delayed check after
                    // the burst.
                    HumanStateExecutionShooting shooting = new HumanStateExecutionShooting(pointing.character, getWeaponType(), pointing.worker);
                    return (CharacterState) createShootingState(workers, null, shooting);
                } else {
                    Log.debug(new String(new char[]{'T', (char) (int) Math.abs(97.0F), 'r', 'g', 'e', (char) Math.abs(116),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), (char) (int) Math.abs(111.0), 'r',
                            (char) Math.abs(107), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                            (char) Math.abs(32), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
                            (char) Math.abs(32), (char) Math.abs(112), 'l', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(121.0), (char) Math.abs(101), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), (char) Math.abs(111),
                            (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0F), 'h', (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(119L),
                            'a', 'i', 't', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103.0F), ' ', 't', 'o', (char) Math.abs(32), (char) (int) Math.abs(102L),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L), ',',
                            ' ', 'a', (char) (int) Math.abs(98.0), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(114.0), 't', (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
                            (char) Math.abs(32), (char) (int) Math.abs(101L), (char) (int) Math.abs(120.0),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(99), 'u', (char) (int) Math.abs(116.0F), 'i',
                            (char) Math.abs(111), (char) (int) Math.abs(110.0)}));
                    // Gives up and keeps the weapon out, dropping the worker and the whole
                    // execution.
                    AbstractPlayer.StateIdleWithWeaponNoVehicle siwm = new AbstractPlayer.StateIdleWithWeaponNoVehicle(pointing.character);
                    return siwm;
                }
            }

            // Return to idle if the player has moved after the execution.
            if (pointing.executionCompleted && !pointing.playerPosition.equals(getCenterPosition())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), (char) (int) Math.abs(108.0),
                        (char) Math.abs(97), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0F), ' ', 'm', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), 'f', (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(101.0), (char) Math.abs(114), (char) Math.abs(32), 'e',
                        (char) (int) Math.abs(120.0), (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(117L),
                        (char) Math.abs(116), 'i', (char) Math.abs(111), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(101.0F), 'x',
                        (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(117.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110L), ' ',
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0)}));
                // The execution has ended, and the player keeps the weapon drawn.
                AbstractPlayer.StateIdleWithWeaponNoVehicle siwm = new AbstractPlayer.StateIdleWithWeaponNoVehicle(pointing.character);
                return siwm;
            }

            // State is kept while the pointing period is still running, or after completion while
            // the player has not moved.
            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, HumanStateExecutionRunToSpot spot) {
            // Incoming states are routed through getTransition with the draw stage as the target
            // class.
            if (currentState != null) return getTransition(currentState, HumanStateExecutionDrawWeapon.class);

            // Until the route is complete, null keeps the player in this stage.
            if (spot.routeComplete) {
                // Continues only if the worker is idle and still at the center recorded when this
                // stage began.
                if (spot.worker.getCurrentState() instanceof StateIdle
                        && spot.worker.getCenterPosition().equals(spot.workerOriginalPosition_)) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), 'e', (char) Math.abs(97),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(120.0F), 'e', (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(117.0), 't', (char) Math.abs(105), (char) (int) Math.abs(111.0), 'n',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0),
                            (char) Math.abs(111), (char) (int) Math.abs(116L), (char) (int) Math.abs(44L), ' ',
                            (char) (int) Math.abs(100L), 'r', 'a', (char) (int) Math.abs(119.0),
                            (char) (int) Math.abs(105L), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0),
                            (char) Math.abs(119), 'e', (char) (int) Math.abs(97L), 'p', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(110.0F)}));

                    // Turns toward the worker before the draw stage starts.
                    faceTowardsPosition(new Position(spot.worker.getCenterX2(), spot.worker.getCenterY2()));

                    // The worker and its original center are passed on, so the draw handler can
                    // repeat the same check.
                    CharacterState characterState = (CharacterState) createDrawingState(null, spot.worker,
                            new HumanStateExecutionDrawWeapon(spot.character, spot.worker,
                                    spot.workerOriginalPosition_), true, false);
                    return characterState;
                } else {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e', (char) Math.abs(97), 'c',
                            (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32.0F),
                            'e', 'x', (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(117L), 't',
                            (char) (int) Math.abs(105L), 'o', 'n', ' ', (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(112.0F), 'o', (char) (int) Math.abs(116L), ' ',
                            (char) (int) Math.abs(98.0), 'u', 't', (char) (int) Math.abs(32.0F), 't',
                            (char) (int) Math.abs(97.0), (char) Math.abs(114), 'g', (char) Math.abs(101),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0), 'o',
                            (char) Math.abs(114), (char) (int) Math.abs(107L), (char) (int) Math.abs(101L), 'r', ' ',
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0),
                            (char) Math.abs(101), (char) (int) Math.abs(100.0F), ',', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(114.0), (char) Math.abs(116), (char) (int) Math.abs(105.0), 'n', 'g',
                            (char) (int) Math.abs(32.0), 'e', 'x', (char) Math.abs(101), 'c', (char) (int) Math.abs(117.0),
                            't', 'i', 'o', (char) (int) Math.abs(110.0)}));
                    // Aborts to plain idle without a drawn weapon.
                    StateIdle        idle = new StateIdle(spot.character);
                    return idle;
                }
            }

            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState,
                HumanStateExecutionDrawWeapon drawing) {
            // Unlike the other execution handlers, an incoming state is not passed to
            // getTransition. Null is returned and the draw stage is kept.
            if (currentState != null) return null;

            // Waits until the draw sequence has finished before checking the worker.
            if (!drawing.isNoSequenceOrComplete()) return null;

            String message;

            // Third check of the same rule: the worker must be idle and unmoved since the
            // run-to-spot stage began.
            if (drawing.worker.getCurrentState() instanceof StateIdle
                    && drawing.worker.getCenterPosition().equals(drawing.workerOriginalPosition_)) {
                // Only point at the worker when the weapon needs no ammo or still has some.
                if (getWeaponType().getAmmo() == null || getAmmoCount(getWeaponType().getAmmo()) > 0) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(68.0F), 'r', (char) Math.abs(97), 'w',
                            (char) (int) Math.abs(32.0F), (char) Math.abs(115), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(113.0F), 'u', (char) Math.abs(101), (char) (int) Math.abs(110.0),
                            'c', 'e', ' ', (char) (int) Math.abs(102L), (char) Math.abs(111),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), 'e',
                            (char) (int) Math.abs(120L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0), (char) Math.abs(105),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), (char) Math.abs(32), 'c',
                            'o', 'm', (char) (int) Math.abs(112L), 'l', 'e', 't', (char) (int) Math.abs(101.0F),
                            (char) Math.abs(44), (char) (int) Math.abs(32.0), 's', (char) Math.abs(116),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'r',
                            (char) (int) Math.abs(101L), 'a', 'd', (char) (int) Math.abs(121.0F)}));

                    // Bubbles are built from the worker's phrases, but each bubble is attached to
                    // this player, not to the worker.
                    MapScreen.getInstance().sendMessage(createSpeech(drawing.worker.getPhrases(), new Mapper<String, SpeechBubble>() {

                        @Override
                        public SpeechBubble perform(String message) {
                            return new SpeechBubble(message, HumanPlayer.this);
                        }
                    }));

                    // Both characters face each other before pointing starts.
                    drawing.worker.faceTowards(HumanPlayer.this);
                    faceTowards(drawing.worker);

                    // Not-completed mode, so the pointing handler applies its period and re-checks
                    // the worker and the player.
                    return new HumanStateExecutionPointing(drawing.character, drawing.worker, drawing.workerOriginalPosition_, false);
                } else {
                    // Out of ammo: the info dialog is shown and the execution does not proceed.
                    showInfoDialog();
                    message = new String(new char[]{(char) (int) Math.abs(68L), 'r', (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(119.0), (char) (int) Math.abs(32L), 's',
                            (char) (int) Math.abs(101.0F), (char) Math.abs(113), 'u', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0F), (char) Math.abs(101),
                            (char) Math.abs(32), (char) Math.abs(102), 'o', (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(120.0),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(116L),
                            'i', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0),
                            'e', 't', 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F),
                            (char) Math.abs(117), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                            (char) Math.abs(111), (char) Math.abs(117), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(32.0F), 'o', 'f', ' ', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(109L), 'm', (char) Math.abs(111), (char) Math.abs(44),
                            (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(111L), 'r', (char) Math.abs(116), 'i', (char) (int) Math.abs(110.0F),
                            'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(120.0), 'e', (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(117.0), (char) Math.abs(116), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F)});
                }
            } else {
                // The worker is no longer idle or has left its original center.
                message = new String(new char[]{(char) (int) Math.abs(68.0), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(97.0), 'w', ' ', (char) (int) Math.abs(115L), (char) Math.abs(101),
                        (char) Math.abs(113), (char) (int) Math.abs(117L), 'e', (char) Math.abs(110), 'c',
                        (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(102L),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(120.0), 'e', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(117.0F), 't', (char) Math.abs(105), (char) Math.abs(111), 'n',
                        (char) (int) Math.abs(32.0F), 'c', (char) Math.abs(111), (char) (int) Math.abs(109L), 'p',
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L),
                        (char) Math.abs(101), ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0), 't',
                        ' ', (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(103L), (char) Math.abs(101), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(32L), (char) Math.abs(119), 'o', (char) (int) Math.abs(114L), 'k',
                        (char) (int) Math.abs(101.0F), 'r', ' ', (char) (int) Math.abs(109L), (char) Math.abs(111),
                        (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111L), 'r', 't',
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0), 'x', (char) Math.abs(101),
                        (char) (int) Math.abs(99L), (char) (int) Math.abs(117.0F), 't',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F)});
            }

            // Both failure paths end here and only log. No new state is returned, so the draw
            // stage stays in place.
            Log.debug(message);

            return null;
        }
    };

}
