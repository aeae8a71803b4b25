/*
 * Holds the serializable message objects that a player client builds for the multiplayer session.
 * The abstract base stamps every message with the sender's identity, game, boss and state
 * snapshot, plus a creation time. One nested subclass per event kind (deals, arrests, shots,
 * speech, joins, world updates) adds its own payload. The base constructor copies sender data from
 * the static playerInfoProvider, so that provider has to be assigned before messages are created,
 * or the ids stay zero and gameId and playerState stay null. Subclasses change behaviour only by
 * overriding isBroadcast, getGameId or applyPlayerInfo. The deal messages share
 * DealParticipantMessage so they can be handled by deal id and counterparty alone.
 */
package privabex.engine.client.domain.message.websocket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;

/**
 * Every concrete message extends this class, so every message carries the sender fields below
 * alongside its own payload. The sender fields are filled once, by the constructor through
 * applyPlayerInfo, and again only if refreshPlayerInfo or applyPlayerInfo is called later.
 */
public abstract class CometMessagePlayer extends CometMessage implements Serializable {
    
    /**
     * Supplies the sender fields that applyPlayerInfo copies into a message. All five getters are
     * read in one pass each time info is applied, and the returned values are stored as they are.
     * The message keeps the same RemotePlayerState reference the provider returned.
     */
    public static interface PlayerInfoProvider {
        long getProfileId();
        long getMultiplayerId();
        RemotePlayerState getPlayerState();
        String getGameId();
        long getBossId();
    }

    /**
     * Snapshot of a player's position, health, weapon, money, route and vehicle taken when a
     * message is built. It has no setters, so after construction its values change only through
     * serialization or reflection.
     */
    public static class RemotePlayerState implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Kept next to the coordinates in the snapshot; Shoot likewise pairs a hitId with a
         * hitIncarnation when it names its target.
         */
        private int incarnation;
        private int x;
        private int y;
        private Orientation orientation;
        /**
         * Stored boxed even though the public constructor takes an int, which is autoboxed on
         * assignment; getHealth unboxes it again on every read.
         */
        private Integer health;
        /**
         * Boxed Long taken straight from the constructor argument, so it can hold null where the
         * primitive fields cannot.
         */
        private Long weaponDrawnTypeId;
        private int cash;
        private int drugs;
        /**
         * Route.WayPoint reference stored as given, with no copy and no null check.
         */
        private Route.WayPoint routeDestination;
        private boolean walking;
        /**
         * Paired with vehicleSeat; the snapshot keeps both exactly as passed and does not relate
         * them to each other.
         */
        private long vehicleId;
        private SeatPosition vehicleSeat;
        
        /**
         * Leaves every field at its Java default: ints and vehicleId 0, walking false, and
         * orientation, health, weaponDrawnTypeId, routeDestination and vehicleSeat null.
         */
        @Deprecated
        public RemotePlayerState() {}

        /**
         * Assigns all twelve arguments unchanged with no range or null checks. Callers are
         * responsible for coordinates, cash and drugs being valid for their use.
         */
        public RemotePlayerState(int incarnation, int x, int y, Orientation orientation, int health, Long weaponDrawnTypeId, int cash, int drugs, Route.WayPoint routeDestination, boolean walking, long vehicleId, SeatPosition vehicleSeat) {
            this.incarnation = incarnation;
            this.x = x;
            this.y = y;
            this.orientation = orientation;
            this.health = health;
            this.weaponDrawnTypeId = weaponDrawnTypeId;
            this.cash = cash;
            this.drugs = drugs;
            this.routeDestination = routeDestination;
            this.walking = walking;
            this.vehicleId = vehicleId;
            this.vehicleSeat = vehicleSeat;
        }

        public int getCash() {
            return cash;
        }

        public int getDrugs() {
            return drugs;
        }

        /**
         * Converts the boxed health back to a primitive int on each call.
         */
        public int getHealth() {
            return health;
        }

        public int getIncarnation() {
            return incarnation;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public Route.WayPoint getRouteDestination() {
            return routeDestination;
        }

        public long getVehicleId() {
            return vehicleId;
        }

        public SeatPosition getVehicleSeat() {
            return vehicleSeat;
        }

        /**
         * Returns the boxed value, so null passes through to the caller unchanged.
         */
        public Long getWeaponDrawnTypeId() {
            return weaponDrawnTypeId;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public boolean isWalking() {
            return walking;
        }
        
        /**
         * Builds the text from x, y, orientation, cash and drugs, joined by fixed separator
         * strings that are built from char arrays on each call. Health, weapon, route, walking and
         * vehicle fields are not part of the output.
         */
        @Override
        public String toString() {
            return new String(new char[]{'x', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(121.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0), (char) Math.abs(32)}) + x
                    + new String(new char[]{(char) (int) Math.abs(47.0)}) + y + new String(new char[]{',', ' ',
                    (char) Math.abs(111), (char) (int) Math.abs(114.0), 'i', 'e', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(116L), (char) Math.abs(97), 't', 'i', 'o', (char) Math.abs(110),
                    (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32L)}) + orientation
                    + new String(new char[]{(char) (int) Math.abs(44L), (char) Math.abs(32), (char) Math.abs(99),
                    (char) (int) Math.abs(47L), (char) Math.abs(112), '/', (char) (int) Math.abs(114L), ' ',
                    (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)}) + cash
                    + new String(new char[]{(char) Math.abs(47)}) + drugs
                    + new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(45.0F)});
        }
        
    }

    /**
     * Java serialization compares this value when reading a stream. Keeping it at 1L means added
     * fields read back as their defaults instead of failing. Each nested class declares its own
     * value the same way.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Lets code treat any deal step uniformly by asking only which deal it belongs to and who the
     * other party is. DealStartRequestFromBuyer answers getDealId from its newDealId field.
     */
    public interface DealParticipantMessage {
        long getDealId();
        long getOtherPartyId();
    }

    /**
     * Single static source shared by every message instance. Assigning it affects only messages
     * constructed afterwards and later refreshPlayerInfo calls; messages that already exist keep
     * the values they copied. While it is null, new messages get no sender data.
     */
    public static PlayerInfoProvider playerInfoProvider;

    /**
     * Filled from the provider. Join keeps its own separate gameId, and both Join and
     * ProtocolCheck override getGameId, so read it through the getter, as toString does.
     */
    private String gameId;
    /**
     * Wall-clock milliseconds of the most recent construction or applyPlayerInfo call on this
     * instance.
     */
    private long timestamp;
    /**
     * Changed only through setFlaggedSuspect; applyPlayerInfo and refreshPlayerInfo leave it
     * untouched, so it defaults to false.
     */
    private boolean flaggedSuspect;
    
    /**
     * Reference to the provider's RemotePlayerState at the time info was last applied.
     */
    private RemotePlayerState playerState;
    /**
     * Identity of the sending player. KickPlayer and Blink carry a separate target id, so compare
     * the two when both matter.
     */
    private long multiplayerId;
    private long profileId;
    /**
     * Copied from the provider together with the other sender fields and printed by toString.
     */
    private long bossId;
    
    public long getBossId() {
		return bossId;
	}

	/**
	 * Subclasses may override this method, so the value returned can differ from the gameId field.
	 */
	public String getGameId() {
        return gameId;
    }

    public long getMultiplayerId() {
        return multiplayerId;
    }

    public RemotePlayerState getPlayerState() {
        return playerState;
    }

    public boolean isFlaggedSuspect() {
        return flaggedSuspect;
    }

    /**
     * Defaults to false. AddChalkOutline, DealCompletedUpdateTradeBalances, EndMultiplayerGame,
     * Join, Leave, MissionUpdateJackingSucceeded and ProtocolCheck override it to return true.
     */
    public boolean isBroadcast() {
		return false;
	}
    
    /**
     * Re-reads whatever provider is assigned now and restamps the timestamp. Dispatch goes to the
     * subclass override, so on a ProtocolCheck this call changes nothing at all.
     */
    public void refreshPlayerInfo() {
        applyPlayerInfo(playerInfoProvider);
    }
    
    /**
     * When the provider is null, the five sender fields keep their current values, which are the
     * zero or null defaults on a fresh message, and only the timestamp moves. Example: with no
     * provider assigned, a new Leave has multiplayerId 0, bossId 0, gameId null and playerState
     * null, but a current timestamp.
     */
    public void applyPlayerInfo(PlayerInfoProvider playerInfo) {
        if (playerInfo != null) {
            multiplayerId = playerInfo.getMultiplayerId();
            profileId = playerInfo.getProfileId();
            playerState = playerInfo.getPlayerState();
            gameId = playerInfo.getGameId();
            bossId = playerInfo.getBossId();
        }
        // Runs whether or not a provider was given, so even a message with no sender data gets a
        // creation time.
        timestamp = System.currentTimeMillis();
    }

    public void setFlaggedSuspect(boolean flaggedSuspect) {
        this.flaggedSuspect = flaggedSuspect;
    }

    /**
     * Prints the runtime class name, multiplayerId, bossId, the value of getGameId() and
     * playerState, joined by separators built from char arrays. Because it calls getGameId(), the
     * Join and ProtocolCheck overrides show up in the output. profileId, timestamp and
     * flaggedSuspect are not printed.
     */
    @Override
    public String toString() {
        return getClass().getName()
            + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) Math.abs(112),
                (char) (int) Math.abs(108.0), 'a', (char) (int) Math.abs(121L), 'e', (char) (int) Math.abs(114L), '='})
            + multiplayerId
            + new String(new char[]{(char) Math.abs(44), ' ', 'b', 'o', (char) (int) Math.abs(115L),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(61.0)})
            + bossId
            + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0), 'g', 'a',
                (char) Math.abs(109), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(100.0), '='})
            + getGameId()
            + new String(new char[]{(char) (int) Math.abs(44L), ' ',
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(122.0F), (char) (int) Math.abs(101.0), 'd', ' ',
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) Math.abs(97), 't', 'e',
                (char) (int) Math.abs(61L)})
            + playerState;
    }

    /**
     * Every subclass constructor, the deprecated no-arg ones included, runs this first. It calls
     * the overridable applyPlayerInfo before the subclass constructor body has assigned its own
     * fields, so an override must not depend on subclass payload fields.
     */
    public CometMessagePlayer() {
        applyPlayerInfo(playerInfoProvider);
        // Sets the time again here, so messages whose applyPlayerInfo override skips the base
        // logic, as ProtocolCheck's does, still get a creation time.
        timestamp = System.currentTimeMillis();
    }

    /**
     * Broadcast message that places an outline sprite in the world: an image name, a Rectangle
     * region within that image, a position and an elevation.
     */
    public static class AddChalkOutline extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private String spriteImage;
        private Rectangle imageSource;
        private Position position;
        private int elevation;

        /**
         * The deprecated no-arg constructors still run the base constructor, so they also capture
         * the provider's sender info and a timestamp; only the payload is left at defaults.
         */
        @Deprecated
        public AddChalkOutline() {}

        public AddChalkOutline(String spriteImage, Rectangle imageSource, Position position, int elevation) {
            this.spriteImage = spriteImage;
            this.imageSource = imageSource;
            this.position = position;
            this.elevation = elevation;
        }

        @Override
        public boolean isBroadcast() {
            return true;
        }

        public int getElevation() {
            return elevation;
        }
        public Rectangle getImageSource() {
            return imageSource;
        }
        public Position getPosition() {
            return position;
        }
        public String getSpriteImage() {
            return spriteImage;
        }

        /**
         * Prints the sprite image name, the source rectangle and the position; elevation is not
         * included.
         */
        @Override
        public String toString() {
            return new String(new char[]{(char) (int) Math.abs(115L), (char) (int) Math.abs(112.0F),
                    (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F), ' ',
                    (char) (int) Math.abs(105.0), 'm', (char) (int) Math.abs(97.0), 'g', (char) Math.abs(101),
                    (char) Math.abs(61)}) + spriteImage + 
                    new String(new char[]{(char) (int) Math.abs(44.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(115), 'o', 'u', (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(32.0F), '=', (char) (int) Math.abs(32L)})
                    + imageSource +
                    new String(new char[]{(char) (int) Math.abs(44.0F), ' ',
                    (char) (int) Math.abs(112.0), 'o', 's', 'i', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n', '='}) + position;
        }
    }

    /**
     * Final state of an arrest: officer and suspect ids, accomplice ids, crimes grouped under Long
     * id keys, and the deal cash and product amounts. Lists and maps are stored by reference as
     * passed.
     */
    public static class ArrestComplete extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private String uid;
        private long officerId;
        private long suspectId;
        private List<Long> accomplicesIds;
        private Map<Long, List<Crime>> crimes;
        private int dealCash;
        private int dealProduct;

        @Deprecated
        public ArrestComplete() {}

        /**
         * Stores every argument without checks or copies, so later changes to the passed list or
         * map show through the getters.
         */
        public ArrestComplete(String uid, long officerId, long suspectId, List<Long> accomplicesIds, Map<Long, List<Crime>> crimes, int dealCash, int dealProduct) {
            this.uid = uid;
            this.officerId = officerId;
            this.suspectId = suspectId;
            this.accomplicesIds = accomplicesIds;
            this.crimes = crimes;
            this.dealCash = dealCash;
            this.dealProduct = dealProduct;
        }

        public List<Long> getAccomplicesIds() {
            return accomplicesIds;
        }

        public Map<Long, List<Crime>> getCrimes() {
            return crimes;
        }

        public int getDealCash() {
            return dealCash;
        }

        public int getDealProduct() {
            return dealProduct;
        }

        public long getOfficerId() {
            return officerId;
        }

        public long getSuspectId() {
            return suspectId;
        }
        
        public String getUid() {
            return uid;
        }

        /**
         * Prints officer, suspect, dealCash and dealProduct; uid, accomplices and crimes are left
         * out. The final empty char array appends nothing.
         */
        @Override
        public String toString() {
            return getClass().getName() + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(101L), (char) Math.abs(114),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' '}) + officerId
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(115), 'u', 's', 'p', (char) (int) Math.abs(101L), 'c', (char) Math.abs(116), ' ',
                    '=', ' '}) + suspectId + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32L), 'd',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(99), (char) (int) Math.abs(97L), (char) Math.abs(115), (char) (int) Math.abs(104L),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)}) + dealCash
                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F),
                    (char) Math.abs(114), (char) (int) Math.abs(111L), (char) (int) Math.abs(100.0F), 'u', 'c',
                    (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)})
                    + dealProduct + new String(new char[0]);
        }
    }

    /**
     * Carries the officer and suspect ids of an arrest; only the suspect id has a getter.
     */
    public static class ArrestRemove extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private long officerId;
        private long suspectId;

        @Deprecated
        public ArrestRemove() {}

        public ArrestRemove(long officerId, long suspectId) {
            this.officerId = officerId;
            this.suspectId = suspectId;
        }

        public long getSuspectId() {
            return suspectId;
        }
    }

    /**
     * Names only the officer; unlike ArrestRemove, it carries no suspect id.
     */
    public static class ArrestRemoveStopwatch extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private long officerId;

        @Deprecated
        public ArrestRemoveStopwatch() {}

        public ArrestRemoveStopwatch(long officerId) {
            this.officerId = officerId;
        }

        public long getOfficerId() {
            return officerId;
        }
    }

    /**
     * Holds the same arrest data as ArrestComplete, plus the officer's position and two renderings
     * of the warning speech, censored and uncensored, each stored as passed.
     */
    public static class ArrestWarningGiven extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private String uid;
        private long officerId;
        private Position officerPosition;
        private long suspectId;
        private List<Long> accomplicesIds;
        private String speechCensored;
        private String speechUncensored;
        private Map<Long, List<Crime>> crimes;
        private int dealCash;
        private int dealProduct;

        @Deprecated
        public ArrestWarningGiven() {}

        /**
         * Ten positional arguments, several of the same type. The two speech strings and the two
         * deal ints are easy to swap without any compiler error, so keep the order censored before
         * uncensored and cash before product.
         */
        public ArrestWarningGiven(String uid, long officerId, Position officerPosition, long suspectId, List<Long> accomplicesIds, String speechCensored, String speechUncensored, Map<Long, List<Crime>> crimes, int dealCash, int dealProduct) {
            this.uid = uid;
            this.officerId = officerId;
            this.officerPosition = officerPosition;
            this.suspectId = suspectId;
            this.accomplicesIds = accomplicesIds;
            this.speechCensored = speechCensored;
            this.speechUncensored = speechUncensored;
            this.crimes = crimes;
            this.dealCash = dealCash;
            this.dealProduct = dealProduct;
        }

        public List<Long> getAccomplicesIds() {
            return accomplicesIds;
        }

        public Map<Long, List<Crime>> getCrimes() {
            return crimes;
        }

        public int getDealCash() {
            return dealCash;
        }

        public int getDealProduct() {
            return dealProduct;
        }

        public long getOfficerId() {
            return officerId;
        }
        
        public Position getOfficerPosition() {
            return officerPosition;
        }

        public String getSpeechCensored() {
            return speechCensored;
        }

        public String getSpeechUncensored() {
            return speechUncensored;
        }

        public long getSuspectId() {
            return suspectId;
        }

        /**
         * Prints officer, suspect, accomplicesIds, crimes, dealCash and dealProduct; uid,
         * officerPosition and both speech strings are omitted.
         */
        @Override
        public String toString() {
            return getClass().getName() + new String(new char[]{(char) (int) Math.abs(44L),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(102L),
                    (char) Math.abs(102), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), 'e',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), '=', ' '}) + officerId
                    + new String(new char[]{',', (char) (int) Math.abs(32L), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0F),
                    (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(61L), (char) (int) Math.abs(32L)}) + suspectId + new String(new char[]{',',
                    ' ', 'a', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(99L), 'o',
                    (char) (int) Math.abs(109.0F), (char) Math.abs(112), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), (char) Math.abs(101), 's', ' ',
                    (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F)}) + accomplicesIds
                    + new String(new char[]{',', (char) Math.abs(32), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(114.0F), 'i', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(115L), (char) Math.abs(32), (char) (int) Math.abs(61.0F),
                    (char) (int) Math.abs(32.0)}) + crimes + new String(new char[]{(char) (int) Math.abs(44.0),
                    (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
                    (char) Math.abs(108), (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(97L),
                    (char) Math.abs(115), 'h', ' ', (char) (int) Math.abs(61L), (char) (int) Math.abs(32L)}) + dealCash
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), 'd', 'e',
                    (char) (int) Math.abs(97.0F), 'l', (char) Math.abs(32), (char) Math.abs(112),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(99.0), (char) Math.abs(116), ' ',
                    (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32L)}) + dealProduct + new String(new char[0]);
        }

        public String getUid() {
            return uid;
        }
    }

    /**
     * Refers to another player through blinkingMultiplayerId and carries a health value. The
     * sender's own id still comes from the base fields.
     */
    public static class Blink extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * No constructor sets this, so it stays false unless it is set by serialization or
         * reflection; isDontRestoreHealth reads it.
         */
        private boolean dontRestoreHelath;

        private long blinkingMultiplayerId;
        private int health;

        @Deprecated
        public Blink() {}

        public Blink(long blinkingMultiplayerId, int health) {
            this.blinkingMultiplayerId = blinkingMultiplayerId;
            this.health = health;
        }
        public long getBlinkingMultiplayerId() {
            return blinkingMultiplayerId;
        }

        public int getHealth() {
            return health;
        }
        
        public boolean isDontRestoreHealth() {
		    return dontRestoreHelath;
		}

        /**
         * Prints the blinking player's id followed by the negation of dontRestoreHelath, so a
         * message built by either constructor shows true there.
         */
        @Override
        public String toString() {
            return new String(new char[]{(char) Math.abs(98), 'l', (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(61.0F)})
                    + blinkingMultiplayerId + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    'r', (char) (int) Math.abs(101L), (char) Math.abs(115), 't', (char) (int) Math.abs(111.0F), 'r',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(61L)})
                    + !dontRestoreHelath;
        }
    }

    /**
     * Reports the sender's current mode as one of the six Mode values; the constructor stores the
     * value as given, null included.
     */
    public static class ChangeMode extends CometMessagePlayer implements Serializable {
        public static enum Mode {
            NORMAL,
            TYPING,
            MENU,
            LOADING,
            TARGET_EXITED,
            TARGET_KILLED,
        }
        private static final long serialVersionUID = 1L;
        private Mode mode;

        @Deprecated
        public ChangeMode() {}

        public ChangeMode(Mode mode) {
            this.mode = mode;
        }

        public Mode getMode() {
            return mode;
        }
    }

    /**
     * The deal messages from here on share the same two-long constructor order, otherPartyId then
     * dealId. Swapping the two still compiles, so check the order at every call site.
     */
    public static class DealAbort extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        private static final long serialVersionUID = 1L;
        private long otherPartyId;
        private long dealId;

        @Deprecated
        public DealAbort() {}

        public DealAbort(long otherPartyId, long dealId) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
        }

        @Override
        public long getDealId() {
            return dealId;
        }

        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }
    }

    /**
     * Has the same shape as DealAbort; only the class distinguishes a busy abort from a plain
     * abort.
     */
    public static class DealAbortBusy extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        private static final long serialVersionUID = 1L;
        private long otherPartyId;
        private long dealId;

        @Deprecated
        public DealAbortBusy() {}

        public DealAbortBusy(long otherPartyId, long dealId) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
        }

        @Override
        public long getDealId() {
            return dealId;
        }

        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }
    }

    /**
     * Identified only by the counterparty and the deal id; the amounts travel in the other deal
     * messages.
     */
    public static class DealBuyFinalize extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        private static final long serialVersionUID = 1L;
        private long otherPartyId;
        private long dealId;

        @Deprecated
        public DealBuyFinalize() {}

        public DealBuyFinalize(long otherPartyId, long dealId) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
        }

        @Override
        public long getDealId() {
            return dealId;
        }

        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }
    }

    /**
     * Buyer's request naming an item, an optional unit count and a product amount.
     */
    public static class DealBuyRequestFromBuyer extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        private static final long serialVersionUID = 1L;
        private int sellBonusEligibleAmount;

        private long otherPartyId;
        private long dealId;
        private String itemName;
        /**
         * Boxed, so a caller can pass null, and getUnits returns that null unchanged.
         */
        private Integer units;
        private int productAmount;

        @Deprecated
        public DealBuyRequestFromBuyer() {}

        public DealBuyRequestFromBuyer(long otherPartyId, long dealId, String itemName, Integer units, int productAmount) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
            this.itemName = itemName;
            this.units = units;
            this.productAmount = productAmount;
        }
        
        @Override
        public long getDealId() {
            return dealId;
        }
        
        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }

        public String getItemName() {
            return itemName;
        }
        
        /**
         * Reads a field that none of the constructors set, so it returns 0 unless the field is
         * filled by other means.
         */
        public int getSellBonusEligibleAmount() {
            return sellBonusEligibleAmount;
        }
        public Integer getUnits() {
            return units;
        }

    }

    /**
     * Broadcast after a deal, carrying an amount and an isBuy flag to say which side of the trade
     * it is.
     */
    public static class DealCompletedUpdateTradeBalances extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private int amount;
        private boolean isBuy;

        @Deprecated
        public DealCompletedUpdateTradeBalances() {}

        public DealCompletedUpdateTradeBalances(int amount, boolean isBuy) {
            this.amount = amount;
            this.isBuy = isBuy;
        }

        @Override
        public boolean isBroadcast() {
            return true;
        }
    }

    /**
     * Seller's answer to a buy request. The response field is meant to hold ACCEPTED (100) or
     * DECLINED (200), but the constructor stores any int without checking it.
     */
    public static class DealSellResponseFromSeller extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        /**
         * Compare getResponse() against these constants rather than against literals. Example: a
         * seller accepting builds the message with ACCEPTED, and getResponse() then returns 100.
         */
        public static final int ACCEPTED = 100;
        public static final int DECLINED = 200;
        private static final long serialVersionUID = 1L;
        private int buyBonusEligibleAmount;

        private long otherPartyId;
        private long dealId;
        private int response;
        private int units;
        private int productAmount;

        @Deprecated
        public DealSellResponseFromSeller() {}

        public DealSellResponseFromSeller(long otherPartyId, long dealId, int response, int units, int productAmount) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
            this.response = response;
            this.units = units;
            this.productAmount = productAmount;
        }

        @Override
        public long getDealId() {
            return dealId;
        }
        
        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }

        public int getResponse() {
            return response;
        }
    }

    /**
     * Seller's acceptance of a deal start, listing what can be bought as a map from String keys to
     * Integer values. The map reference is kept as passed.
     */
    public static class DealStartAcceptFromSeller extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        private static final long serialVersionUID = 1L;

        private long otherPartyId;
        private long dealId;
        private Map<String, Integer> availableItems;

        @Deprecated
        public DealStartAcceptFromSeller() {}

        public DealStartAcceptFromSeller(long otherPartyId, long dealId, Map<String, Integer> availableItems) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
            this.availableItems = availableItems;
        }
        
        @Override
        public long getDealId() {
            return dealId;
        }
        
        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }

        public Map<String, Integer> getAvailableItems() {
            return availableItems;
        }
    }

    /**
     * Carries only the deal id and counterparty, like the other minimal deal messages.
     */
    public static class DealStartPositionReached extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        private static final long serialVersionUID = 1L;
        private long otherPartyId;
        private long dealId;
        
        @Deprecated
        public DealStartPositionReached() {}
        
        public DealStartPositionReached(long otherPartyId, long dealId) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
        }

        @Override
        public long getDealId() {
            return dealId;
        }
        
        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }
    }

    /**
     * Rejection of a deal start with a numeric reason, meant to be REASON_DECLINED (100) or
     * REASON_UNREADY (200). The values are not validated.
     */
    public static class DealStartRejectFromSeller extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        public static final int REASON_DECLINED = 100;
        public static final int REASON_UNREADY = 200;
        private static final long serialVersionUID = 1L;
        private long otherPartyId;
        private long dealId;
        private int reason;


        @Deprecated
        public DealStartRejectFromSeller() {}

        public DealStartRejectFromSeller(long otherPartyId, long dealId, int reason) {
            this.otherPartyId = otherPartyId;
            this.dealId = dealId;
            this.reason = reason;
        }

        @Override
        public long getDealId() {
            return dealId;
        }
        
        public int getReason() {
            return reason;
        }

        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }
    }

    /**
     * Opens a new deal. It carries the buyer's own position and orientation and the position and
     * orientation the seller is asked to take.
     */
    public static class DealStartRequestFromBuyer extends CometMessagePlayer implements CometMessagePlayer.DealParticipantMessage, Serializable {
        private static final long serialVersionUID = 1L;
        private long otherPartyId;
        private long newDealId;
        private Position buyerPosition;
        private Orientation buyerOrientation;
        private Position requestedSellerPosition;
        private Orientation requestedSellerOrientation;

        @Deprecated
        public DealStartRequestFromBuyer() {}

        public DealStartRequestFromBuyer(long otherPartyId, long newDealId, Position buyerPosition, Orientation buyerOrientation, Position requestedSellerPosition, Orientation requestedSellerOrientation) {
            this.otherPartyId = otherPartyId;
            this.newDealId = newDealId;
            this.buyerPosition = buyerPosition;
            this.buyerOrientation = buyerOrientation;
            this.requestedSellerPosition = requestedSellerPosition;
            this.requestedSellerOrientation = requestedSellerOrientation;
        }
        
        /**
         * Returns newDealId so that this message fits DealParticipantMessage like the later steps
         * of the same deal.
         */
        @Override
        public long getDealId() {
            return newDealId;
        }
        
        @Override
        public long getOtherPartyId() {
            return otherPartyId;
        }

        public Orientation getRequestedSellerOrientation() {
            return requestedSellerOrientation;
        }

        public Position getRequestedSellerPosition() {
            return requestedSellerPosition;
        }
    }

    /**
     * Has no payload of its own; only the class and the base sender fields carry meaning. It is
     * one of the broadcast types.
     */
    public static class EndMultiplayerGame extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        
        @Override
        public boolean isBroadcast() {
            return true;
        }
    }

    /**
     * Payload-free request; only the class type and the sender fields travel with it.
     * UpdatePedestrians is the message that carries pedestrian data.
     */
    public static class GetPedestrians extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Payload-free request; UpdateTerritory is the message that carries territory data.
     */
    public static class GetTerritory extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Payload-free; the class alone carries the meaning, next to the sender snapshot.
     */
    public static class Holster extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        
    }

    /**
     * Broadcast request to enter a game. The two public constructors choose between creating the
     * game with a map state and joining it with mission soldiers and mission info.
     */
    public static class Join extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Shadows the base class's private gameId. The base copy is still filled from the
         * provider, but getGameId here returns this field, so the requested game takes precedence.
         */
        private String gameId;
        private boolean create;
        private RemoteMapState createMapState;
        private Profile profile;
        private ArrayList<WorkerStatus> missionSoldiers;
        private MissionInfo mission;

        @Deprecated
        public Join() {}

        /**
         * Create form: sets create to true and leaves missionSoldiers and mission null. Example:
         * Join("g", mapState, profile) yields create=true with only createMapState and profile
         * set.
         */
        public Join(String gameId, RemoteMapState createMapState, Profile profile) {
            this(gameId, true, createMapState, profile, null, null);
        }
        
        /**
         * Join form: sets create to false and leaves createMapState null, carrying the soldier
         * list and mission instead.
         */
        public Join(String gameId, Profile profile, ArrayList<WorkerStatus> missionSoldiers, MissionInfo mission) {
            this(gameId, false, null, profile, missionSoldiers, mission);
        }

        /**
         * Private, so create is always consistent with the choice of public constructor.
         */
        private Join(String gameId, boolean create, RemoteMapState createMapState, Profile profile, ArrayList<WorkerStatus> missionSoldiers, MissionInfo mission) {
            this.gameId = gameId;
            this.create = create;
            this.createMapState = createMapState;
            this.profile = profile;
            this.missionSoldiers = missionSoldiers;
            this.mission = mission;
        }

        @Override
        public String getGameId() {
            return gameId;
        }

        @Override
        public boolean isBroadcast() {
            return true;
        }
    }

    /**
     * Names the player to remove through kickedMultiplayerId, which is separate from the sender's
     * multiplayerId in the base.
     */
    public static class KickPlayer extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private long kickedMultiplayerId;

        @Deprecated
        public KickPlayer() {}

        public KickPlayer(long kickedMultiplayerId) {
            this.kickedMultiplayerId = kickedMultiplayerId;
        }

        public long getKickedMultiplayerId() {
            return kickedMultiplayerId;
        }
    }

    /**
     * Broadcast with no payload; the sender fields identify who is leaving.
     */
    public static class Leave extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        
        @Override
        public boolean isBroadcast() {
            return true;
        }
    }
    
    /**
     * Not a message: a plain holder with public mutable fields, used as list elements inside
     * UpdateTerritory. It implements Serializable because Java serialization of the enclosing
     * message requires its elements to be serializable.
     */
    public static class RemoteEnemyGangInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public EnemyGang enemyGang;
        /**
         * A list of point lists, each inner list being one shape made of Shape.Point values; the
         * same layout as UpdateTerritory's own territory field.
         */
        public List<List<Shape.Point>> currentTerritoryShapePoints;
        public int territoryOwnedPercent;
        public int manpower;
        
        @Deprecated
        public RemoteEnemyGangInfo() {}

        public RemoteEnemyGangInfo(EnemyGang enemyGang, List<List<Shape.Point>> currentTerritoryShapePoints, int territoryOwnedPercent,
                int manpower) {
            this.enemyGang = enemyGang;
            this.currentTerritoryShapePoints = currentTerritoryShapePoints;
            this.territoryOwnedPercent = territoryOwnedPercent;
            this.manpower = manpower;
        }
    }

    /**
     * Broadcast carrying the cash and drugs from a successful jacking; neither field has a getter.
     */
    public static class MissionUpdateJackingSucceeded extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private int cash;
        private int drugs;
        
        @Deprecated
        public MissionUpdateJackingSucceeded() {}

        public MissionUpdateJackingSucceeded(int cash, int drugs) {
            this.cash = cash;
            this.drugs = drugs;
        }
        
        @Override
        public boolean isBroadcast() {
            return true;
        }
    }

    /**
     * Carries the id of the victim in killed, while the killer is the sender recorded in the base
     * fields.
     */
    public static class MissionUpdateMurderSucceeded extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private long killed;

        @Deprecated
        public MissionUpdateMurderSucceeded() {}

        public MissionUpdateMurderSucceeded(long killed) {
            this.killed = killed;
        }

        public long getKilled() {
            return killed;
        }
        
        /**
         * Prints the killed id from getKilled() and the sender's multiplayerId from the base
         * class, so the output names both victim and killer.
         */
        @Override
        public String toString() {
            return new String(new char[]{'W', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(107.0), (char) Math.abs(101), (char) (int) Math.abs(114.0F), ' ',
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), 'd',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(100.0F), (char) Math.abs(32), '=', (char) (int) Math.abs(32.0F)}) + getKilled()
                    + new String(new char[]{(char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(107.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0), 'e',
                    (char) (int) Math.abs(100.0), (char) Math.abs(32), 'b', 'y', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(61.0), ' '}) + getMultiplayerId();
        }
    }

    /**
     * Carries the requested new name exactly as passed, with no trimming or validation.
     */
    public static class NameChange extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;

        private String newName;

        @Deprecated
        public NameChange() {}

        public NameChange(String newName) {
            this.newName = newName;
        }

        public String getNewName() {
            return newName;
        }
    }

    /**
     * Broadcast with a fixed game id and no sender data, since it skips the provider copy.
     */
    public static class ProtocolCheck extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Always returns the GameConstants.PROTOCOL_CHECK_GAME_ID constant, whatever the base
         * gameId field holds.
         */
        @Override
        public String getGameId() {
            return GameConstants.PROTOCOL_CHECK_GAME_ID;
        }

        @Override
        public boolean isBroadcast() {
            return true;
        }

        /**
         * Empty override. The base constructor's call does nothing, so all sender fields stay at
         * their defaults, and only the constructor's own timestamp assignment takes effect.
         * refreshPlayerInfo on this class changes nothing.
         */
        @Override
        public void applyPlayerInfo(PlayerInfoProvider playerInfo) {
        }
    }

    /**
     * Spawn point for a revival, given as integer x and y coordinates plus an orientation.
     */
    public static class Revive extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private int x;
        private int y;
        private Orientation orientation;

        @Deprecated
        public Revive() {}

        public Revive(int x, int y, Orientation orientation) {
            this.x = x;
            this.y = y;
            this.orientation = orientation;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    /**
     * One shot, described either by a hit (target id, incarnation, whether it killed, impact
     * position) or by a miss position and elevation. The constructor accepts both sets, and none
     * of them is checked against the others.
     */
    public static class Shoot extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Not a constructor argument; it can only be set through its setter, which copy uses to
         * carry it across.
         */
        private long hitKilledPedestrianDriverVehicleId;
        private long hitId;
        private int hitIncarnation;
        private boolean hitKilled;

        /**
         * Can be null; copy checks for null before building a new PositionAndElevation from its
         * position and elevation.
         */
        private PositionAndElevation hitImpactPositionIfHit;

        private Position missedShotPosition;

        private int missedShotElevation;

        @Deprecated
        public Shoot() {}

        public Shoot(long hitId, int hitIncarnation, boolean hitKilled, PositionAndElevation hitImpactPositionIfHit, Position missedShotPosition, int missedShotElevation) {
            this.hitId = hitId;
            this.hitIncarnation = hitIncarnation;
            this.hitKilled = hitKilled;
            this.hitImpactPositionIfHit = hitImpactPositionIfHit;
            this.missedShotPosition = missedShotPosition;
            this.missedShotElevation = missedShotElevation;
        }
        
        /**
         * Builds a new Shoot with fresh PositionAndElevation and Position objects instead of
         * sharing the originals, then sets the driver vehicle id separately because the
         * constructor has no parameter for it. The new instance runs the base constructor, so its
         * sender fields and timestamp come from the provider at copy time, not from the original,
         * and flaggedSuspect starts false.
         */
        public Shoot copy() {
            Shoot copy = new Shoot(
                    hitId, 
                    hitIncarnation, 
                    hitKilled, 
                    hitImpactPositionIfHit == null ? null : new PositionAndElevation(hitImpactPositionIfHit.getPosition(), hitImpactPositionIfHit.getElevation()),
                    missedShotPosition == null ? null : new Position(missedShotPosition), 
                    missedShotElevation
                    );
            // Without this step the copy would report 0 for the driver vehicle id even when the
            // original had one.
            copy.setHitKilledPedestrianDriverVehicleId(hitKilledPedestrianDriverVehicleId);
            return copy;
        }

        public long getHitId() {
            return hitId;
        }

        public PositionAndElevation getHitImpactPositionIfHit() {
            return hitImpactPositionIfHit;
        }

        public long getHitKilledPedestrianDriverVehicleId() {
            // this may be set differently from hitId if the victim was a vehicle and the shot killed the driver 
            return hitKilledPedestrianDriverVehicleId;
        }
        
        public int getMissedShotElevation() {
            return missedShotElevation;
        }

        public Position getMissedShotPosition() {
            return missedShotPosition;
        }

        public boolean isHitKilled() {
            return hitKilled;
        }
        
        public void setHitKilledPedestrianDriverVehicleId(long hitKilledPedestrianDriverVehicleId) {
            this.hitKilledPedestrianDriverVehicleId = hitKilledPedestrianDriverVehicleId;
        }
        
        /**
         * Prints hitId, hitKilled and missedShotPosition; hitIncarnation, the impact position and
         * missedShotElevation are left out.
         */
        @Override
        public String toString() {
            return new String(new char[]{(char) (int) Math.abs(72.0), (char) (int) Math.abs(105L), 't', ' ',
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), '=',
                    (char) (int) Math.abs(32L)}) + hitId + new String(new char[]{(char) (int) Math.abs(44L),
                    (char) (int) Math.abs(32.0), 'h', (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), ' ',
                    'k', (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0), (char) Math.abs(108),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(100), ' ', (char) Math.abs(61),
                    (char) (int) Math.abs(32L)}) + hitKilled
                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
                    (char) Math.abs(109), 'i', 's', (char) (int) Math.abs(115L), 'e', 'd', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), 'o', (char) Math.abs(116),
                    (char) (int) Math.abs(32.0F), 'p', (char) Math.abs(111), 's', (char) Math.abs(105),
                    (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111), (char) (int) Math.abs(110.0), ' ',
                    (char) (int) Math.abs(61.0F), ' '}) + missedShotPosition;
        }
    }

    /**
     * Spoken text, possibly with a censored form. The jagged flag and pedestrianId are set through
     * setters after construction.
     */
    public static class Speech extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean jagged;
        private long pedestrianId;
        private String censored;
        private String uncensored;
        private boolean chat;

        @Deprecated
        public Speech() {}

        /**
         * Chat form: censored is null and chat is true. Readers of a chat message must fall back
         * on getUncensored.
         */
        public Speech(String uncensored) {
            this(null, uncensored, true);
        }

        /**
         * Non-chat form: both texts are kept and chat is false.
         */
        public Speech(String censored, String uncensored) {
            this(censored, uncensored, false);
        }
        
        /**
         * Private, so chat follows the choice of constructor: one argument means chat, two
         * arguments mean not chat.
         */
        private Speech(String censored, String uncensored, boolean chat) {
            this.censored = censored;
            this.uncensored = uncensored;
            this.chat = chat;
        }

        public String getCensored() {
            return censored;
        }

        public long getPedestrianId() {
            return pedestrianId;
        }

        public String getUncensored() {
            return uncensored;
        }

        public boolean isChat() {
            return chat;
        }

        public boolean isJagged() {
            return jagged;
        }

        public void setJagged(boolean jagged) {
            this.jagged = jagged;
        }

        /**
         * Defaults to 0 until this setter is called.
         */
        public void setPedestrianId(long pedestrianId) {
            this.pedestrianId = pedestrianId;
        }
    }

    /**
     * Carries the weapon type and the facing direction used when drawing it; both are stored as
     * passed.
     */
    public static class Draw extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private WeaponType weapon;
        private Orientation orientation;

        @Deprecated
        public Draw() {}

        public Draw(WeaponType weapon, Orientation orientation) {
            this.weapon = weapon;
            this.orientation = orientation;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public WeaponType getWeapon() {
            return weapon;
        }
    }

    /**
     * Carries the upgraded Property by reference.
     */
    public static class PropertyUpgraded extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private Property property;

        @Deprecated
        public PropertyUpgraded() {}

        public PropertyUpgraded(Property property) {
            this.property = property;
        }

        public Property getProperty() {
            return property;
        }
        
        /**
         * Prints the class name, the property's type and then its level. When getType() returns
         * null, a fixed placeholder string built from a char array is printed in place of the
         * level. It reads property without a null check.
         */
        @Override
        public String toString() {
            return getClass().getName() + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L), 't', (char) Math.abs(121), ' ', 't',
                    (char) (int) Math.abs(121.0), (char) Math.abs(112), 'e', (char) (int) Math.abs(61.0F)}) + property.getType() +
                    new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(101L), (char) Math.abs(108), '='})
                    + (property.getType() == null ? (Object) new String(new char[]{(char) (int) Math.abs(45.0)})
                    : (Object) property.getType().getLevel());
        }
    }

    /**
     * Completed sale between a seller and a buyer, with amount, cash and product figures and the
     * buyer's position. All five ints and longs are positional, so keep the argument order exact.
     */
    public static class TransactSell extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private long sellerId;
        private long buyerId;
        private int dealAmount;
        private int dealCash;
        private int dealProduct;
        private Position buyerPosition;

        @Deprecated
        public TransactSell() {}

        public TransactSell(long sellerId, long buyerId, int dealAmount, int dealCash, int dealProduct, Position buyerPosition) {
            this.sellerId = sellerId;
            this.buyerId = buyerId;
            this.dealAmount = dealAmount;
            this.dealCash = dealCash;
            this.dealProduct = dealProduct;
            this.buyerPosition = buyerPosition;
        }

        public long getBuyerId() {
            return buyerId;
        }

        public Position getBuyerPosition() {
            return buyerPosition;
        }

        public int getDealCash() {
            return dealCash;
        }

        public int getDealProduct() {
            return dealProduct;
        }

        public long getSellerId() {
            return sellerId;
        }
    }

    /**
     * Extends Update rather than the base class directly, so an instanceof Update check also
     * matches it. It adds no fields.
     */
    public static class UpdateMovementStopped extends Update implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Carries pedestrian infos in a HashSet, so entries that are equal under
     * RemotePedestrianInfo's equals and hashCode collapse to one.
     */
    public static class UpdatePedestrians extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private HashSet<RemotePedestrianInfo> pedestrians;

        @Deprecated
        public UpdatePedestrians() {}

        public UpdatePedestrians(HashSet<RemotePedestrianInfo> pedestrians) {
            this.pedestrians = pedestrians;
        }

        public HashSet<RemotePedestrianInfo> getPedestrians() {
            return pedestrians;
        }
    }

    /**
     * Gives the sender's own territory shapes alongside one RemoteEnemyGangInfo per enemy gang.
     * Both lists are kept by reference.
     */
    public static class UpdateTerritory extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<List<Shape.Point>> currentTerritoryShapePoints;
        private List<RemoteEnemyGangInfo> enemyGangs;

        @Deprecated
        public UpdateTerritory() {}

        public UpdateTerritory(List<List<Shape.Point>> currentTerritoryShapePoints, List<RemoteEnemyGangInfo> enemyGangs) {
            this.currentTerritoryShapePoints = currentTerritoryShapePoints;
            this.enemyGangs = enemyGangs;
        }

        public List<List<Shape.Point>> getCurrentTerritoryShapePoints() {
            return currentTerritoryShapePoints;
        }

        public List<RemoteEnemyGangInfo> getEnemyGangs() {
            return enemyGangs;
        }
    }

    /**
     * Same pattern as UpdatePedestrians: a HashSet of vehicle infos, deduplicated by
     * RemoteVehicleInfo equality.
     */
    public static class UpdateVehicles extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;

        private HashSet<RemoteVehicleInfo> vehicles;

        @Deprecated
        public UpdateVehicles() {}

        public UpdateVehicles(HashSet<RemoteVehicleInfo> vehicles) {
            this.vehicles = vehicles;
        }

        public HashSet<RemoteVehicleInfo> getVehicles() {
            return vehicles;
        }
    }

    /**
     * Adds no fields, so the playerState snapshot captured by the base at construction is the
     * whole content of the update.
     */
    public static class Update extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * A gangster was recruited as the sender's worker; the others add it to the sender's crew.
     */
    public static class WorkerRecruited extends CometMessagePlayer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Stored by reference as passed.
         */
        private WorkerStatus worker;

        @Deprecated
        public WorkerRecruited() {}

        public WorkerRecruited(WorkerStatus worker) {
            this.worker = worker;
        }

        public WorkerStatus getWorker() {
            return worker;
        }
    }
}
