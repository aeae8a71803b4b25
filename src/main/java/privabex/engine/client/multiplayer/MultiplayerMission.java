/*
 * Client-side record of one multiplayer mission, built around a non-null MissionInfo. It collects
 * what the session learns about the mission: timing values, map and territory data, enemies and
 * pedestrians, per-player cash and score, and shared progress counters. Most members are plain
 * setters and getters that other code fills in. The logic sits in isActionable, which combines the
 * counters, the mission type, the arming flag and the countdown dialog, and in getHostPlayer,
 * which finds the target's remote player. Equality and hashing use only the mission id, so two
 * instances for the same mission act alike as map keys or set members.
 */
package privabex.engine.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.GangEncounterData;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.domain2.PolygonTerritory;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;

public class MultiplayerMission
{
	public boolean ready;
	private int actionCount;
	/**
	 * The countdown dialog that isDialogActive caches the first time MapScreen returns one;
	 * nothing here clears it.
	 */
	private MissionCountdown dialog;
	private String sessionKey;
	private List<Enemy> enemies;
	private RemoteMapState mapState;
	private MissionInfo.MissionSnapshot status;
	/**
	 * The volatile flags and times are written through setters and read without locking, so each
	 * read sees the latest single write, but no two fields are updated together.
	 */
	private volatile boolean started;
	private volatile long lastUpdate;
	private long timeLimit;
	private volatile boolean loaded;
	private MapMetadata mapMetadata;
	private MapMetadata targetMapMetadata;
	private GangEncounterData encounter;
	private PolygonTerritory territory;
	private Map<CometMessagePlayer.RemoteEnemyGangInfo, PolygonTerritory> gangTerritories;
	private long duration;
	private boolean armed;
	private volatile long elapsedTime;
	private int totalPayout;
	private volatile long endTime;
	private Set<RemotePedestrianInfo> pedestrians;
	/**
	 * Created with the instance, so progress checks never see null; getMissionProgress hands out
	 * this same object for callers to update.
	 */
	private MissionInfo.MissionCounters missionProgress = new MissionInfo.MissionCounters();
	/**
	 * Keyed by AbstractPlayer, so lookups depend on that type's equals and hashCode.
	 */
	private Map<AbstractPlayer, Integer> cashByPlayer = new HashMap<>();
	private Map<AbstractPlayer, Integer> scoreByPlayer = new HashMap<>();
	private MissionInfo mission;
	private volatile boolean finished;
	private long startTime;
	private int totalScore;
	/**
	 * Id of the character killed as this mission's target; 0 until one is recorded.
	 */
	private long targetId;
	/**
	 * Set once the player was told the mission time is over.
	 */
	private boolean leavePrompted;
	/**
	 * Set while the objectives reminder is scheduled.
	 */
	private boolean reminderScheduled;
	/**
	 * Set when a state sync was requested from the host and not yet answered.
	 */
	private volatile boolean syncRequested;
	/**
	 * Engine time of the last intermediate save of an assist mission; 0 until the first pass.
	 */
	private long saveTime;

	/**
	 * Rejects a null mission with IllegalArgumentException at once, because getMissionId, equals,
	 * hashCode, toString and the type checks all dereference it.
	 */
	public MultiplayerMission( MissionInfo mission )
	{
		if( mission == null )
		{
			throw new IllegalArgumentException( new String( new char[] { (char) (int) Math.abs( 77.0F ), 'i', 's',
					(char) Math.abs( 115 ), (char) (int) Math.abs( 105.0F ), 'o', (char) (int) Math.abs( 110.0 ), ' ',
					(char) Math.abs( 105 ), (char) (int) Math.abs( 110L ), (char) (int) Math.abs( 102.0F ),
					(char) (int) Math.abs( 111L ), (char) (int) Math.abs( 32.0F ), 'w', 'a', (char) Math.abs( 115 ), ' ',
					(char) (int) Math.abs( 110.0F ), 'u', (char) (int) Math.abs( 108.0 ), 'l' } ) );
		}
		this.mission = mission;
	}

	/**
	 * Fetches and caches the countdown dialog lazily, asking again on each call while MapScreen
	 * has none. It returns true when fewer than 10000 ms remain before the dialog's end time, and
	 * also once that time has passed: an end 9 s away gives 9000 < 10000 and true, while 12 s away
	 * gives 12000 and false.
	 */
	private boolean isDialogActive()
	{
		if( dialog == null )
		{
			dialog = MapScreen.getInstance().getMissionCountdown();
		}
		return dialog != null && ( dialog.getEndTime() - System.currentTimeMillis() ) < 10000;
	}

	/**
	 * Looks up the definition for this mission's type and lets it judge the current counters, so
	 * the meaning of complete lives in MissionDefinition.
	 */
	public boolean isProgressComplete()
	{
		return MissionDefinition.forType( mission.getType() ).isSatisfiedBy( missionProgress );
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * Three guards must all pass: the beef is not yet settled, a hostile mission is not armed, and
	 * for JACKING the local player is alive. After that, any one trigger is enough: the countdown
	 * is in its last 10 seconds with complete progress, a timed definition's beef was created, the
	 * player was defeated with complete progress, or a DEAL or ASSIST mission has complete
	 * progress. Evaluation short-circuits, so isDialogActive, which can cache the dialog, runs
	 * only after the guards pass.
	 */
	public boolean isActionable()
	{
		return !missionProgress.beefSettled && ( !mission.getType().isHostile() || !armed ) && ( !mission.getType().equals( (MissionType.JACKING) ) || !MapScreen.getInstance().getPlayer().isDead() )
				&& ( ( isDialogActive() && isProgressComplete() ) || ( MissionDefinition.forType( mission.getType() ).isTimed() && missionProgress.beefCreated ) || ( missionProgress.playerDefeated && isProgressComplete() ) || ( mission
						.getType().equals( MissionType.DEAL ) && isProgressComplete() ) || ( mission.getType().equals( MissionType.ASSIST ) && isProgressComplete() ) );
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void incrementActionCount()
	{
		actionCount++;
	}

	/**
	 * The total grows on every call, but the map entry is replaced: addScore(p, 5) then
	 * addScore(p, 3) leaves totalScore at 8 and p mapped to 3.
	 */
	public void addScore( AbstractPlayer player, int score )
	{
		this.totalScore += score;
		this.scoreByPlayer.put( player, score );
	}

	public void setStartTime( long startTime )
	{
		this.startTime = startTime;
	}

	public void setElapsedTime( long elapsedTime )
	{
		this.elapsedTime = elapsedTime;
	}

	public void setEndTime( long endTime )
	{
		this.endTime = endTime;
	}

	public void setSessionKey( String sessionKey )
	{
		this.sessionKey = sessionKey;
	}

	public void setGangTerritories( Map<CometMessagePlayer.RemoteEnemyGangInfo, PolygonTerritory> territoryInfo )
	{
		this.gangTerritories = territoryInfo;
	}

	public void setTerritory( PolygonTerritory territory )
	{
		this.territory = territory;
	}

	public void setLoaded( boolean loaded )
	{
		this.loaded = loaded;
	}

	public void setEncounter( GangEncounterData encounter )
	{
		this.encounter = encounter;
	}

	public void setMapMetadata( MapMetadata mapMetadata )
	{
		this.mapMetadata = mapMetadata;
	}

	public void setDuration( long duration )
	{
		this.duration = duration;
	}

	public void setTimeLimit( long timeLimit )
	{
		this.timeLimit = timeLimit;
	}

	public void setMapState( RemoteMapState mapState )
	{
		this.mapState = mapState;
	}

	public void setStarted( boolean started )
	{
		this.started = started;
	}

	public void setUnusedTime( long unused )
	{
	}

	/**
	 * One-way: nothing in this class clears armed, and an armed hostile mission stops being
	 * actionable.
	 */
	public void arm()
	{
		this.armed = true;
	}

	public long getTargetId()
	{
		return targetId;
	}

	public void setTargetId( long targetId )
	{
		this.targetId = targetId;
	}

	public boolean isArmed()
	{
		return armed;
	}

	public void setStatus( MissionInfo.MissionSnapshot status )
	{
		this.status = status;
	}

	public void setTargetMapMetadata( MapMetadata targetMapInfo )
	{
		this.targetMapMetadata = targetMapInfo;
	}

	public void setEnemies( List<Enemy> enemies )
	{
		this.enemies = enemies;
	}

	public void setLastUpdate( long lastUpdate )
	{
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Same pattern as addScore: totalPayout sums every amount, while cashByPlayer keeps only each
	 * player's latest amount.
	 */
	public void addCash( AbstractPlayer player, int cash )
	{
		this.totalPayout += cash;
		this.cashByPlayer.put( player, cash );
	}

	public long getMissionId()
	{
		return mission.getId();
	}

	public void setPedestrians( Set<RemotePedestrianInfo> pedestrians )
	{
		this.pedestrians = pedestrians;
	}

	public int getActionCount()
	{
		return actionCount;
	}

	public void setFinished( boolean finished )
	{
		this.finished = finished;
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes alter this mission's record.
	 */
	public Map<AbstractPlayer, Integer> getCashByPlayer()
	{
		return cashByPlayer;
	}

	public Map<AbstractPlayer, Integer> getScoreByPlayer()
	{
		return scoreByPlayer;
	}

	/**
	 * Two missions are equal when their MissionInfo ids match, whatever other state they hold.
	 */
	@Override
	public boolean equals( Object obj )
	{
		return ( obj instanceof MultiplayerMission ) && ( ( (MultiplayerMission) obj ).mission.getId() == this.mission.getId() );
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public MissionInfo getMission()
	{
		return mission;
	}

	public String getSessionKey()
	{
		return sessionKey;
	}

	public Map<CometMessagePlayer.RemoteEnemyGangInfo, PolygonTerritory> getGangTerritories()
	{
		return gangTerritories;
	}

	public PolygonTerritory getTerritory()
	{
		return territory;
	}

	public GangEncounterData getEncounter()
	{
		return encounter;
	}

	public MapMetadata getMapMetadata()
	{
		return mapMetadata;
	}

	public long getDuration()
	{
		return duration;
	}

	public long getTimeLimit()
	{
		return timeLimit;
	}

	public RemoteMapState getMapState()
	{
		return mapState;
	}

	public MissionInfo.MissionSnapshot getStatus()
	{
		return status;
	}

	public MapMetadata getTargetMapMetadata()
	{
		return targetMapMetadata;
	}

	/**
	 * The live counters object that isProgressComplete, isActionable and isFailed read, so
	 * updating it changes their answers.
	 */
	public MissionInfo.MissionCounters getMissionProgress()
	{
		return missionProgress;
	}

	public List<Enemy> getEnemies()
	{
		return enemies;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	/**
	 * The mission's owner starts it; getEndTarget gives its target, whose profile id getHostPlayer
	 * uses.
	 */
	public TargetInfo getStartTarget()
	{
		return mission.getOwner();
	}

	public Set<RemotePedestrianInfo> getPedestrians()
	{
		return pedestrians;
	}

	public TargetInfo getEndTarget()
	{
		return mission.getTarget();
	}

	public MissionType getMissionType()
	{
		return mission.getType();
	}

	/**
	 * Alias of getMissionType.
	 */
	public MissionType getType()
	{
		return getMissionType();
	}

	/**
	 * The mission's name is its definition's label.
	 */
	public String getName()
	{
		return MissionDefinition.forType( getMissionType() ).getLabel();
	}

	/**
	 * Product taken from a character killed for this mission counts as jacked product.
	 */
	public void collectProduct( privabex.engine.client.player.Enemy source, int product )
	{
		// Adds the amount to the jacked-product counter, so repeated kills accumulate; a negative
		// amount lowers the counter.
		missionProgress.setJackedProduct( missionProgress.getJackedProduct() + product );
	}

	public void setLeavePrompted( boolean leavePrompted )
	{
		this.leavePrompted = leavePrompted;
	}

	public void setReminderScheduled( boolean reminderScheduled )
	{
		this.reminderScheduled = reminderScheduled;
	}

	public boolean isReminderScheduled()
	{
		return reminderScheduled;
	}

	/**
	 * Failed once aborted or once the player was defeated.
	 */
	public boolean isFailed()
	{
		return missionProgress.aborted || missionProgress.playerDefeated;
	}

	public boolean isSyncRequested()
	{
		return syncRequested;
	}

	public void setSyncRequested( boolean syncRequested )
	{
		this.syncRequested = syncRequested;
	}

	public long getSaveTime()
	{
		return saveTime;
	}

	public void setSaveTime( long saveTime )
	{
		this.saveTime = saveTime;
	}

	/**
	 * The mission runs on the target's map, so the target's client hosts it. Null until that
	 * player has joined the map.
	 */
	public AbstractPlayer getHostPlayer()
	{
		return MapScreen.getInstance().getMap().getRemotePlayers().get( getEndTarget().getProfileId() );
	}

	@Override
	public int hashCode()
	{
		// Truncates the long id to an int; equal ids always give equal hashes, which keeps this
		// consistent with equals.
		return (int) mission.getId();
	}

	@Override
	public String toString()
	{
		// Joins the mission id, the owner's profile id and name, the target's profile id and name,
		// and the type, with separator text built from character arrays. It throws
		// NullPointerException if the owner or target is null.
		return new String( new char[] { (char) Math.abs( 91 ), (char) (int) Math.abs( 105.0F ), (char) (int) Math.abs( 100.0F ),
				'=' } ) + mission.getId() + new String( new char[] { (char) (int) Math.abs( 44.0 ), (char) (int) Math.abs( 32L ),
				(char) (int) Math.abs( 111.0 ), (char) (int) Math.abs( 119.0F ), (char) (int) Math.abs( 110.0F ),
				(char) Math.abs( 101 ), 'r', (char) Math.abs( 61 ) } ) + mission.getOwner().getProfileId()
				+ new String( new char[] { (char) Math.abs( 47 ) } ) + mission.getOwner().getName()
				+ new String( new char[] { (char) (int) Math.abs( 44.0 ), (char) (int) Math.abs( 32.0 ),
				(char) (int) Math.abs( 116.0 ), (char) (int) Math.abs( 97.0F ), (char) (int) Math.abs( 114.0F ), 'g',
				(char) (int) Math.abs( 101L ), 't', '=' } ) + mission.getTarget().getProfileId()
				+ new String( new char[] { (char) (int) Math.abs( 47.0F ) } ) + mission.getTarget().getName()
				+ new String( new char[] { (char) Math.abs( 44 ), (char) (int) Math.abs( 32.0F ), (char) Math.abs( 116 ),
				(char) (int) Math.abs( 121.0F ), 'p', (char) (int) Math.abs( 101L ), (char) (int) Math.abs( 61L ) } ) + mission.getType();
	}
}
