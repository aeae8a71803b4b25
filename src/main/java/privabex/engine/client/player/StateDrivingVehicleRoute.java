/*
 * Drives an AI vehicle along a route that must carry a pedestrian route ID, as a specialisation of
 * the idle-in-vehicle state. Each tick, updateDriving checks a stranded timer and plays driving
 * sounds while the pause window opened by pauseAndSendUpdate is active. onWaypointReached starts
 * the stranded timer; setRoute and an exit to the offscreen state clear it, and onHalt and
 * shouldHalt reset it. The same pause window turns off forward-speed limiting and obstacle
 * detection. shouldHalt stops the vehicle once the route is completed or the vehicle is stranded,
 * or when a remote host exists and multiplayerHalt is set.
 */
package privabex.engine.client.player;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.comet.CometClient;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.timer.GametimeTracker;

/**
 * State in which the character follows a route while driving their vehicle.
 */
class StateDrivingVehicleRoute extends AbstractPlayer.StateIdleInVehicle {

	/**
	 * Null until the first waypoint is reached, and again after setRoute or an exit to the
	 * offscreen state; while null the stranded check in updateDriving cannot fire.
	 */
	private volatile GametimeTracker strandedTimer;
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, unlike nextSoundTime, which is on the
	 * platform clock, so the two must not be compared.
	 */
	private volatile long pauseUntil;
	private volatile int nextSoundTime;
	/**
	 * Set by onHalt and cleared at the start of every updateDriving, so it reports only halts
	 * requested since the last tick.
	 */
	private volatile boolean halted;
	private volatile boolean multiplayerHalt;
	/**
	 * Pedestrians that lost the 10% roll in pedestrianInPath; the set is emptied whenever the
	 * vehicle leaves the enlarged screen area, so they are rolled again later.
	 */
	private Set<AbstractPlayer> ignoredPedestrians = new HashSet<AbstractPlayer>();
	private PlayerState driver;

	/**
	 * The parent state is given the driver's own character in the front-left seat.
	 */
	public StateDrivingVehicleRoute(final PlayerState driver, final VehicleInstance vehicle, final Route route) {
		super(driver.getVehicleRouteDriverSelf(), false, vehicle, SeatPosition.FRONT_LEFT);

		if (route == null) {
			throw new IllegalArgumentException("Route not specified for vehicle route navigation state for character [" + driver + "]");
		}
		if (route.getPedestrianRouteId() == null) {
			throw new IllegalArgumentException("Route ID not set on route for vehicle route navigation state for character [" + driver
					+ "]");
		}

		// Assigned before setRoute so that setRoute's error messages can name the driver.
		this.driver = driver;
		setRoute(route);
	}

	public boolean isHaltRequested() {
		return halted;
	}

	boolean isMultiplayerHalt() {
		return multiplayerHalt;
	}

	/**
	 * True only during the 15 s after pauseUntil has passed. For example, with pauseUntil at
	 * 10000, a time of 12000 gives 2000 < 15000 and returns true, while 26000 returns false. The
	 * initial value of 0 is far enough in the past to give false.
	 */
	boolean isPauseActive() {
		return (pauseUntil < System.currentTimeMillis()) && (System.currentTimeMillis() - pauseUntil < 15000L);
	}

	/**
	 * Always returns null. It registers a new before-exit callback on every call.
	 */
	AbstractPlayer.CharacterState updateDriving() {
		halted = false;

		//
		// Check if we are stranded
		//
		if (!driver.isVehicleStranded() && (strandedTimer != null) && (strandedTimer.getElapsedTime() > 40000L)) {
			// Fires once the time since the last waypoint or reset passes 40 s; the
			// isVehicleStranded guard stops this from logging again on later ticks.
			Logger2.log("AI vehicle stranded [" + getVehicle() + "]");

			driver.setVehicleStranded(true);
		}

		//
		// Make sound effects
		//
		if (!driver.getVehicleRouteDriverSelf().isDead() && (getRoute() != null) && !getRoute().getWaypoints().isEmpty()) {
			// Is the vehicle within the screen area enlarged by half its size on each side?
			Rectangle params = PrivabexEngineCoreLoader.getInstance().parameters();
			boolean nearby = RectangleUtil.intersects(
					params.getX() - params.getWidth() / 2,
					params.getY() - params.getHeight() / 2,
					params.getWidth() * 2,
					params.getHeight() * 2,
					getVehicle().getX(),
					getVehicle().getY(),
					getVehicle().getWidth(),
					getVehicle().getHeight());

			// Forgetting ignored pedestrians off screen means each one gets a fresh stop decision
			// when the vehicle comes back into view.
			if (!nearby) {
				ignoredPedestrians.clear();
			}

			// Sounds are scheduled only inside the pause window and only once the platform clock
			// passes nextSoundTime.
			if (isPauseActive()) {
				if (nearby && (PrivabexEngineCore.getPlatform().getCurrentTime() > nextSoundTime)) {

					getVehicle().playDrivingEffect();

					// The next effect falls between 800 ms and 3300 ms later, for example 800 +
					// (int)(0.4 × 2500) = 1800 ms.
					nextSoundTime = PrivabexEngineCore.getPlatform().getCurrentTime() + 800 + (int) (Math.random() * 2500.0);

					// The sound needs the vehicle inside the actual screen rectangle, not just the
					// enlarged one. Math.random() > 0.2 picks the vehicle sound about 80% of the
					// time and the tire screech otherwise.
					if (params.intersects(getVehicle().getX(), getVehicle().getY(), getVehicle().getWidth(), getVehicle().getHeight())) {
						PrivabexEngineCore.getSoundManager().playSound(
								Math.random() > 0.2
										? PrivabexEngineCore.getSoundManager().getVehicleSound()
										: "sound/fx/vehicle_tirescreech_short1.mp3");
					}
				}
			}
		}

		addBeforeExitCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
			@Override
			public void perform(AbstractPlayer.CharacterState state) {
				if (state instanceof AbstractPlayer.StateOffscreen) {
					strandedTimer = null;
				}
			}
		});

		return null;
	}

	/**
	 * Only a multiplayer host, meaning a session exists and there is no remote host, broadcasts
	 * the vehicle state, and only when the pause window is not already open.
	 */
	void pauseAndSendUpdate() {
		if (!isPauseActive()
				&& (MultiplayerManager.getInstance().getCurrentSession() != null)
				&& (MultiplayerManager.getInstance().getRemoteHost() == null)) {

			CometClient.getInstance().sendMessage(
					new CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>(Arrays.asList(getVehicle().getRemoteVehicleInfo(
							false)))));
		}

		// Outside the window, pauseUntil moves 600 ms ahead, so the window opens then and lasts 15
		// s. Inside it, pauseUntil becomes now, which restarts the 15 s window.
		pauseUntil = System.currentTimeMillis() + (isPauseActive() ? 0 : 600);
		// This first sound delay is shorter than the one in updateDriving: 800 to 1800 ms.
		nextSoundTime = PrivabexEngineCore.getPlatform().getCurrentTime() + 800 + (int) (Math.random() * 1000.0);
	}

	void setMultiplayerHalt(final boolean halt) {
		multiplayerHalt = halt;
	}

	@Override
	void onHalt(boolean halt, boolean resetPathfinding) {
		// A pathfinding reset restarts the stranded clock so that replanning time does not count
		// toward the 40 s limit.
		if (resetPathfinding) {
			if (strandedTimer != null) {
				strandedTimer.reset();
			}
		}

		if (halt) {
			halted = true;
		}
	}

	/**
	 * A new timer starts at every waypoint, so stranding measures time since the last waypoint. An
	 * empty waypoint list afterwards marks the route completed, which shouldHalt then acts on.
	 */
	@Override
	void onWaypointReached() {
		//
		// Init stranded timer
		//
		strandedTimer = new GametimeTracker(false);

		if (getRoute().getWaypoints().isEmpty()) {
			driver.setVehicleRouteCompleted(true);
		}
	}

	/**
	 * Characters already in the path or already ignored are skipped, so each pedestrian is rolled
	 * at most once per visit on screen.
	 */
	@Override
	void pedestrianInPath(AbstractPlayer character) {
		if (!getCharactersInPath().contains(character)
				&& !ignoredPedestrians.contains(character)) {

			if ((character instanceof Pedestrian) || (character instanceof RemotePedestrian)) {

				if (!character.mapQuery.getZebraCrossings(character.getPositionRectangleFootprint(), true).isEmpty()) {
					// Pedestrian on a zebra crossing, always stop
					super.pedestrianInPath(character);
				}
				else if (Math.random() <= 0.9) {
					// Notify that must stop, if rnd not too high
					super.pedestrianInPath(character);
				}
				else {
					// The vehicle drives on instead of stopping for this pedestrian until the
					// ignored set is cleared.
					ignoredPedestrians.add(character);
				}
			}
			else {
				// Characters other than pedestrians always count as blocking.
				super.pedestrianInPath(character);
			}
		}
	}

	@Override
	void setRoute(Route route) {
		if (route == null) {
			throw new IllegalArgumentException("Setting route to null during vehicle route navigation (should change state instead), for character [" + driver + "]");
		}
		if (route.getPedestrianRouteId() == null) {
			throw new IllegalArgumentException("Setting route without route ID during vehicle route navigation, for character [" + driver + "]");
		}

		super.setRoute(route);

		// Cleared after the new route is set, so stranding is not checked until its first waypoint
		// is reached.
		strandedTimer = null;
	}

	@Override
	boolean shouldHalt() {
		if (driver.isVehicleRouteCompleted() || driver.isVehicleStranded()) {
			return true;
		}
		else {
			// When a remote host exists, the host's halt request is obeyed, and the stranded timer
			// is reset so that waiting does not strand the vehicle.
			if ((MultiplayerManager.getInstance().getRemoteHost() != null)
					&& multiplayerHalt) {

				if (strandedTimer != null) {
					strandedTimer.reset();
				}
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Inside the pause window the vehicle may drive at full speed and ignore obstacles.
	 */
	@Override
	boolean shouldNotLimitForwardSpeed() {
		return isPauseActive();
	}

	@Override
	boolean shouldSkipObstacleDetection() {
		return isPauseActive();
	}
}
