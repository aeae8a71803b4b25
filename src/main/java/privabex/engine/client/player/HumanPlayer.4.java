package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.events.player.VehicleOccupancyEvent;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.resource.SpriteDecorator;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.util.w.ScheduledTask;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

	/**
	 * This is the theme name used to load this player's sprites in createSpriteResource.
	 */
	public final static String				THEME_NAME				= new String(new char[]{'p', (char) Math.abs(108),
			(char) Math.abs(97), 'y', (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
			(char) (int) Math.abs(48.0F), (char) (int) Math.abs(49L)});

	private AbstractPlayer					referencePlayer;
	private long							timestamp;
	private int								counter;

	// Builds the drawing state; when drawing is allowed, the state picks a target to face once entered.
	private AbstractPlayer.IStateDrawing createDrawingState(final List<AbstractPlayer> players,
			final AbstractPlayer owner, final AbstractPlayer.IStateDrawing state, final boolean autoPlacement,
			final boolean hack) {
		// Players may be null, so the size is only read when a list was given.
		Log.debug(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(108L),
				(char) Math.abs(97), 'y', 'e', (char) (int) Math.abs(114L), ' ', (char) Math.abs(100),
				(char) Math.abs(114), 'a', (char) Math.abs(119), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
				'g', (char) (int) Math.abs(32.0), 'w', (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(112L),
				'o', 'n', ',', (char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(110L), (char) Math.abs(101), 'm',
				'i', 'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), 'i', 'n',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(101.0F), 'w', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), 'r',
				't', (char) (int) Math.abs(32.0), 's', (char) Math.abs(105), (char) Math.abs(122), (char) Math.abs(101),
				(char) Math.abs(61)})
				+ (players != null ? String.valueOf(players.size()) : new String(new char[]{(char) (int) Math.abs(48L)}))
				+ new String(new char[]{(char) (int) Math.abs(46L)}));
		final AbstractPlayer.IStateDrawing draw;
		// With no state given, one is built that matches whether the player is in a vehicle. A
		// given state is used as it is.
		if (state == null) {
			if (getVehicle() != null) {
				draw = new AbstractPlayer.StateDrawingInVehicle(getVehicle(), getSeat());
			} else {
				draw = new AbstractPlayer.StateDrawingNoVehicle(this);
			}
		} else {
			draw = state;
		}
		if (canBuy()) {
			// Any state passed in must also be a CharacterState, or this cast throws.
			final AbstractPlayer.CharacterState character = (AbstractPlayer.CharacterState) draw;
			// This runs once the state has been entered, not when it is built. The list filtering
			// and all target choice therefore use the players and mission as they are at that
			// moment.
			character.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
				@Override
				public void perform(final AbstractPlayer.CharacterState param) {
					if (players != null) {
						for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
							final AbstractPlayer player = iter.next();
							if (player instanceof MultiplayerRemotePlayer) {
								final MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) player;
								// A remote player is dropped from the caller's list in two cases:
								// there is no current mission and that player is on an ASSIST
								// mission, or the current mission is ASSIST and that player has no
								// mission or an ASSIST one. Every other player is kept.
								if (MultiplayerManager.getInstance().getCurrentMission() != null
										|| mp.getMission() == null
										|| !mp.getMission().getType().equals(MissionType.ASSIST)) {
									if (MultiplayerManager.getInstance().getCurrentMission() == null) {
										continue;
									}
									if (!MultiplayerManager.getInstance().getCurrentMission().getType().equals(MissionType.ASSIST)
											|| mp.getMission() != null
											&& !mp.getMission().getType().equals(MissionType.ASSIST)) {
										continue;
									}
								}
								Log.debug(new String(new char[]{'H', (char) (int) Math.abs(117.0),
										(char) (int) Math.abs(109L), (char) (int) Math.abs(97.0), (char) Math.abs(110),
										(char) Math.abs(32), (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
										'a', 'y', 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(100L), (char) (int) Math.abs(114.0F), (char) Math.abs(97),
										'w', 'i', 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'w',
										(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), 'p',
										(char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(44.0F), ' ',
										(char) (int) Math.abs(101.0), (char) (int) Math.abs(120L), 'c',
										(char) (int) Math.abs(108L), 'u', (char) (int) Math.abs(100.0),
										(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
										(char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(97.0F), (char) Math.abs(115), (char) (int) Math.abs(115L),
										(char) Math.abs(105), (char) Math.abs(115), 't', (char) Math.abs(105),
										(char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ',
										(char) (int) Math.abs(112.0F), (char) Math.abs(108), 'a', 'y', 'e',
										(char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0),
										(char) Math.abs(111), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32L),
										'e', (char) (int) Math.abs(110.0F), 'e', (char) (int) Math.abs(109L),
										(char) (int) Math.abs(105.0F), 'e', 's', ' ', (char) (int) Math.abs(108.0F),
										'i', (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
										(char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + mp
										+ new String(new char[]{(char) (int) Math.abs(93L)}));
								// This removes the entry from the caller's own list, so every
								// later loop in this callback, and the caller itself, sees the
								// shortened list.
								iter.remove();
							}
						}
					}

					// The owner, when given, is taken as the driver to face.
					AbstractPlayer driver = owner;
					MapScreen.getInstance().getDialog().getPrimaryPanel().refresh();
					MapScreen.getInstance().getDialog().getSecondaryPanel().refresh();

					// Active means the current mission is hostile. It enables the robbery search
					// and widens the gang search to every remote player.
					boolean active = false;
					if (MultiplayerManager.getInstance().getCurrentMission() != null
							&& MultiplayerManager.getInstance().getCurrentMission().getType().isHostile()) {
						active = true;
					}
					AbstractPlayer gang = null;
					if (MultiplayerManager.getInstance().getCurrentGame() != null && players != null) {
						gang = null;
						// Gang becomes the last hostile match, unless a match with a profile is
						// found first, which ends the search.
						for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
							final AbstractPlayer player = iter.next();
							if (player instanceof MultiplayerRemotePlayer) {
								final MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) player;
								if (active
										|| mp.getMission() != null && mp.getMission().getType().isHostile()) {
									gang = mp;
									if (mp.getProfile() != null) {
										break;
									}
								}
							}
						}
					} else {
						gang = null;
					}

					boolean stopped = false;
					if (getVehicle() == null) {
						if (active) {
							if (players != null && !players.isEmpty()) {
								AbstractPlayer randomPerson = null;
								for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
									final AbstractPlayer player = iter.next();
									if (player instanceof MultiplayerRemotePlayer) {
										final MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) player;
										// The current mission is non-null here, because active is
										// only true when a current mission exists.
										if (mp.getWorkerStatus() != null
												&& mp.getWorkerStatus().isAvailable()
												&& MissionDefinition
												.forType(
														MultiplayerManager.getInstance()
																.getCurrentMission().getType())
																.allowsTrading()) {
											// Driver only changes when there is no owner. It takes
											// the first qualifying remote player, while
											// randomPerson ends up as the last one.
											if (driver == null) {
												driver = mp;
												randomPerson = mp;
											} else {
												randomPerson = mp;
											}
										}
									}
								}

								Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0), 'm',
										(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0),
										(char) (int) Math.abs(101L), ' ', 'd', (char) (int) Math.abs(101.0), 'a',
										(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), 'r', ' ',
										(char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), 'e',
										(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0),
										(char) Math.abs(110), 't', ' ', (char) (int) Math.abs(61L),
										(char) (int) Math.abs(32.0)})
										+ randomPerson);
								// The robbery demand is sent when either a trade partner or a gang
								// target exists. The jack branch below may send it again.
								if (randomPerson != null || gang != null) {
									MapScreen
									.getInstance()
									.sendMessage(
											speak(Utterances.robberyDemands));
								}
							}
						}
						// As a fallback, the driver is the last living player in the list who is
						// in a vehicle.
						if (driver == null) {
							if (players != null) {
								for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
									final AbstractPlayer player = iter.next();
									if (player.getVehicle() != null && !player.isDead()) {
										driver = player;
									}
								}
							}
						}

						// Jacking a vehicle sets stopped, which keeps the camera from panning
						// below.
						if (driver != null && driver.getVehicle() != null) {
							MapScreen
							.getInstance()
							.sendMessage(
									speak(Utterances.robberyDemands));
							// Each jack is recorded once in stats before the occupancy event is
							// fired with this player.
							Stats.logResource(Stats.StatsResource.VEHICLE_JACK);
							EventSource.fire(new VehicleOccupancyEvent(driver.getVehicle(),
									HumanPlayer.this));
							stopped = true;
						}
					}

					if (MultiplayerManager.getInstance().getCurrentMission() != null
							&& MultiplayerManager.getInstance().getCurrentMission().isUnattended()) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), 'l', 'a', (char) (int) Math.abs(121.0F),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), ' ', 'd',
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F), (char) Math.abs(119),
								(char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
								(char) (int) Math.abs(32.0), 'w', (char) Math.abs(101), (char) (int) Math.abs(97.0),
								(char) Math.abs(112), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
								(char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(119),
								'i', (char) Math.abs(116), 'c', 'h', (char) (int) Math.abs(105L), (char) Math.abs(110),
								(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(114.0), 'e',
								(char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L),
								(char) Math.abs(101), ' ', (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0), 'y', (char) Math.abs(32),
								(char) (int) Math.abs(65.0), 'I', (char) (int) Math.abs(115L),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(105.0), 'n',
								(char) (int) Math.abs(32.0F), 'v', (char) (int) Math.abs(105.0F),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(119.0), (char) (int) Math.abs(112L),
								'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(116L),
								(char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(32.0F), (char) Math.abs(115), 't', 'a',
								(char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(45.0),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
								(char) (int) Math.abs(115L)}));
						MultiplayerManager.getInstance().setUnattended(true);
					}

					// In a vehicle the player first turns to the side of the heading:
					// counter-clockwise as a passenger, clockwise otherwise. A driver target found
					// below overrides this.
					if (getVehicle() != null) {
						if (getSeat().isPassenger()) {
							turnTo(getVehicle().getHeading().rotateCounterClockwise());
						} else {
							turnTo(getVehicle().getHeading().rotateClockwise());
						}
					}

					// Every branch below assigns recenter before it is read.
					boolean recenter;
					if (driver != null) {
						turnTo(Orientation.between(HumanPlayer.this.getX(),
								getY(), driver.getX(), driver.getY(),
								getOrientation()));
						// A driver target takes priority over any gang found earlier.
						gang = driver;
						recenter = true;
					} else if (gang == null) {
						if (players != null && !players.isEmpty()) {
							final List<AbstractPlayer> tmpGangs = new ArrayList<AbstractPlayer>();
							for (final AbstractPlayer player : players) {
								if (findCompanionFor(player) != null && player.isArmed()) {
									tmpGangs.add(player);
								}
							}

							AbstractPlayer nearbyGang = null;
							boolean foundGang = false;
							if (tmpGangs.isEmpty()) {
								// This start value means a player more than 1000000 away in
								// Manhattan distance never becomes the nearest candidate.
								int closestDistance = 1000000;
								for (final AbstractPlayer player : players) {
									// An aggressive gangster that is not panicked takes this
									// player as a pending target, even if it is then skipped as a
									// candidate.
									if (getVehicle() == null && player instanceof Gangster) {
										final Gangster gangster = (Gangster) player;
										if (gangster.isAggressive() && !gangster.isPanicked()) {
											gangster.addPendingTarget(HumanPlayer.this);
										}
										// A gangster with no anchor position, or one that is
										// neither busy nor has a companion, can never become the
										// target or the nearest candidate.
										if (gangster.getAnchorPosition() == null
												|| (!gangster.isGangsterBusy() && findCompanionFor(gangster) == null)) {
											continue;
										}
									}
									// the first player in view becomes the target
									if (!isFacingAway(player.getX(), player.getY())) {
										foundGang = true;
										gang = player;
										break;
									}
									// Manhattan distance, for example dx 30 and dy 40 gives 70.
									int distanceOff = (Math.abs(getX() - player.getX()) + Math.abs(getY() - player.getY()));
									if (distanceOff < closestDistance) {
										closestDistance = distanceOff;
										nearbyGang = player;
									}
								}
								// The camera recenters even when no target was found.
								recenter = true;
							} else {
								// When armed players with companions exist, one is chosen at
								// random and the camera stays where it is.
								gang = (AbstractPlayer) RandomPicker
										.pick(tmpGangs);
								recenter = false;
							}
							if (gang != null) {
								turnTo(Orientation.between(HumanPlayer.this.getX(),
										getY(), gang.getX(),
										gang.getY(), getOrientation()));
							} else if (!foundGang && nearbyGang != null) {
								turnTo(Orientation.between(HumanPlayer.this.getX(),
										getY(), nearbyGang.getX(), nearbyGang.getY(),
										getOrientation()));
								gang = nearbyGang;
							}
						} else {
							recenter = false;
						}
					} else {
						turnTo(Orientation.between(HumanPlayer.this.getX(),
								getY(), gang.getX(), gang.getY(),
								getOrientation()));
						recenter = true;
					}

					// The camera pans only when the player has not yet been placed, no vehicle was
					// jacked, and the chosen branch asked to recenter.
					final boolean panTo = !(MapScreen.getInstance()
							.hasPlacedPlayer(HumanPlayer.this) || stopped) && recenter;

					if (panTo && !autoPlacement) {
						final ScheduledTask task = new ScheduledTask() {
							@Override
							public void onTick() {
								MapScreen.getCamera().stopFollowing();
								if (!MapScreen.getSettings().cameraLocked) {
									MapScreen
									.getCamera().moveTo(
											MapScreen.getCamera()
											.getTarget());
								}
							}
						};
						// The camera stops following after 50 ms. It moves to its target only when
						// the camera is not locked.
						task.scheduleIn(50);
					}
					// Route and velocity are cleared together under routeLock so the player stands
					// still while drawing.
					synchronized (routeLock) {
						setRoute(null);
						getVelocity().setDx(0f);
						getVelocity().setDy(0f);
					}
					getAnimation().setRedraw(true);
					MapScreen.getInstance().getControls().setVisible(false);
					// This is sent after every turnTo, so the orientation it carries is the final
					// facing.
					MapScreen.getInstance().sendMessage(
							new CometMessagePlayer.Draw(getWeaponType(),
									getOrientation()));
					Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'r', (char) Math.abs(101),
							(char) (int) Math.abs(102.0F), (char) (int) Math.abs(101.0), 'r',
							(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
							' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0),
							(char) (int) Math.abs(114.0), 'g', (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L),
							(char) (int) Math.abs(32L)})
							+ gang);
					// A police record is looked up first for this player, then by target. The
					// warning is spoken only if that record is unwarned and the time since
					// getArrestedAt, in milliseconds, is under callbackDelay.
					Police.ArrestRecord citation = MapScreen.getInstance()
							.findPoliceForPlayer(HumanPlayer.this);
					if (citation == null) {
						citation = MapScreen.getInstance()
								.findPoliceWithTarget(HumanPlayer.this);
					}
					if (citation != null && !citation.isWarned()
							&& System.currentTimeMillis()
							- citation.getArrestedAt() < Police.callbackDelay) {
						MapScreen.getInstance().sendMessage(
								speak(Utterances.copTerritoryWarnings));
					}
				}
			});
			// With hack set, the state keeps whatever animation sequence it already has.
			if (!hack) {
				character.setSequence(createAnimationSequence());
			}
		} else {
			Log.debug(new String(new char[]{(char) Math.abs(78), (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), ' ',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
					(char) Math.abs(115), (char) (int) Math.abs(116L), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
					(char) Math.abs(111), (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(119L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(119L), 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(111L), 'n', ',', ' ', (char) Math.abs(115), 'k', (char) (int) Math.abs(105L), 'p',
					'p', (char) (int) Math.abs(105L), 'n', (char) Math.abs(103)}));
			// When canBuy is false no state is returned, so callers must handle null.
			return null;
		}
		return draw;
	}

	/**
	 * The theme sprites are built at 0.75 and wrapped by the decorator. Several getters below then
	 * tune their sprite before returning it.
	 */
	static SpriteSheet createSpriteResource() {
		return new SpriteDecorator(SpriteFactory.createThemeSprites(THEME_NAME, .75f), 1.2544802f) {
			@Override
			public DirectionalSprites getHurtSprite() {
				final DirectionalSprites sprite = super.getHurtSprite();
				// Hurt, empty and turret sprites share this velocity profile. Swim and glow share
				// the other one.
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getBlockSprite() {
				final DirectionalSprites sprite = super.getBlockSprite();
				// A factor of .5 halves the animation speed, and .85 runs it at 85 percent.
				sprite.scaleSpeed(.5f);
				return sprite;
			}
			@Override
			public DirectionalSprites getReloadSprite() {
				final DirectionalSprites sprite = super.getReloadSprite();
				sprite.scaleSpeed(.85f);
				return sprite;
			}
			@Override
			public DirectionalSprites getSwitchSprite() {
				// The switch, flash and muzzle flash sprites all reuse the jump sprite.
				return super.getJumpSprite();
			}
			@Override
			public DirectionalSprites getSlideSprite() {
				final DirectionalSprites sprite = super.getSlideSprite();
				sprite.scaleSpeed(.5f);
				return sprite;
			}
			@Override
			public DirectionalSprites getSwimSprite() {
				final DirectionalSprites sprite = super.getSwimSprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0,
						75, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getEmptySprite() {
				final DirectionalSprites sprite = super.getEmptySprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getPortraitSprite() {
				final DirectionalSprites sprite = super.getPortraitSprite();
				sprite.scaleSpeed(.85f);
				return sprite;
			}
			@Override
			public DirectionalSprites getGlowSprite() {
				final DirectionalSprites sprite = super.getGlowSprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getFlashSprite() {
				return super.getJumpSprite();
			}
			@Override
			public DirectionalSprites getExplosionSprite() {
				final DirectionalSprites sprite = super.getExplosionSprite();
				sprite.scaleSpeed(.5f);
				return sprite;
			}
			@Override
			public DirectionalSprites getTurretSprite() {
				final DirectionalSprites sprite = super.getTurretSprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getMuzzleFlashSprite() {
				return super.getJumpSprite();
			}
			@Override
			public DirectionalSprites getCapSprite() {
				final DirectionalSprites sprite = super.getCapSprite();
				sprite.scaleSpeed(.85f);
				return sprite;
			}
		};
	}
}
