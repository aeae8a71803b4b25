/*
 * Represents a remotely driven enemy that walks a route to a target position and turns to a stored
 * orientation once it is within 10 units of that target. It can share a numeric group with other
 * AI state holders on the map. When the enemy is reset on death, it gathers the remote players who
 * earn credit for the kill. In an assist session with a human or leader gangster nearby, it
 * schedules cash loot split among those players and passes them to the local player's kill reward.
 * State transitions first go through a local state manager that handles a few state types. When
 * that manager returns null, the inherited resolution decides instead.
 */
package privabex.engine.client.player;

import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Acts both as a route follower and as an AI state holder, so other enemies can find it by its
 * group when they are built.
 */
public class RemoteEnemy
extends RemotePlayerAbstract
implements RemotePlayerAbstract.RouteFollower, AI.StateHolder
{
	/**
	 * The point that isNearTarget measures against; getTargetPositionValue also returns it. It may
	 * be null, and then isNearTarget is always false.
	 */
	private Position targetPosition2;
	/**
	 * The facing applied when a route or a transaction finishes near the target.
	 */
	private Orientation orientation;
	/**
	 * The shared group this enemy belongs to. It is null when the domain enemy has a blank group
	 * id, and resetState takes a different loot path in that case.
	 */
	private PlayerGroup group;
	private privabex.engine.client.domain.entity.Enemy enemy;
	/**
	 * Taken from the constructor's targetX and returned as the move speed, which loadResource also
	 * passes into the sprite resource.
	 */
	private float offsetX;
	/**
	 * Taken from the constructor's targetY and returned as the base speed.
	 */
	private float offsetY;

	public RemoteEnemy(MapInstanceAbstract map, privabex.engine.client.domain.entity.Enemy remoteEnemy, float targetX, float targetY, Position targetPosition, Orientation orientation)
	{
		super(remoteEnemy, map);
		this.enemy = remoteEnemy;
		this.offsetX = targetX;
		this.offsetY = targetY;
		this.targetPosition2 = targetPosition;
		this.orientation = orientation;
		setFadeIn(false);
		// Double.valueOf throws NumberFormatException for a non-numeric group string, so a
		// non-blank group must parse as a number.
		if(!TextUtils.isBlank(remoteEnemy.getGroup()))
		{
			// join the group of an already known enemy with the same group id, or start a new one
			for(RemotePlayerAbstract remotePlayer : map.getRemotePlayers().values())
			{
				// Only players that hold AI state can share a group. The ids are compared as exact
				// doubles, so the group string "12" matches a state whose id is 12.0.
				if(remotePlayer instanceof AI.StateHolder)
				{
					AI.StateHolder aiState = (AI.StateHolder)remotePlayer;
					if(aiState.getState() != null && aiState.getState().getId() == Double.valueOf(remoteEnemy.getGroup()).doubleValue())
					{
						// setState adds this enemy to the found group and records it. The loop
						// stops at the first match, so group is no longer null after this.
						setState(aiState.getState());
						break;
					}
				}
			}
			// Reached when no existing holder had a matching id. The new group gets the parsed id,
			// so later enemies with the same group string will find it.
			if(group == null)
			{
				PlayerGroup assemble = new PlayerGroup();
				assemble.setId(Double.valueOf(remoteEnemy.getGroup()));
				setState(assemble);
			}
		}
	}

	private boolean isNearTarget()
	{
		// The distance test is strict against the target's rounded coordinates. For example, at
		// (100,100) with a target at (106,108) the distance is exactly 10, so the enemy does not
		// count as near.
		return targetPosition2!= null && GeometryUtil.distance(getX(), getY(), targetPosition2.getRoundedX(), targetPosition2.getRoundedY()) < 10;
	}

	@Override
	public String getResourceName()
	{
		return getCharacter().getSpriteName();
	}

	@Override
	public boolean canInteractWith(AbstractPlayer interactor)
	{
		return true;
	}

	@Override
	public boolean isAnimationDone()
	{
		// A nameplate icon also counts as a finished animation, so an enemy whose gang icon has
		// been set is treated as done.
		return super.isAnimationDone() || getSpriteHolder().getIcon() != null;
	}

	@Override
	public Rectangle getBoundingBox()
	{
		// Returns a shared static rectangle rather than one per enemy, so callers must not change
		// it.
		return EngineHolder.hitBounds;
	}

	@Override
	public SpriteSheet loadResource() 
	{
		// Logs the resource name before building the sprite sheet.
		Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(97.0F), 't',
				(char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103L), ' ', (char) Math.abs(115), 'p',
				(char) Math.abs(114), (char) (int) Math.abs(105.0F), 't', 'e', 's', (char) (int) Math.abs(44.0), ' ',
				(char) Math.abs(115), (char) (int) Math.abs(112.0), 'r', (char) Math.abs(105),
				(char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(32L), 'n', (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0), (char) Math.abs(32), '=',
				(char) (int) Math.abs(32.0F)}) + getResourceName() + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
				(char) Math.abs(40), 'd', 't', (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(61.0F),
				(char) (int) Math.abs(32L)}) + getCharacter().getSpriteName() + new String(new char[]{(char) (int) Math.abs(41.0)}));
		// The sheet is built from the sprite name and the move speed, which is offsetX.
		return Enemy.createResource(getResourceName(), getMoveSpeed());
	}

	@Override
	public void followRoute()
	{
		// Enemies with a home position never follow a route through this method; only those
		// without one defer to the inherited route following.
		if(enemy.getPositionHome() == null)
			super.followRoute();
	}

	@Override
	public Rectangle getBounds2()
	{
		// Also a shared static rectangle, owned by HumanPlayer.
		return HumanPlayer.bounds6;
	}

	@Override
	void resetState()
	{
		// Set to true when any nearby player is a human or a leader gangster. Without one, the
		// assist-mode loot and kill reward below are skipped.
		boolean v = false;
		// A set, so a boss reached through several of its workers is counted only once as a
		// winner.
		Set<MultiplayerRemotePlayer> winners = new HashSet<MultiplayerRemotePlayer>();
		for(AbstractPlayer check : getNearbyPlayers())
		{
			if(check instanceof HumanPlayer || (check instanceof Gangster && ((Gangster)check).isLeaderGangster()))
			{
				v = true;
				break;
			}
		}
		Log.debug(getLinkedPlayers().size() + new String(new char[]{' ', (char) (int) Math.abs(114.0F), 'e', 'm',
				(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(32.0F), 'p', (char) Math.abs(108), (char) (int) Math.abs(97.0F), 'y',
				(char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'p', 'a',
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), 'c',
				(char) Math.abs(105), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(116.0F), 'e', (char) Math.abs(100), (char) (int) Math.abs(32.0),
				(char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(32.0F), (char) Math.abs(107),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0F)}));
		for(MultiplayerRemotePlayer remotePlayer : getLinkedPlayers())
		{
			// Only linked players with no mission, or with an assist mission, earn credit.
			if(remotePlayer.getMission() == null || remotePlayer.getMission().getMissionType().equals(MissionType.ASSIST))
			{
				// A linked player without a profile is replaced by its boss's remote player,
				// looked up by the boss id. If the boss is not on the map, the worker earns
				// nothing.
				if(remotePlayer.getProfile() == null)
				{
					remotePlayer = (MultiplayerRemotePlayer)MapScreen.getInstance().getMap().getRemotePlayers().get(remotePlayer.getWorkerStatus().getBoss().getId());
					if(remotePlayer == null)
						continue;
				}
				winners.add(remotePlayer);
			}
		}
		// The winners are collected before the inherited reset runs, and the statistic is logged
		// after it.
		super.resetState();
		Stats.logResource(Stats.StatsResource.MULTIPLAYER_ENEMY_KILLED);
		// Past this point the session must exist with an assist mission type and a qualifying
		// nearby player. Otherwise this method returns, and neither the loot nor
		// distributeKillReward happens.
		if(MultiplayerManager.getInstance().getCurrentSession() == null || !MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.ASSIST))
			return;
		else if(!v)
			return;
		PlayerGroup g = group;
		if(g == null)
		{
			Log.debug(new String(new char[]{(char) Math.abs(82), (char) (int) Math.abs(101.0F), 'm', 'o',
					(char) (int) Math.abs(116.0), 'e', (char) Math.abs(32), 'e', (char) (int) Math.abs(110.0F),
					(char) Math.abs(101), (char) (int) Math.abs(109.0), 'y', (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(104L),
					(char) (int) Math.abs(111.0F), (char) Math.abs(117), (char) Math.abs(116), ' ',
					(char) Math.abs(103), (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
					(char) Math.abs(117), (char) (int) Math.abs(112.0), ' ', 'd', (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(111.0F), 'p', 'p', 'i', (char) (int) Math.abs(110.0F),
					(char) Math.abs(103), ' ', (char) Math.abs(108), (char) (int) Math.abs(111.0F), 'o',
					(char) Math.abs(116)}));
			// Loot is spawned only when some health remains. The task reads the health again when
			// it runs, not now.
			if(this.getRemainingHealth() > 0)
			{
				// the loot is split evenly between the killer and the participating remote players
				ScheduledTask task = new ScheduledTask()
				{
					@Override
					public void onTick() 
					{
						// Integer division by winners plus one. For example, 90 health with 2
						// winners gives 30. With 10 health and 3 winners it gives 2, and the
						// remainder is dropped. With no winners the whole amount goes into the
						// single drop.
						int split = RemoteEnemy.this.getRemainingHealth() / (winners.size() + 1);
						// Loot appears 20 units below the enemy's center. Each winner is then
						// shown a floating cash icon of the same split.
						MapScreen.getInstance().spawnLootAt(RemoteEnemy.this, split, RemoteEnemy.this.getCenterX2(), RemoteEnemy.this.getCenterY2() + 20, false);
						for(MultiplayerRemotePlayer w : winners)
						{
							Log.debug(new String(new char[]{(char) Math.abs(65), 'd', (char) (int) Math.abs(100.0),
									(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g',
									(char) (int) Math.abs(32L), (char) (int) Math.abs(102L), (char) Math.abs(108),
									'o', 'a', (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(102L),
									(char) Math.abs(111), 'r', (char) Math.abs(32), (char) (int) Math.abs(36.0)})
									+ split + new String(new char[]{' ', (char) Math.abs(102), 'o',
									(char) (int) Math.abs(114.0), ' ', 'r', (char) Math.abs(101),
									(char) (int) Math.abs(109L), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), ' ',
									(char) Math.abs(112), (char) (int) Math.abs(108.0F),
									(char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0F),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)}) + w
									+ new String(new char[]{(char) (int) Math.abs(93.0)}));
							MapScreen.getInstance().addDrawable(new FloatingBonusIcon(w, FloatingBonusType.CASH, split));
						}
					}
				};
				// The task is delayed rather than run at once. It reads the enemy's remaining
				// health at tick time.
				task.scheduleIn(500);
			}
		}
		else if(g.allReady() && !this.group.isPaused())
		{
			Log.debug(new String(new char[]{'E', (char) (int) Math.abs(110.0), (char) Math.abs(101), 'm',
					(char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), 'g', 'r', (char) Math.abs(111),
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(32.0),
					(char) Math.abs(100), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(112L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(105L), 'n',
					(char) Math.abs(103), (char) Math.abs(32), 'l', (char) Math.abs(111), (char) Math.abs(111),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(99.0), (char) Math.abs(101), ' ', 'a',
					(char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(32.0), (char) Math.abs(105),
					(char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(103.0), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(112.0), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), (char) Math.abs(101),
					(char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(100.0F)}));
			// The group is paused before the task is scheduled, so a second member dying within
			// the delay takes neither branch of this group check.
			g.setPaused(true);
			ScheduledTask task = new ScheduledTask()
			{
				@Override
				public void onTick() 
				{
					int got = 0;
					// The task reads the group field when it runs, not the local g. It splits each
					// member's remaining health by winners plus one.
					for(AbstractPlayer player : group.getPlayers())
					{
						int split = player.getRemainingHealth() / (winners.size() + 1);
						got += split;
						// A member whose share rounds down to 0 drops nothing, but the total still
						// decides whether winners see an icon.
						if(split > 0)
							MapScreen.getInstance().spawnLootAt(player, split, player.getCenterX2(), player.getCenterY2() + 20, false);
					}
					if(got > 0)
					{
						for(MultiplayerRemotePlayer w : winners)
						{
							Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100.0F),
									(char) (int) Math.abs(100L), (char) (int) Math.abs(105L),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ', 'f',
									(char) (int) Math.abs(108.0), (char) (int) Math.abs(111L), 'a', 't', ' ',
									(char) (int) Math.abs(102.0), (char) (int) Math.abs(111L), 'r',
									(char) (int) Math.abs(32L), '$'}) + got
									+ new String(new char[]{(char) Math.abs(32), (char) Math.abs(102),
									(char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L),
									(char) (int) Math.abs(101L), (char) (int) Math.abs(109.0),
									(char) (int) Math.abs(111L), 't', (char) Math.abs(101), (char) Math.abs(32),
									(char) (int) Math.abs(112L), 'l', (char) (int) Math.abs(97.0),
									(char) (int) Math.abs(121L), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) Math.abs(91)})
									+ w + new String(new char[]{(char) (int) Math.abs(93L)}));
							// Each winner's icon shows the total of all members' shares, not a
							// single share.
							MapScreen.getInstance().addDrawable(new FloatingBonusIcon(w, FloatingBonusType.CASH, got));
						}
					}
				}
			};
			task.scheduleIn(500);
		}
		// Runs for both loot branches, and also when the group is not ready or is paused. It
		// receives the current group, which may be null.
		MapScreen.getInstance().getPlayer().distributeKillReward(enemy, getState(), winners);
	}

	@Override
	public void performTransaction(AbstractPlayer transactor, Callback onStart, Callback onFail, Callback onComplete, boolean player, PlayerRouteState orientation) 
	throws NotValidStateForTransaction
	{
		// Wraps the caller's completion callback so the enemy faces its stored orientation when it
		// finishes near the target, then runs the original callback if there is one.
		super.performTransaction(transactor, onStart, onFail, new Callback()
		{
			@Override
			public void perform() 
			{
				if(RemoteEnemy.this.isNearTarget())
				{
					Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0), 't', 't', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(100L), 'l', (char) Math.abs(101), ' ',
							(char) (int) Math.abs(111.0F), 'r', 'i', 'e', (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'i',
							'o', 'n', (char) Math.abs(32), (char) (int) Math.abs(102L), (char) Math.abs(111),
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(101.0), 'm', (char) (int) Math.abs(111.0), 't',
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'A', (char) (int) Math.abs(73L),
							(char) Math.abs(32), 'e', 'n', 'e', (char) Math.abs(109), (char) Math.abs(121)}));
					turnTo(RemoteEnemy.this.orientation);
				}
				if(onComplete != null)
					onComplete.perform();
			}
		}, player, orientation);
	}

	@Override
	void joinTransaction(AbstractPlayer transactor)
	{
		super.joinTransaction(transactor);
		// Once a started session exists, joining a transaction switches the multiplayer manager
		// into remote AI mode. Before a session starts, only the inherited join happens.
		if(MultiplayerManager.getInstance().getCurrentSession() != null && MultiplayerManager.getInstance().getCurrentSession().isStarted())
		{
			Log.debug(new String(new char[]{'F', (char) Math.abs(105), (char) Math.abs(103), 'h',
					(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(103.0F), (char) Math.abs(105), (char) (int) Math.abs(115.0), 't',
					(char) (int) Math.abs(101.0), (char) Math.abs(114), 'e', (char) Math.abs(100), (char) Math.abs(32),
					(char) (int) Math.abs(119.0), 'i', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104L),
					(char) (int) Math.abs(32L), (char) Math.abs(114), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(109L), 'o', (char) Math.abs(116), (char) (int) Math.abs(101.0), ' ',
					(char) (int) Math.abs(65L), (char) Math.abs(73), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(101L), 'm',
					(char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(119.0), (char) (int) Math.abs(104.0),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(100L), (char) Math.abs(32), (char) (int) Math.abs(98L), (char) Math.abs(101),
					(char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(32.0F), (char) Math.abs(115),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L), 'n', (char) Math.abs(100),
					(char) (int) Math.abs(45.0F), 'i', (char) Math.abs(110), (char) (int) Math.abs(44.0),
					(char) (int) Math.abs(32.0), 's', (char) Math.abs(119), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(116L), (char) Math.abs(99), (char) (int) Math.abs(104.0),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(32L), 'n', 'o', 'w'}));
			MultiplayerManager.getInstance().setRemoteAiMode(true);
		}
	}

	@Override
	public void setState(PlayerGroup state) 
	{
		// A non-null group gets this enemy added to it. Passing null removes this enemy from the
		// current group. Switching directly from one group to another does not remove it from the
		// first.
		if(state != null)
			state.addPlayer(this);
		else
			group.removePlayer(this);
		this.group = state;
	}

	@Override
	public PlayerGroup getState() 
	{
		return group;
	}

	/**
	 * Adds an overload for VehicleRouteDriver. applyStateTransition dispatches to it explicitly,
	 * because the inherited manager has no such case.
	 */
	abstract static class StateManagerRemoteEnemy 
	extends RemotePlayerAbstract.StateManagerRemotePlayerAbstract
	{
		abstract CharacterState manageState(CharacterState prevState, VehicleRouteDriver newState);
	}

	/**
	 * A null return from any handler means no override, and the transition falls back to the
	 * inherited handling.
	 */
	private StateManagerRemoteEnemy remoteEnemyStateManager = new StateManagerRemoteEnemy()
	{
		@Override
		CharacterState manageState(CharacterState prevState, StateHitByVehicle newState)
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateIdleInVehicle newState) 
		{
			// Only a fresh state (no previous one) of exactly the idle-in-vehicle class, with the
			// enemy as driver and a route that has a pedestrian route id, becomes a route-driving
			// state. Subclasses of that state do not qualify.
			if(prevState == null && newState.getClass().equals(StateIdleInVehicle.class) && newState.driver && newState.getRoute() != null && newState.getRoute().getPedestrianRouteId() != null)
				return new VehicleRouteDriver(RemoteEnemy.this, newState.vehicle, newState.getRoute());
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateIdleWithWeaponInVehicle newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateOffscreen newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, VehicleRouteDriver newState)
		{
			// A fresh route-driving state is replaced by whatever its route update returns. An
			// existing previous state leaves it untouched here.
			if(prevState == null)
				return newState.updateRouteState();
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateShootingNoVehicle newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateDrawingNoVehicle newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateDrawingInVehicle newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateHolsteringNoVehicle newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateHolsteringInVehicle newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateShootingInVehicle newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateTransacting newState) 
		{
			// Entering a transaction from an existing state uses the manager's own transition
			// lookup for the transacting class.
			if(prevState != null)
				return this.getTransition(prevState, StateTransacting.class);
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateIdle newState)
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateIdleWithWeaponNoVehicle newState)
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateInjuryFlynching newState)
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateDriving newState) 
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateWaitingForTransaction newState)
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateDeadDyingComplete newState)
		{
			return null;
		}

		@Override
		CharacterState manageState(CharacterState prevState, StateDeadFalling newState) 
		{
			return null;
		}
    };
    
    @Override
    float getBaseSpeed()
    {
        // Returns offsetY, the constructor's targetY value.
        return offsetY;
    }

    public Position getTargetPositionValue()
    {
        return targetPosition2;
    }

    @Override
    void updateRoute()
    {
        // A dying or dead enemy stops recomputing its route.
        if(isDyingOrDead())
            return;
        super.updateRoute();
    }

    @Override
    float getMoveSpeed()
    {
        // Returns offsetX, the constructor's targetX value.
        return offsetX;
    }
	@Override
	CharacterState resolveTransition(CharacterState state, CharacterState newState)
	{
		// The local manager is tried first. The inherited resolution is used only when it yields
		// nothing.
		CharacterState override = this.applyStateTransition(state, newState, remoteEnemyStateManager);
		if(override == null)
			return super.resolveTransition(state, newState);
		return override;
	}
	@Override
	public PlayerNameplate getSpriteHolder()
	{
		final PlayerNameplate holder = super.getSpriteHolder();
		// The team icon is loaded only for enemies in a gang whose nameplate has no icon yet. The
		// load is asynchronous, so the holder is returned before the image arrives.
		if(getEnemyGang() != null && holder.getIcon() == null)
		{
			MapScreen.getImageManager().loadImage(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), 'f',
					(char) (int) Math.abs(120L), '/', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0),
					(char) Math.abs(97), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F), 'g',
					(char) Math.abs(47), (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0F), 'o',
					(char) (int) Math.abs(102L), 'i', (char) Math.abs(108), (char) Math.abs(101),
					(char) (int) Math.abs(47.0F), 't', (char) Math.abs(101), 'a', 'm', (char) (int) Math.abs(46L),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0), 'g'}), new ImageManager.ImageLoadCallback()
			{
				@Override
				public void onImageLoaded(PlatformBitmap image)
				{
					holder.setImage(image);
				}
			});
		}
		return holder;
	}
	@Override
	CharacterState applyStateTransition(CharacterState prevState, CharacterState newState, StateManager toRunOn) 
	{
		CharacterState override = null;
		// Only the VehicleRouteDriver case is handled here. Every other state type, and any other
		// manager, goes to the inherited applyStateTransition with the same arguments.
		if(toRunOn instanceof StateManagerRemoteEnemy)
		{
			StateManagerRemoteEnemy me = (StateManagerRemoteEnemy)toRunOn;
			if(newState instanceof VehicleRouteDriver)
				override = me.manageState(prevState, (VehicleRouteDriver)newState);
		}
		if(override == null)
			return super.applyStateTransition(prevState, newState, toRunOn);
		else
			return override;
	}
	@Override
	public void setRoute(Route route)
	{
		// A null route is passed straight to the inherited setter, without obstacle or callback
		// changes.
		if(route != null)
		{
 			// Remote enemies move through obstacles, since their path is set by the remote side.
 			route.setIgnoreObstacles(true);
 			// The existing completion callback is captured so the new one can chain to it after
 			// turning.
 			final Callback previousCallback = route.getCompletionCallback();
 			route.setCompletionCallback(new Callback()
			{
				@Override
				public void perform()
				{
					if(RemoteEnemy.this.isNearTarget())
					{
						Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), 'e', (char) (int) Math.abs(116.0F),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(105.0), (char) Math.abs(110),
								(char) Math.abs(103), (char) Math.abs(32), (char) (int) Math.abs(105.0F), 'd',
								(char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F), ' ', 'o',
								(char) Math.abs(114), (char) Math.abs(105), (char) Math.abs(101),
								(char) (int) Math.abs(110.0), 't', 'a', (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F), 'f',
								(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32.0), 'r',
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(109L), (char) Math.abs(111),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(65L), (char) (int) Math.abs(73.0F), (char) (int) Math.abs(32.0F),
								(char) Math.abs(101), 'n', 'e', (char) (int) Math.abs(109.0F),
								(char) (int) Math.abs(121.0)}));
						// Same arrival rule as in performTransaction: the enemy turns only when
						// within 10 units of the target.
						turnTo(RemoteEnemy.this.orientation);
					}
					if(previousCallback != null)
						previousCallback.perform();
				}
			}, true);
		}
		super.setRoute(route);
	}
	@Override
	public boolean updatePosition() 
	{
		if(isDyingOrDead())
		{
			// Velocity is cleared before the inherited update, so a dying or dead enemy does not
			// drift while its death plays out.
			this.getVelocity().setX(0.0F);
			this.getVelocity().setY(0.0F);
		}
		return super.updatePosition();
	}
	public EnemyGang getEnemyGang()
	{
		// Casts the character to the domain Enemy type, the type the constructor passed to the
		// superclass.
		return ((privabex.engine.client.domain.entity.Enemy)getCharacter()).getGang();
	}
}
