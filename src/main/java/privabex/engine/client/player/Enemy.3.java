package privabex.engine.client.player;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.resource.SpriteDecorator;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.ScheduledTask;

public abstract class Enemy extends AI implements AI.StateHolder
{
	/**
	 * This lock is static, so noticing is serialised across every Enemy instance rather than per
	 * enemy.
	 */
	private static Object lock2 = new Object();
	private PlayerGroup behavior;
	private volatile int decisionTicks;
	private Map<AbstractPlayer, Long> lastSeenTimes;
	private Map<AbstractPlayer, Long> noticeTimes;
	private Map<Long, Integer> attackCountsById = new HashMap<>();
	private Throttle attackThrottle = new Throttle(2000);
	private int rangeLimit;
	private Map<AbstractPlayer, Chase> chaserInfo = new HashMap<>();
	private volatile AbstractPlayer target;
	private privabex.engine.client.domain.entity.Enemy entity;
	
	static class Chase
	{
		AbstractPlayer player;
		long dueTime;
		boolean active;
		boolean engaged;
		
		private Chase(AbstractPlayer player, long dueTime)
		{
			this.player = player;
			this.dueTime = dueTime;
		}
	}
	
	static class EnemyStateIdleAnimationPlaying extends StateIdle implements StateHasIdleAnimation
	{
		public EnemyStateIdleAnimationPlaying(AbstractPlayer player)
		{
			super(player);
		}
	}
	
	/**
	 * Walks the collision rectangles in order and returns the one before the first rectangle with
	 * a clear path, with the collision bounds standing before the first entry. Returns null when
	 * the array is null, no rectangle is clear, or a null entry comes first.
	 */
	private Rectangle findHitRectangle(AbstractPlayer player)
	{
		Rectangle hitRect = null;
		
		if (player.getCollisionRects() == null)
		{
			return null;
		}
		
		Rectangle lastRect = player.getCollisionBounds();
		for (int i = 0; i < player.getCollisionRects().length; i++)
		{
			Rectangle rect = player.getCollisionRects()[i];
			
			if (rect == null)
			{
				// A null entry ends the list, so rectangles after it are never checked.
				break;
			}
			
			if (isPathClear(rect, player.getElevation(), player.getVehicle2()))
			{
				hitRect = lastRect;
				break;
			}
			
			lastRect = rect;
		}
		
		return hitRect;
	}
	
	private Position getAnchorPosition()
	{
		// Only a Gangster has an anchor. Other enemies return null.
		return this instanceof Gangster ? ((Gangster) this).getAnchorPosition() : null;
	}
	
	private boolean isGangsterBusy()
	{
		return this instanceof Gangster ? ((Gangster) this).isGangsterBusy() : false;
	}
	
	/**
	 * True when any group member has a companion. Always false without a group.
	 */
	private boolean hasPendingInteractions()
	{
		if (getPlayerGroup() != null)
		{
			for (AbstractPlayer player : getPlayerGroup().getPlayers())
			{
				if (!player.getCompanions().isEmpty())
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public String getResourceName()
	{
		return entity.getSpriteName();
	}
	
	public boolean isIdleAnimationPlaying()
	{
		return getCurrentState() instanceof EnemyStateIdleAnimationPlaying;
	}
	
	@Override
	public boolean canInteractWith(AbstractPlayer player)
	{
		if (player.equals(this))
		{
			return false;
		}
		else if (this.getState() != null && player instanceof Enemy)
		{
			final Enemy enemy = (Enemy)player;
			if (enemy.getState() != null && enemy.getState().getId() == this.getState().getId())
			{
			}
		}
		return false;
	}
	
	public boolean isAggressive()
	{
		return this instanceof Gangster ? ((Gangster) this).isAggressive() : false;
	}
	
	boolean canTarget(AbstractPlayer enemy)
	{
		return false;
	}
	
	void onPlayerInRange(AbstractPlayer enemy, Rectangle hitRect)
	{
	}
	
	/**
	 * Reacts to each nearby player: queues targets, starts fights with dealing players and lets the group notice
	 * passers-by.
	 */
	void scanForTargets(List<AbstractPlayer> nearbyPlayers, Rectangle hitRect)
	{
		int limit;
		if (behavior == null)
		{
			limit = 150;
		}
		else
		{
			// grouped enemies notice players at a shorter range
			limit = 100;
		}
		
		for (AbstractPlayer enemy : nearbyPlayers)
		{
			// Players already seen go straight to the pending targets. So do players with a
			// companion while this enemy is neither armed nor drawing.
			if (lastSeenTimes.containsKey(enemy) || (findCompanionFor(enemy) != null && !isArmed() && !isDrawing()))
			{
				addPendingTarget(enemy);
			}
			else if (enemy.isArmed() || enemy.isDrawing())
			{
				onPlayerInRange(enemy, hitRect);
			}
			else
			{
				AbstractPlayer enemy2 = null;
				AbstractPlayer leader = null;
				if (enemy instanceof PlayerHandle && ((PlayerHandle) enemy).isActive())
				{
					PlayerHandle handle = (PlayerHandle) enemy;
					enemy2 = handle.getPlayer();
					leader = handle.getLeader();
				}
				
				// The dealer timer starts only when this enemy has no companions and the active
				// handle yields both a player and a leader.
				if (getCompanions().isEmpty() && enemy2 != null && leader != null && canTargetPlayers(enemy, enemy2, leader))
				{
					Log.debug("Spotted player [" + enemy + "] dealing, start timer for aggroing");
					// The 250 delay lets an arrest or fight start first. The task re-checks both
					// and aggros only if neither happened.
					new ScheduledTask()
					{
						@Override
						public void onTick()
						{
							if (getCompanions().isEmpty() && !MapScreen.getInstance().hasPlacedPlayer(enemy))
							{
								Log.debug("Still no arrest started, start fight with dealing player");
								addPendingTarget(enemy);
							}
							else
							{
								Log.debug("Skipping dealer aggro, arrest or fight was started");
							}
						}
					}.scheduleIn(250);
				}
				else if (!noticeTimes.containsKey(enemy) && getSequencer() == null && enemy.getVehicle2() == null)
				{
					// Noticing needs a human, or a remote player without worker status, closer
					// than limit. The tick must also be more than 300 past the player's getX2
					// value, with more than 5 seconds of engine time elapsed.
					if ((enemy instanceof HumanPlayer ||
							(enemy instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) enemy).getWorkerStatus() == null)) &&
							(!lastSeenTimes.containsKey(enemy) && canNoticePlayers() && GeometryUtil.distance(
							enemy.getX(), enemy.getY(), getX(), getY()) < limit && MapScreen.getGameEngine().getTick() - enemy.getX2() > 300 && PrivabexEngineCoreLoader.getInstance().getElapsedTime() > 5 * 1000))
					{
						synchronized (lock2)
						{
							// This is checked again under the lock, so two enemies passing the
							// outer test together record the notice only once.
							if (!noticeTimes.containsKey(enemy))
							{
								boolean recorded = false;

								if (canEngage() && !(enemy instanceof MultiplayerRemotePlayer))
								{
									Orientation enemyGazeTarget = Orientation.between(
											enemy.getX(), enemy.getY(), getX(), getY(), null);

									// The player must face this enemy, allowing one rotation step
									// either side.
									if ((enemy.getOrientation().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateClockwise().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateCounterClockwise().equals(enemyGazeTarget)) &&
											GeometryUtil.distance(enemy.getX(), enemy.getY(), getX(), getY()) < limit)
									{
										CometMessagePlayer.Speech message = enemy.speak(Utterances.threats);
										MapScreen.getInstance().sendMessage(message);
										recorded = true;
									}
								}
								else
								{
									Orientation enemyGazeTarget = Orientation.between(
											enemy.getX(), enemy.getY(), getX(), getY(), null);

									Orientation targetGazeEnemy = Orientation.between(
											getX(), getY(), enemy.getX(), enemy.getY(), null);

									// The player must face this enemy as above, and this enemy
									// must also face the player within two rotation steps either
									// way.
									if ((enemy.getOrientation().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateClockwise().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateCounterClockwise().equals(enemyGazeTarget)) &&
											(getOrientation().equals(targetGazeEnemy) ||
											getOrientation().rotateClockwise().equals(targetGazeEnemy) ||
											getOrientation().rotateCounterClockwise().equals(targetGazeEnemy) ||
											getOrientation().rotate(2).equals(targetGazeEnemy) ||
											getOrientation().rotateCounterClockwise().rotateCounterClockwise().equals(targetGazeEnemy)))
									{
										CometMessagePlayer.Speech message = speak(getStateNames());
										// No comet message is sent when the noticed player is
										// human.
										if (!(enemy instanceof HumanPlayer))
										{
											MapScreen.getInstance().sendCometMessage(message, this);
										}
										recorded = true;
									}
								}
								
								if (recorded)
								{
									Log.debug("Disrespecting [" + enemy + "], distance = " + GeometryUtil.distance(enemy.getX(), enemy.getY(), getX(), getY()) + ", dis range = " + limit);
									
									// In a group, every Enemy member records the notice, not only
									// this one.
									PlayerGroup group = behavior;
									if (group != null)
									{
										for (AbstractPlayer enemy2_ : group.getPlayers())
										{
											if (enemy2_ instanceof Enemy)
											{
												Enemy enemy_ = (Enemy) enemy2_;
												enemy_.recordNotice(enemy);
											}
										}
									}
									else
									{
										recordNotice(enemy);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// This is stamped after every scan, even when the list is empty.
		decisionTicks = MapScreen.getGameEngine().getTick();
	}
	
	void recordIgnoredPlayer(AbstractPlayer player)
	{
		synchronized (lastSeenTimes)
		{
			// Writers to lastSeenTimes hold its own monitor.
			lastSeenTimes.put(player, System.currentTimeMillis());
		}
	}
	
	@Override
	public Rectangle getBoundingBox()
	{
		return SpriteDecorator.bounds;
	}
	
	@Override
	PlayerNameplate createTransformer()
	{
		return super.createTransformer();
	}
	
	@Override
	public SpriteSheet loadResource()
	{
		return createResource(getResourceName(), getMoveSpeed());
	}
	
	boolean canMove()
	{
		return true;
	}
	
	public void clearIgnoredPlayer(AbstractPlayer enemy)
	{
		synchronized (lastSeenTimes)
		{
			if (lastSeenTimes.remove(enemy) != null)
			{
				Log.info("Character [" + this + "] removed aggro against player [" + enemy + "]");
			}
		}
	}
	
	@Override
	boolean disengage(AbstractPlayer target)
	{
		final boolean disengaged = super.disengage(target);
		// The target is kept while companions remain.
		if (getCompanions().isEmpty())
		{
			this.target = null;
		}
		
		if (getPlayerGroup() != null)
		{
			boolean gang = getState() != null && getState().hasEnemyDriving();
			if (gang || (isTargetingGangster() && hasPendingInteractions()))
			{
				// The group is re-planned only when the dropped player was one it had assigned.
				if (getPlayerGroup().isAssigned(target))
				{
					getPlayerGroup().update();
				}
			}
			else
			{
				Log.debug("Clearing group fight for character [" + this + "]");
				// Outside a driving state or a pending gangster fight, the group listener is
				// removed.
				addGroupListener(null);
			}
		}
		return disengaged;
	}
	
}
