/*
 * Represents a multiplayer pedestrian whose speeds, property level, target id, kills and payout
 * are set from outside. Its own state manager turns an idle driver that has a route into a
 * VehicleRouteDriver. The hidden and finished flags only latch on, and the target is resolved
 * lazily by id from the map's remote players. Deaths can spawn loot for the local player and, by
 * chance, schedule a delayed crowd-panic sound near the camera. It never interacts with other
 * players or joins transactions.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Pedestrian controlled through multiplayer.
 */
public class RemotePedestrian extends RemotePlayerAbstract
implements RemotePlayerAbstract.RouteFollower, RemotePlayerInfo {

	private String cachedName;
	private boolean drivesVehicle;
	private long targetId;
	private AbstractPlayer target;
	private volatile boolean finished;
	private volatile boolean hidden;
	private int kills;
	private boolean offscreenChecked;
	private float width, height;
	private PropertyType.PropertyLevel propertyLevel;

	public RemotePedestrian(BaseCharacter character, float width, float height, PropertyType.PropertyLevel propertyLevel, MapInstanceAbstract map) {
		super(character, map);
		this.width = width;
		this.height = height;
		this.propertyLevel = propertyLevel;
		// Manual control is passed as true here, so the one-time panic-sound check in
		// setManualControl cannot fire during construction.
		this.setManualControl(true);
		this.setFadeIn(false);
	}

	@Override
	public void setHidden(boolean hidden) {
		// Only true is stored, so once hidden the pedestrian stays hidden; setFinished latches the
		// same way.
		if (hidden) {
			this.hidden = hidden;
		}
	}

	@Override
    public String getResourceName() {
        return this.getCharacter().getSpriteName();
    }

	@Override
	public boolean canInteractWith(AbstractPlayer p) {
		return false;
	}

	@Override
    public void setFinished(boolean finished) {
		if (finished) {
			this.finished = finished;
		}
	}

	@Override
    public boolean isAnimationDone() {
		return false;
	}

	@Override
    public Rectangle getBoundingBox() {
		// LOWERCLASS uses the IdleSpriteDecorator bounds and every other level uses the
		// ReloadSpriteDecorator ones; propertyLevel must be non-null or equals throws.
		if (this.propertyLevel.equals(PropertyType.PropertyLevel.LOWERCLASS)) {
			return EngineHolder.IdleSpriteDecorator.walkBounds;
		} else {
			return EngineHolder.ReloadSpriteDecorator.tallBounds;
		}
	}

	@Override
    public SpriteSheet loadResource() {
		// The sprite is picked by sprite name and by getMoveSpeed, which is the width passed to
		// the constructor.
		return Pedestrian.getResourceFor(this.getResourceName(), this.getMoveSpeed());
	}

	@Override
    public PropertyType.PropertyLevel getPropertyLevel() {
        return this.propertyLevel;
    }

	@Override
	public boolean isFinished2() {
		return this.finished;
	}

	@Override
    public Rectangle getBounds2() {
		if (this.propertyLevel.equals(PropertyType.PropertyLevel.LOWERCLASS)) {
			return EngineHolder.IdleSpriteDecorator.idleBounds;
		} else {
			return EngineHolder.ReloadSpriteDecorator.smallBounds;
		}
	}

	@Override
	void resetState() {
		super.resetState();
		// The stat is logged on every reset. Loot is spawned only if a killer is set, the
		// pedestrian has no vehicle, the killer is the local player or one of its workers by
		// entity id, the local player has no companions, and remaining health is above 0.
		Stats.logResource(Stats.StatsResource.MULTIPLAYER_PEDESTRIAN_KILLED);
		if (this.getKiller() != null &&
				this.getVehicle() == null && (
						this.getKiller().equals(MapScreen.getInstance().getPlayer()) ||
						MapScreen.getInstance().getPlayer().getProfile().getWorkerById(this.getKiller().getEntityId()) != null) &&
				MapScreen.getInstance().getPlayer().getCompanions().isEmpty() &&
				this.getRemainingHealth() > 0) {
			new ScheduledTask() {
				@Override
				public void onTick() {
					// The loot appears 500 later at the pedestrian's center, shifted 20 on y.
					MapScreen.getInstance().spawnLoot(RemotePedestrian.this, RemotePedestrian.this.getCenterX2(), RemotePedestrian.this.getCenterY2() + 20);
				}
			}.scheduleIn(500);
		}
	}

	@Override
	public int getKills() {
		return this.kills;
	}

	@Override
	CharacterState createDeathState(AbstractPlayer killer, WeaponType weaponType, int damage) {
		Log.debug(new String(new char[] {82, 'e', 109, 111, 116, 'e', ' ', 'p', 'e', 'd', 'e', 's', 't', 'r', 'i', 'a', 'n', ' ', 'd', 'y', 'i', 'n', 'g'}));
		// The attacker that turns to face the pedestrian comes from getKiller, not from the killer
		// argument, and turns only when one is set.
		AbstractPlayer attacker = this.getKiller();
		if (attacker != null) {
			attacker.turnTo(Orientation.between(attacker.getX(), attacker.getY(), this.getX(), this.getY(), this.getOrientation()));
		}
		CharacterState ret = super.createDeathState(killer, weaponType, damage);
		// The delay is between 1200 and 1599, and the sound is scheduled only when the random draw
		// exceeds 0.85, about 15% of deaths.
		int sec = (int)(Math.random() * 400D) + 1200;
		if (Math.random() > 0.85) {
			new ScheduledTask() {
				@Override
				public void onTick() {
					Rectangle cam = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
					// The viewport is widened by 2.5 times its width and height on each side; for
					// example, an 800 by 600 view gives buffers of 2000 and 1500 and a test area
					// of 4800 by 3600.
					int hBuffer = (int)(cam.getWidth() * 2.50f),
						vBuffer = (int)(cam.getHeight() * 2.50f);
					if (RemotePedestrian.this.getBounds().intersectsRectangle(cam.getMinX2() - hBuffer, cam.getMinY2() - vBuffer, cam.getWidth() + (hBuffer * 2), cam.getHeight() + (vBuffer * 2))) {
						MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomCrowdPanicSound());
					}
				}
			}.scheduleIn(sec);
		}
		return ret;
	}

	@Override
    public int getViewRange() {
        return 1;
    }

	@Override
	void joinTransaction(AbstractPlayer player) {
		// intentionally does nothing
	}

	@Override
	CharacterState resolveTransition(CharacterState currentState, CharacterState newState) {
		// The pedestrian's own manager is tried first, and a null result falls back to the
		// inherited transition rules.
		CharacterState forced = this.applyStateTransition(currentState, newState, this.remotePedestrianStateManager);
		if (forced == null) {
			forced = super.resolveTransition(currentState, newState);
		}
		return forced;
	}

	static abstract class StateManagerRemotePedestrian extends StateManagerRemotePlayerAbstract {
		/**
		 * Adds a VehicleRouteDriver case, which applyStateTransition below dispatches to.
		 */
		abstract CharacterState manageState(CharacterState currentState, VehicleRouteDriver newState);
	}

	// Hands idle drivers with a route over to VehicleRouteDriver
	private StateManagerRemotePedestrian remotePedestrianStateManager = new StateManagerRemotePedestrian() {

		@Override
		CharacterState manageState(CharacterState currentState, StateIdle newState) {
			// A null return from any case means this manager forces no state and the caller falls
			// back.
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateWaitingForTransaction newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateTransacting newState) {
			// With a current state it asks getTransition for a path into StateTransacting; with
			// none it forces nothing.
			if (currentState != null) {
				return this.getTransition(currentState, StateTransacting.class);
			}
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateOffscreen newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateIdleWithWeaponNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateIdleInVehicle newState) {
			// Requires no current state, exactly the StateIdleInVehicle class rather than a
			// subclass, the driver seat, and a route with at least one waypoint.
			if (currentState == null && newState.getClass().equals(StateIdleInVehicle.class) && newState.driver &&
					newState.getRoute() != null && !newState.getRoute().getWaypoints().isEmpty()) {
				return new VehicleRouteDriver(RemotePedestrian.this, newState.vehicle, newState.getRoute());
			}
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateIdleWithWeaponInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateHolsteringNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateHolsteringInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDrawingNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDrawingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateInjuryFlynching newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDeadDyingComplete newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateShootingNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateShootingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateHitByVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDeadFalling newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDriving newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, VehicleRouteDriver newState) {
			// Only when there is no current state does the driver refresh itself through
			// updateRouteState.
			if (currentState == null) {
				return newState.updateRouteState();
			}
			return null;
		}
	};

	@Override
	public boolean isHostile() {
		// Hostility is whatever setWantsDrive last stored.
		return this.drivesVehicle;
	}

	@Override
	public AbstractPlayer getTarget2() {
		// A targetId of 0 or less means there is no target.
		if (this.targetId <= 0) {
			return null;
		}
		if (this.target == null) {
			// The lookup result is cached. A miss logs a warning and leaves target null, so the
			// next call looks the id up and warns again.
			this.target = MapScreen.getInstance().getMap().getRemotePlayers().get(this.targetId);
			if (this.target == null) {
				Log.warn(new String(new char[] {'P', 'r', 'e', 'f', 'e', 'r', 'r', 'e', 'd', ' ', 'd', 'e', 'a', 'l', 'e', 'r', ' ', 'f', 'o', 'r', ' ', 'r', 'e', 'm', 'o', 't', 'e', ' ', 'p', 'e', 'd', 'e', 's', 't', 'r', 'i', 'a', 'n', ' ', 'w', 'i', 't', 'h', ' ', 'i', 'd', ' '}) + this.targetId + new String(new char[] {' ', 'w', 'a', 's', ' ', 'n', 'o', 't', ' ', 'f', 'o', 'u', 'n', 'd', ' ', 'i', 'n', ' ', 'g', 'a', 'm', 'e'})); 
			}
		}
		return this.target;
	}

	@Override
    public boolean isHidden() {
		return this.hidden;
	}

	@Override
	CharacterState applyStateTransition(CharacterState sourceState, CharacterState newState, StateManager stateManager) {
		// override implementation for Pedestrian-specific state handlers
		CharacterState forced = null;
		// Only VehicleRouteDriver states go through the pedestrian manager here; other states, and
		// a null result, use the inherited dispatch.
		if (stateManager instanceof StateManagerRemotePedestrian) {
			StateManagerRemotePedestrian manager = ((StateManagerRemotePedestrian)stateManager);
			if (newState instanceof VehicleRouteDriver) {
				forced = manager.manageState(sourceState, (VehicleRouteDriver)newState);
			}
		}
		if (forced == null) {
			return super.applyStateTransition(sourceState, newState, stateManager);
		}
		return forced;
	}

	@Override
	public void setRoute(Route route) {
		if (route != null) {
			// Each route is marked to ignore obstacles before the parent stores it, and a null
			// route is passed on unchanged.
			route.setIgnoreObstacles(true);
		}
		super.setRoute(route);
	}

	@Override
	public void setTarget2(AbstractPlayer target) {
		// Setting a null target also zeroes targetId, so getTarget2 stops resolving; a non-null
		// target keeps the current id.
		this.target = target;
		if (this.target == null) {
			this.targetId = 0;
		}
	}

	@Override
	public void setWantsDrive(boolean wantsDrive) {
		this.drivesVehicle = wantsDrive;
	}

	@Override
	public void setManualControl(boolean manualControl) {
		// only once, when released while visible on screen
		if (!this.offscreenChecked &&
				this.isStationary() &&
				!manualControl &&
				PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(this.getBounds())) {
			this.offscreenChecked = true;
			if (Math.random() > 0.9D) {
				int sec = (int)(Math.random() * 1400D) + 800;
				new ScheduledTask() {
					@Override
					public void onTick() {
						MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomCrowdPanicSound());
					}
				}.scheduleIn(sec);
			}
		}
		super.setManualControl(manualControl);
	}

	@Override
	public String toString() {
		return new String(new char[] {'R', 'e', 'm', 'o', 't', 'e', ' ', 'p', 'e', 'd', 'e', 's', 't', 'r', 'i', 'a', 'n', ',', ' ', 's', 'u', 'p', 'e', 'r', ' ', '=', ' '}) + super.toString();
	}

	@Override
	float getBaseSpeed() {
		// The base speed is the height argument from the constructor, and the move speed is the
		// width argument.
		return this.height;
	}

	@Override
	float getMoveSpeed() {
		return this.width;
	}

	@Override
	public String getDisplayName() {
		if (this.cachedName == null) {
			// The name is picked once from the buy responses for the property level and then
			// cached, so it stays fixed for this pedestrian.
			this.cachedName = Utterances.pickLeveledUtterance(Utterances.buyResponses, this.getPropertyLevel());
		}
		return this.cachedName;
	}

	public void setKills(int kills) {
		this.kills = kills;
	}

	/**
	 * The units this customer buys in one sale, as the server reports it (its drug-buy amount).
	 */
	private int payout;

	@Override
	public int getPayout() {
		return payout;
	}

	public void setPayout(int payout) {
		this.payout = payout;
	}

	public void setTargetId(long id) {
		// A positive id equal to the current one keeps any previously resolved target instead of
		// re-resolving it.
		if (id <= 0 || id != this.targetId) {
			// A zero or negative id also drops the cached target.
			this.target = null;
		}
		this.targetId = id;
	}
}
