package privabex.engine.client.player;

import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteDecorator;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.sprite.SpriteStateView;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.w.ScheduledTask;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

	/**
	 * Used by createAttackState. The first character hit claims player when it is null, and index
	 * is compared with the timer's current time.
	 */
	static class AttackRecord {
	    int index;
	    AbstractPlayer player;
    }

	interface AttackRecordHolder {
	    void setAttackRecord(AttackRecord record);
	    AttackRecord getAttackRecord();	
	}	

    /**
     * Shooting state for a character on foot. All shot data is read from and written to common.
     */
    static class StateShootingNoVehicle extends CharacterState implements IStateShooting {
	    
	    volatile StateShootingCommon common;
	    
        public StateShootingNoVehicle(AbstractPlayer player, WeaponType type) {
            super(player, false);
            common = new StateShootingCommon(type);
        }

        @Override
        public ShotSequence getCurrentShotSequence() {
            return common.currentShotSequence;
        }

        @Override
        public boolean isMinimalAnimationComplete() {
            return common.isMinimalAnimationComplete(getSequence());
        }
    
	    
        @Override
        public void setCurrentShotSequence(ShotSequence currentShotSequence) {
            common.currentShotSequence = currentShotSequence;
        }
        
	    @Override
	    public void startOrStopMachineGunSound(boolean start) {
	        common.startOrStopMachineGunSound(start);
	    }
	}


	/**
	 * An effect whose alpha follows a transformation from 1.0 towards 0.0. It counts as removed
	 * once that transformation finishes.
	 */
	static class FadingSprite extends AnimatedEffect {

		public FadingSprite(SpriteInstance bufferedImage, int asX, int asY, int damage,
				ToggleTimer stopCondition) {
			super(bufferedImage, asX, asY, damage);
			this.stopCondition = stopCondition;
		}

		private TransformationOld rotation = new TransformationOld(1.0, 0.0, 75, 0);

		ToggleTimer stopCondition;

		@Override
		public boolean isRemoved() {
			return rotation.isFinished();
		}

		@Override
		public void tick() {
			// While stopCondition is active the fade is held. A null condition never holds it.
			if (stopCondition == null || !stopCondition.isActive()) {
				rotation.step();
			}
		}

		@Override
		public void appendIdentity(StringBuilder sb) {
			// The current alpha is part of the identity, so the identity changes at each fade
			// step.
			sb.append(rotation.getCurrentValue());
		}

		@Override
		public void draw(ICanvas g, int targetCenterX, int targetCenterY, Rectangle bounds,
				int scrollerX, int scrollerY) {
			// Restores the previous alpha so anything drawn after this effect is not faded.
			double restore = g.getGlobalAlpha();
			g.setGlobalAlpha(rotation.getCurrentValue());
			super.draw(g, targetCenterX, targetCenterY, bounds, scrollerX, scrollerY);
			g.setGlobalAlpha(restore);
		}

	}

    private Object lock = new Object();

    Object moveLock = new Object();

    MapInstanceAbstract.MapQueryAbstract mapQuery2;

    private MapInstanceAbstract.MapQueryAbstract cachedMapQuery;

    private MapInstanceAbstract.MapQueryAbstract auxiliaryMapQuery;

    private MapInstanceAbstract map;

    private Set<AbstractPlayer> nearbyPlayers;

    private PlayerNameplate animation;

    private volatile Route route;

    private boolean active2;

    private volatile CharacterState state2;

    private SpriteStateView spriteState;

    private Position position = new Position(0, 0);

    private RectangleMutable bounds = new RectangleMutable();

    private RectangleMutable clipBox = new RectangleMutable();

    private RectangleMutable groundRect = new RectangleMutable();

    private PlayerMarker sprite3;

	private int frameIndex;

    private long elapsedTime;

    private long cooldownEnd;

    private ActionData state;

    private Object routeLock = new Object();

    private MapPhysics.ContactState contactState = new MapPhysics.ContactState(0.0F, null);

    private Velocity sprite;

    private Assignable activeTask;
    private Boolean cachedFlag2;
    private Orientation facing;
    private AnimatedEffect activeEffect;
    private long lastUpdateTime;
    private org.jbox2d.dynamics.a_2 physicsBody;
    private Orientation facing2;
    private List<Engagement> pendingStates;
    private CharacterAnimationSet resourceListener;
    private AbstractPlayer linkedPlayer;
	
	/**
	 * Builds this character's state after a hit, and updates health as a side effect. It returns
	 * null when no state change follows, a death state on the killing hit, and otherwise an injury
	 * state.
	 */
	CharacterState createAttackState(
	        AbstractPlayer source, 
	        PositionAndElevation hitPoint, 
	        VehicleInstance directHitInto, 
	        int shootingDamage) {
		final AbstractPlayer sourcePlayer;

		// A character whose dying has finished takes no further hits. Nothing is applied and null
		// is returned.
		if (isDyingComplete()) {
			Log.debug(new String(new char[]{'S', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(106L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114L),
                    (char) Math.abs(121), (char) Math.abs(32), 'a', 's', (char) (int) Math.abs(32.0), 's',
                    (char) Math.abs(116), (char) (int) Math.abs(97.0), (char) Math.abs(116),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(115.0), (char) Math.abs(32), (char) Math.abs(110),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(118L), 'a', (char) (int) Math.abs(108L), 'i', (char) Math.abs(100), ' ', '('})
                    + getCurrentState() + new String(new char[]{(char) (int) Math.abs(41.0)}));
			return null;
		} else if (source == null && directHitInto != null && directHitInto.getDriver() == null) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), (char) (int) Math.abs(110.0F), 'j',
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0), (char) Math.abs(101), 'd',
                    (char) (int) Math.abs(32.0), 'b', 'y', (char) Math.abs(32), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(109.0F), (char) Math.abs(112), 't', 'y', ' ', (char) (int) Math.abs(118.0F),
                    'e', (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(99L), 'l',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(112.0), (char) Math.abs(114), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(98.0), 'a', 'b', (char) Math.abs(108), 'y', ' ', (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(101.0), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'u', (char) (int) Math.abs(115.0F), 'h',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(100), ' ', (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(121.0F), (char) Math.abs(32), 'o', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(104.0F), 'e', 'r', ' ', (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L), 'c', (char) Math.abs(108),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'c', 'h',
                    (char) Math.abs(111), (char) Math.abs(111), (char) (int) Math.abs(115L), 'e',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), 't', 'a',
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), (char) Math.abs(101), 'r', ' ', 'f',
                    (char) Math.abs(114), (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F),
                    (char) (int) Math.abs(32.0), (char) Math.abs(110), 'e', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
                    (char) Math.abs(116), ' ', 'v', 'e', (char) (int) Math.abs(104.0), (char) Math.abs(105),
                    (char) Math.abs(99), 'l', 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(119), 'i',
                    (char) Math.abs(116), (char) (int) Math.abs(104L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0),
                    (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) (int) Math.abs(118L),
                    (char) Math.abs(101), (char) (int) Math.abs(114.0)}));
            // Nearest vehicle with a driver around this character
            List<VehicleInstance> results = mapQuery2.findVehicles(getCenterX2() - 300, getCenterY2() - 300, 600, 600);
            // The search box is 600×600, centred on this character. Only a strictly nearer driven
            // vehicle replaces the current pick, so on a tie the earlier result stays.
            VehicleInstance candidateVehicle = null;
	        if (!results.isEmpty()) {
	            for (int i = 0; i < results.size(); i++) {
	                VehicleInstance vehicleCandidate = results.get(i);
	                if (vehicleCandidate.getDriver() != null 
	                        && (
	                            candidateVehicle == null 
	                                || GeometryUtil.distance(candidateVehicle.getCenterX(), candidateVehicle.getCenterY(), getCenterX2(), getCenterY2()) > GeometryUtil.distance(vehicleCandidate.getCenterX(), vehicleCandidate.getCenterY(), getCenterX2(), getCenterY2()))) {
	                    candidateVehicle = vehicleCandidate;
	                            
	                }
	            }
	        }
	        // With no driven vehicle in the box, the hit ends with IllegalStateException and no
	        // damage is applied.
	        if (candidateVehicle == null) {
	            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(67.0F),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), 'l', (char) Math.abs(100), ' ', 'n',
                        'o', (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) Math.abs(100), 'e', 't',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) Math.abs(109),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(32.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(116L), 't', (char) Math.abs(97), 'c',
                        (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), 'r', ' ', 'a',
                        (char) (int) Math.abs(102L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32L), (char) (int) Math.abs(98L),
                        (char) Math.abs(101), (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                        (char) (int) Math.abs(106L), 'u', 'r', (char) (int) Math.abs(101L), 'd', ' ',
                        (char) Math.abs(98), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0), 'e', 'm', 'p',
                        (char) (int) Math.abs(116.0F), 'y', (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0),
                        'e', (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99.0), 'l',
                        (char) (int) Math.abs(101.0), ' ', '['}) + directHitInto
                        + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44),
                        (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(114L), 'a', 'c', (char) Math.abs(116), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(61L), ' ',
                        (char) Math.abs(91)}) + this + new String(new char[]{(char) (int) Math.abs(93L)}));
	        }
			sourcePlayer = candidateVehicle.getDriver();
		} else {
			sourcePlayer = source;
		}
		
		boolean sourceIsPedestrian = this instanceof Pedestrian;
        if (!sourceIsPedestrian) {
            // Only logs when the attacker is over 1.5 viewport heights away, for example more than
            // 900 for a 600-high viewport. The hit still goes on. Skipped when this character is a
            // Pedestrian.
            int distance = GeometryUtil.distance(getX(), getY(), sourcePlayer.getX(), sourcePlayer.getY());
            if (distance > PrivabexEngineCoreLoader.getEngineRoot().getViewportHeight() * 1.5) {
                MapScreen.logMessage(new String(new char[]{'C', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(98), 'e', (char) (int) Math.abs(105.0F), 'n',
                        (char) Math.abs(103), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(106.0F), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(114.0), (char) Math.abs(101), (char) Math.abs(100),
                        (char) (int) Math.abs(32.0), 'b', (char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(97L),
                        (char) Math.abs(116), 't', (char) (int) Math.abs(97L), 'c', (char) (int) Math.abs(107.0), 'e',
                        'r', (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(115L),
                        (char) Math.abs(32), (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) Math.abs(114),
                        'y', (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L), (char) Math.abs(121), ' ',
                        (char) (int) Math.abs(40.0)}) + distance + new String(new char[]{(char) Math.abs(41),
                        (char) (int) Math.abs(44L), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(104.0), (char) Math.abs(105), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(61), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(91.0)}) + this + new String(new char[]{(char) (int) Math.abs(93L),
                        (char) (int) Math.abs(44.0), (char) Math.abs(32), (char) (int) Math.abs(97.0), 't', 't', 'a',
                        (char) (int) Math.abs(99L), 'k', 'e', 'r', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(61.0), (char) Math.abs(32), '['}) + sourcePlayer
                        + new String(new char[]{(char) Math.abs(93)}));
            }
        }
		
		if (directHitInto != null) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(73L), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(106.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0),
                    (char) Math.abs(101), (char) (int) Math.abs(100.0), ' ', (char) Math.abs(98), 'y',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), 'e', (char) Math.abs(104), 'i',
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), ',',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(103), 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(61.0), (char) Math.abs(32)}) + shootingDamage
                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0)}) + this);
		}

		boolean isHuman = this instanceof HumanPlayer;
		// True only when a HumanPlayer is struck by a vehicle driven by a Pedestrian or
		// RemotePedestrian. Such a hit takes half damage and skips facing, engagement, effects and
		// nearbyPlayers. It never yields an injury state.
		boolean sourceWasRunningOver = isHuman
				&& directHitInto != null
				&& (directHitInto.getDriver() instanceof Pedestrian 
                    || directHitInto.getDriver() instanceof RemotePedestrian);
        if (sourceWasRunningOver) {
            // int *= float truncates toward zero: 25 becomes 12, and 1 becomes 0.
            shootingDamage *= 0.5f;
        }
        if (!sourceWasRunningOver) {
            joinTransaction(sourcePlayer);
            
            Engagement engagement = findCompanionFor(sourcePlayer);
            if (engagement != null) {
                engagement.secondaryTime = System.currentTimeMillis();
            }
            
            // Only a character on foot and not dead turns to face the attacker.
            if (this.getVehicle2() == null && !isDead()) {
            	Orientation faceBefore = getOrientation();
                // Face the attacker
                turnTowards(
                		Orientation.between(
	                			getCenterX2(), 
	                			getCenterY2(), 
	                			sourcePlayer.getCenterX2(), 
	                			sourcePlayer.getCenterY2(), 
	                			getOrientation()), 
                		true);
                Log.debug(new String(new char[]{(char) Math.abs(73), (char) (int) Math.abs(110.0), 'j',
                        (char) (int) Math.abs(117.0F), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
                        ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) Math.abs(111), (char) Math.abs(114),
                        'i', (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(116L), 'a',
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), 'n',
                        ' ', 't', (char) (int) Math.abs(111.0F), (char) Math.abs(119), 'a', 'r',
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(97L),
                        (char) Math.abs(116), (char) (int) Math.abs(116L), (char) Math.abs(97),
                        (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0), 'r', (char) Math.abs(32),
                        (char) Math.abs(91)}) + faceBefore + new String(new char[]{(char) (int) Math.abs(93L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(45L), (char) (int) Math.abs(62.0), ' ',
                        (char) (int) Math.abs(91.0)}) + getOrientation() + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        }
        // Captured before any damage is applied. At the end it keeps a character that was already
        // dead from getting a second death state.
        final boolean wasAlreadyDead = isDead() || (state2 != null && isDeadState(state2));
        // Read before health or state change. For an Enemy or RemoteEnemy hit by a weapon while
        // shooting, flinching or idle, it makes preferSpriteAnimation true, so no frame-0 sequence
        // is built below.
        boolean enemyWasShooting = directHitInto == null 
                && (this instanceof Enemy || this instanceof RemoteEnemy)
                && (
                    getCurrentState() instanceof StateShootingNoVehicle
                    || getCurrentState() instanceof StateInjuryFlynching || 
                      (getSpriteSet().isIdle() && !isAnimating()));
        // A HumanPlayer in godMode takes no damage here, but still turns, gets hit effects and can
        // still get an injury state.
        if (!isHuman || !MapScreen.getAudioManager().godMode) {
            Map<Long, Integer> healthByCharacter = MultiplayerManager.getInstance().getHealthByCharacter();
            long characterId = getCharacter().getId();
            Persistable character = getCharacter();
            // Health entries are keyed by the server id when it is positive, otherwise by the
            // local id.
            Integer alreadyAttacked = healthByCharacter.get(characterId > 0L ? character.getId() : character.getLocalId());
            // Damage is applied outside a session, when state is null, or once the recorded health
            // is at least getCounter(). Otherwise health is left as it is.
            if (MultiplayerManager.getInstance().getGameSession() == null || state == null
                    || alreadyAttacked != null && alreadyAttacked.intValue() >= getCounter()) {
                int appliedDamage;
                if (directHitInto == null) {
                    appliedDamage = sourcePlayer.getWeaponType().getDamage();
                    AttackRecord record;
                    if (sourcePlayer instanceof AttackRecordHolder) {
                        record = ((AttackRecordHolder) sourcePlayer).getAttackRecord();
                    } else {
                        record = null;
                    }
                    // Claims an unowned record for this character before the boost check, so that
                    // check never calls equals on a null player.
                    if (record != null && record.player == null) {
                        record.player = this;
                    }
                    // A recent attack record against this character triples the damage
                    if (record != null && PrivabexEngineCoreLoader.getTimer().currentTime() - record.index < 3000
                            && record.player.equals(this)) {
                        // The record's index is compared with the timer's current time, so the
                        // boost holds for under 3000 timer units. For example 20 damage becomes
                        // 60.
                        int boostedDamage = appliedDamage * 3;
                        Log.debug(new String(new char[]{(char) (int) Math.abs(86.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), 'c', 'l', 'e',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), 't', 't', 'a',
                                (char) (int) Math.abs(99.0F), (char) Math.abs(107), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(105L), 's', ' ',
                                (char) (int) Math.abs(97L), 'c', (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118L),
                                (char) (int) Math.abs(101.0), ' ', 'a', (char) (int) Math.abs(103.0), 'a',
                                (char) Math.abs(105), 'n', (char) Math.abs(115), (char) (int) Math.abs(116L), ' ',
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0), 'i',
                                (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(111L), (char) Math.abs(112),
                                'p', (char) Math.abs(111), 'n', (char) Math.abs(101), 'n',
                                (char) (int) Math.abs(116.0F), (char) Math.abs(44), (char) Math.abs(32),
                                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0), 'o',
                                (char) (int) Math.abs(115.0F), 't', 'i', (char) Math.abs(110), 'g', (char) Math.abs(32),
                                'd', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0), (char) Math.abs(97),
                                'g', 'e', (char) Math.abs(32), (char) Math.abs(102), (char) (int) Math.abs(114.0), 'o',
                                'm', ' '}) + appliedDamage + new String(new char[]{' ', (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F)}) + boostedDamage
                                + new String(new char[0]));
                        appliedDamage = boostedDamage;
                    } else {
                        Enemy enemy = null;
                        if (this instanceof Enemy) {
                            enemy = (Enemy) this;
                        }
                        // Pool order: this Enemy's squad, then this HumanPlayer's party, then the
                        // attacker's squad or party. If none applies the pool is null and damage
                        // is not reduced.
                        PlayerAssigner<AbstractPlayer> targetPool = enemy != null ? enemy.getSquad() : null;
                        targetPool = targetPool == null && isHuman ?  
                            ((HumanPlayer) this).getParty() :
                            targetPool;
                        
                        if (targetPool == null && sourcePlayer instanceof Enemy) {
                            targetPool = ((Enemy) sourcePlayer).getSquad();
                        } else if (targetPool == null && sourcePlayer instanceof HumanPlayer) {
                            targetPool = ((HumanPlayer) sourcePlayer).getParty();
                        }
                        
                        // Damage shrinks with every living group member, counting at most four
                        if (targetPool != null) {
                            int shootableCount = 0;
                            for (AbstractPlayer p : targetPool.getMembers()) {
                                if ( ! p.isDead()) {
                                    shootableCount++;
                                }
                            }
                            int maxVariableCount = Math.min(4, shootableCount);
                            // n is the count of living members capped at 4, then capped again by
                            // getActiveCount(). A count of zero skips the reduction.
                            int realDamage = Math.min(maxVariableCount, targetPool.getActiveCount());
                            if (realDamage > 0) {
                                float realDamageF = (0.15f * realDamage);
                                float damageF = appliedDamage;
                                String messageHead = new String(new char[]{(char) (int) Math.abs(71.0),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), (char) Math.abs(117),
                                        (char) (int) Math.abs(112.0), (char) Math.abs(115),
                                        (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(104.0),
                                        (char) Math.abs(116), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                                        (char) Math.abs(103), (char) (int) Math.abs(44.0), (char) Math.abs(32), 'm',
                                        'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(99.0), 'h',
                                        (char) Math.abs(101), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
                                        (char) Math.abs(112), (char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), (char) Math.abs(32)});
                                String messageAfterCount = new String(new char[]{',', (char) Math.abs(32),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(99.0F), 'i', (char) Math.abs(110), 'g',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F), 'a',
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0F), (char) Math.abs(103),
                                        'e', ' ', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(121L),
                                        (char) (int) Math.abs(32.0F)});
                                String messageAfterFactor = new String(new char[]{' ', (char) (int) Math.abs(112.0F),
                                        (char) Math.abs(101), 'r', (char) (int) Math.abs(99.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(110.0), (char) Math.abs(116), ',',
                                        (char) (int) Math.abs(32.0), (char) Math.abs(102), (char) Math.abs(114), 'o',
                                        'm', (char) Math.abs(32)});
                                String messageAfterDamage = new String(new char[]{(char) Math.abs(32), 't', 'o', ' '});
                                // Each counted member takes off 15 percent. With 40 damage and n =
                                // 3: 40 − 0.45 × 40 = 22. At n = 4 at most 60 percent is removed.
                                float finalDamageF = damageF - realDamageF * damageF;
                                Log.debug(messageHead + realDamage + messageAfterCount + realDamageF + messageAfterFactor
                                        + appliedDamage + messageAfterDamage + finalDamageF + new String(new char[0]));
                                // Math.round rounds halves up, so 12.5 becomes 13.
                                appliedDamage = Math.round(finalDamageF);
                            }
                        }
                    }
                    // Only weapon hits reach this. A character in a vehicle keeps 85 percent,
                    // rounded: 22 becomes 19 (from 18.7).
                    if (getVehicle2() != null) {
                        appliedDamage = Math.round(appliedDamage * 0.85f);
                    }
                    // Damage equal to current health takes it to exactly 0. The later cap,
                    // noDamage or the session clamp can still change that.
                    if (PrivabexEngineCoreLoader.getPlatformConfig().instantKills && sourcePlayer instanceof HumanPlayer) {
                        appliedDamage = getCharacterHeight();
                    }
                } else {
                    // Direct vehicle hits use the passed damage unchanged, apart from the halving
                    // for a run-over.
                    appliedDamage = shootingDamage;
                }
                // Applies to weapon and vehicle hits alike, after every other adjustment.
                if (isHuman && MapScreen.getAudioManager().reducedDamage) { 
                    appliedDamage = Math.min(appliedDamage, 10);
                }
                int nextCharacterHeight;
                // With noDamage on, health stays unchanged unless this character is a Pedestrian.
                if (MapScreen.getAudioManager().noDamage && ! sourceIsPedestrian) {
                    nextCharacterHeight = getCharacterHeight();
                } else {
                    nextCharacterHeight = getCharacterHeight() - appliedDamage;
                }
                // Runs after the noDamage choice, so a fatal last shot from a
                // MultiplayerRemotePlayer zeroes health even with noDamage on, but only if health
                // was above 0. The session clamp below can still lift it back to 1.
                if (getCharacterHeight() > 0 
                            && sourcePlayer instanceof MultiplayerRemotePlayer) {
                    RemotePlayerAbstract remotePlayer = (MultiplayerRemotePlayer) sourcePlayer;
                    if (remotePlayer.getLastShot() != null
                                && remotePlayer.getLastShot().isFatal()) {
                        Log.warn(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0),
                                (char) Math.abs(111), (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(32.0F),
                                (char) Math.abs(112), (char) (int) Math.abs(108L), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(101L), 'r',
                                (char) (int) Math.abs(39L), 's', ' ', 's', (char) (int) Math.abs(104.0),
                                (char) (int) Math.abs(111L), 'o', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0), (char) Math.abs(32), 'i',
                                'n', (char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(99.0F),
                                (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101.0F), (char) Math.abs(115),
                                (char) Math.abs(32), 'h', (char) (int) Math.abs(101L), ' ',
                                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(100.0F), ' ', 't', (char) (int) Math.abs(97L),
                                (char) Math.abs(114), (char) (int) Math.abs(103.0), 'e', 't',
                                (char) (int) Math.abs(32L), (char) Math.abs(91)}) + this
                                + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44L),
                                (char) (int) Math.abs(32.0), (char) Math.abs(111), (char) (int) Math.abs(98L), 'l',
                                (char) (int) Math.abs(105L), (char) Math.abs(103), (char) (int) Math.abs(105.0F), 'n',
                                (char) (int) Math.abs(103L)}));
                        nextCharacterHeight = 0;
                    }
                }
                // Only set with a server connection, and only for a MultiplayerRemotePlayer whose
                // worker status is suspended. It exempts that character from the clamp below.
                boolean isWorker = MultiplayerManager.getInstance().getServerConnection() != null && this instanceof MultiplayerRemotePlayer ?
                        ((MultiplayerRemotePlayer) this).getWorkerStatus() != null
                        && ((MultiplayerRemotePlayer) this).getWorkerStatus().isSuspended()
                        : false;
                boolean isAgentHiding = this instanceof Gangster 
                        && ((Gangster) this).isHiding()
                        && sourcePlayer instanceof HumanPlayer 
                        && ((HumanPlayer) sourcePlayer).isInStealth();
                // In a multiplayer game a kill is left to the server: keep the character alive until it confirms
                if (MultiplayerManager.getInstance().getGameSession() != null
                            && nextCharacterHeight <= 0
                            && ! sourceIsPedestrian
                            && ! (this instanceof RemotePedestrian)
                            && ! isWorker
                            && ! isAgentHiding
                            && (alreadyAttacked == null || alreadyAttacked.intValue() < getCounter())) {
                    bindPlayer(sourcePlayer);
                    nextCharacterHeight = 1;
                }
                takeDamage(nextCharacterHeight);
            }
        }
        Log.debug(new String(new char[]{'I', (char) (int) Math.abs(110L), (char) (int) Math.abs(106L), (char) Math.abs(117),
                (char) (int) Math.abs(114L), (char) Math.abs(101), 'd', (char) (int) Math.abs(44.0F),
                (char) Math.abs(32), (char) Math.abs(104), (char) (int) Math.abs(101.0), (char) Math.abs(97),
                (char) Math.abs(108), 't', (char) Math.abs(104), ' ', (char) (int) Math.abs(61L),
                (char) (int) Math.abs(32L)}) + getCharacterHeight());
        // Hit effects need the character on foot. nearbyPlayers is a Set, so an attacker who hits
        // again is held once.
        if (! sourceWasRunningOver) {
            if (this.getVehicle2() == null) {
                spawnAttackEffects(sourcePlayer, hitPoint, shootingDamage, directHitInto);
            }
            nearbyPlayers.add(sourcePlayer);
        }
        // Death is judged on health after this hit. linkedPlayer keeps the attacker that caused
        // it.
        if (getCharacterHeight() <= 0) {
            if (wasAlreadyDead) {
                return null;
            }
            linkedPlayer = sourcePlayer;
            return createDeathState(sourcePlayer, sourcePlayer.getWeaponType(), shootingDamage);
        } else if (sourceWasRunningOver 
                || this.getCurrentState() instanceof StateOffscreen) {
            return null;
        }
        CallbackParam<CharacterState> after = new CallbackParam<AbstractPlayer.CharacterState>() {
        	@Override
        	public void perform(CharacterState p1) {
               	// Repaints after a random delay, passed to scheduleIn, from 20 up to but not
               	// including 120. Off-area characters are not repainted.
               	new ScheduledTask() {
            		@Override
            		public void onTick() {
               	        Rectangle viewport = PrivabexEngineCoreLoader.getEngineRoot().getViewportRectangle();
               	        // The margins add 2.5 viewports on each side. For an 800×600 viewport the
               	        // checked area is 4800×3600, centred on the viewport.
               	        int marginX = (int) (viewport.getWidth() * 2.5f);
               	        int marginY = (int) (viewport.getHeight() * 2.5f);
               	        
               	        // Only when the character is within the viewport widened by the margins
               	        if (AbstractPlayer.this.getBounds().intersectsRectangle(
       	    			                viewport.getX() - marginX, 
       	    			                viewport.getY() - marginY, 
       	    			                viewport.getWidth() + marginX * 2, 
       	    			                viewport.getHeight() + marginY * 2)) {
	                        MapScreen.getPlatform().repaint(MapScreen.getPlatform().getRootPanel());
               	        }
            		}
               	}.scheduleIn((int) (Math.random() * 100.0 + 20.0));
        	}
		};
    	// In a vehicle the repaint is scheduled at once and no injury state is returned.
    	if (getVehicle2() != null) {
    		after.perform(null);
    		return null;
    	}
        boolean injuryWasArmed = isArmed() || isDrawing() || isHolstering();
        // For direct hits the fling type follows damage: under 30 gives GUN, otherwise SHOTGUN. A
        // run-over never reaches this line.
        WeaponType injuryFlingType = directHitInto == null ? sourcePlayer.getWeaponType() : shootingDamage < 30 ? WeaponType.GUN : WeaponType.SHOTGUN;
		CharacterState injuryFly = new StateInjuryFlynching(this, injuryWasArmed, injuryFlingType);
        injuryFly.addAfterEnterCallback(after);
 		boolean preferSpriteAnimation = false;
 		// Only weapon hits can skip the sequence. Direct vehicle hits always get the frame-0
 		// sequence built below.
 		if (directHitInto == null) {
 		    if (isHuman) {
 		        // For a HumanPlayer this is true only without offline access, with a non-shotgun
 		        // attacker, and on a 50 percent roll.
 		        preferSpriteAnimation = !(MapScreen.hasOfflineAccess()
 		                || sourcePlayer.getWeaponType().equals(WeaponType.SHOTGUN) 
 		                || !(Math.random() > 0.5));
 		    } else if (enemyWasShooting 
                    || Math.random() > 0.5) {
                preferSpriteAnimation = true;
            }
            // A blocked character hit by a machine gun gets a second 50 percent roll.
            if ( ! preferSpriteAnimation && isBlocked2() && sourcePlayer.getWeaponType().equals(WeaponType.MACHINEGUN)) {
                preferSpriteAnimation = Math.random() > 0.5;
            }
 		}
		if ( ! preferSpriteAnimation) {
			boolean armed = isArmed() || isDrawing() || isHolstering();
			boolean isEnemy = this instanceof Enemy;
			DirectionalSprites spriteResource;
			final DirectionalSprites sprites;
			
			// An unarmed non-Enemy uses the idle sprites. Anyone else, including an unarmed Enemy,
			// uses the weapon kind's sprites.
			if ( ! armed && ! isEnemy) {
			    spriteResource = getCachedResource().getIdleSprite();
			} else {
				spriteResource = getWeaponKind().getSprites(getCachedResource());
			}
			if (directHitInto == null) {
                // Weapon hits pick the injury decorator by the attacker's weapon. Direct hits
                // leave the decorator unchanged.
                spriteResource.setDecorator(sourcePlayer.getWeaponType().equals(WeaponType.SHOTGUN)
                        ? SpriteDecorator.SHOTGUN_INJURY : SpriteDecorator.DEFAULT_INJURY);
			}
			sprites = spriteResource;
            injuryFly.setSequence(new AnimationSequence(spriteResource, new AnimationSequence.SpriteSequenceFrame[]{
                    new AnimationSequence.SpriteSequenceFrame(0, new Callback() {
                @Override
                public void perform() {
                    AbstractPlayer owner = AbstractPlayer.this;
                    // Reads the orientation when frame 0 plays, not when the state was built.
                    owner.spriteState = new SpriteStateView(sprites.getSprite(owner.getOrientation()));
                }
            })}));
		}
		return injuryFly;
	}

}
