package privabex.engine.client.player;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import privabex.engine.client.Engine;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.platform.SoundClips;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

public abstract class Enemy extends AI implements AI.StateHolder {
	private Throttle scanThrottle = new Throttle(2000);

	private Map<Long, Integer> attackCountsById = new HashMap<Long, Integer>();
	
	private Map<AbstractPlayer, Long> lastSeenTimes;
	
	private PlayerGroup behavior;
	
	/** While this enemy is dead, checks whether its group is still fighting; revives it when no fight is found. */
	void scanForAttackers() {
		boolean foundCandidate = false;
		
		// The scan only applies to a dead enemy with a group behavior and a state. It also does
		// nothing once the state reports every member ready.
		if(!isDead() || behavior == null || getState() == null || getState().allReady()) return;
		
		for(AbstractPlayer player : getState().getPlayers()) {
			// Ignore corpses
			if(player.isDead()) {
				continue;
			}

			AbstractPlayer.Engagement[] companionsCopy;
			
			// Copy the companions under the player's lock so the loop below runs without holding
			// it, and without seeing the list change while other players are queried.
			synchronized (player.companionsLock) {
				companionsCopy = player.getCompanions().toArray(new AbstractPlayer.Engagement[getCompanions().size()]);	
			}
			
			for(AbstractPlayer.Engagement companion : companionsCopy) {
				// toArray leaves null in any slot past the end of the list when the array is
				// larger than the list, so empty trailing slots are skipped here.
				if(companion == null) continue;
				if(companion.getPlayer().isDead()) continue;
				
				// The engaged player is itself engaged with this player
				if(companion.getPlayer().findCompanionFor(player) != null) {
					foundCandidate = true;	
					
					Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'l',
                                    (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(103.0F), 'h', 't',
                                    (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), '['}) + player
                                    + new String(new char[]{(char) Math.abs(93), (char) Math.abs(32), 'a',
                                    (char) Math.abs(103), 'a', (char) Math.abs(105), (char) (int) Math.abs(110.0), 's',
                                    't', (char) (int) Math.abs(32.0), '['}) + companion.getPlayer()
                                    + new String(new char[]{(char) Math.abs(93)}));

					// This break leaves only the companion loop; the outer loop still visits the
					// remaining players, so more than one match may be logged in one scan.
					break;
				} else {
					// Otherwise check whether one of the engaged player's workers is engaged with this player
					if(companion.getPlayer() instanceof HumanPlayer) {				
						for(WorkerStatus status : ((HumanPlayer) companion.getPlayer()).getProfile().getWorkerStatuses()) {
							if(player.findCompanion(status.getWorker()) == null) continue;
							
							foundCandidate = true;
							Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(116),
                                    (char) Math.abs(105), (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(103.0), (char) Math.abs(104), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103L),
                                    ',', (char) Math.abs(32), '['}) + player
                                    + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32L), 'a', 'g',
                                    'a', (char) (int) Math.abs(105.0F), 'n', 's', 't', (char) (int) Math.abs(32.0), '['})
                                    + status.getWorker() + new String(new char[]{(char) (int) Math.abs(93.0F)}));
							
							// Leaves only the worker loop; the next companion of the same player
							// is still checked.
							break;
						}
					} else if(companion.getPlayer() instanceof MultiplayerRemotePlayer) {
						// A remote player without a profile has no worker list to check, so move
						// on to the next companion.
						if(((MultiplayerRemotePlayer) companion.getPlayer()).getProfile() == null) continue;

						for(WorkerStatus status : ((MultiplayerRemotePlayer) companion.getPlayer()).getProfile().getWorkerStatuses()) {
							if(player.findCompanion(status.getWorker()) == null) continue;
							
							foundCandidate = true;
							Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) Math.abs(116),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(108), (char) Math.abs(108),
                                    (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(105.0), 'g',
                                    (char) (int) Math.abs(104L), 't', (char) (int) Math.abs(105.0F),
                                    (char) Math.abs(110), (char) (int) Math.abs(103.0F), ',',
                                    (char) (int) Math.abs(32L), '['}) + player
                                    + new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(32), 'a', 'g',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(105L), 'n', 's',
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(91L)}) + status.getWorker()
                                    + new String(new char[]{(char) Math.abs(93)}));
							
							// Leaves only the worker loop; the next companion of the same player
							// is still checked.
							break;
						}
					}
				}
			}
		}
		
		// Revival happens only when no living player anywhere in the state is still in a fight.
		if(!foundCandidate) {
			// No fight found
			Log.debug(new String(new char[]{(char) Math.abs(71), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(111.0), 'u', 'p', ' ', (char) Math.abs(109), (char) (int) Math.abs(101.0),
                        (char) Math.abs(109), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F), 'a',
                        'r', (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(105.0), 'l', (char) Math.abs(108), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(97L), 'l', 'i', (char) (int) Math.abs(118.0), 'e', ' ',
                        (char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(100.0), ' ', 'o',
                        'f', (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0),
                        (char) Math.abs(103), 'h', (char) (int) Math.abs(116L), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0),
                        'i', (char) (int) Math.abs(118.0), 'i', (char) Math.abs(110), 'g', (char) Math.abs(32), '['})
                        + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
			reset();
		} else {
			Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0), 't',
                        (char) Math.abs(32), (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(118L),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(118.0), 'i', 'n', 'g',
                        (char) (int) Math.abs(32.0), 'm', 'e', (char) Math.abs(109), (char) Math.abs(98),
                        (char) Math.abs(101), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                        (char) (int) Math.abs(111.0F), 'f', (char) Math.abs(32), 'A', (char) (int) Math.abs(73.0F),
                        (char) Math.abs(32), 'e', (char) (int) Math.abs(110L), (char) Math.abs(101), 'm',
                        (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(114.0F), 'o', 'u', (char) Math.abs(112), (char) (int) Math.abs(32.0),
                        (char) Math.abs(91)}) + this
                        + new String(new char[]{(char) Math.abs(93), (char) Math.abs(32),
                        (char) (int) Math.abs(98L), (char) (int) Math.abs(101L), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(103L), (char) (int) Math.abs(114.0),
                        (char) Math.abs(111), 'u', (char) Math.abs(112), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(115), 'e', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(115.0F), ' ', 't', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(32.0F), 's', 't', (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), 'b',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(102), 'i',
                        (char) (int) Math.abs(103.0), 'h', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110.0), (char) Math.abs(103)}));
		}
	}

	@Override
	public void setAnimationListener(PlayerMarker player) {
		// A null marker first records a notice of the engine's local player, then is passed on
		// unchanged.
		if(player == null) {
			recordNotice(Engine.getInstance().getPlayer());
		}
		
		super.setAnimationListener(player);
	}

	/**
	 * Builds the holstering state for this enemy and, in multiplayer, announces it. The state is
	 * returned, not entered, so the caller decides when it takes effect.
	 */
	AbstractPlayer.IStateHolstering beginHolstering(boolean noAnimation) {
		// Holstering requires a weapon that is out and not being drawn, on a living enemy;
		// anything else throws, with the current state in the message.
		if(!isArmed() || isDrawing() || isDead()) throw new IllegalStateException(new String(new char[]{(char) Math.abs(72), 'o',
                    (char) (int) Math.abs(108.0), 's', (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), 'l', 'l',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(109.0), ' ',
                    (char) (int) Math.abs(105.0F), 'l', 'l', (char) Math.abs(101), 'g', (char) (int) Math.abs(97L), 'l',
                    ' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0), 't',
                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(91L)}) + getCurrentState()
                    + new String(new char[]{(char) Math.abs(93)}));
		
		AbstractPlayer.IStateHolstering state;
		
		// In a vehicle the state keeps the vehicle and seat so the holster happens in place;
		// otherwise it is tied to this enemy alone.
		if(getVehicle() != null) {
			state = new AbstractPlayer.StateHolsteringInVehicle(getVehicle(), getVehicleSeat());
		} else {
			state = new AbstractPlayer.StateHolsteringNoVehicle(this);
		}

		// These steps run only when the returned state is actually entered, not when it is built
		// here.
		state.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
			@Override
			public void perform(AbstractPlayer.CharacterState state) {
				takeDamage(getViewRange());
				
				// Clear the current route
				synchronized (routeLock) {
					// Route changes go through routeLock, the same lock other route users take.
					setRoute(null);
				}

				processEffects();
				
				// Drop players that are dead or dying
				synchronized (lastSeenTimes) {
					// Entries are removed through the iterator, since removing from the map
					// directly while iterating would break the iteration.
					Iterator<Map.Entry<AbstractPlayer, Long>> it = lastSeenTimes.entrySet().iterator();
					
					while(it.hasNext()) {
						AbstractPlayer last = it.next().getKey();
						
						if(last.isDead() || last.isDyingOrDead()) {
							it.remove();
						}						
					}
				}
			}
		});

		// With noAnimation set, no sequence is attached, so no frame callback runs and the holster
		// sound never plays.
		if(!noAnimation) {
			state.setSequence(new AnimationSequence(
					getSpriteSet().getHolsterImage(getCachedResource(), getVehicle() != null),
					new AnimationSequence.SpriteSequenceFrame[] { new AnimationSequence.SpriteSequenceFrame(3, new Callback() {
						@Override
						public void perform() {
							// Play the sound only when the enemy is near the visible viewport
							Rectangle camera = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
							// The sound area reaches 20% of the viewport size past each edge. For
							// an 800x600 viewport that is 160 and 120, giving a 1120x840 test
							// rectangle that starts 160 left and 120 above the camera.
							int offsetX = (int) (camera.getWidth() * 0.2f);
							int offsetY = (int) (camera.getHeight() * 0.2f);
							
							if(getBounds().intersectsRectangle(camera.getMinX() - offsetX, camera.getMinY() - offsetY, camera.getWidth() + offsetX * 2, camera.getHeight() + offsetY * 2)) {
								SoundManager.playClip(SoundClips.HOLSTER);
							}
						}
					})}));
		}
		
		// If multiplayer, send a holster message
		if(isMultiplayerSession()) {
			Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101L), 'n', 'd', (char) (int) Math.abs(105.0), 'n',
                    (char) (int) Math.abs(103L), ' ', 'w', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(112), (char) (int) Math.abs(111.0F), 'n', ' ', 'h', (char) (int) Math.abs(111L),
                    'l', (char) Math.abs(115), (char) (int) Math.abs(116L), (char) Math.abs(101),
                    (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(109), (char) Math.abs(101),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(97L),
                    (char) Math.abs(103), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'f',
                    (char) (int) Math.abs(111.0), 'r', ' ', (char) Math.abs(101), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(121L), ' '}) + this);
			
			// The message goes out whether or not an animation was attached, and before the caller
			// has entered the returned state.
			Engine.getInstance().sendPlayerMessage(new CometMessagePlayer.Holster(), this);
		}
		
		return state;
	}
}
