/*
 * Pedestrian subclass for a distributor that never speaks, never spawns remotely, counts as lower
 * class and sees without range limit. Its sprites come from the theme at 0.75 scale, and both die
 * poses reuse the stand sprite. A single DistanceMarker that tracks the distributor's center is
 * created lazily and shared. reset adds the marker as a pending sprite, and setActive(true) and
 * setPaused both queue it for removal. State changes go first through distributorStateManager,
 * which reacts only to panic and otherwise returns null, so the Pedestrian rules decide. isActive
 * and isSoldOut both report the one active flag.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.util.Log;

public class Distributor extends Pedestrian {
	/**
	 * Resource name returned by getResourceName, so loadResource also uses it to load the theme
	 * sprites; it is built character by character when the class loads.
	 */
	public static String kind = new String(new char[] {(char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(101.0F),
		'm', 'y', '0', (char) (int) Math.abs(53L), (char) (int) Math.abs(100.0) });

	/**
	 * Written only by setActive and read only by isActive.
	 */
	private boolean active5;
	/**
	 * Kept after first creation, so reset, setPaused and setActive all add or remove this same
	 * marker object.
	 */
	private DistanceMarker indicator;

	public Distributor(Route originalRoute, Route route, MapInstanceAbstract map) {
		super(originalRoute, route, map);

	}

	/**
	 * Returns the shared marker and builds it on the first call. Its Locatable reads getCenterX2
	 * and getCenterY2 on every query, so the marker follows the distributor as it moves instead of
	 * keeping the position it had when created.
	 */
	private DistanceMarker createIndicator() {
		if (indicator == null) {
			indicator = new DistanceMarker(new String(new char[] {(char) Math.abs(68), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), 'r', (char) Math.abs(105),
				(char) (int) Math.abs(98.0F), (char) (int) Math.abs(117.0), 't', (char) Math.abs(111), 'r' }),
					new DistanceMarker.Locatable() {
						@Override
						public double getX() {
							return getCenterX2();
						}

						@Override
						public double getY() {
							return getCenterY2();
						}
					});
		}
		return indicator;
	}

	@Override
	public String getResourceName() {
		return kind;
	}

	@Override
	public Rectangle getBoundingBox() {
		// Returns the shared static rectangle itself, not a per-instance copy.
		return EngineHolder.hitBounds;
	}

	@Override
	public Rectangle getBounds2() {
		// getBounds2 and getHitBox both return the same HumanPlayer.bounds6 rectangle.
		return HumanPlayer.bounds6;
	}

	@Override
	public SpriteSheet loadResource() {
		// Theme sprites at 0.75 scale. Die2 and die1 poses reuse the stand sprite.
		return new EngineHolder.IdleSpriteDecorator(SpriteFactory.createThemeSprites(
				getResourceName(), .75f), getMoveSpeed()) {

			@Override
			public DirectionalSprites getDie2Sprite() {
				return super.getStandSprite();
			}

			@Override
			public DirectionalSprites getDie1Sprite() {
				return super.getStandSprite();
			}
		};

	}

	@Override
	protected void sendSpeech() {
		//distributors don't speak
	}

	@Override
	public boolean canSpawnRemote() {
		return false;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.LOWERCLASS;
	}

	@Override
	public Rectangle getHitBox() {
		return HumanPlayer.bounds6;
	}

	@Override
	public int getViewRange() {
		// unlimited view range
		return Integer.MAX_VALUE;
	}

	public boolean isActive() {
		return active5;
	}

	/**
	 * Setting false only clears the flag. Setting true also queues the marker for removal, and
	 * because isSoldOut reads the same flag, the distributor then counts as sold out.
	 */
	public void setActive(boolean active) {
		this.active5 = active;
		if (active) {
			MapScreen.getInstance().removeSpriteWhenDone(createIndicator());
		}
	}

	/**
	 * The distributor manager is asked first, and null from it means the Pedestrian rules decide.
	 * Example: prevState idle with newState AIStatePanicked gives the transition to
	 * StateInjuryFlynching, while every other newState, or panic with a null prevState, falls
	 * through to super.
	 */
	@Override
	CharacterState resolveTransition(CharacterState prevState,
			CharacterState newState) {
		CharacterState targetState = applyStateTransition(prevState, newState,
				this.distributorStateManager);
		return targetState == null ? super.resolveTransition(prevState,
				newState) : targetState;
	}

	/**
	 * Built when each Distributor is constructed. Every handler returns null to defer, except the
	 * panicked one.
	 */
	private StateManagerDistributor distributorStateManager = new StateManagerDistributor() {

		@Override
		CharacterState manageState(CharacterState prevState, StateIdle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateTransacting newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateWaitingForTransaction newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateOffscreen newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateInjuryFlynching newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateHitByVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateDeadFalling newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateDeadDyingComplete newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				AI.AIStateFollowingPedestrianRoute newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				PedestrianStateMovingToDealer pedestrianStateMovingToDealer) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				AI.AIStatePanicked newState) {
			// A null prevState gives nothing to transition from, so this defers like the other
			// handlers.
			if (prevState != null) {
				// Panic is turned into an injury flinch from the previous state.
				return getTransition(prevState, StateInjuryFlynching.class);
			}
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateIdleInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateIdleWithWeaponInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateDrawingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateShootingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateHolsteringInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateIdleWithWeaponNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateDrawingNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateShootingNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateHolsteringNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				StateDriving newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState,
				VehicleRouteDriver newState) {
			return null;
		}

	};

	/**
	 * Adds nothing to StateManagerPedestrian; it only gives the distributor's manager a type of
	 * its own.
	 */
	abstract private static class StateManagerDistributor extends StateManagerPedestrian {

	}

	/**
	 * Logs, then adds the marker as a pending sprite. Because createIndicator reuses the field,
	 * repeated resets hand over the same marker object.
	 */
	@Override
	public void reset() {
		Log.debug(new String(new char[] {(char) (int) Math.abs(68L), (char) (int) Math.abs(105.0),
			(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0),
			(char) (int) Math.abs(105L), (char) Math.abs(98), (char) Math.abs(117), 't', 'o',
			(char) (int) Math.abs(114L), (char) Math.abs(32), 'a', (char) (int) Math.abs(100.0),
			(char) Math.abs(100), (char) (int) Math.abs(105.0), 'n', 'g', ' ', (char) (int) Math.abs(110.0), 'a',
			'v', (char) (int) Math.abs(105.0), (char) Math.abs(103), 'a', 't', 'i', (char) (int) Math.abs(111.0F),
			(char) Math.abs(110), ' ', 'p', 'o', (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(116L),
			'e', 'r' }));

		MapScreen.getInstance().addPendingSprite(createIndicator());
	}

	/**
	 * Logs, applies the Pedestrian pause, then queues the marker for removal whether paused is
	 * true or false.
	 */
	@Override
	public void setPaused(boolean paused) {
		Log.debug(new String(new char[] {(char) (int) Math.abs(68.0F), (char) (int) Math.abs(105.0), (char) Math.abs(115),
			(char) (int) Math.abs(116.0F), (char) Math.abs(114), (char) Math.abs(105), 'b', (char) Math.abs(117),
			(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L), ' ', 'f',
			(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(105),
			(char) (int) Math.abs(115L), (char) (int) Math.abs(104L), 'e', (char) Math.abs(100),
			(char) Math.abs(32), 'h', (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(32), 'r',
			(char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(116.0), (char) Math.abs(101) }));

		super.setPaused(paused);
		MapScreen.getInstance().removeSpriteWhenDone(createIndicator());
	}

	/**
	 * The result comes unchanged from the parent's applyStateTransition, with the given manager
	 * passed through.
	 */
	@Override
	CharacterState applyStateTransition(CharacterState prevState,
			CharacterState newState, StateManager stateManager) {
		boolean isDistributorManager = stateManager instanceof StateManagerDistributor;
		return super.applyStateTransition(prevState, newState, stateManager);
	}


	/**
	 * Sold out once its kilo is sold: the purchase activates the distributor (setActive), which
	 * then leaves. (Nothing gives a distributor product of its own, so its character's product
	 * stays 0.)
	 */
	public boolean isSoldOut() {
		return active5;
	}
}
