package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    public boolean isOrientationValid() {

        return isWestSide(getOrientation());
    }

    public void shiftPosition(int dx, int dy) {
        lastPosition.setIntegerCoordinates(dx, dy);
    }

    private static class TransitionHolder {
        private TransitionOld transition = new TransitionOld(
                0.8,
                0.0,
                10, 0, Easing.LINEAR);
        private String color = new String(new char[] {
            (char) Math.abs(35),
            (char) Math.abs(102),
            'f',
            (char) Math.abs(102),
            (char) (int) Math.abs(102L),
            'f',
            'f'
    });

        public TransitionHolder() {}


        public String getLabel() {
            return color;
        }

        public TransitionOld getTransition2() {
            return transition;
        }
    }

    private TransitionOld transition;
    private boolean active;
    private boolean blinking;
    private boolean visible;
    private TransitionHolder highlight;
    private CharacterAnimationSet resourceListener;
    private List<Engagement> pendingStates;
    private Velocity sprite;
    /**
     * Volatile so that a newly assigned position object is seen by other threads.
     */
    private volatile Position lastPosition = new Position(0, 0);
    Cooldown stateMachine;

    private MapInstanceAbstract map;
    private double opacity = 1.0;

    public static class Cooldown {
        private int first;
        private int duration;
        public float elevation;
        int startTime;

        public Cooldown(int first, int duration, float elevation) {
            this.first = first;
            this.duration = duration;
            this.elevation = elevation;
            // The boost window starts when the cooldown is built, so create it at the moment the
            // effect begins.
            startTime = MapScreen.getGameEngine().getTime();
        }
    }

    private Object lock = new Object();
    private Map<String, List<MapInstanceAbstract.AreaEntry>> areaCache = new HashMap<>();

    private Set<AbstractPlayer> nearbyPlayers;

    private Object moveLock = new Object();
    Object companionsLock = new Object();

    public Set<AbstractPlayer> getNearbyPlayers() {
        return nearbyPlayers;
    }

    @Override
    public void draw(ICanvas cr, int n, int n2, Rectangle rectangle, int n3, int n4) {
        SpriteInstance currentSprite = getCurrentSprite();
        if (currentSprite == null || blinking) {
            return;
        }
        double drawOpacity = opacity;
        // Nothing is drawn at zero or negative opacity unless a transition is set.
        if (!(drawOpacity > 0 || transition != null)) {
            return;
        }
        // only partial opacities are passed on, anything else means fully opaque
        if (!(drawOpacity >= 0 && drawOpacity < 1)) {
            // For example, 0.5 is passed through and 1.0 becomes -1. An opacity of 0 with a
            // transition set is passed as 0.
            drawOpacity = -1;
        }
        // Without a highlight, the sprite gets a null label and -1 as the highlight value.
        currentSprite.draw(cr, n, n2, rectangle, drawOpacity,
                highlight == null ? null : highlight.getLabel(),
                highlight == null ? -1 : highlight.getTransition2().getValue());
    }

    void collectBlockedDirections(int n, int n2, Set<Orientation> set) {
        // The set is cleared first, so it holds only the sides blocked at this position, and
        // several sides can be blocked at once.
        set.clear();
        int left = n;
        if (left < map.getMinX()) {
            set.add(Orientation.WEST);
        }
        int right = n + getBounds().getWidth();
        // Uses a strict comparison, so touching the edge is allowed. With maxX 640 and width 32, x
        // = 608 is not blocked and x = 609 is.
        if (right > map.getMaxX()) {
            set.add(Orientation.EAST);
        }
        int top = n2;
        if (top < map.getMinY()) {
            set.add(Orientation.NORTH);
        }
        int bottom = n2 + getBounds().getHeight();
        if (bottom > map.getMaxY()) {
            set.add(Orientation.SOUTH);
        }
    }

    public Set<MultiplayerRemotePlayer> getLinkedPlayers() {
        HashSet<MultiplayerRemotePlayer> hashSet = new HashSet<MultiplayerRemotePlayer>();
        // nearbyPlayers must be set before this is called. A new set is built on every call.
        for (AbstractPlayer abstractPlayer : nearbyPlayers) {
            if (abstractPlayer instanceof MultiplayerRemotePlayer) {
                MultiplayerRemotePlayer multiplayerRemotePlayer = (MultiplayerRemotePlayer) abstractPlayer;
                // A player without a profile is swapped for the map's instance with the same owner
                // id. It is dropped if the map has none.
                if (multiplayerRemotePlayer.getProfile() == null) {
                    // fall back to the map's registered instance of this player
                    multiplayerRemotePlayer = (MultiplayerRemotePlayer) map.getRemotePlayers().get(multiplayerRemotePlayer.getWorkerStatus().getOwner().getId());
                    if (multiplayerRemotePlayer == null) {
                        continue;
                    }
                }
                hashSet.add(multiplayerRemotePlayer);
            }
        }
        return hashSet;
    }

    public MapInstanceAbstract.AreaEntry getAreaEntry(AbstractPlayer abstractPlayer, MapArea f2) {
        // entries are cached per player, keyed by entity id and counter
        String key = abstractPlayer.getEntityId() + new String(new char[]{(char) Math.abs(95)}) + abstractPlayer.getCounter();
        List<MapInstanceAbstract.AreaEntry> fullEntryList = areaCache.get(key);
        if (fullEntryList == null) {
            fullEntryList = new ArrayList<>();
            areaCache.put(key, fullEntryList);
        }
        MapInstanceAbstract.AreaEntry entry = null;
        for (MapInstanceAbstract.AreaEntry candidate : fullEntryList) {
            // Areas are matched by equals, and the first match is reused.
            if (candidate.getArea().equals(f2)) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) {
            // New entries take this player's weapon type, not the one of the player given as
            // argument. Entries are never removed from the cache.
            entry = new MapInstanceAbstract.AreaEntry(f2, getWeaponType());
            fullEntryList.add(entry);
        }
        return entry;
    }

    void setOpacity(double d) {
        opacity = d;
    }

    Engagement findCompanion(BaseCharacter baseCharacter) {
        synchronized (companionsLock) {
            if (!pendingStates.isEmpty()) {
                // Returns the first engagement whose player's character equals the argument, or
                // null when none match.
                for (Engagement engagement : pendingStates) {
                    if (!engagement.player.getCharacter().equals(baseCharacter)) {
                        continue;
                    }
                    return engagement;
                }
            }
        }
        return null;
    }

    public final float getEffectiveSpeed() {
        float f2;
        if (isStationary()) {
            f2 = (this.getMoveSpeed());
        } else {
            f2 = (this.getBaseSpeed());
        }
        // Checked again under the lock, because another thread may clear stateMachine between the
        // outer check and taking the lock.
        if (stateMachine != null) {
            synchronized (lock) {
                if (stateMachine != null) {
                    int c = MapScreen.getGameEngine().getTime();
                    // The multiplier applies only while the elapsed engine time is under the
                    // duration. For example, startTime 100 and duration 50 scale the speed up to
                    // time 149, and not from 150 on.
                    if (c - stateMachine.startTime < stateMachine.duration) {
                        f2 *= stateMachine.elevation;
                    }
                }
            }
        }
        return f2;
    }

    public boolean isStationary3() {
        return !getCurrentState().hasVelocity();
    }

    public void turnTo(Orientation orientation) {
        this.turnTowards(orientation, false);
    }

    boolean canOccupy(int x, int y) {
        // Tests the area this player's bounds would cover with its corner at (x, y).
        return this.map.isAreaFree(x, y, this.getBounds().getWidth(), this.getBounds().getHeight());
    }

    public Engagement findCompanionFor(AbstractPlayer abstractPlayer) {
        // A null player yields null without searching.
        if (abstractPlayer == null) {
            return null;
        }
        return findCompanion(abstractPlayer.getCharacter());
    }

    public Cooldown getActiveSpeedBoost() {
        // Null whenever the throttle is inactive, even if a cooldown is still stored.
        return isThrottleActive() ? stateMachine : null;
    }

    public boolean isOffscreen() {
        return getCurrentState() instanceof AbstractPlayer.StateOffscreen;
    }

    void onTick() {}

    public List<Engagement> getCompanions() {
        return pendingStates;
    }

    abstract float getBaseSpeed();

    // true when the given point lies outside the cone of the current orientation
    public boolean isFacingAway(int n, int n2) {
        Orientation orientation = Orientation.between(this.getX(), this.getY(), n, n2, this.getOrientation());
        // The cone is the current orientation and its two neighbours. For example, when facing
        // EAST a point to the NORTHEAST is not away, but one to the NORTH is.
        if (this.getOrientation().equals(Orientation.EAST)
                && !orientation.equals(Orientation.EAST)
                && !orientation.equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.NORTHEAST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTHEAST)
                && !orientation.equals(Orientation.NORTHWEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.SOUTH)
                && !orientation.equals(Orientation.SOUTH)
                && !orientation.equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.SOUTHWEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.WEST)
                && !orientation.equals(Orientation.WEST)
                && !orientation.equals(Orientation.SOUTHWEST)
                && !orientation.equals(Orientation.NORTHWEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.NORTHEAST)
                && !orientation.equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTHEAST)
                && !orientation.equals(Orientation.EAST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.NORTHWEST)
                && !orientation.equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTHWEST)
                && !orientation.equals(Orientation.WEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.EAST)
                && !orientation.equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.SOUTH)) {
            return true;
        }
        return this.getOrientation().equals(Orientation.SOUTHWEST)
                && !orientation.equals(Orientation.WEST)
                && !orientation.equals(Orientation.SOUTHWEST)
                && !orientation.equals(Orientation.SOUTH);
    }

    public void faceTowards(Position position) {
        this.turnTo(Orientation.between(this.getCenterX2(), this.getCenterY2(), position.getRoundedX(), position.getRoundedY(), this.getOrientation()));
    }
}
