/*
 * Reacts to the arrest quip finishing loading. It centres and shows the quip only when the suspect
 * is a HumanPlayer, asks the path manager for a route that walks the officer up to the suspect,
 * and arms a timeout. Two ValueHolder flags are shared by the route callbacks and the timeout:
 * arrestFailed turns TRUE once the route attempt is over (no spot, no path, or the route walked),
 * and stillWaiting turns FALSE when the timeout fires. Whichever side finds the other's flag
 * already set runs ArrestStart.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

class ArrestOverlay implements FontDrawable.LoadListener {	
	final ArrestSequence sequence;
	
	ArrestOverlay(ArrestSequence sequence) {
		this.sequence = sequence;
	}
	
	@Override
	public void onLoaded(FontDrawable arrestOverlay) {
		// resolved records whether the overlay was put on screen; the timeout finishes the
		// drawable only in that case.
		boolean resolved = false;
		
		if (sequence.suspect instanceof HumanPlayer) {
			resolved = true;
			
			// Centring uses half the viewport minus half the overlay, e.g. a viewport 800 wide and
			// an overlay 200 wide give x = 300; y is computed the same way from the heights.
			arrestOverlay.setX(
				PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2 -
				arrestOverlay.getWidth() / 2
			);
			arrestOverlay.setY(
				PrivabexEngineCoreLoader.getInstance().getViewportHeight() / 2 -
				arrestOverlay.getHeight() / 2
			);
			MapScreen.getInstance().addDrawable(arrestOverlay);
		}
		
		// The arrest starts once the officer is in place and the overlay delay
		// has passed; ArrestStart runs only once.
		Callback arrestNow = new ArrestStart(this);
		// Both holders start in the pending state and are changed in place by RouteArrestCallback,
		// RouteArrestDone and ArrestOverlayTimeout.
		ValueHolder arrestFailed = new ValueHolder(Boolean.FALSE);
		ValueHolder stillWaiting = new ValueHolder(Boolean.TRUE);
		
		// Looks for a spot within Pedestrian.nearRange of the suspect for the officer to walk to;
		// a null result means no spot was found.
		Position approachPosition = sequence.officer.computeApproachPositionDefault(
			sequence.suspect,
			Pedestrian.nearRange,
			10,
			false,
			true,
			true
		);
		
		if (approachPosition != null) {
			// Start and goal both add the officer's bounds-rect minimum offsets, so the path is
			// planned for that point of the officer rather than its raw position.
			PathRequestManager.getInstance().requestPathWithFlag(
				sequence.officer.getX() +
				sequence.officer.getBoundsRect().getMinX2(),
				sequence.officer.getY() +
				sequence.officer.getBoundsRect().getMinY2(),
				approachPosition.getRoundedX() +
				sequence.officer.getBoundsRect().getMinX2(),
				approachPosition.getRoundedY() +
				sequence.officer.getBoundsRect().getMinY2(),
				sequence.officer,
				true,
				new RouteArrestCallback(
					this,
					arrestFailed,
					stillWaiting,
					arrestNow
				),
				false
			);
		} else {
			Log.debug(new String(new char[]{'C', (char) (int) Math.abs(111.0), 'u', 'l', (char) (int) Math.abs(100.0), ' ',
				'n', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) Math.abs(32), 'f',
				(char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(98L),
				(char) (int) Math.abs(108.0F), (char) Math.abs(111), 'c', 'k', 'e', (char) (int) Math.abs(100L),
				(char) (int) Math.abs(32.0F), (char) Math.abs(112), (char) Math.abs(111),
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), 'i',
				(char) (int) Math.abs(111.0), (char) Math.abs(110), ' ', (char) (int) Math.abs(110.0F),
				(char) Math.abs(101), (char) Math.abs(97), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(32.0), 'p', (char) Math.abs(108), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0), 'r', ' ', 't',
				(char) (int) Math.abs(111.0F), (char) Math.abs(32), (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(117.0F), (char) Math.abs(110), ' ', (char) (int) Math.abs(116.0F), 'o',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L),
				(char) Math.abs(109), (char) (int) Math.abs(112.0F), 'l', 'e', (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
				(char) Math.abs(116)}));
			
			// With no spot to walk to, the route attempt counts as over at once, so the timeout
			// starts the arrest on its first tick.
			arrestFailed.value = Boolean.TRUE;
		}
		
		// Armed in every case; when it ticks it finishes the overlay if it was shown, then either
		// starts the arrest or schedules a retry.
		new ArrestOverlayTimeout(
			this,
			resolved,
			arrestOverlay,
			stillWaiting,
			arrestFailed,
			arrestNow
		).scheduleIn(5000);
	}
}
