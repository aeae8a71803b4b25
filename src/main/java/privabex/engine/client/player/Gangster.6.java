package privabex.engine.client.player;

import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.handler.GangsterHandler;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

/**
 * A gang-bound enemy. How it dies, joins fights, turns aggressive and acts off screen depends on
 * its EnemyGangInstance and on the other members of its group state.
 */
public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder {
	
	private boolean hostile;
	private Boolean cachedFlag;

	private EnemyGangInstance gangInstance;
	private GangsterHandler handler;
	/**
	 * Latch read through isGangFlagged(). Once any group member has it set, it is copied here and
	 * is never cleared in this class.
	 */
	private boolean alertRaised;
	/**
	 * Read across the whole group when the last member dies, not only on the gangster that set it.
	 */
	private boolean ambushInterrupted;
	
	private String[] messages;
	private Throttle actionThrottle = new Throttle(1500);
	private Throttle callThrottle;
	private StateManagerGangster stateManager3;
	private List<AbstractPlayer> players;

	@Override
	AbstractPlayer.CharacterState createDeathState(AbstractPlayer attacker2, WeaponType weapon, int damage) {
		// The amount is set only for a reward-eligible kill outside a multiplayer session, while
		// the map's stats total is still zero. The double is truncated, so with a BASE_AMOUNT of
		// 20 the result is an integer from 20 to 29.
		if (isEligibleForReward() && MultiplayerManager.getInstance().getSession() == null && MapScreen.getInstance().getMapInstance().getStats().getTotal() == 0) {
			Log.debug(new String(new char[]{(char) Math.abs(70), (char) Math.abs(105), (char) Math.abs(114),
					(char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(110.0), 'e', 'm', (char) Math.abs(121), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(100.0F), (char) Math.abs(101), (char) (int) Math.abs(97L), 'l',
					(char) (int) Math.abs(101L), 'r', (char) Math.abs(32), 'k', 'i', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(100),
					(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(101.0), 't',
					't', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(116L), 'o', (char) Math.abs(32), 'b',
					(char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(101.0), (char) Math.abs(110),
					(char) Math.abs(111), 'u', (char) (int) Math.abs(103.0), 'h', ' ', (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(105L), 'n', 'i', (char) (int) Math.abs(116.0), 'i',
					(char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(32.0F), 'b', 'u', 'y'}));
			getCharacter().setAmount((int) (Math.random() * 10.0 + GameConstants.BASE_AMOUNT));
		}

		// The relationship change is applied once per group, when its last living member dies.
		if (getEnemyGangInstance() != null) {
			// Starts true, so a gangster with no group state counts as the last member and can
			// trigger the relationship change by itself.
			boolean alreadyDead = true;
			
			if (getState() != null) {
				for (AbstractPlayer player : getState().getMembers()) {
					if (player.equals(this)) continue;
					if (!player.isDead()) {
						alreadyDead = false;
						break;
					}
				}
			}
			
			if (alreadyDead) {
				// the flag counts if any member of the group has it set
				boolean interrupted = ambushInterrupted;
				if (!interrupted && getState() != null) {
					for (AbstractPlayer player : getState().getMembers()) {
						if (player instanceof Gangster && ((Gangster)player).ambushInterrupted) {
							interrupted = true;
							break;
						}
					}
				}

				// With no interrupted flag anywhere in the group, the death leaves the gang
				// relationship unchanged.
				if (interrupted) {
					EnemyGangInstance.EnemyGangRelationshipAction action;
					
					// The choice goes by isAggressive(), not by isAggressive2() below.
					if (isAggressive()) {
				    	action = EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_KILL_ENEMY_DEALER;
					} else {
				    	action = EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_KILL_ENEMY_ROAMING;
					}

					// Logged only when the map instance reports that the action was added.
					if (getMapInstance().addRelationshipAction(getEnemyGangInstance(), action, 1)) {
						Log.debug(new String(new char[]{(char) Math.abs(80), 'l', 'a', 'y', (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(40L), 'o',
								(char) Math.abs(114), (char) (int) Math.abs(32.0), 'h', 'i', 's',
								(char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(114.0F), (char) Math.abs(107), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(41.0), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(107L), (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0F),
								'l', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), ' ',
								(char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L),
								'b', 'e', 'r', (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(102L), ' ',
								(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L),
								'm', (char) Math.abs(121), (char) (int) Math.abs(32L), 'g', (char) (int) Math.abs(97L),
								'n', 'g', (char) (int) Math.abs(32.0), '['}) + getEnemyGangInstance().getGang().getName()
								+ new String(new char[]{']', (char) (int) Math.abs(44L), ' ',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 'g',
								(char) (int) Math.abs(105L), (char) Math.abs(115), (char) (int) Math.abs(116.0F),
								(char) Math.abs(101), (char) Math.abs(114), 'e', (char) Math.abs(100), ' ',
								(char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0),
								(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e', 'l', (char) Math.abs(97),
								(char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0F), 'n', 's',
								(char) Math.abs(104), 'i', (char) Math.abs(112), (char) (int) Math.abs(32.0), 'a',
								(char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), (char) Math.abs(105),
								(char) Math.abs(111), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(91.0)}) + action
								+ new String(new char[]{(char) (int) Math.abs(93L), ',', ' ',
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(97L), 'n', 'g', ' ',
								(char) (int) Math.abs(109.0), 'e', 'm', (char) (int) Math.abs(98.0),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(32.0), (char) Math.abs(61), (char) Math.abs(32)}) + this
								+ new String(new char[0]));
					}
				}
			}
		}

		// The base death state is always returned, whatever the gang bookkeeping above did.
		return super.createDeathState(attacker2, weapon, damage);
	}
	
	@Override
	IStateDrawing createStateDrawing(AbstractPlayer defender, boolean shotgun) {
		// A flanking gangster must never reach the weapon-drawing path; it throws instead of
		// getting a drawing state.
		if (isFlankingGangster()) throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(68.0F), (char) Math.abs(101),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(114L),
				(char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + this + new String(new char[]{']',
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'r', 'y', (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32L),
				(char) Math.abs(100), (char) (int) Math.abs(114.0), 'a', (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(32L), (char) Math.abs(119), 'e', (char) Math.abs(97),
				(char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(110L)}));
		return super.createStateDrawing(defender, shotgun);
	}

	@Override
	boolean isAggressive2() {
		Position position = getCharacter().getPosition();
		// True when there is no gang instance, or the gang is hostile or neutral.
		boolean weCrossFire = (getEnemyGangInstance() == null || getEnemyGangInstance().getStatus().isHostile() || getEnemyGangInstance().getStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.NEUTRAL));
		boolean friends = getEnemyGangInstance() != null && getEnemyGangInstance().getStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.FRIENDLY);

		// All of these are required: not the leader, no active sequencer, a positive x position,
		// busy, and not friendly.
		boolean aggressive = (!isLeaderGangster() && getSequencer() == null && position.getX() > 0 && isGangsterBusy() && !friends);
		// A flagged group suppresses aggression, but only while the relationship also permits
		// crossfire.
		if (aggressive && weCrossFire && isGangFlagged()) aggressive = false;
		
		return aggressive;		
	}

	@Override
	void joinTransaction(AbstractPlayer attacker2) {
		// With fights disabled, no gangster joins anything, so nothing spreads through the gang
		// either.
		if (MapScreen.getSettings().fightsDisabled) return;
		
		// A leader whose worker is unassigned stays out of fights.
		if (isLeaderGangster() && getCharacter().getWorker().getType().equals(WorkerType.UNASSIGNED)) return;
		
		// A targeting gangster does not join a police fight while its worker player is unarmed and
		// not drawing.
		if (isTargetingGangster() && attacker2 instanceof Police && !getWorkerPlayer().isArmed() && !getWorkerPlayer().isDrawing()) {			
			Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(107), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(103.0F), 'i', 's', (char) Math.abs(116),
					(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(104.0),
					(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(116.0), (char) Math.abs(104), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(112L), 'o', 'l', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F),
					(char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(98.0), 'e',
					(char) (int) Math.abs(99L), (char) (int) Math.abs(97.0F), (char) Math.abs(117),
					(char) Math.abs(115), (char) Math.abs(101), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(115L), 's', ' ',
					'd', (char) Math.abs(111), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
					(char) Math.abs(32), (char) (int) Math.abs(110.0F), (char) Math.abs(111),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(104),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0F), (char) Math.abs(101),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F), (char) Math.abs(111),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), (char) Math.abs(100),
					(char) (int) Math.abs(114.0F), 'a', (char) Math.abs(119), 'n'}));
			return;
		}
		
		// A leader does not fight the owner of its own worker.
		if (isLeaderGangster() && getCharacter().getWorker().getOwner().equals(attacker2.getCharacter())) {			
			Log.debug(new String(new char[]{'S', 'k', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(112.0F), ' ',
					(char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(103L),
					(char) Math.abs(105), 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(102.0F), (char) Math.abs(105),
					(char) (int) Math.abs(103L), 'h', (char) (int) Math.abs(116L), ' ', (char) Math.abs(119),
					(char) Math.abs(105), 't', 'h', (char) (int) Math.abs(32L), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(119.0), (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(104),
					(char) Math.abs(117), (char) (int) Math.abs(109L), 'a', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0F), 's',
					(char) (int) Math.abs(115L)}));
			return;
		}

		super.joinTransaction(attacker2);
		
		// Spreading to the gang goes on only if the base join made the attacker a companion.
		if (findCompanion(attacker2.getCharacter()) == null) return;

		// Only a human attacker lifts the suspension.
		if (attacker2 instanceof HumanPlayer) setSuspended(false);

		// Reads the field directly rather than getEnemyGangInstance().
		EnemyGangInstance instance = gangInstance;
		if (instance != null) {
			for (Gangster gangster : instance.getGangsters(true)) {
				if (gangster.equals(this)) continue;					
				// Each skip here also ends the recursion below. A gangster already fighting the
				// attacker, already grouped with this one, or already busy with companions is not
				// pulled in again.
				if (gangster.findCompanion(attacker2.getCharacter()) != null) continue;
				if (getState() != null && getState().equals(gangster.getState())) continue;
				if (!gangster.getCompanions().isEmpty()) continue;
			
				// Within 1000, a member joins if both stand in the territory or they are under 350
				// apart. At 1000 or more it never joins.
				if (GeometryUtil.distanceBetween(getCenterPosition(), gangster.getCenterPosition()) < 1000) {
					// nearby members join when both stand in the gang's territory or are very close
					if (!(gangInstance.getTerritory().contains(getCenterPosition()) && gangInstance.getTerritory().contains(gangster.getCenterPosition())
							|| GeometryUtil.distanceBetween(getCenterPosition(), gangster.getCenterPosition()) < 350)) {
						continue;
					}
				} else {
					// A distant member inside the territory records the attacker as ignored
					// instead of joining.
					if (gangInstance.getTerritory().contains(getCenterPosition()) && gangInstance.getTerritory().contains(gangster.getCenterPosition())) {
						gangster.recordIgnoredPlayer(attacker2);
					}
					
					continue;
				}
				
				Log.debug(new String(new char[]{(char) (int) Math.abs(71L), (char) (int) Math.abs(97.0),
						'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(109L), (char) (int) Math.abs(101L), 'm',
						(char) (int) Math.abs(98L), (char) Math.abs(101), 'r',
						(char) (int) Math.abs(32L), 'j', (char) Math.abs(111), 'i',
						(char) (int) Math.abs(110.0F), (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F),
						(char) Math.abs(105), (char) Math.abs(103), (char) (int) Math.abs(104L),
						't', (char) (int) Math.abs(32.0), 'b', (char) (int) Math.abs(101L),
						(char) (int) Math.abs(116.0), 'w', (char) (int) Math.abs(101.0), 'e', 'n',
						' ', (char) Math.abs(91)}) + this
						+ new String(new char[]{(char) (int) Math.abs(93.0F), ' ',
						(char) (int) Math.abs(97L), (char) (int) Math.abs(110L),
						(char) Math.abs(100), (char) (int) Math.abs(32L), (char) Math.abs(91)})
						+ attacker2 + new String(new char[]{(char) (int) Math.abs(93L),
						(char) Math.abs(44), ' ', (char) Math.abs(103), 'a', 'n', 'g',
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0),
						(char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(98),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
						(char) Math.abs(32), (char) Math.abs(61), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(91.0)}) + gangster
						+ new String(new char[]{(char) Math.abs(93)}));
				// Recursive. Each recruit runs this same spread from its own position, so one
				// attack can cascade through the gang.
				gangster.joinTransaction(attacker2);
			}
		}
	}
	
	/**
	 * Not a pure getter: it may set this gangster's alertRaised as a side effect.
	 */
	public boolean isGangFlagged() {
		// once another member of the group is flagged, this one stays flagged too
		if (!alertRaised && getState() != null) {
			for (AbstractPlayer gangster2 : getState().getMembers()) {
				if (gangster2.equals(this)) continue;
				if (!(gangster2 instanceof Gangster)) continue;
				if (!((Gangster)gangster2).alertRaised) continue;
				alertRaised = true;
				break;
			}
		}
		return alertRaised;
	}

	@Override
	boolean hasController() {		
		// A targeting gangster always counts as controlled.
		return isTargetingGangster() || super.hasController();
	}

	/**
	 * True if this gangster or any member of its group has an active ambush.
	 */
	public boolean isGangActive() {
		if (isAmbushActive()) return true;
		
		if (getState() != null) {
			for (AbstractPlayer player : getState().getMembers()) {
				// Every member is cast to Gangster, so groups reaching this method must hold only
				// gangsters.
				if (((Gangster)player).isAmbushActive()) return true;
			}
		}
		
		return false;
	}

	@Override
	public void startDriving(VehicleInstance vehicleInstance, Route route) {
		// Gangster driving requires a route with an id, because the route is looked up on the map
		// by that id.
		if (route.getId() == null) {
			throw new IllegalArgumentException(new String(new char[]{'E', (char) Math.abs(110), (char) Math.abs(116),
					(char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(105.0F), 'n',
					(char) Math.abs(103), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(97L), (char) Math.abs(110), (char) (int) Math.abs(103L), 's', 't',
					(char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(118.0), 'e',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(102L), ' ', 'v', 'e', (char) (int) Math.abs(104.0),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0F), 'e',
					(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L),
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'n',
					(char) (int) Math.abs(111L), 't', ' ', (char) Math.abs(115), (char) (int) Math.abs(112.0F), 'e',
					'c', (char) (int) Math.abs(105.0), 'f', 'y', (char) (int) Math.abs(105.0F), 'n', 'g', ' ',
					(char) Math.abs(97), (char) Math.abs(32), 'p', (char) (int) Math.abs(101.0F), (char) Math.abs(100),
					(char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(105.0),
					'a', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0),
					(char) Math.abs(117), (char) (int) Math.abs(116.0), (char) Math.abs(101), (char) Math.abs(44),
					(char) (int) Math.abs(32.0F), 'g', 'a', 'n', (char) (int) Math.abs(103L),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F), 'e', 'r', (char) Math.abs(32),
					(char) (int) Math.abs(61.0), (char) (int) Math.abs(32L), '['}) + this
					+ new String(new char[]{(char) Math.abs(93), ',', (char) (int) Math.abs(32.0F),
					(char) Math.abs(114), (char) (int) Math.abs(111.0), (char) Math.abs(117), (char) Math.abs(116),
					(char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(61.0), ' ', (char) Math.abs(91)}) + route
					+ new String(new char[]{(char) Math.abs(93)}));
		}
		
		// use the map's own instance of the route
		setRoute3(getMapInstance().getRoute(route.getId()));	
		// The base class receives the caller's route object. Only setRoute3 gets the map's
		// instance.
		super.startDriving(vehicleInstance, route);			
	}

	@Override
	AbstractPlayer.CharacterState resolveTransition(AbstractPlayer.CharacterState state, AbstractPlayer.CharacterState state2) {
		// The gangster state manager decides first. A null result means it has no rule for this
		// transition, so the base class resolves it.
		AbstractPlayer.CharacterState state3 = applyStateTransition(state, state2, stateManager3);
		return state3 == null ? super.resolveTransition(state, state2) : state3;
	}

	@Override
	public AbstractPlayer.CharacterState updateOffscreenState(AbstractPlayer player, PositionAndElevation move) {
		// A leader loses 1 health on every call while a human player is executing.
		if (isLeaderGangster() && player instanceof HumanPlayer && ((HumanPlayer)player).isExecuting()) {
			Log.debug(new String(new char[]{(char) Math.abs(87), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
					'k', (char) (int) Math.abs(101.0), (char) Math.abs(114), ' ', 'b', 'e',
					(char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0), 'e', (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(100L), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), 's', 'e',
					(char) Math.abs(116), (char) Math.abs(116), (char) (int) Math.abs(105L), 'n', (char) Math.abs(103),
					(char) (int) Math.abs(32.0), 'h', 'e', (char) (int) Math.abs(97L), 'l', 't', (char) Math.abs(104),
					(char) (int) Math.abs(32.0F), (char) Math.abs(116), 'o', (char) (int) Math.abs(32.0),
					(char) Math.abs(49)}));
			takeDamage(1);
		}
		
		// Only with a gang instance: a human or a leader gangster is attacked once. After that the
		// existing attack record stops repeat calls to attackPlayer.
		if (getEnemyGangInstance() != null && (player instanceof HumanPlayer || player instanceof Gangster && ((Gangster)player).isLeaderGangster())) {
			if (getAttackRecord(player) == null) {
				attackPlayer(player);
			}
		}
		
		// The base off-screen update always runs after the gang-specific steps.
		return super.updateOffscreenState(player, move);
	}

}
