package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.ClientState;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.Function2;
import privabex.engine.client.util.Log;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

    /**
     * Yields the shape's x when the flag is true, y otherwise. It is the origin of the lane
     * offset.
     */
    private static Function2<Shape, Boolean, Integer> heightOrWidth = new Function2<Shape, Boolean, Integer>() {
        @Override
        public Integer apply(Shape shape, Boolean aBoolean) {
            return aBoolean ? shape.getX() : shape.getY();
        }
    };

    /**
     * Yields the shape's width when the flag is true, height otherwise. It is the extent across
     * which the lane is placed.
     */
    private static Function2<Shape, Boolean, Integer> originXOrY = new Function2<Shape, Boolean, Integer>() {
        @Override
        public Integer apply(Shape shape, Boolean aBoolean) {
            return aBoolean ? shape.getWidth() : shape.getHeight();
        }
    };

    private static Function2<Position, Boolean, Integer> coordinateSelector = new Function2<Position, Boolean, Integer>() {
        @Override
        public Integer apply(Position position, Boolean aBoolean) {
            return aBoolean ? position.getX() : position.getY();
        }
    };
	
	private List<AbstractPlayer> companions = new ArrayList<>();
	// created on first use and reused afterwards
	private MapInstanceAbstract.MapQueryAbstract mapQuery22;

    private int cash;
    private long lastSyncTime;
	
	private volatile int blinkCount;
	private volatile AbstractPlayer.AttackRecord activeTracker;

    private volatile PlayerAssigner<AbstractPlayer> callbackTarget;

    private privabex.engine.client.util.ChangeMonitor.Tracker pcStore = new privabex.engine.client.util.ChangeMonitor.Tracker();

    private Profile profile;

	// Collects the players in view and in line of sight; when interacting, only those that can be
	// interacted with or carjacked.
    public List<AbstractPlayer> findTargetPlayers(boolean interacting) {

    	// Taken from the map instance on the first call and reused on every later call.
    	if(mapQuery22 == null)
    		mapQuery22 = getMapInstance().getMapQuery();

        // Slot 0 is this player's vehicle and slot 1 the candidate's, so neither vehicle blocks
        // the line of sight.
        VehicleInstance[] ignores = {getVehicle2(), null};
    	// init the list.
		companions.clear();

		// The same list is cleared and refilled on each call. A list returned earlier changes with
		// it.
		for(final AbstractPlayer player : getMapInstance().getAIPlayers()) {

			ignores[1] = player.getVehicle2();
			// don't send interaction to yourself!
			// don't add the player if it's not even in view range.
			if(!player.equals(this) && MapScreen.getInstance().isRectInView(player.getHitbox())
					&& mapQuery22.findObstruction(player.getCenterX3(), player.getCenterY(), player.getElevation(),
                    getCenterX3(), getCenterY(), getElevation(), ignores) == null) {

				// When not interacting, every visible, unobstructed player is taken.
				if(!interacting || canInteractWith2(player) || isCarjackable(player))
					companions.add(player);
			}
		}

		// Remote players get the same view, line-of-sight and interaction checks as AI players.
		for(final AbstractPlayer player : getMapInstance().getRemotePlayers().values()) {

			ignores[1] = player.getVehicle2();
			// don't send interaction to yourself!
			// don't add the player if it's not even in view range.
			if(!player.equals(this) && MapScreen.getInstance().isRectInView(player.getHitbox())
					&& mapQuery22.findObstruction(player.getCenterX3(), player.getCenterY(), player.getElevation(),
					getCenterX3(), getCenterY(), getElevation(), ignores) == null)
				if(!interacting || canInteractWith2(player) || isCarjackable(player)) companions.add(player);
		}

		ignores[1] = getVehicle2();
		if(!equals(this) && mapQuery22.findObstruction(getCenterX3(), getCenterY(), getElevation(),
				getCenterX3(), getCenterY(), getElevation(), ignores) == null && (!interacting || canInteractWith2(this) || isCarjackable(this))) {
			companions.add(this);
		}

		return companions;
    }

	/**
	 * Reads the volatile field without locking.
	 */
	@Override
	public AbstractPlayer.AttackRecord getAttackRecord() {
		return activeTracker;
	}

	@Override
	AbstractPlayer.CharacterState createDeathState(AbstractPlayer offender,
                                                   final WeaponType response, int attackStr) {

		// && binds tighter than ||. A life is lost with no session, during any match, or on an
		// ASSIST mission. In other missions no life is lost.
		if(MultiplayerManager.getInstance().getSession() == null || MultiplayerManager.getInstance().getMatch() != null ||
                MultiplayerManager.getInstance().getMission() != null &&
                MultiplayerManager.getInstance().getMission().getType().equals(MissionType.ASSIST)) {
            getProfile().setLives(getProfile().getLives() - 1);
        }

		// The character popup is closed only after the base death state is built.
		AbstractPlayer.CharacterState transit = super.createDeathState(offender, response, attackStr);
		final WindowManager wm = WindowManager.getInstance();
		if(wm.isShowing(MapScreen.getInstance().getCharacterPopup())) wm.close(MapScreen.getInstance().getCharacterPopup());
		return transit;
	}

    /*
	 Returns the last target rectangle that intersects the viewport.
 	 */
    public Rectangle findVisibleTarget() {

        if(getHitRectangles() != null) {
            // Walks backwards so the last matching rectangle wins. Null entries are skipped. Null
            // is returned when there are no rectangles or none intersect the viewport.
            for(int ctr = getHitRectangles().length - 1; ctr >= 0; ctr--) {
                if(getHitRectangles()[ctr] != null && PrivabexEngineCoreLoader.getInstance().getViewportRectangle()
                        .intersectsRectangle(getHitRectangles()[ctr])) {

                    return getHitRectangles()[ctr];
                }
            }
        }

        return null;
    }

    @Override
    void joinTransaction(AbstractPlayer initator) {

        // A leader gangster never joins. The base join is skipped entirely.
        if(initator instanceof Gangster && ((Gangster) initator).isLeaderGangster()) {
            Log.debug(new String(new char[]{'S', (char) (int) Math.abs(107.0), 'i', (char) (int) Math.abs(112.0),
                    (char) Math.abs(32), 'r', 'e', (char) (int) Math.abs(103L), (char) (int) Math.abs(105L),
                    (char) Math.abs(115), 't', (char) Math.abs(101), (char) (int) Math.abs(114.0F), ' ', 'f',
                    (char) Math.abs(105), 'g', (char) Math.abs(104), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), 'r', ' ',
                    (char) (int) Math.abs(111.0), 'w', 'n', (char) Math.abs(32), 'w', 'o', 'r', (char) Math.abs(107),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F)}));

            return;
        }

        super.joinTransaction(initator);
    }

    /**
     * Verify and read the tracker's changes under its lock so the two steps see the same state.
     * The cash value is returned whether or not a change was found.
     */
    public int syncAndGetCount() {
        synchronized (pcStore.getLock()) {
            pcStore.verify(new String(new char[]{(char) Math.abs(112), (char) Math.abs(114), (char) (int) Math.abs(111L), 'd',
                    'u', (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), (char) (int) Math.abs(83.0),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(100),
                    (char) (int) Math.abs(83.0F), 'i', (char) Math.abs(110), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(76L), 'a', (char) (int) Math.abs(115.0F), 't',
                    'D', (char) (int) Math.abs(105.0), (char) Math.abs(115), 't', (char) (int) Math.abs(114.0), 'i',
                    (char) Math.abs(98), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(111.0), 'r'}));


            String msg = pcStore.describeChanges();
            if(msg != null) {

                msg = new String(new char[]{'[', (char) (int) Math.abs(112.0F), (char) Math.abs(114),
                        (char) (int) Math.abs(111.0F), (char) Math.abs(100), 'u', 'c', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(83.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108L), 'd',
                        'S', 'i', (char) (int) Math.abs(110L), (char) Math.abs(99), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(76.0F), 'a', (char) (int) Math.abs(115.0), 't', 'D',
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(98L), 'u',
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), ':'})
                        +msg+new String(new char[]{(char) (int) Math.abs(93.0)});

                // A change is reported as an MTP client state, keyed by the id of the MapScreen
                // profile, not this player's profile.
                PrivabexEngineCoreLoader.getInstance().addClientState(MapScreen.getInstance().getProfile().getId(), ClientState.StateID.MTP, msg);
            }
            return cash;
        }
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    AbstractPlayer.CharacterState resolveTransition(AbstractPlayer.CharacterState state, AbstractPlayer.CharacterState transit) {
        // The human state manager decides first. The base class is used only when it gives null.
        CharacterState result =  applyStateTransition(state, transit, humanStateManager);
        return result == null ? super.resolveTransition(state, transit) : result;
    }

    @Override
    public AbstractPlayer.CharacterState updateOffscreenState(AbstractPlayer offense, PositionAndElevation elevation) {
        boolean banIssue = false;

        // Only checked outside missions, for a controlled offender that has a controller and is
        // not a companion. Only then can banIssue become true.
        if(MultiplayerManager.getInstance().getMission() == null && offense instanceof ControlledPlayer && ((ControlledPlayer) offense).getController() != null && findCompanionFor(offense) == null) {
            boolean violator = false;
            // check whether any engaged player is an enemy
            synchronized (companionsLock) {
                for(AbstractPlayer.Engagement eng : getCompanions()) {
                    if(eng.getPlayer() instanceof Enemy) {
                        violator = true;
                        break;
                    }
                }
            }

            // The assignment is deliberate. banIssue keeps the result for the check after the
            // super call.
            if(banIssue = violator) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(70.0), 'i', 'g', (char) Math.abs(104), 't',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110), 'i',
                        (char) Math.abs(116), (char) (int) Math.abs(105L), (char) Math.abs(97),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0), (char) Math.abs(98), (char) Math.abs(121), (char) Math.abs(32),
                        (char) (int) Math.abs(114.0), (char) Math.abs(101), (char) (int) Math.abs(109.0F),
                        (char) Math.abs(111), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), 'l', (char) Math.abs(97),
                        (char) Math.abs(121), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0), (char) Math.abs(104), 'i', 'l',
                        (char) Math.abs(101), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32L), 'f',
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(119),
                        (char) Math.abs(105), (char) (int) Math.abs(116.0F), 'h', ' ', 'A',
                        (char) (int) Math.abs(73.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(121.0),
                        ',', (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                        'p', (char) Math.abs(108), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(105), (char) Math.abs(115), 'h', 'i', 'n', (char) (int) Math.abs(103.0F), ' ',
                        (char) Math.abs(104), (char) (int) Math.abs(101.0F), 'a', 'l', (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(104.0F)}));
            }
        }

        // The base update runs before any penalty, so its result does not reflect the damage
        // applied below.
        AbstractPlayer.CharacterState result = super.updateOffscreenState(offense, elevation);
        if(banIssue) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) Math.abs(101), 'p',
                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(110), (char) Math.abs(105),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(104), (char) (int) Math.abs(105.0F), 'n',
                    (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'p', 'l', 'a', (char) (int) Math.abs(121L), 'e',
                    (char) Math.abs(114), (char) (int) Math.abs(39L), 's', ' ', (char) Math.abs(104), 'e',
                    (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F)}));
            // The penalty costs the view range in health to this player. The blink is started
            // locally and also announced to the server, so both sides show it.
            takeDamage(getViewRange());
            //blink with the server
            startBlinking();
            MapScreen.getInstance().sendMessage(
                    new CometMessagePlayer.Blink(getEntityId(), getViewRange()));

            // Every engaged Enemy gets the same penalty. The lock is held for the whole loop,
            // including the sends.
            synchronized (companionsLock) {
                for (AbstractPlayer.Engagement eng : getCompanions()) {
                    if (eng.getPlayer() instanceof Enemy) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0F), 'p',
                                (char) Math.abs(108), 'e', (char) Math.abs(110), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(105.0), 'n',
                                (char) Math.abs(103), ' ', 'A', (char) (int) Math.abs(73.0F),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F), 'n',
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), (char) Math.abs(121),
                                (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115L), ' ',
                                (char) (int) Math.abs(104L), (char) (int) Math.abs(101L), 'a', 'l', 't',
                                (char) Math.abs(104), (char) (int) Math.abs(32.0F), '['}) + eng.getPlayer()
                                + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        eng.getPlayer().takeDamage(eng.getPlayer().getViewRange());
                        eng.getPlayer().startBlinking();
                        MapScreen.getInstance().sendMessage(
                                new CometMessagePlayer.Blink(eng.getPlayer().getEntityId(), eng.getPlayer().getViewRange()));
                    }
                }
            }
        }

        return result;
    }



    /**
     * Places a lane inside the area and returns a coordinate across it: x when the area is taller
     * than wide (vertical), y otherwise. With a vertical area x=1000, width=400: scale 0.88 gives
     * sizes 9, 88 and 88. halfArea=200, halfArea2=4, aLat=200-4-88=108, paddedLat=54. EAST or
     * NORTH gives 1000+200+4+54=1258; WEST or SOUTH gives 1000+200-4-54=1142.
     */
    public int computeOffsetInArea(MapArea collision, Orientation additive) {

        boolean vertical = collision.getHeight() > collision.getWidth();

        float sampleScale = vertical ? 0.88f : 1f;

        int vehicleHeightOrWidth = 10;
        int scaledHeightOrWidth = Math.round(vehicleHeightOrWidth * sampleScale);

        int vehicleHeightOrWidth3 = 100;
        int scaledHeightOrWidth3 = Math.round(vehicleHeightOrWidth3 * sampleScale);

        int vehicleHeightOrWidth5 = 100;
        int scaledHeightOrWidth5 = Math.round(vehicleHeightOrWidth5 * sampleScale);

        int halfArea = originXOrY.apply(collision.getShape(), vertical)/2;
        int halfArea2 = scaledHeightOrWidth/2;

        int aLat;

        aLat = halfArea - halfArea2 - scaledHeightOrWidth3;

        // Too little room only logs a warning. The offset is still computed, even when aLat is
        // negative, and can then cross the centre line.
        if(aLat < scaledHeightOrWidth5) {
            Log.warn(new StringBuilder()
                    .append(new String(new char[]{'T', 'h', 'e', (char) (int) Math.abs(32.0F), 's',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'e', ' ',
                    (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F), 'r', (char) Math.abs(32),
                    (char) (int) Math.abs(108.0), 'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(116), 'h', 'e', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(97),
                    (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0F)}))
                    .append(aLat)
                    .append(new String(new char[]{')', (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), (char) Math.abs(108), 'e',
                    (char) Math.abs(115), 's', ' ', (char) Math.abs(116), (char) (int) Math.abs(104L),
                    (char) Math.abs(97), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 'q', (char) Math.abs(117),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(115), 't', 'e', 'd', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), 'e', ' ', 'w',
                    (char) (int) Math.abs(105L), 'd', 't', (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(40.0)}))
                    .append(scaledHeightOrWidth5)
                    .append(new String(new char[]{(char) (int) Math.abs(41.0)}))
                    .toString());
        }

        int paddedLat = aLat / 2;

        // Orient can be assigned to any side of the road.
        int partialOffset;
        // Any orientation other than the four listed throws IllegalArgumentException.
        if(additive.equals(Orientation.EAST) || additive.equals(Orientation.NORTH))
            partialOffset = heightOrWidth.apply(collision.getShape(), vertical)
                    + originXOrY.apply(collision.getShape(), vertical)/2
                    + halfArea2
                    + paddedLat;

        else if(additive.equals(Orientation.WEST) || additive.equals(Orientation.SOUTH))
            partialOffset = heightOrWidth.apply(collision.getShape(), vertical)
                    + originXOrY.apply(collision.getShape(), vertical)/2
                    - halfArea2
                    - paddedLat;
        else
            throw new IllegalArgumentException();

        return partialOffset;
    }

}
