package privabex.engine.client.player;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.physics.CollisionListener;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationListener;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.SpriteStateView;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.ScheduledTask;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, CollisionListener {

	private static TimestampRing timestampRing = new TimestampRing(5);

    private long elapsedTime;
    private AnimatedEffect animatedEffect;
    private int counter;
    private Orientation lastOrientation;
    private PendingState state;

	private boolean active;
    private SpriteStateView spriteView;
    PlayerStats stats;

    private long lastUpdateTime;
    private PlayerCachedResource cachedResource;

	private org.jbox2d.dynamics.a_2 physicsBody;
    private AnimationListener animationListener;
    private boolean flagged;
    private int elevation;
    private SpriteInstance sprite;

	/**
	 * This is volatile so reads outside routeLock still see the latest route.
	 */
	private volatile Route route;
    private Orientation orientation;
    private Position position = new Position(0, 0);
    private RectangleMutable bounds = new RectangleMutable();
    private RectangleMutable hitBox = new RectangleMutable();
    private Set<Orientation> orientations = new HashSet<>();
	private RectangleMutable hitBox2 = new RectangleMutable();
    private MapInstanceAbstract map;
    private Velocity velocity;
    private List<Companion> companions;

	public void startDeathEffect(final int code) {
		// This needs both a dead character and a current sprite. Otherwise an error is reported
		// and nothing is queued or scheduled.
		if (isDead() && getCurrentSprite() != null) {
            // This is set before the load is queued. The ten-second check below warns only while
            // it is still true.
            this.active = true;

            // The loader receives the instance returned by copy(), not the current sprite instance
            // itself.
            SpriteInstance spriteInstance = getCurrentSprite().copy();
            String textureName = getCurrentSprite().getSprite().getTexture().getName();

            // The facing is reduced to a cardinal orientation before it is used to look up the
            // on-ground frame.
            Orientation direction = toCardinalOrientation(getOrientation());
            // A west-side facing is swapped for its opposite, so the frame lookup only ever uses
            // the other side's frames.
            if (isWestSide(direction)) direction = oppositeOf(direction);

            // Last frame of the sequence, i.e. the character lying on the ground
            Sprite.FrameRegion onGroundFrameRegion = getCurrentSprite().getSprite().getFrames().getFrame(direction, getCurrentSprite().getSprite().getFrames().getFrameCount() - 1);
            Rectangle onGroundRegion
                    = new Rectangle(
                            onGroundFrameRegion.getX(),
                            onGroundFrameRegion.getY(),
                            onGroundFrameRegion.getWidth(),
                            onGroundFrameRegion.getHeight());

            int xoffset = onGroundFrameRegion.getOffsetX();
            // On libGDX the vertical offset is measured from the opposite edge: sprite height
            // minus (offsetY + frame height). For example, height 100, offsetY 10 and frame height
            // 30 give 60. Other platforms use offsetY unchanged.
            int yoffset =
                    MapScreen.getPlatform().getName().equals(PlatformName.LIBGDX) ? getCurrentSprite().getSprite().getHeight() - (onGroundFrameRegion.getOffsetY() + onGroundFrameRegion.getHeight()) :
                    onGroundFrameRegion.getOffsetY();

            // The code is passed through unchanged as the item offset for the load action.
            final int itemOffset = code;
            PrivabexEngineCoreLoader
                    .getInstance()
                    .queueTask(
                            new SpriteLoadAction(this, textureName,
                                    onGroundRegion, spriteInstance, itemOffset, xoffset, yoffset));

            // Resets the flag if it is still set after ten seconds
            ScheduledTask scheduledTask = new ScheduledTask() {
                @Override
                public void onTick() {
                    // Still true means nothing cleared the flag during the ten seconds.
                    if (AbstractPlayer.this.active) {
                        MapScreen.reportWarning(new String(new char[]{(char) Math.abs(39),
                                (char) (int) Math.abs(67L), 'r', (char) (int) Math.abs(101L), 'a', 't',
                                (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F), 'a', 'l',
                                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), 't',
                                (char) (int) Math.abs(108.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0), 'e',
                                '\'', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), 'l', 'a',
                                (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(111L), 't', ' ', (char) Math.abs(114), (char) Math.abs(101),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(116),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(102L),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
                                'e', (char) (int) Math.abs(110.0), ' ', 's', 'e', (char) (int) Math.abs(99L),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(100.0F), 's', (char) Math.abs(32), (char) (int) Math.abs(102.0F),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), ' ', 'c',
                                (char) (int) Math.abs(104.0F), 'a', 'r', (char) (int) Math.abs(97L), 'c',
                                (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0), (char) Math.abs(32),
                                (char) (int) Math.abs(40.0)}) + AbstractPlayer.this.getEntityId()
                                + new String(new char[]{(char) (int) Math.abs(41.0), ',', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(114.0), 'e', 's', (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(116L), 't', (char) (int) Math.abs(105.0), 'n',
                                (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(97.0), (char) Math.abs(108), 'l',
                                (char) (int) Math.abs(121.0)}));
                        AbstractPlayer.this.deathEffectFlag = false;
                    }
                }
            };

            // The delay is 10000 ms, i.e. ten seconds after the load was queued.
            scheduledTask.scheduleIn(10000);
        } else {
            // The error is reported, not thrown, so the caller returns normally with no death
            // effect started.
            MapScreen.reportError(new IllegalStateException(new StringBuilder()
                    .append(new String(new char[]{(char) (int) Math.abs(67.0F), (char) (int) Math.abs(97.0), 'n',
                    (char) (int) Math.abs(110.0), 'o', (char) Math.abs(116), (char) (int) Math.abs(32L), 'a',
                    (char) (int) Math.abs(100.0), 'd', ' ', (char) (int) Math.abs(99.0), 'h', 'a',
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(107.0), (char) (int) Math.abs(32.0), 'o', 'u',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(108.0), (char) Math.abs(105),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'f',
                    (char) Math.abs(111), 'r', ' ', (char) (int) Math.abs(99L), 'h', (char) (int) Math.abs(97.0), 'r',
                    'a', (char) Math.abs(99), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0), 'c',
                    (char) (int) Math.abs(97L), (char) Math.abs(117), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F), ' ',
                    'i', 's', (char) (int) Math.abs(32.0), 'n', (char) Math.abs(111), (char) Math.abs(116),
                    (char) Math.abs(32), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0F), (char) Math.abs(32), '('})).append(!isDead())
                    .append(new String(new char[]{')', (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(114.0),
                    ' ', (char) (int) Math.abs(115.0F), 'p', (char) (int) Math.abs(114L), (char) Math.abs(105), 't',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) Math.abs(105),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0), 'u', 'l',
                    (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(40.0)})).append(getCurrentSprite() == null)
                    .append(new String(new char[]{')', (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(99), (char) (int) Math.abs(104.0F), 'a', (char) (int) Math.abs(114L), 'a', 'c',
                    (char) (int) Math.abs(116.0F), 'e', 'r', ' ', (char) Math.abs(61), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(91.0F)})).append(this).append(new String(new char[]{(char) Math.abs(93)}))
                    .toString()));
        }
    }

	private Object lock = new Object();
    public Object getPlayerLock() {
		return playerLock;
	}

	/**
	 * routeLock guards the route reset in the death sequence. playerLock is the object returned by
	 * getPlayerLock.
	 */
	Object routeLock = new Object();
	Object playerLock = new Object();

	public void markShotSequenceDone() {
		final ShotSequence shotSequence;
		// A shot sequence comes only from a shooting or flinching state. Any other state leaves it
		// null and nothing changes.
		if (getCurrentState() instanceof IStateShooting) {
			shotSequence = ((IStateShooting) getCurrentState()).getCurrentShotSequence();
		} else if (getCurrentState() instanceof StateInjuryFlynching) {
			shotSequence = ((StateInjuryFlynching) getCurrentState()).getCurrentShotSequence();
		} else {
			shotSequence = null;
		}
		// This marks the sequence only while its counter is below the weapon's burst size. For
		// example, with burst size 3 a counter of 2 is marked, but a counter of 3 is left alone.
		if (shotSequence != null && shotSequence.getCounter() < this.getWeaponType().getBurstSize()) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(116.0), (char) Math.abs(111),
                    'p', 'p', (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(98L), 'u', (char) (int) Math.abs(114.0), 's',
                    (char) Math.abs(116), ' ', (char) (int) Math.abs(102.0F), 'o', 'r', (char) (int) Math.abs(32L), 'c',
                    'h', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0), 'c',
                    (char) (int) Math.abs(116.0F), (char) Math.abs(101), 'r', ' ', (char) (int) Math.abs(91.0)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			shotSequence.ready = true;
		}
	}


	/**
	 * There are two branches: a character in a vehicle gets StateDeadDyingComplete with no
	 * sequence set here, and one on foot gets StateDeadFalling with a callback sequence. In both,
	 * placeSprite's flag is true only when itemOffset is positive.
	 */
	CharacterState createDeathState(final AbstractPlayer player, final WeaponType weaponType, final int itemOffset) {
		final CharacterState d;

        if (getVehicle2() != null) {
			d = new StateDeadDyingComplete(this, player, getVehicle2(), this.getSeat());
			// The sprite is placed here only when the vehicle is at 5 percent health or less.
			// Above that, the vehicle branch places nothing.
			if (getVehicle2().getHealthPercent() <= 5) {
				int x;
				int y;
                Position playerPosition = getVehicle2().wheelPositionFor(getSeat());
                Position attackerDestroyedVehiclePosition = getVehicle2().getDefinition().vehicleCenters.get(getOrientation());
				// Halfway between the seat and the vehicle's center
				x = playerPosition.getX() + (attackerDestroyedVehiclePosition.getX() - playerPosition.getX()) / 2;
				// For example, seat (10,20) and center (30,60) give (20,40). Integer division
				// truncates odd differences toward zero.
				y = playerPosition.getY() + (attackerDestroyedVehiclePosition.getY() - playerPosition.getY()) / 2;
				// Seat and center positions are relative to the vehicle. Adding the vehicle's
				// position turns them into map coordinates.
				x += getVehicle2().getX();
				y += getVehicle2().getY();
				final Position finalOffset = new Position(x, y);
				Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100.0F), 'd', 'i', 'n',
                        (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'b', (char) Math.abs(108),
                        (char) Math.abs(111), (char) Math.abs(111), (char) Math.abs(100), (char) (int) Math.abs(32L),
                        'p', 'u', 'd', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0), ' ', '['}) + finalOffset + new String(new char[]{']',
                        (char) (int) Math.abs(32.0F), '(', (char) Math.abs(118), 'e', (char) (int) Math.abs(104.0),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(111L), (char) Math.abs(115), (char) (int) Math.abs(105.0), 't',
                        (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(32.0F), (char) Math.abs(61), ' ',
                        '['}) + getVehicle2().getPosition()
						+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(41L)}));
				placeSprite(finalOffset, itemOffset > 0);
			}
		} else {
			final DirectionalSprites deadSprites;
			final WeaponSpriteSet weaponSprites;

			d = new StateDeadFalling(this, player);

			// itemOffset selects the death sprites: zero or less uses the given weapon type, 1 to
			// 69 uses GUN, and 70 or more uses SHOTGUN.
			if (itemOffset <= 0) {
				deadSprites = this.getWeaponSprite(weaponType);
				weaponSprites = WeaponSpriteSet.forWeaponType(weaponType);
			} else if (itemOffset < 70) {
				deadSprites = this.getWeaponSprite(WeaponType.GUN);
				weaponSprites = WeaponSpriteSet.forWeaponType(WeaponType.GUN);
			} else {
				deadSprites = this.getWeaponSprite(WeaponType.SHOTGUN);
				weaponSprites = WeaponSpriteSet.forWeaponType(WeaponType.SHOTGUN);
			}

			// The offset uses the orientation at state creation, but it is applied only when frame
			// 1000 runs.
			final Position position = weaponSprites.getPosition(this.getCachedResource(), this.getOrientation());

			final DirectionalSprites directionsCopy = deadSprites;

        	// The callbacks are keyed to sequence points 0, 10 and 1000 and run in that order.
        	d.setSequence(new CallbackSequence(deadSprites, new AnimationSequence.SpriteSequenceFrame[] {
        			new AnimationSequence.SpriteSequenceFrame(0, new Callback() {
        				@Override public void perform() {
              				// The sprite is chosen by the orientation at the moment this callback
              				// runs, not at state creation.
              				spriteView = new SpriteStateView(directionsCopy.getSprite(getOrientation()));
        				}
        			}), new AnimationSequence.SpriteSequenceFrame(10, new Callback() {
        				@Override public void perform() {
        					Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(97.0F), 'y', ' ', (char) (int) Math.abs(102.0F),
                                    (char) (int) Math.abs(97.0F), 'l', 'l', (char) (int) Math.abs(105L), 'n',
                                    (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), 'd'}));
        					SettingsStore.readLong(SoundManager.ambientBridgeTrack);
        				}
        			}), new AnimationSequence.SpriteSequenceFrame(1000, new Callback() {
        				@Override public void perform() {
        					char[] cs = new char[31];
        					cs[0] = 'C';
        					cs[1] = (char) (int) Math.abs(111L);
        					cs[2] = (char) (int) Math.abs(109.0F);
        					cs[3] = 'p';
        					cs[4] = (char) (int) Math.abs(108.0F);
        					cs[5] = (char) Math.abs(101);
        					cs[6] = 't';
        					cs[7] = (char) Math.abs(105);
        					cs[8] = (char) (int) Math.abs(110L);
        					cs[9] = (char) Math.abs(103);
        					cs[10] = (char) (int) Math.abs(32.0F);
        					cs[11] = (char) (int) Math.abs(100.0);
        					cs[12] = 'e';
        					cs[13] = 'a';
        					cs[14] = 't';
        					cs[15] = (char) Math.abs(104);
        					cs[16] = (char) Math.abs(32);
        					cs[17] = (char) (int) Math.abs(115.0);
        					cs[18] = 'e';
        					cs[19] = 'q';
        					cs[20] = (char) Math.abs(117);
        					cs[21] = (char) (int) Math.abs(101L);
        					cs[22] = (char) Math.abs(110);
        					cs[23] = 'c';
        					cs[24] = (char) Math.abs(101);
        					cs[25] = ' ';
        					cs[26] = 'f';
        					cs[27] = (char) (int) Math.abs(111L);
        					cs[28] = (char) (int) Math.abs(114.0);
        					cs[29] = (char) Math.abs(32);
        					cs[30] = '[';
        					Log.debug(new String(cs) + AbstractPlayer.this + new String(new char[]{(char) (int) Math.abs(93L)}));
	        				final SpriteInstance sprite = getCurrentSprite();

        					setCurrentSprite(sprite);
        					// The sprite-set reset and the route clear happen together under
        					// routeLock. Other code locking routeLock never sees one without the
        					// other.
        					synchronized (routeLock) {
        						getSpriteSet().setX(0.0F);
        						getSpriteSet().setY(0.0F);
        						setRoute2(null);
        					}
        					// The weapon draw override is cleared before the sprite is placed.
        					setDrawWeaponOverride(null);
                            // The placement is the player's map position plus the weapon-specific
                            // offset captured above.
                            int x = getX() + position.getX();
                            int y = getY() + position.getY();
                            placeSprite(new Position(x, y), itemOffset > 0);
        				}
        			}),
        	}));
		}

		d.addAfterEnterCallback(new CallbackParam<CharacterState>() {
			@Override public void perform(CharacterState status) {
				Log.info(AbstractPlayer.this + new String(new char[]{' ', (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(121L), 'i', (char) Math.abs(110), 'g'}));

				// The pending state is dropped on entry, so nothing queued earlier runs after
				// death.
				AbstractPlayer.this.state = null;

				// Only a Pedestrian with a positive itemOffset skips the alert music. Every other
				// case schedules it.
				if (!(AbstractPlayer.this instanceof Pedestrian) || itemOffset <= 0) {
					// The delay is 30 plus a random part below 300, so it falls between 30 and
					// 329.
					new ScheduledTask() {
						@Override
						public void onTick() {
							// Only when the character lies within 2.5 viewport sizes around the viewport
							Rectangle viewportRectangle = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
							// For example, an 800-wide viewport gives xscale 2000, so the tested
							// area spans x-2000 to x+2800 (width 4800). That is 2.5 widths beyond
							// each side.
							int xscale = (int) (viewportRectangle.getWidth() * 2.5f);
							int yscale = (int) (viewportRectangle.getHeight() * 2.5f);
							if (AbstractPlayer.this.getBounds().intersects(
									viewportRectangle.getX() - xscale,
									viewportRectangle.getY() - yscale,
									viewportRectangle.getWidth() + xscale * 2,
									viewportRectangle.getHeight() + yscale * 2)) {
								MapScreen.getMusic().play(MapScreen.getMusic().getAlertTrack());
							}
						}
					}.scheduleIn((int) ((Math.random() * 300) + 30) );
				}
				// The clash event fires on every entry into the state, whether or not music was
				// scheduled.
				EventSource.fire(new PlayerClashEvent(AbstractPlayer.this, player));
			}
		});
		d.addOnSequenceCompleteOrNoSequenceCallback(new Callback() {
			@Override public void perform() {
				// This also runs when the state has no sequence, as in the vehicle branch, so the
				// state is reset in both cases.
				AbstractPlayer.this.resetState();
				Log.debug(new String(new char[]{(char) (int) Math.abs(68L), (char) Math.abs(121),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                        (char) Math.abs(32), (char) (int) Math.abs(99L), 'o', (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0), (char) Math.abs(101),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                        (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0), 'r', ' ', '['}) + AbstractPlayer.this
                        + new String(new char[]{(char) Math.abs(93)}));
			}
		});
        // The collision filter is changed only when a physics body exists. Characters without one
        // are left untouched.
        if (physicsBody != null) {
            setPlayerCollisionFilter(false);
        }
		// The animation listener is removed before the new state is handed back.
		setAnimationListener(null);
		return d;
	}

	static class CallbackSequence extends AnimationSequence {
		public CallbackSequence(DirectionalSprites templates, AnimationSequence.SpriteSequenceFrame[] frames) {
			super(templates, frames);
		}
	}

    public MapInstanceAbstract getMapInstance() {
		return map;
	}

	/**
	 * This removes the hit-check task from the engine scheduler. It must be called, or the task
	 * keeps running after the character leaves the map.
	 */
	public void unregisterFromMap() {
		PrivabexEngineCoreLoader.getEngineRoot().getTaskScheduler().remove(hitCheckTask);
	}

	/**
	 * A human player never respawns, and a remote player never respawns while a multiplayer
	 * session exists. Anyone else also needs no companions and an unoccupied area.
	 */
	public boolean shouldRespawn() {
		if (this instanceof HumanPlayer) return false;
		if (MultiplayerManager.getInstance().getSession() != null) {
			if (this instanceof MultiplayerRemotePlayer) return false;
		}

		// Not within one second of the last respawn
		if ((System.currentTimeMillis() - lastRespawnTime) < 1000) {
			return false;
		}

        VehicleInstance veh = getVehicle2();
        // In a vehicle, the vehicle's bounds are tested for occupancy instead of the character's.
        return (getCompanions().isEmpty() &&
                !MapScreen.getCurrentMap().isAreaOccupied(veh != null ? veh.getBounds() : getBounds(), true));
	}

	@Override
	public int getDepth() {
		// Elevation lifts the character in draw order. For example, y 200 and elevation 30 give
		// depth 170.
		return getY() - elevation;
	}

	private long lastRespawnTime;

	static class BodyBounds {
		private AbstractPlayer owner;
		private int start;
		private int end;
		private int current;
        public BodyBounds(int start, int end, int current) {
			this.start = start;
			this.end = end;
			this.current = current;
		}
		public int getCurrent() {
			return this.current;
		}
		public int getStart() {
			return this.start;
		}
		public int getEnd() {
			return this.end;
		}
		/**
		 * The duration counts from current, not from start. For example, start 0, end 50 and
		 * current 20 give 30.
		 */
		public int getDuration() {
			return getEnd() - this.current;
		}
		public void setOwner(AbstractPlayer owner) {
			this.owner = owner;
		}
	}

	/**
	 * This is implemented by states that carry a shot sequence. markShotSequenceDone reads the
	 * sequence through it.
	 */
	interface IStateShooting extends ICharacterState {
		ShotSequence getCurrentShotSequence();
		boolean isMinimalAnimationComplete();
		void setCurrentShotSequence(ShotSequence currentShotSequence);
		void startOrStopMachineGunSound(boolean isStart);
	}

	/**
	 * This is the on-foot death state. killedBy keeps the attacker passed to createDeathState.
	 */
	static class StateDeadFalling extends CharacterState {
        public AbstractPlayer killedBy;

        public StateDeadFalling(AbstractPlayer abstractPlayer, AbstractPlayer killedBy) {
            super(abstractPlayer, true);
            this.killedBy = killedBy;
        }
    }

}
