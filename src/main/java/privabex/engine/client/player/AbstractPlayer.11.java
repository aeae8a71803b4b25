package privabex.engine.client.player;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

/**
 * Base for on-map characters whose behaviour is driven by a CharacterState. All state changes go
 * through transitionTo.
 */
public abstract class AbstractPlayer implements CharacterPopup.Anchor,
	MapPhysics.CollisionListener {

    /**
     * Written only under eventLock in updateOffscreenState. It is volatile so unlocked reads see
     * the latest value.
     */
    private volatile CharacterState pendingState;

    interface AttackRecordHolder {

	public void setAttackRecord(AttackRecord record);

	public AttackRecord getAttackRecord();

    }

    private Object eventLock = new Object();

    /**
     * Assigned only inside transitionTo while hitLock is held. It is volatile so reads outside the
     * lock see the latest state.
     */
    private volatile CharacterState currentState;
    Object routeLock = new Object();
    Object hitLock = new Object();

    /**
     * Thrown by transitionTo when a non-null request is not honoured with a state of the same
     * class.
     */
    public static class NotValidStateTransition extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotValidStateTransition(String string) {
	    super(string);
	}

    }
    ;

    private MapInstanceAbstract map;

    /**
     * Moves the character to the state resolved for the request, in a fixed order. The steps are:
     * reset the sequence, run exit callbacks, run enter callbacks, notify, swap, run afterEnter
     * callbacks, destroy the old state, then run completion callbacks. Throws
     * NotValidStateTransition when a non-null request resolves to null or to another class.
     */
    final void transitionTo(CharacterState requestedState) {
	// Java monitors are reentrant. A callback that calls transitionTo on the same thread runs a
	// nested transition before this one finishes.
	synchronized (hitLock) {
	    CharacterState state = resolveTransition(
		    requestedState, currentState);

	    // The check compares classes, not instances, so the resolver may return a different object
	    // of the requested class. A null request skips the check and takes whatever the resolver
	    // returns.
	    if (requestedState != null
		    && (state == null || !state.getClass().equals(
		    requestedState.getClass())))
		throw new NotValidStateTransition(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(116.0F),
			(char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), ' ',
			(char) (int) Math.abs(91.0)}) + requestedState
			+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(32L),
			(char) Math.abs(119), (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0),
			(char) (int) Math.abs(32.0), (char) Math.abs(114), (char) (int) Math.abs(101L),
			(char) Math.abs(113), 'u', (char) Math.abs(101), (char) (int) Math.abs(115L),
			(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0F), ' ',
			(char) (int) Math.abs(119.0), (char) Math.abs(104), 'i', (char) Math.abs(108),
			(char) Math.abs(101), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L),
			(char) Math.abs(110), (char) Math.abs(32), (char) (int) Math.abs(115.0), 't',
			(char) (int) Math.abs(97.0F), (char) Math.abs(116), 'e', ' ', '['}) + currentState
			+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32.0),
			(char) (int) Math.abs(98L), (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(32.0F),
			(char) Math.abs(110), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
			(char) Math.abs(32), (char) Math.abs(97), (char) (int) Math.abs(112L), 'p', 'l',
			(char) Math.abs(105), (char) (int) Math.abs(101L), 'd'})
			+ (state != null
			? new String(new char[]{(char) (int) Math.abs(32.0), '(', 'i', (char) Math.abs(110),
			(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0),
			(char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), 'w',
			'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(99L), 'h',
			(char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 't',
			'o', ' ', (char) (int) Math.abs(115L), (char) Math.abs(116), (char) (int) Math.abs(97.0F), 't',
			(char) (int) Math.abs(101.0), (char) (int) Math.abs(32L)}) + state
			+ new String(new char[]{(char) Math.abs(41)}) : new String(new char[0]))
			+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
			(char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(114.0F), (char) Math.abs(32),
			(char) (int) Math.abs(99.0), 'h', 'a', 'r', (char) (int) Math.abs(97.0),
			(char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0),
			(char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + this
			+ new String(new char[]{(char) (int) Math.abs(93.0)}));
	    // A null resolved state, possible only for a null request, leaves the character unchanged.
	    if (state != null) {
		// isDebugEnabled is tested first, so the visibility check on the screen is skipped when
		// debug logging is off.
		if (Log.isDebugEnabled()
			&& !(currentState instanceof StateOffscreen)
			&& !(state instanceof StateOffscreen)
			&& privabex.engine.client.MapScreen.getInstance()
				.isRectangleVisible(getBounds())) {
		    Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(104.0F),
			    (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0),
			    (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), 'r',
			    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F),
			    'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), 'i',
			    (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F),
			    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
			    (char) (int) Math.abs(116L), 'e', (char) Math.abs(32), (char) (int) Math.abs(102L),
			    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F), 'm',
			    (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + currentState
			    + new String(new char[]{']', (char) (int) Math.abs(32L), 't',
			    (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0F)})
			    + state + new String(new char[]{(char) (int) Math.abs(93.0)})
			    + (requestedState != null
			    ? new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0F),
			    (char) (int) Math.abs(114L), 'e', 'q', 'u', (char) (int) Math.abs(101.0),
			    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
			    'd', (char) (int) Math.abs(41.0)}) : new String(new char[0]))
			    + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(91.0F)})
			    + this + new String(new char[]{(char) (int) Math.abs(93L)}));
		}
		// The new state's sequence is reset before any callback runs.
		if (state.getSequence() != null)
		    state.getSequence().reset();
		// currentState is dereferenced without a null check, so a transition that resolves to a
		// non-null state needs an existing current state. A throwing beforeExit callback aborts
		// the transition before anything is swapped, and the rest of the list is skipped.
		if (currentState.beforeExitList != null)
		    for (CallbackParam callback : currentState.beforeExitList) {
			try {
			    callback.perform(state);
			} catch (Exception e) {
			    throw new RuntimeException(
				    new String(new char[]{'E', (char) (int) Math.abs(114.0),
				    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
				    (char) (int) Math.abs(114L), ' ', 'i', 'n', (char) (int) Math.abs(32.0),
				    (char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0F),
				    (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F),
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F), 'a', 'l',
				    (char) Math.abs(108), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(97L),
				    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), ' ',
				    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L),
				    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
				    (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
				    (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(32),
				    (char) (int) Math.abs(91.0)})
					    + currentState + new String(new char[]{(char) (int) Math.abs(93.0F)}), e);
			}
		    }
		// beforeEnter callbacks receive the outgoing state. A failure here also aborts before the
		// swap, but beforeExit callbacks that already ran are not undone.
		if (state.beforeEnterList != null)
		    for (CallbackParam callback : state.beforeEnterList) {
			try {
			    callback.perform(currentState);
			} catch (Exception e) {
			    throw new RuntimeException(
				    new String(new char[]{(char) (int) Math.abs(69L),
				    (char) (int) Math.abs(114L), 'r', (char) Math.abs(111), (char) (int) Math.abs(114L),
				    (char) Math.abs(32), (char) Math.abs(105), (char) Math.abs(110),
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(98L), 'e',
				    (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(114.0), 'e',
				    (char) Math.abs(32), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
				    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(114),
				    (char) (int) Math.abs(32L), 'c', 'a', (char) Math.abs(108),
				    (char) (int) Math.abs(108L), 'b', (char) Math.abs(97), (char) Math.abs(99),
				    (char) Math.abs(107), (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0F), 'r',
				    (char) (int) Math.abs(32.0F), 's', 't', (char) (int) Math.abs(97.0F),
				    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
				    (char) (int) Math.abs(32.0F), '['})
					    + state + new String(new char[]{(char) (int) Math.abs(93.0)}), e);
			}
		    }

		// before mutating currentState, notify of the state
		// transition
		onStateChanged(currentState, state);

		// The outgoing state is kept for the afterEnter callbacks and for destroyState.
		CharacterState previousState = currentState;
		currentState = state;
		
		// If an afterEnter callback throws, currentState already holds the new state. The previous
		// state is then never destroyed, and the completion callbacks do not run.
		if (currentState.afterEnterList != null)
		    for (CallbackParam callback : currentState.afterEnterList) {
			try {
			    callback.perform(previousState);
			} catch (Exception e) {
			    throw new RuntimeException(
				    new String(new char[]{(char) (int) Math.abs(69L), 'r',
				    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) Math.abs(114),
				    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
				    (char) (int) Math.abs(110.0), (char) Math.abs(32), (char) Math.abs(97), 'f',
				    (char) (int) Math.abs(116.0), (char) Math.abs(101), 'r', ' ',
				    (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
				    (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(114L), ' ',
				    (char) (int) Math.abs(99.0), (char) Math.abs(97), (char) (int) Math.abs(108.0),
				    (char) (int) Math.abs(108.0F), 'b', (char) (int) Math.abs(97L),
				    (char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) Math.abs(32), 'f',
				    (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
				    (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(116.0),
				    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
				    (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)}) + currentState
				    + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44L), ' ', 'p',
				    'r', (char) Math.abs(101), 'v', (char) (int) Math.abs(105L), 'o', 'u',
				    (char) (int) Math.abs(115.0F), (char) Math.abs(32), 's', 't',
				    (char) (int) Math.abs(97L), 't', 'e', (char) (int) Math.abs(32.0),
				    (char) (int) Math.abs(91L)}) + previousState + new String(new char[]{']',
				    (char) (int) Math.abs(44.0F), ' ', 'r', (char) Math.abs(101), 'q',
				    (char) (int) Math.abs(117.0), (char) (int) Math.abs(101.0F), 's',
				    (char) (int) Math.abs(116.0), (char) Math.abs(101), 'd',
				    (char) (int) Math.abs(32.0), 's', (char) Math.abs(116), 'a', 't', 'e',
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0)}) + requestedState
				    + new String(new char[]{']', ',', (char) (int) Math.abs(32.0), (char) Math.abs(110),
				    (char) (int) Math.abs(117L), 'm', 'b', (char) Math.abs(101), 'r',
				    (char) Math.abs(32), 'o', (char) Math.abs(102), (char) (int) Math.abs(32L), 'a',
				    (char) (int) Math.abs(102.0), (char) Math.abs(116), (char) Math.abs(101),
				    (char) Math.abs(114), ' ', 'e', (char) (int) Math.abs(110.0F), 't', 'e',
				    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(99.0F),
				    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0),
				    (char) (int) Math.abs(108L), (char) (int) Math.abs(98.0F),
				    (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
				    (char) (int) Math.abs(107.0), 's', (char) Math.abs(32), (char) (int) Math.abs(61.0),
				    ' '}) + currentState.afterEnterList.size() + new String(new char[0]), e);
			}
		    }

		// The previous state is destroyed only after afterEnter callbacks have run, so they can
		// still use it.
		previousState.destroyState();

		// A state without a sequence runs its completion callbacks right after entry. Failures
		// here are reported instead of thrown, so later callbacks still run and the transition
		// stands.
		if (currentState.sequence == null
			&& currentState.onSequenceCompleteOrNoSequenceList != null) {
		    for (Callback c : currentState.onSequenceCompleteOrNoSequenceList)
			try {
			    c.perform();
			} catch (Exception e) {
			    PrivabexEngineCoreLoader.getInstance().reportThrowable(new RuntimeException(
				    new String(new char[]{(char) (int) Math.abs(69.0), 'r',
				    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0), 'r', (char) Math.abs(32),
				    (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(32.0),
				    (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(83.0),
				    'e', 'q', (char) (int) Math.abs(117.0), (char) (int) Math.abs(101L), 'n',
				    (char) (int) Math.abs(99.0), (char) Math.abs(101), 'C', 'o',
				    (char) (int) Math.abs(109L), 'p', (char) Math.abs(108), 'e',
				    (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32L),
				    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97L), 'l',
				    (char) (int) Math.abs(108.0), (char) Math.abs(98), (char) Math.abs(97),
				    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), ' ',
				    (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(114.0F),
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(115L),
				    (char) (int) Math.abs(116L), (char) (int) Math.abs(97L), 't',
				    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
				    (char) (int) Math.abs(91.0)})
					    + currentState + new String(new char[]{(char) (int) Math.abs(93.0F), (char) Math.abs(44),
				    ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(114L),
				    (char) (int) Math.abs(101.0F), (char) Math.abs(118), (char) (int) Math.abs(105.0),
				    'o', (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(32.0F),
				    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), 'a', 't', 'e',
				    (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + previousState
				    + new String(new char[]{(char) (int) Math.abs(93.0F),
				    (char) (int) Math.abs(44L), (char) Math.abs(32), 's', (char) (int) Math.abs(107.0),
				    (char) Math.abs(105), 'p', 'p', (char) Math.abs(105), 'n',
				    (char) (int) Math.abs(103.0)}), e));
			}
		}
	    }
	}
    }

    /**
     * A null route leaves the driving state's route as enterVehicle set it. transitionTo can still
     * throw if the resolver does not yield a StateDriving.
     */
    public void startDriving(VehicleInstance vehicle, Route route) {
	StateDriving state = enterVehicle(vehicle, false);
	if (route != null) {
	    state.setRoute(route);
	}
	transitionTo(state);
    }

    /**
     * Resolves the state actually entered when the given state is requested
     * while in the current state.
     */
    CharacterState resolveTransition(CharacterState requestedState,
	    CharacterState currentState) {

	// The state actually entered is chosen by applyStateTransition with stateManager, so it may
	// differ from the request.
	return applyStateTransition(requestedState, currentState,
		stateManager);
    }

    /**
     * Stores the state created for the given player and position, if any,
     * and returns the stored state.
     */
    public CharacterState updateOffscreenState(AbstractPlayer player,
	    PositionAndElevation position) {
	// This method holds eventLock, not hitLock, and never touches currentState, so it does not
	// serialize with transitionTo.
	synchronized (eventLock) {
	    CharacterState state = createAttackState(player, position, null, 0);
	    if (state != null) {
		Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0F), 't', 't', 'i',
			(char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(32.0),
			(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(106),
			(char) (int) Math.abs(117L), 'r', 'y', (char) (int) Math.abs(32.0F), 's', 't',
			(char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
			(char) (int) Math.abs(102.0F), (char) Math.abs(111), (char) (int) Math.abs(114.0F), ' ', 'n',
			(char) Math.abs(101), (char) (int) Math.abs(120L), (char) (int) Math.abs(116.0F), ' ', 's',
			(char) Math.abs(116), 'a', 't', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 'm',
			(char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0),
			(char) (int) Math.abs(101.0), 'm', 'e', 'n', (char) Math.abs(116), (char) Math.abs(32),
			(char) (int) Math.abs(99L), (char) (int) Math.abs(121.0F), 'c', (char) (int) Math.abs(108L),
			(char) Math.abs(101), ' ', (char) (int) Math.abs(91.0)}) + state
			+ new String(new char[]{(char) Math.abs(93), (char) Math.abs(32),
			(char) (int) Math.abs(40.0F), (char) (int) Math.abs(119L), (char) Math.abs(97), 's',
			(char) (int) Math.abs(32.0F)}) + pendingState
			+ new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(32.0F),
			(char) (int) Math.abs(102L), 'o', (char) Math.abs(114), ' ', (char) (int) Math.abs(91.0)})
			+ this + new String(new char[]{(char) (int) Math.abs(93L)}));
		// Only a non-null result overwrites the pending state. A null result keeps the earlier
		// one.
		pendingState = state;
	    }
	    // This returns the last stored state, which may be from an earlier call, or null if none
	    // was ever stored.
	    return pendingState;
	}
    }
}
