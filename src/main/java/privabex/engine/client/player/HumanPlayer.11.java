package privabex.engine.client.player;
import java.util.Iterator;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.AmmoCount;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.BooleanHolder;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.util.v.ChecksumRegistry;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

	public static final String TYPE_NAME = new String(new char[] { 'p', (char) Math.abs(108), (char) Math.abs(97), 'y',
			(char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(48.0F),
			(char) (int) Math.abs(49L) });

	/**
	 * With ascY true, shapeDimension and originXOrY read the X axis and the other two read Y. With
	 * false, each swaps.
	 */
	private static BiFunction<Shape, Boolean, Integer> shapeDimension = new BiFunction<Shape, Boolean, Integer>() {
		@Override
		public Integer apply(Shape shape, Boolean ascY) {
			return (ascY ? shape.getMaxX() : shape.getMaxY());
		}
	};
	private static BiFunction<Shape, Boolean, Integer> heightOrWidth = new BiFunction<Shape, Boolean, Integer>() {
		@Override
		public Integer apply(Shape shape, Boolean ascY) {
			return (ascY ? shape.getMaxY() : shape.getMaxX());
		}
	};
	private static BiFunction<Shape, Boolean, Integer> originXOrY = new BiFunction<Shape, Boolean, Integer>() {
		@Override
		public Integer apply(Shape shape, Boolean ascY) {
			return (ascY ? shape.getMinX() : shape.getMinY());
		}
	};
	private static BiFunction<Shape, Boolean, Integer> originYOrX = new BiFunction<Shape, Boolean, Integer>() {
		@Override
		public Integer apply(Shape shape, Boolean ascY) {
			return (ascY ? shape.getMinY() : shape.getMinX());
		}
	};

	/**
	 * Returned as-is by isInterruptible.
	 */
	private boolean awaitingAction;
	private int cash;
	private boolean attacking;
	/**
	 * Its lock guards cash in resetCounter.
	 */
	private ChecksumRegistry propertyStore = new ChecksumRegistry();

	private static abstract class StateManagerHuman extends StateManager {
		// A null result falls back to the default transition
		abstract CharacterState manageState(
				CharacterState prevState,
				HumanStateExecutionRunToSpot state);

		abstract CharacterState manageState(
				CharacterState prevState,
				HumanStateExecutionDrawWeapon state);

		abstract CharacterState manageState(
				CharacterState prevState,
				HumanStateExecutionPointing state);

		abstract CharacterState manageState(
				CharacterState prevState,
				HumanStateExecutionShooting state);
	}
	
	private static class HumanStateExecutionShooting extends StateShootingNoVehicle {
		
		private Gangster worker;

		public HumanStateExecutionShooting(AbstractPlayer player, WeaponType weaponType, Gangster worker) {
			super(player, weaponType);
			this.worker = worker;
		}

	}
	
	private static class HumanStateExecutionPointing extends StateIdleWithWeaponNoVehicle {

		private Gangster worker;
		private Position workerOriginalPosition_;
		/**
		 * volatile so a write on one thread is seen by readers on others without taking a lock.
		 */
		private volatile boolean executionCompleted;
		private Position playerPosition;
		private volatile long startTime;

		public HumanStateExecutionPointing(AbstractPlayer player, Gangster worker, Position workerOriginalPosition, boolean executionCompleted) {
			super(player);
			this.worker = worker;
			this.workerOriginalPosition_ = workerOriginalPosition;
			this.executionCompleted = executionCompleted;
			// Taken from the map screen's player, not from the player argument.
			this.playerPosition = new Position(MapScreen.getInstance().getPlayer().getCenterPosition());
			this.startTime = System.currentTimeMillis();
		}

	}
	
	private static class HumanStateExecutionDrawWeapon extends StateDrawingNoVehicle {
		
		private Gangster worker;
		private Position workerOriginalPosition_;

		public HumanStateExecutionDrawWeapon(AbstractPlayer player, Gangster worker, Position workerOriginalPosition) {
			super(player);
			this.worker = worker;
			this.workerOriginalPosition_ = workerOriginalPosition;
		}

	}
	
	private static class HumanStateExecutionRunToSpot extends StateIdle {

		private boolean routeComplete;
		private Gangster worker;
		private Position workerOriginalPosition_;
		
		public HumanStateExecutionRunToSpot(AbstractPlayer player, Gangster worker) {
			super(player);
			this.worker = worker;
			// Captured when the run starts, so it records where the worker stood before the
			// sequence began.
			this.workerOriginalPosition_ = new Position(worker.getCenterPosition());
		}

	}
	
	/**
	 * Only a StateManagerHuman paired with one of the four execution states gets the custom
	 * handler. Every other case, and a null from the handler, goes to the base transition.
	 */
	@Override
	CharacterState applyStateTransition(CharacterState prevState,
			CharacterState nextState, StateManager manager) {
		CharacterState nextState_ = null;
		if (manager instanceof StateManagerHuman) {
			StateManagerHuman stateHandler = (StateManagerHuman) manager;
			if (nextState instanceof HumanStateExecutionRunToSpot) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionRunToSpot) nextState);
			}
			else if (nextState instanceof HumanStateExecutionDrawWeapon) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionDrawWeapon) nextState);
			}
			else if (nextState instanceof HumanStateExecutionPointing) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionPointing) nextState);
			}
			else if (nextState instanceof HumanStateExecutionShooting) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionShooting) nextState);
			}
		}
		return nextState_ == null ? super.applyStateTransition(prevState, nextState, manager) : nextState_;
	}
	
	/**
	 * True in any of the four execution states.
	 */
	public boolean isExecuting() {
		return getCurrentState() instanceof HumanStateExecutionRunToSpot ||
				getCurrentState() instanceof HumanStateExecutionDrawWeapon ||
				getCurrentState() instanceof HumanStateExecutionPointing ||
				getCurrentState() instanceof HumanStateExecutionShooting;
	}
	
	boolean isInterruptible() {
		return awaitingAction;
	}

	@Override
	public void adjustStat(final int adjustment) {
		// Health is read on both sides of the super call so the actual change can be checked
		// against the requested one.
		int currHealth = getRemainingHealth();
		super.adjustStat(adjustment);
		int newHealth = getRemainingHealth();
		// Implausible change: log diagnostics
		if (currHealth + adjustment < 0 || currHealth + adjustment > Integer.MAX_VALUE || newHealth - currHealth > 10000000 || 100000000 < Math.abs(currHealth - newHealth)) {
			Log.debug(String.valueOf(adjustment));
			Log.debug(String.valueOf(currHealth + adjustment));
			Log.debug(String.valueOf(currHealth));
			Log.debug(String.valueOf(newHealth));
			Log.debug(PrivabexEngineCoreLoader.getInstance().buildStatusText());
			Log.debug(new ThrowableFormatter().format(new RuntimeException()));
			PrivabexEngineCoreLoader.getInstance().loadUserNames();
		}
		// Runs after every adjustment, gains and losses alike, once the score reaches the
		// threshold.
		if (getProfile().getScore() >= GameConstants.KILL_FOR_MONEY_HINT_MIN) {
			MapScreen.getInstance().getHintManager().showHint(CookiesUtil.EngineCookie.COOKIE_HINT_KILLFORMONEY);
		}
	}

	/**
	 * The && stops before getVehicle2 unless the state is StateDriving. Reversing counts as not
	 * driving.
	 */
	public boolean isDrivingVehicle() {
		return getCurrentState() instanceof StateDriving && !getVehicle2().isInReverse();
		}

	public void spawnVehicle(final VehicleInstance vInst) {

		Position pos = null;
		// Tries radii 250, 300 … 550, eight attempts in all, and stops at the first that yields a
		// position.
		for (int radius = 250; radius < 600; radius += 50) {

			pos = AbstractPlayer.findNearestPosition(getMapInstance(), getMapInstance().getFocusArea(), radius, 45, 0, false,
					false, null, getMapInstance().getFocusArea(), 0, 0, true, true, mapQuery2, new Mapper<Position, Boolean>() {
						@Override
						public Boolean perform(Position pos) {
							// Accepts a candidate only where the map query finds at least one
							// entity in the 1x1 cell at that point.
							return !mapQuery2.getEntitiesIn(
									new Rectangle(pos.getRoundedX(), pos.getRoundedY(), 1, 1)).isEmpty();
						}
					});
			if (pos != null) {
				break;
			}
		}

		if (pos != null) {
			PositionAndOrientation posAndOrient = mapQuery2.findPlacement(vInst, new Rectangle(pos
					.getRoundedX(), pos.getRoundedY(), vInst.getWidth(), vInst.getHeight()));
			if (posAndOrient != null) {
				Log.debug(new String(new char[] { (char) (int) Math.abs(70.0), (char) Math.abs(111),
						(char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(32.0), (char) Math.abs(115), 'p', (char) (int) Math.abs(111.0F), 't',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o', 'r', (char) Math.abs(32), 'v',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0),
						(char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
						(char) Math.abs(44), ' ', (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), 't', 't',
						(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
						'p', (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(116L), (char) Math.abs(105), (char) (int) Math.abs(111L), 'n',
						(char) (int) Math.abs(32L), '[' })
						+ posAndOrient + new String(new char[] { (char) (int) Math.abs(93.0F) }));
				// The placement is a centre, turned into a top-left corner here: a 40x80 vehicle
				// centred at (500, 300) goes to (480, 260). Odd sizes lose the half pixel to
				// integer division.
				vInst.setPositionAndOrientation(posAndOrient.getRoundedX() - (vInst.getWidth() / 2),
						posAndOrient.getRoundedY() - (vInst.getHeight() / 2), posAndOrient.getOrientation());
			} else {
				Log.warn(new String(new char[] { (char) (int) Math.abs(67.0), (char) Math.abs(111), 'u', 'l', 'd',
						(char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111L), 't', ' ',
						(char) (int) Math.abs(102L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
						(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F),
						(char) Math.abs(97), (char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(105L),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0F), (char) Math.abs(111),
						(char) Math.abs(116), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(111L), (char) Math.abs(32), 'r', 'e', 's', (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) Math.abs(112),
						(char) (int) Math.abs(111.0), (char) Math.abs(115), 'i', (char) Math.abs(116),
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), ' ', 'f',
						(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32L), (char) Math.abs(112), 'l', 'a',
						(char) (int) Math.abs(121.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114), '\'',
						(char) Math.abs(115), (char) Math.abs(32), 'v', (char) Math.abs(101), (char) (int) Math.abs(104.0F),
						(char) (int) Math.abs(105L), 'c', (char) Math.abs(108), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(32.0), (char) Math.abs(91) })
						+ vInst + new String(new char[] { (char) (int) Math.abs(93.0), (char) (int) Math.abs(32L), 'u',
								(char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) Math.abs(110),
								(char) (int) Math.abs(103.0), ' ', (char) Math.abs(114), (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(97L), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(115L), (char) (int) Math.abs(105L), 't',
								'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(91.0F) })
						+ pos + new String(new char[] { (char) (int) Math.abs(93.0) }));
			}
		} else {
			Log.warn(new String(new char[] { 'C', 'o', (char) (int) Math.abs(117.0F), (char) Math.abs(108),
					(char) Math.abs(100), ' ', (char) Math.abs(110), (char) (int) Math.abs(111.0F), 't',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0), (char) Math.abs(105),
					(char) (int) Math.abs(110.0), 'd', (char) Math.abs(32), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(100.0F), 'j', (char) Math.abs(97), (char) (int) Math.abs(99L),
					(char) Math.abs(101), (char) Math.abs(110), 't', ' ', 'r', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'f',
					(char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 'p',
					(char) Math.abs(97), 'r', (char) (int) Math.abs(107.0), (char) Math.abs(105), 'n',
					(char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0), 't', (char) (int) Math.abs(32.0F),
					(char) Math.abs(116), (char) Math.abs(111), ' ', (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(101.0F), (char) Math.abs(115), (char) (int) Math.abs(101.0F), 't',
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) Math.abs(111),
					(char) Math.abs(115), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F),
					(char) Math.abs(105), 'o', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(102L), 'o', 'r',
					' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), (char) Math.abs(97), 'y', 'e', 'r',
					(char) (int) Math.abs(39.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'v', 'e',
					(char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(99.0), (char) Math.abs(108),
					(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(91.0F) }) + vInst
					+ new String(new char[] { (char) Math.abs(93) }));
		}
	}

	/**
	 * Only reads the flag after collectSprites returns, so it assumes the callbacks run before
	 * that call returns. The flag starts true and any unloaded sprite, of the player or of a
	 * listed worker, leaves it false. isLoaded is placed before the && so every sprite is still
	 * queried after one has failed.
	 */
	public void runWhenSpritesReady(final Callback r) {
		final BooleanHolder result = new BooleanHolder(true);
		collectSprites(new CallbackParam<Sprite>() {
			@Override
			public void perform(Sprite sprite) {
				result.value = sprite.isLoaded(null) && result.value;
			}
		});
		for (WorkerStatus worker : getProfile().getWorkerStatuses()) {
			MapScreen.getInstance().getMap().getGangster(worker.getWorker()).collectSprites(new CallbackParam<Sprite>() {
				@Override
				public void perform(Sprite sprite) {
					result.value = sprite.isLoaded(null) && result.value;
				}
			});
		}
		// When something is still loading, r is handed to the shop dialog and runs once the dialog
		// reports ready, not here. When all is loaded, r runs at once, and a null r is simply
		// skipped.
		if (!result.value) {
			MapScreen.getInstance().getShopDialog().addOnReady(r);
			MapScreen.getInstance().getShopDialog().show();
		}
		else if (r != null) {
			r.perform();
		}
	}
	
	@Override
	int getInteractionRange() {
		return 150;
	}

	/**
	 * Removes the stored Vehicle entity, not the instance, and returns whether one was present. It
	 * holds the same lock as addVehicle.
	 */
	public boolean removeVehicle(final VehicleInstance vInst) {
		synchronized(getProfile().getVehicleLock()) {
			return getProfile().getVehicles().remove(vInst.getVehicleEntity());
		}
	}
	
	/**
	 * Adds one unit's worth of rounds: an entry at 30 with 30 rounds per unit becomes 60. Matching
	 * uses equals, and only the first match is updated.
	 */
	public void addAmmo(AmmoType ammo) {
		AmmoCount existing = null;
		for (AmmoCount ammoCount : getProfile().getAmmoCounts()) {
			if(ammoCount.getAmmo().equals(ammo)) {
				existing = ammoCount;
				break;
			}
		}
		// First purchase of this ammo creates an entry already holding one unit's rounds.
		if(existing == null) {
			AmmoCount newAmmoCount = new AmmoCount(0L, ammo, ammo.getRoundsPerUnit());
			getProfile().getAmmoCounts().add(newAmmoCount);
		}
		else {
			existing.setCount(existing.getCount() + ammo.getRoundsPerUnit());
		}
		// The HUD is refreshed only when the ammo belongs to the weapon currently held.
		if(getWeaponType().getAmmo() != null && ammo.equals(getWeaponType().getAmmo())) {
			MapScreen.getInstance().getHud().refresh(false);
		}
	}

	public void resetCounter() {
		// Holding the registry lock makes the zeroing and the registration happen together for
		// anyone else using that lock.
		synchronized (propertyStore.getLock()) {
			cash = 0;
			propertyStore.register(new String(new char[] { 'p', 'r', (char) (int) Math.abs(111.0F), 'd',
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(99L), (char) Math.abs(116), (char) Math.abs(83),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(100), 'S',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0),
					(char) Math.abs(101), (char) (int) Math.abs(76.0F), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) Math.abs(68),
					(char) (int) Math.abs(105L), 's', (char) (int) Math.abs(116.0), (char) Math.abs(114),
					(char) Math.abs(105), 'b', 'u', 't', (char) Math.abs(111), 'r' }), new Supplier<String>() {
				// Reads cash each time it is asked, not the zero set at registration.
				@Override
				public String perform() {
					return String.valueOf(cash);
				}
			});
		}
	}
	/**
	 * Holds the same vehicle lock as removeVehicle.
	 */
	public void addVehicle(Vehicle vehicle) {
		synchronized(getProfile().getVehicleLock()) {
			getProfile().getVehicles().add(vehicle);
		}
	}

	public void refreshWorkerList() {
		repositionWorkers(null, false);
	}
}
