package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    private PlayerNameplate animation;
    /**
     * Held while pendingStates gains engagements in joinTransaction and while timers advance in
     * updateTransactionTimers, so the two never touch the collection at once.
     */
    Object companionsLock = new Object();
    private int groupIndex;
    private long lastUpdateTime;
    private BaseCharacter character;
    private List<Engagement> pendingStates;
    private Set<AbstractPlayer> nearbyPlayers;
    Cooldown stateMachine;

    /**
     * The current state must be a StateWaitingForTransaction; any other state makes this cast
     * throw ClassCastException. Its onTransactionStart callback then runs on the caller's thread.
     */
    public void startTransaction() {
        ((StateWaitingForTransaction)getCurrentState()).onTransactionStart.perform();
    }

    void onReset() {
    }

    static class StateTransacting extends CharacterState {
        public StateTransacting(AbstractPlayer entryPoint, AbstractPlayer engaged) {
            super(entryPoint, false);
        }
    }

    /**
     * Holds the callback that startTransaction fires and the callback to run on timeout. The
     * engaged player and route passed in are not stored.
     */
    static class StateWaitingForTransaction extends CharacterState {
        long waitingForPlayerStart;
        Callback onTransactionStart;
        Callback onTimeout;
        public StateWaitingForTransaction(AbstractPlayer entryPoint, AbstractPlayer engaged, Callback onTransactionStart, Route route, Callback onTimeout) {
            super(entryPoint, false);
            this.onTransactionStart = onTransactionStart;
            this.onTimeout = onTimeout;
        }
    }


    /**
     * Adds the new companion and everyone tied to it to this player's pending engagements, then
     * asks each newly added player to join back. A companion with this player's entity id, or one
     * already dead, is ignored, so a player never engages itself.
     */
    void joinTransaction(AbstractPlayer newCompanion) {
        if (newCompanion.getEntityId() == getEntityId() || newCompanion.isDead()) {
            return;
        }
        // With no companions yet, the set of nearby players from any earlier engagement is dropped
        // before a new group forms.
        if (getCompanions().isEmpty()) {
            nearbyPlayers.clear();
        }

        // A HashSet, so a player reached through several branches below is collected once.
        Set<AbstractPlayer> relatedPlayers = new HashSet<>();
        relatedPlayers.add(newCompanion);
            if (newCompanion instanceof Enemy) {
                Enemy enemy = (Enemy) newCompanion;
                // find other possible players involved
                if (enemy.getState() != null) {
                    for (AbstractPlayer p : enemy.getState().getPlayers()) {
                        if (!p.isDead()) {
                            relatedPlayers.add(p);
                        }
                    }
                } else {
                    // Reached only when the enemy has no state. The local leader is added only
                    // with a character height above zero, and workers only with health above zero.
                    if (newCompanion instanceof Gangster && ((Gangster)newCompanion).isTargetingGangster()) {
                        // add leader
                        if (MapScreen.getInstance().getPlayer().getCharacterHeight() > 0) {
                            relatedPlayers.add(MapScreen.getInstance().getPlayer());
                        }
                        // add gangsters
                        for (WorkerStatus workerStatus : MapScreen.getInstance().getPlayer().getProfile().getWorkerStatuses()) {
                            if (workerStatus.getWorker().getHealth() > 0) {
                                relatedPlayers.add(map.getPlayerFor(workerStatus.getWorker()));
                            }
                        }
                    }
                }
            } else if (newCompanion instanceof HumanPlayer) {
                HumanPlayer humanPlayer = (HumanPlayer) newCompanion;
                for (WorkerStatus workerStatus : humanPlayer.getProfile().getWorkerStatuses()) {
                    if (workerStatus.getWorker().getHealth() > 0) {
                        // Workers on a human profile are taken to map to Gangster players;
                        // anything else fails this cast.
                        Gangster gangster = (Gangster) map.getPlayerFor(workerStatus.getWorker());
                        if (canTransactWith(humanPlayer, gangster)) {
                            relatedPlayers.add(gangster);
                        }
                    }
                }
                // Cleared only when the companion is a human player.
                setAnimationListener(null);
            } else if (newCompanion instanceof MultiplayerRemotePlayer) {
                MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) newCompanion;
                for (BaseCharacter character : remotePlayer.getCharacters()) {
                    // Skips the companion's own character, which is already in the set, and
                    // characters with no health left.
                    if (!character.equals(newCompanion.getCharacter()) && character.getHealth() > 0) {
                        RemotePlayerAbstract rpa = (RemotePlayerAbstract) map.getRemotePlayers().get(character.resolveId());
                        // A character not found among the map's remote players is not added; a
                        // diagnostic listing the remote players is logged instead.
                        if (rpa != null) {
                            relatedPlayers.add(rpa);
                        } else {
                            String s1 = new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(109.0), (char) Math.abs(111), 't', 'e', (char) Math.abs(32), 'c',
                                    (char) (int) Math.abs(104.0), (char) Math.abs(97), (char) Math.abs(114),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(101L), 'r', '(', (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(41.0F), (char) Math.abs(32), (char) (int) Math.abs(61.0),
                                    (char) (int) Math.abs(32.0F)}) + map.getRemotePlayers().size();
                            for (Map.Entry entry : map.getRemotePlayers().entrySet()) {
                                if (!(entry.getValue() instanceof MultiplayerRemotePlayer)) {
                                    continue;
                                }
                                s1 = s1 + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(91.0F)}) + entry.getKey()
                                        + new String(new char[]{(char) (int) Math.abs(47L)})
                                        + ((RemotePlayerAbstract) entry.getValue()).getClass().getName()
                                        + new String(new char[]{(char) Math.abs(93)});
                            }
                            MapScreen.logMessage(new String(new char[]{(char) Math.abs(67),
                                    (char) (int) Math.abs(111L), 'u', (char) Math.abs(108), (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(110), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(114L), 'e',
                                    (char) (int) Math.abs(103.0), 'i', (char) Math.abs(115), 't',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(102.0), 'i', 'g', 'h', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), 'i',
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0F),
                                    'm', (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(98.0),
                                    (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(32), (char) (int) Math.abs(111.0F),
                                    (char) Math.abs(102), (char) (int) Math.abs(32L), 'r', (char) Math.abs(101),
                                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0F), 't', 'e', ' ',
                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(117L), (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                                    'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(121.0), (char) Math.abs(101), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(39.0F), (char) Math.abs(115), (char) Math.abs(32),
                                    (char) Math.abs(112), (char) (int) Math.abs(97.0), 'r', 't',
                                    (char) (int) Math.abs(121L), ' ', '(', 'n', (char) (int) Math.abs(111L), 't',
                                    (char) Math.abs(32), (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(110L), 'd', ' ', (char) (int) Math.abs(111.0F), 'n', ' ',
                                    (char) (int) Math.abs(109L), 'a', (char) (int) Math.abs(112L), ',', ' ', 'p',
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(98L),
                                    'a', 'b', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(32.0), 'r', 'e', (char) (int) Math.abs(109.0), 'o',
                                    (char) (int) Math.abs(118L), (char) Math.abs(101), (char) (int) Math.abs(100.0F), ' ',
                                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L), (char) Math.abs(32),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0), (char) Math.abs(109),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(41.0), (char) (int) Math.abs(58L),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + character
                                    + new String(new char[]{']', ',', (char) (int) Math.abs(32.0F), 't',
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F), 's',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + this
                                    + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44),
                                    (char) (int) Math.abs(32L), 'o', 'n', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(114L), 'e', 'n', 't', (char) Math.abs(32), 'm',
                                    (char) Math.abs(97), (char) (int) Math.abs(112.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F)})
                                    + map.equals(MapScreen.getInstance().getMap())
                                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32)}) + s1);
                        }
                    }
                }
            } else if (newCompanion instanceof RemoteEnemy) {
                RemoteEnemy enemy = (RemoteEnemy) newCompanion;
                // find other possible players involved
                if (enemy.getState() != null) {
                    for (AbstractPlayer p : enemy.getState().getPlayers()) {
                        if (!p.isDead()) {
                            relatedPlayers.add(p);
                        }
                    }
                }
            }

            List<AbstractPlayer> waitingList = null;
            synchronized (companionsLock) {
            for (AbstractPlayer p : relatedPlayers) {
                if (p.isDead()) {
                    continue;
                }
                // Already pending players are matched by equals, so calling this again with the
                // same companion adds nothing twice.
                boolean noAdd = false;
                for (Engagement engagement : pendingStates) {
                    if (engagement.player.equals(p)) {
                        noAdd = true;
                        break;
                    }
                }
                if (!noAdd) {
                    // The flag is true only when the player's character height equals its view
                    // range.
                    pendingStates.add(new Engagement(p, p.getCharacterHeight() == p.getViewRange()));
                    // Created lazily, so a call that adds nobody allocates no list and skips the
                    // loop below.
                    if (waitingList == null) {
                        waitingList = new ArrayList<>();
                    }
                    waitingList.add(p);
                }
            }
            }

            // Runs after companionsLock is released, so this player's lock is not held while
            // another player takes its own. Only players newly added above are asked, and only if
            // they do not already list this player, so a pair that already know each other is not
            // asked again.
            if (waitingList != null) {
                for (AbstractPlayer other : waitingList) {
                    if (other.findCompanionFor(this) == null) {
                        other.joinTransaction(this);
                    }
                }
            }
    }

    private MapInstanceAbstract.MapQueryAbstract mapQuery3;

    private MapInstanceAbstract map;

    private Velocity sprite;

   public long getEntityId() {
        // A positive persisted id wins; otherwise the unpersisted id is used. For example, a
        // character with id 0 and unpersisted id 17 yields 17.
        return character.getId() > 0 ? character.getId() : character.getUnpersistedId();
    }

    boolean isBlocked2() {
        return false;
    }

    /**
     * This default lets every living gangster of a human companion join.
     */
    boolean canTransactWith(HumanPlayer player, Gangster gangster) {
        return true;
    }

    /**
     * Builds a transacting state whose animation fires callbacks at frames 0, 7 and 1000. Each of
     * onComplete, onFollowUp and onTimeout may be null and is then skipped.
     */
    StateTransacting createTransactingState(final AbstractPlayer other, final Callback onComplete, final Callback onFollowUp, final Callback onTimeout, final boolean notifyServer, final PlayerRouteState routeState) {
        StateTransacting t = new StateTransacting(this, other);
        t.setSequence(new AnimationSequence(getSpriteResource().getSprite(), new AnimationSequence.SpriteSequenceFrame[] {
                new AnimationSequence.SpriteSequenceFrame(0, new Callback() {
                    @Override
                    public void perform() {
                        if (notifyServer) {
                            // Both values stay 0 without a route state, and the server still
                            // receives the sale with quantity 0. With a sale price of 5, a cost
                            // price of 2 and quantity 3, it sends 15 and 6.
                            int salesValue = 0;
                            int costValue = 0;
                            if (routeState != null) {
                                salesValue = routeState.close().getSalePrice() * routeState.getQuantity();
                                costValue = routeState.getQuantity() * routeState.close().getCostPrice();
                            }
                            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.TransactSell(AbstractPlayer.this.getEntityId(), other.getEntityId(),
                                    routeState != null ? routeState.getQuantity() : 0, salesValue, costValue, other.getCharacter().getPosition()));
                        }
                        if (other != null) {
                            // Faces the other player before onComplete runs. The current
                            // orientation is passed in as well.
                            AbstractPlayer.this.turnTo(Orientation.between(AbstractPlayer.this.getX(), AbstractPlayer.this.getY(), other.getX(), other.getY(), AbstractPlayer.this.getOrientation()));
                        }
                        if (onComplete != null) {
                            onComplete.perform();
                        }
                    }
                }),
                new AnimationSequence.SpriteSequenceFrame(7, new Callback() {
                            @Override
                            public void perform() {
                                if (onFollowUp != null) {
                                    onFollowUp.perform();
                                }
                            }
                        }),
                new AnimationSequence.SpriteSequenceFrame(1000, new Callback() {
                    @Override
                    public void perform() {
                        if (onTimeout != null) {
                            onTimeout.perform();
                        }
                    }
                }),
       }));

        return t;
    }

    public void updateTransactionTimers(long delta) {
        // Returns early without taking the lock when there is nothing to update.
        if (getCompanions().isEmpty()) {
            return;
        }
        synchronized (companionsLock) {
        for (Engagement engagement : getCompanions()) {
            engagement.advanceTimers(delta);
        }
        }
    }
}
